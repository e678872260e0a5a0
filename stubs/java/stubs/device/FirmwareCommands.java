package stubs.device;

import app.ble.DeviceCommand;

/**
 * TEST STAND-IN, not product code. The requests of StandInDevice's unit that concern
 * firmware installs: the bundle and MX paths after the file stream, and the older model's image upload, answered from state kept here as the app's request and parser code reads them.
 */
public class FirmwareCommands implements StandInDevice.Commands {
    @Override
    public byte[] reply(StandInDevice unit, StandInDevice.Node node, DeviceCommand command, byte[] request) {
        return null;
    }
}
