/*
 * Drives the diagnostics screen for one device chosen from the DeviceManager's button list. It
 * shows the device's name and serial numbers, renames it, resets it, exports its info into a
 * dialog, and runs a self test whose per-test results fill nine result labels. onResume takes the
 * DeviceManager out of the binder stored by newInstance and rebuilds the spinner, which in turn
 * drives updateDisplay. Each device action builds a TransmissionBundle and enqueues it. Its reply
 * goes to a run...OnUi method, which moves to the UI thread and calls an apply or handle method.
 * The disabled flag gates each method here that enqueues a bundle, so nothing is sent until a
 * DeviceManager is bound.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService.LocalBinder;
import com.weldelio.eng.polarafieldservice.R;

import app.model.CallCode;

import app.ble.DeviceCommand;
import app.ble.DeviceManager;
import app.ble.Response;
import app.ble.StatusCode;
import app.ble.Transmission2;
import app.ble.TransmissionBundle;

import app.dialog.SingleTextInputDialog;

import java.util.ArrayList;

import app.firmware.ButtonInfo;
import app.firmware.DeviceCallback;
import app.firmware.HealthLogExporter;
import app.firmware.CompletionListener;

/**
 * Diagnostics screen for the selected device. Each action queues a TransmissionBundle on the
 * DeviceManager. Its listener switches to the UI thread before it touches any view. Every
 * busyListener.onSessionStart() here is paired with an onSessionEnd() at the end of that flow, so keep
 * both ends when changing a flow.
 */
public class DiagnosticsFragment extends BaseFragment implements HealthLogExporter.ExportListener {
    private static final String TAG = DiagnosticsFragment.class.getSimpleName();
    private Spinner pbsSpinner;
    private TextView offlineText;
    private TextView nameText;
    private TextView unitSerialText;
    private TextView pcbSerialText;
    private Button renameButton;
    private Button viewInfoButton;
    private Button rebootButton;
    private Button runDiagnosticButton;
    /**
     * Opens a help dialog and is enabled or disabled together with the action buttons by
     * setButtonsEnabled.
     */
    private ImageButton diagnosticInfoButton;
    /**
     * Labels for self-test results, one per test code 1 to 9; showSelfTestResult maps the code
     * from the response payload to the label.
     */
    private TextView diagnosticResult1;
    private TextView diagnosticResult2;
    private TextView diagnosticResult3;
    private TextView diagnosticResult4;
    private TextView diagnosticResult5;
    private TextView diagnosticResult6;
    private TextView diagnosticResult7;
    private TextView diagnosticResult8;
    private TextView diagnosticResult9;

    /**
     * Bound in onResume from the binder argument; stays null until then, which is why disabled
     * starts true.
     */
    private DeviceManager service;
    private DeviceCallback busyListener;
    private CompletionListener refreshListener;
    /**
     * True until onResume finds a DeviceManager, and again when the device has no buttons; each
     * request method returns early while it is set.
     */
    private boolean disabled = true;
    /**
     * Position in service.getButtons() of the device shown; set to -1 when disabled or the list is
     * empty, and to 0 in bike-detect mode.
     */
    private int selectedIndex;

    /**
     * Last step of the self-test flow: turns maintenance mode off again once a result reports
     * failedMotors.
     */
    private void requestClearMaintenanceMode() {
        if (disabled) {
            return;
        }
        TransmissionBundle startBundle = new TransmissionBundle();
        startBundle.addTransmission(service.requestSetMaintenanceMode(CallCode.PEDESTRIAN_62, false));
        startBundle.setListener(this::runClearMaintenanceOnUi);
        service.enqueueBundle(startBundle);
    }

    /**
     * Closes the busy session opened in requestSelfTest and re-enables the buttons. This is
     * reached only through requestClearMaintenanceMode, so the session ends when a self-test
     * response reports failedMotors.
     */
    private void handleClearMaintenanceResponse(StatusCode result) {
        Log.d(TAG, "clearMaintenanceModeResponse(result = " + result + ")");
        busyListener.onSessionEnd();
        setButtonsEnabled(true);
    }

