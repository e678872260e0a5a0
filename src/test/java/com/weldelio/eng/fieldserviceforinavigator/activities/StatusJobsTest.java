/*
 * Drives the app under Robolectric through its status, diagnostics, health-log, counter and
 * cabinet screens, and checks both what each screen shows and what the unit records. Every test
 * first logs in by a unit profile name and waits for that profile's landing screen. It then opens
 * screens from the drawer or toolbar and clicks views as a user would. Because the app's replies
 * arrive asynchronously, each expectation is polled with runUntil, which returns whether its
 * condition held within the given limit. Unit state is changed directly through the unit's fields
 * or its command groups, and the test then waits for the screen to follow. The private helpers at
 * the bottom share the dialog, report, log-read and chooser flows.
 */
package com.weldelio.eng.fieldserviceforinavigator.activities;

import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.StartApp.runUntil;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import app.ble.DeviceCommand;
import app.ble.DeviceManager;
import app.ble.Transmission2;
import app.ble.TransmissionBundle;
import app.dialog.SingleTextInputDialog;
import app.model.CallCode;
import app.model.SerialNumber;
import app.scan.DeviceListFragment;
import app.ui.CcuInfoFragment;
import app.ui.CounterSettingsFragment;
import app.ui.CountersFragment;
import app.ui.DeviceInfoFragment;
import app.ui.DiagnosticsFragment;
import app.ui.HealthLogFragment;
import app.ui.HealthLogFragment2;
import app.ui.ManualTabsFragment;
import app.ui.MxDiagnosticsFragment;
import app.ui.PbsStatusFragment;
import app.ui.PhaseSetupFragment;
import stubs.device.SettingsCommands;
import stubs.device.StandInDevice;
import stubs.device.StatusCommands;
import stubs.help.ShadowDefaultNetwork;
import stubs.help.ShadowPdfium;
import stubs.help.ShadowYouTubePage;

