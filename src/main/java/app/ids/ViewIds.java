/*
 * Three fixed integer view identifiers, kept as constants with no behaviour.
 */
package app.ids;

public final class ViewIds {
    public static final int PRIMARY_VIEW = 2131296586;
    public static final int SECONDARY_VIEW = 2131297230;
    public static final int TERTIARY_VIEW = 2131297936;
}
