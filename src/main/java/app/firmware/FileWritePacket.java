/*
 * Turns a file-stream write response into a result code, a 16-bit start index and the bytes that
 * follow. parse accepts only non-null responses of the write type that carry a payload, and
 * returns null otherwise. The fields are fixed once the private constructor runs.
 */
package app.firmware;

import app.ble.DeviceCommand;
import app.ble.FileStreamMessage;
import app.ble.Response;
import app.model.ByteUtils;

public class FileWritePacket {
    private int startIndex;
    private byte[] payload;
    private FileStreamMessage.ResultCode nodeType;

    private FileWritePacket(FileStreamMessage.ResultCode nodeType, int startIndex, byte[] payload) {
        this.nodeType = nodeType;
        this.startIndex = startIndex;
        this.payload = payload;

        // Normalizing here means getPayload never hands out null.
        if ( this.payload == null ) {
            this.payload = new byte[0];
        }
    }

    public static FileWritePacket parse(Response response) {
        FileWritePacket packet = null;

        if ( (response != null) && (response.getType() == DeviceCommand.FileStreamWrite) && (response.getPayload() != null) ) {
            FileStreamMessage.ResultCode nodeType = FileStreamMessage.ResultCode.Unknown;
            int startIndex = 0;
            byte[] temp;
            byte[] payload = new byte[0];

            byte[] responseData = response.getPayload();

            // Layout is byte 0 result code, bytes 1-2 start index, and bytes 3 onward data.
            // Shorter input keeps the defaults, so a 2-byte payload yields index 0 and a 3-byte
            // one yields no data.
            if ( responseData.length >= 1 ) {
                nodeType = FileStreamMessage.ResultCode.fromCode(responseData[0]);

                if ( responseData.length >= 3 ) {
                    startIndex = ByteUtils.readUInt16(responseData, 1);
                }

                if ( responseData.length >= 4 ) {
                    // Everything after the three header bytes is copied, so a 10-byte response
                    // payload gives a 7-byte data array.
                    temp = new byte[responseData.length - 3];
                    System.arraycopy(responseData, 3, temp, 0, temp.length);

                    payload = temp;
                }
            }

            packet = new FileWritePacket(nodeType, startIndex, payload);
        }

        return packet;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public byte[] getPayload() {
        return payload;
    }

    public FileStreamMessage.ResultCode getNodeType() {
        return nodeType;
    }
}
