/*
 * One required method, to which onReset forwards by default.
 */
package app.firmware;

public interface ResetListener {
    void intInfoChangeAngle();

    default void onReset() { intInfoChangeAngle(); }
}
