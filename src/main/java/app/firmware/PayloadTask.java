/*
 * Abstract Runnable that carries a settable byte array; subclasses supply run.
 */
package app.firmware;

public abstract class PayloadTask implements Runnable {
    private byte[] payload;

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
