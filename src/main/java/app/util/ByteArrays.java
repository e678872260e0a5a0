/*
 * Copies elements one at a time between wrapper-object arrays and primitive arrays into new arrays
 * of the same length, and reverses a byte array in place; unbox and toBoxed only delegate to
 * toPrimitive and box.
 */
package app.util;

/**
 * Conversions between primitive and boxed arrays, and in-place reversal.
 */
public final class ByteArrays {

    private ByteArrays() {
    }

    public static byte[] toPrimitive(Byte[] values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Unboxing a null element throws NullPointerException, and so does a null array at
            // values.length; the same holds in toIntArray and toLongArray.
            result[i] = values[i];
        }
        return result;
    }

    public static byte[] unbox(Byte[] values) {
        return toPrimitive(values);
    }

    public static Byte[] box(byte[] values) {
        Byte[] result = new Byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i];
        }
        return result;
    }

    public static Byte[] toBoxed(byte[] values) {
        return box(values);
    }

    /** Reverses the array in place. */
    public static void reverse(byte[] values) {
        // The indices move inward and stop when they meet, so {1,2,3} becomes {3,2,1} with the
        // middle in place; empty and one-element arrays are unchanged.
        for (int i = 0, j = values.length - 1; i < j; i++, j--) {
            byte b = values[i];
            values[i] = values[j];
            values[j] = b;
        }
    }

    public static int[] toIntArray(Integer[] values) {
        int[] result = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i];
        }
        return result;
    }

    public static long[] toLongArray(Long[] values) {
        long[] result = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i];
        }
        return result;
    }
}
