/*
 * Robolectric tests that drive the app from its start screen the way a user would, for login,
 * password reset, auto-login and offline mode. Each test calls app.start with a unit profile and
 * then taps the unit's row or drawer items and answers the dialogs that appear. It then polls with
 * runUntil for the expected fragment and checks which drawer items are visible and what the header
 * shows. The steps in each test must run in order, because each dialog is only looked up after the
 * previous one has been answered. The helpers challenge, challengeShown and verify work the
 * reset-password dialog: wait for a given challenge code, then type four verification fields and
 * submit.
 */
package com.weldelio.eng.fieldserviceforinavigator.activities;

import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.acknowledge;
import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.answer;
import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stubs.host.StartApp.runUntil;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.weldelio.eng.polarafieldservice.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import app.dialog.ConnectDialog;
import app.dialog.ResetPasswordDialog;
import app.model.SerialNumber;
import app.scan.DeviceListFragment;
import app.ui.AutoLoginFragment;
import app.ui.MxDiagnosticsFragment;
import app.ui.OfflineModeFragment;
import app.ui.PbsStatusFragment;
import stubs.device.StandInDevice;

/**
 * Jobs 5, 6, 7 and 9 (inventory jobs.md, section A), each from the app's start with the unit's
 * stand-in running, driven as a user drives them: drawer items, the unit's row, dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * JUnit 4 builds a new instance of this class for each test method, so each test gets its own
     * AppDriver.
     */
    @Rule
    public AppDriver app = new AppDriver();

    @Test
    public void job5LoginDialogRefusesAWrongPasswordThenLogsIn() throws Exception {
        // The returned StandInDevice is what the assertions compare against; node 62 is the unit
        // the test logs in to.
        StandInDevice unit = app.start("twowire");
        app.tapUnit();
        Dialog login = app.dialog(ConnectDialog.class);
        // The login dialog's title must be node 62's name, which ties the dialog to the row that
        // was tapped.
        assertEquals(unit.node(62).name, text(login.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
        // Appending "0" always gives a string longer than the real password, so it can never match
        // it.
        answer(login, R.id.editText_password, unit.password + "0");
        acknowledge(app.activity.getString(R.string.incorrect_password));
        // A new ConnectDialog is looked up after the refusal instead of reusing login, because the
        // test expects the prompt to be shown again.
        answer(app.dialog(ConnectDialog.class), R.id.editText_password, unit.password);

        // runUntil returns whether the condition held within its limit; login gets 20, more than
        // the 5 or 10 used for screen changes elsewhere.
        assertTrue(runUntil(() -> app.screen() instanceof PbsStatusFragment, 20));
        Menu menu = app.drawer.getMenu();
        // After logging in to a two-wire unit, the status item is shown and the password and
        // connect items are hidden.
        assertTrue(menu.findItem(R.id.nav_pbs_status).isVisible());
        assertFalse(menu.findItem(R.id.nav_pbs_password).isVisible());
        assertFalse(menu.findItem(R.id.nav_connect).isVisible());
        View header = app.drawer.getHeaderView(0);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("iNS/2W", text(header, R.id.textView_navHeader_devType));
        // The expected serial is formatted by SerialNumber itself, so the test does not hard-code
        // the format.
        assertEquals(new SerialNumber(unit.node(62).serial, 0).getValue(), text(header, R.id.textView_navHeader_serNum));
        // On a two-wire unit the firmware shows as major.minor only; the MX test below expects an
        // extra ".0".
        assertEquals(unit.node(62).major + "." + unit.node(62).minor, text(header, R.id.textView_navHeader_fwVer));
    }

    @Test
    public void job6ResetPasswordSetsTheFactoryDefault() throws Exception {
        // This profile's unit does not take the stored auto-login password "old-one", so the
        // connect attempt falls through to the dialog whose neutral button starts the reset.
        app.start("threewire");
        // Auto-login holds a password the unit no longer takes, and the fallback fails too.
        app.activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean(app.activity.getString(R.string.pkey_auto_login_enabled), true)
                .putString(app.activity.getString(R.string.pkey_auto_login_password), "old-one").commit();
        // The tap comes after the preferences are committed, so the connect attempt reads
        // auto-login as enabled.
        app.tapUnit();
        ((AlertDialog) app.dialog(ConnectDialog.class)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The four values are the code this StandInDevice accepts for that challenge; the test
        // expects the reset to succeed with them.
        verify(challenge("1A - 2B - 3C - 4D"), "9E", "8F", "07", "12");
        acknowledge("Password has been reset to factory default.");
        // "1234" is the factory-default password the test expects after the reset.
        answer(app.dialog(ConnectDialog.class), R.id.editText_password, "1234");

        assertTrue(runUntil(() -> app.screen() instanceof PbsStatusFragment, 20));
        // A three-wire unit hides the ICCU configuration item.
        assertFalse(app.drawer.getMenu().findItem(R.id.nav_iccu_configuration).isVisible());
        assertEquals("iNS/3W", text(app.drawer.getHeaderView(0), R.id.textView_navHeader_devType));
    }

    @Test
    public void job6WrongOrLateVerificationCodeAsksAgainAndResetsNothing() throws Exception {
        // The unit's clock is replaced with the value held in an AtomicLong, starting at 0, so the
        // test can move time forward on its own schedule.
        StandInDevice unit = app.start("threewire");
        AtomicLong now = new AtomicLong();
        unit.clock = now::get;
        app.tapUnit();
        ((AlertDialog) app.dialog(ConnectDialog.class)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // This code is one the unit rejects, so the refusal below is the wrong-code message.
        verify(challenge("1A - 2B - 3C - 4D"), "00", "00", "00", "00");
        acknowledge("Verification code is incorrect.");
        // After a refusal the dialog comes back with a different challenge code, and the old code
        // is no longer the one shown.
        Dialog second = challenge("55 - AA - 0F - 3C");
        // Adds 600,000 to the unit's clock, enough to make the pending challenge count as expired.
        now.addAndGet(10 * 60_000);
        // The refusal this time is the time-limit message, not the wrong-code one.
        verify(second, "61", "C2", "D4", "E8");
        acknowledge("Too much time has passed.  Try again with a new challenge code.");
        ((AlertDialog) challenge("0B - 7E - 22 - F1")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // After the third challenge is cancelled, the ordinary password still logs in, which shows
        // the failed attempts reset nothing.
        answer(app.dialog(ConnectDialog.class), R.id.editText_password, unit.password);
        assertTrue(runUntil(() -> app.screen() instanceof PbsStatusFragment, 20));
    }

    @Test
    public void job6UnitGivingNoChallengeShowsACommunicationErrorAndDisconnects() throws Exception {
        // The two-wire profile's unit answers the reset request with no challenge.
        app.start("twowire");
        app.tapUnit();
        ((AlertDialog) app.dialog(ConnectDialog.class)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The screen shown behind the dialog is captured so the wait below can require a different
        // DeviceListFragment instance, meaning the list was rebuilt after the disconnect.
        Fragment list = app.screen();
        acknowledge(app.activity.getString(R.string.communication_error));
        assertTrue(runUntil(() -> app.screen() instanceof DeviceListFragment && app.screen() != list, 10));
    }

    @Test
    public void job7AutoLoginSetUpInTheDrawerLogsInOnTheNextConnect() throws Exception {
        StandInDevice unit = app.start("twowire");
        // Auto-login is set up from the drawer before any unit is connected.
        View screen = app.open(R.id.nav_auto_login, AutoLoginFragment.class).getView();
        EditText password = screen.findViewById(R.id.text_password);
        SwitchCompat enable = screen.findViewById(R.id.switch_enable);
        // "abc" is a password the screen rejects: it turns red and the enable switch stays
        // disabled.
        password.setText("abc");
        assertEquals(app.activity.getColor(android.R.color.holo_red_dark), password.getCurrentTextColor());
        assertFalse(enable.isEnabled());
        password.setText(unit.password);
        assertTrue(enable.isEnabled());
        // The switch only becomes clickable once the field holds an accepted password.
        enable.performClick();
        // Going back to the connect item returns to the unit list so the row can be tapped.
        app.drawer(R.id.nav_connect);

        app.tapUnit();
        assertTrue(runUntil(() -> app.screen() instanceof PbsStatusFragment, 20));
        // This only checks the fragments present at the end; it shows that no ConnectDialog is
        // left open after the automatic login.
        assertTrue(app.activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof ConnectDialog));
    }

    @Test
    public void job9EachOfflineFamilyListsItsScreensUnderTheOfflineHeader() throws Exception {
        app.start("twowire");
        // Per family: its offline item, the header's text, an item of its screens, an item it hides.
        int[][] families = {{R.id.menuItem_offline_in2, R.string.working_offline_in2, R.id.nav_pbs_status, R.id.nav_pbs_password},
                {R.id.menuItem_offline_in3, R.string.working_offline_in3, R.id.nav_pbs_status, R.id.nav_iccu_configuration},
                {R.id.menuItem_offline_modelX, R.string.working_offline_inx, R.id.modelX_diagnostics, R.id.nav_pbs_status}};
        // Each family is entered, checked and then left through nav_connect, so the next family
        // starts from the unit list.
        for (int[] family : families) {
            app.drawer(family[0]);
            // Header view 1 is the offline header, separate from the unit header at index 0.
            assertTrue(runUntil(() -> app.screen() instanceof OfflineModeFragment, 5));
            assertEquals(View.VISIBLE, app.drawer.getHeaderView(1).getVisibility());
            assertEquals(app.activity.getString(family[1]), text(app.drawer.getHeaderView(1), R.id.text_offlineTitle));
            assertTrue(app.drawer.getMenu().findItem(family[2]).isVisible());
            assertFalse(app.drawer.getMenu().findItem(family[3]).isVisible());
            // While any offline family is open, the item for entering two-wire offline mode is
            // hidden.
            assertFalse(app.drawer.getMenu().findItem(R.id.menuItem_offline_in2).isVisible());
            // Each screen it lists opens without a unit, showing "Offline" where it has that text.
            for (MenuItem item : items(app.drawer.getMenu())) {
                // Connect is skipped here because it leaves offline mode; it is used after the
                // loop to end the family.
                if (item.getItemId() != R.id.nav_connect) {
                    // The current screen is captured so the wait needs a new screen that has also
                    // reached resumed. The item's title is used as the failure message.
                    Fragment before = app.screen();
                    app.drawer(item.getItemId());
                    assertTrue(item.getTitle().toString(), runUntil(() -> app.screen() != before && app.screen().isResumed(), 5));
                    TextView offline = app.screen().getView().findViewById(R.id.text_offline);
                    // A screen without a text_offline view passes; one that has it must show it,
                    // with exactly the offline string.
                    assertTrue(item.getTitle().toString(), offline == null || offline.isShown() && app.activity.getString(R.string.offline).contentEquals(offline.getText()));
                }
            }
            app.drawer(R.id.nav_connect);
            assertTrue(runUntil(() -> app.screen() instanceof DeviceListFragment, 5));
            // Leaving offline mode hides the offline header again.
            assertEquals(View.GONE, app.drawer.getHeaderView(1).getVisibility());
        }
    }

    @Test
    public void job5MxUnitLogsInToItsDiagnostics() throws Exception {
        // The "mx" profile logs in to diagnostics instead of the status screen.
        StandInDevice unit = app.start("mx");
        app.tapUnit();
        answer(app.dialog(ConnectDialog.class), R.id.editText_password, unit.password);

        assertTrue(runUntil(() -> app.screen() instanceof MxDiagnosticsFragment, 20));
        assertTrue(app.drawer.getMenu().findItem(R.id.modelX_idetect).isVisible());
        // The quiet item and the push-button status item are hidden for an MX unit.
        assertFalse(app.drawer.getMenu().findItem(R.id.modelX_pbs_quiet).isVisible());
        assertFalse(app.drawer.getMenu().findItem(R.id.nav_pbs_status).isVisible());
        String serial = new SerialNumber(unit.node(62).serial, 0).getValue();
        // On an MX unit the firmware string gets ".0" appended. For example, major 3 and minor 12
        // give "3.12.0".
        String firmware = unit.node(62).major + "." + unit.node(62).minor + ".0";
        View header = app.drawer.getHeaderView(0);
        assertEquals("iDX", text(header, R.id.textView_navHeader_devType));
        assertEquals(serial, text(header, R.id.textView_navHeader_serNum));
        assertEquals(firmware, text(header, R.id.textView_navHeader_fwVer));
        View diagnostics = app.screen().getView();
        assertEquals(serial, text(diagnostics, R.id.text_unit_serial_number));
        // The diagnostics screen shows the same firmware with a "v" prefix.
        assertEquals("v" + firmware, text(diagnostics, R.id.text_applicationVersion));
        // The PCB serial is polled rather than asserted at once, because it is filled in after the
        // screen appears.
        assertTrue(runUntil(() -> new SerialNumber(unit.node(62).pcb, 0).getValue().equals(text(diagnostics, R.id.text_pcb_serial_number)), 10));
    }

    /** The drawer items a user can pick: the visible, enabled ones, with those of visible submenus. */
    private static List<MenuItem> items(Menu menu) {
        // Order follows the menu. An item with a submenu is replaced by its submenu's items rather
        // than listed itself, and a hidden or disabled parent drops its whole submenu.
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && item.isEnabled()) {
                // The recursion applies the same visible-and-enabled filter at each level of
                // nesting.
                items.addAll(item.hasSubMenu() ? items(item.getSubMenu()) : List.of(item));
            }
        }
        return items;
    }

    /** Waits for the reset dialog showing the given challenge code. */
    private Dialog challenge(String code) throws Exception {
        // The result of runUntil is ignored; the assertion after it reports the code actually
        // shown, or null, if the wait ran out.
        runUntil(() -> app.showing(ResetPasswordDialog.class) != null && code.equals(challengeShown()), 10);
        assertEquals(code, challengeShown());
        return app.showing(ResetPasswordDialog.class);
    }

    /**
     * Returns null when no ResetPasswordDialog is showing; otherwise it returns the challenge text
     * exactly as displayed.
     */
    private String challengeShown() {
        Dialog reset = app.showing(ResetPasswordDialog.class);
        return reset != null ? ((TextView) reset.findViewById(R.id.text_challengeCode)).getText().toString() : null;
    }

    /** Types the verification code into the reset dialog and submits it. */
    private static void verify(Dialog reset, String... code) {
        // The field ids are in the order the four code entries go in. code needs at least four
        // entries; with fewer it throws ArrayIndexOutOfBoundsException, and any extra entries are
        // ignored.
        int[] fields = {R.id.text_verifyCode1, R.id.text_verifyCode2, R.id.text_verifyCode3, R.id.text_verifyCode4};
        for (int i = 0; i < 4; i++) {
            ((EditText) reset.findViewById(fields[i])).setText(code[i]);
        }
        ((AlertDialog) reset).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
