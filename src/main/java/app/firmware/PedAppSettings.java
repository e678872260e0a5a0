/*
 * Holds pedestrian settings for one intersection: its id, a zero-based phase, a corner direction,
 * a volume boost percentage and an enabled flag. fromBytes and toBytes map these to an 8-byte
 * record. The record holds the 4-byte id through ByteUtils, followed by one byte each for the
 * phase, the corner index, the boost and the flag. The two name tables turn phase indices and
 * boost levels into labels.
 */
package app.firmware;

import app.model.ByteUtils;
import app.model.CompassDirection;

// Ped Intersection Settings
public class PedAppSettings {
    /**
     * Indexed by the zero-based phase; toString likewise shows phase + 1.
     */
    public static final String PHASE_NAMES[] = new String[]{
            "Phase 1",
            "Phase 2",
            "Phase 3",
            "Phase 4",
            "Phase 5",
            "Phase 6",
            "Phase 7",
            "Phase 8",
            "Phase 9",
            "Phase 10",
            "Phase 11",
            "Phase 12",
            "Phase 13",
            "Phase 14",
            "Phase 15",
            "Phase 16"
    };

    /**
     * Indexed by boost level 0 to 15, where each level is 5 percent.
     */
    public static final String PERCENT_NAMES[] = new String[] {
            "0%",
            "5%",
            "10%",
            "15%",
            "20%",
            "25%",
            "30%",
            "35%",
            "40%",
            "45%",
            "50%",
            "55%",
            "60%",
            "65%",
            "70%",
            "75%"
    };


    private long intersectionId;
    private int phase;
    private CompassDirection cornerLocation;
    private int volBoost;
    /**
     * Both 0 and 1 count as enabled; setEnabled writes only 1 or 2.
     */
    private int enabledFlag;

    public PedAppSettings() {
        intersectionId = 0;
        phase = 0;
        cornerLocation = CompassDirection.north;
        volBoost = 0;
        enabledFlag = 0;
    }

    private PedAppSettings(long intersectionId, int phase, CompassDirection cornerLocation, int volBoost, int enabledFlag) {
        this.intersectionId = intersectionId;
        this.phase = phase;
        this.cornerLocation = cornerLocation;
        this.volBoost = volBoost;
        this.enabledFlag = enabledFlag;
    }


    public static PedAppSettings fromBytes(byte[] data, int offset) {
        // Needs 8 bytes starting at offset, and returns null otherwise. Java bytes are signed, so
        // a value of 0x80 or above reads as negative; for example, a boost byte of 0xFF becomes
        // -1.
        if (data != null && data.length >= offset + 8) {
            long id = ByteUtils.readUInt32(data, offset);
            int phase = data[offset + 4];
            CompassDirection location = CompassDirection.fromIndex(data[offset + 5]);
            int volBoost = data[offset + 6];
            int enabledFlag = data[offset + 7];
            return new PedAppSettings(id, phase, location, volBoost, enabledFlag);
        }

        return null;
    }

    public PedAppSettings copy() {
        return new PedAppSettings(intersectionId, phase, cornerLocation, volBoost, enabledFlag);
    }

    public byte[] toBytes() {
        byte[] data = new byte[8];

        byte[] idBytes = ByteUtils.uint32ToBytes(intersectionId);
        System.arraycopy(idBytes, 0, data, 0, 4);

        data[4] = (byte) phase;
        data[5] = (byte) cornerLocation.index();
        data[6] = (byte) volBoost;
        // The flag is normalized on output: the default 0 is written as 0x01, so a fresh
        // PedAppSettings does not round-trip its raw flag.
        data[7] = (byte)((isEnabled() ? 0x01 : 0x02));

        return data;
    }

    public CompassDirection getCornerLocation() {
        return cornerLocation;
    }

    public long getIntersectionId() {
        return intersectionId;
    }

    public int getPhase() {
        return phase;
    }

    @Override
    public boolean equals(Object o) {
        // This compares the raw flag, so two settings with flags 0 and 1 differ even though both
        // are enabled.
        return (o instanceof PedAppSettings) &&
                (intersectionId == ((PedAppSettings) o).intersectionId) &&
                (phase == ((PedAppSettings) o).phase) &&
                cornerLocation.equals(((PedAppSettings) o).cornerLocation) &&
                (volBoost == ((PedAppSettings) o).volBoost) &&
                (enabledFlag == ((PedAppSettings) o).enabledFlag);
    }

    public int getVolBoostLevel() {
        // The stored value is a percentage; for example, 35 gives level 7, and PERCENT_NAMES[7] is
        // "35%".
        return volBoost / 5;   // 0 - 15
    }

    public int getVolBoost() {
        return volBoost;
    }

    public String getVolBoostText() {
        return getVolBoost() + "%";
    }


    public boolean isEnabled() {
        return enabledFlag == 0x01 || enabledFlag == 0x0;
    }


    public void setCornerLocation(CompassDirection cornerLocation) {
        this.cornerLocation = cornerLocation;
    }

    public void setEnabled(boolean enabled) {
        enabledFlag = enabled ? 0x01 : 0x02;
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    public void setVolBoostLevel(int volBoostLevel) {
        // Level 15 is stored as 75, the highest entry in PERCENT_NAMES.
        this.volBoost = volBoostLevel * 5; // 0 - 15
    }

    @Override
    public String toString() {
        // Shown as enabled only when the flag allows it and an intersection id is set.
        return "PedApp: " + (isEnabled() && (intersectionId != 0) ? "Enabled" : "Disabled") + "\r\n" +
                "  Intersection ID: " + intersectionId + "\r\n" +
                "  Phase: " + (phase + 1) + "\r\n" +
                "  Corner Location: " + cornerLocation.toString() + "\r\n" +
                "  Vol Boost: " + getVolBoostText() + "\r\n";
    }
}
