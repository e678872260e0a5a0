package com.weldelio.eng.fieldserviceforinavigator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.StartApp.grantPermissions;
import static stubs.host.StartApp.launch;
import static stubs.host.StartApp.runUntil;
import static stubs.host.StartApp.standIn;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.weldelio.eng.polarafieldservice.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Closeable;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.scan.DeviceListFragment;
import app.ui.PbsStatusFragment;
import stubs.device.StandInDevice;

/** Jobs 1-4 and 8 (inventory jobs.md, section A) driven through the activity as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {
    /**
     * Toast text for both a Bluetooth unit out of range and a Wi-Fi unit switched off; it is
     * compared with equals, so it must match the app's text exactly.
     */
    private static final String FAILED = "Connection failed. Get closer to unit and try again.";
    /**
     * Profile data loaded by open; the tests use its password for auto-login and its address to
     * reach the shadow remote device.
     */
    private StandInDevice device;
    private Closeable unit;
    /**
     * Kept so tests can pause and resume the activity around system prompts, as the real prompt
     * covers the app.
     */
    private ActivityController<MasterDetailMainActivity> controller;
    private MasterDetailMainActivity app;

    @After
    public void stopUnit() throws Exception {
        // Runs after every test; if a test never called open, unit is null and this throws a
        // NullPointerException.
        unit.close();
    }

    // Job 1: permissions at launch.

    @Test
    public void job1ExplainsAndAsksForLocationThenListsUnitsOnceGranted() throws Exception {
        open("twowire");
        controller = launch();
        app = controller.get();
        // The explanation dialog shows before any detail fragment exists, so screen() is still
        // null.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location Permission", shadowOf(alert).getTitle());
        assertNull(screen());

        // Granting through answerPrompt resumes the activity, after which the list fills and the
        // explanation dialog is dismissed.
        answerPrompt(PackageManager.PERMISSION_GRANTED);
        assertEquals("Main St North", rowText(0, R.id.device_item_name));
        assertFalse(alert.isShowing());
    }

    @Test
    public void job1DeniedLocationKeepsTheExplanationAndListsNothing() throws Exception {
        open("twowire");
        controller = launch();
        app = controller.get();
        // On denial the explanation stays up and no list fragment is ever attached.
        answerPrompt(PackageManager.PERMISSION_DENIED);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(screen());
    }

    @Test
    public void job1PhoneWithoutBluetoothLeIsWarnedAndStillGetsTheList() throws Exception {
        open("twowire");
        // The BLE feature is switched off before launch, so the check at startup sees it missing;
        // the expected result is a toast with the list still shown.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        start(false);
        assertEquals(app.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof DeviceListFragment);
    }

    // Job 2: the scan list.

    @Test
    public void job2ListsTheAdvertisingUnitWithItsModelAndSignal() throws Exception {
        open("twowire");
        start(false);
        assertEquals("Main St North", rowText(0, R.id.device_item_name));
        assertEquals("iNS", rowText(0, R.id.device_item_mac));
        assertNotNull(((ImageView) list().getChildAt(0).findViewById(R.id.device_item_rssi)).getDrawable());
        // The phone is not on a cabinet unit's Wi-Fi, so there is no Wi-Fi row.
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void job2AsksToSwitchBluetoothOnThenScans() throws Exception {
        open("twowire");
        BluetoothAdapter adapter = adapter();
        // With Bluetooth off at launch, the activity must ask to enable it through
        // startActivityForResult instead of scanning.
        shadowOf(adapter).setEnabled(false);
        grantPermissions();
        controller = launch();
        app = controller.get();
        ShadowActivity.IntentForResult ask = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        // A brief wait that must time out: no row may appear while Bluetooth is still off.
        assertFalse(runUntil(() -> list().getChildCount() > 0, 1));

        // The user allows it at the system prompt, which covers the app meanwhile.
        controller.pause();
        // Bluetooth is switched on before the result is delivered, so the app finds the adapter on
        // when it handles RESULT_OK.
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).receiveResult(ask.intent, Activity.RESULT_OK, null);
        controller.resume();
        assertEquals("Main St North", rowText(0, R.id.device_item_name));
    }

    // Job 3: connect over Bluetooth.

    @Test
    public void job3TapOnTheUnitConnectsOverBluetooth() throws Exception {
        open("twowire");
        // Auto-login stores the profile's password, so connecting goes straight to login without a
        // password dialog.
        start(true);
        tapRow(0);
        assertTrue(runUntil(() -> "Connecting to Main St North...".equals(overlayTitle()), 5));
        assertEquals(View.VISIBLE, app.findViewById(R.id.layout_cancelButton).getVisibility());
        // The link comes up, the app logs in with the stored password and lands on the unit's status.
        assertTrue(runUntil(() -> screen() instanceof PbsStatusFragment, 20));
        // After a Bluetooth connection the audio update item is visible; job4 checks that it stays
        // hidden for the cabinet unit.
        assertEquals(View.VISIBLE, drawer().getHeaderView(0).getVisibility());
        assertTrue(drawer().getMenu().findItem(R.id.nav_audio_update).isVisible());
    }

    @Test
    public void job3UnitOutOfRangeFailsWithAToastAndTheListReturns() throws Exception {
        open("twowire");
        start(true);
        // Installed before the tap, so every connection attempt to the advertised unit goes
        // unanswered.
        outOfRange();
        tapRow(0);
        // GattClient gives up after its retries of 10 s each.
        assertTrue(idleUntil(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()), 120));
        assertTrue(runUntil(() -> screen() instanceof DeviceListFragment, 5));
        assertEquals("Main St North", rowText(0, R.id.device_item_name));
    }

    // Job 4: connect to the cabinet unit over Wi-Fi.

    @Test
    public void job4TapOnTheWifiRowConnectsToTheCabinetUnit() throws Exception {
        open("cabinet");
        start(true);
        // The cabinet profile lists the Wi-Fi row first: its name comes from a string resource and
        // its network name shows in the second text field.
        assertEquals(app.getString(R.string.iccu), rowText(0, R.id.device_item_name));
        assertEquals("iCCU3_cabinet", rowText(0, R.id.device_item_mac));
        tapRow(0);
        assertTrue(runUntil(() -> "Connecting to iCCU...".equals(overlayTitle()), 5));
        assertTrue(runUntil(() -> screen() instanceof PbsStatusFragment, 20));
        Menu menu = drawer().getMenu();
        assertTrue(menu.findItem(R.id.nav_iccu_configuration).isVisible());
        assertFalse(menu.findItem(R.id.nav_audio_update).isVisible());
    }

    @Test
    public void job4CabinetUnitSwitchedOffFailsWithAToast() throws Exception {
        open("cabinet");
        start(true);
        unit.close();
        tapRow(0);
        assertTrue(runUntil(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()), 10));
        assertTrue(runUntil(() -> screen() instanceof DeviceListFragment, 5));
    }

    // Job 8: disconnect, or cancel a connection.

    @Test
    public void job8DisconnectButtonEndsTheWifiLinkWithAToast() throws Exception {
        open("cabinet");
        start(true);
        tapRow(0);
        assertTrue(runUntil(() -> screen() instanceof PbsStatusFragment, 20));
        // The disconnect button sits in the drawer header, which is visible only while connected.
        drawer().getHeaderView(0).findViewById(R.id.button_disconnect).performClick();
        assertTrue(runUntil(() -> "Unit has disconnected. Please reconnect.".equals(ShadowToast.getTextOfLatestToast()), 5));
        assertTrue(runUntil(() -> screen() instanceof DeviceListFragment, 5));
        assertEquals(View.GONE, drawer().getHeaderView(0).getVisibility());
        assertEquals(app.getString(R.string.iccu), rowText(0, R.id.device_item_name));
    }

    @Test
    public void job8DisconnectButtonEndsTheBluetoothLinkSilently() throws Exception {
        open("twowire");
        start(true);
        tapRow(0);
        assertTrue(runUntil(() -> screen() instanceof PbsStatusFragment, 20));
        drawer().getHeaderView(0).findViewById(R.id.button_disconnect).performClick();
        assertTrue(runUntil(() -> screen() instanceof DeviceListFragment, 5));
        assertEquals(View.GONE, drawer().getHeaderView(0).getVisibility());
        assertEquals("Main St North", rowText(0, R.id.device_item_name));
        // A Bluetooth disconnect shows no toast at all, unlike the Wi-Fi case above.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job8CancelButtonOrBackKeyStopsAPendingConnection() throws Exception {
        open("twowire");
        start(true);
        outOfRange();
        tapRow(0);
        assertTrue(runUntil(() -> "Connecting to Main St North...".equals(overlayTitle()), 5));
        app.findViewById(R.id.button_cancel).performClick();
        // The toast is checked without waiting, so cancelling must show it during the click.
        assertEquals("Connection cancelled.", ShadowToast.getTextOfLatestToast());
        assertTrue(runUntil(() -> screen() instanceof DeviceListFragment, 5));
        // The cancelled connection stays cancelled once the app's 10 s connect timeout has passed.
        int attempts = gattAttempts();
        assertFalse(idleUntil(() -> gattAttempts() > attempts, 15));

        // Cleared so that the second cancellation check cannot pass on the toast from the first.
        ShadowToast.reset();
        tapRow(0);
        assertTrue(runUntil(() -> "Connecting to Main St North...".equals(overlayTitle()), 5));
        // Both the down and the up events are sent, so the activity sees a complete back press.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("Connection cancelled.", ShadowToast.getTextOfLatestToast());
        assertTrue(runUntil(() -> screen() instanceof DeviceListFragment, 5));
        assertEquals("Main St North", rowText(0, R.id.device_item_name));
    }

    private void open(String name) throws Exception {
        // Must run first in every test: the other helpers and the @After method use device and
        // unit.
        device = StandInDevice.load(name);
        unit = standIn(name);
    }

    /** Launches the app as a user who has granted the prompts and, if asked, set up auto-login. */
    private void start(boolean autoLogin) throws Exception {
        // Granted before launch, so no permission prompt appears.
        grantPermissions();
        controller = launch();
        app = controller.get();
        if (autoLogin) {
            // Written after launch but before any row is tapped, which is when the login reads
            // them; commit writes synchronously.
            app.getPreferences(Activity.MODE_PRIVATE).edit()
                    .putBoolean(app.getString(R.string.pkey_auto_login_enabled), true)
                    .putString(app.getString(R.string.pkey_auto_login_password), device.password).commit();
        }
    }

    /** The user answers the system permission prompt, which covers the app meanwhile. */
    private void answerPrompt(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        // The prompt must at least ask for fine location. Pausing models the system prompt
        // covering the app.
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        controller.pause();
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The permission itself is granted only on the grant path, so the app's own checks
            // after resume agree with the results it receives.
            grantPermissions();
        }
        // One result per requested permission, all with the same answer.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        controller.resume();
    }

    /** The unit's advertisement was heard, but nothing answers a connection any more. */
    private void outOfRange() {
        // An interceptor that does nothing leaves the connection unanswered although the device
        // was heard.
        shadowOf(adapter().getRemoteDevice(device.address)).setGattConnectionInterceptor(gatt -> { });
    }

    private int gattAttempts() {
        return shadowOf(adapter().getRemoteDevice(device.address)).getBluetoothGatts().size();
    }

    /** Like runUntil, but lets the app's clock run far ahead of real time, for its long timeouts. */
    private static boolean idleUntil(BooleanSupplier condition, long appSeconds) throws InterruptedException {
        // Each step advances the main looper by 250 ms, so appSeconds times 4 steps make up the
        // whole span; for example 15 gives 60 steps. The short real sleep lets other threads
        // progress between steps. Returns false if the condition never held.
        for (long i = 0; i < appSeconds * 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(5);
        }
        return false;
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    private Fragment screen() {
        // Null until the app attaches a fragment to the detail container, as when the permission
        // explanation is showing.
        return app.getSupportFragmentManager().findFragmentById(R.id.detail_fragment_container);
    }

    private NavigationView drawer() {
        return app.findViewById(R.id.master_fragment_container);
    }

    private RecyclerView list() {
        return app.findViewById(R.id.device_recycler_view);
    }

    private String overlayTitle() {
        TextView title = app.findViewById(R.id.text_title);
        // Null when the title is missing or hidden, so an equals check against a literal fails
        // instead of throwing.
        return title != null && title.getVisibility() == View.VISIBLE ? title.getText().toString() : null;
    }

    private String rowText(int row, int id) throws Exception {
        // Waits until the list exists and has more than row children, then asserts, so a list that
        // never fills fails the test here.
        assertTrue(runUntil(() -> list() != null && list().getChildCount() > row, 5));
        return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
    }

    private void tapRow(int row) throws Exception {
        // Called only for its wait, so the row exists before it is clicked.
        rowText(row, R.id.device_item_name);
        list().getChildAt(row).performClick();
    }
}
