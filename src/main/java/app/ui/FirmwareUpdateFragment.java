/*
 * Drives the firmware screen. It shows installed and available firmware for the connected device
 * plus a second controller panel, and it runs one of two upload paths. For a Bundle,
 * prepareUpdateFiles runs on a worker thread and builds an ordered uploadFiles queue of only the
 * files whose CRC or status differs; after confirmation the device enters maintenance mode and
 * uploadNextFile sends each file through FileTransfer, whose report callback advances uploadIndex.
 * Uploaded manifests are read back and checked before the flow continues, reboots or fails. Other
 * file kinds go to FirmwareUpdater, which answers through onData, and device callbacks are moved
 * onto the UI thread with runOnUiThread.
 */
package app.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.weldelio.eng.fieldserviceforinavigator.activities.MasterDetailMainActivity;
import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.ble.DeviceManager;
import app.ble.FileStreamMessage;
import app.ble.FileTransfer;
import app.ble.GattClient;
import app.ble.StatusCode;
import app.ble.TransmissionBundle;

import app.dialog.FileSelectDialog;

import app.firmware.BundleLoader;
import app.firmware.ButtonInfo;
import app.firmware.DataListener;
import app.firmware.DeviceCallback;
import app.firmware.FirmwareBundle;
import app.firmware.FirmwareFile;
import app.firmware.FirmwareUpdater;
import app.firmware.FirmwareUpdater2;
import app.firmware.FirmwareComponent;
import app.firmware.ReleaseNotes;
import app.firmware.VersionUpgradeWarnings;

import app.model.ByteUtils;
import app.model.CallCode;
import app.model.Version;

import firmware.manifest.FirmwareEntry;
import firmware.manifest.NrfManifest;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Needs a host activity that implements DeviceCallback, checked in onAttach, and a
 * BluetoothLeService.LocalBinder in its arguments, which newInstance and newInstanceWithFile
 * supply.
 */
public class FirmwareUpdateFragment extends BaseFragment implements DataListener, FileTransfer.TransferListener
{
    private static final String TAG = FirmwareUpdateFragment.class.getSimpleName();
    /**
     * Status shown in each panel; refreshFirmwareStatus starts from New and then settles on Bad,
     * New, Good or Critical.
     */
    public enum FirmwareStatus
    {
        Good,
        Bad,
        New,
        Critical;
        /**
         * True only for Bad and Critical, so a New status offers an update without requiring one.
         */
        public boolean isUpdateRequired()
        {
            return this == Bad || this == Critical;
        }
    }

    /**
     * The host activity, cast in onAttach; every session start and end, enable toggle and progress
     * message goes through it, so it must be set before any upload method runs.
     */
    private DeviceCallback busyListener;
    /**
     * Firmware chosen for the next update, taken from the fragment arguments, the file browser or
     * the cached latest version; cleared on pause and when a non-bundle upload reports back.
     */
    private FirmwareBundle firmwareFile;
    /**
     * Set only by refreshFirmwareStatus from the connection type and device model; it picks the
     * upload path in startFirmwareUpdate and the extension the file browser filters on.
     */
    private FirmwareBundle.FileType fileKind;
    /**
     * Ordered send queue for the bundle path: data and binary files first, then the manifest, then
     * an optional RX binary last.
     */
    private final ArrayList<FirmwareFile> uploadFiles =  new ArrayList<>();
    /**
     * Created anew by each startUpload for the non-bundle path; onData and cancelUpload both call
     * into it.
     */
    private FirmwareUpdater uploadController;
    private BluetoothLeService bluetoothService;
    private DeviceManager device;
    /**
     * True while no device is bound; setIdle mirrors it into the enabled state of the apply and
     * manual-select buttons.
     */
    private boolean idle = true;
    /**
     * Firmware component whose cached file and release notes the apply and history buttons use;
     * set by refreshFirmwareStatus or showNavStatus.
     */
    private FirmwareComponent selectedDeviceType = null;
    /**
     * Position in uploadFiles of the file in flight; reset to 0 in prepareUpdateFiles and moved
     * forward after each accepted file.
     */
    private int uploadIndex = 0;

    private TextView deviceTypeText;
    private ImageView deviceTypeImage;
    private TextView installedVersionText;
    private RelativeLayout noticeLayout;
    private ImageView alertImage;
    private TextView alertText;
    private Button applyButton;
    private TextView firmwareNeededText;
    private NestedScrollView releaseNotesScroll;
    private TextView releaseNotesText;
    private Button seeAllHistoryButton;
    private Button manualSelectButton;

    /**
     * Views of the second panel, all hidden by showCcuStatus whenever it gets no version label.
     */
    private LinearLayout device2Layout;
    private TextView ccuInstalledVersionText;
    private RelativeLayout ccuNoticeLayout;
    private ImageView ccuAlertImage;
    private TextView ccuAlertText;
    private NestedScrollView ccuScrollView;
    private TextView ccuReleaseNotesText;
    private Button ccuHistoryButton;

    /**
     * Handed to busyListener.runOnUi in startUpload; it calls enableMaintenanceMode on the
     * FirmwareUpdater that startUpload created, so it needs one to exist.
     */
    private void cancelUpload()
    {
        uploadController.enableMaintenanceMode();
    }

