/*
 * Host program for runs, not part of the app: it plays the phone and the field for
 * MasterDetailMainActivity under Robolectric. It starts the device stand-in for one unit
 * (-Dunit=twowire|mx|cabinet, default twowire), puts the phone on the cabinet unit's Wi-Fi for
 * the cabinet unit, grants what a user grants at the permission prompts, starts the real
 * activity, lets it run for -Dseconds (default 10) and saves the screen to target/app-screen.png.
 * Run it with: mvn -B test -Dtest=StartApp -Dunit=twowire
 * Tests use its pieces to start the app the same way.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.weldelio.eng.fieldserviceforinavigator.activities.MasterDetailMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.device.BleStandIn;
import stubs.device.StandInDevice;
import stubs.device.TcpStandIn;
import stubs.help.ShadowDefaultNetwork;
import stubs.help.ShadowPdfium;
import stubs.help.ShadowYouTubePage;
import stubs.web.WebStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPdfium.class, ShadowYouTubePage.class, ShadowDefaultNetwork.class})
public class StartApp {
    @Test
    public void run() throws Exception {
        try (Closeable unit = standIn(System.getProperty("unit", "twowire")); Closeable web = webStandIn()) {
            grantPermissions();
            ActivityController<MasterDetailMainActivity> app = launch();
            runFor(Long.getLong("seconds", 10));
            System.out.println("Screen saved to " + screenshot(app.get(), new File("target/app-screen.png")));
        }
    }

    /**
     * Starts the stand-in for the named unit of stubs/device/units.properties: over TCP on this
     * machine, with the phone on the unit's Wi-Fi, for a Wi-Fi unit; in the Bluetooth shadows
     * otherwise. Closing the result stops it.
     */
    public static Closeable standIn(String name) throws IOException {
        return standIn(name, StandInDevice.load(name));
    }

    /** As standIn(name), with the stand-in the caller loaded, so that it can look at its state. */
    public static Closeable standIn(String name, StandInDevice unit) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The phone has Bluetooth LE, switched on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        if (!"wifi".equals(unit.family)) {
            new BleStandIn(app, unit);
            return () -> { };
        }
        TcpStandIn tcp = new TcpStandIn(unit, 0);
        System.setProperty("wifi.host", "127.0.0.1");
        System.setProperty("wifi.port", String.valueOf(tcp.getPort()));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"iCCU3_" + name + "\"");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        return tcp;
    }

    /**
     * Starts the web servers' stand-in and points the app's firmware.server and support.server
     * settings at it. Closing the result stops it.
     */
    public static Closeable webStandIn() throws IOException {
        WebStandIn web = new WebStandIn();
        System.setProperty("firmware.server", web.base());
        System.setProperty("support.server", web.base());
        return web;
    }

    /** What the user grants at the permission prompts. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    public static ActivityController<MasterDetailMainActivity> launch() {
        // The phone starts the app's service when the activity binds to it.
        System.setProperty("robolectric.bindRealServices", "true");
        // The phone creates the app's content providers as it starts it; Picasso's hands Picasso its context.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        return Robolectric.buildActivity(MasterDetailMainActivity.class).setup();
    }

    /** Lets the main looper and the stand-in's threads run for the given time. */
    public static void runFor(long seconds) throws InterruptedException {
        runUntil(() -> false, seconds);
    }

    /** Runs the main looper and the stand-in's threads until the condition holds; false if it never does. */
    public static boolean runUntil(BooleanSupplier condition, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    public static File screenshot(Activity activity, File file) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }
}
