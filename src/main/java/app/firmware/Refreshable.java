/*
 * Makes refresh() run the intersection-info click handler by default.
 */
package app.firmware;

public interface Refreshable
{
    void pedAppIntersectionInfoClicked();

    default void refresh() { pedAppIntersectionInfoClicked(); }
}
