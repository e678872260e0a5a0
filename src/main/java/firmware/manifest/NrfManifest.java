/*
 * Describes the firmware set a device should hold: a manifest version, a device model, entries for
 * the SD+BL image, the application image and an optional extra image, plus any messages from
 * reading it. A manifest is built either from a binary block by fromBytes or from manifest text by
 * parse, which checks a CRC32 line and reads one entry per tagged line. Entries from parse start
 * Untested, so hasValidImages and isCompatible report false until callers set the entries' states.
 * isUpdateRequired uses the manifest held by the device's selected button to decide whether
 * firmware must be sent.
 */
package firmware.manifest;

import android.util.Log;

import app.model.Version;

import app.ble.DeviceManager;

import java.util.Locale;
import java.util.zip.CRC32;

import app.firmware.ButtonInfo;

public class NrfManifest {

    private DeviceManager.DeviceModel deviceType;
    private Version version = null;                     // Manifest file version
    private FirmwareEntry sdBlEntry = null;             // BL+SD image entry data
    private FirmwareEntry appEntry = null;              // Application image entry data
    private FirmwareEntry extraEntry = null;            // Extra image entry data
    private String message = null;                      // Manifest info messages


    // Default constructor
    public NrfManifest()
    {

    }

    // Full constructor with provided values
    public NrfManifest(DeviceManager.DeviceModel type, Version version, FirmwareEntry sdBlEntry, FirmwareEntry appEntry, FirmwareEntry extraEntry, String msg)
    {
        this.deviceType = type;
        this.version = version;
        this.sdBlEntry = sdBlEntry;
        this.appEntry = appEntry;
        this.extraEntry = extraEntry;
        this.message = msg;
    }


    /**
     * Returns true only when a BLE device other than iNav has a selected button and that button's
     * manifest is missing, has an SD+BL or app image not marked Valid, or names an extra version
     * that differs from the running one. When the device, its connection type or its button rules
     * out a check, the reason is logged and false is returned.
     */
    public static boolean isUpdateRequired(DeviceManager device)
    {
        String errMsg;
        if (device == null)
            errMsg = "No device is connected.";
        else if (device.getConnectionType() != DeviceManager.ConnectionType.BLE || device.getDeviceModel() == DeviceManager.DeviceModel.iNav)
        {
            // Not a BLE device, or an iNav
            errMsg = "Device is an iNav.";
        }
        else
        {
            ButtonInfo button = device.getSelectedButton();
            if (button == null)
                errMsg = "Button Info is null!";
            else
            {
                String reason;
                NrfManifest currManifest = button.getFirmwareInfo();
                if (currManifest != null)
                {
                    if (currManifest.hasValidImages())
                    {
                        // With valid images an iNX needs no update; the extra version check below
                        // is skipped for it.
                        if (device.getDeviceModel() == DeviceManager.DeviceModel.iNX)
                            return false;

                        // Checking the RX FW version installed on the device
                        Version currExtraVer = currManifest.getExtraVersion();
                        // A manifest without an extra version never triggers an update; otherwise
                        // the versions are compared with equalsIgnoringBuild.
                        if (currExtraVer == null || currExtraVer.equalsIgnoringBuild(device.getCurrentVersion(), true))
                            return false;

                        reason = "Device has all the right Nrf files, but the RX version in the manifest is " + currManifest.getExtraVersion() + " while the running RX version is " + device.getCurrentVersion();
                    }
                    else
                        reason = "Device has some missing/invalid firmware files.";
                }
                else
                    reason = "Device has a missing/invalid manifest!";

                Log.d("CheckDevice", reason);
                return true;
            }
        }

        Log.d("CheckDevice", errMsg);
        return false;
    }

