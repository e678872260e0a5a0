/*
 * Shows the live push-button status of the connected controller in a RecyclerView backed by
 * PbsStatusAdapter. onResume gets the DeviceManager from the binder in the arguments and registers
 * a state listener that passes new states to the adapter on the UI thread. It then builds the
 * adapter from the manager's buttons. For iN3 and iNx it asks the device to push state changes;
 * other controller types are polled by refreshRunnable on the main handler at a resource-defined
 * interval. Each poll reply also triggers a version fetch for buttons still missing firmware.
 * onPause stops polling and, for iN3 and iNx, clears the state listener.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.model.CallCode;

import app.ble.Response;
import app.ble.TransmissionBundle;
import app.ble.DeviceManager;

import java.util.ArrayList;
import java.util.List;

import app.firmware.ButtonInfo;
import app.firmware.PedSignalState;

public class PbsStatusFragment extends BaseFragment {
    public static final String TAG = PbsStatusFragment.class.getSimpleName();

    private DeviceManager controller;
    private PbsStatusAdapter adapter;
    private RecyclerView recyclerView;
    private boolean waiting = true;

    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself on every run, but adds a poll request only when the manager's queue is
     * empty, so polls do not stack up behind pending transmissions.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {

            if (controller.isQueueEmpty()) {
                requestPhaseStates();
            }

            handler.postDelayed(this, getResources()
                    .getInteger(R.integer.status_update_refresh_delay));
        }
    };

    public static PbsStatusFragment newInstance(BluetoothLeService.LocalBinder binder) {
        PbsStatusFragment fragment = new PbsStatusFragment();

        Bundle bundle = new Bundle();
        bundle.putBinder("BUNDLED_SERVICE", binder);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pbs_status, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext(),
                LinearLayoutManager.VERTICAL, false));

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause called");

        // The poll loop is posted only after a DeviceManager was found, so with a null controller
        // there is nothing to remove.
        if (controller != null) {
            // iN3 and iNx are told to stop pushing and have their listener detached here.
            if (controller.getControllerType() == DeviceManager.ControllerType.iN3 ||
                    controller.getControllerType() == DeviceManager.ControllerType.iNx) {
                controller.connectWithMainTimeout();
                controller.setStateListener(null);
            }
            Log.d(TAG, "Stopping Status Update.");
            handler.removeCallbacks(refreshRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume called");
        setWaiting(true);

        // Assumes the arguments were set, as newInstance does; a missing binder leaves waiting
        // true and nothing is started.
        BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) getArguments().getBinder("BUNDLED_SERVICE");
        if (binder != null) {
            controller = binder.getService().getDeviceManager();
            if (controller != null) {
                setWaiting(false);
                controller.setStateListener(new DeviceManager.StateChangeListener() {
                    @Override
                    public void onStateChanged(final SparseArray<PedSignalState> states) {
                        try {
                            final Activity activity = getActivity();

                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Log.d(TAG, "updatePhaseStates");
                                        adapter.setPhaseStates(states);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        if (!waiting) {
            setupAdapter();

            if (controller.getControllerType() == DeviceManager.ControllerType.iN3 ||
                    controller.getControllerType() == DeviceManager.ControllerType.iNx) {
                controller.requestPbsStateChanges();
            } else {
                handler.postDelayed(refreshRunnable, getResources()
                        .getInteger(R.integer.status_update_refresh_delay));
            }
        }
    }

    /**
     * Empty hook called with ready equal to the opposite of waiting.
     */
    private void onWaitingChanged(boolean ready) {
    }

    private void setWaiting(boolean waiting) {
        this.waiting = waiting;
        onWaitingChanged(!waiting);
    }

    private void setupAdapter() {
        // A new adapter is built on every resume from the manager's current button list and
        // replaces the previous one.
        adapter = new PbsStatusAdapter(controller.getButtons(), controller);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Collects the lid of each button without a firmware version and sends one version request per
     * lid in a single bundle. For example, with one of three buttons missing, the bundle holds one
     * request. If none are missing, nothing is sent. On completion each response is applied to the
     * manager and the list is rebound.
     */
    private void fetchMissingVersions() {
        List<CallCode> missing = new ArrayList<>();
        for (ButtonInfo button : controller.getButtons()) {
            if (button.getFirmwareVersion() == null) {
                missing.add(button.getLid());
            }
        }

        if (missing.size() > 0) {
            TransmissionBundle bundle = new TransmissionBundle();
            for (CallCode lid : missing) {
                bundle.addTransmission(controller.requestGetVersion(lid));
            }

            bundle.setListener(new TransmissionBundle.BundleCallback() {
                @Override
                public void onComplete(ArrayList<Response> responses) {
                    for (Response res : responses) {
                        controller.applyVersion(res);
                    }

                    final Activity activity = getActivity();

                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (adapter != null) {
                                    adapter.setPbsList(controller.getButtons());
                                }
                            }
                        });
                    }
                }
            });

            controller.enqueueBundle(bundle);
        }
    }

    /**
     * One state request per poll; on completion missing versions are queued first, then the reply
     * is parsed into phase states and passed to the adapter on the UI thread.
     */
    private void requestPhaseStates() {
        final TransmissionBundle bundle = new TransmissionBundle();
        bundle.addTransmission(controller.requestCcuStateChanges());
        bundle.setListener(new TransmissionBundle.BundleCallback() {
            @Override
            public void onComplete(ArrayList<Response> responses) {
                fetchMissingVersions();

                final SparseArray<PedSignalState> states = controller.parseCcuStates(responses);
                final Activity activity = getActivity();

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Log.d(TAG, "updatePhaseStates");
                            if (adapter != null) {
                                adapter.setPhaseStates(states);
                            }
                        }
                    });
                }
            }
        });
        controller.enqueueBundle(bundle);
    }
}
