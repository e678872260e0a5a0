/*
 * Drives the app through its firmware jobs under Robolectric and checks what the user sees. Each
 * test logs in, or starts offline, through the AppDriver rule, then waits with runUntil for
 * screens, dialogs, toasts and drawer marks. The helpers build on one another: firmwareScreen
 * waits on notice, which filters notices; tapFile uses row, which polls listed. Two pieces of
 * process-wide state are shared between tests: the FirmwareUpdater2 singleton, reset before each
 * test, and the web.files system property, cleared after each. Most flows must wait for the
 * catalog's notice before opening a firmware screen, and must wait for the reboot toast and device
 * list before logging in again.
 */
package com.weldelio.eng.fieldserviceforinavigator.activities;

import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.acknowledge;
import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.alertMessage;
import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.press;
import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubs.host.StartApp.runUntil;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelio.eng.polarafieldservice.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import app.dialog.CheckForUpdatesDialog;
import app.dialog.FileSelectDialog;
import app.firmware.FirmwareUpdater2;
import app.scan.DeviceListFragment;
import app.ui.FileManagerFragment;
import app.ui.FirmwareUpdateFragment;
import app.ui.FirmwareUpdateFragment2;
import stubs.device.FileCommands;
import stubs.device.FirmwareCommands;

/**
 * Jobs 63-68 (inventory jobs.md, section E) from the app's start, with the unit's stand-in and the
 * firmware server's stand-in (stubs/resources/stubs/web/techsupport: iNS 3.13, iNX 1.8, iCCU 2.8,
 * iNav 3.9) running.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareJobsTest {
    /**
     * The toast text that marks a successful upload. The install tests wait for it, and the
     * refused-file test asserts it never appeared.
     */
    private static final String REBOOTING = "Firmware upload succeeded. Rebooting device...";
    @Rule
    public AppDriver app = new AppDriver();

    /** The catalog's updater is a singleton: each test starts it afresh, as a new app process does. */
    @Before
    public void freshProcess() throws Exception {
        // The static field is reached by reflection because the class offers no reset. Passing
        // null as the receiver works because the field is static. Without this, a catalog loaded
        // by an earlier test would still be in place, and the notice and update checks would not
        // run again.
        Field instance = FirmwareUpdater2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void serverBack() {
        // Only web.files is cleared here, so a test that points it at a broken catalog does not
        // affect later tests.
        System.clearProperty("web.files");
    }

    // Job 63: firmware status and release notes.

    @Test
    public void job63ButtonShowsNewFirmwareItsNotesAndTheFullHistory() throws Exception {
        app.login("twowire");
        View screen = firmwareScreen(R.id.nav_firmware_update, FirmwareUpdateFragment.class);
        // The installed unit's firmware and its catalog entry are checked together, since
        // assertFirmware only matches the start of the release notes.
        assertFirmware(screen, "v3.12.0", "New firmware\nv3.13 available", "iNS Firmware v3.13 (2024-03-04)\nFaster audio start");
        assertTrue(screen.findViewById(R.id.button_applyFirmware).isShown());
        // The two-wire controller behind it runs 2.5, older than the critical 2.6.
        assertEquals("v2.05", text(screen, R.id.text_ccuInstalledVersion));
        // The second device's alert is read from its own view ids, separately from the main alert.
        assertEquals("Critical firmware update\nv2.08 available", text(screen, R.id.text_ccuAlert));

        screen.findViewById(R.id.button_seeAllFirmwareHistory).performClick();
        // The loop waits until the history dialog's message includes an older release. Checking
        // for the latest release alone would not prove that the full history loaded.
        assertTrue(runUntil(() -> alertMessage() != null && alertMessage().contains("iNS Firmware v3.10 (2023-05-02)"), 5));
        String history = alertMessage();
        assertTrue(history.contains("iNS Firmware v3.11 (2023-09-18)\n-- CRITICAL UPDATE --\nFixes a push-button lockup"));
        // The neutral button copies the history. The clipboard is then compared with the whole
        // message read at 90.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        android.content.ClipboardManager clipboard = app.activity.getSystemService(android.content.ClipboardManager.class);
        assertTrue(runUntil(clipboard::hasPrimaryClip, 5));
        assertEquals(history, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * The mx unit uses the second firmware fragment and its own drawer item.
     */
    @Test
    public void job63MxUnitUpToDateIsShownSoAndNotFlagged() throws Exception {
        app.login("mx");
        View mx = firmwareScreen(R.id.modelX_firmware_update, FirmwareUpdateFragment2.class);
        assertEquals("v1.8.0", text(mx, R.id.text_installedVersion));
        assertEquals("Firmware is\nup to date", text(mx, R.id.text_alert));
        assertFalse(mx.findViewById(R.id.button_applyFirmware).isShown());
        MenuItem item = app.drawer.getMenu().findItem(R.id.modelX_firmware_update);
        // A plain title means login did not mark the item. titleColor relies on that mark being a
        // Spanned title.
        assertFalse(item.getTitle() instanceof Spanned);
        assertNull(item.getActionView());
    }

    /**
     * The cabinet unit reports the cabinet firmware in the main slots. Because of that, the second
     * device layout stays hidden.
     */
    @Test
    public void job63CabinetUnitShowsTheCabinetFirmware() throws Exception {
        app.login("cabinet");
        View screen = firmwareScreen(R.id.nav_firmware_update, FirmwareUpdateFragment.class);
        assertFirmware(screen, "v2.07", "New firmware\nv2.08 available", "iCCU Firmware v2.08");
        assertFalse(screen.findViewById(R.id.layout_device2).isShown());
    }

    @Test
    public void job63OfflineShowsTheDownloadedVersions() throws Exception {
        // start, unlike login, leaves the app unconnected, so the screens below use offline menu
        // items. They show the downloaded catalog with "--" as the installed version.
        app.start("twowire");
        notice();
        app.drawer(R.id.menuItem_offline_in2);
        View in2 = app.open(R.id.nav_firmware_update, FirmwareUpdateFragment.class).getView();
        assertFirmware(in2, "--", "New firmware\nv3.13 available", "iNS Firmware v3.13 (2024-03-04)");
        assertEquals("New firmware\nv2.08 available", text(in2, R.id.text_ccuAlert));
        // The test returns to the connect screen before choosing the other offline model, so each
        // offline entry is opened from the same place.
        app.drawer(R.id.nav_connect);
        app.drawer(R.id.menuItem_offline_modelX);
        View mx = app.open(R.id.modelX_firmware_update, FirmwareUpdateFragment2.class).getView();
        assertEquals("New firmware\nv1.08 available", text(mx, R.id.text_alert));
        assertTrue(text(mx, R.id.text_releaseNotes).startsWith("iNX Firmware v1.08 (2024-02-12)"));
    }

    @Test
    public void job63WithoutTheCatalogShowsOnlyTheInstalledVersion() throws Exception {
        // A new temporary folder is made for this test's broken catalog.
        String folder = badCatalog().getPath();
        // The before hook runs with the unit before login, so the property is already set when the
        // app first fetches the catalog.
        app.before = unit -> System.setProperty("web.files", folder);
        app.login("twowire");
        // This calls openWhenShown directly rather than firmwareScreen, so it does not wait for a
        // catalog notice as firmwareScreen would.
        View screen = app.openWhenShown(R.id.nav_firmware_update, FirmwareUpdateFragment.class).getView();
        assertEquals("v3.12.0", text(screen, R.id.text_installedVersion));
        assertFalse(screen.findViewById(R.id.layout_notice).isShown());
        assertFalse(screen.findViewById(R.id.button_applyFirmware).isShown());
        assertFalse(screen.findViewById(R.id.button_seeAllFirmwareHistory).isShown());
    }

    // Job 64: install the latest firmware on the connected unit.

    @Test
    public void job64BundleGoesOverTheFileStreamAndTheUnitThenRunsIt() throws Exception {
        app.login("twowire");
        firmwareScreen(R.id.nav_firmware_update, FirmwareUpdateFragment.class).findViewById(R.id.button_applyFirmware).performClick();
        acknowledge("This will update the firmware to v3.13.0. Do you want to continue?");
        // The runUntil limit here is larger than elsewhere because the whole bundle upload must
        // finish before the toast.
        assertTrue(runUntil(() -> ShadowToast.showedToast(REBOOTING), 30));
        // The test checks that exactly six file commands reached node 62 during the upload.
        assertEquals(6, app.unit.group(FileCommands.class).received(app.unit.node(62)).size());

        // After the toast the app falls back to the device list. logIn reconnects, and the header
        // then shows the new version.
        assertTrue(runUntil(() -> app.screen() instanceof DeviceListFragment, 10));
        app.logIn();
        assertTrue(AppDriver.shows(app.drawer.getHeaderView(0), R.id.textView_navHeader_fwVer, "3.13"));
        View screen = firmwareScreen(R.id.nav_firmware_update, FirmwareUpdateFragment.class);
        assertEquals("Firmware is\nup to date", text(screen, R.id.text_alert));
    }

    @Test
    public void job64MxBundleIsCheckedTwiceThenTheUnitRestarts() throws Exception {
        // Lowering the unit's minor version before login makes the catalog's v1.08 newer, so an
        // update is offered.
        app.before = unit -> unit.node(62).minor = 7;
        app.login("mx");
        View screen = firmwareScreen(R.id.modelX_firmware_update, FirmwareUpdateFragment2.class);
        assertEquals("New firmware\nv1.08 available", text(screen, R.id.text_alert));
        screen.findViewById(R.id.button_applyFirmware).performClick();
        // The confirmation names a full version for this path. For the legacy path at 182 it names
        // the image file instead.
        acknowledge("This will update the firmware to v1.8.0. Do you want to continue?");
        logInAfterReboot();
        screen = firmwareScreen(R.id.modelX_firmware_update, FirmwareUpdateFragment2.class);
        assertEquals("v1.8.0", text(screen, R.id.text_installedVersion));
        assertEquals("Firmware is\nup to date", text(screen, R.id.text_alert));
    }

    @Test
    public void job64OlderModelTakesItsImageOverTheRawChannel() throws Exception {
        app.login("legacy");
        View screen = firmwareScreen(R.id.nav_firmware_update, FirmwareUpdateFragment.class);
        assertEquals("New firmware\nv3.09 available", text(screen, R.id.text_alert));
        screen.findViewById(R.id.button_applyFirmware).performClick();
        acknowledge("This will update the firmware using iNav_3_9.  Do you want to continue?");
        logInAfterReboot();
        // The bytes the unit now holds for node 62 are checked against the phone's own copy of the
        // image, read by local.
        assertArrayEquals(local("iNav_3_9.in3"), app.unit.group(FileCommands.class).file(app.unit.node(62), 4));
        screen = firmwareScreen(R.id.nav_firmware_update, FirmwareUpdateFragment.class);
        assertEquals("v3.09", text(screen, R.id.text_installedVersion));
        assertEquals("Firmware is\nup to date", text(screen, R.id.text_alert));
    }

    @Test
    public void job64FileTheUnitRefusesStopsTheUpdate() throws Exception {
        // Limiting the file group's capacity makes the unit refuse the file when it is opened. The
        // alert then carries the NoSpace status.
        app.before = unit -> unit.group(FileCommands.class).capacity = 16;
        app.login("twowire");
        firmwareScreen(R.id.nav_firmware_update, FirmwareUpdateFragment.class).findViewById(R.id.button_applyFirmware).performClick();
        acknowledge("This will update the firmware to v3.13.0. Do you want to continue?");
        assertTrue(runUntil(() -> "Error while uploading file: Error while opening file: Status.NoSpace".equals(alertMessage()), 20));
        // The header still shows the old version, and no reboot toast appeared, so a refused file
        // leaves the unit untouched.
        assertEquals("3.12", text(app.drawer.getHeaderView(0), R.id.textView_navHeader_fwVer));
        assertFalse(ShadowToast.showedToast(REBOOTING));
    }

    // Job 65: install firmware from a chosen file.

    @Test
    public void job65FileManagerUpdatesTheMxUnitThenTheSameFileIsUnnecessary() throws Exception {
        // The same minor-version change as at 164 makes the chosen file a real update.
        app.before = unit -> unit.node(62).minor = 7;
        app.login("mx");
        notice();
        RecyclerView files = fileManager(R.id.modelX_file_manager);
        tapFile(files, "iNX_1_8.pfw");
        // This picks the update option from the menu that a tapped file opens.
        AppDriver.listItem(app.activity.getString(R.string.dialogoption_update_pbs));
        acknowledge("This will update the firmware to v1.8.0. Do you want to continue?");
        logInAfterReboot();
        View screen = firmwareScreen(R.id.modelX_firmware_update, FirmwareUpdateFragment2.class);
        // After the update, choosing the same file again through the chooser dialog must be
        // declined as unnecessary.
        screen.findViewById(R.id.button_manuallySelectFirmwareFile).performClick();
        Dialog chooser = app.dialog(FileSelectDialog.class);
        tapFile(chooser.findViewById(R.id.recycler_files), "iNX_1_8.pfw");
        press(chooser, DialogInterface.BUTTON_POSITIVE);
        assertTrue(runUntil(() -> "The selected version matches the version on the device and does not need to be performed.".equals(alertMessage()), 10));
    }

    @Test
    public void job65FileManagerUpdatesTheCabinetUnit() throws Exception {
        app.login("cabinet");
        notice();
        tapFile(fileManager(R.id.nav_file_manager), "iCCU_2_8.ic3");
        AppDriver.listItem(app.activity.getString(R.string.dialogoption_update_ccu));
        acknowledge("This will update the firmware using iCCU_2_8.  Do you want to continue?");
        logInAfterReboot();
        // Here the file is checked on node 63 rather than 62, the node this flow writes the
        // cabinet image to.
        assertArrayEquals(local("iCCU_2_8.ic3"), app.unit.group(FileCommands.class).file(app.unit.node(63), 4));
        View screen = firmwareScreen(R.id.nav_firmware_update, FirmwareUpdateFragment.class);
        assertEquals("v2.08", text(screen, R.id.text_installedVersion));
        assertEquals("Firmware is\nup to date", text(screen, R.id.text_alert));
    }

    // Job 66: the firmware warnings after login.

    @Test
    public void job66NewFirmwareTurnsTheDrawerItemOrange() throws Exception {
        app.login("twowire");
        // titleColor waits for the drawer item to be marked and then returns the colour of its
        // first span.
        assertEquals(app.activity.getColor(R.color.warning_orange), titleColor(R.id.nav_firmware_update));
    }

    @Test
    public void job66CriticalUpdateTurnsTheItemRedAndWarns() throws Exception {
        // Setting this minor version before login makes the app report a critical update. The
        // drawer item then turns red instead of orange.
        app.before = unit -> unit.node(62).minor = 10;
        app.login("twowire");
        assertTrue(runUntil(() -> app.activity.getString(R.string.critical_update_available).equals(alertMessage()), 10));
        assertEquals(app.activity.getColor(R.color.warning_red), titleColor(R.id.nav_firmware_update));
    }

    @Test
    public void job66BadFirmwareWarnsAndOpensTheFirmwareScreen() throws Exception {
        // The unit's app image gets a binStatus before start. With that value, login must open the
        // firmware screen by itself.
        app.before = unit -> unit.group(FirmwareCommands.class).images(unit, unit.node(62)).app.binStatus = 1;
        app.login("twowire");
        // shown is used here, not openWhenShown, because the app opens the screen by itself.
        View screen = app.shown(FirmwareUpdateFragment.class).getView();
        assertTrue(runUntil(() -> app.activity.getString(R.string.update_incomplete).equals(alertMessage()), 10));
        assertEquals("Firmware Update\nneeded", text(screen, R.id.text_alert));
        assertEquals("Load Firmware v3.13", text(screen, R.id.button_applyFirmware));
        assertEquals(app.activity.getColor(R.color.warning_red), titleColor(R.id.nav_firmware_update));
    }

    // Job 67: check the firmware server for updates.

    @Test
    public void job67CheckListsTheServersFirmwareAndRefreshesTheFiles() throws Exception {
        app.start("twowire");
        notice();
        // The iNav firmware and its notes went missing from the phone.
        assertTrue(new File(app.activity.getFilesDir(), "iNav_3_9.in3").delete());
        assertTrue(new File(app.activity.getFilesDir(), "iNav_history.json").delete());
        RecyclerView files = fileManager(R.id.nav_offline_file_manager);
        // The file list is confirmed as loaded before the check runs, so the later wait measures
        // the refresh alone.
        assertTrue(runUntil(() -> listed(files, "iNS_3_13.pfw"), 10));

        // This toolbar item opens the update check dialog, which reports each model's file,
        // version and date.
        app.toolbar(R.id.menuItem_1);
        View updates = app.dialog(CheckForUpdatesDialog.class).getWindow().getDecorView();
        assertEquals("New firmware downloaded.", text(updates, R.id.text_message));
        assertEquals("iNav_3_9.in3", text(updates, R.id.text_inav_filename));
        assertEquals("v3.09", text(updates, R.id.text_inav_version));
        assertEquals("Released: 2023-11-06", text(updates, R.id.text_inav_date));
        assertEquals("iNS_3_13.pfw | v3.13 | Released: 2024-03-04", text(updates, R.id.text_ins_filename) + " | "
                + text(updates, R.id.text_ins_version) + " | " + text(updates, R.id.text_ins_date));
        // Closing the dialog refreshes the file list. The deleted image reappearing shows that the
        // check downloaded it again.
        press(app.showing(CheckForUpdatesDialog.class), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(runUntil(() -> listed(files, "iNav_3_9.in3"), 10));
    }

    @Test
    public void job67ServerThatFailsIsReportedInTheDialog() throws Exception {
        app.start("twowire");
        notice();
        RecyclerView files = fileManager(R.id.nav_offline_file_manager);
        // The property is set after start, so the first catalog load succeeds, and only the check
        // made from the dialog reads the broken file.
        System.setProperty("web.files", badCatalog().getPath());
        app.toolbar(R.id.menuItem_1);
        View updates = app.dialog(CheckForUpdatesDialog.class).getWindow().getDecorView();
        assertEquals("Data error occurred while downloading files from the internet. Close and reopen the app to try again.", text(updates, R.id.text_message));
        // What was downloaded before is still listed.
        assertEquals("iNS_3_13.pfw", text(updates, R.id.text_ins_filename));
        press(app.showing(CheckForUpdatesDialog.class), DialogInterface.BUTTON_NEGATIVE);
        // This waits for the first dialog to close, so app.dialog at 302 finds the new one and not
        // the closing one.
        assertTrue(runUntil(() -> app.showing(CheckForUpdatesDialog.class) == null, 5));

        // The server property is pointed at an address the test expects to fail to connect. The
        // dialog must then show the connection message, and the list must keep its files.
        System.setProperty("firmware.server", "http://127.0.0.1:9");
        app.toolbar(R.id.menuItem_1);
        updates = app.dialog(CheckForUpdatesDialog.class).getWindow().getDecorView();
        assertEquals("Unable to connect to the internet or unable to download new firmware.", text(updates, R.id.text_message));
        assertTrue(runUntil(() -> listed(files, "iNS_3_13.pfw"), 10));
    }

    // Job 68: the new-firmware notice on resume.

    @Test
    public void job68NoticeComesBackAfterShowLaterAndNotOnceSeen() throws Exception {
        app.start("twowire");
        Dialog notice = notice();
        String notes = ((TextView) notice.findViewById(android.R.id.message)).getText().toString();
        // Each release is passed as the assertion message, so a failure names the missing entry.
        for (String latest : new String[]{"iNS Firmware v3.13", "iNX Firmware v1.08", "iCCU Firmware v2.08", "iNav Firmware v3.09"}) {
            assertTrue(latest, notes.contains(latest));
        }
        // The negative button means show later. The pause and resume that follow must bring the
        // notice back, which makes two notices counted in total.
        press(notice, DialogInterface.BUTTON_NEGATIVE);
        runUntil(() -> !notice.isShowing(), 5);
        app.controller.pause().resume();
        assertTrue(runUntil(() -> notices().size() == 2, 10));
        Dialog again = notice();
        // The positive button marks the notice as seen. After the next resume no third notice may
        // appear.
        press(again, DialogInterface.BUTTON_POSITIVE);
        runUntil(() -> !again.isShowing(), 5);
        app.controller.pause().resume();
        // The condition is never true, so this simply waits the full limit to give any unwanted
        // notice time to show.
        runUntil(() -> false, 2);
        assertEquals(2, notices().size());
    }

    // Job 72: the file manager lists each firmware image with the version it carries.

    @Test
    public void job72ImagesListTheirVersionAndOneWithoutMarkerOrTooShortIsInvalid() throws Exception {
        app.start("twowire");
        notice();
        // Two small images are written beside the shipped ones. Both must be listed as Invalid
        // File, while the shipped image shows its version.
        java.nio.file.Files.write(new File(app.activity.getFilesDir(), "iCCU_2_9.ic3").toPath(), new byte[]{0x55, 0, 2, 0, 9, 0});
        java.nio.file.Files.write(new File(app.activity.getFilesDir(), "iCCU_3_0.ic3").toPath(), new byte[]{(byte) 0xAA, 0, 3, 0});
        RecyclerView files = fileManager(R.id.nav_offline_file_manager);
        assertTrue(text(row(files, "iCCU_2_8.ic3"), R.id.text_subtitle).startsWith("iCCU  |  v2.08  |"));
        assertTrue(text(row(files, "iCCU_2_9.ic3"), R.id.text_subtitle).startsWith("iCCU  |  Invalid File  |"));
        assertTrue(text(row(files, "iCCU_3_0.ic3"), R.id.text_subtitle).startsWith("iCCU  |  Invalid File  |"));
    }

    /** A folder whose firmware_v1.crc the web stand-in serves instead: it does not match the catalog. */
    private static File badCatalog() throws Exception {
        // Each call makes a new temporary folder. The catalog file goes under techsupport, and
        // mkdir is asserted to succeed so that the write cannot fail silently.
        File folder = java.nio.file.Files.createTempDirectory("web").toFile();
        assertTrue(new File(folder, "techsupport").mkdir());
        java.nio.file.Files.writeString(new File(folder, "techsupport/firmware_v1.crc").toPath(), "0x0BADC0DE\n");
        return folder;
    }

    /**
     * This reads the phone's copy of a firmware file from the app's files directory, to compare
     * with what the unit received.
     */
    private byte[] local(String name) throws Exception {
        return java.nio.file.Files.readAllBytes(new File(app.activity.getFilesDir(), name).toPath());
    }

    /** Opens the file manager from the drawer and returns its list. */
    private RecyclerView fileManager(int item) throws Exception {
        // openWhenShown waits for the fragment before its view is searched for the file list.
        return app.openWhenShown(item, FileManagerFragment.class).getView().findViewById(R.id.recycler_files);
    }

    /** Whether the list shows the file, scrolling it on by half a screen (back to the top at the end) when not. */
    private static boolean listed(RecyclerView list, String name) {
        // Only the rows bound at this moment are searched, since a RecyclerView keeps children for
        // the visible items only.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.text_title);
            if (title != null && name.contentEquals(title.getText())) {
                return true;
            }
        }
        // Each miss scrolls half a screen down, or back to the top at the end. Polling through
        // runUntil therefore cycles through the whole list, and a file is found on a later call,
        // not the one that scrolled.
        if (list.canScrollVertically(1)) {
            list.scrollBy(0, list.getHeight() / 2);
        } else {
            list.scrollToPosition(0);
        }
        return false;
    }

    /**
     * Clicking the row opens the file's menu.
     */
    private static void tapFile(RecyclerView list, String name) throws Exception {
        row(list, name).performClick();
    }

    /** Waits until the list shows the file and returns its row. */
    private static View row(RecyclerView list, String name) throws Exception {
        // The wait also names the file in the failure message. A true result leaves the matching
        // row bound, so the search below finds it; if it does not, null is returned.
        assertTrue(name, runUntil(() -> listed(list, name), 10));
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.text_title);
            if (title != null && name.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Waits for the unit's restart notice and the device list, then logs in again. */
    private void logInAfterReboot() throws Exception {
        // The 30 limit allows for the upload. The device list follows once the unit drops the
        // connection.
        assertTrue(runUntil(() -> ShadowToast.showedToast(REBOOTING), 30));
        assertTrue(runUntil(() -> app.screen() instanceof DeviceListFragment, 10));
        app.logIn();
    }

    /** Asserts the screen's installed version, its alert and the start of its release notes. */
    private static void assertFirmware(View screen, String installed, String alert, String notes) {
        // The notes are matched only at the start because the screen may append more text after
        // the latest entry.
        assertEquals(installed, text(screen, R.id.text_installedVersion));
        assertEquals(alert, text(screen, R.id.text_alert));
        assertTrue(text(screen, R.id.text_releaseNotes).startsWith(notes));
    }

    /** Opens the drawer's item once the catalog is in (its notice shown) and returns the screen's view. */
    private View firmwareScreen(int item, Class<? extends Fragment> type) throws Exception {
        // Waiting for the notice first makes sure the catalog is loaded before the screen reads
        // it.
        notice();
        return app.openWhenShown(item, type).getView();
    }

    /** The "New Firmware Released" notice shown last, once one shows. */
    private Dialog notice() throws Exception {
        // This fails if no notice shows within the limit. Otherwise the most recent notice is
        // returned.
        assertTrue(runUntil(() -> !notices().isEmpty(), 10));
        return notices().get(notices().size() - 1);
    }

    private static List<Dialog> notices() {
        // Shown dialogs are filtered to those whose message mentions the latest release. The list
        // counts every notice shown so far, not only open ones, which the size checks in job 68
        // rely on.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(android.R.id.message) != null
                && ((TextView) d.findViewById(android.R.id.message)).getText().toString().contains("Firmware v3.13")).collect(Collectors.toList());
    }

    /** The colour of the drawer item's title, once login has marked it. */
    private int titleColor(int item) throws Exception {
        // The item counts as marked once its title becomes a Spanned. The first
        // ForegroundColorSpan is then read, which throws if the title carries no such span.
        assertTrue(runUntil(() -> app.drawer.getMenu().findItem(item).getTitle() instanceof Spanned, 10));
        CharSequence title = app.drawer.getMenu().findItem(item).getTitle();
        return ((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }
}
