package com.weldelio.eng.fieldserviceforinavigator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.host.StartApp.grantPermissions;
import static stubs.host.StartApp.launch;
import static stubs.host.StartApp.runUntil;
import static stubs.host.StartApp.standIn;
import static stubs.host.StartApp.webStandIn;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.weldelio.eng.polarafieldservice.R;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Closeable;

import app.dialog.ConnectDialog;
import app.scan.DeviceListFragment;
import stubs.device.StandInDevice;

/**
 * Drives the app as a user does, for the job tests: a JUnit rule (@Rule public AppDriver app =
 * new AppDriver();) that starts a unit's stand-in and the web stand-in, launches the activity,
 * logs in and opens drawer items, and stops the stand-ins after the test.
 */
public class AppDriver extends ExternalResource {
    public MasterDetailMainActivity activity;
    public NavigationView drawer;
    /** The running stand-in of the unit, whose state a test may look at or change. */
    public StandInDevice unit;
    private Closeable link;
    private Closeable web;
    /** The activity's controller, for its lifecycle (pause and resume, as leaving and returning to the app). */
    public org.robolectric.android.controller.ActivityController<MasterDetailMainActivity> controller;
    /** Runs on the unit's stand-in before the app starts, for a test that meets the unit in another state. */
    public java.util.function.Consumer<StandInDevice> before = unit -> { };

    /** The phone with the unit's stand-in in reach, the permissions granted and the app started. */
    public StandInDevice start(String name) throws Exception {
        unit = StandInDevice.load(name);
        before.accept(unit);
        link = standIn(name, unit);
        web = webStandIn();
        grantPermissions();
        controller = launch();
        activity = controller.get();
        drawer = activity.findViewById(R.id.master_fragment_container);
        return unit;
    }

    /** start(name), then a tap on the unit's row, with the password typed when the app asks. */
    public StandInDevice login(String name) throws Exception {
        start(name);
        return logIn();
    }

    /** A tap on the unit's row, with the password typed when the app asks (again, once the link has dropped). */
    public StandInDevice logIn() throws Exception {
        tapUnit();
        runUntil(() -> showing(ConnectDialog.class) != null, 10);
        if (showing(ConnectDialog.class) != null) {
            answer(showing(ConnectDialog.class), R.id.editText_password, unit.password);
        }
        assertTrue(runUntil(() -> screen() != null && !(screen() instanceof DeviceListFragment)
                && !(screen() instanceof app.ui.DeviceConnectionFragment), 20));
        return unit;
    }

    /** Taps the unit's row in the device list, once it is listed. */
    public void tapUnit() throws Exception {
        assertTrue(runUntil(() -> list() != null && list().getChildCount() > 0, 10));
        list().getChildAt(0).performClick();
    }

