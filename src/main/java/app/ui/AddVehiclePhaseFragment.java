/*
 * Edits one vehicle phase: a phase number from 1 to 16, one origin direction and up to three
 * destination directions, where the B and C destination rows can be shown or hidden. onResume
 * loads the view model's movements for the current slot, builds the direction choices from the
 * street bearings, and then either picks the lowest unused ring or fills the fields from the
 * existing movements. Each tap goes through PhaseClickListener to showOptionDialog, which either
 * toggles a row or opens an OptionSelectDialog whose result reaches applySelection. Every change
 * ends in refreshViews, which rebuilds the view model's movement list from the fields and redraws
 * the turn arrows.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.weldelio.eng.polarafieldservice.R;

import app.dialog.OptionSelectDialog;
import app.firmware.Completion;
import app.model.Bearing;
import app.model.ByteUtils;
import app.model.CompassDirection;
import app.model.Movement;
import app.model.MovementClassifier;
import app.model.Street;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AddVehiclePhaseFragment extends BaseFragment {
    private static final String TAG = AddVehiclePhaseFragment.class.getSimpleName();
    /**
     * Entry i names phase i + 1, so the 16 entries match the 1..16 range that refreshViews
     * accepts.
     */
    private static final String[] PHASE_NAMES =
            {"Phase 1", "Phase 2", "Phase 3", "Phase 4", "Phase 5", "Phase 6",
                    "Phase 7", "Phase 8", "Phase 9", "Phase 10", "Phase 11", "Phase 12",
                    "Phase 13", "Phase 14", "Phase 15", "Phase 16"};
    /**
     * Sorted directions from every street bearing, filled in onResume; getOptionsFor copies and
     * filters this base list for each field.
     */
    private ArrayList<CompassDirection> options;
    /**
     * The chosen phase, 1 to 16; 0 means none is chosen, and refreshViews then builds no
     * movements.
     */
    private int phase = 0;
    private IntersectionViewModel viewModel;
    private Completion phaseListener;
    private TextView vehiclePhaseText;
    private TextView originText;
    private TextView destinationAText;
    private TextView destinationBText;
    private TextView destinationCText;
    private RelativeLayout destinationBLayout;
    private RelativeLayout destinationCLayout;
    private Button addButton;
    private FrameLayout imageContainer;
    /**
     * Cache for getOptionsFor, keyed by view identity; a null view forces the next request to
     * recompute.
     */
    TextView lastRequestView = null;
    String[] lastOptions = new String[0];

    /**
     * Answers are cached per view: asking again for the same field returns the same array, so the
     * index a dialog sends back still points at the entry that was shown. The cache is
     * refreshed when a different field asks or when a dialog is opened.
     */
    private String[] getOptionsFor(TextView textView) {
        // The check is by reference, so only the exact same TextView gets the cached array back.
        if (lastRequestView == textView) { return lastOptions; }
        if (textView == vehiclePhaseText) {
            String[] options = PHASE_NAMES;
            lastRequestView = textView;
            lastOptions = options;
            return options;
        } else if (textView == originText) {
            ArrayList<CompassDirection> directions;
            // Origin choices drop the origins already used by the chosen phase's movements, but
            // only while that phase differs from the slot being edited. For example, with slot 2
            // and phase 3 holding a movement from North, North is removed. Each matching movement
            // removes one occurrence.
            if (viewModel.getCollection().getVehiclePhases().length > 0 && phase > 0) {
                directions = new ArrayList<>(options);
                for (Movement movement : viewModel.getCollection().getVehiclePhases()) {
                    if (phase != viewModel.getSlot() && movement.getRing() == phase) {
                        directions.remove(movement.getFrom());
                    }
                }
            } else {
                // Shares the base list without copying; toNames only reads it.
                directions = options;
            }
            String[] options = toNames(directions);
            lastRequestView = textView;
            lastOptions = options;
            return options;
        } else if (textView == destinationAText) {
            // Destination A excludes the origin and every direction shown in a visible B or C row,
            // so no direction can be picked twice. A null result from fromName removes nothing.
            ArrayList<CompassDirection> directions = new ArrayList<>(options);
            CompassDirection direction =
                    CompassDirection.fromName(originText.getText().toString());
            if (direction != null) { directions.remove(direction); }
            if (destinationBLayout.getVisibility() == View.VISIBLE) {
                direction = CompassDirection.fromName(destinationBText.getText().toString());
                if (direction != null) { directions.remove(direction); }
            }
            if (destinationCLayout.getVisibility() == View.VISIBLE) {
                direction = CompassDirection.fromName(destinationCText.getText().toString());
                if (direction != null) { directions.remove(direction); }
            }
            String[] options = toNames(directions);
            lastRequestView = textView;
            lastOptions = options;
            return options;
        } else if (textView == destinationBText) {
            // Row A is always shown, so B always excludes A's direction, but it excludes C only
            // while C is visible.
            ArrayList<CompassDirection> directions = new ArrayList<>(options);
            CompassDirection direction =
                    CompassDirection.fromName(originText.getText().toString());
            if (direction != null) { directions.remove(direction); }
            direction = CompassDirection.fromName(destinationAText.getText().toString());
            if (direction != null) { directions.remove(direction); }
            if (destinationCLayout.getVisibility() == View.VISIBLE) {
                direction = CompassDirection.fromName(destinationCText.getText().toString());
                if (direction != null) { directions.remove(direction); }
            }
            String[] options = toNames(directions);
            lastRequestView = textView;
            lastOptions = options;
            return options;
        } else if (textView == destinationCText) {
            // Same rule for C: A is always excluded, and B only while its row is visible.
            ArrayList<CompassDirection> directions = new ArrayList<>(options);
            CompassDirection direction =
                    CompassDirection.fromName(originText.getText().toString());
            if (direction != null) { directions.remove(direction); }
            direction = CompassDirection.fromName(destinationAText.getText().toString());
            if (direction != null) { directions.remove(direction); }
            if (destinationBLayout.getVisibility() == View.VISIBLE) {
                direction = CompassDirection.fromName(destinationBText.getText().toString());
                if (direction != null) { directions.remove(direction); }
            }
            String[] options = toNames(directions);
            lastRequestView = textView;
            lastOptions = options;
            return options;
        }
        // An unknown view gets an empty array that is not cached.
        return new String[0];
    }

    /**
     * True when the collection already holds a movement in the given ring that starts at the same
     * origin as the first loaded movement. With no loaded movements the result is false.
     */
    private boolean hasMatchingRoute(int phase) {
        if (viewModel.getOriginalItems().size() > 0) {
            Movement movement = viewModel.getOriginalItems().get(0);
            if (movement != null) {
                for (Movement testMovement : viewModel.getCollection().getVehiclePhases()) {
                    if (testMovement.getRing() == phase
                            && testMovement.getFrom() == movement.getFrom()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Keeps the list order, so index i in the result names directions.get(i). The dialog's
     * returned index depends on this.
     */
    private String[] toNames(ArrayList<CompassDirection> directions) {
        String[] options = new String[directions.size()];
        for (int x = 0; x < options.length; x++) {
            options[x] = directions.get(x).displayName();
        }
        return options;
    }

    /**
     * Request codes 0, 1, 2, 3 and 5 open a chooser for phase, origin, A, B and C. Codes 4 and 6
     * hide the B or C row, and 7 reveals B first, then C. Clearing the cache first means the
     * dialog gets a freshly computed array, which applySelection then reads again from the cache.
     */
    private void showOptionDialog(int requestCode) {
        lastRequestView = null;
        int newStringId = R.string.select_destination;
        String[] options;
        int value;
        switch (requestCode) {
            case 0:
                newStringId = R.string.vehicle_phase;
                options = getOptionsFor(vehiclePhaseText);
                // Preselects the current phase's index, for example phase 5 selects index 4; with
                // no phase it falls back to the first entry.
                if (phase == 0) {
                    value = 0;
                } else {
                    value = phase - 1;
                }
                break;
            case 1:
                newStringId = R.string.select_origin;
                options = getOptionsFor(originText);
                // A value that is not among the choices, such as the placeholder text, gives a
                // negative index, so the first entry is preselected instead.
                value = ByteUtils.indexOf(options, originText.getText().toString());
                if (value < 0) { value = 0; }
                break;
            case 2:
                options = getOptionsFor(destinationAText);
                value = ByteUtils.indexOf(options, destinationAText.getText().toString());
                if (value < 0) { value = 0; }
                break;
            case 3:
                options = getOptionsFor(destinationBText);
                value = ByteUtils.indexOf(options, destinationBText.getText().toString());
                if (value < 0) { value = 0; }
                break;
            case 4:
                // The hidden row keeps its text, but refreshViews ignores hidden rows, so its
                // movement is dropped.
                destinationBLayout.setVisibility(View.GONE);
                refreshViews();
                return; // No selection choices to create
            case 5:
                options = getOptionsFor(destinationCText);
                value = ByteUtils.indexOf(options, destinationCText.getText().toString());
                if (value < 0) { value = 0; }
                break;
            case 6:
                destinationCLayout.setVisibility(View.GONE);
                refreshViews();
                return; // No selection choices to create
            case 7:
                // If both rows are already visible nothing changes; refreshViews hides the add
                // button in that state.
                if (destinationBLayout.getVisibility() == View.GONE) {
                    destinationBText.setText(R.string.select_destination);
                    destinationBLayout.setVisibility(View.VISIBLE);
                } else if (destinationCLayout.getVisibility() == View.GONE) {
                    destinationCText.setText(R.string.select_destination);
                    destinationCLayout.setVisibility(View.VISIBLE);
                }
                refreshViews();
                return; // No selection choices to create
            default:
                return;
        }
        FragmentManager fm = getParentFragmentManager();
        // Prepare popup option selector
        DialogFragment dialog = OptionSelectDialog.newInstance(
                newStringId, value, options, false);
        // The listener is registered under the same key on every open, and the lambda captures
        // requestCode, so the result is written to the field that opened this dialog.
        fm.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.optionSelect", this,
                (requestKey, bundle) -> onOptionSelected(requestCode, requestKey, bundle));
        dialog.show(fm, null);
    }

    private void onOptionSelected(int requestCode, String requestKey, Bundle result) {
        applySelection(requestCode, result);
    }

    public static AddVehiclePhaseFragment newInstance() {
        return new AddVehiclePhaseFragment();
    }

    private void applySelection(int requestCode, Bundle result) {
        // A missing value gives -1, so nothing is written, but the views are still refreshed.
        int value = result.getInt("com.weldelio.eng.fieldserviceforinavigator.optionSelect.value", -1);
        if (value >= 0) {
            // An index outside the cached array is caught, logged and dropped.
            try {
                switch (requestCode) {
                    case 0:
                        vehiclePhaseText.setText(
                                getOptionsFor(vehiclePhaseText)[value]);
                        // Dialog index 3 becomes phase 4.
                        int newPhase = value + 1;
                        // Switching to another ring that is not the edited slot, where a movement
                        // already starts at the current origin, clears the origin, because that
                        // origin would no longer be offered.
                        if (newPhase != phase && viewModel.getSlot() != 0
                                && newPhase != viewModel.getSlot()
                                && hasMatchingRoute(newPhase)) {
                            originText.setText(R.string.select_origin);
                        }
                        phase = newPhase;
                        break;
                    case 1:
                        originText.setText(getOptionsFor(originText)[value]);
                        // Any destination equal to the new origin is reset, so a movement never
                        // turns back to where it started.
                        if (destinationAText.getText().equals(originText.getText())) {
                            destinationAText.setText(R.string.select_destination);
                        }
                        if (destinationBText.getText().equals(originText.getText())) {
                            destinationBText.setText(R.string.select_destination);
                        }
                        if (destinationCText.getText().equals(originText.getText())) {
                            destinationCText.setText(R.string.select_destination);
                        }
                        break;
                    case 2:
                        destinationAText.setText(getOptionsFor(destinationAText)[value]);
                        break;
                    case 3:
                        destinationBText.setText(getOptionsFor(destinationBText)[value]);
                        break;
                    case 5:
                        destinationCText.setText(getOptionsFor(destinationCText)[value]);
                        break;
                }
            } catch (Exception e) {
                Log.d(TAG, "onDialogResult - Array Out Of Bounds: Request["
                        + requestCode + "] | Value[" + value + "]");
            }
        }
        refreshViews();
    }

    /**
     * Rebuilds the movement list from the fields and redraws the arrows; it runs after every edit
     * and at the end of onResume.
     */
    private void refreshViews() {
        // Force-refresh starts true and is turned off by any invalid phase or visible field, so it
        // stays true only when the whole form is complete.
        viewModel.setForceRefresh(true);
        ArrayList<Movement> movements = viewModel.getOriginalItems();
        if (phase < 1 || phase > 16) {
            vehiclePhaseText.setText(R.string.select_phase);
            viewModel.setForceRefresh(false);
        }
        CompassDirection originDirection = CompassDirection.fromName(originText.getText().toString());
        if (originDirection == null) {
            originText.setText(R.string.select_origin);
            viewModel.setForceRefresh(false);
        }
        CompassDirection destinationADirection = CompassDirection.fromName(destinationAText.getText().toString());
        if (destinationADirection == null) {
            destinationAText.setText(R.string.select_destination);
            viewModel.setForceRefresh(false);
        }
        CompassDirection destinationBDirection = null;
        if (destinationBLayout.getVisibility() == View.VISIBLE) {
            destinationBDirection = CompassDirection.fromName(destinationBText.getText().toString());
            if (destinationBDirection == null) {
                destinationBText.setText(R.string.select_destination);
                viewModel.setForceRefresh(false);
            }
        }
        CompassDirection destinationCDirection = null;
        if (destinationCLayout.getVisibility() == View.VISIBLE) {
            destinationCDirection = CompassDirection.fromName(destinationCText.getText().toString());
            if (destinationCDirection == null) {
                destinationCText.setText(R.string.select_destination);
                viewModel.setForceRefresh(false);
            }
        }
        // Clears the list returned by getOriginalItems and refills it with one Movement per valid
        // destination. This happens only with a valid origin and a phase from 1 to 16; hidden rows
        // add nothing.
        movements.clear();
        if (originDirection != null && phase >= 1 && phase <= 16) {
            if (destinationADirection != null) {
                movements.add(new Movement(originDirection, destinationADirection, phase));
            }
            if (destinationBDirection != null) {
                movements.add(new Movement(originDirection, destinationBDirection, phase));
            }
            if (destinationCDirection != null) {
                movements.add(new Movement(originDirection, destinationCDirection, phase));
            }
        }
        // Only three destination rows exist, so the add button disappears once B and C are both
        // visible.
        if (destinationBLayout.getVisibility() == View.VISIBLE
                && destinationCLayout.getVisibility() == View.VISIBLE) {
            addButton.setVisibility(View.GONE);
        } else {
            addButton.setVisibility(View.VISIBLE);
        }
        imageContainer.removeAllViews();
        double angle = 0.0;
        if (movements.size() > 0) {
            // All arrows are rotated by the origin's bearing plus 180 degrees, for example an
            // origin at 90 degrees gives 270. With no movements the rotation stays 0.
            angle = movements.get(0).getFrom().degrees() + 180.0;
        }
        List<Integer> directionDrawables = MovementClassifier
                .turnCodes(movements, 150);
        // Each drawable returned by turnCodes becomes its own ImageView, stacked in the frame at
        // its natural size.
        for (Integer resourceId : directionDrawables) {
            ImageView image = new ImageView(getContext());
            image.setImageResource(resourceId);
            image.setLayoutParams(
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            image.setRotation((float) angle);
            imageContainer.addView(image);
        }
    }

    // region Android lifecycle methods
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement Completion, because the delete menu item reports
        // through it. Otherwise attaching fails with a new ClassCastException that names the
        // context.
        try {
            phaseListener = (Completion) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context
                    + " must implement IntInfoAddVehiclePhaseListener.");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates a single-item menu and retitles its item for deletion.
        inflater.inflate(R.menu.menu_single_item, menu);
        menu.findItem(R.id.menuItem_1).setTitle("Delete Vehicle Phase");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_intersection_info_add_vehicle_phase,
                container, false);

        // The view model is scoped to the activity, so its slot, direction and collection come
        // from whatever set them in that activity.
        viewModel = new ViewModelProvider(
                requireActivity()).get(IntersectionViewModel.class);

        vehiclePhaseText = view.findViewById(R.id.text_vehiclePhase);
        originText = view.findViewById(R.id.text_origin_subtitle);
        destinationBLayout = view.findViewById(R.id.layout_destinationB_parent);
        destinationAText = view.findViewById(R.id.text_destinationA_subtitle);
        destinationBText = view.findViewById(R.id.text_destinationB_subtitle);
        destinationCLayout = view.findViewById(R.id.layout_destinationC_parent);
        destinationCText = view.findViewById(R.id.text_destinationC_subtitle);
        addButton = view.findViewById(R.id.button_add_additional_direction);
        imageContainer = view.findViewById(R.id.layout_image);

        // Assign listeners
        view.findViewById(R.id.layout_vehiclePhase)
                .setOnClickListener(new PhaseClickListener(0));
        view.findViewById(R.id.layout_origin)
                .setOnClickListener(new PhaseClickListener(1));
        view.findViewById(R.id.layout_destinationA)
                .setOnClickListener(new PhaseClickListener(2));
        view.findViewById(R.id.layout_destinationB)
                .setOnClickListener(new PhaseClickListener(3));
        view.findViewById(R.id.layout_destinationC)
                .setOnClickListener(new PhaseClickListener(5));
        view.findViewById(R.id.button_removeDestinationB)
                .setOnClickListener(new PhaseClickListener(4));
        view.findViewById(R.id.button_removeDestinationC)
                .setOnClickListener(new PhaseClickListener(6));
        addButton.setOnClickListener(new PhaseClickListener(7));
        return view;
    }

    /**
     * Every menu item is handled the same way: the loaded movements are set to null and the
     * activity is told through onVehiclePhaseDeleted.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        viewModel.setOriginalItems(null);
        phaseListener.onVehiclePhaseDeleted();
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override public void onResume() {
        super.onResume();
        // Starts from an empty list each time the fragment resumes, then copies in the slot's
        // movements, keeping only those that start at the view model's direction when one is set.
        viewModel.setOriginalItems(new ArrayList<>());
        HashMap<Integer, ArrayList<Movement>> groupedMovements =
                Movement.groupArrayByRing(viewModel.getCollection().getVehiclePhases());
        ArrayList<Movement> movements = groupedMovements.get(viewModel.getSlot());
        if (movements != null) {
            if (viewModel.getDirection() != null) {
                for (Movement movement : movements) {
                    if (movement.getFrom() == viewModel.getDirection()) { viewModel.getOriginalItems().add(movement); }
                }
            } else {
                viewModel.setOriginalItems(movements);
            }
        }
        // Builds one choice per bearing across all streets, sorted in CompassDirection's natural
        // order.
        ArrayList<CompassDirection> directionOptions = new ArrayList<>();
        for (Street street : viewModel.getCollection().getStreets()) {
            for (Bearing bearing : street.getBearings()) {
                directionOptions.add(bearing.resolveDirection());
            }
        }
        Collections.sort(directionOptions);
        options = directionOptions;

        // If the current ring is not defined, select an appropriate number in sequence
        phase = 0;
        // A slot outside 1..16 means a new phase, so the lowest ring with no movement is picked.
        // For example, with rings 1, 2 and 4 used, the scan stops at 3, shows "Phase 3" and clears
        // the other fields.
        if (viewModel.getSlot() < 1 || viewModel.getSlot() > 16) {
            int searchRing = 1;
            while (true) {
                boolean ringIsUsed = false;
                // Each used ring bumps searchRing and restarts the scan over all movements, so a
                // ring is only accepted after a full pass finds no match.
                for (Movement movement : viewModel.getCollection().getVehiclePhases()) {
                    if (movement.getRing() == searchRing) {
                        searchRing++;
                        ringIsUsed = true;
                        break;
                    }
                }
                if (!ringIsUsed || searchRing > 16) {
                    // When rings 1 to 16 are all taken, the phase becomes 0 and the index -1 fails
                    // the bounds check, so the prompt text is shown instead.
                    if (searchRing > 16) { searchRing = 0; }
                    phase = searchRing;
                    searchRing--; // Phase 1 == index 0
                    break;
                }
            }
            String vehiclePhase = getString(R.string.select_phase);
            if (searchRing >= 0 && PHASE_NAMES.length > searchRing) {
                vehiclePhase = PHASE_NAMES[searchRing];
            }
            vehiclePhaseText.setText(vehiclePhase);
            originText.setText(R.string.select_origin);
            destinationAText.setText(R.string.select_destination);
            destinationBLayout.setVisibility(View.GONE);
            destinationCLayout.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
        } else {
            originText.setText(R.string.select_origin);
            if (viewModel.getOriginalItems().size() > 0) {
                Movement movement = viewModel.getOriginalItems().get(0);
                if (movement != null) {
                    // Phase is still 0 here, so the origin choices are the unfiltered base list.
                    String[] options = getOptionsFor(originText);
                    int index = ByteUtils.indexOf(
                            options,
                            movement.getFrom().displayName());
                    // The text is only set when the stored origin is still among the choices;
                    // otherwise the prompt text stays.
                    if (index >= 0) { originText.setText(options[index]); }
                }
            }

            // Phase 1 == index 0
            String vehiclePhase = getString(R.string.select_phase);
            int index = viewModel.getSlot() - 1;
            if (PHASE_NAMES.length > index) {
                vehiclePhase = PHASE_NAMES[index];
                phase = viewModel.getSlot();
            }
            vehiclePhaseText.setText(vehiclePhase);

            destinationAText.setText(R.string.select_destination);
            if (viewModel.getOriginalItems().size() > 0) {
                Movement movement = viewModel.getOriginalItems().get(0);
                if (movement != null) {
                    String[] options = getOptionsFor(destinationAText);
                    index = ByteUtils.indexOf(
                            options,
                            movement.getTo().displayName());
                    if (index >= 0) { destinationAText.setText(options[index]); }
                }
            }

            destinationBText.setText(R.string.select_destination);
            destinationBLayout.setVisibility(View.GONE);
            // The B and C rows are shown only when a second or third movement exists and its
            // destination is still among that row's choices.
            if (viewModel.getOriginalItems().size() > 1) {
                Movement movement = viewModel.getOriginalItems().get(1);
                if (movement != null) {
                    String[] options = getOptionsFor(destinationBText);
                    index = ByteUtils.indexOf(
                            options,
                            movement.getTo().displayName());
                    if (index >= 0) {
                        destinationBText.setText(options[index]);
                        destinationBLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            destinationCText.setText(R.string.select_destination);
            destinationCLayout.setVisibility(View.GONE);
            if (viewModel.getOriginalItems().size() > 2) {
                Movement movement = viewModel.getOriginalItems().get(2);
                if (movement != null) {
                    String[] options = getOptionsFor(destinationCText);
                    index = ByteUtils.indexOf(
                            options,
                            movement.getTo().displayName());
                    if (index >= 0) {
                        destinationCText.setText(options[index]);
                        destinationCLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        refreshViews();
    }

    @Override
    public String getSubtitle() {
        // Returns a fixed subtitle string.
        return "PedApp";
    }
    // endregion

    private class PhaseClickListener implements View.OnClickListener {
        /**
         * The request code that this listener passes to showOptionDialog.
         */
        int position;

        private PhaseClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            showOptionDialog(position);
        }
    }
}
