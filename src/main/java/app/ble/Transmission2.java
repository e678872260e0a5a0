package app.ble;

/**
 * Wraps the packets of a single transmission, anything from a request or command to a file upload.
 * Responses are handed to the bundle the transmission belongs to.
 */
public class Transmission2 implements Runnable {
    private Packet[] packets;

    private int timeout;

    private TransmissionCallback callback;

    private boolean cancelled;

    private TransmissionBundle bundle;

    //region Constructor Method

    public Transmission2(Packet[] packets, TransmissionCallback listener) {
        this.packets = packets;

        // The default timeout is 5000 ms. The bundle stays null until addTransmission sets it.
        timeout = 5000;

        callback = listener;

        cancelled = false;
    }

    //endregion

    //region Response Handler

    public void onResponse(Response resp) {
        // Each response removes one transmission from the bundle, so one reply per transmission is
        // expected. Without a bundle the response is dropped.
        if (bundle != null) {
            bundle.addResponse(resp);

            // Advance to the next transmission in the queue.
            bundle.advance();
        }
    }

    //endregion

    //region Getter Methods

    public Packet[] getPackets() {
        return packets;
    }

    int getTimeout() {
        return timeout;
    }

    public boolean isComplete() {
        // Needs a bundle. It reports the bundle's flag, not this transmission's.
        return bundle.isComplete();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    //endregion

    //region Setter Methods

    public void setBundle(TransmissionBundle bundle) {
        this.bundle = bundle;
    }


    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setTimeout(int millis) {
        timeout = millis;
    }

    //endregion

    //region Special Methods

    public void run() {
        // Hands this object to the callback as timed out.
        if (callback != null) {
            callback.onTransmissionTimeout(this);
        }
    }

    @Override
    public String toString() {
        // Needs at least one packet. The name comes from the first packet's status byte.
        return packets[0].getGroup().name();
    }

    //endregion

    //region Supporting Structures

    public interface TransmissionCallback {
        void onTransmissionTimeout(Transmission2 origin);
    }

    //endregion
}
