package app.ble;

import app.model.ByteUtils;
import app.model.CallCode;

import app.ble.DeviceManager.DeviceModel;

@SuppressWarnings("SpellCheckingInspection")
class Packet {
    private PacketSegment segmentType;

    /**
     * This is always equivalent to the call code.
     */
    private byte id; // Actually only 6 bits

    private PacketDirection packetDirection;

    private boolean ackRequested;

    private byte sequence;

    private byte status; // This is the "status" for inbound messages, the command byte for
                         // outbound commands if using basic packets or if using segmented ones,
                         // equal to the command byte before the transmission is broken into
                         // multiple packets.

    /**
     * Equivalent to the size of the object stored in this packet. If this is a multipart
     * transmission, then this is the size of the entire "message" which is transmitted. Call
     * getData() to get the actual contents of the packet.
     */
    private int length;

    /**
     * Only applicable for multipart transmissions. This tells us how many packets we should
     * receive.
     */
    private int total;

    /**
     * Only applicable for multipart transmissions. This tells us which packet this object
     * represents in the sequence.
     */
    private int index;

    /**
     * Whether or not this packet involves multiple packets in total.
     */
    private boolean multiPacket;

    private byte[] data;

    //region Constructor Methods

    /**
     * This should NOT be used externally. The outbound transaction should break up the
     * Transmission into individual packets using a static method.
     */
    Packet() {

    }

    //endregion

    //region Getter Methods

    static Packet[] split(Transmission input, boolean needsAck, int packetSize) {
        Packet[] output;

        if (input == null || input.getPayload() == null || input.getPayload().length <= packetSize - 3) {
            // One packet version.
            output = new Packet[1];
            output[0] = new Packet();

            // Single packet
            output[0].segmentType = PacketSegment.SinglePacket;

            // Fill in header
            output[0].id = input == null ? 0 : input.getDevice().getValue();
            output[0].packetDirection = PacketDirection.Command;
            // The single packet's ack flag follows input.isComplete().
            output[0].ackRequested = input != null && input.isComplete();
            // The sequence comes from the command code, and toBytes keeps only its low five bits.
            output[0].sequence = input == null ? 0 : input.getCommandCode();
            output[0].status = input == null ? 0 : input.getCommand().getCode();
            output[0].length = input == null || input.getPayload() == null ? 0 : input.getPayload().length;
            output[0].total = 1;
            output[0].index = 0;

            // Store data.
            output[0].multiPacket = false;
            output[0].data = input == null ? null : input.getPayload();
        } else {
            // Multiple packet version
            double firstPacketSize = packetSize - 5 - 1.0;
            double packetDataSize = packetSize - 3 - 1.0;
            double remaining = input.getPayload().length - firstPacketSize;
            int packetsNeeded = (int) Math.ceil(remaining / packetDataSize) + 1;
            int lastPacketSize = (int) (remaining % packetDataSize);

            // If the remainder of the equation was equal to zero, that means the last packet is actually a full-sized packet.
            if (lastPacketSize == 0) {
                lastPacketSize = (int) packetDataSize;
            }

            output = new Packet[packetsNeeded];

            int source = 0;

            for (int i = 0; i < packetsNeeded; i++) {
                output[i] = new Packet();

                // Fill in header
                output[i].id = input.getDevice().getValue();
                output[i].packetDirection = PacketDirection.Command;
                // ackRequested is cleared here, but toBytes still sets bit 5 because multiPacket
                // is true.
                output[i].ackRequested = false;
                output[i].sequence = input.getCommandCode();
                output[i].status = input.getCommand().getCode();
                output[i].length = input.getPayload().length;
                // The byte casts make counts above 127 negative in these int fields. toBytes
                // writes their low eight bits either way.
                output[i].total = (byte) packetsNeeded;
                output[i].multiPacket = true;
                output[i].index = (byte) i;

                // Accounting for the last packet being smaller requires specific logic.
                if (i == 0) {
                    output[i].segmentType = PacketSegment.MultiplePackets_Starting;

                    // Full-size packet if this is the first one. Accounting for command byte and packet size and "total" values.
                    output[i].data = new byte[(int) firstPacketSize];

                    int payloadIndex = 0;

                    while (payloadIndex < output[i].data.length) {
                        output[i].data[payloadIndex] = input.getPayload()[source];

                        source++;
                        payloadIndex++;
                    }
                } else if (i == packetsNeeded - 1) {
                    output[i].segmentType = PacketSegment.MultiplePackets_Ending;

                    // Account for last packet being a different size, as well as it not having the "total" field.
                    output[i].data = new byte[lastPacketSize];

                    int payloadIndex = 0;

                    while (payloadIndex < output[i].data.length) {
                        output[i].data[payloadIndex] = input.getPayload()[source];

                        source++;
                        payloadIndex++;
                    }
                } else {
                    // Middle packets also use the Ending type. Only the index byte tells them
                    // apart from the last one.
                    output[i].segmentType = PacketSegment.MultiplePackets_Ending;

                    // Regular "ending" packets carry packetSize - 4 bytes of data (header and index byte).
                    output[i].data = new byte[(int) packetDataSize];

                    int payloadIndex = 0;

                    while (payloadIndex < output[i].data.length) {
                        output[i].data[payloadIndex] = input.getPayload()[source];

                        source++;
                        payloadIndex++;
                    }
                }
            }
        }

        return output;
    }

