/*
 * Reads and writes a device's wireless sync settings: an enable flag and an intersection id.
 * onResume takes the DeviceManager from the argument binder and, when it is found, queues a read
 * whose reply reaches applySyncSettings on the UI thread. applySyncSettings keeps the device copy
 * in savedSettings and builds a separate editedSettings. The switch and the intersection dialog
 * change only editedSettings, which save sends with requestSetWirelessSync before showing the
 * result in a toast. Without a device, both objects get the defaults create(false, 0, 1, false).
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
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

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.model.CallCode;

import app.ble.DeviceManager;
import app.ble.Protocol;
import app.ble.Response;
import app.ble.Transmission2;
import app.ble.TransmissionBundle;

import app.dialog.SingleTextInputDialog;

import app.firmware.DeviceCallback;
import app.firmware.WirelessSync;

import java.util.ArrayList;
import java.util.Locale;

public class WirelessSyncFragment2 extends BaseFragment {

    private static final String TAG = WirelessSyncFragment2.class.getSimpleName();

    // connection
    private DeviceManager device;
    /**
     * Host activity; its session start and end calls bracket each read and each write.
     */
    private DeviceCallback busyListener;

    // ui
    private Menu menu;
    private LinearLayout layout;
    private SwitchCompat enableSwitch;
    private TextView enableSummaryText;
    private TextView intersectionIdText;

    // data
    private WirelessSync editedSettings;
    /**
     * Holds the settings as last read, or the defaults.
     */
    private WirelessSync savedSettings;
    /**
     * Starts true and is cleared only when onResume finds a DeviceManager; readWirelessSync and
     * writeWirelessSync return early while it is set.
     */
    private boolean loading = true;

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
        // Kept so setSaveEnabled can toggle the save item; it starts disabled.
        this.menu = menu;
        setSaveEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater i1, ViewGroup i2, Bundle i3) {
        // Needed for the save menu to appear.
        setHasOptionsMenu(true);
        View v = i1.inflate(R.layout.fragment_mx_wireless_sync, i2, false);

        layout = v.findViewById(R.id.layout_settings);
        enableSwitch = v.findViewById(R.id.switch_enable);
        enableSummaryText = v.findViewById(R.id.text_summary_enable);
        intersectionIdText = v.findViewById(R.id.text_summary_intersection_id);

        // Index 0 is the enable row and index 1 the intersection id row, for both the row and info
        // listeners.
        v.findViewById(R.id.layout_enable).setOnClickListener(new SyncItemClickListener(0));
        v.findViewById(R.id.button_enable_info).setOnClickListener(new SyncInfoClickListener(0));
        v.findViewById(R.id.layout_intersection_id).setOnClickListener(new SyncItemClickListener(1));
        v.findViewById(R.id.button_intersection_id_info).setOnClickListener(new SyncInfoClickListener(1));

        // Also fires when refreshViews calls setChecked and the state changes.
        enableSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onEnableToggled(buttonView, isChecked));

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

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();

        // Set first so that a missing binder or DeviceManager leaves loading on and save disabled.
        setLoading(true);
        Bundle a = getArguments();
        if (a != null) {
            BluetoothLeService.LocalBinder bundledService = (BluetoothLeService.LocalBinder) a.getBinder("BUNDLED_SERVICE");
            if (bundledService != null) {
                device = bundledService.getService().getDeviceManager();
                if (device != null) {
                    setLoading(false);
                }
            }
        }

        if (!loading) {
            // The views are filled only when the reply arrives in applySyncSettings.
            readWirelessSync();

        } else {
            // Without a device, both objects still get defaults, so the edit handlers have
            // something to write to.
            savedSettings = WirelessSync.create(false, 0, (byte) 1, false);
            editedSettings = WirelessSync.create(false, 0, (byte) 1, false);
        }

    }


    @Override
    public String getTitle() {
        return "Wireless Sync";
    }


