/*
 * Lists network info for each button the device manager knows, sending one request chain per
 * button so progress can be reported. A normal resume loads in abbreviated mode, which walks
 * connection.getButtons() sending requestA1 for each and adding the parsed result to the adapter.
 * Pull-to-refresh switches to complete mode: it first fetches and applies the PLC network info,
 * then also requests host device data and version for buttons that are not starred, and a manifest
 * unless the model is iNav. index, loading and mode are shared across the chained callbacks;
 * finishLoading resets mode to abbreviated.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.ble.DeviceCommand;
import app.ble.DeviceManager;
import app.ble.Response;
import app.ble.SignModeTable;
import app.ble.TransmissionBundle;
import app.firmware.ButtonInfo;
import app.firmware.DeviceCallback;
import app.model.Version;

import java.util.ArrayList;

public class PlcNetworkInfoFragment extends BaseFragment {
    public static final String TAG = PlcNetworkInfoFragment.class.getSimpleName();
    private DeviceManager connection;
    private DeviceCallback busyListener;
    private NetworkInfoAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private Menu menu;
    private boolean busy;
    /**
     * Written from response callbacks as well as the UI thread; volatile so each thread sees the
     * latest value.
     */
    private volatile boolean loading;
    /**
     * Position in connection.getButtons() of the button now being processed.
     */
    private int index = 0;
    private DisplayMode mode = DisplayMode.Abbreviated;
    private PlcNetworkInfoListener listener;

    /**
     * Lets the host activity handle the menu's save item, which is relabelled as a test.
     */
    public interface PlcNetworkInfoListener {
        void onSaveRequested();
    }

    private enum DisplayMode {
        Complete,
        Abbreviated;

        public boolean isComplete() {
            return this == Complete;
        }
    }

    public static PlcNetworkInfoFragment newInstance(BluetoothLeService.LocalBinder binder) {
        PlcNetworkInfoFragment frag = new PlcNetworkInfoFragment();
        Bundle args = new Bundle();
        args.putBinder("BUNDLED_SERVICE", binder);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            busyListener = (DeviceCallback) getActivity();
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement BusySpinnerActivationListener.");
        }
        try {
            listener = (PlcNetworkInfoFragment.PlcNetworkInfoListener) getActivity();
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement PlcNetworkInfoListener.");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_save_button, menu);
        // The item is shown only when not busy, on a Wifi connection, and when
        // modeSpecY.compareWith on the device version does not return Older.
        menu.findItem(R.id.save).setTitle(R.string.test);
        menu.findItem(R.id.save).setVisible(false);
        if (! busy) {
            if ((connection.getConnectionType() == DeviceManager.ConnectionType.Wifi) &&
                (SignModeTable.modeSpecY.compareWith(connection.getDeviceVersion()) != Version.Comparison.Older)) {
                menu.findItem(R.id.save).setVisible(true);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
        setSaveEnabled(false);
    }

    private void setSaveEnabled(boolean enabled) {
        if (menu != null) {
            MenuItem button = menu.findItem(R.id.save);
            if (button != null) {
                // Also gated on busy, so a true argument is ignored while busy.
                button.setEnabled(enabled && !busy);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_plc_network_info, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        swipeRefresh = view.findViewById(R.id.swipeContainer);
        swipeRefresh.setOnRefreshListener(this::onRefresh);
        adapter = new NetworkInfoAdapter(getContext());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save) {
            listener.onSaveRequested();
        }
        return true;
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume called");
        // busy is cleared only when the binder and its device manager both exist; only then does a
        // load start.
        setBusy(true);
        Bundle args = getArguments();
        if (args != null) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) args.getBinder("BUNDLED_SERVICE");
            if (binder != null) {
                connection = binder.getService().getDeviceManager();
                if (connection != null) {
                    setBusy(false);
                }
            }
        }
        if (!busy) {
            startLoad();
        }
    }

    @Override
    public String getSubtitle() {
        return "2-Wire";
    }

    /**
     * Touches the refresh view, so callers post it through runOnUiThread.
     */
    void finishLoading() {
        loading = false;
        mode = DisplayMode.Abbreviated;
        busyListener.onSessionEnd();
        swipeRefresh.setRefreshing(false);
        setSaveEnabled(true);
    }

    void setBusy(boolean busy) {
        this.busy = busy;
        setSaveEnabled(!busy);
    }

    private void onRefresh() {
        // Ignored while busy; startLoad also ignores a refresh that arrives during a load.
        if (!busy) {
            mode = DisplayMode.Complete;
            startLoad();
        }
    }

    void startLoad() {
        if (busy || loading) {
            return;
        }
        loading = true;
        busyListener.onSessionStart();
        setSaveEnabled(false);
        swipeRefresh.setRefreshing(true);
        // The list is cleared at the start of every load, so each load rebuilds it from scratch.
        adapter.clearItems();
        if (mode.isComplete()) {
            TransmissionBundle txBundle = new TransmissionBundle().addTransmission(connection.requestPlcNetworkInfo())
                    .setListener(this::handleNetworkInfo);
            connection.enqueueBundle(txBundle);
        }
        else {
            index = 0;
            processNextItem();
        }
    }

    private void handleNetworkInfo(ArrayList<Response> responses) {
        // With no GetPlcNetworkInfo response the load ends. If the fragment is detached, only
        // loading is cleared so a later load can start.
        Response response = Response.findByType(DeviceCommand.GetPlcNetworkInfo, responses);
        if (response != null) {
            connection.applyPlcNetworkInfo(response);
            index = 0;
            processNextItem();
        } else {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(this::finishLoading);
            } else {
                loading = false;
            }
        }
    }

    private void showProgress(ButtonInfo button) {
        // For example, the second of five buttons gives "-- name --" followed by "2/5".
        String msg = "-- " + button.getName() + " --\n" + (index + 1) + "/" + connection.getButtons().size();
        busyListener.onMessage(msg);
    }
    /**
     * Recursive driver. Each call handles the button at index, either sending requests whose
     * callback later advances index and calls again, or skipping a null entry. When index reaches
     * the list size, finishLoading is posted; without an activity, only loading is cleared.
     */
    private void processNextItem() {
        final Activity activity = getActivity();
        if (activity != null) {
            if (index < connection.getButtons().size()) {
                final ButtonInfo button = connection.getButtons().get(index);
                if (button != null) {
                    activity.runOnUiThread(() -> showProgress(button));
                    Log.d(TAG, "Pre: " + button.getName() + " = " + button.getModel().name());
                    TransmissionBundle txBundle = new TransmissionBundle();
                    // Starred buttons, and every button in abbreviated mode, get only the
                    // requestA1 query.
                    if ((!button.isStarred()) && mode.isComplete()) {
                        // add initial request for device data and version
                        txBundle.addTransmission(connection.requestHostDeviceData(button.getLid()))
                                .addTransmission(connection.requestGetVersion(button.getLid()));
                    }
                    txBundle.addTransmission(connection.requestA1(button.getSecondaryByte()))
                            .setListener(results -> handlePostResult(activity, button, results));
                    connection.enqueueBundle(txBundle);
                } else {
                    index++;
                    processNextItem();
                }
            } else {
                activity.runOnUiThread(this::finishLoading);
            }
        } else {
            loading = false;
        }
    }
    private void handlePostResult(Activity activity, final ButtonInfo button, ArrayList<Response> results) {
        // Adapter changes are posted to the UI thread. Responses for non-starred buttons go to
        // applyHostDeviceData whether or not this chain requested host data; a false result is
        // logged and skipped.
        activity.runOnUiThread(() -> updateAdapter(results, button));
        if (!button.isStarred()) {
            Version version = connection.parseVersionResponse(results);
            if (version != null) {
                button.withFirmwareVersion(version);
            }
            if (connection.applyHostDeviceData(results)) {
                Log.d(TAG, "Post: " + button.getName() + " = " + button.getModel().name());
                // iNav buttons skip the manifest request and advance directly.
                if (button.getModel() == DeviceManager.DeviceModel.iNav) {
                    index++;
                    processNextItem();
                } else {
                    TransmissionBundle txBundle = new TransmissionBundle();
                    txBundle.addTransmission(connection.requestManifest(button.getLid()))
                            .setListener(responses -> applyItemResult(button, responses));
                    connection.enqueueBundle(txBundle);
                }
            } else {
                Log.d(TAG, "!!ERROR!! Post: " + button.getName() + " = " + button.getModel().name());
                index++;
                processNextItem();
            }
        }
        else {
            index++;
            processNextItem();
        }
    }

    private void updateAdapter(ArrayList<Response> results, ButtonInfo button) {
        adapter.addItem(connection.parseA1(results, button.getName()));
    }

    private void applyItemResult(ButtonInfo button, ArrayList<Response> results) {
        // Advancing after the manifest keeps one button's requests in flight at a time.
        button.setFirmwareInfo(connection.parseManifest(results));
        index++;
        processNextItem();
    }
}
