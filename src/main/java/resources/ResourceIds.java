/*
 * Holds one view id constant, set once in a static initializer.
 */
package resources;

public final class ResourceIds {

    public static final int viewId;

    static {
        viewId = 2131297931;
    }
}
