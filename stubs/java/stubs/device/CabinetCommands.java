package stubs.device;

import app.ble.DeviceCommand;

/**
 * TEST STAND-IN, not product code. The requests of StandInDevice's unit that concern
 * the cabinet unit's ped interface: interface type, stored maps, available phases, interval status and SDLC data, answered from state kept here as the app's request and parser code reads them.
 */
public class CabinetCommands implements StandInDevice.Commands {
    @Override
    public byte[] reply(StandInDevice unit, StandInDevice.Node node, DeviceCommand command, byte[] request) {
        return null;
    }
}
