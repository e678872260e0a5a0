/*
 * Shows and edits the settings of four general-purpose inputs, kept as one 20-byte array that is
 * read from the device on resume and written back when Save is tapped. Each input owns a five-byte
 * group whose first four bytes are function, channel, minimum and maximum. A tap on a row opens a
 * picker; the picked index is stored in the array, and then the subtitles and enabled states are
 * refreshed. Device traffic goes through DeviceManager as TransmissionBundles, whose listeners hop
 * back to the UI thread. A save sends one request per unit, strictly in sequence, and a status
 * dialog is fed by a repeating poller.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.model.Version;

import app.ble.DeviceCommand;
import app.ble.DeviceManager;
import app.ble.Response;
import app.ble.SignModeTable;
import app.ble.StatusCode;
import app.ble.Transmission2;
import app.ble.TransmissionBundle;

import app.dialog.GpinStatusDialog;
import app.dialog.OptionSelectDialog;

import java.util.ArrayList;
import java.util.List;

import app.firmware.ButtonInfo;
import app.firmware.DeviceCallback;

/**
 * Screen state lives in the settings array plus viewMode. Every UI update reads the array, so any
 * change to a byte must be followed by refreshSummaryTexts to keep the labels and enabled states
 * consistent.
 */
public class GpinSettingsFragment extends BaseFragment {
    private static final String TAG = GpinSettingsFragment.class.getSimpleName();
    /**
     * Four identical five-byte groups, one per input, laid out as the INDEX_* constants describe.
     * Used as the fallback when a read returns nothing and for single bytes that fail to index
     * their label array.
     */
    private static final byte[] DEFAULT_SETTINGS =
            {0, 6, 1, 16, 0,
                    0, 6, 1, 16, 0,
                    0, 6, 1, 16, 0,
                    0, 6, 1, 16, 0};

    /**
     * gpin1ChannelsSubtitle is bound in onCreateView to the input 1 function subtitle view, and
     * gpin1ChannelsSubtitleView to the input 1 channel subtitle view. Keep that pairing when
     * editing input 1 code.
     */
    private RelativeLayout gpin1FunctionLayout;
    private TextView gpin1ChannelsSubtitle;
    private RelativeLayout gpin1ChannelsLayout;
    private TextView gpin1ChannelsSubtitleView;

    private RelativeLayout gpin1MinLayout;
    private TextView gpin1MinSubtitle;
    private RelativeLayout gpin1MaxLayout;
    private TextView gpin1MaxSubtitle;

    private RelativeLayout gpin2FunctionLayout;
    private TextView gpin2FunctionSubtitle;
    private RelativeLayout gpin2ChannelsLayout;
    private TextView gpin2ChannelsSubtitle;
    private RelativeLayout gpin2MinLayout;
    private TextView gpin2MinSubtitle;
    private RelativeLayout gpin2MaxLayout;
    private TextView gpin2MaxSubtitle;

    private RelativeLayout gpin3FunctionLayout;
    private TextView gpin3FunctionSubtitle;
    private RelativeLayout gpin3ChannelsLayout;
    private TextView gpin3ChannelsSubtitle;
    private RelativeLayout gpin3MinLayout;
    private TextView gpin3MinSubtitle;
    private RelativeLayout gpin3MaxLayout;
    private TextView gpin3MaxSubtitle;

    private RelativeLayout gpin4FunctionLayout;
    private TextView gpin4FunctionSubtitle;
    private RelativeLayout gpin4ChannelsLayout;
    private TextView gpin4ChannelsSubtitle;
    private RelativeLayout gpin4MinLayout;
    private TextView gpin4MinSubtitle;
    private RelativeLayout gpin4MaxLayout;
    private TextView gpin4MaxSubtitle;

    /**
     * Bound to the main looper, so the status poller and the fallback write-result posts run on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DeviceManager deviceManager;
    /**
     * True means read-only: the picker rows and Save stay disabled and no device requests are
     * sent. The field starts true, and onResume clears it only once a DeviceManager is obtained.
     */
    private boolean viewMode = true;
    /**
     * The hosting activity, cast in onAttach; onSessionStart and onSessionEnd bracket every read
     * and every save sequence.
     */
    private DeviceCallback busyListener;
    private Button gpinStatusButton;
    /**
     * Non-null only while the status dialog is in use. The poller keeps rescheduling itself for as
     * long as this is set, so clearing it is what stops polling.
     */
    private GpinStatusDialog statusDialog;

    /**
     * A copy, because the array is changed in place by picks and limit checks; sharing
     * DEFAULT_SETTINGS would corrupt the fallback values used by refreshSummaryTexts.
     */
    private byte[] settings = DEFAULT_SETTINGS.clone();

    /**
     * Null until onCreateOptionsMenu runs, which is why setControlsEnabled checks it before
     * touching the Save item.
     */
    private Menu optionsMenu;

    // For multi-device synchronization
    private Transmission2 [] requests;
    /**
     * requestIndex is the slot of the next request to send. failedUnits stays null until the first
     * failure, and the final toast uses that to choose its message.
     */
    private int requestIndex;
    private StringBuilder failedUnits;

    /**
     * Runs every 500 ms while statusDialog is set. It enqueues a poll only when the device queue
     * is empty, so polls never pile up behind other traffic; the first run is scheduled 100 ms
     * after the dialog opens.
     */
    private final Runnable statusPoller = new Runnable() {
        @Override
        public void run() {
            if (statusDialog != null) {
                if (deviceManager.isQueueEmpty()) {
                    pollStatus();
                }
                handler.postDelayed(this, 500);
            }
        }
    };

