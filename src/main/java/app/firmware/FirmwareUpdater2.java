package app.firmware;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.ble.DeviceManager;
import app.util.ByteArrays;
import app.model.ByteUtils;
import app.model.Version;
import app.util.FileNames;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Singleton that keeps the firmware files listed in the remote json file available locally.
 * The remote json file is compared with the local copy by CRC, and each listed firmware and
 * version history file is downloaded when it is missing locally or its CRC does not match.
 *
 * The check runs on a background thread.  When finished, the result is posted to the
 * listener on the main thread.
 */
public class FirmwareUpdater2 {

    @SuppressWarnings("unused")
    public interface UpdateListener {
        void onResult(String error, List<FirmwareComponent> availableFirmware);
    }

    public static final String logTag = "y1";
    public static final Boolean debugEnabled = true;

    private static FirmwareUpdater2 instance = null;


    private UpdateListener listener = null;
    private Date lastCheckTime = null;


    private volatile HashMap<FirmwareComponent, FirmwareItem> firmwareItems = new HashMap<>();
    private volatile List<FirmwareBlocklistItem> jsonItems = new ArrayList<>();



    private ExecutorService updateExecutor = null;


    public static FirmwareUpdater2 getInstance() {
        if (instance == null) { instance = new FirmwareUpdater2(); }
        return instance;
    }


    public void checkFirmwareNow(Context context, UpdateListener listener) {
        logDebug("Refreshing Latest Firmware.");
        this.listener = listener;
        checkForUpdates(context,false);
    }


    public void checkFirmware(Context context, UpdateListener listener, boolean auto) {
        this.listener = listener;
        checkForUpdates(context, auto);
    }




    private void checkForUpdates(Context context, boolean allowBypassFrequencyCheck) {
        logDebug("Beginning process to get Json file.");

        //Check to see if this process was run recently
        final boolean bypassFrequencyCheck;
        boolean enoughTimeHasPassedSinceLastUpdate = true;
        if (lastCheckTime != null) {
            Date currTime = new Date();
            double secondsPassed = (double)(currTime.getTime() - lastCheckTime.getTime()) / 1000d;
            logDebug("Last Firmware Update check performed " + secondsPassed + " seconds ago.");
            enoughTimeHasPassedSinceLastUpdate = secondsPassed > TimeUnit.DAYS.toSeconds(1);
        } else {
            logDebug("Last Firmware Update check performed [null] seconds ago.");
        }

        //Skip the frequency check if the caller asked for it
        bypassFrequencyCheck = allowBypassFrequencyCheck || enoughTimeHasPassedSinceLastUpdate;

        //If it is too soon since the last update, do not proceed further (unless the bypass flag was set)
        if (bypassFrequencyCheck && updateExecutor == null) {
            updateExecutor = Executors.newSingleThreadExecutor();

            //Get the handler so we can post results to the main thread
            Handler handler = new Handler(Looper.getMainLooper());

            //Create and start a background task in a separate thread
            updateExecutor.execute(()->runUpdateCheck(context, handler));
        } else {
            String msg;
            if (updateExecutor != null) {
                msg = "Check for updates process is already running.";
            } else {
                msg = "We recently checked for new firmware, so there's no need to do it again so soon.";
            }
            Log.d(logTag, msg);

            if (listener != null) {
                ArrayList<FirmwareComponent> items = new ArrayList<>();
                listener.onResult(msg, items);
            }
        }
    }






