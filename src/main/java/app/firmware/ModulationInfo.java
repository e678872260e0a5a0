/*
 * Decodes an eight-byte radio modulation record and formats its fields as decimal text.
 */
package app.firmware;

import android.content.Context;

import com.weldelio.eng.polarafieldservice.R;

import java.util.Locale;

import app.model.ByteUtils;

public class ModulationInfo implements Comparable<ModulationInfo> {
    /**
     * Label table loaded from resources on the first getModulationName call and reused by every
     * instance afterwards.
     */
    private static String[] modulationTypes;

    private int priority = 0;
    private String name = "";
    private int modulationIndex = 0;
    private int channel = 0;
    private int power = 0;
    private long serial = 0;

    public ModulationInfo() {
        // no code here
    }

    /**
     * Returns null for null input or fewer than eight bytes. Bytes 0 to 3 are read as unsigned
     * values from 0 to 255, and bytes 4 to 7 as a 32-bit unsigned serial held in a long.
     */
    public static ModulationInfo parse(byte[] bytes, String name) {
        ModulationInfo m = null;

        if ( (bytes != null) && (bytes.length >= 8) ) {
            m = new ModulationInfo();

            m.name = name;

            m.priority = bytes[0] & 0xFF;
            m.modulationIndex = bytes[1] & 0xFF;
            m.channel = bytes[2] & 0xFF;
            m.power = bytes[3] & 0xFF;
            m.serial = ByteUtils.readUInt32(bytes, 4);
        }

        return m;
    }

    @Override
    public int compareTo(ModulationInfo other) {
        // Sorts by ascending priority; both values are 0 to 255, so the subtraction cannot
        // overflow.
        return priority - other.priority;
    }

    public String getChannel() {
        return String.format(Locale.US, "%d", channel);
    }

    public String getModulationName(Context context) {
        if ( ModulationInfo.modulationTypes == null ) {
            ModulationInfo.modulationTypes = context.getResources().getStringArray(R.array.modulation_type_array);
        }

        // An index past the end of the label table, such as 9 against a five-item array, yields
        // the generic error string.
        if ( modulationIndex < modulationTypes.length ) {
            return modulationTypes[modulationIndex];
        } else {
            return context.getString(R.string.error);
        }
    }

    public String getName() {
        return name;
    }

    public String getPriority() {
        return String.format(Locale.US, "%d", priority);
    }

    public String getPower() {
        return String.format(Locale.US, "%d", power);
    }

    public String getSerial() {
        return String.format(Locale.US, "%d", serial);
    }
}
