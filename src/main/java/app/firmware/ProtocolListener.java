package app.firmware;

/**
 * Callback pair: helpDisplayVideo carries VideoInfo, helpDisplayItem carries a Session, each with a message.
 */
public interface ProtocolListener {
    void helpDisplayVideo(VideoInfo videoInfo, String message);

    default void onNotify(VideoInfo videoInfo, String message) { helpDisplayVideo(videoInfo, message); }

    void helpDisplayItem(Session manualInfo, String message);

    default void showManual(Session manualInfo, String message) { helpDisplayItem(manualInfo, message); }
}
