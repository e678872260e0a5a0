/*
 * Edits one vehicle phase slot, made of a mode, a unit id and a channel, against the table of
 * every phase's slots. newInstance packs the 1-based phase number, the slots encoded as ints, the
 * ped device index and the channel assignment bytes into the arguments. onCreateDialog runs
 * readArguments, then buildDialog, then refreshViews, in that order: the title and the view state
 * both depend on the arguments already being read. Each click changes the working copy phaseEntry
 * and most clicks then call refreshViews, which recomputes labels, enabled states and checks. OK
 * sends the encoded entry with the phase number as a fragment result on the parent manager.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.weldelio.eng.polarafieldservice.R;

import app.firmware.ButtonSlot;
import app.firmware.PhaseStatus;

public class VehiclePhaseDialog extends DialogFragment {

    public static final String TAG = VehiclePhaseDialog.class.getSimpleName();
    private RadioButton[] modeButtons;
    private RadioGroup modeGroup;
    private RadioButton[] deviceButtons;
    private RadioGroup deviceGroup;
    private TextView noChannelsText;
    private RadioGroup channelGroup;
    private RadioButton[] channelButtons;
    /**
     * Kept here so setPositiveEnabled can reach the OK button after the dialog is created.
     */
    private AlertDialog dialog = null;
    /**
     * Holds 16 bytes. It is replaced by the argument array only when the lengths match. In
     * refreshViews, only bytes 1 to 8 block a channel.
     */
    private byte[] channelAssignments = new byte[16];
    /**
     * The working copy that all edits go to. The entries in vehiclePhases stay untouched, so the
     * other phases' channels can be compared against them.
     */
    private ButtonSlot phaseEntry;
    /**
     * The device index marked as the ped device. It adds the ped suffix to that button's label and
     * blocks the ped channels when that device is edited.
     */
    private int pedIndex = 0x00;
    /**
     * The defaults stay in place unless the argument array has exactly the same length.
     */
    private final ButtonSlot[] vehiclePhases = ButtonSlot.getDefaults();
    /**
     * A 1-based phase number, so the slot for this phase is vehiclePhases[currentPhase - 1].
     */
    private int currentPhase = 0x00;

    /**
     * Maps channel 0 to 15 onto the sixteen radio ids. Any other value, including the -1 used for
     * "no channel", clears the check.
     */
    private void checkChannel(int channel) {

        switch (channel) {
            case 0:
                channelGroup.check(R.id.radio_channel_01);
                break;
            case 1:
                channelGroup.check(R.id.radio_channel_02);
                break;
            case 2:
                channelGroup.check(R.id.radio_channel_03);
                break;
            case 3:
                channelGroup.check(R.id.radio_channel_04);
                break;
            case 4:
                channelGroup.check(R.id.radio_channel_05);
                break;
            case 5:
                channelGroup.check(R.id.radio_channel_06);
                break;
            case 6:
                channelGroup.check(R.id.radio_channel_07);
                break;
            case 7:
                channelGroup.check(R.id.radio_channel_08);
                break;
            case 8:
                channelGroup.check(R.id.radio_channel_09);
                break;
            case 9:
                channelGroup.check(R.id.radio_channel_10);
                break;
            case 10:
                channelGroup.check(R.id.radio_channel_11);
                break;
            case 11:
                channelGroup.check(R.id.radio_channel_12);
                break;
            case 12:
                channelGroup.check(R.id.radio_channel_13);
                break;
            case 13:
                channelGroup.check(R.id.radio_channel_14);
                break;
            case 14:
                channelGroup.check(R.id.radio_channel_15);
                break;
            case 15:
                channelGroup.check(R.id.radio_channel_16);
                break;
            default:
                channelGroup.clearCheck();
        }
    }

    /**
     * Maps device 0 to 3 onto the four device buttons. -1 or any other value clears the check.
     */
    private void checkDevice(int device) {
        switch (device) {
            case 0:
                //BIU-1
                deviceGroup.check(R.id.radio_biu_1);
                break;
            case 1:
                deviceGroup.check(R.id.radio_biu_2);
                break;
            case 2:
                deviceGroup.check(R.id.radio_biu_3);
                break;
            case 3:
                deviceGroup.check(R.id.radio_biu_4);
                break;
            default:
                deviceGroup.clearCheck();
                break;
        }
    }

    /**
     * A null mode, or a mode not listed here, leaves no mode button checked.
     */
    private void checkMode(PhaseStatus mode) {

        if (mode != null) {
            switch (mode) {
                case Biu:
                    modeGroup.check(R.id.radio_sdlc);
                    return;
                case IoExpander:
                    modeGroup.check(R.id.radio_ioExpander);
                    return;
                case Disabled:
                    modeGroup.check(R.id.radio_disabled);
                    return;
            }
        }
        modeGroup.clearCheck();
    }

    /**
     * Enables OK directly without refreshing, because the channel list is only shown once a device
     * has been chosen.
     */
    private void selectChannel(int channel) {
        phaseEntry.setChannel(channel);
        setPositiveEnabled(true);
    }

    /**
     * The chosen device decides which channels are taken, so the whole view is rebuilt.
     */
    private void selectDevice(int device) {
        phaseEntry.setUnitId(device);
        refreshViews();
    }

    /**
     * A negative unit or channel means the selection is incomplete: for an active mode nothing is
     * sent. A disabled slot is sent with both fields zeroed, so its encoded value carries no
     * negative field.
     */
    private void applySelection() {
        if (phaseEntry.getUnitId() < 0 || phaseEntry.getChannel() < 0) {
            if (phaseEntry.getMode() != PhaseStatus.Disabled) {
                return;
            } else {
                phaseEntry.setUnitId(0x00);
                phaseEntry.setChannel(0x00);
            }
        }
        sendResult(phaseEntry);
    }

    /**
     * getButton can return null before the dialog is shown, hence both null checks. The on-show
     * listener reapplies this state once the button exists.
     */
    private void setPositiveEnabled(boolean enabled) {
        // enable disable based on selection
        if (dialog != null) {
            Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (b != null) {                 
                b.setEnabled(enabled);
            }
        }
    }

    // Button handlers
    private void pickDisabledMode(View v) {
        setMode(PhaseStatus.Disabled);
    }

    private void pickBiuMode(View v) {
        setMode(PhaseStatus.Biu);
    }

    private void pickIoExpanderMode(View v) {
        setMode(PhaseStatus.IoExpander);
    }

    private void pickBiu1(View v) {
        selectDevice(0x00);
    }

    private void pickBiu2(View v) {
        selectDevice(0x01);
    }

    private void pickBiu3(View v) {
        selectDevice(0x02);
    }

    private void pickBiu4(View v) {
        selectDevice(0x03);
    }

    private void pickChannel(int which, View v) {
        selectChannel(which);
    }

    private void onConfirm(DialogInterface dlg, int which) {
        applySelection();
    }

    /**
     * Leaving Disabled for BIU or IO expander resets the unit id to 0, the first device. The
     * channel is kept and refreshViews clears it if that channel is taken.
     */
    private void setMode(PhaseStatus mode) {
        if (phaseEntry.getMode() == PhaseStatus.Disabled && (mode == PhaseStatus.Biu || mode == PhaseStatus.IoExpander)) {
            clearDevice();
        }
        phaseEntry.setMode(mode);
        refreshViews();
    }

    /**
     * The slots are stored as encoded ints, which a Bundle can hold, and are decoded again with
     * the ButtonSlot(int) constructor. phase is 1-based.
     */
    public static VehiclePhaseDialog newInstance(int phase, ButtonSlot[] vehiclePhaseData, int pedDevice, byte[] channelPhaseMap) {

        Bundle args = new Bundle();
        args.putInt("ARG_CURRENT_PHASE", phase);
        int[] vpData = new int[vehiclePhaseData.length];

        for (int i = 0; i < vehiclePhaseData.length; i++) {
            vpData[i] = vehiclePhaseData[i].encode();
        }

        args.putIntArray("ARG_VP_DATA_ARRAY", vpData);
        args.putInt("ARG_CPIT_BIU", pedDevice);
        args.putByteArray("ARG_CHANNEL_ASSIGNMENTS", channelPhaseMap);

        VehiclePhaseDialog dialog = new VehiclePhaseDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Restores the state from the arguments. Without arguments, phaseEntry stays unset and the
     * later steps that use it cannot work.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            currentPhase = args.getInt("ARG_CURRENT_PHASE");

            int[] vpData = args.getIntArray("ARG_VP_DATA_ARRAY");

            if (vpData != null && vpData.length == vehiclePhases.length) {
                for (int i = 0; i < vpData.length; i++) {
                    vehiclePhases[i] = new ButtonSlot(vpData[i]);
                }
            }

            // Copying through encode and decode gives a separate object, so edits to phaseEntry do
            // not change the table entry that refreshViews compares against.
            phaseEntry = new ButtonSlot(vehiclePhases[currentPhase - 1].encode());
            pedIndex = args.getInt("ARG_CPIT_BIU");

            byte[] casArray = args.getByteArray("ARG_CHANNEL_ASSIGNMENTS");
            if (casArray != null && casArray.length == channelAssignments.length) {
                channelAssignments = casArray;
            }
        }
    }

    /**
     * Sends the phase number and the encoded slot under two keys of one bundle, which the listener
     * on the parent manager reads together.
     */
    private void sendResult(ButtonSlot entry) {
        FragmentManager fragmentManager = getParentFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putInt("com.weldelio.eng.fieldserviceforinavigator.vehiclePhaseDataEntry.id", currentPhase);
        bundle.putInt("com.weldelio.eng.fieldserviceforinavigator.vehiclePhaseDataEntry.value", entry.encode());
        fragmentManager.setFragmentResult("com.weldelio.eng.fieldserviceforinavigator.vehiclePhaseDataEntry", bundle);
    }

    private void clearDevice() {
        phaseEntry.setUnitId(0x00);
    }

    /**
     * Mode buttons must stay in this order (0 disabled, 1 SDLC, 2 IO expander) because
     * refreshViews indexes modeButtons by PhaseStatus.getCode().
     */
    private void buildDialog() {
        View view = View.inflate(getActivity(), R.layout.dialog_vehicle_phase_data_entry, null);
       
        // bind views
        modeGroup = view.findViewById(R.id.radioGroup_mode);
        modeButtons = new RadioButton[3];
        modeButtons[0] = view.findViewById(R.id.radio_disabled);
        modeButtons[1] = view.findViewById(R.id.radio_sdlc);
        modeButtons[2] = view.findViewById(R.id.radio_ioExpander);
        modeButtons[0].setOnClickListener(this::pickDisabledMode);
        modeButtons[1].setOnClickListener(this::pickBiuMode);
        modeButtons[2].setOnClickListener(this::pickIoExpanderMode);  
        deviceGroup = view.findViewById(R.id.radioGroup_deviceId);
        deviceButtons = new RadioButton[4];
        deviceButtons[0] = view.findViewById(R.id.radio_biu_1);
        deviceButtons[1] = view.findViewById(R.id.radio_biu_2);
        deviceButtons[2] = view.findViewById(R.id.radio_biu_3);
        deviceButtons[3] = view.findViewById(R.id.radio_biu_4);
        deviceButtons[0].setOnClickListener(this::pickBiu1);
        deviceButtons[1].setOnClickListener(this::pickBiu2);
        deviceButtons[2].setOnClickListener(this::pickBiu3);
        deviceButtons[3].setOnClickListener(this::pickBiu4);
        noChannelsText = view.findViewById(R.id.text_noAvailableChannels);
        channelGroup = view.findViewById(R.id.radioGroup_channels);
        channelButtons = new RadioButton[16];
        channelButtons[0] = view.findViewById(R.id.radio_channel_01);
        channelButtons[1] = view.findViewById(R.id.radio_channel_02);
        channelButtons[2] = view.findViewById(R.id.radio_channel_03);
        channelButtons[3] = view.findViewById(R.id.radio_channel_04);
        channelButtons[4] = view.findViewById(R.id.radio_channel_05);
        channelButtons[5] = view.findViewById(R.id.radio_channel_06);
        channelButtons[6] = view.findViewById(R.id.radio_channel_07);
        channelButtons[7] = view.findViewById(R.id.radio_channel_08);
        channelButtons[8] = view.findViewById(R.id.radio_channel_09);
        channelButtons[9] = view.findViewById(R.id.radio_channel_10);
        channelButtons[10] = view.findViewById(R.id.radio_channel_11);
        channelButtons[11] = view.findViewById(R.id.radio_channel_12);
        channelButtons[12] = view.findViewById(R.id.radio_channel_13);
        channelButtons[13] = view.findViewById(R.id.radio_channel_14);
        channelButtons[14] = view.findViewById(R.id.radio_channel_15);
        channelButtons[15] = view.findViewById(R.id.radio_channel_16);
        for (int i = 0; i < channelButtons.length; i++) {
            // The copy into idx gives each lambda its own index, so button i always picks channel
            // i (0-based).
            final int idx = i;
            channelButtons[i].setOnClickListener(v -> pickChannel(idx, v));
        }

        // Build dialog
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
        // The title uses currentPhase, which is why readArguments has to run before this.
        dlgBuilder.setTitle(getString(R.string.editing_phase) + " " + currentPhase)
                .setView(view)
                .setPositiveButton(android.R.string.ok, this::onConfirm)
                .setNegativeButton(android.R.string.cancel, null);       
        dialog = dlgBuilder.create();
    }

    /**
     * OK starts enabled and is disabled below whenever no channel is selected. The BIU and IO
     * expander branches break out when no device is chosen, which ends at the "select a device"
     * text at the bottom. Every other path returns early.
     */
    private void refreshViews() {

        setPositiveEnabled(true);
        checkMode(phaseEntry.getMode());
        switch (phaseEntry.getMode()) {
            case IoExpander:

                // enable the IO expander mode button
                modeButtons[PhaseStatus.IoExpander.getCode()].setEnabled(true);

                // device check Mark radio_biu_# as available for selection
                for (int i = 0; i < deviceButtons.length; i++) {
                    // In IO expander mode all four devices are offered, labelled with their
                    // 1-based number.
                    String biu = getString(R.string.ioexp_id, i + 1);
                    deviceButtons[i].setText(biu);
                    deviceButtons[i].setEnabled(true);
                }

                // The check is only set for a unit id that matches one of the four buttons;
                // otherwise it is cleared.
                if (phaseEntry.getUnitId() >= 0 && phaseEntry.getUnitId() < deviceButtons.length) {
                    checkDevice(phaseEntry.getUnitId());
                } else {
                    deviceGroup.clearCheck();
                }

                // no device selected, skip to end
                if (phaseEntry.getUnitId() < 0 || phaseEntry.getUnitId() > deviceButtons.length) {               
                    break;
                }

                // Mark all channel_## as unselected and mark them available
                for (int i = 0; i < channelButtons.length; i++) {
                    // Resets every channel first, so the marks left from the previous device or
                    // mode are cleared before blocking again.
                    channelButtons[i].setText(getString(R.string.selected_channel_id, i + 1));
                    channelButtons[i].setEnabled(true);
                }

                // mark channels selected by other vehicle phases unavailable for selection 
                for (int i = 0; i < vehiclePhases.length; i++) {
                    ButtonSlot ph = vehiclePhases[i];
                    // Other IO expander phases on the same unit block their channels, and skipping
                    // index currentPhase - 1 keeps this phase's own channel free. For example,
                    // while editing phase 3, phase 5 on unit 1 channel 2 disables button index 2,
                    // labelled channel 3 with phase 5.
                    if (ph.getMode() == PhaseStatus.IoExpander && ph.getUnitId() == phaseEntry.getUnitId() && currentPhase - 1 != i) {
                        channelButtons[ph.getChannel()].setText(
                                getString(R.string.selected_channel_id_vehicle_phase_id,
                                        ph.getChannel() + 1, 
                                        i + 1));
                        channelButtons[ph.getChannel()].setEnabled(false);
                    }
                }

                // if phaseDataEntry channel selection does not match an available channel clear the selection
                if (phaseEntry.getChannel() >= 0 && phaseEntry.getChannel() < channelButtons.length
                        && !channelButtons[phaseEntry.getChannel()].isEnabled()) {
                    // A channel taken by another phase is dropped to -1, which leaves no channel
                    // checked and OK disabled below.
                    phaseEntry.setChannel(-1);
                }

                // Show avail channels list
                noChannelsText.setVisibility(View.GONE);
                channelGroup.setVisibility(View.VISIBLE);

                // Only a valid channel and a valid unit leave OK enabled. Otherwise OK stays off
                // until selectChannel runs.
                if (phaseEntry.getChannel() >= 0 && phaseEntry.getUnitId() >= 0) {
                    checkChannel(phaseEntry.getChannel());
                } else {
                    setPositiveEnabled(false);
                    checkChannel(phaseEntry.getChannel());
                }  
                
                return;              
            case Biu:

                //device check Mark radio_biu_# as available for selection
                for (int i = 0; i < deviceButtons.length; i++) {
                    // The button at pedIndex gets the ped suffix. For example, pedIndex 2 marks
                    // the third button. All buttons start disabled here.
                    String biu = getString(R.string.biu_ped, i + 1, (pedIndex == i) ? (" (" + getString(R.string.ped) + ")") : (""));
                    deviceButtons[i].setText(biu);
                    deviceButtons[i].setEnabled(false);
                }

                // deviceCount is the number of devices whose count is above zero. With two or
                // more, only those devices stay selectable, and a selected unit outside them is
                // reset to -1. With zero or one, all four are enabled. For example, counts
                // {2,0,1,0} enable buttons 1 and 3 and clear a selected unit 1.
                int[] biuCounts = ButtonSlot.countBiu(vehiclePhases); 
                int deviceCount = 0;
                for (int d : biuCounts) {            
                    if (d > 0) { 
                        deviceCount++;
                    }
                }

                // convert available BIU to enabled
                if (deviceCount >= 2) {
                    for (int i = 0; i < deviceButtons.length; i++) {
                        if (biuCounts[i] > 0) {
                            deviceButtons[i].setEnabled(true);
                        } else {
                            // if device unavailable clear selection
                            if (phaseEntry.getUnitId() == i) {
                                phaseEntry.setUnitId(-1);
                            }
                        }
                    } 
                } else {
                    // otherwise every device is selectable
                    for (RadioButton biuBtn : deviceButtons) {
                        biuBtn.setEnabled(true);
                    }
                }

                //checkDevice
                checkDevice(phaseEntry.getUnitId());


                if (phaseEntry.getUnitId() < 0 || phaseEntry.getUnitId() > deviceButtons.length) {               
                    // device not selected with mode sdlc, skip to end
                    break;
                }

                // Mark all channel_## as unselected and mark them available
                for (int i = 0; i < channelButtons.length; i++) {
                    channelButtons[i].setText(getString(R.string.selected_channel_id, i + 1));
                    channelButtons[i].setEnabled(true);
                }

                // mark channels selected by other vehicle phases unavailable for selection 
                for (int i = 0; i < vehiclePhases.length; i++) {
                    ButtonSlot ph = vehiclePhases[i];
                    // Same blocking as in the IO expander branch, but it only counts phases in BIU
                    // mode on the same unit.
                    if (ph.getMode() == PhaseStatus.Biu && ph.getUnitId() == phaseEntry.getUnitId() && currentPhase - 1 != i) {
                        channelButtons[ph.getChannel()].setText(
                                getString(R.string.selected_channel_id_vehicle_phase_id,
                                        ph.getChannel() + 1,
                                        i + 1));
                        channelButtons[ph.getChannel()].setEnabled(false);
                    }
                }



                // Only when the edited device is the ped device do the channel assignment bytes
                // block channels as well.
                if (phaseEntry.getUnitId() == pedIndex) {
                    // mark channels selected by ped phase unavailable for selection

                    // the following table shows how a ped phase assignment
                    // is converted into the channel index
                    for (byte t : channelAssignments) {

                        // -1 means the byte blocks no channel.
                        byte channel = -1;


                        switch( t ) {

                            // For example, byte 0x03 maps to channel index 5, which disables the
                            // button labelled channel 6 and shows 3 as its ped phase.
                            case 0x01:
                                channel = 0x004;
                                break;

                            case 0x02:
                                channel = 0x000;
                                break;

                            case 0x03:
                                channel = 0x005;
                                break;

                            case 0x04:
                                channel = 0x001;
                                break;

                            case 0x05:
                                channel = 0x006;
                                break;

                            case 0x06:
                                channel = 0x002;
                                break;

                            case 0x07:
                                channel = 0x007;
                                break;

                            case 0x08:
                                channel = 0x003;
                                break;

                            // Any byte outside 1 to 8 falls through here and leaves every channel
                            // free.
                            default: // Not Applicable
                                channel = -1;               
                                break;
                        }

                        if (channel >= 0) {
                            // The label shows the 1-based channel and the assignment byte that
                            // blocks it.
                            channelButtons[channel].setText(getString(R.string.selected_channel_id_ped_phase_id, channel + 1, t));
                            channelButtons[channel].setEnabled(false);
                        }
                    }
                }

                
                // if phaseDataEntry channel selection does not match an available channel clear the selection
                if (phaseEntry.getChannel() >= 0 && phaseEntry.getChannel() < channelButtons.length
                        && !channelButtons[phaseEntry.getChannel()].isEnabled()) {
                    // A channel that the ped or another phase has just taken is cleared, so OK is
                    // disabled below.
                    phaseEntry.setChannel(-1);
                }

                // Show avail channels list
                noChannelsText.setVisibility(View.GONE);
                channelGroup.setVisibility(View.VISIBLE);

                if (phaseEntry.getChannel() >= 0 && phaseEntry.getUnitId() >= 0) {
                    checkChannel(phaseEntry.getChannel());
                } else {
                    setPositiveEnabled(false);
                    checkChannel(phaseEntry.getChannel());
                } 
                
                return;
            // Disabled mode, or any mode not handled above: devices are relabelled "#n" and
            // disabled, the channel list is hidden, and the disabled text is shown. Returning here
            // keeps the text from being replaced at the bottom.
            default:
                // phase disabled: no device or channel can be selected
                deviceGroup.clearCheck();
                for (int i = 0; i < deviceButtons.length; i++) {
                    String biu = "#" + (i + 1);
                    deviceButtons[i].setText(biu);
                    deviceButtons[i].setEnabled(false);
                }
                noChannelsText.setText(R.string.phase_is_disabled);
                noChannelsText.setVisibility(View.VISIBLE);
                channelGroup.setVisibility(View.GONE);
                checkDevice(-1);
                checkChannel(-1);
                return;
        }
        // Only reached if device selection causes code to break from switch statement
        noChannelsText.setText(R.string.select_a_device_id);
        noChannelsText.setVisibility(View.VISIBLE);
        channelGroup.setVisibility(View.GONE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        // readArguments must run first: buildDialog needs currentPhase for the title, and
        // refreshViews needs phaseEntry.
        readArguments();

        // Build UI
        buildDialog();
        
        // Select current state
        refreshViews();

        // The positive button exists only once the dialog is shown, so the state is applied again then.
        dialog.setOnShowListener(d -> refreshViews());
        
        // This is the same instance stored in the dialog field, so setPositiveEnabled reaches this
        // dialog's OK button.
        return dialog;
    }
}
