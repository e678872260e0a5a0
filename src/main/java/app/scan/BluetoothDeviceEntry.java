/*
 * Wraps one scan result as a list entry: the Bluetooth device, its last three RSSI readings, the
 * first manufacturer-specific payload as a TrafficSignal, a cached name, a model chosen from the
 * advertised service UUIDs, and a time-to-live counter. The owner creates an entry on first
 * sighting and calls update on later sightings, which resets the counter to 5. It calls tick once
 * per scan round, and isExpired becomes true once the counter reaches 0. Equality and hashing use
 * the device address, so a later sighting of the same device matches the entry already stored.
 * Parcelling keeps only the average RSSI, so a restored entry starts with a one-reading history.
 */
package app.scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import app.model.TrafficSignal;

import app.ble.DeviceManager;
import app.ble.GattClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class BluetoothDeviceEntry implements Comparable<BluetoothDeviceEntry>, Parcelable {
    public static final Creator<BluetoothDeviceEntry> CREATOR = new Creator<BluetoothDeviceEntry>() {
        @Override
        public BluetoothDeviceEntry createFromParcel(Parcel in) {
            return new BluetoothDeviceEntry(in);
        }

        @Override
        public BluetoothDeviceEntry[] newArray(int size) {
            return new BluetoothDeviceEntry[size];
        }
    };
    private final BluetoothDevice device;
    /**
     * Holds at most three readings, oldest first; every constructor seeds it with one value, so it
     * is never empty.
     */
    private final ArrayList<Integer> rssiHistory;
    private TrafficSignal manufacturerData;
    private String name;
    /**
     * Stays Unknown when the entry is built without both a device and a scan record.
     */
    private DeviceManager.DeviceModel connectionType = DeviceManager.DeviceModel.Unknown;
    // Number of scan rounds left before the entry is considered gone
    private int ttlCounter;

    /**
     * With a null scanRecord the entry is named "iCCU" and keeps the Unknown model; a null device
     * with a record skips all parsing.
     */
    BluetoothDeviceEntry(BluetoothDevice device, int rssi, ScanRecord scanRecord) {
        ArrayList<Integer> arrayList = new ArrayList<>();
        this.rssiHistory = arrayList;
        arrayList.add(Integer.valueOf(rssi));
        this.device = device;
        if (scanRecord == null) {
            this.name = "iCCU";
        }
        if (!(device == null || scanRecord == null)) {
            // Only the first manufacturer id in the record is used; any other ids are ignored.
            if (scanRecord.getManufacturerSpecificData().size() > 0) {
                int manufacturerId = scanRecord.getManufacturerSpecificData().keyAt(0);
                byte[] data = scanRecord.getManufacturerSpecificData(manufacturerId);
                if (data != null) {
                    this.manufacturerData = new TrafficSignal(manufacturerId, data);
                }
            }
            List<ParcelUuid> serviceUUIDs = scanRecord.getServiceUuids();
            // iNS is checked before iNX, and a record that advertises neither service falls back
            // to iNav rather than Unknown.
            DeviceManager.DeviceModel deviceModel = DeviceManager.DeviceModel.iNS;
            if (serviceUUIDs != null && serviceUUIDs.contains(GattClient.getServiceParcelUuid(deviceModel))) {
                this.connectionType = deviceModel;
            } else {
                List<ParcelUuid> serviceUUIDs2 = scanRecord.getServiceUuids();
                DeviceManager.DeviceModel deviceModel2 = DeviceManager.DeviceModel.iNX;
                if (serviceUUIDs2 != null && serviceUUIDs2.contains(GattClient.getServiceParcelUuid(deviceModel2))) {
                    this.connectionType = deviceModel2;
                } else {
                    this.connectionType = DeviceManager.DeviceModel.iNav;
                }
            }
        }
        this.ttlCounter = 5;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; the single int read here is the
     * average RSSI, not the full history.
     */
    private BluetoothDeviceEntry(Parcel in) {
        this.device = (BluetoothDevice) in.readParcelable(BluetoothDevice.class.getClassLoader());
        ArrayList<Integer> arrayList = new ArrayList<>();
        this.rssiHistory = arrayList;
        arrayList.add(Integer.valueOf(in.readInt()));
        this.manufacturerData = (TrafficSignal) in.readParcelable(TrafficSignal.class.getClassLoader());
        this.name = in.readString();
        this.connectionType = (DeviceManager.DeviceModel) in.readSerializable();
        this.ttlCounter = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A raw BluetoothDevice is also accepted and compared with the wrapped device. Two entries
     * without a device are equal. If either address is null, the result is false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof BluetoothDevice) {
            if (this.device != null) {
                return this.device.equals(obj);
            }
            return false;
        } else if (!(obj instanceof BluetoothDeviceEntry)) {
            return false;
        } else {
            BluetoothDeviceEntry deviceWrapper = (BluetoothDeviceEntry) obj;
            if (getDevice() == null && deviceWrapper.getDevice() == null) {
                return true;
            }
            if (getDevice() == null) {
                return false;
            }
            if (deviceWrapper.getDevice() == null) {
                return false;
            }
            if (getDevice().getAddress() == null || deviceWrapper.getDevice().getAddress() == null) {
                return false;
            }
            return getDevice().getAddress().equals(deviceWrapper.getDevice().getAddress());
        }
    }

    /**
     * Matches equals: the address hash, or 0 when there is no device or no address.
     */
    @Override
    public int hashCode() {
        if (getDevice() == null || getDevice().getAddress() == null) {
            return 0;
        }
        return getDevice().getAddress().hashCode();
    }

    /**
     * Orders by stronger average RSSI first: for this=-50 and other=-70, Integer.compare(-70, -50)
     * is negative, so this sorts ahead. Ties are broken by display name in reverse order, which
     * may resolve and cache the name.
     */
    @Override
    public int compareTo(BluetoothDeviceEntry other) {
        int compare = Integer.compare(other.getAverageRssi(), getAverageRssi());
        if (compare == 0) {
            return other.getDisplayName().compareTo(getDisplayName());
        }
        return compare;
    }

    /**
     * Entries without a device never count down, so they never expire.
     */
    void tick() {
        if (this.device != null) {
            this.ttlCounter--;
        }
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    public DeviceManager.DeviceModel getConnectionType() {
        return this.connectionType;
    }

    public String getConnectionTypeName() {
        DeviceManager.DeviceModel type = getConnectionType();
        // Unknown also falls into the default branch and is shown as "iNav".
        switch (type) {
            case iNS:
                return "iNS";
            case iNX:
                return "iNX";
            default:
                return "iNav";
        }
    }

    /**
     * The result is cached in name. The alias, read by reflection, is used only if it is longer
     * than 3 characters; otherwise "New Button" is kept. getName is tried only when that
     * reflection throws and a Context is given. From API 31 it also requires BLUETOOTH_CONNECT. If
     * getName returns null, name stays null and the next call resolves again.
     */
    public String resolveName(Context ctx) {
        if (this.name == null) {
            String localDeviceName = "New Button";
            try {
                String deviceName = (String) this.device.getClass().getMethod("getAlias", new Class[0]).invoke(this.device, new Object[0]);
                if (deviceName != null && deviceName.length() > 3) {
                    localDeviceName = deviceName;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (ctx != null) {
                    try {
                        if (Build.VERSION.SDK_INT >= 31) {
                            if (ContextCompat.checkSelfPermission(ctx, "android.permission.BLUETOOTH_CONNECT") == 0) {
                                localDeviceName = this.device.getName();
                            }
                        } else {
                            localDeviceName = this.device.getName();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            this.name = localDeviceName;
        }
        return this.name;
    }

    public TrafficSignal getManufacturerData() {
        return this.manufacturerData;
    }

    /**
     * Passes no Context, so the permission-gated getName fallback is never reached from here.
     */
    public String getDisplayName() {
        return resolveName((Context) null);
    }

    /**
     * Integer mean, truncated toward zero: -61, -62 and -64 sum to -187, and -187/3 gives -62.
     */
    public int getAverageRssi() {
        int total = this.rssiHistory.size();
        int running = 0;
        if (total > 0) {
            Iterator<Integer> it = this.rssiHistory.iterator();
            while (it.hasNext()) {
                running += it.next().intValue();
            }
            running /= total;
        }
        return running;
    }

    /**
     * Adds the reading, then merges new manufacturer data into the existing TrafficSignal object
     * instead of replacing it. The stored name is overwritten whenever it differs from the
     * record's name, including being set to null when the record carries none. Finally the
     * time-to-live is reset to 5.
     */
    void update(int rssi, ScanRecord scanRecord) {
        addRssi(rssi);
        if (scanRecord != null && scanRecord.getManufacturerSpecificData().size() > 0) {
            int manufacturerId = scanRecord.getManufacturerSpecificData().keyAt(0);
            byte[] data = scanRecord.getManufacturerSpecificData(manufacturerId);
            if (data != null) {
                TrafficSignal latest = new TrafficSignal(manufacturerId, data);
                TrafficSignal currentM = this.manufacturerData;
                if (currentM == null) {
                    this.manufacturerData = latest;
                } else {
                    currentM.updateFrom(latest);
                }
            }
        }
        if (scanRecord != null) {
            if ((this.name != null && !this.name.equals(scanRecord.getDeviceName())) || (this.name == null && scanRecord.getDeviceName() != null)) {
                this.name = scanRecord.getDeviceName();
            }
        }
        this.ttlCounter = 5;
    }

    /**
     * Keeps a sliding window of the last three readings by dropping from the front.
     */
    public void addRssi(int rssi) {
        this.rssiHistory.add(Integer.valueOf(rssi));
        while (this.rssiHistory.size() > 3) {
            this.rssiHistory.remove(0);
        }
    }

    @Override
    public String toString() {
        if (getDevice() == null) {
            return "iCCU";
        }
        return String.format(Locale.US, "%s", new Object[]{getDevice().toString()});
    }

    boolean isExpired() {
        return this.ttlCounter <= 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.device, 0);
        // Writes the average, not the history, so the Parcel constructor can restore just one
        // reading.
        dest.writeInt(getAverageRssi());
        dest.writeParcelable(this.manufacturerData, 0);
        dest.writeString(this.name);
        dest.writeSerializable(this.connectionType);
        dest.writeInt(this.ttlCounter);
    }
}
