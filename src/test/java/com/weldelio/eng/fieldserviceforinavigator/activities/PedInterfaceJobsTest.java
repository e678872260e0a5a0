/*
 * Robolectric tests that log in to the "cabinet" unit profile and work the ped interface screens.
 * They tap radio buttons and rows, pick options in dialogs and save from the toolbar. Each then
 * checks both what the screens show and the state kept in the unit's CabinetCommands group
 * (outputs, calls, sdlcOnline). pedInterface is the common entry point: it returns the screen only
 * after it has read the saved type, the four-channel default, and the save item is enabled. save
 * waits for the save item to be enabled before pressing it, and the tests treat an enabled save
 * item as the sign that a read or write has finished. tap clicks a view and then makes one
 * runUntil call before the next step.
 */
package com.weldelio.eng.fieldserviceforinavigator.activities;

import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.checked;
import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.host.StartApp.runUntil;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.weldelio.eng.polarafieldservice.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.dialog.IntervalStatusDialog;
import app.dialog.OptionSelectDialog;
import app.ui.CabinetPedInterfaceFragment;
import app.ui.PbsStatusFragment;
import app.ui.PedCallAssignmentFragment;
import app.ui.PhaseSetupFragment;
import app.ui.SdlcChannelAssignmentFragment;
import stubs.device.CabinetCommands;

/**
 * Jobs 46-48, 50 and 51 (inventory jobs.md, section D) on the cabinet unit over Wi-Fi, driven
 * through the activity as a user drives them. Job 49's way in, "View SDLC data", is hidden in
 * every branch of CabinetPedInterfaceFragment.
 */
@RunWith(RobolectricTestRunner.class)
public class PedInterfaceJobsTest {
    /**
     * JUnit 4 builds a new instance of this class, and so a new AppDriver, for each test.
     */
    @Rule
    public AppDriver app = new AppDriver();

    @Test
    public void job46ChosenTypeIsSavedAndReadsBack() throws Exception {
        // The screen starts on the four-channel default, as pedInterface checks.
        View screen = pedInterface();
        tap(screen, R.id.radio_sdlc);
        // The SDLC sub-option is only tapped after its parent radio has been chosen.
        tap(screen, R.id.radio_sdlc_13);
        save();
        // Save becoming enabled again marks the end of the write; the selection must still be SDLC
        // 13 after the screen reads it back.
        assertTrue(runUntil(() -> app.toolbarItem(R.id.save).isEnabled() && checked(screen, R.id.radio_sdlc_13), 10));

        // Reopening builds a new fragment that reads from the unit, so this checks that the type
        // was stored, not just left selected on screen.
        View again = app.reopen(R.id.nav_cabinet_ped_interface, CabinetPedInterfaceFragment.class);
        assertTrue(runUntil(() -> checked(again, R.id.radio_sdlc) && checked(again, R.id.radio_sdlc_13), 10));
    }

    @Test
    public void job46TypeTheUnitRefusesShowsWhyAndKeepsTheSavedOne() throws Exception {
        View screen = pedInterface();
        tap(screen, R.id.radio_biu);
        save();

        // The toast reports each part's status; the second part's InvalidMode is what makes the
        // save fail.
        toast("Unable to save Cabinet Ped Interface setting (A: Success | B: InvalidMode).");
        // After the refusal, the screen shows the stored four-channel default again rather than
        // the refused choice.
        assertTrue(runUntil(() -> checked(screen, R.id.radio_4channel) && checked(screen, R.id.radio_4chan_default), 10));
    }

