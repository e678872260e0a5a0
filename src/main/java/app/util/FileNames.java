package app.util;

/**
 * File name parts. The extension is the text after the last dot of the name, without the dot.
 */
public final class FileNames {

    private FileNames() {
    }

    /** "manifest.json" gives "manifest"; a name without a dot is returned whole. */
    public static String getBaseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /** "manifest.json" gives "json"; a name without a dot gives "". */
    public static String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** Drops the extension of the last path part: "a/b.json" gives "a/b". */
    public static String removeExtension(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 || dot < path.lastIndexOf('/') ? path : path.substring(0, dot);
    }
}
