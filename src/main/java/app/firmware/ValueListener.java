/*
 * onValueChanged passes its id and value unchanged to the required method.
 */
package app.firmware;

public interface ValueListener {
    void intInfoAngleSelected(int id, double value);

    default void onValueChanged(int id, double value) { intInfoAngleSelected(id, value); }
}
