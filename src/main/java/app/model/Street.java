/*
 * Models one street at an intersection: its name, the bearings it runs along and the crossing
 * phases on it. Bearings and phases are plain arrays that are replaced by a resized copy on each
 * change, and the getters swap a null array for an empty one. writeToParcel and the Parcel
 * constructor must agree field by field: three name strings, then the bearing count and each
 * bearing as a Serializable, then the phase count and each phase as a Parcelable. copy builds a
 * deep copy, describe builds a key string and toDisplayText builds display text.
 */
package app.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class Street implements Parcelable {

    private StreetName name;
    private Bearing[] bearings;
    private CrossingPhase[] phases;

    public static final Creator<Street> CREATOR = new Creator<Street>() {
        @Override
        public Street createFromParcel(Parcel in) {
            return new Street(in);
        }

        @Override
        public Street[] newArray(int size) {
            return new Street[size];
        }
    };

    /**
     * Starts with a name whose three parts are all null and with empty arrays, so describe,
     * toDisplayText and writeToParcel all work on a fresh instance.
     */
    public Street() {
        name = new StreetName(null,null,null);
        bearings = new Bearing[0];
        phases = new CrossingPhase[0];
    }

    public Street(Parcel in) {
        name = new StreetName(
                in.readString(),
                in.readString(),
                in.readString());
        int i;
        int bearingLen = in.readInt();
        bearings = new Bearing[bearingLen];
        for(i = 0; i < bearingLen; i++){
            bearings[i] = (Bearing) in.readSerializable();
        }
        int phaseLen = in.readInt();
        phases = new CrossingPhase[phaseLen];
        for(i = 0; i < phaseLen; i++) {
            phases[i] = in.readParcelable(CrossingPhase.class.getClassLoader());
        }
    }

    /**
     * Keeps the given references without copying them, so later changes to the caller's arrays
     * show up here.
     */
    public Street(StreetName name, Bearing[] bearings, CrossingPhase[] phases) {
        this.name = name;
        this.bearings = bearings;
        this.phases = phases;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void addBearing(Bearing newBearing) {
        if(newBearing == null) {
            return;
        }
        // Each addition allocates a new array one entry longer and copies the old entries into it,
        // so adding n bearings copies O(n²) elements in total.
        if(bearings == null || bearings.length == 0) {
            bearings = new Bearing[1];
            bearings[0] = newBearing;
        } else {
            Bearing[] newBearings = new Bearing[bearings.length + 1];
            System.arraycopy(bearings, 0, newBearings, 0, bearings.length);
            newBearings[bearings.length] = newBearing;
            bearings = newBearings;
        }
    }

    public void addPhase(CrossingPhase newPhase) {
        if(newPhase == null) {
            return;
        }
        // Holds at most two phases. When the array already has two or more entries, the new phase
        // is ignored.
        if(phases == null || phases.length == 0) {
            phases = new CrossingPhase[1];
            phases[0] = newPhase;
        } else if(phases.length == 1) {
            phases = new CrossingPhase[] { phases[0], newPhase };
        }
    }

    public Street copy() {
        Street copy = new Street();
        StreetName copyName = name.copy();
        Bearing[] copyBearings = new Bearing[bearings.length];
        for(int i = 0; i < bearings.length; i++) {
            copyBearings[i] = bearings[i].copy();
        }
        // Phases are added through addPhase, so the copy keeps at most the first two phases of
        // this street.
        for(CrossingPhase phase : phases) {
            copy.addPhase(phase.copy());
        }
        copy.setName(copyName);
        copy.setBearings(copyBearings);
        return copy;
    }

    public Bearing[] getBearings() {
        if(bearings == null) {
            bearings = new Bearing[0];
        }
        return bearings;
    }

    public CrossingPhase[] getPhases() {
        if(phases == null) {
            phases = new CrossingPhase[0];
        }
        return phases;
    }

    public StreetName getName() {
        return name;
    }

    public void removeBearing(int index) {
        // An index at or past the end leaves the array untouched.
        if(bearings == null || bearings.length <= index){
            return;
        }
        if(bearings.length == 1) {
            bearings = new Bearing[0];
            return;
        }
        Bearing[] newSet = new Bearing[bearings.length-1];
        int offset = 0;
        for(int i = 0; i < bearings.length; i++) {
            if(i == index) {
                continue;
            }
            newSet[offset++] = bearings[i];
        }
        bearings = newSet;
    }

    public void setBearings(Bearing[] bearings) {
        this.bearings = bearings;
    }

    public void setPhases(CrossingPhase[] phases) {
        this.phases = phases;
    }

    public void setName(StreetName name) {
        this.name = name;
    }

    public String describe() {
        StringBuilder b = new StringBuilder();
        b.append("street{");
        b.append(name.describe());
        if(bearings != null && bearings.length > 0) {
            for(Bearing bearing : bearings) {
                b.append(bearing.describe());
            }
        }
        for(CrossingPhase ph : phases) {
            b.append(ph.toKey());
        }
        b.append("}");
        return b.toString();
    }

    public String toDisplayText(Context context) {
        StringBuilder b = new StringBuilder();
        if(name != null ) {
            b.append(name.displayName());
        }
        // The bearing text comes from Bearing.toString, which gives the resolved direction name,
        // so two bearings produce text such as "Main St (North/South)". Any other count adds
        // nothing.
        if(bearings.length == 1) {
            b.append(" (");
            b.append(bearings[0]);
            b.append(")");
        } else if(bearings.length == 2) {
            b.append(" (");
            b.append(bearings[0]);
            b.append("/");
            b.append(bearings[1]);
            b.append(")");
        }
        b.append("\r\n");
        if(phases != null && phases.length > 0) {
            for(CrossingPhase phase : phases) {
                b.append("      ");
                b.append(phase.toString());
                b.append("\r\n");
            }
        } else {
            // When there are no phases, a localized message from resources takes the place of the
            // phase lines, which is why a Context is required.
            b.append(context.getResources().getString(StringIds.NO_PHASES_TEXT));
        }
        return b.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The name is written as its three parts instead of as a Parcelable, which matches the
        // three readString calls in the Parcel constructor. The name and both arrays must be
        // non-null here.
        dest.writeString(name.getPrefix());
        dest.writeString(name.getBase());
        dest.writeString(name.getSuffix());
        dest.writeInt(bearings.length);
        for(Bearing b : bearings) {
            dest.writeSerializable(b);
        }
        dest.writeInt(phases.length);
        for(CrossingPhase p : phases) {
            dest.writeParcelable(p, 0);
        }
    }
}
