/*
 * Enumerates connector kinds with one-byte codes from 0 to 5. fromCode scans the cached values
 * array and returns None for any code it does not know.
 */
package app.firmware;

public enum ConnectorType {
    None(0),
    FiftyPin(1),
    SDLC_21(2),
    SDLC_22(3),
    SDLC_23(4),
    SDLC_24(5);
    
    private static final ConnectorType[] ALL = values();
    private final byte code;

    private ConnectorType(int code2) {
        this.code = (byte) code2;
    }

    public static ConnectorType fromCode(byte code2) {
        for (ConnectorType item : ALL) {
            if (item.getCode() == code2) {
                return item;
            }
        }
        return None;
    }

    public byte getCode() {
        return this.code;
    }
}
