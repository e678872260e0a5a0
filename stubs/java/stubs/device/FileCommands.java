package stubs.device;

import app.ble.DeviceCommand;

/**
 * TEST STAND-IN, not product code. The requests of StandInDevice's unit that concern
 * the unit's files: the legacy file requests (open, read, write, close, info, delete) and the file stream, over a store of files per node that the other groups read and fill, answered from state kept here as the app's request and parser code reads them.
 */
public class FileCommands implements StandInDevice.Commands {
    @Override
    public byte[] reply(StandInDevice unit, StandInDevice.Node node, DeviceCommand command, byte[] request) {
        return null;
    }
}
