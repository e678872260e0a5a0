/*
 * Validates an extracted firmware bundle. load finds the manifest file, parses it, and compares
 * the CRC32 of each image file with the value the manifest lists, marking each entry Valid or
 * NotValid. Every problem found becomes one line of a newline-separated error message. load
 * catches its own exceptions, so callers test getErrorMessage instead of catching. loadOrExtract
 * wraps this with a cache: it reuses a serialized FirmwareBundle snapshot when one can be read,
 * and otherwise unzips the bundle, loads it and saves a new snapshot.
 */
package app.firmware;

import android.content.Context;
import android.util.Log;

import app.ble.DeviceManager;

import app.model.ByteUtils;

import firmware.manifest.FirmwareEntry;
import firmware.manifest.NrfManifest;

import app.util.FileNames;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;

public class BundleLoader
{
    public static final String TAG = "p0";
    private String errorMessage = null;
    private NrfManifest manifest = null;
    private File manifestFile = null;
    private FilePair sdBlFiles = null;
    private FilePair appFiles = null;
    private File extraFile = null;

    /**
     * Returns its argument so it can be nested inside setErrorMessage or StringBuilder.append.
     */
    private static String log(String message)
    {
        Log.d(BundleLoader.TAG, message);
        return message;
    }

    /**
     * Works in the cache directory named after the bundle file. Because the zip is extracted into
     * cacheRoot and then cacheDir is loaded, the archive has to unpack into a folder of that name.
     */
    public static void loadOrExtract(Context context, FirmwareBundle fileData)
    {
        File cacheRoot = context.getCacheDir();
        File cacheDir = new File(cacheRoot, fileData.getFile().getName());
        boolean needsExtract = true;
        if (cacheDir.exists())
        {
            File fileDataCache = new File(cacheDir, "FileData.object");
            // A readable snapshot is merged into fileData, and both extraction and the CRC checks
            // are skipped.
            Serializable obj = ByteUtils.readObjectFile(fileDataCache);
            if (obj != null)
            {
                needsExtract = false;
                fileData.mergeFrom(obj);
            }
            else
            {
                Log.d(TAG, "Error getting stored serialized data.");
                // An unreadable snapshot causes the bundle's cache directory to be removed, so the
                // extraction below starts fresh.
                File bundlePath = fileData.getCacheFile(context);
                if (bundlePath.exists())
                {
                    ByteUtils.deleteDirectory(context, bundlePath);
                    Log.d(TAG, bundlePath.delete() ? "Unable to delete cached bundle directory." : "Cache has been deleted and will be recreated.");
                }
                needsExtract = true;
            }
        }
        if (needsExtract)
        {
            // If extraction fails the failure is only logged, and fileData is left as it was.
            if (ByteUtils.extractZip(context, fileData.getFile(), cacheRoot))
            {
                BundleLoader bundle = load(context, cacheDir);
                // The load result is applied and saved even when it carries an error message, so
                // later calls reuse it without checking again.
                fileData.updateFrom(bundle);
                File fileDataCache = new File(cacheDir, "FileData.object");
                if (ByteUtils.saveObject(fileData, fileDataCache))
                {
                    Log.d(TAG, "FileData object successfully saved.");
                }
                Log.d(TAG, bundle.toString());
            }
            else
            {
                Log.d(TAG, "Unable to extract file " + fileData.getBaseName());
            }
        }
    }

