/*
 * Decodes six bytes into a decimal serial string. The first two bytes give the device and major
 * version, and the last four are read as one value that is split into minor and build numbers.
 */
package app.model;

import android.util.Log;

import java.util.Locale;

public class SerialNumber {

    byte[] raw = new byte[6];
    String value;

    public SerialNumber(byte[] data, int index) {
        if (data.length >= 6) {
            System.arraycopy(data, index, raw, 0, 6);
        }
        parse(raw, 0);
    }

    public byte[] getRaw() {
        return raw;
    }

    public String getValue() {
        return value;
    }

    public void parse(byte[] buffer, int start) {
        if ( buffer.length >= start + 6) {
            int device = buffer[start] & 0xFF;
            int majorVersion = buffer[start + 1] & 0xFF;
            byte[] bytes = ByteUtils.copyRange(buffer, start + 2, 4);
            long value = ByteUtils.readLong(bytes, 0);
            // Bits 12 to 31 of the read value give minor and bits 0 to 11 give build. The format
            // widths are minimums, so a minor above 999999 or a build above 999 makes the string
            // longer. Example: device 3, major 1, minor 42, build 7 gives "0301000042007".
            int minor = (int) (value >> 12) & 0xFFFFF;
            int build = (int) (value & 0xFFF);
            this.value = String.format(Locale.US, "%02d%02d%06d%03d", device, majorVersion, minor, build);
            Log.d("SerialNumber", "setSerialNumber: " + ByteUtils.toHexString(buffer, start, true) + " - " + this.value);
        } else {
            // A buffer with fewer than start + 6 bytes is not read and gets this marker text
            // instead.
            this.value = "Invalid";
        }
    }
}
