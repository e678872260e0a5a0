/*
 * Shows a device's detection settings as an enable switch plus profile, range and second-parameter
 * rows, and writes edits back over the shared device connection. onResume takes the device manager
 * from the bound service in the arguments. showDeviceState then either unlocks the controls and
 * reads the settings, or greys them out with a summary. Row taps open option or slider dialogs,
 * whose fragment results pass through applyDialogResult into the in-memory settings object;
 * updateView redraws the screen from that object. Saving sends the settings and, on an Ok result,
 * reads them back, so the screen shows what the device stored; the busy flag blocks both requests
 * until a connection is found.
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
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.ble.DeviceManager;
import app.ble.Protocol;
import app.ble.Response;
import app.ble.SignModeTable;
import app.ble.TransmissionBundle;
import app.dialog.OptionSelectDialog;
import app.dialog.SliderDialog;
import app.model.CallCode;
import app.firmware.DeviceCallback;
import app.firmware.IDetectSettings;
import app.firmware.IdetectProfile;
import app.firmware.ProfileOption;
import app.firmware.RangeSettings;
import app.model.Version;

import java.util.ArrayList;

public class IDetectSettingsFragment extends BaseFragment {
    private static final String TAG = IDetectSettingsFragment.class.getSimpleName();
    private DeviceManager connection;
    private DeviceCallback busyListener;
    private LinearLayout settingsList;
    private RelativeLayout profileRow;
    private TextView profileSummary;
    private RelativeLayout rangeRow;
    private TextView rangeSummary;
    private RelativeLayout param2Row;
    private TextView param2Summary;
    private TextView titleSummary;
    private TextView summary;
    private LinearLayout settingsRoot;
    private IDetectSettings settings;
    private SwitchCompat enableSwitch;
    private TextView summaryEnable;
    /**
     * Starts true so no request can be sent before onResume has found a connection.
     */
    private boolean busy = true;
    /**
     * Indexed by profile number in updateView; replaced with version-specific names once a
     * supported device is seen.
     */
    private String[] profileNames = ProfileOption.getProfileNames(null, true);
    /**
     * Set in onCreateOptionsMenu and null until then, which setSaveMenuEnabled tolerates.
     */
    private Menu menu;

    /**
     * The binder travels in the arguments so onResume can reach the device manager every time the
     * fragment resumes.
     */
    public static IDetectSettingsFragment newInstance(BluetoothLeService.LocalBinder binder) {
        IDetectSettingsFragment fragment = new IDetectSettingsFragment();
        final Bundle args = new Bundle();
        args.putBinder("BUNDLED_SERVICE", binder);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The identifier matches the row position given to ItemClickListener: 0 profile, 1 range, 2
     * second parameter. Results only change the local settings; nothing reaches the device until
     * save.
     */
    private void applyDialogResult(int identifier, Bundle entry) {
        if (identifier == 0) {
            // profile item selected
            settings.setProfile(entry.getInt("com.weldelio.eng.fieldserviceforinavigator.optionSelect.value", 1));
        }
        else if (identifier == 1) {
            // slider item selected
            int value = entry.getInt("com.weldelio.eng.fieldserviceforinavigator.sliderselectvalue", -1);
            // A negative value, including the -1 default when the key is absent, leaves the range
            // unchanged. The range lives in a different settings type per profile, so profiles
            // other than 0 and 1 ignore the value.
            if (value >= 0) {
                if (settings.getProfile() == 0) {
                    ((RangeSettings) settings.getSettings()).setRangeIndex(value);
                }
                else if (settings.getProfile() == 1) {
                    ((IdetectProfile) settings.getSettings()).setRange(value);
                }
            }
        }
        else if (identifier == 2) {
            // The settings are cast to IdetectProfile here; updateView only makes this row visible
            // for profile 1, whose settings are read with that type.
            int newValue = entry.getInt("com.weldelio.eng.fieldserviceforinavigator.optionSelect.value", -1);
            if (newValue >= 0) {
                ((IdetectProfile) settings.getSettings()).setMinWaveTime(newValue);
            }
        }
        // refreshView also re-sets the switch from settings, so the whole screen follows the
        // edited object.
        refreshView();
    }

    private void save() {
        // send idetect settings
        sendSettings();
    }

    private void setSaveEnabled(boolean enabled) {
        setSaveMenuEnabled(enabled);
    }

    /**
     * Returns silently while busy. The session started here is ended either through the follow-up
     * fetch in onSettingsLoaded or by the error branch of onSettingsSent, and save stays disabled
     * in between.
     */
    private void sendSettings() {
        if (busy) {
            return;
        }
        CallCode act = CallCode.PEDESTRIAN_62;
        busyListener.onSessionStart();
        setSaveEnabled(false);
        TransmissionBundle txBundle = new TransmissionBundle()
                .addTransmission(connection.requestSetDetectSettings(act, settings))
                .setListener(this::onSendComplete);
        connection.enqueueBundle(txBundle);
    }

    private void setSaveMenuEnabled(boolean enabled) {
        // Save is only enabled while the settings layout is enabled. For example, showDeviceState
        // disables the layout and then passes true, and the item still ends up disabled.
        enabled = enabled && settingsRoot.isEnabled();
        if (menu != null) {
            MenuItem button = menu.findItem(R.id.save);
            if (button != null) {
                button.setEnabled(enabled);
            }
        }
    }

    /**
     * Three outcomes. A null version shows "not installed". An activated device whose version
     * matches neither modeSpecR nor modeSpecQ unlocks the controls and fetches settings. Anything
     * else falls through to the greyed-out state; for example, activated and equal to modeSpecQ
     * shows "upgrade needed". A device that is not activated and matches neither version keeps the
     * "not installed" text.
     */
    private void showDeviceState(boolean isActivated, Version version) {
        boolean disable = true;
        int summary = R.string.idetect_summary_notinstalled;
        if (version != null) {
            disable = version.equals(SignModeTable.modeSpecR) || (version.equals(SignModeTable.modeSpecQ));
            if (isActivated) {
                if (!disable) {
                    // The names depend on the version and are set before fetchSettings, so the
                    // following redraw reads the right labels.
                    profileNames = ProfileOption.getProfileNames(version, true);
                    // if version newer or same as required, enable controls, sent request for iDetect data.
                    settingsRoot.setEnabled(true);
                    enableSwitch.setEnabled(true);
                    settingsRoot.setAlpha(1.0f);
                    titleSummary.setVisibility(View.VISIBLE);
                    this.summary.setVisibility(View.VISIBLE);
                    // Returning skips the disabling block below; save stays off until the fetch
                    // completes.
                    fetchSettings();
                    return;
                }
                else {
                    // version older than required: show upgrade warning, disable controls.
                    summary = R.string.idetect_summary_upgradeneeded;
                }
            }
            else {
                if (disable) {
                    summary = R.string.idetect_summary_upgradeneeded;
                }
            }
        }
        // The settings are reset to defaults so values from an earlier device are not shown or
        // saved.
        settingsRoot.setEnabled(false);
        enableSwitch.setEnabled(false);
        settingsRoot.setAlpha(0.5f);
        this.summary.setText(summary);
        titleSummary.setVisibility(View.VISIBLE);
        this.summary.setVisibility(View.VISIBLE);
        settings = new IDetectSettings();
        setSaveEnabled(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement DeviceCallback; a failed cast is rethrown with a
            // message naming the context.
            busyListener = (DeviceCallback) getActivity();
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement BusySpinnerActivationListener.");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is kept for later enabling; save starts disabled until device state or settings
        // have been handled.
        inflater.inflate(R.menu.menu_fragment_save_button, menu);
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
        setSaveEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_mx_idetect_settings, container, false);
        // Default settings give updateView something to read before any device data arrives.
        settings = new IDetectSettings();
        settingsRoot = view.findViewById(R.id.layout_linear);
        enableSwitch = view.findViewById(R.id.switch_enable);
        summaryEnable = view.findViewById(R.id.text_summary_enable);
        settingsList = view.findViewById(R.id.layout_settings);
        profileRow = view.findViewById(R.id.layout_profile);
        profileSummary = view.findViewById(R.id.text_summary_profile);
        rangeRow = view.findViewById(R.id.layout_range);
        rangeSummary = view.findViewById(R.id.text_summary_range);
        param2Row = view.findViewById(R.id.layout_param2);
        param2Summary = view.findViewById(R.id.text_summary_param2);
        titleSummary = view.findViewById(R.id.text_title_summary);
        summary = view.findViewById(R.id.text_summary);
        // Positions 0 to 2 here are the same identifiers that applyDialogResult and onItemTapped
        // switch on.
        profileRow.setOnClickListener(new ItemClickListener(0));
        rangeRow.setOnClickListener(new ItemClickListener(1));
        param2Row.setOnClickListener(new ItemClickListener(2));
        // setChecked inside updateView(true) can fire this listener, but it only writes back the
        // value just read. The listener redraws with updateView(false), which never calls
        // setChecked, so the calls don't loop.
        enableSwitch.setOnCheckedChangeListener(this::onEnableChanged);
        // false keeps the switch in its inflated state instead of copying it from the default
        // settings.
        updateView(false);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        android.util.Log.d(TAG, "onOptionsItemSelected");
        if (item.getItemId() == R.id.save) {
            save();
        }
        // Returns true for every item, so every menu selection is consumed here.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        android.util.Log.d(TAG, "onPause();");
    }

    private void setBusy(boolean busy) {
        this.busy = busy;
        // The save item follows the busy flag, so it is disabled while no connection is available.
        setSaveEnabled(!busy);
    }

    @Override
    public void onResume() {
        super.onResume();
        android.util.Log.d(TAG, "onResume()");
        // busy is set first and cleared only when both the binder and its device manager exist.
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
        // Without a host device state, the screen falls back to generic profile names and default
        // settings.
        if ((!busy) && (connection != null) && (connection.getHostDeviceState() != null)) {
            showDeviceState(connection.getHostDeviceState().isEnabled(), connection.getHostDeviceState().getVersion());
        }
        else {
            profileNames = ProfileOption.getProfileNames(null, true);
            settings = new IDetectSettings();
            refreshView();
        }
    }

    @Override
    public String getSubtitle() {
        return "iDetect";
    }

    private void onSettingsLoaded(IDetectSettings details) {
        // Ends the session opened by fetchSettings. Save is re-enabled even on failure; null
        // details keep the current settings and only show a toast.
        busyListener.onSessionEnd();
        setSaveEnabled(true);
        if (details != null) {
            settings = details;
            refreshView();
        }
        else {
            Toast.makeText(getContext(), "Error reading iDetect Settings.", Toast.LENGTH_LONG).show();
        }
    }

    private void refreshView() {
        updateView(true);
    }

    private void updateView(boolean updateSwitch) {
        Context context = getContext();
        // Colours and string arrays need a context, so nothing is drawn while detached.
        if (context == null) {
            return;
        }

        // true copies the enabled flag from settings into the switch; false keeps the user's
        // switch state. The rows' enabled state always follows the switch, not settings.
        if (updateSwitch) {
            enableSwitch.setChecked(settings.getEnabled() == 1);
        }
        boolean enabled = enableSwitch.isChecked();
        titleSummary.setVisibility(View.VISIBLE);
        summary.setVisibility(View.VISIBLE);
        summaryEnable.setText(enabled ? R.string.enabled : R.string.disabled);
        profileRow.setEnabled(enabled);
        rangeRow.setEnabled(enabled);
        param2Row.setEnabled(enabled);
        profileSummary.setTextColor(ContextCompat.getColor(context, enabled ? R.color.primary : R.color.divider));
        rangeSummary.setTextColor(ContextCompat.getColor(context, enabled ? R.color.primary : R.color.divider));
        param2Summary.setTextColor(ContextCompat.getColor(context, enabled ? R.color.primary : R.color.divider));
        if (settings.getProfile() == 0) {
            summary.setText(R.string.idetect_summary_profile_zero);
            settingsList.setEnabled(true);
            param2Row.setVisibility(View.GONE);
            // A profile number past the end of the name list falls back to the first name.
            if (settings.getProfile() >= profileNames.length) {
                profileSummary.setText(profileNames[0]);
            }
            else {
                profileSummary.setText(profileNames[settings.getProfile()]);
            }
            RangeSettings rangeSettings = (RangeSettings) settings.getSettings();
            String[] rangeStrings = context.getResources().getStringArray(R.array.idetect_range_array);
            // An out-of-range index is replaced by 9 and written into settings, so a later save
            // sends the corrected value. For example, -1 becomes 9.
            if (rangeSettings.getRangeIndex() < 0 || rangeSettings.getRangeIndex() >= rangeStrings.length) {
                rangeSettings.setRangeIndex(9);
            }
            rangeSummary.setText(rangeStrings[rangeSettings.getRangeIndex()]);
        }
        else if (settings.getProfile() == 1) {
            summary.setText(R.string.idetect_summary_profile_one);
            settingsList.setEnabled(true);
            param2Row.setVisibility(View.VISIBLE);
            IdetectProfile idetectSettings = (IdetectProfile) settings.getSettings();
            if (settings.getProfile() >= profileNames.length) {
                profileSummary.setText(profileNames[0]);
            }
            else {
                profileSummary.setText(profileNames[settings.getProfile()]);
            }
            String[] rangeStrings = context.getResources().getStringArray(R.array.idetect_range_array);
            if (idetectSettings.getRange() < 0 || idetectSettings.getRange() >= rangeStrings.length) {
                idetectSettings.setRange(9);
            }
            rangeSummary.setText(rangeStrings[idetectSettings.getRange()]);

            String[] minWaveTimeStrings = context.getResources().getStringArray(R.array.idetect_min_wave_time_array);
            if (idetectSettings.getMinWaveTime() < 0 || idetectSettings.getMinWaveTime() >= minWaveTimeStrings.length) {
                // An out-of-range minimum wave time becomes 1 and is stored in settings, as with
                // the range.
                idetectSettings.setMinWaveTime(1);
            }
            param2Summary.setText(minWaveTimeStrings[idetectSettings.getMinWaveTime()]);
        }
        else {
            // disabled
            summary.setText(R.string.idetect_summary_disabled);
            // Other profiles disable the list but leave the rows' visibility and summaries as last
            // drawn.
            settingsList.setEnabled(false);
        }
        // A disabled switch overrides the profile summary chosen above.
        if (!enabled) {
            summary.setText(R.string.idetect_summary_disabled);
        }
    }

    private void fetchSettings() {
        // Mirrors sendSettings. The reply is moved onto the UI thread in onSettingsFetched before
        // any view is touched.
        if (busy) {
            return;
        }
        CallCode call = CallCode.PEDESTRIAN_62;
        busyListener.onSessionStart();
        setSaveEnabled(false);
        TransmissionBundle txBundle = new TransmissionBundle().addTransmission(connection.requestDetectSettings(call))
                .setListener(this::onSettingsFetched);
        connection.enqueueBundle(txBundle);
    }

    private void onSettingsFetched(ArrayList<Response> responses) {
        Activity activity = getActivity();
        // The responses are dropped when the fragment has no activity.
        if (activity != null) {
            activity.runOnUiThread(() -> onSettingsReceived(responses));
        }
    }

    private void onSettingsReceived(ArrayList<Response> responses) {
        onSettingsLoaded(connection.parseIDetectSettings(responses));
    }

    /**
     * Static bridge used by ItemClickListener to reach the private tap handler.
     */
    static void handleItemTap(IDetectSettingsFragment fragment, int position) {
        fragment.onItemTapped(position);
    }
    /**
     * Each case registers a result listener, owned by this fragment, before showing its dialog.
     * Cases 0 and 2 share the option-select request key, so the listener registered on the latest
     * tap decides which handler receives the result.
     */
    private void onItemTapped(int position) {
        Log.d(TAG, "ItemTapped: " + position);
        FragmentManager fm = getParentFragmentManager();
        DialogFragment dialog;
        switch (position) {
            case 0: {
                // profile item
                String requestKey = "com.weldelio.eng.fieldserviceforinavigator.optionSelect";
                fm.setFragmentResultListener(requestKey, this, this::onProfileSelected);
                dialog = OptionSelectDialog.newInstance(R.string.idetect_profile, settings.getProfile(), profileNames, false);
                dialog.show(fm, "DIALOG_OPTION");
                break;
            }
            case 1: {
                // range item
                // the range strings
                String[] items = getResources().getStringArray(R.array.idetect_range_array);
                // currently selected range
                int value = -1;
                if (settings.getProfile() == 0) {
                    value = ((RangeSettings) settings.getSettings()).getRangeIndex();
                }
                else if (settings.getProfile() == 1) {
                    value = ((IdetectProfile) settings.getSettings()).getRange();
                }
                else {
                    // No range dialog is shown for profiles that have no range field.
                    return;
                }
                fm.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.sliderselect", this, this::onRangeSelected);
                // The slider spans 0 to items.length - 1, so its result indexes the range string
                // array directly.
                dialog = SliderDialog.newInstance(R.string.idetect_range, 0, items.length - 1, value, items);
                dialog.show(fm, "DIALOG_SLIDER");
                break;
            }
            case 2: {
                // parameter 2 item
                fm.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.optionSelect", this, this::onParam2Selected);
                String[] items = getResources().getStringArray(R.array.idetect_min_wave_time_array);
                // Reads the minimum wave time through the profile-1 settings type.
                dialog = OptionSelectDialog.newInstance(R.string.idetect_extended_push, ((IdetectProfile) settings.getSettings()).getMinWaveTime(), items, false);
                dialog.show(fm, "DIALOG_OPTION");
                break;
            }
        }
    }

    private void onProfileSelected(String key, Bundle entry) {
        applyDialogResult(0, entry);
    }

    private void onRangeSelected(String key, Bundle entry) {
        applyDialogResult(1, entry);
    }

    private void onParam2Selected(String key, Bundle entry) {
        applyDialogResult(2, entry);
    }

    private void onEnableChanged(CompoundButton buttonView, boolean isChecked) {
        // Stored as byte 1 or 0. updateView(false) keeps the switch as the user left it.
        settings.setEnabled((byte) (isChecked ? 1 : 0));
        updateView(false);
    }

    private void onSendComplete(ArrayList<Response> responses) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> onSettingsSent(responses));
        }
    }
    private void onSettingsSent(ArrayList<Response> responses) {
        // Ok re-reads the settings; the session then stays open and save stays disabled until
        // onSettingsLoaded runs. Any other code ends the session, re-enables save and shows a
        // toast.
        Protocol.ResultCode code = connection.getSetDetectResult(responses);
        if (code == Protocol.ResultCode.Ok) {
            fetchSettings();
        }
        else {
            busyListener.onSessionEnd();
            setSaveEnabled(true);
            Toast.makeText(getContext(), "Error setting iDetect Settings.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Carries the row position so one listener class serves all three rows.
     */
    private class ItemClickListener implements View.OnClickListener {
        int position;

        private ItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            handleItemTap(IDetectSettingsFragment.this, position);
        }
    }
}
