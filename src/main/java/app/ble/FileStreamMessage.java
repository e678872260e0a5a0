/*
 * Builds and reads file stream messages, which travel inside Response payloads or as outgoing
 * command bytes. parse scans a response list for the first entry in the command's group whose
 * payload starts with the command code, then splits off the result byte. createOutgoing wraps a
 * command and payload, and toBytes prepends the command code only for the Open/StartBlock/Close
 * group. The private direction decides which fields matter: only incoming messages report a
 * result, and only outgoing ones can get a command byte prepended.
 */
package app.ble;

import java.util.ArrayList;

@SuppressWarnings("ALL")
public class FileStreamMessage {
    private Direction direction;

    private Command command;

    private ResultCode result;

    private byte[] payload;

    private FileStreamMessage(Direction direction) {
        this.direction = direction;
        this.command = Command.Unknown;
        this.result = ResultCode.Unknown;
        this.payload = new byte[0];
    }

    public static FileStreamMessage parse(Command expectedCommand, ArrayList<Response> responses) {
        FileStreamMessage output;

        // Iterate through responses to find a match; only then will the FileStreamMessage object be
        // created.
        if (responses != null) {
            for (Response r : responses) {
                if (r.getType() == expectedCommand.getGroup()) {

                    // Extract payload.
                    var rawPayload = r.getPayload();

                    // At least two bytes are required: byte 0 is the command code and byte 1 the
                    // result. For example, with Open and payload {0x01, 0x00, 0xAA, 0xBB}, the
                    // result is Ok and the message payload becomes {0xAA, 0xBB}. Read and Write
                    // report code -1, so for them only a payload starting with 0xFF can match.
                    if (rawPayload.length >= 2 && rawPayload[0] == expectedCommand.getCode()) {
                        // Create object
                        output = new FileStreamMessage(Direction.Incoming);
                        output.command = expectedCommand;
                        output.result = ResultCode.fromCode(rawPayload[1]);
                        output.payload = new byte[rawPayload.length - 2];

                        System.arraycopy(rawPayload, 2, output.payload, 0, output.payload.length);

                        return output;
                    }
                }
            }
        }

        // If we get to this point, an expected response was not found. Return null.
        return null;
    }

    /**
     * The payload array is stored as given and is returned unchanged by toBytes for groups other
     * than FileStreamCommands.
     */
    public static FileStreamMessage createOutgoing(Command command, byte[] payload) {
        var output = new FileStreamMessage(Direction.Outgoing);

        output.command = command;
        output.payload = payload;

        return output;
    }

    //region Getter Methods

    public DeviceCommand getGroup() {
        return command.getGroup();
    }

    public ResultCode getResult() {
        // Outgoing messages carry no device result, so they always report Unknown.
        switch (direction) {
            case Incoming:
                return result;
        }

        return ResultCode.Unknown;
    }

    //endregion

    //region Special Methods

    public byte[] toBytes() {
        switch (direction) {
            case Outgoing:
                // If this is a message for a "normal" command group, prepend command byte.
                if (getGroup() == DeviceCommand.FileStreamCommands) {
                    var output = new byte[payload.length + 1];

                    // Add the command ID as the first byte.
                    output[0] = command.getCode();

                    // Copy the rest of the bytes.
                    System.arraycopy(payload, 0, output, 1, payload.length);

                    return output;
                }

                return payload;
        }

        return payload;
    }

    //endregion

    //region Supporting Data Structures

    private enum Direction {
        Incoming,
        Outgoing
    }

    public enum Command {
        Open,
        StartBlock,
        Close,
        Read,
        Write,
        Unknown;

        /**
         * Only codes 1 to 3 map back; every other byte, including the -1 that getCode gives Read,
         * Write and Unknown, yields Unknown.
         */
        public static Command fromCode(byte code) {
            switch (code) {
                case 0x01:
                    return Open;
                case 0x02:
                    return StartBlock;
                case 0x03:
                    return Close;
            }

            return Unknown;
        }

        //region Getter Methods

        DeviceCommand getGroup() {
            switch (this) {
                case Open:
                case StartBlock:
                case Close:
                    return DeviceCommand.FileStreamCommands;
                case Read:
                    return DeviceCommand.FileStreamRead;
                case Write:
                    return DeviceCommand.FileStreamWrite;
            }

            return DeviceCommand.InvalidCommand;
        }

        byte getCode() {
            switch (this) {
                case Open:
                    return 0x01;
                case StartBlock:
                    return 0x02;
                case Close:
                    return 0x03;
            }

            return -1;
        }

        //endregion
    }

    /**
     * Each constant's code is narrowed to a byte, so Unknown's 0xFF is stored as -1.
     */
    public enum FileType {
        Filename(0x00),
        RxBin(0x01),
        NrfManifest(0x02),
        NrfSdBlBin(0x03),
        NrfSdBlDat(0x04),
        NrfAppBin(0x05),
        NrfAppDat(0x06),
        HealthLog(0x07),
        AudioFile(0x08),
        Unknown(0xFF);

        private final byte code;

        //region Constructor Methods

        FileType(int code) {
            this.code = (byte) code;
        }

        //endregion

        //region Getter Methods

        public byte getCode() {
            return code;
        }

        //endregion
    }

    public enum ResultCode {
        Ok(0x00),
        Locked(0x01),
        NoSpace(0x02),
        BlockTimeout(0x03),
        DoesNotExist(0x04),
        Complete(0x05),
        BlockComplete(0x06),
        MissingChunks(0x07),
        InvalidObject(0x08),
        NoMemory(0x0A),
        DualStream(0x0B),
        PreviousIncomplete(0x0C),
        IncorrectSequence(0x0D),
        MissingStartBlock(0x0E),
        CorruptBlock(0x0F),
        Unknown(0xFF);

        /**
         * Cached once because values() returns a fresh array on every call.
         */
        private static final ResultCode[] ALL_VALUES;

        static {
            ALL_VALUES = ResultCode.values();
        }

        private final byte code;

        //region Constructor Methods

        ResultCode(int code) {
            this.code = (byte) code;
        }

        //endregion

        //region Getter Methods

        public static ResultCode fromCode(byte code) {
            // Masking and casting back gives the same byte, so the comparison is against each
            // constant's signed byte: 0xFF arrives as -1 and matches Unknown. Codes with no
            // constant, such as 0x09, also fall through to Unknown.
            byte unsigned = (byte) (code & 0xFF);

            for (var v : ALL_VALUES) {
                if (v.getCode() == unsigned) {
                    return v;
                }
            }

            return ResultCode.Unknown;
        }

        public byte getCode() {
            return code;
        }

        //endregion
    }

    //endregion
}
