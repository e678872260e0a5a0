package app.io;

import java.io.File;
import java.util.Comparator;

public final class FileComparators {

    /** By path name, as File.compareTo orders them. */
    public static final Comparator<File> DEFAULT_ORDER = File::compareTo;

    private FileComparators() {
    }
}
