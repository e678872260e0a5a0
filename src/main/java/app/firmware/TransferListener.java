package app.firmware;

/**
 * onTransferFailed names the ControllerType whose transfer failed.
 */
public interface TransferListener {
    void onTransferCancelled();

    void onTransferFailed(ControllerType controllerType);

    void onTransferStarted();
}
