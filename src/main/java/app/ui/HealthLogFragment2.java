/*
 * Reads a device's health log over a queued Bluetooth command channel, shows the parsed entries in
 * a list, and offers clear, export and external-view actions in the options menu. A read sends an
 * open-file command. On success it requests file-read chunks one at a time until the device
 * reports EOF, a chunk fails or the user cancels, then sends a close-file command that ends the
 * busy state. Each device response arrives through a transmission listener and is posted to the UI
 * thread. A handler there inspects the status and queues the next command, so the transfer is a
 * chain of callbacks rather than a loop. The idle and transferActive flags gate the controls: idle
 * holds until onResume finds a device manager, and transferActive holds from the first command
 * until the transfer ends.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.ble.Response;
import app.ble.StatusCode;
import app.ble.TransmissionBundle;
import app.ble.DeviceManager;
import app.model.CallCode;
import app.model.ByteUtils;

import app.firmware.DeviceCallback;
import app.firmware.ButtonInfo;
import app.firmware.FileReadResponse;
import app.firmware.HealthLogEntry;
import app.firmware.HealthLogExporter;
import app.firmware.LogParser;
import app.firmware.ProgressListener2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

public class HealthLogFragment2 extends BaseFragment implements ProgressListener2, HealthLogExporter.ExportListener {

    private static final String TAG = HealthLogFragment2.class.getSimpleName();


    private Button readButton;
    private TextView offlineText;
    private RecyclerView recyclerView;
    private HealthLogAdapter logAdapter;
    /**
     * Accumulates entries across chunks; export also writes from it, so it keeps the last read's
     * entries until the next read or clear resets it.
     */
    private LogParser logParser;
    /**
     * Kept from onCreateOptionsMenu so setControlsEnabled can toggle items; null until the menu is
     * created, which setControlsEnabled checks.
     */
    private Menu menu;

    /**
     * Null until onResume gets it from the bound service; the read and clear requests check idle
     * first, which is false only once this is non-null.
     */
    private DeviceManager device;
    /**
     * Host activity cast in onAttach; drives the busy spinner, its progress text and its cancel
     * action.
     */
    private DeviceCallback busyListener;
    /**
     * Count of parser entries already handed to the adapter; appendEntries adds only entries from
     * this index up to the parser's new size.
     */
    private int entriesRead;
    /**
     * Starts true so read and clear requests return early until onResume finds a device manager.
     */
    private boolean idle = true;
    private boolean cancelled = false;
    /**
     * True while a read or clear is waiting for its final response; the controls then stay
     * disabled across resume.
     */
    private boolean transferActive = false;
    /**
     * Turns the raw responses into a status through the device manager; runs on the UI thread via
     * postOpenAck.
     */
    private void handleOpenAck(ArrayList<Response> response) {
        StatusCode result = device.getOpenFileResult(response);
        handleOpenResult(result);
    }

    /**
     * Hops to the UI thread because the handler touches views and toasts; if getActivity returns
     * null the fragment is detached and the response is dropped.
     */
    private void postOpenAck(ArrayList<Response> response) {
        final Activity parent = getActivity();
        if (parent != null) {
            parent.runOnUiThread(()->{
                handleOpenAck(response);
            });
        }
    }

    /**
     * Only sets a flag; the chunk request in flight still completes, and the chain stops when that
     * chunk is handled, which then closes the file.
     */
    private void markCancelled() {
        cancelled = true;
    }

    private void handleReadAck(ArrayList<Response> response) {
        FileReadResponse result = device.wrapFileReadResponse(response);
        handleReadChunkResult(result);
    }

    private void postReadAck(ArrayList<Response> response) {

        final Activity parent = getActivity();

        if (parent != null) {
            parent.runOnUiThread(()->{
                handleReadAck(response);
            });
        }
    }

    /**
     * Stores the service binder in the arguments so onResume can fetch the device manager each
     * time the fragment resumes.
     */
    public static HealthLogFragment2 newInstance(BluetoothLeService.LocalBinder binder) {

        HealthLogFragment2 fragment = new HealthLogFragment2();

        Bundle args = new Bundle();

        // The service binder is passed as a raw binder, not as a parcelable.
        args.putBinder("BUNDLED_SERVICE", binder);
        fragment.setArguments(args);

        return fragment;
    }

    // Sends the close-file command for the health log.
    private void reopenHealthLog() {

        // The close runs after every read outcome and when the open finds the file already open;
        // its acknowledgement is what ends the transfer.
        TransmissionBundle transmissionBundle = new TransmissionBundle().addTransmission(device.requestCloseFile(CallCode.PEDESTRIAN_62)).setListener(
        (response) -> {
            // The response is handled on the UI thread.
            postCloseAck(response);

        });
        device.enqueueBundle(transmissionBundle);

    }

    private void handleCloseAck(ArrayList<Response> response) {
        StatusCode result = device.getCloseFileResult(response);
        handleCloseResult(result);
    }

    private void postCloseAck(ArrayList<Response> response) {
        final Activity parent = getActivity();
        if (parent != null) {
            parent.runOnUiThread(() -> {
                handleCloseAck(response);
            });
        }
    }

    /**
     * Ends the transfer whatever the close status is: the status is only logged. After a
     * FileAlreadyOpen open, this leaves the log closed but unread, so the user has to press read
     * again.
     */
    private void handleCloseResult(StatusCode result) {
        Log.d(TAG, "Close Health Log Result: " + result.name());
        busyListener.hideBusy();
        device.setBusy(false);
        transferActive = false;
        setControlsEnabled(true);
    }


    private void openHealthLog() {

        // Returns before any state change when no device manager was found.
        if (idle) return;

        busyListener.showBusy();
        transferActive = true;
        setControlsEnabled(false);
        // Resets the list, the parser and the counter together; if entriesRead kept its old value,
        // appendEntries would skip the first entries of the new read.
        logAdapter.clearEntries();
        logParser.clear2();
        entriesRead = 0;
        // Cleared again in handleCloseResult.
        device.setBusy(true);

        Log.d(TAG, "Sending Open Health Log Command iNX unit.");

        TransmissionBundle transmissionBundle = new TransmissionBundle().addTransmission(device.requestOpenFile(CallCode.PEDESTRIAN_62, (byte) 10, 0))
                .setListener((response) -> {
                    // The listener only posts to the UI thread; all decisions are made in
                    // handleOpenResult.
                    postOpenAck(response);
                });

        device.enqueueBundle(transmissionBundle);

        // Data is sent asynchronously. Wait for the response then
        // request data chunks until EOF.
    }

    private void handleOpenResult(StatusCode result) {

        // On success the first chunk request is queued and the cancel action is installed, so
        // cancel only takes effect once the file is open.
        if (result == StatusCode.Success) {
            requestReadChunk();

            busyListener.setProgressText("0"); // 0 entries loaded, first event indication
            busyListener.configureSpinner(false, false, true);

            // Reset here so a cancel left over from an earlier transfer does not stop this one.
            cancelled = false;
            busyListener.setCancelListener(()->{
               markCancelled();
            });
        } else {
            // FileAlreadyOpen keeps the busy state and closes the file, while any other error ends
            // the transfer at once; both still show the toast below.
            if (result == StatusCode.FileAlreadyOpen) {
                // Close the file that is still open.
                reopenHealthLog();
            } else {
                busyListener.hideBusy();
                transferActive = false;
                setControlsEnabled(true);
            }

            String message = "Error reading health log (OpenFile Error: " + result.name() + ").";

            Log.d(TAG, message);

            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    private void requestReadChunk() {

        // The response comes back through postReadAck into handleReadChunkResult, which decides
        // whether to queue another chunk.
        TransmissionBundle transmissionBundle = new TransmissionBundle().addTransmission(device.requestFileRead(CallCode.PEDESTRIAN_62,1000))
                .setListener((response) -> {
                    postReadAck(response);
                });

        device.enqueueBundle(transmissionBundle);
    }

    /**
     * NoEOF appends and asks for more, EOF appends and stops, and any other status only reports. A
     * parse exception also stops the chain. Example: NoEOF with cancelled set appends the chunk,
     * then continueReading becomes false and the file is closed.
     */
    private void handleReadChunkResult(FileReadResponse response) {

        boolean continueReading = false;

        switch (response.getStatus()) {
            case NoEOF:
                try {
                    appendEntries(response.getData());
                    continueReading = true;
                } catch (Exception e) {
                    String message = "Error reading health log (FileRead Error: " + e.getMessage() + ").";
                    Log.d(TAG, message);
                    e.printStackTrace();
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                }

                break;
            case EOF:
                try {
                    appendEntries(response.getData());
                    continueReading = false;
                } catch (Exception e) {
                    String message = "Error reading health log (FileRead Error: " + e.getMessage() + ").";
                    Log.d(TAG, message);
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                }

                break;
            default:
                String message = "Error reading health log (FileRead Error: " + response.getStatus().name() + ").";
                Log.d(TAG, message);
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }

        if (cancelled) {
            continueReading = false;
            Log.d(TAG, "Health log transfer cancelled.");
            Toast.makeText(getContext(), "Health log transfer cancelled.", Toast.LENGTH_LONG).show();
        }

        // Every path through this method either queues another chunk or closes the file, so the
        // transfer always continues toward handleCloseResult.
        if (continueReading) {
            requestReadChunk();
        } else {
            reopenHealthLog();

        }
    }

    private void appendEntries(byte[] data) {

        // The returned value is used as the parser's total entry count, not the number just
        // parsed. With entriesRead 40 and feed returning 55, entries 40 to 54 are added and
        // entriesRead becomes 55.
        int size = logParser.feed(data);

        // Progress shows the running total of parsed entries.
        busyListener.setProgressText(size + "");

        // Only the entries parsed since the last chunk are added to the adapter.
        for (int i = entriesRead; i < size; ++i) {
            logAdapter.addEntry(logParser.getEntries().get(i));
        }

        // Keeps the newest entry visible as chunks arrive.
        recyclerView.scrollToPosition(logAdapter.getItemCount() - 1);

        entriesRead = size;
    }

    private void startReading() {

        // Only starts when a device manager has been found; openHealthLog still applies its own
        // idle check.
        if (device != null) {
            logAdapter.setUtcEnabled(true);
            openHealthLog();
        }
    }

    /**
     * Toggles the read button and three menu items; each menu lookup is null-checked because the
     * menu may not exist yet or may lack an item.
     */
    private void setControlsEnabled(boolean enabled) {
        readButton.setEnabled(enabled);
        if (menu != null) {
            MenuItem clearHealthLogItem = menu.findItem(R.id.menuItem_clear_health_log);
            if (clearHealthLogItem != null) {
                clearHealthLogItem.setEnabled(enabled);
            }
            MenuItem exportHealthLogItem = menu.findItem(R.id.menuItem_export_health_log);
            if (exportHealthLogItem != null) {
                exportHealthLogItem.setEnabled(enabled);
            }
            MenuItem viewExternalItem = menu.findItem(R.id.menuItem_view_external);
            if (viewExternalItem != null) {
                viewExternalItem.setEnabled(enabled);
            }
        }
    }

    private void setIdle(boolean idle) {
        this.idle = idle;
        // Controls are enabled only when a device is available and no transfer is active. For
        // example, setIdle(false) with transferActive true leaves every control disabled.
        setControlsEnabled(!idle && !transferActive);
    }

    @Override
    public void onProgress(int progress) {
        // Not implemented.
    }

    /**
     * Called by HealthLogExporter with the intent action chosen in exportLog or viewExternal and a
     * header string. It writes that header plus the locally read entries to a text file in the
     * external cache directory, then starts a chooser for it.
     */
    @Override
    public void onExportReady(String action, String data) {
        busyListener.hideBusy();

        ButtonInfo buttonInfo = device.getSelectedButton();
        String sensorName = (buttonInfo != null ? buttonInfo.getName() :"");
        // Joins the selected sensor name, or an empty string when none is selected, with a
        // timestamp that uses a 12-hour clock plus an AM/PM marker.
        String fileName = String.format(Locale.US, "%s_healthlog_%s.txt", sensorName, new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss_a", Locale.US).format(new Date()));

        try {
            String formattedLog = "";

            // The entries come from logParser, not from the exporter, so if no read has completed
            // only this placeholder line follows the header.
            if (logParser.size2() == 0) {
                formattedLog = "No health log entries exist or health log not read before export.";
            } else {
                Formatter format = new Formatter();
                format.format("Total health log entries: %d\r\n\r\n", logParser.size2());

                for (HealthLogEntry entry : logParser.getEntries()) {
                    // Each line holds the flags left-aligned in three columns, the formatted time,
                    // the code zero-padded to four digits in braces, then the message. Flags 5 and
                    // code 42 give "5   <time> {0042}  message".
                    format.format("%-3d ", entry.getFlags());
                    format.format("%s ", entry.format2(true));
                    format.format("{%04d} ", entry.getCode());
                    format.format(" %s\r\n", entry.getMessage());
                }

                formattedLog = format.toString();
            }

            ByteUtils.prepareCacheDir(this.getContext());
            File file = new File(requireContext().getExternalCacheDir(), fileName);

            try (FileOutputStream stream = new FileOutputStream(file);
                 OutputStreamWriter writer = new OutputStreamWriter(stream)) {
                writer.write(data + "\r\n" + formattedLog);
            }

            Intent intent = new Intent(action);
            // The read grant lets the receiving app open the content URI that FileProvider creates
            // below.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // If the fragment is detached by now, the file is written but no chooser is started.
            if (getContext() != null) {
                Uri uri = FileProvider.getUriForFile(getContext(), "com.weldelio.eng.polarafieldservice", file);

                if (action.equals(Intent.ACTION_VIEW)) {
                    intent.setDataAndType(uri, "text/plain");
                } else {
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                }
                startActivity(Intent.createChooser(intent, String.format(Locale.US, "Health Log Export: %s", sensorName)));
            }
        } catch (Exception e) {
            e.printStackTrace();

            final Activity activity = getActivity();

            if (activity != null) {
                activity.runOnUiThread(() -> {
                    showExportError(activity, e);
                });
            }
        }
    }

    private static void showExportError(Activity activity, Exception e) {
        Toast.makeText(activity, "Error exporting health log. " + e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    private void handleClearAck(ArrayList<Response> response) {
        StatusCode result = device.getClearHealthResult(response);
        handleClearResult(result);
    }

    private void postClearAck(ArrayList<Response> response) {
        final Activity parent = getActivity();
        if (parent != null) {
            parent.runOnUiThread(() -> {
                handleClearAck(response);
            } );
        }
    }

    /**
     * On success the list and parser are reset and a new read starts at once, so transferActive
     * stays set and the controls stay disabled through openHealthLog. On failure the transfer ends
     * here.
     */
    private void handleClearResult(StatusCode result) {
        //update ui
        if (result == StatusCode.Success) {
            logAdapter.clearEntries();
            logParser.clear2();
            entriesRead = 0;
            startReading();
        } else {
            busyListener.hideBusy();
            transferActive = false;
            setControlsEnabled(true);
            Toast.makeText(getContext(),
                    "Unable to clear health log (" + result.name() + ").",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void requestClear() {

        // Same idle guard as openHealthLog: nothing is sent without a device manager.
        if (idle) return;

        busyListener.showBusy();
        transferActive = true;
        setControlsEnabled(false);

        TransmissionBundle transmissionBundle = new TransmissionBundle().addTransmission(device.requestClearHealthLog(CallCode.PEDESTRIAN_62))
                .setListener((response) -> {
                    postClearAck(response);
                });

        device.enqueueBundle(transmissionBundle);

    }

    /**
     * Shows the spinner and hands the work to HealthLogExporter; onExportReady hides the spinner.
     * Unlike read and clear, this sets neither transferActive nor the controls.
     */
    private void exportLog() {
        busyListener.showBusy();
        HealthLogExporter exporter = new HealthLogExporter(getContext(), device, this, Intent.ACTION_SEND);
        exporter.startExport(CallCode.PEDESTRIAN_62);
    }

    private void viewExternal() {
        busyListener.showBusy();
        HealthLogExporter exporter = new HealthLogExporter(getContext(), device, this, Intent.ACTION_VIEW);
        exporter.startExport(CallCode.PEDESTRIAN_62);
    }

    @Override
    public String getSubtitle() {
        return "";
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If the host activity does not implement DeviceCallback, attaching fails with a
        // ClassCastException.
        try {
            busyListener = (DeviceCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement " + "BusySpinnerActivationListener.");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_fragment_health_log, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is kept for setControlsEnabled, and the clear-all item is hidden because this
        // fragment has no handler for it.
        this.menu = menu;

        menu.findItem(R.id.menuItem_clear_all_health_logs).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every new view gets a new adapter and parser, so a recreated view starts with an empty
        // list.
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.fragment_mx_health_log_fragment, container, false);
        v.findViewById(R.id.spinner_pbs).setVisibility(View.INVISIBLE);
        readButton = (Button) v.findViewById(R.id.button_read);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_health_log);
        offlineText = (TextView) v.findViewById(R.id.text_offline);

        logAdapter = new HealthLogAdapter(getContext(), this);
        recyclerView.setAdapter(logAdapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        logParser = new LogParser(getContext());
        // Export and the list both read entries from this parser.
        logParser.setLegacyEpoch(true);
        readButton.setOnClickListener((view) -> {onReadClick(view);});

        return v;
    }

    private void onReadClick(View view) {
        startReading();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuItem_clear_health_log) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.healthLog_clear_dialog_text)
                    .setTitle(R.string.menuText_clear_health_log)
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, (dialog, id) -> {
                       onClearConfirmed(dialog, id);
                    })
                    .show();
        } else if (item.getItemId() == R.id.menuItem_export_health_log) {
            exportLog();
        } else if (item.getItemId() == R.id.menuItem_view_external) {
            viewExternal();
        }

        return true;
    }

    private void onClearConfirmed(DialogInterface dialog, int id) {
        requestClear();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG,"onPause();");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Depends only on idle, not on transferActive, unlike setIdle.
        boolean enableMenu = idle ? false : true;

        menu.findItem(R.id.menuItem_clear_health_log).setEnabled(enableMenu);
        menu.findItem(R.id.menuItem_clear_all_health_logs).setEnabled(enableMenu);
        menu.findItem(R.id.menuItem_export_health_log).setEnabled(enableMenu);
        menu.findItem(R.id.menuItem_view_external).setEnabled(enableMenu);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // The binder is checked again on every resume, so device may be replaced or stay null from
        // one resume to the next.
        super.onResume();
        Log.d(TAG,"onResume();");

        // Stay idle unless a device manager is available from the bound service.
        setIdle(true);

        Bundle arg = getArguments();
        if (arg != null) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) arg.getBinder("BUNDLED_SERVICE");

            if (binder != null) {
                device = binder.getService().getDeviceManager();
                if (device != null) {
                    setIdle(false);
                }
            }
        }

        // The offline text is set first and replaced only when a device exists and reports a
        // display name.
        offlineText.setText(R.string.offline);

        if (!idle) {
            String buttonDisplayName = device.getButtonDisplayName();
            if (buttonDisplayName != null) {
                offlineText.setText(buttonDisplayName);
            }
        }
    }
}
