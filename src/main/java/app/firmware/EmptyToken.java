/*
 * A final class whose body is empty, with no fields or methods.
 */
package app.firmware;

public final class EmptyToken {
}
