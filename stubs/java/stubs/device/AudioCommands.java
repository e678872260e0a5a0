package stubs.device;

import app.ble.DeviceCommand;

/**
 * TEST STAND-IN, not product code. The requests of StandInDevice's unit that concern
 * the unit's sound slots: custom audio upload and copy, and the MX unit's factory audio set, answered from state kept here as the app's request and parser code reads them.
 */
public class AudioCommands implements StandInDevice.Commands {
    @Override
    public byte[] reply(StandInDevice unit, StandInDevice.Node node, DeviceCommand command, byte[] request) {
        return null;
    }
}
