/*
 * Lets the user read and change a device's cabinet ped interface type through a DeviceManager, and
 * opens interval-status and SDLC data dialogs for the saved type. onResume takes the manager from
 * the bundled service binder and calls refreshState. refreshState enqueues reads of the type and
 * of the output and input channel phase maps. onStateLoaded moves to the UI thread, and
 * applyInterfaceType compares those maps with fixed patterns, sets dataMismatch and checks the
 * matching radios. Saving turns the radio state into a ControllerType, enqueues a set request and
 * then either refreshes or notifies the host's TransferListener. Interval status runs as a poll
 * chain on a main-looper Handler, and the paused flag blocks device requests until a manager has
 * been found.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.DialogFragment;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.model.ByteUtils;
import app.model.SerialNumber;
import app.model.Version;

import app.ble.DeviceManager;
import app.ble.DeviceManager.DeviceVariant;
import app.ble.Response;
import app.ble.SignModeTable;
import app.ble.StatusCode;
import app.ble.TransmissionBundle;

import app.dialog.IntervalStatusDialog;
import app.dialog.IntervalStatusDialog.StatusType;
import app.dialog.SdlcDataDialog;

import app.firmware.ControllerType;
import app.firmware.DeviceCallback;
import app.firmware.TransferListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CabinetPedInterfaceFragment extends BaseFragment {
    private static final String TAG = CabinetPedInterfaceFragment.class.getSimpleName();
    /**
     * Expected output channel phase map for FourChannel. applyInterfaceType sets dataMismatch when
     * a non-null map read from the device differs from it.
     */
    private static final byte[] FOUR_CHANNEL_PATTERN = new byte[]{0x02, 0x04, 0x06, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Expected output channel phase map shared by SDLC_9 and the four SDLC_BIU9 channel types.
     */
    private static final byte[] SDLC_9_PATTERN = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x02, 0x04, 0x06, 0x08, 0x00, 0x00, 0x00, 0x00};
    /**
     * Expected output channel phase map shared by SDLC_13 and the four SDLC_BIU13 channel types.
     */
    private static final byte[] SDLC_13_PATTERN = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x02, 0x04, 0x06, 0x08};
    /**
     * Expected 8-byte input channel phase map. All three type groups in applyInterfaceType check
     * it, next to their output pattern.
     */
    private static final byte[] LOAD_SWITCH_PATTERN = new byte[]{0x02, 0x04, 0x06, 0x08, 0x00, 0x00, 0x00, 0x00};

    // Controller References
    @SuppressWarnings("all")
    private BluetoothLeService.LocalBinder serviceBinder;
    /**
     * Set in every onResume from the service binder. It stays null when the arguments, the binder
     * or its manager are missing, and paused then stays true.
     */
    private DeviceManager controller;

    // Listeners
    private TransferListener cabinetListener;
    /**
     * The host activity, cast in onAttach. saveSettings and refreshState call onSessionStart when
     * they enqueue work. applyInterfaceType and onSaveFinished call onSessionEnd.
     */
    private DeviceCallback busyListener;

    // UI Controllers
    private Menu optionsMenu;

    private Button viewIntervalStatusButton;
    private Button viewSdlcDataButton;

    private RadioButton notSetRadio;
    private RadioButton fourChannelRadio;
    private RadioButton sdlcRadio;
    private RadioButton biuRadio;
    private RadioButton sdlcDemoRadio;

    private RadioGroup fourChannelGroup;
    private RadioButton fourChannelDefaultRadio;
    private RadioButton fourChannelAdvRadio;

    private RadioGroup sdlcGroup;
    private RadioButton sdlc9Radio;
    private RadioButton sdlc13Radio;
    private RadioButton sdlcAdvRadio;

    private RadioGroup biuGroup;
    private RadioButton biu9Radio;
    private RadioButton biu13Radio;
    private RadioButton biuAdvRadio;
    private Spinner biuChannelSpinner;

    private Button fourChannelAdvButton;
    private Button sdlcAdvButton;
    private Button biuAdvButton;

    // State Variables
    private boolean suppressCheckListener;
    /**
     * Carries the status poll chain. When the interval dialog closes, onDialogResult clears every
     * callback and message on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Starts true and is forced true at each onResume until a manager is found. While true,
     * saveSettings, refreshState, onSaveClick and the poll step in requestStatus all return early.
     */
    private boolean paused = true;
    /**
     * Last type read from the device, reset to NotSet in onCreateView. It is compared with the
     * radio selection to detect unsaved changes.
     */
    private ControllerType savedInterfaceType;
    /**
     * True when the last read maps did not match the pattern for the saved type. It makes
     * updateRadioSelection pick an advanced radio where one exists, and it makes saving send a
     * NotSet clear first.
     */
    private boolean dataMismatch;
    /**
     * Side output of getSelectedInterfaceType, so it is only meaningful right after that call.
     */
    private boolean advancedSelected;
    @SuppressWarnings("FieldCanBeLocal")
    private byte[] sdlcHighData;
    @SuppressWarnings("FieldCanBeLocal")
    private byte[] loadSwitchData;
    private IntervalStatusDialog statusFragment;
    /**
     * Reset by startIntervalStatus and raised by each failed poll result. Successful results do
     * not lower it, so six failures spread over one session end polling.
     */
    private int retryCount;
    /**
     * Set by the advanced buttons before saving. After a successful save, onSaveFinished notifies
     * the listener instead of refreshing. Only a failed save clears it.
     */
    private boolean pendingChange = false;
    /**
     * Makes requestStatus push the stored map into the dialog only on the first poll after
     * startIntervalStatus.
     */
    private boolean dataSent = false;

    /**
     * A status result does not re-post this runnable itself; handleStatusResult does. The chain
     * therefore goes run, request, result, post again, until the dialog closes, the fragment
     * pauses or retries run out.
     */
    private final Runnable statusPoller = new Runnable() {
        @Override
        public void run() {
            // The poll fires only while the dialog is open and the command queue is idle. With the
            // dialog closed the poll chain stops; with the queue busy it tries again in 1000 ms.
            if (statusFragment != null && statusFragment.isDialogShowing()) {
                if (controller.isQueueEmpty())
                    requestStatus();
                else
                    handler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * A public no-argument constructor is needed because the framework recreates fragments by
     * reflection. Arguments come in through newInstance instead.
     */
    public CabinetPedInterfaceFragment() { }

    /**
     * Stores the service binder in the arguments under "BUNDLED_SERVICE", which is where onResume
     * reads it back. This way the binder survives fragment recreation along with the arguments.
     */
    public static CabinetPedInterfaceFragment newInstance(BluetoothLeService.LocalBinder binder) {
        final CabinetPedInterfaceFragment f = new CabinetPedInterfaceFragment();

        // Supply Arguments
        final Bundle args = new Bundle();
        args.putBinder("BUNDLED_SERVICE", binder);
        f.setArguments(args);

        // Give it Back
        return f;
    }

    /**
     * Checks the parent radio first. Its handler shows the sub-group and checks the default
     * sub-option, and the target check then overrides that default. For the BIU types the spinner
     * positions 0 to 3 stand for C1 to C4, and the case returns after checking its own target. For
     * example, SDLC_BIU9_C3 with dataMismatch checks biuRadio, then biuAdvRadio, then spinner
     * position 2. SDLC_13 and the BIU13 types never choose an advanced radio, and an unlisted type
     * falls to NotSet.
     */
    private void updateRadioSelection() {
        RadioButton target;

        switch (savedInterfaceType) {
            default:
            case NotSet:
                target = notSetRadio;
                break;
            case FourChannel:
                fourChannelRadio.setChecked(true);
                target = dataMismatch ? fourChannelAdvRadio : fourChannelDefaultRadio;
                break;
            case SDLC_9:
                sdlcRadio.setChecked(true);
                target = dataMismatch ? sdlcAdvRadio : sdlc9Radio;
                break;
            case SDLC_13:
                sdlcRadio.setChecked(true);
                target = sdlc13Radio;
                break;
            case SDLC_BIU9_C1:
                biuRadio.setChecked(true);
                target = dataMismatch ? biuAdvRadio : biu9Radio;
                target.setChecked(true);
                biuChannelSpinner.setSelection(0);
                return;
            case SDLC_BIU9_C2:
                biuRadio.setChecked(true);
                target = dataMismatch ? biuAdvRadio : biu9Radio;
                target.setChecked(true);
                biuChannelSpinner.setSelection(1);
                return;
            case SDLC_BIU9_C3:
                biuRadio.setChecked(true);
                target = dataMismatch ? biuAdvRadio : biu9Radio;
                target.setChecked(true);
                biuChannelSpinner.setSelection(2);
                return;
            case SDLC_BIU9_C4:
                biuRadio.setChecked(true);
                target = dataMismatch ? biuAdvRadio : biu9Radio;
                target.setChecked(true);
                biuChannelSpinner.setSelection(3);
                return;
            case SDLC_BIU13_C1:
                biuRadio.setChecked(true);
                target = biu13Radio;
                target.setChecked(true);
                biuChannelSpinner.setSelection(0);
                return;
            case SDLC_BIU13_C2:
                biuRadio.setChecked(true);
                target = biu13Radio;
                target.setChecked(true);
                biuChannelSpinner.setSelection(1);
                return;
            case SDLC_BIU13_C3:
                biuRadio.setChecked(true);
                target = biu13Radio;
                target.setChecked(true);
                biuChannelSpinner.setSelection(2);
                return;
            case SDLC_BIU13_C4:
                biuRadio.setChecked(true);
                target = biu13Radio;
                target.setChecked(true);
                biuChannelSpinner.setSelection(3);
                return;
            case SDLC_Demo:
                target = sdlcDemoRadio;
                break;
        }

        target.setChecked(true);
    }

    /**
     * Called with 0 for the SDLC families and 8 for everything else. Only 0 can show the SDLC data
     * button.
     */
    private void prepareInterface(int type) {
        // Adjust Interface Based on Type
        // 0 = SDLC | 8 = Default
        if (type == 0) {
            // SDLC Type
            viewSdlcDataButton.setVisibility(View.GONE);

            // The button is hidden first, so it stays hidden with no manager or when
            // sdlcDataVersion.isAtMost fails for the device version.
            if (controller != null) {
                if (app.ble.SignModeTable.sdlcDataVersion.isAtMost(controller.getDeviceVersion()))
                    viewSdlcDataButton.setVisibility(View.VISIBLE);
            }
        } else {
            viewSdlcDataButton.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the parsed read results. It ends the busy session and re-enables saving even when
     * type is null. A null type leaves savedInterfaceType, dataMismatch and the radios unchanged.
     * Mismatch needs a non-null output map that either differs from its pattern or comes with a
     * non-null input map that differs. For example, a matching output map with a null input map
     * gives no mismatch, and a null output map never gives one.
     */
    private void applyInterfaceType(final ControllerType type, final byte[] sdlc, final byte[] loadswitch) {
        busyListener.onSessionEnd();
        setSaveEnabled(true);

        // Stored even when the type is null, so the next status session shows the latest reads.
        sdlcHighData = sdlc;
        loadSwitchData = loadswitch;

        if (type != null) {
            savedInterfaceType = type;
            dataMismatch = false;

            switch (type) {
                case FourChannel:
                    prepareInterface(8);
                    if (sdlc != null && (!ByteUtils.matches(sdlc, FOUR_CHANNEL_PATTERN)
                            || loadswitch != null && !ByteUtils.matches(loadswitch, LOAD_SWITCH_PATTERN)))
                        dataMismatch = true;
                    break;

                case SDLC_9:
                case SDLC_BIU9_C1:
                case SDLC_BIU9_C2:
                case SDLC_BIU9_C3:
                case SDLC_BIU9_C4:
                    prepareInterface(0);
                    if (sdlc != null && (!ByteUtils.matches(sdlc, SDLC_9_PATTERN)
                            || loadswitch != null && !ByteUtils.matches(loadswitch, LOAD_SWITCH_PATTERN)))
                        dataMismatch = true;
                    break;

                case SDLC_13:
                case SDLC_BIU13_C1:
                case SDLC_BIU13_C2:
                case SDLC_BIU13_C3:
                case SDLC_BIU13_C4:
                    prepareInterface(0);
                    if (sdlc != null && (!ByteUtils.matches(sdlc, SDLC_13_PATTERN)
                            || loadswitch != null && !ByteUtils.matches(loadswitch, LOAD_SWITCH_PATTERN)))
                        dataMismatch = true;
                    break;

                // NotSet, SDLC_Demo and unlisted types never flag a mismatch, whatever maps were
                // read.
                default:
                case NotSet:
                case SDLC_Demo:
                    prepareInterface(8);
                    break;
            }
            updateRadioSelection();
        }
    }

    /**
     * Turns the current radio state back into a ControllerType and sets advancedSelected as a side
     * effect. The advanced SDLC radio still yields SDLC_9, and the advanced BIU radio yields a
     * BIU9 type. Spinner positions 0 to 3 give C1 to C4. Any other position, including -1 with
     * nothing selected, falls to C2 through the default label. With no parent radio checked the
     * result is NotSet.
     */
    private ControllerType getSelectedInterfaceType() {
        ControllerType type = ControllerType.NotSet;
        advancedSelected = false;

        if (fourChannelRadio.isChecked()) {
            type = ControllerType.FourChannel;
            if (fourChannelAdvRadio.isChecked()) advancedSelected = true;
        } else if (sdlcRadio.isChecked()) {
            if (sdlc13Radio.isChecked())
                type = ControllerType.SDLC_13;
            else {
                type = ControllerType.SDLC_9;
                if (sdlcAdvRadio.isChecked()) advancedSelected = true;
            }
        } else if (biuRadio.isChecked()) {
            switch (biuChannelSpinner.getSelectedItemPosition()) {
                case 0:
                    type = biu13Radio.isChecked() ? ControllerType.SDLC_BIU13_C1 : ControllerType.SDLC_BIU9_C1;
                    break;

                default:
                case 1:
                    type = biu13Radio.isChecked() ? ControllerType.SDLC_BIU13_C2 : ControllerType.SDLC_BIU9_C2;
                    break;

                case 2:
                    type = biu13Radio.isChecked() ? ControllerType.SDLC_BIU13_C3 : ControllerType.SDLC_BIU9_C3;
                    break;

                case 3:
                    type = biu13Radio.isChecked() ? ControllerType.SDLC_BIU13_C4 : ControllerType.SDLC_BIU9_C4;
                    break;
            }
            if (biuAdvRadio.isChecked()) advancedSelected = true;
        } else if (sdlcDemoRadio.isChecked()) {
            type = ControllerType.SDLC_Demo;
        }

        return type;
    }

    /**
     * On the first call of a session it pushes a stored map into the dialog: the output map for
     * SdlcHigh, the input map for LoadSwitch and nothing for SdlcLow. Unless paused, it then
     * enqueues a one-request bundle. LoadSwitch uses a data-line status request and the other
     * types use an SDLC status request. The status type is captured for onStatusLoaded.
     */
    private void requestStatus() {
        // Add to Queue
        final StatusType statusType = statusFragment.getStatusType();

        if (!dataSent) {
            dataSent = true;

            switch (statusType) {
                case SdlcHigh:
                    statusFragment.showCenterStates(sdlcHighData);
                    break;

                case LoadSwitch:
                    statusFragment.showCenterStates(loadSwitchData);
                    break;

                default:
                    break;
            }
        }

        // Returning here ends the poll chain, because only handleStatusResult schedules the next
        // statusPoller run.
        if (paused) return;

        // Add Poll
        final TransmissionBundle tb = new TransmissionBundle();
        tb.addTransmission(statusType == StatusType.LoadSwitch ? controller.requestDataLineStatus() : controller.requestSdlcStatus());
        tb.setListener(statuses -> onStatusLoaded(statusType, statuses));
        controller.enqueueBundle(tb);
    }

    /**
     * Decides per status type whether a response counts and how soon to poll again. SdlcHigh
     * success with at least 16 payload bytes shows the values and polls in 100 ms. LoadSwitch
     * success needs at least 4 bytes and also polls in 100 ms. SdlcLow success with 16 bytes polls
     * in 1000 ms. An SDLC non-success passes true to showSdlcState and polls in 1000 ms without
     * counting a retry. A null response, a short payload, a LoadSwitch failure or an unknown type
     * counts as a retry.
     */
    private void handleStatusResult(final Response response, final StatusType statusType) {
        boolean retry = false;

        if (response != null) {
            switch (statusType) {
                case SdlcHigh:
                    if (response.getResult() == StatusCode.Success) {
                        if (response.getPayload() != null && response.getPayload().length >= 16) {
                            statusFragment.showSdlcState(false);
                            statusFragment.showRightValues(response.getPayload());
                            handler.postDelayed(statusPoller, 100L);
                        } else retry = true;
                    } else if (response.getResult() != StatusCode.Success) {
                        // Update Timer
                        statusFragment.showSdlcState(true);
                        handler.postDelayed(statusPoller, 1000L);
                    } else retry = true;
                    break;

                case SdlcLow:
                    if (response.getResult() == StatusCode.Success) {
                        if (response.getPayload() != null && response.getPayload().length >= 16) {
                            statusFragment.showSdlcState(false);
                            handler.postDelayed(statusPoller, 1000L);
                        } else retry = true;
                    } else if (response.getResult() != StatusCode.Success) {
                        statusFragment.showSdlcState(true);
                        handler.postDelayed(statusPoller, 1000L);
                    } else retry = true;
                    break;

                case LoadSwitch:
                    if (response.getResult() == StatusCode.Success) {
                        if (response.getPayload() != null && response.getPayload().length >= 4) {
                            statusFragment.showRightValues(response.getPayload());
                            handler.postDelayed(statusPoller, 100L);
                        } else retry = true;
                    } else retry = true;
                    break;

                default:
                    retry = true;
                    break;
            }
        } else retry = true;

        // Pre-increment means failures one to five each re-poll after 2000 ms. The sixth hits 6 >
        // 5, tells the dialog its retries are exhausted and schedules nothing more.
        if (retry) {
            if (++retryCount > 5) {
                statusFragment.onRetriesExhausted();
            } else {
                handler.postDelayed(statusPoller, 2000L);
            }
        }
    }

    /* Start Section: External Callbacks and Event Handling */
    private void onSaveResult(final boolean twoStep, final ArrayList<Response> responses) {
        StatusCode firstStep = StatusCode.Success;
        if (twoStep)
            firstStep = controller.getSetCabinetPedResult(responses);

        final StatusCode lastResult = controller.getSetCabinetPedResult(responses);
        onSaveFinished(firstStep, lastResult);
    }

    /**
     * Parses on the thread that delivered the responses, then moves the handling to the UI thread.
     * If the fragment has no activity the result is dropped, and with it the poll chain.
     */
    private void onStatusLoaded(final StatusType statusType, final ArrayList<Response> responses) {
        final Response res = statusType == StatusType.LoadSwitch ? controller.parseDataLineStatus(responses) : controller.getSdlcStatusResult(responses);
        final Activity activity = getActivity();

        if (activity != null) activity.runOnUiThread(() -> handleStatusResult(res, statusType));
    }

    /**
     * Does nothing, not even hiding the group, while suppressCheckListener is set. On check it
     * shows the BIU options, defaults to spinner position 1 and the BIU9 radio, and enables the
     * spinner when there is no manager or biuChannelVersion.isAtMost holds for the device version.
     * onResume and updateRadioSelection may later override these defaults.
     */
    private void onBiuChecked(CompoundButton compoundButton, boolean b) {
        if (!suppressCheckListener) {
            if (b) {
                biuGroup.setVisibility(View.VISIBLE);

                suppressCheckListener = true;
                biuChannelSpinner.setSelection(1);
                biuChannelSpinner.setEnabled(controller == null || app.ble.SignModeTable.biuChannelVersion.isAtMost(controller.getDeviceVersion()));
                biu9Radio.setChecked(true);
                suppressCheckListener = false;
            } else biuGroup.setVisibility(View.GONE);
        }
    }

    /**
     * The BIU advanced button is enabled only while the advanced BIU radio is the checked
     * sub-option, and it starts disabled in onCreateView.
     */
    private void onBiu9Checked(CompoundButton compoundButton, boolean b) {
        if (b) biuAdvButton.setEnabled(false);
    }

    private void onBiu13Checked(CompoundButton compoundButton, boolean b) {
        if (b) biuAdvButton.setEnabled(false);
    }

    private void onBiuAdvChecked(CompoundButton compoundButton, boolean b) {
        if (b) biuAdvButton.setEnabled(true);
    }

    /**
     * Ignored while paused. For the iCCUC variant, or when the selection already equals the saved
     * type, the listener is notified with the selected type straight away. Otherwise pendingChange
     * is set, so the save runs first and onSaveFinished notifies on success.
     */
    private void onFourChannelAdvClick(View view) {
        if (!paused) {
            if (controller.getDeviceVariant() == DeviceVariant.iCCUC || getSelectedInterfaceType() == savedInterfaceType)
                cabinetListener.onTransferFailed(getSelectedInterfaceType());
            else {
                pendingChange = true;
                saveSettings();
            }
        }
    }

    /**
     * Has no paused check of its own. When paused, pendingChange is set but saveSettings returns
     * without sending anything.
     */
    private void onSdlcAdvClick(View view) {
        if (getSelectedInterfaceType() != savedInterfaceType) {
            pendingChange = true;
            saveSettings();
        } else cabinetListener.onTransferFailed(getSelectedInterfaceType());
    }

    private void onBiuAdvClick(View view) {
        if (getSelectedInterfaceType() != savedInterfaceType) {
            pendingChange = true;
            saveSettings();
        } else cabinetListener.onTransferFailed(getSelectedInterfaceType());
    }

    /**
     * setSaveEnabled also sets the interval status button, so a later busy or idle change can
     * override this.
     */
    private void onNotSetChecked(CompoundButton compoundButton, boolean b) {
        viewIntervalStatusButton.setEnabled(!b);
    }

    /**
     * Checking the four-channel parent shows its group and resets the sub-choice to default. The
     * suppress flag makes parent handlers ignore check changes raised meanwhile.
     */
    private void onFourChannelChecked(CompoundButton compoundButton, boolean b) {
        if (!suppressCheckListener) {
            if (b) {
                fourChannelGroup.setVisibility(View.VISIBLE);
                suppressCheckListener = true;
                fourChannelDefaultRadio.setChecked(true);
                suppressCheckListener = false;
            } else fourChannelGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as the four-channel parent: show the group and default to the 9 sub-option.
     */
    private void onSdlcChecked(CompoundButton compoundButton, boolean b) {
        if (!suppressCheckListener) {
            if (b) {
                sdlcGroup.setVisibility(View.VISIBLE);
                suppressCheckListener = true;
                sdlc9Radio.setChecked(true);
                suppressCheckListener = false;
            } else sdlcGroup.setVisibility(View.GONE);
        }
    }

    /**
     * The four-channel advanced button is enabled only while the advanced four-channel radio is
     * checked.
     */
    private void onFourChannelDefaultChecked(CompoundButton compoundButton, boolean b) {
        if (b) fourChannelAdvButton.setEnabled(false);
    }

    private void onFourChannelAdvChecked(CompoundButton compoundButton, boolean b) {
        if (b) fourChannelAdvButton.setEnabled(true);
    }

    /**
     * The SDLC advanced button is enabled only while the advanced SDLC radio is checked. The 9 and
     * 13 options both disable it.
     */
    private void onSdlc9Checked(CompoundButton compoundButton, boolean b) {
        if (b) sdlcAdvButton.setEnabled(false);
    }

    private void onSdlc13Checked(CompoundButton compoundButton, boolean b) {
        if (b) sdlcAdvButton.setEnabled(false);
    }

    private void onSdlcAdvChecked(CompoundButton compoundButton, boolean b) {
        if (b) sdlcAdvButton.setEnabled(true);
    }


    private void onIntervalStatusClick(View view) {
        startIntervalStatus();
    }

    private void onSdlcDataClick(View view) {
        showSdlcData();
    }

    /**
     * Completion listener for the iCCUC save path. It re-reads the device state instead of
     * checking the write responses.
     */
    private void onRefreshComplete(@SuppressWarnings("unused") final ArrayList<Response> responses) {
        refreshState();
    }

    /**
     * Moves the save result to the UI thread. With no activity attached the result is dropped.
     */
    private void dispatchSaveResult(boolean twoStep, ArrayList<Response> responses) {
        final Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(() -> onSaveResult(twoStep, responses));
    }

    /**
     * Ends the busy session before deciding. When both steps succeed with pendingChange set, the
     * listener gets the selected type and no refresh runs. When both succeed otherwise, the state
     * is re-read. On any failure a toast names both codes, with A being Success for one-step
     * saves, then the state is re-read and pendingChange cleared.
     */
    private void onSaveFinished(StatusCode firstStep, StatusCode lastStep) {
        busyListener.onSessionEnd();
        setSaveEnabled(true);
        // Validate First
        if (firstStep == StatusCode.Success && lastStep == StatusCode.Success) {
            if (pendingChange) cabinetListener.onTransferFailed(getSelectedInterfaceType());
            else refreshState();
        } else {
            // Complain and Refresh
            final String errMsg = "Unable to save Cabinet Ped Interface setting (A: " + firstStep.name() + " | B: " + lastStep.name() + ").";
            // Notify User
            Toast.makeText(getContext(), errMsg, Toast.LENGTH_SHORT).show();
            // Refresh
            refreshState();
            pendingChange = false;
        }
    }

    /**
     * Static, so the posted lambda keeps only the activity and the exception.
     */
    private static void showExportError(final Activity activity, final Exception e) {
        Toast.makeText(activity, "Error exporting SDLC Data: " + e.getMessage(), Toast.LENGTH_SHORT).show();
    }
    /* End Section */

    /* Start Section: User Communication */
    private void onDialogResult(String requestKey, Bundle bundle) {
        if (requestKey.equals("com.weldelio.eng.fieldserviceforinavigator.intervalstatus")) {
            Log.d(TAG, "Interval Status Dialog Closed");
            handler.removeCallbacksAndMessages(null);
        } else if (requestKey.equals("com.weldelio.eng.fieldserviceforinavigator.sdlcData")) {
            Log.d(TAG, "Sdlc Data Dialog Closed");
            int value = bundle.getInt("com.weldelio.eng.fieldserviceforinavigator.sdlcData.value", -1);
            if (value == 1) {
                Log.d(TAG, "Exporting SDLC Data");

                // Retrieve the Text to Export
                final String export = bundle.getString("com.weldelio.eng.fieldserviceforinavigator.sdlcData.summaryValue", null);
                if (export != null)
                    exportSdlcData(export);
            }
        }
    }
    /* End Section */

    /* Start Section: Internal Utilities */
    private void setSaveEnabled(boolean newState) {
        if (optionsMenu != null) {
            final MenuItem saveButton = optionsMenu.findItem(R.id.save);

            if (saveButton != null)
                saveButton.setEnabled(newState);
        }

        viewIntervalStatusButton.setEnabled(newState);
    }

    /**
     * Skips writing when the selection equals the saved type and either nothing mismatched or an
     * advanced option is selected. In that case the listener is notified only for advanced or
     * pendingChange. For example, saved SDLC_9 with a mismatch and the default 9 radio checked
     * sends a NotSet clear and then SDLC_9, as two steps. Saved FourChannel changed to SDLC_13
     * sends one set.
     */
    private void saveSettings() {
        if (paused) return;

        final ControllerType newType = getSelectedInterfaceType();

        if (savedInterfaceType == newType && (!dataMismatch || advancedSelected)) {
            if (advancedSelected || pendingChange) cabinetListener.onTransferFailed(newType);
        } else {
            // Start Busy Spinner
            busyListener.onSessionStart();
            setSaveEnabled(false);

            final TransmissionBundle tb = new TransmissionBundle();

            // On the iCCUC variant the save writes fixed phase maps instead of a type. Its
            // completion re-reads state, and the busy session ends when that read is applied.
            if (controller.getDeviceVariant() == DeviceVariant.iCCUC) {
                // outMap holds the same bytes as FOUR_CHANNEL_PATTERN, and inMap holds the first
                // four bytes of LOAD_SWITCH_PATTERN.
                final byte[] outMap = new byte[]{0x02, 0x04, 0x06, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                final byte[] inMap = new byte[]{0x02, 0x04, 0x06, 0x08};

                tb.addTransmission(controller.requestSetOutputChanPhaseMap(outMap))
                        .addTransmission(controller.requestSetInputChanPhaseMap(inMap))
                        .setListener(results -> onRefreshComplete(results));
            } else {
                boolean clearFirst = false;

                switch (newType) {
                    case FourChannel:
                    case SDLC_9:
                    case SDLC_BIU9_C1:
                    case SDLC_BIU9_C2:
                    case SDLC_BIU9_C3:
                    case SDLC_BIU9_C4:
                        // The NotSet clear is added only for FourChannel and the 9-type choices,
                        // when the read maps mismatched and the default option is chosen. The 13
                        // types and NotSet never get it.
                        if (dataMismatch && !advancedSelected && controller.getDeviceVariant() != DeviceVariant.iCCUC) {
                            // Add Clear
                            clearFirst = true;
                            tb.addTransmission(controller.requestCabinetPedSet(ControllerType.NotSet));
                        }
                        break;
                    default:
                        break;
                }

                // Submit Request
                tb.addTransmission(controller.requestCabinetPedSet(newType));

                // A final copy so the lambda can capture the flag.
                final boolean twoStep = clearFirst;
                tb.setListener(results -> dispatchSaveResult(twoStep, results));
            }

            // Enqueue Request
            controller.enqueueBundle(tb);
        }
    }

    /**
     * Writes the summary to a text file in the external cache dir and offers it through a share
     * chooser. When a serial number is known, it is added to the filename and prepended to the
     * text as a header line ending in CRLF.
     */
    private void exportSdlcData(String summary) {
        // The 12-hour hh field needs the a marker, or times twelve hours apart would give the same
        // name.
        final String startTime = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss_a", Locale.US).format(new Date());
        final SerialNumber s = controller.getHostDeviceInfo();
        final String serialNumber;

        if (s != null) {
            serialNumber = s.getValue();
            summary = "iCCU: " + serialNumber + "\r\n" + summary;
        } else {
            serialNumber = "";
        }

        // The filename follows the format iCCU_<serial>_SDLCData_<time>.txt, built with Locale.US
        // so digits stay ASCII.
        final String filename = String.format(Locale.US, "iCCU_%s_SDLCData_%s.txt", serialNumber, startTime);

        try {
            final Context context = getContext();

            if (context != null) {
                // Write the data to a file
                ByteUtils.prepareCacheDir(context);
                final File exportFile = new File(context.getExternalCacheDir(), filename);
                // Closing the writer in finally also closes the stream under it. The writer uses
                // the platform default charset.
                final FileOutputStream fos = new FileOutputStream(exportFile);
                final OutputStreamWriter writer = new OutputStreamWriter(fos);
                try {
                    writer.write(summary);
                } finally {
                    writer.close();
                }

                // Export File
                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                int uid = Binder.getCallingUid();
                String packageName = context.getApplicationContext().getPackageManager().getNameForUid(uid);

                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Shares the file through a FileProvider content URI rather than a file path. Read
                // permission is granted to the package resolved from Binder.getCallingUid and is
                // also set as intent flags for the receiver.
                final Uri contentUri = FileProvider.getUriForFile(context, "com.weldelio.eng.polarafieldservice", exportFile);
                context.getApplicationContext().grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Share
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, exportFile.getName());
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

                final Intent chooser = Intent.createChooser(shareIntent, "SDLC Data Export");
                startActivity(chooser);
            }
        } catch (Exception e) {
            e.printStackTrace();
            final Activity source = getActivity();
            if (source != null) source.runOnUiThread(() -> showExportError(source, e));
        }
     }

    /**
     * Save availability follows paused, so the save item and status button are disabled while no
     * manager is present.
     */
    private void setPaused(final boolean newState) {
        paused = newState;
        setSaveEnabled(!newState);
    }

    /**
     * Resets the per-session counters, then refuses when the radios disagree with the saved state.
     * For example, saved SDLC_9 with a mismatch checks sdlcAdvRadio, so advancedSelected equals
     * dataMismatch and status opens; switching to sdlc9Radio breaks that equality and shows the
     * toast. FourChannel uses LoadSwitch. Other types compare the firmware version with
     * sdlcHighStatusVersion, where any result except Older gives SdlcHigh and a null version gives
     * SdlcLow.
     */
    private void startIntervalStatus() {
        // Validate Current Interface Selection
        dataSent = false;
        retryCount = 0;

        final ControllerType type = getSelectedInterfaceType();
        if (savedInterfaceType != type || dataMismatch != advancedSelected)
            Toast.makeText(getContext(), "You must save your changes to the Cabinet Ped Interface selection before viewing status.", Toast.LENGTH_LONG).show();
        else {
            StatusType statusType;
            final FragmentManager fm = getParentFragmentManager();

            // Special Handling for FourChannel Controllers
            if (type == ControllerType.FourChannel) {
                statusType = StatusType.LoadSwitch;
            } else {
                Version fwVer = controller.getDeviceVersion();
                boolean isHigh = false;

                if (fwVer != null) {
                    final Version checkVersion = SignModeTable.sdlcHighStatusVersion;
                    final Version.Comparison result = checkVersion.compareWith(fwVer);
                    Log.d(TAG, String.format(Locale.US, "iCCU: %s | CheckVer: %s | Result: %s", fwVer, checkVersion, result.toString()));
                    isHigh = result != Version.Comparison.Older;
                }

                statusType = isHigh ? StatusType.SdlcHigh : StatusType.SdlcLow;
            }

            statusFragment = IntervalStatusDialog.newInstance(statusType);
            // The result listener is registered before show, so closing the dialog reaches
            // onDialogResult and stops the poll chain. The first poll runs 100 ms later.
            fm.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.intervalstatus", this, (requestKey, bundle) -> onDialogResult(requestKey, bundle));
            statusFragment.show(fm, null);

            // Request Status
            handler.postDelayed(statusPoller, 100L);
        }
    }

    /**
     * Uses the same unsaved-change check as startIntervalStatus. The dialog receives the service
     * binder rather than this fragment's manager.
     */
    private void showSdlcData() {
        final ControllerType type = getSelectedInterfaceType();

        if (savedInterfaceType != type || dataMismatch != advancedSelected)
            Toast.makeText(getContext(), "You must save your changes to the Cabinet Ped Interface selection before viewing status.", Toast.LENGTH_LONG).show();
        else {
            final FragmentManager fm = getParentFragmentManager();

            final DialogFragment sdlcDataFragment = SdlcDataDialog.newInstance(serviceBinder);
            fm.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.sdlcData", this, (requestKey, bundle) -> onDialogResult(requestKey, bundle));
            sdlcDataFragment.show(fm, null);
        }
    }
    /* End Section */

    /* Start Section: Overrides */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            busyListener = (DeviceCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement BusySpinnerActivationListener.");
        }

        try {
            cabinetListener = (TransferListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement CabinetPedInterfaceListener.");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause();");
    }

    /**
     * paused is forced true first, so nothing talks to the device until a manager is found again
     * on this resume. On the iCCUC variant only the four-channel choice stays usable and is
     * pre-checked before refreshState loads the real type.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume();");
        
        // Do I Have a Controller?
        setPaused(true);

        final Bundle args = getArguments();
        if (args != null) {
            serviceBinder = (BluetoothLeService.LocalBinder) args.getBinder("BUNDLED_SERVICE");
            if (serviceBinder != null) {
                controller = serviceBinder.getService().getDeviceManager();

                // Should Be Ready Now
                if (controller != null) setPaused(false);
            }
        }

        // Continue Initialization
        if (!paused) {
            if (controller != null && controller.getDeviceVariant() == DeviceVariant.iCCUC) {
                notSetRadio.setEnabled(false);
                fourChannelRadio.setChecked(true);
                fourChannelGroup.setVisibility(View.VISIBLE);
                sdlcRadio.setEnabled(false);
                biuRadio.setEnabled(false);
                sdlcDemoRadio.setEnabled(false);
            }
            refreshState();

            // Validate Modes
            biuChannelSpinner.setEnabled(app.ble.SignModeTable.biuChannelVersion.isAtMost(controller.getDeviceVersion()));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_fragment_save_button, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
        optionsMenu = menu;
        setSaveEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Log.d(TAG, "onOptionsItemSelected");
        // Process
        if (menuItem.getItemId() == R.id.save) {
            onSaveClick();
        }

        return true;
    }

    @Override
    public String getSubtitle() {
        return "2-Wire";
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        setHasOptionsMenu(true);
        final View root = layoutInflater.inflate(R.layout.fragment_cabinet_ped_interface, viewGroup, false);
        sdlcHighData = loadSwitchData = null;

        // Initialize UI Reference
        viewIntervalStatusButton = root.findViewById(R.id.button_view_interval_status);
        viewSdlcDataButton = root.findViewById(R.id.button_view_sdlc_data);

        notSetRadio = root.findViewById(R.id.radio_not_set);
        fourChannelRadio = root.findViewById(R.id.radio_4channel);
        sdlcRadio = root.findViewById(R.id.radio_sdlc);
        biuRadio = root.findViewById(R.id.radio_biu);
        sdlcDemoRadio = root.findViewById(R.id.radio_sdlc_demo);

        fourChannelGroup = root.findViewById(R.id.group_4channel);
        fourChannelDefaultRadio = root.findViewById(R.id.radio_4chan_default);
        fourChannelAdvRadio = root.findViewById(R.id.radio_4chan_adv);

        sdlcGroup = root.findViewById(R.id.group_sdlc);
        sdlc9Radio = root.findViewById(R.id.radio_sdlc_9);
        sdlc13Radio = root.findViewById(R.id.radio_sdlc_13);
        sdlcAdvRadio = root.findViewById(R.id.radio_sdlc_adv);

        biuGroup = root.findViewById(R.id.group_biu);
        biu9Radio = root.findViewById(R.id.radio_biu_9);
        biu13Radio = root.findViewById(R.id.radio_biu_13);
        biuAdvRadio = root.findViewById(R.id.radio_biu_adv);
        biuChannelSpinner = root.findViewById(R.id.spinner_biu_channel);

        fourChannelAdvButton = root.findViewById(R.id.button_4channel_adv);
        sdlcAdvButton = root.findViewById(R.id.button_sdlc_adv);
        biuAdvButton = root.findViewById(R.id.button_biu_adv);

        fourChannelAdvButton.setEnabled(false);
        sdlcAdvButton.setEnabled(false);
        biuAdvButton.setEnabled(false);
        savedInterfaceType = ControllerType.NotSet;
        dataMismatch = false;

        // Connect Event Handlers
        viewIntervalStatusButton.setOnClickListener(this::onIntervalStatusClick);
        viewSdlcDataButton.setOnClickListener(this::onSdlcDataClick);

        notSetRadio.setOnCheckedChangeListener(this::onNotSetChecked);
        fourChannelRadio.setOnCheckedChangeListener(this::onFourChannelChecked);
        sdlcRadio.setOnCheckedChangeListener(this::onSdlcChecked);
        fourChannelDefaultRadio.setOnCheckedChangeListener(this::onFourChannelDefaultChecked);
        fourChannelAdvRadio.setOnCheckedChangeListener(this::onFourChannelAdvChecked);
        sdlc9Radio.setOnCheckedChangeListener(this::onSdlc9Checked);
        sdlc13Radio.setOnCheckedChangeListener(this::onSdlc13Checked);
        sdlcAdvRadio.setOnCheckedChangeListener(this::onSdlcAdvChecked);
        biuRadio.setOnCheckedChangeListener(this::onBiuChecked);
        biu9Radio.setOnCheckedChangeListener(this::onBiu9Checked);
        biu13Radio.setOnCheckedChangeListener(this::onBiu13Checked);
        biuAdvRadio.setOnCheckedChangeListener(this::onBiuAdvChecked);

        fourChannelAdvButton.setOnClickListener(this::onFourChannelAdvClick);
        sdlcAdvButton.setOnClickListener(this::onSdlcAdvClick);
        biuAdvButton.setOnClickListener(this::onBiuAdvClick);

        return root;
    }
    /* End Section */

    /* Start Section: Event Handlers */
    public void onSaveClick() {
        if (!paused) saveSettings();
    }
    /* End Section */

    /* Start Section: State & Status Sync */
    private void refreshState() {
        if(paused) { return; }

        // Start Busy Spinner
        busyListener.onSessionStart();
        setSaveEnabled(false);

        // Create Bundle
        final TransmissionBundle bundle = new TransmissionBundle();
        bundle.addTransmission(controller.requestCabinetPedType())
              .addTransmission(controller.requestOutputChanPhaseMap())
              .addTransmission(controller.requestInputChanPhaseMap())
              .setListener(this::onStateLoaded);

        // Queue Requests
        controller.enqueueBundle(bundle);
    }

    /**
     * All three values are parsed from the same response list. Any that fail to parse arrive as
     * null and follow applyInterfaceType's null rules.
     */
    private void applyLoadedState(final ArrayList<Response> responses) {
        final ControllerType cpType = controller.parseCabinetPed(responses);
        final byte[] sdlcData = controller.parseOutputChanPhaseMap(responses);
        final byte[] channelData = controller.parseInputChanPhaseMap(responses);

        applyInterfaceType(cpType, sdlcData, channelData);
    }

    /**
     * The bundle listener may run off the UI thread, so the view updates are posted to it. With no
     * activity attached the read result is dropped.
     */
    private void onStateLoaded(final ArrayList<Response> responses) {
        final Activity host = getActivity();
        if (host != null) host.runOnUiThread(() -> applyLoadedState(responses));
    }
    /* End Section */
}