//    ----------------------------------------------------------------------------------------------
//    Methods
//    ----------------------------------------------------------------------------------------------

    private void writeWirelessSync() {
        if (loading) return;
        // Save stays disabled until showWriteResult handles the reply.
        busyListener.onSessionStart();
        setSaveEnabled(false);

        TransmissionBundle b = new TransmissionBundle();
        // Sends the edited copy, not savedSettings.
        Transmission2 request = device.requestSetWirelessSync(editedSettings, CallCode.PEDESTRIAN_62);
        b.addTransmission(request);
        // The reply path is writeSyncListOnUi, then writeSyncList, then showWriteResult.
        b.setListener(this::writeSyncListOnUi);
        device.enqueueBundle(b);

    }

    private void saveSettings() {
        writeWirelessSync();
    }

    private void setSaveEnabled(boolean enabled) {
        if (menu != null) {
            MenuItem save = menu.findItem(R.id.save);
            if (save != null) save.setEnabled(enabled);
        }
    }

    private void setLoading(boolean loading) {
        this.loading = loading;
        setSaveEnabled(!loading);
    }

    private void refreshViews() {
        // setChecked calls onEnableToggled only when the checked state changes; that call updates
        // the summary and the visibility of the settings layout.
        enableSwitch.setChecked(editedSettings.isEnabled());
        // Locale.US keeps the id in ASCII digits whatever the device locale.
        intersectionIdText.setText(String.format(Locale.US, "%d",editedSettings.getIntersectionId()));
    }

    private void onEnableToggled(CompoundButton button, boolean isChecked) {
        Log.d(TAG, "mSwitch_Enable.onCheckedChanged(" + (isChecked ? "On" : "Off") + ")");
        // The switch state is copied into editedSettings and the settings layout is hidden while
        // sync is off.
        editedSettings.setEnabled(isChecked);
        enableSummaryText.setText(isChecked ? R.string.on : R.string.off);
        layout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    private void onIntersectionInput(String resultKey, Bundle bundle) {
        String input = bundle.getString("com.weldelio.eng.fieldserviceforinavigator.singleTextInput.filename");
        // Non-numeric input such as "abc" leaves the id unchanged, and refreshViews then shows the
        // old id again.
        try {
            int result = Integer.parseInt(input);
            editedSettings.setIntersectionId(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        refreshViews();
    }

    private void onItemTapped(int ix) {
        Log.d(TAG, "ItemTapped: " + ix);
        switch (ix) {
            case 0:
                // Toggling the switch updates editedSettings through onEnableToggled; refreshViews
                // then redraws from it.
                enableSwitch.setChecked(!enableSwitch.isChecked());
                refreshViews();
                break;
            case 1:
                FragmentManager fm = getParentFragmentManager();
                // Registering on each tap replaces any earlier listener for this key.
                fm.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.singleTextInput", WirelessSyncFragment2.this, this::onIntersectionInput);
                // The dialog uses a numeric input type and is seeded with the current id.
                SingleTextInputDialog.newInstance(R.string.intersection_id, InputType.TYPE_CLASS_NUMBER,
                        String.format(Locale.US, "%d", editedSettings.getIntersectionId())).show(fm, null);
                break;

        }
    }
    private void showInfoDialog(int ix) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Only indices 0 and 1 have help text; any other index returns without a dialog.
        switch (ix) {
            case 0:
                builder.setTitle(R.string.wireless_sync)
                        .setMessage(R.string.mx_wireless_sync_info);
                break;
            case 1:
                builder.setTitle(R.string.intersection_id)
                        .setMessage(R.string.wireless_sync_intersection_id_info);
                break;
            default:
                return;
        }
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    private void readWirelessSync() {
        if (loading) return;
        busyListener.onSessionStart();
        setSaveEnabled(false);

        TransmissionBundle b = new TransmissionBundle();
        CallCode c = CallCode.PEDESTRIAN_62;
        Transmission2 request = device.requestModelXSync(c);
        b.addTransmission(request);
        // The reply path is applySyncListOnUi, then applySyncList, then applySyncSettings.
        b.setListener(this::applySyncListOnUi);
        device.enqueueBundle(b);
    }

    private void showWriteResult(Protocol.ResultCode result) {
        busyListener.onSessionEnd();
        setSaveEnabled(true);
        Toast toast;
        // Any code other than Ok is named in the failure toast.
        if (result == Protocol.ResultCode.Ok) {
            toast = Toast.makeText(getContext(), "Successfully saved settings.", Toast.LENGTH_SHORT);
        } else {
            toast = Toast.makeText(getContext(), "Failed to write settings to device (" + result.name() + ").", Toast.LENGTH_SHORT);
        }
        toast.show();
    }
    private void applySyncSettings(WirelessSync s) {
        // Closes the session opened by readWirelessSync.
        busyListener.onSessionEnd();
        setSaveEnabled(true);

        // A null parse result shows a toast and falls back to the same defaults as a missing
        // device.
        if (s != null) {
            savedSettings = s;
            // editable copy of the settings read from the device
            editedSettings = new WirelessSync();
            // Only the enabled flag and the intersection id are copied, and later edits go to this
            // separate object, leaving savedSettings as read.
            editedSettings.setEnabled(s.isEnabled());
            editedSettings.setIntersectionId(s.getIntersectionId());
        } else {
            Toast.makeText(getContext(), "Error while reading wireless sync settings.", Toast.LENGTH_SHORT).show();
            savedSettings = WirelessSync.create(false, 0, (byte) 1, false);
            editedSettings = WirelessSync.create(false, 0, (byte) 1, false);
        }
        refreshViews();
    }
    private void applySyncListOnUi(ArrayList<Response> bundle) {
        Activity activity = getActivity();
        // With no activity, the reply is dropped.
        if (activity != null) {
            activity.runOnUiThread(()-> applySyncList(bundle));
        }
    }

    private void applySyncList(ArrayList<Response> a) {
        applySyncSettings(device.parseModelXSync(a));
    }


    private void writeSyncList(ArrayList<Response> a) {
        // DeviceManager turns the raw reply list into a Protocol.ResultCode.
        Protocol.ResultCode result = device.getSetModelXSyncResult(a);
        showWriteResult(result);
    }
    private void writeSyncListOnUi(ArrayList<Response> a) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> writeSyncList(a));

        }
    }

//    ----------------------------------------------------------------------------------------------
//    Fragment Instantiation
//    ----------------------------------------------------------------------------------------------

    public static WirelessSyncFragment2 newInstance(BluetoothLeService.LocalBinder service) {
        // Factory that carries the service binder in the arguments for onResume.
        WirelessSyncFragment2 fragment = new WirelessSyncFragment2();
        Bundle args = new Bundle();
        // onResume reads the binder back under this same key, so the two must match.
        args.putBinder("BUNDLED_SERVICE", service);
        fragment.setArguments(args);
        return fragment;
    }

//    ----------------------------------------------------------------------------------------------
//    Inner Classes
//    ----------------------------------------------------------------------------------------------

    private class SyncItemClickListener implements View.OnClickListener {

        /**
         * Index passed to onItemTapped on click.
         */
        int position;

        private SyncItemClickListener(int i) {
            position = i;
        }

        @Override
        public void onClick(View v) {
            onItemTapped(position);
        }
    }

    private class SyncInfoClickListener implements View.OnClickListener {
        /**
         * Index passed to showInfoDialog on click.
         */
        int position;

        private SyncInfoClickListener(int i) {
            position = i;
        }

        @Override
        public void onClick(View v) {
            showInfoDialog(position);
        }
    }
}