    // Listener for recurrent status updates
    // Dialog can be canceled at any time, so check it first.
    private void onStatusPollResult(final ArrayList characteristics) {
        // Copied to a local so the null and isShowing checks test one object, since the OK handler
        // can clear the field at any time.
        final GpinStatusDialog dialog = statusDialog;
        if (dialog == null || !dialog.isShowing()) {
            Log.d(TAG, "Gpin Status Dialog is not showing!");
            // Detecting a closed dialog here also stops the poller, which covers dismissals that
            // never reach onStatusDialogOk.
            handler.removeCallbacks(statusPoller);
            statusDialog = null;
        } else {
            final Response response = deviceManager.parseGpinStatus(characteristics);
            if (response != null) {
                final Activity activity = getActivity();
                if (activity != null && statusDialog != null) {
                    // Called back off the UI thread, so the dialog update is posted to the
                    // activity. statusDialog is checked again later in applyStatusResponse because
                    // it may be cleared before the post runs.
                    activity.runOnUiThread(() -> applyStatusResponse(response));
                }
            }
        }
    }

    private void applyStatusResponse(Response response) {
        // All four default to off, so a failed or short response (fewer than four payload bytes)
        // shows every input as inactive instead of keeping stale values. Only a byte equal to 1
        // counts as active.
        boolean in1 = false;
        boolean in2 = false;
        boolean in3 = false;
        boolean in4 = false;
        if (response.getPayload().length >= 4 && response.getResult() == StatusCode.Success) {
            final byte[] payload = response.getPayload();
            in1 = payload[0] == (byte) 1;
            in2 = payload[1] == (byte) 1;
            in3 = payload[2] == (byte) 1;
            in4 = payload[3] == (byte) 1;
        }
        if (statusDialog == null) {
            return;
        }
        statusDialog.setStatuses(in1, in2, in3, in4);
    }

