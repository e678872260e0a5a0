/*
 * Shows a connected device's serial number, version, Wi-Fi SSID and maintenance mode, and lets the
 * user toggle maintenance mode, reset the device or export an info log. Each action disables the
 * controls, starts a busy session on the host activity and queues a TransmissionBundle on the
 * DeviceManager taken from the bound BluetoothLeService. Bundle results arrive through a listener,
 * are moved onto the UI thread and parsed by the manager, and then the busy session ends. The
 * notConnected flag gates every request and mirrors whether the controls are enabled; onResume
 * re-reads the manager each time.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.model.CallCode;
import app.model.Version;

import app.ble.DeviceManager;
import app.ble.StatusCode;
import app.ble.TransmissionBundle;

import app.firmware.DeviceCallback;
import app.firmware.HealthLogExporter;

import java.util.ArrayList;

public class CcuInfoFragment extends BaseFragment implements HealthLogExporter.ExportListener {

    private static final String TAG = CcuInfoFragment.class.getSimpleName();
    /**
     * Obtained from the bound service in onResume; when it is absent, notConnected stays true and
     * no request is sent.
     */
    private DeviceManager ccuManager;
    /**
     * The host activity, cast in onAttach; each request calls onSessionStart and each handled
     * result calls onSessionEnd.
     */
    private DeviceCallback busyListener;
    private boolean notConnected = true;
    private TextView serialNumberText;
    private TextView versionText;
    private TextView ssidText;
    private SwitchCompat maintenanceSwitch;
    private Button resetButton;
    // set while the switch is changed from code, so the listener does not send a request
    private boolean ignoreCheckChange;
    private Button viewInfoButton;

    public CcuInfoFragment() { }

    /**
     * The binder is stored under "BUNDLED_SERVICE", the same key onResume reads it back from.
     */
    public static CcuInfoFragment newInstance(BluetoothLeService.LocalBinder boundService) {
        CcuInfoFragment frag = new CcuInfoFragment();
        Bundle args = new Bundle();
        args.putBinder("BUNDLED_SERVICE", boundService);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public String getSubtitle() {
        return "iCCU";
    }

    /**
     * The export reports back through onExportReady, which ends the busy session started here and
     * shows the result text in a dialog.
     */
    private void loadInfo()
    {
        Context context = getContext();
        if (context == null) return;

        busyListener.onSessionStart();

        new HealthLogExporter(context, ccuManager, this, "Info").startExport(CallCode.PEDESTRIAN_63);
    }

    private void onViewInfoClicked(View view)
    {
        loadInfo();
    }

    /**
     * Runs on the UI thread. The bundle asks for the version only when the manager has none
     * cached, so a null parsed version falls back to the cached one.
     */
    private void showSummary(String serialNumber, Version version, String ssid, Boolean maintenanceMode)
    {
        busyListener.onSessionEnd();
        setControlsEnabled(true);

        serialNumberText.setText(serialNumber);
        if (version != null) versionText.setText(version.withPrefix("v"));
        else if (ccuManager.getDeviceVersion() != null) versionText.setText(ccuManager.getDeviceVersion().withPrefix("v"));
        ssidText.setText(ssid);
        // Setting the switch from code fires onMaintenanceToggled; the flag stops that from
        // sending a set-maintenance request back to the device.
        ignoreCheckChange = true;
        if (maintenanceMode != null) maintenanceSwitch.setChecked(maintenanceMode);
        ignoreCheckChange = false;
    }

    private void onMaintenanceToggled(CompoundButton compoundButton, boolean isChecked)
    {
        if (!ignoreCheckChange) setMaintenanceMode(isChecked);
    }

    /**
     * Transmissions go into the bundle in a fixed order: serial number, then version (only if not
     * cached), then SSID, then maintenance mode. The single listener receives all the responses
     * together as one list.
     */
    private void requestSummary()
    {
        if (notConnected) return;

        busyListener.onSessionStart();

        setControlsEnabled(false);
        TransmissionBundle bundle = new TransmissionBundle()
                .addTransmission(ccuManager.requestSerialNumber(CallCode.PEDESTRIAN_63, (byte)0));

        if (ccuManager.getDeviceVersion() == null)
        {
            bundle.addTransmission(ccuManager.requestGetVersion(CallCode.PEDESTRIAN_63));
        }

        bundle.addTransmission(ccuManager.requestWifiSsid())
                .addTransmission(ccuManager.requestMaintenanceMode(CallCode.PEDESTRIAN_63))
                .setListener(this::onSummaryReceived);

        ccuManager.enqueueBundle(bundle);
    }

    private void resetCcu()
    {
        if (notConnected) return;

        busyListener.onSessionStart();

        setControlsEnabled(false);
        TransmissionBundle bundle = new TransmissionBundle()
                .addTransmission(ccuManager.requestResetDevice(CallCode.PEDESTRIAN_63))
                .setListener(this::onResetReceived);

        ccuManager.enqueueBundle(bundle);
    }

    private void onResetClicked(View view)
    {
        resetCcu();
    }

    /**
     * After a reset the manager is reset and the fragment counts as disconnected, so all controls
     * stay disabled until a later onResume finds a manager again.
     */
    private void onResetCcuResponse(StatusCode result)
    {
        Log.d(TAG, "resetCcuResponse(result = " + result + ")");
        busyListener.onSessionEnd();
        ccuManager.reset();
        setNotConnected(true);
    }

    private void setControlsEnabled(boolean enable)
    {
        maintenanceSwitch.setEnabled(enable);
        resetButton.setEnabled(enable);
        viewInfoButton.setEnabled(enable);
    }

    /**
     * Controls are enabled exactly when the fragment is connected.
     */
    private void setNotConnected(boolean apply)
    {
        notConnected = apply;
        setControlsEnabled(!notConnected);
    }

    /**
     * Controls stay disabled until onMaintenanceModeResponse re-enables them, whatever status the
     * device returns.
     */
    private void setMaintenanceMode(boolean maintenanceMode)
    {
        if (notConnected) return;

        busyListener.onSessionStart();

        setControlsEnabled(false);
        ccuManager.enqueueBundle(new TransmissionBundle()
                .addTransmission(ccuManager.requestSetMaintenanceMode(CallCode.PEDESTRIAN_63, maintenanceMode))
                .setListener(this::onMaintenanceReceived));
    }

    private void onMaintenanceModeResponse(StatusCode result)
    {
        Log.d(TAG, "setMaintenanceModeResponse(result = " + result + ")");
        busyListener.onSessionEnd();
        setControlsEnabled(true);
    }

    /**
     * The message view only exists once show() has built the dialog, so the text size is set
     * afterwards; 10.0f is in scaled pixels, which keeps long info text compact.
     */
    private void showInfoDialog(Context context, String info, Activity activity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.info)
                .setMessage(info)
                .setNegativeButton(R.string.close, null)
                .setNeutralButton(R.string.copy, (dialog, which) -> copyInfoToClipboard(activity, info, dialog, which))
                .setIcon(android.R.drawable.ic_dialog_info);

        AlertDialog dialog = builder.show();

        TextView info_view = (TextView) dialog.findViewById(android.R.id.message);
        info_view.setTextSize(10.0f);
    }

    private void copyInfoToClipboard(Activity activity, String info, DialogInterface dialog, int which) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(getString(R.string.device_info), info);
        // The toast is shown even when no clipboard service was returned.
        if (clipboard != null) clipboard.setPrimaryClip(clipData);
        Toast.makeText(activity, R.string.info_copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    /**
     * The export may report from any thread, so the dialog is built through runOnUiThread; it is
     * skipped when the fragment has no context or activity.
     */
    private void showDialog(String info)
    {
        Log.d(TAG, info);
        Context context = getContext();
        Activity activity = getActivity();
        if (context != null && activity != null)
        {
            activity.runOnUiThread(() -> showInfoDialog(context, info, activity));
        }
    }

    private void onSummaryResult(ArrayList list)
    {
        showSummary(
                ccuManager.parseSerialNumber(list),
                ccuManager.parseVersionResponse(list),
                ccuManager.parseWifiSsid(list),
                ccuManager.parseMaintenanceMode(list));
    }

    /**
     * Bundle listeners hand their lists over here; the result is dropped if the fragment is no
     * longer attached to an activity.
     */
    private void onSummaryReceived(ArrayList list)
    {
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(() -> onSummaryResult(list));
    }

    private void onResetResult(ArrayList list)
    {
        onResetCcuResponse(ccuManager.getResetResult(list));
    }

    /**
     * Same hop to the UI thread as onSummaryReceived, here for the reset result.
     */
    private void onResetReceived(ArrayList list)
    {
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(() -> onResetResult(list));
    }

    private void onMaintenanceResult(ArrayList list)
    {
        onMaintenanceModeResponse(ccuManager.getSetMaintenanceModeResult(list));
    }

    /**
     * Same hop to the UI thread as onSummaryReceived, here for the set-maintenance result.
     */
    private void onMaintenanceReceived(ArrayList list)
    {
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(() -> onMaintenanceResult(list));
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The cast fails for a host that does not implement DeviceCallback; it is rethrown with a
        // message naming the context.
        try
        {
            busyListener = (DeviceCallback) getActivity();
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context + " must implement BusySpinnerActivationListener.");
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d(TAG, "onPause();");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume();");

        // Starting from disconnected means a missing binder or manager leaves every control
        // disabled.
        setNotConnected(true);
        Bundle args = getArguments();
        if (args != null)
        {
            // Looked up on every resume, so a manager that was reset or replaced while paused is
            // picked up again.
            BluetoothLeService.LocalBinder boundService = (BluetoothLeService.LocalBinder) args.getBinder("BUNDLED_SERVICE");
            if (boundService != null)
            {
                BluetoothLeService bluetoothLeService = boundService.getService();
                ccuManager = bluetoothLeService.getCcuManager();
                if (ccuManager != null) setNotConnected(false);
            }
        }

        // clear fields until it loads
        serialNumberText.setText("--");
        versionText.setText("--");
        ssidText.setText("--");
        // Clearing the switch from code must not send a maintenance request, so the guard flag is
        // set around it.
        ignoreCheckChange = true;
        maintenanceSwitch.setChecked(false);
        ignoreCheckChange = false;
        // The summary is only requested once a manager has been found.
        if (!notConnected) requestSummary();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_ccu_info, container, false);

        serialNumberText = view.findViewById(R.id.text_summary_serial_number);
        versionText = view.findViewById(R.id.text_summary_version);
        ssidText = view.findViewById(R.id.text_summary_ssid);
        maintenanceSwitch = view.findViewById(R.id.switch_maintenance_mode);
        resetButton = view.findViewById(R.id.button_reset_ccu);
        // Starts cleared so that the first user toggle sends a request.
        ignoreCheckChange = false;
        viewInfoButton = view.findViewById(R.id.button_view_info);

        // Listeners are attached after all views are bound, because each handler reaches the
        // switch and buttons through setControlsEnabled.
        maintenanceSwitch.setOnCheckedChangeListener(this::onMaintenanceToggled);
        viewInfoButton.setOnClickListener(this::onViewInfoClicked);
        resetButton.setOnClickListener(this::onResetClicked);

        return view;
    }

    @Override
    public void onExportReady(String filename, String msg) {
        busyListener.onSessionEnd();
        showDialog(msg);
    }
}