    @Test
    public void job47RenamedAndRephasedUnitReadsBackInTheNetworkList() throws Exception {
        app.login("cabinet");
        assertTrue(runUntil(() -> app.screen() instanceof PbsStatusFragment, 20));
        RecyclerView rows = app.open(R.id.nav_phase_setup, PhaseSetupFragment.class).getView().findViewById(R.id.recycler_view);
        // The test waits for exactly one row and for the save item titled "Refresh", which the
        // test treats as the list having loaded with no edits.
        assertTrue(runUntil(() -> rows.getChildCount() == 1 && "Refresh".equals(app.toolbarItem(R.id.save).getTitle().toString()), 10));
        // trim() is applied because the name field's text may carry padding.
        assertEquals("Pine Rd", name(rows).getText().toString().trim());
        assertEquals("1", phase(rows).getSelectedItem());

        // "$" makes the name invalid.
        name(rows).setText("Pine$");
        save();
        assertTrue(runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Name is invalid."), 10));
        // Node 7 keeps its old name, which shows the name is checked before anything is written.
        assertEquals("Pine Rd", app.unit.node(7).name);

        name(rows).setText("Pine Rd West");
        // Index 4 reads back as "4", as the wait below expects.
        phase(rows).setSelection(4);
        save();
        // Both new values must read back from the unit, and the title returning to "Refresh" shows
        // no edits are pending.
        assertTrue(runUntil(() -> "Pine Rd West".equals(name(rows).getText().toString().trim()) && "4".equals(phase(rows).getSelectedItem())
                && "Refresh".equals(app.toolbarItem(R.id.save).getTitle().toString()), 15));
    }

    @Test
    public void job48LoadSwitchStatusShowsEachSwitchPhaseAndState() throws Exception {
        View screen = pedInterface();
        tap(screen, R.id.button_view_interval_status);
        View status = app.dialog(IntervalStatusDialog.class).getWindow().getDecorView();

        // Row 4 of the status dialog shows switch 8; row 1 is checked for its phase, state and
        // letter columns.
        assertTrue(AppDriver.shows(status, R.id.text_right_col_4, "8"));
        assertEquals("2", AppDriver.text(status, R.id.text_right_col_1));
        assertEquals("Walk", AppDriver.text(status, R.id.text_center_col_1));
        assertEquals("A", AppDriver.text(status, R.id.text_left_col_1));
    }

    @Test
    public void job48SdlcStatusNeedsASavedSelectionAndAlarmsWhenTheBusDrops() throws Exception {
        View screen = pedInterface();
        tap(screen, R.id.radio_sdlc);
        tap(screen, R.id.button_view_interval_status);
        // The refusal comes at once as a toast, with no dialog, because the SDLC selection has
        // only been tapped and not yet saved.
        assertEquals("You must save your changes to the Cabinet Ped Interface selection before viewing status.", ShadowToast.getTextOfLatestToast());

        save();
        assertTrue(runUntil(() -> app.toolbarItem(R.id.save).isEnabled(), 10));
        tap(screen, R.id.button_view_interval_status);
        View status = app.dialog(IntervalStatusDialog.class).getWindow().getDecorView();
        // Once the saved selection is SDLC, the status dialog shows the bus-good layout.
        assertTrue(runUntil(() -> status.findViewById(R.id.layout_sdlcGood).getVisibility() == View.VISIBLE, 10));

        // Turning off sdlcOnline in the unit's CabinetCommands makes the bus drop while the dialog
        // is still open.
        app.unit.group(CabinetCommands.class).sdlcOnline = false;
        // The dialog changes to the alarm layout without being reopened, so it keeps reading
        // status while it is shown.
        assertTrue(runUntil(() -> status.findViewById(R.id.layout_sdlcBad).getVisibility() == View.VISIBLE, 10));
        assertEquals(View.GONE, status.findViewById(R.id.layout_sdlcGood).getVisibility());
    }

    @Test
    public void job50And51MapsSaveInTurnAndTheInterfaceThenShowsAdvancedUntilDefaultsAreSaved() throws Exception {
        View screen = pedInterface();
        // Advanced four-channel mode enables the button that opens the channel map.
        tap(screen, R.id.radio_4chan_adv);
        tap(screen, R.id.button_4channel_adv);
        View map = app.shown(SdlcChannelAssignmentFragment.class).getView();
        assertEquals("Load Switch Assignment", app.activity.getTitle().toString());
        assertTrue(AppDriver.shows(map, R.id.text_summary_channel_16, "Phase 2"));
        // In four-channel mode, channel 1's row is hidden and channel 16 is shown with Phase 2.
        assertEquals(View.GONE, map.findViewById(R.id.layout_channel_1).getVisibility());
        tap(map, R.id.layout_channel_16);
        pick("Phase 1");
        assertEquals("Phase 1", AppDriver.text(map, R.id.text_summary_channel_16));
        // Saving the channel map moves on to the ped call assignment screen rather than going
        // back.
        save();

        View calls = app.shown(PedCallAssignmentFragment.class).getView();
        assertTrue(AppDriver.shows(calls, R.id.text_summary_input_a, "Phase 2"));
        tap(calls, R.id.layout_input_a);
        pick("Phase 1");
        tap(calls, R.id.button_input_c);
        // Pressing input C's button sends a call to the unit; the unit's calls list must become
        // exactly [2].
        assertTrue(runUntil(() -> app.unit.group(CabinetCommands.class).calls.equals(List.of(2)), 10));
        // Saving the second map returns to the ped interface.
        save();

        // Back on the ped interface, the stored maps differ from the four-channel defaults.
        View back = app.shown(CabinetPedInterfaceFragment.class).getView();
        // The ped interface selects advanced because the stored maps no longer match the
        // four-channel defaults.
        assertTrue(runUntil(() -> checked(back, R.id.radio_4chan_adv), 10));
        CabinetCommands cabinet = app.unit.group(CabinetCommands.class);
        // The first stored output is 1 after the channel edits.
        assertEquals(1, cabinet.outputs(app.unit)[0]);
        tap(back, R.id.radio_4chan_default);
        save();
        assertTrue(runUntil(() -> app.toolbarItem(R.id.save).isEnabled(), 10));
        View again = app.reopen(R.id.nav_cabinet_ped_interface, CabinetPedInterfaceFragment.class);
        assertTrue(runUntil(() -> checked(again, R.id.radio_4chan_default), 10));
        // Saving the default writes the sixteen-byte default map: four entries followed by twelve
        // zeros.
        assertArrayEquals(new byte[]{2, 4, 6, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, cabinet.outputs(app.unit));
    }

    @Test
    public void job50MoreThanFourSdlcChannelsAreRefusedBeforeAnythingIsWritten() throws Exception {
        // SDLC advanced mode opens the same map screen with its SDLC layout.
        View screen = pedInterface();
        tap(screen, R.id.radio_sdlc);
        tap(screen, R.id.radio_sdlc_adv);
        tap(screen, R.id.button_sdlc_adv);
        View map = app.shown(SdlcChannelAssignmentFragment.class).getView();
        // Channel 9 starts on Phase 2. Setting channel 1 as well brings the count to the five
        // named in the refusal.
        assertTrue(AppDriver.shows(map, R.id.text_summary_channel_9, "Phase 2"));
        tap(map, R.id.layout_channel_1);
        pick("Phase 1");
        save();

        AppDriver.acknowledge("Only four assignments are allowed, however you have 5 assignments selected.");
        // The first output is still 0, and the map screen stays open, so nothing was written.
        assertEquals(0, app.unit.group(CabinetCommands.class).outputs(app.unit)[0]);
        assertTrue(app.screen() instanceof SdlcChannelAssignmentFragment);
    }

    /** Logs in to the cabinet unit and opens the ped interface once it has read the saved type. */
    private View pedInterface() throws Exception {
        // Every test that starts here begins logged in, on the ped interface, with the
        // four-channel default read in.
        app.login("cabinet");
        assertTrue(runUntil(() -> app.screen() instanceof PbsStatusFragment, 20));
        View screen = app.open(R.id.nav_cabinet_ped_interface, CabinetPedInterfaceFragment.class).getView();
        // Both conditions must hold: the radio shows the stored type and save is enabled, meaning
        // the read has finished.
        assertTrue(runUntil(() -> checked(screen, R.id.radio_4chan_default) && app.toolbarItem(R.id.save).isEnabled(), 10));
        assertTrue(checked(screen, R.id.radio_4channel));
        return screen;
    }

    private void save() throws Exception {
        // The null check lets the wait also cover the time before the toolbar menu has been built.
        assertTrue(runUntil(() -> app.toolbarItem(R.id.save) != null && app.toolbarItem(R.id.save).isEnabled(), 10));
        app.toolbar(R.id.save);
    }

    /** Chooses an option of the option dialog showing and presses OK. */
    private void pick(String option) throws Exception {
        // Only RadioButton children whose text matches exactly are clicked. If none match, OK is
        // still pressed with whatever was selected before.
        Dialog dialog = app.dialog(OptionSelectDialog.class);
        RadioGroup options = dialog.findViewById(R.id.radio_group);
        for (int i = 0; i < options.getChildCount(); i++) {
            if (options.getChildAt(i) instanceof RadioButton && option.equals(((RadioButton) options.getChildAt(i)).getText().toString())) {
                options.getChildAt(i).performClick();
            }
        }
        AppDriver.ok(dialog);
    }

    private static void tap(View parent, int id) throws InterruptedException {
        parent.findViewById(id).performClick();
        // The condition is already true, so the call ends on its first check; it is kept after
        // each tap so that whatever runUntil runs before checking happens before the next step.
        runUntil(() -> true, 1);
    }

    private static EditText name(RecyclerView rows) {
        // Only the first row is used; job 47 waits for the list to hold exactly one row.
        return rows.getChildAt(0).findViewById(R.id.text_pbs_name);
    }

    private static Spinner phase(RecyclerView rows) {
        return rows.getChildAt(0).findViewById(R.id.spinner_phase);
    }
}