    /**
     * Never throws. It returns as soon as an early check fails, so fields after that step stay
     * null. The file checks collect every problem instead, and all fields are filled alongside the
     * message.
     */
    public static BundleLoader load(Context context, File bundlePath)
    {
        BundleLoader loadResult = new BundleLoader();
        try
        {
            if ((bundlePath == null) || (!bundlePath.exists()))
            {
                if (bundlePath != null)
                {
                    // The message names the parent folder and the directory itself, for example
                    // "cache/bundle/ does not exist."
                    log(loadResult.setErrorMessage("Directory " + bundlePath.getParentFile().getName() + "/" + bundlePath.getName() + "/ does not exist."));
                }
                else
                {
                    log(loadResult.setErrorMessage("Bundle directory object is null."));
                }
                return loadResult;
            }
            ByteUtils.prepareDirectory(context, bundlePath);
            // The first entry whose base name is "manifest" wins. If listFiles returns null, the
            // loop throws NullPointerException, which the outer catch turns into an "Exception:"
            // message.
            for (File file : bundlePath.listFiles())
            {
                String shortName = FileNames.getBaseName(file.getName());
                if (shortName.equals("manifest"))
                {
                    loadResult.manifestFile = file;
                    Log.d(TAG, "Found manifest: " + file.getAbsolutePath());
                    break;
                }
            }
            if (loadResult.manifestFile == null)
            {
                log(loadResult.setErrorMessage("Manifest missing from bundle."));
                return loadResult;
            }
            String line;
            StringBuilder manifestText = new StringBuilder();
            // The whole manifest is read into one string with "\n" line endings;
            // try-with-resources closes the reader on both paths.
            try (BufferedReader br = new BufferedReader(new FileReader(loadResult.manifestFile)))
            {
                while ((line = br.readLine()) != null)
                {
                    manifestText.append(line);
                    manifestText.append("\n");
                }
            }
            catch (IOException ex2)
            {
                log(loadResult.setErrorMessage("Unable to read from manifest file."));
                return loadResult;
            }
            // Parse problems come back through getMessage rather than as exceptions, and any
            // message stops the load before the file checks.
            loadResult.manifest = NrfManifest.parse(manifestText.toString());
            if (loadResult.manifest.getMessage() != null)
            {
                loadResult.setErrorMessage(loadResult.manifest.getMessage());
                return loadResult;
            }
            // FilePair is an inner class, hence loadResult.new; each entry's qualify builds the
            // dat and bin file names.
            loadResult.sdBlFiles = loadResult.new FilePair();
            loadResult.sdBlFiles.datFile = new File(bundlePath, loadResult.manifest.getSdBlEntry().qualify("dat"));
            loadResult.sdBlFiles.binFile = new File(bundlePath, loadResult.manifest.getSdBlEntry().qualify("bin"));
            loadResult.appFiles = loadResult.new FilePair();
            loadResult.appFiles.datFile = new File(bundlePath, loadResult.manifest.getAppEntry().qualify("dat"));
            loadResult.appFiles.binFile = new File(bundlePath, loadResult.manifest.getAppEntry().qualify("bin"));
            // Collects one line per missing file or CRC mismatch. A missing file adds a line but
            // leaves that entry's status unset rather than NotValid.
            StringBuilder errorText = new StringBuilder();
            long actualCrc;
            int lastNewLine;
            if (loadResult.sdBlFiles.datFile.exists())
            {
                actualCrc = ByteUtils.computeCrc32(context, loadResult.sdBlFiles.datFile);
                log(String.format(Locale.US, "  CRC32 for %s: Calculated(0x%08X) Manifest(0x%08X)", new Object[] {
                        loadResult.sdBlFiles.datFile.getName(),
                        Long.valueOf(actualCrc),
                        Long.valueOf(loadResult.manifest.getSdBlEntry().getDataCrc())
                }));
                // Compares the long returned by computeCrc32 with the manifest value; the log
                // prints both as 8-digit hex.
                if (loadResult.manifest.getSdBlEntry().getDataCrc() == actualCrc)
                {
                    loadResult.manifest.getSdBlEntry().setDataStatus(FirmwareEntry.ValidityState.Valid);
                }
                else
                {
                    loadResult.manifest.getSdBlEntry().setDataStatus(FirmwareEntry.ValidityState.NotValid);
                    errorText.append(log(loadResult.sdBlFiles.datFile.getName() + " file failed CRC check."));
                    errorText.append("\n");
                }
            }
            else
            {
                errorText.append(log(loadResult.sdBlFiles.datFile.getName() + " file is missing."));
                errorText.append("\n");
            }
            if (loadResult.sdBlFiles.binFile.exists())
            {
                actualCrc = ByteUtils.computeCrc32(context, loadResult.sdBlFiles.binFile);
                log(String.format(Locale.US, "  CRC32 for %s: Calculated(0x%08X) Manifest(0x%08X)", new Object[] {
                        loadResult.sdBlFiles.binFile.getName(),
                        Long.valueOf(actualCrc),
                        Long.valueOf(loadResult.manifest.getSdBlEntry().getBinCrc())
                }));
                if (loadResult.manifest.getSdBlEntry().getBinCrc() == actualCrc)
                {
                    loadResult.manifest.getSdBlEntry().setBinStatus(FirmwareEntry.ValidityState.Valid);
                }
                else
                {
                    loadResult.manifest.getSdBlEntry().setBinStatus(FirmwareEntry.ValidityState.NotValid);
                    errorText.append(log(loadResult.sdBlFiles.binFile.getName() + " file failed CRC check."));
                    errorText.append("\n");
                }
            }
            else
            {
                errorText.append(log(loadResult.sdBlFiles.binFile.getName() + " file is missing."));
                errorText.append("\n");
            }
            if (loadResult.appFiles.datFile.exists())
            {
                actualCrc = ByteUtils.computeCrc32(context, loadResult.appFiles.datFile);
                log(String.format(Locale.US, "  CRC32 for %s: Calculated(0x%08X) Manifest(0x%08X)", new Object[] {
                        loadResult.appFiles.datFile.getName(),
                        Long.valueOf(actualCrc),
                        Long.valueOf(loadResult.manifest.getAppEntry().getDataCrc())
                }));
                if (loadResult.manifest.getAppEntry().getDataCrc() == actualCrc)
                {
                    loadResult.manifest.getAppEntry().setDataStatus(FirmwareEntry.ValidityState.Valid);
                }
                else
                {
                    loadResult.manifest.getAppEntry().setDataStatus(FirmwareEntry.ValidityState.NotValid);
                    errorText.append(log(loadResult.appFiles.datFile.getName() + " file failed CRC check."));
                    errorText.append("\n");
                }
            }
            else
            {
                errorText.append(log(loadResult.appFiles.datFile.getName() + " file is missing."));
                errorText.append("\n");
            }
            if (loadResult.appFiles.binFile.exists())
            {
                actualCrc = ByteUtils.computeCrc32(context, loadResult.appFiles.binFile);
                log(String.format(Locale.US, "  CRC32 for %s: Calculated(0x%08X) Manifest(0x%08X)", new Object[] {
                        loadResult.appFiles.binFile.getName(),
                        Long.valueOf(actualCrc),
                        Long.valueOf(loadResult.manifest.getAppEntry().getBinCrc())
                }));
                if (loadResult.manifest.getAppEntry().getBinCrc() == actualCrc)
                {
                    loadResult.manifest.getAppEntry().setBinStatus(FirmwareEntry.ValidityState.Valid);
                }
                else
                {
                    loadResult.manifest.getAppEntry().setBinStatus(FirmwareEntry.ValidityState.NotValid);
                    errorText.append(log(loadResult.appFiles.binFile.getName() + " file failed CRC check."));
                    errorText.append("\n");
                }
            }
            else
            {
                errorText.append(log(loadResult.appFiles.binFile.getName() + " file is missing."));
                errorText.append("\n");
            }
            // Only these device types carry an extra firmware image
            if ((loadResult.manifest.getDeviceType() == DeviceManager.DeviceModel.iNS) || (loadResult.manifest.getDeviceType() == DeviceManager.DeviceModel.PedScout))
            {
                // Only a bin image is checked for the extra entry; it has no dat file.
                loadResult.extraFile = new File(bundlePath, loadResult.manifest.getExtraEntry().qualify("bin"));
                if (loadResult.extraFile.exists())
                {
                    actualCrc = ByteUtils.computeCrc32(context, loadResult.extraFile);
                    log(String.format(Locale.US, "  CRC32 for %s: Calculated(0x%08X) Manifest(0x%08X)", new Object[] {
                            loadResult.extraFile.getName(),
                            Long.valueOf(actualCrc),
                            Long.valueOf(loadResult.manifest.getExtraEntry().getBinCrc())
                    }));
                    if (loadResult.manifest.getExtraEntry().getBinCrc() == actualCrc)
                    {
                        loadResult.manifest.getExtraEntry().setBinStatus(FirmwareEntry.ValidityState.Valid);
                    }
                    else
                    {
                        loadResult.manifest.getExtraEntry().setBinStatus(FirmwareEntry.ValidityState.NotValid);
                        errorText.append(log(loadResult.extraFile.getName() + " file failed CRC check."));
                        errorText.append("\n");
                    }
                }
                else
                {
                    errorText.append(log(loadResult.extraFile.getName() + " file is missing."));
                    errorText.append("\n");
                }
            }
            else
            {
                // Any other model gets a null extra file, so getExtraFile returns null for it.
                loadResult.extraFile = null;
            }
            if (errorText.length() > 0)
            {
                // Removes only the trailing newline; "a.dat file is missing.\nb.bin file failed
                // CRC check.\n" loses just its final "\n".
                lastNewLine = errorText.lastIndexOf("\n");
                if (lastNewLine > 0)
                {
                    errorText.deleteCharAt(lastNewLine);
                }
                loadResult.errorMessage = errorText.toString();
            }
            return loadResult;
        }
        catch (Exception ex)
        {
            // Any exception not handled above becomes "Exception: " plus its message, and fields
            // set before the failure remain.
            log(loadResult.setErrorMessage("Exception: " + ex.getMessage()));
            ex.printStackTrace();
            return loadResult;
        }
    }

