/*
 * Shows fifteen device parameter rows, lets the user edit them through dialogs into a local
 * ParamSettings store, and exchanges that store with a connected device. onResume gets the
 * DeviceManager from the binder that newInstance put in the arguments; with a manager present the
 * controls are enabled and a read is issued. Tapping a row opens a waveform, slider or option
 * dialog whose fragment result comes back through handleResult, which updates the store, the row
 * label and any paired volume limit. Writing encodes the store, sends it, and on success reads the
 * device back so the rows show what it accepted; writePending carries across that read which toast
 * to show.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.model.ByteUtils;
import app.model.CallCode;
import app.model.Version;

import app.ble.DeviceCommand;
import app.ble.DeviceManager;
import app.ble.Response;
import app.ble.StatusCode;
import app.ble.TransmissionBundle;

import app.dialog.FileSelectDialog;
import app.dialog.OptionSelectDialog;
import app.dialog.SingleTextInputDialog;
import app.dialog.SliderDialog;
import app.dialog.WaveformDialog;

import app.firmware.DeviceCallback;
import app.firmware.ParamSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class SettingsFragment extends BaseFragment {

    private final static String TAG = SettingsFragment.class.getSimpleName();
    /**
     * The host activity, cast in onAttach; onSessionStart and onSessionEnd bracket each device
     * exchange so the activity can show and hide its busy state.
     */
    private DeviceCallback spinnerListener;

    /**
     * These request codes share handleResult's switch with the row codes 1 to 15, so they must
     * stay outside that range; handleResult treats any other value as a parameter code.
     */
    private static final int FILENAME_REQUEST = 500;
    private static final int OPEN_FILE_REQUEST = 501;
    /**
     * INXCFG is passed to FileSelectDialog as the file type to list, and INXCFG_EXT is appended to
     * typed save names that lack it.
     */
    private static final String INXCFG = "inxcfg";
    private static final String INXCFG_EXT = ".inxcfg";

    private RelativeLayout layoutP01;
    private RelativeLayout layoutP03;
    private RelativeLayout layoutP06;
    private RelativeLayout layoutP13;

    private ImageButton playButtonP07;
    private ImageButton playButtonP10;

    private ParamSettings settingsStore;
    private Button writeButton;
    private Button readButton;
    private SwitchCompat writeChangesSwitch;
    private SwitchCompat audioPlaybackSwitch;
    private TextView subtitleP01;
    private TextView subtitleP02;
    private TextView subtitleP03;
    private TextView subtitleP04;
    private TextView subtitleP05;
    private TextView subtitleP06;
    private TextView subtitleP07;
    private TextView subtitleP08;
    private TextView subtitleP09;
    private TextView subtitleP10;
    private TextView subtitleP11;
    private TextView subtitleP12;
    private TextView subtitleP13;
    private TextView subtitleP14;
    private TextView subtitleP15;
    private RelativeLayout layoutP14;
    private RelativeLayout layoutP12;
    private RelativeLayout layoutP08;
    private RelativeLayout layoutP09;
    private RelativeLayout layoutP10;
    private RelativeLayout layoutP11;
    private RelativeLayout layoutP02;
    private RelativeLayout layoutP04;
    private RelativeLayout layoutP05;
    private RelativeLayout layoutP15;
    private RelativeLayout layoutP07;
    private DeviceManager device;
    /**
     * Starts true and is changed only through setDisconnected, which keeps the controls' enabled
     * state in step; readSettings and writeSettings return at once while it is true.
     */
    private boolean disconnected = true;
    /**
     * Set when a write succeeds so that the read-back which follows toasts "written" instead of
     * "read"; onSettingsRead clears it only in its success branch.
     */
    private boolean writePending = false;

    //<editor-fold desc="Creation and lifecycle">

    public static SettingsFragment newInstance(BluetoothLeService.LocalBinder binder) {
        // The binder is stored under "BUNDLED_SERVICE", the same key onResume reads it back from.
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putBinder("BUNDLED_SERVICE", binder);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // getActivity is cast directly; a ClassCastException is rethrown with a message naming
            // the context so a host missing DeviceCallback fails at attach time, not at the first
            // device exchange.
            spinnerListener = (DeviceCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement BusySpinnerActivationListener.");
        }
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

        // Each resume starts disabled and is re-enabled only when the binder yields a service
        // whose DeviceManager is not null.
        setDisconnected(true);
        audioPlaybackSwitch.setEnabled(false);

        Bundle args = getArguments();
        if (args != null) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) args.getBinder("BUNDLED_SERVICE");
            if (binder != null) {
                BluetoothLeService spinnerService = binder.getService();
                device = spinnerService.getDeviceManager();
                if (device != null) {
                    setDisconnected(false);
                }
            }
        }

        // Runs with or without a device; without one, refreshValues falls back to version 0.0.0
        // for row visibility.
        refreshValues();

        // The read is skipped when no manager was found, so the rows keep the store's current
        // values.
        if (!disconnected) {
            readSettings();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Handle menu tasks">

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");
        // Every item, including unrecognised ones, returns true and so is reported as handled.
        if (item.getItemId() == R.id.menuItem_save_file) {
            showSaveFileDialog();
        } else if (item.getItemId() == R.id.menuItem_load_file) {
            showLoadFileDialog();
        } else if (item.getItemId() == R.id.menuItem_set_defaults) {
            // Defaults change only the local store and the rows; nothing reaches the device until
            // Write is pressed.
            settingsStore.resetDefaults();
            refreshValues();
            Toast.makeText(getContext(), "Defaults loaded", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    // Hide the file load/save and bulk save menu items
    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_pbs_settings, menu);
        menu.findItem(R.id.menuItem_save_disconnect).setVisible(false);
        menu.findItem(R.id.menuItem_save_to_all).setVisible(false);
        menu.findItem(R.id.menuItem_save_file).setVisible(false);
        menu.findItem(R.id.menuItem_load_file).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public String getSubtitle() {
        return "Settings";
    }

    //</editor-fold>

    //<editor-fold desc="View, item and dialog displays">

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);

        final View v = inflater.inflate(R.layout.fragment_mx_pbs_settings, container, false);
        //noinspection ConstantConditions
        audioPlaybackSwitch = v.findViewById(R.id.switch_enable_audio_playback);
        writeChangesSwitch = v.findViewById(R.id.switch_write_changes);
        writeButton = v.findViewById(R.id.button_write);
        readButton = v.findViewById(R.id.button_read);

        layoutP01 = v.findViewById(R.id.layout_p01);
        subtitleP01 = v.findViewById(R.id.text_p01_subtitle);
        layoutP02 = v.findViewById(R.id.layout_p02);
        subtitleP02 = v.findViewById(R.id.text_p02_subtitle);
        layoutP03 = v.findViewById(R.id.layout_p03);
        subtitleP03 = v.findViewById(R.id.text_p03_subtitle);
        layoutP04 = v.findViewById(R.id.layout_p04);
        subtitleP04 = v.findViewById(R.id.text_p04_subtitle);
        layoutP05 = v.findViewById(R.id.layout_p05);
        subtitleP05 = v.findViewById(R.id.text_p05_subtitle);
        layoutP06 = v.findViewById(R.id.layout_p06);
        subtitleP06 = v.findViewById(R.id.text_p06_subtitle);
        layoutP07 = v.findViewById(R.id.layout_p07);
        subtitleP07 = v.findViewById(R.id.text_p07_subtitle);
        layoutP08 = v.findViewById(R.id.layout_p08);
        subtitleP08 = v.findViewById(R.id.text_p08_subtitle);
        layoutP09 = v.findViewById(R.id.layout_p09);
        subtitleP09 = v.findViewById(R.id.text_p09_subtitle);
        layoutP10 = v.findViewById(R.id.layout_p10);
        subtitleP10 = v.findViewById(R.id.text_p10_subtitle);
        layoutP11 = v.findViewById(R.id.layout_p11);
        subtitleP11 = v.findViewById(R.id.text_p11_subtitle);
        layoutP12 = v.findViewById(R.id.layout_p12);
        subtitleP12 = v.findViewById(R.id.text_p12_subtitle);
        layoutP13 = v.findViewById(R.id.layout_p13);
        subtitleP13 = v.findViewById(R.id.text_p13_subtitle);
        layoutP14 = v.findViewById(R.id.layout_p14);
        subtitleP14 = v.findViewById(R.id.text_p14_subtitle);
        layoutP15 = v.findViewById(R.id.layout_p15);
        subtitleP15 = v.findViewById(R.id.text_p15_subtitle);
        playButtonP07 = v.findViewById(R.id.btn_p07_play);
        // Only rows 7 and 10 have play buttons; the number passed in reaches playSound, which only
        // logs it.
        playButtonP07.setOnClickListener(new PlayButtonListener(7));
        playButtonP10 = v.findViewById(R.id.btn_p10_play);
        playButtonP10.setOnClickListener(new PlayButtonListener(10));

        // Each row's number is also its ParamId code, which openItem and handleResult use to find
        // the parameter and route the dialog result.
        layoutP01.setOnClickListener(new ItemClickListener(1));
        layoutP02.setOnClickListener(new ItemClickListener(2));
        layoutP03.setOnClickListener(new ItemClickListener(3));
        layoutP04.setOnClickListener(new ItemClickListener(4));
        layoutP05.setOnClickListener(new ItemClickListener(5));
        layoutP06.setOnClickListener(new ItemClickListener(6));
        layoutP07.setOnClickListener(new ItemClickListener(7));
        layoutP08.setOnClickListener(new ItemClickListener(8));
        layoutP09.setOnClickListener(new ItemClickListener(9));
        layoutP10.setOnClickListener(new ItemClickListener(10));
        layoutP11.setOnClickListener(new ItemClickListener(11));
        layoutP12.setOnClickListener(new ItemClickListener(12));
        layoutP13.setOnClickListener(new ItemClickListener(13));
        layoutP14.setOnClickListener(new ItemClickListener(14));
        layoutP15.setOnClickListener(new ItemClickListener(15));

        writeChangesSwitch.setOnCheckedChangeListener(this::onWriteChangesToggled);
        readButton.setOnClickListener(this::onReadClicked);
        writeButton.setOnClickListener(this::onWriteClicked);

        // The store is built, reset and committed here, so the defaults start out as the committed
        // state before onResume draws them through refreshValues.
        settingsStore = new ParamSettings();
        settingsStore.resetDefaults();
        settingsStore.commitChanges();

        return v;
    }

    /**
     * Holds the row number a layout was bound with and forwards taps through tapItem to openItem.
     */
    private class ItemClickListener implements View.OnClickListener {

        int itemId;

        private ItemClickListener(int itemId) {
            this.itemId = itemId;
        }

        @Override
        public void onClick(View v) {
            tapItem(SettingsFragment.this, itemId);
        }
    }

    /**
     * Holds the play button's row number and forwards clicks through playFromButton to playSound.
     */
    private class PlayButtonListener implements View.OnClickListener {

        int buttonId;

        private PlayButtonListener(int buttonId) {
            this.buttonId = buttonId;
        }

        @Override
        public void onClick(View v) {
            playFromButton(SettingsFragment.this, buttonId);
        }
    }

    private void onWriteChangesToggled(CompoundButton button, boolean isChecked) {
        // Every row is redrawn because the emphasis colour of each row depends on this switch as
        // well as on the parameter's changed state.
        refreshValues();

        int message = isChecked ? R.string.write_changes_on_info : R.string.write_changes_off_info;

        Toast.makeText(getContext(), getString(message), Toast.LENGTH_LONG).show();
    }

    private void onReadClicked(View v) {
        readSettings();
    }

    private void onWriteClicked(View v) {
        writeSettings();
    }

    /**
     * These static helpers let the inner listener classes reach the instance methods through the
     * fragment passed in.
     */
    static void tapItem(SettingsFragment fragment, int itemId) {
        fragment.openItem(itemId);
    }

    static void playFromButton(SettingsFragment fragment, int buttonId) {
        fragment.playSound(buttonId);
    }

    /**
     * Shown when an item dialog returns -1; its Close button reopens the same item's editor
     * through onItemInfoClosed, so the user returns to editing.
     */
    private void showItemInfo(ParamSettings.Param item) {

        Context context = getContext();
        if (context != null) {
            new AlertDialog.Builder(context)
                    .setTitle(item.getTitleResId())
                    .setMessage(ByteUtils.formatMessage(getString(item.getInfoResId())))
                    .setNeutralButton("Close", (dialog, id) -> onItemInfoClosed(item, dialog, id))
                    .setIcon(android.R.drawable.ic_dialog_info).show();
        }
    }

    //</editor-fold>

    //<editor-fold desc="Settings handling">

    private void refreshValues() {
        // Without a device the version 0.0.0 is used, so visibility still gets a defined
        // comparison; rows are shown or hidden before their values are written.
        Version version = getDeviceVersion();
        if (version == null) {
            version = new Version(0, 0, 0);
        }
        updateRowVisibility(version);

        // The bound is inclusive of defaultId's code; codes with no ParamId or no stored Param are
        // skipped, and setRowValue ignores codes outside 1 to 15.
        for (int code = 0; code <= ParamSettings.ParamId.defaultId.getCode(); code++) {
            ParamSettings.ParamId paramId = ParamSettings.ParamId.fromCode(code);
            if (paramId == null) {
                continue;
            }
            ParamSettings.Param param = settingsStore.getParam(paramId);
            if (param != null) {
                // A row is highlighted only when the write-changes switch is on and the parameter
                // differs from its committed value as reported by isChanged.
                boolean emphasise = writeChangesSwitch.isChecked() && param.isChanged();
                setRowValue(code, param.getCurrentLabel(), emphasise);
            }
        }
    }

    /**
     * Called after a slider or option result is stored, so the partner sees the new value; the
     * partner's row is redrawn with the same emphasis rule refreshValues uses.
     */
    private void clampPairedVolume(ParamSettings.Param changed) {
        // Keep paired min and max volume controls balanced.

        switch (changed.getParamId()) {
            // If min changed above max, pull max upward to match.
            case LocateVolumeMinimum:
            case WalkVolumeMinimum:
                ParamSettings.Param maxChanged = settingsStore.getPartner(changed);
                if (maxChanged == null) {
                    // Min/max controls aren't paired; abort.
                    return;
                }
                // Example: minimum set to 8 while its maximum is 6 gives 8 > 6, so the maximum
                // becomes 8; a minimum of 4 against a maximum of 6 changes nothing.
                if (changed.getValue() > maxChanged.getValue()) {
                    settingsStore.setValue(maxChanged.getParamId(), changed.getValue());
                    setRowValue(maxChanged.getCode(), maxChanged.getCurrentLabel(),
                            writeChangesSwitch.isChecked() && maxChanged.isChanged());
                }
                return;
            // If max changed below min, pull min downward to match.
            case LocateVolumeMaximum:
            case WalkVolumeMaximum:
                ParamSettings.Param minChanged = settingsStore.getPartner(changed);
                if (minChanged == null) {
                    // Min/max controls aren't paired; abort.
                    return;
                }
                // Example: maximum set to 3 while its minimum is 5 gives 3 < 5, so the minimum
                // drops to 3.
                if (changed.getValue() < minChanged.getValue()) {
                    settingsStore.setValue(minChanged.getParamId(), changed.getValue());
                    setRowValue(minChanged.getCode(), minChanged.getCurrentLabel(),
                            writeChangesSwitch.isChecked() && minChanged.isChanged());
                }
                return;
            default:
                break;
        }

        // The changed param is unpaired; make no corrections.
    }

    /**
     * Returns null when no DeviceManager was obtained in onResume; refreshValues replaces that
     * null with 0.0.0.
     */
    private Version getDeviceVersion() {
        if (device != null) {
            return device.getEffectiveVersion();
        } else {
            return null;
        }
    }

    /**
     * The play buttons end here; nothing is sent to the device.
     */
    private void playSound(int code) {
        Log.d(TAG, "playSound with ID " + code);
    }

    private void openItem(int code) {
        Log.d(TAG, "ItemTapped: " + code);
        // Both stay null when the code has no stored Param, in which case no dialog is shown.
        DialogFragment selectDialog = null;
        String resultCategory = null;

        ParamSettings.Param item = settingsStore.getParam(ParamSettings.ParamId.fromCode(code));
        if (item != null) {
            switch (item.getParamId()) {
                // The dialog chosen here must match the result key handleResult picks for the same
                // ParamId, since each dialog type writes its value under its own key.
                case FlashWaveform:
                    selectDialog = WaveformDialog.newInstance(item.getTitleResId(), item.getValue());
                    resultCategory = "com.weldelio.eng.fieldserviceforinavigator.flashWaveformSelect";
                    break;
                case LocateVolumeMinimum:
                case WalkVolumeMinimum:
                case LocateVolumeMaximum:
                case WalkVolumeMaximum:
                case VolumeOverAmbient:
                case LocateVolumeOverAmbient:
                case WalkSoundPause:
                case LocateSoundTime:
                case AudioPlaybackDelay:
                    // These nine parameters get a slider bounded by the parameter's own minimum
                    // and maximum, starting at its current value.
                    selectDialog = SliderDialog.newInstance(item.getTitleResId(), item.getMinValue(),
                            item.getMaxValue(), item.getValue(), item.getLabels(), true);
                    resultCategory = "com.weldelio.eng.fieldserviceforinavigator.sliderselect";
                    break;
                default:
                    // Every other parameter gets a list of its labels with the current value
                    // selected.
                    selectDialog = OptionSelectDialog.newInstance(item.getTitleResId(),
                            item.getValue(), item.getLabels(), true);
                    resultCategory = "com.weldelio.eng.fieldserviceforinavigator.optionSelect";
                    break;
            }
        }
        if (selectDialog != null) {
            FragmentManager fragmentManager = getParentFragmentManager();
            // The listener lambda captures the row code so the result is routed back to this row;
            // registering again under the same key replaces the earlier listener, so only the
            // latest opened row receives the result.
            String finalResultCategory = resultCategory;
            final int fragmentCode = code;
            fragmentManager.setFragmentResultListener(finalResultCategory, this,
                    (requestKey, result) -> onItemDialogResult(fragmentCode, requestKey, result));
            selectDialog.show(fragmentManager, null);
        }
    }

    private void onItemDialogResult(int code, String requestKey, Bundle result) {
        handleResult(code, result);
    }

    private void setRowValue(int code, String value, boolean emphasise) {
        // All four components are zero, so this colour is fully transparent and clears any earlier
        // highlight.
        final int semiTransparent = Color.argb(0x00, 0x00, 0x00, 0x00);
        int emphasiseColor = semiTransparent;
        Context context = getContext();
        // The accent colour needs an attached context; when detached, the row is cleared rather
        // than highlighted.
        if (emphasise && context != null) {
            emphasiseColor = ContextCompat.getColor(context, R.color.light_accent);
        }

        RelativeLayout layout;

        // Codes outside 1 to 15 return before the background is touched, leaving every row
        // unchanged.
        switch (code) {
            case 1:
                subtitleP01.setText(value);
                layout = layoutP01;
                break;
            case 2:
                subtitleP02.setText(value);
                layout = layoutP02;
                break;
            case 3:
                subtitleP03.setText(value);
                layout = layoutP03;
                break;
            case 4:
                subtitleP04.setText(value);
                layout = layoutP04;
                break;
            case 5:
                subtitleP05.setText(value);
                layout = layoutP05;
                break;
            case 6:
                subtitleP06.setText(value);
                layout = layoutP06;
                break;
            case 7:
                subtitleP07.setText(value);
                layout = layoutP07;
                break;
            case 8:
                subtitleP08.setText(value);
                layout = layoutP08;
                break;
            case 9:
                subtitleP09.setText(value);
                layout = layoutP09;
                break;
            case 10:
                subtitleP10.setText(value);
                layout = layoutP10;
                break;
            case 11:
                subtitleP11.setText(value);
                layout = layoutP11;
                break;
            case 12:
                subtitleP12.setText(value);
                layout = layoutP12;
                break;
            case 13:
                subtitleP13.setText(value);
                layout = layoutP13;
                break;
            case 14:
                subtitleP14.setText(value);
                layout = layoutP14;
                break;
            case 15:
                subtitleP15.setText(value);
                layout = layoutP15;
                break;
            default:
                return;
        }

        layout.setBackgroundColor(emphasiseColor);
    }

    //</editor-fold>

    //<editor-fold desc="Write/read settings">

    private void readSettings() {
        // Guarded so that device, used below, is only dereferenced while a manager was found in
        // onResume.
        if (disconnected) {
            return;
        }
        // Controls stay disabled until onSettingsRead re-enables them on the UI thread.
        spinnerListener.onSessionStart();
        setControlsEnabled(false);

        //noinspection DataFlowIssue
        TransmissionBundle bundle = new TransmissionBundle()
                .addTransmission(device.requestConfigDataFor(CallCode.PEDESTRIAN_62, (byte) 0xff))
                .setListener(this::onReadResponse);

        device.enqueueBundle(bundle);
    }

    private void onReadResponse(ArrayList<Response> responses) {
        // The response is handed to the UI thread; if the fragment is no longer attached, the
        // responses are dropped here.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> onSettingsRead(responses));
        }
    }

    private void onSettingsRead(ArrayList<Response> responses) {
        spinnerListener.onSessionEnd();
        setControlsEnabled(true);

        // A read succeeds only with a GetConfigData response that has Success status and a
        // non-empty payload; anything else leaves the store unchanged and shows the failure toast.
        Response response = Response.findByType(DeviceCommand.GetConfigData, responses);
        if (response != null && response.getPayload() != null && response.getPayload().length > 0 &&
                response.getResult() == StatusCode.Success) {
            int len = response.getPayload().length;
            byte[] payload = new byte[len];
            // The payload is copied into a new array before the store decodes it, so the store
            // holds a buffer separate from the response.
            System.arraycopy(response.getPayload(), 0, payload, 0, len);
            settingsStore.loadFromBytes(payload);
            refreshValues();
            if (writePending) {
                writePending = false;
                Toast.makeText(getContext(), "Settings written successfully", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), "Settings read successfully", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), "Unable to read settings from device.", Toast.LENGTH_LONG).show();
        }
    }

    private void writeSettings() {
        if (disconnected) {
            return;
        }
        // The encoding depends on the device's version and on whether only changed values are
        // written; an empty result means there is nothing to send, so no session is started.
        byte[] payload = settingsStore.encodeParams(device.getEffectiveVersion(), writeChangesSwitch.isChecked());
        if (payload.length == 0) {
            Toast.makeText(getContext(), "No changes have been made.", Toast.LENGTH_SHORT).show();
            return;
        }
        spinnerListener.onSessionStart();
        setControlsEnabled(false);

        //noinspection DataFlowIssue
        device.enqueueBundle(new TransmissionBundle()
                .addTransmission(device.requestSetConfigData(CallCode.PEDESTRIAN_62, (byte) 0, payload))
                .setListener(this::onWriteResponse));
    }

    private void onWriteResponse(ArrayList<Response> responses) {

        // On success the values are read back rather than trusted, so the rows reflect what the
        // device now holds; controls stay disabled until that read finishes in onSettingsRead.
        StatusCode code = device.getSetConfigDataResult(responses);
        if (code == StatusCode.Success) {
            Activity activity = getActivity();
            if (activity != null) {
                writePending = true;
                activity.runOnUiThread(this::readSettings);
            }
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> onWriteFailed(code));
            }
        }
    }

    private void onWriteFailed(StatusCode code) {
        // Ends the session and re-enables controls that writeSettings disabled, then reports the
        // status name, for example "Failed to write settings (Timeout)." for a Timeout status.
        spinnerListener.onSessionEnd();
        setControlsEnabled(true);
        Toast.makeText(getContext(), "Failed to write settings (" + code.name() + ").", Toast.LENGTH_LONG).show();
    }

    //</editor-fold>

    //<editor-fold desc="Save to/load from file">

    private void showLoadFileDialog() {
        // The listener is registered before the dialog is shown so the selected file reaches
        // onFileSelected and then handleResult with OPEN_FILE_REQUEST.
        FragmentManager fragmentManager = getParentFragmentManager();
        fragmentManager.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.fileSelect", this,
                (requestKey, result) -> onFileSelected(requestKey, result));
        FileSelectDialog fileSelect = FileSelectDialog.newInstance(R.string.file_browser,
                INXCFG, device.getDeviceModel());
        fileSelect.show(fragmentManager, null);
    }

    private void loadSettingsFile(File file) {
        String errorMessage;
        try {
            Activity activity = getActivity();
            if (activity != null) {
                StringBuilder sb = new StringBuilder();
                // Only the file's name is used, so openFileInput resolves it inside the app's
                // private files directory whatever directory the File object names.
                try (FileInputStream fis = activity.openFileInput(file.getName());
                     InputStreamReader isr = new InputStreamReader(fis);
                     BufferedReader bufferedReader = new BufferedReader(isr)) {
                    String line;

                    // readLine strips line terminators and the lines are joined with nothing
                    // between them, so a file holding "a" and "b" on two lines yields "ab" for
                    // loadFromString.
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                    }
                }
                Log.d(TAG, sb.toString());
                settingsStore.loadFromString(sb.toString());
                refreshValues();
                Toast.makeText(getContext(), "Opened " + file.getName(), Toast.LENGTH_SHORT).show();
            }
            // Returning here skips the error toast both on success and when the fragment is
            // detached.
            return;
        } catch (FileNotFoundException f) {
            errorMessage = "Unable to find file: " + file.getName();
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        }
        Toast.makeText(getContext(), errorMessage , Toast.LENGTH_SHORT).show();
    }

    private void showSaveFileDialog() {
        // The name field starts empty; showFileNameInput is also reused after a declined overwrite
        // with the previous name filled in.
        showFileNameInput("");
    }

    private void showFileNameInput(String lastInput) {
        FragmentManager fragmentManager = getParentFragmentManager();
        fragmentManager.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.singleTextInput", this,
                (requestKey, result) -> onFileNameEntered(requestKey, result));
        SingleTextInputDialog inputDialog = SingleTextInputDialog.newInstance(R.string.filename,
                InputType.TYPE_CLASS_TEXT, lastInput);
        inputDialog.show(fragmentManager, null);
    }

    private void saveSettingsFile(String filename) {
        try {
            Activity activity = getActivity();
            if (activity != null) {
                // MODE_PRIVATE replaces any existing file of that name, so the overwrite question
                // has to be asked before this call.
                FileOutputStream fos = activity.openFileOutput(filename, Context.MODE_PRIVATE);
                // Closing the writer through try-with-resources also closes the underlying stream.
                try (OutputStreamWriter osw = new OutputStreamWriter(fos)) {
                    osw.write(settingsStore.toSaveString());
                }
                Toast.makeText(getContext(), "Settings saved to: " + filename, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Error occurred while saving file : " + filename, Toast.LENGTH_SHORT).show();
        }
    }

    //</editor-fold>

    //<editor-fold desc="Helper functions">

    private void setControlsEnabled(boolean enable) {
        // One switch point for every control that must not be used while a device exchange is
        // running or while disconnected.
        readButton.setEnabled(enable);
        writeButton.setEnabled(enable);
        audioPlaybackSwitch.setEnabled(enable);
        setPlayButtonsEnabled(enable);
    }

    private void setPlayButtonsEnabled(boolean enable) {
        playButtonP07.setEnabled(enable);
        playButtonP10.setEnabled(enable);
        // Disabled play buttons are drawn at 50 of 255 alpha, about one fifth opacity, so their
        // state is visible.
        int opacity = enable ? 255 : 50;
        playButtonP07.getBackground().setAlpha(opacity);
        playButtonP10.getBackground().setAlpha(opacity);
    }

    private void setDisconnected(boolean disconnected) {
        // The flag and the controls are always updated together so a disabled screen cannot accept
        // read or write presses.
        this.disconnected = disconnected;
        setControlsEnabled(!this.disconnected);
    }

    private void updateRowVisibility(Version version) {
        for (int code = 0; code <= ParamSettings.ParamId.defaultId.getCode(); code++) {
            ParamSettings.ParamId paramId = ParamSettings.ParamId.fromCode(code);
            if (paramId == null) {
                continue;
            }
            ParamSettings.Param param = settingsStore.getParam(paramId);
            if (param != null) {
                // A row is hidden only when its parameter's timestamp compares as Older against
                // the device version; every other comparison result shows it.
                Version.Comparison comparison = param.getTimestamp().compareWith(version);
                // The row is addressed by the Param's own code rather than the loop counter.
                setRowVisible(param.getCode(), comparison != Version.Comparison.Older);
            }
        }
    }

    private void setRowVisible(int code, boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;

        RelativeLayout layout = null;

        // Codes with no row leave layout null, so the call below does nothing for them.
        switch (code) {
            case 1:
                layout = layoutP01;
                break;
            case 2:
                layout = layoutP02;
                break;
            case 3:
                layout = layoutP03;
                break;
            case 4:
                layout = layoutP04;
                break;
            case 5:
                layout = layoutP05;
                break;
            case 6:
                layout = layoutP06;
                break;
            case 7:
                layout = layoutP07;
                break;
            case 8:
                layout = layoutP08;
                break;
            case 9:
                layout = layoutP09;
                break;
            case 10:
                layout = layoutP10;
                break;
            case 11:
                layout = layoutP11;
                break;
            case 12:
                layout = layoutP12;
                break;
            case 13:
                layout = layoutP13;
                break;
            case 14:
                layout = layoutP14;
                break;
            case 15:
                layout = layoutP15;
                break;
        }

        if (layout != null) {
            layout.setVisibility(visibility);
        }
    }

    //</editor-fold>

    //<editor-fold desc="Dialog callback interpreters">

    private void onFileNameEntered(String requestKey, Bundle result) {
        // Maps the text-input result onto FILENAME_REQUEST so handleResult can tell it apart from
        // row codes.
        handleResult(FILENAME_REQUEST, result);
    }

    private void onFileSelected(String requestKey, Bundle result) {
        // Maps the file-select result onto OPEN_FILE_REQUEST for the same switch.
        handleResult(OPEN_FILE_REQUEST, result);
    }

    private void onItemInfoClosed(ParamSettings.Param item, DialogInterface dialog, int id) {
        // Closing the info dialog reopens the editor for the same parameter.
        openItem(item.getCode());
    }

    private void handleResult(int requestCode, Bundle result) {
        switch (requestCode) {
            case FILENAME_REQUEST:
                // A missing key returns "", which is treated the same as an aborted entry.
                String name = result.getString("com.weldelio.eng.fieldserviceforinavigator.singleTextInput.filename", "");
                if (name.length() == 0) {
                    return; // Aborted
                }
                String filename;
                // Example: "site1" becomes "site1.inxcfg", while "site1.inxcfg" is kept as typed.
                if (!name.endsWith(INXCFG_EXT)) {
                    filename = name + INXCFG_EXT;
                } else {
                    filename = name;
                }
                Context context = getContext();
                FragmentActivity activity = getActivity();
                if (context != null && activity != null) {
                    // A new name is saved at once; an existing one needs confirmation, and
                    // declining reopens the input with the name as typed, without any added
                    // extension.
                    if (!ByteUtils.fileExists(context, filename)) {
                        // File has a new name.
                        saveSettingsFile(filename);
                    } else {
                        new AlertDialog.Builder(activity)
                                .setMessage("File exists.  Do you want to overwrite the file?")
                                .setTitle("Overwrite?")
                                .setPositiveButton(R.string.yes,
                                        (dialog, id) -> onOverwriteConfirmed(filename, dialog, id))
                                .setNegativeButton(R.string.no,
                                        (dialog, id) -> onOverwriteDeclined(name, dialog, id))
                                .show();
                    }
                }
                break;
            case OPEN_FILE_REQUEST:
                // A null file, for example when the key is missing, leaves the store untouched.
                File file = (File) result.getSerializable("com.weldelio.eng.fieldserviceforinavigator.fileSelect.file");
                if (file != null) {
                    loadSettingsFile(file);
                }
                break;
            default:
                // Any other request code is a row code; the key must match the dialog openItem
                // chose for that ParamId, and the option-select key is the fallback.
                String key = "com.weldelio.eng.fieldserviceforinavigator.optionSelect.value";
                ParamSettings.Param item = settingsStore.getParam(ParamSettings.ParamId.fromCode(requestCode));
                if (item != null) {
                    switch (item.getParamId()) {
                        case FlashWaveform:
                            key = "com.weldelio.eng.fieldserviceforinavigator.flashWaveformSelect.value";
                            break;
                        case LocateVolumeMinimum:
                        case WalkVolumeMinimum:
                        case LocateVolumeMaximum:
                        case WalkVolumeMaximum:
                        case VolumeOverAmbient:
                        case LocateVolumeOverAmbient:
                        case WalkSoundPause:
                        case LocateSoundTime:
                        case AudioPlaybackDelay:
                            key = "com.weldelio.eng.fieldserviceforinavigator.sliderselectvalue";
                            break;
                    }
                    // Bundle.getInt gives 0 when the key is missing; values of 0 or more are
                    // stored, -1 asks for the info dialog, and other negative values are ignored.
                    int value = result.getInt(key);
                    if (value >= 0) {
                        // The value is stored and its row redrawn before clampPairedVolume runs,
                        // so the partner check compares against the new value.
                        settingsStore.setValue(item.getParamId(), value);
                        setRowValue(requestCode, item.getCurrentLabel(), writeChangesSwitch.isChecked() && item.isChanged());
                        clampPairedVolume(item);
                    } else if (value == -1) {
                        showItemInfo(item);
                    }
                }
        }
    }

    private void onOverwriteDeclined(String filename, DialogInterface dialog, int id) {
        // The name passed in is the one the user typed, so the input reopens with it for editing.
        showFileNameInput(filename);
    }

    private void onOverwriteConfirmed(String filename, DialogInterface dialog, int id) {
        // Only reached after the user confirms, since saveSettingsFile replaces the existing file.
        saveSettingsFile(filename);
    }

    //</editor-fold>
}
