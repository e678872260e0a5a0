/*
 * Implements a settings screen with up to 38 numbered rows. Each row shows one configuration value
 * for the selected unit, which the screen reads from and writes to that unit through DeviceManager
 * transmission bundles. Values flow one way from device bytes or a saved file into configStore,
 * then through refreshViews and setRowValue onto the rows; a user edit flows back the other way,
 * from a dialog result through handleEditorResult into configStore and the row. Device replies
 * arrive in post* methods, which hop onto the UI thread before the matching on* handler runs. Each
 * request path calls busyListener.onSessionStart and disables controls, and the handler that ends
 * that flow calls onSessionEnd and enables them again. The lifecycle order matters: onAttach gets
 * the listener, onCreateView builds configStore and binds views, and onResume resolves the
 * DeviceManager, fills the unit picker and starts the first read.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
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
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import app.ble.Transmission2;
import app.ble.TransmissionBundle;

import app.dialog.FileSelectDialog;
import app.dialog.OptionSelectDialog;
import app.dialog.PingPongDialog;
import app.dialog.SingleTextInputDialog;
import app.dialog.SliderDialog;
import app.dialog.ToggleSelectDialog;

import app.firmware.ButtonInfo;
import config.ConfigSet;
import app.firmware.DeviceCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The same integer serves as the row number, the ConfigSet.Parameter id passed to fromId, and the
 * value of a setting's getDefaultIndex. Listeners, dialog results, setRowValue and setRowVisible
 * all rely on that sameness to find the right row.
 */
public class PbsSettingsFragment extends BaseFragment {

    // Constants

    private static final String TAG = PbsSettingsFragment.class.getSimpleName();


    // -----------------------------------------------------------------------------------
    // Private members <editor-fold>


    private DeviceManager       deviceManager;
    /**
     * Holds the working copy of every setting. It is replaced in onCreateView, filled by loadBytes
     * (device) or loadSaveString (file), edited by setParameterValue, and turned back into bytes
     * by encodeSettings when writing.
     */
    private ConfigSet           configStore;
    /**
     * The hosting activity, cast in onAttach. Each request path calls onSessionStart, and the
     * handler that finishes that path calls onSessionEnd, so the two calls must stay paired.
     */
    private DeviceCallback busyListener;

    private Spinner         unitSpinner;
    private SwitchCompat    audioSwitch;
    private SwitchCompat    writeChangesSwitch;
    private Button          writeButton;
    private Button          readButton;
    private Menu            optionsMenu;
    private TextView        offlineText;
    /**
     * Stays null while no unit in the current save-to-all batch has failed. After a failure it
     * holds the unit names, separated by commas, for the summary toast.
     */
    private StringBuilder   failedUnits;
    /**
     * Flat request list for save-to-all, with two entries per unit: even indices are SetConfigData
     * and odd indices are SaveConfigData. pendingIndex walks it one request at a time.
     */
    private List<Transmission2> pendingRequests;

    /**
     * One row container and one subtitle per setting id; the digits in each name are that id. All
     * of them are bound in bindViews, and they are null until then.
     */
    private RelativeLayout  layoutP01, layoutP02, layoutP03, layoutP04, layoutP05, layoutP06, layoutP07, layoutP08, layoutP09, layoutP10;
    private TextView        subtitleP01, subtitleP02, subtitleP03, subtitleP04, subtitleP05, subtitleP06, subtitleP07, subtitleP08, subtitleP09, subtitleP10;

    private RelativeLayout  layoutP11, layoutP12, layoutP13, layoutP14, layoutP15, layoutP16, layoutP17, layoutP18, layoutP19, layoutP20;
    private TextView        subtitleP11, subtitleP12, subtitleP13, subtitleP14, subtitleP15, subtitleP16, subtitleP17, subtitleP18, subtitleP19, subtitleP20;

    private RelativeLayout  layoutP21, layoutP22, layoutP23, layoutP24, layoutP25, layoutP26, layoutP27, layoutP28, layoutP29, layoutP30;
    private TextView        subtitleP21, subtitleP22, subtitleP23, subtitleP24, subtitleP25, subtitleP26, subtitleP27, subtitleP28, subtitleP29, subtitleP30;

    private RelativeLayout  layoutP31, layoutP32, layoutP33, layoutP34, layoutP35, layoutP36, layoutP37, layoutP38;
    private TextView        subtitleP31, subtitleP32, subtitleP33, subtitleP34, subtitleP35, subtitleP36, subtitleP37, subtitleP38;

    /**
     * Only rows 11, 13, 15, 17, 18 and 19 have a play button. The row number doubles as the sound
     * id sent to the device.
     */
    private ImageButton     playButtonP11, playButtonP13, playButtonP15, playButtonP17, playButtonP18, playButtonP19;

    /**
     * Index into deviceManager.getButtons(). It is set to -1 when offline or when no buttons are
     * listed, and otherwise taken from the manager's own selected index.
     */
    private int selectedUnitIndex;
    /**
     * First payload byte of the last successful GetConfigData reply. It is passed back unchanged
     * in every set and save request.
     */
    private byte configRevision;
    /**
     * Mirrors the audio switch. setMaintenanceMode sets it before the device answers, and
     * onAudioModeChanged flips it back when the request fails.
     */
    private boolean maintenanceMode;
    public boolean isOffline;
    /**
     * Raised around each programmatic audioSwitch.setChecked so the resulting change callback does
     * not send another maintenance-mode request.
     */
    private boolean ignoreSwitchChange;
    /**
     * Required, along with the general enabled flag, before the audio switch and play buttons can
     * be enabled.
     */
    private boolean audioSupported;
    /**
     * Set only by the save-and-disconnect menu item and cleared by the Write button.
     * onWriteSettingsResponse checks it to decide whether to reset the device manager after a
     * successful save.
     */
    private boolean disconnectAfterSave = false;

    /**
     * Sound id waiting for maintenance mode to turn on before it can play, or -1 when none is
     * waiting. It is consumed in onAudioModeChanged.
     */
    private int pendingAudioSlot = -1;
    /**
     * Position in pendingRequests of the request currently in flight during save-to-all.
     */
    private int pendingIndex;


    // </editor-fold>

    // -----------------------------------------------------------------------------------
    // Private methods <editor-fold

