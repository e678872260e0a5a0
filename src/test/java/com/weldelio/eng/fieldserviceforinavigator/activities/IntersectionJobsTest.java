/*
 * Drives the intersection info screens against the unit held by app.unit. It reads the unit's file
 * on entry, edits the id, streets, directions and phases, and writes the file back. It also saves
 * to every unit, deletes the file, and saves and loads a local file offline. open() logs in before
 * opening the screen, and type() and choose() find their dialog by class and answer it. Edits made
 * on the street and direction screens are checked on the info screen only after app.up() has
 * returned there. The unit's file is inspected directly through its FileCommands group, as file 11
 * on node 62.
 */
package com.weldelio.eng.fieldserviceforinavigator.activities;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.ok;
import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.StartApp.runUntil;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.weldelio.eng.polarafieldservice.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.dialog.FileSelectDialog;
import app.dialog.OptionSelectDialog;
import app.dialog.SingleTextInputDialog;
import app.firmware.VehiclePhaseView;
import app.model.CompassDirection;
import app.model.Movement;
import app.ui.IntInfoChangeAngleFragment;
import app.ui.IntInfoEditDirectionFragment;
import app.ui.IntersectionInfoFragment;
import app.ui.OfflineModeFragment;
import app.ui.PedAppSettingsFragment;
import app.ui.StreetSetupFragment;
import stubs.device.FileCommands;
import stubs.device.StandInDevice;

/**
 * Jobs 39-45 (inventory jobs.md, section D): the unit's intersection info. Job 42 (a vehicle
 * phase) has no way in: the screen hides its vehicle-phase rows in every branch, so its row is
 * built directly.
 */
@RunWith(RobolectricTestRunner.class)
public class IntersectionJobsTest {
    /**
     * Gives each test the activity, the drawer, the toolbar and the unit; one test uses its before
     * hook to seed the unit before login.
     */
    @Rule
    public AppDriver app = new AppDriver();

    /** Logs in to the unit and opens its intersection info, which it reads on entry. */
    private IntersectionInfoFragment open(String unit) throws Exception {
        app.login(unit);
        return app.openWhenShown(R.id.nav_edit_intersection_info, IntersectionInfoFragment.class);
    }

    /** Types into the text dialog and presses OK. */
    private void type(String text) throws Exception {
        // The dialog is looked up by class, so a test fails here if the expected dialog is not
        // shown.
        AppDriver.type(app.dialog(SingleTextInputDialog.class), text);
    }

    /** Picks an option of the option dialog and presses OK. */
    private void choose(int option) throws Exception {
        AppDriver.choose(app.dialog(OptionSelectDialog.class), option);
    }

    /** Confirms the alert showing last. */
    private static void confirm() throws InterruptedException {
        // This works only while the alert to confirm is the most recently shown dialog.
        ok(ShadowDialog.getLatestDialog());
    }

    private static ViewGroup streets(Fragment screen) {
        // Each street is one child row, and the last child is the row that adds a street.
        return screen.getView().findViewById(R.id.layout_street);
    }

    private static String street(Fragment screen, int index) {
        return AppDriver.text(streets(screen).getChildAt(index), R.id.text_street);
    }

    @Test
    public void job39ReadsTheIntersectionInfoAndSetsTheId() throws Exception {
        IntersectionInfoFragment screen = open("twowire");
        toast("Successfully read Intersection Info.");
        // The id 1201 comes from the unit's file, read when the screen opens.
        assertTrue(AppDriver.shows(screen.getView(), R.id.text_subtitle_intersection_id, "1201"));
        assertEquals("N Main Street", street(screen, 0));
        assertEquals("North/South", AppDriver.text(streets(screen).getChildAt(0), R.id.text_directions));
        assertEquals("Oak Avenue", street(screen, 1));
        assertEquals(3, streets(screen).getChildCount()); // and the row that adds a street

        screen.getView().findViewById(R.id.layout_intersection_id).performClick();
        Dialog dialog = app.dialog(SingleTextInputDialog.class);
        ((EditText) dialog.findViewById(R.id.text_filename)).setText("4294967296"); // above 32 bits
        // 4294967296 is 2^32, one above the largest unsigned 32-bit value, so OK stays disabled;
        // 4294967295 is then accepted.
        assertFalse(((android.app.AlertDialog) dialog).getButton(BUTTON_POSITIVE).isEnabled());
        type("4294967295");
        assertTrue(AppDriver.shows(screen.getView(), R.id.text_subtitle_intersection_id, "4294967295"));
    }

