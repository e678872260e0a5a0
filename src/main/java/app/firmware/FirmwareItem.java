/*
 * Parses a firmware catalog JSON object into immutable, serializable FirmwareItem records keyed by
 * component. parseAll walks the "firmware_item" array and hands each element to parseItem. An
 * element whose type is unknown, or that lacks a required field or has a bad one, is logged and
 * dropped. A later element of the same type replaces an earlier one in the map. A top-level
 * failure returns whatever was collected before it, which is an empty map if the array itself is
 * missing.
 */
package app.firmware;

import android.util.Log;

import app.model.Version;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirmwareItem implements Serializable
{
    private final FirmwareComponent type;
    private final Version version;
    private final String filename;
    private final long firmwareCrc;
    private final Version minCompatVersion;
    private final String versionHistoryFile;
    private final long historyCrc;

    private FirmwareItem(FirmwareComponent type, Version version, String filename, long firmwareCrc, Version minCompatVersion, String versionHistoryFile, long historyCrc)
    {
        this.type = type;
        this.version = version;
        this.filename = filename;
        this.firmwareCrc = firmwareCrc;
        this.minCompatVersion = minCompatVersion;
        this.versionHistoryFile = versionHistoryFile;
        this.historyCrc = historyCrc;
    }

    /**
     * Returns null instead of throwing, both for an unrecognised type and for any field error.
     */
    private static FirmwareItem parseItem(JSONObject firmwareJson)
    {
        FirmwareItem firmwareObj = null;
        try
        {
            FirmwareComponent type = FirmwareComponent.fromName(firmwareJson.getString("type"));
            if (type != null)
            {
                Version version = Version.parse(firmwareJson.getString("version"));
                String filename = firmwareJson.getString("filename");
                String firmware_crc = firmwareJson.getString("firmware_crc");

                // CRCs are hex strings with an optional "0x" prefix: "0x1A2B" parses to 6699. A
                // bare "0x" keeps its prefix, so parseLong throws and the entry is dropped.
                if (firmware_crc.startsWith("0x") && (firmware_crc.length() > 2))
                {
                    firmware_crc = firmware_crc.substring(2);
                }
                long crc = Long.parseLong(firmware_crc, 16);

                Version minVersion = Version.parse(firmwareJson.getString("min_compat_version"));
                String historyFilename = firmwareJson.getString("version_history_file");

                String history_crc = firmwareJson.getString("history_crc");
                if (history_crc.startsWith("0x") && (history_crc.length() > 2))
                {
                    history_crc = history_crc.substring(2);
                }

                long historyCrc = Long.parseLong(history_crc, 16);
                firmwareObj = new FirmwareItem(type, version, filename, crc, minVersion, historyFilename, historyCrc);
            }
        }
        catch (Exception ex)
        {
            Log.d("FirmwareItem", "Error parsing JSONObject: " + ex.getMessage());
        }
        return firmwareObj;
    }

    public static HashMap<FirmwareComponent, FirmwareItem> parseAll(JSONObject jsonFile)
    {
        HashMap<FirmwareComponent, FirmwareItem> allFirmware = new HashMap<>();
        if (jsonFile != null)
        {
            try
            {
                Log.d("FirmwareType", "Parsing json file " + jsonFile.optString("json_name") + " -- verified version " + jsonFile.optString("json_version"));
                // getJSONArray throws if the key is absent, which leaves the map empty.
                JSONArray firmwareJsonArray = jsonFile.getJSONArray("firmware_item");
                int numEntries = firmwareJsonArray.length();
                // If getJSONObject fails partway through, the loop stops and items already added
                // are still returned.
                for (int i = 0; i < numEntries; ++i)
                {
                    FirmwareItem firmwareItem = parseItem(firmwareJsonArray.getJSONObject(i));
                    if (firmwareItem != null)
                    {
                        allFirmware.put(firmwareItem.getType(), firmwareItem);
                    }
                }
            }
            catch (Exception ex)
            {
                Log.d("FirmwareType", "Error parsing json: " + ex.getMessage());
            }
        }
        return allFirmware;
    }

    public String getFilename()
    {
        return this.filename;
    }

    public long getFirmwareCrc()
    {
        return this.firmwareCrc;
    }

    public FirmwareComponent getType()
    {
        return this.type;
    }

    public long getHistoryCrc()
    {
        return this.historyCrc;
    }

    public Version getVersion()
    {
        return this.version;
    }

    public String getVersionHistoryFile()
    {
        return this.versionHistoryFile;
    }
}
