/*
 * Shows and edits the iDetect settings of one unit reached through a bound Bluetooth LE service,
 * and writes them to that unit or to every marked unit. onResume takes the DeviceManager from the
 * binder that newInstance stored and fills the unit spinner. updateFirmwareStatus then decides
 * from the unit's firmware whether editing is allowed; when it is, queryRainLockoutCapability
 * enqueues a read whose replies come back through onReadResponseReceived and applySettings. Row
 * taps open dialogs through showOptionDialog, and their fragment results go to applyOptionResult,
 * which edits the shared settings and rainLockout fields and redraws through updateSettingsView.
 * Each device exchange is a TransmissionBundle bracketed by busyListener.onSessionStart and
 * onSessionEnd, with the save items and spinner disabled in between.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.model.ByteUtils;
import app.model.CallCode;
import app.model.Version;

import app.ble.DeviceManager;
import app.ble.Protocol;
import app.ble.Response;
import app.ble.SignModeTable;
import app.ble.Transmission2;
import app.ble.TransmissionBundle;

import app.dialog.OptionSelectDialog;
import app.dialog.SliderDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.firmware.ButtonInfo;
import app.firmware.DeviceCallback;
import app.firmware.IDetectSettings;
import app.firmware.IdetectProfile;
import app.firmware.ProfileOption;
import app.firmware.RainLockout;
import app.firmware.RangeSettings;

/**
 * Every view reference is looked up in onCreateView, and most methods read or replace the settings
 * and rainLockout fields in place. Bundle listeners may run off the UI thread, so each one hands
 * its work to runOnUiThread before touching views. The host activity must implement
 * DeviceCallback.
 */
public class IDetectSettingsFragment2 extends BaseFragment {
        private static final String TAG = IDetectSettingsFragment2.class.getSimpleName();

        /**
         * Null until onResume gets it from the service. getSelectedAddress and
         * onPrepareOptionsMenu check it for null. The send methods and queryRainLockoutCapability
         * rely on offline being false instead.
         */
        private DeviceManager unitManager;
        /**
         * Starts true, and setOfflineMode is its only writer. While it is true,
         * sendSettingsToUnit, sendSettingsToAllUnits and queryRainLockoutCapability return at once
         * without enqueuing anything.
         */
        private boolean offline = true;
        private Spinner unitSpinner;

        /**
         * Index into unitManager.getButtons(). It is -1 while offline or when no buttons exist, 0
         * for a bike-detect manager, and otherwise the manager's stored selection or the spinner
         * position the user picked.
         */
        private int selectedIndex;

        /**
         * The host activity, cast in onAttach. onSessionStart is called before each bundle is
         * enqueued. onSessionEnd is called once the replies have been handled or an error has been
         * shown.
         */
        private DeviceCallback busyListener;

        /**
         * Set in onCreateOptionsMenu. It is null before the menu exists, so setSaveMenuEnabled
         * does nothing until then.
         */
        private Menu menu;

        /**
         * Working copy that the switch and dialogs edit and that is sent on save.
         * updateFirmwareStatus replaces it with defaults for unsupported or unmarked units, and
         * applySettings replaces it with what the device reports.
         */
        private IDetectSettings settings;
        /**
         * Sent next to settings only when the profile is above 0 and rainLockoutCapable is true.
         * onCreateView starts it at lowSetting. It becomes defaultSetting whenever a profile of 1
         * or more is picked, and a device read overwrites it.
         */
        private RainLockout rainLockout;

        /**
         * Labels for the profile picker, indexed by settings.getProfile(). The list for a null
         * firmware is used until updateFirmwareStatus loads the list for a marked unit's firmware.
         */
        private String[] profileNames = ProfileOption.getProfileNames(null, false);

        /**
         * Decides whether a rain lockout write is added to a save and whether its row is shown for
         * profile 1. refreshUnitSpinner sets it true while offline and false when online.
         * queryRainLockoutCapability then sets it from the firmware check.
         */
        private boolean rainLockoutCapable = true;

        private TextView offlineText;
        private SwitchCompat enableSwitch;
        private TextView enableSummary;
        private LinearLayout enableLayout;
        private LinearLayout settingsLayout;
        private RelativeLayout profileLayout;
        private TextView profileSummary;
        private RelativeLayout rangeLayout;
        private TextView rangeSummary;
        private RelativeLayout extendedPushLayout;
        private TextView extendedPushSummary;
        private RelativeLayout minWaveLayout;
        private TextView minWaveSummary;
        private RelativeLayout rainLockoutLayout;
        private TextView rainLockoutSummary;
        private TextView summaryTitle;
        private TextView summaryText;

        /**
         * Stores the service binder in the arguments under BUNDLED_SERVICE. onResume reads it back
         * with the same key on every resume, so the two strings must stay equal.
         */
        public static IDetectSettingsFragment2 newInstance(BluetoothLeService.LocalBinder binder) {
                IDetectSettingsFragment2 f = new IDetectSettingsFragment2();
                Bundle args = new Bundle();
                args.putBinder("BUNDLED_SERVICE", binder);
                f.setArguments(args);
                return f;
        }