    /**
     * The code to run for our background task. This is the main logic code for getting data from
     * the online Json file and downloading local versions of the firmware bins and zip files if
     * necessary.
     * @param handler Handler
     */
    private void runUpdateCheck(Context context, Handler handler) {
        String firmwareJsonFileData = null;
        String jsonSaveMsg = null;
        boolean localFirmwareDataWasDownloaded = false;

        //Clear previously loaded data
        firmwareItems = new HashMap<>();
        jsonItems = new ArrayList<>();


        //Get local json file (if it exists)
        File localJsonFile = ByteUtils.getLocalFile(context, "firmware_v1.json");
        String localJsonData = ByteUtils.readFileToString(localJsonFile);
        long localJsonCrc = 0;
        if (localJsonData != null) {
            localJsonCrc = ByteUtils.calculateCrc(localJsonData.getBytes(StandardCharsets.UTF_8));
            logDebug("Local firmware_v1.json CRC: 0x" + String.format(Locale.US, "%08X", localJsonCrc));
        } else {
            logDebug("Local firmware_v1.json file not found.");
        }


        //Get remote CRC, which may or may not be the same json file we already have locally
        Log.d(logTag, "Checking for Updated Firmware...");
        long remoteJsonCrc = fetchRemoteCrc();

        //If the local file exists and its CRC is the same as the remote CRC, then dont download a new json file.
        if (localJsonCrc > 0 && localJsonCrc == remoteJsonCrc) {
            //don't need to download a new json file
            logDebug("Local CRC matches remote CRC.  No need to download new json file.");
            firmwareJsonFileData = null;
            jsonSaveMsg = null;
            localFirmwareDataWasDownloaded = true;

        } else { //else attempt to download a new local json file
            logDebug("Downloading new json file from https://firmware.example/techsupport/firmware_v1.json");
            firmwareJsonFileData = downloadJson();

            //If successful, save the data to a file on the device
            if (firmwareJsonFileData != null && firmwareJsonFileData.length() > 0) {
                long downloadedCrc = ByteUtils.calculateCrc(firmwareJsonFileData.getBytes(StandardCharsets.UTF_8));
                logDebug("  -- Download success: " + firmwareJsonFileData.length() + " bytes | CRC: 0x" + String.format(Locale.US, "%08X", downloadedCrc));

                //If CRC matches the one from the remote server, then save the file locally.
                if (downloadedCrc == remoteJsonCrc) {
                    //Save file to the local device
                    localFirmwareDataWasDownloaded = ByteUtils.saveStringToFile(context, firmwareJsonFileData, "firmware_v1.json");
                    if (localFirmwareDataWasDownloaded) {
                        logDebug("  -- Successfully saved file to device.");
                        jsonSaveMsg = null;

                    } else {
                        logDebug("  -- Error saving file to device.  Wait until next time the app becomes active to try again.");
                        jsonSaveMsg = "Data error occurred while saving files to your device. Make sure you have at least 3MB of free space and then reopen the app.";
                        firmwareJsonFileData = null; //clear out the data we received, since it wasn't successfully saved to the device anyway.
                    }
                } else {
                    logDebug("  -- Downloaded file's CRC doesn't match the expected CRC.  Wait until next time the app becomes active to try again.");
                    jsonSaveMsg = "Data error occurred while downloading files from the internet. Close and reopen the app to try again.";
                    firmwareJsonFileData = null; //clear out the data we received, since it was bad data anyway.

                }

            } else {
                jsonSaveMsg = "Unable to connect to the internet or unable to download new firmware.";
                logDebug("  -- Unable to download json file from the internet.");

            }
        }


        //Try to use local data
        if (firmwareJsonFileData == null && localJsonData != null) {
            logDebug("Using data from internally stored json file.");
            firmwareJsonFileData = localJsonData;
        }


        //If we received data from the download attempt or it was already stored locally,
        // and the above local file system operations did not error, then we can attempt to
        // use the data from the Json file.
        List<FirmwareComponent> availableComponents = null;
        if (firmwareJsonFileData != null) {
            logDebug("Populating FirmwareItem list from json file.");

            firmwareItems = new HashMap<>();
            jsonItems = new ArrayList<>();

            try {
                JSONObject json = new JSONObject(firmwareJsonFileData);
                firmwareItems = FirmwareItem.parseAll(json);
                jsonItems = FirmwareBlocklistItem.parseList(json);

            } catch (Exception e) {
                Log.d(logTag,"Error parsing json: " + e.getMessage());
                jsonSaveMsg = "Data error occurred while reading firmware data. Close and reopen the app to try again.";
                localFirmwareDataWasDownloaded = false;
            }

            //Check the local files and download the ones that are missing or outdated
            availableComponents = collectValidItems(context);

            //If the list of available components contains anything, create a message
            // letting the user know that new firmware was downloaded. If it doesn't contain
            // anything, then create a message letting the user know that the firmware files
            // are up-to-date.
            if (availableComponents.size() == 0) {
                //We got the update file, but we didn't download any firmware
                if (jsonSaveMsg == null) {
                    jsonSaveMsg = "All files are up to date.";
                }
            } else { //else we downloaded firmware
                jsonSaveMsg = "New firmware downloaded.";
            }
        }

        if (localFirmwareDataWasDownloaded) {
            lastCheckTime = new Date();
        } else {
            lastCheckTime = null; //if a problem occurred locally, set it to null so we don't lock the system in that state.
        }





        updateExecutor.shutdown();
        updateExecutor = null;
        Log.d(logTag, "Background Thread Exiting.");


        if (listener != null) {

            //Load the local files of the listed types for the listed device models
            FirmwareBundle.loadFiles(
                    context, context.getFilesDir().listFiles(),
                    new FirmwareBundle.FileType[] {
                            FirmwareBundle.FileType.OldSettings, FirmwareBundle.FileType.Settings,
                            FirmwareBundle.FileType.FirmwarePBS, FirmwareBundle.FileType.FirmwareCCU,
                            FirmwareBundle.FileType.Audio, FirmwareBundle.FileType.Bundle,
                            FirmwareBundle.FileType.PedApp
                    },
                    new DeviceManager.DeviceModel[] { DeviceManager.DeviceModel.iNS, DeviceManager.DeviceModel.iNX }
            );


            String finalMsg = jsonSaveMsg;
            @SuppressWarnings("UnnecessaryLocalVariable")
            List<FirmwareComponent> components = availableComponents;
            handler.post(()-> notifyListener(finalMsg, components));
        }
    }