    //endregion

    //region Utility Methods

    private static byte withFlag(boolean flag, byte data) {
        // Sets or clears bit 5 and leaves every other bit as it was.
        if (flag) {
            return (byte) (0b00100000 + (data & 0b11011111));
        }

        return (byte) (data & 0b11011111);
    }

    private static boolean hasFlag(byte data) {
        return (data & 0b00100000) == 0b00100000;
    }

    private static byte encodeDirection(PacketDirection output, byte data) {
        byte temp = 0;

        switch (output) {
            case Command:
                temp = 0x00;
                break;
            case Response:
                temp = 0x01;
                break;
            case CrossNodeUpload:
                temp = 0x02;
                break;
            case CrossNodeDownload:
                temp = 0x03;
                break;
        }

        // Direction goes in bits 7-6 and bits 5-0 of data are kept. withFlag and withIndex later
        // fill those low bits.
        return (byte) (((temp << 6) & 0xFF) + (data & 0b00111111));
    }

    private static PacketDirection decodeDirection(byte data) {
        byte temp = (byte) ((data & 0b11000000) >> 6);

        switch (temp) {
            case 0x00:
                return PacketDirection.Command;
            case 0x01:
                return PacketDirection.Response;
            case 0x02:
                return PacketDirection.CrossNodeUpload;
            case 0x03:
                return PacketDirection.CrossNodeDownload;
        }

        return PacketDirection.Command;
    }

    private static byte encodeSegment(PacketSegment output, byte data) {
        byte temp = 0;

        switch (output) {
            case SinglePacket:
                temp = 0x00;
                break;
            case MultiplePackets_Starting:
                temp = 0x02;
                break;
            case MultiplePackets_Ending:
                temp = 0x03;
                break;
            case Reserved:
                temp = 0x01;
        }

        // Segment codes in bits 7-6 are Single 0, Reserved 1, Starting 2 and Ending 3.
        return (byte) (((temp << 6) & 0xFF) + (data & 0b00111111));
    }

    private static PacketSegment decodeSegment(byte input) {
        byte temp = (byte) ((input & 0b11000000) >> 6);

        switch (temp) {
            case 0x02:
                return PacketSegment.MultiplePackets_Starting;
            case 0x03:
                return PacketSegment.MultiplePackets_Ending;
            case 0x01:
                return PacketSegment.Reserved;
        }

        // Code 0 decodes to SinglePacket.
        return PacketSegment.SinglePacket;
    }

    private static byte withIndex(int index, byte data) {
        // Only five bits are kept, so sequence 33 encodes as 1.
        return (byte) ((index & 0b00011111) + (data & 0b11100000));
    }

    private static byte getIndex(byte data) {
        return (byte) (data & 0b00011111);
    }

    private static byte withId(int id, byte data) {
        // Only six bits are kept, so id 64 encodes as 0.
        return (byte) ((id & 0b00111111) + (data & 0b11000000));
    }

    private static byte getId(byte data) {
        return (byte) (data & 0b00111111);
    }

    public DeviceCommand getGroup() {
        // Returns the DeviceCommand represented by status, even if this packet is really part of a
        // larger transaction.
        return DeviceCommand.fromCode(status);
    }

    public byte[] getData() {
        return data;
    }

    Transmission toMessage() {
        // The data array is passed without copying.
        var output = new Transmission(new CallCode(id), sequence, DeviceCommand.fromCode(status), data);

        // Mirror the acknowledgement flag of this packet to the message.
        output.setComplete(ackRequested);

        return output;
    }

    //endregion

    public PacketSegment getSegment() {
        return segmentType;
    }

    public CallCode getPacketId() {
        return new CallCode(id);
    }

    //region Special Methods

