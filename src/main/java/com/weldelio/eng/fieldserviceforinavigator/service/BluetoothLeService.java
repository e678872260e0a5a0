package com.weldelio.eng.fieldserviceforinavigator.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import app.ble.DeviceManager;
import app.ble.GattClient;
import app.ble.WifiConnection;
import app.scan.BluetoothDeviceEntry;

/**
 * Holds the link to one device for the activity and its fragments, which bind to it. The device
 * comes in the bind intent; the Wi-Fi row of the device list is the entry without a Bluetooth
 * device. Every DeviceManager message goes out as a broadcast whose action is the message.
 */
public class BluetoothLeService extends Service implements DeviceManager.MessageListener {
    private static final String TAG = "BluetoothLeService";
    private static final String EXTRA_DEVICE = "DEVICE_ENTRY";

    private final IBinder binder = new LocalBinder();
    private BluetoothDeviceEntry deviceEntry;
    /**
     * The link connect() made, until it reports its end.
     */
    private volatile DeviceManager deviceManager;
    /**
     * Counts connect() calls, so that the end of an earlier link leaves the current one alone.
     */
    private volatile int connection;
    /**
     * Set by DEVICE_READY and cleared when the link ends or never comes up; the manager is only
     * handed out while it is set.
     */
    private volatile boolean linkReady;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * GattClient waits in WaitForBonding until it hears that the device it connects to is bonded.
     */
    private final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DeviceManager manager = deviceManager;
            if (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE) == BluetoothDevice.BOND_BONDED
                    && manager instanceof GattClient && deviceEntry.getDevice().equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
                ((GattClient) manager).onDeviceBonded();
            }
        }
    };

    public static Intent createIntent(Context ctx, BluetoothDeviceEntry entry) {
        return new Intent(ctx, BluetoothLeService.class).putExtra(EXTRA_DEVICE, entry);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(bondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    @Override
    public IBinder onBind(Intent intent) {
        deviceEntry = intent.getParcelableExtra(EXTRA_DEVICE);
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(bondStateReceiver);
        disconnect();
        super.onDestroy();
    }

    /**
     * Connects over TCP for the Wi-Fi row and over GATT otherwise. The outcome arrives as
     * broadcasts.
     */
    public void connect() {
        Log.d(TAG, "Connecting to " + deviceEntry);
        final int generation = ++connection;
        DeviceManager.MessageListener listener = new DeviceManager.MessageListener() {
            @Override
            public void onMessage(String message, byte[] payload) {
                onLinkMessage(message, payload, generation);
            }
        };
        if (deviceEntry.getDevice() == null) {
            deviceManager = WifiConnection.create(getApplicationContext(), listener);
        } else {
            deviceManager = GattClient.connect(getApplicationContext(), deviceEntry, listener);
        }
    }

    /**
     * GattClient reports the end as DEVICE_DISCONNECTED_SILENTLY once the link is down,
     * WifiConnection as DEVICE_DISCONNECTED at once.
     */
    public void disconnect() {
        DeviceManager manager = deviceManager;
        if (manager != null) {
            manager.reset();
        }
    }

    /**
     * Null while no link is up.
     */
    public DeviceManager getDeviceManager() {
        return linkReady ? deviceManager : null;
    }

    public DeviceManager getCcuManager() {
        return getDeviceManager();
    }

    public DeviceManager getDevice() {
        return getDeviceManager();
    }

    /**
     * The name the device list shows for the device being connected.
     */
    public String getDeviceName() {
        return deviceEntry != null ? deviceEntry.resolveName(this) : null;
    }

    /**
     * Runs on GATT callback threads or the Wi-Fi executor thread.
     */
    @Override
    public void onMessage(String message, byte[] payload) {
        onLinkMessage(message, payload, connection);
    }

    private void onLinkMessage(String message, byte[] payload, int generation) {
        Log.d(TAG, "Device message: " + message);
        switch (message) {
            case "DEVICE_READY":
                linkReady = true;
                break;
            case "DEVICE_DISCONNECTED":
            case "DEVICE_DISCONNECTED_SILENTLY":
                if (generation == connection) {
                    deviceManager = null;
                    linkReady = false;
                }
                break;
            case "DEVICE_PROBLEM_CONNECTING":
                // A failed Logon leaves the link up, for disconnect() to close.
                linkReady = false;
                break;
        }
        sendBroadcast(new Intent(message).setPackage(getPackageName()));
    }
}