    @Test
    public void job39ReadsAVersion10FileWithItsDirections() throws Exception {
        // Before the app starts, file 11 on node 62 is replaced with this older-format text, whose
        // dir entries n and s must come out as North/South.
        app.before = unit -> unit.group(FileCommands.class).put(unit.node(62), 11,
                "ver[1]\r\nid[7]\r\nstreet{name{[N][Main][Street]}dir{[n]}dir{[s]}phase{[2][e][1]}}\r\n".getBytes(StandardCharsets.UTF_8));
        IntersectionInfoFragment screen = open("twowire");
        toast("Successfully read Intersection Info.");
        assertEquals("N Main Street", street(screen, 0));
        assertEquals("North/South", AppDriver.text(streets(screen).getChildAt(0), R.id.text_directions));
    }

    @Test
    public void job42AVehiclePhaseRowIsNamedForItsPhase() {
        // A single movement from north to south with number 3 is enough for the row's title.
        View row = VehiclePhaseView.createVehiclePhaseView(RuntimeEnvironment.getApplication(),
                new ArrayList<>(List.of(new Movement(CompassDirection.north, CompassDirection.south, 3))), false, null);
        assertEquals("Phase 3", AppDriver.text(row, R.id.text_vehiclePhase));
    }

    @Test
    public void job40EditsAStreetAndDeletesAnother() throws Exception {
        IntersectionInfoFragment info = open("twowire");
        toast("Successfully read Intersection Info.");
        streets(info).getChildAt(0).performClick();
        StreetSetupFragment setup = app.shown(StreetSetupFragment.class);
        View view = setup.getView();
        // "N Main Street" splits into prefix N and body Main.
        assertEquals("Main", AppDriver.text(view, R.id.text_street_body_subtitle));
        assertEquals("South (180\u00b0)", AppDriver.text(view, R.id.text_directionB_subtitle));
        view.findViewById(R.id.layout_street_body).performClick();
        type("Elm");
        view.findViewById(R.id.layout_street_prefix).performClick();
        type("W");
        view.findViewById(R.id.switch_phase_two_enable).performClick();
        view.findViewById(R.id.btn_xwalk2_phase).performClick();
        // Option 5 gives pedestrian phase 6, so the options start at phase 1 at index 0.
        choose(5);
        view.findViewById(R.id.button_removeDirectionB).performClick();
        // Removing direction B hides its remove button, leaving the street with North only.
        assertEquals(View.GONE, view.findViewById(R.id.button_removeDirectionB).getVisibility());
        app.up();
        info = app.shown(IntersectionInfoFragment.class);
        // The new prefix W and body Elm are joined with the kept suffix Street.
        assertEquals("W Elm Street", street(info, 0));
        assertEquals("North", AppDriver.text(streets(info).getChildAt(0), R.id.text_directions));
        assertTrue(AppDriver.text(streets(info).getChildAt(0), R.id.text_phase_2).contains("North side of the intersection, associated with Pedestrian phase 6"));

        streets(info).getChildAt(1).performClick();
        app.shown(StreetSetupFragment.class);
        app.toolbar(R.id.menuItem_1);
        confirm();
        info = app.shown(IntersectionInfoFragment.class);
        // One street left plus the row that adds a street makes 2 children.
        assertEquals(2, streets(info).getChildCount());
        assertEquals("W Elm Street", street(info, 0));
    }

