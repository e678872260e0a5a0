/*
 * Base for a profile's option block that subclasses extend by overriding describe, toBytes and
 * fromBytes. The base versions describe nothing, read nothing and write 12 zero bytes. The static
 * helpers decide how many numbered profiles a scanner version supports, and build their display
 * names.
 */
package app.firmware;

import android.content.Context;

import app.ble.SignModeTable;
import app.model.Version;

import java.util.Locale;

public class ProfileOption {
    public boolean extended;

    public ProfileOption(boolean isExtended) {
        this.extended = isExtended;
    }

    public static String[] getProfileNames(Version version, boolean withIdetect) {
        String[] names;
        int count;
        count = getProfileCount(version, withIdetect);
        // count is the highest profile number, so the array holds count + 1 names; for example, a
        // count of 1 gives "Profile 0" and "Profile 1".
        names = new String[count + 1];

        for (int i = 0; i <= count; i++) {
            names[i] = String.format(Locale.US, "Profile %d", i);
        }
        return names;
    }

    /**
     * A null version gives 1. With iDetect the modeSpecW threshold is checked, otherwise
     * modeSpecV. The count is 0 when that threshold's isAbove is true for the version, and 1
     * otherwise.
     */
    public static int getProfileCount(Version scannerVer, boolean deviceHasIdetect) {
        if (scannerVer == null) {
            return 1;
        }
        if (deviceHasIdetect) {
            return SignModeTable.modeSpecW.isAbove(scannerVer) ? 0 : 1;
        }
        if (SignModeTable.modeSpecV.isAbove(scannerVer)) {
            return 0;
        }
        return 1;
    }

    public String describe(Context context) {
        return "";
    }

    public void fromBytes(byte[] data) {
    }

    public byte[] toBytes() {
        return new byte[12];
    }
}
