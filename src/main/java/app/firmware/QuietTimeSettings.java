/*
 * Holds quiet-time settings that travel as a four-byte block: an enabled flag, start and end
 * times, and a reduction percentage. parseBytes reads that block and toBytes writes it back in the
 * same order. A parsed block round-trips unchanged, except that a flag other than 0x01 comes back
 * as 0x00. toString renders the values for display.
 */
package app.firmware;

import app.model.ByteUtils;

public class QuietTimeSettings {
    private boolean enabled;
    private byte startTime;
    private byte endTime;
    private byte reductionPercent;

    public QuietTimeSettings() {
        enabled = false;
        startTime = 0;
        endTime = 0;
        reductionPercent = 0;
    }

    /**
     * bytes must not be null, since its length is read first. Fewer than four bytes gives the
     * all-off defaults.
     */
    public QuietTimeSettings(byte[] bytes) {
        if ( bytes.length >= 4 ) {
            parseBytes(bytes);
        } else {
            enabled = false;
            startTime = 0;
            endTime = 0;
            reductionPercent = 0;
        }
    }

    public byte[] toBytes() {
        byte[] result = new byte[4];

        result[0] = (byte)(enabled ? 0x01 : 0x00);
        result[1] = startTime;
        result[2] = endTime;
        result[3] = reductionPercent;

        return result;
    }

    public byte getReductionPercent() {
        return reductionPercent;
    }

    public byte getStartTime() {
        return startTime;
    }

    public byte getEndTime() {
        return endTime;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void parseBytes(byte[] data) {
        if ( data.length >= 4 ) {
            // Only exactly 0x01 counts as enabled, so 0x02 reads as disabled.
            enabled = data[0] == 0x01;
            startTime = data[1];
            endTime = data[2];
            reductionPercent = data[3];
        } else {
            enabled = false;
            startTime = 0;
            endTime = 0;
            reductionPercent = 0;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setReductionPercent(byte reductionPercent) {
        this.reductionPercent = reductionPercent;
    }

    public void setStartTime(byte startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(byte endTime) {
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        String result = "";

        if ( enabled ) {
            result += "Quiet Time: Enabled\r\n";
            // When enabled, the output spans two lines separated by CR LF, the same separator
            // DeviceStatus.describeAll uses.
            result += "  Start Time: " + ByteUtils.formatTime(startTime) + " | End Time: " + ByteUtils.formatTime(endTime) + " | Reduction: " + reductionPercent + "%";
        } else {
            result += "Quiet Time: Disabled";
        }

        return result;
    }
}