    public static NrfManifest fromBytes(byte[] data, int start)
    {
        // 40 bytes is the manifest version (4) plus two 18-byte entries; 58 adds room for the
        // extra entry. deviceType and message are left unset by this path.
        if (start < 0 || data.length - start < 40)
            return null;

        NrfManifest manifest = new NrfManifest();

        int readPos = start;

        PackedVersion ver = PackedVersion.readVersion(data, readPos);
        if (ver != null)
            manifest.version = ver.toVersion();
        readPos += 4;

        manifest.sdBlEntry = FirmwareEntry.fromBytes(data, readPos);
        readPos += 18;

        // After this entry readPos is start + 22; the step below moves it to start + 40 for the
        // extra entry.
        manifest.appEntry = FirmwareEntry.fromBytes(data, readPos);


        // Shorter data has no extra entry

        if (data.length - start < 58)
            return manifest;

        readPos += 18;

        manifest.extraEntry = FirmwareEntry.fromBytes(data, readPos);

        return manifest;
    }


    /**
     * The argument is split into lines, so it carries the manifest text itself. The result is
     * never null: missing parts stay null and the problems are described in the message.
     */
    public static NrfManifest parse(String manifestFileName)
    {
        StringBuilder messages = new StringBuilder();
        DeviceManager.DeviceModel deviceType = DeviceManager.DeviceModel.Unknown;
        PackedVersion fileVer = null;
        FirmwareEntry appEntry = null;
        FirmwareEntry sdBlEntry = null;
        FirmwareEntry extraEntry = null;

        String[] lines = manifestFileName.split("\\r?\\n");

        StringBuilder fileData = new StringBuilder();
        long crc32 = 0;

        // CRC validation
        for (String ln : lines)
        {
            // Every line except those starting with CRC32 feeds the checksum, comment lines
            // included; the CRC value is the second comma field in hex, and a later CRC32 line
            // replaces an earlier one.
            if (ln.startsWith("CRC32"))
            {
                // CRC line
                String[] items = ln.split(",");
                if (items.length >= 2)
                    crc32 = Long.parseLong(items[1], 16);
            }
            else
                fileData.append(ln);
        }

        boolean isValid = false;
        // A missing CRC line or one with value 0 leaves the file marked as failing the check; a
        // failed check is only reported, and parsing still goes on.
        if (fileData.length() > 0 && crc32 != 0)
        {
            CRC32 crc = new CRC32();
            // getBytes uses the platform default charset, so non-ASCII text hashes as that charset
            // encodes it.
            crc.update(fileData.toString().getBytes());
            long dataCrc = crc.getValue();
            Log.d("NrfManifestData", String.format(Locale.US, " CRC32 for manifest: Calculated(0x%08X) Manifest(0x%08X)", dataCrc, crc32));
            isValid = dataCrc == crc32;
        }

        String fileMsg = null;
        if (!isValid)
            fileMsg = "Manifest file failed CRC check.";

        // Parsing elements
        for (String ln : lines)
        {
            if (ln.length() <= 0 || ln.startsWith("#"))
                continue;

            String[] items = ln.split(",");
            // Lines with fewer than two fields, and tags other than those handled below (the CRC32
            // line among them), are ignored.
            if (items.length < 2)
                continue;

            switch (items[0])
            {
                // Version and Device Type
                case "VERSION":
                    // Stored as hex or as dotted decimal
                    fileVer = PackedVersion.parseVersion(items[1]);

                    // Determine firmware type
                    if (items.length >= 3)
                    {
                        // An unlisted model name leaves deviceType as it was, Unknown if no
                        // earlier VERSION line set it.
                        switch (items[2])
                        {
                            case "iNS":
                                deviceType = DeviceManager.DeviceModel.iNS;
                                break;
                            case "iNX":
                                deviceType = DeviceManager.DeviceModel.iNX;
                                break;
                            case "PedScout":
                                deviceType = DeviceManager.DeviceModel.PedScout;
                                break;
                        }
                    }
                    break;

                // SoftDevice
                case "NRFSD_BL":
                // Nrf52 App
                case "NRFAPP":
                // Rx63 App
                case "RX63APP":
                    // An element line needs exactly six fields: tag, name, version A, version B,
                    // data CRC and binary CRC in hex, e.g.
                    // NRFAPP,app,1.2.3,10203,1A2B3C4D,5E6F7A8B. Entries with an empty name or an
                    // unreadable version are dropped without a message.
                    if (items.length == 6)
                    {
                        String aName = items[1];

                        PackedVersion aVerA = PackedVersion.parseVersion(items[2]);
                        PackedVersion aVerB = PackedVersion.parseVersion(items[3]);

                        long dataCRC = Long.parseLong(items[4], 16);
                        long binCRC = Long.parseLong(items[5], 16);

                        if (aName.length() > 0 && aVerA != null && aVerB != null)
                        {
                            FirmwareEntry entry = new FirmwareEntry(aVerA.toVersion(), aVerB.toVersion(), dataCRC, binCRC,
                                    FirmwareEntry.ValidityState.Untested, FirmwareEntry.ValidityState.Untested, aName);

                            // A repeated tag replaces the earlier entry of that kind.
                            switch (items[0])
                            {
                                case "NRFSD_BL":
                                    sdBlEntry = entry;
                                    break;
                                case "NRFAPP":
                                    appEntry = entry;
                                    break;
                                case "RX63APP":
                                    extraEntry = entry;
                                    break;
                            }
                        }
                    }
                    else
                    {
                        messages.append("Error in element info line \"");
                        messages.append(ln);
                        messages.append("\"");
                        messages.append("\n");
                    }
                    break;
            }
        }

        // When the CRC failed and line errors exist, the message is the CRC text, a newline, then
        // the errors.
        if (messages.length() > 0)
        {
            if (fileMsg != null)
                fileMsg = messages.insert(0, "\n").insert(0, fileMsg).toString();
            else
                fileMsg = messages.toString();
        }

        // The missing-elements text is used only when no other message exists; the extra entry is
        // optional.
        if (fileVer == null || sdBlEntry == null || appEntry == null)
        {
            if (fileMsg == null)
                fileMsg = "One or more elements missing from manifest file.";

            return new NrfManifest(deviceType, (fileVer != null) ? fileVer.toVersion() : null,
                    sdBlEntry, appEntry, extraEntry, fileMsg);
        }

        return new NrfManifest(deviceType, fileVer.toVersion(), sdBlEntry, appEntry, extraEntry, fileMsg);
    }


