/*
 * Decodes four-byte input/preemption records and renders them as text. Each record is filled by
 * load from four consecutive bytes: type, channel, min volume and max volume. describeAll then
 * walks an array of records, skips any whose type is zero, and builds one line per remaining
 * record. Only the two message types get the volume pair on their line. Array position sets the
 * label, and the fourth slot is shown as the preemption input instead of a numbered input.
 */
package app.firmware;

import java.util.Locale;

public class DeviceStatus {
    private byte preemptionType;
    private byte channel;
    private byte minVolume;
    private byte maxVolume;

    /**
     * Numbering is one-based and advances for every record, including skipped ones, so a zero type
     * in slot 2 leaves a gap between input 1 and input 3.
     */
    public static String describeAll(DeviceStatus[] statuses) {
        String result = "GPIn/Preemption:\r\n";

        int index = 1;
        boolean allDisabled = true;

        for ( DeviceStatus s : statuses ) {
            if ( s.getPreemptionType() != 0x00 ) {
                allDisabled = false;

                switch ( s.getPreemptionType() ) {
                    case 0x02:
                    case 0x03:
                        result += "  " + ((index == 4) ? "Preemption" : "GPIn #" + index) + ": " + s.describePreemptionType() + " | " + s.describeChannel() + " | Min Vol: " + s.getMinVolumePercent() + " | Max Vol: " + s.getMaxVolumePercent() + "\r\n";
                        break;
                    default:
                        result += "  " + ((index == 4) ? "Preemption" : "GPIn #" + index) + ": " + s.describePreemptionType() + " | " + s.describeChannel() + "\r\n";
                }
            }

            index++;
        }

        // With no active record, the header is replaced by a single disabled message. Otherwise
        // every appended line ended in CR LF, so the last two characters are exactly that pair.
        if ( allDisabled ) {
            result = "GPIn/Preemption: Disabled";
        } else {
            // strip off trailing returns and newline characters
            result = result.substring(0, result.length() - 2);
        }

        return result;
    }

    public String describeChannel() {
        switch ( channel ) {
            case 0x00:
                return "Channel A";

            case 0x01:
                return "Channel B";

            case 0x02:
                return "Channel C";

            case 0x03:
                return "Channel D";

            case 0x04:
                return "Channels A/C";

            case 0x05:
                return "Channels B/D";

            case 0x06:
                return "All Channels";

            default:
                // Unknown codes fall back to hex, and Formatter treats a byte as unsigned here, so
                // 0xFF prints as "0xFF".
                return String.format(Locale.US, "0x%02X", channel);
        }
    }

    public byte getPreemptionType() {
        return preemptionType;
    }

    public String describePreemptionType() {
        switch ( preemptionType ) {
            case 0x00:
                return "None";

            case 0x01:
                return "Config Set 2";

            case 0x02:
                return "Emergency Vehicle Msg";

            case 0x03:
                return "Train Approaching Msg";

            case 0x04:
                return "Red LED";

            case 0x05:
                return "Flash Detection";

            default:
                return String.format(Locale.US, "0x%02X", preemptionType);
        }
    }

    public String getMaxVolumePercent() {
        // Each raw step is five percent, so a stored 20 reads as "100%".
        return ((int) maxVolume * 5) + "%";
    }

    public String getMinVolumePercent() {
        return ((int) minVolume * 5) + "%";
    }

    /**
     * Precondition: bytes must hold positions index through index+3, or the array access throws
     * partway through filling the fields.
     */
    public void load(byte[] bytes, int index) {
        preemptionType = bytes[index];
        channel = bytes[index + 1];
        minVolume = bytes[index + 2];
        maxVolume = bytes[index + 3];
    }
}
