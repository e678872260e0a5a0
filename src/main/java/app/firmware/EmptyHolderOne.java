/*
 * Empty final class with no members, so it cannot be subclassed.
 */
package app.firmware;

public final class EmptyHolderOne {
}
