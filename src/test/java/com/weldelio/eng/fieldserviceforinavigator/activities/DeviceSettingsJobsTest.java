/*
 * Drives the unit settings screens from a logged-in app: quiet time, detector, wireless sync,
 * password, clock and network time, power-line channel and gain, recalibration and the
 * smartphone-app settings. The AppDriver rule supplies the activity, the simulated unit, login and
 * dialog helpers. Tests seed a unit's records with holds and open a screen from the drawer with
 * open, which waits through settle. They then change values in dialogs, save from the toolbar, and
 * check the toasts or alerts together with the bytes the simulated unit now holds. Records are
 * addressed by a node id and a record name and are read back with the same size.
 */
package com.weldelio.eng.fieldserviceforinavigator.activities;

import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.choose;
import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.ok;
import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.toast;
import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stubs.host.StartApp.runUntil;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.weldelio.eng.polarafieldservice.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import app.dialog.ConnectDialog;
import app.dialog.OptionSelectDialog;
import app.dialog.SingleTextInputDialog;
import app.dialog.TimeSelectDialog;
import app.dialog.WeekSelectDialog;
import app.model.ByteUtils;
import app.model.CompassDirection;
import app.ui.AdvCommFragment;
import app.ui.DateTimeSettingsFragment;
import app.ui.DeviceConnectionFragment;
import app.ui.IDetectSettingsFragment;
import app.ui.IDetectSettingsFragment2;
import app.ui.WirelessSyncFragment;
import app.ui.WirelessSyncFragment2;
import app.ui.PasswordFragment;
import app.ui.PasswordFragment2;
import app.ui.PbsStatusFragment;
import app.ui.IntersectionInfoFragment;
import app.ui.PedAppSettingsFragment;
import app.ui.QuietTimeFragment;
import app.ui.TimeSettingsFragment;
import stubs.device.DeviceSettingsCommands;