    public Version getVersion() { return version; }

    public DeviceManager.DeviceModel getDeviceType  () { return deviceType; }

    public String getMessage() { return message; }

    public FirmwareEntry getAppEntry() { return appEntry; }

    public FirmwareEntry getSdBlEntry() { return sdBlEntry; }

    public FirmwareEntry getExtraEntry() { return extraEntry; }

    public Version getExtraVersion()
    {
        return extraEntry != null ? extraEntry.getVersionA() : null;
    }


    /**
     * Needs both SD+BL and app entries present with data and binary states Valid; the extra entry
     * plays no part.
     */
    public boolean hasValidImages()
    {
        boolean sdBlOK = sdBlEntry != null && (sdBlEntry.getDataStatus() == FirmwareEntry.ValidityState.Valid && sdBlEntry.getBinStatus() == FirmwareEntry.ValidityState.Valid);
        boolean appOK = appEntry != null && (appEntry.getDataStatus() == FirmwareEntry.ValidityState.Valid && appEntry.getBinStatus() == FirmwareEntry.ValidityState.Valid);
        return sdBlOK && appOK;
    }


    /**
     * Expects SD+BL and app entries to be set. With both valid, a missing extra entry, extra
     * version or currentVersion counts as compatible; an extra image marked NotValid is
     * incompatible, while Untested or Valid ones are compared with equalsIgnoringBuild.
     */
    public boolean isCompatible(Version currentVersion)
    {
        // Checking for correct CRC first
        boolean isOK = sdBlEntry.isValid() && appEntry.isValid();
        if (!isOK) return false;

        if (extraEntry == null || currentVersion == null || extraEntry.getVersionA() == null) return true;

        // No version comparison against an extra image marked as not valid
        return (extraEntry.getBinStatus() != FirmwareEntry.ValidityState.NotValid) ? extraEntry.getVersionA().equalsIgnoringBuild(currentVersion, true) : false;
    }


    @Override
    public String toString()
    {
        return "v" + version + "\r\n" +
                    "  SD_BL " + sdBlEntry + "\r\n" +
                    "  App  " + appEntry;
    }
}
