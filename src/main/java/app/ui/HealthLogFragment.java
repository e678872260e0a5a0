/*
 * Reads the selected unit's health log through a DeviceManager and shows the parsed entries in a
 * RecyclerView. Menu actions clear one or all logs, or export or view the log as a text file.
 * startReadHealthLog picks one of two read paths: a BLE stream path (request, raw payload
 * callback, transfer-complete event) or a file path (open, repeated chunk reads, close). Each
 * request is a TransmissionBundle enqueued on the manager, and most of its listeners post back to
 * the UI thread with runOnUiThread before touching views. The fields logText, pendingLine,
 * logParser and binaryIndex hold partial read state; they are reset before each read and on
 * spinner changes, and binaryMode, set by the firmware check, chooses text or binary parsing and
 * the export format.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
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
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.model.ByteUtils;
import app.model.CallCode;
import app.model.SerialNumber;
import app.model.Version;

import app.ble.DeviceCommand;
import app.ble.DeviceManager;
import app.ble.GattClient;
import app.ble.Response;
import app.ble.SignModeTable;
import app.ble.StatusCode;
import app.ble.TransmissionBundle;

import app.firmware.ButtonInfo;
import app.firmware.DeviceCallback;
import app.firmware.FileReadResponse;
import app.firmware.HealthLogEntry;
import app.firmware.HealthLogExporter;
import app.firmware.LogParser;
import app.firmware.PayloadTask;
import app.firmware.ProgressListener2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

/**
 * Implements ExportListener so HealthLogExporter can hand back the header through onExportReady.
 * The hosting activity must implement DeviceCallback, which onAttach checks.
 */
public class HealthLogFragment extends BaseFragment implements ProgressListener2, HealthLogExporter.ExportListener {
    private static final String TAG = HealthLogFragment.class.getSimpleName();

    /**
     * Starts each onResume as true and is cleared only when a device manager is found; every
     * device action returns early while it is set.
     */
    private boolean offline;
    private HealthLogAdapter adapter;
    private Button readButton;
    private Spinner deviceSpinner;
    private TextView offlineText;
    private RecyclerView recyclerView;

    /**
     * Taken in onResume from the binder stored in the fragment arguments; it stays null when there
     * is no binder or the service returns no manager.
     */
    private DeviceManager deviceService;
    /**
     * True when the version comparison in checkFirmwareVersion or onFirmwareVersionRead gives Same
     * or Newer. It chooses the OpenFile mode byte, the chunk parser, the adapter's UTC display and
     * the export layout.
     */
    private boolean binaryMode;
    /**
     * Raw text gathered during the current read; export writes it after the header, and in binary
     * mode export first replaces it with a formatted listing.
     */
    private String logText;
    /**
     * Text after the last newline of the previous chunk, which parseLogText puts in front of the
     * next chunk.
     */
    private String pendingLine;
    private LogParser logParser;
    /**
     * Count of logParser entries already added to the adapter, so parseBinaryEntries adds only the
     * new ones.
     */
    private int binaryIndex;
    /**
     * Set by the runnable handed to busyListener.runOnUi during a binary file read; onReadResult
     * checks it after each chunk and stops reading when it is true.
     */
    private boolean transferCancelled = false;

    /**
     * The hosting activity, cast in onAttach; it receives session start and end calls and the
     * progress text.
     */
    private DeviceCallback busyListener;
    /**
     * Index into getButtonsIncludingController(). updateDeviceSpinner and spinner selection set
     * it, and it is -1 while offline.
     */
    private int selectedIndex;

    /**
     * Resets binaryMode to false first, so the text path is used until a version is known. With a
     * cached version it compares at once; otherwise it enqueues GetVersion and
     * onFirmwareVersionRead sets binaryMode later, so a read started before that reply arrives
     * still runs in text mode.
     */
    private void checkFirmwareVersion() {
        binaryMode = false;
        if (offline)
            return;

        CallCode lid = getSelectedDevice();
        if (deviceService == null || lid == null)
            return;

        Log.d(TAG, String.format(Locale.US, "CheckVersionForBinaryLog: LID: %d", lid.getValue()));

        Version v = deviceService.getVehicleVersion(lid);
        if (v != null) {
            // PEDESTRIAN_63 units are compared with modeSpecJ and all other units with modeSpecK;
            // onFirmwareVersionRead repeats the same choice.
            Version checkVal = (lid.matches(CallCode.PEDESTRIAN_63)) ?
                    SignModeTable.modeSpecJ : SignModeTable.modeSpecK;
            Version.Comparison cmp = checkVal.compareWith(v);

            Log.d(TAG, String.format(Locale.US, "Firmware: %s | CheckVal: %s | Result: %s",
                    v, checkVal, cmp.toString()));

            // Only the Same and Newer results enable binary mode; any other comparison result
            // keeps text mode.
            binaryMode = cmp == Version.Comparison.Same || cmp == Version.Comparison.Newer;
        } else {
            // Captures the unit the request is for, so the reply is checked against that unit even
            // if the selection changes meanwhile.
            final CallCode lidVal = lid;

            TransmissionBundle bndle = new TransmissionBundle();
            bndle.addTransmission(deviceService.requestGetVersion(lid));
            bndle.setListener(rx -> onFirmwareVersionRead(lidVal, rx));

            deviceService.enqueueBundle(bndle);
        }
    }

