/*
 * Edits one street entry held in an activity-scoped IntersectionViewModel: its name prefix, body
 * and suffix, up to two bearings, and up to two crossing phases, each with a phase number,
 * direction and quantity. onResume fills the views from the entry. Taps pass an index from 0 to 8
 * through PositionClickListener to showSelectionDialog, which opens a text or option dialog and
 * registers a result listener for that index; onDialogResult then writes the choice into the view
 * and into either the street name or the crosswalk1/crosswalk2 objects. The phase list of the
 * entry is rebuilt from those objects and their switches in onPause. Deleting the street and
 * editing a bearing are handed to the host activity through ProgressListener.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.ViewModelProvider;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.dialog.OptionSelectDialog;
import app.dialog.SingleTextInputDialog;
import app.firmware.ProgressListener;
import app.model.Bearing;
import app.model.CompassDirection;
import app.model.CrossingPhase;
import app.model.Street;
import app.model.StreetName;

import java.util.Locale;

public class StreetSetupFragment extends BaseFragment {
    private static final String TAG = StreetSetupFragment.class.getSimpleName();
    /**
     * Option i reads as phase i+1, so a phase becomes index phase-1 when a dialog opens and
     * index+1 when a result arrives; phase 3 is option 2.
     */
    private static final String[] PHASE_NAMES = {"Phase 1","Phase 2","Phase 3","Phase 4","Phase 5","Phase 6","Phase 7","Phase 8","Phase 9","Phase 10","Phase 11","Phase 12","Phase 13","Phase 14","Phase 15","Phase 16"};
    private static final String[] DIRECTION_NAMES = CompassDirection.names(false);
    /**
     * Its last element is overwritten with the localized "none" string in onCreateView, and
     * because the array is static that write is seen by every instance.
     */
    private static final String[] DIRECTION_NAMES_WITH_NONE = CompassDirection.names(true);
    /**
     * Option i means a quantity of i+2, so "2" is option 0 and "4" is option 2.
     */
    private static final String[] QTY_OPTIONS = {"2","3","4"};
    /**
     * The host activity, cast in onAttach; it receives street deletion and direction edits.
     */
    private ProgressListener listener;
    private IntersectionViewModel viewModel;

    private TextView prefixText, bodyText, suffixText;
    private SwitchCompat phaseOneSwitch, phaseTwoSwitch;
    private AppCompatImageView directionAImage, directionBImage;

    private LinearLayout phaseOneLayout, phaseTwoLayout;
    private Button crosswalk1PositionButton, crosswalk1PhaseButton, crosswalk1QtyButton;
    private Button crosswalk2PositionButton, crosswalk2PhaseButton, crosswalk2QtyButton;

    private LinearLayoutCompat directionALayout, directionBLayout;
    private TextView directionAText, directionBText;
    private Button directionARemoveButton, directionBRemoveButton;

    /**
     * Working crosswalk objects. Each is null until onResume loads it from the entry or its switch
     * is first turned on, and it is written back into the entry only in onPause.
     */
    private CrossingPhase crosswalk1, crosswalk2;

    public StreetSetupFragment() { }

    /**
     * The service binder is stored in the fragment arguments under "BUNDLED_SERVICE", so it is
     * kept when the fragment is recreated.
     */
    public static StreetSetupFragment newInstance(BluetoothLeService.LocalBinder binder) {
        Bundle args = new Bundle();
        args.putBinder("BUNDLED_SERVICE", binder);
        StreetSetupFragment fragment = new StreetSetupFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        Log.d(TAG,"onAttach called");
        super.onAttach(context);
        // A host that does not implement ProgressListener fails at attach time with a message
        // naming the context, not later at the first callback.
        try {
            listener = (ProgressListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context +
                    " must implement IntInfoStreetSetupListener.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu runs and the delete item appears.
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.fragment_intersection_info_street_setup,container,false);
        // Scoped to the activity, so this fragment and the other screens of that activity share
        // the same street entry.
        viewModel = new ViewModelProvider(requireActivity()).get(IntersectionViewModel.class);

        DIRECTION_NAMES_WITH_NONE[DIRECTION_NAMES_WITH_NONE.length-1] = getString(R.string.none);

        prefixText = v.findViewById(R.id.text_street_prefix_subtitle);
        bodyText = v.findViewById(R.id.text_street_body_subtitle);
        suffixText = v.findViewById(R.id.text_street_suffix_subtitle);

        directionALayout = v.findViewById(R.id.layout_directionA_parent);
        directionAImage = v.findViewById(R.id.image_directionA);
        directionAText = v.findViewById(R.id.text_directionA_subtitle);
        directionARemoveButton = v.findViewById(R.id.button_removeDirectionA);

        directionBLayout = v.findViewById(R.id.layout_directionB_parent);
        directionBImage = v.findViewById(R.id.image_directionB);
        directionBText = v.findViewById(R.id.text_directionB_subtitle);
        directionBRemoveButton = v.findViewById(R.id.button_removeDirectionB);

        phaseOneSwitch = v.findViewById(R.id.switch_phase_one_enable);
        phaseOneLayout = v.findViewById(R.id.layout_phase_one);
        crosswalk1PositionButton = v.findViewById(R.id.btn_xwalk1_position);
        crosswalk1PhaseButton = v.findViewById(R.id.btn_xwalk1_phase);
        crosswalk1QtyButton = v.findViewById(R.id.btn_xwalk1_btnqty);

        crosswalk2PositionButton = v.findViewById(R.id.btn_xwalk2_position);
        crosswalk2PhaseButton = v.findViewById(R.id.btn_xwalk2_phase);
        crosswalk2QtyButton = v.findViewById(R.id.btn_xwalk2_btnqty);
        phaseTwoSwitch = v.findViewById(R.id.switch_phase_two_enable);
        phaseTwoLayout = v.findViewById(R.id.layout_phase_two);

        phaseOneSwitch.setOnCheckedChangeListener(this::onPhaseOneToggled);
        phaseTwoSwitch.setOnCheckedChangeListener(this::onPhaseTwoToggled);

        // Click indices: 0 to 2 edit the name parts, 3 to 5 edit the phase, direction and quantity
        // of crosswalk 1, and 6 to 8 do the same for crosswalk 2. A position button maps to the
        // direction index and a phase button to the phase index.
        v.findViewById(R.id.layout_street_prefix).setOnClickListener(new PositionClickListener(0));
        v.findViewById(R.id.layout_street_body).setOnClickListener(new PositionClickListener(1));
        v.findViewById(R.id.layout_street_suffix).setOnClickListener(new PositionClickListener(2));
        crosswalk1PositionButton.setOnClickListener(new PositionClickListener(4));
        crosswalk1PhaseButton.setOnClickListener(new PositionClickListener(3));
        crosswalk1QtyButton.setOnClickListener(new PositionClickListener(5));
        crosswalk2PositionButton.setOnClickListener(new PositionClickListener(7));
        crosswalk2PhaseButton.setOnClickListener(new PositionClickListener(6));
        crosswalk2QtyButton.setOnClickListener(new PositionClickListener(8));
        v.findViewById(R.id.layout_directionA).setOnClickListener(this::onDirectionAClicked);
        v.findViewById(R.id.layout_directionB).setOnClickListener(this::onDirectionBClicked);
        directionARemoveButton.setOnClickListener(this::onRemoveDirectionA);
        directionBRemoveButton.setOnClickListener(this::onRemoveDirectionB);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_single_item,menu);
        menu.findItem(R.id.menuItem_1).setTitle("Delete Street");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // this is the "Delete [item]" menu item
        confirmDeleteStreet();
        // Every menu item leads to the delete confirmation, and returning true marks the selection
        // as handled.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG,"IntInfoStreetSetupFragment.onPause();");
        // update the entry
        viewModel.getEntry().setPhases(new CrossingPhase[0]);
        // The entry's phases were just cleared, so a crosswalk is kept only if it exists and its
        // switch is on, with crosswalk 1 first. A switched-off crosswalk leaves the entry but
        // keeps its values here in case it is switched back on.
        if(crosswalk1 != null && phaseOneSwitch.isChecked()) viewModel.getEntry().addPhase(crosswalk1);
        if(crosswalk2 != null && phaseTwoSwitch.isChecked()) viewModel.getEntry().addPhase(crosswalk2);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume called");
        Street street = viewModel.getEntry();
        StreetName sname = street.getName();
        prefixText.setText(sname.getPrefix());
        bodyText.setText(sname.getBase());
        suffixText.setText(sname.getSuffix());
        updateDirectionViews();
        // setChecked fires onPhaseOneToggled only when the state changes. On a first resume that
        // call creates a default crosswalk and shows its layout, and the lines below then replace
        // its text and object with the stored phase.
        if(street.getPhases().length >= 1) {
            phaseOneSwitch.setChecked(true);
            CrossingPhase p = street.getPhases()[0];
            // Formatting with Locale.US keeps the digits in ASCII whatever the device language is.
            crosswalk1PhaseButton.setText(String.format(Locale.US,"%d",p.getPhase()));
            crosswalk1PositionButton.setText(p.getDirection().toString());
            crosswalk1QtyButton.setText(String.format(Locale.US,"%d",p.getQuantity()));
            crosswalk1 = p;
        }
        if(street.getPhases().length >= 2) {
            CrossingPhase p = street.getPhases()[1];
            phaseTwoSwitch.setChecked(true);
            // Shown explicitly as well, so the layout is visible even when the switch was already
            // checked and its listener does not fire.
            phaseTwoLayout.setVisibility(View.VISIBLE);
            crosswalk2PhaseButton.setText(String.format(Locale.US,"%d",p.getPhase()));
            crosswalk2PositionButton.setText(p.getDirection().toString());
            crosswalk2QtyButton.setText(String.format(Locale.US,"%d",p.getQuantity()));
            crosswalk2 = p;
        }
    }

    /**
     * With no context nothing is shown. Yes goes to onDeleteConfirmed, and No only closes the
     * dialog.
     */
    private void confirmDeleteStreet() {
        Context ctx = getContext();
        if(ctx != null) new AlertDialog.Builder(ctx)
            .setTitle("Confirm")
            .setMessage("Are you sure you want to delete street information?")
            .setIcon(R.drawable.ic_warning_yellow_24dp)
            .setPositiveButton(R.string.yes, this::onDeleteConfirmed)
            .setNegativeButton(R.string.no,null).show();
    }

    /**
     * Matches the two direction rows to the entry's bearing count. Two bearings show both rows,
     * each rotated and labeled. One bearing shows row A, plus row B with an add prompt but no
     * image or remove button. None shows only row A's add prompt. A bearing of 45.7 degrees
     * rotates the arrow by 45.7 but reads "(45°)", because the int cast truncates.
     */
    private void updateDirectionViews() {
        Bearing[] bearings = viewModel.getEntry().getBearings();
        if(bearings.length >= 2) {
            directionALayout.setVisibility(View.VISIBLE);
            directionAImage.setVisibility(View.VISIBLE);
            directionAImage.setRotation((float)bearings[0].getDegrees());
            directionARemoveButton.setVisibility(View.VISIBLE);
            directionAText.setText(String.format(Locale.US,"%s (%d\u00b0)", bearings[0].resolveDirection().displayName(), (int)bearings[0].getDegrees()));
            directionBLayout.setVisibility(View.VISIBLE);
            directionBImage.setVisibility(View.VISIBLE);
            directionBImage.setRotation((float)bearings[1].getDegrees());
            directionBRemoveButton.setVisibility(View.VISIBLE);
            directionBText.setText(String.format(Locale.US,"%s (%d\u00b0)", bearings[1].resolveDirection().displayName(), (int)bearings[1].getDegrees()));
        }
        else if(bearings.length == 1) {
            directionALayout.setVisibility(View.VISIBLE);
            directionAImage.setVisibility(View.VISIBLE);
            directionAImage.setRotation((float)bearings[0].getDegrees());
            directionARemoveButton.setVisibility(View.VISIBLE);
            directionAText.setText(String.format(Locale.US,"%s (%d\u00b0)", bearings[0].resolveDirection().displayName(), (int)bearings[0].getDegrees()));
            directionBLayout.setVisibility(View.VISIBLE);
            directionBImage.setVisibility(View.GONE);
            directionBRemoveButton.setVisibility(View.GONE);
            directionBText.setText(R.string.tap_to_add_direction);
        }
        else {
            directionALayout.setVisibility(View.VISIBLE);
            directionAImage.setVisibility(View.GONE);
            directionARemoveButton.setVisibility(View.GONE);
            directionAText.setText(R.string.tap_to_add_direction);
            directionBLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public String getSubtitle() {
        return "PedApp";
    }

    /**
     * Maps a click index to a dialog and its starting option. Indices 0 to 2 open a text input
     * with the current name part, and 3 to 8 open an option list. Each option index is clamped
     * into range from the crosswalk's value: a phase of 0 opens at option 0, and a phase of 20
     * opens at option 15.
     */
    private void showSelectionDialog(int selIndex) {
        String currentValue = "";
        String[] options = null;
        int opt;
        boolean nullable = false;
        String tag = "DIALOG_SELECTOR";
        // Left as the quantity title for cases 5 and 8, which do not set their own.
        int titleResId = R.string.button_qty;

        switch(selIndex) {
            case 0 -> {
                tag = "DIALOG_TEXT";
                titleResId = R.string.prefix;
                currentValue = prefixText.getText().toString();
                opt = 0;
            }
            case 1 -> {
                tag = "DIALOG_TEXT";
                titleResId = R.string.body;
                currentValue = bodyText.getText().toString();
                opt = 0;
            }
            case 2 -> {
                tag = "DIALOG_TEXT";
                titleResId = R.string.suffix;
                currentValue = suffixText.getText().toString();
                opt = 0;
            }
            case 3 -> {
                titleResId = R.string.phase;
                options = PHASE_NAMES;
                opt = Math.min(Math.max(crosswalk1.getPhase()-1,0),options.length-1);
            }
            case 4 -> {
                titleResId = R.string.street_direction;
                options = DIRECTION_NAMES;
                opt = Math.min(crosswalk1.getDirection().index(),options.length-1);
            }
            case 5 -> {
                options = QTY_OPTIONS;
                opt = Math.min(Math.max(crosswalk1.getQuantity()-2,0),4);
            }
            case 6 -> {
                titleResId = R.string.phase;
                options = PHASE_NAMES;
                opt = Math.min(Math.max(crosswalk2.getPhase()-1,0),options.length-1);
            }
            case 7 -> {
                titleResId = R.string.street_direction;
                options = DIRECTION_NAMES;
                opt = Math.min(crosswalk2.getDirection().index(),options.length-1);
            }
            case 8 -> {
                options = QTY_OPTIONS;
                opt = Math.min(Math.max(crosswalk2.getQuantity()-2,0),4);
            }
            default -> {
                tag = "DIALOG_TEXT";
                titleResId = 0;
                opt = 0 ;
            }
        }

        FragmentManager mgr = getParentFragmentManager();
        DialogFragment dialog;
        String key;
        FragmentResultListener resultListener;
        if(tag.equals("DIALOG_TEXT")) {
            dialog = SingleTextInputDialog.newInstance(titleResId,5,currentValue);
            key = "com.weldelio.eng.fieldserviceforinavigator.singleTextInput";
            resultListener = (k, b) -> onSingleTextResult(selIndex,k,b);
        }
        else {
            dialog = OptionSelectDialog.newInstance(titleResId, opt, options, nullable);
            key = "com.weldelio.eng.fieldserviceforinavigator.optionSelect";
            resultListener = (k, b) -> onOptionResult(selIndex,k,b);
        }
        // A listener set for a key replaces the earlier one for that key and is tied to this
        // fragment's lifecycle, so the result is handled with the index of the latest tap.
        mgr.setFragmentResultListener(key,this,resultListener);
        dialog.show(mgr,tag);
    }

    /**
     * Static bridge used by PositionClickListener to open the dialog for its index.
     */
    static void handleItemClick(StreetSetupFragment frag, int which) {
        frag.showSelectionDialog(which);
    }

    /**
     * The view model is marked as deleting before the host is told, so that state is already set
     * when the host acts on the deletion.
     */
    private void onDeleteConfirmed(DialogInterface dlg, int id) {
        viewModel.setDeleting(true);
        listener.onStreetDeleted();
    }

    /**
     * The request key is ignored; the index captured when the dialog opened decides which field is
     * updated.
     */
    private void onSingleTextResult(int param, String k, Bundle b) {
        onDialogResult(param, b);
    }

    private void onOptionResult(int param, String k, Bundle b) {
        onDialogResult(param, b);
    }

    /**
     * Text results are read under the singleTextInput key and option results under the
     * optionSelect key. Option indices are turned back into values: phase = index+1 (index 2 gives
     * phase 3), quantity = index+2, and direction comes from CompassDirection.fromIndex. A missing
     * int reads as 0, which means phase 1 or quantity 2. Name parts go straight into the entry,
     * while crosswalk changes go into the working objects.
     */
    private void onDialogResult(int param, Bundle bundle) {
        switch(param) {
            case 0 -> {
                String result = bundle.getString("com.weldelio.eng.fieldserviceforinavigator.singleTextInput.filename");
                prefixText.setText(result);
                viewModel.getEntry().getName().setPrefix(result);
            }
            case 1 -> {
                String result = bundle.getString("com.weldelio.eng.fieldserviceforinavigator.singleTextInput.filename");
                bodyText.setText(result);
                viewModel.getEntry().getName().setBase(result);
            }
            case 2 -> {
                String result = bundle.getString("com.weldelio.eng.fieldserviceforinavigator.singleTextInput.filename");
                suffixText.setText(result);
                viewModel.getEntry().getName().setSuffix(result);
            }
            case 3 -> {
                int opt = bundle.getInt("com.weldelio.eng.fieldserviceforinavigator.optionSelect.value");
                crosswalk1PhaseButton.setText(String.format(Locale.US,"%d",opt+1));
                crosswalk1.setPhase(opt+1);
            }
            case 4 -> {
                int opt = bundle.getInt("com.weldelio.eng.fieldserviceforinavigator.optionSelect.value");
                crosswalk1.setDirection(CompassDirection.fromIndex(opt));
                crosswalk1PositionButton.setText(crosswalk1.getDirection().toString());
            }
            case 5 -> {
                int opt = bundle.getInt("com.weldelio.eng.fieldserviceforinavigator.optionSelect.value");
                crosswalk1.setQuantity(opt+2);
                crosswalk1QtyButton.setText(String.format(Locale.US,"%d",crosswalk1.getQuantity()));
            }
            case 6 -> {
                int opt = bundle.getInt("com.weldelio.eng.fieldserviceforinavigator.optionSelect.value");
                crosswalk2PhaseButton.setText(String.format(Locale.US,"%d",opt+1));
                crosswalk2.setPhase(opt+1);
            }
            case 7 -> {
                int opt = bundle.getInt("com.weldelio.eng.fieldserviceforinavigator.optionSelect.value");
                crosswalk2.setDirection(CompassDirection.fromIndex(opt));
                crosswalk2PositionButton.setText(crosswalk2.getDirection().toString());
            }
            case 8 -> {
                int opt = bundle.getInt("com.weldelio.eng.fieldserviceforinavigator.optionSelect.value");
                crosswalk2.setQuantity(opt+2);
                crosswalk2QtyButton.setText(String.format(Locale.US,"%d",crosswalk2.getQuantity()));
            }
        }
    }

    /**
     * Each instance holds one fixed click index, from 0 to 8, for the view it is attached to.
     */
    private class PositionClickListener implements View.OnClickListener {
        int position;
        private PositionClickListener(int position) {
            this.position = position;
        }
        @Override
        public void onClick(View view) {
            handleItemClick(StreetSetupFragment.this,position);
        }
    }

    /**
     * Shows or hides the crosswalk 1 controls. The first time the switch is turned on, it creates
     * a default crosswalk facing north with phase and quantity both 2 and shows those values.
     * Turning the switch off keeps the object, so its values return when it is switched back on.
     */
    private void onPhaseOneToggled(CompoundButton compoundButton, boolean bool) {
        Log.d(TAG,"PhaseOne: Switch is Enabled: " + (bool ? "true":"false"));
        phaseOneLayout.setVisibility(bool ? View.VISIBLE:View.GONE);
        if (bool && crosswalk1 == null) {
            crosswalk1 = new CrossingPhase(2,CompassDirection.north,2);
            crosswalk1PositionButton.setText(crosswalk1.getDirection().toString());
            crosswalk1PhaseButton.setText(String.format(Locale.US,"%d",crosswalk1.getPhase()));
            crosswalk1QtyButton.setText(String.format(Locale.US,"%d",crosswalk1.getQuantity()));
        }
    }

    /**
     * Same behaviour as phase one, for crosswalk 2 and its controls.
     */
    private void onPhaseTwoToggled(CompoundButton compoundButton, boolean toggleEnabled) {
        Log.d(TAG,"PhaseTwo: Switch is Enabled: " + (toggleEnabled ? "true":"false"));
        phaseTwoLayout.setVisibility(toggleEnabled ? View.VISIBLE:View.GONE);
        if (toggleEnabled && crosswalk2 == null) {
            crosswalk2 = new CrossingPhase(2,CompassDirection.north,2);
            crosswalk2PositionButton.setText(crosswalk2.getDirection().toString());
            crosswalk2PhaseButton.setText(String.format(Locale.US, "%d", crosswalk2.getPhase()));
            crosswalk2QtyButton.setText(String.format(Locale.US, "%d", crosswalk2.getQuantity()));
        }
    }

    /**
     * The host edits bearing 0; this fragment redraws it the next time onResume runs.
     */
    private void onDirectionAClicked(View v) {
        listener.onEditDirection(0);
    }

    private void onDirectionBClicked(View v) {
        listener.onEditDirection(1);
    }

    /**
     * Removes bearing 0 from the entry and then redraws both rows, so they match the new bearing
     * count.
     */
    private void onRemoveDirectionA(View v) {
        viewModel.getEntry().removeBearing(0);
        updateDirectionViews();
    }

    private void onRemoveDirectionB(View v) {
        viewModel.getEntry().removeBearing(1);
        updateDirectionViews();
    }
}
