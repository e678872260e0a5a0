/*
 * Holds what the app knows about one button: its lid, secondary id, serial number, name, phase,
 * model, firmware manifest and firmware version, plus a starred flag and a marked flag. Objects
 * are built by chaining the with* methods, and each of them changes this object and returns it.
 * Sorting uses the phase first and then the name. logAll writes a whole list to the debug log.
 * marked has three states: it stays null until something sets it, so isDone can tell an unread
 * button from one that was read and left unmarked.
 */
package app.firmware;

import android.util.Log;

import app.model.CallCode;
import app.model.SerialNumber;
import app.model.Version;

import app.ble.DeviceManager;

import firmware.manifest.NrfManifest;

import java.util.List;

public class ButtonInfo implements Comparable<ButtonInfo> {
    private byte phase;
    /**
     * Null until setMarked runs. isMarked reads null as false, while isDone reports whether any
     * value has been set.
     */
    private Boolean marked = null;
    private boolean selected;
    private NrfManifest firmwareInfo;
    private Version firmwareVersion;
    private String name;
    private CallCode lid;
    private CallCode secondaryId;
    private SerialNumber serialNumber;
    private DeviceManager.DeviceModel model;

    /**
     * Logs one line per button, with a 1-based position and a leading asterisk for starred
     * buttons. Each button needs a lid and a serial number set, since both are dereferenced.
     */
    public static void logAll(List<ButtonInfo> buttons) {
        int i = 1;
        Log.d("ButtonInfo", " ");
        Log.d("ButtonInfo", "----------- Button Info List -----------");
        for (ButtonInfo button : buttons) {
            Log.d("ButtonInfo", " " + (button.isStarred() ? "*" : "") + i + ": Lid(" + ((int) button.getLid().getValue()) + ") S/N(" + button.getSerialNumber().getValue() + ") Name(" + button.getName() + ") Phase(" + ((int) button.getPhase()) + ")");
            i++;
        }
    }

    @Override
    public int compareTo(ButtonInfo buttonInfo) {
        // Compares the phases as signed bytes first, and names only break ties, so both names must
        // be non-null when the phases match. Example: phase 2 named "B" sorts before phase 3 named
        // "A".
        int len = Byte.valueOf(getPhase()).compareTo(Byte.valueOf(buttonInfo.getPhase()));
        if (len == 0) {
            return getName().compareTo(buttonInfo.getName());
        }
        return len;
    }

    /**
     * Compares the two serial values with equals, so both buttons need a serial number set.
     */
    public boolean hasSameSerial(ButtonInfo buttonInfo) {
        return getSerialNumber().getValue().equals(buttonInfo.getSerialNumber().getValue());
    }

    public byte getSecondaryByte() {
        // Returns 0 when no secondary id has been set.
        if (this.secondaryId != null) {
            return this.secondaryId.getValue();
        }
        return (byte) 0;
    }

    public DeviceManager.DeviceModel getModel() {
        // Falls back to Unknown when withModel was never called or was given null.
        return this.model == null ? DeviceManager.DeviceModel.Unknown : this.model;
    }

    public CallCode getLid() {
        return this.lid;
    }

    public NrfManifest getFirmwareInfo() {
        return this.firmwareInfo;
    }

    public String getName() {
        return this.name;
    }

    public byte getPhase() {
        return this.phase;
    }

    public SerialNumber getSerialNumber() {
        return this.serialNumber;
    }

    public Version getActiveFirmware() {
        // No version is reported unless a manifest is attached and hasValidImages accepts it.
        if (this.firmwareInfo == null || !this.firmwareInfo.hasValidImages()) {
            return null;
        }
        return this.firmwareInfo.getVersion();
    }

    public Version getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public boolean isMarked() {
        if (this.marked != null) {
            return this.marked.booleanValue();
        }
        return false;
    }

    /**
     * True once marked has been set, which the button read chain does for every button it reads.
     */
    public boolean isDone() {
        return this.marked != null;
    }

    public boolean isStarred() {
        return this.selected;
    }

    public CallCode getSecondaryId() {
        return this.secondaryId;
    }

    public void setSecondaryId(CallCode secondaryId) {
        this.secondaryId = secondaryId;
    }

    /**
     * Like the other with* methods, this changes the object and returns it, so setup calls can be
     * chained.
     */
    public ButtonInfo withModel(DeviceManager.DeviceModel model) {
        this.model = model;
        return this;
    }

    public void setMarked(boolean marked) {
        this.marked = Boolean.valueOf(marked);
    }

    public ButtonInfo withLid(CallCode lid) {
        this.lid = lid;
        return this;
    }

    public ButtonInfo withStarred(boolean s) {
        this.selected = s;
        return this;
    }

    public void setFirmwareInfo(NrfManifest fw) {
        this.firmwareInfo = fw;
    }

    @Override
    public String toString() {
        return getName() + (isStarred() ? "*" : "");
    }

    public ButtonInfo withName(String name2) {
        this.name = name2;
        return this;
    }

    public ButtonInfo withPhase(byte phase2) {
        this.phase = phase2;
        return this;
    }

    public ButtonInfo withSerialNumber(SerialNumber serialNumber2) {
        this.serialNumber = serialNumber2;
        return this;
    }

    public ButtonInfo withFirmwareVersion(Version firmwareVersion2) {
        this.firmwareVersion = firmwareVersion2;
        return this;
    }
}
