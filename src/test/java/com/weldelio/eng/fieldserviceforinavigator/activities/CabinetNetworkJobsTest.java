/*
 * Drives a cabinet unit's network and I/O screens end to end under Robolectric, the way a user
 * would: each test logs in to a named stub unit, opens a drawer item, taps rows and dialogs, and
 * checks both what the screen shows and what the stub unit recorded. The AppDriver rule owns the
 * activity, the stub unit and the dialog and toast helpers. The private helpers at the bottom wrap
 * the recurring tap, wait and dialog steps. Most waits go through runUntil with its result
 * asserted, so a screen that never reaches the expected state fails the test rather than hanging.
 * State written through the app is checked again by reopening the screen, which makes the fragment
 * read it back from the unit.
 */
package com.weldelio.eng.fieldserviceforinavigator.activities;

import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.acknowledge;
import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.checked;
import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.ok;
import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.shows;
import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.text;
import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.StartApp.runUntil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelio.eng.polarafieldservice.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.ble.DeviceCommand;
import app.dialog.DoubleInputDialogFragment;
import app.dialog.GpinStatusDialog;
import app.dialog.OptionSelectDialog;
import app.dialog.SingleTextInputDialog;
import app.dialog.SliderDialog;
import app.dialog.VehiclePhaseDialog;
import app.scan.DeviceListFragment;
import app.ui.BikeDetectFragment;
import app.ui.FlashSettingsFragment;
import app.ui.GpinSettingsFragment;
import app.ui.NetworkSettingsFragment;
import app.ui.PedIsolatorFragment;
import app.ui.PlcNetworkInfoFragment;
import app.ui.PlcNetworkTestFragment;
import stubs.device.CabinetNetworkCommands;
import stubs.device.StatusCommands;

/**
 * Jobs 52-62 (inventory jobs.md, section D) on the cabinet unit over Wi-Fi, driven through the
 * activity as a user does: "cabinet" is variant S with older firmware, "cabinetc" variant C with
 * newer firmware (SNMP, powerline network test, ped-call logging; no GPIN or flash settings).
 */
@RunWith(RobolectricTestRunner.class)
public class CabinetNetworkJobsTest {
    /**
     * JUnit builds a new test instance for every test method, so each test gets its own driver and
     * its own stub unit, and no edits carry over between tests.
     */
    @Rule
    public AppDriver app = new AppDriver();

    // Job 52: Ethernet and SNMP settings.

    @Test
    public void job52EditedSettingsAreSavedReadBackAndTheRestartIsOffered() throws Exception {
        // Variant C opens with SNMP enabled. The expected summaries are the stub unit's preset
        // values, so a change to the stub's data means changing these strings.
        View screen = open("cabinetc", R.id.nav_network_settings, NetworkSettingsFragment.class);
        // shows is used for the first field only, to wait until the read from the unit has filled
        // the screen; the later fields are read straight away because they arrive in the same
        // load.
        assertTrue(shows(screen, R.id.text_summary_ethernetIp, "192.168.40.12"));
        assertEquals("255.255.252.0", text(screen, R.id.text_summary_ethernetSubnet));
        assertEquals("Cedar Ave & 5th", text(screen, R.id.text_summary_snmpLocation));
        assertEquals("10.2.0.5", text(screen, R.id.text_summary_snmpIp1));
        // One toolbar item serves as both actions: it is titled Refresh while nothing is edited
        // and switches to Save once a field changes.
        assertEquals("Refresh", app.toolbarItem(R.id.save).getTitle().toString());

        // Each type call taps a row, enters the value in the text dialog and confirms, leaving the
        // edit pending on screen until it is saved.
        type(screen, R.id.layout_ethernetIp, "192.168.40.20");
        type(screen, R.id.layout_snmpIp2, "10.2.0.6");
        assertEquals("Save", app.toolbarItem(R.id.save).getTitle().toString());
        app.toolbar(R.id.save);
        // snackbar returns null until the view is both found and shown, so this waits for the
        // restart prompt to actually appear.
        assertTrue(runUntil(() -> snackbar(com.google.android.material.R.id.snackbar_text) != null, 10));
        assertEquals(app.activity.getString(R.string.ethernet_restart), ((TextView) snackbar(com.google.android.material.R.id.snackbar_text)).getText().toString());

        // Refresh reads back what the unit now holds.
        app.toolbar(R.id.save);
        // Once the title is back to Refresh, the read-back has finished and no edits are pending,
        // so the summaries below reflect what the stub unit stored.
        assertTrue(runUntil(() -> "Refresh".equals(app.toolbarItem(R.id.save).getTitle().toString()), 10));
        assertTrue(shows(screen, R.id.text_summary_ethernetIp, "192.168.40.20"));
        assertEquals("10.2.0.6", text(screen, R.id.text_summary_snmpIp2));

        // Restarting takes the unit off the link.
        snackbar(com.google.android.material.R.id.snackbar_action).performClick();
        // The snackbar action restarts the unit, and the app drops back to the device list because
        // the link is gone.
        assertTrue(runUntil(() -> app.screen() instanceof DeviceListFragment, 10));
    }

