/*
 * Holds a three-byte interval setting that is off, a count of hours or a count of walk intervals,
 * and converts it to and from bytes. Byte 0 carries the hour value and bytes 1 and 2 carry a
 * 16-bit walk value.
 */
package app.firmware;

import app.model.ByteUtils;

@SuppressWarnings("unused")
public class IntervalSetting {

    public enum Mode { Off, Hours, WalkIntervals }


    private Mode mode;
    private int value;

    @SuppressWarnings("unused")

    public IntervalSetting(int hourValue, int walkValue) {
        // A nonzero hour value wins even when the walk value is also set, so (2, 50) gives Hours
        // with value 2, and (0, 0) gives Off.
        if (hourValue != 0) {
            this.mode = Mode.Hours;
            this.value = hourValue;
        } else if (walkValue != 0) {
            this.mode = Mode.WalkIntervals;
            this.value = walkValue;
        } else {
            this.mode = Mode.Off;
            this.value = 0;
        }
    }


    @SuppressWarnings("unused")
    public static IntervalSetting fromBytes(byte[] values) {
        IntervalSetting result = null;

        // Arrays shorter than three bytes give null instead of a setting.
        if (values.length >= 3) {
            // The mask reads the byte as 0 to 255, so 0xC8 becomes 200 rather than -56.
            int hourValue = values[0] & 0xFF;
            int walkValue = ByteUtils.readUInt16(values,1);
            result = new IntervalSetting(hourValue, walkValue);
        }

        return result;
    }

    @SuppressWarnings("unused")
    public byte[] toBytes() {
        byte[] wVal;
        byte[] result;

        switch (this.mode) {
            case Hours:
                // Hours fill only byte 0, so the cast keeps the low 8 bits of the value.
                result = new byte[] { (byte)this.value, 0, 0 };
                break;
            case WalkIntervals:
                wVal = ByteUtils.uint16ToBytes(this.value);
                result = new byte[] { 0, wVal[0], wVal[1] };
                break;
            case Off:
                result = new byte[] { 0, 0, 0 };
                break;
            default:
                result = null;
        }

        return result;
    }

    @SuppressWarnings("unused")
    public int getValue() { return value; }

    @SuppressWarnings("unused")
    public Mode getMode() { return mode; }

    /**
     * Gives 0 in every mode but Hours, so a walk-interval setting reports no hours.
     */
    public int getHours() {
        int result = 0;
        if (this.mode == Mode.Hours) {
            result = this.value;
        }
        return result;
    }
}
