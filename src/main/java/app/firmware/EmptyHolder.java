/*
 * An empty final class that declares no fields or methods.
 */
package app.firmware;

public final class EmptyHolder {
}
