/*
 * Holds one view resource identifier as a compile-time int constant.
 */
package app.resource.ids;

public final class ViewIds
{
    public static final int viewId = 2131296656;
}
