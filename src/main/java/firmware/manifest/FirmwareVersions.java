/*
 * Holds the SD, BL and application versions read from a 12-byte block of three packed 4-byte
 * versions in that order.
 */
package firmware.manifest;

import app.model.Version;

public class FirmwareVersions {

    private Version sdVersion;
    private Version blVersion;
    private Version appVersion;


    public FirmwareVersions(Version sd, Version bl, Version app)
    {
        this.sdVersion = sd;
        this.blVersion = bl;
        this.appVersion = app;
    }


    public static FirmwareVersions fromBytes(byte[] data, int start)
    {
        if (start < 0 || data.length - start < 12)
            return null;

        PackedVersion sdVer = PackedVersion.readVersion(data, start);
        PackedVersion blVer = PackedVersion.readVersion(data, start + 4);
        PackedVersion appVer = PackedVersion.readVersion(data, start + 8);

        // Any of the three reads failing makes the whole result null rather than a partial object.
        if (sdVer == null || blVer == null || appVer == null)
            return null;

        return new FirmwareVersions(sdVer.toVersion(), blVer.toVersion(), appVer.toVersion());
    }


    public Version getAppVersion()
    {
        return appVersion;
    }

    public Version getBlVersion()
    {
        return blVersion;
    }

    public Version getSdVersion()
    {
        return sdVersion;
    }


    @Override
    public String toString()
    {
        // Prints BL before SD, the reverse of their byte order in fromBytes.
        return "BL: v" + blVersion + " | SD: v" + sdVersion + " | App: v" + appVersion;
    }
}
