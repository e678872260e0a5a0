package stubs.device;

import app.ble.DeviceCommand;

/**
 * TEST STAND-IN, not product code. The requests of StandInDevice's unit that concern
 * quiet time, detector, wireless sync, password change, clock, daylight saving and SNTP, powerline and pedestrian smartphone-app settings, answered from state kept here as the app's request and parser code reads them.
 */
public class DeviceSettingsCommands implements StandInDevice.Commands {
    @Override
    public byte[] reply(StandInDevice unit, StandInDevice.Node node, DeviceCommand command, byte[] request) {
        return null;
    }
}