    private void notifyListener(String errMsg, List<FirmwareComponent> components) {
        listener.onResult(errMsg, components);
    }






    /**
     * Ensures that all files required for Firmware Updates are available on the device.
     * @return The components whose firmware and version history files were both downloaded
     */
    private List<FirmwareComponent> collectValidItems(Context context) {
        List<FirmwareComponent> success = new ArrayList<>();

        logDebug("Checking Json firmware files for validity:");

        if (firmwareItems != null) {
            for (Map.Entry<FirmwareComponent, FirmwareItem> item : firmwareItems.entrySet()) {
                logDebug("Validating " + item.getKey().toString() + " (" + item.getValue().getFilename() + ") - v" + item.getValue().getVersion().toString());

                //Make sure the file is up-to-date
                boolean hasCorrectBins = ensureFileUpToDate(context, item.getValue().getFilename(), item.getValue().getFirmwareCrc());

                //Make sure version history file is up-to-date
                @SuppressWarnings("UnnecessaryLocalVariable")
                boolean hasCorrectHistory = ensureFileUpToDate(context, item.getValue().getVersionHistoryFile(), item.getValue().getHistoryCrc());

                if (hasCorrectBins && hasCorrectHistory) { success.add(item.getKey());  }
            }

        }

        return success;
    }

