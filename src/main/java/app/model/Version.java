/*
 * Represents a version made of a major, a minor, an optional build and an optional qualifier,
 * parsed from dotted text such as "1.2.3.rc1" and printed by toString. Every construction runs
 * validate, which rejects a negative major or minor, a build below -1, and any qualifier character
 * outside letters, digits, '_' and '-'. compareWith ranks two versions by major, minor and build
 * only, and the isAtLeastOrSame, isAbove and isAtMost checks call it. compareTo gives a signed
 * ordering that skips a missing build and falls back to the qualifier.
 */
package app.model;

import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class Version implements Comparable, Serializable {
    public final static Version ZERO = new Version(0, 0);
    public enum Comparison { Same, Newer, Older };

    private final int major;
    private final int minor;
    private final int build; // -1 if not used
    private final String qualifier; // "" when not present

    public Version(int major, int minor) {
        // The null literal selects the String-qualifier constructor, which gives build -1 and an
        // empty qualifier, the same state as ZERO when both numbers are 0.
        this(major, minor, null);
    }

    public Version(int major, int minor, int build) {
        this.major = major;
        this.minor = minor;
        this.build = build;
        this.qualifier = "";

        validate();
    }

    public Version(int major, int minor, String qualifier) {
        if (qualifier == null)
            qualifier = "";

        this.major = major;
        this.minor = minor;
        build = -1;
        this.qualifier = qualifier;

        validate();
    }

    public Version(String input) {
        int major;
        int minor;
        int build = -1;
        String qualifier = "";

        try {
            // Delimiters are returned as tokens, so each "skip" consumes a dot. "2.10.3.rc1" gives
            // major 2, minor 10, build 3 and qualifier rc1, while "2" alone gives minor 0. A
            // qualifier can only follow a build.
            StringTokenizer st = new StringTokenizer(input, ".", true);

            major = Integer.parseInt(st.nextToken());
            if (st.hasMoreTokens()) {
                st.nextToken(); // skip
                minor = Integer.parseInt(st.nextToken());
                if (st.hasMoreTokens()) {
                    st.nextToken(); // skip
                    build = Integer.parseInt(st.nextToken());
                    if (st.hasMoreTokens()) {
                        st.nextToken(); // skip
                        qualifier = st.nextToken();
                        if (st.hasMoreTokens())
                            throw new IllegalArgumentException("invalid format");
                    }
                }
            } else {
                minor = 0;
            }
        } catch (NoSuchElementException ex) {
            throw new IllegalArgumentException("invalid format");
        }

        this.major = major;
        this.minor = minor;
        this.build = build;
        this.qualifier = qualifier;

        validate();
    }

    /**
     * Trims first, and maps null or blank input to the shared ZERO instance; the String
     * constructor throws on empty or all-space text.
     */
    public static Version parse(String input) {
        if (input == null)
            return ZERO;
        input = input.trim();
        if (input.length() == 0)
            return ZERO;
        return new Version(input);
    }

    private void validate() {
        if (major < 0)
            throw new IllegalArgumentException("negative major");
        if (minor < 0)
            throw new IllegalArgumentException("negative minor");
        if (build < -1)
            throw new IllegalArgumentException("invalid build");

        // Only ASCII letters, digits, underscore and hyphen are accepted, and the empty qualifier
        // passes trivially.
        String valid = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";
        for (int i = 0, len = qualifier.length(); i < len; i++) {
            if (valid.indexOf(qualifier.charAt(i)) == -1)
                throw new IllegalArgumentException("invalid qualifier");
        }
    }

    public Comparison compareWith(Version ver) {
        if (ver == null)
            return null;

        // The result tells where the argument stands relative to this object, so
        // 1.2.compareWith(1.3) is Newer. A version without a build ranks below one with any build,
        // so 1.2 against 1.2.0 gives Newer. The qualifier is never consulted, and a null argument
        // gives null.
        if (major < ver.major)
            return Comparison.Newer;
        else if (major > ver.major)
            return Comparison.Older;
        else if (minor < ver.minor)
            return Comparison.Newer;
        else if (minor > ver.minor)
            return Comparison.Older;
        else if (build == -1 && ver.build >= 0)
            return Comparison.Newer;
        else if (ver.build == -1 && build >= 0)
            return Comparison.Older;
        else if (build < ver.build)
            return Comparison.Newer;
        else if (build > ver.build)
            return Comparison.Older;
        else
            return Comparison.Same;
    }

    public boolean equalsIgnoringBuild(Object obj, boolean ignoreBuild) {
        if (obj == this)
            return true;
        if (obj instanceof Version == false)
            return false;
        Version ver = (Version)obj;

        // The qualifier still counts when the build is ignored: 1.2.3.a and 1.2.4.a match with
        // ignoreBuild true, but 1.2.3.a and 1.2.3.b never do.
        return major == ver.major &&
               minor == ver.minor &&
               (ignoreBuild || build == ver.build) &&
               qualifier.equals(ver.qualifier);
    }

    @Override
    public int compareTo(Object obj) {
        if (obj == this)
            return 0;
        Version ver = (Version)obj;

        int dif = major - ver.major;
        if (dif != 0) return dif;

        dif = minor - ver.minor;
        if (dif != 0) return dif;

        // Builds are compared only when both are present, so 1.2 and 1.2.5 give 0 when their
        // qualifiers match; otherwise the qualifiers decide in String order.
        if (build >= 0 && ver.build >= 0) {
            dif = build - ver.build;
            if (dif != 0) return dif;
        }

        return qualifier.compareTo(ver.qualifier);
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj instanceof Version == false)
            return false;
        Version ver = (Version)obj;

        return major == ver.major &&
               minor == ver.minor &&
               build == ver.build &&
               qualifier.equals(ver.qualifier);
    }

    /**
     * A 0.0 version with no build or build 0 answers true here, and also in isAbove and
     * isAtMost, whatever the argument, even null.
     */
    public boolean isAtLeastOrSame(Version ver) {
        if (major == 0 && minor == 0 && build <= 0)
            return true;
        if (ver == null)
            return false;
        // ver.compareWith(this) is Older only when ver ranks above this, so 2.0 checked against
        // 1.5 gives true.
        return ver.compareWith(this) != Comparison.Older;
    }

    /**
     * Never true for a 0.0 version, since isAtLeastOrSame always answers true for it.
     */
    public boolean isBelow(Version ver) {
        if (ver == null)
            return false;
        return ! isAtLeastOrSame(ver);
    }

    public boolean isAbove(Version ver) {
        if (major == 0 && minor == 0 && build <= 0)
            return true;
        if (ver == null)
            return false;
        // Newer means ver ranks below this, so 1.3 isAbove 1.2 is true, while equal versions give
        // false.
        return ver.compareWith(this) == Comparison.Newer;
    }

    @Override
    public int hashCode() {
        // Versions that are equal under equals give equal sums; build -1 contributes -256, and
        // large parts overlap in the shifted bits.
        return (major << 24) + (minor << 16) + (build << 8) + qualifier.hashCode();
    }

    public boolean isAtMost(Version ver) {
        if (major == 0 && minor == 0 && build <= 0)
            return true;
        if (ver == null)
            return false;
        Comparison comp = ver.compareWith(this);
        // Older or Same means ver ranks at or above this, so 1.2 isAtMost 1.2 and 1.2 isAtMost 1.3
        // are both true.
        return comp == Comparison.Older || comp == Comparison.Same;
    }

    // prepends the given prefix to the formatted version
    public String withPrefix(String prefix) {
        return prefix + toString();
    }

    /**
     * ZERO, and any version whose parts are all zero, prints "--". Without a build, minor is padded
     * to two digits, so 1.5 prints "1.05". The qualifier is never printed.
     */
    @Override
    public String toString() {
        if (major + minor + Math.max(build, 0) <= 0)
            return "--";
        else if (build < 0)
            return String.format(Locale.US, "%d%s%02d", major, ".", minor);
        else
            return String.format(Locale.US, "%d%s%d%s%d", major, ".", minor, ".", build);
    }
}
