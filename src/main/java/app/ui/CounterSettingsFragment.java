/*
 * Shows a device's data counters in a list and, on newer firmware, lets the user edit a
 * counter-logging interval. onResume takes the DeviceManager from the binder in the arguments and
 * clears the loading flag only when one is found. It then picks a path by the selected button's
 * firmware version. Too old a version gets an error toast and failure counts. A version that
 * passes modeSpecU but not modeSpecUpperA hides the logging row and polls counters right away. A
 * version that passes both reads the logging interval first, and applyCounterSettings starts
 * polling. Each request is a TransmissionBundle queued on the device, and each reply is handed to
 * the UI thread before views are touched.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.model.CallCode;

import app.ble.DeviceManager;
import app.ble.SignModeTable;
import app.ble.StatusCode;
import app.ble.Transmission2;
import app.ble.TransmissionBundle;

import app.dialog.SingleTextInputDialog;

import app.firmware.DeviceCallback;
import app.firmware.IntervalSetting;
import app.firmware.DataCounts;

import java.util.ArrayList;

public class CounterSettingsFragment extends BaseFragment {

    private static final String TAG = CounterSettingsFragment.class.getSimpleName();

    // connection
    private DeviceManager device;
    /**
     * Taken from the host activity in onAttach; its onSessionStart and onSessionEnd bracket the
     * settings read and the settings write, but not the counter polls.
     */
    private DeviceCallback busyListener;

    // ui
    private Menu menu;
    private RecyclerView recyclerView;
    /**
     * Kept across view recreation so a view rebuilt from the back stack can be handed the same
     * adapter and counts.
     */
    private CountListAdapter adapter;
    private LinearLayout loggingLayout;
    private SwitchCompat loggingSwitch;
    private LinearLayout intervalLayout;
    private TextView intervalText;

    /**
     * Bound to the main looper, so poll ticks run on the UI thread, the same thread as the
     * lifecycle callbacks that post and remove them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts true and is cleared only when onResume finds a DeviceManager; every request method
     * returns early while it is set, so none of them run before a device is known.
     */
    private boolean loading = true;
    // Polls the counters once a second while connected and the queue is idle
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Offline the loop ends, and only the resume path and applyCounterSettings start it
            // again. With the queue busy this tick sends nothing and the next comes as usual.
            if (device != null &&
                    device.getConnectionType() != DeviceManager.ConnectionType.None) {
                if (device.isQueueEmpty()) {
                    refreshCounters();
                }
                // Reposting from inside run is what keeps the loop going, one second per tick;
                // onPause removes the pending tick.
                handler.postDelayed(pollRunnable, 1000);
            }
        }
    };

