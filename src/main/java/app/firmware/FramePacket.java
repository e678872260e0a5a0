package app.firmware;

import app.model.ByteUtils;

/**
 * Frame Packet<p>
 * <pre>
 *     [2] command id
 *     [2] size of payload
 *     [2] checksum of payload
 *     [A] A bytes: the data
 *     padded with 0xAA up to a multiple of the block size
 * </pre>
 */
public class FramePacket {

    /**
     * dataLength and checksum are taken once in the constructor from the array passed in.
     */
    private int command, dataLength, checksum, flags, blockSize;
    private byte[] payload;

    /**
     * Create Frame Packet
     *
     * @param command   command.
     * @param data      data.
     * @param flags     flags.
     * @param blocksize block size.
     */
    public FramePacket(int command, byte[] data, int flags, int blocksize) {
        this.command = command;
        this.flags = flags;
        this.blockSize = blocksize;
        this.dataLength = data.length;
        this.payload = data;

        this.checksum = ByteUtils.checksum(payload);
    }

    /**
     * Rounds n up to a multiple of alignment: 10 with 8 gives 16, 16 stays 16. An alignment of 0
     * throws ArithmeticException.
     */
    public static int alignUp(int n, int alignment) {
        int rem = n % alignment;
        int pad = rem > 0 ? alignment - rem : rem;
        return n + pad;
    }

    public int getDataLength() {
        return this.dataLength;
    }

    public byte[] toBytes() {
        // 6 header bytes (command, length, checksum, 2 each) plus the data, padded to the block
        // size.
        int totalSize = alignUp(6 + payload.length, this.blockSize);
        byte[] frame = new byte[totalSize];

        System.arraycopy(ByteUtils.intToBytes(this.command, true), 0, frame, 0, 2);
        System.arraycopy(ByteUtils.intToBytes(this.dataLength, true), 0, frame, 2, 2);
        System.arraycopy(ByteUtils.intToBytes(this.checksum, true), 0, frame, 4, 2);
        System.arraycopy(payload, 0, frame, 6, payload.length);

        // Fills everything after the data with 0xAA, up to the aligned end.
        ByteUtils.fill(frame, 6 + payload.length, (byte) 0xAA);

        return frame;
    }


}
