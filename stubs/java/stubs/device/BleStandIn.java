package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * TEST STAND-IN, not product code. It presents a StandInDevice through Robolectric's Bluetooth
 * shadows the way GattClient finds and uses a unit (inventory device.md, section 3): a scan
 * result advertising the family's service, the data service GattClient discovers, probes and
 * subscribes to, and a notification answering each write. The callbacks reach the app on the
 * stand-in's own thread, as the platform's arrive on binder threads.
 */
public class BleStandIn {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Per family: advertised service, data service, notify characteristic, write characteristic. */
    private static final Map<String, String[]> GATT = Map.of(
            "B", new String[]{"60054001-F97C-C5A3-9941-1C799C307DDF", "60055001-F97C-C5A3-9941-1C799C307DDF",
                    "60055002-F97C-C5A3-9941-1C799C307DDF", "60055003-F97C-C5A3-9941-1C799C307DDF"},
            "C", new String[]{"8EE74001-818D-CF84-A142-DC849F91BEE7", "8EE75001-818D-CF84-A142-DC849F91BEE7",
                    "8EE75002-818D-CF84-A142-DC849F91BEE7", "8EE75003-818D-CF84-A142-DC849F91BEE7"},
            "A", new String[]{"5EE1B93C-3DF6-11E4-9D9F-164230D1DF67", "5EE1B93C-3DF6-11E4-9D9F-164230D1DF67",
                    "BBBBBBBB-3DF6-11E4-9D9F-164230D1DF67", "AAAAAAAA-3DF6-11E4-9D9F-164230D1DF67"});
    /** Family A's second service, MLDP: its data characteristic carries raw bytes outside the packets. */
    private static final UUID MLDP = UUID.fromString("00035B03-58E6-07DD-021A-08123A000300"),
            MLDP_DATA = UUID.fromString("00035B03-58E6-07DD-021A-08123A000301");

    private final StandInDevice device;
    private final String[] uuids;
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    public final ScanResult scanResult;

    /** Switches the phone's Bluetooth on and puts the unit's advertisement where a scan finds it. */
    public BleStandIn(Context context, StandInDevice device) {
        this.device = device;
        this.uuids = GATT.get(device.family);
        String name = device.node(62).name;
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(device.address);
        ShadowBluetoothDevice shadow = shadowOf(bluetoothDevice);
        shadow.setName(name);
        shadow.setAlias(name);
        shadow.setGattConnectionInterceptor(this::attach);
        if ("A".equals(device.family)) {
            // A family-A unit is paired with the phone before the app connects to it.
            shadow.setBondState(BluetoothDevice.BOND_BONDED);
        }
        scanResult = new ScanResult(bluetoothDevice, advertisement(UUID.fromString(uuids[0]), name), -60, 0);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(scanResult);
    }

    /** Flags, the complete list of 128-bit services (little-endian) and the complete local name. */
    private static ScanRecord advertisement(UUID service, String name) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer data = ByteBuffer.allocate(23 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        data.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        data.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        data.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        return ScanRecord.parseFromBytes(data.array());
    }

    /** Runs for each connectGatt: sets up the unit's side of the link, which comes up shortly after. */
    private void attach(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuids[1]), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The only readable characteristic, without encryption, so GattClient's probe read passes
        // without bonding. The shadow answers a read only when the characteristic holds a value.
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(uuids[2]),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        notify.setValue(new byte[0]);
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(uuids[3]),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        Link link = new Link(shadow.getGattCallback(), notify);
        shadow.setGattCallback(link);
        device.push = packet -> radio.schedule(() -> link.notifyApp(gatt, packet), 15, TimeUnit.MILLISECONDS);
        device.dropLink = () -> radio.schedule(() -> shadow.notifyDisconnection(device.address), 15, TimeUnit.MILLISECONDS);
        if ("A".equals(device.family)) {
            BluetoothGattService mldp = new BluetoothGattService(MLDP, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(MLDP_DATA,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
            data.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            mldp.addCharacteristic(data);
            shadow.addDiscoverableService(mldp);
            shadow.allowCharacteristicNotification(data);
            // 20 bytes a notification, in order.
            device.raw = bytes -> {
                for (int i = 0; i < bytes.length; i += 20) {
                    byte[] chunk = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20));
                    radio.schedule(() -> {
                        data.setValue(chunk);
                        link.app.onCharacteristicChanged(gatt, data, chunk);
                    }, 15, TimeUnit.MILLISECONDS);
                }
            };
        }
        radio.schedule(() -> shadow.notifyConnection(device.address), 200, TimeUnit.MILLISECONDS);
    }

    /**
     * Takes the shadow's callbacks, which it makes inside the app's calls, and hands them to the
     * app's callback on the radio thread. Each write is answered there with a notification, once
     * the app has subscribed.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notify;
        private volatile boolean subscribed;

        Link(BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.app = app;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            radio.execute(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            radio.execute(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            radio.execute(() -> app.onCharacteristicRead(gatt, characteristic, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getCharacteristic() == notify) {
                subscribed = descriptor.getValue()[0] != 0;
            }
            radio.execute(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] packet = characteristic.getValue().clone();
            // The write response and the reply come one connection interval later, as over the air.
            radio.schedule(() -> {
                app.onCharacteristicWrite(gatt, characteristic, status);
                if (MLDP_DATA.equals(characteristic.getUuid())) {
                    // Raw bytes, outside the packets: a sound's frames (AudioCommands) or an image upload's.
                    if (!device.group(AudioCommands.class).raw(device, packet)) {
                        device.group(FirmwareCommands.class).raw(device, packet);
                    }
                    return;
                }
                byte[] reply = device.answer(packet);
                if (reply != null) {
                    notifyApp(gatt, reply);
                }
            }, 15, TimeUnit.MILLISECONDS);
        }

        void notifyApp(BluetoothGatt gatt, byte[] packet) {
            if (subscribed) {
                notify.setValue(packet);
                app.onCharacteristicChanged(gatt, notify, packet);
            }
        }
    }
}
