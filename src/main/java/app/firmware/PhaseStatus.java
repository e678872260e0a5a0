/*
 * Maps a phase input source byte to one of three states and to its display label.
 */
package app.firmware;

import android.content.Context;

import com.weldelio.eng.polarafieldservice.R;

public enum PhaseStatus {
    Disabled ( 0x00 ),
    Biu ( 0x01 ),
    IoExpander ( 0x02 );

    private final byte code;

    private PhaseStatus(int code) {
        this.code = (byte)code;
    }

    /**
     * Any code other than the two known sources, such as 0x05, is treated as Disabled, so decoding
     * never fails.
     */
    public static PhaseStatus fromCode(byte code) {
        PhaseStatus status;

        if ( code == PhaseStatus.Biu.getCode() ) {
            status = PhaseStatus.Biu;
        } else if ( code == PhaseStatus.IoExpander.getCode() ) {
            status = PhaseStatus.IoExpander;
        } else {
            status = PhaseStatus.Disabled;
        }

        return status;
    }

    public String getLabel(Context context) {
        return context.getString(getLabelResId());
    }

    /**
     * Returns a string resource id; getLabel resolves it with the supplied context.
     */
    public int getLabelResId() {
        switch ( this ) {
            case Biu:
                return R.string.sdlc_biu;

            case IoExpander:
                return R.string.io_expander;

            default:
                return R.string.disabled;
        }
    }

    public byte getCode() {
        return code;
    }
}