    /**
     * Puts one ClearHealthLog request per unit, controller included, into a single bundle, so
     * onClearAllRequested receives every response together. When the list is null or empty it
     * returns before any session starts.
     */
    private void clearAllHealthLogs() {
        if (offline)
            return;

        final List<ButtonInfo> displayButtons = deviceService.getButtonsIncludingController();

        if (displayButtons == null || displayButtons.size() <= 0)
            return;

        // The session started here and the disabled controls are ended and re-enabled in
        // onClearAllResults.
        busyListener.onSessionStart();
        setControlsEnabled(false);

        TransmissionBundle tx = new TransmissionBundle();
        for (ButtonInfo bi : displayButtons)
            tx.addTransmission(deviceService.requestClearHealthLog(bi.getLid()));

        tx.setListener(rx -> onClearAllRequested(displayButtons, rx));
        deviceService.enqueueBundle(tx);
    }

    /**
     * Clears only the selected unit. On success, onClearLogResult rereads the log within the same
     * busy session instead of ending it.
     */
    private void clearHealthLog() {
        if (offline)
            return;

        final CallCode lid = getSelectedDevice();
        if (lid == null)
            return;

        busyListener.onSessionStart();
        setControlsEnabled(false);

        TransmissionBundle tx = new TransmissionBundle();
        tx.addTransmission(deviceService.requestClearHealthLog(lid));
        tx.setListener(rx -> onClearLogResponse(rx));

        deviceService.enqueueBundle(tx);
    }

