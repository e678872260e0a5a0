/*
 * Holds one layout resource identifier as a compile-time int constant.
 */
package app.resource.ids;

public final class LayoutIds
{
    public static final int layoutId = 2130969436;
}