/**
 * Jobs 29-38 (inventory jobs.md, sections C and D): quiet time, detector, wireless sync, password,
 * clock, daylight saving and network time, powerline settings and the smartphone-app settings,
 * each from the app's start, driven as a user drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsJobsTest {
    @Rule
    public AppDriver app = new AppDriver();

    private DeviceSettingsCommands settings() {
        // The simulated unit's settings group, which holds the records and exposes unreachable and
        // serverClock for the failure and time-server cases.
        return app.unit.group(DeviceSettingsCommands.class);
    }

    /** Sets the first bytes of what the unit at the given id holds in one of its records. */
    private void holds(int id, String record, int size, int... values) {
        // Only the first values.length bytes are overwritten; the rest of the record keeps its
        // contents. Each value is cast to byte, so a value such as 0xD2 fits.
        byte[] bytes = settings().record(app.unit.node(id), record, size);
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
    }

    /** Waits for the drawer item, which shows once the login has read the buttons, and opens it. */
    private <T extends androidx.fragment.app.Fragment> T open(int item, Class<T> type) throws Exception {
        // openWhenShown waits for the drawer item and opens it; settle then lets the screen's
        // initial reads finish before the test acts.
        T screen = app.openWhenShown(item, type);
        settle();
        return screen;
    }

    /**
     * Waits until the busy overlay has been gone for a while: a screen that reads its unit on
     * opening reads it again once its unit spinner reports the selection.
     */
    private void settle() throws InterruptedException {
        // The counter sits in a one-element array so the lambda can change it. It resets to 0
        // whenever a DeviceConnectionFragment is attached and otherwise grows by one per poll. The
        // wait ends once more than 20 polls in a row found no overlay, and the test fails if that
        // does not happen within 30.
        int[] idle = {0};
        assertTrue(runUntil(() -> (idle[0] = app.activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof DeviceConnectionFragment) ? 0 : idle[0] + 1) > 20, 30));
    }

    @Test
    public void job29QuietTimeReadsEditsAndSavesToOneUnitAndToAll() throws Exception {
        app.login("twowire");
        // 10:00 PM to 6:00 AM, 50 percent quieter, as the unit holds it.
        holds(62, "quiet", 4, 1, 88, 24, 50);
        QuietTimeFragment screen = open(R.id.nav_pbs_quiet, QuietTimeFragment.class);
        View view = screen.getView();
        assertTrue(AppDriver.shows(view, R.id.text_summary, "From 10:00 PM, the volume is reduced by 50% until 6:00 AM."));

        view.findViewById(R.id.layout_startTime).performClick();
        Dialog picker = app.dialog(TimeSelectDialog.class);
        // Confirming the picker after this click moves the start from 10:00 PM to 11:00 PM, as the
        // next assertion shows.
        picker.findViewById(R.id.button_hours_down).performClick();
        ok(picker);
        assertTrue(AppDriver.shows(view, R.id.text_summary, "From 11:00 PM, the volume is reduced by 50% until 6:00 AM."));
        // The single-unit save item is titled with the selected unit's name.
        assertEquals("Save to Main St North", app.toolbarItem(R.id.menuItem_save).getTitle().toString());
        app.toolbar(R.id.menuItem_save);
        toast("Successfully saved settings.");
        // Only the second byte changes, from the held 88 to 92, as the start moves from 10:00 PM
        // to 11:00 PM.
        assertArrayEquals(new byte[]{1, 92, 24, 50}, settings().record(app.unit.node(62), "quiet", 4));

        // Save to all writes the same record to the other units; node 6 is checked.
        app.toolbar(R.id.menuItem_save_to_all);
        toast("All units updated successfully.");
        assertArrayEquals(new byte[]{1, 92, 24, 50}, settings().record(app.unit.node(6), "quiet", 4));
    }

    @Test
    public void job29UnitOffThePowerLineFailsToReadAndIsNamedWhenSavingToAll() throws Exception {
        app.login("twowire");
        // With node 6 unreachable, selecting it makes the read fail, and the save-to-all toast
        // names it as Oak Ave East.
        settings().unreachable.add(6);
        QuietTimeFragment screen = open(R.id.nav_pbs_quiet, QuietTimeFragment.class);
        Spinner units = screen.getView().findViewById(R.id.spinner_pbs);
        units.setSelection(2);
        toast("Error reading Quiet Time settings.");
        app.toolbar(R.id.menuItem_save_to_all);
        toast("The following units failed to update: Oak Ave East");
    }

    @Test
    public void job30DetectorSettingsReadAndSavedWithRainLockoutThenToAllUnits() throws Exception {
        app.login("newer");
        // Profile 1 with range level 4 and a 0.5 s minimum wave, rain lockout Medium.
        holds(62, "detect", 16, 0, 1, 1, 0, 3, 0, 2);
        // Byte 2 is 30 here; choosing High below must turn it into 60.
        holds(62, "rainLockout", 12, 1, 1, 30, 15, 2, 1, 1, 2);
        View view = open(R.id.nav_pbs_idetect, IDetectSettingsFragment2.class).getView();
        assertEquals("Medium", AppDriver.text(view, R.id.text_summary_param4));
        assertEquals("Level 4", AppDriver.text(view, R.id.text_summary_range));
        assertEquals("0.5 seconds", AppDriver.text(view, R.id.text_summary_param3));

        view.findViewById(R.id.layout_param4).performClick();
        // Option 3 in the dialog is High, while the held record showed Medium.
        choose(app.dialog(OptionSelectDialog.class), 3);
        assertEquals("High", AppDriver.text(view, R.id.text_summary_param4));
        app.toolbar(R.id.menuItem_save);
        assertTrue(runUntil(() -> settings().record(app.unit.node(62), "rainLockout", 12)[2] == 60, 20));
        // The screen reads the unit again after saving; the summary must still show High.
        settle();
        assertEquals("High", AppDriver.text(view, R.id.text_summary_param4));

        app.toolbar(R.id.menuItem_save_to_all);
        assertTrue(runUntil(() -> AppDriver.alertMessage() != null, 20));
        // (?s) lets . match line breaks, so one pattern covers the multi-line alert: one unit is
        // named as lacking the feature, and the others are reported updated.
        assertTrue(AppDriver.alertMessage(), AppDriver.alertMessage().matches("(?s)The following units could not be updated:\nCedar Ave East.*No iDetect Feature.*All other iDS units were updated\\."));
        // Node 8 must now hold the same detector record as node 62.
        assertArrayEquals(settings().record(app.unit.node(62), "detect", 16), settings().record(app.unit.node(8), "detect", 16));
    }

    @Test
    public void job30UnitWithoutDetectorCannotSaveAndASilentUnitIsNamed() throws Exception {
        app.login("newer");
        // Node 8 is made unreachable, so save to all reports Bay St South with no response.
        settings().unreachable.add(8);
        View view = open(R.id.nav_pbs_idetect, IDetectSettingsFragment2.class).getView();
        // Saving to all is enabled only once the screen has read its units.
        assertTrue(runUntil(() -> app.toolbarItem(R.id.menuItem_save_to_all).isEnabled(), 20));
        app.toolbar(R.id.menuItem_save_to_all);
        assertTrue(runUntil(() -> AppDriver.alertMessage() != null, 20));
        assertTrue(AppDriver.alertMessage(), AppDriver.alertMessage().matches("(?s).*Bay St South.*No Response Received\\..*"));

        // The unit of the older model has no detector: the screen says so, and the unit refuses a write.
        ((Spinner) view.findViewById(R.id.spinner_pbs)).setSelection(2);
        assertTrue(AppDriver.shows(view, R.id.text_summary, "iDetect is not installed on this unit."));
        // Save to all is disabled while the older unit is selected, and a single save fails with
        // an error toast.
        assertFalse(app.toolbarItem(R.id.menuItem_save_to_all).isEnabled());
        app.toolbar(R.id.menuItem_save);
        toast("Error setting iDetect Settings.");
    }

    @Test
    public void job30MxDetectorSwitchedOffAndSaved() throws Exception {
        app.login("mx");
        holds(62, "detect", 16, 0, 1, 1, 0, 5, 0, 1);
        // The mx profile reaches the detector through its own menu id and fragment class.
        View view = open(R.id.modelX_idetect, IDetectSettingsFragment.class).getView();
        assertEquals("Level 6", AppDriver.text(view, R.id.text_summary_range));
        // Switching off must show the disabled summary at once and, after saving, set byte 1 of
        // the detector record to 0.
        view.findViewById(R.id.switch_enable).performClick();
        assertEquals("iDetect is disabled. Calls are placed by pushing the button only.", AppDriver.text(view, R.id.text_summary));
        app.toolbar(R.id.save);
        assertTrue(runUntil(() -> settings().record(app.unit.node(62), "detect", 16)[1] == 0, 20));
        settle();
        assertEquals("iDetect is disabled. Calls are placed by pushing the button only.", AppDriver.text(view, R.id.text_summary));
    }

    @Test
    public void job31WirelessSyncReadsAndSavesALongIntersectionId() throws Exception {
        app.login("newer");
        holds(62, "sync", 5, 1, 0xD2, 0x04, 3, 1);
        holds(62, "intersection", 4, 0xD2, 0x04);
        View view = open(R.id.nav_wireless_sync, WirelessSyncFragment.class).getView();
        // Both records are seeded with the same two bytes, which the screen must show as 1234.
        assertTrue(AppDriver.shows(view, R.id.text_summary_intersection_id, "1234"));
        assertEquals("Phase 3", AppDriver.text(view, R.id.text_summary_phase));
        assertEquals("On", AppDriver.text(view, R.id.text_summary_remote_ped_call));

        view.findViewById(R.id.layout_intersection_id).performClick();
        type(app.dialog(SingleTextInputDialog.class), "100000");
        assertTrue(AppDriver.shows(view, R.id.text_summary_intersection_id, "100000"));
        app.toolbar(R.id.save);
        toast("Successfully saved settings.");
        // The id is read back as four bytes from offset 0: 100000 exceeds 65535, so it does not
        // fit in two bytes.
        assertEquals(100000, ByteUtils.readUint32(settings().record(app.unit.node(62), "intersection", 4), 0));
        // Saving the id leaves the first byte of the sync record at 1.
        assertEquals(1, settings().record(app.unit.node(62), "sync", 5)[0]);
    }

    @Test
    public void job31IntersectionIdOutOfRangeAndOldFirmwareAreRefused() throws Exception {
        app.login("newer");
        View view = open(R.id.nav_wireless_sync, WirelessSyncFragment.class).getView();
        assertTrue(runUntil(() -> app.toolbarItem(R.id.save).isEnabled(), 20));
        view.findViewById(R.id.layout_intersection_id).performClick();
        Dialog input = app.dialog(SingleTextInputDialog.class);
        ((EditText) input.findViewById(R.id.text_filename)).setText("4294967296");
        assertFalse(AppDriver.button(input, DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Dismissed without confirming, so nothing changes on the screen.
        input.dismiss();

        ((Spinner) view.findViewById(R.id.spinner_pbs)).setSelection(2);
        // The unit at position 2 has older firmware: a snackbar explains why, and saving stays
        // disabled.
        assertTrue(runUntil(() -> "Wireless Sync in iN2 mode requires firmware v4.00 or greater.".equals(snackbar()), 20));
        assertFalse(app.toolbarItem(R.id.save).isEnabled());
    }

    @Test
    public void job31MxWirelessSyncSavesEnableAndIntersectionId() throws Exception {
        app.login("mx");
        View view = open(R.id.modelX_wireless_sync, WirelessSyncFragment2.class).getView();
        assertTrue(runUntil(() -> app.toolbarItem(R.id.save).isEnabled(), 20));
        // Tapping the enable row toggles it; after saving, byte 0 of the sync record must be 1.
        view.findViewById(R.id.layout_enable).performClick();
        view.findViewById(R.id.layout_intersection_id).performClick();
        type(app.dialog(SingleTextInputDialog.class), "4242");
        app.toolbar(R.id.save);
        toast("Successfully saved settings.");
        assertEquals(4242, ByteUtils.readUint32(settings().record(app.unit.node(62), "intersection", 4), 0));
        assertEquals(1, settings().record(app.unit.node(62), "sync", 5)[0]);
    }

    /** The text of the snackbar showing, or null. */
    private String snackbar() {
        // Looked up in the decor view, since the snackbar is not part of the fragment's view.
        View text = app.activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text != null ? ((android.widget.TextView) text).getText().toString() : null;
    }

    /** Types the three passwords into the password screen and taps Save. */
    private void changePassword(View view, String current, String next, String retyped) {
        ((EditText) view.findViewById(R.id.text_current_password)).setText(current);
        ((EditText) view.findViewById(R.id.text_new_password)).setText(next);
        ((EditText) view.findViewById(R.id.text_retype_password)).setText(retyped);
        // Taps Save even when it is disabled; the mismatch test relies on that tap doing nothing.
        app.toolbar(R.id.save);
    }

    @Test
    public void job32PasswordChangedOnTheCabinetScreenLogsInNextTime() throws Exception {
        app.login("twowire");
        View view = open(R.id.nav_ccu_password, PasswordFragment2.class).getView();
        // After a successful change the current-password field is cleared.
        changePassword(view, "1234", "Walk4Me!", "Walk4Me!");
        toast("Password successfully changed.");
        assertEquals("", AppDriver.text(view, R.id.text_current_password));

        // Next time the old password is refused and the new one logs in.
        app.drawer.getHeaderView(0).findViewById(R.id.button_disconnect).performClick();
        app.tapUnit();
        AppDriver.answer(app.dialog(ConnectDialog.class), R.id.editText_password, "1234");
        AppDriver.acknowledge(app.activity.getString(R.string.incorrect_password));
        AppDriver.answer(app.dialog(ConnectDialog.class), R.id.editText_password, "Walk4Me!");
        assertTrue(runUntil(() -> app.screen() instanceof PbsStatusFragment, 20));
    }

    @Test
    public void job32WrongCurrentPasswordAndMismatchedRetypeAreRefused() throws Exception {
        app.login("threewire");
        View view = open(R.id.nav_pbs_password, PasswordFragment2.class).getView();
        // The mismatched retype shows the warning and disables Save, so this first tap saves
        // nothing.
        changePassword(view, "7390", "Walk4Me!", "Walk4Me?");
        assertEquals(View.VISIBLE, view.findViewById(R.id.text_title_password_match).getVisibility());
        assertFalse(app.toolbarItem(R.id.save).isEnabled());
        changePassword(view, "7390", "Walk4Me!", "Walk4Me!");
        // With the retype matching, the wrong current password is refused and the unit keeps its
        // password.
        toast("Old Password is incorrect");
        assertEquals("7391", app.unit.password);
    }

    @Test
    public void job32MxPasswordChanged() throws Exception {
        app.login("mx");
        View view = open(R.id.modelX_pbs_password, PasswordFragment.class).getView();
        changePassword(view, "4321", "Cross9#", "Cross9#");
        toast("Password successfully changed.");
        assertEquals("Cross9#", app.unit.password);
    }

    /** Waits until the unit's clock the screen shows is within a minute of now plus the offset. */
    private static boolean clockShows(View view, long offset) throws InterruptedException {
        // Parses the shown unit time with the fragment's own DATE_FORMAT and allows 60,000 ms
        // either way. For example, a unit 3 hours behind needs an offset of -10,800,000. Text that
        // does not parse counts as not yet shown, and polling continues.
        return runUntil(() -> {
            try {
                long shown = DateTimeSettingsFragment.DATE_FORMAT.parse(AppDriver.text(view, R.id.text_unitTime)).getTime();
                return Math.abs(shown - System.currentTimeMillis() - offset) < 60_000;
            } catch (java.text.ParseException e) {
                return false;
            }
        }, 20);
    }

    /** Switches to a manual date and time through the two pickers. */
    private static void pickManual(View view, int year, int month, int day, int hour, int minute) throws Exception {
        view.findViewById(R.id.radio_manual).performClick();
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog, 10));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so month 2 is March; job33 then expects
        // 3/14/2030.
        date.updateDate(year, month, day);
        ok(date);
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog, 10));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        ok(time);
    }

    @Test
    public void job33ClockSetFromThePhoneThenByHandAndReadBack() throws Exception {
        app.login("twowire");
        // The unit's clock runs 3 hours behind the phone until the app sets it.
        app.unit.clock = () -> System.currentTimeMillis() - 3 * 3600_000L;
        View view = open(R.id.nav_ccu_time, DateTimeSettingsFragment.class).getView();
        assertTrue(clockShows(view, -3 * 3600_000L));
        // The same toolbar action sends the phone's time here and, once manual is chosen, the
        // picked time.
        app.toolbar(R.id.menuItem_2);
        toast("Date/Time successfully set.");
        assertTrue(clockShows(view, 0));

        pickManual(view, 2030, 2, 14, 13, 59);
        assertEquals("1:59:00 PM", AppDriver.text(view, R.id.text_manualTime));
        app.toolbar(R.id.menuItem_2);
        // The picked 13:59 is expected back from the unit as 1:59 PM on 3/14/2030.
        assertTrue(runUntil(() -> AppDriver.text(view, R.id.text_unitTime).startsWith("3/14/2030  1:59:"), 20));
    }

    @Test
    public void job33And34OlderUnitRefusesADateItCannotHoldAndOffersNoNetworkTime() throws Exception {
        app.login("twowire");
        View view = open(R.id.nav_ccu_time, DateTimeSettingsFragment.class).getView();
        // This unit's firmware is too old for network time: the section is hidden and its save
        // action is not shown.
        assertEquals("Requires iCCU v3.86 or greater", AppDriver.text(view, R.id.text_summary_sntpEnable));
        assertEquals(View.GONE, view.findViewById(R.id.layout_sntp).getVisibility());
        assertFalse(app.toolbarItem(R.id.menuItem_3).isVisible());
        // December 31, 1999, with the month zero-based; the unit refuses it with an InvalidDate
        // error.
        pickManual(view, 1999, 11, 31, 23, 0);
        app.toolbar(R.id.menuItem_2);
        toast("Error setting Date/Time (InvalidDate)");
    }

    @Test
    public void job33MxClockSetFromThePhone() throws Exception {
        app.login("mx");
        app.unit.clock = () -> System.currentTimeMillis() + 3600_000L;
        View view = open(R.id.modelX_pbs_time, TimeSettingsFragment.class).getView();
        assertTrue(clockShows(view, 3600_000L));
        app.toolbar(R.id.menuItem_2);
        toast("Date/Time successfully set.");
        assertTrue(clockShows(view, 0));
    }

    /**
     * The unit's daylight saving on, its rules (second Sunday of March to first Sunday of
     * November), and network time from 129.6.15.28 every 24 hours in Eastern Time.
     */
    private void networkTimeSettings() {
        holds(62, "dst", 1, 1);
        holds(63, "dstRules", 6, 1, 0, 11, 2, 0, 3);
        // The zone is stored as the four bytes of a float at the end of the network time record;
        // byte 8, held as 24, is the refresh that job34 expects to become 12.
        byte[] zone = ByteUtils.floatToBytes(-5f);
        holds(63, "sntp", 16, 28, 15, 6, 129, 0, 0, 0, 0, 24, 0, 1, 0, zone[0], zone[1], zone[2], zone[3]);
    }

    @Test
    public void job34DaylightSavingAndNetworkTimeReadAndSaved() throws Exception {
        app.login("newer");
        networkTimeSettings();
        View view = open(R.id.nav_ccu_time, DateTimeSettingsFragment.class).getView();
        assertEquals("Second Sunday of March", AppDriver.text(view, R.id.text_summary_dstStartDate));
        assertEquals("First Sunday of November", AppDriver.text(view, R.id.text_summary_dstEndDate));
        assertEquals("129.6.15.28", AppDriver.text(view, R.id.text_summary_sntpIp1));
        assertEquals("(GMT-05:00) Eastern Time (US and Canada)", AppDriver.text(view, R.id.text_summary_sntpTimeZone));

        view.findViewById(R.id.layout_dstStartDate).performClick();
        Dialog week = app.dialog(WeekSelectDialog.class);
        ((Spinner) week.findViewById(R.id.spinner_month)).setSelection(3);
        ok(week);
        assertEquals("Second Sunday of April", AppDriver.text(view, R.id.text_summary_dstStartDate));
        view.findViewById(R.id.layout_sntpRefresh).performClick();
        type(app.dialog(SingleTextInputDialog.class), "12");
        assertEquals("12", AppDriver.text(view, R.id.text_summary_sntpRefresh));
        app.toolbar(R.id.menuItem_3);
        toast("Settings successfully updated.");
        // The month byte at index 5 goes from the held 3 to 4.
        assertEquals(4, settings().record(app.unit.node(63), "dstRules", 6)[5]);
        assertEquals(12, settings().record(app.unit.node(63), "sntp", 16)[8]);
        // Saving disables the action again.
        assertFalse(app.toolbarItem(R.id.menuItem_3).isEnabled());
    }

    @Test
    public void job35SntpTestShowsGmtAndTheTimeInTheChosenZoneWithDaylightSaving() throws Exception {
        app.login("newer");
        networkTimeSettings();
        // The current year is used so the July date falls inside this year's daylight saving
        // rules. The server answers 12:00 UTC, and Eastern Time at -5 plus one hour of daylight
        // saving gives 8:00.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        settings().serverClock = () -> java.time.LocalDateTime.of(year, 7, 1, 12, 0).toInstant(java.time.ZoneOffset.UTC).toEpochMilli();
        View view = open(R.id.nav_ccu_time, DateTimeSettingsFragment.class).getView();
        view.findViewById(R.id.button_sntpTestIp1).performClick();
        assertTrue(runUntil(() -> AppDriver.alertMessage() != null, 20));
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
        // GregorianCalendar months are zero-based, so 6 is July. Both values are built and
        // formatted in the default zone, so the expected strings carry the wall-clock hours 12 and
        // 8.
        assertEquals("GMT Time:\n\t" + format.format(new GregorianCalendar(year, 6, 1, 12, 0).getTime())
                + "\n\nTime converted using selected Time Zone and DST Settings:\n\t"
                + format.format(new GregorianCalendar(year, 6, 1, 8, 0).getTime()), AppDriver.alertMessage());
    }

    @Test
    public void job34And35BadEmptyOrSilentServerAddresses() throws Exception {
        app.login("newer");
        View view = open(R.id.nav_ccu_time, DateTimeSettingsFragment.class).getView();
        view.findViewById(R.id.button_sntpTestIp2).performClick();
        // Testing the second server while its address is empty gives this toast.
        toast("Cannot send to an empty IP address.");
        view.findViewById(R.id.layout_sntpIp2).performClick();
        Dialog input = app.dialog(SingleTextInputDialog.class);
        ((EditText) input.findViewById(R.id.text_filename)).setText("10.0.0.256");
        assertFalse(AppDriver.button(input, DialogInterface.BUTTON_POSITIVE).isEnabled());
        type(input, "10.0.0.1");
        view.findViewById(R.id.button_sntpTestIp2).performClick();
        // The typed server gives no answer, so the test ends with this toast.
        toast("Unable to connect to time server.");
    }

    @Test
    public void job36CabinetChannelCAfterConfirmationRestartsTheUnit() throws Exception {
        app.login("cabinet");
        View view = open(R.id.nav_adv_comm_settings, AdvCommFragment.class).getView();
        assertEquals("Channel A (CENELEC)", AppDriver.text(view, R.id.text_summary_channel));
        assertEquals("Medium", AppDriver.text(view, R.id.text_summary_gain));
        // Shown because a unit on the network may not support Channel C; it must be answered
        // before the choice takes effect.
        String older = "1 unit(s) may not support Channel C. Units that do not support it stop communicating. Use Channel C anyway?";
        view.findViewById(R.id.layout_channel).performClick();
        choose(app.dialog(OptionSelectDialog.class), 2);
        assertTrue(runUntil(() -> older.equals(AppDriver.alertMessage()), 10));
        // Declining leaves Channel A selected.
        AppDriver.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Channel A (CENELEC)", AppDriver.text(view, R.id.text_summary_channel));

        view.findViewById(R.id.layout_channel).performClick();
        choose(app.dialog(OptionSelectDialog.class), 2);
        AppDriver.acknowledge(older);
        assertTrue(AppDriver.shows(view, R.id.text_summary_channel, "Channel C (FCC high)"));
        app.toolbar(R.id.save);
        assertTrue(runUntil(() -> "The unit is restarting to update the PLC band.".equals(AppDriver.alertMessage()), 20));
        // Saving Channel C restarts the unit; byte 3 of the power-line record must then be 4.
        assertEquals(4, settings().record(app.unit.node(63), "plc", 4)[3]);
    }

    @Test
    public void job36ButtonGainSavedAndReadBack() throws Exception {
        app.login("twowire");
        View view = open(R.id.nav_adv_comm_settings, AdvCommFragment.class).getView();
        // On this profile the channel row is disabled and only the gain can be changed.
        assertFalse(view.findViewById(R.id.layout_channel).isEnabled());
        view.findViewById(R.id.layout_gain).performClick();
        choose(app.dialog(OptionSelectDialog.class), 4);
        assertEquals("Maximum", AppDriver.text(view, R.id.text_summary_gain));
        app.toolbar(R.id.save);
        // Option 4 is Maximum and writes 0x22 to byte 0.
        assertTrue(runUntil(() -> settings().record(app.unit.node(62), "plc", 4)[0] == 0x22, 20));
        Spinner units = view.findViewById(R.id.spinner_pbs);
        // Switching units and back shows that each selection reads its own unit: the other unit
        // stays at Medium.
        units.setSelection(1);
        assertTrue(AppDriver.shows(view, R.id.text_summary_gain, "Medium"));
        units.setSelection(0);
        assertTrue(AppDriver.shows(view, R.id.text_summary_gain, "Maximum"));

        view.findViewById(R.id.layout_gain).performClick();
        // Option 0 is Minimum, which stores 0 in byte 0.
        choose(app.dialog(OptionSelectDialog.class), 0);
        app.toolbar(R.id.save);
        assertTrue(runUntil(() -> settings().record(app.unit.node(62), "plc", 4)[0] == 0, 20));
        units.setSelection(1);
        assertTrue(AppDriver.shows(view, R.id.text_summary_gain, "Medium"));
        units.setSelection(0);
        assertTrue(AppDriver.shows(view, R.id.text_summary_gain, "Minimum"));
    }

    @Test
    public void job37RecalibrateAButtonRestartsIt() throws Exception {
        app.login("twowire");
        View view = open(R.id.nav_adv_comm_settings, AdvCommFragment.class).getView();
        ((Spinner) view.findViewById(R.id.spinner_pbs)).setSelection(1);
        settle();
        view.findViewById(R.id.button_recalibrate).performClick();
        assertTrue(runUntil(() -> "The unit is restarting to begin recalibration.".equals(AppDriver.alertMessage()), 20));
        // The selected unit, node 5, must be marked as calibrating.
        assertEquals(1, settings().record(app.unit.node(5), "calibrating", 1)[0]);
    }

    @Test
    public void job38And39PedAppSettingsOfAThreeWireButtonReadSavedAndReadBackThenItsIntersectionInfo() throws Exception {
        app.login("threewire"); // its button has no id on a power-line network: it is asked at its own
        // Byte 4 holds 2 and the screen shows Phase 3; choosing option 4 below shows Phase 5 and
        // stores 4.
        holds(62, "pedApp", 8, 0, 0, 0, 0, 2, 4, 15, 1);
        View view = open(R.id.nav_pedapp_settings, PedAppSettingsFragment.class).getView();
        assertEquals("Phase 3", AppDriver.text(view, R.id.text_subtitle_ped_phase));
        assertEquals(CompassDirection.fromIndex(4).toString(), AppDriver.text(view, R.id.text_subtitle_corner_location));
        assertEquals("15%", AppDriver.text(view, R.id.text_subtitle_volume_boost_amount));
        view.findViewById(R.id.layout_ped_phase).performClick();
        choose(app.dialog(OptionSelectDialog.class), 4);
        assertEquals("Phase 5", AppDriver.text(view, R.id.text_subtitle_ped_phase));
        app.toolbar(R.id.save);
        toast("PedApp Settings saved.");
        assertEquals(4, settings().record(app.unit.node(62), "pedApp", 8)[4]);

        // Reopening reads the settings back from the unit, and the intersection info button waits
        // for that read.
        View again = app.reopen(R.id.nav_pedapp_settings, PedAppSettingsFragment.class);
        assertTrue(AppDriver.shows(again, R.id.text_subtitle_ped_phase, "Phase 5"));
        assertTrue(runUntil(() -> again.findViewById(R.id.button_edit_intersection_info).isEnabled(), 20));
        again.findViewById(R.id.button_edit_intersection_info).performClick();
        assertTrue(AppDriver.shows(app.shown(IntersectionInfoFragment.class).getView(), R.id.text_subtitle_intersection_id, "Not set"));
    }

    @Test
    public void job38UnchangedSettingsAndAnOlderModelAreTold() throws Exception {
        app.login("twowire");
        View view = open(R.id.nav_pedapp_settings, PedAppSettingsFragment.class).getView();
        // Saving with nothing changed gives an alert instead of a write.
        app.toolbar(R.id.save);
        AppDriver.acknowledge("Settings are already saved.");
        ((Spinner) view.findViewById(R.id.spinner_pbs)).setSelection(2);
        // Selecting the older model gives the not-available alert and disables the phase row.
        AppDriver.acknowledge(app.activity.getString(R.string.pedapp_not_available));
        assertFalse(view.findViewById(R.id.layout_ped_phase).isEnabled());
    }
}
