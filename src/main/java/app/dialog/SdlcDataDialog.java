/*
 * Shows a periodically refreshed list of status data read from a Bluetooth device and reports
 * through a fragment result how the user closed it. newInstance passes the service binder in the
 * arguments, and onCreateDialog takes the DeviceManager from it and connects a StatusReport to a
 * DetailListAdapter. Each refresh hands the DeviceManager to the StatusReport, whose completion
 * callback redraws the list and posts the next refresh on the main-thread handler. This forms a
 * loop that onResume starts and onDismiss stops.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.ble.DeviceManager;

import app.firmware.StatusReport;

public class SdlcDataDialog extends DialogFragment {

    private final static String TAG = SdlcDataDialog.class.getSimpleName();

    private StatusReport sdlcManager;
    private DeviceManager sdlcData;

    RecyclerView recyclerView;
    /**
     * Set by sendResult so that onDismiss does not publish a second, cancel result after a button
     * has already sent one.
     */
    private boolean resultSent;

    /**
     * Main-looper handler holding the pending refresh. It is cleared in onDismiss so no refresh
     * runs after the dialog closes.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private DetailListAdapter adapter;

    /**
     * Completion callback passed to StatusReport.refresh. It is moved onto the UI thread before
     * touching the adapter, and it is dropped when the fragment has no activity.
     */
    private void onDataChanged() {
        Log.d(TAG, "SDLC Data Updated!");
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(this::scheduleRefresh);
        }
    }

    private void onCancelled(DialogInterface dialog) {
        sendResult(0);
    }

    private void onDismissed(DialogInterface dialog) {
        sendResult(0);
    }

    private void onCloseClicked(DialogInterface dialog, int which) {
        sendResult(-1);
    }

    private void onExportClicked(DialogInterface dialog, int which) {
        sendResult(1);
    }

    public static SdlcDataDialog newInstance(BluetoothLeService.LocalBinder binder) {

        SdlcDataDialog frag = new SdlcDataDialog();
        Bundle args = new Bundle();
        args.putBinder("BUNDLED_SERVICE", binder);
        frag.setArguments(args);

        return frag;
    }

    private void scheduleRefresh() {
        adapter.refresh();
        // One refresh pending at most, so a chain that a later onResume started joins this one.
        handler.removeCallbacksAndMessages(null);
        // Polls every second once the report is ready and every three seconds before that.
        handler.postDelayed(this::refresh, sdlcManager.isReady() ? 1000 : 3000);
    }

    /**
     * Result codes are 0 for cancelled, -1 for Close and 1 for Export. Only Export adds the text
     * from sdlcManager.buildReport(), which relies on onCreateDialog having created sdlcManager.
     */
    public void sendResult(int selected) {
        resultSent = true;
        FragmentManager fm = getParentFragmentManager();
        Bundle result = new Bundle();
        result.putInt("com.weldelio.eng.fieldserviceforinavigator.sdlcData.value", selected);
        if (selected == 1) {
            result.putString("com.weldelio.eng.fieldserviceforinavigator.sdlcData.summaryValue", sdlcManager.buildReport());
        }
        fm.setFragmentResult("com.weldelio.eng.fieldserviceforinavigator.sdlcData",
                result);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        refresh();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();

        @SuppressLint("InflateParams")
        View titleView = View.inflate(getContext(), R.layout.dialog_sdlc_data, null);
        recyclerView = titleView.findViewById(R.id.recycler_sdlc_data);

        Bundle args = getArguments();
        if (args != null) {
            // Without a binder, sdlcData stays null and the first refresh from onResume dismisses
            // the dialog.
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) args.getBinder("BUNDLED_SERVICE");
            if (binder != null) {
                sdlcData = binder.getService().getDeviceManager();
            }
        }

        resultSent = false;
        Dialog dlg = new AlertDialog.Builder(activity)
                .setView(titleView)
                .setTitle(R.string.sdlc_data)
                .setOnCancelListener(this::onCancelled)
                .setOnDismissListener(this::onDismissed)
                .setPositiveButton(R.string.close, this::onCloseClicked)
                .setNeutralButton(R.string.export, this::onExportClicked)
                .setCancelable(false)
                .create();

        // Created here so the adapter, refresh and sendResult all use this same StatusReport
        // instance.
        sdlcManager = new StatusReport(getContext());
        adapter = new DetailListAdapter(getContext(), sdlcManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        return dlg;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!resultSent) {
            Log.d(TAG, "onDismiss -- User Cancelled");
            sendResult(0);
        }
        // Stops the refresh loop so nothing is posted after dismissal.
        handler.removeCallbacksAndMessages(null);
        super.onDismiss(dialog);
    }

    public void refresh() {
        // With no device manager there is nothing to poll, so the dialog closes itself, and
        // onDismiss then sends result 0.
        if (sdlcData != null) {
            sdlcManager.refresh(sdlcData, this::onDataChanged);
        } else {
            dismiss();
        }
    }
}