//    ----------------------------------------------------------------------------------------------
//    Lifecycle
//    ----------------------------------------------------------------------------------------------

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails with ClassCastException when the host activity does not implement
            // DeviceCallback, and the exception is rethrown with the context in its message.
            busyListener = (DeviceCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement BusySpinnerActivationListener.");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_save_button, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is kept so setSaveEnabled can toggle the save item later; it starts disabled
        // here.
        this.menu = menu;
        setSaveEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater i1, ViewGroup i2, Bundle i3) {
        // Needed for onCreateOptionsMenu to be called and the save item to appear.
        setHasOptionsMenu(true);
        View v = i1.inflate(R.layout.fragment_mx_counters, i2, false);

        recyclerView = v.findViewById(R.id.recycler_view);
        loggingLayout = v.findViewById(R.id.layout_logging);
        loggingSwitch = v.findViewById(R.id.switch_counter_logging_enable);
        intervalLayout = v.findViewById(R.id.layout_counter_logging);
        intervalText = v.findViewById(R.id.text_log_interval);

        // Index 0 is the only value showLoggingHelp acts on, and index 1 the only value
        // onItemTapped acts on.
        v.findViewById(R.id.button_logging_info).setOnClickListener(new CounterInfoClickListener(0));
        v.findViewById(R.id.layout_log_interval).setOnClickListener(new CounterItemClickListener(1));

        // Also fires when code calls setChecked and the state changes, as in applyCounterSettings,
        // not only on user taps.
        loggingSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onLoggingChecked(buttonView, isChecked));

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");
        if (item.getItemId() == R.id.save) {
            saveSettings();
        }
        // True is returned for every item, not just save.
        return true;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume();");

        // Set first so that with no arguments, no binder or no DeviceManager the flag stays set
        // and save stays disabled.
        setLoading(true);
        Bundle a = getArguments();
        if (a != null) {
            // Same key that newInstance stores the binder under.
            BluetoothLeService.LocalBinder bundledService = (BluetoothLeService.LocalBinder) a.getBinder("BUNDLED_SERVICE");
            if (bundledService != null) {
                device = bundledService.getService().getDeviceManager();
                if (device != null) {
                    setLoading(false);
                }
            }
        }

        // initialize recycler view adapter, and give it to a view made again (back from the back
        // stack)
        if (adapter == null) {
            adapter = new CountListAdapter(getContext());
        }
        // A recreated view has a new RecyclerView with no adapter; the layout manager and animator
        // are set only together with the adapter, so this runs once per view.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            adapter.notifyDataSetChanged();
        }

        // Because loading is checked first, device is non-null by the time the version test runs.
        if (!loading && device != null && device.getSelectedButton() != null && SignModeTable.modeSpecU.isAtMost(device.getSelectedButton().getFirmwareVersion())) {

            // Firmware passing both thresholds reads the logging interval first and polls only
            // after the reply; firmware passing only modeSpecU skips logging and starts polling
            // now.
            if (SignModeTable.modeSpecUpperA.isAtMost(device.getSelectedButton().getFirmwareVersion())) {
                loadLoggingSettings();
            } else {
                loggingLayout.setVisibility(View.GONE);
                refreshCounters();
                // The first read is sent immediately and the first tick follows 1000 ms later.
                handler.postDelayed(pollRunnable, 1000);
            }
        } else {
            // error message
            if (!loading) {
                String s = "Firmware version v" + SignModeTable.modeSpecU.toString()
                        + " or greater is required to enable data counters.";
                Toast.makeText(getContext(), s, Toast.LENGTH_LONG).show();
                // Failure counts fill the list in place of device data.
                adapter.setCounts(DataCounts.failure());
            } else {
                // loading is true
                loggingSwitch.setChecked(false);
                loggingLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause();");
        // Drops the pending tick; polling restarts only through onResume or applyCounterSettings.
        handler.removeCallbacks(pollRunnable);
    }

    @Override
    public String getTitle() {
        return "";
    }

//    ----------------------------------------------------------------------------------------------
//    Methods
//    ----------------------------------------------------------------------------------------------


    void refreshCounters() {
        // Also guards the device field, which is only set together with clearing loading.
        if (loading) return;
        CallCode callCode = CallCode.PEDESTRIAN_62;

        TransmissionBundle bundle = new TransmissionBundle();
        Transmission2 request = device.requestDataCounts(callCode);

        bundle.addTransmission(request);
        // The reply goes to showCounterListOnUi, which moves it to the UI thread before the
        // adapter is updated.
        bundle.setListener(this::showCounterListOnUi);
        // pollRunnable checks isQueueEmpty before calling this, so ticks do not stack counter
        // requests behind a busy queue.
        device.enqueueBundle(bundle);
    }

    private void saveSettings() {
        // Saving writes only the logging switch and interval.
        saveLoggingSettings();
    }

    private void setSaveEnabled(boolean enabled) {
        Log.d(TAG, "setActionButtons(" + enabled + ")");
        if (menu != null) {
            MenuItem save = menu.findItem(R.id.save);
            if (save != null) save.setEnabled(enabled);
        }
    }

    private void setLoading(boolean loading) {
        this.loading = loading;
        // Save is enabled exactly when loading is false.
        setSaveEnabled(!loading);
    }

    private void saveLoggingSettings() {
        if (loading) return;
        CallCode callCode = CallCode.PEDESTRIAN_62;
        IntervalSetting interval;
        // With the switch on, the interval text becomes the first argument, so "15" gives
        // IntervalSetting(15, 0); non-numeric text returns before the session starts, so nothing
        // is sent and save stays as it was.
        if (loggingSwitch.isChecked()) {
            try {
                int v = Integer.parseInt(intervalText.getText().toString());
                interval = new IntervalSetting(v, 0);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

        } else {
            // Switch off is sent as IntervalSetting(0, 0).
            interval = new IntervalSetting(0, 0);
        }

        // The session and the disabled save button last until showWriteResult handles the reply.
        busyListener.onSessionStart();

        setSaveEnabled(false);

        TransmissionBundle bundle = new TransmissionBundle();
        Transmission2 request;

        request = device.requestSetDataLogging(callCode, interval);
        bundle.addTransmission(request);
        // The reply path is writeCountersOnUi, then writeCounters, then showWriteResult.
        bundle.setListener(this::writeCountersOnUi);
        device.enqueueBundle(bundle);
    }

    private void loadLoggingSettings() {
        Log.d(TAG, "getLoggingSettings()");
        if (loading) return;
        CallCode callCode = CallCode.PEDESTRIAN_62;

        busyListener.onSessionStart();
        setSaveEnabled(false);

        TransmissionBundle bundle = new TransmissionBundle();
        Transmission2 request;

        request = device.requestDataLoggingIntervals(callCode);
        bundle.addTransmission(request);
        // The reply path is loadSettingsOnUi, then loadSettingsFromList, then
        // applyCounterSettings.
        bundle.setListener(this::loadSettingsOnUi);
        device.enqueueBundle(bundle);
    }

    private void applyCounterSettings(IntervalSetting s) {

        // Closes the session opened by loadLoggingSettings.
        busyListener.onSessionEnd();
        setSaveEnabled(true);

        // Any mode other than Off turns the switch on. If that changes its state, onLoggingChecked
        // shows the interval row and writes "1", so the text must be set after this line: a value
        // of 10 reads "1" briefly and then "10".
        loggingSwitch.setChecked(s.getMode() != IntervalSetting.Mode.Off);
        intervalText.setText(String.valueOf(s.getValue()));

        loggingLayout.setVisibility(View.VISIBLE);
        // Counters are read once now; the poll loop follows one second later.
        refreshCounters();
        // For firmware with logging settings, polling starts only here, and not once paused (a
        // late reply): the next onResume reads the settings again.
        handler.removeCallbacks(pollRunnable);
        if (isResumed()) {
            handler.postDelayed(pollRunnable, 1000);
        }

    }

    private void writeCounters(ArrayList usesArray) {
        // DeviceManager turns the raw reply list into a StatusCode.
        StatusCode result = device.getSetDataLoggingResult(usesArray);
        showWriteResult(result);
    }

    private void showCounterList(ArrayList a) {
        // Each reply replaces the counts the adapter shows.
        adapter.setCounts(device.parseDataCounts(null, a));
    }

    private void showWriteResult(StatusCode result) {
        busyListener.onSessionEnd();
        setSaveEnabled(true);
        Toast toast;
        // Any code other than Success is named in the failure toast.
        if (result == StatusCode.Success) {
            toast = Toast.makeText(getContext(), "Successfully saved settings.", Toast.LENGTH_SHORT);
        } else {
            toast = Toast.makeText(getContext(), "Failed to write settings to device (" + result.name() + ").", Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    private void showLoggingHelp(int ix) {
        // Only index 0 has help text; other indices do nothing.
        if (ix == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.counter_logging)
                    .setMessage(R.string.logging_help);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        }
    }

    private void onItemTapped(int ix) {
        Log.d(TAG, "ItemTapped: " + ix);
        if (ix == 1) {
            FragmentManager fm = getParentFragmentManager();
            // Registering on each tap replaces any earlier listener for this key, and using the
            // fragment as lifecycle owner ties delivery to its lifecycle.
            fm.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.singleTextInput", CounterSettingsFragment.this, this::onIntervalInputResult);
            // The dialog is seeded with the current interval text and given the bounds 0 and 255.
            SingleTextInputDialog.newInstanceWithLongRange(R.string.counter_logging, intervalText.getText().toString(), 0, 255).show(fm, null);
        }
    }

    private void loadSettingsOnUi(ArrayList a) {
        Activity activity = getActivity();
        // With no activity, the reply is dropped.
        if (activity != null) {
            activity.runOnUiThread(() -> loadSettingsFromList(a));

        }
    }

    private void showCounterListOnUi(ArrayList a) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> showCounterList(a));
        }
    }

    private void writeCountersOnUi(ArrayList a) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> writeCounters(a));
        }
    }


    private void onIntervalInputResult(String resultKey, Bundle bundle1) {
        String input = bundle1.getString("com.weldelio.eng.fieldserviceforinavigator.singleTextInput.filename");
        // The text is stored as entered; saveLoggingSettings parses it only when saving.
        intervalText.setText(input);
    }

    private void onLoggingChecked(CompoundButton b, boolean v) {
        int visibility = v ? View.VISIBLE : View.GONE;
        // The interval row is visible only while logging is on.
        intervalLayout.setVisibility(visibility);

        // Reset the interval to 1 when logging gets enabled
        if (v) {
            intervalText.setText("1");
        }
    }

    private void loadSettingsFromList(ArrayList a) {
        IntervalSetting r = device.parseDataLoggingIntervals(a);
        applyCounterSettings(r);
    }
//    ----------------------------------------------------------------------------------------------
//    Fragment Instantiation
//    ----------------------------------------------------------------------------------------------

    public static CounterSettingsFragment newInstance(BluetoothLeService.LocalBinder service) {
        // Factory that carries the service binder in the arguments for onResume.
        CounterSettingsFragment fragment = new CounterSettingsFragment();
        Bundle args = new Bundle();
        // onResume reads the binder back under this same key, so the two must match.
        args.putBinder("BUNDLED_SERVICE", service);
        fragment.setArguments(args);
        return fragment;
    }
//    ----------------------------------------------------------------------------------------------
//    Inner Classes
//    ----------------------------------------------------------------------------------------------

    private class CounterItemClickListener implements View.OnClickListener {

        /**
         * Index passed to onItemTapped on click.
         */
        int position;

        private CounterItemClickListener(int i) {
            position = i;
        }

        @Override
        public void onClick(View v) {
            onItemTapped(position);
        }
    }

    private class CounterInfoClickListener implements View.OnClickListener {
        /**
         * Index passed to showLoggingHelp on click.
         */
        int position;

        private CounterInfoClickListener(int i) {
            position = i;
        }

        @Override
        public void onClick(View v) {
            showLoggingHelp(position);
        }
    }

}
