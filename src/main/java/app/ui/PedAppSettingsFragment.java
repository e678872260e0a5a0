/*
 * Android fragment that shows and edits the PedApp settings of the selected button through a
 * DeviceManager, which it reaches from a Bluetooth LE service binder stored in its arguments. On
 * resume it looks up the device manager and fills the button spinner. It then either requests the
 * settings from the device or, for the iNav model, shows default settings with the setting rows
 * disabled. Two PedAppSettings objects are kept: savedSettings as last read from the device and
 * currentSettings as edited through the selector dialogs and the enable switch. A save is sent
 * only when they differ. Device replies arrive through TransmissionBundle listeners and are moved
 * to the UI thread before they are parsed, and a successful save is followed by a fresh read.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.ble.DeviceManager;
import app.ble.SignModeTable;
import app.ble.StatusCode;
import app.ble.TransmissionBundle;
import app.dialog.OptionSelectDialog;
import app.firmware.ButtonInfo;
import app.firmware.DeviceCallback;
import app.firmware.PedAppSettings;
import app.firmware.Refreshable;
import app.model.ByteUtils;
import app.model.CallCode;
import app.model.CompassDirection;

import java.util.ArrayList;

/**
 * The host activity must implement both DeviceCallback and Refreshable, and onAttach enforces this
 * by casting it.
 */
public class PedAppSettingsFragment extends BaseFragment {
    private static final String TAG = PedAppSettingsFragment.class.getSimpleName();
    /**
     * Fragment result key that OptionSelectDialog results are delivered under, and that
     * showSelectorDialog listens on.
     */
    private static final String OPTION_SELECT = "com.weldelio.eng.fieldserviceforinavigator.optionSelect";
    private static final String BUNDLED_SERVICE = "BUNDLED_SERVICE";
    /**
     * Type codes shared by the selector and info listeners. INFO_ENABLE only has an info dialog,
     * so showSelectorDialog returns early for any code without a selector.
     */
    private static final int PED_PHASE = 0;
    private static final int CORNER_LOCATION = 1;
    private static final int VOLUME_BOOST = 2;
    private static final int INFO_ENABLE = 4;
    /**
     * Host activity. It is told when a device request starts and ends so it can show its busy
     * state.
     */
    private DeviceCallback busyListener;
    /**
     * Host activity. It is asked to refresh when the edit-intersection button finds nothing left
     * to save.
     */
    private Refreshable settingsListener;
    /**
     * Null until onCreateOptionsMenu runs, so both enable helpers check it before touching the
     * save item.
     */
    private Menu optionsMenu;

    // view references
    private Spinner spinner;
    private TextView offlineText;
    private LinearLayout enableParentLayout;
    private RelativeLayout enableLayout;
    private SwitchCompat enableSwitch;
    private RelativeLayout pedPhaseLayout;
    private RelativeLayout cornerLocationLayout;
    private RelativeLayout volumeBoostLayout;
    private TextView enableSummaryText;
    private TextView pedPhaseText;
    private TextView cornerLocationText;
    private TextView volumeBoostText;
    private Button editIntersectionButton;

    // state variables
    private int selectedPosition;
    /**
     * Starts true and stays true until onResume finds a device manager. refreshView sets it true
     * again when no buttons are connected.
     */
    private boolean disconnected = true;
    /**
     * Set by saveIfChanged before a save. When the reload after a successful save arrives,
     * applyLoadedSettings clears it and calls saveIfChanged again, which now finds the settings
     * equal and refreshes the host. If the save fails, it stays true until the next successful
     * load.
     */
    private boolean savePending = false;
    private DeviceManager deviceManager;
    /**
     * Snapshot of what the device reported. It is compared with currentSettings through equals to
     * decide whether a save is needed.
     */
    private PedAppSettings savedSettings = null;
    /**
     * Editable copy made from savedSettings, so that edits do not change the snapshot.
     */
    private PedAppSettings currentSettings = null;

    /**
     * The binder is put in the arguments bundle so that onResume can reach the service again each
     * time the fragment resumes.
     */
    public static PedAppSettingsFragment newInstance(BluetoothLeService.LocalBinder localBinder) {
        PedAppSettingsFragment fragment = new PedAppSettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putBinder(BUNDLED_SERVICE, localBinder);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            busyListener = (DeviceCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement BusySpinnerActivationListener.");
        }
        try {
            settingsListener = (Refreshable) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement PedAppSettingsListener.");
        }
    }

