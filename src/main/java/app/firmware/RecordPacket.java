/*
 * Decodes one twelve-byte record from a file-stream payload into a 16-bit sequence number and
 * three unsigned values, tagged with the node type.
 */
package app.firmware;

import app.ble.FileStreamMessage;
import app.model.ByteUtils;

public class RecordPacket {

    private long secondValue;
    private long firstValue;
    private int sequence;
    private long thirdValue;
    private FileStreamMessage.ResultCode nodeType;

    private RecordPacket(FileStreamMessage.ResultCode nodeType) {
        this.nodeType = nodeType;
        this.sequence = 0;
        this.firstValue = 0;
        this.secondValue = 0;
        this.thirdValue= 0;
    }

    private RecordPacket(FileStreamMessage.ResultCode nodeType, int sequence, long value1, long value2, long value3) {
        this.nodeType = nodeType;
        this.sequence = sequence;
        this.firstValue = value1;
        secondValue = value2;
        thirdValue = value3;
    }

    /**
     * payload must not be null, and at least 12 bytes must remain from startIndex. A 20-byte
     * payload parses at index 8 but gives an all-zero record at index 9. Layout: sequence at +0,
     * two 32-bit values at +2 and +6, and a 16-bit value at +10.
     */
    public static RecordPacket parse(FileStreamMessage.ResultCode nodeType, byte[] payload, int startIndex) {
        RecordPacket packet;

        if ( (payload.length - startIndex) >= 12 ) {
            int sequence = ByteUtils.readUInt16(payload, startIndex);

            long value1 = ByteUtils.readUInt32(payload, startIndex + 2);
            long value2 = ByteUtils.readUInt32(payload, startIndex + 6);
            // Stored in a long though only 16 bits are read, so it ranges from 0 to 65535.
            long value3 = ByteUtils.readUInt16(payload, startIndex + 10);

            packet = new RecordPacket(nodeType, sequence, value1, value2, value3);
        } else {
            packet = new RecordPacket(nodeType);
        }

        return packet;
    }

    public long getThirdValue() {
        return thirdValue;
    }

    public int getSequence() {
        return sequence;
    }

    public FileStreamMessage.ResultCode getNodeType() {
        return nodeType;
    }

}