    /**
     * Returns the lid of the ButtonInfo at selectedIndex, or null when no manager is bound, the
     * index is past the end of the list, or the entry is null.
     */
    private CallCode getSelectedDeviceId() {
        if ((service != null) && (selectedIndex < service.getButtons().size())) {
            ButtonInfo button = service.getButtons().get(selectedIndex);
            if (button != null) {
                return button.getLid();
            }
        }
        return null;
    }

    /**
     * Re-reads the name from the device at the selected address after a rename. It opens its own
     * busy session, and applyNewName closes it.
     */
    private void refreshDeviceState() {
        if (disabled) {
            return;
        }

        busyListener.onSessionStart();
        setButtonsEnabled(false);
        TransmissionBundle startBundle = new TransmissionBundle();
        startBundle.addTransmission(service.requestPbsName(service.getSelectedDeviceAddress()));
        startBundle.setListener(this::runApplyNameOnUi);
        service.enqueueBundle(startBundle);
    }

    /**
     * Ends the session from refreshDeviceState, then writes the name into the cached ButtonInfo.
     * For a starred button it tells the activity to refresh, and it rebuilds the spinner so the
     * list shows the new name.
     */
    private void applyNewName(String newName) {
        busyListener.onSessionEnd();
        setButtonsEnabled(true);
        ButtonInfo button = service.getButtonFor(service.getSelectedDeviceAddress());
        if (button != null) {
            button.withName(newName);
            if (button.isStarred()) {
                refreshListener.onComplete();
            }
            nameText.setText(newName);
            updateSpinner();
        }
    }

    /**
     * Despite its name, this only asks the selected device for a serial number; the reply fills
     * the PCB serial label through runApplyPcbOnUi. No busy session is opened for it.
     */
    private void requestDiagnostics() {
        if (disabled) {
            return;
        }
        CallCode lid = getSelectedDeviceId();
        if (lid == null) {
            return;
        }

        TransmissionBundle startBundle = new TransmissionBundle();
        startBundle.addTransmission(service.requestSerialNumber(lid, (byte) 1));
        startBundle.setListener(this::runApplyPcbOnUi);
        service.enqueueBundle(startBundle);
    }

    private void setPcbSerial(String newSerial) {
        pcbSerialText.setText(newSerial);
    }

    private void applyClearMaintenanceResult(ArrayList<Response> ignored) {
        StatusCode result = service.getSetMaintenanceModeResult(ignored);
        handleClearMaintenanceResponse(result);
    }

