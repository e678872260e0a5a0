/*
 * Holds one request's target, command and raw reply bytes, and turns the reply into a Response
 * whose split depends on the command. For most commands byte 0 is the status and the rest is data.
 * The Get, Set, file-stream and PedAppCommands groups keep the whole payload with an
 * UnrecognizedResult status. PlcCommands replies of two or more bytes yield an ExtendedResponse.
 */
package app.ble;

import app.model.CallCode;

class Transmission {
    private boolean aborted;
    private boolean complete;
    private CallCode device;
    private DeviceCommand command;
    private byte commandCode;
    private byte[] payload;
    /**
     * Tracked apart from payload: setPayload leaves it unchanged, so setPayloadLength must be
     * called as well when the two have to agree.
     */
    private int payloadLength;

    Transmission(CallCode device, byte commandCode, DeviceCommand command, byte[] payload) {
        this.device = device;
        this.commandCode = commandCode;
        this.command = command;
        this.payload = payload;
        this.payloadLength = payload.length;
        this.complete = false;
        this.aborted = false;
    }

    private byte[] getPayloadWithoutHeader() {
        if (payload == null || payload.length <= 1) {
            return new byte[0];
        }

        byte[] result = new byte[payload.length - 1];
        System.arraycopy(payload, 1, result, 0, result.length);
        return result;
    }

    public DeviceCommand getCommand() {
        return command;
    }

    public CallCode getDevice() {
        return device;
    }

    public byte[] getPayload() {
        return payload;
    }

    public Response buildResponse() {
        if (command == DeviceCommand.Get || command == DeviceCommand.Set || command == DeviceCommand.FileStreamCommands || command == DeviceCommand.FileStreamRead || command == DeviceCommand.FileStreamWrite || command == DeviceCommand.PedAppCommands) {
            return new Response(device, command, StatusCode.UnrecognizedResult, payload);
        }
        // Example: {4, 0, 9, 9} gives sub-command byte 4, status fromCode(0) and data {9, 9}. A
        // one-byte PLC payload falls through to the general split below.
        if (command.isPlcCommand() && payload != null && payload.length >= 2) {
            byte[] result = new byte[payload.length - 2];
            System.arraycopy(payload, 2, result, 0, result.length);
            return new ExtendedResponse(device, command, payload[0], StatusCode.fromCode(payload[1]), result);
        }
        // Example: {5, 16, 32} gives status fromCode(5) and data {16, 32}; an empty payload gives
        // UnrecognizedResult and no data.
        return new Response(device, command, getResultCode(), getPayloadWithoutHeader());
    }

    public StatusCode getResultCode() {
        return (payload == null || payload.length == 0) ? StatusCode.UnrecognizedResult : StatusCode.fromCode(payload[0]);
    }

    public byte getCommandCode() {
        return commandCode;
    }

    public int getPayloadLength() {
        return payloadLength;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public void setPayloadLength(int payloadLength) {
        this.payloadLength = payloadLength;
    }
}
