/*
 * Callback whose default completion handler only refreshes the device name.
 */
package app.firmware;

public interface CompletionListener {
    void refreshDeviceName();

    default void onComplete() { refreshDeviceName(); }
}
