/*
 * Records a count, a compass side and a pedestrian phase number for one street crossing. It can be
 * copied, turned into a key string or display text, and written to an Android Parcel as phase,
 * direction code and quantity. The private Parcel constructor reads those three fields in the same
 * order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CrossingPhase implements Parcelable {

    public static final Creator<CrossingPhase> CREATOR = new Creator<CrossingPhase>() {
        @Override
        public CrossingPhase createFromParcel(Parcel in) {
            return new CrossingPhase(in);
        }

        @Override
        public CrossingPhase[] newArray(int size) {
            return new CrossingPhase[size];
        }
    };

    private int quantity;
    private int phase;
    private CompassDirection direction;

    public CrossingPhase(int phase, CompassDirection direction, int quantity) {
        this.phase = phase;
        this.direction = direction;
        this.quantity = quantity;
    }

    private CrossingPhase(Parcel in) {
        phase = in.readInt();
        // An unrecognised code gives a null direction. After that, summary, toKey, toString and
        // writeToParcel all throw NullPointerException, because each one dereferences the
        // direction.
        direction = CompassDirection.fromCode(in.readString());
        quantity = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public CrossingPhase copy() {
        return new CrossingPhase(phase, direction, quantity);
    }

    public String summary() {
        return "Ph: "+phase+" | Dir: "+direction.displayName()+" | Qty: "+quantity;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getPhase() {
        return phase;
    }

    public CompassDirection getDirection() {
        return direction;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    public void setDirection(CompassDirection direction) {
        this.direction = direction;
    }

    public String toKey() {
        return "phase{[" + phase + "][" + direction.getCode() + "][" + quantity + "]}";
    }

    @Override
    public String toString() {
        // The plural is used for every count except one. Quantity 1, direction east and phase 2
        // give "1 PBS on the East side for Ped Phase 2", while quantity 0 gives "0 PBSs ...".
        return quantity + " PBS" + ((quantity == 1) ? "" : "s") + " on the " + direction.displayName() + " side for Ped Phase " + phase;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(phase);
        dest.writeString(direction.getCode());
        dest.writeInt(quantity);
    }
}
