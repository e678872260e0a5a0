package app.firmware;

/**
 * Session events go through these callbacks. runOnUi hands a Runnable to the implementer.
 */
public interface DeviceCallback {
    void onSelected (int port);
    void onEnabledChanged (boolean enabled);
    void onStateChanged (boolean enabled, boolean locked, boolean selected);
    void onProgress3 (int percentComplete);
    void runOnUi (Runnable action);
    void onStart ();
    void onStop ();
    void onMessage (String message);

    void onErrorReport (int index, String filename, String details);

    void onToggled (boolean enabled);
    void onText (String text);
    void onSessionEnd ();
}
