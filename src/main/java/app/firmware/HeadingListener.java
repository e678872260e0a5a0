/*
 * Callback that receives a smoothed compass heading and the sensor accuracy.
 */
package app.firmware;

public interface HeadingListener {
    void onHeadingChanged(int heading, int accuracy);
}
