/*
 * Holds one firmware image record: two versions, a CRC for the data and one for the binary image,
 * a validity state for each, and a name. Records come either from an 18-byte binary block through
 * fromBytes or from the full constructor. They start as Untested unless given a state, and the
 * setters let callers record later check results, which isValid then reads. ValidityState maps raw
 * status bytes to the three states.
 */
package firmware.manifest;

import app.model.ByteUtils;
import app.model.Version;

import java.util.Locale;

public class FirmwareEntry {

    private Version versionA = null;    // First version
    private Version versionB = null;    // Second version

    private long dataCrc = 0L;          // Data CRC32
    private long binCrc = 0L;           // Binary image CRC32

    /**
     * Both states start Untested, which isValid treats the same as NotValid.
     */
    private ValidityState dataStatus = ValidityState.Untested;   // Data status
    private ValidityState binStatus = ValidityState.Untested;    // Image status

    private String name = null;         // Image name

    // Default constructor
    public FirmwareEntry()
    {

    }

    // Full constructor with provided values
    public FirmwareEntry(Version verA, Version verB, long dataCRC, long binCRC,
                         ValidityState dataState, ValidityState binState, String imageName)
    {
        versionA = verA;
        versionB = verB;
        dataCrc = dataCRC;
        binCrc = binCRC;
        dataStatus = dataState;
        binStatus = binState;
        name = imageName;
    }


    // Reads entry from raw data
    public static FirmwareEntry fromBytes(byte[] data, int start)
    {
        // Needs 18 bytes from start: 4 for versionA, 4 for versionB, 4 each for the two CRCs, then
        // one status byte each for data and binary; shorter input returns null.
        if (start < 0 || data.length - start < 18)
            return null;

        FirmwareEntry entry = new FirmwareEntry();

        int dataStart = start;

        PackedVersion ver = PackedVersion.readVersion(data, dataStart);
        if (ver != null)
            entry.versionA = ver.toVersion();
        dataStart += 4;

        ver = PackedVersion.readVersion(data, dataStart);
        if (ver != null)
            entry.versionB = ver.toVersion();
        dataStart += 4;

        entry.dataCrc = ByteUtils.readUInt32(data, dataStart);
        dataStart += 4;

        entry.binCrc = ByteUtils.readUInt32(data, dataStart);
        dataStart += 4;

        // Status bytes sit at offsets 16 and 17 from start; e.g. bytes 2 and 0 give data Valid and
        // binary Untested.
        entry.dataStatus = ValidityState.fromByte(data[dataStart]);
        entry.binStatus = ValidityState.fromByte(data[dataStart + 1]);

        return entry;
    }


    public long getBinCrc() { return binCrc; }

    public long getDataCrc() { return dataCrc; }

    /**
     * Joins the image name and xName with a dot, e.g. name "app" and xName "bin" give "app.bin".
     */
    public String qualify(String xName) { return name + "." + xName; }

    public ValidityState getBinStatus() { return binStatus; }

    public ValidityState getDataStatus() { return dataStatus; }

    public Version getVersionA() { return versionA; }

    // Returns if both data and binary images of the application are valid
    public boolean isValid()
    {
        return binStatus == ValidityState.Valid && dataStatus == ValidityState.Valid;
    }

    // Sets the binary image status
    public void setBinStatus(ValidityState state) { binStatus = state; }

    // Sets the data status
    public void setDataStatus(ValidityState state) { dataStatus = state; }


    @Override
    public String toString()
    {
        // A version that is not set prints as "null".
        return "A v" + versionA + " | B v" + versionB + "\r\n" +
                String.format(Locale.US, "    Data: CRC 0x%08X - ", dataCrc) + dataStatus.toString() + "\r\n" +
                String.format(Locale.US, "    Bin: CRC 0x%08X - ", binCrc) + binStatus.toString();
    }


    public enum ValidityState
    {
        Untested,
        NotValid,
        Valid;

        /**
         * Only 1 and 2 are recognised; 0 and any other byte, negative values included, map to
         * Untested.
         */
        public static ValidityState fromByte(byte v)
        {
            if (v == 1)
                return NotValid;
            else if (v == 2)
                return Valid;
            else
                return Untested;
        }
    }
}