    /**
     * Downloads the CRC of the remote json file
     * @return CRC from Remote Server (if found) or 0 if there was a problem reaching the server
     */
    long fetchRemoteCrc() {
        long remoteCrc = 0;
        URL crcServerUrl;
        String urlString = FileNames.removeExtension(System.getProperty("firmware.server", "https://firmware.example") + "/techsupport/firmware_v1.json") + ".crc";

        //Create URL
        try {
            crcServerUrl = new URL(urlString);
        } catch (Exception ex) {
            crcServerUrl = null;
            Log.d(logTag, "Error creating URL: " + ex.getMessage());
        }

        //Attempt to retrieve the CRC from the server
        if (crcServerUrl != null) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(crcServerUrl.openConnection().getInputStream()))) {
                StringBuilder sb = new StringBuilder();

                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();

                String crcString = sb.toString();
                if (crcString.length() > 2 && crcString.startsWith("0x")) {
                    crcString = crcString.substring(2);
                }

                remoteCrc = Long.parseLong(crcString, 16);
                logDebug("Downloaded " + urlString + ": " + sb + " --> " + String.format(Locale.US, "%08X", remoteCrc));

            } catch (Exception ex) {
                Log.d(logTag,"Unable to retrieve Json CRC: Threw ["+ ex.getClass() + "]: " + ex.getMessage());
            }
        }

        return remoteCrc;
    }


    /**
     * Downloads the Json from the server, but does not save it to a file.
     * @return The JSON String that was downloaded, or NULL if there was a problem calling the Server
     */
    String downloadJson() {
        String json = null;
        URL jsonURL;

        try {
            jsonURL = new URL(System.getProperty("firmware.server", "https://firmware.example") + "/techsupport/firmware_v1.json");
        } catch (Exception ex) {
            jsonURL = null;
            Log.d(logTag, "Error creating URL:" + ex.getMessage());
        }

        //Attempt to retrieve JSON from the server
        if (jsonURL != null) {
            List<Byte> dlBytes = new ArrayList<>();
            byte b;
            try (InputStream in = new BufferedInputStream(jsonURL.openConnection().getInputStream())) {

                int c;
                boolean read = true;
                do {
                    c = in.read();
                    if (c < 0) {
                        read = false;
                    } else {
                        b = (byte) c;
                        dlBytes.add(b);
                    }
                } while (read);

            } catch (Exception ex) {
                Log.d(logTag,"Unable to retrieve json file: "+ex.getMessage());
            }

            if (dlBytes.size() > 0) {
                Byte[] byteObjects = dlBytes.toArray(new Byte[0]);
                byte[] jsonBytes = ByteArrays.toPrimitive(byteObjects);
                json = new String(jsonBytes, StandardCharsets.UTF_8);
            }
        }

        return json;
    }

    /**
     * Checks the local file against the expected CRC and downloads it from the
     * internet if it is missing or outdated.
     * @param context Android Context
     * @param filename Name and Extension of the file to download
     * @param expectedCrc The CRC Checksum expected for the file
     * @return True if the file was downloaded and saved, false otherwise
     */
    boolean ensureFileUpToDate(Context context, String filename, long expectedCrc) {
        logDebug("  Looking for local version of "+filename);

        boolean downloadNeeded = true;
        boolean fileSaved = false;
        byte[] fileData;

        //Create the URL so that we can download the file
        String urlString = System.getProperty("firmware.server", "https://firmware.example") + "/techsupport/" + filename;

        //Attempt to read the file from the local system and calculate the local CRC
        File fileLocal = ByteUtils.getLocalFile(context, filename);

        if (fileLocal != null) {
            //If there is a local file, calculate the checksum
            long localFileCrc = ByteUtils.calculateFileCrc(context, fileLocal);
            if (localFileCrc == expectedCrc) {
                logDebug("    Found "+filename+" and the CRCs match");
                downloadNeeded = false;
            } else {
                logDebug("    Found "+filename+" and the CRCs do not match!");
                logDebug(String.format(Locale.US, "      Local CRC 0x%08X | Expected CRC 0x%08X", localFileCrc, expectedCrc));

            }
        }

        if (downloadNeeded) {
            logDebug("    File needs to be downloaded. Attempting to do so.");

            //Download the file from the internet
            fileData = downloadBytes(urlString);
            if (fileData != null) {
                logDebug("    - Download complete (" + fileData.length + " bytes)");

                //Calculate the checksum of the downloaded file, and make sure it matches the
                // known good checksum before saving it to the internal file system
                long localFileCrc = ByteUtils.calculateCrc(fileData);
                if (expectedCrc == localFileCrc) {

                    //Save data to the local file system
                    try (FileOutputStream output = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                        output.write(fileData);
                        fileSaved = true;
                        logDebug("    - File saved to internal memory.");
                    } catch (Exception ex) {
                        Log.d(logTag,ex.getClass().getSimpleName() + " while saving file to disk: "+ex.getMessage());
                        ex.printStackTrace();
                    }

                } else {
                    logDebug("    - Downloaded file, but calculated CRC does not match expected CRC.");
                    logDebug(String.format(Locale.US, "      Downloaded File CRC 0x%08X | Expected CRC 0x%08X", localFileCrc, expectedCrc));
                    logDebug("      Skipping until next update.");

                }
            }
        }

        return fileSaved;
    }

    /**
     * Logs information about our Firmware Updates, but only if the debug switch is on.
     */
    private void logDebug(String msg) {
        if (debugEnabled) { Log.d(logTag, msg); }
    }





    /**
     * Returns the item's local file as a Java File object, or NULL
     * if there is no such file available or the item is not known.
     * @param context Android Context
     * @param item The Firmware Item to get the file for
     * @return Local file, if found, or NULL otherwise
     */
    @SuppressWarnings("unused")
    public File getItemFile(Context context, FirmwareComponent item) {
        File result = null;
        FirmwareItem localItem = getItem(item);
        if (localItem != null) {
            result = ByteUtils.getLocalFile(context, localItem.getFilename());
        }

        return result;
    }

    public FirmwareItem getItem(FirmwareComponent item) {
        FirmwareItem result = null;
        if (firmwareItems != null) {
            result = firmwareItems.get(item);
        }
        return result;
    }

    /**
     * Returns the item description from the local release notes file.
     * @param context Android Context
     * @param item The Item to get data for
     * @return Item description, or an empty string if not found
     */
    @SuppressWarnings("unused")
    public CharSequence getItemDescription(Context context, FirmwareComponent item) {
        //Get the file path of the local release notes file
        FirmwareItem localItem = getItem(item);
        if (localItem != null) {

            //Load the release notes from the device's local memory
            ReleaseNotes notes = ReleaseNotes.load(context, localItem.getVersionHistoryFile());
            if (notes != null) { return notes.getAllText(); }
        }

        return "";
    }

    public ReleaseNotes.ReleaseNote getItemState(Context context, FirmwareComponent item) {
        ReleaseNotes.ReleaseNote result = null;

        //Get the file path of the local release notes file
        FirmwareItem localItem = getItem(item);
        if (localItem != null) {

            //Load the release notes from the device's local memory
            ReleaseNotes notes = ReleaseNotes.load(context, localItem.getVersionHistoryFile());
            if (notes != null) { result = notes.getLatest(); }
        }

        return result;
    }

    /**
     * Loads the release notes of the given component from the local version history file.
     * @return Retrieved Release Notes object, or NULL if not found
     */
    @SuppressWarnings("unused")
    public ReleaseNotes getItemDevice(Context context, FirmwareComponent item) {
        ReleaseNotes result = null;
        FirmwareItem localItem = getItem(item);
        if (localItem != null) {
            result = ReleaseNotes.load(context, localItem.getVersionHistoryFile());
        }
        return result;
    }


    public Version getItemVersion(FirmwareComponent item) {
        Version result = null;
        FirmwareItem localItem = getItem(item);
        if (localItem != null) {
            result = localItem.getVersion();
        }

        return result;
    }

    /**
     * Determines whether or not the given version can be installed,
     * based on the release notes file of the component.
     * Returns true if no version is given, and false if the release notes are not available.
     * @param context        Android Context
     * @param versionToTest Firmware Version to check against
     */
    public boolean canInstall(Context context, FirmwareComponent item, Version versionToTest) {
        boolean result = true;

        if (versionToTest != null) {
            result = false;

            //Get the file path of the local release notes file
            FirmwareItem localItem = getItem(item);
            if (localItem != null) {

                //Load the release notes from the device's local memory
                ReleaseNotes notes = ReleaseNotes.load(context, localItem.getVersionHistoryFile());
                if (notes != null) { result = !notes.hasCriticalUpdate(versionToTest); }
            }
        }

        return result;
    }

    public String getNameForCrc(long crc) {
        String result = null;
        for (FirmwareBlocklistItem item : jsonItems) {
            if (item.getCrc() == crc) {
                result = item.getReason();
                break;
            }
        }

        return result;
    }

    static byte[] downloadBytes(String urlString) {
        byte[] bytes = null;
        try {
            URL url = new URL(urlString);
            url.openConnection().connect();
            try (InputStream input = new BufferedInputStream(url.openStream())) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();

                byte[] data = new byte[1024];
                int count;
                do {
                    count = input.read(data);
                    if (count > 0) { output.write(data, 0, count); }
                } while (count > 0);

                output.close();

                bytes = output.toByteArray();
            }

        } catch (Exception ex) {
            Log.d(logTag, ex.getClass().getSimpleName() + " while downloading file (" + urlString + "): " + ex.getMessage());
            ex.printStackTrace();
        }

        return bytes;
    }
}