    @Test
    public void job52RefusedAddressAndMistypedOneOnOlderFirmwareWithoutSnmp() throws Exception {
        // Variant S reports older firmware, so the SNMP rows are disabled and show a firmware
        // requirement note.
        View screen = open("cabinet", R.id.nav_network_settings, NetworkSettingsFragment.class);
        assertTrue(shows(screen, R.id.text_summary_ethernetIp, "10.1.20.31"));
        assertTrue(text(screen, R.id.text_snmpVersionRequired).startsWith("Requires iCCU v3.86"));
        assertFalse(screen.findViewById(R.id.layout_snmpName).isEnabled());

        // The gateway dialog checks the address as it is typed. The last octet here, 256, is out
        // of the 0 to 255 range, so the confirm button stays disabled and the dialog is cancelled
        // without changing anything.
        screen.findViewById(R.id.layout_ethernetGateway).performClick();
        AlertDialog dialog = (AlertDialog) app.dialog(SingleTextInputDialog.class);
        ((EditText) dialog.findViewById(R.id.text_filename)).setText("10.1.20.256");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.cancel();

        // Port 0 gets past the dialog, but the stub unit rejects it. The failure toast carries the
        // unit's response, and the title stays Save because the edit is still unsaved.
        type(screen, R.id.layout_ethernetPort, "0");
        app.toolbar(R.id.save);
        toast("Unable to set Ethernet settings. [System Response: InvalidValue]");
        assertEquals("Save", app.toolbarItem(R.id.save).getTitle().toString());
    }

    // Job 53: SNMP test trap.

    @Test
    public void job53TestTrapIsSentToTheTrapAddress() throws Exception {
        View screen = open("cabinetc", R.id.nav_network_settings, NetworkSettingsFragment.class);
        assertTrue(shows(screen, R.id.text_summary_snmpIp1, "10.2.0.5"));
        screen.findViewById(R.id.button_sendTestTrap).performClick();
        toast("SNMP test trap has been sent.");
        // trapsSent lists the address each trap went to, so exactly one entry means one trap was
        // sent to the first trap address.
        assertEquals(List.of("10.2.0.5"), network().trapsSent);
    }

    @Test
    public void job53TrapWaitsForSavedChangesAndIsRefusedWithoutATrapAddress() throws Exception {
        View screen = open("cabinetc", R.id.nav_network_settings, NetworkSettingsFragment.class);
        assertTrue(shows(screen, R.id.text_summary_snmpIp1, "10.2.0.5"));
        // The trap address is edited but not saved, so the first tap is refused on the app side
        // with a save prompt and never reaches the unit.
        type(screen, R.id.layout_snmpIp1, "0.0.0.0");
        screen.findViewById(R.id.button_sendTestTrap).performClick();
        toast("Save SNMP changes prior to testing.");
        app.toolbar(R.id.save);
        toast("SNMP settings successfully saved.");
        screen.findViewById(R.id.button_sendTestTrap).performClick();
        toast("Unable to send test trap. [System Response: OperationFailed]");
        assertTrue(network().trapsSent.isEmpty());
    }

    // Job 54: the powerline network.

