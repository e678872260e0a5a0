/*
 * Backs an editable list of buttons; each row shows a serial number, an editable name, a phase
 * picker and a flash button. The adapter works on its own copies of the given ButtonInfo entries,
 * held in the public phases list, and writes name and phase edits straight into those copies. Each
 * edit is followed by a call to the listener's onError. The flash button reports the row's lid
 * through onResult, and touching the spinner calls onDismiss. setData replaces both the entries
 * and the phase options and redraws every row.
 */
package app.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelio.eng.polarafieldservice.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.firmware.ButtonInfo;

class PhaseSetupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The owner reads edits from here. The entries are new ButtonInfo objects, so changes made
     * through withName and withPhase do not reach the caller's objects.
     */
    public List<ButtonInfo> phases;
    private Context context;
    /**
     * Spinner choices as text, kept by reference rather than copied. Each one must parse as a
     * byte, because a selection goes through Byte.parseByte.
     */
    private List<String> serialOptions;
    /**
     * Held per instance, so each adapter reports to the listener it was created with.
     */
    private PedCallListener phaseListener;

    /**
     * Copies the lid, name, phase and serial number of each given button into a fresh ButtonInfo.
     */
    PhaseSetupAdapter(Context context, List<ButtonInfo> buttonInfoList, List<String> serialOptions, PedCallListener phaseListener) {
        this.context = context;
        phases = new ArrayList<>();
        this.serialOptions = serialOptions;
        for (ButtonInfo button : buttonInfoList) {
            ButtonInfo newButton = new ButtonInfo();
            newButton.withLid(button.getLid());
            newButton.withName(button.getName());
            newButton.withPhase(button.getPhase());
            newButton.withSerialNumber(button.getSerialNumber());
            phases.add(newButton);
        }
        this.phaseListener = phaseListener;
    }

    /**
     * Clears the old copies and copies again as the constructor does, so edits made so far in the
     * rows are dropped; then every row is redrawn.
     */
    void setData(List<ButtonInfo> buttonInfoList, List<String> serialOptions) {
        this.phases.clear();
        for (ButtonInfo button : buttonInfoList) {
            ButtonInfo newButton = new ButtonInfo();
            newButton.withLid(button.getLid());
            newButton.withName(button.getName());
            newButton.withPhase(button.getPhase());
            newButton.withSerialNumber(button.getSerialNumber());
            phases.add(newButton);
        }
        this.serialOptions = serialOptions;
        notifyDataSetChanged();
    }

    @androidx.annotation.NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@androidx.annotation.NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_phase_setup, parent, false);
        return new PhaseViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return phases.size();
    }

    @Override
    public void onBindViewHolder(@androidx.annotation.NonNull RecyclerView.ViewHolder holder, int pos) {
        ButtonInfo phase = phases.get(pos);
        PhaseViewHolder phaseViewHolder = (PhaseViewHolder) holder;
        // A lid value of 0 marks a row that cannot be renamed or flashed, and it gets the accent
        // colour. Other rows alternate colours by position: for example, position 4 gets the even
        // colour and position 5 the odd one.
        if (phase.getLid().getValue() == 0) {
            phaseViewHolder.bodyLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.light_accent));
            phaseViewHolder.nameInput.setEnabled(false);
            phaseViewHolder.flashButton.setEnabled(false);
        } else {
            // Both branches set the enabled state, because a recycled holder may have been
            // disabled for another row.
            phaseViewHolder.nameInput.setEnabled(true);
            phaseViewHolder.flashButton.setEnabled(true);
            if (pos % 2 == 0) {
                phaseViewHolder.bodyLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorRowEven));
            } else {
                phaseViewHolder.bodyLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorRowOdd));
            }
        }
        String serialNumber = String.format(Locale.US, "S/N: %s", phase.getSerialNumber().getValue());
        phaseViewHolder.serialNumberView.setText(serialNumber);
        // Detach the watcher of a previously bound item before the text is replaced
        if (phaseViewHolder.nameWatcher != null) {
            phaseViewHolder.nameInput.removeTextChangedListener(phaseViewHolder.nameWatcher);
        }
        // If a stale watcher were still attached, this setText would write this row's name into
        // the previously bound item and trigger onError.
        phaseViewHolder.nameInput.setText(phase.getName());
        // Names that PhaseSetupFragment.isValidName rejects are shown in red from the start, as
        // the watcher does while the user types.
        phaseViewHolder.nameInput.setTextColor(ContextCompat.getColor(context, PhaseSetupFragment.isValidName(phase.getName()) ? android.R.color.black : android.R.color.holo_red_dark));

        // A new spinner adapter is built on each bind, over the current options list.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, serialOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        phaseViewHolder.phaseSpinner.setAdapter(adapter);
        // The phase is formatted in decimal, for example 3 becomes "3", and compared with the
        // option text. The last match wins. With no match, the spinner shows the first option but
        // the phase is kept until the user picks an option.
        String currentPhase = String.format(Locale.US, "%d", phase.getPhase());
        int index = -1;
        for (int i = 0; i < serialOptions.size(); i++) {
            if (currentPhase.equals(serialOptions.get(i))) {
                index = i;
            }
        }
        if (index != -1) {
            phaseViewHolder.phaseSpinner.setSelection(index);
        }
        // A one-element array, so the anonymous listener can change it. With no match, the first
        // selection callback would write the first option's value into the phase, so that one
        // callback is skipped. With a match nothing is skipped, and that callback writes the
        // matched value back.
        final boolean[] skipInitialSelection = {index == -1};
        phaseViewHolder.flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the lid of the item bound in this call; each bind installs a new click
                // listener on the recycled holder.
                phaseListener.onResult(phase.getLid());
            }
        });
        phaseViewHolder.phaseSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returns false so the spinner still handles the touch and opens its list.
                // onDismiss runs on every touch event, not only the first.
                view.performClick();
                phaseListener.onDismiss();
                return false;
            }
        });
        phaseViewHolder.nameWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Stores the field's text into the bound copy, then signals onError on every
                // change, whether or not the name is valid.
                String name = phaseViewHolder.nameInput.getText().toString();
                phase.withName(name);
                phaseListener.onError();
                if (PhaseSetupFragment.isValidName(name)) {
                    phaseViewHolder.nameInput.setTextColor(ContextCompat.getColor(getContext(PhaseSetupAdapter.this), android.R.color.black));
                } else {
                    phaseViewHolder.nameInput.setTextColor(ContextCompat.getColor(getContext(PhaseSetupAdapter.this), android.R.color.holo_red_dark));
                }
            }
        };
        phaseViewHolder.nameInput.addTextChangedListener(phaseViewHolder.nameWatcher);
        phaseViewHolder.phaseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                if (skipInitialSelection[0]) {
                    skipInitialSelection[0] = false;
                    return;
                }
                // The helper returns a raw list, so the cast to String is needed. parseByte throws
                // for non-decimal text or values outside -128 to 127.
                String selectedText = (String) getSerialOptions(PhaseSetupAdapter.this).get(i);
                byte selectedValue = Byte.parseByte(selectedText);
                phase.withPhase(selectedValue);
                phaseListener.onError();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    static class PhaseViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout bodyLayout;
        TextView serialNumberView;
        EditText nameInput;
        Button flashButton;
        Spinner phaseSpinner;
        /**
         * The watcher currently attached to nameInput, kept so the next bind can remove it.
         */
        TextWatcher nameWatcher;

        PhaseViewHolder (@androidx.annotation.NonNull View itemView) {
            super(itemView);
            bodyLayout = itemView.findViewById(R.id.layout_body);
            serialNumberView = itemView.findViewById(R.id.text_serial_number);
            nameInput = itemView.findViewById(R.id.text_pbs_name);
            flashButton = itemView.findViewById(R.id.button_flash_led);
            phaseSpinner = itemView.findViewById(R.id.spinner_phase);
        }
    }

    /**
     * Static accessors used by the anonymous listeners; the options list is returned as a raw
     * List.
     */
    private static List getSerialOptions(PhaseSetupAdapter phaseSetupAdapter) {
        return phaseSetupAdapter.serialOptions;
    }

    private static Context getContext(PhaseSetupAdapter phaseSetupAdapter) {
        return phaseSetupAdapter.context;
    }
}
