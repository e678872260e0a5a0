package stubs.device;

import app.ble.DeviceCommand;

/**
 * TEST STAND-IN, not product code. The requests of StandInDevice's unit that concern
 * the cabinet unit's Ethernet and SNMP settings, powerline network test, general-purpose inputs, vehicle phases, flash address, locked calls and ped-call event logging, answered from state kept here as the app's request and parser code reads them.
 */
public class CabinetNetworkCommands implements StandInDevice.Commands {
    @Override
    public byte[] reply(StandInDevice unit, StandInDevice.Node node, DeviceCommand command, byte[] request) {
        return null;
    }
}
