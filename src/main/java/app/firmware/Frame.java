/*
 * Splits a byte list into length-prefixed frames. Each parsed Frame stores the offset where the
 * next frame starts, so callers can chain parse calls through getNextOffset.
 */
package app.firmware;

import java.util.List;

public class Frame {
    private byte code;
    private List<Byte> payload;
    private int nextOffset;

    public Frame(byte b, List<Byte> list, int i) {
        this.code = b;
        this.payload = list;
        this.nextOffset = i;
    }

    // Reads a [code, length, payload...] frame starting at the given offset
    public static Frame parse(List<Byte> list, int i) {
        int remaining = list.size() - i;
        if (remaining >= 2) {
            byte code = list.get(i + 0).byteValue();
            byte length = list.get(i + 1).byteValue();
            // A zero or negative signed length, or a payload cut short, gives null. For example,
            // at offset 0 with length 3, at least five bytes are needed and the next offset is 5.
            if (length > 0 && remaining >= length + 2) {
                int i2 = i + 2;
                return new Frame(code, list.subList(i2, i2 + length), i + length + 2);
            }
        }
        return null;
    }

    public List<Byte> getPayload() {
        return this.payload;
    }

    public int getNextOffset() {
        return this.nextOffset;
    }

    public byte getCode() {
        return this.code;
    }
}
