/*
 * Mutable holder for one unit's name, serial-number configuration, enabled flag and linked
 * firmware versions; it starts disabled with no link.
 */
package app.firmware;

import app.model.SerialNumber;
import app.model.Version;
import firmware.manifest.FirmwareVersions;

public class UnitInfo {
    private String name;
    private SerialNumber config;
    private boolean enabled;
    private FirmwareVersions link;

    public UnitInfo() {
        this.enabled = false;
        this.link = null;
    }

    public String getName() {
        return name;
    }

    public SerialNumber getConfig() {
        return config;
    }

    /**
     * Takes the app version from the linked firmware versions, giving null while no link is set.
     */
    public Version getVersion() {
        return (link != null) ? link.getAppVersion() : null;
    }

    public FirmwareVersions getLink() {
        return link;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setConfig(SerialNumber config) {
        this.config = config;
    }

    public void setLink(FirmwareVersions link) {
        this.link = link;
    }
}