    /**
     * Bundle listeners can run off the UI thread, so this hops to it before touching views. If the
     * fragment is detached (no activity), the reply is dropped.
     */
    private void runClearMaintenanceOnUi(ArrayList<Response> ignored) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> applyClearMaintenanceResult(ignored));
    }

    private void applyDeviceName(ArrayList<Response> ignored) {
        String newName = service.parsePbsName(ignored);
        applyNewName(newName);
    }

    private void runApplyNameOnUi(ArrayList<Response> ignored) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> applyDeviceName(ignored));
    }

    private void applyPcbSerialResult(ArrayList<Response> ignored) {
        String serial = service.parseSerialNumber(ignored);
        setPcbSerial(serial);
    }

    private void runApplyPcbOnUi(ArrayList<Response> ignored) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> applyPcbSerialResult(ignored));
    }

    /**
     * Click handlers take the clicked View only to match View.OnClickListener; they ignore it and
     * delegate to the flow methods below.
     */
    private void onRenameClicked(View ignored) {
        showRenameDialog();
    }

    private void onViewInfoClicked(View ignored) {
        showDeviceInfo();
    }

    private void onRebootClicked(View ignored) {
        disconnectDevice();
    }

    /**
     * Blanks all nine result labels first, so only results from this run are shown as responses
     * arrive.
     */
    private void onRunDiagnosticClicked(View ignored) {
        clearDiagnosticResults();
        requestSelfTest();
    }

    private void onDiagnosticInfoClicked(View ignored) {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.run_diagnostic_help)
                .setTitle(R.string.run_diagnostic)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Fragment result callback for the rename dialog; it reads the entered text from the result
     * bundle and starts the rename only when that text is present.
     */
    private void onRenameInput(String ignoredRequestKey,
                               final Bundle result) {
        String newName = result.getString("com.weldelio.eng.fieldserviceforinavigator.singleTextInput.filename");
        if (newName != null) {
            renamePbs2(newName);
        }
    }

    /**
     * The manager needs newName as well as the responses to decide the rename status, so the
     * listener lambda in renamePbs2 captures it and passes it through.
     */
    private void applyRenameResult(ArrayList<Response> ignored, String newName) {
        StatusCode result = service.getSetPbsNameResult(ignored, newName);
        handleRenameResponse(result);
    }

    private void runRenameOnUi(String newName, ArrayList<Response> ignored) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> applyRenameResult(ignored, newName));
    }

    /**
     * Handles the reply to the reset request sent by disconnectDevice (the reboot button), not a
     * diagnostics reply.
     */
    private void applyDiagnosticsResult(ArrayList<Response> ignored) {
        StatusCode result = service.getResetResult(ignored);
        handleDisconnectResponse(result);
    }

    private void runDiagnosticsOnUi(ArrayList<Response> ignored) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> applyDiagnosticsResult(ignored));
    }

    /**
     * Called for each unsolicited response while the self-test listener is installed. It ignores
     * other command types and payloads shorter than three bytes. Byte 0 is the test code, byte 1
     * is pass when equal to 1, and byte 2 flags failed motors when equal to 1.
     */
    private void handleSelfTestResponse(Response response) {
        if (response.getType() != DeviceCommand.RunSelfTest) {
            return;
        }
        if (response.getPayload().length < 3) {
            return;
        }

        int testCode = response.getPayload()[0];
        boolean result = (response.getPayload()[1] == 1);
        boolean failedMotors = (response.getPayload()[2] == 1);
        showSelfTestResult(testCode, result, failedMotors);
    }

    /**
     * Installed as the DeviceManager's async response listener in requestMaintenanceMode, so
     * self-test results arrive here rather than through a bundle listener.
     */
    private void runSelfTestOnUi(Response response) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> handleSelfTestResponse(response));
    }

    private void runMaintenanceOnUi(ArrayList<Response> ignored) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> applyMaintenanceResult(ignored));
    }

    private void applyMaintenanceResult(ArrayList<Response> ignored) {
        StatusCode result = service.getSetMaintenanceModeResult(ignored);
        handleMaintenanceResponse(result);
    }

    /**
     * The clipboard service lookup can return null, in which case nothing is copied; the toast is
     * shown either way.
     */
    private static void copyInfoToClipboard(Activity activity, String contents, DialogInterface dialog, int which) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Device Info", contents);
        if (clipboard != null)
            clipboard.setPrimaryClip(clip);
        Toast.makeText(activity, "Info copied to clipboard.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Copy puts the full message on the clipboard; Close just dismisses the dialog.
     */
    private static void showInfoDialog(Context cxt, String message, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
        builder.setTitle(R.string.info)
                .setMessage(message)
                .setNegativeButton("Close", null)
                .setNeutralButton("Copy", (dialog, which) -> copyInfoToClipboard(activity, message, dialog, which))
                .setIcon(android.R.drawable.ic_dialog_info);
        // show() builds the dialog's views, so the message TextView can only be found after this
        // call.
        AlertDialog diag = builder.show();

        // Shrink the message text
        TextView messageView = diag.findViewById(android.R.id.message);
        // The size is in scaled pixels, the unit TextView.setTextSize(float) uses.
        messageView.setTextSize(10);
    }

    /**
     * Stores the service binder in the arguments under the key onResume reads back, so the
     * fragment can reach the DeviceManager after being recreated from its arguments.
     */
    public static DiagnosticsFragment newInstance(final LocalBinder service) {
        DiagnosticsFragment returnVal = new DiagnosticsFragment();
        Bundle args = new Bundle();
        args.putBinder("BUNDLED_SERVICE", service);
        returnVal.setArguments(args);
        return returnVal;
    }

    /**
     * Exports the selected device's info through HealthLogExporter, with this fragment as
     * listener. The busy session opened here is closed in onExportReady, which also shows the
     * contents in a dialog. It does nothing when the fragment has no context or no device is
     * selected.
     */
    private void showDeviceInfo() {
        Context ctx = getContext();
        CallCode lid = getSelectedDeviceId();
        if ((ctx != null && (lid != null))) {
            busyListener.onSessionStart();
            HealthLogExporter exporter = new HealthLogExporter(ctx, service, this, "Info");
            exporter.startExport(lid);
        }
    }

    /**
     * The result listener is registered with this fragment as lifecycle owner before the dialog is
     * shown, so the entered name reaches onRenameInput; the current name pre-fills the input.
     */
    private void showRenameDialog() {
        FragmentManager fragManager = getParentFragmentManager();
        fragManager.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.singleTextInput", this, this::onRenameInput);
        DialogFragment newFragment = SingleTextInputDialog.newInstance(R.string.rename_pbs, 3, nameText.getText().toString());
        newFragment.show(fragManager, null);
    }

    /**
     * Sends the new name to the selected device. The busy session opened here is closed in
     * handleRenameResponse, which on success chains into refreshDeviceState to read the name back.
     */
    private void renamePbs2(String newName) {
        Log.d(TAG, "renamePbs(" + newName + ");");
        if (disabled) {
            return;
        }
        CallCode callCode = getSelectedDeviceId();
        if (callCode == null) {
            return;
        }

        busyListener.onSessionStart();
        setButtonsEnabled(false);

        TransmissionBundle startBundle = new TransmissionBundle();
        Transmission2 renameTrans = service.requestSetPbsName(callCode, newName);
        startBundle.addTransmission(renameTrans);
        startBundle.setListener(ignored -> runRenameOnUi(newName, ignored));
        service.enqueueBundle(startBundle);
    }

    /**
     * On failure the StatusCode's enum name is shown, for example "Failed to rename device (X)."
     * for a status named X.
     */
    private void handleRenameResponse(StatusCode result) {
        busyListener.onSessionEnd();
        setButtonsEnabled(true);
        if (result == StatusCode.Success) {
            Toast.makeText(getContext(), "Successfully renamed PBS.", Toast.LENGTH_SHORT).show();
            refreshDeviceState();
        } else {
            String message = "Failed to rename device (" + result.name() + ").";
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    private void clearDiagnosticResults() {
        diagnosticResult1.setText("");
        diagnosticResult2.setText("");
        diagnosticResult3.setText("");
        diagnosticResult4.setText("");
        diagnosticResult5.setText("");
        diagnosticResult6.setText("");
        diagnosticResult7.setText("");
        diagnosticResult8.setText("");
        diagnosticResult9.setText("");
    }

    /**
     * The reboot button's flow: sends a reset command for the selected device and handles the
     * reply in runDiagnosticsOnUi. No busy session or button disabling is involved.
     */
    private void disconnectDevice() {
        if (disabled) {
            return;
        }
        CallCode lid = getSelectedDeviceId();
        if (lid == null) {
            return;
        }

        TransmissionBundle startBundle = new TransmissionBundle();
        startBundle.addTransmission(service.requestResetDevice(lid));
        startBundle.setListener(this::runDiagnosticsOnUi);
        service.enqueueBundle(startBundle);
    }

    /**
     * Only a Success reply resets the manager's state; any other status is ignored without a
     * message.
     */
    private void handleDisconnectResponse(StatusCode result) {
        if (result == StatusCode.Success) {
            Log.d(TAG, "disconnect();");
            service.reset();
        }
    }

    /**
     * Second step of the self-test flow, reached after maintenance mode is set. It points async
     * responses at runSelfTestOnUi and queues the self-test command with no bundle listener, so
     * results come only through that async listener.
     */
    private void requestMaintenanceMode() {
        if (disabled) {
            return;
        }
        service.setAsyncResponseListener(this::runSelfTestOnUi);
        TransmissionBundle startBundle = new TransmissionBundle();

        Transmission2 selfTest = service.requestSelfTest(CallCode.PEDESTRIAN_62);
        selfTest.setCancelled(true);
        startBundle.addTransmission(selfTest);
        service.enqueueBundle(startBundle);
    }

    /**
     * Maps test code 1 to 9 to its label. Any other code leaves textView null, so nothing is
     * displayed, but failedMotors is still acted on. Codes 2 and 3 on an iN3 controller, and 1 and
     * 4 on others, show N/A in black. On iN3, code 1 always shows passed. Example: payload 4,1,0
     * on a non-iN3 controller shows N/A for label 4 and does not clear maintenance mode.
     */
    private void showSelfTestResult(int testCode, boolean result, boolean failedMotors) {
        TextView textView = null;
        switch (testCode) {
            case 1: textView = diagnosticResult1;
                break;
            case 2: textView = diagnosticResult2;
                break;
            case 3: textView = diagnosticResult3;
                break;
            case 4: textView = diagnosticResult4;
                break;
            case 5: textView = diagnosticResult5;
                break;
            case 6: textView = diagnosticResult6;
                break;
            case 7: textView = diagnosticResult7;
                break;
            case 8: textView = diagnosticResult8;
                break;
            case 9: textView = diagnosticResult9;
                break;
        }
        boolean none = false;
        Context ctx = getContext();
        if ((textView != null) && (ctx != null)) {
            if (service.getControllerType() == DeviceManager.ControllerType.iN3) {
                if ((testCode == 2) || (testCode == 3)) {
                    none = true;
                } else if (testCode == 1) {
                    result = true;
                }
            } else {
                if ((testCode == 1) || (testCode == 4)) {
                    none = true;
                }
            }
            int color;
            if (none) {
                textView.setText(R.string.na);
                color = android.R.color.black;
            } else {
                textView.setText(result ? R.string.passed : R.string.failed);
                color = result ? android.R.color.holo_green_dark : android.R.color.holo_red_dark;
            }
            textView.setTextColor(ContextCompat.getColor(ctx, color));
        }
        if (failedMotors) {
            requestClearMaintenanceMode();
        }
    }

    /**
     * Only toggles the views; the disabled flag, which gates requests, is changed through
     * setDisabled.
     */
    private void setButtonsEnabled(boolean enabled) {
        viewInfoButton.setEnabled(enabled);
        diagnosticInfoButton.setEnabled(enabled);
        runDiagnosticButton.setEnabled(enabled);
        rebootButton.setEnabled(enabled);
        renameButton.setEnabled(enabled);
    }

    /**
     * Keeps the request gate and the button states in step.
     */
    private void setDisabled(boolean newVal) {
        disabled = newVal;
        setButtonsEnabled(!newVal);
    }

    /**
     * With a selected device: when the host is connected to it, name and serial come from the
     * manager and diagnostics can run. Otherwise they come from the cached ButtonInfo, diagnostics
     * are disabled and old results cleared. In both cases the PCB serial is then requested. With
     * no selection, the labels are blanked.
     */
    private void updateDisplay() {
        if (getSelectedDeviceId() != null) {
            if (service.isHostConnectedDevice()) {
                nameText.setText(service.getButtonDisplayName());
                unitSerialText.setText(service.getSerialNumber());
                runDiagnosticButton.setEnabled(true);
                requestDiagnostics();
            } else {
                ButtonInfo button = service.getButtonFor(service.getSelectedDeviceAddress());
                if (button != null) {
                    nameText.setText(button.getName());
                    unitSerialText.setText(button.getSerialNumber().getValue());
                }
                runDiagnosticButton.setEnabled(false);
                clearDiagnosticResults();
            }
            requestDiagnostics();
        } else {
            nameText.setText("");
            unitSerialText.setText("");
            pcbSerialText.setText("");
            runDiagnosticButton.setEnabled(false);
        }
    }

    /**
     * First step of the self-test flow: opens a busy session, disables the buttons and sets
     * maintenance mode on. The reply leads to handleMaintenanceResponse, which sends the actual
     * self test.
     */
    private void requestSelfTest() {
        if (disabled) {
            return;
        }
        busyListener.onSessionStart();
        setButtonsEnabled(false);

        TransmissionBundle startBundle = new TransmissionBundle();
        startBundle.addTransmission(service.requestSetMaintenanceMode(CallCode.PEDESTRIAN_62, true));
        startBundle.setListener(this::runMaintenanceOnUi);
        service.enqueueBundle(startBundle);
    }

    /**
     * Proceeds to the self test whatever status came back; the status is only logged.
     */
    private void handleMaintenanceResponse(StatusCode result) {
        Log.d(TAG, "setMaintenanceModeResponse(result = " + result + ")");
        requestMaintenanceMode();
    }

    /**
     * Chooses among four layouts. Disabled shows the offline text. Bike-detect mode hides both
     * views and uses entry 0. An empty button list shows the no-buttons text and disables the
     * fragment. Otherwise a centred spinner over the manager's buttons is shown, with the
     * manager's current selection selected.
     */
    private void updateSpinner() {
        Context ctx = getContext();

        if (ctx == null) {
            return;
        }

        // Reset to the default text each time, because the empty-list branch below replaces it.
        offlineText.setText(R.string.offline);
        if (disabled) {
            pbsSpinner.setVisibility(View.INVISIBLE);
            offlineText.setVisibility(View.VISIBLE);
            selectedIndex = -1;
        } else if (service.isBikeDetect()) {
            pbsSpinner.setVisibility(View.GONE);
            offlineText.setVisibility(View.GONE);
            selectedIndex = 0;
            updateDisplay();
        } else if (service.getButtons().size() == 0) {
            pbsSpinner.setVisibility(View.INVISIBLE);
            offlineText.setVisibility(View.VISIBLE);
            offlineText.setText(R.string.no_buttons_connected);
            selectedIndex = -1;
            setDisabled(true);
        } else {
            offlineText.setVisibility(View.GONE);
            selectedIndex = service.getSelectedButtonIndex();
            ArrayAdapter<ButtonInfo> adapter = new ArrayAdapter<ButtonInfo>(ctx, android.R.layout.simple_spinner_dropdown_item, service.getButtons()) {
                // Centres the standard text1 label of each row and of the closed spinner.
                View styleView(View view) {
                    TextView tv = view.findViewById(android.R.id.text1);
                    tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    tv.setGravity(Gravity.CENTER);
                    return view;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    return styleView(super.getDropDownView(position, convertView, parent));
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return styleView(super.getView(position, convertView, parent));
                }
            };
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            pbsSpinner.setAdapter(adapter);
            // Setting the selection before attaching the listener below means that call cannot
            // trigger it; the spinner may still report an initial selection once laid out.
            pbsSpinner.setSelection(selectedIndex);
            pbsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    selectedIndex = pbsSpinner.getSelectedItemPosition();
                    try {
                        // The element is discarded; the lookup only throws for an out-of-range
                        // position before the manager's selection is changed, and the catch keeps
                        // the spinner working.
                        service.getButtons().get(selectedIndex);
                        service.setSelectedButtonIndex(selectedIndex);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The list can be shown while requests are gated, so the display is refreshed
                    // only when enabled.
                    if (!disabled) {
                        updateDisplay();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });

            pbsSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Logs the message, then shows it in the info dialog on the UI thread; without both context
     * and activity nothing is shown.
     */
    private void showInfoMessage(String message) {
        Log.d(TAG, message);
        Context ctx = getContext();
        Activity act = getActivity();
        if ((ctx != null) && (act != null)) {
            act.runOnUiThread(() -> showInfoDialog(ctx, message, act));
        }
    }

    /**
     * Requires the host activity to implement both DeviceCallback and CompletionListener; a failed
     * cast is rethrown with a message naming the context.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            busyListener = (DeviceCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement BusySpinnerActivationListener.");
        }
        try {
            refreshListener = (CompletionListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement RefreshButtonInfoListener.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds all views and click handlers; no request is sent here, since the DeviceManager is
        // only bound in onResume.
        View root = inflater.inflate(R.layout.fragment_diagnostics, container, false);
        pbsSpinner = root.findViewById(R.id.spinner_pbs);
        offlineText = root.findViewById(R.id.text_offline);
        nameText = root.findViewById(R.id.text_name);
        unitSerialText = root.findViewById(R.id.text_unit_serial_number);
        pcbSerialText = root.findViewById(R.id.text_pcb_serial_number);
        rebootButton = root.findViewById(R.id.button_reboot_pbs);
        viewInfoButton = root.findViewById(R.id.button_view_info);
        runDiagnosticButton = root.findViewById(R.id.button_run_diagnostic);
        diagnosticInfoButton = root.findViewById(R.id.button_diagnostic_info);
        diagnosticResult1 = root.findViewById(R.id.text_diagnostic_result_1);
        diagnosticResult2 = root.findViewById(R.id.text_diagnostic_result_2);
        diagnosticResult3 = root.findViewById(R.id.text_diagnostic_result_3);
        diagnosticResult4 = root.findViewById(R.id.text_diagnostic_result_4);
        diagnosticResult5 = root.findViewById(R.id.text_diagnostic_result_5);
        diagnosticResult6 = root.findViewById(R.id.text_diagnostic_result_6);
        diagnosticResult7 = root.findViewById(R.id.text_diagnostic_result_7);
        diagnosticResult8 = root.findViewById(R.id.text_diagnostic_result_8);
        diagnosticResult9 = root.findViewById(R.id.text_diagnostic_result_9);

        renameButton = root.findViewById(R.id.button_rename);
        renameButton.setOnClickListener(this::onRenameClicked);

        viewInfoButton.setOnClickListener(this::onViewInfoClicked);

        rebootButton.setOnClickListener(this::onRebootClicked);

        runDiagnosticButton.setOnClickListener(this::onRunDiagnosticClicked);
        diagnosticInfoButton.setOnClickListener(this::onDiagnosticInfoClicked);

        return root;
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // Initialize necessary values.
        setDisabled(true);
        Bundle extras = getArguments();
        if (extras != null) {
            LocalBinder binder = (LocalBinder) extras.getBinder("BUNDLED_SERVICE");
            if (binder != null) {
                BluetoothLeService b = binder.getService();
                service = b.getDeviceManager();
                if (service != null) {
                    setDisabled(false);
                }
            }
        }

        updateSpinner();
    }

    /**
     * This screen shows no subtitle.
     */
    @Override
    public String getSubtitle() {
        return "";
    }

    /**
     * ExportListener callback for the export started in showDeviceInfo; it closes that flow's busy
     * session and shows the exported contents.
     */
    @Override
    public void onExportReady(String filePath, String contents) {
        busyListener.onSessionEnd();
        showInfoMessage(contents);
    }
}
