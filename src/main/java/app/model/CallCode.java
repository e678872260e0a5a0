/*
 * Wraps a one-byte code with named constants. matches compares the stored bytes, because the class
 * does not override equals.
 */
package app.model;

public class CallCode {

    public static final CallCode NONE = new CallCode(0);
    public static final CallCode PEDESTRIAN_60 = new CallCode(60);
    public static final CallCode PEDESTRIAN_61 = new CallCode(61);
    public static final CallCode PEDESTRIAN_62 = new CallCode(62);
    public static final CallCode PEDESTRIAN_63 = new CallCode(63);

    private byte value;

    public CallCode(int value) {
        // The narrowing cast keeps only the low eight bits, so new CallCode(200) stores -56 and
        // matches new CallCode(-56).
        this.value = (byte) value;
    }

    public boolean matches(CallCode other) {
        return getValue() == other.getValue();
    }

    public byte getValue() {
        return value;
    }
}
