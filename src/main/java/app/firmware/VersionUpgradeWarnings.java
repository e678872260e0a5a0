/*
 * Returns the text of the warnings that apply when a unit moves from one firmware version to
 * another. Each warning pairs a version threshold with a major-upgrade flag. Only warnings whose
 * flag matches the caller's are checked, and the matching messages are joined with blank lines.
 * getInstance creates one shared instance lazily and returns it on each later call.
 */
package app.firmware;

import android.util.Log;

import app.model.Version;

import app.ble.SignModeTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VersionUpgradeWarnings {
    private static VersionUpgradeWarnings instance;
    /**
     * The two entries share one message but differ in their threshold and major-upgrade flag, so
     * the caller's flag decides which one is checked.
     */
    private final List<Warning> warnings = new ArrayList<Warning>() {
        {
            add(new Warning(false, SignModeTable.modeSpecK, "This firmware update will clear the unit's health log. If you wish to keep a record of the health log, go to the health log page, read and then export the health log."));
            add(new Warning(true, SignModeTable.modeSpecJ, "This firmware update will clear the unit's health log. If you wish to keep a record of the health log, go to the health log page, read and then export the health log."));
        }
    };

    private class Warning {
        boolean majorUpgrade;
        String message;
        Version version;

        public Warning(boolean majorUpgrade2, Version version2, String message2) {
            this.majorUpgrade = majorUpgrade2;
            this.version = version2;
            this.message = message2;
        }

        public boolean isMajorUpgrade() {
            return this.majorUpgrade;
        }
    }

    public static VersionUpgradeWarnings getInstance() {
        if (instance == null) {
            instance = new VersionUpgradeWarnings();
        }
        return instance;
    }

    /**
     * Returns null when either version is missing or when no warning matches.
     */
    public String getUpgradeWarning(boolean isMajorUpgrade, Version oldVersion, Version newVersion) {
        if (oldVersion == null || newVersion == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Warning warning : warnings) {
            if (warning.isMajorUpgrade() == isMajorUpgrade) {
                Version.Comparison c1 = warning.version.compareWith(oldVersion);
                Version.Comparison c2 = warning.version.compareWith(newVersion);
                String TAG = "VersionUpgradeWarnings";
                Log.d(TAG, String.format(Locale.US, "v%s <> v%s = %s", new Object[]{warning.version.toString(), oldVersion.toString(), c1.toString()}));
                Log.d(TAG, String.format(Locale.US, "v%s <> v%s = %s", new Object[]{warning.version.toString(), newVersion.toString(), c2.toString()}));
                // A warning applies when its threshold compares as Older against the old version
                // and as anything but Older against the new one, as the two log lines above show.
                if (c1 == Version.Comparison.Older && c2 != Version.Comparison.Older) {
                    if (sb.length() != 0) {
                        sb.append("\n\n");
                    }
                    sb.append(warning.message);
                }
            }
        }
        if (sb.length() > 0) {
            return sb.toString();
        }
        return null;
    }
}