    @Test
    public void job54ListsEachButtonsLinkAndOfferNoTestOnOlderFirmware() throws Exception {
        // On older firmware the list has one row, and the toolbar item that opens the test on
        // newer firmware is hidden.
        View screen = open("cabinet", R.id.nav_plc_network, PlcNetworkInfoFragment.class);
        RecyclerView rows = screen.findViewById(R.id.recycler_view);
        // The list fills asynchronously, so the test waits for the row before it reads the row's
        // fields.
        assertTrue(runUntil(() -> rows.getChildCount() == 1, 10));
        View row = rows.getChildAt(0);
        assertEquals("Pine Rd", text(row, R.id.text_nickname).trim());
        assertEquals("7", text(row, R.id.text_shortAddress));
        assertEquals("187", text(row, R.id.text_lqi));
        assertEquals("QPSK", text(row, R.id.text_modulationType));
        assertEquals("4177", text(row, R.id.text_tonemap));
        assertEquals("35", text(row, R.id.text_tmrValidTime));
        assertFalse(app.toolbarItem(R.id.save).isVisible());
    }

    // Job 55: powerline network test.

    @Test
    public void job55TestRunsAreListedExportedAndTestModeEndsOnLeaving() throws Exception {
        // The run button starts disabled and is only enabled once the enable switch has put the
        // unit in test mode.
        View screen = openTest();
        assertFalse(screen.findViewById(R.id.button_run_plc_test).isEnabled());
        screen.findViewById(R.id.switch_enable).performClick();
        assertTrue(runUntil(() -> screen.findViewById(R.id.button_run_plc_test).isEnabled(), 10));
        // testMode is the stub unit's own flag, so this confirms that a command reached the unit
        // and not just the switch state.
        assertTrue(network().testMode);

        RecyclerView rows = screen.findViewById(R.id.recycler_view);
        screen.findViewById(R.id.button_run_plc_test).performClick();
        // Each run adds one row to the results list.
        assertTrue(runUntil(() -> rows.getChildCount() == 1, 10));
        ((Spinner) screen.findViewById(R.id.spinner_pbs)).setSelection(1);
        tapWhenEnabled(screen, R.id.button_run_plc_test);
        assertTrue(runUntil(() -> rows.getChildCount() == 2, 10));
        assertEquals("Cedar Ave", text(rows.getChildAt(0), R.id.text_nickname).trim());
        assertEquals("100", text(rows.getChildAt(0), R.id.text_txData));
        assertEquals("Birch St", text(rows.getChildAt(1), R.id.text_nickname).trim());
        // The screen formats the baud rate with a grouping separator, while the CSV below carries
        // the raw number 115200.
        assertEquals("115,200", text(rows.getChildAt(1), R.id.text_txBaud));

        // Export starts a chooser activity, and the share intent travels inside it as
        // EXTRA_INTENT, so it is unwrapped here.
        app.toolbar(R.id.menuItem_1);
        Intent share = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The file name is the share subject, and the stream URI must end with that same name,
        // tying the attachment to the subject.
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).matches("iCCU_.+_PLCTestData_.+\\.csv"));
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString().endsWith(share.getStringExtra(Intent.EXTRA_SUBJECT)));
        // The exported file is read from the activity's external cache directory under the subject
        // name to check the exact CSV contents.
        String csv = Files.readString(new File(app.activity.getExternalCacheDir(), share.getStringExtra(Intent.EXTRA_SUBJECT)).toPath());
        assertTrue(csv, csv.startsWith("iCCU:,'"));
        // CSV rows end in CRLF, and each run's row includes its rate twice, 38400 for one run and
        // 115200 for the other.
        assertTrue(csv, csv.contains(",8,100,100,2,2,0,0,0,0,0,0,38400,38400\r\n"));
        assertTrue(csv, csv.contains(",9,100,100,2,2,0,0,0,0,0,0,115200,115200\r\n"));

        // Leaving while the unit is still in test mode asks for confirmation. Acknowledging it
        // turns test mode off, which the stub flag confirms, and returns to the network list.
        app.activity.onBackPressed();
        acknowledge("iCCU is still in test mode. Do you want to disable test mode now?");
        assertTrue(runUntil(() -> app.screen() instanceof PlcNetworkInfoFragment, 10));
        assertFalse(network().testMode);
    }

    @Test
    public void job55NothingToExportAndAUnitThatLeftTestMode() throws Exception {
        View screen = openTest();
        // Exporting before any run has produced rows gives a toast and starts no share.
        app.toolbar(R.id.menuItem_1);
        toast("No data to export.");
        screen.findViewById(R.id.switch_enable).performClick();
        assertTrue(runUntil(() -> screen.findViewById(R.id.button_run_plc_test).isEnabled(), 10));
        // The stub's flag is cleared directly, standing for a unit that left test mode by itself,
        // so the next run fails with a communication error toast.
        network().testMode = false;
        screen.findViewById(R.id.button_run_plc_test).performClick();
        toast("Communication error occurred with iCCU.");
    }

    // Job 56: general-purpose inputs; job 60: flash address. Both hide on variant C.

    @Test
    public void job56And60HideOnTheOtherCabinetVariant() throws Exception {
        // Only a login is needed here, because the check is on drawer item visibility and no
        // screen is opened.
        login("cabinetc");
        assertFalse(app.drawer.getMenu().findItem(R.id.nav_gpio).isVisible());
        assertFalse(app.drawer.getMenu().findItem(R.id.nav_flash_settings).isVisible());
    }

    @Test
    public void job56InputsAreReadEditedAndSavedToTheUnitAndItsButtons() throws Exception {
        View screen = open("cabinet", R.id.nav_gpio, GpinSettingsFragment.class);
        assertTrue(shows(screen, R.id.text_gpin1_function_subtitle, "Preemption and volume override"));
        assertEquals("Channels A and B", text(screen, R.id.text_gpin1_channels_subtitle));
        assertEquals("10%", text(screen, R.id.text_gpin1_min_subtitle));
        assertEquals("60%", text(screen, R.id.text_gpin1_max_subtitle));
        assertEquals("Preemption", text(screen, R.id.text_gpin2_function_subtitle));
        assertEquals("Disabled", text(screen, R.id.text_gpin3_function_subtitle));

        // Option index 2 of the function list is the entry that reads Volume override.
        pick(screen, R.id.layout_gpin3_function_text, 2);
        assertEquals("Volume override", text(screen, R.id.text_gpin3_function_subtitle));
        app.toolbar(R.id.save);
        toast("All units updated successfully.");
        // The save writes to the unit and to its buttons. The stub's preemption record stored
        // under key 7 must hold 2 at index 10 after the save.
        assertEquals(2, network().preemption.get(7)[10]);

        View again = app.reopen(R.id.nav_gpio, GpinSettingsFragment.class);
        assertTrue(shows(again, R.id.text_gpin3_function_subtitle, "Volume override"));
    }

    @Test
    public void job56MinimumVolumeAboveTheMaximumRaisesTheMaximum() throws Exception {
        View screen = open("cabinet", R.id.nav_gpio, GpinSettingsFragment.class);
        assertTrue(shows(screen, R.id.text_gpin1_max_subtitle, "60%"));
        // The test expects option index 14 to read 70%. Because that is above the current 60%
        // maximum, the maximum is raised to match, so the minimum never exceeds the maximum.
        pick(screen, R.id.layout_gpin1_min_text, 14);
        assertEquals("70%", text(screen, R.id.text_gpin1_min_subtitle));
        assertEquals("70%", text(screen, R.id.text_gpin1_max_subtitle));
    }

    // Job 57: live GPIN status.

    @Test
    public void job57StatusShowsTheInputsLive() throws Exception {
        View screen = open("cabinet", R.id.nav_gpio, GpinSettingsFragment.class);
        assertTrue(shows(screen, R.id.text_gpin1_function_subtitle, "Preemption and volume override"));
        screen.findViewById(R.id.button_gpinStatus).performClick();
        AlertDialog status = (AlertDialog) app.dialog(GpinStatusDialog.class);
        // The status dialog's rows sit under its android.R.id.content view.
        assertTrue(shows(status.findViewById(android.R.id.content), R.id.text_gpin2_status, "Active"));
        assertEquals("Inactive", text(status.findViewById(android.R.id.content), R.id.text_gpin1_status));
        // Only the stub input changes, with no tap, so the later wait on Active shows the dialog
        // refreshing from the unit while it stays open.
        network().inputs[0] = true;
        assertTrue(shows(status.findViewById(android.R.id.content), R.id.text_gpin1_status, "Active"));
        ok(status);
    }

    // Jobs 58 and 59: vehicle phases, bicycle detection and test calls.

    @Test
    public void job58PhasesDurationAndBikeDetectionAreEditedSavedAndReadBack() throws Exception {
        View screen = open("cabinet", R.id.nav_vehicle_phase_data, BikeDetectFragment.class);
        // Phase 4 is the first assigned phase checked, used as the signal that the phase data has
        // loaded.
        assertTrue(shows(screen, R.id.text_summary_p04, "SDLC BIU #1 | Ch #4"));
        assertEquals("BikeDetect dongle detected", text(screen, R.id.text_dongleDetected));
        assertFalse(checked(screen, R.id.switch_enable));
        assertEquals("0.5 s", text(screen, R.id.text_summary_sdlcCallDuration));
        assertEquals("Disabled", text(screen, R.id.text_summary_p03));

        // Tapping the enable row toggles detection on, and the duration dialog is then confirmed
        // with 2.5 seconds.
        screen.findViewById(R.id.layout_enable).performClick();
        ok(typeDuration(screen, "2.5"));
        screen.findViewById(R.id.layout_p03).performClick();
        AlertDialog phase = (AlertDialog) app.dialog(VehiclePhaseDialog.class);
        // Choosing SDLC enables the channel choices, and channel 1 is expected to stay unavailable
        // in this dialog.
        phase.findViewById(R.id.radio_sdlc).performClick();
        assertFalse(phase.findViewById(R.id.radio_channel_01).isEnabled());
        phase.findViewById(R.id.radio_channel_05).performClick();
        ok(phase);
        assertEquals("SDLC BIU #1 | Ch #5", text(screen, R.id.text_summary_p03));

        // A single save covers the detection switch, the call duration and the phase assignments,
        // which the reopen then reads back together.
        app.toolbar(R.id.save);
        toast("Successfully set Vehicle Call duration settings.");
        // The reload after saving reads phase 3 back as assigned, so its test call is offered.
        assertTrue(runUntil(() -> screen.findViewById(R.id.button_test_p03).isEnabled(), 10));
        View again = app.reopen(R.id.nav_vehicle_phase_data, BikeDetectFragment.class);
        assertTrue(shows(again, R.id.text_summary_p03, "SDLC BIU #1 | Ch #5"));
        assertTrue(checked(again, R.id.switch_enable));
        assertEquals("2.5 s", text(again, R.id.text_summary_sdlcCallDuration));
    }

    @Test
    public void job58DisableAllIsSavedAndAShortDurationIsNotTaken() throws Exception {
        View screen = open("cabinet", R.id.nav_vehicle_phase_data, BikeDetectFragment.class);
        assertTrue(shows(screen, R.id.text_summary_p01, "SDLC BIU #1 | Ch #1"));
        // 0.2 seconds is below what the duration dialog accepts, so its confirm button is
        // disabled, and cancelling keeps the old duration.
        AlertDialog duration = typeDuration(screen, "0.2");
        assertFalse(duration.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        duration.cancel();

        screen.findViewById(R.id.button_vehiclePhaseData_presets).performClick();
        // The presets button opens a popup menu. Its first item sets every phase to Disabled, as
        // p01 and, after the reload, p04 show.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menuItem_1, 0);
        assertEquals("Disabled", text(screen, R.id.text_summary_p01));
        app.toolbar(R.id.save);
        toast("Successfully set Vehicle Call duration settings.");
        // Two conditions together mark the end of the post-save reload: the test button for the
        // now unassigned phase 4 is disabled, and the presets button is enabled again.
        assertTrue(runUntil(() -> !screen.findViewById(R.id.button_test_p04).isEnabled() && screen.findViewById(R.id.button_vehiclePhaseData_presets).isEnabled(), 10));
        assertEquals("Disabled", text(screen, R.id.text_summary_p04));
    }

    @Test
    public void job58WithoutTheDongleBikeDetectionCannotBeSwitched() throws Exception {
        View screen = open("cabinetc", R.id.nav_vehicle_phase_data, BikeDetectFragment.class);
        assertTrue(shows(screen, R.id.text_dongleDetected, "BikeDetect dongle not detected"));
        // Without the dongle, both the detection switch and the call duration row are disabled.
        assertFalse(screen.findViewById(R.id.switch_enable).isEnabled());
        assertFalse(screen.findViewById(R.id.layout_sdlcCallDuration).isEnabled());
    }

    @Test
    public void job59TestCallsArePlacedOnAssignedPhases() throws Exception {
        View screen = open("cabinet", R.id.nav_vehicle_phase_data, BikeDetectFragment.class);
        // Test buttons become enabled only for phases that have an assignment once the data loads.
        // Phase 3 is Disabled on this unit, so its button stays off.
        assertTrue(runUntil(() -> screen.findViewById(R.id.button_test_p01).isEnabled(), 10));
        // The test call area is hidden until its toggle is tapped.
        screen.findViewById(R.id.button_testVehicleCalls_toggleVisibility).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_testVehicleCalls).getVisibility());
        assertFalse(screen.findViewById(R.id.button_test_p03).isEnabled());
        screen.findViewById(R.id.button_test_p02).performClick();
        toast("Successfully placed call on vehicle phase 2");
        // phaseCalls records each phase number the unit accepted a call for.
        assertEquals(List.of(2), network().phaseCalls);

        // A call the unit refuses is told as failed.
        app.unit.group(StatusCommands.class).refuse(app.unit, app.unit.node(63), DeviceCommand.PreAuthCommands, (byte) 31);
        // After the stub is set to refuse that command, the tap shows a failure toast naming the
        // unit's response, and phaseCalls still holds only the first call.
        screen.findViewById(R.id.button_test_p02).performClick();
        toast("Failed to place call on vehicle phase 2 (SessionBusy).");
        assertEquals(List.of(2), network().phaseCalls);
    }

    // Job 60: the cabinet flash SDLC address.

    @Test
    public void job60FlashAddressIsReadSavedAndReadBack() throws Exception {
        View screen = open("cabinet", R.id.nav_flash_settings, FlashSettingsFragment.class);
        // The radio selection is filled in asynchronously from the unit, so the test waits for the
        // stored address before changing it.
        assertTrue(runUntil(() -> checked(screen, R.id.radio_sdlc_22), 10));
        screen.findViewById(R.id.radio_sdlc_24).performClick();
        app.toolbar(R.id.save);
        toast("Successfully saved settings.");
        View again = app.reopen(R.id.nav_flash_settings, FlashSettingsFragment.class);
        assertTrue(runUntil(() -> checked(again, R.id.radio_sdlc_24), 10));
    }

    // Jobs 61 and 62: ped isolator.

    @Test
    public void job61ChannelsAreLockedAndCalledAndOlderFirmwareHasNoEventLogging() throws Exception {
        View screen = open("cabinet", R.id.nav_ped_isolator, PedIsolatorFragment.class);
        assertTrue(shows(screen, R.id.text_channel_a_phase, "Phase 2"));
        assertEquals(View.GONE, screen.findViewById(R.id.layout_pedCallLogging).getVisibility());
        // Both controls stay disabled until the channel states load. Channels A to D map to
        // indexes 0 to 3 in the stub's arrays.
        tapWhenEnabled(screen, R.id.switch_lock_call_c);
        tapWhenEnabled(screen, R.id.button_momentary_call_b);
        // momentaryCalls counts calls for each channel, so index 1 is channel B. The locked array
        // shows only channel C locked.
        assertTrue(runUntil(() -> network().momentaryCalls[1] == 1, 10));
        assertArrayEquals(new boolean[]{false, false, true, false}, network().locked);

        View again = app.reopen(R.id.nav_ped_isolator, PedIsolatorFragment.class);
        // Reopening reads the lock state back from the unit.
        assertTrue(runUntil(() -> checked(again, R.id.switch_lock_call_c), 10));
    }

    @Test
    public void job62PedCallLoggingIsSwitchedOnWithAnIntervalAndOff() throws Exception {
        View screen = open("cabinetc", R.id.nav_ped_isolator, PedIsolatorFragment.class);
        assertTrue(shows(screen, R.id.text_eventLogging_summary, "Event logging is disabled."));
        // The test waits until the controls are enabled, meaning the screen has finished loading,
        // before it switches logging on.
        assertTrue(runUntil(() -> screen.findViewById(R.id.switch_lock_call_a).isEnabled(), 10));
        screen.findViewById(R.id.switch_eventLogging).performClick();
        AlertDialog slider = (AlertDialog) app.dialog(SliderDialog.class);
        ((SeekBar) slider.findViewById(R.id.seekbar)).setProgress(11);
        ok(slider);
        assertTrue(shows(screen, R.id.text_eventLogging_summary, "Events are logged every 12 hours."));

        View again = app.reopen(R.id.nav_ped_isolator, PedIsolatorFragment.class);
        assertTrue(shows(again, R.id.text_eventLogging_summary, "Events are logged every 12 hours."));
        // Switching logging off takes effect straight away with no dialog, and the summary returns
        // to disabled.
        again.findViewById(R.id.switch_eventLogging).performClick();
        assertEquals("Event logging is disabled.", text(again, R.id.text_eventLogging_summary));
    }

    /** Logs in to the unit, waits for the drawer its family gets and opens the drawer item's screen. */
    private View open(String unit, int item, Class<? extends Fragment> screen) throws Exception {
        // The drawer gets its items only after the login completes, so login waits for them before
        // the item is opened.
        login(unit);
        return app.open(item, screen).getView();
    }

    private void login(String unit) throws Exception {
        app.login(unit);
        // The configuration item appearing marks the drawer as built for the unit's family. This
        // wait allows a larger bound than the others.
        assertTrue(runUntil(() -> app.drawer.getMenu().findItem(R.id.nav_iccu_configuration).isVisible(), 20));
    }

    /** The powerline network test screen, reached from the network list's toolbar. */
    private View openTest() throws Exception {
        View list = open("cabinetc", R.id.nav_plc_network, PlcNetworkInfoFragment.class);
        // The test item is tapped only after both rows have loaded and the item is enabled,
        // because it stays disabled until then.
        assertTrue(runUntil(() -> ((RecyclerView) list.findViewById(R.id.recycler_view)).getChildCount() == 2 && app.toolbarItem(R.id.save).isEnabled(), 10));
        assertEquals("Test", app.toolbarItem(R.id.save).getTitle().toString());
        app.toolbar(R.id.save);
        // The test screen replaces the list, so it is fetched as the fragment now shown and not
        // from a drawer item.
        return app.shown(PlcNetworkTestFragment.class).getView();
    }

    private CabinetNetworkCommands network() {
        // The stub's command group holds the network state that tests read and change directly,
        // such as traps, test mode, inputs, calls and locks.
        return app.unit.group(CabinetNetworkCommands.class);
    }

    /** Taps the row and types the value into the text dialog it opens. */
    private void type(View screen, int row, String value) throws Exception {
        screen.findViewById(row).performClick();
        // The dialog is confirmed with the value, so the edit shows on screen and still has to be
        // saved.
        AppDriver.type(app.dialog(SingleTextInputDialog.class), value);
    }

    /** Taps the row and picks the option at the index in the list it opens. */
    private void pick(View screen, int row, int option) throws Exception {
        screen.findViewById(row).performClick();
        // The index counts from zero in the list of options the dialog offers.
        AppDriver.choose(app.dialog(OptionSelectDialog.class), option);
    }

    /** Waits for the view to be enabled and taps it. */
    private static void tapWhenEnabled(View screen, int id) throws Exception {
        // The view is looked up again before the tap, because the screen may have rebuilt it while
        // the test waited.
        assertTrue(runUntil(() -> screen.findViewById(id).isEnabled(), 10));
        screen.findViewById(id).performClick();
    }

    /** Opens the call duration's dialog and types the seconds into it. */
    private AlertDialog typeDuration(View screen, String seconds) throws Exception {
        // The dialog is left open so the caller can either confirm it or check that its confirm
        // button is disabled.
        screen.findViewById(R.id.layout_sdlcCallDuration).performClick();
        AlertDialog duration = (AlertDialog) app.dialog(DoubleInputDialogFragment.class);
        ((EditText) duration.findViewById(R.id.text_filename)).setText(seconds);
        return duration;
    }

    private View snackbar(int id) {
        View view = app.activity.getWindow().getDecorView().findViewById(id);
        // Returning null for a snackbar that is found but not shown means a dismissed or hidden
        // snackbar counts as absent in the polls above.
        return view != null && view.isShown() ? view : null;
    }
}