    // options (action bar) menu ====================
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The save item starts disabled and is enabled again once a read completes or the
        // connection state allows it.
        inflater.inflate(R.menu.menu_fragment_save_button, menu);
        super.onCreateOptionsMenu(menu, inflater);
        optionsMenu = menu;
        setControlsEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);    // required for the save menu option
        View view = inflater.inflate(R.layout.fragment_pedapp_settings, container, false);

        spinner = view.findViewById(R.id.spinner_pbs);
        offlineText = view.findViewById(R.id.text_offline);

        enableParentLayout = view.findViewById(R.id.layout_parent_enable);
        enableLayout = view.findViewById(R.id.layout_enable);
        enableSwitch = view.findViewById(R.id.switch_enable);
        ImageButton enableInfoButton = view.findViewById(R.id.button_enable_info);
        enableSummaryText = view.findViewById(R.id.text_summary_enable);

        pedPhaseLayout = view.findViewById(R.id.layout_ped_phase);
        pedPhaseText = view.findViewById(R.id.text_subtitle_ped_phase);
        ImageButton pedPhaseInfoButton = view.findViewById(R.id.button_ped_phase_info);

        cornerLocationLayout = view.findViewById(R.id.layout_corner_location);
        cornerLocationText = view.findViewById(R.id.text_subtitle_corner_location);
        ImageButton cornerLocationInfoButton = view.findViewById(R.id.button_corner_location_info);

        volumeBoostLayout = view.findViewById(R.id.layout_volume_boost_amount);
        volumeBoostText = view.findViewById(R.id.text_subtitle_volume_boost_amount);
        ImageButton volumeBoostInfoButton = view.findViewById(R.id.button_volume_boost_amount_info);

        editIntersectionButton = view.findViewById(R.id.button_edit_intersection_info);
        editIntersectionButton.setOnClickListener(this::onEditIntersectionClick);

        // set listeners
        pedPhaseLayout.setOnClickListener(new SelectorClickListener(PED_PHASE));
        cornerLocationLayout.setOnClickListener(new SelectorClickListener(CORNER_LOCATION));
        volumeBoostLayout.setOnClickListener(new SelectorClickListener(VOLUME_BOOST));
        enableLayout.setOnClickListener(this::onEnableLayoutClick);
        enableSwitch.setOnCheckedChangeListener(this::onEnableChanged);
        enableInfoButton.setOnClickListener(new InfoClickListener(INFO_ENABLE));
        pedPhaseInfoButton.setOnClickListener(new InfoClickListener(PED_PHASE));
        cornerLocationInfoButton.setOnClickListener(new InfoClickListener(CORNER_LOCATION));
        volumeBoostInfoButton.setOnClickListener(new InfoClickListener(VOLUME_BOOST));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume called");

        // Re-enables the setting rows first, because an earlier iNav selection or failed read may
        // have left them disabled.
        setEnabledControls(true);

        setDisconnected(true);
        Bundle data = getArguments();
        if (data != null) {
            BluetoothLeService.LocalBinder localBinder = (BluetoothLeService.LocalBinder) data.getBinder(BUNDLED_SERVICE);
            if (localBinder != null) {
                BluetoothLeService service = localBinder.getService();
                deviceManager = service.getDeviceManager();
                if (deviceManager != null) {
                    setDisconnected(false);
                }
            }
        }

        // refreshView can set disconnected again when no buttons are connected, so the
        // disconnected check comes after it.
        refreshView();
        if (!disconnected) {
            // The iNav model gets fresh default settings and disabled rows instead of a device
            // read, followed by a not-available alert.
            if (deviceManager.getButtonFor(deviceManager.getSelectedDeviceAddress()).getModel() == DeviceManager.DeviceModel.iNav) {
                savedSettings = new PedAppSettings();
                currentSettings = new PedAppSettings();
                bindSettingsToViews();
                setEnabledControls(false);
                ByteUtils.showAlert(getActivity(), getString(R.string.not_available), getString(R.string.pedapp_not_available), 2);
            } else {
                loadSettings();
            }
        } else {
            // With no device, default objects are still created so that bindSettingsToViews and
            // the click handlers have non-null settings to work on.
            savedSettings = new PedAppSettings();
            currentSettings = new PedAppSettings();
            bindSettingsToViews();
        }
    }

    @Override
    public String getTitle() {
        return "PedApp";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");
        // Only the save item is handled, but true is returned for every item.
        switch (item.getItemId()) {
            case R.id.save:
                onSaveClicked();
                break;
        }
        return true;
    }
    // end of options (action bar) menu section ====================

    private void refreshView() {
        offlineText.setText(R.string.offline);
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (disconnected) {
            spinner.setVisibility(View.INVISIBLE);
            offlineText.setVisibility(View.VISIBLE);
            selectedPosition = -1;
        } else {
            if (deviceManager.isBikeDetect()) {
                spinner.setVisibility(View.GONE);
                offlineText.setVisibility(View.GONE);
                selectedPosition = 0;
            } else if (deviceManager.getButtons().size() == 0) {
                spinner.setVisibility(View.INVISIBLE);
                offlineText.setVisibility(View.VISIBLE);
                offlineText.setText(R.string.no_buttons_connected);
                selectedPosition = -1;
                setDisconnected(true);
            } else {
                offlineText.setVisibility(View.GONE);

                selectedPosition = deviceManager.getSelectedButtonIndex();
                // Anonymous adapter that centers the text of both the closed spinner view and its
                // drop-down rows.
                ArrayAdapter<ButtonInfo> spinnerArrayAdapter = new ArrayAdapter<ButtonInfo>(context, android.R.layout.simple_spinner_dropdown_item, deviceManager.getButtons()) {
                    View centerText(View result) {
                        TextView textView = result.findViewById(android.R.id.text1);
                        textView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                        textView.setGravity(Gravity.CENTER);
                        return result;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        return centerText(super.getView(position, convertView, parent));
                    }

                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        return centerText(super.getDropDownView(position, convertView, parent));
                    }
                };
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(spinnerArrayAdapter);
                // Shows the device manager's current selection before the listener is attached.
                spinner.setSelection(selectedPosition);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Copies the spinner choice into the device manager before
                        // checkNavigationMode. If storing the index throws, the error is only
                        // printed and the mode check still runs.
                        selectedPosition = spinner.getSelectedItemPosition();
                        try {
                            deviceManager.setSelectedButtonIndex(selectedPosition);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        checkNavigationMode();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                spinner.setVisibility(View.VISIBLE);
            }
        }
        Activity activity = getActivity();
        if (activity != null) {
            // Asks the activity to rebuild the options menu so the save item matches the new
            // state.
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Returns the ID used to address the selected button's PedApp requests. It prefers the
     * secondary ID and falls back to the lid. It returns null when the list holds no ButtonInfo at
     * the selected index.
     */
    private CallCode getSelectedConfig() {
        CallCode result = null;
        ButtonInfo info = deviceManager.getButtons().get(deviceManager.getSelectedButtonIndex());
        if (info != null) {
            result = info.getSecondaryId() != null ? info.getSecondaryId() : info.getLid();
        }
        return result;
    }

    /**
     * Reply listeners may run off the UI thread, so parsing and view updates are posted to it. A
     * reply that arrives after the fragment has left its activity is dropped.
     */
    private void loadSettingsOnUiThread(ArrayList receivedData) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> applyLoadedSettingsList(receivedData));
        }
    }

    private void applyLoadedSettingsList(ArrayList receivedData) {
        // parsePedAppResponse may return null, and applyLoadedSettings treats null as a read
        // error.
        applyLoadedSettings(deviceManager.parsePedAppResponse(receivedData));
    }

    private void saveResultOnUiThread(ArrayList receivedData) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> onSettingsSaved(receivedData, activity));
        }
    }

    /**
     * On success the busy state is not ended here. The reload started by loadSettings ends it when
     * its reply arrives, and it also brings savedSettings back in line with the device.
     */
    private void onSettingsSaved(ArrayList receivedData, Activity activity) {
        StatusCode result = deviceManager.getPedAppResult(receivedData);
        if (result == StatusCode.Success) {
            Toast.makeText(activity, "PedApp Settings saved.", Toast.LENGTH_SHORT).show();
            loadSettings();
        } else {
            busyListener.onSessionEnd();
            // On failure there is no reload, so this branch must end the session and re-enable the
            // controls itself.
            setControlsEnabled(true);
            ByteUtils.showAlert(activity, "Error", "Error occurred while setting PedApp Settings: " + result.name(), 1);
        }
    }

    /**
     * Called after the spinner picks a button. For iNav it first enables the spinner and save
     * item, then disables the setting rows. Because setEnabledControls runs second, the save item
     * ends up disabled while the spinner stays usable for choosing another button.
     */
    private void checkNavigationMode() {
        if (deviceManager.getButtonFor(deviceManager.getSelectedDeviceAddress()).getModel() == DeviceManager.DeviceModel.iNav) {
            setControlsEnabled(true);
            setEnabledControls(false);
            savedSettings = new PedAppSettings();
            currentSettings = new PedAppSettings();
            savedSettings.setEnabled(false);
            currentSettings.setEnabled(false);
            bindSettingsToViews();
            ByteUtils.showAlert(getActivity(), getString(R.string.not_available), getString(R.string.pedapp_not_available), 2);
        } else {
            setEnabledControls(true);
            loadSettings();
        }
    }

    /**
     * Each request calls busyListener.onSessionStart() and disables controls. The matching onSessionEnd()
     * comes from applyLoadedSettings, or from onSettingsSaved on failure. If there is no secondary
     * byte, nothing is sent and the busy state is left untouched.
     */
    private void loadSettings() {
        if (disconnected) {
            return;
        }
        // Nothing is sent when the selected button has no ButtonInfo.
        CallCode settingsConfig = getSelectedConfig();
        if (settingsConfig == null) {
            return;
        }
        busyListener.onSessionStart();
        setControlsEnabled(false);
        deviceManager.enqueueBundle(
                new TransmissionBundle()
                        .addTransmission(deviceManager.requestPedAppGet(settingsConfig))
                        .setListener(this::loadSettingsOnUiThread));
    }

    /**
     * Ends the busy session opened by loadSettings before anything else, so that the host's busy
     * state is cleared even when the read failed.
     */
    private void applyLoadedSettings(PedAppSettings settings) {
        busyListener.onSessionEnd();
        setControlsEnabled(true);
        savedSettings = settings;
        if (savedSettings != null) {
            // Edits go to a copy, so savedSettings keeps the device's values for the equality
            // check.
            currentSettings = savedSettings.copy();
            Log.d(TAG, savedSettings.toString());
            if (currentSettings != null) {
                bindSettingsToViews();
                // A save started by saveIfChanged finishes here. The second call to saveIfChanged
                // sees equal settings and calls settingsListener.refresh.
                if (savePending) {
                    savePending = false;
                    saveIfChanged();
                }
            }
        } else {
            // After a failed read the setting rows are disabled, so nothing can be edited against
            // null settings.
            currentSettings = null;
            setEnabledControls(false);
            ByteUtils.showAlert(getActivity(), "Error", "Error occurred while reading PedApp Settings.", 1);
        }
    }

    /**
     * Used before leaving for intersection editing. When offline or unchanged, the host is
     * refreshed at once. Otherwise the save runs first, and the refresh waits until the reload
     * after the save arrives.
     */
    private void saveIfChanged() {
        if (disconnected || savedSettings.equals(currentSettings)) {
            settingsListener.refresh();
        } else {
            savePending = true;
            saveSettings();
        }
    }

    /**
     * Sends currentSettings as a PedApp command. Like loadSettings, it does nothing when offline
     * or when no button config is found.
     */
    private void saveSettings() {
        if (disconnected) {
            return;
        }
        CallCode settingsConfig = getSelectedConfig();
        if (settingsConfig == null) {
            return;
        }
        busyListener.onSessionStart();
        setControlsEnabled(false);
        deviceManager.enqueueBundle(
                new TransmissionBundle()
                        .addTransmission(deviceManager.requestPedAppCommand(settingsConfig, currentSettings))
                        .setListener(this::saveResultOnUiThread));
    }

    /**
     * The request key is ignored. The selector type captured when the dialog opened decides which
     * setting changes.
     */
    private void onSelectorResult(int selectorType, String requestKey, Bundle result) {
        applyOptionSelection(selectorType, result);
    }

    /**
     * Writes currentSettings into the views and resets any phase or volume level outside its name
     * table to 0, so the array lookups stay in range.
     */
    private void bindSettingsToViews() {
        enableParentLayout.setVisibility(View.VISIBLE);
        if (!disconnected && deviceManager != null) {
            ButtonInfo buttonInfo = deviceManager.getButtons().get(deviceManager.getSelectedButtonIndex());
            if (buttonInfo != null) {
                // The enable row is hidden for buttons whose active firmware equals
                // SignModeTable.modeSpecUpperC.
                if (SignModeTable.modeSpecUpperC.equals(buttonInfo.getActiveFirmware())) {
                    enableParentLayout.setVisibility(View.GONE);
                }
            }
        }

        // For example, a phase of -1 is stored back as 0 and shows PHASE_NAMES[0].
        if (currentSettings.getPhase() < 0 || currentSettings.getPhase() >= PedAppSettings.PHASE_NAMES.length) {
            currentSettings.setPhase(0);//SelfReset
        }
        pedPhaseText.setText(PedAppSettings.PHASE_NAMES[currentSettings.getPhase()]);

        cornerLocationText.setText(currentSettings.getCornerLocation().toString());

        if (savedSettings.getVolBoostLevel() >= PedAppSettings.PERCENT_NAMES.length || savedSettings.getVolBoostLevel() < 0) {
            currentSettings.setVolBoostLevel(0);//SelfReset
        }
        volumeBoostText.setText(PedAppSettings.PERCENT_NAMES[currentSettings.getVolBoostLevel()]);

        // setChecked calls onEnableChanged only when the checked state actually changes. That
        // listener writes the value back into currentSettings and updates the summary text.
        enableSwitch.setChecked(currentSettings.isEnabled());
    }

    /**
     * Applies the index chosen in the dialog to currentSettings and its subtitle. Any exception is
     * only printed, so a bad result leaves the earlier value in place.
     */
    private void applyOptionSelection(int selectorType, Bundle result) {
        try {
            int selection = result.getInt("com.weldelio.eng.fieldserviceforinavigator.optionSelect.value");
            switch (selectorType) {
                case PED_PHASE:
                    currentSettings.setPhase(selection);
                    // An index outside PHASE_NAMES, such as -1 or the table length, is replaced
                    // with 0 before it is used to look up the name.
                    if (currentSettings.getPhase() < 0 || currentSettings.getPhase() >= PedAppSettings.PHASE_NAMES.length) {
                        currentSettings.setPhase(0);//SelfReset
                    }
                    pedPhaseText.setText(PedAppSettings.PHASE_NAMES[currentSettings.getPhase()]);
                    break;
                case CORNER_LOCATION:
                    // Corner location is stored as the CompassDirection for the chosen index. No
                    // range check is done here.
                    currentSettings.setCornerLocation(CompassDirection.fromIndex(selection));
                    cornerLocationText.setText(currentSettings.getCornerLocation().toString());
                    break;
                case VOLUME_BOOST:
                    currentSettings.setVolBoostLevel(selection);
                    if (currentSettings.getVolBoostLevel() >= PedAppSettings.PERCENT_NAMES.length || currentSettings.getVolBoostLevel() < 0) {
                        currentSettings.setVolBoostLevel(0);//SelfReset
                    }
                    volumeBoostText.setText(PedAppSettings.PERCENT_NAMES[currentSettings.getVolBoostLevel()]);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the option dialog with the options, starting selection and title for the given type.
     * Registering the result listener under the same key each time replaces the previous one, so
     * only the newest selector receives the result.
     */
    private void showSelectorDialog(int selectorType) {
        FragmentManager fm = getParentFragmentManager();
        String[] options = {};
        int selection = 0;
        int titleId = 0;
        switch (selectorType) {
            case PED_PHASE:
                options = PedAppSettings.PHASE_NAMES;
                // Keeps the starting selection at or below the last phase option. For example,
                // with 4 names a phase of 9 starts on index 3.
                selection = Math.min(currentSettings.getPhase(), options.length - 1);
                titleId = R.string.ped_phase;
                break;
            case CORNER_LOCATION:
                options = CompassDirection.names(true);
                selection = currentSettings.getCornerLocation().index();
                titleId = R.string.corner_location;
                break;
            case VOLUME_BOOST:
                options = PedAppSettings.PERCENT_NAMES;
                selection = currentSettings.getVolBoostLevel();
                titleId = R.string.volume_boost_amount;
                break;
            default:
                return;
        }
        int finalSelectorType = selectorType;
        fm.setFragmentResultListener(OPTION_SELECT, this, (key, result) -> onSelectorResult(finalSelectorType, key, result));
        OptionSelectDialog
                .newInstance(titleId, selection, options, false)
                .show(fm, "DIALOG_SELECTOR");
    }

    /**
     * Shows a static help text for the given type. The OK button has no listener and only closes
     * the dialog.
     */
    private void showInfoDialog(int selectorType) {
        int titleId = 0;
        int messageId = 0;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        switch (selectorType) {
            case PED_PHASE:
                titleId = R.string.ped_phase;
                messageId = R.string.ped_phase_info;
                break;
            case CORNER_LOCATION:
                titleId = R.string.corner_location;
                messageId = R.string.corner_location_info;
                break;
            case VOLUME_BOOST:
                titleId = R.string.volume_boost_amount;
                messageId = R.string.volume_boost_amount_info;
                break;
            case INFO_ENABLE:
                titleId = R.string.pedapp_enable;
                messageId = R.string.pedapp_enable_info;
                break;
            default:
                return;
        }

        builder.setTitle(titleId)
                .setMessage(messageId);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Toggles the setting rows, the edit button and the save item, but not the spinner. This
     * differs from setControlsEnabled, which covers the spinner and the save item and guards the
     * edit button with the connection state.
     */
    private void setEnabledControls(boolean enabled) {
        enableLayout.setEnabled(enabled);
        enableSwitch.setEnabled(enabled);
        pedPhaseLayout.setEnabled(enabled);
        cornerLocationLayout.setEnabled(enabled);
        volumeBoostLayout.setEnabled(enabled);
        editIntersectionButton.setEnabled(enabled);

        if (optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(R.id.save);
            if (item != null) {
                item.setEnabled(enabled);
            }
        }
    }

    /**
     * Unlike saveIfChanged, this path leaves savePending unset, so a successful save only reloads
     * and does not refresh the host.
     */
    private void onSaveClicked() {
        if (savedSettings.equals(currentSettings)) {
            ByteUtils.showAlert(getActivity(), "Save Unnecessary", "Settings are already saved.", 2);
        } else {
            saveSettings();
        }
    }

    /**
     * Controls the parts that depend on the connection and busy state. The edit button is enabled
     * only while connected.
     */
    private void setControlsEnabled(boolean enabled) {
        if (optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(R.id.save);
            if (item != null) {
                item.setEnabled(enabled);
            }
        }
        spinner.setEnabled(enabled);
        if (!disconnected) {
            editIntersectionButton.setEnabled(enabled);
        }
    }

    private void onEnableLayoutClick(View view) {
        // Clicking the row flips the switch, which then runs onEnableChanged through its listener.
        enableSwitch.setChecked(!enableSwitch.isChecked());
    }

    /**
     * Changes only currentSettings. Nothing is sent until a save.
     */
    private void onEnableChanged(CompoundButton compoundButton, boolean checked) {
        Log.d(TAG, "onCheckedChanged(" + checked + ")");
        currentSettings.setEnabled(checked);
        enableSummaryText.setText(checked ? R.string.enabled : R.string.disabled);
    }

    private void onEditIntersectionClick(View view) {
        saveIfChanged();
    }

    /**
     * Keeping the flag and the controls in one setter makes the spinner and save item follow every
     * connection change.
     */
    private void setDisconnected(boolean disconnected) {
        this.disconnected = disconnected;
        setControlsEnabled(!disconnected);
    }

    /**
     * Opens the selector dialog for the type code given at construction.
     */
    private class SelectorClickListener implements View.OnClickListener {
        int index;

        private SelectorClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            showSelectorDialog(index);
        }
    }

    /**
     * Opens the info dialog for the type code given at construction.
     */
    private class InfoClickListener implements View.OnClickListener {
        int index;

        private InfoClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            showInfoDialog(index);
        }
    }
}