    /**
     * Acts on the manifest read back from the device, on the UI thread. A null result or any
     * NotValid entry ends the session, lowers connection priority, leaves maintenance mode and
     * shows an error. Otherwise rebootDevice chooses between resetting and disconnecting, or
     * moving on to the next queued file.
     */
    private void onManifestValidated(NrfManifest result, Activity activity, boolean rebootDevice)
    {
        String errorMessage;
        if (null != result)
        {
            // Collects the names of invalid entries, comma-separated; an invalid sd_bl.bin and
            // app.dat give "sd_bl.bin, app.dat", and an empty builder means every entry passed.
            StringBuilder stringBuilder = new StringBuilder();
            if (result.getSdBlEntry().getDataStatus() == FirmwareEntry.ValidityState.NotValid)
            {
                stringBuilder.append("sd_bl.dat");
            }
            if (result.getSdBlEntry().getBinStatus() == FirmwareEntry.ValidityState.NotValid)
            {
                if (stringBuilder.length() > 0)
                {
                    stringBuilder.append(", ");
                }
                stringBuilder.append("sd_bl.bin");
            }
            if (result.getAppEntry().getDataStatus() == FirmwareEntry.ValidityState.NotValid)
            {
                if (stringBuilder.length() > 0)
                {
                    stringBuilder.append(", ");
                }
                stringBuilder.append("app.dat");
            }
            if (result.getAppEntry().getBinStatus() == FirmwareEntry.ValidityState.NotValid)
            {
                if (stringBuilder.length() > 0)
                {
                    stringBuilder.append(", ");
                }
                stringBuilder.append("app.bin");
            }

            if (stringBuilder.length() > 0)
            {
                // Undoes the high connection priority set in onConfirmUpdate before the session is
                // abandoned.
                if (device instanceof GattClient)
                {
                    ((GattClient)device).setConnectionPriority(false);
                }
                busyListener.onSessionEnd();
                busyListener.onEnabledChanged(true);
                // Takes the device back out of maintenance mode so it is usable after the failed
                // update.
                clearMaintenanceMode2();

                errorMessage = "CRC check failed on the following files:\n\n" +
                        stringBuilder + "\n\n" + "Please redo the firmware update.";
            }
            else if (rebootDevice)
            {
                // Final check after the last non-RX file: a reset request is queued, the link is
                // dropped, and the return skips the error dialog below.
                busyListener.onSessionEnd();
                busyListener.onEnabledChanged(true);
                device.enqueueBundle(new TransmissionBundle()
                        .addTransmission(device.requestResetDevice(CallCode.PEDESTRIAN_62)));

                Toast.makeText(getContext(),
                        "Firmware upload succeeded. Rebooting device...",
                        Toast.LENGTH_LONG).show();
                Log.d(TAG, "disconnect();");
                bluetoothService.disconnect();
                return;
            }
            else
            {
                Log.d(TAG, "Completed verification of manifest data. OK to proceed with RX update if necessary.");
                // Mid-queue check right after the manifest upload; moving past the manifest lets
                // uploadNextFile send a queued RX binary, or run the final check with rebootDevice
                // true if none was queued.
                uploadIndex += 1;
                uploadNextFile();
                return;
            }
        }
        else
        {
            // A null result means parseManifest could not read the reply.
            if (device instanceof GattClient)
            {
                ((GattClient)device).setConnectionPriority(false);
            }
            clearMaintenanceMode2();
            busyListener.onSessionEnd();
            busyListener.onEnabledChanged(true);

            errorMessage = "Failed to validate the manifest file.\n\n" + "Please redo the firmware update.";
        }

        // Reached only from the two failure branches; both success branches return before it.
        ByteUtils.showMessage(activity, "Error", errorMessage, Toast.LENGTH_LONG);
    }

    /**
     * Called from the bundle listener, possibly off the UI thread, so the reply is parsed here and
     * only the UI work is posted. If the fragment has lost its activity the result is dropped and
     * the session is left as it is.
     */
    private void validateFiles(boolean rebootDevice, ArrayList response)
    {
        final Activity activity = getActivity();
        if (activity != null)
        {
            final NrfManifest result = device.parseManifest(response);
            activity.runOnUiThread(() -> onManifestValidated(result, activity, rebootDevice));
        }
    }

    /**
     * Posted by prepareUpdateFiles when no file differs; it ends the busy session begun in
     * startFirmwareUpdate and shows a short notice.
     */
    private void showUpdateUnnecessary()
    {
        busyListener.onSessionEnd();
        ByteUtils.showMessage(getActivity(),
                "Update Unnecessary",
                "The selected version matches the version on the device and " +
                        "does not need to be performed.", Toast.LENGTH_SHORT);
    }

