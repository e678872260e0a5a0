/*
 * Host program for runs, not part of the app: it plays the phone and the field for
 * MasterDetailMainActivity under Robolectric. It starts the device stand-in for one unit
 * (-Dunit=twowire|mx|cabinet, default twowire), puts the phone on the cabinet unit's Wi-Fi for
 * the cabinet unit, grants what a user grants at the permission prompts, starts the real
 * activity, lets it run for -Dseconds (default 10) and saves the screen to target/app-screen.png.
 * Run it with: mvn -B test -Dtest=StartApp -Dunit=twowire
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import stubs.device.BleStandIn;
import stubs.device.StandInDevice;
import stubs.device.TcpStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String name = System.getProperty("unit", "twowire");
        StandInDevice unit = StandInDevice.load(name);
        TcpStandIn tcp = null;
        if ("wifi".equals(unit.family)) {
            tcp = new TcpStandIn(unit, 0);
            System.setProperty("wifi.host", "127.0.0.1");
            System.setProperty("wifi.port", String.valueOf(tcp.getPort()));
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID("\"iCCU3_" + name + "\"");
            shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
            shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        } else {
            new BleStandIn(app, unit);
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);

        ActivityController<MasterDetailMainActivity> controller =
                Robolectric.buildActivity(MasterDetailMainActivity.class).setup();
        run(Long.getLong("seconds", 10));

        View screen = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/app-screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file.getAbsolutePath());
        if (tcp != null) {
            tcp.close();
        }
    }

    /** Lets the main looper and the stand-in's threads run for the given time. */
    public static void run(long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