    private void bindViews(View view) {
        // Must run before any call to setRowValue, setRowVisible or setPlaybackButtonsEnabled,
        // because those methods dereference these fields without null checks.
        layoutP01 = view.findViewById(R.id.layout_p01);
        subtitleP01 = view.findViewById(R.id.text_p01_subtitle);
        layoutP02 = view.findViewById(R.id.layout_p02);
        subtitleP02 = view.findViewById(R.id.text_p02_subtitle);
        layoutP03 = view.findViewById(R.id.layout_p03);
        subtitleP03 = view.findViewById(R.id.text_p03_subtitle);
        layoutP04 = view.findViewById(R.id.layout_p04);
        subtitleP04 = view.findViewById(R.id.text_p04_subtitle);
        layoutP05 = view.findViewById(R.id.layout_p05);
        subtitleP05 = view.findViewById(R.id.text_p05_subtitle);
        layoutP06 = view.findViewById(R.id.layout_p06);
        subtitleP06 = view.findViewById(R.id.text_p06_subtitle);
        layoutP07 = view.findViewById(R.id.layout_p07);
        subtitleP07 = view.findViewById(R.id.text_p07_subtitle);
        layoutP08 = view.findViewById(R.id.layout_p08);
        subtitleP08 = view.findViewById(R.id.text_p08_subtitle);
        layoutP09 = view.findViewById(R.id.layout_p09);
        subtitleP09 = view.findViewById(R.id.text_p09_subtitle);
        layoutP10 = view.findViewById(R.id.layout_p10);
        subtitleP10 = view.findViewById(R.id.text_p10_subtitle);
        layoutP11 = view.findViewById(R.id.layout_p11);
        subtitleP11 = view.findViewById(R.id.text_p11_subtitle);
        layoutP12 = view.findViewById(R.id.layout_p12);
        subtitleP12 = view.findViewById(R.id.text_p12_subtitle);
        layoutP13 = view.findViewById(R.id.layout_p13);
        subtitleP13 = view.findViewById(R.id.text_p13_subtitle);
        layoutP14 = view.findViewById(R.id.layout_p14);
        subtitleP14 = view.findViewById(R.id.text_p14_subtitle);
        layoutP15 = view.findViewById(R.id.layout_p15);
        subtitleP15 = view.findViewById(R.id.text_p15_subtitle);
        layoutP16 = view.findViewById(R.id.layout_p16);
        subtitleP16 = view.findViewById(R.id.text_p16_subtitle);
        layoutP17 = view.findViewById(R.id.layout_p17);
        subtitleP17 = view.findViewById(R.id.text_p17_subtitle);
        layoutP18 = view.findViewById(R.id.layout_p18);
        subtitleP18 = view.findViewById(R.id.text_p18_subtitle);
        layoutP19 = view.findViewById(R.id.layout_p19);
        subtitleP19 = view.findViewById(R.id.text_p19_subtitle);
        layoutP20 = view.findViewById(R.id.layout_p20);
        subtitleP20 = view.findViewById(R.id.text_p20_subtitle);
        layoutP21 = view.findViewById(R.id.layout_p21);
        subtitleP21 = view.findViewById(R.id.text_p21_subtitle);
        layoutP22 = view.findViewById(R.id.layout_p22);
        subtitleP22 = view.findViewById(R.id.text_p22_subtitle);
        layoutP23 = view.findViewById(R.id.layout_p23);
        subtitleP23 = view.findViewById(R.id.text_p23_subtitle);
        layoutP24 = view.findViewById(R.id.layout_p24);
        subtitleP24 = view.findViewById(R.id.text_p24_subtitle);
        layoutP25 = view.findViewById(R.id.layout_p25);
        subtitleP25 = view.findViewById(R.id.text_p25_subtitle);
        layoutP26 = view.findViewById(R.id.layout_p26);
        subtitleP26 = view.findViewById(R.id.text_p26_subtitle);
        layoutP27 = view.findViewById(R.id.layout_p27);
        subtitleP27 = view.findViewById(R.id.text_p27_subtitle);
        layoutP28 = view.findViewById(R.id.layout_p28);
        subtitleP28 = view.findViewById(R.id.text_p28_subtitle);
        layoutP29 = view.findViewById(R.id.layout_p29);
        subtitleP29 = view.findViewById(R.id.text_p29_subtitle);
        layoutP30 = view.findViewById(R.id.layout_p30);
        subtitleP30 = view.findViewById(R.id.text_p30_subtitle);
        layoutP31 = view.findViewById(R.id.layout_p31);
        subtitleP31 = view.findViewById(R.id.text_p31_subtitle);
        layoutP32 = view.findViewById(R.id.layout_p32);
        subtitleP32 = view.findViewById(R.id.text_p32_subtitle);
        layoutP33 = view.findViewById(R.id.layout_p33);
        subtitleP33 = view.findViewById(R.id.text_p33_subtitle);
        layoutP34 = view.findViewById(R.id.layout_p34);
        subtitleP34 = view.findViewById(R.id.text_p34_subtitle);
        layoutP35 = view.findViewById(R.id.layout_p35);
        subtitleP35 = view.findViewById(R.id.text_p35_subtitle);
        layoutP36 = view.findViewById(R.id.layout_p36);
        subtitleP36 = view.findViewById(R.id.text_p36_subtitle);
        layoutP37 = view.findViewById(R.id.layout_p37);
        subtitleP37 = view.findViewById(R.id.text_p37_subtitle);
        layoutP38 = view.findViewById(R.id.layout_p38);
        subtitleP38 = view.findViewById(R.id.text_p38_subtitle);

        // Each play button's listener carries its row number. That number becomes the sound id in
        // playSoundOrPrompt and playSound.
        playButtonP11 = view.findViewById(R.id.btn_p11_play);
        playButtonP11.setOnClickListener(new PlayButtonListener(11));
        playButtonP13 = view.findViewById(R.id.btn_p13_play);
        playButtonP13.setOnClickListener(new PlayButtonListener(13));
        playButtonP15 = view.findViewById(R.id.btn_p15_play);
        playButtonP15.setOnClickListener(new PlayButtonListener(15));
        playButtonP17 = view.findViewById(R.id.btn_p17_play);
        playButtonP17.setOnClickListener(new PlayButtonListener(17));
        playButtonP18 = view.findViewById(R.id.btn_p18_play);
        playButtonP18.setOnClickListener(new PlayButtonListener(18));
        playButtonP19 = view.findViewById(R.id.btn_p19_play);
        playButtonP19.setOnClickListener(new PlayButtonListener(19));

        // Tapping a row opens the editor dialog for the setting with the same id, through
        // showItemEditor.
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
        layoutP16.setOnClickListener(new ItemClickListener(16));
        layoutP17.setOnClickListener(new ItemClickListener(17));
        layoutP18.setOnClickListener(new ItemClickListener(18));
        layoutP19.setOnClickListener(new ItemClickListener(19));
        layoutP20.setOnClickListener(new ItemClickListener(20));
        layoutP21.setOnClickListener(new ItemClickListener(21));
        layoutP22.setOnClickListener(new ItemClickListener(22));
        layoutP23.setOnClickListener(new ItemClickListener(23));
        layoutP24.setOnClickListener(new ItemClickListener(24));
        layoutP25.setOnClickListener(new ItemClickListener(25));
        layoutP26.setOnClickListener(new ItemClickListener(26));
        layoutP27.setOnClickListener(new ItemClickListener(27));
        layoutP28.setOnClickListener(new ItemClickListener(28));
        layoutP29.setOnClickListener(new ItemClickListener(29));
        layoutP30.setOnClickListener(new ItemClickListener(30));
        layoutP31.setOnClickListener(new ItemClickListener(31));
        layoutP32.setOnClickListener(new ItemClickListener(32));
        layoutP33.setOnClickListener(new ItemClickListener(33));
        layoutP34.setOnClickListener(new ItemClickListener(34));
        layoutP35.setOnClickListener(new ItemClickListener(35));
        layoutP36.setOnClickListener(new ItemClickListener(36));
        layoutP37.setOnClickListener(new ItemClickListener(37));
        layoutP38.setOnClickListener(new ItemClickListener(38));
    }

    /**
     * Maps a row id to its container. GONE removes the row from layout entirely rather than
     * leaving a blank gap. An id outside 1 to 38 matches no case and does nothing.
     */
    private void setRowVisible(int row, boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;

        switch (row) {
            case 1:
                layoutP01.setVisibility(visibility);
                break;

            case 2:
                layoutP02.setVisibility(visibility);
                break;

            case 3:
                layoutP03.setVisibility(visibility);
                break;

            case 4:
                layoutP04.setVisibility(visibility);
                break;

            case 5:
                layoutP05.setVisibility(visibility);
                break;

            case 6:
                layoutP06.setVisibility(visibility);
                break;

            case 7:
                layoutP07.setVisibility(visibility);
                break;

            case 8:
                layoutP08.setVisibility(visibility);
                break;

            case 9:
                layoutP09.setVisibility(visibility);
                break;

            case 10:
                layoutP10.setVisibility(visibility);
                break;

            case 11:
                layoutP11.setVisibility(visibility);
                break;

            case 12:
                layoutP12.setVisibility(visibility);
                break;

            case 13:
                layoutP13.setVisibility(visibility);
                break;

            case 14:
                layoutP14.setVisibility(visibility);
                break;

            case 15:
                layoutP15.setVisibility(visibility);
                break;

            case 16:
                layoutP16.setVisibility(visibility);
                break;

            case 17:
                layoutP17.setVisibility(visibility);
                break;

            case 18:
                layoutP18.setVisibility(visibility);
                break;

            case 19:
                layoutP19.setVisibility(visibility);
                break;

            case 20:
                layoutP20.setVisibility(visibility);
                break;

            case 21:
                layoutP21.setVisibility(visibility);
                break;

            case 22:
                layoutP22.setVisibility(visibility);
                break;

            case 23:
                layoutP23.setVisibility(visibility);
                break;

            case 24:
                layoutP24.setVisibility(visibility);
                break;

            case 25:
                layoutP25.setVisibility(visibility);
                break;

            case 26:
                layoutP26.setVisibility(visibility);
                break;

            case 27:
                layoutP27.setVisibility(visibility);
                break;

            case 28:
                layoutP28.setVisibility(visibility);
                break;

            case 29:
                layoutP29.setVisibility(visibility);
                break;

            case 30:
                layoutP30.setVisibility(visibility);
                break;

            case 31:
                layoutP31.setVisibility(visibility);
                break;

            case 32:
                layoutP32.setVisibility(visibility);
                break;

            case 33:
                layoutP33.setVisibility(visibility);
                break;

            case 34:
                layoutP34.setVisibility(visibility);
                break;

            case 35:
                layoutP35.setVisibility(visibility);
                break;

            case 36:
                layoutP36.setVisibility(visibility);
                break;

            case 37:
                layoutP37.setVisibility(visibility);
                break;

            case 38:
                layoutP38.setVisibility(visibility);
                break;
        }
    }