/**
 * Jobs 10-21 (inventory jobs.md, section B), each from the app's start with the unit's stand-in
 * running, driven as a user drives them: drawer items, buttons, menu items, dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusJobsTest {
    /**
     * The JUnit rule holds the activity, its controller, the drawer and the logged-in unit; JUnit
     * makes a new test instance for each test, so no state carries over between tests.
     */
    @Rule
    public AppDriver app = new AppDriver();

    @Test
    public void job10And11StatusListsEveryButtonAndFlashesItsLed() throws Exception {
        StandInDevice unit = login("twowire");
        RecyclerView rows = app.screen().getView().findViewById(R.id.recycler_view);
        // The two-wire profile yields three status rows, and the list fills only after the unit's
        // replies, so the count is polled rather than read once.
        assertTrue(runUntil(() -> rows.getChildCount() == 3, 10));
        View south = rows.getChildAt(1);
        // Row 1 belongs to node 5 and its label is prefixed "4: ". The text is trimmed, so padding
        // around the name in the view does not matter.
        assertEquals("4: " + unit.node(5).name, AppDriver.text(south, R.id.text_pbsName).trim());
        assertTrue(AppDriver.shows(south, R.id.text_firmwareVersion, "v3.12"));
        // The icon helper compares the resource id a drawable was created from, so the check waits
        // until the interval image has actually been set to the palm drawable.
        assertTrue(runUntil(() -> icon(south, R.id.image_pbsInterval) == R.drawable.ic_palm, 10));
        assertEquals(R.drawable.pilotled_off, icon(south, R.id.image_pilotLed));
        // Phase 4 turns to walk, with its button pushed and its pilot light on.
        unit.ccuStates[3] = 1;
        // These three writes and the one above all use index 3, inside three consecutive blocks of
        // 16 entries; the following assertions show that row 1 is the row they affect.
        unit.ccuStates[16 + 3] = 2;
        unit.ccuStates[32 + 3] = 2;
        // The row is fetched again instead of reusing the saved view, because the list may bind a
        // different view object to position 1 when it refreshes.
        assertTrue(runUntil(() -> icon(rows.getChildAt(1), R.id.image_pbsInterval) == R.drawable.ic_pedestrian, 10));
        assertEquals(R.drawable.arrowbutton_down, icon(rows.getChildAt(1), R.id.image_buttonPush));
        assertEquals(R.drawable.pilotled_on, icon(rows.getChildAt(1), R.id.image_pilotLed));
        // Row 0 keeps the palm icon, which shows that only the changed entry moved.
        assertEquals(R.drawable.ic_palm, icon(rows.getChildAt(0), R.id.image_pbsInterval));
        south.findViewById(R.id.button_flashLed).performClick();
        // The flash button of row 1 sends its command to node 5, and the unit's StatusCommands
        // group counts the flashes it received for that node.
        assertTrue(runUntil(() -> status().flashes(unit, unit.node(5)) == 1, 5));
    }

    @Test
    public void job10ThreeWireButtonPushesItsState() throws Exception {
        StandInDevice unit = login("threewire");
        RecyclerView rows = app.screen().getView().findViewById(R.id.recycler_view);
        // The three-wire profile lists only node 62. The check waits for both the single row and
        // its first interval icon, so the later change is seen against a settled row.
        assertTrue(runUntil(() -> rows.getChildCount() == 1 && icon(rows.getChildAt(0), R.id.image_pbsInterval) == R.drawable.ic_palm, 10));
        // The single row's name is prefixed with "*" and not with a phase number as on the
        // two-wire list.
        assertEquals("*" + unit.node(62).name, AppDriver.text(rows.getChildAt(0), R.id.text_pbsName));
        unit.signal(unit.node(62), 1); // a pedestrian pushes the button: walk
        // signal(node, 1) changes the node's state on the unit side only; the icon turns to the
        // pedestrian drawable once the screen has read the new state.
        assertTrue(runUntil(() -> icon(rows.getChildAt(0), R.id.image_pbsInterval) == R.drawable.ic_pedestrian, 10));
    }

    @Test
    public void job11PhaseSetupRowFlashesItsUnitsLed() throws Exception {
        StandInDevice unit = login("cabinet");
        RecyclerView rows = app.open(R.id.nav_phase_setup, PhaseSetupFragment.class).getView().findViewById(R.id.recycler_view);
        // The flash button stays disabled until the row has loaded, so the test waits for it to be
        // enabled before clicking; a click made earlier would be ignored.
        assertTrue(runUntil(() -> rows.getChildCount() == 1 && rows.getChildAt(0).findViewById(R.id.button_flash_led).isEnabled(), 10));
        rows.getChildAt(0).findViewById(R.id.button_flash_led).performClick();
        // On the cabinet profile the single phase-setup row belongs to node 7.
        assertTrue(runUntil(() -> status().flashes(unit, unit.node(7)) == 1, 5));
    }

    @Test
    public void job12UnitInfoPageOpens() throws Exception {
        login("twowire");
        // The page's root view is itself a TextView, so it is cast directly and compared with the
        // device_info string resource.
        TextView page = (TextView) app.open(R.id.nav_pbs_info, DeviceInfoFragment.class).getView();
        assertEquals(app.activity.getString(R.string.device_info), page.getText().toString());
    }

    @Test
    public void job13DiagnosticsShowEachUnitAndTheCopyableReport() throws Exception {
        StandInDevice unit = login("twowire");
        View page = app.open(R.id.nav_diagnostics, DiagnosticsFragment.class).getView();
        // Without a selection, the diagnostics page shows node 62, the unit the app is logged in
        // to.
        assertEquals(unit.node(62).name, AppDriver.text(page, R.id.text_name));
        assertEquals(serial(unit.node(62).serial), AppDriver.text(page, R.id.text_unit_serial_number));
        // shows() is used for the PCB serial, unlike the unit serial just above, because that
        // field is compared through AppDriver's shows check.
        assertTrue(AppDriver.shows(page, R.id.text_pcb_serial_number, serial(unit.node(62).pcb)));
        // report() presses View Info and returns the dialog's text. The contains checks below pin
        // the exact CRLF line layout and the thousands separator in 2,088.
        String report = report(page);
        assertTrue(report, report.contains("Name: Main St North\r\nUnit Serial Number: " + serial(unit.node(62).serial)
                + "\r\nPCB Serial Number: " + serial(unit.node(62).pcb)));
        assertTrue(report, report.contains("  Button Pushes: 2,088\r\n"));
        // The neutral button of the report dialog copies the report; the clipboard is then polled
        // because the copy does not land at once.
        AppDriver.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        ClipboardManager clipboard = app.activity.getSystemService(ClipboardManager.class);
        assertTrue(runUntil(() -> clipboard.getPrimaryClip() != null, 5));
        assertEquals(report, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Info copied to clipboard.", ShadowToast.getTextOfLatestToast());

        // Another unit of the network: its name and serials; the self-test is the host unit's only.
        ((Spinner) page.findViewById(R.id.spinner_pbs)).setSelection(1);
        assertTrue(AppDriver.shows(page, R.id.text_pcb_serial_number, serial(unit.node(5).pcb)));
        assertEquals(unit.node(5).name, AppDriver.text(page, R.id.text_name).trim());
        assertEquals(serial(unit.node(5).serial), AppDriver.text(page, R.id.text_unit_serial_number));
        // The self-test can run only on the host unit, so its button is disabled for any other
        // selection.
        assertFalse(page.findViewById(R.id.button_run_diagnostic).isEnabled());
    }

    @Test
    public void job13And15MxUnitReportsItselfAndReboots() throws Exception {
        StandInDevice unit = login("mx");
        // The MX profile lands on its diagnostics screen, so the current screen already is the
        // page and no drawer item is opened.
        View page = app.screen().getView();
        assertEquals("v1.3.0", AppDriver.text(page, R.id.text_bootladerVersion));
        assertEquals("v7.2.0", AppDriver.text(page, R.id.text_softDeviceVersion));
        String report = report(page);
        assertTrue(report, report.contains("Unit Type: iDX\r\nName: Elm St West\r\nUnit Serial Number: " + serial(unit.node(62).serial)
                + "\r\nPCB Serial Number: " + serial(unit.node(62).pcb)));
        // The MX report lists the bootloader, soft-device and app versions on separate indented
        // lines, in that order.
        assertTrue(report, report.contains("  BL v1.3.0\r\n  SD v7.2.0\r\n APP v1.8.0\r\n"));
        assertTrue(report, report.contains("  Flashing Cycles: 4,310\r\n"));
        // The report dialog is closed with its negative button before Reboot is pressed.
        AppDriver.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);

        page.findViewById(R.id.button_reboot_pbs).performClick();
        // After a reboot the app drops the link and shows the device list; the 15 limit leaves
        // room for the disconnect.
        assertTrue(runUntil(() -> app.screen() instanceof DeviceListFragment, 15));
    }

    @Test
    public void job14RenameShowsTheUnitsNewNameUnlessAnotherUnitHasIt() throws Exception {
        StandInDevice unit = login("twowire");
        View page = app.open(R.id.nav_diagnostics, DiagnosticsFragment.class).getView();
        // The first rename uses a name no other unit has, so it succeeds, and AppDriver.toast is
        // given the success message.
        rename(page, "Main St Centre");
        toast("Successfully renamed PBS.");
        assertRenamed(page, unit, "Main St Centre");

        // Renaming to node 6's name is refused by the unit, and the page keeps the name set by the
        // first rename.
        rename(page, unit.node(6).name);
        toast("Failed to rename device (InvalidName).");
        assertEquals("Main St Centre", AppDriver.text(page, R.id.text_name));
    }

    @Test
    public void job14MxUnitRenamed() throws Exception {
        StandInDevice unit = login("mx");
        View page = app.screen().getView();
        rename(page, "Elm St Centre");
        // The MX page has its own rename flow, but the same assertions apply because node 62 is
        // the host unit in this profile too.
        assertRenamed(page, unit, "Elm St Centre");
    }

    @Test
    public void job15RebootReturnsToTheDeviceList() throws Exception {
        login("twowire");
        View page = app.open(R.id.nav_diagnostics, DiagnosticsFragment.class).getView();
        // Reboot from the two-wire diagnostics page also ends on the device list.
        page.findViewById(R.id.button_reboot_pbs).performClick();
        assertTrue(runUntil(() -> app.screen() instanceof DeviceListFragment, 15));
    }

    @Test
    public void job16SelfTestShowsNineResultsInMaintenanceMode() throws Exception {
        StandInDevice unit = login("twowire");
        View page = app.open(R.id.nav_diagnostics, DiagnosticsFragment.class).getView();
        // The info button opens a help dialog that must be acknowledged by its text before the run
        // button can be used.
        page.findViewById(R.id.button_diagnostic_info).performClick();
        AppDriver.acknowledge(app.activity.getString(R.string.run_diagnostic_help));
        page.findViewById(R.id.button_run_diagnostic).performClick();
        // Tests 1 and 4 do not apply on a two-wire controller; the unit fails test 7.
        String[] expected = {"N/A", "Passed", "Passed", "N/A", "Passed", "Passed", "Failed", "Passed", "Passed"};
        int[] rows = {R.id.text_diagnostic_result_1, R.id.text_diagnostic_result_2, R.id.text_diagnostic_result_3, R.id.text_diagnostic_result_4,
                R.id.text_diagnostic_result_5, R.id.text_diagnostic_result_6, R.id.text_diagnostic_result_7, R.id.text_diagnostic_result_8, R.id.text_diagnostic_result_9};
        // The run button is disabled while the test runs. The wait ends when it is enabled again
        // and the ninth result has text, so all nine are filled.
        assertTrue(runUntil(() -> page.findViewById(R.id.button_run_diagnostic).isEnabled() && !AppDriver.text(page, rows[8]).isEmpty(), 10));
        for (int i = 0; i < 9; i++) {
            // The assertion message names the test number, so a failure shows which of the nine
            // results differed.
            assertEquals("test " + (i + 1), expected[i], AppDriver.text(page, rows[i]));
        }
    }

    @Test
    public void job17ReadsATextLogAsAFileAndReportsAUnitWithout() throws Exception {
        login("twowire");
        HealthLogFragment screen = app.open(R.id.nav_health_log, HealthLogFragment.class);
        ((Spinner) screen.getView().findViewById(R.id.spinner_pbs)).setSelection(1);
        RecyclerView entries = read(screen, 3);
        assertSecondEntry(entries, "Audio amplifier fault", "#002\n2024-03-02\n5:40:12 PM");

        ((Spinner) screen.getView().findViewById(R.id.spinner_pbs)).setSelection(2);
        screen.getView().findViewById(R.id.button_read).performClick();
        toast("Error reading health log (OpenFile Error: InvalidFilePath).");
        assertTrue(runUntil(() -> screen.getView().findViewById(R.id.button_read).isEnabled(), 5));
    }

    @Test
    public void job17StreamsTheTextLogOfTheOlderModel() throws Exception {
        login("legacy");
        // The legacy profile streams its text log and yields four entries.
        RecyclerView entries = read(app.open(R.id.nav_health_log, HealthLogFragment.class), 4);
        assertSecondEntry(entries, "Push button stuck", "#002\n2023-11-21\n12:30:45 PM");
    }

    @Test
    public void job17ReadsABinaryLog() throws Exception {
        login("newer");
        RecyclerView entries = read(app.open(R.id.nav_health_log, HealthLogFragment.class), 3);
        // The newer profile sends a binary log. An error code the app does not know is shown as
        // "Unrecognized Error Code" followed by the number in brackets and a label.
        assertSecondEntry(entries, "Unrecognized Error Code: [233] SDLC", "#002\n2024-05-06\n9:12:41 AM");
    }

    @Test
    public void job17And18MxLogIsReadAndCleared() throws Exception {
        login("mx");
        // The MX profile has its own health-log screen behind a separate drawer item.
        HealthLogFragment2 screen = app.open(R.id.modelX_health_log, HealthLogFragment2.class);
        RecyclerView entries = read(screen, 4);
        assertSecondEntry(entries, "Unrecognized Error Code: [118] radar", "#002\n2024-04-03\n2:25:30 PM");
        app.toolbar(R.id.menuItem_export_health_log);
        Intent send = chosen();
        // The export is written to the external cache directory under the file name carried in the
        // intent's subject extra, and the file is read back from there.
        String text = new String(Files.readAllBytes(Path.of(app.activity.getExternalCacheDir().getPath(), send.getStringExtra(Intent.EXTRA_SUBJECT))), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("\r\nTotal health log entries: 4\r\n"));

        clearConfirmed(R.id.menuItem_clear_health_log);
        // Clearing empties the list, and the Read button is enabled again once the clear has
        // finished.
        assertTrue(runUntil(() -> entries.getAdapter().getItemCount() == 0 && screen.getView().findViewById(R.id.button_read).isEnabled(), 10));
    }

    @Test
    public void job18ClearsOneLogOrAllAndNamesTheUnitsThatFailed() throws Exception {
        StandInDevice unit = login("twowire");
        HealthLogFragment screen = app.open(R.id.nav_health_log, HealthLogFragment.class);
        ((Spinner) screen.getView().findViewById(R.id.spinner_pbs)).setSelection(1);
        RecyclerView entries = read(screen, 3);
        clearConfirmed(R.id.menuItem_clear_health_log);
        assertTrue(runUntil(() -> entries.getAdapter().getItemCount() == 0 && screen.getView().findViewById(R.id.button_read).isEnabled(), 10));

        // Clear All needs no log selection. With every unit accepting the clear, the success toast
        // is shown.
        clearConfirmed(R.id.menuItem_clear_all_health_logs);
        toast("All logs successfully cleared.");

        // A unit that refuses: named after a clear of all, reported after a clear of its own.
        status().refuse(unit, unit.node(6), DeviceCommand.ClearHealthLogData, (byte) 252);
        clearConfirmed(R.id.menuItem_clear_all_health_logs);
        assertTrue(runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("The following health logs failed to clear: Oak Ave East"), 10));
        // Node 5, the selected unit, now refuses too, so clearing its log alone reports the error
        // instead of listing names.
        status().refuse(unit, unit.node(5), DeviceCommand.ClearHealthLogData, (byte) 252);
        clearConfirmed(R.id.menuItem_clear_health_log);
        toast("Unable to clear health log (HealthLogError).");
    }

    @Test
    public void job19ExportsTheLogToShareOrView() throws Exception {
        login("twowire");
        HealthLogFragment screen = app.open(R.id.nav_health_log, HealthLogFragment.class);
        ((Spinner) screen.getView().findViewById(R.id.spinner_pbs)).setSelection(1);
        read(screen, 3);
        app.toolbar(R.id.menuItem_export_health_log);
        // The export is handed to a chooser; chosen() unwraps the send intent inside it.
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String name = send.getStringExtra(Intent.EXTRA_SUBJECT);
        // The file name is the unit's name, possibly followed by spaces, then _healthlog_, then
        // anything, and ends in .txt.
        assertTrue(name, name.matches("Main St South *_healthlog_.*\\.txt"));
        String text = new String(Files.readAllBytes(Path.of(app.activity.getExternalCacheDir().getPath(), name)), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("Health Log Data Export "));
        // The export ends with a CRLF-terminated line for the last entry, so no trailer follows
        // the entries.
        assertTrue(text, text.endsWith("\r\n2024-03-04 06:02:55 Audio amplifier fault cleared\r\n"));

        // View External offers the same export to a viewer as plain text through a second chooser.
        app.toolbar(R.id.menuItem_view_external);
        Intent view = chosen();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void job20CountersFollowTheUnitAndLoggingIsSaved() throws Exception {
        StandInDevice unit = login("twowire");
        View page = app.open(R.id.nav_pbs_counters, CountersFragment.class).getView();
        RecyclerView rows = page.findViewById(R.id.recycler_view);
        // The two-wire counters list has ten items, and row 2 is Button Pushes. The wait also
        // needs more than two children laid out, so row 2 exists.
        assertTrue(runUntil(() -> rows.getAdapter().getItemCount() == 10 && rows.getChildCount() > 2
                && "2,088".equals(AppDriver.text(rows.getChildAt(2), R.id.text_count)), 10));
        assertEquals("Button Pushes", AppDriver.text(rows.getChildAt(2), R.id.text_title));
        assertTrue(((SwitchCompat) page.findViewById(R.id.switch_counter_logging_enable)).isChecked());
        assertEquals("500", AppDriver.text(page, R.id.text_log_interval));
        assertEquals(1, ((Spinner) page.findViewById(R.id.spinner_log_type)).getSelectedItemPosition());
        // Raising the unit's count shows up without any user action, because the screen keeps
        // polling the counters.
        status().counts(unit, unit.node(62))[2]++;
        assertTrue(AppDriver.shows(rows.getChildAt(2), R.id.text_count, "2,089"));

        // Hours take at most 255: the dialog refuses more; 24 hours are saved and read back.
        ((Spinner) page.findViewById(R.id.spinner_log_type)).setSelection(0);
        page.findViewById(R.id.layout_log_interval).performClick();
        // With 300 typed, the OK button is disabled; the same dialog then takes 24, and that value
        // is clicked through.
        assertFalse(type("300").isEnabled());
        type("24").performClick();
        assertTrue(AppDriver.shows(page, R.id.text_log_interval, "24"));
        app.toolbar(R.id.save);
        toast("Successfully saved settings.");
        // Reopening the screen reads the settings back from the unit, which shows that both the
        // interval and the type were saved.
        View reopened = app.reopen(R.id.nav_pbs_counters, CountersFragment.class);
        assertTrue(runUntil(() -> "24".equals(AppDriver.text(reopened, R.id.text_log_interval)), 10));
        assertEquals(0, ((Spinner) reopened.findViewById(R.id.spinner_log_type)).getSelectedItemPosition());

        // The unit now answers the interval write with an error byte. The wait for Save to be
        // enabled again keeps the second save from being pressed while the first is still in
        // progress.
        status().refuse(unit, unit.node(62), DeviceCommand.SetDataLoggingIntervals, (byte) 241);
        assertTrue(runUntil(() -> app.toolbarItem(R.id.save).isEnabled(), 5));
        app.toolbar(R.id.save);
        toast("Failed to write settings to device (SetIntervalsFailed).");
    }

    @Test
    public void job20CountersKeepRefreshingWhileAnotherRequestWaits() throws Exception {
        StandInDevice unit = login("twowire");
        CountersFragment screen = app.open(R.id.nav_pbs_counters, CountersFragment.class);
        // counters waits until row 2 shows the given Button Pushes count.
        counters(screen, "2,088");
        // Just after a reply (nothing in flight): a request the unit never answers goes out, with
        // another queued behind it, so the queue is busy when the 1 s poll comes.
        status().counts(unit, unit.node(62))[2]++;
        RecyclerView rows = counters(screen, "2,089");
        DeviceManager link = link(screen);
        // The bundle puts an unanswered stream write ahead of a ping, which keeps the request
        // queue busy when the next poll is due.
        link.enqueueBundle(new TransmissionBundle().addTransmission(unanswered(link)).addTransmission(link.requestPing()));
        status().counts(unit, unit.node(62))[2]++;
        // Once the unanswered request has timed out, the counters are read again.
        assertTrue(runUntil(() -> "2,090".equals(count(rows)), 20));
    }

    @Test
    @Config(shadows = {ShadowPdfium.class, ShadowYouTubePage.class, ShadowDefaultNetwork.class})
    public void job20CountersStopPollingOnceTheScreenIsLeftForHelp() throws Exception {
        StandInDevice unit = login("twowire");
        CountersFragment screen = app.open(R.id.nav_pbs_counters, CountersFragment.class);
        RecyclerView rows = counters(screen, "2,088");
        DeviceManager link = link(screen);
        // A request the unit never answers holds the link; the poll's counters request waits behind it.
        status().counts(unit, unit.node(62))[2]++;
        counters(screen, "2,089");
        // The unanswered write holds the link, so the poll's next counters request has to wait
        // behind it.
        link.enqueueBundle(new TransmissionBundle().addTransmission(unanswered(link)));
        // The queue is seen to be busy before the count is raised, so the raised count can be
        // fetched only by the waiting request.
        assertTrue(runUntil(() -> !link.isQueueEmpty(), 5));
        status().counts(unit, unit.node(62))[2]++;
        // The adapter is kept because leaving the screen for help may detach the list, while the
        // adapter still holds the data.
        RecyclerView.Adapter<?> adapter = rows.getAdapter();
        app.activity.findViewById(R.id.button_help).performClick();
        app.shown(ManualTabsFragment.class);
        // The waiting request is answered while the help shows; no poll follows it.
        assertTrue(runUntil(() -> "2,090".equals(bound(adapter, rows, 2)), 15));
        status().counts(unit, unit.node(62))[2]++;
        // After one more increment, the adapter never shows 2,091 within 5, which shows that
        // polling stopped when the screen was left.
        assertFalse(runUntil(() -> "2,091".equals(bound(adapter, rows, 2)), 5));
    }

    @Test
    public void job20MxCountersAndLogging() throws Exception {
        StandInDevice unit = login("mx");
        View page = app.open(R.id.modelX_counters, CounterSettingsFragment.class).getView();
        RecyclerView rows = page.findViewById(R.id.recycler_view);
        // The MX counter list has four rows, and row 3 shows the iDetect Activations count.
        assertTrue(runUntil(() -> rows.getChildCount() == 4 && "58".equals(AppDriver.text(rows.getChildAt(3), R.id.text_count)), 10));
        assertEquals("iDetect Activations", AppDriver.text(rows.getChildAt(3), R.id.text_title));
        assertEquals("12", AppDriver.text(page, R.id.text_log_interval));
        // The click toggles logging off. After the save, the screen is left and opened again so
        // that its values are read anew from the unit.
        page.findViewById(R.id.switch_counter_logging_enable).performClick();
        app.toolbar(R.id.save);
        toast("Successfully saved settings.");
        app.open(R.id.modelX_diagnostics, MxDiagnosticsFragment.class);
        View reopened = app.open(R.id.modelX_counters, CounterSettingsFragment.class).getView();
        // With logging disabled, the unit reports an interval of 0 and the switch comes back
        // unchecked.
        assertTrue(runUntil(() -> "0".equals(AppDriver.text(reopened, R.id.text_log_interval)), 10));
        assertFalse(((SwitchCompat) reopened.findViewById(R.id.switch_counter_logging_enable)).isChecked());
    }

    @Test
    public void job20MxCountersKeepRefreshingWhileAnotherRequestWaits() throws Exception {
        StandInDevice unit = login("mx");
        CounterSettingsFragment screen = app.open(R.id.modelX_counters, CounterSettingsFragment.class);
        RecyclerView rows = screen.getView().findViewById(R.id.recycler_view);
        assertTrue(runUntil(() -> rows.getChildCount() == 4 && "58".equals(AppDriver.text(rows.getChildAt(3), R.id.text_count)), 10));
        // The unanswered request keeps the queue busy for 3 s, over the 1 s poll.
        DeviceManager link = link(screen);
        // As on the two-wire screen, an unanswered write followed by a ping keeps the queue busy
        // past the poll interval.
        link.enqueueBundle(new TransmissionBundle().addTransmission(unanswered(link)).addTransmission(link.requestPing()));
        status().counts(unit, unit.node(62))[3]++;
        // The limit of 20 covers the 3000 ms timeout before row 3 can show the raised count.
        assertTrue(runUntil(() -> "59".equals(AppDriver.text(rows.getChildAt(3), R.id.text_count)), 20));
    }

    @Test
    public void job20MxCountersNeedFirmwareThatCountsThem() throws Exception {
        // The before hook runs ahead of login and sets node 62's minor firmware number to 0, below
        // what the counters need.
        app.before = unit -> unit.node(62).minor = 0;
        login("mx");
        RecyclerView rows = app.open(R.id.modelX_counters, CounterSettingsFragment.class).getView().findViewById(R.id.recycler_view);
        toast("Firmware version v1.0.1 or greater is required to enable data counters.");
        // With firmware that cannot count, the list holds a single row whose title is the
        // update_required string.
        assertTrue(runUntil(() -> rows.getChildCount() == 1, 5));
        assertEquals(app.activity.getString(R.string.update_required), AppDriver.text(rows.getChildAt(0), R.id.text_title));
    }

    @Test
    public void job13And21CabinetSummaryMaintenanceModeReportAndReset() throws Exception {
        StandInDevice unit = login("cabinet");
        View page = app.open(R.id.nav_ccu_info, CcuInfoFragment.class).getView();
        // The cabinet summary shows the unit's SSID, the serial of node 63 and its version.
        assertTrue(AppDriver.shows(page, R.id.text_summary_ssid, "iCCU3_cabinet"));
        assertEquals(serial(unit.node(63).serial), AppDriver.text(page, R.id.text_summary_serial_number));
        assertEquals("v2.07", AppDriver.text(page, R.id.text_summary_version));
        SwitchCompat maintenance = page.findViewById(R.id.switch_maintenance_mode);
        assertFalse(maintenance.isChecked());
        maintenance.performClick();
        // The switch is disabled while its request is in flight, so being enabled again marks the
        // end of the write.
        assertTrue(runUntil(maintenance::isEnabled, 10));
        Fragment again = app.open(R.id.nav_ccu_info, CcuInfoFragment.class);
        // Opening the screen again reads the mode back from the unit, so a checked switch shows
        // the unit really entered maintenance mode.
        assertTrue(runUntil(() -> ((SwitchCompat) again.getView().findViewById(R.id.switch_maintenance_mode)).isChecked(), 10));
        // Coming back to the app leaves the unit in maintenance mode.
        app.controller.pause().resume();
        // After the activity pauses and resumes, the unit's maintenance value never returns to 0
        // within 3, so resuming does not end maintenance mode.
        assertFalse(runUntil(() -> unit.group(SettingsCommands.class).maintenance(unit, unit.node(63)) == 0, 3));

        String report = report(again.getView());
        assertTrue(report, report.contains("Unit Type: iCCU-S\r\nUnit Serial Number: " + serial(unit.node(63).serial)
                + "\r\nPCB Serial Number: " + serial(unit.node(63).pcb) + "\r\nWiFi SSID: iCCU3_cabinet\r\n"));
        // The cabinet report includes its bike-detect settings block, nested with two-space
        // indents.
        assertTrue(report, report.contains("Bike Detect Settings:\r\n  Vehicle call duration:\r\n    SDLC BIU: 0.5 s\r\n"));
        AppDriver.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);

        again.getView().findViewById(R.id.button_reset_ccu).performClick();
        // Reset, like reboot, ends on the device list.
        assertTrue(runUntil(() -> app.screen() instanceof DeviceListFragment, 15));
    }

    /** Waits for the counters screen's list to show the Button Pushes count; returns the list. */
    private static RecyclerView counters(Fragment screen, String pushes) throws Exception {
        RecyclerView rows = screen.getView().findViewById(R.id.recycler_view);
        // The list is looked up once and polled until row 2 shows the expected count.
        assertTrue(runUntil(() -> pushes.equals(count(rows)), 10));
        return rows;
    }

    /** The Button Pushes count the list shows, or null while it shows none. */
    private static String count(RecyclerView rows) {
        // Row 2 has been laid out only when more than two children exist; below that the method
        // returns null, which equals no expected string.
        return rows.getChildCount() <= 2 ? null : AppDriver.text(rows.getChildAt(2), R.id.text_count);
    }

    /** The count the adapter holds at that position, bound to a row of its own (the list may be gone). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String bound(RecyclerView.Adapter adapter, RecyclerView parent, int position) {
        // A fresh view holder is created and bound straight from the adapter, so the value can be
        // read even when the list itself no longer lays out rows.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return AppDriver.text(holder.itemView, R.id.text_count);
    }

    /** The app's link to the unit, from the service the screen was handed. */
    private static DeviceManager link(Fragment screen) {
        // The screen's arguments carry the service binder under BUNDLED_SERVICE, and its service
        // owns the DeviceManager that queues requests to the unit.
        return ((BluetoothLeService.LocalBinder) screen.getArguments().getBinder("BUNDLED_SERVICE")).getService().getDeviceManager();
    }

    /** A stream write outside any stream, which the unit takes without a reply: it waits for its 3 s timeout. */
    private static Transmission2 unanswered(DeviceManager link) {
        // A stream write for PEDESTRIAN_62 with an empty payload and no open stream gets no reply,
        // so the request remains outstanding.
        Transmission2 write = new Transmission2(link.buildStreamWrite(CallCode.PEDESTRIAN_62, (byte) 0, new byte[0], 20), link);
        // The 3000 ms timeout decides how long the queue stays busy; the callers' wait limits are
        // chosen to outlast it.
        write.setTimeout(3000);
        return write;
    }

    /** Logs in to the unit and waits for its landing screen, the status list or the MX diagnostics. */
    private StandInDevice login(String name) throws Exception {
        app.login(name);
        // Only the MX profile lands on MxDiagnosticsFragment; every other profile lands on the
        // status list.
        Class<?> landing = name.equals("mx") ? MxDiagnosticsFragment.class : PbsStatusFragment.class;
        // The screen must also be resumed, because clicks and list updates made before then may
        // not take effect.
        assertTrue(runUntil(() -> landing.isInstance(app.screen()) && app.screen().isResumed(), 20));
        return app.unit;
    }

    private StatusCommands status() {
        // StatusCommands is the unit's group of status commands, where the tests read flash counts
        // and counters and set refusals.
        return app.unit.group(StatusCommands.class);
    }

    private static String serial(byte[] bytes) {
        // SerialNumber reads from offset 0 of the stored bytes, so the expected text is formatted
        // exactly as the app formats it.
        return new SerialNumber(bytes, 0).getValue();
    }

    private static int icon(View row, int id) {
        ImageView image = row.findViewById(id);
        // Returns 0 when no drawable is set; otherwise it returns the resource id the drawable
        // came from, which is compared with R.drawable ids.
        return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** Presses View Info and returns the report its dialog shows. */
    private static String report(View page) throws Exception {
        page.findViewById(R.id.button_view_info).performClick();
        // Waits until the alert's message starts with the report's fixed heading. String.valueOf
        // turns a missing message into "null", so startsWith cannot throw while the dialog is
        // absent.
        assertTrue(runUntil(() -> String.valueOf(AppDriver.alertMessage()).startsWith("Contoso App"), 15));
        return AppDriver.alertMessage();
    }

    /** Taps Rename, types the name into the input dialog and presses OK. */
    private void rename(View page, String name) throws Exception {
        page.findViewById(R.id.button_rename).performClick();
        // type() fills in the input dialog and returns its OK button, which is clicked here.
        type(name).performClick();
    }

    /** Asserts the new name on the page, in the drawer's header and on the unit. */
    private void assertRenamed(View page, StandInDevice unit, String name) throws Exception {
        assertTrue(AppDriver.shows(page, R.id.text_name, name));
        // The drawer's header shows the name too, so a rename must update it along with the page.
        assertTrue(AppDriver.shows(app.drawer.getHeaderView(0), R.id.textView_navHeader_devName, name));
        assertEquals(name, unit.node(62).name);
    }

    /** Types into the input dialog; returns its OK button. */
    private View type(String text) throws Exception {
        // The input dialog is found by its class and cast to the framework AlertDialog; its text
        // field has the id text_filename.
        android.app.AlertDialog dialog = (android.app.AlertDialog) app.dialog(SingleTextInputDialog.class);
        ((TextView) dialog.findViewById(R.id.text_filename)).setText(text);
        // The OK button is returned rather than clicked, so callers can first check whether it is
        // enabled.
        return dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Presses Read and waits for the given number of entries and the end of the transfer. */
    private static RecyclerView read(Fragment screen, int count) throws Exception {
        RecyclerView entries = screen.getView().findViewById(R.id.recycler_health_log);
        View read = screen.getView().findViewById(R.id.button_read);
        // The condition is never true, so this simply runs pending work for the full limit before
        // Read is pressed.
        runUntil(() -> false, 1);
        read.performClick();
        // The wait needs the expected number of entries, an enabled Read button and at least two
        // rows laid out, so row 1 can be read afterwards.
        assertTrue(runUntil(() -> entries.getAdapter().getItemCount() == count && read.isEnabled() && entries.getChildCount() > 1, 10));
        return entries;
    }

    /** Asserts the log's second entry: its description and the start of its number and time. */
    private static void assertSecondEntry(RecyclerView entries, String description, String numberAndTime) throws Exception {
        assertEquals(description, AppDriver.text(row(entries, 1), R.id.text_description));
        assertTrue(AppDriver.text(row(entries, 1), R.id.text_dateTime).startsWith(numberAndTime));
    }

    /** The row of the list at that position, scrolled into view. */
    private static View row(RecyclerView list, int position) throws Exception {
        // The list lays out only rows in view, so the row is scrolled into view and its holder is
        // waited for.
        list.scrollToPosition(position);
        assertTrue(runUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 5));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks the overflow item and confirms with Yes. */
    private void clearConfirmed(int item) throws Exception {
        app.toolbar(item);
        // The confirmation must be a framework AlertDialog that is showing before Yes is pressed;
        // otherwise the press could hit an older dialog.
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 5));
        AppDriver.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** The intent the app hands to the chooser. */
    private Intent chosen() throws Exception {
        // The peek does not consume the started activity; getNextStartedActivity then takes it, so
        // a later call sees the next one.
        assertTrue(runUntil(() -> shadowOf(app.activity).peekNextStartedActivity() != null, 10));
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The app's actual intent travels inside the chooser as EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
