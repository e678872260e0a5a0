/*
 * Static helpers for the app's local files and saved preferences: seeding app storage from assets,
 * importing a document by content Uri, converting older .pcf files, sharing a file by email, and
 * storing the last seen version of each firmware component. The helpers share no state. The
 * version load and save methods use one key scheme, the string resource prefix followed by the
 * component's toString, so a table saved by saveLastFirmwareVersions is read back by
 * loadLastFirmwareVersions.
 */
package app.firmware;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.io.StreamUtils;
import app.model.ByteUtils;
import app.model.Version;
import com.weldelio.eng.polarafieldservice.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class FileManager {
    private static final String TAG = "f5";
    public static final Uri CONTENT_URI = Uri.parse("content://devicetool.example");

    /**
     * Copies each root-level asset whose name ends in one of four suffixes into app storage
     * through ByteUtils. A file that already exists there is skipped, so an existing copy is never
     * overwritten.
     */
    public static void copyAssets (Context ctx) {
        try {
            String[] assets = ctx.getAssets().list("");
            if (assets != null) {
                for (String fileName : assets) {
                    if (fileName.endsWith("in3") || fileName.endsWith("ic3") || fileName.endsWith("pfw") || fileName.endsWith("json")) {
                        if (!ByteUtils.fileExists(ctx, fileName)) {
                            ByteUtils.copyAsset(ctx, fileName);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // A failure partway through the list stops the remaining copies and is only printed.
            ex.printStackTrace();
        }
    }

    /**
     * Copies the bundle's file into the external cache under the same name and offers it through a
     * chooser as an email attachment. If the copy throws, nothing is sent.
     */
    public static void emailFile (Context ctx, FirmwareBundle data) {
        Uri uri = null;

        // Clearing first means copies left by earlier calls do not remain in the cache.
        ByteUtils.clearCache(ctx);
        File destination = null;

        try {
            destination = new File(ctx.getExternalCacheDir(), data.getFile().getName());
            StreamUtils.copyToFile(new FileInputStream(data.getFile()), destination);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        // destination is set before the copy runs, but a failed copy returns before the send
        // step.
        if (destination != null) {
            // getUriForFile turns the cache file into a content Uri and throws if the authority or
            // the file's directory is not configured for a FileProvider.
            uri = FileProvider.getUriForFile(ctx, "devicetool.example", destination);
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The read grant lets the receiving app open the content Uri without a storage
            // permission of its own.
            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.setType("vnd.android.cursor.dir/email");
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, destination.getName());
            ctx.startActivity(Intent.createChooser(emailIntent, "Emailing File: " + data.getFile().getName()));
        }
    }

    /**
     * Returns the saved auto-login password only when both keys exist and the enabled flag is
     * true. A null activity or a missing key gives null.
     */
    public static String loadAutoLoginPassword (Activity activity) {
        if (activity == null) { return null; }

        SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);

        if (!settings.contains(activity.getString(R.string.pkey_auto_login_enabled)) ||
                !settings.contains(activity.getString(R.string.pkey_auto_login_password)) ||
                !settings.getBoolean(activity.getString(R.string.pkey_auto_login_enabled), false)) {
            return null;
        }
        return settings.getString(activity.getString(R.string.pkey_auto_login_password), null);
    }

    /**
     * Maps a sound selection byte to an .ogg file name, and returns null for any value not listed.
     * Case labels are compared against the signed byte, so the one negative label matches a raw
     * byte above 127.
     */
    public static String soundFileName (byte selection) {
        switch (selection) {
            case -80:
                return "lang2_name.ogg";
            case 1:
                return "customwalk1.ogg";
            case 2:
                return "customwalk2.ogg";
            case 3:
                return "customwalk3.ogg";
            case 6:
                return "wait.ogg";
            case 4:
                return "vol.ogg";
            case 26:
                return "trainapproaching.ogg";
            case 91:
                return "walkon.ogg";
            case 94:
                return "custompush2.ogg";
            case 93:
                return "custompush1.ogg";
            case 25:
                return "emergencyvehicleapproaching.ogg";
            case 5:
                return "buttonc.ogg";
            case 8:
                return "cuckoo.ogg";
            case 7:
                return "chirp.ogg";
            case 13:
                return "allcrossings.ogg";
            case 15:
                return "aussiewalk.ogg";
            case 16:
                return "canclear.ogg";
            case 14:
                return "canwalk.ogg";
            case 101:
                return "lang2_vol.ogg";
            case 99:
                return "lang2_customWalk2.ogg";
            case 98:
                return "lang2_customWalk1.ogg";
            case 100:
                return "lang2_customWalk3.ogg";
            case 102:
                return "lang2_wait.ogg";
            default:
                return null;
        }
    }

    /**
     * Builds one entry for each model from FirmwareComponent.listAll(), defaulting each to
     * Version.ZERO. A stored string that fails to parse is logged and left at ZERO. A null
     * activity yields an empty table, not a table of defaults.
     */
    public static Hashtable<FirmwareComponent, Version> loadLastFirmwareVersions (Activity activity) {
        Hashtable<FirmwareComponent, Version> table = new Hashtable<>();
        List<FirmwareComponent> models = FirmwareComponent.listAll();

        if (activity != null) {
            for (FirmwareComponent model : models) {
                String key = activity.getString(R.string.pkey_last_firmware_version_prefix) + model.toString();
                Version version = Version.ZERO;
                SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
                if (settings.contains(key)) {
                    String versionText = settings.getString(key, null);
                    try {
                        version = new Version(versionText);
                    } catch (Exception ex) {
                        Log.d(TAG, ex.getClass().getSimpleName() + " while parsing stored " + key + " value into version object: " + ex.getMessage());
                    }
                }
                table.put(model, version);
            }
        }

        return table;
    }

    /**
     * Copies the document behind the Uri into app storage. Returns 0 on success, 1 when
     * FirmwareBundle rejects the name's extension, and 2 when opening or copying throws.
     */
    public static int importFile (Context ctx, Uri uri) {
        String fileName = ByteUtils.getFileName(ctx, uri);
        if (fileName != null) {
            // Keeps only the last path segment; for example, a/b/x.pcf becomes x.pcf.
            fileName = new File(fileName).getName();
        }

        Log.d(TAG, "Attempting to import file: " + fileName);

        if (!FirmwareBundle.FileType.isValidExtension(fileName)) {
            return 1; // Invalid Extension
        }

        try {
            ContentResolver resolver = ctx.getContentResolver();
            InputStream stream = resolver.openInputStream(uri);
            // A .pcf name is stored with the .inavcfg suffix instead, so x.pcf is saved as
            // x.inavcfg. This matches what migrateLegacyFiles does to files already present.
            ByteUtils.importStream(ctx, stream, fileName.contains(".pcf") ? fileName.replace(".pcf", ".inavcfg") : fileName);
            return 0; // Success
        } catch (Exception ex) {
            Log.d(TAG, "Exception on file import: " + ex.getMessage());
        }

        return 2; // Undiagnosed Failure
    }

    /**
     * Scans the private files directory once. Each .pcf file is renamed to its .inavcfg name when
     * that name is free; otherwise it is deleted so the existing .inavcfg file is kept. Each
     * action is logged.
     */
    public static void migrateLegacyFiles (Context ctx) {
        File[] files = ctx.getFilesDir().listFiles();
        if (files != null) {
            for (File file : files) {
                String fileName = file.getName();
                if (fileName.endsWith(".pcf")) {
                    StringBuilder message = new StringBuilder();
                    message.append("Found ").append(fileName).append(" file, ");
                    String newName = fileName.replace(".pcf", ".inavcfg");
                    if (!ByteUtils.fileExists(ctx, newName)) {
                        message.append("and renamed it to ").append(newName);
                        ByteUtils.renameFile(ctx, fileName, newName);
                    }
                    else {
                        ByteUtils.deleteFile(ctx, fileName);
                        message.append("but .inavcfg already exists.  Deleting .pcf file.");
                    }
                    Log.d("SupFunc", message.toString());
                }
            }
        }
    }

    /**
     * Writes every entry under the same prefix-plus-component key that loadLastFirmwareVersions
     * reads, and an empty table writes nothing. apply() updates the in-memory preferences at once
     * and writes to disk in the background.
     */
    public static void saveLastFirmwareVersions (Activity activity, Hashtable<FirmwareComponent, Version> table) {
        if (table.size() > 0) {
            SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
            for (Map.Entry<FirmwareComponent, Version> entry : table.entrySet()) {
                String key = activity.getString(R.string.pkey_last_firmware_version_prefix) + entry.getKey();
                Version version = entry.getValue();
                if (version == null) { version = Version.ZERO; }
                editor.putString(key, version.toString());
            }
            editor.apply();
        }
    }
}
