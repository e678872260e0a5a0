/*
 * Throws NullPointerException naming the parameter when a value is null; otherwise does nothing.
 */
package app.checks;

public final class NullChecks {

    private NullChecks() {
    }

    public static void checkParameterNotNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }
}
