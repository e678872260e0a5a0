package app.firmware;

/**
 * onProgress receives an int progress value; pedAppStreetDone takes no arguments. An implementer
 * overrides the ones it uses.
 */
public interface ProgressListener {
    default void pedAppStreetDone() {}

    default void onProgress(int i) { intInfoEditDirection(i); }

    default void intInfoEditDirection(int i) {}

    default void onStreetDeleted() { pedAppStreetDone(); }

    default void onEditDirection(int i) { onProgress(i); }
}
