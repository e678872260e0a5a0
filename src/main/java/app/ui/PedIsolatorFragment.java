/*
 * Controls four pedestrian call channels and an event logging interval on a connected device,
 * through a DeviceManager taken from a bound BluetoothLeService. Each action or query builds a
 * TransmissionBundle, starts the host's busy spinner, disables the channel controls and enqueues
 * the bundle. Each reply is posted to the UI thread, parsed by the manager, and the controls are
 * re-enabled. On resume the fragment fetches the manager and queries channel phases and lock
 * states; when modeSpecX.isAtMost holds for the device version it chains a logging interval query
 * and shows the logging section. Two suppress flags let code set switch states without the switch
 * listeners sending commands back to the device.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.dialog.SliderDialog;
import app.firmware.DeviceCallback;
import app.firmware.IntervalSetting;
import app.ble.DeviceManager;
import app.ble.SignModeTable;
import app.ble.StatusCode;
import app.ble.TransmissionBundle;
import app.model.CallCode;

import java.util.ArrayList;
import java.util.Locale;

public class PedIsolatorFragment extends BaseFragment {

    private static final String TAG = PedIsolatorFragment.class.getSimpleName();

    /**
     * The host activity, cast in onAttach; onSessionStart and onSessionEnd bracket each request to
     * the device.
     */
    private DeviceCallback busySpinnerListener;

    /**
     * Fetched in onResume from the service binder; every request and every reply parse goes
     * through it.
     */
    private DeviceManager pedController;

    private TextView channelAPhaseView;
    private TextView channelBPhaseView;
    private TextView channelCPhaseView;
    private TextView channelDPhaseView;

    private SwitchCompat lockCallASwitch;
    private SwitchCompat lockCallBSwitch;
    private SwitchCompat lockCallCSwitch;
    private SwitchCompat lockCallDSwitch;

    private Button momentaryCallAButton;
    private Button momentaryCallBButton;
    private Button momentaryCallCButton;
    private Button momentaryCallDButton;

    private LinearLayout pedCallLoggingLayout;

    private RelativeLayout eventLoggingBody;
    private SwitchCompat eventLoggingSwitch;
    private TextView eventLoggingSummary;

    /**
     * Starts true, and only onResume clears it, once a device manager is obtained. While it is true,
     * every send and request method does nothing.
     */
    private boolean busy = true;
    /**
     * Set around code that calls setChecked on the lock switches, so LockCallCheckListener does
     * not turn the device's reported state into a new lock command.
     */
    private boolean suppressLockListeners = false;

    /**
     * Logging interval in hours, where 0 means logging is off; updateEventLoggingSummary derives
     * the switch state and the summary text from it.
     */
    private int eventLoggingHours = 0;
    /**
     * Set around code that calls setChecked on the logging switch, so onEventLoggingSwitchChanged
     * neither sends an interval nor opens the dialog.
     */
    private boolean suppressEventLoggingListener = false;


    /** Handle the logging interval response on the UI thread **/

    private void postLoggingInterval(ArrayList transmissions) {

        Activity activity = getActivity();
        if (activity != null) {
            // When the fragment has no activity, for example after detach, the reply is dropped
            // without being handled.
            activity.runOnUiThread(() -> handleLoggingInterval(transmissions));
        }
    }

    private void handleLoggingInterval(ArrayList transmissions) {
        // A null parse result leaves the interval unchanged but still ends the spinner; see
        // applyLoggingInterval.
        applyLoggingInterval(pedController.parseDataLoggingIntervals(transmissions));}


    /** Handle the phase and lock call responses on the UI thread **/

    private void postPhaseStatus(ArrayList transmissions) {

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> handlePhaseStatus(transmissions));
        }
    }

    private void handlePhaseStatus(ArrayList transmissions) {

        // Update interface with channel's current phases and check the state of lock call switches.

        updatePhaseStatus(pedController.parseInputChanPhaseMap(transmissions), pedController.parseLockedCalls(transmissions));
    }


    /** Handle the lock call response on the UI thread **/

    private void postLockCallResult(ArrayList transmission) {

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> handleLockCallResult(transmission));
        }
    }

    private void handleLockCallResult(ArrayList transmission) {
        onLockCallResult(pedController.getSetLockedCallResult(transmission));
    }


    /**
     * Open a Slider Dialog to change the event logging interval
     * @param v The commencing View
     */

    private void onEventLoggingBodyClicked(View v) {
        // Opens the slider at the current interval; nothing is sent unless the dialog returns OK.
        showSliderDialog(eventLoggingHours);
    }


    /**
     * Turn pedestrian call event logging on or off
     * @param switchView The commencing CompoundButton
     * @param isChecked The state of the boolean value
     */

    private void onEventLoggingSwitchChanged(CompoundButton switchView, boolean isChecked) {

        // The suppress check keeps code-driven setChecked calls from reaching here, which would
        // otherwise open the dialog or send a zero interval.
        if (!suppressEventLoggingListener) {

            // The body, and so the slider it opens, can be tapped only while logging is switched
            // on.
            eventLoggingBody.setEnabled(isChecked);

            if (isChecked) {

                // Switching on sends nothing yet: the slider opens at 24 hours and the send
                // happens only on OK. On cancel, handleSliderResult calls
                // updateEventLoggingSummary, which turns the switch back off while the interval is
                // still 0.
                showSliderDialog(24);
            } else {

                // Switching off sends an interval of 0 at once, with no dialog.
                eventLoggingHours = 0;
                sendLoggingInterval();
                updateEventLoggingSummary();
            }

            Log.d(TAG, "Event Logging Switch was turned " + (isChecked ? "on." : "off."));
        }
    }


    private void onSliderResult(String requestKey, Bundle result) {
        handleSliderResult(result);}


    /** Handle the set logging interval response on the UI thread **/

    private void postSetIntervalResult(ArrayList transmission) {

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> handleSetIntervalResult(transmission));
        }
    }

    private void handleSetIntervalResult(ArrayList transmission) {
        onSetIntervalResult(pedController.getSetDataLoggingResult(transmission));}


    /** Handle the momentary call response on the UI thread **/

    private void postMomentaryResult(ArrayList transmissions) {

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> handleMomentaryResult(transmissions));
        }
    }

    private void handleMomentaryResult(ArrayList transmissions) {
        onMomentaryCallResult(pedController.getSetMomentaryResult(transmissions));}


    /** Lock or unlock the call on a channel **/

    private void sendLockCall(byte channel, boolean enabled) {

        if (!busy) {

            busySpinnerListener.onSessionStart();
            setControlsEnabled(false);

            TransmissionBundle bundle = new TransmissionBundle();
            // Channels are zero-based in this fragment but sent one-based: switch A, index 0, goes
            // out as channel 1.
            bundle.addTransmission(pedController.requestSetLockedCall((byte) (channel + 1), enabled));
            bundle.setListener(this::postLockCallResult);
            pedController.enqueueBundle(bundle);
        }
    }

    private void onLockCallResult(StatusCode result) {

        // A failed result is only logged; the switch keeps the user's new position, and the
        // controls are re-enabled either way.
        if (result != StatusCode.Success) {
            Log.d(TAG, "Error received from Lock Call command: " + result);
        }

        busySpinnerListener.onSessionEnd();
        setControlsEnabled(true);
    }

    private void sendMomentaryCall(int channel) {
        // Indexes 0 to 3 fit in a byte unchanged.
        sendMomentaryCallByte((byte) channel);}


    /** Establish association between Fragment and peripheral device **/

    public static PedIsolatorFragment newInstance(BluetoothLeService.LocalBinder binder) {

        PedIsolatorFragment pedCallsFragment = new PedIsolatorFragment();
        Bundle args = new Bundle();
        // onResume reads the binder back under the same key.
        args.putBinder("BUNDLED_SERVICE", binder);
        pedCallsFragment.setArguments(args);
        return pedCallsFragment;
    }


    /**
     * Respond to a result from the slider dialog
     * @param data Bundled values to facilitate communication from the slider dialog
     */

    private void handleSliderResult(Bundle data) {

        // A missing status reads as 0, which is not Activity.RESULT_OK (-1), so such a result
        // counts as cancelled.
        int status = data.getInt("com.weldelio.eng.fieldserviceforinavigator.sliderselectstatus", 0);
        int value = data.getInt("com.weldelio.eng.fieldserviceforinavigator.sliderselectvalue", 0);

        Log.d(TAG, "onDialogResult: Status = " + status);

        if (status == Activity.RESULT_OK) {

            eventLoggingHours = value;
            sendLoggingInterval();
        }
        // Runs on cancel too, so the switch is brought back in line with the unchanged interval.
        updateEventLoggingSummary();
    }


    /**
     * Show a slider dialog to choose the event logging interval in hours
     * @param initialHours The previous value to appear as the current selection
     */

    private void showSliderDialog(int initialHours) {

        // One label per value from 0 to 255, so labels[n] names n hours; only 1 uses the singular
        // form.
        String[] labels = new String[256];
        for (int i = 0; i < 256; i++)
        {
            if (i == 1)
                labels[1] = "1 hour";
            else
                labels[i] = String.format(Locale.US, "%d hours", i);
        }

        FragmentManager fm = getParentFragmentManager();

        // Registered each time the dialog opens and tied to this fragment's lifecycle; registering
        // again under the same key replaces the earlier listener.
        fm.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.sliderselect", this, this::onSliderResult);

        SliderDialog fragment =
                SliderDialog.newInstance(R.string.ped_call_event_logging_dialog_title, 1, 255, initialHours, labels, false);
        fragment.show(fm, null);
    }


    /**
     * Enable or disable specific View interactivity
     * @param enabled Whether the lock call switches and momentary call buttons are enabled
     */

    private void setControlsEnabled(boolean enabled) {

        // Only the channel controls are toggled; the event logging switch and body stay usable
        // while a request is pending.
        lockCallASwitch.setEnabled(enabled);
        lockCallBSwitch.setEnabled(enabled);
        lockCallCSwitch.setEnabled(enabled);
        lockCallDSwitch.setEnabled(enabled);

        momentaryCallAButton.setEnabled(enabled);
        momentaryCallBButton.setEnabled(enabled);
        momentaryCallCButton.setEnabled(enabled);
        momentaryCallDButton.setEnabled(enabled);
    }


    /**
     * Mark whether requests may be sent and enable or disable the controls accordingly
     * @param busy Whether requests are blocked
     */

    private void setBusy(boolean busy) {

        // onResume calls this with true first and then with false once a manager is found.
        this.busy = busy;
        setControlsEnabled(!busy);
    }


    /** Send the event logging interval to the device **/

    private void sendLoggingInterval() {

        if (!busy) {

            busySpinnerListener.onSessionStart();
            setControlsEnabled(false);

            // applyLoggingInterval reads back only the hours; this fragment always passes 0 as the
            // second value.
            IntervalSetting dataLoggingSetting = new IntervalSetting(eventLoggingHours, 0);

            TransmissionBundle bundle = new TransmissionBundle();
            // Uses the same call code as the interval query in requestPhaseStatus.
            bundle.addTransmission(pedController.requestSetDataLogging(CallCode.PEDESTRIAN_63, dataLoggingSetting));
            bundle.setListener(this::postSetIntervalResult);
            pedController.enqueueBundle(bundle);
        }
    }


    /**
     * Log an unexpected result and enable interface controls
     * @param result The result of setting the logging interval
     */

    private void onSetIntervalResult(StatusCode result) {

        if (result != StatusCode.Success) {
            Log.d(TAG, "Unexpected result from Set Logging Interval: " + result);
        }

        busySpinnerListener.onSessionEnd();
        setControlsEnabled(true);
    }


    /**
     * Place a momentary call on a channel
     * @param channel The zero-based channel index
     */

    private void sendMomentaryCallByte(byte channel) {

        if (!busy) {

            busySpinnerListener.onSessionStart();
            setControlsEnabled(false);

            TransmissionBundle bundle = new TransmissionBundle();
            // Sent one-based like lock calls: button C, index 2, goes out as channel 3.
            bundle.addTransmission(pedController.requestSetMomentaryCall((byte) (channel + 1)));
            bundle.setListener(this::postMomentaryResult);
            pedController.enqueueBundle(bundle);
        }
    }

    private void onMomentaryCallResult(StatusCode result) {

        if (result != StatusCode.Success) {
            Log.d(TAG, "Error received from Momentary Call command: " + result);
        }

        busySpinnerListener.onSessionEnd();
        setControlsEnabled(true);
    }


    /** Show the event logging summary and keep the switch in step with the interval **/

    private void updateEventLoggingSummary() {

        // The switch follows the interval: 0 forces it off and any other value forces it on, with
        // the listener suppressed so this change sends nothing. After a reply of 6 hours, for
        // example, the switch turns on and the summary uses the plural text with 6.
        if (eventLoggingHours == 0) {

            if (eventLoggingSwitch.isChecked()) {

                suppressEventLoggingListener = true;
                eventLoggingSwitch.setChecked(false);
                suppressEventLoggingListener = false;
            }

            eventLoggingSummary.setText(R.string.event_logging_is_disabled);
        } else {

            if (!eventLoggingSwitch.isChecked()) {

                suppressEventLoggingListener = true;
                eventLoggingSwitch.setChecked(true);
                suppressEventLoggingListener = false;
            }

            // 1 picks the singular string; every other positive value is inserted into the plural
            // string.
            if (eventLoggingHours == 1)
                eventLoggingSummary.setText(R.string.event_logging_summary_one);
            else
                eventLoggingSummary.setText(getString(R.string.event_logging_summary_more, eventLoggingHours));
        }
    }


    /** Listeners for the lock call switches and momentary call buttons **/

    private class LockCallCheckListener implements CompoundButton.OnCheckedChangeListener {

        int lockCallIndex;

        private LockCallCheckListener(int lockCallIndex) {
            this.lockCallIndex = lockCallIndex;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

            // Fires for user and code-driven changes alike, so updatePhaseStatus sets
            // suppressLockListeners while it applies the device's lock states.
            if (!suppressLockListeners) {
                lockCallIndexed(lockCallIndex, isChecked);
            }
        }
    }

    private class MomentaryCallClickListener implements View.OnClickListener {

        int momentaryCallIndex;

        private MomentaryCallClickListener(int momentaryCallIndex) {
            this.momentaryCallIndex = momentaryCallIndex;
        }

        @Override
        public void onClick(View view) {
            // The index runs from 0 to 3 for buttons A to D.
            sendMomentaryCall(momentaryCallIndex);
        }
    }

    private void lockCallIndexed(int channel, boolean enabled) {
        sendLockCall((byte) channel, enabled);}


    /** Query the event logging interval **/

    private void requestPhaseStatus() {

        // Unlike the other senders it neither starts the spinner nor disables the controls: it
        // runs as the second step of the resume query, whose spinner is still running, and
        // applyLoggingInterval ends it.
        if (!busy) {

            TransmissionBundle bundle = new TransmissionBundle();
            bundle.addTransmission(pedController.requestDataLoggingIntervals(CallCode.PEDESTRIAN_63));
            bundle.setListener(this::postLoggingInterval);
            pedController.enqueueBundle(bundle);
        }
    }


    /**
     * Respond to user-oriented data-logging information
     * @param interval Regularly defined intervals for storing event information
     */

    private void applyLoggingInterval(IntervalSetting interval) {

        // Ends the spinner started by requestLockAndMomentaryStatus even when the interval could
        // not be parsed.
        busySpinnerListener.onSessionEnd(); // This ends active spinner
        setControlsEnabled(true);

        if (interval != null) {

            eventLoggingHours = interval.getHours();
            updateEventLoggingSummary();
        }
    }


    /** Query the channel phases and the state of the lock calls **/

    private void requestLockAndMomentaryStatus() {

        // The first of up to two chained queries; its spinner ends in updatePhaseStatus, or after
        // the interval reply in applyLoggingInterval when modeSpecX.isAtMost holds.
        if (!busy) {

            busySpinnerListener.onSessionStart();
            setControlsEnabled(false);

            TransmissionBundle bundle = new TransmissionBundle();
            // Both requests go in one bundle, so a single listener call receives both replies, and
            // handlePhaseStatus parses them into phases and locks.
            bundle.addTransmission(pedController.requestInputChanPhaseMap());
            bundle.addTransmission(pedController.requestLockedCalls());
            bundle.setListener(this::postPhaseStatus);
            pedController.enqueueBundle(bundle);
        }
    }


    /**
     * Respond to user-oriented phase information
     * @param phases Phase definitions for each channel
     * @param locks Whether the call on each channel is locked
     */

    private void updatePhaseStatus(byte[] phases, boolean[] locks) {

        String phaseText;

        // Needs at least four entries, one per channel; a null or shorter array leaves the phase
        // texts as they were. A zero phase shows blank: {2,0,5,0} gives the phase text with 2 on A
        // and 5 on C, and blanks B and D.
        if ((phases != null) && (phases.length >= 4)) {

            phaseText =
                    (phases[0] != 0) ?
                            String.format(Locale.US, "%s %d", getString(R.string.phase), phases[0]) : "";
            channelAPhaseView.setText(phaseText);

            phaseText =
                    (phases[1] != 0) ?
                            String.format(Locale.US, "%s %d", getString(R.string.phase), phases[1]) : "";
            channelBPhaseView.setText(phaseText);

            phaseText =
                    (phases[2] != 0) ?
                            String.format(Locale.US, "%s %d", getString(R.string.phase), phases[2]) : "";
            channelCPhaseView.setText(phaseText);

            phaseText =
                    (phases[3] != 0) ?
                            String.format(Locale.US, "%s %d", getString(R.string.phase), phases[3]) : "";
            channelDPhaseView.setText(phaseText);
        }

        if ((locks != null) && (locks.length >= 4)) {

            // Suppressed so that applying the device's lock states does not send lock commands
            // back to it.
            suppressLockListeners = true;
            lockCallASwitch.setChecked(locks[0]);
            lockCallBSwitch.setChecked(locks[1]);
            lockCallCSwitch.setChecked(locks[2]);
            lockCallDSwitch.setChecked(locks[3]);
            suppressLockListeners = false;
        }

        // When the interval query follows, the spinner stays on until its reply; otherwise this is
        // the last step and ends the spinner here.
        if (SignModeTable.modeSpecX.isAtMost(pedController.getDeviceVersion())) {
            requestPhaseStatus();
        } else {

            busySpinnerListener.onSessionEnd();
            setControlsEnabled(true);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {

        super.onAttach(context);

        // Get BusySpinner Caller from Activity

        try {
            // A host activity that lacks DeviceCallback fails here with a ClassCastException whose
            // message names the context.
            busySpinnerListener = (DeviceCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement BusySpinnerActivationListener.");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                   ViewGroup container, Bundle savedState) {

        View view = inflater.inflate(R.layout.fragment_ped_isolator, container, false);

        channelAPhaseView = view.findViewById(R.id.text_channel_a_phase);
        channelBPhaseView = view.findViewById(R.id.text_channel_b_phase);
        channelCPhaseView = view.findViewById(R.id.text_channel_c_phase);
        channelDPhaseView = view.findViewById(R.id.text_channel_d_phase);

        lockCallASwitch = view.findViewById(R.id.switch_lock_call_a);
        lockCallBSwitch = view.findViewById(R.id.switch_lock_call_b);
        lockCallCSwitch = view.findViewById(R.id.switch_lock_call_c);
        lockCallDSwitch = view.findViewById(R.id.switch_lock_call_d);

        momentaryCallAButton = view.findViewById(R.id.button_momentary_call_a);
        momentaryCallBButton = view.findViewById(R.id.button_momentary_call_b);
        momentaryCallCButton = view.findViewById(R.id.button_momentary_call_c);
        momentaryCallDButton = view.findViewById(R.id.button_momentary_call_d);

        // Each listener holds the zero-based channel, which is later sent as that index plus one.
        lockCallASwitch.setOnCheckedChangeListener(new LockCallCheckListener(0));
        lockCallBSwitch.setOnCheckedChangeListener(new LockCallCheckListener(1));
        lockCallCSwitch.setOnCheckedChangeListener(new LockCallCheckListener(2));
        lockCallDSwitch.setOnCheckedChangeListener(new LockCallCheckListener(3));

        momentaryCallAButton.setOnClickListener(new MomentaryCallClickListener(0));
        momentaryCallBButton.setOnClickListener(new MomentaryCallClickListener(1));
        momentaryCallCButton.setOnClickListener(new MomentaryCallClickListener(2));
        momentaryCallDButton.setOnClickListener(new MomentaryCallClickListener(3));


        pedCallLoggingLayout = view.findViewById(R.id.layout_pedCallLogging);
        eventLoggingBody = view.findViewById(R.id.layout_eventLogging_body);
        eventLoggingSwitch = view.findViewById(R.id.switch_eventLogging);
        eventLoggingSummary = view.findViewById(R.id.text_eventLogging_summary);

        eventLoggingBody.setOnClickListener(this::onEventLoggingBodyClicked);

        eventLoggingSwitch.setOnCheckedChangeListener(this::onEventLoggingSwitchChanged);
        return view;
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

        // Blocks every send until a manager is found; if none is, busy stays true and the channel
        // controls stay disabled.
        setBusy(true);
        Bundle args = getArguments();

        if (args != null) {

            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) args.getBinder("BUNDLED_SERVICE");
            if (binder != null) {

                BluetoothLeService peripheral = binder.getService();
                // Fetched again on every resume rather than kept from an earlier one.
                pedController = peripheral.getDeviceManager();

                if (pedController != null) {
                    setBusy(false);
                }
            }
        }

        // Without a manager nothing is queried. This setChecked is not suppressed, so if the
        // switch was on, its listener zeroes the interval, and that send is skipped because busy
        // is still true.
        if (busy || (pedController == null)) {

            pedCallLoggingLayout.setVisibility(View.VISIBLE);
            eventLoggingSwitch.setChecked(false);
            updateEventLoggingSummary();
        }
        else if (SignModeTable.modeSpecX.isAtMost(pedController.getDeviceVersion())) {

            // The switch is reset quietly here, then set from the interval reply that the chained
            // query brings back.
            pedCallLoggingLayout.setVisibility(View.VISIBLE);
            suppressEventLoggingListener = true;
            eventLoggingSwitch.setChecked(false);
            suppressEventLoggingListener = false;

            updateEventLoggingSummary();
            requestLockAndMomentaryStatus();
        } else {
            // On other devices the logging section is hidden and only phases and locks are
            // queried.
            pedCallLoggingLayout.setVisibility(View.GONE);
            requestLockAndMomentaryStatus();
        }
    }

    @Override
    public String getSubtitle() {
        return "";
    }
}
