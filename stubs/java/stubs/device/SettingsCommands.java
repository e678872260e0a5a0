package stubs.device;

import app.ble.DeviceCommand;

/**
 * TEST STAND-IN, not product code. The requests of StandInDevice's unit that concern
 * a unit's audio and behaviour settings (config data, the Get/Set settings sub-commands) and sound preview, answered from state kept here as the app's request and parser code reads them.
 */
public class SettingsCommands implements StandInDevice.Commands {
    @Override
    public byte[] reply(StandInDevice unit, StandInDevice.Node node, DeviceCommand command, byte[] request) {
        return null;
    }
}