    @Test
    public void job41SetsABearingByCompassAndByHand() throws Exception {
        SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // The compass screen can only find the sensors added here, so they are added before it
        // opens.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        IntersectionInfoFragment info = open("twowire");
        toast("Successfully read Intersection Info.");
        streets(info).getChildAt(1).performClick();
        app.shown(StreetSetupFragment.class).getView().findViewById(R.id.layout_directionA).performClick();
        IntInfoEditDirectionFragment edit = app.shown(IntInfoEditDirectionFragment.class);
        // The second street's direction A reads 90 degrees before any change.
        assertEquals("90\u00b0", AppDriver.text(edit.getView(), R.id.text_angle));

        edit.getView().findViewById(R.id.button_editStreetAngle).performClick();
        View compass = app.shown(IntInfoChangeAngleFragment.class).getView();
        // The phone lies flat with its top to the east: magnetic north is on its left.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.8f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{-20, 0, -40}).build());
        assertEquals("90\u00b0", AppDriver.text(compass, R.id.text_angle));
        assertEquals("East", AppDriver.text(compass, R.id.text_compassDescription));
        // A compass that reports low accuracy asks to be calibrated.
        shadowOf(sensors).getListeners().get(0).onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.8f}).build());
        // With the field along the phone's y axis and the top pointing north, this reading is 0
        // degrees.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{0, 20, -40}).build());
        assertEquals(View.VISIBLE, compass.findViewById(R.id.text_calibrationNeeded).getVisibility());
        compass.findViewById(R.id.button_accept).performClick();
        edit = app.shown(IntInfoEditDirectionFragment.class);
        assertEquals("45\u00b0", AppDriver.text(edit.getView(), R.id.text_angle)); // the average of 90 and 0

        edit.getView().findViewById(R.id.button_editStreetAngle).performClick();
        app.shown(IntInfoChangeAngleFragment.class).getView().findViewById(R.id.button_manuallyEnterDirection).performClick();
        // At 5 degrees a step from 0, option 22 is 22 x 5 = 110.
        choose(22); // 110 degrees
        edit = app.shown(IntInfoEditDirectionFragment.class);
        assertEquals("110\u00b0", AppDriver.text(edit.getView(), R.id.text_angle));
        app.up();
        // 110 degrees is closest to East-Southeast at 112.5 on the sixteen-point rose.
        assertEquals("East-Southeast (110\u00b0)", AppDriver.text(app.shown(StreetSetupFragment.class).getView(), R.id.text_directionA_subtitle));
        app.up();
        // Direction B is unchanged, so the row pairs the new bearing with West.
        assertEquals("East-Southeast/West", AppDriver.text(streets(app.shown(IntersectionInfoFragment.class)).getChildAt(1), R.id.text_directions));
    }

    @Test
    public void job43WritesTheUnitsIntersectionInfoAndReadsItBack() throws Exception {
        IntersectionInfoFragment screen = open("threewire"); // a unit without the file yet
        assertTrue(AppDriver.shows(screen.getView(), R.id.text_subtitle_intersection_id, "Not set"));
        // A save is refused while the id is not set.
        app.toolbar(R.id.menuItem_save);
        AppDriver.acknowledge("Intersection ID has not yet been set.");
        screen.getView().findViewById(R.id.layout_intersection_id).performClick();
        type("5150");
        streets(screen).getChildAt(0).performClick();
        app.shown(StreetSetupFragment.class).getView().findViewById(R.id.layout_street_body).performClick();
        type("Elm");
        app.up();
        screen = app.shown(IntersectionInfoFragment.class);
        // The save item is waited for after returning from the street screen; the result is not
        // asserted, because the next line checks the item.
        runUntil(() -> app.toolbarItem(R.id.menuItem_save) != null, 5);
        assertTrue(app.toolbarItem(R.id.menuItem_save).isVisible());
        app.toolbar(R.id.menuItem_save);
        toast("Successfully wrote Intersection Info.");

        StandInDevice.Node unit = app.unit.node(62);
        String file = new String(app.unit.group(FileCommands.class).file(unit, 11), StandardCharsets.UTF_8);
        // The file text is passed as the failure message, so a mismatch shows what was written.
        assertTrue(file, file.contains("id[5150]") && file.contains("[Elm]"));
        app.drawer(R.id.nav_pbs_status);
        // Leaving through the status screen and opening the screen again makes it read the file
        // back from the unit.
        screen = app.open(R.id.nav_edit_intersection_info, IntersectionInfoFragment.class);
        toast("Successfully read Intersection Info.");
        assertTrue(AppDriver.shows(screen.getView(), R.id.text_subtitle_intersection_id, "5150"));
        assertEquals("Elm", street(screen, 0));

        // A unit whose file system has no room refuses the write.
        app.unit.group(FileCommands.class).capacity = 20;
        app.toolbar(R.id.menuItem_save);
        AppDriver.acknowledge("Unable to write Intersection Info file. (FileSizeError)");
    }

    @Test
    public void job43WritesToAllUnitsOnTheOlderProtocol() throws Exception {
        // The "intersection" unit speaks the older protocol and offers Save to all.
        IntersectionInfoFragment screen = open("intersection");
        screen.getView().findViewById(R.id.layout_intersection_id).performClick();
        type("88");
        assertTrue(app.toolbarItem(R.id.menuItem_save_to_all).isVisible());
        app.toolbar(R.id.menuItem_save_to_all);
        toast("Information Info saved to all devices.");
        FileCommands files = app.unit.group(FileCommands.class);
        // The file on node 3 must match node 62's byte for byte.
        assertArrayEquals(files.file(app.unit.node(62), 11), files.file(app.unit.node(3), 11));
        assertTrue(new String(files.file(app.unit.node(3), 11), StandardCharsets.UTF_8).contains("id[88]"));
    }

    @Test
    public void job43SavingToAllNamesTheUnitsOfAnotherModel() throws Exception {
        open("twowire");
        toast("Successfully read Intersection Info.");
        app.toolbar(R.id.menuItem_save_to_all);
        // The alert is polled until the error summary appears.
        runUntil(() -> AppDriver.alertMessage() != null && AppDriver.alertMessage().startsWith("One"), 20);
        String message = AppDriver.alertMessage();
        // (?s) lets .* cross line breaks, and \W* absorbs whatever follows each unit's name before
        // the colon.
        assertTrue(message, message.matches("(?s)One or more errors occurred on the following unit\\(s\\):\n  Main St South\\W*: Incompatible device type.*"));
        assertTrue(message, message.matches("(?s).*\n  Oak Ave East\\W*: Incompatible device type.*"));
    }

    @Test
    public void job44DeletesTheUnitsIntersectionInfo() throws Exception {
        app.login("twowire"); // reached this time from the pedestrian-app settings
        View settings = app.openWhenShown(R.id.nav_pedapp_settings, PedAppSettingsFragment.class).getView();
        assertTrue(runUntil(() -> settings.findViewById(R.id.button_edit_intersection_info).isEnabled(), 20));
        settings.findViewById(R.id.button_edit_intersection_info).performClick();
        IntersectionInfoFragment screen = app.shown(IntersectionInfoFragment.class);
        toast("Successfully read Intersection Info.");
        app.toolbar(R.id.menuItem_delete);
        confirm();
        toast("Successfully deleted Intersection Info.");
        assertTrue(AppDriver.shows(screen.getView(), R.id.text_subtitle_intersection_id, "Not set"));
        // The file is gone from the unit after the delete.
        assertNull(app.unit.group(FileCommands.class).file(app.unit.node(62), 11));

        // With nothing left to delete the unit refuses, and the screen reads the unit again.
        app.toolbar(R.id.menuItem_delete);
        confirm();
        toast("Error occurred while attempting to delete Intersection Info.");
        // Up returns to the pedestrian-app settings, because that is where the screen was opened
        // from.
        app.up();
        app.shown(PedAppSettingsFragment.class);
    }

    @Test
    public void job45SavesToAFileAndLoadsItBackOffline() throws Exception {
        app.start("twowire");
        // Offline mode is entered from the drawer before the screen opens, so no unit is read.
        app.drawer(R.id.menuItem_offline_in2);
        assertTrue(runUntil(() -> app.screen() instanceof OfflineModeFragment, 5));
        IntersectionInfoFragment screen = app.open(R.id.nav_edit_intersection_info, IntersectionInfoFragment.class);
        screen.getView().findViewById(R.id.layout_intersection_id).performClick();
        type("31");
        app.toolbar(R.id.menuItem_save_file);
        type("corner");
        // The name "corner" is saved with the .pedapp extension.
        toast("Settings saved to: corner.pedapp");

        screen.getView().findViewById(R.id.layout_intersection_id).performClick();
        // The id is changed to 32 so the load must bring back 31 from the file.
        type("32");
        app.toolbar(R.id.menuItem_load_file);
        // Index 0 picks the first file in the dialog, which here is the one just saved.
        AppDriver.pickFile(app.dialog(FileSelectDialog.class), 0);
        toast("Opened corner.pedapp");
        assertTrue(AppDriver.shows(screen.getView(), R.id.text_subtitle_intersection_id, "31"));
    }
}
