/*
 * Holds a major.minor.patch version with an optional build number, read either from a packed
 * 32-bit value or from a version string, and converts it to Version without the build.
 */
package firmware.manifest;

import app.model.ByteUtils;
import app.model.Version;

public class PackedVersion {

    private int major = 0;
    private int minor = 0;
    private int patch = 0;
    private int build = 0;

    public PackedVersion(int maj, int min, int pat)
    {
        major = maj;
        minor = min;
        patch = pat;
        build = 0;
    }

    /**
     * Each part takes one byte, patch in the lowest and build in the highest: 0x01020304 gives
     * build 1, major 2, minor 3, patch 4.
     */
    public PackedVersion(long data)
    {
        patch = (int)(data & 0xFF);
        minor = (int)((data >> 8) & 0xFF);
        major = (int)((data >> 16) & 0xFF);
        build = (int)((data >> 24) & 0xFF);
    }


    public static PackedVersion parseVersion(String verString)
    {
        // Text without a dot is hex, e.g. "10203" becomes 1.2.3; values above 7FFFFFFF do not fit
        // an int and give null.
        if (!verString.contains("."))
        {
            // Parsing hex number format
            try
            {
                int x = Integer.parseInt(verString, 16);
                return new PackedVersion(x);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else
        {
            // Parsing decimal variant
            String[] items = verString.split("[.]");
            if (items.length != 3)
                return null;

            try
            {
                int major = Integer.parseInt(items[0], 10);
                int minor = Integer.parseInt(items[1], 10);
                int patch = Integer.parseInt(items[2], 10);
                return new PackedVersion(major, minor, patch);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return null;
    }

    public static PackedVersion readVersion(byte[] data, int start)
    {
        if (start < 0 || data.length - start < 4)
            return null;

        return new PackedVersion(ByteUtils.readUInt32(data, start));
    }


    public Version toVersion()
    {
        return new Version(major, minor, patch);
    }


    @Override
    public String toString()
    {
        return "" + major + "." + minor + "." + patch;
    }
}
