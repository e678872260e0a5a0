/*
 * Has an empty body, so it supplies no constants or behavior.
 */
package app.firmware;

public final class ProtocolConstants {
}
