/*
 * Holds a queue of Transmission2 objects and the responses they gather. Each added transmission
 * gets a back-reference to the bundle. Transmission2.onResponse stores its response here and then
 * calls advance, which drops the head of the queue, so each response retires the oldest
 * transmission regardless of which one it answers. When the queue empties, the listener receives
 * all collected responses.
 */
package app.ble;

import android.util.Log;

import java.util.ArrayList;

/**
 * Groups transmissions and collects their responses. The listener is notified once every
 * transmission has been removed from the bundle.
 */
public class TransmissionBundle {
    private static final String TAG = "j0";

    final ArrayList<Transmission2> transmissions;

    private boolean complete;

    protected BundleCallback listener;

    /**
     * Created lazily by addResponse, so it stays null until the first response and reaches
     * onComplete as null if none arrived.
     */
    ArrayList<Response> responses;

    //region Constructor Methods

    public TransmissionBundle() {
        transmissions = new ArrayList<>();

        complete = false;
    }

    //endregion

    //region Getter Methods

    public ArrayList<Transmission2> getTransmissions() {
        return transmissions;
    }

    public boolean isComplete() {
        return complete;
    }

    //endregion

    //region Setter Methods

    void addResponse(Response packet) {
        if (responses == null) {
            responses = new ArrayList<>();
        }

        responses.add(packet);
    }

    //endregion

    //region Setter Methods

    public TransmissionBundle addTransmission(Transmission2 transmission) {
        Log.d(TAG, "Adding transmission to bundle: " + transmission);

        transmissions.add(transmission);

        transmission.setBundle(this);

        return this;
    }

    /**
     * Requires at least one queued transmission, since get(0) and remove(0) throw on an empty
     * list. The complete flag is not touched here; it changes only through setComplete.
     */
    public synchronized void advance() {
        Log.d(TAG, "TransmissionBundle.size() = " + transmissions.size());
        Log.d(TAG, "Removing transmission: " + transmissions.get(0));

        transmissions.remove(0);

        Log.d(TAG, "TransmissionBundle.size() = " + transmissions.size());

        if (transmissions.size() == 0) {
            Log.d(TAG, "TransmissionBundle emptied!");

            if (listener != null) {
                listener.onComplete(responses);
            }
        }
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public TransmissionBundle setListener(BundleCallback listener) {
        this.listener = listener;

        return this;
    }

    //endregion

    //region Supporting Structures

    public interface BundleCallback {
        void onComplete(ArrayList<Response> responses);
    }

    //endregion
}
