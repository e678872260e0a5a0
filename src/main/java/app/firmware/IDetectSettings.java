/*
 * Holds an enabled flag, a profile number and a profile-specific option block, and converts them
 * to and from a 16-byte payload. Byte 0 is the version, byte 1 the enabled flag, bytes 2–3 the
 * profile as an unsigned 16-bit value, and bytes 4–15 the option block. The option block's class
 * follows the profile, so setProfile must run before option bytes are loaded.
 */
package app.firmware;

import android.content.Context;

import app.ble.Protocol;
import app.model.ByteUtils;

public class IDetectSettings {
    private byte version = 0;
    private byte enabled = 0;
    private int profile = 0;
    private ProfileOption settings = new ProfileOption(false);
    /**
     * Passed to each option object that setProfile creates. The parser sets it from its argument.
     */
    private final boolean extended;

    public IDetectSettings () {
        this.extended = false;
        this.setProfile(0);
    }

    public IDetectSettings (boolean extended) {
        this.extended = extended;
        this.setProfile(0);
    }

    public static IDetectSettings parseResponse (Protocol packet) { return IDetectSettings.parseResponseExtended(packet, false); }

    public static IDetectSettings parseResponseExtended (Protocol packet, boolean extended) {
        // A null packet, a non-Ok status or a payload shorter than 16 bytes yields null rather
        // than partial settings.
        if (packet == null || packet.getStatus() != Protocol.ResultCode.Ok || packet.getPayload().length < 16) {
            return null;
        }
        IDetectSettings settings = new IDetectSettings(extended);
        settings.version = packet.getPayload()[0];
        settings.setEnabled(packet.getPayload()[1]);
        settings.setProfile(ByteUtils.readUInt16At(packet.getPayload(), 2));
        byte[] optionBytes = new byte[12];
        System.arraycopy(packet.getPayload(), 4, optionBytes, 0, 12);
        // fromBytes fills the object that setProfile just created; for example, profile 0 loads
        // the 12 bytes into RangeSettings.
        settings.getSettings().fromBytes(optionBytes);
        return settings;
    }

    public String describe (Context ctx) {
        StringBuilder builder = new StringBuilder();

        builder.append("iDetect Settings:\r\n");
        // Only a stored value of exactly 1 reads as Yes.
        builder.append("  Enabled: ").append(this.enabled == 1 ? "Yes" : "No").append("\r\n");
        builder.append("  Profile: ").append(this.profile).append("\r\n");
        builder.append(this.settings.describe(ctx));

        return builder.toString();
    }

    public byte[] toBytes () {
        byte[] bytes = new byte[16];
        bytes[0] = this.version;
        bytes[1] = this.enabled;
        System.arraycopy(ByteUtils.uint16ToBytes(this.profile), 0, bytes, 2, 2);
        byte[] buffer = this.settings.toBytes();
        System.arraycopy(buffer, 0, bytes, 4, buffer.length);
        return bytes;
    }

    public byte getEnabled () { return this.enabled; }

    public int getProfile () { return this.profile; }

    public ProfileOption getSettings () { return this.settings; }

    public void setEnabled (byte value) { this.enabled = value; }

    /**
     * Replaces the option object on every call, even for the same profile, so earlier option
     * values are lost. A value of 0 gives RangeSettings, 1 gives IdetectProfile, and any other
     * value gives a plain ProfileOption.
     */
    public void setProfile (int value) {
        this.profile = value;
        this.settings =
                (value == 0 ? new RangeSettings(extended) :
                 value == 1 ? new IdetectProfile(extended) : new ProfileOption(extended));
    }
}
