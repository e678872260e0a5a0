package app.firmware;

/**
 * onProgress receives an int progress value; pedAppStreetDone takes no arguments. An implementer
 * overrides the ones it uses: the status list takes onProgress, the street setup's host the others.
 */
public interface ProgressListener {
    default void pedAppStreetDone() {}

    default void onProgress(int i) {}

    default void intInfoEditDirection(int i) {}

    default void onStreetDeleted() { pedAppStreetDone(); }

    default void onEditDirection(int i) { intInfoEditDirection(i); }
}
