/*
 * Shows the event counters and the data-logging setting of one button device chosen from a
 * spinner, and saves a new logging interval to it. onResume takes the device manager from the
 * service binder in the arguments and calls updateUi, which either shows an offline or no-buttons
 * message or fills the spinner. Choosing a button resets the counters and requests the logging
 * settings; applying that reply requests counters, and each counter reply schedules the next poll,
 * so one chain runs while the fragment is resumed. Every request goes through deviceManager's
 * queue as a TransmissionBundle, and its listener re-posts the reply to the UI thread through the
 * activity. busyListener brings each settings read or write into a session that the reply ends.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.ble.StatusCode;
import app.ble.TransmissionBundle;
import app.ble.DeviceManager;

import app.dialog.SingleTextInputDialog;

import java.util.ArrayList;

import app.firmware.DataCounts;
import app.firmware.ButtonInfo;
import app.firmware.DeviceCallback;
import app.firmware.IntervalSetting;
import app.model.CallCode;

public class CountersFragment extends BaseFragment {
    private static final String TAG = CountersFragment.class.getSimpleName();

    /*
    Activity Variables
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreateOptionsMenu; it stays null until the menu exists, which is why setSaveEnabled
     * checks it.
     */
    private Menu menu;
    /**
     * Starts true and is recomputed on every onResume; while true, requestCounters,
     * requestLoggingSettings and saveLoggingSettings return at once.
     */
    private boolean offline = true;

    /*
    Communication Variables
     */
    private DeviceCallback busyListener;
    /**
     * Taken from the bound service in onResume; it is null before the first resume or when the
     * service has none.
     */
    private DeviceManager deviceManager;

    /*
    UI Elements
     */
    private Spinner pbSpinner;
    private TextView offlineText, logIntervalText;
    private RecyclerView recyclerView;
    /**
     * Built once and kept, so its DataCounts survive pause and resume; onButtonItemChanged
     * replaces the data for each newly chosen button.
     */
    private CountAdapter adapter;
    private Spinner logTypeSpinner;
    private SwitchCompat loggingSwitch;
    private LinearLayout loggingLayout;

    /**
     * Position chosen in pbSpinner: -1 when offline or no buttons are connected, 0 for bike
     * detect. getSelectedDevice indexes getButtonsIncludingController with it.
     */
    private int selectedIndex;
    /**
     * Polls counters only while connected and while the queue is empty, so a slow link does not
     * stack count requests behind other transmissions; with the queue busy it tries again in
     * 1000 ms. showCounters posts this again after each reply, giving one request per reply plus
     * 1000 ms.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (deviceManager != null && deviceManager.getConnectionType() != DeviceManager.ConnectionType.None) {
                if (deviceManager.isQueueEmpty()) {
                    requestCounters();
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Listener for the counter bundle; if the fragment is detached the reply is dropped, so no
     * further poll is scheduled and the chain ends.
     */
    private void showCountersOnUi(final ArrayList latestRequests) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> showCounters(latestRequests));
        }
    }

    private void showCounters(ArrayList latestRequests) {
        DataCounts counts = adapter.data;
        // The adapter's current counts are passed in, so parseDataCounts can build on the values
        // already shown rather than starting from an empty set.
        counts = deviceManager.parseDataCounts(counts, latestRequests);
        adapter.setData(counts);
        // Schedules the next poll, one at most, and none once paused: a reply that comes after
        // onPause or onButtonItemChanged removed the poll does not start a second loop.
        handler.removeCallbacks(refreshRunnable);
        if (isResumed()) {
            handler.postDelayed(refreshRunnable, 1000);
        }
    }

    /**
     * Listener for the logging-interval bundle; applyLoggingUi then ends the busy session and
     * starts counter polling.
     */
    private void loadLoggingSettingsOnUi(ArrayList latestRequests) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                IntervalSetting settings = deviceManager.parseDataLoggingIntervals(latestRequests);
                applyLoggingUi(settings);
            });
        }
    }

    /**
     * Receives the interval dialog's result and writes the entered number into logIntervalText,
     * where saveLoggingSettings later parses it; nothing is sent to the device here.
     */
    private void onSingleTextInput(String resultKey, Bundle bundle) {
        String result = bundle.getString("com.weldelio.eng.fieldserviceforinavigator.singleTextInput.filename");
        logIntervalText.setText(result);
    }

    /**
     * Only shows or hides the interval controls; the new state reaches the device only when Save
     * is pressed.
     */
    private void onLoggingToggled(CompoundButton buttonView, boolean isChecked) {
        loggingLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    /**
     * The binder is stored under "BUNDLED_SERVICE" and read back on every onResume.
     */
    public static CountersFragment newInstance(BluetoothLeService.LocalBinder binder) {
        CountersFragment fragment = new CountersFragment();
        Bundle args = new Bundle();
        args.putBinder("BUNDLED_SERVICE", binder);
        fragment.setArguments(args);
        return fragment;
    }

    private void saveSettings() {
        saveLoggingSettings();
    }

    /**
     * Does nothing before the options menu has been created or if it lacks the save item.
     */
    private void setSaveEnabled(boolean enabled) {
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.save);
            if (item != null) {
                item.setEnabled(enabled);
            }
        }
    }

    /**
     * Keeps the Save item in step with the offline flag: enabled only while online.
     */
    private void setOffline(boolean value) {
        offline = value;
        setSaveEnabled(!offline);
    }

    /**
     * Builds the IntervalSetting from the form. With the switch on, type position 1 puts the
     * number in the second argument and any other position in the first, so "12" with position 0
     * gives IntervalSetting(12, 0). With the switch off it sends IntervalSetting(0, 0).
     */
    private void saveLoggingSettings() {
        if (offline) {
            return;
        }
        CallCode lid = getSelectedDevice();
        if (lid == null) {
            return;
        }
        IntervalSetting setting;
        if (loggingSwitch.isChecked()) {
            try {
                // Empty or non-numeric text throws NumberFormatException; the catch returns before
                // the session starts, so nothing is sent and Save stays enabled.
                int number = Integer.parseInt(logIntervalText.getText().toString());
                int type = logTypeSpinner.getSelectedItemPosition();
                if (type == 1) {
                    setting = new IntervalSetting(0, number);
                } else {
                    setting = new IntervalSetting(number, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } else {
            setting = new IntervalSetting(0, 0);
        }

        // Opens a busy session that showSaveToast closes when the reply comes.
        busyListener.onSessionStart();

        // Disabled while the write is pending so a second tap cannot queue another; showSaveToast
        // enables it again.
        setSaveEnabled(false);
        TransmissionBundle bundle = new TransmissionBundle();
        bundle.addTransmission(deviceManager.requestSetDataLogging(lid, setting));
        bundle.setListener(this::onSaveResultOnUi);
        deviceManager.enqueueBundle(bundle);
    }

    private void onSaveResultOnUi(ArrayList requests) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> onSaveResultReceived(requests));
        }
    }

    private void onSaveResultReceived(ArrayList requests) {
        StatusCode statusCode = deviceManager.getSetDataLoggingResult(requests);
        showSaveToast(statusCode);
    }

    /**
     * Ends the session and re-enables Save whatever the result; on failure the toast names the
     * StatusCode.
     */
    private void showSaveToast(StatusCode statusCode) {
        busyListener.onSessionEnd();
        setSaveEnabled(true);
        Toast toast;
        if (statusCode == StatusCode.Success) {
            toast = Toast.makeText(getContext(), "Successfully saved settings.", Toast.LENGTH_SHORT);
        } else {
            toast = Toast.makeText(getContext(), "Failed to write settings to device (" + statusCode.name() + ").", Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * Picks one of four states. Offline shows the message. Bike detect selects index 0 and loads
     * it at once, with no spinner. No buttons shows a message and also sets offline, which blocks
     * all requests. Otherwise it fills the spinner from getButtons and preselects the index the
     * device manager remembers.
     */
    private void updateUi() {
        // Reset on each call because the no-buttons branch replaces this text.
        offlineText.setText(R.string.offline);
        if (offline) {
            pbSpinner.setVisibility(View.INVISIBLE);
            offlineText.setVisibility(View.VISIBLE);
            selectedIndex = -1;
        } else if (deviceManager.isBikeDetect()) {
            pbSpinner.setVisibility(View.GONE);
            offlineText.setVisibility(View.GONE);
            selectedIndex = 0;

            onButtonItemChanged();
        } else if (deviceManager.getButtons().size() == 0) {
            pbSpinner.setVisibility(View.INVISIBLE);
            offlineText.setVisibility(View.VISIBLE);
            offlineText.setText(R.string.no_buttons_connected);
            selectedIndex = -1;
            setOffline(true);
        } else {

            // set default module
            offlineText.setVisibility(View.GONE);
            selectedIndex = deviceManager.getSelectedButtonIndex();

            // Centers the text both in the closed spinner and in each drop-down row.
            ArrayAdapter<ButtonInfo> spinnerAdapter = new ArrayAdapter<ButtonInfo>(getContext(),
                    android.R.layout.simple_spinner_dropdown_item, deviceManager.getButtons()) {

                View centerText(View view) {
                    TextView textView = view.findViewById(android.R.id.text1);
                    textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    textView.setGravity(Gravity.CENTER);
                    return view;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    return centerText(super.getDropDownView(position, convertView, parent));
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return centerText(super.getView(position, convertView, parent));
                }
            };
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            pbSpinner.setAdapter(spinnerAdapter);
            pbSpinner.setSelection(selectedIndex);
            pbSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Stored both here and in deviceManager, so the next updateUi preselects the
                    // same button.
                    selectedIndex = pbSpinner.getSelectedItemPosition();

                    if (deviceManager != null) {
                        try {
                            // get button
                            deviceManager.getButtons().get(selectedIndex);
                            deviceManager.setSelectedButtonIndex(selectedIndex);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    onButtonItemChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // left blank
                }
            });
            pbSpinner.setVisibility(View.VISIBLE);
        }
        // Rebuilds the options menu; onCreateOptionsMenu disables Save again until a settings
        // reply re-enables it.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Only index 0 opens the help dialog, and InfoClickListener is created with 0.
     */
    private void onLoggingInfoClicked(int position) {
        if (position == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.counter_logging).setMessage(R.string.logging_help);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        }
    }

    /**
     * Stops the running poll, puts fresh DataCounts for the new button in the adapter (marked
     * flag, and whether the model is iNS), then asks for its logging settings. Counters are
     * requested only after those settings arrive, in applyLoggingUi.
     */
    private void onButtonItemChanged() {
        Log.d(TAG, "buttonListItemChanged()");
        handler.removeCallbacks(refreshRunnable);
        ButtonInfo info = deviceManager.getButtonFor(getSelectedDevice());
        if (info != null) {
            adapter.data = new DataCounts(info.isMarked(), true, info.getModel() == DeviceManager.DeviceModel.iNS);
            adapter.reset();
        }
        requestLoggingSettings();
    }

    /**
     * One bundle with a single count request; showCountersOnUi handles the reply and keeps the
     * poll chain going.
     */
    private void requestCounters() {
        if (offline) {
            return;
        }
        CallCode lid = getSelectedDevice();
        if (lid == null) {
            return;
        }
        TransmissionBundle bundle = new TransmissionBundle();
        bundle.addTransmission(deviceManager.requestDataCounts(lid));
        bundle.setListener(this::showCountersOnUi);
        deviceManager.enqueueBundle(bundle);
    }

    /*
    PRIVATE HELPER FUNCTIONS
    */
    private CallCode getSelectedDevice() {
        // Returns the chosen button's lid, or null when there is no device manager or the list
        // entry is null.
        CallCode result = null;
        if (deviceManager != null) {
            ButtonInfo info = (ButtonInfo) deviceManager.getButtonsIncludingController().get(selectedIndex);
            if (info != null) {
                result = info.getLid();
            }
        }
        return result;
    }

    /**
     * Mode Hours selects type position 0 and any other non-Off mode selects position 1, the same
     * mapping saveLoggingSettings reads back. With Off, the switch is cleared but the value is
     * still shown.
     */
    private void applyLoggingUi(IntervalSetting settings) {
        busyListener.onSessionEnd();
        setSaveEnabled(true);
        if (settings.getMode() != IntervalSetting.Mode.Off) {
            loggingSwitch.setChecked(true);
            logIntervalText.setText(String.valueOf(settings.getValue()));
            if (settings.getMode() == IntervalSetting.Mode.Hours) {
                logTypeSpinner.setSelection(0);
            } else {
                logTypeSpinner.setSelection(1);
            }
        } else {
            loggingSwitch.setChecked(false);
            logIntervalText.setText(String.valueOf(settings.getValue()));
        }
        // Starts the counter poll chain that showCounters then keeps going.
        requestCounters();
    }

    private void requestLoggingSettings() {
        Log.d(TAG, "getLoggingSettings()");
        if (offline) {
            return;
        }
        CallCode lid = getSelectedDevice();
        if (lid == null) {
            return;
        }

        // Session and disabled Save last until applyLoggingUi handles the reply.
        busyListener.onSessionStart();

        setSaveEnabled(false);
        TransmissionBundle bundle = new TransmissionBundle();
        bundle.addTransmission(deviceManager.requestDataLoggingIntervals(lid));
        bundle.setListener(this::loadLoggingSettingsOnUi);
        deviceManager.enqueueBundle(bundle);
    }

    /**
     * Position 1 comes from IntervalClickListener. The dialog allows 0 to 255 for type position 0,
     * and 0 to 10000 for position 1. The result listener is registered on each tap with this
     * fragment as lifecycle owner.
     */
    private void onItemTapped(int position) {
        Log.d(TAG, "ItemTapped: " + position);
        if (position == 1) {
            FragmentManager fm = getParentFragmentManager();
            fm.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.singleTextInput", this, this::onSingleTextInput);
            int max = 255;
            if (logTypeSpinner.getSelectedItemPosition() == 1) {
                max = 10000;
            }
            SingleTextInputDialog dialog = SingleTextInputDialog.newInstanceWithLongRange(
                    R.string.counter_logging, logIntervalText.getText().toString(), 0L, max);
            dialog.show(fm, null);
        }
    }

    /**
     * The host activity must implement DeviceCallback; otherwise attaching fails with
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            busyListener = (DeviceCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement BusySpinnerActivationListener.");
        }
    }

    /**
     * Save starts disabled on every menu build; a settings reply or a save result enables it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_fragment_save_button, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
        this.menu = menu;
        setSaveEnabled(false);
    }

    /**
     * The click listeners carry fixed indices, 0 for the info button and 1 for the interval row,
     * which the handlers check.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_counters, container, false);

        pbSpinner = view.findViewById(R.id.spinner_pbs);
        offlineText = view.findViewById(R.id.text_offline);
        recyclerView = view.findViewById(R.id.recycler_view);
        loggingSwitch = view.findViewById(R.id.switch_counter_logging_enable);
        loggingLayout = view.findViewById(R.id.layout_counter_logging);
        logIntervalText = view.findViewById(R.id.text_log_interval);
        logTypeSpinner = view.findViewById(R.id.spinner_log_type);

        view.findViewById(R.id.button_logging_info).setOnClickListener(new InfoClickListener(0));
        view.findViewById(R.id.layout_log_interval).setOnClickListener(new IntervalClickListener(1));
        loggingSwitch.setOnCheckedChangeListener(this::onLoggingToggled);

        return view;
    }

    /**
     * Returns true for every item, so all menu selections are consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Log.d(TAG, "onOptionsItemSelected");
        int id = menuItem.getItemId();
        if (id == R.id.save) {
            saveSettings();
        }

        return true;
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        // Stops a pending poll; a reply still in flight cannot reschedule it because showCounters
        // checks isResumed.
        handler.removeCallbacks(refreshRunnable);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        // Offline until proven otherwise: missing arguments, a missing binder or a service without
        // a device manager all leave the fragment offline.
        setOffline(true);
        Bundle bundle = getArguments();
        if (bundle != null) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) bundle.getBinder("BUNDLED_SERVICE");
            BluetoothLeService service;
            if (binder != null) {
                service = binder.getService();
                deviceManager = service.getDeviceManager();
                if (deviceManager != null) {
                    setOffline(false);
                }
            }
        }

        // The adapter is built once and kept across pause and resume, so its counters persist; a
        // view made again (back from the back stack) gets it too.
        if (adapter == null) {
            adapter = new CountAdapter(getContext());
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            adapter.notifyDataSetChanged();
        }

        updateUi();
    }

    /**
     * Forwards a click on the interval row to onItemTapped with its fixed index.
     */
    private class IntervalClickListener implements View.OnClickListener {
        int index;
        private IntervalClickListener(int index) {
            this.index = index;
        }
        @Override
        public void onClick(View view) {
            onItemTapped(index);
        }
    }

    /**
     * Forwards a click on the info button to onLoggingInfoClicked with its fixed index.
     */
    private class InfoClickListener implements View.OnClickListener {
        int index;
        private InfoClickListener(int index) {
            this.index = index;
        }
        @Override
        public void onClick(View view) {
            onLoggingInfoClicked(index);
        }
    }

}
