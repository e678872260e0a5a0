/*
 * Holds a 12-byte rain lockout settings block, reads it from a larger byte buffer, and maps it to
 * one of four named presets. Equality and hashing depend only on the byte contents, which lets the
 * nested preset table recognise a block by comparing it with its stored instances. describe,
 * getPresetIndex and getPresetLabel all go through that lookup, and a block matching no preset is
 * still mapped to Low or Off.
 */
package app.firmware;

import android.content.Context;

import com.weldelio.eng.polarafieldservice.R;

import java.util.Arrays;

public class RainLockout implements Cloneable {
    /**
     * Always 12 bytes: the private constructor only copies arrays of exactly this length, and
     * clone keeps that length.
     */
    private byte[] settings;

    /**
     * These defaults match no preset; because byte 1 is 1, indexOf reports them as Low.
     */
    public RainLockout() {
        this.settings = new byte[] {
                (byte)1,
                (byte)1,
                (byte)15,
                (byte)5,
                (byte)0,
                (byte)1,
                (byte)1,
                (byte)1,
                (byte)0,
                (byte)0,
                (byte)0,
                (byte)0,
        };
    }

    /**
     * Input that is null or not 12 bytes long is ignored, leaving the defaults from the public
     * constructor in place.
     */
    private RainLockout(byte[] settings) {
        this();
        if (settings != null && settings.length == this.settings.length) {
            System.arraycopy(
                    settings, 0,
                    this.settings, 0, this.settings.length
            );
        }
    }

    public static RainLockout fromBytes(byte[] input, int index) {
        RainLockout obj = null;
        // Returns null when the buffer is null or has fewer than 12 bytes from index onward; e.g.
        // a 20-byte buffer works for any index up to 8.
        if (input != null && input.length - index >= 12) {
            byte[] rainLockoutData = new byte[12];
            System.arraycopy(
                    input, index,
                    rainLockoutData, 0, rainLockoutData.length
            );
            // A block whose first byte is not 1 is discarded and replaced by the defaults.
            if (rainLockoutData[0] == 1)
                obj = new RainLockout(rainLockoutData);
            else
                obj = new RainLockout();
        }
        return obj;
    }

    @Override
    protected RainLockout clone() throws CloneNotSupportedException {
        // Gives the copy its own array, so changing one instance's bytes cannot alter the other.
        RainLockout rainLockout = (RainLockout)super.clone();
        rainLockout.settings = new byte[this.settings.length];
        System.arraycopy(this.settings, 0, rainLockout.settings, 0, this.settings.length);
        return rainLockout;
    }

    public String describe(Context context) {
        StringBuilder builder = new StringBuilder();

        builder.append("  ").append(context.getString(R.string.idetect_rain_lockout)).append(": ");

        // indexOf returns 0 to 3, so Error appears only if labels holds fewer entries than that.
        int presetIdx = LockoutPreset.indexOf(this);
        if (0 <= presetIdx && presetIdx < LockoutPreset.labels.length)
            builder.append(LockoutPreset.labels[presetIdx]);
        else
            builder.append("Error");

        builder.append("\r\n");

        return builder.toString();
    }

    /**
     * Returns the internal array itself, so writes through it change equals, hashCode and the
     * preset match.
     */
    public byte[] getBytes() {
        return settings;
    }

    /**
     * Always in 0 to 3; anything outside the label range falls back to Off.
     */
    public int getPresetIndex() {
        int idx = LockoutPreset.indexOf(this);
        return (0 <= idx && idx < LockoutPreset.labels.length) ? idx : 0;
    }

    public String getPresetLabel() {
        return LockoutPreset.labels[getPresetIndex()];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        RainLockout that = (RainLockout)o;
        return Arrays.equals(settings, that.settings);
    }

    /**
     * Bytes are signed, so stored values above 127 come back negative; indexes outside 0 to 11
     * give -1.
     */
    public int getByte(int index) {
        return (0 <= index && index < settings.length) ? ((int)settings[index]) : -1;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(settings);
    }

    // Predefined settings for the Off, Low, Medium and High levels
    public static class LockoutPreset {
        /**
         * Order must match the indexes used by indexOf and of.
         */
        public static final String[] labels = new String[] { "Off", "Low", "Medium", "High" };

        private static final byte[] offBytes = new byte[] {
                (byte)1,
                (byte)0,
                (byte)15,
                (byte)15,
                (byte)2,
                (byte)1,
                (byte)1,
                (byte)1,
                (byte)0,
                (byte)0,
                (byte)0,
                (byte)0,
        };

        private static final byte[] lowBytes = new byte[] {
                (byte)1,
                (byte)1,
                (byte)15,
                (byte)15,
                (byte)2,
                (byte)1,
                (byte)1,
                (byte)1,
                (byte)0,
                (byte)0,
                (byte)0,
                (byte)0,
        };

        private static final byte[] mediumBytes = new byte[] {
                (byte)1,
                (byte)1,
                (byte)30,
                (byte)15,
                (byte)2,
                (byte)1,
                (byte)1,
                (byte)2,
                (byte)0,
                (byte)0,
                (byte)0,
                (byte)0,
        };

        private static final byte[] highBytes = new byte[] {
                (byte)1,
                (byte)1,
                (byte)60,
                (byte)15,
                (byte)2,
                (byte)1,
                (byte)1,
                (byte)3,
                (byte)0,
                (byte)0,
                (byte)0,
                (byte)0,
        };

        /**
         * Built after the byte arrays above because static fields initialise in source order;
         * every array starts with 1, so fromBytes keeps its contents.
         */
        public static final RainLockout offSetting = RainLockout.fromBytes(offBytes,0);
        public static final RainLockout lowSetting = RainLockout.fromBytes(lowBytes,0);
        public static final RainLockout mediumSetting = RainLockout.fromBytes(mediumBytes,0);
        public static final RainLockout highSetting = RainLockout.fromBytes(highBytes,0);

        /**
         * Same object as offSetting, not a copy.
         */
        public static final RainLockout defaultSetting = offSetting;

        /**
         * Exact byte matches are tried first; e.g. a Medium block with one changed byte matches
         * nothing and, since its byte 1 is 1, is reported as Low. A null setting gives 0.
         */
        public static int indexOf(RainLockout setting) {
            if (offSetting.equals(setting))
                return 0;
            else if (lowSetting.equals(setting))
                return 1;
            else if (mediumSetting.equals(setting))
                return 2;
            else if (highSetting.equals(setting))
                return 3;
            else // Unmatched settings with byte 1 set count as Low, others as Off.
                return (setting != null && setting.getByte(1) == 1) ? 1 : 0;
        }

        /**
         * Inverse of indexOf for 0 to 3, returning the shared preset instances themselves; any
         * other index gives null.
         */
        public static RainLockout of(int index) {
            switch (index) {
                case 0: return LockoutPreset.offSetting;
                case 1: return LockoutPreset.lowSetting;
                case 2: return LockoutPreset.mediumSetting;
                case 3: return LockoutPreset.highSetting;
                default: return null;
            }
        }
    }
}