    /**
     * Writes the display text and sets the background on the row with that id. An id outside 1 to
     * 38 falls to the default case and is ignored.
     */
    private void setRowValue(int rowId, String value, boolean changed) {
        Context c = getContext();

        // Fully transparent, so a row that was highlighted before loses its highlight when it is
        // redrawn as unchanged. The accent colour is used only when changed is true and a Context
        // is available.
        int color = Color.argb(0, 0, 0, 0);

        if (changed && c != null) {
            color = ContextCompat.getColor(c, R.color.light_accent);
        }

        switch (rowId) {
            case 1:
                subtitleP01.setText(value);
                layoutP01.setBackgroundColor(color);
                break;

            case 2:
                subtitleP02.setText(value);
                layoutP02.setBackgroundColor(color);
                break;

            case 3:
                subtitleP03.setText(value);
                layoutP03.setBackgroundColor(color);
                break;

            case 4:
                subtitleP04.setText(value);
                layoutP04.setBackgroundColor(color);
                break;

            case 5:
                subtitleP05.setText(value);
                layoutP05.setBackgroundColor(color);
                break;

            case 6:
                subtitleP06.setText(value);
                layoutP06.setBackgroundColor(color);
                break;

            case 7:
                subtitleP07.setText(value);
                layoutP07.setBackgroundColor(color);
                break;

            case 8:
                subtitleP08.setText(value);
                layoutP08.setBackgroundColor(color);
                break;

            case 9:
                subtitleP09.setText(value);
                layoutP09.setBackgroundColor(color);
                break;

            case 10:
                subtitleP10.setText(value);
                layoutP10.setBackgroundColor(color);
                break;

            case 11:
                subtitleP11.setText(value);
                layoutP11.setBackgroundColor(color);
                break;

            case 12:
                subtitleP12.setText(value);
                layoutP12.setBackgroundColor(color);
                break;

            case 13:
                subtitleP13.setText(value);
                layoutP13.setBackgroundColor(color);
                break;

            case 14:
                subtitleP14.setText(value);
                layoutP14.setBackgroundColor(color);
                break;

            case 15:
                subtitleP15.setText(value);
                layoutP15.setBackgroundColor(color);
                break;

            case 16:
                subtitleP16.setText(value);
                layoutP16.setBackgroundColor(color);
                break;

            case 17:
                subtitleP17.setText(value);
                layoutP17.setBackgroundColor(color);
                break;

            case 18:
                subtitleP18.setText(value);
                layoutP18.setBackgroundColor(color);
                break;

            case 19:
                subtitleP19.setText(value);
                layoutP19.setBackgroundColor(color);
                break;

            case 20:
                subtitleP20.setText(value);
                layoutP20.setBackgroundColor(color);
                break;

            case 21:
                subtitleP21.setText(value);
                layoutP21.setBackgroundColor(color);
                break;

            case 22:
                subtitleP22.setText(value);
                layoutP22.setBackgroundColor(color);
                break;

            case 23:
                subtitleP23.setText(value);
                layoutP23.setBackgroundColor(color);
                break;

            case 24:
                subtitleP24.setText(value);
                layoutP24.setBackgroundColor(color);
                break;

            case 25:
                subtitleP25.setText(value);
                layoutP25.setBackgroundColor(color);
                break;

            case 26:
                subtitleP26.setText(value);
                layoutP26.setBackgroundColor(color);
                break;

            case 27:
                subtitleP27.setText(value);
                layoutP27.setBackgroundColor(color);
                break;

            case 28:
                subtitleP28.setText(value);
                layoutP28.setBackgroundColor(color);
                break;

            case 29:
                subtitleP29.setText(value);
                layoutP29.setBackgroundColor(color);
                break;

            case 30:
                subtitleP30.setText(value);
                layoutP30.setBackgroundColor(color);
                break;

            case 31:
                subtitleP31.setText(value);
                layoutP31.setBackgroundColor(color);
                break;

            case 32:
                subtitleP32.setText(value);
                layoutP32.setBackgroundColor(color);
                break;

            case 33:
                subtitleP33.setText(value);
                layoutP33.setBackgroundColor(color);
                break;

            case 34:
                subtitleP34.setText(value);
                layoutP34.setBackgroundColor(color);
                break;

            case 35:
                subtitleP35.setText(value);
                layoutP35.setBackgroundColor(color);
                break;

            case 36:
                subtitleP36.setText(value);
                layoutP36.setBackgroundColor(color);
                break;

            case 37:
                subtitleP37.setText(value);
                layoutP37.setBackgroundColor(color);
                break;

            case 38:
                subtitleP38.setText(value);
                layoutP38.setBackgroundColor(color);
                break;

            default:
                break;
        }
    }

    /**
     * Keeps each related minimum/maximum volume pair ordered after one side is edited. For
     * example, if a minimum is set to 7 while its linked maximum is 5, the maximum is raised to 7;
     * if a maximum is set to 3 while its minimum is 5, the minimum is lowered to 3. When the pair
     * is already in order, or the parameter is not one of these ten, the method returns without
     * touching the UI.
     */
    private void applyVolumeLinkage(ConfigSet.Setting editedSetting) {
        ConfigSet.Setting linkedSetting = configStore.getRelatedSetting(editedSetting);

        if (linkedSetting == null) return;

        int rowId = 0;
        boolean changed = true;
        String displayValue = "";

        switch (editedSetting.getParameter()) {
            case LocateVolumeMinimum:
            case InfoVolumeMinimum:
            case StdWalkVolumeMinimum:
            case ExtWalkVolumeMinimum:
            case PushConfVolumeMinimum:
                if (editedSetting.getValue() > linkedSetting.getValue()) {
                    configStore.setParameterValue(linkedSetting.getParameter(), editedSetting.getValue());
                    rowId = linkedSetting.getDefaultIndex();
                    displayValue = linkedSetting.getDisplayValue();
                    // The linked row is highlighted only when write-changes-only mode is on and
                    // the adjusted setting now counts as changed, which is the same rule
                    // refreshViews applies.
                    changed = writeChangesSwitch.isChecked() && linkedSetting.isChanged();
                } else {
                    return;
                }
                break;

            case LocateVolumeMaximum:
            case InfoVolumeMaximum:
            case StdWalkVolumeMaximum:
            case ExtWalkVolumeMaximum:
            case PushConfVolumeMaximum:
                if (editedSetting.getValue() < linkedSetting.getValue()) {
                    configStore.setParameterValue(linkedSetting.getParameter(), editedSetting.getValue());
                    rowId = linkedSetting.getDefaultIndex();
                    displayValue = linkedSetting.getDisplayValue();
                    changed = writeChangesSwitch.isChecked() && linkedSetting.isChanged();
                } else {
                    return;
                }
                break;

            default:
                return;
        }

        setRowValue(rowId, displayValue, changed);
    }

    /**
     * Returns the id of the selected button, or null when there is no manager or the index is past
     * the end of the list.
     */
    private CallCode getSelectedDevice() {
        CallCode result = null;

        if (deviceManager == null || selectedUnitIndex >= deviceManager.getButtons().size()) {
            return null;
        }

        ButtonInfo info = deviceManager.getButtons().get(selectedUnitIndex);

        if (info != null) {
            result = info.getLid();
        }

        return result;
    }

    /**
     * Returns the firmware version of the selected button, or null when there is no manager or the
     * index falls outside the list on either side. refreshViews then uses a fallback version.
     */
    private Version getSelectedConfig() {
        Version result = null;

        if (deviceManager == null || selectedUnitIndex < 0 || deviceManager.getButtons().size() <= selectedUnitIndex) {
            return null;
        }

        ButtonInfo info = deviceManager.getButtons().get(selectedUnitIndex);

        if (info != null) {
            result = info.getFirmwareVersion();
        }

        return result;
    }

    /**
     * Queues a single bundle, so its listener receives every reply together. The config request is
     * sent with -1 as its revision argument. When includeMaintenanceMode is true, the bundle also
     * asks for the maintenance state, which onConfigResponse reads after the config.
     */
    private void readSettings(boolean includeMaintenanceMode) {
        if (isOffline) {
            return;
        }

        CallCode device = getSelectedDevice();

        if (device == null) {
            return;
        }

        // This session is closed in onReadConfigResponse, which runs for every reply to this
        // bundle, including a failed or missing one.
        busyListener.onSessionStart();
        updateControlState(false);

        TransmissionBundle bundle = new TransmissionBundle();

        bundle.addTransmission(deviceManager.requestConfigDataFor(device, (byte)-1));

        if (includeMaintenanceMode) bundle.addTransmission(deviceManager.requestMaintenanceMode(device));

        bundle.setListener(this::postConfigResponse);

        deviceManager.enqueueBundle(bundle);
    }

    /**
     * First phase of a write. Only SetConfigData is sent here; when it succeeds, onWriteResponse
     * starts the save phase in reloadSettingsFromDevice, and the session stays open until
     * onWriteSettingsResponse.
     */
    private void writeChanges() {
        if (isOffline) {
            return;
        }

        CallCode device = getSelectedDevice();

        if (device == null) {
            return;
        }

        // The encoding uses the version the manager reports for this device, rather than the
        // selected button's firmware version used by refreshViews.
        Version version = deviceManager.getVehicleVersion(device);

        byte[] rawBytes = configStore.encodeSettings(version, writeChangesSwitch.isChecked());

        // An empty encoding means there is nothing to send under the current write-changes
        // setting. In that case the user gets a toast and no session is started.
        if (rawBytes.length == 0) {
            Toast.makeText(getContext(), "No changes have been made.", Toast.LENGTH_SHORT).show();
            return;
        }

        busyListener.onSessionStart();
        updateControlState(false);

        TransmissionBundle bundle = new TransmissionBundle();

        bundle.addTransmission(deviceManager.requestSetConfigData(device, configRevision, rawBytes));

        bundle.setListener(this::postVerifyResponse);

        deviceManager.enqueueBundle(bundle);
    }

    /**
     * Sends the sound id together with the setting's current value. Two replies are expected: the
     * bundle reply goes to postSoundResult, and a later unsolicited completion message goes to
     * onSoundCompleted. Nothing is sent when the id has no setting or no unit is selected.
     */
    private void playSound(final int soundId) {
        if (isOffline) {
            return;
        }

        ConfigSet.Setting setting = configStore.getSetting(ConfigSet.Parameter.fromId(soundId));
        CallCode device = getSelectedDevice();

        if (setting == null || device == null) {
            return;
        }

        busyListener.onSessionStart();
        updateControlState(false);

        TransmissionBundle bundle = new TransmissionBundle()
                .addTransmission(deviceManager.requestPlaySound(device, (byte)soundId, (byte)setting.getValue()))
                .setListener(response -> PbsSettingsFragment.this.postSoundResult(soundId, response));

        // The async listener is registered before the bundle is queued so that the completion
        // message cannot arrive before anything is listening. onSoundCompleted removes it again.
        deviceManager.setAsyncResponseListener(response -> PbsSettingsFragment.this.onSoundCompleted(response));

        deviceManager.enqueueBundle(bundle);
    }

