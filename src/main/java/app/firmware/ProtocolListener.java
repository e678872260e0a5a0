package app.firmware;

/**
 * Callback pair: onNotify carries VideoInfo, onStatus carries ManualInfo, each with a message.
 */
public interface ProtocolListener {
    void onNotify(VideoInfo videoInfo, String message);

    void onStatus(ManualInfo manualInfo, String message);
}