    byte[] toBytes() {
        // The body is laid out per segment first and the header last. Each header step masks only
        // its own bits, so segment and id share byte 0, and direction, flag and sequence share
        // byte 1.
        byte[] output = null;

        // A null data field is replaced on this object, so the call changes the packet.
        if (data == null) {
            data = new byte[] { };
        }

        switch (segmentType) {
            case SinglePacket:
                output = new byte[3 + data.length];
                System.arraycopy(data, 0, output, 3, data.length);
                break;
            case MultiplePackets_Starting:
                // Need to know how many packets total and what the source data's size is.
                // Add the length field and, for multi-packet transmissions, the total packet count.
                if (multiPacket) {
                    // Starting layout: 3 header bytes, the length field from offset 3, total at
                    // offset 5, then data from offset 6.
                    output = new byte[3 + 2 + 1 + data.length];

                    // Copy extra bytes. Length, then "total."
                    output[5] = (byte) total;

                    // Include length field
                    var packetLen = ByteUtils.intToBytes(length);
                    System.arraycopy(packetLen, 0, output, 3, packetLen.length);
                    System.arraycopy(data, 0, output, 6, data.length);
                } else {
                    output = new byte[3 + 2 + data.length];

                    // Include length field
                    var packetLen = ByteUtils.intToBytes(length);
                    System.arraycopy(packetLen, 0, output, 3, packetLen.length);
                    System.arraycopy(data, 0, output, 5, data.length);
                }
                break;
            case MultiplePackets_Ending:
                // Sequential packet, so only need to know where in the list this falls to assemble it.
                if (multiPacket) {
                    // Multipart Ending layout: 3 header bytes, the index at offset 3, then data.
                    output = new byte[3 + 1 + data.length];

                    // Copy extra byte. Index
                    output[3] = (byte) index;
                    System.arraycopy(data, 0, output, 4, data.length);
                } else {
                    output = new byte[3 + data.length];
                    System.arraycopy(data, 0, output, 3, data.length);
                }
                break;
            case Reserved:
                output = new byte[3 + data.length];
                System.arraycopy(data, 0, output, 3, data.length);
                break;
        }

        output[0] = encodeSegment(segmentType, output[0]);
        output[0] = withId(id, output[0]);
        output[1] = encodeDirection(packetDirection, output[1]);
        // Bit 5 means ack for single packets and multipart for the segmented types. parse reads it
        // back the same way.
        output[1] = withFlag(ackRequested || multiPacket, output[1]);
        output[1] = withIndex(sequence, output[1]);
        output[2] = status;

        return output;
    }

    int getLength() {
        return length;
    }

    /**
     * Fields a segment type does not set keep their earlier values. Short input never throws,
     * because missing bytes read as 0 and tails come back empty.
     */
    void parse(byte[] packet, DeviceModel model) {
        // Parse the first byte in the array. If it is the wake byte (0xF9), then this is a flat
        // packet.
        if (packet.length == 1 && packet[0] == (byte) 0xF9) {
            data = new byte[0];
            status = packet[0];
            segmentType = PacketSegment.SinglePacket;

            id = 0;
            sequence = 0;
            length = 0;

            return;
        }

        segmentType = decodeSegment(byteAt(packet, 0));
        id = getId(byteAt(packet, 0));

        packetDirection = decodeDirection(byteAt(packet, 1));
        ackRequested = hasFlag(byteAt(packet, 1));
        sequence = getIndex(byteAt(packet, 1));
        status = byteAt(packet, 2);

        switch (segmentType) {
            case SinglePacket:
                data = tail(packet, 3);
                length = data.length;
                break;
            case MultiplePackets_Starting:
                // Need to know how many packets total and what the source data's size is.
                if (packet.length < 5) {
                    // Fewer than 5 bytes means there is no length field, so length is 0.
                    length = 0;
                } else if (model != DeviceModel.iNav) {
                    length = ByteUtils.bytesToInt(packet, 3);
                } else {
                    // The length field is read in reversed byte order for this model.
                    length = ByteUtils.bytesToInt(ByteUtils.reverseRange(packet, 3, 2), 0);
                }

                // For segmented frames bit 5 signals multipart, not ack, so it moves to
                // multiPacket.
                multiPacket = ackRequested;
                ackRequested = false;

                if (multiPacket) {
                    // total is read as a signed byte, so counts above 127 come out negative.
                    total = byteAt(packet, 5);
                    index = 0;

                    data = tail(packet, 6);
                } else {
                    data = tail(packet, 5);
                }
                break;
            case MultiplePackets_Ending:
                // Sequential packet, so only need to know where in the list this falls to assemble it.
                multiPacket = ackRequested;
                ackRequested = false;

                if (multiPacket) {
                    index = byteAt(packet, 3);
                    total = 0;

                    data = tail(packet, 4);
                    length = data.length;
                } else {
                    data = tail(packet, 3);
                    length = data.length;
                }
                break;
            case Reserved:
                data = tail(packet, 3);
                length = data.length;
                break;
        }
    }

    private static byte byteAt(byte[] packet, int position) {
        // Out-of-range positions read as 0 instead of throwing.
        return position < packet.length ? packet[position] : 0;
    }

    private static byte[] tail(byte[] packet, int offset) {
        // An offset at or past the end gives an empty array, never null.
        if (offset >= packet.length) {
            return new byte[0];
        }

        byte[] output = new byte[packet.length - offset];
        System.arraycopy(packet, offset, output, 0, output.length);

        return output;
    }

    //endregion

    //region Supporting Structures

    enum PacketSegment {
        SinglePacket, // Handled as a full message.
        MultiplePackets_Starting, // Handled in combination with others to rebuild a full message.
        MultiplePackets_Ending, // Handled in combination with others to rebuild a full message.
        Reserved,
    }

    enum PacketDirection {
        Command, // Command or self-response
        Response,
        CrossNodeUpload,
        CrossNodeDownload,
    }

    //endregion
}