    @Override
    protected void after() {
        try {
            if (link != null) {
                link.close();
            }
            if (web != null) {
                web.close();
            }
            // FileProvider keeps the folders it resolved in a static cache, but each test has
            // folders of its own: a later test's shared file would be refused.
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public RecyclerView list() {
        return activity.findViewById(R.id.device_recycler_view);
    }

    /** Picks a drawer item, which must be visible. */
    public void drawer(int item) {
        assertTrue(drawer.getMenu().findItem(item).isVisible());
        drawer.getMenu().performIdentifierAction(item, 0);
    }

    /** The toolbar's menu item (a screen's Save, Refresh, Test, overflow items). */
    public android.view.MenuItem toolbarItem(int item) {
        return ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(item);
    }

    /** Taps the toolbar's menu item, as a user does. */
    public void toolbar(int item) {
        ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
    }

    /** Taps the toolbar's back arrow (a sub-screen's way back). */
    public void up() {
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    /** A button (DialogInterface.BUTTON_...) of an alert dialog of either kind. */
    public static android.widget.Button button(Dialog dialog, int which) {
        return dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
    }

    /** Presses a button (DialogInterface.BUTTON_...) of an alert dialog of either kind. */
    public static void press(Dialog dialog, int which) {
        button(dialog, which).performClick();
    }

    /** The screen in the detail container. */
    public Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.detail_fragment_container);
    }

    /** Picks a drawer item and waits for its screen. */
    public <T extends Fragment> T open(int item, Class<T> type) throws Exception {
        drawer(item);
        return shown(type);
    }

    /** Waits for a screen of the given class in the detail container (one a callback of the activity opens). */
    public <T extends Fragment> T shown(Class<T> type) throws Exception {
        assertTrue(type.getSimpleName(), runUntil(() -> type.isInstance(screen()) && screen().getView() != null, 10));
        return type.cast(screen());
    }

    /** Leaves the screen for the status screen and opens it again from the drawer, so that it reads the unit again. */
    public View reopen(int item, Class<? extends Fragment> type) throws Exception {
        open(R.id.nav_pbs_status, app.ui.PbsStatusFragment.class);
        return open(item, type).getView();
    }

    /** Waits for the drawer item, which shows once the login's reads are in, and opens its screen. */
    public <T extends Fragment> T openWhenShown(int item, Class<T> type) throws Exception {
        assertTrue(runUntil(() -> drawer.getMenu().findItem(item).isVisible(), 20));
        return open(item, type);
    }

    /** Waits for a dialog fragment of the given class to show and returns its dialog. */
    public Dialog dialog(Class<? extends DialogFragment> type) throws Exception {
        assertTrue(type.getSimpleName(), runUntil(() -> showing(type) != null, 10));
        return showing(type);
    }

    public Dialog showing(Class<? extends DialogFragment> type) {
        return activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance)
                .map(f -> ((DialogFragment) f).getDialog()).filter(d -> d != null && d.isShowing()).findFirst().orElse(null);
    }

    /** Presses the dialog's positive button and waits for it to close (its answer is posted). */
    public static void ok(Dialog dialog) throws InterruptedException {
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(runUntil(() -> !dialog.isShowing(), 5));
    }

    /** Types into the text dialog's field and presses OK, waiting for it to close. */
    public static void type(Dialog dialog, String text) throws InterruptedException {
        ((EditText) dialog.findViewById(R.id.text_filename)).setText(text);
        ok(dialog);
    }

    /** Picks an option of an OptionSelectDialog (options sit between dividers) and presses OK. */
    public static void choose(Dialog dialog, int option) throws InterruptedException {
        ((android.view.ViewGroup) dialog.findViewById(R.id.radio_group)).getChildAt(1 + 2 * option).performClick();
        ok(dialog);
    }

    /** Taps the file picker's row, once it is listed, and presses OK. */
    public static void pickFile(Dialog picker, int row) throws InterruptedException {
        RecyclerView rows = picker.findViewById(R.id.recycler_files);
        assertTrue(runUntil(() -> rows.getChildCount() > row, 5));
        rows.getChildAt(row).performClick();
        ok(picker);
    }

    /** Picks the item with this label in the list dialog showing last. */
    public static void listItem(String label) throws InterruptedException {
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 10));
        android.widget.ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(label);
    }

    /** Types into the dialog's field and presses its positive button. */
    public static void answer(Dialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Waits for an alert with the given message and presses its positive button. */
    public static void acknowledge(String message) throws Exception {
        runUntil(() -> message.equals(alertMessage()), 10);
        assertEquals(message, alertMessage());
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** The message of the dialog showing last, or null. */
    public static String alertMessage() {
        Dialog latest = ShadowDialog.getLatestDialog();
        View message = latest != null && latest.isShowing() ? latest.findViewById(android.R.id.message) : null;
        return message != null ? ((TextView) message).getText().toString() : null;
    }

    /**
     * Waits for the toast with the given text, then forgets the toasts shown so far, so the next
     * wait sees only a toast of a later step; trim() drops the padding that unit names bring from
     * the network list.
     */
    public static void toast(String text) throws InterruptedException {
        runUntil(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast()).trim()), 20);
        assertEquals(text, String.valueOf(ShadowToast.getTextOfLatestToast()).trim());
        ShadowToast.reset();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static boolean checked(View parent, int id) {
        return ((android.widget.CompoundButton) parent.findViewById(id)).isChecked();
    }

    /** Waits until the view's text is the given one; false if it never is. */
    public static boolean shows(View parent, int id, String expected) throws InterruptedException {
        return runUntil(() -> expected.equals(text(parent, id)), 10);
    }
}
