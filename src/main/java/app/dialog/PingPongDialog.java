/*
 * Edits a four-bit flag value through a dialog of two switches, a checkbox and a two-choice radio
 * group. newInstance stores the starting value in the fragment arguments. onCreateDialog reads it
 * back, with 0 when there are no arguments, binds the controls and unpacks the bits with
 * applyValue. OK packs the controls back with packValue and publishes the number as a fragment
 * result on the parent manager. Info publishes -1 instead, and Cancel closes without publishing
 * anything.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.weldelio.eng.polarafieldservice.R;

public class PingPongDialog extends DialogFragment {

    public static final String TAG = PingPongDialog.class.getSimpleName();
    SwitchCompat walkSwitch;
    SwitchCompat clearanceSwitch;
    CheckBox extendedPushBox;
    RadioGroup playsGroup;

    /**
     * packValue only yields 0 to 15, so the -1 sent here lets the result listener tell an info
     * request apart from a real selection.
     */
    private void onInfo(DialogInterface dialogInterface, int i) {
        sendResult(-1);
    }

    /**
     * The value is boxed and stored with putSerializable, and onCreateDialog casts it back to
     * Integer, so the key and the type must match on both sides.
     */
    public static PingPongDialog newInstance(int value) {

        Bundle args = new Bundle();
        args.putSerializable("value", value);
        PingPongDialog dialog = new PingPongDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The listener registered on the parent fragment manager for this request key receives the
     * bundle and reads the int under the ".Value" key.
     */
    private void sendResult(int result) {
        FragmentManager fragmentManager = getParentFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putInt("com.weldelio.eng.fieldserviceforinavigator.pingPongSelect.Value", result);
        fragmentManager.setFragmentResult("com.weldelio.eng.fieldserviceforinavigator.pingPongSelect", bundle);
    }

    /**
     * The label follows the switch state, so the text always says whether the switch is on.
     */
    private void onWalkChanged(CompoundButton buttonView, boolean isChecked) {
        walkSwitch.setText(isChecked ? R.string.on : R.string.off);
    }

    private void onClearanceChanged(CompoundButton buttonView, boolean isChecked) {
        clearanceSwitch.setText(isChecked ? R.string.on : R.string.off);
    }

    private void onPositive(DialogInterface dialogInterface, int i) {
        sendResult(packValue());
    }

    /**
     * Bit 0 sets walk, bit 1 clearance, bit 2 extended push, and bit 3 picks the second radio
     * button. For example, 0x0B = 1+2+8 turns walk and clearance on, extended push off, and
     * selects the second play. Bits above 3 are ignored.
     */
    void applyValue(int value) {

        boolean walk = (value & 1) == 1;
        boolean clearances = (value & 2) == 2;
        boolean pushOnce = (value & 4) == 4;
        boolean twoPlays = (value & 8) == 8;

        walkSwitch.setChecked(walk);
        clearanceSwitch.setChecked(clearances);
        extendedPushBox.setChecked(pushOnce);
        playsGroup.check((twoPlays ? R.id.radio_plays_second : R.id.radio_plays_first));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        // With no arguments every control starts from 0, meaning all unchecked with the first play
        // selected.
        int value = (args != null) ? ((Integer) args.getSerializable("value")).intValue() : 0x00;

        // Inflate layout
        View view = View.inflate(getContext(), R.layout.dialog_ping_pong, null);
        walkSwitch = view.findViewById(R.id.switch_walk_enable);
        clearanceSwitch = view.findViewById(R.id.switch_clearance_enable);
        extendedPushBox = view.findViewById(R.id.checkbox_extended_push);
        playsGroup = view.findViewById(R.id.radio_group_plays);
        // The listeners are attached before applyValue, so a switch that applyValue turns on is
        // relabelled by its listener.
        walkSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onWalkChanged(buttonView, isChecked));
        clearanceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onClearanceChanged(buttonView, isChecked));

        // Inject value
        applyValue(value);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The negative button has no listener, so Cancel dismisses the dialog without sending a
        // result.
        builder.setView(view)
                .setTitle(R.string.p21_title)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onPositive(dialog, which))
                .setNeutralButton(R.string.info, (dialog, which) -> onInfo(dialog, which))
                .setNegativeButton(android.R.string.cancel, null);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Does the reverse of applyValue. With walk and extended push checked and the first play
     * selected, the result is 1+4 = 5. If no radio is checked, getCheckedRadioButtonId returns -1
     * and counts as the first play.
     */
    int packValue() {

        int value = 0;
        boolean walk = walkSwitch.isChecked();
        boolean clearances = clearanceSwitch.isChecked();
        boolean pushOnce = extendedPushBox.isChecked();
        boolean twoPlays = (playsGroup.getCheckedRadioButtonId() == R.id.radio_plays_second);

        if (walk) {
            value++;
        }
        if (clearances) {
            value += 2;
        }
        if (pushOnce) {
            value += 4;
        }
        if (twoPlays) {
            value += 8;
        }
        return value;
    }
}
