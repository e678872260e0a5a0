/*
 * Keeps one scanned Bluetooth device with every RSSI reading taken for it and its latest scan
 * record. A caller finds an entry with indexOfDevice, then appends readings with addRssi and
 * replaces the record with setScanRecord; getAverageRssi reduces the readings to one integer.
 */
package app.scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

import java.util.ArrayList;

/**
 * Stores a single Bluetooth Device discovered by the scan
 */
public class DeviceEntry {

    private BluetoothDevice device;
    /**
     * Never empty once constructed, since the constructor adds the first reading; readings are
     * only appended.
     */
    private ArrayList<Integer> rssiValues;
    private ScanRecord scanRecord;


    public DeviceEntry(BluetoothDevice btDevice, int rssi, ScanRecord newScanRecord) {
        this.device = btDevice;
        this.rssiValues = new ArrayList<Integer>();
        //Add the first RSSI value
        this.rssiValues.add(rssi);
        this.scanRecord = newScanRecord;

    }
    public static int indexOfDevice(ArrayList<DeviceEntry> list, BluetoothDevice device) {
        int currentIndex = 0;
        int foundIndex = DEVICE_NOT_FOUND;
        //Search curList
        for (DeviceEntry entry : list) {
            //Check for a match
            if ((entry.device != null) && (entry.device.equals(device))) {
                foundIndex = currentIndex;
                break;
            }
            //Increment
            currentIndex += 1;
        }
        return foundIndex;
    }

    public void addRssi(int rssi) {
        rssiValues.add(rssi);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getAverageRssi() {
        int sum = 0;
        int result = 0;
        if (rssiValues.size() == 1) {
            result = rssiValues.get(0);
        } else if (rssiValues.size() > 1) {
            for (Integer rssi : rssiValues) {
                sum += rssi;
            }
            // Integer division truncates toward zero: readings -60 and -65 sum to -125, giving
            // -62.
            result = sum / rssiValues.size();
        }
        return result;
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    public void setScanRecord(ScanRecord record) {
        // Replaces the earlier record rather than merging it; null is stored as given.
        scanRecord = record;
    }

    public static final int DEVICE_NOT_FOUND = -1;
}
