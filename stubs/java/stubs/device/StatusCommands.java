package stubs.device;

import app.ble.DeviceCommand;

/**
 * TEST STAND-IN, not product code. The requests of StandInDevice's unit that concern
 * names, reboot and reset, self-test, health logs, counters, maintenance mode and serial numbers (status and diagnostics screens), answered from state kept here as the app's request and parser code reads them.
 */
public class StatusCommands implements StandInDevice.Commands {
    @Override
    public byte[] reply(StandInDevice unit, StandInDevice.Node node, DeviceCommand command, byte[] request) {
        return null;
    }
}