    /**
     * Falls back to the iNS model when no manager is present. The chosen file comes back under the
     * file-select key and is routed through onFileSelected into handleEditorResult with id 500's
     * sibling 501.
     */
    private void openFileBrowser() {
        DeviceManager.DeviceModel model = DeviceManager.DeviceModel.iNS;

        if (deviceManager != null) {
            model = deviceManager.getDeviceModel();
        }

        FragmentManager fragmentManager = getParentFragmentManager();

        // Registering with this fragment as lifecycle owner means results are delivered only while
        // it is at least started.
        fragmentManager.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.fileSelect", this, this::onFileSelected);

        FileSelectDialog.newInstance(R.string.file_browser, "inavcfg", model).show(fragmentManager, null);
    }

    /**
     * Central handler for every dialog result. Id 500 is the filename prompt, id 501 is the file
     * picker, and every other id is a setting id. For settings, the bundle key is chosen by the
     * same parameter grouping showItemEditor used to pick the dialog, so the two switch statements
     * must stay in step.
     */
    private void handleEditorResult(int id, Bundle bundle) {
        if (id == 500) {
            String fileName = bundle.getString("com.weldelio.eng.fieldserviceforinavigator.singleTextInput.filename", "");
            Context c = getContext();
            FragmentActivity activity = getActivity();

            // An empty name, or a missing context or activity, abandons the save silently.
            if (c == null || fileName.length() == 0 || activity == null) {
                return;
            }

            String savedName = fileName;

            // Adds the extension only when it is missing: "site" becomes "site.inavcfg", while
            // "site.inavcfg" stays as it is. The existence check and the save then both use the
            // full name.
            if (!savedName.endsWith(".inavcfg")) {
                savedName += ".inavcfg";
            }

            // Checks the name in the app's own storage, where saveSettingsToFile writes with
            // openFileOutput.
            if (!ByteUtils.fileExists(c, savedName)) {
                saveSettingsToFile(savedName);
            } else {
                String finalFileName = savedName;

                // Declining re-opens the prompt with the name as typed
                new AlertDialog.Builder(activity)
                        .setMessage("File exists.  Do you want to overwrite the file?")
                        .setTitle("Overwrite?")
                        .setPositiveButton(R.string.yes, (d, w) -> PbsSettingsFragment.this.onOverwriteConfirmed(finalFileName, d, w))
                        .setNegativeButton(R.string.no, (d, w) -> PbsSettingsFragment.this.onOverwriteCancelled(fileName, d, w))
                        .show();
            }
        } else if (id == 501) {
            // The picker returns a File object; only its name is used later, in
            // loadSettingsFromFile.
            File f = (File)bundle.getSerializable("com.weldelio.eng.fieldserviceforinavigator.fileSelect.file");

            if (f != null) {
                loadSettingsFromFile(f);
            }
        } else {
            ConfigSet.Setting setting = configStore.getSetting(ConfigSet.Parameter.fromId(id));

            if (setting != null) {
                int value;
                String key;

                switch (setting.getParameter()) {
                    case LocateVolumeMinimum:
                    case InfoVolumeMinimum:
                    case StdWalkVolumeMinimum:
                    case ExtWalkVolumeMinimum:
                    case PushConfVolumeMinimum:
                    case LocateVolumeMaximum:
                    case InfoVolumeMaximum:
                    case StdWalkVolumeMaximum:
                    case ExtWalkVolumeMaximum:
                    case PushConfVolumeMaximum:
                    case VolumeOverAmbient:
                    case LocateVolumeOverAmbient:
                    case WalkSoundPause:
                    case MaximumWalkTime:
                    case SoundVibrateTimer:
                    case ClearanceTonePause:
                    case LocateToneTime:
                    case ExtendedPushTime:
                        // Slider-backed parameters. They must match the slider group in
                        // showItemEditor, or the value will be read under the wrong key.
                        key = "com.weldelio.eng.fieldserviceforinavigator.sliderselectvalue";
                        break;

                    case CancelOnWalk:
                    case CancelOnClearance:
                    case SecondLanguage:
                    case ExtendedPushPriority:
                    case ExternalButton:
                    case DoubleWalk:
                    case LimitPushRecall:
                    case AutoPilot:
                    case ExternalSpeakerOption:
                        // ExternalSpeakerOption shares the toggle key here, matching its toggle
                        // dialog in showItemEditor.
                        key = "com.weldelio.eng.fieldserviceforinavigator.toggleSelect.value";
                        break;

                    case PingPong:
                        key = "com.weldelio.eng.fieldserviceforinavigator.pingPongSelect.Value";
                        break;

                    default:
                        key = "com.weldelio.eng.fieldserviceforinavigator.optionSelect.value";
                        break;
                }

                // Bundle.getInt returns 0 when the key is absent, so a mismatched key would store
                // 0 as the value rather than being skipped.
                value = bundle.getInt(key);

                // A value of 0 or more is stored and its row is redrawn. A value of -1 means the
                // dialog asked for the info screen instead. Any other negative value is ignored.
                if (value >= 0) {
                    configStore.setParameterValue(setting.getParameter(), value);
                    setRowValue(id, setting.getDisplayValue(), writeChangesSwitch.isChecked() && setting.isChanged());
                    // Runs after the edited row is redrawn, so a linked row that must also change
                    // is redrawn second and shows the adjusted pair.
                    applyVolumeLinkage(setting);
                } else if (value == -1) {
                    showOptionInfo(setting);
                }
            }
        }
    }

    /**
     * Shows the setting's help text, converted from HTML by ByteUtils.toHtml. Closing it calls
     * onInfoClosed, which reopens the editor for the same setting, so the info screen is a detour
     * out of the editor and back into it.
     */
    private void showOptionInfo(ConfigSet.Setting item) {
        Context c = getContext();

        if (c != null) {
            new AlertDialog.Builder(c)
                    .setTitle(item.getTitleRes())
                    .setMessage(ByteUtils.toHtml(getString(item.getInfoRes())))
	                .setPositiveButton("Close", (dialog, which) -> PbsSettingsFragment.this.onInfoClosed(item, dialog, which))
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }
    }

    /**
     * Picks the dialog type by parameter and registers a result listener that captures rowId, so
     * the result reaches handleEditorResult with this row's id. A row with no setting opens
     * nothing.
     */
    private void showItemEditor(final int rowId) {
        DialogFragment dialog = null;
        String resultKey = null;

        Log.d(TAG, "ItemTapped: " + rowId);

        ConfigSet.Setting item = configStore.getSetting(ConfigSet.Parameter.fromId(rowId));

        if (item != null) {
            switch (item.getParameter()) {
                case LocateVolumeMinimum:
                case InfoVolumeMinimum:
                case StdWalkVolumeMinimum:
                case ExtWalkVolumeMinimum:
                case PushConfVolumeMinimum:
                case LocateVolumeMaximum:
                case InfoVolumeMaximum:
                case StdWalkVolumeMaximum:
                case ExtWalkVolumeMaximum:
                case PushConfVolumeMaximum:
                case VolumeOverAmbient:
                case LocateVolumeOverAmbient:
                case WalkSoundPause:
                case MaximumWalkTime:
                case SoundVibrateTimer:
                case ClearanceTonePause:
                case LocateToneTime:
                case ExtendedPushTime:
                    // The slider gets the allowed index range, the current value as its start
                    // position and the option labels to show along the way.
                    dialog = SliderDialog.newInstance(item.getTitleRes(), item.getMinIndex(), item.getMaxIndex(), item.getValue(), item.getOptions(), true);
                    resultKey = "com.weldelio.eng.fieldserviceforinavigator.sliderselect";
                    break;

                case CancelOnWalk:
                case CancelOnClearance:
                case SecondLanguage:
                case ExtendedPushPriority:
                case ExternalButton:
                case DoubleWalk:
                case LimitPushRecall:
                case AutoPilot:
	                int titleRes = item.getTitleRes();
	                // Only the first two option labels are used. The toggle's top choice is
	                // preselected when the value is 1, and the other choice otherwise.
	                String firstOption = item.getOptions()[0];
	                String secondOption = item.getOptions()[1];

	                boolean topSelected = (item.getValue() == 1);

	                dialog = ToggleSelectDialog.newInstance(titleRes, firstOption, secondOption, topSelected, true);
                    resultKey = "com.weldelio.eng.fieldserviceforinavigator.toggleSelect";
                    break;

	            case ExternalSpeakerOption:
		            // A value of 2 hides row 22 and opens no editor. Any other value makes row 22
		            // visible before the toggle opens.
		            if (item.getValue() == 2) {
			            layoutP22.setVisibility(View.GONE);
			            return;
		            } else {
			            layoutP22.setVisibility(View.VISIBLE);

			            titleRes = item.getTitleRes();
			            firstOption = item.getOptions()[0];
	                    secondOption = item.getOptions()[1];

	                    topSelected = (item.getValue() == 1);

	                    dialog = ToggleSelectDialog.newInstance(titleRes, firstOption, secondOption, topSelected, true);
	                    resultKey = "com.weldelio.eng.fieldserviceforinavigator.toggleSelect";
	                    break;
	                }
                case PingPong:
                    // The ping-pong dialog receives only the current value, with no title or
                    // option labels.
                    dialog = PingPongDialog.newInstance(item.getValue());
                    resultKey = "com.weldelio.eng.fieldserviceforinavigator.pingPongSelect";
                    break;

                default:
                    // Every parameter not listed above uses a plain option list, preselected at
                    // the current value.
                    dialog = OptionSelectDialog.newInstance(item.getTitleRes(), item.getValue(), item.getOptions(), true);
                    resultKey = "com.weldelio.eng.fieldserviceforinavigator.optionSelect";
                    break;
            }
        }

        if (dialog != null) {
            FragmentManager fm = getParentFragmentManager();

            // Registering again under the same key replaces the previous listener, so only the
            // most recently opened editor receives a result.
            fm.setFragmentResultListener(resultKey, this, (key, result) -> PbsSettingsFragment.this.onEditorResult(rowId, key, result));

            dialog.show(fm, null);
        }
    }

