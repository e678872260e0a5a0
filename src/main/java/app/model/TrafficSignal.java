/*
 * Decodes an 8-byte record into a signal's flags, device id, walk state, controller type, call
 * state, direction and phase. The public constructor builds that record from two id bytes and six
 * data bytes and passes it to parseBytes. updateFrom merges a newer decoded signal into this one
 * and reports whether anything changed. The label methods turn the enum fields into display text,
 * with fixed fallback text for null. The Parcel constructor and writeToParcel must keep the same
 * twelve fields in the same order, with booleans as 1 or 0 and enums as Serializables.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class TrafficSignal implements Parcelable {

    public static final Creator<TrafficSignal> CREATOR = new Creator<TrafficSignal>() {
        @Override
        public TrafficSignal createFromParcel(Parcel in) {
            return new TrafficSignal(in);
        }

        @Override
        public TrafficSignal[] newArray(int size) {
            return new TrafficSignal[size];
        }
    };

    public enum Controller {
        Unknown,
        IN3C,
        IN3,
        IN2
    }

    public enum PedCall {
        Off,
        On
    }

    /**
     * These defaults stay in place when the constructor gets fewer than six data bytes. The three
     * flags stay true, phase stays 0 and the enum fields stay null, which the label methods and
     * toString both handle.
     */
    private boolean active = true;
    private boolean audible = true;
    private boolean extended = true;
    private boolean overrideActive = false;
    private boolean requested = false;

    private Controller controller;
    private CompassDirection direction;
    private int header = 0;
    private long deviceId = 0;
    private int phase;
    private PedCall pedCall;
    private PedestrianSignal walkSignal;

    /**
     * A data array shorter than six bytes skips decoding entirely, without raising an exception.
     */
    public TrafficSignal(int extendedDeviceId, byte[] data) {
        if (data.length >= 6) {
            // Two bytes taken from the id, followed by the first six data bytes
            byte[] deviceIdBytes = new byte[8];
            byte[] extraIdBytes = ByteUtils.toBytes(extendedDeviceId);
            System.arraycopy(extraIdBytes, 0, deviceIdBytes, 0, 2);
            System.arraycopy(data, 0, deviceIdBytes, 2, 6);
            parseBytes(deviceIdBytes);
        }
    }

    private TrafficSignal(Parcel in) {
        header = in.readInt();
        active = in.readInt() == 1;
        audible = in.readInt() == 1;
        extended = in.readInt() == 1;
        deviceId = in.readLong();
        walkSignal = (PedestrianSignal) in.readSerializable();
        controller = (Controller) in.readSerializable();
        pedCall = (PedCall) in.readSerializable();
        overrideActive = in.readInt() == 1;
        requested = in.readInt() == 1;
        phase = in.readInt();
        direction = (CompassDirection) in.readSerializable();
    }

    /**
     * Takes the two-bit controller field. 0, and any value outside 1 to 3, give Unknown.
     */
    static Controller controllerFor(int i) {
        switch (i) {
            case 1:
                return Controller.IN3C;
            case 2:
                return Controller.IN3;
            case 3:
                return Controller.IN2;
            case 0:
            default:
                return Controller.Unknown;
        }
    }

    private static String controllerName(Controller value) {
        // The default text is kept both for null and for Unknown, because the switch has no case
        // for Unknown.
        String name = "iNS~";
        if(value == null) {
            return name;
        }
        switch(value) {
            case IN3C:
                name = "iNS3-C";
                break;
            case IN3:
                name = "iNS3";
                break;
            case IN2:
                name = "iNS2";
                break;
        }
        return name;
    }

    private static String walkName(PedestrianSignal signal) {
        // Off, like null, matches no case in the switch and keeps the default text.
        String name = "Off";
        if(signal == null) {
            return name;
        }
        switch(signal) {
            case Walk:
                name = "Walk";
                break;
            case DontWalk:
                name = "Don't Walk";
                break;
            case Clearance:
                name = "Clearance";
                break;
        }
        return name;
    }

    private static String pedCallName(PedCall value) {
        String name = "No Call";
        if(value == null) {
            return name;
        }
        if(value == PedCall.On) {
            name = "Ped Call";
        }
        return name;
    }

    private static PedestrianSignal walkFor(int i) {
        switch (i) {
            case 1:
                return PedestrianSignal.Walk;
            case 2:
                return PedestrianSignal.DontWalk;
            case 3:
                return PedestrianSignal.Clearance;
            case 0:
            default:
                return PedestrianSignal.Off;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String controllerLabel() {
        return controllerName(controller);
    }

    public String pedCallLabel() {
        return pedCallName(pedCall);
    }

    public String walkLabel() {
        return walkName(walkSignal);
    }

    public boolean isActive() {
        return active;
    }

    void parseBytes(byte[] buffer) {
        if (buffer.length >= 8) {
            // The header is a signed byte, so values 0x80 and above give a negative header and
            // take the else branch, just as 0 does.
            header = (int) buffer[0];
            if (header > 0) {
                active = (buffer[1] & 0x01) == 1;
                audible = ((buffer[1] >> 0x01) & 0x01) == 1;
                extended = ((buffer[1] >> 0x02) & 0x01) == 1;
            } else {
                // Without a positive header the flag bits are not read
                active = true;
                // deviceId still holds the value from before this parse, because it is only read
                // two lines below. On a new object it is 0, so audible becomes false.
                audible = deviceId != 0;
                extended = false;
            }
            deviceId = ByteUtils.readLong(buffer, 2);
            // Byte 6 packs five fields: bits 0-1 are the walk state, bits 2-3 the controller, bit
            // 4 the call, bit 5 the override and bit 6 requested. Example: 0x19 gives Walk, then
            // IN3 (0x19 >> 2 is 6, which masks to 2), then PedCall.On, with both remaining flags
            // false.
            walkSignal = walkFor(buffer[6] & 0x03);
            controller = controllerFor((buffer[6] >> 0x02) & 0x03);
            pedCall = ((buffer[6] >> 0x04) & 0x01) == 1 ?
                    PedCall.On
                    :
                    PedCall.Off;
            overrideActive = ((buffer[6] >> 0x05) & 0x01) == 1;
            requested = ((buffer[6] >> 0x06) & 0x01) == 1;
            // Byte 7 holds the direction index in its low nibble and the zero-based phase in its
            // high nibble, so phases run from 1 to 16 and the direction is never island. Masking
            // after the shift removes the sign extension from bytes above 0x7f. Example: 0x25
            // gives East-Southeast (index 5) and phase 3.
            direction = CompassDirection.fromIndex(buffer[7] & 0x0f);
            phase = ((buffer[7] >> 0x04) & 0x0f) + 1;
        }
    }

    /**
     * Copies every one of the twelve fields that differs from newSignal and returns true if at
     * least one did. A null argument changes nothing and returns false. Enum fields are compared
     * by reference, which is exact for enum constants.
     */
    public boolean updateFrom(TrafficSignal newSignal) {
        boolean changed = false;
        if(newSignal == null) {
            return false;
        }
        if(newSignal.header != header) {
            header = newSignal.header;
            changed = true;
        }
        if(newSignal.active != active) {
            active = newSignal.active;
            changed = true;
        }
        if(newSignal.audible != audible) {
            audible = newSignal.audible;
            changed = true;
        }
        if(newSignal.extended != extended) {
            extended = newSignal.extended;
            changed = true;
        }
        if(newSignal.deviceId != deviceId) {
            deviceId = newSignal.deviceId;
            changed = true;
        }
        if(newSignal.walkSignal != walkSignal) {
            walkSignal = newSignal.walkSignal;
            changed = true;
        }
        if(newSignal.pedCall != pedCall) {
            pedCall = newSignal.pedCall;
            changed = true;
        }
        if(newSignal.overrideActive != overrideActive) {
            overrideActive = newSignal.overrideActive;
            changed = true;
        }
        if(newSignal.requested != requested) {
            requested = newSignal.requested;
            changed = true;
        }
        if(newSignal.phase != phase) {
            phase = newSignal.phase;
            changed = true;
        }
        if(newSignal.direction != direction) {
            direction = newSignal.direction;
            changed = true;
        }
        if(newSignal.controller != controller) {
            controller = newSignal.controller;
            changed = true;
        }
        return changed;
    }

    @Override
    public String toString() {
        // The direction prints as its display name, and either field prints "null" when null. For
        // example: "ID1234 P3 East-Southeast Walk".
        return String.format(Locale.US,
                "ID%d P%d %s %s",
                deviceId,
                phase,
                String.valueOf(direction),
                walkSignal == null ? null : walkSignal.name());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(header);
        dest.writeInt(active ? 1 : 0);
        dest.writeInt(audible ? 1 : 0);
        dest.writeInt(extended ? 1 : 0);
        dest.writeLong(deviceId);
        dest.writeSerializable(walkSignal);
        dest.writeSerializable(controller);
        dest.writeSerializable(pedCall);
        dest.writeInt(overrideActive ? 1 : 0);
        dest.writeInt(requested ? 1 : 0);
        dest.writeInt(phase);
        dest.writeSerializable(direction);
    }
}
