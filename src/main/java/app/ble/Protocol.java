/*
 * Decodes Get and Set responses into a command id, a result status and the remaining data bytes,
 * and builds outgoing payloads with a command id in front. find parses each response in a list and
 * returns the first whose operation and command both match. Command and ResultCode map wire values
 * to constants, falling back to InvalidCommand and Unknown when nothing matches, while Module and
 * BusType only carry byte values.
 */
package app.ble;

import app.model.ByteUtils;

import java.util.ArrayList;

public class Protocol {
    private static final DeviceCommand GET_OPERATION = DeviceCommand.Get;
    private static final DeviceCommand SET_OPERATION = DeviceCommand.Set;

    private Operation operation;
    private Command command;
    private ResultCode status;
    private byte[] payload;

    /**
     * Defaults stay in place when parse finds too few bytes to fill them.
     */
    private Protocol(Operation operation) {
        this.operation = operation;
        this.command = Command.InvalidCommand;
        this.status = ResultCode.Unknown;
        this.payload = new byte[0];
    }

    /**
     * Returns null for a null list or when no parsed item matches both operation and command.
     */
    public static Protocol find(Operation op, Command command, ArrayList<Response> items) {
        if (items != null) {
            for (Response item : items) {
                Protocol protocolItem = Protocol.parse(item);
                if (protocolItem != null && protocolItem.getOperation() == op && protocolItem.getCommand() == command) {
                    return protocolItem;
                }
            }
        }
        return null;
    }

    public enum Command {
        Version(0x0001),
        Manifest(0x0002),
        Reboot(0x0003),
        ModelXWirelessSync(0x0004),
        Shorts(0x0005),
        CarrierBoard(0x0006),
        LockProvisionings(0x0007),
        SetError(0x0008),
        SerialStats(0x0009),
        DeviceId(0x000A),
        DeviceMac(0x000B),
        GeneralInfo(0x000C),
        IntersectionId(0x000D),
        Mtu(0x000E),
        IDetectSettings(0x0010),
        SetSerialMode(0x0011),
        IDetectType(0x0012),
        IDetectInstalled(0x0013),
        RainLockoutSettings(0x0014),
        ConfigGetFile(0x0015),
        VehicleCallDuration(0x0016),
        VehiclePhaseData(0x0018),
        BikeDetectEnable(0x0019),
        InvalidCommand(0xFFFF);

        private final int id;
        private static final Command[] VALUES = values();

        Command(int id) {
            this.id = id;
        }

        /**
         * Reads a 16-bit id at offset; fewer than two bytes there, or an id with no constant,
         * gives InvalidCommand.
         */
        public static Command parse(byte[] bytes, int offset) {
            if (bytes != null && bytes.length >= offset + 2) {
                int commandId = ByteUtils.readUint16(bytes, offset);
                for (Command cmd : VALUES) {
                    if (cmd.id == commandId) {
                        return cmd;
                    }
                }
            }
            return InvalidCommand;
        }

        public byte[] toBytes() {
            return ByteUtils.uint16ToBytes(this.id);
        }
    }

    /**
     * The command's two id bytes come first, followed by the payload.
     */
    public static byte[] encode(Command command, byte[] payload) {
        return ByteUtils.concat(command.toBytes(), payload);
    }

    // Layout: 2-byte command id, 1-byte status, then the data.
    public static Protocol parse(Response item) {
        // Responses of any other type are not protocol items and give null.
        if (item != null && (item.getType() == GET_OPERATION || item.getType() == SET_OPERATION)) {
            Protocol protocolItem = new Protocol(item.getType() == GET_OPERATION ? Operation.Get : Operation.Set);
            protocolItem.payload = item.getPayload();

            // With fewer than 2 bytes the raw payload is kept and the command and status stay at
            // their defaults; 3 bytes give a status and an empty payload, and 5 bytes leave a
            // 2-byte payload.
            if (item.getPayload().length >= 2) {
                protocolItem.command = Command.parse(protocolItem.payload, 0);

                if (protocolItem.payload.length >= 3) {
                    protocolItem.status = ResultCode.fromCode(protocolItem.payload[2]);

                    if (protocolItem.payload.length >= 4) {
                        byte[] payloadCopy = new byte[protocolItem.payload.length - 3];
                        System.arraycopy(protocolItem.payload, 3, payloadCopy, 0, payloadCopy.length);
                        protocolItem.payload = payloadCopy;
                    } else {
                        protocolItem.payload = new byte[0];
                    }
                } else {
                    protocolItem.payload = new byte[0];
                }
            }
            return protocolItem;
        }
        return null;
    }

    public ResultCode getStatus() {
        // Falls back to Unknown if status is null.
        return this.status != null ? this.status : ResultCode.Unknown;
    }

    public byte[] getPayload() {
        // Returns a new empty array instead of null.
        return this.payload != null ? this.payload : new byte[0];
    }

    public Command getCommand() {
        return this.command;
    }

    public Operation getOperation() {
        return this.operation;
    }

    public enum Operation {
        Get,
        Set
    }

    public enum Module {
        Unknown(0x00),
        Main(0x01),
        Ble(0x02),
        Plc(0x03);

        private final byte value;
        private static final Module[] VALUES = values();

        Module(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return this.value;
        }
    }

    public enum BusType {
        Sdlc(0x00),
        IoExpander(0x01);

        private final byte value;

        BusType(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return this.value;
        }
    }

    public enum ResultCode {
        Ok((byte) 0x00),
        InvalidRequest((byte) 0x01),
        InvalidManifest((byte) 0x02),
        NotSet((byte) 0x03),
        NotOnTestFixture((byte) 0x04),
        NoMemory((byte) 0x05),
        Unknown((byte) 0xFF);

        private static final ResultCode[] VALUES = values();
        private final byte code;

        ResultCode(byte code) {
            this.code = code;
        }

        /**
         * Scans every constant for a matching code; any unlisted byte, e.g. 0x06, returns Unknown.
         */
        public static ResultCode fromCode(byte code) {
            int index = code & 0xFF;
            for (ResultCode item : VALUES) {
                if (item.getCode() == (byte) index) {
                    return item;
                }
            }
            return Unknown;
        }

        public byte getCode() {
            return this.code;
        }
    }
}