    /**
     * Redraws every row, both its visibility and its value. When no unit is selected, rows are
     * checked against a fallback version: 4.16 offline, 0.0 online.
     */
    private void refreshViews() {
        boolean changed;
        Version version = getSelectedConfig();

        if (version == null) {
            if (isOffline) {
                version = new Version(4, 16);
            } else {
                version = new Version(0, 0);
            }
        }

        applyRowVisibility(version);

        // Walks every id from 0 to LAST inclusive. Ids with no parameter or no setting are
        // skipped, so gaps in the numbering are harmless.
        for (int i = 0; i <= ConfigSet.Parameter.LAST.getId(); i++) {
            ConfigSet.Parameter param = ConfigSet.Parameter.fromId(i);

            if (param != null) {
                ConfigSet.Setting setting = configStore.getSetting(param);

                if (setting != null) {
                    // Highlighting appears only in write-changes-only mode. With the switch off,
                    // every row is drawn plain, even rows that were edited.
                    changed = writeChangesSwitch.isChecked() && setting.isChanged();

                    setRowValue(i, setting.getDisplayValue(), changed);
                }
            }
        }
    }

    /**
     * Second phase of a write, reached only after SetConfigData succeeds. It asks the device to
     * save with the current revision. For iN3 controllers, it also reads the config back in the
     * same bundle so onWriteSettingsResponse can reload what was actually stored.
     */
    private void reloadSettingsFromDevice() {
        CallCode device = getSelectedDevice();

        if (device == null) {
            return;
        }

        TransmissionBundle bundle = new TransmissionBundle();

        bundle.addTransmission(deviceManager.requestSaveConfigData(device, configRevision));

        if (deviceManager.getControllerType() == DeviceManager.ControllerType.iN3) {
            bundle.addTransmission(deviceManager.requestConfigDataFor(device, configRevision));
        }

        bundle.setListener(this::postWriteResponse);

        deviceManager.enqueueBundle(bundle);
    }

    private void showSaveFileDialog() {
        // The prompt opens with an empty default name.
        showFilenamePrompt("");
    }