        /**
         * Runs each time the view is built and resets settings to defaults and rainLockout to
         * lowSetting, so values held before a rebuild are replaced. The five option rows are tied
         * to dialog indices here.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

                // Enable the FragmentManagers menu options
                setHasOptionsMenu(true);

                // Inflate the layout for this Fragment
                View view = inflater.inflate(R.layout.fragment_idetect_settings, container, false);

                settings = new IDetectSettings();
                rainLockout = RainLockout.LockoutPreset.lowSetting;

                // Get a reference to the Fragments views
                unitSpinner = (Spinner) view.findViewById(R.id.spinner_pbs);
                offlineText = (TextView) view.findViewById(R.id.text_offline);

                enableLayout = (LinearLayout) view.findViewById(R.id.layout_linear);
                enableSwitch = (SwitchCompat) view.findViewById(R.id.switch_enable);
                enableSummary = (TextView) view.findViewById(R.id.text_summary_enable);

                settingsLayout = (LinearLayout) view.findViewById(R.id.layout_settings);
                profileLayout = (RelativeLayout) view.findViewById(R.id.layout_profile);
                profileSummary = (TextView) view.findViewById(R.id.text_summary_profile);
                rangeLayout = (RelativeLayout) view.findViewById(R.id.layout_range);
                rangeSummary = (TextView) view.findViewById(R.id.text_summary_range);
                extendedPushLayout = (RelativeLayout) view.findViewById(R.id.layout_extendedPush);
                extendedPushSummary = (TextView) view.findViewById(R.id.text_summary_extendedPush);
                minWaveLayout = (RelativeLayout) view.findViewById(R.id.layout_param3);
                minWaveSummary = (TextView) view.findViewById(R.id.text_summary_param3);
                rainLockoutLayout = (RelativeLayout) view.findViewById(R.id.layout_param4);
                rainLockoutSummary = (TextView) view.findViewById(R.id.text_summary_param4);

                summaryTitle = (TextView) view.findViewById(R.id.text_title_summary);
                summaryText = (TextView) view.findViewById(R.id.text_summary);

                // The number given to each listener is the item value used by showOptionDialog and
                // applyOptionResult: 0 profile, 1 range, 2 extended push, 3 min wave time, 4 rain
                // lockout.
                profileLayout.setOnClickListener(new OptionClickListener(0));
                rangeLayout.setOnClickListener(new OptionClickListener(1));
                extendedPushLayout.setOnClickListener(new OptionClickListener(2));
                minWaveLayout.setOnClickListener(new OptionClickListener(3));
                rainLockoutLayout.setOnClickListener(new OptionClickListener(4));

                // The switch writes byte 1 or 0 straight into settings. It then redraws with
                // false, so updateSettingsView reads the switch as it now stands rather than
                // setting it again from settings.
                enableSwitch.setOnCheckedChangeListener((button, checked) -> {
                        settings.setEnabled((byte) (checked ? 1 : 0));
                        updateSettingsView(false);
                });

                // First draw, using the default settings, before any unit has been read.
                updateSettingsView(false);

                return view;
        }

        /**
         * Casts getActivity() rather than the context argument. A host that is not a
         * DeviceCallback fails here, when the fragment is attached, rather than at the first save
         * or read.
         */
        @Override
        public void onAttach(@NonNull Context context) {
                super.onAttach(context);
                try {
                        busyListener = (DeviceCallback) getActivity();
                } catch (ClassCastException e) {
                        throw new ClassCastException(context + " must implement BusySpinnerActivationListener.");
                }
        }

        /**
         * Inflates the menu with a save-to-all item only when online and the manager has more than
         * one button. refreshUnitSpinner calls invalidateOptionsMenu, so this runs again once the
         * button list is known. Save starts disabled and is enabled only once a unit's state has
         * been settled.
         */
        @Override
        public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
                if (!offline && unitManager != null && unitManager.getButtons().size() > 1) {
                        inflater.inflate(R.menu.menu_save_all, menu);
                } else {
                        inflater.inflate(R.menu.menu_fragment_save_button, menu);
                }

                super.onCreateOptionsMenu(menu, inflater);

                // Save a reference to the menu items
                this.menu = menu;