    /**
     * Success calls startReadHealthLog(false), so the session and disabled controls stay as they
     * are and the read path ends them. Any other status ends the session here and shows the status
     * name.
     */
    private void onClearLogResult(@NonNull StatusCode code) {
        if (code == StatusCode.Success) {
            startReadHealthLog(false);
        } else {
            busyListener.onSessionEnd();
            setControlsEnabled(true);
            String msg = "Unable to clear health log (" + code.name() + ").";
            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts a session that onExportReady ends. ACTION_SEND makes the exporter's result go out as
     * a shared attachment.
     */
    private void exportHealthLog() {
        busyListener.onSessionStart();
        final HealthLogExporter exporter = new HealthLogExporter(
                getContext(), deviceService, this, Intent.ACTION_SEND);
        exporter.startExport(getSelectedDevice());
    }

    /**
     * Stream read path. It resets the text state and entryBuilder, raises the connection priority
     * on a GattClient, sends the health log request and registers an async listener. Entry bytes
     * then arrive through the payload callback installed in onResume (parseRawBytes), and the
     * HealthLogTransferComplete event ends the transfer.
     */
    private void readHealthLogOverBle(boolean startBusy) {
        if (offline)
            return;

        final CallCode lid = getSelectedDevice();
        if (lid == null)
            return;

        if (startBusy) {
            busyListener.onSessionStart();
            setControlsEnabled(false);
        }

        logText = "";
        pendingLine = "";
        adapter.clearEntries();
        entryBuilder = new StringBuilder();

        // onTransferEvent lowers the priority again when the transfer completes.
        if (deviceService instanceof GattClient)
            ((GattClient)deviceService).setConnectionPriority(true);

        TransmissionBundle tx = new TransmissionBundle();
        tx.addTransmission(deviceService.requestHealthLog(lid));
        tx.setListener(rx -> onHealthLogRead(rx));

        // Registered before the request is enqueued, so the listener is already in place when the
        // device starts sending events for this transfer.
        deviceService.setAsyncResponseListener(rx -> onTransferEvent(rx));
        deviceService.enqueueBundle(tx);
    }

    /**
     * Looks up selectedIndex in the list that includes the controller. It returns null when there
     * is no manager or the entry at that index is null.
     */
    private CallCode getSelectedDevice() {
        if (deviceService != null) {
            final ButtonInfo button = deviceService.getButtonsIncludingController().get(selectedIndex);
            if (button != null)
                return button.getLid();
        }

        return null;
    }

    /**
     * Static and given the activity, so the lambda in onExportReady's catch block can show the
     * message on the UI thread.
     */
    private static void showExportError(Activity activity, Exception e) {
        int duration = Toast.LENGTH_SHORT;
        CharSequence text = "Error exporting health log: " + e.getMessage();
        Toast.makeText(activity, text, duration).show();
    }

    /**
     * Every ClearHealthLogData response that did not succeed has its id matched against each unit,
     * and the matching names are joined with ", ". For example, failures on units named A and B
     * produce "The following health logs failed to clear: A, B".
     */
    private void onClearAllResults(ArrayList<Response> responses, List<ButtonInfo> displayButtons) {
        String failures = null;
        boolean anyFail = false;

        for (Response r : responses) {
            if (r.getType() == DeviceCommand.ClearHealthLogData &&
                    r.getResult() != StatusCode.Success) {
                for (ButtonInfo bi : displayButtons) {
                    if (bi.getLid().matches(r.getId())) {
                        if (failures == null)
                            failures = bi.getName();
                        else
                            failures += ", " + bi.getName();
                    }
                }
                anyFail = true;
            }
        }

        // Ends the session from clearAllHealthLogs and empties the list, whatever the outcome.
        busyListener.onSessionEnd();
        setControlsEnabled(true);
        adapter.clearEntries();

        String str = (anyFail) ? "The following health logs failed to clear: " + failures :
                "All logs successfully cleared.";
        Toast.makeText(getContext(), str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Stores the GetVersion reply in the manager, reads the version back through getVehicleVersion
     * and repeats the threshold comparison. It runs on the bundle listener's thread without
     * posting to the UI, and if the version is still null binaryMode stays false.
     */
    private void onFirmwareVersionRead(CallCode callCode, ArrayList<Response> responses) {
        final Response firmwareRead = Response.findByType(DeviceCommand.GetVersion, responses);

        deviceService.applyVersion(firmwareRead);

        Version v = deviceService.getVehicleVersion(callCode);
        if (v != null) {
            Version checkVal = callCode.matches(CallCode.PEDESTRIAN_63) ?
                    SignModeTable.modeSpecJ : SignModeTable.modeSpecK;
            Version.Comparison cmp = checkVal.compareWith(v);

            Log.d(TAG, String.format(Locale.US, "Firmware: %s | CheckVal: %s | Result: %s",
                    v, checkVal, cmp.toString()));

            binaryMode = cmp == Version.Comparison.Same || cmp == Version.Comparison.Newer;
        }
    }

    /**
     * Bundle listener for clear-all. It posts to the UI thread and does nothing once the fragment
     * has no activity; the other listeners below follow the same pattern.
     */
    private void onClearAllRequested(List<ButtonInfo> displayButtons, ArrayList<Response> responses) {
        final Activity ctx = getActivity();
        if (ctx != null)
            ctx.runOnUiThread(() -> onClearAllResults(responses, displayButtons));
    }

    /**
     * Reduces the clear responses to one status through the manager before acting on it.
     */
    private void onClearResultsReceived(ArrayList<Response> responses) {
        StatusCode cs = deviceService.getClearHealthResult(responses);
        onClearLogResult(cs);
    }

    private void onClearLogResponse(ArrayList<Response> responses) {
        final Activity ctx = getActivity();
        if (ctx != null)
            ctx.runOnUiThread(() -> onClearResultsReceived(responses));
    }

    /**
     * Only logs the status. The end of a stream transfer is detected by onTransferEvent, not by
     * this reply.
     */
    private void onGetLogResponse(ArrayList<Response> responses) {
        StatusCode cs = deviceService.parseHealthLogResult(responses);
        Log.d(TAG, "GetHealthLog Response: " + cs.name());
    }

    /**
     * Marks the manager busy for the stream transfer; onTransferEvent clears the flag when the
     * transfer completes.
     */
    private void onHealthLogRead(ArrayList<Response> responses) {
        deviceService.setBusy(true);

        final Activity ctx = getActivity();
        if (ctx != null)
            ctx.runOnUiThread(() -> onGetLogResponse(responses));
    }

    /**
     * Ends the stream session and scrolls to the last entry received.
     */
    private void onTransferFinished() {
        busyListener.onSessionEnd();
        setControlsEnabled(true);
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    /**
     * Ignores every event except HealthLogTransferComplete. On that event it unregisters itself,
     * clears busy, lowers the connection priority and finishes on the UI thread.
     */
    private void onTransferEvent(Response r) {
        if (r.getType() == DeviceCommand.HealthLogTransferComplete) {
            deviceService.setAsyncResponseListener(null);
            deviceService.setBusy(false);

            if (deviceService instanceof GattClient)
                ((GattClient)deviceService).setConnectionPriority(false);

            final Activity ctx = getActivity();
            if (ctx != null)
                ctx.runOnUiThread(this::onTransferFinished);
        }
    }

    /**
     * Casts the host once here, so a host without DeviceCallback fails at attach time instead of
     * at the first busy call.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            busyListener = (DeviceCallback)getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement BusySpinnerActivationListener.");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clear-all is hidden when offline, when there is no manager, or when getButtons()
        // (without the controller) has at most one entry.
        boolean hide = offline || deviceService == null || deviceService.getButtons().size() <= 1;

        inflater.inflate(R.menu.menu_fragment_health_log, menu);
        super.onCreateOptionsMenu(menu, inflater);

        if (hide)
            menu.findItem(R.id.menuItem_clear_all_health_logs).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        // Creates the views, adapter and LogParser; openHealthLog and the spinner listener need
        // logParser to exist before they can clear it.
        View view = inflater.inflate(R.layout.fragment_health_log, container, false);
        deviceSpinner = view.findViewById(R.id.spinner_pbs);
        offlineText = view.findViewById(R.id.text_offline);
        readButton = view.findViewById(R.id.button_read);
        recyclerView = view.findViewById(R.id.recycler_health_log);

        adapter = new HealthLogAdapter(getContext(), this);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        logParser = new LogParser(getContext());

        readButton.setOnClickListener(this::onReadClicked);
        return view;
    }

    /**
     * Uses the stream path only when all three hold: text mode, a BLE connection and a selected
     * unit matching PEDESTRIAN_62. Every other case uses the file path; for example, a
     * PEDESTRIAN_63 unit over BLE in text mode goes to openHealthLog. It sets the adapter's UTC
     * display first.
     */
    private void startReadHealthLog(boolean startBusy) {
        if (deviceService == null)
            return;

        adapter.setUtcEnabled(binaryMode);

        if (!binaryMode && deviceService.getConnectionType() == DeviceManager.ConnectionType.BLE) {
            final CallCode lid = getSelectedDevice();
            final boolean isPbs = lid != null && lid.matches(CallCode.PEDESTRIAN_62);

            if (isPbs) {
                readHealthLogOverBle(startBusy);
            } else {
                openHealthLog(startBusy);
            }
        } else {
            openHealthLog(startBusy);
        }
    }

    /**
     * Both clear actions ask for confirmation before sending anything. Export and view start at
     * once, and every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        AlertDialog.Builder builder;

        if (menuItem.getItemId() == R.id.menuItem_clear_health_log) {
            builder = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.healthLog_clear_dialog_text)
                    .setTitle(R.string.menuText_clear_health_log)
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, (dialog, which) ->
                            onClearHealthLogConfirmed(dialog, which));

            builder.show();
        } else if (menuItem.getItemId() == R.id.menuItem_clear_all_health_logs) {
            builder = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.healthLog_clear_all_dialog_text)
                    .setTitle(R.string.menuText_clear_all_health_logs)
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, (dialog, which) ->
                            onClearAllConfirmed(dialog, which));

            builder.show();
        } else if (menuItem.getItemId() == R.id.menuItem_export_health_log) {
            exportHealthLog();
        } else if (menuItem.getItemId() == R.id.menuItem_view_external) {
            viewExternally();
        }

        return true;
    }

    private void onClearHealthLogConfirmed(DialogInterface di, int i) {
        clearHealthLog();
    }

    private void onClearAllConfirmed(DialogInterface dialog, int whichButton) {
        clearAllHealthLogs();
    }

    /**
     * Removes the raw payload callback so BLE payloads are not parsed while paused; onResume
     * installs it again.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (deviceService != null) {
            if (deviceService instanceof GattClient)
                ((GattClient)deviceService).setResponseCallback(null);
        }
    }

    /**
     * Handles the CloseFile reply and ends the file-read session.
     */
    private void onCloseLogResponse(ArrayList<Response> responses) {
        StatusCode sc = deviceService.getCloseFileResult(responses);
        onCloseLogResult(sc);
    }

    /**
     * Listener for the CloseFile bundle sent by reopenHealthLog.
     */
    private void onOpenLogResponse(ArrayList<Response> responses) {
        final Activity ctx = getActivity();
        if (ctx != null)
            ctx.runOnUiThread(() -> onCloseLogResponse(responses));
    }

    /**
     * Listener for the OpenFile bundle sent by openHealthLog.
     */
    private void onOpenLogRequestResult(ArrayList<Response> responses) {
        final Activity ctx = getActivity();
        if (ctx != null)
            ctx.runOnUiThread(() -> onOpenStatusReceived(responses));
    }

    private void onOpenStatusReceived(ArrayList<Response> responses) {
        StatusCode sc = deviceService.getOpenFileResult(responses);
        onOpenLogResult(sc);
    }

    /**
     * Only sets the flag; the read loop sees it after the next chunk reply.
     */
    private void setTransferCancelled() {
        transferCancelled = true;
    }

    /**
     * Wraps the read reply into a FileReadResponse that carries the status and data for
     * onReadResult.
     */
    private void onReadBatchResponse(ArrayList<Response> responses) {
        FileReadResponse frr = deviceService.wrapFileReadResponse(responses);
        onReadResult(frr);
    }

    private void onReadBatchReceived(ArrayList<Response> responses) {
        final Activity ctx = getActivity();
        if (ctx != null)
            ctx.runOnUiThread(() -> onReadBatchResponse(responses));
    }

    /**
     * Sends CloseFile for the selected unit, and its reply leads to onCloseLogResult. Every stop
     * of the file path comes here: EOF, read error, cancel and FileAlreadyOpen.
     */
    private void reopenHealthLog() {
        final CallCode lid = getSelectedDevice();
        // With no selected unit it ends the busy session and sends nothing.
        if (lid == null) {
            busyListener.onSessionEnd();
            return;
        }

        TransmissionBundle tx = new TransmissionBundle();
        tx.addTransmission(deviceService.requestCloseFile(lid));
        tx.setListener(rx -> onOpenLogResponse(rx));

        deviceService.enqueueBundle(tx);
    }

    /**
     * Ends the session whatever the close status is, and clears the busy flag that openHealthLog
     * set.
     */
    private void onCloseLogResult(@NonNull StatusCode code) {
        Log.d(TAG, "Close Health Log Result: " + code.name());

        busyListener.onSessionEnd();
        deviceService.setBusy(false);
        setControlsEnabled(true);
    }

    /**
     * File read path. It resets all read state, including the parser and binaryIndex, marks the
     * manager busy and sends OpenFile. The mode byte is 0x0A when binaryMode is set and 0x01
     * otherwise. The reply goes through onOpenLogRequestResult to onOpenLogResult.
     */
    private void openHealthLog(boolean startBusy) {
        if (offline)
            return;

        final CallCode lid = getSelectedDevice();
        if (lid == null)
            return;

        if (startBusy) {
            busyListener.onSessionStart();
            setControlsEnabled(false);
        }

        logText = "";
        pendingLine = "";
        adapter.clearEntries();
        entryCount = 0;
        logParser.clear2();
        binaryIndex = 0;

        deviceService.setBusy(true);

        Log.d(TAG, String.format(Locale.US, "Sending Open Health Log Command for %s mode to %s (%02X) unit.",
                binaryMode ? "BINARY" : "NORMAL",
                deviceService.getButtonFor(lid).getName(), lid.getValue()));

        TransmissionBundle txBundle = new TransmissionBundle();
        txBundle.addTransmission(deviceService.requestOpenFile(lid,
                (byte)(binaryMode ? 0x0A : 0x01), 0));
        txBundle.setListener(rx -> onOpenLogRequestResult(rx));

        deviceService.enqueueBundle(txBundle);
    }

    /**
     * On success it asks for the first chunk. In binary mode it also sets the progress text to
     * "0", clears transferCancelled and hands the host a runnable that sets it. FileAlreadyOpen
     * goes to reopenHealthLog, which ends the session; any other failure ends it here. Both
     * failures show a toast.
     */
    private void onOpenLogResult(@NonNull StatusCode code) {
        if (code == StatusCode.Success) {
            requestNextChunk();

            if (binaryMode) {
                busyListener.onText("0");
                busyListener.onStateChanged(false, false, true);
                transferCancelled = false;
                // The flag is cleared before the runnable is handed over, so a cancel left from an
                // earlier transfer does not stop this one.
                busyListener.runOnUi(() -> setTransferCancelled());
            }
        } else {
            if (code == StatusCode.FileAlreadyOpen)
                reopenHealthLog();
            else {
                busyListener.onSessionEnd();
                setControlsEnabled(true);
            }
            String msg = "Error reading health log (OpenFile Error: " + code.name() + ").";
            Log.d(TAG, msg);
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests one chunk per bundle. The reply reaches onReadResult, which calls back here while
     * the status is NoEOF, so reads go one chunk at a time in sequence.
     */
    private void requestNextChunk() {
        final CallCode lid = getSelectedDevice();
        if (lid == null) {
            busyListener.onSessionEnd();
            return;
        }

        TransmissionBundle txBundle = new TransmissionBundle();
        txBundle.addTransmission(deviceService.requestFileRead(lid, 1000));
        txBundle.setListener(rx -> onReadBatchReceived(rx));

        deviceService.enqueueBundle(txBundle);
    }

    /**
     * NoEOF parses the data and asks for the next chunk. EOF parses the last data and stops. Any
     * other status stops with an error toast. For example, NoEOF, NoEOF, EOF means three reads and
     * then reopenHealthLog closes the file.
     */
    private void onReadResult(FileReadResponse frr) {
        boolean nextChunk = false;
        String err = "";

        switch (frr.getStatus()) {
            case NoEOF: {
                nextChunk = true;

                try {
                    if (binaryMode) {
                        parseBinaryEntries(frr.getData());
                    } else {
                        String data = new String(frr.getData(), StandardCharsets.UTF_8);
                        logText += data;

                        Log.d(TAG, "Read " + data.length() + " characters of health log data.");
                        parseLogText(data);
                    }
                } catch (Exception e) {
                    // A parse failure stops further reads; the file is still closed below through
                    // reopenHealthLog.
                    nextChunk = false;

                    err = "Error reading health log (FileRead Error: " +
                            e.getMessage() + ").";

                    Log.d(TAG, err);
                    e.printStackTrace();
                }

                break;
            }

            // nextChunk stays false, so after this last batch the file is closed.
            case EOF: {
                try {
                    if (binaryMode) {
                        parseBinaryEntries(frr.getData());
                    } else {
                        String data = new String(frr.getData(), StandardCharsets.UTF_8);
                        logText += data;

                        Log.d(TAG, "Read " + data.length() + " characters of health log data.");
                        parseLogText(data);

                        Log.d(TAG, "Health log EOF reached.");
                    }
                } catch (Exception e) {
                    err = "Error reading health log (FileRead Error: " + e.getMessage() + ").";
                    Log.d(TAG, err);
                }

                break;
            }

            default:
                err = "Error reading health log (FileRead Error: " +
                        frr.getStatus().name() + ").";
                Log.d(TAG, err);

                nextChunk = false;
                break;
        }

        if (err.length() > 0) {
            Toast.makeText(getContext(), err, Toast.LENGTH_LONG).show();
        }

        // Checked after the chunk is parsed, so the entries already received stay in the list.
        if (transferCancelled) {
            err = "Health log transfer cancelled.";
            Log.d(TAG, err);
            Toast.makeText(getContext(), err, Toast.LENGTH_LONG).show();
            nextChunk = false;
        }

        if (nextChunk) {
            requestNextChunk();
        } else {
            reopenHealthLog();
        }
    }

    /**
     * Adds only complete lines and keeps the rest in pendingLine. For example, pendingLine "12,ab"
     * plus batch "c\n34,d" gives "12,abc\n34,d"; the last newline is at 6, pendingLine becomes
     * "34,d" and "12,abc" is parsed. Lines that HealthLogEntry.parse returns null for are dropped.
     */
    private void parseLogText(String batch) {
        batch = pendingLine + batch;
        int lastIdx = batch.lastIndexOf('\n');

        if (lastIdx == -1) {
            // no complete line yet, keep it for the next batch
            pendingLine = batch;
            return;
        } else if (lastIdx == batch.length() - 1)
            pendingLine = "";
        else
            pendingLine = batch.substring(lastIdx + 1);

        batch = batch.substring(0, lastIdx);

        boolean anyAdded = false;
        // The pattern splits between lines ended by either \n or \r\n.
        String[] lines = batch.split("\\r?\\n");
        for (String line : lines) {
            HealthLogEntry hle = HealthLogEntry.parse(line);
            if (hle != null) {
                adapter.addEntry(hle);
                anyAdded = true;
            }
        }

        if (anyAdded)
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    /**
     * feed returns a count that serves as the end index into getEntries(), and the entries from
     * binaryIndex up to it are added. For example, binaryIndex 40 and a returned 55 add entries 40
     * to 54 and leave binaryIndex at 55. The count is also sent to the host as progress text.
     */
    private void parseBinaryEntries(byte[] batch) {
        int i = logParser.feed(batch);
        busyListener.onText(i + "");

        for (int j = binaryIndex; j < i; j++)
            adapter.addEntry(logParser.getEntries().get(j));

        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        binaryIndex = i;
    }

    /**
     * Stream-path state: entryBuilder holds the line being built across payloads, and entryCount
     * counts entries since the last scroll.
     */
    private StringBuilder entryBuilder;
    private int entryCount;

    /**
     * Handles raw stream payloads from the GattClient callback. Each '\n' ends a line, which is
     * parsed into an entry and posted to the UI; every other byte is decoded on its own with the
     * default charset. A line split across two payloads is finished in entryBuilder.
     */
    private void parseRawBytes(byte[] bytes) {
        try {
            logText += new String(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (byte val : bytes) {
            if (val == '\n') {
                HealthLogEntry hle;
                Log.d(TAG, "Creating hle");
                hle = HealthLogEntry.parse(entryBuilder.toString());

                entryBuilder = new StringBuilder();
                if (hle != null) {
                    final HealthLogEntry entry = hle;
                    entryCount++;

                    final Activity ctx = getActivity();
                    if (ctx != null)
                        ctx.runOnUiThread(() -> addEntryToView(entry));
                }
            } else {
                entryBuilder.append(new String(new byte[]{val}));
            }
        }
    }

    /**
     * Runs on the UI thread. It scrolls only once ten or more entries have been counted, then
     * resets the count, so a long stream scrolls once per ten entries.
     */
    private void addEntryToView(HealthLogEntry entry) {
        adapter.addEntry(entry);

        if (entryCount >= 10) {
            entryCount = 0;
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    private void onReadClicked(View view) {
        startReadHealthLog(true);
    }

    /**
     * Package-private so the host can switch modes; it also enables or disables the read button
     * and spinner.
     */
    void setOfflineMode(boolean offline) {
        this.offline = offline;
        setControlsEnabled(!offline);
    }

    private void setControlsEnabled(boolean enabled) {
        readButton.setEnabled(enabled);
        deviceSpinner.setEnabled(enabled);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // All four menu items are enabled exactly when the fragment is not offline.
        boolean enabled = !offline;

        if (offline)
            menu.findItem(R.id.menuItem_clear_health_log).setEnabled(false);
        else
            menu.findItem(R.id.menuItem_clear_health_log).setEnabled(true);

        menu.findItem(R.id.menuItem_clear_all_health_logs).setEnabled(enabled);
        menu.findItem(R.id.menuItem_export_health_log).setEnabled(enabled);
        menu.findItem(R.id.menuItem_view_external).setEnabled(enabled);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume called");

        // Starts offline and leaves offline mode only when the arguments hold a binder under
        // "BUNDLED_SERVICE" whose service returns a non-null device manager.
        setOfflineMode(true);

        Bundle ext = getArguments();
        if (ext != null) {
            BluetoothLeService.LocalBinder binder =
                    (BluetoothLeService.LocalBinder)ext.getBinder("BUNDLED_SERVICE");

            if (binder != null) {
                deviceService = binder.getService().getDeviceManager();
                if (deviceService != null) {
                    setOfflineMode(false);

                    if (deviceService instanceof GattClient)
                        ((GattClient)deviceService).setResponseCallback(new PayloadTask() {
                            @Override
                            public void run() {
                                final byte[] data = getPayload();
                                parseRawBytes(data);
                            }
                        });
                }
            }
        }

        // The spinner is updated first because checkFirmwareVersion reads the unit through the
        // selectedIndex that updateDeviceSpinner sets.
        updateDeviceSpinner();
        checkFirmwareVersion();
    }

    /**
     * Offline hides the spinner and sets the index to -1. Bike-detect hides both views and uses
     * index 0. Otherwise a Wifi connection selects the last entry (four entries give index 3), and
     * other connections use the manager's selected index.
     */
    private void updateDeviceSpinner() {
        offlineText.setText(R.string.offline);

        if (offline) {
            deviceSpinner.setVisibility(View.INVISIBLE);
            offlineText.setVisibility(View.VISIBLE);
            selectedIndex = -1;
        } else if (deviceService.isBikeDetect()) {
            deviceSpinner.setVisibility(View.GONE);
            offlineText.setVisibility(View.GONE);
            selectedIndex = 0;
        } else {
            final List<ButtonInfo> displayButtons = deviceService.getButtonsIncludingController();
            offlineText.setVisibility(View.GONE);

            selectedIndex = (deviceService.getConnectionType() == DeviceManager.ConnectionType.Wifi) ?
                    displayButtons.size() - 1 :
                    deviceService.getSelectedButtonIndex();

            Context ctx = getContext();
            if (ctx != null) {
                ArrayAdapter<ButtonInfo> adapter = new ArrayAdapter<ButtonInfo>(ctx,
                        android.R.layout.simple_spinner_dropdown_item, displayButtons) {
                    // Centers the built-in text1 view, used for both the closed spinner and the
                    // drop-down rows.
                    View centerText(View v) {
                        TextView text = v.findViewById(android.R.id.text1);
                        text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        text.setGravity(Gravity.CENTER);
                        return v;
                    }

                    @Override
                    public View getDropDownView(int position, View convertView,
                                                @NonNull ViewGroup parent) {
                        View view = super.getDropDownView(position, convertView, parent);
                        return centerText(view);
                    }

                    @NonNull
                    @Override
                    public View getView(int pos, View convertView, @NonNull ViewGroup parent) {
                        View view = super.getView(pos, convertView, parent);
                        return centerText(view);
                    }
                };

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                deviceSpinner.setAdapter(adapter);
                deviceSpinner.setSelection(selectedIndex);
                deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view,
                                               int i, long l) {
                        // A new unit clears the list and the binary parser state and rechecks the
                        // firmware, since the threshold depends on the unit.
                        selectedIndex = deviceSpinner.getSelectedItemPosition();

                        HealthLogFragment.this.adapter.clearEntries();
                        logParser.clear2();
                        binaryIndex = 0;

                        checkFirmwareVersion();

                        logText = "";
                        pendingLine = "";
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                deviceSpinner.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    /**
     * Same as export but with ACTION_VIEW, so onExportReady puts the file URI in the intent's data
     * instead of attaching it.
     */
    private void viewExternally() {
        busyListener.onSessionStart();
        final HealthLogExporter exporter = new HealthLogExporter(
                getContext(), deviceService, this, Intent.ACTION_VIEW);
        exporter.startExport(getSelectedDevice());
    }

    /**
     * Ends the export session and writes header, CRLF and log text to a file in the external cache
     * dir. The file goes to a chooser as a FileProvider URI with read permission. The name is
     * "<device>_healthlog_<timestamp>.txt", and for PEDESTRIAN_63 units with a serial number the
     * serial is inserted after the device name. Any exception is shown as a toast on the UI
     * thread.
     */
    @Override
    public void onExportReady(String action, String header) {
        busyListener.onSessionEnd();
        final ButtonInfo button = deviceService.getButtonFor(getSelectedDevice());
        String deviceName = "";
        SerialNumber serialNumber = null;
        if (button != null) {
            deviceName = button.getName();
            serialNumber = button.getSerialNumber();
        }

        // hh is a 12-hour clock, so the AM/PM marker "a" keeps morning and evening names apart.
        String format = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss_a", Locale.US).format(new Date());
        String fileName = String.format(Locale.US,"%s_healthlog_%s.txt", deviceName, format);

        if (getSelectedDevice().matches(CallCode.PEDESTRIAN_63) && serialNumber != null) {
            fileName = String.format(Locale.US,
                    "%s_%s_healthlog_%s.txt", deviceName, button.getSerialNumber().getValue(), format);
        }

        try {
            if (binaryMode) {
                String content;
                // An empty parser means either no entries or no binary read before the export, so
                // placeholder text is written instead.
                if (logParser.size2() == 0) {
                    content = "No health log entries exist or health log not read before export.";
                } else {
                    Formatter formatter = new Formatter();
                    formatter.format("Total health log entries: %d\r\n\r\n", logParser.size2());
                    for (HealthLogEntry entry : logParser.getEntries()) {
                        // Each line holds the flags left-justified in three columns, the formatted
                        // time, the code zero-padded in braces (code 7 prints as {0007}) and the
                        // message, ended by CRLF.
                        formatter.format("%-3d ", entry.getFlags());
                        formatter.format("%s ", entry.format2(binaryMode));
                        formatter.format("{%04d} ", entry.getCode());
                        formatter.format(" %s\r\n", entry.getMessage());
                    }
                    content = formatter.toString();
                }
                // Replaces logText, so the text gathered during the read is not written in binary
                // mode.
                logText = content;
            }

            final Context ctx = getContext();
            if (ctx != null) {
                ByteUtils.prepareCacheDir(ctx);
                final File file = new File(ctx.getExternalCacheDir(), fileName);

                String text = header + "\r\n" + logText;
                try (FileOutputStream fos = new FileOutputStream(file);
                     OutputStreamWriter out = new OutputStreamWriter(fos)) {
                    out.write(text);
                }

                Intent exportIntent = new Intent(action);

                // The package name resolved from the calling uid receives the read grant on the
                // file URI.
                int uid = Binder.getCallingUid();
                String pkgName = ctx.getApplicationContext().getPackageManager().getNameForUid(uid);
                exportIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // The authority must match a FileProvider declared for the app; getUriForFile
                // throws otherwise, and the catch below reports it.
                Uri fileUri = FileProvider.getUriForFile(ctx,
                        "com.weldelio.eng.polarafieldservice",
                        file);

                ctx.getApplicationContext().grantUriPermission(pkgName,
                        fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Log.d(TAG, "Action: " + action);

                // VIEW sets the URI as data with a text/plain type; SEND sets the type and passes
                // the URI as EXTRA_STREAM, with the file name as the subject.
                if (action.equals(Intent.ACTION_VIEW)) {
                    exportIntent.setDataAndType(fileUri, "text/plain");
                } else {
                    exportIntent.setType("text/plain");
                    exportIntent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
                    exportIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                }

                exportIntent = Intent.createChooser(exportIntent,
                        String.format(Locale.US,"Health Log Export: %s", deviceName));
                startActivity(exportIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            final Activity ctx = getActivity();
            if (ctx != null)
                ctx.runOnUiThread(() -> showExportError(ctx, e));
        }
    }

    /**
     * Stores the binder under "BUNDLED_SERVICE", the key onResume reads to find the device
     * manager.
     */
    public static HealthLogFragment newInstance(BluetoothLeService.LocalBinder binder) {
        final HealthLogFragment fragment = new HealthLogFragment();
        final Bundle args = new Bundle();

        args.putBinder("BUNDLED_SERVICE", binder);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Progress from the exporter is not shown.
     */
    @Override
    public void onProgress(int percentDone) {

    }

}