    /**
     * Writes configStore's save string to app-private storage. MODE_PRIVATE replaces any existing
     * file of that name, which is why handleEditorResult asks before overwriting. Any exception is
     * caught and shown as a toast.
     */
    private void saveSettingsToFile(final String fileName) {
        try {
            Activity a = getActivity();

            if (a == null) {
                return;
            }

            FileOutputStream outputStream = a.openFileOutput(fileName, Context.MODE_PRIVATE);
            // Closing the writer also closes the FileOutputStream it wraps, so both are released
            // even when the write throws.
            try (OutputStreamWriter writer = new OutputStreamWriter(outputStream)) {
                writer.write(configStore.getSaveString());
            }

            Toast.makeText(getContext(), "Settings saved to: " + fileName, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Error occurred while saving file : " + fileName, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the file by name only, from the app's private files directory, so the directory part
     * of the chosen File is not used. On success the settings are redrawn and a toast confirms the
     * load.
     */
    private void loadSettingsFromFile(File file) {
        Activity a;
        String output;

        try {
            a = getActivity();

            if (a == null) {
                return;
            }

            StringBuilder builder = new StringBuilder();

            try (FileInputStream stream = a.openFileInput(file.getName());
                 InputStreamReader streamReader = new InputStreamReader(stream);
                 BufferedReader reader = new BufferedReader(streamReader)) {
                String line;

                // readLine drops line terminators, so a save string spread over several lines is
                // joined into one string with nothing between the pieces.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            }

            output = builder.toString();

            Log.d(TAG, output);

            configStore.loadSaveString(output);

            refreshViews();
            output = "Opened " + file.getName();

            Toast.makeText(getContext(), output, Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e) {
            output = "Unable to find file: " + file.getName();
            Toast.makeText(getContext(), output, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            output = e.getMessage();
            Toast.makeText(getContext(), output, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the filename prompt prefilled with defaultFileName. onOverwriteCancelled passes the
     * name the user typed, so declining an overwrite lets them edit that name. The result arrives
     * in onFilenameEntered as id 500.
     */
    private void showFilenamePrompt(String defaultFileName) {
        FragmentManager fm = getParentFragmentManager();

        fm.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.singleTextInput", this, this::onFilenameEntered);

        SingleTextInputDialog.newInstance(R.string.filename, InputType.TYPE_CLASS_TEXT, defaultFileName).show(fm, null);
    }

    /**
     * Saves the same configuration to every listed unit, one request at a time. For example, three
     * units give six requests: indices 0, 2 and 4 set the config, and 1, 3 and 5 save it. The
     * session stays open until processNextPendingUnit runs out of requests.
     */
    private void saveAllUnits() {
        if (isOffline) {
            return;
        }

        busyListener.onSessionStart();

        updateControlState(false);

        List<ButtonInfo> buttons = deviceManager.getButtons();

        failedUnits = null;
        pendingIndex = 0;
        pendingRequests = new ArrayList<>();

        Version version;
        byte[] rawBytes;

        for (ButtonInfo item : buttons) {
            version = item.getFirmwareVersion();
            // Each unit's bytes are encoded for that unit's own firmware version, so units on
            // different versions receive different payloads.
            rawBytes = configStore.encodeSettings(version, writeChangesSwitch.isChecked());
            pendingRequests.add(deviceManager.requestSetConfigData(item.getLid(), configRevision, rawBytes));
            pendingRequests.add(deviceManager.requestSaveConfigData(item.getLid(), configRevision));
        }

        processNextPendingUnit();
    }

    /**
     * Sends the request at pendingIndex in its own bundle; onBatchResponse advances the index and
     * calls back here. Past the end, it closes the session, reports the result, and commits the
     * pending settings only when no unit failed.
     */
    private void processNextPendingUnit() {
        if (pendingIndex < pendingRequests.size()) {
            TransmissionBundle bundle = new TransmissionBundle();

            bundle.addTransmission(pendingRequests.get(pendingIndex));

            bundle.setListener(this::postBatchResponse);
            deviceManager.enqueueBundle(bundle);
        } else {
            busyListener.onSessionEnd();

            updateControlState(true);

            String message = (failedUnits != null ? ("The following units failed to update: " + failedUnits) : "All units updated successfully.");

            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

            if (failedUnits == null) {
                // commitPending followed by refreshViews is what clears the changed highlights
                // after a fully successful batch.
                configStore.commitPending();
                refreshViews();
            }
        }
    }

    /**
     * Chooses one of four display states. Offline shows only the offline text. A host-connected
     * unit gets no picker and no save-to-all item. An empty button list shows a message and
     * switches to offline mode. Otherwise a centred picker lists the buttons. Control state is
     * refreshed at the end in every case.
     */
    private void updateUnitSpinner() {
        Context c;

        // The default text is restored first because the empty-list branch replaces it with a
        // different message.
        offlineText.setText(R.string.offline);
        if (isOffline) {
	        unitSpinner.setVisibility(View.INVISIBLE);
	        offlineText.setVisibility(View.VISIBLE);

	        selectedUnitIndex = -1;
	        audioSupported = false;

        } else if (deviceManager.isHostConnectedDevice()) {

        		unitSpinner.setVisibility(View.GONE);
        		offlineText.setVisibility(View.GONE);
        		selectedUnitIndex = deviceManager.getSelectedButtonIndex();

		        if (optionsMenu != null) {
		        		MenuItem item = optionsMenu.findItem(R.id.menuItem_save_to_all);

				        if (item != null) {
				        		item.setVisible(false);
				        }
		        }
				// For a host-connected unit, audio support comes from isBikeDetect. A picker
				// selection takes it from isStarred instead.
				audioSupported = deviceManager.isBikeDetect();

        		} else if (deviceManager.getButtons().size() == 0) {
            unitSpinner.setVisibility(View.INVISIBLE);
            offlineText.setVisibility(View.VISIBLE);
            offlineText.setText(R.string.no_buttons_connected);

            selectedUnitIndex = -1;

            setOfflineMode(true);
        } else {
            offlineText.setVisibility(View.GONE);
            selectedUnitIndex = deviceManager.getSelectedButtonIndex();

            c = getContext();

            if (c != null) {
                // Overrides both the closed view and the dropdown rows so they use the same
                // centring in styleView.
                ArrayAdapter<ButtonInfo> unitSpinnerAdapter = new ArrayAdapter<ButtonInfo>(c, android.R.layout.simple_spinner_dropdown_item, deviceManager.getButtons()) {
		                @NonNull
		                @Override
		                public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
			                return styleView(super.getDropDownView(position, convertView, parent));
		                }

		                @NonNull
		                @Override
		                public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
			                return styleView(super.getView(position, convertView, parent));
		                }

		                // Works only with layouts that contain android.R.id.text1, such as the
		                // built-in simple_spinner_dropdown_item used here.
		                View styleView(View v) {
			                TextView text1 = v.findViewById(android.R.id.text1);

			                text1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			                text1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

			                return v;
		                }
                };

                unitSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                unitSpinner.setAdapter(unitSpinnerAdapter);
                unitSpinner.setSelection(selectedUnitIndex);

                unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {
                        // Any failure in the block below, such as an index that no longer exists
                        // in the button list, switches the screen to offline mode instead of
                        // crashing.
                        selectedUnitIndex = unitSpinner.getSelectedItemPosition();

		                    try {
			                    audioSupported = deviceManager.getButtons().get(selectedUnitIndex).isStarred();
			                    deviceManager.setSelectedButtonIndex(selectedUnitIndex);
			                    updateControlState(!isOffline);
                        } catch (Exception e) {
                            setOfflineMode(true);
                            e.printStackTrace();
		                    }

                        if (!isOffline) {
                            // When online, the settings are updated to the newly selected unit's
                            // firmware version before the rows are redrawn against it.
                            configStore.updateFromVersion(getSelectedConfig());
                            refreshViews();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {}
                });

                unitSpinner.setVisibility(View.VISIBLE);
            }
        }

        updateControlState(!isOffline);
    }

    /**
     * A row is shown unless its setting's required version compares as Older against the given
     * version. There are two exceptions. ExternalSpeakerOption hides its own row when its value is
     * 2. ExternalButton and ExtendedPushPriority are hidden when online with a host-connected
     * device.
     */
    private void applyRowVisibility(Version version) {
        for (int i = 0; i <= ConfigSet.Parameter.LAST.getId(); i++) {
            ConfigSet.Parameter param = ConfigSet.Parameter.fromId(i);

            if (param != null) {
                ConfigSet.Setting setting = configStore.getSetting(param);

                if (setting == null) {
                    continue;
                }

                Version.Comparison result = setting.getRequiredVersion().compareWith(version);

                if (param == ConfigSet.Parameter.ExternalSpeakerOption) {
                    if (setting.getValue() == 2) {
                        setRowVisible(setting.getDefaultIndex(), false);
                    } else {
                        setRowVisible(setting.getDefaultIndex(), result != Version.Comparison.Older);
                    }
                } else if ((!isOffline && param == ConfigSet.Parameter.ExternalButton && deviceManager.isHostConnectedDevice()) ||
                           (!isOffline && param == ConfigSet.Parameter.ExtendedPushPriority && deviceManager.isHostConnectedDevice())) {
                    setRowVisible(setting.getDefaultIndex(), false);
                } else {
                    setRowVisible(setting.getDefaultIndex(), result != Version.Comparison.Older);
                }
	            }
        }
    }

    /**
     * Sets the offline flag and adjusts rows 20, 34 and 38 by controller type. Offline, all three
     * are shown. Online with a controller other than iN3, rows 20 and 34 are shown and row 38 is
     * hidden. Online with iN3, rows 20 and 34 are hidden and row 38 is shown.
     */
    private void setOfflineMode(boolean offline) {
        isOffline = offline;

        updateControlState(!offline);

        if (offline) {
            layoutP20.setVisibility(View.VISIBLE);
            layoutP34.setVisibility(View.VISIBLE);
        } else {
            if (deviceManager.getControllerType() != DeviceManager.ControllerType.iN3) {
                layoutP34.setVisibility(View.VISIBLE);
                layoutP20.setVisibility(View.VISIBLE);

                layoutP38.setVisibility(View.GONE);

                // The early return skips the final line that would otherwise show row 38 again.
                return;
            } else {
                layoutP34.setVisibility(View.GONE);
                layoutP20.setVisibility(View.GONE);
            }
        }

		    layoutP38.setVisibility(View.VISIBLE);

    }

    /**
     * Read and Write follow enabled alone. Audio controls also need audioSupported. Both save menu
     * items also need to be online. Menu items are skipped while optionsMenu is still null, before
     * the menu has been created.
     */
    private void updateControlState(boolean enabled) {
        readButton.setEnabled(enabled);
        writeButton.setEnabled(enabled);
        audioSwitch.setEnabled(audioSupported && enabled);

        setPlaybackButtonsEnabled(audioSupported && enabled);

        if (optionsMenu != null) {
            MenuItem saveAll = optionsMenu.findItem(R.id.menuItem_save_to_all);
            MenuItem saveAllDisconnect = optionsMenu.findItem(R.id.menuItem_save_disconnect);

            saveAll.setEnabled(enabled && !isOffline);
		        saveAllDisconnect.setEnabled(enabled && !isOffline);
        }
    }

    /**
     * Dims disabled buttons by setting background alpha to 50 out of 255, about 20 percent
     * opacity, and restores full opacity when they are enabled.
     */
    private void setPlaybackButtonsEnabled(boolean enabled) {
        playButtonP11.setEnabled(enabled);
        playButtonP13.setEnabled(enabled);
        playButtonP15.setEnabled(enabled);
        playButtonP17.setEnabled(enabled);
		    playButtonP18.setEnabled(enabled);
		    playButtonP19.setEnabled(enabled);

		    if (enabled) {
		        playButtonP11.getBackground().setAlpha(255);
		        playButtonP13.getBackground().setAlpha(255);
		        playButtonP15.getBackground().setAlpha(255);
		        playButtonP17.getBackground().setAlpha(255);
		        playButtonP18.getBackground().setAlpha(255);
		        playButtonP19.getBackground().setAlpha(255);
        } else {
	        playButtonP11.getBackground().setAlpha(50);
	        playButtonP13.getBackground().setAlpha(50);
	        playButtonP15.getBackground().setAlpha(50);
	        playButtonP17.getBackground().setAlpha(50);
	        playButtonP18.getBackground().setAlpha(50);
	        playButtonP19.getBackground().setAlpha(50);
        }
    }

    /**
     * Does nothing when offline or while the switch is being set from code. Otherwise it sends the
     * new mode and records it in maintenanceMode straight away. onAudioModeChanged keeps that
     * value on success and flips it back on failure.
     */
    private void setMaintenanceMode(final boolean enabled) {
        if (isOffline) {
            return;
        }

        if (ignoreSwitchChange) {
            return;
        }

        busyListener.onSessionStart();
        updateControlState(false);

        CallCode device = getSelectedDevice();

        if (device == null) {
            return;
        }

        deviceManager.enqueueBundle(
                new TransmissionBundle()
                        .addTransmission(deviceManager.requestSetMaintenanceMode(device, enabled))
                            .setListener(this::postAudioToggleResponse));

        maintenanceMode = enabled;
    }

    /**
     * Ends the maintenance-mode session. On success it syncs the switch and either plays a waiting
     * sound or re-enables controls and toasts the new state. On failure it reverts maintenanceMode
     * and the switch, then re-enables controls.
     */
    private void onAudioModeChanged(StatusCode status) {
        busyListener.onSessionEnd();

        if (status == StatusCode.Success) {
            ignoreSwitchChange = true;
            audioSwitch.setChecked(maintenanceMode);
            ignoreSwitchChange = false;

            // When a sound is waiting, controls stay disabled because playSound starts its own
            // session right away. pendingAudioSlot is reset afterwards so the sound is not played
            // twice.
            if (pendingAudioSlot > 0) {
                playSound(pendingAudioSlot);
                pendingAudioSlot = -1;
            } else {
                updateControlState(true);

                View v = getView();

                if (v != null) {
                    String message = "Audio playback is now " + (maintenanceMode ? "enabled" : "disabled") + ".";

                    Toast.makeText(v.getContext(), message, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            View v = getView();

            if (v != null) {
                String message = "Unable to change mode (" + status.name() + ").";

                Toast.makeText(v.getContext(), message, Toast.LENGTH_SHORT).show();
            }

            maintenanceMode = !maintenanceMode;

            ignoreSwitchChange = true;
            audioSwitch.setChecked(maintenanceMode);
            ignoreSwitchChange = false;

            updateControlState(true);
        }
    }

    /**
     * Switches on only when the first payload byte is 1; any other byte switches off. A missing,
     * failed or empty reply leaves the current state unchanged, which also covers reads that never
     * requested the mode.
     */
    private void onMaintenanceModeRead(Response response) {
        if (response != null && response.getResult() == StatusCode.Success && response.getPayload().length >= 1) {
            maintenanceMode = (response.getPayload()[0] == 1);

            ignoreSwitchChange = true;
            audioSwitch.setChecked(maintenanceMode);
            ignoreSwitchChange = false;
        }
    }

    /**
     * Ends the read session and re-enables controls whatever the outcome. A wrong type or failed
     * status shows an error toast. A payload shorter than 3 bytes is dropped without a message.
     * Otherwise byte 0 becomes configRevision and the rest is loaded: a 10-byte payload, for
     * example, gives a 9-byte buffer copied from offsets 1 to 9.
     */
    private void onReadConfigResponse(Response response) {
    	busyListener.onSessionEnd();

    	Log.d(TAG, "readConfigResponse()");

        updateControlState(true);

        if (response == null || response.getType() != DeviceCommand.GetConfigData || response.getResult() != StatusCode.Success) {
            Toast.makeText(getContext(), "Unable to read settings from device!", Toast.LENGTH_SHORT).show();

            return;
        }

    	    if (response.getPayload().length < 3) return;

        this.configRevision = response.getPayload()[0];

        byte[] rawBytes = new byte[response.getPayload().length - 1];

        System.arraycopy(response.getPayload(), 1, rawBytes, 0, rawBytes.length);

        configStore.loadBytes(rawBytes);

        refreshViews();

        Toast.makeText(getContext(), "Settings read successfully.", Toast.LENGTH_SHORT).show();
    }

    /**
     * On success the session stays open, because reloadSettingsFromDevice queues the save phase,
     * and the rows are redrawn from local values until that phase replies. On failure the session
     * ends with an error toast.
     */
    private void onWriteResponse(StatusCode result) {
        if (result == StatusCode.Success) {
            reloadSettingsFromDevice();

            refreshViews();
        } else {
            busyListener.onSessionEnd();

            updateControlState(true);

            String message = "Failed to write settings to device (" + result.name() + ").";
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Final step of a write. On success it shows a toast, then either resets the manager when
     * disconnectAfterSave is set, or reloads the stored config when the bundle returned a good
     * GetConfigData reply. That reply is present only for iN3 controllers.
     */
    private void onWriteSettingsResponse(StatusCode result, Response response) {
        busyListener.onSessionEnd();

        updateControlState(true);

        if (result == StatusCode.Success) {
	        Toast.makeText(getContext(), "Successfully saved settings.", Toast.LENGTH_SHORT).show();

            if (disconnectAfterSave) {
                Log.d(TAG, "disconnect();");

		            deviceManager.reset();

            } else if (response != null && response.getType() == DeviceCommand.GetConfigData && response.getResult() == StatusCode.Success) {
                // A payload too short to hold a revision and settings skips the reload. The
                // success toast has already been shown at this point.
                if (response.getPayload().length < 3) {
                    return;
                }

                configRevision = response.getPayload()[0];
                byte[] rawBytes = new byte[response.getPayload().length - 1];
                System.arraycopy(response.getPayload(), 1, rawBytes, 0, rawBytes.length);
                configStore.loadBytes(rawBytes);
                refreshViews();
            }
        } else {
            String message = "Failed to write settings to device (" + result.name() + ").";
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ends the play session. On success the play buttons are disabled again right after
     * updateControlState enabled them; they stay off until onPlaybackComplete. The toast names the
     * setting and the option label at index getValue().
     */
    private void onPlaybackFinished(final int soundId, final StatusCode result) {
        busyListener.onSessionEnd();

        updateControlState(true);
        if (result == StatusCode.Success) setPlaybackButtonsEnabled(false);

        Log.d(TAG, "Waiting for sound playback to complete.");

        Toast toast;

        if (result == StatusCode.Success) {
            ConfigSet.Setting setting = configStore.getSetting(ConfigSet.Parameter.fromId(soundId));

            if (setting == null) {
                return;
            }

            String message = "Playing " + getResources().getString(setting.getTitleRes()) + ": " + setting.getOptions()[setting.getValue()];
            toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        } else {
            View v = getView();

            if (v == null) {
                return;
            }

            String message = "Unable to play sound (" + result.name() + ").";
            toast = Toast.makeText(v.getContext(), message, Toast.LENGTH_SHORT);
        }

        toast.show();
    }

    /**
     * Runs on the UI thread once the device sends its completion message, and re-enables the play
     * buttons disabled in onPlaybackFinished.
     */
    private void onPlaybackComplete() {
        Log.d(TAG, "Sound playback completed.");

	    setPlaybackButtonsEnabled(true);
    }

    /**
     * Plays at once when maintenance mode is on. Otherwise it asks first, and on yes
     * onPlayConfirmed stores the sound id and requests the mode; the sound then plays from
     * onAudioModeChanged once the device confirms. Choosing no does nothing.
     */
    private void playSoundOrPrompt(final int soundId) {
        if (maintenanceMode) {
            playSound(soundId);
        } else {
            Context context = getContext();

            if (context != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle("Enable Audio");
                builder.setMessage("You can play an audio only in Maintenance Mode. Do you want to enable Maintenance Mode now? The unit will place a constant call while in Maintenance Mode.");

	            builder.setPositiveButton(R.string.yes, (dialogInterface, i) -> PbsSettingsFragment.this.onPlayConfirmed(soundId, dialogInterface, i));
                builder.setNegativeButton(R.string.no, null);

                builder.create();
                builder.show();
            }
        }
    }

    // Listeners

    private class PlayButtonListener implements View.OnClickListener {

        /**
         * Row number of the button, used as the sound id.
         */
        int soundId;

        private PlayButtonListener(int id) {
            super();

            soundId = id;
        }

        @Override
        public void onClick(View view) {
            playSoundOrPrompt(soundId);
        }
    }

    private class ItemClickListener implements View.OnClickListener {

        /**
         * Row number of the tapped row, passed on as the setting id.
         */
        int settingId;

        private ItemClickListener(int id) {
            super();

            settingId = id;
        }

        @Override
        public void onClick(View view) {
            showItemEditor(settingId);
        }
    }

	    /**
	     * Called for user and programmatic changes alike. setMaintenanceMode filters out the
	     * programmatic ones through ignoreSwitchChange.
	     */
	    private void onAudioSwitchChanged(CompoundButton button, boolean isChecked) {
        setMaintenanceMode(isChecked);
    }

    /**
     * Redraws every row because highlighting depends on this switch. encodeSettings also reads it,
     * so the next write or save-to-all follows the new setting.
     */
    private void onWriteSwitchChanged(CompoundButton button, boolean isChecked) {
        refreshViews();

        String message = getString(isChecked ? R.string.write_changes_on_info : R.string.write_changes_off_info);

        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    private void onReadClicked(View view) {
        // A manual read does not request the maintenance mode, so the audio switch keeps its
        // current state.
        readSettings(false);
    }

    private void onWriteClicked(View view) {
        // Clears the flag so a save-and-disconnect chosen earlier does not carry over to this
        // plain write.
        disconnectAfterSave = false;
        writeChanges();
    }

    private void onOverwriteConfirmed(String fileName, DialogInterface dialog, int which) {
        // Writes to the name that already has the extension added.
        saveSettingsToFile(fileName);
    }

    private void onOverwriteCancelled(String fileName, DialogInterface dialog, int which) {
        // Reopens the prompt with the name as the user typed it, before the extension was added.
        showFilenamePrompt(fileName);
    }

    private void onPlayConfirmed(int soundId, DialogInterface dialogInterface, int i) {
        // The id is stored first so that onAudioModeChanged can find it once the mode change
        // succeeds.
        pendingAudioSlot = soundId;
        setMaintenanceMode(true);
    }

    // </editor-fold>

    // -----------------------------------------------------------------------------------
    // Device message handers and dispatchers

    private void onBatchResponse(ArrayList<Response> responses) {
        pendingIndex++;

        Response response = Response.findByType(DeviceCommand.SetConfigData, responses);

        // When SetConfigData failed, its paired save request is skipped. For example, with two
        // units and a failure on the first set, the index goes from 0 to 2, which is the second
        // unit's set request. A failed unit is named from its button info, or as "ID_" plus its
        // numeric id when no button matches.
        if (response != null && response.getResult() != StatusCode.Success) {
            // Skip the save request that belongs to the failed unit
            pendingIndex++;

            if (failedUnits == null) {
                failedUnits = new StringBuilder();
            } else {
                failedUnits.append(", ");
            }

            ButtonInfo info = deviceManager.getButtonFor(response.getId());

            if (info != null) {
                failedUnits.append(info.getName());
            } else {
                failedUnits.append("ID_").append(response.getId().getValue());
            }
        }

        // A missing SetConfigData reply means this bundle held the save request, so its failure is
        // recorded the same way. A successful save adds nothing.
        if (response == null) {
            response = Response.findByType(DeviceCommand.SaveConfigData, responses);

            if (response != null && response.getResult() != StatusCode.Success) {
                if (failedUnits == null) {
                    failedUnits = new StringBuilder();
                } else {
                    failedUnits.append(", ");
                }

                ButtonInfo info = deviceManager.getButtonFor(response.getId());

                if (info != null) {
                    failedUnits.append(info.getName());
                } else {
                    failedUnits.append("ID_").append(response.getId().getValue());
                }
            }
        }

        // Runs after every reply, so the batch moves on even when a unit fails.
        processNextPendingUnit();
    }

    /**
     * Device replies can arrive off the UI thread, so each post* method moves its handler onto it.
     * When the fragment has no activity, the replies are dropped.
     */
    private void postBatchResponse(ArrayList<Response> responses) {
        Activity a = getActivity();

        if (a != null) {
            a.runOnUiThread(() -> PbsSettingsFragment.this.onBatchResponse(responses));
        }
    }

    private void onVerifyResponse(ArrayList<Response> responses) {
        // Reduces the replies to the SetConfigData status that decides whether the save phase
        // runs.
        onWriteResponse(deviceManager.getSetConfigDataResult(responses));
    }

    private void postVerifyResponse(ArrayList<Response> responses) {
        Activity a = getActivity();

        if (a != null) {
            a.runOnUiThread(() -> PbsSettingsFragment.this.onVerifyResponse(responses));
        }
    }

    private void onWriteResponseList(ArrayList<Response> responses) {
        StatusCode result = deviceManager.getSaveConfigResult(responses);
        // The GetConfigData reply is present only when reloadSettingsFromDevice added the
        // read-back request; otherwise it is null and no reload happens.
        Response response = Response.findByType(DeviceCommand.GetConfigData, responses);

        onWriteSettingsResponse(result, response);
    }

    private void postWriteResponse(ArrayList<Response> responses) {
        Activity a = getActivity();

        if (a != null) {
            a.runOnUiThread(() -> PbsSettingsFragment.this.onWriteResponseList(responses));
        }
    }

    private void onConfigResponse(ArrayList<Response> responses) {
        // The config reply is handled first, which also ends the session. The maintenance reply is
        // null when readSettings did not ask for it, and onMaintenanceModeRead ignores null.
        Response response = Response.findByType(DeviceCommand.GetConfigData, responses);

        onReadConfigResponse(response);

        response = Response.findByType(DeviceCommand.GetMaintenanceMode, responses);

        onMaintenanceModeRead(response);
    }

    private void postConfigResponse(ArrayList<Response> responses) {
        Activity a = getActivity();

        if (a != null) {
            a.runOnUiThread(() -> PbsSettingsFragment.this.onConfigResponse(responses));
        }
    }

    private void onSoundCompleted(Response response) {
        // Clears the async listener as soon as completion arrives, so later unsolicited messages
        // are not treated as another completion.
        deviceManager.setAsyncResponseListener(null);

        Activity a = getActivity();

        if (a != null) {
            a.runOnUiThread(PbsSettingsFragment.this::onPlaybackComplete);
        }
    }

    private void onSoundResult(final int soundId, ArrayList<Response> responses) {
        // Reduces the replies to the play-sound status that onPlaybackFinished reports.
        StatusCode result = deviceManager.getPlaySoundResult(responses);

        onPlaybackFinished(soundId, result);
    }

    private void postSoundResult(final int soundId, ArrayList<Response> responses) {
        Activity a = getActivity();

        if (a != null) {
            a.runOnUiThread(() -> PbsSettingsFragment.this.onSoundResult(soundId, responses));
        }
    }

    private void onFileSelected(String key, Bundle result) {
        // 501 is the reserved id for the file picker in handleEditorResult.
        handleEditorResult(501, result);
    }

    private void onAudioToggleResponse(ArrayList<Response> responses) {
        // Reduces the replies to the set-maintenance-mode status.
        StatusCode result = deviceManager.getSetMaintenanceModeResult(responses);

        onAudioModeChanged(result);
    }

    private void postAudioToggleResponse(ArrayList<Response> responses) {
        Activity a = getActivity();

        if (a != null) {
            a.runOnUiThread(() -> PbsSettingsFragment.this.onAudioToggleResponse(responses));
        }
    }

    private void onFilenameEntered(String key, Bundle result) {
        // 500 is the reserved id for the filename prompt in handleEditorResult.
        handleEditorResult(500, result);
    }

    private void onInfoClosed(ConfigSet.Setting item, DialogInterface dialog, int which) {
        // Reopens the editor for the setting whose info was shown, using its default index as the
        // row id.
        showItemEditor(item.getDefaultIndex());
    }

    private void onEditorResult(int rowId, String resultKey, Bundle result) {
        // The result key is not needed here, because the row id captured in showItemEditor already
        // identifies the setting.
        handleEditorResult(rowId, result);
    }

    // -----------------------------------------------------------------------------------
    // Interface overrides <editor-fold>

    public static PbsSettingsFragment newInstance(BluetoothLeService.LocalBinder serviceBinder) {
        // The service binder is stored in the arguments under "BUNDLED_SERVICE". onResume reads it
        // back to find the DeviceManager, and a missing binder leaves the screen offline.
        PbsSettingsFragment frag = new PbsSettingsFragment();
        Bundle args = new Bundle();

        args.putBinder("BUNDLED_SERVICE", serviceBinder);

        frag.setArguments(args);

        return frag;
    }

    /**
     * Stores the host activity as the session listener. A host of the wrong type causes the
     * ClassCastException to be rethrown with the context in its message.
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
     * Binds every view before attaching listeners, then builds a fresh settings store, so edits do
     * not survive view recreation. ignoreSwitchChange is cleared so the first user toggle is
     * honoured.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pbs_settings, container, false);

        audioSwitch = view.findViewById(R.id.switch_enable_audio_playback);
        writeChangesSwitch = view.findViewById(R.id.switch_write_changes);
        writeButton = view.findViewById(R.id.button_write);
        readButton = view.findViewById(R.id.button_read);
        unitSpinner = view.findViewById(R.id.spinner_pbs);
        offlineText = view.findViewById(R.id.text_offline);

        bindViews(view);

        ignoreSwitchChange = false;

        audioSwitch.setOnCheckedChangeListener(this::onAudioSwitchChanged);
        writeChangesSwitch.setOnCheckedChangeListener(this::onWriteSwitchChanged);

        readButton.setOnClickListener(this::onReadClicked);
        writeButton.setOnClickListener(this::onWriteClicked);

        configStore = new ConfigSet();
        configStore.resetAll();
        // commitPending runs right after resetAll, the same call processNextPendingUnit makes
        // before redrawing highlights, so the screen starts from defaults with nothing marked as
        // changed.
        configStore.commitPending();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_pbs_settings, menu);

        if (isOffline) {
            // Hide "Save & disconnect" and disable "Save All" in offline mode
            menu.findItem(R.id.menuItem_save_disconnect).setVisible(false);
            menu.findItem(R.id.menuItem_save_to_all).setEnabled(false);
        } else {
            // Hide "Save All" for iN3 controllers and for a host-connected unit (the menu is built
            // after onResume, so updateUnitSpinner finds no menu to hide it in)
            if (deviceManager.getControllerType() == DeviceManager.ControllerType.iN3 || deviceManager.isHostConnectedDevice()) {
                menu.findItem(R.id.menuItem_save_to_all).setVisible(false);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);

        // Kept so updateControlState and updateUnitSpinner can reach menu items. It stays null
        // until the menu is created.
        optionsMenu = menu;
    }

    /**
     * Returns true for every item, including ids not handled here. Set-defaults resets all
     * settings in the store and redraws the rows.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuItem_save_to_all) {
            saveAllUnits();
        } else if (item.getItemId() == R.id.menuItem_save_disconnect) {
            disconnectAfterSave = true;

            writeChanges();
        } else if (item.getItemId() == R.id.menuItem_save_file) {
            showSaveFileDialog();
        } else if (item.getItemId() == R.id.menuItem_load_file) {
            openFileBrowser();
        } else if (item.getItemId() == R.id.menuItem_set_defaults) {
            configStore.resetAll();
            refreshViews();
            Toast.makeText(getContext(), "Defaults loaded", Toast.LENGTH_SHORT).show();
        }

        return true;
    }

    /**
     * When leaving the screen online with maintenance mode on, a request to switch it off for
     * CallCode.PEDESTRIAN_62 is queued. No listener or session is attached, so the reply is not
     * checked.
     */
    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause called");

        if (!isOffline && maintenanceMode) {
            deviceManager.enqueueBundle(new TransmissionBundle().addTransmission(deviceManager.requestSetMaintenanceMode(CallCode.PEDESTRIAN_62, false)));
        }
    }

    /**
     * Starts offline and clears maintenance mode and the switch without sending anything. It then
     * goes online only if a binder and manager are found, builds the unit picker, adapts settings
     * to the selected version, redraws, and finally reads the settings and maintenance mode from
     * the device.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume called");

        // Starting offline means a missing binder or manager leaves the screen offline, with its
        // offline row layout.
        setOfflineMode(true);

        maintenanceMode = false;
        ignoreSwitchChange = true;
        audioSwitch.setChecked(false);
        ignoreSwitchChange = false;

        Bundle args = getArguments();

        if (args != null) {
            BluetoothLeService.LocalBinder serviceBinder = (BluetoothLeService.LocalBinder) args.getBinder("BUNDLED_SERVICE");

            if (serviceBinder != null) {
                deviceManager = serviceBinder.getService().getDeviceManager();

                if (deviceManager != null) { setOfflineMode(false); }
            }
        }

        updateUnitSpinner();

        configStore.updateFromVersion(getSelectedConfig());
        refreshViews();

        if (!isOffline) readSettings(true);
    }

    @Override
    public String getSubtitle() {
        return "Settings";
    }

    // </editor-fold>

}
