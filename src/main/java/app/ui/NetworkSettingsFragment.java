/*
 * Shows a device's Ethernet settings (IP, subnet mask, gateway, port) and SNMP settings (system
 * name, location, contact, three trap IPs) and lets the user edit them through one dialog per row.
 * For each group it keeps two copies: a committed copy holding what was last loaded or saved, and
 * an edited copy that the dialogs change. Comparing the two sets the changed flags and switches
 * the single menu item between Save and Refresh. Each device action (load, save, test trap,
 * restart) builds a TransmissionBundle, calls onSessionStart, disables saving and enqueues the
 * bundle on the device manager; its listener moves the response onto the UI thread for a handler.
 * onResume must first obtain the device manager through the binder in the arguments, because every
 * request method returns early while busy is true.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.model.CallCode;
import app.model.ByteUtils;
import app.model.Version;

import app.ble.StatusCode;
import app.ble.TransmissionBundle;
import app.ble.DeviceManager;
import app.ble.SignModeTable;

import app.dialog.SingleTextInputDialog;

import app.firmware.DeviceCallback;
import app.firmware.EthernetSettings;
import app.firmware.SnmpSettings;

import java.util.ArrayList;
import java.util.Locale;

public class NetworkSettingsFragment extends BaseFragment {

    private static final String TAG = NetworkSettingsFragment.class.getSimpleName();
    /**
     * True when editedEthernet differs from committedEthernet. Only updateSaveButtonTitle
     * recomputes it; saveSettings sends the Ethernet request only when it is set, and
     * applySaveResult uses it to decide which result to check.
     */
    private boolean ethernetChanged;
    /**
     * SNMP counterpart of ethernetChanged. sendTestTrap also reads it and refuses to test while
     * SNMP edits are unsaved.
     */
    private boolean snmpChanged;
    private LinearLayout snmpLayout;
    /**
     * Starts true. It is cleared only in onResume once a device manager is found, and set again
     * after a restart. While it is true, refreshSettings, saveSettings, sendTestTrap and
     * restartCcu return without sending anything.
     */
    private boolean busy;
    /**
     * Host activity, cast in onAttach. Every request is bracketed by onSessionStart and
     * onSessionEnd on this callback.
     */
    private DeviceCallback deviceCallback;
    private TextView snmpVersionText;
    private AppCompatTextView ethernetIpText;
    private AppCompatTextView ethernetSubnetText;
    private AppCompatTextView ethernetGatewayText;
    private AppCompatTextView ethernetPortText;
    private RelativeLayout snmpNameLayout;
    private AppCompatTextView snmpNameText;
    private RelativeLayout snmpLocationLayout;
    private AppCompatTextView snmpLocationText;
    private RelativeLayout snmpContactLayout;
    private AppCompatTextView snmpContactText;
    private RelativeLayout snmpIp1Layout;
    private AppCompatTextView snmpIp1Text;
    private RelativeLayout snmpIp2Layout;
    private AppCompatTextView snmpIp2Text;
    private RelativeLayout snmpIp3Layout;
    private AppCompatTextView snmpIp3Text;
    private Button sendTrapButton;

    /**
     * Device manager taken from the bound service in onResume. Every request is built through it,
     * and every response group is parsed through it.
     */
    private DeviceManager iccu;
    /**
     * Copy changed by the row dialogs. setEthernetSettings makes it a clone of the committed copy,
     * so edits never reach the committed object.
     */
    private EthernetSettings editedEthernet;
    /**
     * Last loaded or successfully saved Ethernet settings, the baseline that updateSaveButtonTitle
     * compares against.
     */
    private EthernetSettings committedEthernet;
    private SnmpSettings editedSnmp;
    private SnmpSettings committedSnmp;
    /**
     * Set in onCreateOptionsMenu. setSaveEnabled checks it for null, but onSaveOrRefreshClicked
     * and updateSaveButtonTitle use it directly, so they depend on the options menu already
     * existing.
     */
    private Menu menu;

    /**
     * Everything starts empty and busy starts true, so no request can go out before onResume finds
     * a device manager.
     */
    public NetworkSettingsFragment() {
        committedEthernet = null;
        editedEthernet = null;
        committedSnmp = null;
        editedSnmp = null;
        ethernetChanged = false;
        snmpChanged = false;
        busy = true;
        deviceCallback = null;
    }

    /**
     * The binder is stored in the arguments under "BUNDLED_SERVICE", the same key onResume reads
     * back, so it is available again whenever the fragment resumes.
     */
    public static NetworkSettingsFragment newInstance(BluetoothLeService.LocalBinder binder) {
        NetworkSettingsFragment fragment = new NetworkSettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putBinder("BUNDLED_SERVICE", binder);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement DeviceCallback fails here at attach time, not later at
        // the first session call.
        try {
            deviceCallback = (DeviceCallback) getActivity();
        } catch (ClassCastException exception) {
            throw new ClassCastException(context + " must implement BusySpinnerActivationListener.");
        }
    }

    /**
     * Enable or disable the save button and the test trap button.
     */
    private void setSaveEnabled(boolean isEnabled) {
        if (menu != null) {
            MenuItem saveButton = menu.findItem(R.id.save);
            if (saveButton != null)
                saveButton.setEnabled(isEnabled);
        }
        // The trap button also requires snmpNameLayout to be enabled. onResume disables that row
        // for devices that fail the version check, so re-enabling saving never revives the trap
        // button on those devices.
        sendTrapButton.setEnabled(snmpNameLayout.isEnabled() && isEnabled);
    }

    /**
     * Keeps the flag and the Save item in step: being busy always disables saving, and leaving
     * busy enables it.
     */
    private void setBusy(boolean isBusy) {
        busy = isBusy;
        setSaveEnabled(!busy);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu would not run, and the Save/Refresh item would
        // never be added.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_network_settings, container, false);
        snmpLayout = view.findViewById(R.id.layout_snmp);
        snmpVersionText = view.findViewById(R.id.text_snmpVersionRequired);
        ethernetIpText = view.findViewById(R.id.text_summary_ethernetIp);
        ethernetSubnetText = view.findViewById(R.id.text_summary_ethernetSubnet);
        ethernetGatewayText = view.findViewById(R.id.text_summary_ethernetGateway);
        ethernetPortText = view.findViewById(R.id.text_summary_ethernetPort);
        // Row indices: 0 to 3 are Ethernet IP, subnet, gateway and port, and 4 to 9 are SNMP name,
        // location, contact and trap IPs 1 to 3. showRowEditor, onRowInputSaved and setSummaryText
        // rely on the same numbering, so all four places must change together.
        view.findViewById(R.id.layout_ethernetIp).setOnClickListener(new RowClickListener(0));
        view.findViewById(R.id.layout_ethernetSubnet).setOnClickListener(new RowClickListener(1));
        view.findViewById(R.id.layout_ethernetGateway).setOnClickListener(new RowClickListener(2));
        view.findViewById(R.id.layout_ethernetPort).setOnClickListener(new RowClickListener(3));
        snmpNameLayout = view.findViewById(R.id.layout_snmpName);
        snmpNameLayout.setOnClickListener(new RowClickListener(4));
        snmpNameText = view.findViewById(R.id.text_summary_snmpName);
        snmpLocationLayout = view.findViewById(R.id.layout_snmpLocation);
        snmpLocationLayout.setOnClickListener(new RowClickListener(5));
        snmpLocationText = view.findViewById(R.id.text_summary_snmpLocation);
        snmpContactLayout = view.findViewById(R.id.layout_snmpContact);
        snmpContactLayout.setOnClickListener(new RowClickListener(6));
        snmpContactText = view.findViewById(R.id.text_summary_snmpContact);
        snmpIp1Layout = view.findViewById(R.id.layout_snmpIp1);
        snmpIp1Layout.setOnClickListener(new RowClickListener(7));
        snmpIp1Text = view.findViewById(R.id.text_summary_snmpIp1);
        snmpIp2Layout = view.findViewById(R.id.layout_snmpIp2);
        snmpIp2Layout.setOnClickListener(new RowClickListener(8));
        snmpIp2Text = view.findViewById(R.id.text_summary_snmpIp2);
        snmpIp3Layout = view.findViewById(R.id.layout_snmpIp3);
        snmpIp3Layout.setOnClickListener(new RowClickListener(9));
        snmpIp3Text = view.findViewById(R.id.text_summary_snmpIp3);
        sendTrapButton = view.findViewById(R.id.button_sendTestTrap);
        sendTrapButton.setOnClickListener(this::onSendTrapClicked);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item starts disabled and is enabled once a load finishes, which keeps a save from
        // being sent before any settings exist.
        inflater.inflate(R.menu.menu_fragment_save_button, menu);
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
        setSaveEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        // Marking busy first means that if no binder or device manager is found, busy stays true
        // and the else branch below shows empty settings instead of making requests.
        setBusy(true);

        Bundle bundle = getArguments();
        if (bundle != null) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) bundle.getBinder("BUNDLED_SERVICE");
            // iccu is assigned only when the binder exists. If getDeviceManager returns null, busy
            // stays true.
            if (binder != null && (iccu = binder.getService().getDeviceManager()) != null) {
                setBusy(false);
            }
        }

        if (!busy) {
            Context context = getContext();
            if (iccu != null && context != null) {
                Version version = iccu.getDeviceVersion();
                // Unless compareWith reports Older, the SNMP section stays active and the version
                // note is hidden. Otherwise the section is dimmed, its rows and the trap button
                // are disabled (disabled rows ignore clicks), and the note names the required
                // version. refreshSettings makes the same check to decide whether to request SNMP
                // data.
                if (SignModeTable.modeSpecG.compareWith(version) != Version.Comparison.Older) {
                    snmpVersionText.setVisibility(View.GONE);
                } else {
                    snmpLayout.setAlpha(0.5f);
                    snmpLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.veryLightGrey));
                    snmpNameLayout.setEnabled(false);
                    snmpLocationLayout.setEnabled(false);
                    snmpContactLayout.setEnabled(false);
                    snmpIp1Layout.setEnabled(false);
                    snmpIp2Layout.setEnabled(false);
                    snmpIp3Layout.setEnabled(false);
                    sendTrapButton.setEnabled(false);
                    snmpVersionText.setVisibility(View.VISIBLE);
                    snmpVersionText.setText(String.format(Locale.US, "Requires iCCU v%s", SignModeTable.modeSpecG));
                }
            }

            // Called on every resume, so returning to the screen reloads from the device.
            refreshSettings();
        } else {
            // With no device manager, blank settings objects fill the rows. The null checks stop a
            // later resume from replacing values that are already held.
            if (committedEthernet == null) {
                committedEthernet = new EthernetSettings();
                editedEthernet = new EthernetSettings();
                showEthernetSettings(committedEthernet);
            }
            if (committedSnmp == null) {
                committedSnmp = new SnmpSettings();
                editedSnmp = new SnmpSettings();
                showSnmpSettings(committedSnmp);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");

        // Consumes every item, not only Save.
        if (item.getItemId() == R.id.save)
            onSaveOrRefreshClicked();

        return true;
    }

    /**
     * The action is chosen by comparing the item's current title with the Refresh string.
     * updateSaveButtonTitle sets that title, so the two must use the same resources.
     */
    public void onSaveOrRefreshClicked() {
        String title = menu.findItem(R.id.save).getTitle().toString();
        if (title.equals(getResources().getString(R.string.menuText_refresh))) {
            Log.d(TAG, "Refresh button pressed.");
            refreshSettings();
        } else {
            Log.d(TAG, "Save button pressed.");
            saveSettings();
        }
    }

    /**
     * Ethernet is checked before SNMP, and any failure shows a toast and returns early. For
     * example, if Ethernet succeeds and SNMP fails, committedEthernet is updated, committedSnmp is
     * not, and the changed flags and title keep their earlier values until the next edit or load.
     */
    public void applySaveResult(StatusCode ethernetResult, StatusCode snmpResult) {
        deviceCallback.onSessionEnd();
        setSaveEnabled(true);
        if (ethernetChanged) {
            if (ethernetResult != StatusCode.Success) {
                Toast.makeText(getContext(),
                        String.format(Locale.US, "Unable to set Ethernet settings. [System Response: %s]", ethernetResult.toString()),
                        Toast.LENGTH_LONG
                ).show();
                return;
            } else {
                // A clone, so that later edits to editedEthernet do not also change the committed
                // baseline.
                committedEthernet = editedEthernet.clone();
            }
        }
        if (snmpChanged) {
            if (snmpResult != StatusCode.Success) {
                Toast.makeText(getContext(),
                        String.format(Locale.US, "Unable to set SNMP settings. [System Response: %s]", String.valueOf(snmpResult)),
                        Toast.LENGTH_LONG
                ).show();
                return;
            } else {
                committedSnmp = editedSnmp.clone();
            }
        }
        // saveSettings only sends when at least one flag is set. So if Ethernet did not change,
        // SNMP alone was saved; if Ethernet changed, a snackbar offers a restart action that runs
        // restartCcu.
        if (!ethernetChanged) {
            Toast.makeText(getContext(), "SNMP settings successfully saved.", Toast.LENGTH_SHORT).show();
        } else {
            View view = getView();
            if (view != null) {
                Snackbar snackbar = Snackbar.make(
                        view,
                        R.string.ethernet_restart,
                        getResources().getInteger(R.integer.SNACKBAR_LENGTH_VERY_LONG)
                );
                snackbar.setAction(R.string.restart_now, this::onRestartClicked);
                snackbar.show();
            }
        }
        // Recomputes both flags against the new committed copies. With everything saved they
        // match, and the item reads Refresh again.
        updateSaveButtonTitle();
    }

    /**
     * Open a dialog window to provide preferred user input.
     * Receiving listener will notify {@link #onRowInputResult} when user saves an input.
     *
     * @param position selected row index.
     */
    private void showRowEditor(int position) {
        // Each dialog is prefilled with the row's current summary text. The port is limited to 0
        // through 65535, and name, location and contact are limited to 0 through 20.
        Log.d(TAG, "ItemTapped: " + position);
        DialogFragment dialog = null;
        switch (position) {
            case 0:
                dialog = SingleTextInputDialog.newInstance(
                        R.string.ip_address,
                        4,
                        ethernetIpText.getText().toString()
                );
                break;
            case 1:
                dialog = SingleTextInputDialog.newInstance(
                        R.string.subnet_mask,
                        4,
                        ethernetSubnetText.getText().toString()
                );
                break;
            case 2:
                dialog = SingleTextInputDialog.newInstance(
                        R.string.gateway,
                        4,
                        ethernetGatewayText.getText().toString()
                );
                break;
            case 3:
                dialog = SingleTextInputDialog.newInstanceWithLongRange(
                        R.string.port,
                        ethernetPortText.getText().toString(),
                        0L,
                        65535L
                );
                break;
            case 4:
                dialog = SingleTextInputDialog.newInstanceWithRange(
                        R.string.system_name,
                        5,
                        snmpNameText.getText().toString(),
                        0L,
                        20L
                );
                break;
            case 5:
                dialog = SingleTextInputDialog.newInstanceWithRange(
                        R.string.system_location,
                        5,
                        snmpLocationText.getText().toString(),
                        0L,
                        20L
                );
                break;
            case 6:
                dialog = SingleTextInputDialog.newInstanceWithRange(
                        R.string.system_contact,
                        5,
                        snmpContactText.getText().toString(),
                        0L,
                        20L
                );
                break;
            case 7:
                dialog = SingleTextInputDialog.newInstance(
                        R.string.snmp_trap_ip_1,
                        4,
                        snmpIp1Text.getText().toString()
                );
                break;
            case 8:
                dialog = SingleTextInputDialog.newInstance(
                        R.string.snmp_trap_ip_2,
                        4,
                        snmpIp2Text.getText().toString()
                );
                break;
            case 9:
                dialog = SingleTextInputDialog.newInstance(
                        R.string.snmp_trap_ip_3,
                        4,
                        snmpIp3Text.getText().toString()
                );
                break;
        }
        if (dialog != null) {
            FragmentManager fm = getParentFragmentManager();
            // Registering for the same request key replaces the earlier listener. The position
            // captured in the lambda is therefore always the row that opened the latest dialog.
            fm.setFragmentResultListener(
                    "com.weldelio.eng.fieldserviceforinavigator.singleTextInput",
                    this,
                    (requestKey, result) -> onRowInputResult(position, requestKey, result)
            );
            dialog.show(fm, null);
        }
    }

    /**
     * The request key is not checked, because only one key is ever registered here.
     */
    private void onRowInputResult(int position, String requestKey, Bundle result) {
        onRowInputSaved(position, result);
    }

    /**
     * With nothing changed, Save acts as Refresh. Otherwise only the changed groups go into the
     * bundle; for instance, editing just the port sends only the Ethernet request.
     */
    public void saveSettings() {
        if (busy)
            return;

        if (!ethernetChanged && !snmpChanged) {
            refreshSettings();
            return;
        }

        deviceCallback.onSessionStart();
        setSaveEnabled(false);

        TransmissionBundle bundle = new TransmissionBundle();
        if (ethernetChanged)
            bundle.addTransmission(iccu.requestSetEthernetConfig(editedEthernet));
        if (snmpChanged)
            bundle.addTransmission(iccu.requestSetSnmpSettings(editedSnmp));

        bundle.setListener(NetworkSettingsFragment.this::onSaveResponse);
        iccu.enqueueBundle(bundle);
    }

    @SuppressWarnings("unchecked")
    private void onSaveResponse(ArrayList responseGroup) {
        final StatusCode ethernetResult = iccu.getSetEthernetResult(responseGroup);
        final StatusCode snmpResult = iccu.getSetSnmpResult(responseGroup);
        Activity activity = getActivity();
        if (activity != null)
            activity.runOnUiThread(() -> NetworkSettingsFragment.this.onSaveResult(ethernetResult, snmpResult));
    }

    private void onSaveResult(StatusCode ethernetResult, StatusCode snmpResult) {
        applySaveResult(ethernetResult, snmpResult);
    }

    /**
     * Addresses are shown as getHostAddress text. The port is formatted with Locale.US, so 502 is
     * shown as "502" with ASCII digits. A null argument leaves the rows unchanged.
     */
    public void showEthernetSettings(EthernetSettings ethernetSettings) {
        if (ethernetSettings != null) {
            ethernetIpText.setText(ethernetSettings.getIp().getHostAddress());
            ethernetSubnetText.setText(ethernetSettings.getSubnetMask().getHostAddress());
            ethernetGatewayText.setText(ethernetSettings.getGateway().getHostAddress());
            ethernetPortText.setText(String.format(Locale.US, "%d", ethernetSettings.getPort()));
        }
    }

    /**
     * Same as the Ethernet display: a null argument leaves the rows untouched, and trap IPs are
     * shown as getHostAddress text.
     */
    public void showSnmpSettings(SnmpSettings snmpSettings) {
        if (snmpSettings != null) {
            snmpNameText.setText(snmpSettings.getSystemName());
            snmpLocationText.setText(snmpSettings.getSystemLocation());
            snmpContactText.setText(snmpSettings.getSystemContact());
            snmpIp1Text.setText(snmpSettings.getTrapIp1().getHostAddress());
            snmpIp2Text.setText(snmpSettings.getTrapIp2().getHostAddress());
            snmpIp3Text.setText(snmpSettings.getTrapIp3().getHostAddress());
        }
    }

    /**
     * Ethernet data is requested every time; SNMP data only when the version check above passes.
     * Both come back in one response group, which applyLoadedSettings parses.
     */
    public void refreshSettings() {
        if (busy)
            return;

        deviceCallback.onSessionStart();
        setSaveEnabled(false);
        // The listener is attached before the SNMP request may be added. That is fine because
        // nothing is sent until enqueueBundle.
        final TransmissionBundle bundle = new TransmissionBundle()
                .addTransmission(iccu.requestEthernetConfig())
                .setListener(NetworkSettingsFragment.this::postSettingsResponse);
        if (SignModeTable.modeSpecG.compareWith(iccu.getDeviceVersion()) != Version.Comparison.Older) {
            bundle.addTransmission(iccu.requestGetSnmpSettings());
        }
        iccu.enqueueBundle(bundle);
    }

    private void postSettingsResponse(ArrayList responseGroup) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> NetworkSettingsFragment.this.applyLoadedSettings(responseGroup));
        }
    }

    /**
     * The session is ended and saving re-enabled before parsing, so a failed parse still releases
     * the busy spinner.
     */
    private void applyLoadedSettings(ArrayList responseGroup) {
        deviceCallback.onSessionEnd();
        setSaveEnabled(true);
        EthernetSettings ethernetSettings = iccu.parseEthernetConfig(responseGroup);
        setEthernetSettings(ethernetSettings);
        SnmpSettings snmpSettings = iccu.parseSnmpSettings(responseGroup);
        setSnmpSettings(snmpSettings);
    }

    /**
     * The parsed object itself becomes the committed copy and a clone becomes the edited copy. A
     * null result leaves both copies as they were and shows a toast.
     */
    public void setEthernetSettings(EthernetSettings ethernetSettings) {
        if (ethernetSettings != null) {
            committedEthernet = ethernetSettings;
            editedEthernet = ethernetSettings.clone();
            showEthernetSettings(ethernetSettings);
            updateSaveButtonTitle();
        } else {
            Toast.makeText(getContext(), "Unable to obtain Network settings.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null result, which a device that was not asked for SNMP data may produce, is ignored
     * without a message, so the SNMP copies keep their earlier values.
     */
    public void setSnmpSettings(SnmpSettings snmpSettings) {
        if (snmpSettings != null) {
            committedSnmp = snmpSettings;
            editedSnmp = snmpSettings.clone();
            showSnmpSettings(snmpSettings);
            updateSaveButtonTitle();
        }
    }

    @SuppressWarnings("unchecked")
    private void showTestTrapResult(ArrayList responseGroup) {
        // The trap outcome is read through getSetSnmpResult and counts as sent only when it
        // equals StatusCode.Success.
        final Enum resetResult = iccu.getSetSnmpResult(responseGroup);
        if (resetResult == StatusCode.Success) {
            Toast.makeText(getContext(), "SNMP test trap has been sent.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(),
                    String.format(Locale.US, "Unable to send test trap. [System Response: %s]", resetResult.toString()),
                    Toast.LENGTH_LONG
            ).show();
        }
        // The session ends only after the toast, on the UI thread, mirroring the load and save
        // handlers.
        deviceCallback.onSessionEnd();
        setSaveEnabled(true);
    }

    /**
     * The unsaved-changes check comes before the busy check, so the warning appears even while
     * busy.
     */
    public void sendTestTrap() {
        if (snmpChanged) {
            Toast.makeText(getContext(), "Save SNMP changes prior to testing.", Toast.LENGTH_LONG).show();
            return;
        }

        if (busy)
            return;

        deviceCallback.onSessionStart();
        setSaveEnabled(false);
        final TransmissionBundle bundle = new TransmissionBundle();
        bundle.addTransmission(iccu.requestSnmpSettings());
        bundle.setListener(NetworkSettingsFragment.this::postTestTrapResult);
        iccu.enqueueBundle(bundle);
    }

    private void postTestTrapResult(ArrayList responseGroup) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> NetworkSettingsFragment.this.showTestTrapResult(responseGroup));
        }
    }

    private void onRestartClicked(View v) {
        restartCcu();
    }

    /**
     * Sends a device reset using CallCode.PEDESTRIAN_63. This runs from the snackbar action after
     * an Ethernet save.
     */
    private void restartCcu() {
        if (busy)
            return;

        deviceCallback.onSessionStart();
        setSaveEnabled(false);
        final TransmissionBundle bundle = new TransmissionBundle()
                .addTransmission(iccu.requestResetDevice(CallCode.PEDESTRIAN_63))
                .setListener(NetworkSettingsFragment.this::postRestartResult);
        iccu.enqueueBundle(bundle);
    }

    private void postRestartResult(ArrayList responseGroup) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> NetworkSettingsFragment.this.handleRestartResponse(responseGroup));
        }
    }

    @SuppressWarnings("unchecked")
    private void handleRestartResponse(ArrayList responseGroup) {
        final StatusCode result = iccu.getResetResult(responseGroup);
        logResetResult(result);
    }

    /**
     * The reset result is only logged. The device manager is then reset and the fragment marked
     * busy, which blocks every request and disables Save until a later onResume finds a device
     * manager again.
     */
    private void logResetResult(StatusCode result) {
        Log.d(TAG, "resetCcuResponse(result = " + result + ")");
        deviceCallback.onSessionEnd();
        iccu.reset();
        setBusy(true);
    }

    /**
     * A null result (the dialog returned no text) changes nothing. A parse failure, for example
     * port text "abc" making Integer.parseInt throw, shows a toast before the setter runs, so
     * neither the edited copy, the summary nor the title changes.
     */
    private void onRowInputSaved(int position, Bundle bundle) {
        String result = bundle.getString("com.weldelio.eng.fieldserviceforinavigator.singleTextInput.filename");
        if (result != null) {
            try {
                switch (position) {
                    case 0:
                        editedEthernet.setIp(ByteUtils.parseIpAddress(result));
                        break;
                    case 1:
                        editedEthernet.setSubnetMask(ByteUtils.parseIpAddress(result));
                        break;
                    case 2:
                        editedEthernet.setGateway(ByteUtils.parseIpAddress(result));
                        break;
                    case 3:
                        editedEthernet.setPort(Integer.parseInt(result));
                        break;
                    case 4:
                        editedSnmp.setSystemName(result);
                        break;
                    case 5:
                        editedSnmp.setSystemLocation(result);
                        break;
                    case 6:
                        editedSnmp.setSystemContact(result);
                        break;
                    case 7:
                        editedSnmp.setTrapIp1(ByteUtils.parseIpAddress(result));
                        break;
                    case 8:
                        editedSnmp.setTrapIp2(ByteUtils.parseIpAddress(result));
                        break;
                    case 9:
                        editedSnmp.setTrapIp3(ByteUtils.parseIpAddress(result));
                        break;
                }
                // The summary shows the text as the user typed it, not re-rendered through
                // getHostAddress, until the next load.
                setSummaryText(position, result);
                updateSaveButtonTitle();
            } catch (Exception e) {
                Toast.makeText(getContext(), "Saved input resulted in invalid value.", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps a row index to its summary view using the same numbering as the click listeners. An
     * unknown index leaves every view untouched.
     */
    private void setSummaryText(int position, String result) {
        AppCompatTextView textView = null;
        switch (position) {
            case 0:
                textView = ethernetIpText;
                break;
            case 1:
                textView = ethernetSubnetText;
                break;
            case 2:
                textView = ethernetGatewayText;
                break;
            case 3:
                textView = ethernetPortText;
                break;
            case 4:
                textView = snmpNameText;
                break;
            case 5:
                textView = snmpLocationText;
                break;
            case 6:
                textView = snmpContactText;
                break;
            case 7:
                textView = snmpIp1Text;
                break;
            case 8:
                textView = snmpIp2Text;
                break;
            case 9:
                textView = snmpIp3Text;
                break;
        }

        if (textView != null) {
            textView.setText(result);
        }
    }

    /**
     * Each flag is true only when both copies exist and equals reports a difference. If either
     * copy is null, the flag is false.
     */
    private void updateSaveButtonTitle() {
        if (committedEthernet != null && editedEthernet != null)
            ethernetChanged = !committedEthernet.equals(editedEthernet);
        else
            ethernetChanged = false;

        if (committedSnmp != null && editedSnmp != null)
            snmpChanged = !committedSnmp.equals(editedSnmp);
        else
            snmpChanged = false;

        MenuItem saveButton;
        int stringId;
        // Both branches look up the same item; only the title resource differs, and
        // onSaveOrRefreshClicked later reads that title back.
        if (ethernetChanged || snmpChanged) {
            saveButton = menu.findItem(R.id.save);
            stringId = R.string.menuText_save;
        } else {
            saveButton = menu.findItem(R.id.save);
            stringId = R.string.menuText_refresh;
        }
        saveButton.setTitle(stringId);
    }

    private void onSendTrapClicked(View v) {
        Log.d(TAG, "Send Test Trap Button Clicked.");
        sendTestTrap();
    }

    /**
     * Each row gets its own listener holding a fixed index, and the editor uses that index to pick
     * which dialog to show.
     */
    private class RowClickListener implements View.OnClickListener {
        int position;

        private RowClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            showRowEditor(position);
        }
    }
}
