/*
 * Holds a wireless sync setting and converts it to and from bytes in two 5-byte layouts. One
 * layout is the enabled flag, a 16-bit intersection id, the phase and the ped-call flag. The other
 * is a 32-bit id plus the enabled flag.
 */
package app.firmware;

import app.model.ByteUtils;

public class WirelessSync {
    private boolean enabled;
    private long intersectionId;
    private byte phase;
    private boolean pedCallEnabled;

    public static WirelessSync create(boolean enabled, long intersectionId, byte phase, boolean pedCallEnabled) {
        final WirelessSync ws = new WirelessSync();

        ws.setEnabled(enabled);
        ws.setIntersectionId(intersectionId);
        ws.setPhase(phase);
        ws.setPedCallEnabled(pedCallEnabled);

        return ws;
    }

    /**
     * Returns null for input under four bytes. A null array throws.
     */
    public static WirelessSync fromBytes(byte[] data) {
        WirelessSync ws = new WirelessSync();

        if (ws.parse(data)) {
            return ws;
        } else {
            return null;
        }
    }

    public byte[] toBytes() {
        byte[] data = new byte[5];

        data[0] = (byte) (enabled ? 1 : 0);

        byte[] intersectionId = new byte[2];

        // Ids above 65535 do not fit the two-byte field and are written as two zero bytes, so
        // 70000 encodes as 0, 0.
        if (this.intersectionId <= 65535) {
            intersectionId = ByteUtils.uint16ToBytes((int) this.intersectionId);
        }

        System.arraycopy(intersectionId, 0, data, 1, intersectionId.length);
        data[3] = phase;
        data[4] = (byte) (pedCallEnabled ? 1 : 0);

        return data;
    }

    public long getIntersectionId() {
        return intersectionId;
    }

    /**
     * Unlike toBytes, the id here fills four bytes from offset 0 and the enabled flag moves to
     * offset 4.
     */
    public byte[] toIdBytes() {
        byte[] data = new byte[5];
        byte[] id = ByteUtils.uint32ToBytes(intersectionId);

        System.arraycopy(id, 0, data, 0, 4);
        data[4] = (byte) (isEnabled() ? 1 : 0);

        return data;
    }

    public byte getPhase() {
        return phase;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isPedCallEnabled() {
        return pedCallEnabled;
    }

    public boolean parse(byte[] data) {
        boolean success = true;

        // Fewer than four bytes returns false and leaves enabled, id and phase unchanged, but the
        // ped-call flag below is still reset.
        if (data.length >= 4) {
            // Only an exact 1 counts as enabled; any other byte reads as off.
            enabled = data[0] == 1;
            intersectionId = ByteUtils.bytesToUint16(data, 1);
            phase = data[3];
        } else {
            success = false;
        }

        // The fifth byte is optional: a 4-byte record parses successfully with ped call off.
        pedCallEnabled = data.length >= 5 && data[4] == 1;

        return success;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setIntersectionId(long intersectionId) {
        this.intersectionId = intersectionId;
    }

    public void setPedCallEnabled(boolean pedCallEnabled) {
        this.pedCallEnabled = pedCallEnabled;
    }

    public void setPhase(byte phase) {
        this.phase = phase;
    }

    /**
     * A shorter status line than toString, without the phase or ped-call state.
     */
    public String getStatusText() {
        String text = "";

        if (enabled) {
            text += "Wireless Sync On | " + ("Intersection ID: " + intersectionId);
        } else {
            text += "Wireless Sync: Off";
        }

        return text;
    }

    @Override
    public String toString() {
        String text = "";

        if (enabled) {
            text += "Wireless Sync On\r\n";

            text += ("  Intersection ID: " + intersectionId);
            text += (" | Phase: " + phase);
            text += (" | Ped Call Output: " + (pedCallEnabled ? "Enabled" : "Disabled"));
        } else {
            text += "Wireless Sync: Off";
        }

        return text;
    }
}
