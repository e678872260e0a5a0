/*
 * Option block that IDetectSettings uses for profile 0. It holds a range index and, unless
 * extended, a push index. In its 12-byte form only byte 0 (range) and, for non-extended settings,
 * byte 1 (push) are used. describe turns the indexes into labels from string-array resources.
 */
package app.firmware;

import android.content.Context;

import com.weldelio.eng.polarafieldservice.R;

public class RangeSettings extends ProfileOption {
    /**
     * Range defaults to 9. The constructor sets pushIndex to 0 when extended and 2 otherwise,
     * matching the fallback in fromBytes.
     */
    private int rangeIndex = 9;
    private int pushIndex = 0;

    public RangeSettings (boolean extended) {
        super(extended);
        this.pushIndex = extended ? 0 : 2;
    }

    @Override
    public String describe(Context ctx) {
        StringBuilder builder = new StringBuilder();
        String rangeLabel = ctx.getResources().getString(R.string.idetect_range);
        String pushLabel = ctx.getResources().getString(R.string.idetect_extended_push);
        String[] listRanges = ctx.getResources().getStringArray(R.array.idetect_range_array);
        String[] listPush = ctx.getResources().getStringArray(R.array.idetect_extended_push_array);
        // An index outside the array shows "Error" instead of throwing.
        String rangeText = rangeIndex >= 0 && rangeIndex < listRanges.length ? listRanges[rangeIndex] : "Error";
        builder.append("  ");
        builder.append(rangeLabel);
        builder.append(": ");
        builder.append(rangeText);
        builder.append("\r\n");
        if (!extended) {
            String pushText = pushIndex >= 0 && pushIndex < listPush.length ? listPush[pushIndex] : "Error";
            builder.append("  ");
            builder.append(pushLabel);
            builder.append(": ");
            builder.append(pushText);
            builder.append("\r\n");
        }
        return builder.toString();
    }

    @Override
    public byte[] toBytes () {
        byte[] bytes = new byte[12];
        bytes[0] = (byte) rangeIndex;
        // Extended settings leave byte 1 zero, and bytes 2–11 are always zero.
        if (!extended) {
            bytes[1] = (byte) pushIndex;
        }
        return bytes;
    }

    @Override
    public void fromBytes (byte[] array) {
        // Bytes are read signed, so a value above 127 becomes a negative index that describe shows
        // as Error. A null or too-short array restores the constructor defaults rather than
        // keeping the old values.
        if (array != null && !extended && array.length >= 2) {
            rangeIndex = array[0];
            pushIndex = array[1];
        } else if (array != null && extended && array.length >= 1) {
            rangeIndex = array[0];
        } else {
            rangeIndex = 9;
            pushIndex = extended ? 0 : 2;
        }
    }

    public int getPushIndex () { return pushIndex; }

    public int getRangeIndex() { return rangeIndex; }

    public void setPushIndex (int index) {
        pushIndex = index;
    }

    public void setRangeIndex (int index) {
        rangeIndex = index;
    }
}
