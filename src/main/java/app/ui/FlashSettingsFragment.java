/*
 * Shows and changes the cabinet flash connector type on the connected device, using a
 * DeviceManager taken from the bound Bluetooth LE service that newInstance stores in the
 * arguments. onResume looks up the manager and, only if it is found, sends a read request. The
 * reply is handed to the UI thread, parsed, and used to check the matching radio button. The save
 * menu item turns the checked button into a ConnectorType, sends it as a set request, and shows
 * the result in a toast. Each request is wrapped in onSessionStart and onSessionEnd on the host
 * activity, which must implement DeviceCallback.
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
import android.widget.RadioButton;
import android.widget.Toast;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.ble.Response;
import app.ble.StatusCode;
import app.ble.TransmissionBundle;
import app.ble.DeviceManager;

import java.util.ArrayList;

import app.firmware.ConnectorType;
import app.firmware.DeviceCallback;

public class FlashSettingsFragment extends BaseFragment {
    private static final String TAG = FlashSettingsFragment.class.getSimpleName();

    /**
     * Stays true until onResume obtains a DeviceManager; while it is true, reading and saving
     * return at once and the save item cannot be enabled.
     */
    private boolean waiting = true;
    private DeviceCallback busyListener;
    private DeviceManager controller;
    private RadioButton notSetButton;
    private RadioButton sdlc21Button;
    private RadioButton sdlc22Button;
    private RadioButton sdlc23Button;
    private RadioButton sdlc24Button;
    /**
     * Kept from onCreateOptionsMenu so setControlsEnabled can toggle the save item; it is null
     * until the menu is built, hence the null check there.
     */
    private Menu menu;

    /**
     * The binder goes into the arguments Bundle under BUNDLED_SERVICE so that onResume can read it
     * back to reach the service.
     */
    public static FlashSettingsFragment newInstance(BluetoothLeService.LocalBinder binder) {
        FlashSettingsFragment fragment = new FlashSettingsFragment();

        Bundle bundle = new Bundle();
        bundle.putBinder("BUNDLED_SERVICE", binder);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    /**
     * The save item is enabled only when enabled is true and waiting is false, while the radio
     * buttons follow enabled alone; the buttons are assigned in onCreateView, so this must not run
     * before the view exists.
     */
    private void setControlsEnabled(boolean enabled) {
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.save);
            if (item != null) {
                item.setEnabled(enabled && !waiting);
            }
        }

        notSetButton.setEnabled(enabled);
        sdlc21Button.setEnabled(enabled);
        sdlc22Button.setEnabled(enabled);
        sdlc23Button.setEnabled(enabled);
        sdlc24Button.setEnabled(enabled);
    }

    private void setWaiting(boolean waiting) {
        this.waiting = waiting;
        setControlsEnabled(!waiting);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_flash_settings, container, false);

        notSetButton = (RadioButton)view.findViewById(R.id.radio_not_set);
        sdlc21Button = (RadioButton)view.findViewById(R.id.radio_sdlc_21);
        sdlc22Button = (RadioButton)view.findViewById(R.id.radio_sdlc_22);
        sdlc23Button = (RadioButton)view.findViewById(R.id.radio_sdlc_23);
        sdlc24Button = (RadioButton)view.findViewById(R.id.radio_sdlc_24);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity is cast to DeviceCallback so requests can start and end its busy
            // session; a failed cast is rethrown with the context in the message.
            busyListener = (DeviceCallback) getActivity();
        } catch (ClassCastException castException) {
            throw new ClassCastException(context +
                    " must implement BusySpinnerActivationListener.");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_save_button, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // Save starts disabled and is enabled only through setControlsEnabled(true) while waiting
        // is false, which happens once a read reply has been applied.
        menu.findItem(R.id.save).setEnabled(false);

        this.menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");

        if (item.getItemId() == R.id.save) {
            saveSettings();
        }

        // Returns true for every item, so any selection is reported as handled here.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause();");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume();");
        // Controls stay disabled during the lookup; waiting is cleared only when both the binder
        // and the DeviceManager are non-null.
        setWaiting(true);

        Bundle bundle = getArguments();

        if (bundle != null) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) bundle.getBinder("BUNDLED_SERVICE");
            if (binder != null) {
                controller = binder.getService().getDeviceManager();
                if (controller != null) {
                    setWaiting(false);
                }
            }
        }

        if (!waiting) {
            requestFlashSettings();
        }
    }

    /**
     * Starts the busy session, locks the controls, and queues a bundle holding the single
     * flash-type read; its listener continues in onFlashSettingsRead.
     */
    private void requestFlashSettings() {
        if (waiting) return;

        busyListener.onSessionStart();
        setControlsEnabled(false);

        TransmissionBundle bundle = new TransmissionBundle();
        bundle.addTransmission(controller.requestCabinetFlashType());
        bundle.setListener(responses -> onFlashSettingsRead(responses));
        controller.enqueueBundle(bundle);
    }

    private void onFlashSettingsRead(final ArrayList<Response> responses) {
        // If the fragment is no longer attached, getActivity is null and the reply is dropped
        // without touching any views.
        final Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(() -> applyReadResult(responses));
        }
    }

    private void applyReadResult(ArrayList<Response> responses) {
        ConnectorType connectorType = controller.parseCabinetFlash(responses);
        applyConnectorType(connectorType);
    }

    /**
     * Ends the session and unlocks the controls first. None and FiftyPin both check the not-set
     * button. An enum value not listed here returns without checking any button. A null type,
     * meaning the read could not be parsed, shows a toast instead.
     */
    private void applyConnectorType(ConnectorType connectorType) {
        busyListener.onSessionEnd();
        setControlsEnabled(true);

        if (connectorType != null) {
            RadioButton button;

            switch(connectorType) {
                case None:
                case FiftyPin:
                    button = notSetButton;
                    break;
                case SDLC_21:
                    button = sdlc21Button;
                    break;
                case SDLC_22:
                    button = sdlc22Button;
                    break;
                case SDLC_23:
                    button = sdlc23Button;
                    break;
                case SDLC_24:
                    button = sdlc24Button;
                    break;
                default:
                    return;
            }
            button.setChecked(true);
        } else {
            String message = "Unable to read Flash Settings from iCCU.";
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public void saveSettings() {
        saveFlashSettings();
    }

    /**
     * The buttons are tested in order, so with SDLC 23 checked the value SDLC_23 is sent; if the
     * not-set button or no button is checked, None is sent.
     */
    private void saveFlashSettings() {
        if (waiting) return;

        busyListener.onSessionStart();
        setControlsEnabled(false);
        ConnectorType connectorType = ConnectorType.None;

        if (sdlc21Button.isChecked()) {
            connectorType = ConnectorType.SDLC_21;
        } else if (sdlc22Button.isChecked()) {
            connectorType = ConnectorType.SDLC_22;
        }  else if (sdlc23Button.isChecked()) {
            connectorType = ConnectorType.SDLC_23;
        }  else if (sdlc24Button.isChecked()) {
            connectorType = ConnectorType.SDLC_24;
        }

        TransmissionBundle bundle = new TransmissionBundle();
        bundle.addTransmission(controller.requestCabinetFlashSet(connectorType));
        // As with reading, the reply comes back through a listener that moves to the UI thread
        // before views are touched.
        bundle.setListener(responses -> onFlashSettingsWritten(responses));
        controller.enqueueBundle(bundle);
    }

    private void onFlashSettingsWritten(final ArrayList<Response> responses) {
        final Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(() -> applyWriteResult(responses));
        }
    }

    private void applyWriteResult(ArrayList<Response> responses) {
        StatusCode status = controller.getSetCabinetFlashResult(responses);
        showWriteResult(status);
    }

    /**
     * Success shows the saved message; any other status shows its enum name in parentheses after
     * the failure text.
     */
    private void showWriteResult(StatusCode status) {
        busyListener.onSessionEnd();
        setControlsEnabled(true);

        Toast toast;

        if (status == StatusCode.Success) {
            toast = Toast.makeText(getContext(), "Successfully saved settings.", Toast.LENGTH_SHORT);
        } else {
            String message = "Failed to write settings to device (" + status.name() + ").";
            toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        }

        toast.show();
    }
}
