/*
 * Holds three option indices for an iDetect profile: range, extended push and minimum wave time.
 * It converts them to and from a fixed 12-byte block and builds a localized text summary. The
 * extended flag inherited from ProfileOption decides whether extended push takes part at all. When
 * extended is set, that value is not written, not read and not shown. When describing, each index
 * picks an entry from its string array resource.
 */
package app.firmware;

import android.content.Context;

import com.weldelio.eng.polarafieldservice.R;

public class IdetectProfile extends ProfileOption {

    /**
     * Defaults are range index 9 and minimum wave time index 1. Extended push starts at 0 and the
     * constructor raises it to 2 for non-extended profiles, which matches the fallback in
     * fromBytes.
     */
    private int range = 9;
    private int extendedPush = 0;
    private int minWaveTime = 1;

    public IdetectProfile(boolean isExtended) {
        super(isExtended);
        // This reads extended, which the super constructor has just set.
        if (!this.extended)
            extendedPush = 2;
    }

    @Override
    public String describe(Context context) {
        StringBuilder sb = new StringBuilder();
        String rangeName = context.getResources().getString(R.string.idetect_range);
        String[] rangeValues = context.getResources().getStringArray(R.array.idetect_range_array);
        String extName = context.getResources().getString(R.string.idetect_extended_push);
        String[] extPushValues = context.getResources().getStringArray(R.array.idetect_extended_push_array);
        String minWaveName = context.getResources().getString(R.string.idetect_min_wave_time);
        String[] minWaveValues = context.getResources().getStringArray(R.array.idetect_min_wave_time_array);
        // An index outside its array shows "Error".
        String rangeValue = range >= 0 && range < rangeValues.length ? rangeValues[range] : "Error";
        sb.append("  ").append(rangeName).append(": ").append(rangeValue).append("\r\n");
        // Extended profiles leave out the extended push line entirely, so their summary has two
        // lines instead of three.
        if (!this.extended) {
            String extPushValue = extendedPush >= 0 && extendedPush < extPushValues.length ? extPushValues[extendedPush] : "Error";
            sb.append("  ").append(extName).append(": ").append(extPushValue).append("\r\n");
        }
        String minWaveValue = minWaveTime >= 0 && minWaveTime < minWaveValues.length ? minWaveValues[minWaveTime] : "Error";
        sb.append("  ").append(minWaveName).append(": ").append(minWaveValue).append("\r\n");
        return sb.toString();
    }

    @Override
    public byte[] toBytes() {
        // Only bytes 0 to 2 carry values, and the other nine stay zero to keep the 12-byte size
        // the base class uses. For extended profiles byte 1 also stays zero.
        byte[] bytes = new byte[12];
        bytes[0] = (byte) range;
        if (!this.extended)
            bytes[1] = (byte) extendedPush;
        bytes[2] = (byte) minWaveTime;
        return bytes;
    }

    @Override
    public void fromBytes(byte[] data) {
        // Bytes are signed here, so a stored value above 127 reads back negative and describe then
        // shows "Error" for it.
        if (data != null && !extended && data.length >= 3) {
            range = data[0];
            extendedPush = data[1];
            minWaveTime = data[2];
        } else if (data != null && extended && data.length >= 3) {
            range = data[0];
            minWaveTime = data[2];
        } else {
            // Null input or fewer than three bytes restores all three defaults instead of loading
            // part of the data.
            range = 9;
            extendedPush = this.extended ? 0 : 2;
            minWaveTime = 1;
        }
    }

    public int getExtendedPush() {
        return extendedPush;
    }

    public int getMinWaveTime() {
        return minWaveTime;
    }

    public int getRange() {
        return range;
    }

    public void setExtendedPush(int extendedPush) {
        this.extendedPush = extendedPush;
    }

    public void setMinWaveTime(int minWaveTime) {
        this.minWaveTime = minWaveTime;
    }

    public void setRange(int range) {
        this.range = range;
    }

}