                // Disable save at beginning
                setControlsEnabled(false);
        }

        /**
         * Either single-save id leads to the same single-unit save. The method returns true for
         * every item, including ids it does not handle.
         */
        @Override
        public boolean onOptionsItemSelected(@NonNull MenuItem item) {
                Log.d(TAG, "onOptionsItemSelected");

                // Handle item selection
                if (item.getItemId() == R.id.save || item.getItemId() == R.id.menuItem_save) {
                        saveSettings();
                } else if (item.getItemId() == R.id.menuItem_save_to_all) {
                        saveSettingsToAllUnits();
                }

                // Indicate the event was consumed.
                return true;
        }

        @Override
        public void onPause() {
                super.onPause();
                Log.d(TAG, "onPause();");
        }

        /**
         * With more than one button, the single save item is renamed to the save-to text followed
         * by a space and the selected unit's name. With one button or no manager, the title is
         * left as inflated.
         */
        @Override
        public void onPrepareOptionsMenu(@NonNull Menu menu) {
                // Update the Menu Options
                if (unitManager != null) {
                        List<ButtonInfo> units = unitManager.getButtons();
                        if (units.size() > 1) {
                                // Update menu items based on the selected unit
                                String saveTo = getResources().getString(R.string.menuText_saveTo);
                                saveTo += ' ' + units.get(selectedIndex).getName();
                                MenuItem menuItem = menu.findItem(R.id.menuItem_save);
                                menuItem.setTitle(saveTo);
                        }
                }
                super.onPrepareOptionsMenu(menu);
        }

        /**
         * The connection is rebuilt on every resume. The fragment goes offline first and comes
         * online only when the binder yields a service whose DeviceManager is non-null. It then
         * refreshes the spinner and reselects the stored unit.
         */
        @Override
        public void onResume() {
                super.onResume();
                Log.d(TAG, "onResume()");

                // Get a reference to the FSS
                setOfflineMode(true);

                Bundle bundle = getArguments();
                if (bundle != null) {
                        BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) bundle.getBinder("BUNDLED_SERVICE");
                        if (binder != null) {
                                BluetoothLeService fieldService = binder.getService();
                                unitManager = fieldService.getDeviceManager();
                                if (unitManager != null) {
                                        setOfflineMode(false);
                                }
                        }
                }

                // Update the unit spinner
                refreshUnitSpinner();

                // Online, the stored index is reapplied to the manager and the firmware check runs
                // for that unit. That check may start a device read.
                if (!offline) {
                        // Select the Last Radio
                        try {
                                ButtonInfo unit = unitManager.getButtons().get(selectedIndex);
                                unitManager.setSelectedButtonIndex(selectedIndex);
                                updateFirmwareStatus(unit.isMarked(), unit.getActiveFirmware());
                        } catch (Exception e) {
                                e.printStackTrace();
                                profileNames = ProfileOption.getProfileNames(null, false);
                                settings = new IDetectSettings();
                                refreshSettings();
                        }
                } else {
                        // Offline shows the profile names for a null firmware and default
                        // settings. refreshSettings passes true, so the switch is also reset from
                        // those defaults.
                        profileNames = ProfileOption.getProfileNames(null, false);
                        settings = new IDetectSettings();
                        refreshSettings();
                }
        }

        @Override
        public String getSubtitle() {
                return "iDetect";
        }

        private void saveSettings() {
                sendSettingsToUnit();
        }

        private void saveSettingsToAllUnits() {
                sendSettingsToAllUnits();
        }

        /**
         * The save items and the unit spinner are always switched together. setSaveMenuEnabled
         * additionally requires enableLayout to be enabled before it enables any save item.
         */
        private void setControlsEnabled(boolean enabled) {
                setSaveMenuEnabled(enabled);
                unitSpinner.setEnabled(enabled);
        }

        /**
         * The only writer of offline. It also disables the controls when going offline and enables
         * them when coming online.
         */
        private void setOfflineMode(boolean isOffline) {
                offline = isOffline;
                setControlsEnabled(!offline);
        }

        /**
         * Writes to the selected unit only. The bundle holds the settings write, plus a rain
         * lockout write when the profile is above 0 and the unit is capable. Example: profile 1
         * with rainLockoutCapable true gives two transmissions and a true flag, so
         * handleWriteResult needs both results to be Ok. Profile 0 gives one transmission and a
         * false flag.
         */
        private void sendSettingsToUnit() {
                if (offline) return;

                // Get the corresponding Logical ID
                CallCode selectedAddress = getSelectedAddress();
                if (selectedAddress == null) return;

                // Activate the Busy Spinner
                busyListener.onSessionStart();
                setControlsEnabled(false);

                // Held in a one-element array because a plain boolean assigned twice is not
                // effectively final, and the listener lambda below could not capture it.
                boolean[] rainLockoutSet = {false};

                TransmissionBundle transmissionBundle = new TransmissionBundle();
                Transmission2 commandData = unitManager.requestSetDetectSettings(
                        selectedAddress,
                        settings
                );
                transmissionBundle.addTransmission(commandData);
                if (settings.getProfile() > 0 && rainLockoutCapable) {
                        rainLockoutSet[0] = true;
                        transmissionBundle.addTransmission(unitManager.requestSetRainLockout(
                                selectedAddress,
                                rainLockout)
                        );
                }

                // The flag travels with the bundle, so the result check knows whether a rain
                // lockout result must also be Ok.
                transmissionBundle.setListener(bundledData -> onWriteResponse(rainLockoutSet[0], bundledData));

                // The session started above ends in handleWriteResult when the write fails, or in
                // applySettings after the follow-up read when it succeeds.
                unitManager.enqueueBundle(transmissionBundle);
        }

        /**
         * Sends the current settings to every marked iNS unit whose firmware passes the threshold
         * check. Every other button is listed in notUpdated together with the reason it was
         * skipped. The replies are checked per unit in showWriteStatus.
         */
        private void sendSettingsToAllUnits() {
                if (offline) return;

                List<ButtonInfo> buttons = unitManager.getButtons();

                CallCode selectedAddress = getSelectedAddress();
                if (buttons.size() <= 0 || selectedAddress == null) return;

                // Get the ButtonInfo corresponding to the selected button
                Version minFirmware = SignModeTable.modeSpecZ;
                ButtonInfo selectedUnit = unitManager.getButtonFor(selectedAddress);
                if (selectedUnit != null && selectedUnit.getActiveFirmware() != null && selectedUnit.getActiveFirmware().isBelow(minFirmware)) {
                        minFirmware = selectedUnit.getActiveFirmware();
                }

                // Activate the Busy Spinner
                busyListener.onSessionStart();
                setControlsEnabled(false);

                // Units written to, keyed by logical id value. showWriteStatus removes each one as
                // its reply arrives and reports whatever is left as unanswered.
                HashMap<Byte, ButtonInfo> marked = new HashMap<>();
                TransmissionBundle transmissionBundle = new TransmissionBundle();
                // One block per skipped unit: its name, its state from describeDeviceState, and
                // the reason, each block followed by a blank line. showWriteStatus appends
                // failures here and uses the length to decide between a warning and a toast.
                StringBuilder notUpdated = new StringBuilder();

                // Worked out once for all units, from the selected unit's capability flag and the
                // current profile, not from each target unit's own firmware.
                boolean needsRainLockout = rainLockoutCapable && settings.getProfile() > 0;

                // Send command to all marked units
                for (ButtonInfo button : buttons) {
                        // Units that are not iNS, or are not marked, fall through to the outer
                        // else and are listed as having no iDetect feature.
                        if (button.getModel() == DeviceManager.DeviceModel.iNS && button.isMarked()) {
                                // minFirmware is modeSpecZ, or the selected unit's firmware when
                                // that is below it. A unit for which minFirmware.isAbove(its
                                // firmware) is false gets the commands; any other unit is listed
                                // as old firmware.
                                if (!minFirmware.isAbove(button.getActiveFirmware())) {
                                        // Store the tracking data
                                        Log.d(TAG, String.format(Locale.US, "Sending command to %d", button.getLid().getValue()));
                                        Transmission2 commandData = unitManager.requestSetDetectSettings(
                                                button.getLid(),
                                                settings
                                        );
                                        transmissionBundle.addTransmission(commandData);
                                        if (needsRainLockout) {
                                                Transmission2 rainLockoutCmd = unitManager.requestSetRainLockout(
                                                        button.getLid(),
                                                        rainLockout
                                                );
                                                transmissionBundle.addTransmission(rainLockoutCmd);
                                        }
                                        // The continue skips the trailing blank line, which is
                                        // appended only after a not-updated entry.
                                        marked.put(button.getLid().getValue(), button);
                                        continue;
                                } else {
                                        // Do not update units with older firmware
                                        notUpdated.append(button.getName());
                                        notUpdated.append(" (").append(unitManager.describeDeviceState(button.getLid())).append(')');
                                        notUpdated.append("\n   -- Old Firmware: v").append(button.getActiveFirmware());
                                }
                        } else {
                                notUpdated.append(button.getName());
                                notUpdated.append(" (").append(unitManager.describeDeviceState(button.getLid())).append(')');
                                notUpdated.append("\n   -- No iDetect Feature");
                        }
                        notUpdated.append("\n\n");
                }

                // marked and notUpdated are captured by this listener and filled in further when
                // the replies are processed.
                transmissionBundle.setListener(bundledData -> onBroadcastResponse(marked, notUpdated, bundledData));

                unitManager.enqueueBundle(transmissionBundle);
        }

        /**
         * The argument is ANDed with enableLayout.isEnabled(), so save stays disabled while the
         * iDetect block is greyed out, for example for an unmarked unit. Each item is looked up
         * and null-checked because a given menu may not contain both ids.
         */
        private void setSaveMenuEnabled(boolean enabled) {
                enabled = enabled && enableLayout.isEnabled();
                if (menu != null) {
                        MenuItem saveItem = menu.findItem(R.id.save);
                        if (saveItem != null) {
                                saveItem.setEnabled(enabled);
                        }
                        saveItem = menu.findItem(R.id.menuItem_save_to_all);
                        if (saveItem != null) {
                                saveItem.setEnabled(enabled);
                        }
                }
        }

        /**
         * Sets offlineText, spinner visibility, selectedIndex and rainLockoutCapable for three
         * cases: offline, a bike-detect manager, or a list of buttons. An empty button list
         * switches to offline mode.
         */
        private void refreshUnitSpinner() {
                offlineText.setText(R.string.offline);
                if (offline) {
                        // While offline the rain lockout row may appear for profile 1. Online, the
                        // flag stays false until the firmware check in queryRainLockoutCapability
                        // sets it.
                        rainLockoutCapable = true;
                        unitSpinner.setVisibility(View.INVISIBLE);
                        offlineText.setVisibility(View.VISIBLE);
                        selectedIndex = -1;
                } else {
                        rainLockoutCapable = false;
                        // A bike-detect manager hides both the spinner and the offline text and
                        // always uses index 0.
                        if (unitManager.isBikeDetect()) {
                                // Spinner is not used
                                unitSpinner.setVisibility(View.GONE);
                                offlineText.setVisibility(View.GONE);
                                selectedIndex = 0;
                        } else {
                                // No buttons means offline: the spinner is hidden, the no-buttons
                                // text is shown, and setOfflineMode disables save and the spinner.
                                if (unitManager.getButtons().size() == 0) {
                                        unitSpinner.setVisibility(View.INVISIBLE);
                                        offlineText.setVisibility(View.VISIBLE);
                                        offlineText.setText(R.string.no_buttons_connected);
                                        selectedIndex = -1;
                                        setOfflineMode(true);
                                } else {
                                        offlineText.setVisibility(View.GONE);

                                        // Get the last selected index
                                        selectedIndex = unitManager.getSelectedButtonIndex();

                                        // Both the closed view and the dropdown rows go through
                                        // centerItemText, which centres the standard text1 label.
                                        // Each entry's text is whatever ArrayAdapter renders for a
                                        // ButtonInfo.
                                        ArrayAdapter<ButtonInfo> adapter = new ArrayAdapter<ButtonInfo>(getContext(), android.R.layout.simple_spinner_dropdown_item, unitManager.getButtons()) {
                                                @NonNull
                                                @Override
                                                public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                                                        return centerItemText(super.getDropDownView(position, convertView, parent));
                                                }

                                                @NonNull
                                                @Override
                                                public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                                                        return centerItemText(super.getView(position, convertView, parent));
                                                }

                                                View centerItemText(View textView) {
                                                        TextView tv = (TextView) textView.findViewById(android.R.id.text1);
                                                        tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                                        tv.setGravity(Gravity.CENTER);
                                                        return textView;
                                                }
                                        };
                                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                                        // Apply the adapter to the spinner
                                        unitSpinner.setAdapter(adapter);
                                        // The stored selection is applied before the listener
                                        // below is attached.
                                        unitSpinner.setSelection(selectedIndex);

                                        // Setup a callback when the user selects a unit
                                        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                        // Reads the position back from the spinner and
                                                        // stores it in the manager so onResume can restore
                                                        // it. The firmware check for the new unit is then
                                                        // posted to the UI thread. Any exception here is
                                                        // only printed.
                                                        selectedIndex = unitSpinner.getSelectedItemPosition();
                                                        try {
                                                                final ButtonInfo unit = unitManager.getButtons().get(selectedIndex);
                                                                unitManager.setSelectedButtonIndex(selectedIndex);

                                                                // Go to the UI Thread
                                                                Activity activity = getActivity();
                                                                if (activity != null) {
                                                                        activity.runOnUiThread(() -> selectUnit(unit));
                                                                }
                                                        } catch (final Exception e) {
                                                                e.printStackTrace();
                                                        }
                                                }

                                                private void selectUnit(final ButtonInfo selectedUnit) {
                                                        updateFirmwareStatus(selectedUnit.isMarked(), selectedUnit.getActiveFirmware());
                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> parent) {
                                                }
                                        });

                                        unitSpinner.setVisibility(View.VISIBLE);
                                }
                        }
                }

                // Update the options menu
                Activity activity = getActivity();
                if (activity != null) {
                        ((Activity) getActivity()).invalidateOptionsMenu();
                }
        }

        /**
         * Decides from the marked flag and the firmware whether the iDetect block is editable. In
         * every case it first clears rainLockoutCapable. Only a marked unit whose firmware is
         * neither modeSpecR nor modeSpecQ gets an editable block and a device read. Every other
         * case resets settings to defaults and leaves the block greyed out at half alpha.
         */
        private void updateFirmwareStatus(boolean marked, Version Firmware) {
                rainLockoutCapable = false;
                if (Firmware != null) {
                        // Firmware equal to modeSpecR or modeSpecQ is treated as needing an
                        // upgrade, whether or not the unit is marked.
                        boolean isRadioAndAllianceHybrid = Firmware.equals(SignModeTable.modeSpecR) || Firmware.equals(SignModeTable.modeSpecQ);
                        if (marked) {
                                if (!isRadioAndAllianceHybrid) {
                                        // iDetect Feature supported
                                        profileNames = ProfileOption.getProfileNames(Firmware, false);
                                        enableLayout.setEnabled(true);
                                        enableSwitch.setEnabled(true);
                                        enableLayout.setAlpha(1F);
                                        summaryTitle.setVisibility(View.VISIBLE);
                                        summaryText.setVisibility(View.VISIBLE);

                                        // Controls are not re-enabled on this path. applySettings
                                        // enables them when the read finishes, and if the query
                                        // returns early they stay as they were.
                                        queryRainLockoutCapability();
                                } else {
                                        // iDetect Feature not supported for this Unit
                                        enableLayout.setEnabled(false);
                                        enableSwitch.setEnabled(false);
                                        enableLayout.setAlpha(0.5F);
                                        summaryText.setText(R.string.idetect_summary_upgradeneeded);
                                        summaryTitle.setVisibility(View.VISIBLE);
                                        summaryText.setVisibility(View.VISIBLE);
                                        // Defaults replace the previous unit's values.
                                        // setControlsEnabled(true) only re-enables the spinner
                                        // here, because enableLayout is now disabled and
                                        // setSaveMenuEnabled therefore keeps save off.
                                        settings = new IDetectSettings();
                                        setControlsEnabled(true);
                                }
                        } else {
                                if (!isRadioAndAllianceHybrid) {
                                        // iDetect supported, but unit not installed
                                        enableLayout.setEnabled(false);
                                        enableSwitch.setEnabled(false);
                                        enableLayout.setAlpha(0.5F);
                                        summaryText.setText(R.string.idetect_summary_notinstalled);
                                        summaryTitle.setVisibility(View.VISIBLE);
                                        summaryText.setVisibility(View.VISIBLE);
                                        settings = new IDetectSettings();
                                } else {
                                        // iDetect Feature not supported for this Unit
                                        enableLayout.setEnabled(false);
                                        enableSwitch.setEnabled(false);
                                        enableLayout.setAlpha(0.5F);
                                        summaryText.setText(R.string.idetect_summary_upgradeneeded);
                                        summaryTitle.setVisibility(View.VISIBLE);
                                        summaryText.setVisibility(View.VISIBLE);
                                        settings = new IDetectSettings();
                                }
                                // Both unmarked cases re-enable the spinner. Save stays off for
                                // the same enableLayout reason.
                                setControlsEnabled(true);
                        }
                } else {
                        // iDetect Settings not supported
                        enableLayout.setEnabled(false);
                        enableSwitch.setEnabled(false);
                        enableLayout.setAlpha(0.5F);
                        summaryText.setText(R.string.idetect_summary_notinstalled);
                        summaryTitle.setVisibility(View.VISIBLE);
                        summaryText.setVisibility(View.VISIBLE);
                        settings = new IDetectSettings();
                        setControlsEnabled(true);
                }
        }

        /**
         * Redraws and also sets the switch from settings, unlike the switch listener's redraw.
         */
        private void refreshSettings() {
                updateSettingsView(true);
        }

        /**
         * Draws every row from settings and rainLockout. When updateSwitch is true the switch is
         * set from settings first; the rest of the view then follows the switch state. Profile 0
         * and profile 1 cast settings.getSettings() to different types, and any stored index
         * outside its label array is written back to a fixed default before it is used.
         */
        private void updateSettingsView(boolean updateSwitch) {
                Context context = getContext();
                // Returns early when getContext() yields no context.
                if (context ==  null) return;

                if (updateSwitch) {
                        boolean isEnabled = settings.getEnabled() == (byte) 1;
                        enableSwitch.setChecked(isEnabled);
                }
                boolean enabled = enableSwitch.isChecked();
                enableSummary.setText(enabled ? R.string.enabled : R.string.disabled);

                summaryTitle.setVisibility(View.VISIBLE);
                summaryText.setVisibility(View.VISIBLE);

                profileLayout.setEnabled(enabled);
                rangeLayout.setEnabled(enabled);
                extendedPushLayout.setEnabled(enabled);
                minWaveLayout.setEnabled(enabled);
                rainLockoutLayout.setEnabled(enabled);

                profileSummary.setTextColor(ContextCompat.getColor(context, enabled ? R.color.primary : R.color.divider));
                rangeSummary.setTextColor(ContextCompat.getColor(context, enabled ? R.color.primary : R.color.divider));
                extendedPushSummary.setTextColor(ContextCompat.getColor(context, enabled ? R.color.primary : R.color.divider));
                minWaveSummary.setTextColor(ContextCompat.getColor(context, enabled ? R.color.primary : R.color.divider));
                // The condition is inverted but gives the same colours as the rows above.
                rainLockoutSummary.setTextColor(ContextCompat.getColor(context, !enabled ? R.color.divider : R.color.primary));

                // Profile 0 hides the min wave and rain lockout rows and shows only range and
                // extended push.
                if (settings.getProfile() == 0) {
                        // Legacy Profile
                        summaryText.setText(R.string.idetect_summary_profile_zero);
                        settingsLayout.setEnabled(true);

                        // hide min wave time
                        minWaveLayout.setVisibility(View.GONE);
                        rainLockoutLayout.setVisibility(View.GONE);

                        // The cast requires getSettings() to hold a RangeSettings whenever the
                        // profile is 0.
                        RangeSettings legacySettings = (RangeSettings) settings.getSettings();

                        // profile
                        if (settings.getProfile() >= profileNames.length) {
                                profileSummary.setText(profileNames[0]);
                        } else {
                                profileSummary.setText(profileNames[settings.getProfile()]);
                        }

                        // Set the Range Summary
                        String[] rangeStrings = context.getResources().getStringArray(R.array.idetect_range_array);
                        // An out-of-range index is written back into the model, not only into the
                        // label. Example: a stored range index of -1 becomes 9, and
                        // rangeStrings[9] is shown and later saved.
                        if (legacySettings.getRangeIndex() < 0 || legacySettings.getRangeIndex() >= rangeStrings.length) {
                                legacySettings.setRangeIndex(9);
                        }
                        rangeSummary.setText(rangeStrings[legacySettings.getRangeIndex()]);

                        // Set the Extended Push Summary
                        String[] pushStrings = context.getResources().getStringArray(R.array.idetect_extended_push_array);
                        // Same clamp for extended push: an index outside the push labels is stored
                        // as 2 before it is shown.
                        if (legacySettings.getPushIndex() < 0 || legacySettings.getPushIndex() >= pushStrings.length) {
                                legacySettings.setPushIndex(2);
                        }
                        extendedPushSummary.setText(pushStrings[legacySettings.getPushIndex()]);
                } else if (settings.getProfile() == 1) {
                        // Expert Profile
                        summaryText.setText(R.string.idetect_summary_profile_one);
                        settingsLayout.setEnabled(true);

                        // show min wave time
                        minWaveLayout.setVisibility(View.VISIBLE);
                        // The rain lockout row is shown for profile 1 only when rainLockoutCapable
                        // is true.
                        rainLockoutLayout.setVisibility((rainLockoutCapable) ? View.VISIBLE : View.GONE);

                        // The cast requires getSettings() to hold an IdetectProfile whenever the
                        // profile is 1.
                        IdetectProfile expertSettings = (IdetectProfile) settings.getSettings();

                        // profile
                        if (settings.getProfile() >= profileNames.length) {
                                profileSummary.setText(profileNames[0]);
                        } else {
                                profileSummary.setText(profileNames[settings.getProfile()]);
                        }

                        // Set the Range Summary
                        String[] rangeStrings = context.getResources().getStringArray(R.array.idetect_range_array);
                        if (expertSettings.getRange() < 0 || expertSettings.getRange() >= rangeStrings.length) {
                                expertSettings.setRange(9);
                        }
                        rangeSummary.setText(rangeStrings[expertSettings.getRange()]);

                        // Set the Extended Push Summary
                        String[] pushStrings = context.getResources().getStringArray(R.array.idetect_extended_push_array);
                        if (expertSettings.getExtendedPush() < 0 || expertSettings.getExtendedPush() >= pushStrings.length) {
                                expertSettings.setExtendedPush(2);
                        }
                        extendedPushSummary.setText(pushStrings[expertSettings.getExtendedPush()]);

                        // Set the Min Wave Time Summary
                        String[] waveStrings = context.getResources().getStringArray(R.array.idetect_min_wave_time_array);
                        // Min wave time falls back to index 1 when the stored value lies outside
                        // the wave labels.
                        if (expertSettings.getMinWaveTime() < 0 || expertSettings.getMinWaveTime() >= waveStrings.length) {
                                expertSettings.setMinWaveTime(1);
                        }
                        minWaveSummary.setText(waveStrings[expertSettings.getMinWaveTime()]);

                        // The label comes from the separate rainLockout field, which is not part
                        // of settings.
                        rainLockoutSummary.setText(rainLockout.getPresetLabel());
                } else {
                        // Disabled
                        settingsLayout.setEnabled(false);
                        summaryText.setText(R.string.idetect_summary_disabled);
                }

                // With the switch off, the disabled summary replaces whatever profile summary was
                // set above.
                if (!enabled) {
                        summaryText.setText(R.string.idetect_summary_disabled);
                }

        }

        /**
         * Builds and shows the dialog for row item and registers the matching result callback with
         * this fragment as lifecycle owner. The range row uses a slider and its own result key;
         * the other rows use the option-select dialog and share one key.
         */
        private void showOptionDialog(int item) {

                Log.d(TAG, "ItemTapped: " + item);

                DialogFragment dialogFragment = null;
                FragmentManager manager = getParentFragmentManager();
                String tag = "DIALOG_OPTION";

                switch (item) {
                        case 0:
                                dialogFragment = OptionSelectDialog.newInstance(R.string.idetect_profile, settings.getProfile(), profileNames, false);
                                // Registering a listener for a key that already has one replaces
                                // it. So with the shared option-select key, only the callback for
                                // the row tapped last receives the next result.
                                manager.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.optionSelect", this, this::onProfileSelected);
                                break;
                        case 1:
                                String[] rangeStrings = getResources().getStringArray(R.array.idetect_range_array);
                                int selectedRangeIndex;
                                if (settings.getProfile() == 0) {
                                        selectedRangeIndex = ((RangeSettings) settings.getSettings()).getRangeIndex();
                                } else if (settings.getProfile() == 1) {
                                        selectedRangeIndex = ((IdetectProfile) settings.getSettings()).getRange();
                                } else {
                                        // For profiles other than 0 and 1, dialogFragment stays
                                        // null and no dialog appears.
                                        break;
                                }
                                // The slider runs from 0 to the last index of the range labels and
                                // starts at the current range.
                                dialogFragment = SliderDialog.newInstance(R.string.idetect_range, 0, rangeStrings.length - 1, selectedRangeIndex, rangeStrings);
                                manager.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.sliderselect", this, this::onRangeSelected);
                                tag = "DIALOG_SLIDER";
                                break;
                        case 2:
                                String[] extendedPushStrings = getResources().getStringArray(R.array.idetect_extended_push_array);
                                int selectedExtendedPushIndex;
                                if (settings.getProfile() == 0) {
                                        selectedExtendedPushIndex = ((RangeSettings) settings.getSettings()).getPushIndex();
                                } else if (settings.getProfile() == 1) {
                                        selectedExtendedPushIndex = ((IdetectProfile) settings.getSettings()).getExtendedPush();
                                } else {
                                        break;
                                }
                                dialogFragment = OptionSelectDialog.newInstance(R.string.idetect_extended_push, selectedExtendedPushIndex, extendedPushStrings, false);
                                manager.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.optionSelect", this, this::onExtendedPushSelected);
                                break;
                        case 3:
                                String[] minWaveStrings = getResources().getStringArray(R.array.idetect_min_wave_time_array);
                                // The cast requires profile 1. The min wave row is only made
                                // visible in the profile 1 branch of updateSettingsView.
                                int selectedMinWaveIndex = ((IdetectProfile) settings.getSettings()).getMinWaveTime();
                                dialogFragment = OptionSelectDialog.newInstance(R.string.idetect_extended_push, selectedMinWaveIndex, minWaveStrings, false);
                                manager.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.optionSelect", this, this::onMinWaveSelected);
                                break;
                        case 4:
                                // The rain lockout picker starts at the current preset's index and
                                // passes true as its last argument. A negative result from it
                                // opens the info dialog instead of changing the preset.
                                dialogFragment = OptionSelectDialog.newInstance(R.string.idetect_rain_lockout, rainLockout.getPresetIndex(), RainLockout.LockoutPreset.labels, true);
                                manager.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.optionSelect", this, this::onRainLockoutSelected);
                                break;
                }

                if (dialogFragment != null) {
                        dialogFragment.show(manager, tag);
                }

        }

        /**
         * The five result callbacks only add the row index; the key argument is ignored.
         */
        private void onProfileSelected(String key, Bundle result) {
                applyOptionResult(0, result);
        }

        private void onRangeSelected(String key, Bundle result) {
                applyOptionResult(1, result);
        }

        private void onExtendedPushSelected(String key, Bundle result) {
                applyOptionResult(2, result);
        }

        private void onMinWaveSelected(String key, Bundle result) {
                applyOptionResult(3, result);
        }

        private void onRainLockoutSelected(String key, Bundle result) {
                applyOptionResult(4, result);
        }

        /**
         * Reads the value for row item from the result bundle, writes it into settings or
         * rainLockout, and redraws. Results with no usable value return before the redraw. Range
         * and extended push are written to whichever settings type matches profile 0 or profile 1.
         */
        private void applyOptionResult(int item, Bundle result) {
                if (item == 0) {
                        int profileValue = result.getInt("com.weldelio.eng.fieldserviceforinavigator.optionSelect.value", -1);
                        if (profileValue < 0) return;

                        settings.setProfile(profileValue);

                        // Picking any profile of 1 or more resets the rain lockout to
                        // defaultSetting, even when the same profile is picked again.
                        if (settings.getProfile() >= 1) {
                                rainLockout = RainLockout.LockoutPreset.defaultSetting;
                        }
                } else if (item == 1) {
                        // The range result is read with the slider key, not the option-select key.
                        int rangeValue = result.getInt("com.weldelio.eng.fieldserviceforinavigator.sliderselectvalue", -1);
                        if (rangeValue < 0) return;

                        if (settings.getProfile() == 0) {
                                ((RangeSettings) settings.getSettings()).setRangeIndex(rangeValue);
                        } else if (settings.getProfile() == 1) {
                                ((IdetectProfile) settings.getSettings()).setRange(rangeValue);
                        } else {
                                return;
                        }
                } else if (item == 2) {
                        // The default here is 0, so a result with no value sets extended push to
                        // index 0 instead of returning.
                        int pushIndex = result.getInt("com.weldelio.eng.fieldserviceforinavigator.optionSelect.value", 0);
                        if (pushIndex < 0) return;

                        if (settings.getProfile() == 0) {
                                ((RangeSettings) settings.getSettings()).setPushIndex(pushIndex);
                        } else if (settings.getProfile() == 1) {
                                ((IdetectProfile) settings.getSettings()).setExtendedPush(pushIndex);
                        } else {
                                return;
                        }
                } else if (item == 3) {
                        int minWaveTime = result.getInt("com.weldelio.eng.fieldserviceforinavigator.optionSelect.value", -1);
                        if (minWaveTime < 0) return;
                        ((IdetectProfile) settings.getSettings()).setMinWaveTime(minWaveTime);
                } else if (item == 4) {
                        int lockoutIndex = result.getInt("com.weldelio.eng.fieldserviceforinavigator.optionSelect.value", -1);
                        // A negative index opens the info dialog. Its Close button reopens the
                        // rain lockout picker through onRainLockoutInfoClosed, and nothing is
                        // redrawn.
                        if (lockoutIndex < 0) {
                                showRainLockoutInfo();
                                return;
                        } else {
                                // A valid index is turned into a preset through LockoutPreset.of
                                // and replaces the current rainLockout.
                                rainLockout = RainLockout.LockoutPreset.of(lockoutIndex);
                        }
                } else {
                        return;
                }

                // Reached only after a value has been stored. The redraw also sets the switch from
                // settings.
                refreshSettings();
        }

        /**
         * Returns silently without a context. The message is an HTML string resource converted
         * through ByteUtils.fromHtml.
         */
        private void showRainLockoutInfo() {
                Context context = getContext();
                if (context == null) return;

                new AlertDialog.Builder(context)
                        .setTitle(R.string.idetect_rain_lockout)
                        .setMessage(ByteUtils.fromHtml(getString(R.string.idetect_rain_lockout_info)))
                        .setNeutralButton("Close", this::onRainLockoutInfoClosed)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
        }

        private void onRainLockoutInfoClosed(DialogInterface dialog, int which) {
                showOptionDialog(4);
        }

        /**
         * Reads the settings back from the selected unit, and the rain lockout as well when the
         * firmware allows it. It runs only when online and when the selected unit is a marked iNS.
         * In any other case it returns without starting a session.
         */
        private void queryRainLockoutCapability() {
                if (offline) return;

                // Get the corresponding Logical ID
                CallCode selectedAddress = getSelectedAddress();
                if (selectedAddress == null) return;

                // Get the ButtonInfo corresponding to the selected button
                ButtonInfo selectedUnit = unitManager.getButtonFor(selectedAddress);
                if (selectedUnit != null && selectedUnit.getModel() == DeviceManager.DeviceModel.iNS && selectedUnit.isMarked()) {
                        // Activate the Busy Spinner
                        busyListener.onSessionStart();
                        setControlsEnabled(false);

                        TransmissionBundle transmissionBundle = new TransmissionBundle();
                        transmissionBundle.addTransmission(unitManager.requestDetectSettings(selectedAddress));
                        Version minFirmware = SignModeTable.modeSpecZ;
                        // Rain lockout is read only when minFirmware.isAtMost(the unit's
                        // firmware) holds. The capability flag is set here, before any reply
                        // arrives.
                        if (minFirmware.isAtMost(selectedUnit.getActiveFirmware())) {
                                Log.d(TAG, "Device is capable of Rain Lockout.");
                                rainLockoutCapable = true;
                                transmissionBundle.addTransmission(unitManager.requestRainLockout(selectedAddress));
                        } else {
                                rainLockoutCapable = false;
                        }
                        // Replies go to onReadResponseReceived, which parses them on the UI
                        // thread.
                        transmissionBundle.setListener(this::onReadResponseReceived);

                        unitManager.enqueueBundle(transmissionBundle);
                }
        }

        /**
         * Bundle listener for the read. When getActivity() is null the responses are not handled
         * at all.
         */
        private void onReadResponseReceived(ArrayList<Response> responses) {
                Activity activity = getActivity();
                if (activity != null) {
                        activity.runOnUiThread(() -> onSettingsRead(responses));
                }
        }

        /**
         * Parses both replies from the same response list and hands them to applySettings
         * together.
         */
        private void onSettingsRead(ArrayList<Response> responses) {
                IDetectSettings readSettings = unitManager.parseIDetectSettings(responses);
                RainLockout readRainLockout = unitManager.parseRainLockout(responses);
                applySettings(readSettings, readRainLockout);
        }

        /**
         * Ends the busy session and re-enables the controls first, whether or not parsing worked.
         * Null settings leave the current values unchanged and show a toast. Null rain lockout
         * keeps the current preset while the settings are still replaced.
         */
        private void applySettings(IDetectSettings deviceSettings, RainLockout deviceRainLockout) {
                busyListener.onSessionEnd();
                setControlsEnabled(true);
                if (deviceSettings != null) {
                        settings = deviceSettings;
                        if (deviceRainLockout != null) {
                                rainLockout = deviceRainLockout;
                        }
                        refreshSettings();
                } else {
                        Toast.makeText(getContext(), "Error reading iDetect Settings.", Toast.LENGTH_LONG).show();
                }
        }

        /**
         * Bundle listener for a single-unit write; it posts the result check to the UI thread when
         * the fragment still has an activity.
         */
        private void onWriteResponse(boolean includesRainLockout, ArrayList<Response> responses) {
                Activity activity = getActivity();
                if (activity != null) {
                        activity.runOnUiThread(() -> handleWriteResult(responses, includesRainLockout));
                }
        }

        /**
         * Success requires an Ok result for the settings write and, when one was sent, for the
         * rain lockout write. On success the unit is read back, so the screen shows what the
         * device stored, and that read ends the session. On failure the session ends here and a
         * toast is shown.
         */
        private void handleWriteResult(ArrayList<Response> responses, boolean includedRainLockout) {
                boolean idetectSet = unitManager.getSetDetectResult(responses) == Protocol.ResultCode.Ok;
                if (includedRainLockout) {
                        idetectSet &= unitManager.getSetRainLockoutResult(responses) == Protocol.ResultCode.Ok;
                }
                if (idetectSet) {
                        queryRainLockoutCapability();
                } else {
                        busyListener.onSessionEnd();
                        setControlsEnabled(true);
                        Toast.makeText(getContext(), "Error setting iDetect Settings.", Toast.LENGTH_LONG).show();
                }
        }

        /**
         * The activity fetched here is passed on, so the warning dialog uses the same instance the
         * work was posted to.
         */
        private void onBroadcastResponse(HashMap<Byte, ButtonInfo> marked, StringBuilder notUpdated, ArrayList<Response> responses) {
                // Go to the UI Thread
                Activity activity = getActivity();
                if (activity != null) {
                        activity.runOnUiThread(() -> showWriteStatus(responses, marked, notUpdated, activity));
                }

        }

        /**
         * Turns the broadcast replies into a per-unit outcome. Only replies to Set operations for
         * the IDetectSettings or RainLockoutSettings commands count. Units still in marked at the
         * end never replied, and each failure or missing reply is added to notUpdated.
         */
        private void showWriteStatus(ArrayList<Response> responses, HashMap<Byte, ButtonInfo> marked, StringBuilder notUpdated, Activity activity) {
                //  Indicate the updates are complete by disabling the Busy Spinner
                busyListener.onSessionEnd();
                setControlsEnabled(true);

                // Units whose replies so far were all Ok, so a later failed reply is still reported.
                HashMap<Byte, ButtonInfo> answered = new HashMap<>();
                // Parse the Responses
                for (Response response : responses) {
                        Protocol packet = Protocol.parse(response);
                        // && binds tighter than ||, so a packet is skipped when it is null, is not
                        // a Set, or has a command that is neither of the two settings commands.
                        if (packet == null ||
                                packet.getOperation() != Protocol.Operation.Set ||
                                packet.getCommand() != Protocol.Command.IDetectSettings &&
                                        packet.getCommand() != Protocol.Command.RainLockoutSettings) {
                                // Not a relevant response
                                continue;
                        }

                        // Remove the acknowledged Unit
                        ButtonInfo unit = marked.get(response.getId().getValue());
                        if (unit == null) unit = answered.get(response.getId().getValue());
                        Log.d(TAG, String.format(Locale.US, "Response Logical ID: %d", response.getId().getValue()));
                        if (unit != null) {
                                if (packet.getStatus() != Protocol.ResultCode.Ok) {
                                        // Add the remaining unit to the info string for display
                                        notUpdated.append(unit.getName());
                                        notUpdated.append(" (").append(unitManager.describeDeviceState(unit.getLid())).append(')');
                                        notUpdated.append("\n   -- GetSetStatus.").append(packet.getStatus());
                                        notUpdated.append("\n\n");
                                        answered.remove(response.getId().getValue());
                                } else {
                                        answered.put(response.getId().getValue(), unit);
                                }
                                // Remove the unit from the list. This is so that the remain unit(s) will be tracked in the task
                                marked.remove(response.getId().getValue());
                        }
                }

                // Whatever is still in marked sent no relevant reply, and each such unit is
                // reported as not responding.
                for (ButtonInfo button : marked.values()) {
                        notUpdated.append(button.getName());
                        notUpdated.append(" (").append(unitManager.describeDeviceState(button.getLid())).append(')');
                        notUpdated.append("\n   -- No Response Received.");
                        notUpdated.append("\n\n");
                }

                // An empty builder means no unit was skipped and every unit that was sent to
                // answered Ok. Otherwise a header and a closing line are added and the text is
                // shown in a warning dialog.
                if (notUpdated.length() > 0) {
                        // One or more Units were not updated
                        notUpdated.insert(0, "The following units could not be updated:\n");
                        notUpdated.append("\n\nAll other iDS units were updated.");
                        ByteUtils.showDialog(activity, "Warning", notUpdated.toString(), 2);
                } else {
                        // Complete
                        Toast.makeText(getContext(), "All units updated successfully.", Toast.LENGTH_SHORT).show();
                }
        }

        // Returns the logical ID of the selected unit
        private CallCode getSelectedAddress() {
                // Returns null when there is no manager, when selectedIndex is not below the
                // button count, or when the entry is null. Callers then return without sending
                // anything.
                if (unitManager != null && selectedIndex < unitManager.getButtons().size()) {
                        ButtonInfo info = unitManager.getButtons().get(selectedIndex);
                        if (info != null) {
                                return info.getLid();
                        }
                }
                return null;
        }

        /**
         * Click handler for one settings row. It carries the row's item number into
         * showOptionDialog.
         */
        private class OptionClickListener implements View.OnClickListener {
                int position;

                private OptionClickListener(int position) {
                        this.position = position;
                }

                @Override
                public void onClick(View view) {
                        showOptionDialog(position);
                }
        }
}
