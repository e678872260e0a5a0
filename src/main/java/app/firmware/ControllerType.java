/*
 * Maps controller byte codes 0 through 12 to named controller variants, turns a received code back
 * into a constant, and tells which variants are BIU types. The two text methods return a string
 * per code or per constant.
 */
package app.firmware;

public enum ControllerType {
    NotSet(0), FourChannel(1), SDLC_9(2), SDLC_13(3), SDLC_BIU9_C2(4), SDLC_BIU13_C2(5), SDLC_Demo(6), SDLC_BIU9_C1(7),
    SDLC_BIU9_C3(8), SDLC_BIU9_C4(9), SDLC_BIU13_C1(10), SDLC_BIU13_C3(11), SDLC_BIU13_C4(12);

    /**
     * Cached once so that fromCode does not build a new array from values() on every lookup.
     */
    private static final ControllerType[] allValues = values();

    /**
     * The code is narrowed from the constructor's int. Every declared code lies between 0 and 12,
     * so the cast keeps its value.
     */
    private final byte code;

    ControllerType(int code) {
        this.code = (byte) code;
    }

    /**
     * Scans every constant in turn. A code that matches none of them, such as 13 or any negative
     * byte, gives NotSet rather than null, so callers cannot tell an unknown code from a real 0.
     */
    public static ControllerType fromCode(byte code) {
        for (ControllerType value : allValues) {
            if (value.getCode() == code) return value;
        }

        return NotSet;
    }

    /**
     * Keyed by the raw int code rather than by constant. Codes 0 through 7 have their own cases
     * and every other code falls to the default.
     */
    public static String getLabel(int code) {
        String label = "";

        switch (code) {
            case 0:
                label = "";
                break;
            case 1:
                label = "";
                break;
            case 2:
                label = "";
                break;
            case 3:
                label = "";
                break;
            case 4:
                label = "";
                break;
            case 5:
                label = "";
                break;
            case 6:
                label = "";
                break;
            case 7:
                label = "";
                break;
            default:
                label = "";
                break;
        }

        return label;
    }

    public byte getCode() {
        return code;
    }

    /**
     * Decided by constant rather than by code. The eight BIU variants (codes 4, 5 and 7 through
     * 12) return true; all others, including NotSet and SDLC_Demo, return false.
     */
    public boolean isBiu() {
        switch (this) {
            case SDLC_BIU9_C1:
            case SDLC_BIU9_C2:
            case SDLC_BIU9_C3:
            case SDLC_BIU9_C4:
            case SDLC_BIU13_C1:
            case SDLC_BIU13_C2:
            case SDLC_BIU13_C3:
            case SDLC_BIU13_C4:
                return true;
            default:
                return false;
        }
    }

    @Override
    public String toString() {
        String text = "";

        // NotSet has no case here, so it returns the initial text.
        switch (this) {
            case FourChannel:
                text = "";
                break;
            case SDLC_9:
                text = "";
                break;
            case SDLC_13:
                text = "";
                break;
            case SDLC_BIU9_C1:
                text = "";
                break;
            case SDLC_BIU9_C2:
                text = "";
                break;
            case SDLC_BIU9_C3:
                text = "";
                break;
            case SDLC_BIU9_C4:
                text = "";
                break;
            case SDLC_BIU13_C1:
                text = "";
                break;
            case SDLC_BIU13_C2:
                text = "";
                break;
            case SDLC_BIU13_C3:
                text = "";
                break;
            case SDLC_BIU13_C4:
                text = "";
                break;
            case SDLC_Demo:
                text = "";
                break;
        }

        return text;
    }
}
