/*
 * Robolectric tests for the push-button and MX settings screens that log in, open the screen, edit
 * rows through their dialogs and check the outcome. Results are checked in the row subtitles and
 * toasts, and in the unit's SettingsCommands values and saved maps. open logs in and sets the
 * shared screen field, which row, tap, slide and tinted all read, so it must run first; job 25
 * assigns screen itself. row looks up the subtitle view by building the R.id field name from the
 * setting number. values(node) returns the unit's current setting map, which tests change to mimic
 * different firmware and read to check what was written.
 */
package com.weldelio.eng.fieldserviceforinavigator.activities;

import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.choose;
import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.ok;
import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.toast;
import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.StartApp.runUntil;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelio.eng.polarafieldservice.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import app.dialog.FileSelectDialog;
import app.dialog.OptionSelectDialog;
import app.dialog.PingPongDialog;
import app.dialog.SingleTextInputDialog;
import app.dialog.SliderDialog;
import app.dialog.ToggleSelectDialog;
import app.dialog.WaveformDialog;
import app.scan.DeviceListFragment;
import app.ui.PbsSettingsFragment;
import app.ui.SettingsFragment;
import stubs.device.SettingsCommands;

/**
 * Jobs 22-28 (inventory jobs.md, section C): the push-button settings screen (read, edit in each
 * editor, write, write to all, files, defaults, sound preview) and the MX unit's settings screen,
 * each from the app's start with the unit's stand-in running, driven as a user drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * JUnit 4 builds a new instance per test, so screen and the AppDriver never carry over between
     * tests.
     */
    @Rule
    public AppDriver app = new AppDriver();
    /**
     * Null until open runs (or job 25 assigns it); every row helper reads from it.
     */
    private View screen;

    @Test
    public void job22ReadShowsTheRowsTheUnitsFirmwareHas() throws Exception {
        open("twowire");
        // Each row's text follows from the unit's stored value. For example, setting 1 reads "2s"
        // here and "3s" after the unit's value is set to 6 below.
        assertEquals("2s", row(1));
        assertEquals("5.0dB", row(9));
        assertEquals("East", row(17));
        // A 3.12 button has no ping-pong or auto-pilot setting; a host-connected one hides its external button.
        assertEquals(View.GONE, screen.findViewById(R.id.layout_p21).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_p38).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_p34).getVisibility());
        // Save-to-all is hidden for this single-unit profile, while the "cabinetc" profile in job
        // 24 shows it.
        assertFalse(app.toolbarItem(R.id.menuItem_save_to_all).isVisible());

        // Read again after the unit changed: a value past the option list shows the default.
        values(62).put(1, (byte) 6);
        values(62).put(17, (byte) 9);
        screen.findViewById(R.id.button_read).performClick();
        assertTrue(runUntil(() -> row(1).equals("3s"), 10));
        // Setting 17 now reads "North" after the unit's value is changed to 9.
        assertEquals("North", row(17));

        values(62).clear(); // a unit without these settings answers InvalidCommand
        screen.findViewById(R.id.button_read).performClick();
        toast("Unable to read settings from device!");
        // A failed read leaves the rows as they were, so setting 1 still shows "3s".
        assertEquals("3s", row(1));
    }

    @Test
    public void job23EditsInEachEditorAreWrittenThenSavedAndDisconnected() throws Exception {
        open("newer");
        // The switch is clicked before the edits, as it is before each write in these tests.
        screen.findViewById(R.id.switch_write_changes).performClick();

        // Slider step 12 shows as "60%", and 12 is the value stored for setting 23.
        slide(R.id.layout_p23, 12);
        assertEquals("60%", row(23));
        assertEquals("60%", row(24)); // the maximum follows a minimum raised past it
        tap(R.id.layout_p02);
        // The toggle editor's neutral button opens an info dialog titled with the setting's name.
        press(app.dialog(ToggleSelectDialog.class), DialogInterface.BUTTON_NEUTRAL);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Cancel on Clearance", AppDriver.text(info.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
        ok(info); // Close reopens the editor
        Dialog toggle = app.dialog(ToggleSelectDialog.class);
        toggle.findViewById(R.id.switch_enable).performClick();
        ok(toggle);
        // Turning off the switch shows "No", which is stored as 0.
        assertEquals("No", row(2));
        tap(R.id.layout_p21);
        Dialog pingPong = app.dialog(PingPongDialog.class);
        pingPong.findViewById(R.id.switch_clearance_enable).performClick();
        ok(pingPong);
        assertEquals("Walk: Enabled | Clearance: Enabled", row(21));
        tap(R.id.layout_p17);
        // Option index 6 shows "West" and is stored as 6.
        choose(app.dialog(OptionSelectDialog.class), 6);
        assertEquals("West", row(17));
        // Edited rows get the light_accent background; rows left unedited, such as setting 1, do
        // not.
        assertTrue(tinted(R.id.layout_p17));
        assertFalse(tinted(R.id.layout_p01));

        screen.findViewById(R.id.button_write).performClick();
        toast("Successfully saved settings.");
        Map<Integer, Byte> saved = app.unit.group(SettingsCommands.class).saved(app.unit.node(62));
        // Maps each setting id to its stored value, in the order 23, 24, 2, 21, 17, giving the
        // slider step for both limits, 0 for the toggle, 3 for ping-pong and 6 for the option.
        assertEquals(List.of(12, 12, 0, 3, 6), Stream.of(23, 24, 2, 21, 17).map(id -> (int) saved.get(id)).collect(Collectors.toList()));
        assertTrue(app.unit.group(SettingsCommands.class).saved(app.unit.node(8)).isEmpty()); // the unit before it by phase

        // The edit after the write is saved by the save-and-disconnect item, which then returns to
        // the unit list.
        slide(R.id.layout_p01, 8);
        app.toolbar(R.id.menuItem_save_disconnect);
        assertTrue(runUntil(() -> app.screen() instanceof DeviceListFragment, 10));
        // The map fetched earlier is read again, so this relies on saved returning a map that
        // later saves update.
        assertEquals(8, (int) saved.get(1));
    }

    @Test
    public void job23RefusedWriteAndNoChangesAreReported() throws Exception {
        open("twowire");
        // The unit's firmware lacks a parameter the app writes with every setting.
        writeUnchangedThenWithout(31, "Failed to write settings to device (InvalidParameterId).");
        // Neither write stored anything for node 62.
        assertTrue(app.unit.group(SettingsCommands.class).saved(app.unit.node(62)).isEmpty());
    }

    @Test
    public void job23WriteAfterASaveAndDisconnectWithNoChangesStaysConnected() throws Exception {
        open("twowire");
        screen.findViewById(R.id.switch_write_changes).performClick();
        // Save-and-disconnect with nothing changed only reports that there are no changes.
        app.toolbar(R.id.menuItem_save_disconnect);
        toast("No changes have been made.");
        slide(R.id.layout_p01, 8);
        screen.findViewById(R.id.button_write).performClick();
        toast("Successfully saved settings.");
        // The later write succeeds, and the screen stays off the unit list for the whole wait, so
        // the earlier save-and-disconnect did not disconnect.
        assertFalse(runUntil(() -> app.screen() instanceof DeviceListFragment, 3));
    }

    @Test
    public void job24SaveToAllWritesEveryUnitAndNamesTheOnesThatFail() throws Exception {
        // "cabinetc" has more than one unit, which is what makes save-to-all visible.
        open("cabinetc");
        slide(R.id.layout_p01, 10);

        assertTrue(app.toolbarItem(R.id.menuItem_save_to_all).isVisible());
        app.toolbar(R.id.menuItem_save_to_all);
        toast("All units updated successfully.");
        SettingsCommands unit = app.unit.group(SettingsCommands.class);
        assertEquals(10, (int) unit.saved(app.unit.node(8)).get(1));
        // Both nodes 8 and 9 store the new value 10 for setting 1.
        assertEquals(10, (int) unit.saved(app.unit.node(9)).get(1));

        values(9).remove(31); // Birch St's firmware lacks the push force setting
        app.toolbar(R.id.menuItem_save_to_all);
        // The failure toast names the unit that refused the write.
        toast("The following units failed to update: Birch St");
    }

    @Test
    public void job25SettingsSavedToAFileLoadBackOffline() throws Exception {
        app.start("twowire");
        // Offline two-wire mode opens the settings screen without logging in to a unit.
        app.drawer(R.id.menuItem_offline_in2);
        screen = app.open(R.id.nav_pbs_settings, PbsSettingsFragment.class).getView();
        // Offline, the ping-pong row is shown, unlike on the connected two-wire unit in job 22.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_p21).getVisibility());
        slide(R.id.layout_p01, 12);
        app.toolbar(R.id.menuItem_save_file);
        // The typed name gets the ".inavcfg" extension, as the toast confirms.
        name("site1");
        toast("Settings saved to: site1.inavcfg");

        app.toolbar(R.id.menuItem_set_defaults);
        // Defaults show "1s"; the load below must bring back the "6s" set by the slider.
        assertEquals("1s", row(1));
        loadTheOnlyFile();
        toast("Opened site1.inavcfg");
        assertEquals("6s", row(1));
    }

    @Test
    public void job25OverwriteIsAskedAndAFileOfAnotherFormatIsRefused() throws Exception {
        open("twowire");
        // Mode 0 is Context.MODE_PRIVATE. The file is created in the app's files directory before
        // saving, so the name below collides with it.
        try (OutputStream out = app.activity.openFileOutput("old.inavcfg", 0)) {
            // This content is refused on load as invalid format.
            out.write("cfg,in3,1,1,12".getBytes());
        }
        app.toolbar(R.id.menuItem_save_file);
        name("old");
        assertTrue(runUntil(() -> "File exists.  Do you want to overwrite the file?".equals(AppDriver.alertMessage()), 10));
        // Declining the overwrite brings back the name prompt with "old" still filled in.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        Dialog prompt = app.dialog(SingleTextInputDialog.class);
        assertEquals("old", AppDriver.text(prompt.getWindow().getDecorView(), R.id.text_filename));
        // Cancelling leaves the old file as the only one, which is why the load below finds it.
        press(prompt, DialogInterface.BUTTON_NEGATIVE);

        loadTheOnlyFile();
        toast("File is in an invalid format.");
        // A refused file changes no rows, so setting 1 still shows "2s".
        assertEquals("2s", row(1));
    }

    @Test
    public void job26DefaultsReplaceTheUnitsValuesInTheEditor() throws Exception {
        open("twowire");
        screen.findViewById(R.id.switch_write_changes).performClick();
        app.toolbar(R.id.menuItem_set_defaults);
        toast("Defaults loaded");
        assertEquals("1s", row(1));
        assertEquals("0.0dB", row(9));
        // Loaded defaults count as edits, so their rows are tinted.
        assertTrue(tinted(R.id.layout_p01));
        assertEquals(4, (int) values(62).get(1)); // nothing is sent
    }

    @Test
    public void job27SoundPlaysAfterMaintenanceModeIsEnabledAndStopsWithTheScreen() throws Exception {
        open("threewire");
        SettingsCommands unit = app.unit.group(SettingsCommands.class);
        screen.findViewById(R.id.btn_p11_play).performClick();
        // Playing outside maintenance mode first asks to enable it; acknowledging the question
        // enables it and plays the sound.
        AppDriver.acknowledge("You can play an audio only in Maintenance Mode. Do you want to enable Maintenance Mode now? The unit will place a constant call while in Maintenance Mode.");
        toast("Playing Walk Mode Sound: Standard Walk");
        // The unit's maintenance state for node 62 is 1 after the prompt is accepted.
        assertEquals(1, unit.maintenance(app.unit, app.unit.node(62)));
        assertTrue(runUntil(() -> screen.findViewById(R.id.btn_p11_play).isEnabled(), 10));
        assertTrue(((Checkable) screen.findViewById(R.id.switch_enable_audio_playback)).isChecked());

        app.drawer(R.id.nav_pbs_status);
        // Leaving the settings screen through the drawer turns maintenance mode back off on the
        // unit.
        assertTrue(runUntil(() -> unit.maintenance(app.unit, app.unit.node(62)) == 0, 10));
    }

    @Test
    public void job27SwitchEnablesPlaybackAndAUnitOutOfMaintenanceRefusesToPlay() throws Exception {
        open("threewire");
        screen.findViewById(R.id.switch_enable_audio_playback).performClick();
        // The switch enables playback, and so maintenance mode, without the prompt.
        toast("Audio playback is now enabled.");
        // The unit leaves maintenance mode on its own.
        app.unit.group(SettingsCommands.class).maintenance(app.unit, app.unit.node(62), (byte) 0);
        screen.findViewById(R.id.btn_p13_play).performClick();
        // The unit has left maintenance on its own, so play is refused with InvalidMode, and the
        // button is enabled again afterwards.
        toast("Unable to play sound (InvalidMode).");
        assertTrue(screen.findViewById(R.id.btn_p13_play).isEnabled());
    }

    @Test
    public void job28MxSettingsReadEditedWithTheWaveformAndWritten() throws Exception {
        // The MX screen is opened through its own drawer item; its success toast has no trailing
        // period, unlike the push-button one in open.
        open("mx", R.id.modelX_pbs_settings, SettingsFragment.class);
        toast("Settings read successfully");
        assertEquals("Pattern - On/Off", row(13));
        assertEquals("Alternate 1", row(7));

        tap(R.id.layout_p13);
        Dialog waveform = app.dialog(WaveformDialog.class);
        waveform.findViewById(R.id.radio_rrfb).performClick();
        ok(waveform);
        // Choosing the rrfb waveform shows "Track LtsIn" and is stored as 0.
        assertEquals("Track LtsIn", row(13));
        slide(R.id.layout_p01, 14);
        // Raising setting 1 to step 14 also raises setting 2, the maximum, to 14, which shows as
        // "70%".
        assertEquals("70%", row(2)); // the maximum follows

        screen.findViewById(R.id.button_write).performClick();
        toast("Settings written successfully");
        assertEquals(0, (int) values(62).get(13));
        assertEquals(14, (int) values(62).get(2));

        app.toolbar(R.id.menuItem_set_defaults);
        toast("Defaults loaded");
        assertEquals("Standard", row(7));
        // MX defaults reset the pattern to "Standard" and setting 1 to "0%".
        assertEquals("0%", row(1));
    }

    @Test
    public void job28MxRefusedWriteAndNoChangesAreReported() throws Exception {
        open("mx", R.id.modelX_pbs_settings, SettingsFragment.class);
        toast("Settings read successfully");
        // A unit whose firmware predates the button press output.
        writeUnchangedThenWithout(15, "Failed to write settings (InvalidParameterId).");
    }

    /** Logs in to the unit, opens the push-button settings screen and waits for its read. */
    private void open(String unit) throws Exception {
        open(unit, R.id.nav_pbs_settings, PbsSettingsFragment.class);
        // The push-button screen's success toast ends with a period; the MX one does not.
        toast("Settings read successfully.");
    }

    private void open(String unit, int item, Class<? extends Fragment> type) throws Exception {
        app.login(unit);
        // openWhenShown is used because the login must finish before the drawer item can open the
        // screen.
        screen = app.openWhenShown(item, type).getView();
    }

    /** Writes with nothing changed, then again without the parameter on the unit; each toast says why it fails. */
    private void writeUnchangedThenWithout(int parameter, String refused) throws Exception {
        // The switch is clicked again before each write, so both writes are made in the same way.
        screen.findViewById(R.id.switch_write_changes).performClick();
        screen.findViewById(R.id.button_write).performClick();
        toast("No changes have been made.");
        // Removing the parameter from node 62's current values makes the next write fail with the
        // message given in refused.
        values(62).remove(parameter);
        screen.findViewById(R.id.switch_write_changes).performClick();
        screen.findViewById(R.id.button_write).performClick();
        toast(refused);
    }

    private Map<Integer, Byte> values(int node) {
        // These are the unit's current values for the node, not the saved copy; tests change them
        // to alter what the next read or write sees.
        return app.unit.group(SettingsCommands.class).values(app.unit, app.unit.node(node));
    }

    private String row(int number) {
        try {
            // For example, number 1 is formatted as "text_p01_subtitle", and that R.id field's
            // value is the view id.
            return AppDriver.text(screen, R.id.class.getField(String.format("text_p%02d_subtitle", number)).getInt(null));
        } catch (ReflectiveOperationException e) {
            // A number with no such field fails with IllegalArgumentException, which wraps the
            // reflection error.
            throw new IllegalArgumentException(e);
        }
    }

    private void tap(int row) {
        screen.findViewById(row).performClick();
    }

    /** Taps the row and sets its slider to the given step. */
    private void slide(int row, int progress) throws Exception {
        tap(row);
        Dialog slider = app.dialog(SliderDialog.class);
        ((SeekBar) slider.findViewById(R.id.seekbar)).setProgress(progress);
        ok(slider);
    }

    /** Picks Load File and opens the one file the picker lists. */
    private void loadTheOnlyFile() throws Exception {
        app.toolbar(R.id.menuItem_load_file);
        Dialog files = app.dialog(FileSelectDialog.class);
        // The picker must list exactly one file before index 0 is picked, so stray files would
        // fail the test.
        assertTrue(runUntil(() -> ((RecyclerView) files.findViewById(R.id.recycler_files)).getChildCount() == 1, 5));
        AppDriver.pickFile(files, 0);
    }

    private boolean tinted(int row) {
        // This assumes the row's background is a ColorDrawable; any other background throws
        // ClassCastException.
        return ((ColorDrawable) screen.findViewById(row).getBackground()).getColor() == screen.getContext().getColor(R.color.light_accent);
    }

    /** Presses the dialog's button; the dialog's click handler runs on the main looper. */
    private static void press(Dialog dialog, int which) {
        AppDriver.press(dialog, which);
        // Idling the main looper runs the posted click handler before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a file name into the prompt and confirms it. */
    private void name(String name) throws Exception {
        // type fills the SingleTextInputDialog and confirms it; the extension is added by the app.
        type(app.dialog(SingleTextInputDialog.class), name);
    }
}
