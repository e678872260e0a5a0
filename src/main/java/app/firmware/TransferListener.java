/*
 * A callback with three required methods. Each onTransfer default forwards to one of them, so an
 * implementer supplies only those three to receive every transfer event.
 */
package app.firmware;

public interface TransferListener {
    void pedInterfaceSdlcChannelAssignmentSave();

    default void onTransferCancelled() { pedInterfaceSdlcChannelAssignmentSave(); }

    void pedInterfaceAdvancedSettingsClicked(ControllerType controllerType);

    default void onTransferFailed(ControllerType controllerType) { pedInterfaceAdvancedSettingsClicked(controllerType); }

    void pedInterfacePedCallAssignmentSave();

    default void onTransferStarted() { pedInterfacePedCallAssignmentSave(); }
}