    /**
     * Result handler for the non-bundle FirmwareUpdater path, run on the UI thread from onData.
     * The session is ended and controls re-enabled before any message, whatever the status.
     */
    private void onUploadFinished(StatusCode result, byte[] data, Activity activity)
    {
        busyListener.onSessionEnd();
        busyListener.onEnabledChanged(true);
        busyListener.clearCancelAction();
        String errorMessage;
        Toast toast;

        if (result == StatusCode.Success)
        {
            Toast.makeText(getContext(),
                           "Firmware upload succeeded. Rebooting device...",
                            Toast.LENGTH_LONG).show();
            Log.d(TAG, "disconnect();");
            bluetoothService.disconnect();
            return;
        }
        else
        {
            if (result == StatusCode.ProcessCancelled)
            {
                errorMessage = "Firmware upload process cancelled.";
                toast = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT);
            }
            else if (result == StatusCode.FileIntegrityFailed && null != data && data.length >= 3)
            {
                // The reply bytes give the version in the message: data[2] is printed before the
                // dot and data[1], masked to 0..255, after it; for data {x, 0xC8, 3} the text
                // reads "below v3.200". The length check sends shorter replies to the generic
                // branch.
                errorMessage = "Cannot downgrade below v" + data[2] + "." + ((int)data[1] & 0xFF) +
                        " due to hardware limitations in this unit.";
                toast = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG);
            }
            else
            {
                // Any other failure, including FileIntegrityFailed with fewer than three bytes,
                // shows a dialog instead of a toast and returns before toast.show().
                errorMessage = "Data corruption occurred during file transfer. If password is default " +
                        "(and unit says \"Change Password\", then change the password so the audio " +
                        "warning will not play." + "  " +
                        "Then restart the firmware update.";
                ByteUtils.showMessage(activity, "CRC Error", errorMessage, Toast.LENGTH_LONG);
                return;
            }
        }

        // toast is assigned in both branches that reach this line.
        toast.show();
    }

    /**
     * Asks the device for its stored manifest and hands the reply to validateFiles; rebootDevice
     * is false for the check right after the manifest upload and true for the final check after
     * the last file.
     */
    private void validateUploadedFiles(boolean rebootDevice)
    {
        busyListener.onMessage("Validating files...");
        Log.d(TAG, "Done sending Nrf Files.");
        TransmissionBundle bundle = new TransmissionBundle()
                .addTransmission(device.requestManifest(CallCode.PEDESTRIAN_62))
                .setListener(list -> validateFiles(rebootDevice, list));
        device.enqueueBundle(bundle);
    }

    /**
     * Sends the file at uploadIndex or, past the end, finishes the queue. Each FileTransfer
     * reports through report, which calls onFileUploaded and then this method again, so files go
     * one at a time in queue order.
     */
    private void uploadNextFile()
    {
        if (uploadIndex < uploadFiles.size())
        {
            FirmwareFile firmwareFile = uploadFiles.get(uploadIndex);
            Log.d(TAG, "Starting upload of file " + firmwareFile.getDestination());
            FileTransfer fileTransfer = new FileTransfer(getContext(), firmwareFile, device, busyListener, this);
            // Progress label; the second of five queued files reads "Sending <destination> file 2
            // of 5".
            fileTransfer.setFileName("Sending " + firmwareFile.getDestination() + " file " + (uploadIndex + 1) + " of " + uploadFiles.size());
            fileTransfer.startTransfer();
        }
        else
        {
            // Queue done. uploadIndex - 1 indexes the last entry, so the list must not be empty
            // here; prepareUpdateFiles adds the manifest to every queue it confirms.
            busyListener.onSessionEnd();
            busyListener.onEnabledChanged(true);
            // An RX binary is only ever queued last, so this is true exactly when one was sent,
            // and the link is dropped with no read-back. Otherwise the last file is the manifest,
            // already checked once, and it is checked again with rebootDevice true, which resets
            // the device on success.
            boolean rebootDevice = uploadFiles.get(uploadIndex - 1).getFirmwareType() == FirmwareFile.FirmwareType.iNavFirmware;
            if (rebootDevice)
            {
                Toast.makeText(getContext(), "Firmware upload succeeded. Rebooting device...", Toast.LENGTH_LONG).show();
                Log.d(TAG, "disconnect();");
                bluetoothService.disconnect();
            }
            else
            {
                validateUploadedFiles(true);
            }
        }
    }

    /**
     * Handles one FileTransfer outcome on the UI thread: a non-null string is an error message and
     * aborts the whole queue, while null means the current file arrived.
     */
    private void onFileUploaded(String result)
    {
        if (null != result)
        {
            if (device instanceof GattClient)
            {
                ((GattClient)device).setConnectionPriority(false);
            }
            clearMaintenanceMode2();
            busyListener.onSessionEnd();
            busyListener.onEnabledChanged(true);
            ByteUtils.showMessage(getActivity(), "Error", "Error while uploading file: " + result, Toast.LENGTH_LONG);
        }
        else
        {
            Log.d(TAG, "Finished sending file of type " + uploadFiles.get(uploadIndex).getFirmwareType().name());
            // After the manifest the device's copy is read back and verified before anything more
            // is sent; onManifestValidated then advances uploadIndex itself.
            if (uploadFiles.get(uploadIndex).getFirmwareType() == FirmwareFile.FirmwareType.manifestFile)
            {
                validateUploadedFiles(false);
            }
            else
            {
                uploadIndex += 1;
                uploadNextFile();
            }
        }
    }

    /**
     * Called once the enter-maintenance request is answered; the status is only logged, and the
     * first file is sent on the UI thread whatever it is.
     */
    private void onMaintenanceModeResponse(StatusCode result)
    {
        Log.d(TAG, "maintenanceModeResponse(" + result.name() + ")");
        Activity activity = getActivity();

        if (null != activity)
        {
            activity.runOnUiThread(this::uploadNextFile);
        }
    }

    /*  DataListener
    * ----------------------------------------------------------------------------------------- */
    //<editor-fold desc="DataListener">

    @Override
    public void onData(StatusCode status, byte[] contents)
    {
        // runUpdate and the clearing of the selection happen before the UI work is posted, so both
        // take place even when the activity is gone and the result message is skipped.
        uploadController.runUpdate();
        firmwareFile = null;
        Activity activity = getActivity();
        if (null != activity)
        {
            activity.runOnUiThread(() -> onUploadFinished(status, contents, activity));
        }
    }

    //</editor-fold>

    /*  TransferListener
     * ----------------------------------------------------------------------------------------- */
    //<editor-fold desc="TransferListener">

    @Override
    public void report(String result)
    {
        // FileTransfer callback that may arrive off the UI thread, so the handling is posted; with
        // no activity the outcome is dropped and the queue stops there.
        Activity activity = getActivity();

        if (null != activity)
        {
            activity.runOnUiThread(() -> onFileUploaded(result));
        }
    }

    //</editor-fold>

    /*  Start/stop Firmware Update
     * ----------------------------------------------------------------------------------------- */
    //<editor-fold desc="Start/stop Firmware Update">

    private void onConfirmUpdate(DialogInterface dialog, int which)
    {
        // User confirmed the bundle update. The busy session restarts because showDialog ended the
        // preparation one, controls are locked, and high connection priority is requested before
        // maintenance mode; the upload itself starts only from the maintenance-mode reply.
        busyListener.onSessionStart();
        busyListener.onEnabledChanged(false);
        if (device instanceof GattClient)
        {
            ((GattClient)device).setConnectionPriority(true);
        }
        gotoMaintenanceMode2();
    }

    private void onCancelUpdate(DialogInterface dialog, int which)
    {
        // Cancel only empties the queue; nothing has been sent to the device yet.
        uploadFiles.clear();
    }

    /**
     * Runs on a worker thread from startFirmwareUpdate, so every UI step is posted with
     * runOnUiThread. It loads the cached bundle, compares it with what the selected button
     * reports, builds uploadFiles, checks that each file opened and posts the confirmation dialog.
     */
    private void prepareUpdateFiles()
    {
        uploadIndex = 0;
        Context context = getContext();
        Activity activity = getActivity();

        ButtonInfo button = device.getSelectedButton();

        // Needs a Bundle selection, a live context and activity, and a selected button; otherwise
        // it returns without a message.
        if (null == firmwareFile || firmwareFile.getType() != FirmwareBundle.FileType.Bundle || context == null || activity == null || button == null)
        {
            return;
        }

        BundleLoader response = BundleLoader.load(context, firmwareFile.getCacheFile(context));

        if (response.getErrorMessage() != null)
        {
            // A load error names the bundle and the loader's reason; base name fw with extension
            // zip gives "fw.zip is corrupt and cannot be used ...".
            final String finalErrorMessage = firmwareFile.getBaseName() + "." + firmwareFile.getExtension() + " is corrupt and cannot be used for a firmware update.\n("
                    + response.getErrorMessage() + ")";
            activity.runOnUiThread(() -> showUploadError(finalErrorMessage));
            return;
        }
        NrfManifest manifest = response.getManifest();

        boolean uploadSdBlBin = false;
        boolean uploadSdBlDat = false;
        boolean uploadAppBin = false;
        boolean uploadAppDat = false;
        boolean uploadRxBin = false;

        String confirmationMessage;

        NrfManifest buttonManifest = button.getFirmwareInfo();

        // With a device manifest each file is sent only if its CRC differs from the bundle's or
        // the device marks it NotValid; matching app.bin CRCs with a valid status leave app.bin
        // out. Without one, all four files are sent and the message speaks of a restore.
        if (null != buttonManifest)
        {
            uploadSdBlBin = (buttonManifest.getSdBlEntry().getBinCrc() != manifest.getSdBlEntry().getBinCrc()) || (buttonManifest.getSdBlEntry().getBinStatus() == FirmwareEntry.ValidityState.NotValid);
            uploadSdBlDat = (buttonManifest.getSdBlEntry().getDataCrc() != manifest.getSdBlEntry().getDataCrc()) || buttonManifest.getSdBlEntry().getDataStatus() == FirmwareEntry.ValidityState.NotValid;
            uploadAppBin = (buttonManifest.getAppEntry().getBinCrc() != manifest.getAppEntry().getBinCrc() || buttonManifest.getAppEntry().getBinStatus() == FirmwareEntry.ValidityState.NotValid);
            uploadAppDat = (buttonManifest.getAppEntry().getDataCrc() != manifest.getAppEntry().getDataCrc()) || (buttonManifest.getAppEntry().getDataStatus() == FirmwareEntry.ValidityState.NotValid);
            confirmationMessage = "This will update the firmware to v" + manifest.getVersion() + ". Do you want to continue?";
        }
        else
        {
            // device is missing (or has an invalid) manifest file.
            Log.d(TAG, "Device manifest file is invalid (or missing).  All files need to be sent.");
            confirmationMessage = "This will restore the Bluetooth module to v" + manifest.getVersion() + ". Do you want to continue?";
            uploadSdBlBin = true;
            uploadSdBlDat = true;
            uploadAppBin = true;
            uploadAppDat = true;
        }

        // Check for RX63 firmware
        if (null != manifest.getExtraEntry() && null != manifest.getExtraVersion())
        {
            Version rxVersion = manifest.getExtraVersion();                         //  Extract RxVersion
            Version deviceRxVersion = device.getCurrentVersion();
            // The RX binary is queued only when the bundle has an extra entry and version and that
            // version is not equal to the device's current version by equalsIgnoringBuild.
            if (!rxVersion.equalsIgnoringBuild(deviceRxVersion, true))
            {
                uploadRxBin = true;
            }
        }

        uploadFiles.clear();                                                        //  Clear any files remaining from last operation

        // If nothing differs the manifest is not sent either, and the user is told the update is
        // unnecessary.
        if (!uploadSdBlDat && !uploadSdBlBin && !uploadAppDat && !uploadAppBin && !uploadRxBin)
        {
            activity.runOnUiThread(this::showUpdateUnnecessary);
            return;
        }

        // Append order sets send order: sd_bl.dat, sd_bl.bin, app.dat, app.bin, then the manifest
        // and lastly the RX binary; uploadNextFile's reboot check depends on the RX file coming
        // last.
        if (uploadSdBlDat)
        {
            Log.d(TAG, "Adding sd_bl.dat");
            FirmwareFile sdBlDatFile = new FirmwareFile(
                    response.getSdBlFiles().getDatFile(),                               // Source data file
                    FileStreamMessage.FileType.NrfSdBlDat,
                    FirmwareFile.FirmwareType.dataFile,                                     // Enum: sd_bl.dat
                    manifest.getSdBlEntry().qualify(FirmwareFile.FirmwareType.dataFile.getExtension()));                          // Destination
            uploadFiles.add(sdBlDatFile);
            Log.d(TAG, sdBlDatFile.toString());
        }

        if (uploadSdBlBin)
        {
            Log.d(TAG, "Adding sd_bl.bin");
            FirmwareFile sdBlBinFile = new FirmwareFile(
                    response.getSdBlFiles().getBinFile(),
                    FileStreamMessage.FileType.NrfSdBlBin,
                    FirmwareFile.FirmwareType.binaryFile,
                    manifest.getSdBlEntry().qualify(FirmwareFile.FirmwareType.binaryFile.getExtension()));
            uploadFiles.add(sdBlBinFile);
            Log.d(TAG, sdBlBinFile.toString());
        }

        if (uploadAppDat)
        {
            Log.d(TAG, "Adding app.dat");
            FirmwareFile appDatFile = new FirmwareFile(
                    response.getAppFiles().getDatFile(),
                    FileStreamMessage.FileType.NrfAppDat,
                    FirmwareFile.FirmwareType.dataFile,
                    manifest.getAppEntry().qualify(FirmwareFile.FirmwareType.dataFile.getExtension()));
            uploadFiles.add(appDatFile);
            Log.d(TAG, appDatFile.toString());
        }

        if (uploadAppBin)
        {
            Log.d(TAG, "Adding app.bin");
            FirmwareFile appBinFile = new FirmwareFile(
                    response.getAppFiles().getBinFile(),
                    FileStreamMessage.FileType.NrfAppBin,
                    FirmwareFile.FirmwareType.binaryFile,
                    manifest.getAppEntry().qualify(FirmwareFile.FirmwareType.binaryFile.getExtension()));
            uploadFiles.add(appBinFile);
            Log.d(TAG, appBinFile.toString());
        }

        // Upload the manifest file, which is named after the device type.
        Log.d(TAG, "Adding manifest");

        // The manifest is queued whenever any file is, with a destination of the device type name
        // plus the manifest extension.
        FirmwareFile manifestFile = new FirmwareFile(
                response.getManifestFile(), FileStreamMessage.FileType.NrfManifest, FirmwareFile.FirmwareType.manifestFile,
                manifest.getDeviceType().name() + "." + FirmwareFile.FirmwareType.manifestFile.getExtension());
        uploadFiles.add(manifestFile);
        Log.d(TAG, manifestFile.toString());

        if (uploadRxBin)
        {
            Log.d(TAG, "Adding rx63.bin");

            // The RX file keeps the bundle entry's own file name as its destination.
            FirmwareFile rxFile = new FirmwareFile(response.getExtraFile(), FileStreamMessage.FileType.RxBin, FirmwareFile.FirmwareType.iNavFirmware, response.getExtraFile().getName());
            uploadFiles.add(rxFile);
            Log.d(TAG, rxFile.toString());
        }

        // A queued file whose data could not be read stops the flow before any dialog, with that
        // file's error in the message; the queue stays as built until the next prepare clears it.
        for (FirmwareFile fd : uploadFiles)
        {
            if (fd.getData() == null)
            {
                final String message = "Unable to open file " + fd.getDestination() + ".\nYou may need to delete and re-import the bundle.\n\n(" + fd.getError() + ")";
                activity.runOnUiThread(() -> showFileError(message));
                return;
            }
            Log.d(TAG, fd.toString());
        }

        if (null == response.getErrorMessage())
        {
            // Built on the worker thread but shown on the UI thread through showDialog, which also
            // ends the preparation session.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Start Firmware Update");
            builder.setMessage(confirmationMessage);
            builder.setPositiveButton(android.R.string.ok,     this::onConfirmUpdate);
            builder.setNegativeButton(android.R.string.cancel, this::onCancelUpdate);
            activity.runOnUiThread(() -> showDialog(builder));
        }
    }

    private void showDialog(AlertDialog.Builder builder)
    {
        busyListener.onSessionEnd();
        builder.show();
    }

    /**
     * Posted from prepareUpdateFiles; like showFileError it ends the busy session started in
     * startFirmwareUpdate before showing the dialog.
     */
    private void showUploadError(String finalErrorMessage)
    {
        busyListener.onSessionEnd();
        ByteUtils.showMessage(getActivity(), "Error", finalErrorMessage, Toast.LENGTH_LONG);
    }

    private void showFileError(String errorMessage)
    {
        busyListener.onSessionEnd();
        ByteUtils.showMessage(getActivity(), "Error", errorMessage, Toast.LENGTH_LONG);
    }
    
    /**
     * Entry point once a file is chosen. Bundles are prepared on a fresh single-thread executor so
     * loading and checking stay off the UI thread; shutdown lets that one task finish and then
     * frees the thread. Any other kind gets a confirmation dialog here and uploads through
     * startUpload.
     */
    private void startFirmwareUpdate()
    {
        if (fileKind == FirmwareBundle.FileType.Bundle) 
        {
            busyListener.onSessionStart();
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(this::prepareUpdateFiles);
            executor.shutdown();
            return;
        }

        if (getActivity() != null) 
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // fileKind is not Bundle on this branch, so the lookup always runs; it passes whether
            // the controller is an iCCU, the device's effective version and the file's version.
            String overrideWarning = (fileKind != FirmwareBundle.FileType.Bundle)
                ? VersionUpgradeWarnings.getInstance().getUpgradeWarning(
                    device.getControllerType() == DeviceManager.ControllerType.iCCU, device.getEffectiveVersion(), firmwareFile.getVersion())
                : null;

            builder.setTitle("Start Firmware Update");

            String message = "This will update the firmware using " + firmwareFile.getBaseName() + ".  Do you want to continue?";

            // A warning replaces the default message entirely rather than being added to it.
            if (null != overrideWarning)
            {
                message = overrideWarning + "\n\nDo you want to continue?";
            }

            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok,     this::onStartConfirmed);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        }
    }

    private void onStartConfirmed(DialogInterface dialog, int which)
    {
        startUpload();
    }

    /**
     * Non-bundle upload: checks the file, locks the UI, creates a FirmwareUpdater with this
     * fragment as its DataListener and hands it the file; the outcome arrives later in onData.
     */
    private void startUpload()
    {
        if (firmwareFile == null || firmwareFile.getFile() == null)
        {
            Toast.makeText(getContext(), "Firmware upload failed: FileData is null.", Toast.LENGTH_SHORT).show();
            return;
        }

        busyListener.onSessionStart();
        busyListener.onEnabledChanged(false);

        uploadController = FirmwareUpdater.create(getContext(), busyListener, device, this);
        busyListener.runOnUi(this::cancelUpload);

        Log.d(TAG, "Uploading file with size " + firmwareFile.getFile().length());

        uploadController.setFirmware(firmwareFile);
    }


    //</editor-fold>

    /*  Method to exit maintenance mode
     * ----------------------------------------------------------------------------------------- */
    //<editor-fold desc="Method to exit maintenance mode">

    private void clearMaintenanceMode2()
    {
        Log.d(TAG, "clearMaintenanceMode()");
        DeviceManager dm = device;
        // Sends a leave-maintenance request to the target device; the reply is only logged through
        // handleClearMaintenanceResponse, so a failure here does not change the UI.
        TransmissionBundle bundle = new TransmissionBundle()
                .addTransmission(dm.requestSetMaintenanceMode(dm.getTargetDevice(), false))
                .setListener(list -> onClearMaintenanceDevice(list));
        dm.enqueueBundle(bundle);
    }

    private void onClearMaintenanceDevice(ArrayList list)
    {
        handleClearMaintenanceResponse(device.getSetMaintenanceModeResult(list));
    }

    private void handleClearMaintenanceResponse(StatusCode result)
    {
        Log.d(TAG, "clearMaintenanceModeResponse(" + result.name() + ")");
    }

    //</editor-fold>

    /*  Method to enter maintenance mode
     * ----------------------------------------------------------------------------------------- */
    //<editor-fold desc="Method to enter maintenance mode">

    private void gotoMaintenanceMode2()
    {
        Log.d(TAG, "gotoMaintenanceMode()");
        DeviceManager dm = device;
        // Sends an enter-maintenance request to the target device; the reply goes through
        // onGotoMaintenanceDevice to onMaintenanceModeResponse, which starts the file queue.
        TransmissionBundle bundle = new TransmissionBundle()
                .addTransmission(dm.requestSetMaintenanceMode(dm.getTargetDevice(), true))
                .setListener(list -> onGotoMaintenanceDevice(list));
        dm.enqueueBundle(bundle);
    }

    private void onGotoMaintenanceDevice(ArrayList list)
    {
        onMaintenanceModeResponse(device.getSetMaintenanceModeResult(list));
    }

    //</editor-fold>

    /*  FileSelectDialog
     * ----------------------------------------------------------------------------------------- */
    //<editor-fold desc="FileSelectDialog">

    private void onFileSelected(String requestKey, Bundle bundle)
    {
        File selectedFile = (File) bundle.getSerializable("com.weldelio.eng.fieldserviceforinavigator.fileSelect.file");
        // A missing or null file in the result leaves the current selection and does nothing.
        if (null != selectedFile)
        {
            firmwareFile = new FirmwareBundle(selectedFile);
            startFirmwareUpdate();
        }
    }

    private void showFileBrowser(View v)
    {
        String tag = "com.weldelio.eng.fieldserviceforinavigator.fileSelect";
        FragmentManager fm = getParentFragmentManager();

        // The browser filters on fileKind's extension, so refreshFirmwareStatus must have set it;
        // setIdle keeps the manual-select button disabled until a device is bound.
        DialogFragment fileSelectDialog =
                FileSelectDialog.newInstance(R.string.file_browser, fileKind.getExtension(), device.getDeviceModel());

        // Results posted under this tag reach onFileSelected; the listener is tied to this
        // fragment's lifecycle, and registering again for the same tag replaces the earlier one.
        fm.setFragmentResultListener(tag, this, (requestKey, bundle) -> onFileSelected(requestKey, bundle));
        fileSelectDialog.show(fm, null);
    }
    //</editor-fold>

    /*  Bind
     * ----------------------------------------------------------------------------------------- */
    //<editor-fold desc="Bind">

    public FirmwareUpdateFragment()                         // Required empty public constructor
    {
    }

    public static FirmwareUpdateFragment newInstance(BluetoothLeService.LocalBinder binder)
    {
        FirmwareUpdateFragment fragment = new FirmwareUpdateFragment();
        Bundle args = new Bundle();
        // The binder is stored under BUNDLED_SERVICE and read back under the same key in onResume.
        args.putBinder("BUNDLED_SERVICE", binder);
        fragment.setArguments(args);
        return fragment;
    }

    public static FirmwareUpdateFragment newInstanceWithFile(BluetoothLeService.LocalBinder binder, FirmwareBundle fd)
    {
        FirmwareUpdateFragment fragment = new FirmwareUpdateFragment();
        Bundle args = new Bundle();
        args.putBinder("BUNDLED_SERVICE", binder);
        // Same as newInstance plus a FirmwareBundle under ARG_FILE_DATA, which onResume loads and
        // starts updating once a device is bound.
        args.putSerializable("ARG_FILE_DATA", fd);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // The host activity, not the context argument, is cast; a host that does not implement
            // DeviceCallback fails here with a clearer message.
            busyListener = (DeviceCallback) getActivity();
        }
        catch (ClassCastException cce)
        {
            throw new ClassCastException(context + " must implement BusySpinnerActivationListener.");
        }
    }
    //</editor-fold>

    /*  Views
     * ----------------------------------------------------------------------------------------- */
    //<editor-fold desc="Views">

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_firmware_update, container, false);

        // iN Device Layout

        deviceTypeText = view.findViewById(R.id.text_deviceType);
        deviceTypeImage = view.findViewById(R.id.image_deviceType);
        installedVersionText = view.findViewById(R.id.text_installedVersion);
        noticeLayout = view.findViewById(R.id.layout_notice);
        alertImage = view.findViewById(R.id.image_alert);
        alertText = view.findViewById(R.id.text_alert);

        applyButton = view.findViewById(R.id.button_applyFirmware);
        // Apply uses the cached latest firmware for selectedDeviceType and falls back to the file
        // browser.
        applyButton.setOnClickListener(this::onApplyClicked);

        firmwareNeededText = view.findViewById(R.id.text_firmwareNeededWarning);
        releaseNotesScroll = view.findViewById(R.id.nested_scroll_view_a);
        releaseNotesText = view.findViewById(R.id.text_releaseNotes);
        seeAllHistoryButton = view.findViewById(R.id.button_seeAllFirmwareHistory);
        seeAllHistoryButton.setOnClickListener(this::showReleaseNotes);
        manualSelectButton = view.findViewById(R.id.button_manuallySelectFirmwareFile);
        manualSelectButton.setOnClickListener(this::showFileBrowser);

        // iCCU Device Layout

        device2Layout = view.findViewById(R.id.layout_device2);
        ccuInstalledVersionText = view.findViewById(R.id.text_ccuInstalledVersion);
        ccuNoticeLayout = view.findViewById(R.id.layout_ccuNotice);
        ccuAlertImage = view.findViewById(R.id.image_ccuAlert);
        ccuAlertText = view.findViewById(R.id.text_ccuAlert);
        ccuScrollView = view.findViewById(R.id.nested_scroll_view_b);
        ccuReleaseNotesText = view.findViewById(R.id.text_ccuReleaseNotes);
        ccuHistoryButton = view.findViewById(R.id.button_ccuSeeAllFirmwareHistory);
        // Both history buttons share showReleaseNotes, which tells them apart by view tag.
        ccuHistoryButton.setOnClickListener(this::showReleaseNotes);

        return view;
    }

    private void setApplyEnabled(boolean enabled)
    {
        // Apply and manual select are enabled together; setIdle drives this, so neither works
        // without a bound device.
        applyButton.setEnabled(enabled);
        manualSelectButton.setEnabled(enabled);
    }

    private void onApplyClicked(View v)
    {
        final Context context = getContext();
        final FragmentActivity activity = getActivity();

        // Uses FirmwareUpdater2's cached file and version for the selected component when both
        // exist; otherwise, or with no context, activity or component, the browser opens.
        if (context != null && activity != null && null != selectedDeviceType)
        {
            File compatibleFile = FirmwareUpdater2.getInstance().getItemFile(context, selectedDeviceType);
            Version version = FirmwareUpdater2.getInstance().getItemVersion(selectedDeviceType);

            if (null != compatibleFile && null != version)
            {
                firmwareFile = new FirmwareBundle(compatibleFile, version);
                startFirmwareUpdate();
                return;
            }
        }
        showFileBrowser(v);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Clearing the selection means a resumed fragment only restarts an update for a file given
        // in its arguments.
        firmwareFile = null;
    }

    //</editor-fold>

    /*  onResume
     * ----------------------------------------------------------------------------------------- */
    //<editor-fold desc="onResume">

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume called");
        // Starts idle and becomes active only when the arguments yield a binder whose service has
        // a device.
        setIdle(true);

        Bundle args = getArguments();

        if (null != args)
        {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder)args.getBinder("BUNDLED_SERVICE");

            if (null != binder)
            {
                bluetoothService = binder.getService();
                {
                    // Read on every resume, so a file passed through newInstanceWithFile restarts
                    // the update flow each time the fragment resumes with a device.
                    Serializable serializable = getArguments().getSerializable("ARG_FILE_DATA");
                    if (null != serializable)
                    {
                        firmwareFile = (FirmwareBundle)serializable;
                    }
                }
                device = bluetoothService.getDevice();
                if (null != device)
                {
                    setIdle(false);
                }
            }
        }

        // Active: the panels reflect the device and a preselected file starts the flow. Idle: the
        // offline panels are shown, with the second one unless the nav state is Offline_iN3.
        if (!idle)
        {
            refreshFirmwareStatus();
            if (null != firmwareFile)
            {
                startFirmwareUpdate();
            }
        }
        else
        {
            // The host is cast to MasterDetailMainActivity here, in addition to the DeviceCallback
            // cast in onAttach.
            MasterDetailMainActivity activity = (MasterDetailMainActivity)getActivity();
            if (null != activity)
            {
                showNavStatus(activity.getNavState() != MasterDetailMainActivity.NavState.Offline_iN3);
            }
        }

    }

    //</editor-fold>

    /*  Status display
     * ----------------------------------------------------------------------------------------- */
    //<editor-fold desc="Status display">

    @Override
    public String getSubtitle()
    {
        return "Firmware";
    }

    private void showNavStatus(boolean iCcuAvailable)
    {
        // Offline view with no device: the first panel shows iNS as New against a zero version
        // with the cached iNS firmware as available; the second shows iCCU the same way when
        // available, or hides because its label stays null.
        Context context = getContext();

        if (null != context)
        {
            /*  iNS */

            selectedDeviceType = FirmwareComponent.iNS;
            FirmwareStatus iNavStatus = FirmwareStatus.New;
            Version iNavVersion = new Version(0, 0, 0);

            Version installedVersion = FirmwareUpdater2.getInstance().getItemVersion(selectedDeviceType);

            ReleaseNotes.ReleaseNote relNote = FirmwareUpdater2.getInstance().getItemState(context, selectedDeviceType);
            // A missing release note shows as empty text.
            CharSequence versionHistory = (null != relNote) ? relNote.toText(selectedDeviceType) : "";

            showDeviceStatus(context, selectedDeviceType, iNavStatus, "iNS", iNavVersion.toString(), installedVersion, versionHistory);

            /*  iCCU */

            CharSequence deviceTwoHistory = null;
            FirmwareStatus device2Status = iNavStatus;

            String ccuVersion = null;
            Version installedVersion2 = null;

            if (iCcuAvailable)
            {
                FirmwareComponent modelType = FirmwareComponent.iCCU;
                FirmwareUpdater2 updater = FirmwareUpdater2.getInstance();

                installedVersion2 = updater.getItemVersion(modelType);
                relNote = FirmwareUpdater2.getInstance().getItemState(context, modelType);
                deviceTwoHistory = (null != relNote) ? relNote.toText(modelType) : "";
                ccuVersion = new Version(0, 0).toString();
            }

            showCcuStatus(context, device2Status, ccuVersion, installedVersion2, deviceTwoHistory);
        }
    }

    private void showReleaseNotes(View view)
    {
        final Context context = getContext();
        final Activity activity = getActivity();

        if (null == context || null == activity)
        {
            return;
        }

        // A view tagged "2" shows iCCU notes, any other the selected component; nothing is shown
        // when no description exists.
        FirmwareComponent modelType = "2".equals(view.getTag()) ? FirmwareComponent.iCCU : selectedDeviceType;

        CharSequence relNote = FirmwareUpdater2.getInstance().getItemDescription(context, modelType);

        final String name = modelType + " " + getString(R.string.release_notes);

        if (null != relNote)
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(name)
                    .setMessage(relNote)
                    .setNegativeButton(R.string.close, null)
                    .setNeutralButton(R.string.copy, (dialog, which) -> copyToClipboard(activity, name, relNote, dialog, which))
                    .setIcon(android.R.drawable.ic_dialog_info);

            builder.show();
        }
    }

    /**
     * Updates the firmware status views from the connected device.
     */
    private void refreshFirmwareStatus()
    {
        // Two passes share local variables: the first fills the main panel from the device, the
        // second fills the second panel, which is shown only for an iN2 controller that reports a
        // device version.
        Context context = getContext();

        if (null != device && null != context)
        {
            selectedDeviceType = FirmwareComponent.iNav;

            FirmwareStatus status = FirmwareStatus.New;
            Version installedVersion = device.getEffectiveVersion();

            String deviceLabel;
            String deviceVersionText;
            Version installedVersion2 = null;

            // Default for the iNav model over a non-Wifi link: PBS files and the iNav component.
            fileKind = FirmwareBundle.FileType.FirmwarePBS;                       // By default use PBS files

            if (device.getConnectionType() == DeviceManager.ConnectionType.Wifi)
            {
                fileKind = FirmwareBundle.FileType.FirmwareCCU;
                selectedDeviceType = FirmwareComponent.iCCU;
                // Wifi links are handled as iCCU; the label ends in C for the iCCUC variant and in
                // S otherwise.
                deviceLabel = "iCCU-" + (device.getDeviceVariant() == DeviceManager.DeviceVariant.iCCUC ? "C" : "S");
            }
            else
            {
                deviceLabel = device.describeDeviceState(device.getTargetDevice());

                if (device.getDeviceModel() != DeviceManager.DeviceModel.iNav)
                {
                    selectedDeviceType = FirmwareComponent.iNS;
                    fileKind = FirmwareBundle.FileType.Bundle;
                    ButtonInfo button = device.getButtonFor(device.getTargetDevice());
                    if (null != button)
                    {
                        NrfManifest manifest = button.getFirmwareInfo();
                        // Other models use the bundle path, and a missing or incompatible button
                        // manifest forces Bad, which the later steps keep.
                        if (manifest == null || !manifest.isCompatible(device.getCurrentVersion()))
                        {
                            status = FirmwareStatus.Bad;
                        }
                    }
                }
            }

            Version available = FirmwareUpdater2.getInstance().getItemVersion(selectedDeviceType);
            CharSequence deviceHistory = null;

            // A null installed version counts as Same, which gives Good unless already Bad;
            // Comparison.Newer gives New, which the release notes may raise to Critical.
            Version.Comparison comparison = (installedVersion != null) ?
                    installedVersion.compareWith(available) : Version.Comparison.Same;

            if (status != FirmwareStatus.Bad)
            {
                status = (comparison == Version.Comparison.Newer) ? FirmwareStatus.New : FirmwareStatus.Good;
            }

            ReleaseNotes releaseNotes = FirmwareUpdater2.getInstance().getItemDevice(context, selectedDeviceType);

            if (null != releaseNotes)
            {
                if (null != installedVersion)
                {
                    if (status == FirmwareStatus.New && releaseNotes.hasCriticalUpdate(installedVersion))
                    {
                        status = FirmwareStatus.Critical;
                    }
                    deviceHistory = releaseNotes.getTextFor(installedVersion);
                }
                else
                {
                    deviceHistory = releaseNotes.getLatestText();
                }
            }
            else
            {
                deviceHistory = "";
            }

            // Unknown or zero versions show as "--", others with a v prefix.
            deviceVersionText = (installedVersion == null || installedVersion.equals(Version.ZERO)) ? "--" : "v" + installedVersion;

            showDeviceStatus(context,
                    selectedDeviceType,
                    status,
                    deviceLabel,
                    deviceVersionText,
                    available, deviceHistory);

            /*  ICCU Status  */

            status = FirmwareStatus.Good;
            deviceVersionText = null;

            // If this branch is skipped deviceHistory still holds the main panel's text, but the
            // null deviceVersionText then hides the second panel.
            if (device.getControllerType() == DeviceManager.ControllerType.iN2 && (null != device.getDeviceVersion()))
            {
                deviceVersionText = "v" + device.getDeviceVersion();

                FirmwareComponent modelType = FirmwareComponent.iCCU;
                FirmwareUpdater2 updater = FirmwareUpdater2.getInstance();

                // installedVersion2 is the cached iCCU version from FirmwareUpdater2 and is shown
                // as the available version in the second panel.
                installedVersion2 = updater.getItemVersion(modelType);

                comparison = (null != device.getDeviceVersion()) ?
                        device.getDeviceVersion().compareWith(installedVersion2) :
                        Version.Comparison.Same;
                status = (comparison == Version.Comparison.Newer) ? FirmwareStatus.New : status;

                releaseNotes = FirmwareUpdater2.getInstance().getItemDevice(context, modelType);

                if (null != releaseNotes)
                {
                    deviceHistory = null;
                    if (null != device.getDeviceVersion())
                    {
                        if (status == FirmwareStatus.New && releaseNotes.hasCriticalUpdate(device.getDeviceVersion()))
                        {
                            status = FirmwareStatus.Critical;
                        }

                        deviceHistory = releaseNotes.getTextFor(device.getDeviceVersion());
                    }
                    else
                    {
                        deviceHistory = releaseNotes.getLatestText();
                    }
                }
                else
                {
                    deviceHistory = "";
                }
            }
            showCcuStatus(context, status, deviceVersionText, installedVersion2, deviceHistory);
        }
    }

    private void showCcuStatus(Context context, FirmwareStatus status2, String deviceLabel2, Version available2, CharSequence deviceHistory2)
    {
        // A null label hides the whole second panel; a null available version keeps the label but
        // hides notice, notes and history. Alert text is red except for Good, which turns it
        // green.
        if (deviceLabel2 != null)
        {
            device2Layout.setVisibility(View.VISIBLE);
            ccuInstalledVersionText.setText(deviceLabel2);
            if (available2 == null)
            {
                ccuNoticeLayout.setVisibility(View.GONE);
                ccuScrollView.setVisibility(View.GONE);
                ccuHistoryButton.setVisibility(View.GONE);
            }
            else
            {
                ccuHistoryButton.setVisibility(View.VISIBLE);
                ccuNoticeLayout.setVisibility(View.VISIBLE);
                ccuReleaseNotesText.setText(deviceHistory2);
                ccuAlertText.setTextColor(ContextCompat.getColor(context, R.color.bright_red));
                String headline = "";
                String tail = "";
                switch (status2)
                {
                    case New:
                        headline = context.getString(R.string.new_firmware);
                        tail = context.getString(R.string.available, available2.toString());
                        ccuAlertImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.new_firmware_alert));
                        ccuScrollView.setVisibility(View.VISIBLE);
                        break;

                    case Critical:
                        headline = context.getString(R.string.critical_update);
                        tail = context.getString(R.string.available, available2.toString());
                        ccuAlertImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bad_firmware_alert));
                        ccuScrollView.setVisibility(View.VISIBLE);
                        break;

                    case Bad:
                        headline = context.getString(R.string.firmware_update);
                        tail = context.getString(R.string.needed);
                        ccuAlertImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bad_firmware_alert));
                        ccuScrollView.setVisibility(View.GONE);
                        break;

                    case Good:
                        headline = context.getString(R.string.firmware_is);
                        tail = context.getString(R.string.up_to_date);
                        ccuAlertImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.good_firmware_alert));
                        ccuScrollView.setVisibility(View.GONE);
                        ccuAlertText.setTextColor(ContextCompat.getColor(context, R.color.green));
                        break;
                }
                // Headline and detail go on two lines, such as the new-firmware text above the
                // formatted available version.
                tail = headline + "\n" + tail;
                ccuAlertText.setText(tail);
            }
        }
        else
        {
            device2Layout.setVisibility(View.GONE);
        }
    }

    private void showDeviceStatus(Context context, FirmwareComponent modelType, FirmwareStatus status, String deviceLabel, String deviceVersionText, Version available, CharSequence deviceHistory)
    {
        // A null available version hides everything but the version text; otherwise status picks
        // the alert, whether notes and the apply button show, and Bad relabels the button "Load
        // Firmware v" plus the available version.
        installedVersionText.setText(deviceVersionText);

        if (available == null)
        {
            applyButton.setVisibility(View.GONE);
            releaseNotesScroll.setVisibility(View.GONE);
            seeAllHistoryButton.setVisibility(View.GONE);
            firmwareNeededText.setVisibility(View.GONE);
            noticeLayout.setVisibility(View.GONE);
        }
        else
        {
            seeAllHistoryButton.setVisibility(View.VISIBLE);
            noticeLayout.setVisibility(View.VISIBLE);

            // Only iNav and iCCU have their own outlines; every other component, such as iNS, uses
            // the BLE outline.
            switch(modelType)
            {
                case iNav:
                    deviceTypeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.pbs_outline));
                    break;

                case iCCU:
                    deviceTypeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ccu_outline));
                    break;

                default:
                    deviceTypeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.pbs_outline_ble));
                    break;
            }
            deviceTypeText.setText(deviceLabel);
            releaseNotesText.setText(deviceHistory);
            applyButton.setText(R.string.apply_latest_firmware);

            alertText.setTextColor(ContextCompat.getColor(context, R.color.bright_red));
            String headline = "";
            String tail = "";
            switch (status)
            {
                case New:
                    headline = context.getString(R.string.new_firmware);
                    tail = context.getString(R.string.available, available.toString());
                    alertImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.new_firmware_alert));
                    releaseNotesScroll.setVisibility(View.VISIBLE);
                    firmwareNeededText.setVisibility(View.GONE);
                    applyButton.setVisibility(View.VISIBLE);
                    break;

                case Critical:
                    headline = context.getString(R.string.critical_update);
                    tail = context.getString(R.string.available, available.toString());
                    alertImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bad_firmware_alert));
                    releaseNotesScroll.setVisibility(View.VISIBLE);
                    firmwareNeededText.setVisibility(View.GONE);
                    applyButton.setVisibility(View.VISIBLE);
                    break;

                case Bad:
                    headline = context.getString(R.string.firmware_update);
                    tail = context.getString(R.string.needed);
                    alertImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bad_firmware_alert));
                    String buttonText = "Load Firmware v" + available;

                    applyButton.setText(buttonText);
                    releaseNotesScroll.setVisibility(View.GONE);
                    firmwareNeededText.setVisibility(View.VISIBLE);
                    applyButton.setVisibility(View.VISIBLE);
                    break;

                case Good:
                    headline = context.getString(R.string.firmware_is);
                    tail = context.getString(R.string.up_to_date);
                    alertImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.good_firmware_alert));
                    releaseNotesScroll.setVisibility(View.GONE);
                    firmwareNeededText.setVisibility(View.GONE);
                    alertText.setTextColor(ContextCompat.getColor(context, R.color.green));
                    applyButton.setVisibility(View.GONE);
                    break;
            }
            tail = headline + "\n" + tail;
            alertText.setText(tail);
        }
    }

    private static void copyToClipboard(Activity activity, String label, CharSequence relNote, DialogInterface dialog, int which)
    {
        ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the release notes as plain text, labelled with the dialog title.
        ClipData clip = ClipData.newPlainText(label, relNote);
        if (null != clipboard)
        {
            clipboard.setPrimaryClip(clip);
        }
        Toast.makeText(activity, R.string.info_copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    private void setIdle(boolean idle)
    {
        // Keeps the idle flag and the button state in step: idle disables apply and manual select.
        this.idle = idle;
        this.setApplyEnabled(!idle);
    }
    //</editor-fold>

}
