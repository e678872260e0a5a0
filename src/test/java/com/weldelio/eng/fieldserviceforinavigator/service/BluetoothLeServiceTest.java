/*
 * Drives BluetoothLeService end to end against simulated units, one reached over Bluetooth LE and
 * one over Wi-Fi, and checks the state the DeviceManager loads from them. A receiver registered
 * before each test records the service's broadcast actions in order. Each test then follows the
 * same sequence: connect and wait for DEVICE_READY, log in and wait for CORRECT_PASSWORD, then
 * load the device state and wait for its completion callback. The await helper advances the main
 * looper between checks so that timers and broadcasts get delivered.
 */
package com.weldelio.eng.fieldserviceforinavigator.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import app.ble.DeviceManager;
import app.model.SerialNumber;
import app.model.Version;
import app.scan.BluetoothDeviceEntry;
import stubs.device.BleStandIn;
import stubs.device.StandInDevice;
import stubs.device.TcpStandIn;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver and polled by await; tests wait on an action by looking it up here,
     * so an action counts once it has arrived at any point.
     */
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter("DEVICE_READY");
        filter.addAction("CORRECT_PASSWORD");
        filter.addAction("INCORRECT_PASSWORD");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void buttonOverBluetoothRefusesAWrongPasswordThenLoadsItsState() throws Exception {
        StandInDevice unit = StandInDevice.load("twowire");
        ScanResult scan = new BleStandIn(context, unit).scanResult;
        DeviceManager manager = connect(entry(scan.getDevice(), scan.getScanRecord()));

        // Appending a character guarantees a password that differs from the real one; the same
        // manager is then logged in correctly, so a refusal must leave the session usable.
        manager.login(unit.password + "0");
        await(() -> broadcasts.contains("INCORRECT_PASSWORD"));
        DeviceManager loaded = logInAndLoad(manager, unit.password);

        StandInDevice.Node button = unit.node(62);
        assertEquals(new SerialNumber(button.serial, 0).getValue(), loaded.getSelectedButton().getSerialNumber().getValue());
        assertEquals(new Version(button.major, button.minor), loaded.getSelectedButton().getFirmwareVersion());
        assertEquals(3, loaded.getButtons().size());
    }

    @Test
    public void cabinetUnitOverWifiLoadsItsState() throws Exception {
        StandInDevice unit = StandInDevice.load("cabinet");
        try (TcpStandIn standIn = new TcpStandIn(unit, 0)) {
            System.setProperty("wifi.host", "127.0.0.1");
            System.setProperty("wifi.port", String.valueOf(standIn.getPort()));
            // The entry has no Bluetooth device or scan record, so the service reaches the unit
            // through the wifi.host and wifi.port properties set just above.
            DeviceManager loaded = logInAndLoad(connect(entry(null, null)), unit.password);

            StandInDevice.Node cabinet = unit.node(63);
            assertEquals(new SerialNumber(cabinet.serial, 0).getValue(), loaded.getHostDeviceInfo().getValue());
            assertEquals(new Version(cabinet.major, cabinet.minor), loaded.getDeviceVersion());
            assertEquals(1, loaded.getButtons().size());
        } finally {
            // Cleared in finally so later tests in the same JVM never inherit the address, even
            // when an assertion fails.
            System.clearProperty("wifi.host");
            System.clearProperty("wifi.port");
        }
    }

    /** The device list builds its entries with a package-private constructor. */
    private static BluetoothDeviceEntry entry(BluetoothDevice device, ScanRecord record) throws Exception {
        Constructor<BluetoothDeviceEntry> constructor =
                BluetoothDeviceEntry.class.getDeclaredConstructor(BluetoothDevice.class, int.class, ScanRecord.class);
        constructor.setAccessible(true);
        // -60 fills the constructor's int argument and matches the signal strength BleStandIn puts
        // in its scan result.
        return constructor.newInstance(device, -60, record);
    }

    private DeviceManager connect(BluetoothDeviceEntry entry) throws Exception {
        Intent intent = BluetoothLeService.createIntent(context, entry);
        // The intent from createIntent carries the entry into the service, and create() runs its
        // onCreate.
        BluetoothLeService created = Robolectric.buildService(BluetoothLeService.class, intent).create().get();
        // onBind is called directly instead of binding through the context; the returned
        // LocalBinder gives access to the service instance.
        BluetoothLeService service = ((BluetoothLeService.LocalBinder) created.onBind(intent)).getService();
        service.connect();
        await(() -> broadcasts.contains("DEVICE_READY"));
        return service.getDeviceManager();
    }

    private DeviceManager logInAndLoad(DeviceManager manager, String password) throws Exception {
        manager.login(password);
        await(() -> broadcasts.contains("CORRECT_PASSWORD"));
        AtomicBoolean loaded = new AtomicBoolean();
        // loadDeviceState reports completion only through this callback, so a flag turns it into a
        // condition that await can poll.
        manager.loadDeviceState(() -> loaded.set(true));
        await(loaded::get);
        return manager;
    }

    /** The stand-ins answer on their own threads; the app's timers and broadcasts run on the main looper. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms looper time plus 10 ms of sleep, which allows about 10 s of
        // simulated time before giving up.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // A condition still false after the last round fails the test here rather than letting the
        // caller continue.
        assertTrue(condition.getAsBoolean());
    }
}
