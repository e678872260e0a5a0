/*
 * Lets the user pick a waveform mode from two linked radio groups and returns the choice through a
 * fragment result. The top level offers rrfb (mode 0) or dc, and choosing dc enables three
 * sub-options: radio_0 maps to mode 2, radio_1 to mode 1 and radio_2 to mode 3. onCreateDialog
 * reads the title and starting mode from the arguments, gives each button an OptionClickListener
 * carrying its option number, and calls applyCheckedState to show that mode. Clicks go through
 * selectMode, which restyles the buttons and updates selectedMode. OK sends selectedMode, the info
 * button sends -1 and Cancel sends nothing.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.weldelio.eng.polarafieldservice.R;

public class WaveformDialog extends DialogFragment {

    public static final String TAG = WaveformDialog.class.getSimpleName();
    /**
     * Current mode: 0 is rrfb, 1 is dc with radio_1, 2 is dc with radio_0, and 3 is dc with
     * radio_2. It is overwritten from the arguments in onCreateDialog.
     */
    int selectedMode = 0;
    RadioButton rrfbButton, dcButton, radio0Button, radio1Button, radio2Button;
    RadioGroup primaryGroup, secondaryGroup;

    /**
     * Draws the starting state for selectedMode by checking the matching buttons, giving them the
     * accent colour and bolding the chosen one. Any value other than 0, 1 or 2 falls into the
     * radio_2 branch, so a stored 7 shows as mode 3. It only adds styling and resets nothing, and
     * it relies on being called once on the freshly inflated views from onCreateDialog.
     */
    private void applyCheckedState() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        RadioButton toColor;
        switch (selectedMode) {
            case 0:
                rrfbButton.setChecked(true);
                rrfbButton.setTextColor(ContextCompat.getColor(context, R.color.accent));
                toColor = rrfbButton;
                break;
            case 1:
                dcButton.setChecked(true);
                dcButton.setTextColor(ContextCompat.getColor(context, R.color.accent));
                dcButton.setTypeface(Typeface.DEFAULT_BOLD);
                radio0Button.setEnabled(true);
                radio1Button.setEnabled(true);
                radio2Button.setEnabled(true);
                radio1Button.setChecked(true);
                radio1Button.setTextColor(ContextCompat.getColor(context, R.color.accent));
                toColor = radio1Button;
                break;
            case 2:
                dcButton.setChecked(true);
                dcButton.setTextColor(ContextCompat.getColor(context, R.color.accent));
                dcButton.setTypeface(Typeface.DEFAULT_BOLD);
                radio0Button.setEnabled(true);
                radio1Button.setEnabled(true);
                radio2Button.setEnabled(true);
                radio0Button.setChecked(true);
                radio0Button.setTextColor(ContextCompat.getColor(context, R.color.accent));
                toColor = radio0Button;
                break;
            case 3:
            default:
                dcButton.setChecked(true);
                dcButton.setTextColor(ContextCompat.getColor(context, R.color.accent));
                dcButton.setTypeface(Typeface.DEFAULT_BOLD);
                radio0Button.setEnabled(true);
                radio1Button.setEnabled(true);
                radio2Button.setEnabled(true);
                radio2Button.setChecked(true);
                radio2Button.setTextColor(ContextCompat.getColor(context, R.color.accent));
                toColor = radio2Button;
                break;
        }
        // Bolds the chosen sub-option, or rrfb in mode 0. The dc button is bolded inside the dc
        // cases.
        toColor.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * Binds a fixed option number to one button, so all five buttons share a single click path
     * into selectMode.
     */
    private class OptionClickListener implements View.OnClickListener {
        int option;
        private OptionClickListener(int option) {
            this.option = option;
        }
        @Override
        public void onClick(View v) {
            onOptionClicked(WaveformDialog.this, option);
        }
    }

    /**
     * Option numbers identify the clicked button, not a mode: 0 is rrfb, 1 is dc, 2 is radio_0, 3
     * is radio_1 and 4 is radio_2.
     */
    static void onOptionClicked(WaveformDialog waveformDialog, int option) {
        waveformDialog.selectMode(option);
    }

    private void onConfirmClicked(DialogInterface dialog, int which) {
        sendResult(this.selectedMode);
    }

    /**
     * -1 is reserved for the info button and lies outside the mode values 0 to 3, so the receiver
     * can tell the two apart.
     */
    private void onDefaultClicked(DialogInterface dialog, int which) {
        sendResult(-1);
    }

    /**
     * Both ints are boxed into the Bundle with putSerializable and unboxed by the int casts in
     * onCreateDialog.
     */
    public static WaveformDialog newInstance(int titleResource, int waveformSelect) {

        Bundle args = new Bundle();
        args.putSerializable("titleRes",titleResource);
        args.putSerializable("value",waveformSelect);
        WaveformDialog fragment = new WaveformDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Maps a clicked option to a mode and restyles both groups to match. Option and mode differ
     * for the sub-options: option 2 gives mode 2, option 3 gives mode 1 and option 4 gives mode 3.
     * Options outside 0 to 4 change nothing.
     */
    private void selectMode(int option) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        switch (option) {
            // Choosing rrfb disables and greys out the three sub-options and clears their checks,
            // so only rrfb stays highlighted and the sub-options can no longer be clicked.
            case 0: {
                rrfbButton.setChecked(true);
                rrfbButton.setTextColor(ContextCompat.getColor(context, R.color.accent));
                rrfbButton.setTypeface(Typeface.DEFAULT_BOLD);
                radio0Button.setEnabled(false);
                radio1Button.setEnabled(false);
                radio2Button.setEnabled(false);
                radio0Button.setChecked(true);
                radio1Button.setChecked(false);
                radio2Button.setChecked(false);
                radio0Button.setChecked(false);
                dcButton.setTextColor(ContextCompat.getColor(context, R.color.primary_text));
                dcButton.setTypeface(Typeface.DEFAULT);
                radio0Button.setTextColor(ContextCompat.getColor(context,R.color.disable_fade));
                radio0Button.setTypeface(Typeface.DEFAULT);
                radio1Button.setTextColor(ContextCompat.getColor(context,R.color.disable_fade));
                radio1Button.setTypeface(Typeface.DEFAULT);
                radio2Button.setTextColor(ContextCompat.getColor(context,R.color.disable_fade));
                radio2Button.setTypeface(Typeface.DEFAULT);
                selectedMode = 0;
                break;
            }
            case 1: {
                // Enabled sub-options mean dc is already active, so a repeated dc click keeps the
                // current sub-choice instead of resetting it to radio_2.
                if(radio0Button.isEnabled()){
                    break;
                }
                rrfbButton.setTextColor(ContextCompat.getColor(context,R.color.primary_text));
                rrfbButton.setTypeface(Typeface.DEFAULT);
                dcButton.setChecked(true);
                dcButton.setTextColor(ContextCompat.getColor(context, R.color.accent));
                dcButton.setTypeface(Typeface.DEFAULT_BOLD);
                radio0Button.setEnabled(true);
                radio1Button.setEnabled(true);
                radio2Button.setEnabled(true);
                radio0Button.setTextColor(ContextCompat.getColor(context,R.color.primary_text));
                radio0Button.setTypeface(Typeface.DEFAULT);
                radio1Button.setTextColor(ContextCompat.getColor(context,R.color.primary_text));
                radio1Button.setTypeface(Typeface.DEFAULT);
                radio2Button.setTextColor(ContextCompat.getColor(context,R.color.accent));
                radio2Button.setTypeface(Typeface.DEFAULT_BOLD);
                // Switching to dc preselects radio_2, which is mode 3.
                radio2Button.setChecked(true);
                selectedMode = 3;
                break;
            }
            // Disabled buttons receive no clicks, so these sub-option cases run only while dc is
            // active. The click itself has already checked the button, so only colours, typefaces
            // and selectedMode change here; a radio_1 click, for example, sets mode 1.
            case 3: {
                radio0Button.setTextColor(ContextCompat.getColor(context,R.color.primary_text));
                radio0Button.setTypeface(Typeface.DEFAULT);
                radio1Button.setTextColor(ContextCompat.getColor(context, R.color.accent));
                radio1Button.setTypeface(Typeface.DEFAULT_BOLD);
                radio2Button.setTextColor(ContextCompat.getColor(context,R.color.primary_text));
                radio2Button.setTypeface(Typeface.DEFAULT);
                selectedMode = 1;
                break;
            }
            case 2: {
                radio0Button.setTextColor(ContextCompat.getColor(context, R.color.accent));
                radio0Button.setTypeface(Typeface.DEFAULT_BOLD);
                radio1Button.setTextColor(ContextCompat.getColor(context,R.color.primary_text));
                radio1Button.setTypeface(Typeface.DEFAULT);
                radio2Button.setTextColor(ContextCompat.getColor(context,R.color.primary_text));
                radio2Button.setTypeface(Typeface.DEFAULT);
                selectedMode = 2;
                break;
            }
            case 4: {
                radio0Button.setTextColor(ContextCompat.getColor(context,R.color.primary_text));
                radio0Button.setTypeface(Typeface.DEFAULT);
                radio1Button.setTextColor(ContextCompat.getColor(context,R.color.primary_text));
                radio1Button.setTypeface(Typeface.DEFAULT);
                radio2Button.setTextColor(ContextCompat.getColor(context, R.color.accent));
                radio2Button.setTypeface(Typeface.DEFAULT_BOLD);
                selectedMode = 3;
                break;
            }
        }
    }

    /**
     * Publishes under the flashWaveformSelect request key on the parent fragment manager, where
     * the caller's result listener must be registered.
     */
    private void sendResult(int value) {
        FragmentManager fm = getParentFragmentManager();
        Bundle result = new Bundle();
        result.putInt("com.weldelio.eng.fieldserviceforinavigator.flashWaveformSelect.value", value);
        fm.setFragmentResult("com.weldelio.eng.fieldserviceforinavigator.flashWaveformSelect",
                result);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Stays 0 only when there are no arguments. newInstance always stores both keys as
        // Integers, which the casts below unbox.
        int titleResource = 0;
        if (getArguments() != null) {
            titleResource = (int) getArguments().getSerializable("titleRes");
            selectedMode = (int) getArguments().getSerializable("value");
        }

        View titleView = View.inflate(getContext(),
                R.layout.dialog_mx_flash_waveform, null);
        primaryGroup = titleView.findViewById(R.id.radio_group);
        secondaryGroup = titleView.findViewById(R.id.radio_group2);
        rrfbButton = titleView.findViewById(R.id.radio_rrfb);
        dcButton = titleView.findViewById(R.id.radio_dc);
        radio0Button = titleView.findViewById(R.id.radio_0);
        radio1Button = titleView.findViewById(R.id.radio_1);
        radio2Button = titleView.findViewById(R.id.radio_2);

        rrfbButton.setOnClickListener(new OptionClickListener(0));
        dcButton.setOnClickListener(new OptionClickListener(1));
        radio0Button.setOnClickListener(new OptionClickListener(2));
        radio1Button.setOnClickListener(new OptionClickListener(3));
        radio2Button.setOnClickListener(new OptionClickListener(4));

        // Called after the buttons are looked up and bound, because it styles those views for the
        // mode read from the arguments.
        applyCheckedState();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(titleView)
                .setTitle(titleResource)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> onConfirmClicked(dialog, which));
        builder.setNeutralButton(R.string.info,
                (dialog, which) -> onDefaultClicked(dialog, which));
        // Cancel has no handler, so closing the dialog that way publishes no result.
        return builder.setNegativeButton(android.R.string.cancel, null).create();
    }
}
