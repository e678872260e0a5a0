package com.weldelio.eng.fieldserviceforinavigator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stubs.host.StartApp.grantPermissions;
import static stubs.host.StartApp.launch;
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
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.weldelio.eng.polarafieldservice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
import stubs.device.BleStandIn;
import stubs.device.StandInDevice;

/**
 * Jobs 5, 6, 7 and 9 (inventory jobs.md, section A), each from the app's start with the unit's
 * stand-in running, driven as a user drives them: drawer items, the unit's row, dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private MasterDetailMainActivity activity;
    private NavigationView drawer;

    @Test
    public void job5LoginDialogRefusesAWrongPasswordThenLogsIn() throws Exception {
        StandInDevice unit = start("twowire");
        tapUnit();
        Dialog login = dialog(ConnectDialog.class);
        assertEquals(unit.node(62).name, text(login.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
        answer(login, R.id.editText_password, unit.password + "0");
        acknowledge(activity.getString(R.string.incorrect_password));
        answer(dialog(ConnectDialog.class), R.id.editText_password, unit.password);

        assertTrue(runUntil(() -> screen() instanceof PbsStatusFragment, 20));
        Menu menu = drawer.getMenu();
        assertTrue(menu.findItem(R.id.nav_pbs_status).isVisible());
        assertFalse(menu.findItem(R.id.nav_pbs_password).isVisible());
        assertFalse(menu.findItem(R.id.nav_connect).isVisible());
        View header = drawer.getHeaderView(0);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("iNS/2W", text(header, R.id.textView_navHeader_devType));
        assertEquals(new SerialNumber(unit.node(62).serial, 0).getValue(), text(header, R.id.textView_navHeader_serNum));
        assertEquals(unit.node(62).major + "." + unit.node(62).minor, text(header, R.id.textView_navHeader_fwVer));
    }

    @Test
    public void job6ResetPasswordSetsTheFactoryDefault() throws Exception {
        start("threewire");
        // Auto-login holds a password the unit no longer takes, and the fallback fails too.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean(activity.getString(R.string.pkey_auto_login_enabled), true)
                .putString(activity.getString(R.string.pkey_auto_login_password), "old-one").commit();
        tapUnit();
        ((AlertDialog) dialog(ConnectDialog.class)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        verify(challenge("1A - 2B - 3C - 4D"), "9E", "8F", "07", "12");
        acknowledge("Password has been reset to factory default.");
        answer(dialog(ConnectDialog.class), R.id.editText_password, "1234");

        assertTrue(runUntil(() -> screen() instanceof PbsStatusFragment, 20));
        assertFalse(drawer.getMenu().findItem(R.id.nav_iccu_configuration).isVisible());
        assertEquals("iNS/3W", text(drawer.getHeaderView(0), R.id.textView_navHeader_devType));
    }

    @Test
    public void job6WrongOrLateVerificationCodeAsksAgainAndResetsNothing() throws Exception {
        StandInDevice unit = start("threewire");
        AtomicLong now = new AtomicLong();
        unit.clock = now::get;
        tapUnit();
        ((AlertDialog) dialog(ConnectDialog.class)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        verify(challenge("1A - 2B - 3C - 4D"), "00", "00", "00", "00");
        acknowledge("Verification code is incorrect.");
        Dialog second = challenge("55 - AA - 0F - 3C");
        now.addAndGet(10 * 60_000);
        verify(second, "61", "C2", "D4", "E8");
        acknowledge("Too much time has passed.  Try again with a new challenge code.");
        ((AlertDialog) challenge("0B - 7E - 22 - F1")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        answer(dialog(ConnectDialog.class), R.id.editText_password, unit.password);
        assertTrue(runUntil(() -> screen() instanceof PbsStatusFragment, 20));
    }

    @Test
    public void job6UnitGivingNoChallengeShowsACommunicationErrorAndDisconnects() throws Exception {
        start("twowire");
        tapUnit();
        ((AlertDialog) dialog(ConnectDialog.class)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Fragment list = screen();
        acknowledge(activity.getString(R.string.communication_error));
        assertTrue(runUntil(() -> screen() instanceof DeviceListFragment && screen() != list, 10));
    }

    @Test
    public void job7AutoLoginSetUpInTheDrawerLogsInOnTheNextConnect() throws Exception {
        StandInDevice unit = start("twowire");
        drawer(R.id.nav_auto_login);
        assertTrue(runUntil(() -> screen() instanceof AutoLoginFragment, 5));
        EditText password = screen().getView().findViewById(R.id.text_password);
        SwitchCompat enable = screen().getView().findViewById(R.id.switch_enable);
        password.setText("abc");
        assertEquals(activity.getColor(android.R.color.holo_red_dark), password.getCurrentTextColor());
        assertFalse(enable.isEnabled());
        password.setText(unit.password);
        assertTrue(enable.isEnabled());
        enable.performClick();
        drawer(R.id.nav_connect);

        tapUnit();
        assertTrue(runUntil(() -> screen() instanceof PbsStatusFragment, 20));
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof ConnectDialog));
    }

    @Test
    public void job9EachOfflineFamilyListsItsScreensUnderTheOfflineHeader() throws Exception {
        start("twowire");
        // Per family: its offline item, the header's text, an item of its screens, an item it hides.
        int[][] families = {{R.id.menuItem_offline_in2, R.string.working_offline_in2, R.id.nav_pbs_status, R.id.nav_pbs_password},
                {R.id.menuItem_offline_in3, R.string.working_offline_in3, R.id.nav_pbs_status, R.id.nav_iccu_configuration},
                {R.id.menuItem_offline_modelX, R.string.working_offline_inx, R.id.modelX_diagnostics, R.id.nav_pbs_status}};
        for (int[] family : families) {
            drawer(family[0]);
            assertTrue(runUntil(() -> screen() instanceof OfflineModeFragment, 5));
            assertEquals(View.VISIBLE, drawer.getHeaderView(1).getVisibility());
            assertEquals(activity.getString(family[1]), text(drawer.getHeaderView(1), R.id.text_offlineTitle));
            assertTrue(drawer.getMenu().findItem(family[2]).isVisible());
            assertFalse(drawer.getMenu().findItem(family[3]).isVisible());
            assertFalse(drawer.getMenu().findItem(R.id.menuItem_offline_in2).isVisible());
            // Each screen it lists opens without a unit, showing "Offline" where it has that text.
            for (MenuItem item : items(drawer.getMenu())) {
                if (item.getItemId() != R.id.nav_connect) {
                    Fragment before = screen();
                    drawer(item.getItemId());
                    assertTrue(item.getTitle().toString(), runUntil(() -> screen() != before && screen().isResumed(), 5));
                    TextView offline = screen().getView().findViewById(R.id.text_offline);
                    assertTrue(item.getTitle().toString(), offline == null || offline.isShown() && activity.getString(R.string.offline).contentEquals(offline.getText()));
                }
            }
            drawer(R.id.nav_connect);
            assertTrue(runUntil(() -> screen() instanceof DeviceListFragment, 5));
            assertEquals(View.GONE, drawer.getHeaderView(1).getVisibility());
        }
    }

    @Test
    public void job5MxUnitLogsInToItsDiagnostics() throws Exception {
        StandInDevice unit = start("mx");
        tapUnit();
        answer(dialog(ConnectDialog.class), R.id.editText_password, unit.password);

        assertTrue(runUntil(() -> screen() instanceof MxDiagnosticsFragment, 20));
        assertTrue(drawer.getMenu().findItem(R.id.modelX_idetect).isVisible());
        assertFalse(drawer.getMenu().findItem(R.id.modelX_pbs_quiet).isVisible());
        assertFalse(drawer.getMenu().findItem(R.id.nav_pbs_status).isVisible());
        String serial = new SerialNumber(unit.node(62).serial, 0).getValue();
        String firmware = unit.node(62).major + "." + unit.node(62).minor + ".0";
        View header = drawer.getHeaderView(0);
        assertEquals("iDX", text(header, R.id.textView_navHeader_devType));
        assertEquals(serial, text(header, R.id.textView_navHeader_serNum));
        assertEquals(firmware, text(header, R.id.textView_navHeader_fwVer));
        View diagnostics = screen().getView();
        assertEquals(serial, text(diagnostics, R.id.text_unit_serial_number));
        assertEquals("v" + firmware, text(diagnostics, R.id.text_applicationVersion));
        assertTrue(runUntil(() -> new SerialNumber(unit.node(62).pcb, 0).getValue().equals(text(diagnostics, R.id.text_pcb_serial_number)), 10));
    }

    /** The phone with the unit's stand-in in reach, the permissions granted and the app started. */
    private StandInDevice start(String name) throws Exception {
        StandInDevice unit = StandInDevice.load(name);
        new BleStandIn(RuntimeEnvironment.getApplication(), unit);
        grantPermissions();
        activity = launch().get();
        drawer = activity.findViewById(R.id.master_fragment_container);
        return unit;
    }

    private void tapUnit() throws Exception {
        assertTrue(runUntil(() -> list() != null && list().getChildCount() > 0, 10));
        list().getChildAt(0).performClick();
    }

    /** The drawer items a user can pick: the visible, enabled ones, with those of visible submenus. */
    private static List<MenuItem> items(Menu menu) {
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && item.isEnabled()) {
                items.addAll(item.hasSubMenu() ? items(item.getSubMenu()) : List.of(item));
            }
        }
        return items;
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.device_recycler_view);
    }

    private void drawer(int item) {
        assertTrue(drawer.getMenu().findItem(item).isVisible());
        drawer.getMenu().performIdentifierAction(item, 0);
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.detail_fragment_container);
    }

    /** Waits for a dialog fragment of the given class to show and returns its dialog. */
    private Dialog dialog(Class<? extends DialogFragment> type) throws Exception {
        assertTrue(type.getSimpleName(), runUntil(() -> showing(type) != null, 10));
        return showing(type);
    }

    private Dialog showing(Class<? extends DialogFragment> type) {
        return activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance)
                .map(f -> ((DialogFragment) f).getDialog()).filter(d -> d != null && d.isShowing()).findFirst().orElse(null);
    }

    /** Waits for the reset dialog showing the given challenge code. */
    private Dialog challenge(String code) throws Exception {
        runUntil(() -> showing(ResetPasswordDialog.class) != null && code.equals(challengeShown()), 10);
        assertEquals(code, challengeShown());
        return showing(ResetPasswordDialog.class);
    }

    private String challengeShown() {
        Dialog reset = showing(ResetPasswordDialog.class);
        return reset != null ? ((TextView) reset.findViewById(R.id.text_challengeCode)).getText().toString() : null;
    }

    /** Types the verification code into the reset dialog and submits it. */
    private static void verify(Dialog reset, String... code) {
        int[] fields = {R.id.text_verifyCode1, R.id.text_verifyCode2, R.id.text_verifyCode3, R.id.text_verifyCode4};
        for (int i = 0; i < 4; i++) {
            ((EditText) reset.findViewById(fields[i])).setText(code[i]);
        }
        ((AlertDialog) reset).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Types into the dialog's field and presses its positive button. */
    private static void answer(Dialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Waits for an alert with the given message and presses OK. */
    private void acknowledge(String message) throws Exception {
        runUntil(() -> message.equals(alertMessage()), 10);
        assertEquals(message, alertMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String alertMessage() {
        Dialog latest = ShadowDialog.getLatestDialog();
        View message = latest != null && latest.isShowing() ? latest.findViewById(android.R.id.message) : null;
        return message != null ? ((TextView) message).getText().toString() : null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
