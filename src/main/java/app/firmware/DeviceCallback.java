/*
 * Declares callbacks for progress display, menu state, cancel handling and a waiting indicator. An
 * implementer supplies only the abstract methods, and every default method forwards its arguments
 * unchanged to one of them, so several names reach the same hook. clearCancelAction is the only
 * abstract method with no default alias.
 */
package app.firmware;

public interface DeviceCallback {
    void updateProgressMax (int port);
    void setMenuEnabled (boolean enabled);
    void setProgressOptions (boolean enabled, boolean locked, boolean selected);
    void updateProgress (int percentComplete);
    void setCancelAction (Runnable action);
    void showWaiting ();
    void clearCancelAction ();
    void setProgressMessage (String message);

    void showProgress (int index, String filename, String details);

    void setDisconnectVisible (boolean enabled);
    void updateProgressDetail (String text);
    void hideProgress ();

    default void onSelected (int port) { updateProgressMax(port); }
    default void onEnabledChanged (boolean enabled) { setMenuEnabled(enabled); }
    default void onStateChanged (boolean enabled, boolean locked, boolean selected) { setProgressOptions(enabled, locked, selected); }
    default void onProgress3 (int percentComplete) { updateProgress(percentComplete); }
    /**
     * runOnUi does not execute the action; like setCancelListener, it only passes the action to
     * setCancelAction.
     */
    default void runOnUi (Runnable action) { setCancelAction(action); }
    default void onMessage (String message) { setProgressMessage(message); }
    default void onErrorReport (int index, String filename, String details) { showProgress(index, filename, details); }
    default void onToggled (boolean enabled) { setDisconnectVisible(enabled); }
    default void onText (String text) { updateProgressDetail(text); }
    default void onSessionEnd () { hideProgress(); }

    /**
     * Three entry points share showWaiting and three share hideProgress, so overriding just the
     * abstract method changes all of them at once.
     */
    default void onSessionStart () { showWaiting(); }
    default void showBusy () { showWaiting(); }
    default void showBusySpinner () { showWaiting(); }
    default void hideBusy () { hideProgress(); }
    default void hideBusySpinner () { hideProgress(); }
    default void configureSpinner (boolean enabled, boolean locked, boolean selected) { setProgressOptions(enabled, locked, selected); }
    default void setProgressText (String text) { updateProgressDetail(text); }
    default void setCancelListener (Runnable action) { setCancelAction(action); }
}
