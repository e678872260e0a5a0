/*
 * Models one of 16 slots, each packed into a 16-bit word that holds a pin number, a group, a
 * channel, a unit id and a mode. parseSlots turns a 32-byte block into 16 slots by decoding two
 * bytes at a time, and encodeSlots reverses it through encode. countBiu tallies the Biu slots for
 * each unit from 0 to 3. describe builds a display label that shows the unit and channel numbers
 * starting at 1.
 */
package app.firmware;

import android.content.Context;

import com.weldelio.eng.polarafieldservice.R;

import app.model.ByteUtils;

public class ButtonSlot {
    private int channel;
    private int group;
    private PhaseStatus mode;
    private int pinNumber;
    private int unitId;

    /**
     * Starts from a disabled slot with every field at zero, then overwrites every field from the
     * packed word.
     */
    public ButtonSlot(int code) {
        this.mode = PhaseStatus.Disabled;
        this.unitId = 0;
        this.channel = 0;
        this.group = 0;
        this.pinNumber = 0;
        decode(code);
    }

    /**
     * Group and pin number stay 0; only the mode, unit and channel come from the arguments.
     */
    public ButtonSlot(PhaseStatus mode, int unitId, int channel) {
        this.mode = PhaseStatus.Disabled;
        this.unitId = 0;
        this.channel = 0;
        this.group = 0;
        this.pinNumber = 0;
        this.mode = mode;
        this.unitId = unitId;
        this.channel = channel;
    }

    private static ButtonSlot[] createDefaults() {
        // The channel equals the slot index, which gives 16 disabled slots numbered 0 to 15.
        ButtonSlot[] slots = new ButtonSlot[16];
        for (int i = 0; i < 16; i++) {
            slots[i] = new ButtonSlot(PhaseStatus.Disabled, 0, i);
        }
        return slots;
    }

    public static ButtonSlot[] parseSlots(byte[] data) {
        ButtonSlot[] slots = null;
        // Null data, or data shorter than 32 bytes, yields null. Bytes past the first 32 are
        // ignored.
        if (data != null && data.length >= 32) {
            slots = new ButtonSlot[16];
            int slot = 0;
            for (int i = 0; i < 32; i += 2) {
                slots[slot] = new ButtonSlot(ByteUtils.readUInt16(data, i));
                slot++;
            }
        }
        return slots;
    }

    public static int[] countBiu(ButtonSlot[] data) {
        // Index i holds how many Biu slots name unit i. Unit ids outside 0 to 3 are skipped, and a
        // null array gives all zeros.
        int[] result = new int[]{0, 0, 0, 0};
        if (data != null) {
            for (ButtonSlot slot : data) {
                if (slot.getMode() == PhaseStatus.Biu && slot.getUnitId() >= 0 && slot.getUnitId() < result.length) {
                    int i = slot.getUnitId();
                    result[i] = result[i] + 1;
                }
            }
        }
        return result;
    }

    public static byte[] encodeSlots(ButtonSlot[] slots) {
        // Only a full set of 16 slots is encoded; any other length, or null, returns null.
        if (slots == null || slots.length != 16) {
            return null;
        }
        byte[] result = new byte[32];
        int idx = 0;
        for (ButtonSlot slot : slots) {
            byte[] b = ByteUtils.intToBytes(slot.encode());
            // Copies the first two bytes that intToBytes returns for the word. A shorter result
            // leaves that slot's two bytes at zero.
            if (b.length >= 2) {
                System.arraycopy(b, 0, result, idx, 2);
            }
            idx += 2;
        }
        return result;
    }

    /**
     * Builds a new array on each call, so a caller may change the result freely.
     */
    public static ButtonSlot[] getDefaults() {
        return createDefaults();
    }

    public int getChannel() {
        return this.channel;
    }

    public String describe(Context context) {
        // Biu and IoExpander labels add 1 to the stored unit and channel, so unit 0 with channel 3
        // is shown as #1 and channel 4.
        switch (this.mode) {
            case Biu:
                return context.getString(R.string.biu) + " #" + (this.unitId + 1) + " - " + context.getString(R.string.channel_abbr) + " " + (this.channel + 1);
            case IoExpander:
                return context.getString(R.string.ioexp_id, Integer.valueOf(this.unitId + 1)) + " - " + context.getString(R.string.channel_abbr) + " " + (this.channel + 1);
            default:
                return this.mode.getLabel(context);
        }
    }

    public int getUnitId() {
        return this.unitId;
    }

    public PhaseStatus getMode() {
        return this.mode;
    }

    // Bit layout: pin (0-5), group (6-7), channel (8-11), unit (12-13), mode (14-15)
    public int encode() {
        byte modeCode = this.mode.getCode();
        // Each field is masked to its width before shifting, so out-of-range values wrap. Example:
        // unit 1, channel 2 and mode code 1, with pin and group at 0, give 512 + 4096 + 16384 =
        // 20992.
        int result2 = 0 + (this.pinNumber & 63);
        int result3 = result2 + ((this.group & 3) << 6);
        int result4 = result3 + ((this.channel & 15) << 8);
        int result5 = result4 + ((this.unitId & 3) << 12);
        return result5 + ((modeCode & 3) << 14);
    }

    public void decode(int data) {
        int result = data;
        // Each mask picks the same bit range that encode writes. Decoding 20992 therefore restores
        // channel 2, unit 1 and mode code 1. Bits above 15 are dropped.
        this.pinNumber = result & 63;
        int result2 = (result & 192) >> 6;
        this.group = result2;
        int result3 = (result & 3840) >> 8;
        this.channel = result3;
        int result4 = (result & 12288) >> 12;
        this.unitId = result4;
        this.mode = PhaseStatus.fromCode((byte) ((result & 49152) >> 14));
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setUnitId(int id) {
        this.unitId = id;
    }

    public void setMode(PhaseStatus mode) {
        this.mode = mode;
    }
}
