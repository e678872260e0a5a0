/*
 * Holds one blocklisted firmware entry: its component type, version, file name, CRC and reason.
 * parseList builds these entries from the "blocklist" array of a JSON object. It returns an empty
 * list when the JSON is null or has no such key. Any exception stops parsing and is only logged,
 * so entries read before the bad one stay in the returned list and later ones are lost; the list
 * itself is never null.
 */
package app.firmware;

import android.util.Log;

import app.model.Version;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirmwareBlocklistItem implements Serializable {

    private final FirmwareComponent type;
    private final Version version;
    private final String fileName;
    /**
     * Kept as a long so that hex values up to FFFFFFFF parse as positive numbers.
     */
    private final long crc;
    private final String reason;


    public FirmwareBlocklistItem(FirmwareComponent type, Version version, String filename, long crc, String reason) {
        this.type = type;
        this.version = version;
        this.fileName = filename;
        this.crc = crc;
        this.reason = reason;
    }


    public String getReason() {
        return reason;
    }

    public long getCrc() {
        return crc;
    }


    public static List<FirmwareBlocklistItem> parseList(JSONObject json) {

        ArrayList<FirmwareBlocklistItem> list = new ArrayList<>();

        if ((json != null) && json.has("blocklist")) {
            try {
                JSONArray array = json.getJSONArray("blocklist");
                for (int j = 0; j < array.length(); j++) {
                    JSONObject item = array.getJSONObject(j);

                    FirmwareComponent type = FirmwareComponent.fromName(item.getString("type"));
                    Version version = Version.parse(item.getString("version"));
                    String filename = item.getString("filename");
                    String hex = item.getString("firmware_crc");
                    // The prefix is stripped only when digits follow it; for example "0x1A2B"
                    // becomes "1A2B", which parses to 6699.
                    if (hex.startsWith("0x") && (hex.length() > 2)) {
                        hex = hex.substring(2);
                    }
                    long crc = Long.parseLong(hex, 16);
                    // A missing reason is stored as an empty string rather than null.
                    String reason = (item.has("blocklist_reason")) ? item.getString("blocklist_reason") : "";

                    FirmwareBlocklistItem blocklistItem = new FirmwareBlocklistItem(type, version, filename, crc, reason);
                    list.add(blocklistItem);
                }
            } catch (Exception e) {
                Log.d("FirmwareBlocklistItem", "Error parsing json: " + e.getMessage());
            }
        }

        return list;
    }
}