    public FilePair getAppFiles()
    {
        return this.appFiles;
    }

    public String getErrorMessage()
    {
        return this.errorMessage;
    }

    public NrfManifest getManifest()
    {
        return this.manifest;
    }

    public File getManifestFile()
    {
        return this.manifestFile;
    }

    public FilePair getSdBlFiles()
    {
        return this.sdBlFiles;
    }

    public File getExtraFile()
    {
        return this.extraFile;
    }

    /**
     * Returns the message so the call can sit inside log(...).
     */
    String setErrorMessage(String errMsg)
    {
        this.errorMessage = errMsg;
        return errMsg;
    }

    void setAppFiles(FilePair fp)
    {
        this.appFiles = fp;
    }

    void setManifest(NrfManifest nrfManifest)
    {
        this.manifest = nrfManifest;
    }

    public void setExtraFile(File file)
    {
        this.extraFile = file;
    }

    void setSdBlFiles(FilePair fp)
    {
        this.sdBlFiles = fp;
    }

    /**
     * Pairs an image's init-data file with its binary; load sets the private fields directly from
     * the enclosing class.
     */
    public class FilePair
    {
        private File binFile = null;
        private File datFile = null;

        public File getBinFile()
        {
            return binFile;
        }

        public File getDatFile()
        {
            return datFile;
        }
    }

}
