/*
 * An empty final class; it declares nothing that callers could use.
 */
package app.firmware;

public final class EmptyStub {
}