    /**
     * Without an activity the read result is dropped; applySettings then never runs, so the
     * session and disabled controls from requestSettingsRead are not released.
     */
    private void onSettingsReadResult(final ArrayList characteristics) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> applySettingsResponse(characteristics));
        } // end if we have an activity.
    }

    private void applySettingsResponse(ArrayList characteristics) {
        // parseConfigDataBytes may yield null, which applySettings turns into a fresh copy of the
        // defaults.
        final byte[] settings = deviceManager.parseConfigDataBytes(characteristics);
        applySettings(settings);
    }

    /**
     * ordinal is the settings index captured when the picker was opened. A negative value is the
     * picker's help request: it opens help, whose Close button reopens the same picker.
     */
    private void onOptionSelected(int ordinal, String requestKey, Bundle bundle) {
        final int value = bundle.getInt("com.weldelio.eng.fieldserviceforinavigator.optionSelect.value");
        if (value < 0) {
            // This denotes a request for help.
            showOptionHelp(ordinal);
        } else {
            // The picked list position is stored as a byte, so positions above 127 would read back
            // as negative. Labels are refreshed first, and enforceVolumeLimits refreshes again
            // only if it had to move the paired value.
            settings[ordinal] = (byte) value;
            refreshSummaryTexts();
            enforceVolumeLimits(ordinal);
        }
    }

    private void onStatusDialogOk(String requestKey, Bundle data) {
        Log.d(TAG, "Status Dialog: OKed");
        // Stops the pending poller run; clearing the field also stops any run already executing
        // from rescheduling.
        handler.removeCallbacks(statusPoller);
        statusDialog = null;
    }

    private void onGpinStatusClicked(View v) {
        // A new dialog on each tap. The result listener is registered under a fixed key, so
        // registering it again replaces the previous one instead of adding another.
        statusDialog = new GpinStatusDialog();
        final FragmentManager fm = getParentFragmentManager();
        fm.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.gpinStatus", this,
                (requestKey, result) -> onStatusDialogOk(requestKey, result));
        statusDialog.show(fm, null);
        handler.postDelayed(statusPoller, 100);
    }

    /**
     * Keeps the save chain moving even after detachment: with no activity the result goes through
     * the main-looper handler, so writeNextUnit still runs and the session still ends.
     */
    private void onWriteResultPosted(final ArrayList characteristics) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> onWriteResult(characteristics));
        } else {
            handler.post(() -> onWriteResult(characteristics));
        } // end if we have an activity.
    }

    // Listener for TransmissionBundles, for multi-unit requests.
    private void onWriteResult(ArrayList characteristics) {
        // A response containing a SetConfigData result is the config write and is reported as
        // iCCU. Any other response is treated as a preemption result and named by the matching
        // button.
        final Response dialogResponse = Response.findByType(DeviceCommand.SetConfigData, characteristics);
        if (dialogResponse != null) {
            if (dialogResponse.getResult() != StatusCode.Success) {
                if (failedUnits == null) {
                    failedUnits = new StringBuilder();
                    failedUnits.append("iCCU");
                } else {
                    failedUnits.append(", iCCU");
                }
            }
        }
        if (dialogResponse == null) {
            final Response preemptionResponse = deviceManager.parsePreemptionResult(characteristics);
            if (preemptionResponse != null && preemptionResponse.getResult() != StatusCode.Success) {
                final ButtonInfo button = deviceManager.getButtonFor(preemptionResponse.getId());
                // A failed preemption whose id maps to no button is not added to failedUnits, so
                // the final toast can report success even though that unit failed.
                if (button != null) {
                    if (failedUnits == null) {
                        failedUnits = new StringBuilder();
                    } else {
                        failedUnits.append(", ");
                    }
                    failedUnits.append(button.getName());
                }
            }
        }
        // Runs for every response, failed or not, so one unit's failure never stops the remaining
        // units from being written.
        writeNextUnit();
    }

    private static final String BUNDLED_SERVICE = "BUNDLED_SERVICE";

    /**
     * The binder is the only way onResume gets a DeviceManager; a fragment built without it stays
     * in view mode and only shows defaults.
     */
    public static GpinSettingsFragment newInstance(BluetoothLeService.LocalBinder binder) {
        GpinSettingsFragment fragment = new GpinSettingsFragment();
        Bundle bundle = new Bundle();
        // The binder travels in the arguments bundle, which onResume reads back under the same key.
        bundle.putBinder(BUNDLED_SERVICE, binder);
        fragment.setArguments(bundle);
        return fragment;
    }

    // Functions 2 and 3 enable all sub-settings, function 0 disables them,
    // any other function only enables the channel setting.
    private void updateEnabledStates() {
        // Does nothing before attachment, because the colours need a context. Example: function 1
        // enables channel only, with min and max greyed; 2 or 3 enables all three; 0 greys all
        // three. The function row itself stays enabled in every case.
        final Context context = getContext();
        if (context != null) {
            gpin1FunctionLayout.setEnabled(true);
            if (settings[INDEX_1_FUNCTION] == 0) {
                gpin1ChannelsLayout.setEnabled(false);
                gpin1MinLayout.setEnabled(false);
                gpin1MaxLayout.setEnabled(false);
                gpin1ChannelsSubtitleView.setTextColor(ContextCompat.getColor(context, R.color.statusDarkGrey));
                gpin1MinSubtitle.setTextColor(ContextCompat.getColor(context, R.color.statusDarkGrey));
                gpin1MaxSubtitle.setTextColor(ContextCompat.getColor(context, R.color.statusDarkGrey));
            } else if ((settings[INDEX_1_FUNCTION] == 2) ||
                    (settings[INDEX_1_FUNCTION] == 3)) {
                gpin1ChannelsLayout.setEnabled(true);
                gpin1MinLayout.setEnabled(true);
                gpin1MaxLayout.setEnabled(true);
                gpin1ChannelsSubtitleView.setTextColor(ContextCompat.getColor(context, R.color.primary));
                gpin1MinSubtitle.setTextColor(ContextCompat.getColor(context, R.color.primary));
                gpin1MaxSubtitle.setTextColor(ContextCompat.getColor(context, R.color.primary));
            } else {
                gpin1ChannelsLayout.setEnabled(true);
                gpin1MinLayout.setEnabled(false);
                gpin1MaxLayout.setEnabled(false);
                gpin1ChannelsSubtitleView.setTextColor(ContextCompat.getColor(context, R.color.primary));
                gpin1MinSubtitle.setTextColor(ContextCompat.getColor(context, R.color.statusDarkGrey));
                gpin1MaxSubtitle.setTextColor(ContextCompat.getColor(context, R.color.statusDarkGrey));
            }
            gpin2FunctionLayout.setEnabled(true);
            if (settings[INDEX_2_FUNCTION] == 0) {
                gpin2ChannelsLayout.setEnabled(false);
                gpin2MinLayout.setEnabled(false);
                gpin2MaxLayout.setEnabled(false);
                gpin2ChannelsSubtitle.setTextColor(ContextCompat.getColor(context, R.color.statusDarkGrey));
                gpin2MinSubtitle.setTextColor(ContextCompat.getColor(context, R.color.statusDarkGrey));
                gpin2MaxSubtitle.setTextColor(ContextCompat.getColor(context, R.color.statusDarkGrey));
            } else if ((settings[INDEX_2_FUNCTION] == 2) ||
                    (settings[INDEX_2_FUNCTION] == 3)) {
                gpin2ChannelsLayout.setEnabled(true);
                gpin2MinLayout.setEnabled(true);
                gpin2MaxLayout.setEnabled(true);
                gpin2ChannelsSubtitle.setTextColor(ContextCompat.getColor(context, R.color.primary));
                gpin2MinSubtitle.setTextColor(ContextCompat.getColor(context, R.color.primary));
                gpin2MaxSubtitle.setTextColor(ContextCompat.getColor(context, R.color.primary));
            } else {
                gpin2ChannelsLayout.setEnabled(true);
                gpin2MinLayout.setEnabled(false);
                gpin2MaxLayout.setEnabled(false);
                gpin2ChannelsSubtitle.setTextColor(ContextCompat.getColor(context, R.color.primary));
                gpin2MinSubtitle.setTextColor(ContextCompat.getColor(context, R.color.statusDarkGrey));
                gpin2MaxSubtitle.setTextColor(ContextCompat.getColor(context, R.color.statusDarkGrey));
            }
            gpin3FunctionLayout.setEnabled(true);
            if (settings[INDEX_3_FUNCTION] == 0) {
                gpin3ChannelsLayout.setEnabled(false);
                gpin3MinLayout.setEnabled(false);
                gpin3MaxLayout.setEnabled(false);
                gpin3ChannelsSubtitle.setTextColor(ContextCompat.getColor(context, R.color.statusDarkGrey));
                gpin3MinSubtitle.setTextColor(ContextCompat.getColor(context, R.color.statusDarkGrey));
                gpin3MaxSubtitle.setTextColor(ContextCompat.getColor(context, R.color.statusDarkGrey));
            } else if ((settings[INDEX_3_FUNCTION] == 2) ||
                    (settings[INDEX_3_FUNCTION] == 3)) {
                gpin3ChannelsLayout.setEnabled(true);
                gpin3MinLayout.setEnabled(true);
                gpin3MaxLayout.setEnabled(true);
                gpin3ChannelsSubtitle.setTextColor(ContextCompat.getColor(context, R.color.primary));
                gpin3MinSubtitle.setTextColor(ContextCompat.getColor(context, R.color.primary));
                gpin3MaxSubtitle.setTextColor(ContextCompat.getColor(context, R.color.primary));
            } else {
                gpin3ChannelsLayout.setEnabled(true);
                gpin3MinLayout.setEnabled(false);
                gpin3MaxLayout.setEnabled(false);
                gpin3ChannelsSubtitle.setTextColor(ContextCompat.getColor(context, R.color.primary));
                gpin3MinSubtitle.setTextColor(ContextCompat.getColor(context, R.color.statusDarkGrey));
                gpin3MaxSubtitle.setTextColor(ContextCompat.getColor(context, R.color.statusDarkGrey));
            }
            gpin4FunctionLayout.setEnabled(true);
            if (settings[INDEX_4_FUNCTION] == 0) {
                gpin4ChannelsLayout.setEnabled(false);
                gpin4MinLayout.setEnabled(false);
                gpin4MaxLayout.setEnabled(false);
                gpin4ChannelsSubtitle.setTextColor(ContextCompat.getColor(context, R.color.statusDarkGrey));
                gpin4MinSubtitle.setTextColor(ContextCompat.getColor(context, R.color.statusDarkGrey));
                gpin4MaxSubtitle.setTextColor(ContextCompat.getColor(context, R.color.statusDarkGrey));
            } else if ((settings[INDEX_4_FUNCTION] == 2) ||
                    (settings[INDEX_4_FUNCTION] == 3)) {
                gpin4ChannelsLayout.setEnabled(true);
                gpin4MinLayout.setEnabled(true);
                gpin4MaxLayout.setEnabled(true);
                gpin4ChannelsSubtitle.setTextColor(ContextCompat.getColor(context, R.color.primary));
                gpin4MinSubtitle.setTextColor(ContextCompat.getColor(context, R.color.primary));
                gpin4MaxSubtitle.setTextColor(ContextCompat.getColor(context, R.color.primary));
            } else {
                gpin4ChannelsLayout.setEnabled(true);
                gpin4MinLayout.setEnabled(false);
                gpin4MaxLayout.setEnabled(false);
                gpin4ChannelsSubtitle.setTextColor(ContextCompat.getColor(context, R.color.primary));
                gpin4MinSubtitle.setTextColor(ContextCompat.getColor(context, R.color.statusDarkGrey));
                gpin4MaxSubtitle.setTextColor(ContextCompat.getColor(context, R.color.statusDarkGrey));
            }
        }

    }

    /**
     * Sends exactly one request and returns; the next send happens in onWriteResult when its
     * response arrives. Example with two buttons: requests has three slots, so requestIndex goes
     * 0, 1, 2, and on the fourth call (index 3) the session ends and the summary toast is shown.
     */
    private void writeNextUnit() {
        if (requestIndex < requests.length) {
            final TransmissionBundle bundle = new TransmissionBundle();
            final Transmission2 transmission = requests[requestIndex];
            bundle.addTransmission(transmission);
            // Advanced before enqueueing, so a response that arrives quickly already sees the next
            // slot.
            ++requestIndex;
            bundle.setListener(this::onWriteResultPosted);
            deviceManager.enqueueBundle(bundle);
        } else {
            // Ends the session begun in saveSettings and re-enables the controls; a missing
            // context only suppresses the toast.
            busyListener.onSessionEnd();
            setControlsEnabled(true);

            final String message;
            if (failedUnits != null) {
                message = "The following units failed to update: " + failedUnits;
            } else {
                message = "All units updated successfully.";
            }
            final Context context = getContext();
            if (context != null) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Save is enabled only when controls are enabled and not in view mode. Disabling greys all
     * sixteen rows, while enabling defers to updateEnabledStates so the function-dependent rules
     * apply again instead of enabling every row.
     */
    private void setControlsEnabled(boolean enabled) {
        gpinStatusButton.setEnabled(enabled);

        if (optionsMenu != null) {
            final MenuItem menuItem = optionsMenu.findItem(R.id.save);
            //noinspection ConstantConditions
            if (menuItem != null) {
                menuItem.setEnabled(enabled && !viewMode);
            }
        }

        if (!enabled) {
            gpin1FunctionLayout.setEnabled(false);
            gpin1ChannelsLayout.setEnabled(false);
            gpin1MinLayout.setEnabled(false);
            gpin1MaxLayout.setEnabled(false);

            gpin2FunctionLayout.setEnabled(false);
            gpin2ChannelsLayout.setEnabled(false);
            gpin2MinLayout.setEnabled(false);
            gpin2MaxLayout.setEnabled(false);

            gpin3FunctionLayout.setEnabled(false);
            gpin3ChannelsLayout.setEnabled(false);
            gpin3MinLayout.setEnabled(false);
            gpin3MaxLayout.setEnabled(false);

            gpin4FunctionLayout.setEnabled(false);
            gpin4ChannelsLayout.setEnabled(false);
            gpin4MinLayout.setEnabled(false);
            gpin4MaxLayout.setEnabled(false);
        } else {
            updateEnabledStates();
        }
    }

    private void setViewMode(boolean viewMode) {
        this.viewMode = viewMode;
        // View mode disables controls; leaving it enables them using the current function bytes.
        setControlsEnabled(!viewMode);
    }

    // Refresh the text of the sub-title fields.
    private void refreshSummaryTexts() {
        // Each settings byte is used as an index into its label array. An out-of-range or negative
        // byte throws, and the catch then resets that one byte to its default and retries. The
        // reset writes into settings, so the next save sends the default for that slot. The retry
        // assumes the default index is valid for the array.
        final String[] functions = getFunctionNames();
        final Resources resources = getResources();
        final String[] channels = resources.getStringArray(R.array.effective_channels_array);
        final String[] volumes = resources.getStringArray(R.array.volume_settings);
        try {
            gpin1ChannelsSubtitle.setText(functions[settings[INDEX_1_FUNCTION]]);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            settings[INDEX_1_FUNCTION] = DEFAULT_SETTINGS[INDEX_1_FUNCTION];
            gpin1ChannelsSubtitle.setText(functions[settings[INDEX_1_FUNCTION]]);
        }
        try {
            gpin1ChannelsSubtitleView.setText(channels[settings[INDEX_1_CHANNEL]]);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            settings[INDEX_1_CHANNEL] = DEFAULT_SETTINGS[INDEX_1_CHANNEL];
            gpin1ChannelsSubtitleView.setText(channels[settings[INDEX_1_CHANNEL]]);
        }
        try {
            gpin1MinSubtitle.setText(volumes[settings[INDEX_1_MIN]]);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            settings[INDEX_1_MIN] = DEFAULT_SETTINGS[INDEX_1_MIN];
            gpin1MinSubtitle.setText(volumes[settings[INDEX_1_MIN]]);
        }
        try {
            gpin1MaxSubtitle.setText(volumes[settings[INDEX_1_MAX]]);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            settings[INDEX_1_MAX] = DEFAULT_SETTINGS[INDEX_1_MAX];
            gpin1MaxSubtitle.setText(volumes[settings[INDEX_1_MAX]]);
        }
        try {
            gpin2FunctionSubtitle.setText(functions[settings[INDEX_2_FUNCTION]]);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            settings[INDEX_2_FUNCTION] = DEFAULT_SETTINGS[INDEX_2_FUNCTION];
            gpin2FunctionSubtitle.setText(functions[settings[INDEX_2_FUNCTION]]);
        }
        try {
            gpin2ChannelsSubtitle.setText(channels[settings[INDEX_2_CHANNEL]]);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            settings[INDEX_2_CHANNEL] = DEFAULT_SETTINGS[INDEX_2_CHANNEL];
            gpin2ChannelsSubtitle.setText(channels[settings[INDEX_2_CHANNEL]]);
        }
        try {
            gpin2MinSubtitle.setText(volumes[settings[INDEX_2_MIN]]);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            settings[INDEX_2_MIN] = DEFAULT_SETTINGS[INDEX_2_MIN];
            gpin2MinSubtitle.setText(volumes[settings[INDEX_2_MIN]]);
        }
        try {
            gpin2MaxSubtitle.setText(volumes[settings[INDEX_2_MAX]]);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            settings[INDEX_2_MAX] = DEFAULT_SETTINGS[INDEX_2_MAX];
            gpin2MaxSubtitle.setText(volumes[settings[INDEX_2_MAX]]);
        }
        try {
            gpin3FunctionSubtitle.setText(functions[settings[INDEX_3_FUNCTION]]);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            settings[INDEX_3_FUNCTION] = DEFAULT_SETTINGS[INDEX_3_FUNCTION];
            gpin3FunctionSubtitle.setText(functions[settings[INDEX_3_FUNCTION]]);
        }
        try {
            gpin3ChannelsSubtitle.setText(channels[settings[INDEX_3_CHANNEL]]);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            settings[INDEX_3_CHANNEL] = DEFAULT_SETTINGS[INDEX_3_CHANNEL];
            gpin3ChannelsSubtitle.setText(channels[settings[INDEX_3_CHANNEL]]);
        }
        try {
            gpin3MinSubtitle.setText(volumes[settings[INDEX_3_MIN]]);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            settings[INDEX_3_MIN] = DEFAULT_SETTINGS[INDEX_3_MIN];
            gpin3MinSubtitle.setText(volumes[settings[INDEX_3_MIN]]);
        }
        try {
            gpin3MaxSubtitle.setText(volumes[settings[INDEX_3_MAX]]);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            settings[INDEX_3_MAX] = DEFAULT_SETTINGS[INDEX_3_MAX];
            gpin3MaxSubtitle.setText(volumes[settings[INDEX_3_MAX]]);
        }
        try {
            gpin4FunctionSubtitle.setText(functions[settings[INDEX_4_FUNCTION]]);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            settings[INDEX_4_FUNCTION] = DEFAULT_SETTINGS[INDEX_4_FUNCTION];
            gpin4FunctionSubtitle.setText(functions[settings[INDEX_4_FUNCTION]]);
        }
        try {
            gpin4ChannelsSubtitle.setText(channels[settings[INDEX_4_CHANNEL]]);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            settings[INDEX_4_CHANNEL] = DEFAULT_SETTINGS[INDEX_4_CHANNEL];
            gpin4ChannelsSubtitle.setText(channels[settings[INDEX_4_CHANNEL]]);
        }
        try {
            gpin4MinSubtitle.setText(volumes[settings[INDEX_4_MIN]]);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            settings[INDEX_4_MIN] = DEFAULT_SETTINGS[INDEX_4_MIN];
            gpin4MinSubtitle.setText(volumes[settings[INDEX_4_MIN]]);
        }
        try {
            gpin4MaxSubtitle.setText(volumes[settings[INDEX_4_MAX]]);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            settings[INDEX_4_MAX] = DEFAULT_SETTINGS[INDEX_4_MAX];
            gpin4MaxSubtitle.setText(volumes[settings[INDEX_4_MAX]]);
        }

        // Last, so enabled states reflect any bytes that were reset above.
        updateEnabledStates();
    }

    /**
     * The help dialog's Close button reopens the picker for the same slot, returning the user to
     * the choice they asked help about.
     */
    private void onOptionDialogClosed (int ordinal, DialogInterface dialog, int which) {
        showOptionPicker(ordinal);
    }

    private void showOptionHelp (int ordinal) {
        int title;
        int message;
        // Function slots and any unknown index fall to the default branch, so they get the
        // function help text.
        switch (ordinal) {
            case INDEX_1_CHANNEL:
            case INDEX_2_CHANNEL:
            case INDEX_3_CHANNEL:
            case INDEX_4_CHANNEL:
                title = R.string.effective_channels;
                message = R.string.gpio_channel_info;
                break;
            case INDEX_1_MIN:
            case INDEX_2_MIN:
            case INDEX_3_MIN:
            case INDEX_4_MIN:
                title = R.string.vol_override_min;
                message = R.string.gpio_min_info;
                break;
            case INDEX_1_MAX:
            case INDEX_2_MAX:
            case INDEX_3_MAX:
            case INDEX_4_MAX:
                title = R.string.vol_override_max;
                message = R.string.gpio_max_info;
                break;
            default:
                title = R.string.function;
                message = R.string.gpio_function_info;
        }
        final Context context = getContext();
        if (context != null) {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setNeutralButton("Close", (dialog, which) -> onOptionDialogClosed(ordinal, dialog, which))
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }
    }

    private void saveSettings() {
        // Guarded again here because the Save item can be tapped before setControlsEnabled has run
        // its first update.
        if (viewMode) return; // Do nothing if in "view" mode.
        busyListener.onSessionStart();
        setControlsEnabled(false);

        final List<ButtonInfo> buttons = deviceManager.getButtons();

        // prepare for synchronized requests using TransmissionBundle
        failedUnits = null;
        requestIndex = 0;
        // Slot 0 carries the config write and slots 1..n one preemption request per button, each
        // built from the same settings array. With no buttons, the sequence is only the config
        // write.
        requests = new Transmission2[buttons.size() + 1];

        // All requests are built up front from the array as it is now; changes made later, while
        // the sequence runs, are not sent.
        requests[0] = deviceManager.sendConfigData(settings);
        for (int i = 0; i < buttons.size(); ++i) {
            requests[i + 1] = deviceManager.requestSetPreemption(buttons.get(i).getLid(), settings);
        }

        // start writing with a single request - each response callback
        // sends the next request until all requests are complete.
        writeNextUnit();
    }

    // The list of function names depends on the device firmware version.
    private String [] getFunctionNames() {
        boolean isExpanded = false;
        if (deviceManager != null) {
            final Version version = deviceManager.getDeviceVersion();
            if (version != null) {
                // The expanded list is used when the device version is not older than modeSpecL. A
                // null manager or version falls back to the shorter list, which bounds which
                // function bytes refreshSummaryTexts accepts.
                isExpanded = SignModeTable.modeSpecL.compareWith(version) != Version.Comparison.Older;

            }
        }
        // Both the picker and the subtitle use this method, so the offered names and the shown
        // name always come from the same list.
        final int resId = isExpanded ? R.array.gpin_functions_v3_89 : R.array.gpin_functions;
        return getResources().getStringArray(resId);
    }

    // ItemClickListener for main items, posts an option select dialog box to the user.
    private class ItemClickListener implements View.OnClickListener {
        /**
         * position is the settings index for the tapped row, fixed when onCreateView wires the
         * listener.
         */
        private ItemClickListener(int pos) {
            position = pos;
        }

        int position;
        @Override
        public void onClick(View v) {
            GpinSettingsFragment.this.showOptionPicker(position);
        }
    }

    // Request the current gpio status.
    private void pollStatus() {
        // The poller keeps rescheduling even when view mode makes this return early, because only
        // closing the dialog stops it.
        if (viewMode) return;

        final TransmissionBundle bundle = new TransmissionBundle();
        final Transmission2 transmission = deviceManager.requestGpinStatus();
        bundle.addTransmission(transmission);
        bundle.setListener(this::onStatusPollResult);
        deviceManager.enqueueBundle(bundle);
    }

    // Request the current GPIN settings.
    private void requestSettingsRead() {
        // The session started here is ended by applySettings when the read result is applied.
        if (viewMode) return;

        busyListener.onSessionStart();
        setControlsEnabled(false);

        // build a transmission bundle with one sub-request
        final TransmissionBundle bundle = new TransmissionBundle();
        final Transmission2 transmission = deviceManager.requestConfigData();
        bundle.addTransmission(transmission);
        bundle.setListener(this::onSettingsReadResult);
        deviceManager.enqueueBundle(bundle);
    }

    // Interpret and set loaded config bytes to the UI.
    private void applySettings(byte [] bytes) {
        // Runs on the UI thread from applySettingsResponse. It ends the busy session before the
        // new bytes are applied, and a null read falls back to a fresh copy of the defaults, not
        // the shared array.
        busyListener.onSessionEnd();
        setControlsEnabled(true);
        if (bytes != null) {
            // The parsed array is taken without a length check. Every later index access assumes
            // it holds at least the 19 bytes the INDEX_* constants reach.
            settings = bytes;
        } else {
            settings = DEFAULT_SETTINGS.clone();
        }
        refreshSummaryTexts();
    }

    // Position index mapping.
    private static final int INDEX_1_FUNCTION = 0;
    private static final int INDEX_1_CHANNEL = 1;
    private static final int INDEX_1_MIN = 2;
    private static final int INDEX_1_MAX = 3;
    private static final int INDEX_2_FUNCTION = 5;
    private static final int INDEX_2_CHANNEL = 6;
    private static final int INDEX_2_MIN = 7;
    private static final int INDEX_2_MAX = 8;
    private static final int INDEX_3_FUNCTION = 10;
    private static final int INDEX_3_CHANNEL = 11;
    private static final int INDEX_3_MIN = 12;
    private static final int INDEX_3_MAX = 13;
    private static final int INDEX_4_FUNCTION = 15;
    private static final int INDEX_4_CHANNEL = 16;
    private static final int INDEX_4_MIN = 17;
    private static final int INDEX_4_MAX = 18;

    /**
     * Keeps min ≤ max by moving the other member of the pair. Example: with min 2 and max 5,
     * picking min 7 gives 7 > 5, so max becomes 7; picking max 1 instead gives 1 < 2, so min
     * becomes 1. Comparisons use signed byte values. Function and channel slots have no pair and
     * return at once.
     */
    private void enforceVolumeLimits(int ordinal) {
        int loser = getPairedIndex(ordinal);
        if (loser >= 0) {
            switch (ordinal) {
                case INDEX_1_MIN:
                case INDEX_2_MIN:
                case INDEX_3_MIN:
                case INDEX_4_MIN:
                    if (settings[ordinal] <= settings[loser]) return;
                    settings[loser] = settings[ordinal];
                    break;
                case INDEX_1_MAX:
                case INDEX_2_MAX:
                case INDEX_3_MAX:
                case INDEX_4_MAX:
                    if (settings[ordinal] >= settings[loser]) return;
                    settings[loser] = settings[ordinal];
                    break;
                default:
                    return;
            }
            refreshSummaryTexts();
        }
    }

    /**
     * Maps a min slot to its max slot and back; every other index yields −1.
     */
    private int getPairedIndex (int ordinal) {
        int approvers = -1;
        switch (ordinal) {
            case INDEX_1_MIN:
                approvers = INDEX_1_MAX;
                break;
            case INDEX_2_MIN:
                approvers = INDEX_2_MAX;
                break;
            case INDEX_3_MIN:
                approvers = INDEX_3_MAX;
                break;
            case INDEX_4_MIN:
                approvers = INDEX_4_MAX;
                break;
            case INDEX_1_MAX:
                approvers = INDEX_1_MIN;
                break;
            case INDEX_2_MAX:
                approvers = INDEX_2_MIN;
                break;
            case INDEX_3_MAX:
                approvers = INDEX_3_MIN;
                break;
            case INDEX_4_MAX:
                approvers = INDEX_4_MIN;
                break;
        }
        return approvers;
    }

    // Show the item list select dialog box
    private void showOptionPicker (int ordinal) {
        Log.d(TAG, "ItemTapped: " + ordinal);
        DialogFragment dialog = null;
        switch (ordinal) {
            case INDEX_1_FUNCTION:
            case INDEX_2_FUNCTION:
            case INDEX_3_FUNCTION:
            case INDEX_4_FUNCTION: {
                dialog = OptionSelectDialog.newInstance(R.string.function,
                        settings[ordinal], getFunctionNames (), true);
                break;
            }
            case INDEX_1_CHANNEL:
            case INDEX_2_CHANNEL:
            case INDEX_3_CHANNEL:
            case INDEX_4_CHANNEL: {
                dialog = OptionSelectDialog.newInstance(R.string.effective_channels,
                        settings[ordinal], getResources().getStringArray(R.array.effective_channels_array), true);
                break;
            }
            case INDEX_1_MIN:
            case INDEX_2_MIN:
            case INDEX_3_MIN:
            case INDEX_4_MIN: {
                dialog = OptionSelectDialog.newInstance(R.string.vol_override_min,
                        settings[ordinal], getResources().getStringArray(R.array.volume_settings), true);
                break;
            }
            case INDEX_1_MAX:
            case INDEX_2_MAX:
            case INDEX_3_MAX:
            case INDEX_4_MAX: {
                dialog = OptionSelectDialog.newInstance(R.string.vol_override_max,
                        settings[ordinal], getResources().getStringArray(R.array.volume_settings), true);
                break;
            }
        }
        // An index outside the sixteen mapped slots leaves dialog null, and nothing is shown.
        if (dialog != null) {
            final FragmentManager fm = getParentFragmentManager();
            fm.setFragmentResultListener ("com.weldelio.eng.fieldserviceforinavigator.optionSelect", this,
                    (requestKey, result) -> onOptionSelected(ordinal, requestKey, result));
            dialog.show (fm, null);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Casting the activity, not the context, means the attached activity itself must
            // implement DeviceCallback. The rethrow only adds a clearer message.
            busyListener = (DeviceCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement BusySpinnerActivationListener.");
        }
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_save_button, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // Disable the save button.
        menu.findItem(R.id.save).setEnabled(false);
        optionsMenu = menu;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Views are bound once per created view, and every row listener carries its settings
        // index. The enabled states and texts are set later, in onResume.
        setHasOptionsMenu(true);
        final View rootView = inflater.inflate(R.layout.fragment_gpin_settings, container, false);

        // GPIN Status.
        gpinStatusButton = rootView.findViewById(R.id.button_gpinStatus);
        gpinStatusButton.setOnClickListener(view -> onGpinStatusClicked(view));

        gpin1FunctionLayout = rootView.findViewById(R.id.layout_gpin1_function_text);
        gpin1ChannelsSubtitle = rootView.findViewById(R.id.text_gpin1_function_subtitle);
        gpin1FunctionLayout.setOnClickListener(new ItemClickListener(INDEX_1_FUNCTION));

        gpin1ChannelsLayout = rootView.findViewById(R.id.layout_gpin1_channels_text);
        gpin1ChannelsSubtitleView = rootView.findViewById(R.id.text_gpin1_channels_subtitle);
        gpin1ChannelsLayout.setOnClickListener(new ItemClickListener(INDEX_1_CHANNEL));

        gpin1MinLayout = rootView.findViewById(R.id.layout_gpin1_min_text);
        gpin1MinSubtitle = rootView.findViewById(R.id.text_gpin1_min_subtitle);
        gpin1MinLayout.setOnClickListener(new ItemClickListener(INDEX_1_MIN));

        gpin1MaxLayout = rootView.findViewById(R.id.layout_gpin1_max_text);
        gpin1MaxSubtitle = rootView.findViewById(R.id.text_gpin1_max_subtitle);
        gpin1MaxLayout.setOnClickListener(new ItemClickListener(INDEX_1_MAX));

        gpin2FunctionLayout = rootView.findViewById(R.id.layout_gpin2_function_text);
        gpin2FunctionSubtitle = rootView.findViewById(R.id.text_gpin2_function_subtitle);
        gpin2FunctionLayout.setOnClickListener(new ItemClickListener(INDEX_2_FUNCTION));

        gpin2ChannelsLayout = rootView.findViewById(R.id.layout_gpin2_channels_text);
        gpin2ChannelsSubtitle = rootView.findViewById(R.id.text_gpin2_channels_subtitle);
        gpin2ChannelsLayout.setOnClickListener(new ItemClickListener(INDEX_2_CHANNEL));

        gpin2MinLayout = rootView.findViewById(R.id.layout_gpin2_min_text);
        gpin2MinSubtitle = rootView.findViewById(R.id.text_gpin2_min_subtitle);
        gpin2MinLayout.setOnClickListener(new ItemClickListener(INDEX_2_MIN));

        gpin2MaxLayout = rootView.findViewById(R.id.layout_gpin2_max_text);
        gpin2MaxSubtitle = rootView.findViewById(R.id.text_gpin2_max_subtitle);
        gpin2MaxLayout.setOnClickListener(new ItemClickListener(INDEX_2_MAX));

        gpin3FunctionLayout = rootView.findViewById(R.id.layout_gpin3_function_text);
        gpin3FunctionSubtitle = rootView.findViewById(R.id.text_gpin3_function_subtitle);
        gpin3FunctionLayout.setOnClickListener(new ItemClickListener(INDEX_3_FUNCTION));

        gpin3ChannelsLayout = rootView.findViewById(R.id.layout_gpin3_channels_text);
        gpin3ChannelsSubtitle = rootView.findViewById(R.id.text_gpin3_channels_subtitle);
        gpin3ChannelsLayout.setOnClickListener(new ItemClickListener(INDEX_3_CHANNEL));

        gpin3MinLayout = rootView.findViewById(R.id.layout_gpin3_min_text);
        gpin3MinSubtitle = rootView.findViewById(R.id.text_gpin3_min_subtitle);
        gpin3MinLayout.setOnClickListener(new ItemClickListener(INDEX_3_MIN));

        gpin3MaxLayout = rootView.findViewById(R.id.layout_gpin3_max_text);
        gpin3MaxSubtitle = rootView.findViewById(R.id.text_gpin3_max_subtitle);
        gpin3MaxLayout.setOnClickListener(new ItemClickListener(INDEX_3_MAX));

        gpin4FunctionLayout = rootView.findViewById(R.id.layout_gpin4_function_text);
        gpin4FunctionSubtitle = rootView.findViewById(R.id.text_gpin4_function_subtitle);
        gpin4FunctionLayout.setOnClickListener(new ItemClickListener(INDEX_4_FUNCTION));

        gpin4ChannelsLayout = rootView.findViewById(R.id.layout_gpin4_channels_text);
        gpin4ChannelsSubtitle = rootView.findViewById(R.id.text_gpin4_channels_subtitle);
        gpin4ChannelsLayout.setOnClickListener(new ItemClickListener(INDEX_4_CHANNEL));

        gpin4MinLayout = rootView.findViewById(R.id.layout_gpin4_min_text);
        gpin4MinSubtitle = rootView.findViewById(R.id.text_gpin4_min_subtitle);
        gpin4MinLayout.setOnClickListener(new ItemClickListener(INDEX_4_MIN));

        gpin4MaxLayout = rootView.findViewById(R.id.layout_gpin4_max_text);
        gpin4MaxSubtitle = rootView.findViewById(R.id.text_gpin4_max_subtitle);
        gpin4MaxLayout.setOnClickListener(new ItemClickListener(INDEX_4_MAX));

        return rootView;
    }

    public void onSaveClicked() {
        GpinSettingsFragment.this.saveSettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");
        if (item.getItemId() == R.id.save) {
            onSaveClicked();
        }
        // Reports every item as handled, not only Save.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause();");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume();");
        // Starts each resume in view mode, and leaves it only when the arguments yield a binder
        // whose service supplies a non-null DeviceManager.
        setViewMode(true);
        Bundle bundle = getArguments();
        if (bundle != null) {
            final BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) bundle.getBinder(BUNDLED_SERVICE);
            if (binder != null) {
                deviceManager = binder.getService().getDeviceManager();
                if (deviceManager != null) {
                    setViewMode(false);
                }
            }
        }
        // With a device, the labels are filled once the read completes in applySettings. Without
        // one, the current in-memory settings are shown at once.
        if (!viewMode) {
            requestSettingsRead();
        } else {
            refreshSummaryTexts();
        }
    }
}
