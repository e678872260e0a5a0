/*
 * Holds a pedestrian signal indication plus audio and countdown flags, with a decoder from a
 * one-byte signal code.
 */
package app.firmware;

public class PedSignalState {
    /**
     * Null until setSignal or setSignalFromCode is called.
     */
    private PedSignal signal;
    private boolean audioEnabled;
    private boolean countdownEnabled;

    public PedSignal getSignal() {
        return signal;
    }

    public boolean getAudioEnabled() {
        return audioEnabled;
    }

    public boolean getCountdownEnabled() {
        return countdownEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public void setCountdownEnabled(boolean countdownEnabled) {
        this.countdownEnabled = countdownEnabled;
    }

    public void setSignalFromCode(byte signalCode) {
        PedSignal signal;
        // Codes 1, 2 and 3 map to Walk, DontWalk and Clearance. Zero and every other value,
        // including negative bytes, fall back to Off rather than failing.
        switch ( signalCode ) {
            case 1:
                signal = PedSignal.Walk;
                break;
            case 2:
                signal = PedSignal.DontWalk;
                break;
            case 3:
                signal = PedSignal.Clearance;
                break;
            default:
                signal = PedSignal.Off;
        }
        setSignal(signal);
    }

    public void setSignal(PedSignal signal) {
        this.signal = signal;
    }

    public enum PedSignal {
        Walk, DontWalk, Clearance, Off
    }
}
