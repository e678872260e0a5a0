/*
 * Empty final class, declares nothing and cannot be subclassed.
 */
package app.firmware;

public final class EmptyHolderTwo {
}
