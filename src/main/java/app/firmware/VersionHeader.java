/*
 * Parses a four-byte header into a major and a minor version of two bytes each. parse needs a
 * non-null array, returns null when it is shorter than four bytes, and ignores any bytes after the
 * first four.
 */
package app.firmware;

import app.model.ByteUtils;

/**
 * Version header: major and minor version, 2 bytes each.
 */
public class VersionHeader {

    private int majorVersion = 0;
    private int minorVersion = 0;

    /**
     * The constructor is package-private, so code outside this package gets instances only from
     * parse.
     */
    VersionHeader() {

    }

    public static VersionHeader parse(byte[] bytes) {
        if (bytes.length >= 4) {
            VersionHeader vh = new VersionHeader();
            vh.majorVersion = ByteUtils.readInt16(bytes, 0, true);
            vh.minorVersion = ByteUtils.readInt16(bytes, 2, true);
            return vh;
        }
        return null;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

}
