/*
 * Holds SNTP time settings and reads them from a 16-byte block. Bytes 0–3 and 4–7 are the two
 * server addresses, 8–9 the refresh hours, byte 10 the enabled flag, byte 11 flags, and bytes
 * 12–15 the time-zone offset as a float. fromBytes builds a new object from such a block. toBytes
 * writes the fields back in the same order through ByteUtils helpers. describe and toString render
 * the fields as text.
 */
package app.firmware;

import android.content.Context;

import app.model.ByteUtils;
import app.ui.DateTimeSettingsFragment;
import app.util.ByteArrays;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SntpSettings implements Cloneable {
    private boolean enabled = false;
    private InetAddress primaryServer;
    private InetAddress alternateServer;
    private int refreshHours;
    private float timeZoneOffset;
    private byte flags;

    /**
     * Both servers start as the address built from four zero bytes, with a 24-hour refresh, offset
     * -8, no flags, and SNTP disabled.
     */
    public SntpSettings () {
        byte[] defaultIP = new byte[] { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };
        try {
            primaryServer = Inet4Address.getByAddress(defaultIP);
            alternateServer = Inet4Address.getByAddress(defaultIP);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.refreshHours = 24;
        this.timeZoneOffset = -8;
        this.flags = 0;
    }

    /**
     * Returns null instead of a half-filled object when readFrom fails, for example when
     * bytes[offset + 10] lies past the end of the array.
     */
    public static SntpSettings fromBytes (byte[] bytes, int offset) {
        SntpSettings result = new SntpSettings();
        return result.readFrom(bytes, offset) ? result : null;
    }

    /**
     * super.clone copies the fields one by one, so the clone shares the same InetAddress objects
     * as the original.
     */
    public SntpSettings clone () {
        try {
            return (SntpSettings)super.clone();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Writes fields in readFrom's order: servers, refresh hours, enabled, flags, then offset. Each
     * field's byte width and byte order come from the ByteUtils helpers used here.
     */
    public byte[] toBytes () {
        List<Byte> bytes = new ArrayList<>();
        bytes.addAll(ByteUtils.toByteList(ByteUtils.addressBytes(this.primaryServer)));
        bytes.addAll(ByteUtils.toByteList(ByteUtils.addressBytes(this.alternateServer)));
        bytes.addAll(ByteUtils.intToByteList(this.refreshHours));
        // Enabled is written as 1 or 0, matching readFrom, which treats only 1 as enabled.
        bytes.add((byte)(this.enabled ? 1 : 0));
        bytes.add(this.flags);
        bytes.addAll(ByteUtils.toByteList(ByteUtils.floatToBytes(this.timeZoneOffset)));
        return ByteArrays.toPrimitive(bytes.toArray(new Byte[0]));
    }

    /**
     * Lists the servers, the refresh interval and the time-zone name only when enabled.
     * fromSaveFile is passed unchanged to DateTimeSettingsFragment.getTimeZoneName.
     */
    public String describe (Context context, boolean fromSaveFile) {
        StringBuilder builder = new StringBuilder();
        builder.append("SNTP Time Synchronization: ");
        builder.append(this.isEnabled() ? "Enabled" : "Disabled");
        builder.append("\r\n");
        if (this.isEnabled()) {
            builder.append("  Primary SNTP Server: ");
            builder.append(this.getPrimaryServer().getHostAddress());
            builder.append("\r\n");
            builder.append("  Alternate SNTP Server: ");
            builder.append(this.getAlternateServer().getHostAddress());
            builder.append("\r\n");
            builder.append("  SNTP Refresh Interval: ");
            builder.append(String.format(Locale.US, "%d hours\r\n", this.getRefreshHours()));
            builder.append("  Time Zone: ");
            builder.append(DateTimeSettingsFragment.getTimeZoneName(context, this.getTimeZoneOffset(), fromSaveFile));
            builder.append("\r\n");
        }
        return builder.toString();
    }

    public float getTimeZoneOffset () {
        return this.timeZoneOffset;
    }

    /**
     * A null server is reported as the address built from four zero bytes, so describe gets an
     * address rather than null. Null is returned only if building that address throws.
     */
    public InetAddress getPrimaryServer () {
        if (primaryServer != null) {
            return primaryServer;
        } else {
            try {
                byte[] defaultIP = new byte[] { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };
                return Inet4Address.getByAddress(defaultIP);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    public boolean equals (Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof SntpSettings)) { return false; }
        SntpSettings settings = (SntpSettings)obj;
        // Compares the raw address bytes rather than the InetAddress objects, and compares the
        // offset with float ==, so offsets must match exactly.
        return Arrays.equals(settings.primaryServer.getAddress(), primaryServer.getAddress()) &&
                Arrays.equals(settings.alternateServer.getAddress(), alternateServer.getAddress()) &&
                this.refreshHours == settings.refreshHours &&
                this.timeZoneOffset == settings.timeZoneOffset &&
                this.enabled == settings.enabled &&
                this.flags == settings.flags;
    }

    public InetAddress getAlternateServer () {
        if (alternateServer != null) {
            return alternateServer;
        } else {
            try {
                byte[] defaultIP = new byte[] { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };
                return Inet4Address.getByAddress(defaultIP);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    public int getRefreshHours () {
        return this.refreshHours;
    }

    public boolean isEnabled () {
        return this.enabled;
    }

    /**
     * Fills the fields in order from bytes starting at offset. The address and offset bytes pass
     * through ByteUtils.reverseBytes, and the float is then read by ByteBuffer in its default
     * big-endian order. On an exception it returns false, but fields assigned before the failure
     * keep their new values.
     */
    public boolean readFrom (byte[] bytes, int offset) {
        try {
            this.primaryServer = Inet4Address.getByAddress(ByteUtils.reverseBytes(ByteUtils.copyRange(bytes, offset, 4)));
            this.alternateServer = Inet4Address.getByAddress(ByteUtils.reverseBytes(ByteUtils.copyRange(bytes, offset + 4, 4)));
            this.refreshHours = ByteUtils.readUInt16At(bytes, offset + 8);
            // Any byte other than 1 counts as disabled.
            this.enabled = bytes[offset + 10] == 1;
            this.flags = bytes[offset + 11];
            this.timeZoneOffset = ByteBuffer.wrap(ByteUtils.reverseBytes(ByteUtils.copyRange(bytes, offset + 12, 4))).getFloat();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public void setEnabled (boolean flag) {
        enabled = flag;
    }

    public void setTimeZoneOffset (float value) {
        timeZoneOffset = value;
    }

    public void setPrimaryServer (InetAddress ip) { primaryServer = ip; }

    public void setAlternateServer (InetAddress ip) { alternateServer = ip; }

    public void setRefreshHours (int hours) { refreshHours = hours; }

    /**
     * The offset prints with a sign and one decimal place; for example, -8 prints as -8.0 and 5.5
     * as +5.5.
     */
    public String toString () {
        String enabledText = this.enabled ? "Enabled" : "Disabled";
        String primaryIP = this.primaryServer.getHostAddress();
        String alternateIP = this.alternateServer.getHostAddress();

        return String.format(Locale.US,"%s | IP1: %s | IP2: %s | Refresh every %d hours | GMT Offset: %+.1f",
                enabledText, primaryIP, alternateIP, this.refreshHours, this.timeZoneOffset);
    }
}
