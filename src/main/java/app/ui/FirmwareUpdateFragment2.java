/*
 * Drives a firmware update of a connected device's Bluetooth module from a bundle file, and shows
 * that module's firmware status. onResume binds the service and device manager, then fills the
 * status views through refreshStatus or showBundledVersion. Choosing firmware runs prepareUpdate
 * on a worker thread. It compares device and bundle manifest CRCs, builds the ordered uploadFiles
 * list and posts a start dialog to the UI thread. After confirmation, files are sent one at a time
 * through FileTransfer, and report and onUploadFinished advance uploadIndex; manifest checks
 * follow the manifest file and the end of the list, the last one resetting the device.
 */
package app.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.ble.DeviceManager;
import app.ble.FileStreamMessage;
import app.ble.FileTransfer;
import app.ble.GattClient;
import app.ble.TransmissionBundle;

import app.dialog.FileSelectDialog;

import app.firmware.BundleLoader;
import app.firmware.ButtonInfo;
import app.firmware.DeviceCallback;
import app.firmware.FirmwareBundle;
import app.firmware.FirmwareFile;
import app.firmware.FirmwareUpdater2;
import app.firmware.FirmwareComponent;
import app.firmware.ReleaseNotes;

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
 * Serves as the FileTransfer listener, so each transfer's outcome comes back through report.
 */
public class FirmwareUpdateFragment2 extends BaseFragment implements FileTransfer.TransferListener {
    private static final String TAG = FirmwareUpdateFragment2.class.getSimpleName();
    /**
     * Device manager taken from the bound service in onResume; while it is null the fragment stays
     * busy.
     */
    private DeviceManager                                device;

    private TextView                                     deviceTypeText;
    private ImageView                                    deviceTypeImage;
    private TextView                                     installedVersionText;
    private RelativeLayout                               noticeLayout;
    private ImageView                                    alertImage;
    private TextView                                     alertText;
    private Button                                       applyButton;
    private TextView                                     neededWarningText;
    private NestedScrollView                             scrollView;
    private TextView                                     releaseNotesText;
    private Button                                       historyButton;
    private Button                                       manualSelectButton;

    /**
     * Host activity cast in onAttach; it receives session start and end, enabled-state changes and
     * progress messages around each long step.
     */
    private DeviceCallback                          busyListener;
    /**
     * Files to send in order: sd_bl.dat, sd_bl.bin, app.dat, app.bin, then the manifest, with
     * either pair left out when the device already matches it. prepareUpdate rebuilds it and a
     * cancelled dialog empties it.
     */
    private final ArrayList<FirmwareFile>                uploadFiles                  = new ArrayList<>();
    /**
     * Type whose extension filters the file browser; onResume sets it to Bundle.
     */
    private FirmwareBundle.FileType                            fileSource;
    /**
     * Starts true and stays true until onResume finds both the service binder and a device
     * manager; while true the apply and manual-select buttons are disabled.
     */
    private boolean                                      busy                         = true;
    /**
     * Index into uploadFiles of the file in flight; prepareUpdate resets it to 0, and it advances
     * after each sent file or passed manifest check.
     */
    private int                                          uploadIndex                  = 0;
    /**
     * Bundle for the next update, taken from the arguments, the stored firmware or the file
     * browser.
     */
    private FirmwareBundle                                     fileData;
    /**
     * True from the confirmed start of an upload until it ends or fails.
     */
    private boolean                                      uploading                    = false;
    /**
     * Service from the argument binder; gives the device manager and is disconnected after a
     * successful update.
     */
    private BluetoothLeService bleService;

    /**
     * Ends the session first so the host leaves its busy state before the error alert appears.
     */
    private void showError( String message) {
        busyListener.onSessionEnd();
        ByteUtils.showAlertDialog(getActivity(), "Error", message, 1);
    }

    /**
     * Positive button of the start dialog: marks the upload as running, starts a session with
     * controls disabled, raises the connection priority for a GattClient and sends the first file.
     * uploadIndex is already 0 from prepareUpdate.
     */
    private void onConfirmUpdate(DialogInterface dialog, int id) {
        uploading = true;
        busyListener.onSessionStart();
        busyListener.onEnabledChanged(false);

        if(null != device && device instanceof GattClient) {
            ((GattClient)device).setConnectionPriority(true);
        }

        uploadNextFile();
    }

    /**
     * Negative button: only drops the prepared list, since showDialog already ended the
     * preparation session before the dialog appeared.
     */
    private void onCancelUpdate(DialogInterface dialog, int id) {
        uploadFiles.clear();
    }

    /**
     * Ends the preparation session so the user can answer the dialog; prepareUpdate posts this to
     * the UI thread because the dialog must be shown there.
     */
    private void showDialog( final AlertDialog.Builder builder) {
        busyListener.onSessionEnd();
        builder.show();
    }

    /**
     * Copies the notes under the given label and confirms with a short toast; when no clipboard
     * service is returned the copy is skipped but the toast still shows.
     */
    private static void copyToClipboard(final Activity context, final String label, final CharSequence text,  DialogInterface dialog,  int id) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        if (clipboard != null) clipboard.setPrimaryClip(clip);
        Toast.makeText(context, R.string.info_copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    /**
     * Turns the device's parsed manifest into the next step. A null manifest or any NotValid entry
     * ends the upload with an error alert, the names joined by commas, so an invalid sd_bl.bin and
     * app.dat give "sd_bl.bin, app.dat". With all four entries valid, a check without reboot moves
     * on to the next file, and a check with reboot resets the device and disconnects.
     */
    private void onManifestChecked( NrfManifest manifest,  Activity activity, boolean rebootAfterValidation){
        String errorMessage;
        if (null != manifest) {
            StringBuilder errorList = new StringBuilder();
            if (manifest.getSdBlEntry().getDataStatus() == FirmwareEntry.ValidityState.NotValid) {
                errorList.append("sd_bl.dat");
            }
            if (manifest.getSdBlEntry().getBinStatus() == FirmwareEntry.ValidityState.NotValid) {
                if (errorList.length() > 0) {
                    errorList.append(", ");
                }
                errorList.append("sd_bl.bin");
            }

            if (manifest.getAppEntry().getDataStatus() == FirmwareEntry.ValidityState.NotValid) {
                if (errorList.length() > 0) {
                    errorList.append(", ");
                }
                errorList.append("app.dat");
            }

            if (manifest.getAppEntry().getBinStatus() == FirmwareEntry.ValidityState.NotValid) {
                if (errorList.length() > 0) {
                    errorList.append(", ");
                }
                errorList.append("app.bin");
            }

            // Any failed CRC stops the update and re-enables the controls before the alert at the
            // end.
            if (errorList.length() > 0) {
                uploading = false;
                busyListener.onSessionEnd();
                busyListener.onEnabledChanged(true);
                errorMessage = "CRC check failed on the following files:\n\n" + errorList + "\n\nPlease redo the firmware update.";
            } else {
                // Final check after the whole list was sent: the device is told to reset, and the
                // service link is dropped because the device reboots.
                if (rebootAfterValidation) {
                    uploading = false;
                    busyListener.onSessionEnd();
                    busyListener.onEnabledChanged(true);

                    device.enqueueBundle(new TransmissionBundle().addTransmission(device.requestResetDevice(CallCode.PEDESTRIAN_62)));

                    Toast.makeText(getContext(), "Firmware upload succeeded. Rebooting device...", Toast.LENGTH_LONG).show();
                    Log.d(TAG, "disconnect();");
                    if (null != bleService) {
                        bleService.disconnect();
                    }
                    return;
                } else {
                    Log.d(TAG, "Completed verification of manifest data.");
                    // Check after the manifest upload passed. Moving past the manifest makes
                    // uploadIndex equal the list size, so uploadNextFile starts the final check
                    // with reboot; with five files the manifest is index 4 and the index becomes
                    // 5.
                    ++uploadIndex;
                    uploadNextFile();
                    return;
                }
            }
        } else {
            // No manifest could be parsed from the response, so the sent files cannot be
            // confirmed.
            uploading = false;
            busyListener.onSessionEnd();
            busyListener.onEnabledChanged(true);
            errorMessage = "Failed to validate the manifest file.\n\nPlease redo the firmware update.";
        }

        // Reached only on failure, because both success paths return above.
        ByteUtils.showAlertDialog(activity, "Error", errorMessage, 1);
    }

    /**
     * Response listener of the manifest request. It lowers the connection priority now that bulk
     * sending has paused, parses the raw responses and hands the result to onManifestChecked on
     * the UI thread. Without an activity the response is not handled.
     */
    private void validateManifest(final boolean rebootAfterValidation, final ArrayList responses){
        if (null != device && device instanceof GattClient) {
            ((GattClient)device).setConnectionPriority(false);
        }
        final Activity activity = getActivity();
        if( null != activity) {
            final NrfManifest manifest = this.device.parseManifest(responses);
            activity.runOnUiThread(()->FirmwareUpdateFragment2.this.onManifestChecked(manifest, activity, rebootAfterValidation));
        }
    }

    /**
     * Shows the file picker filtered by the fileSource extension and the device model. The picked
     * file comes back as a fragment result under the key read by onFileSelected, and passing this
     * fragment as lifecycle owner removes the listener when the fragment is destroyed.
     */
    private void openFileBrowser( final View view) {
        final FragmentManager manager = getParentFragmentManager();
        final DialogFragment dialog = FileSelectDialog.newInstance(R.string.file_browser, fileSource.getExtension(), device.getDeviceModel());

        manager.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.fileSelect", this, this::onFileSelected);
        dialog.show(manager, null);
    }

    /**
     * Stores only the service binder; onResume reads it back under the same key to reach the
     * device manager.
     */
    public static FirmwareUpdateFragment2 newInstance( final BluetoothLeService.LocalBinder a_service) {
        FirmwareUpdateFragment2 fragment = new FirmwareUpdateFragment2();

        Bundle args = new Bundle();
        args.putBinder("BUNDLED_SERVICE", a_service);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Also stores a bundle in the arguments, so onResume starts preparing that update once the
     * device is ready.
     */
    public static FirmwareUpdateFragment2 newInstanceWithFile( final BluetoothLeService.LocalBinder a_service, final FirmwareBundle s_fileData) {
        FirmwareUpdateFragment2 fragment = new FirmwareUpdateFragment2();

        Bundle args = new Bundle();
        args.putBinder("BUNDLED_SERVICE", a_service);
        args.putSerializable("ARG_FILE_DATA", s_fileData);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs on the worker thread from startPreparation. It checks the bundle and device state,
     * loads the bundle and decides by CRC which parts the device needs. It then builds uploadFiles
     * and posts an error, an "unnecessary" notice or the start dialog to the UI thread, and each
     * posted outcome ends the session that startPreparation began.
     */
    private void prepareUpdate() {
        uploadIndex = 0;
        // Reads the field once, so a pause that clears it on the UI thread does not change this
        // run.
        final FirmwareBundle fileData = this.fileData;

        final Context context = getContext();
        final Activity activity = getActivity();
        final ButtonInfo buttonInfo = device.getSelectedButton();

        // Only Bundle files are handled here; any missing piece, including no selected button,
        // ends the session without a message.
        if( null == fileData || fileData.getType() != FirmwareBundle.FileType.Bundle || null == context || null == activity || null == buttonInfo) {
            if (null != activity) {
                activity.runOnUiThread(busyListener::onSessionEnd);
            }
            return;
        }

        final BundleLoader bundleLoader = BundleLoader.load(context, fileData.getCacheFile(context));

        final NrfManifest bundleManifest;
        boolean sdblNeeded = false;
        boolean appNeeded = false;
        String firmwareConfirmMessage = "";

        Runnable runnable;
        // A loader error means the bundle cannot be used, so the alert names it by base name plus
        // extension and adds the loader's reason.
        if (bundleLoader.getErrorMessage() != null) {
            final String errorMessage = fileData.getBaseName() + "." + fileData.getExtension() + " is corrupt and cannot be used for a firmware update.\n(" + bundleLoader.getErrorMessage() + ")";
            runnable = () -> showCorruptError( errorMessage);
            activity.runOnUiThread(runnable);
            return;
        }

        bundleManifest = bundleLoader.getManifest();
        final NrfManifest deviceManifest = buttonInfo.getFirmwareInfo();
        // A part is resent when its bin or dat CRC differs from the bundle's, or when the device
        // marks either file NotValid. For example, matching app CRCs with a NotValid app.dat still
        // send both app.dat and app.bin.
        if (null != deviceManifest) {
            if ( deviceManifest.getSdBlEntry().getBinCrc() != bundleManifest.getSdBlEntry().getBinCrc() || deviceManifest.getSdBlEntry().getDataCrc() != bundleManifest.getSdBlEntry().getDataCrc() ||
                    deviceManifest.getSdBlEntry().getBinStatus() == FirmwareEntry.ValidityState.NotValid || deviceManifest.getSdBlEntry().getDataStatus() == FirmwareEntry.ValidityState.NotValid) {
                sdblNeeded = true;
                Log.d(TAG, " Nrf SD_BL needs to be sent.");
            }

            if ( deviceManifest.getAppEntry().getBinCrc() != bundleManifest.getAppEntry().getBinCrc() || deviceManifest.getAppEntry().getDataCrc() != bundleManifest.getAppEntry().getDataCrc() ||
                    deviceManifest.getAppEntry().getBinStatus() == FirmwareEntry.ValidityState.NotValid || deviceManifest.getAppEntry().getDataStatus() == FirmwareEntry.ValidityState.NotValid) {
                appNeeded = true;
                Log.d(TAG, " Nrf App needs to be sent.");
            }

            firmwareConfirmMessage = "This will update the firmware to v" + bundleManifest.getVersion() + ". Do you want to continue?";
        } else {
            sdblNeeded = true;
            appNeeded = true;
            Log.d(TAG, "Device manifest file is invalid (or missing).  All files need to be sent.");
            firmwareConfirmMessage = "This will restore the Bluetooth module to v" + bundleManifest.getVersion() + ". Do you want to continue?";
        }
        // Cleared here so files from an earlier run are not sent again.
        uploadFiles.clear();

        // Both parts already match, so only a notice is shown and nothing is uploaded.
        if( ! sdblNeeded && !appNeeded) {
            runnable = FirmwareUpdateFragment2.this::showUpdateUnnecessary;
            activity.runOnUiThread(runnable);
            return;
        }

        // Each part is sent as its dat file and then its bin file, and each file's device name
        // comes from qualifying the manifest entry with the file type's extension.
        if( sdblNeeded) {
            Log.d(TAG, "Adding sd_bl.dat");
            final FirmwareFile segment = new FirmwareFile(bundleLoader.getSdBlFiles().getDatFile(), FileStreamMessage.FileType.NrfSdBlDat, FirmwareFile.FirmwareType.dataFile, bundleManifest.getSdBlEntry().qualify(FirmwareFile.FirmwareType.dataFile.getExtension()));
            uploadFiles.add(segment);
            Log.d(TAG, segment.toString());
            Log.d(TAG, "Adding sd_bl.bin");
            final FirmwareFile file = new FirmwareFile(bundleLoader.getSdBlFiles().getBinFile(), FileStreamMessage.FileType.NrfSdBlBin, FirmwareFile.FirmwareType.binaryFile, bundleManifest.getSdBlEntry().qualify(FirmwareFile.FirmwareType.binaryFile.getExtension()));
            uploadFiles.add(file);
            Log.d(TAG, file.toString());
        }

        if(appNeeded) {
            Log.d(TAG, "Adding app.dat");
            final FirmwareFile segment = new FirmwareFile(bundleLoader.getAppFiles().getDatFile(), FileStreamMessage.FileType.NrfAppDat, FirmwareFile.FirmwareType.dataFile, bundleManifest.getAppEntry().qualify(FirmwareFile.FirmwareType.dataFile.getExtension()));
            uploadFiles.add(segment);
            Log.d(TAG, segment.toString());
            Log.d(TAG, "Adding app.bin");
            final FirmwareFile file = new FirmwareFile(bundleLoader.getAppFiles().getBinFile(), FileStreamMessage.FileType.NrfAppBin, FirmwareFile.FirmwareType.binaryFile, bundleManifest.getAppEntry().qualify(FirmwareFile.FirmwareType.binaryFile.getExtension()));
            uploadFiles.add(file);
            Log.d(TAG, file.toString());
        }

        Log.d(TAG, "Adding manifest");
        // The manifest goes last whatever else is sent, and finishing it triggers the first
        // manifest check in onUploadFinished. Its device name is the bundle's device type name
        // plus the manifest extension.
        final FirmwareFile fileObj = new FirmwareFile(bundleLoader.getManifestFile(),  FileStreamMessage.FileType.NrfManifest, FirmwareFile.FirmwareType.manifestFile, bundleManifest.getDeviceType().name() + "." + FirmwareFile.FirmwareType.manifestFile.getExtension());
        uploadFiles.add(fileObj);
        Log.d(TAG, fileObj.toString());

        // A file whose data could not be read stops the run before the dialog; the alert names its
        // destination and its error.
        for(final FirmwareFile file : uploadFiles) {
            if (null == file.getData()) {
                final String errorMessage = "Unable to open file " + file.getDestination() + ".\nYou may need to delete and re-import the bundle.\n\n(" + file.getError() + ")";
                runnable = () -> showError( errorMessage);
                activity.runOnUiThread(runnable);
                return;
            }
            Log.d(TAG, file.toString());
        }

        if (bundleLoader.getErrorMessage() == null) {
            final AlertDialog.Builder result = new AlertDialog.Builder(activity);

            result.setTitle("Start Firmware Update");

            result.setMessage(firmwareConfirmMessage);

            result.setPositiveButton(android.R.string.ok, this::onConfirmUpdate);
            result.setNegativeButton(android.R.string.cancel, this::onCancelUpdate);

            runnable = () -> showDialog( result);
            activity.runOnUiThread(runnable);
        } // else abort the update
    }

    /**
     * Shows the full release notes of the iNX component with Close and Copy buttons; nothing
     * appears when there are no notes or the fragment is detached.
     */
    private void showReleaseNotes( View view) {
        final Context context = getContext();
        final Activity activity = getActivity();
        if(null == context || null == activity) {
            return;
        }

        final FirmwareComponent modelType = FirmwareComponent.iNX;
        final CharSequence releaseNotes = FirmwareUpdater2.getInstance().getItemDescription(context, modelType);
        final String title = modelType + " " + getString(R.string.release_notes);
        if (null != releaseNotes) {
            final AlertDialog.Builder result = new AlertDialog.Builder(activity);
            result.setTitle(title)
                    .setMessage(releaseNotes)
                    .setNegativeButton(R.string.close, null)
                    .setNeutralButton(R.string.copy, (d, i)->copyToClipboard(activity, title, releaseNotes, d, i))
                    .setIcon(android.R.drawable.ic_dialog_info);
            result.show();
        }
    }

    private void setButtonsEnabled( final boolean a_on) {
        // Only these two buttons follow the busy state; the history button stays usable.
        applyButton.setEnabled(a_on);
        manualSelectButton.setEnabled(a_on);
    }

    private void setBusy( final boolean isBusy) {
        busy = isBusy;
        setButtonsEnabled( ! isBusy);
    }

    /**
     * Status shown while no device is available: always New against the stored firmware version,
     * with a zero version as the installed text and the component name as host name.
     */
    private void showBundledVersion() {
        final Context context = getContext();
        if(null != context){
            final FirmwareComponent pbDevice = FirmwareComponent.iNX;
            final Version bundledVersion = FirmwareUpdater2.getInstance().getItemVersion(pbDevice);
            final ReleaseNotes.ReleaseNote releaseNote = FirmwareUpdater2.getInstance().getItemState(context, pbDevice);
            final CharSequence releaseNotes = (null == releaseNote)? "" : releaseNote.toText(pbDevice);
            FirmwareUpdateFragment.FirmwareStatus status = FirmwareUpdateFragment.FirmwareStatus.New;
            final String hostName = pbDevice.name();

            showStatus(context, status, hostName, new Version(0,0,0).toString(), bundledVersion, releaseNotes);
        }
    }

    /**
     * Derives the status from the connected device; it returns without change when the device or
     * context is missing. The status is Bad when the target button's manifest is missing or
     * incompatible with the current version. Otherwise it is New when compareWith reports Newer
     * and Good for any other result, a null device version counting as Same.
     */
    private void refreshStatus() {
        final Context context = getContext();

        if (null == device || null == context) {
            return;
        }
        FirmwareUpdateFragment.FirmwareStatus status = FirmwareUpdateFragment.FirmwareStatus.New;
        final String hostName = device.describeDeviceState(device.getTargetDevice());
        final Version deviceVersion;
        final Version desiredVersion;
        final CharSequence releaseNotes;

        deviceVersion = device.getEffectiveVersion();

        final ButtonInfo info = device.getButtonFor(device.getTargetDevice());
        if(null != info) {
            final NrfManifest firmwareInfo = info.getFirmwareInfo();
            if (null == firmwareInfo || ! firmwareInfo.isCompatible(device.getCurrentVersion())) {
                status = FirmwareUpdateFragment.FirmwareStatus.Bad;
            }
        }

        desiredVersion = FirmwareUpdater2.getInstance().getItemVersion(FirmwareComponent.iNX);

        Version.Comparison comparison = null == deviceVersion? Version.Comparison.Same : deviceVersion.compareWith(desiredVersion);
        if(FirmwareUpdateFragment.FirmwareStatus.Bad != status) {
            status = comparison == Version.Comparison.Newer?FirmwareUpdateFragment.FirmwareStatus.New: FirmwareUpdateFragment.FirmwareStatus.Good;
        }

        ReleaseNotes notes = FirmwareUpdater2.getInstance().getItemDevice(context, FirmwareComponent.iNX);
        if (null != notes) {
            if (null != deviceVersion) {
                // a pending update that contains a critical fix is flagged as critical
                if ((FirmwareUpdateFragment.FirmwareStatus.New == status) && notes.hasCriticalUpdate(deviceVersion)) {
                    status = FirmwareUpdateFragment.FirmwareStatus.Critical;
                }
                // Notes for the installed version; without a version only the latest notes are
                // shown.
                releaseNotes = notes.getTextFor(deviceVersion);
            } else {
                releaseNotes = notes.getLatestText();
            }
        } else {
            releaseNotes = "";
        }

        // A null or zero version shows as "--"; any other shows as "v" followed by the version's
        // string form.
        final String version = (null == deviceVersion || deviceVersion.equals(Version.ZERO))? "--": ("v" + deviceVersion);
        showStatus(context, status, hostName, version, desiredVersion, releaseNotes);
    }

    /**
     * Fills the status area. With no latest version only the installed-version text changes and
     * the rest is hidden. Otherwise the alert text defaults to red, and each status picks the
     * icon, title, detail, whether notes or the warning show and whether the apply button shows;
     * only Good turns the text green and hides the button.
     */
    private void showStatus( final Context context,
                             final FirmwareUpdateFragment.FirmwareStatus statusType,
                             final String hostName, final String installedVersion, final Version latestVersion,
                             final CharSequence latestReleaseNotes) {
        String statusTitle = "";
        final String statusDetail;
        installedVersionText.setText(installedVersion);

        if(null == latestVersion){
            applyButton.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
            historyButton.setVisibility(View.GONE);
            neededWarningText.setVisibility(View.GONE);
            noticeLayout.setVisibility(View.GONE);
        } else {
            historyButton.setVisibility(View.VISIBLE);
            noticeLayout.setVisibility(View.VISIBLE);
            deviceTypeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.pbs_outline_ble));
            deviceTypeText.setText(hostName);
            releaseNotesText.setText(latestReleaseNotes);
            applyButton.setText(R.string.apply_latest_firmware);
            alertText.setTextColor(ContextCompat.getColor(context, R.color.bright_red));

            switch(statusType) {
                // Any other status gets an empty title and detail and leaves visibility as earlier
                // calls set it.
                default: statusDetail = ""; break;
                case New:
                    statusTitle = context.getString(R.string.new_firmware);
                    statusDetail = context.getString(R.string.available, latestVersion.toString());
                    alertImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.new_firmware_alert));
                    scrollView.setVisibility(View.VISIBLE);
                    neededWarningText.setVisibility(View.GONE);
                    applyButton.setVisibility(View.VISIBLE);
                    break;

                case Critical:
                    statusTitle = context.getString(R.string.critical_update);
                    statusDetail = context.getString(R.string.available, latestVersion.toString());
                    alertImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bad_firmware_alert));
                    scrollView.setVisibility(View.VISIBLE);
                    neededWarningText.setVisibility(View.GONE);
                    applyButton.setVisibility(View.VISIBLE);
                    break;

                case Bad:
                    statusTitle = context.getString(R.string.firmware_update);
                    statusDetail = context.getString(R.string.needed);
                    alertImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bad_firmware_alert));
                    // Bad swaps the generic apply label for the target version and shows the
                    // warning in place of the notes.
                    applyButton.setText("Load Firmware v" + latestVersion);
                    scrollView.setVisibility(View.GONE);
                    neededWarningText.setVisibility(View.VISIBLE);
                    applyButton.setVisibility(View.VISIBLE);
                    break;

                case Good:
                    statusTitle = context.getString(R.string.firmware_is);
                    statusDetail = context.getString(R.string.up_to_date);
                    alertImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.good_firmware_alert));
                    scrollView.setVisibility(View.GONE);
                    neededWarningText.setVisibility(View.GONE);
                    alertText.setTextColor(ContextCompat.getColor(context, R.color.green));
                    applyButton.setVisibility(View.GONE);
                    break;
            }
            alertText.setText(statusTitle + "\n" + statusDetail);
        }
    }

    /**
     * Asks the device for its manifest. The response goes to validateManifest with the reboot
     * flag, which decides whether a passed check continues the list or ends with a reset.
     */
    private void requestManifest( final boolean rebootAfterValidation){
        busyListener.onMessage("Validating files...");
        Log.d(TAG, "Done sending Nrf Files.");

        device.enqueueBundle(new TransmissionBundle().addTransmission(device.requestManifest(CallCode.PEDESTRIAN_62))
        .setListener((r)-> FirmwareUpdateFragment2.this.validateManifest( rebootAfterValidation, r)));
    }

    private void onApplyClicked( final View view) {
        final Context context = getContext();
        final FragmentActivity activity = getActivity();
        if(null != context && null != activity) {
            // Prefers the firmware stored in the app for iNX, which needs both a file and a
            // version to build the bundle.
            final File file = FirmwareUpdater2.getInstance().getItemFile(context, FirmwareComponent.iNX);

            final Version storedVersion = FirmwareUpdater2.getInstance().getItemVersion(FirmwareComponent.iNX);
            if (null != file && null != storedVersion) {
                fileData = new FirmwareBundle(file, storedVersion);
                startPreparation();
                return;
            }
        }
        // no bundled firmware available, let the user pick a file
        openFileBrowser(view);
    }

    /**
     * Sends the file at uploadIndex through a new FileTransfer that reports back to this fragment;
     * for index 1 of five files the label reads "Sending <destination> file 2 of 5". Past the end
     * of the list it closes the session and starts the final manifest check with reboot.
     */
    private void uploadNextFile() {
        if(uploadIndex < uploadFiles.size()) {
            // Priority is raised for every file because validateManifest lowers it after the
            // manifest is sent.
            if (null != device && device instanceof GattClient) {
                ((GattClient) device).setConnectionPriority(true);
            }
            final FirmwareFile file = uploadFiles.get(uploadIndex);
            Log.d(TAG, "Starting upload of file " + file.getDestination());
            final FileTransfer transfer = new FileTransfer(getContext(), file, device, busyListener, this);
            transfer.setFileName( "Sending " + file.getDestination() + " file " + (uploadIndex+1) + " of " + uploadFiles.size());
            transfer.startTransfer();
        } else {
            busyListener.onSessionEnd();
            busyListener.onEnabledChanged(true);
            requestManifest(true);
        }
    }

    /**
     * Starts the session on the calling thread, then runs prepareUpdate on a new single-thread
     * executor; shutdown lets that thread end once its one task finishes.
     */
    private void startPreparation() {
        busyListener.onSessionStart();
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(this::prepareUpdate);
        executor.shutdown();
    }

    @Override
    public void onAttach( final Context a_context) {
        // The host activity becomes the DeviceCallback for all session reporting; a host that does
        // not implement it fails here with a ClassCastException naming the context.
        super.onAttach(a_context );
        try {
            busyListener = (DeviceCallback) getActivity();
        } catch ( final ClassCastException e) {
            throw new ClassCastException(a_context + " must implement BusySpinnerActivationListener.");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // Inflates the layout and binds views and click handlers; onResume fills in the content
        // later, because that needs the device.
        final View view = inflater.inflate( R.layout.fragment_mx_firmware_update, container, false);

        deviceTypeText = view.findViewById(R.id.text_deviceType);
        deviceTypeImage = view.findViewById(R.id.image_deviceType);
        installedVersionText = view.findViewById(R.id.text_installedVersion);
        noticeLayout = view.findViewById(R.id.layout_notice);
        alertImage = view.findViewById(R.id.image_alert);
        alertText = view.findViewById(R.id.text_alert);
        applyButton = view.findViewById(R.id.button_applyFirmware);
        applyButton.setOnClickListener( this::onApplyClicked);
        neededWarningText = view.findViewById(R.id.text_firmwareNeededWarning);
        scrollView = view.findViewById(R.id.nested_scroll_view_a);
        releaseNotesText = view.findViewById(R.id.text_releaseNotes);
        historyButton = view.findViewById(R.id.button_seeAllFirmwareHistory);
        historyButton.setOnClickListener( this::showReleaseNotes);
        manualSelectButton = view.findViewById(R.id.button_manuallySelectFirmwareFile);
        manualSelectButton.setOnClickListener( this::openFileBrowser);

        return view;
    }

    /**
     * Handles a finished transfer on the UI thread. A non-null message is a failure: the upload
     * stops, controls return, priority is lowered and an error is shown. A null message is
     * success: after the manifest file the device manifest is checked without reboot, and after
     * any other file the next one starts.
     */
    private void onUploadFinished(final String message) {
        if(null != message) {
            uploading = false;
            busyListener.onSessionEnd();
            busyListener.onEnabledChanged(true);

            if (null != device && device instanceof GattClient) {
                ((GattClient) device).setConnectionPriority(false);
            }

            ByteUtils.showAlertDialog(getActivity(), "Error", "Error while uploading file: " + message, 1);
        } else {
            Log.d(TAG, "Finished sending file of type " + uploadFiles.get(uploadIndex).getFirmwareType().name());
            if(uploadFiles.get(uploadIndex).getFirmwareType() == FirmwareFile.FirmwareType.manifestFile) {
                requestManifest(false);
            } else {
                ++uploadIndex;
                uploadNextFile();
            }
        }
    }

    private void showCorruptError( final String errorMessage) {
        // Used for a bundle the loader rejected; ends the preparation session before the alert.
        busyListener.onSessionEnd();
        ByteUtils.showAlertDialog(getActivity(), "Error",
                errorMessage,
                Toast.LENGTH_LONG);
    }

    private void showUpdateUnnecessary() {
        // Shown when both parts already match; ends the preparation session first.
        busyListener.onSessionEnd();
        ByteUtils.showAlertDialog(getActivity(),"Update Unnecessary",
                "The selected version matches the version on the device and does not need to be performed.",
                Toast.LENGTH_SHORT);
    }

    /**
     * The selected file is forgotten on pause. onResume reads ARG_FILE_DATA from the arguments
     * again, so a fragment made by newInstanceWithFile starts preparation on every resume while no
     * upload is running.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause();");
        fileData = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume();");
        // Stays busy, with the buttons disabled, unless a service and a device manager are found
        // below.
        setBusy(true);
        Bundle args = getArguments();
        if(null != args ) {
            BluetoothLeService.LocalBinder a_service = (BluetoothLeService.LocalBinder) args.getBinder("BUNDLED_SERVICE");

            if(null != a_service) {
                bleService = a_service.getService();
                Serializable rawData = getArguments().getSerializable("ARG_FILE_DATA");
                if (null != rawData) {
                    fileData = (FirmwareBundle) rawData;
                }

                device = bleService.getDeviceManager();
                if (null != device) {
                    setBusy(false);
                }
            }
        }

        // The file browser is limited to bundle files.
        fileSource = FirmwareBundle.FileType.Bundle;

        // With a device, show its status and start any pending bundle unless an upload is already
        // running; without one, show the stored version instead.
        if (!busy) {
            refreshStatus();
            if(null != fileData && !uploading) {
                startPreparation();
            }
        } else {
            showBundledVersion();
        }
    }

    @Override
    public String getSubtitle() {
        return "Firmware";
    }

    /**
     * Result of the file picker: a returned file becomes a bundle without a version and
     * preparation starts; an empty result is ignored.
     */
    private void onFileSelected( final String requestKey, final Bundle result) {
        final File fileName = (File) result.getSerializable("com.weldelio.eng.fieldserviceforinavigator.fileSelect.file");
        if(null != fileName ) {
            fileData = new FirmwareBundle(fileName);
            startPreparation();
        }
    }

    @Override
    public void report(@Nullable final String message) {
        // FileTransfer callback. It makes no assumption about the calling thread and posts the
        // outcome to onUploadFinished on the UI thread; when the fragment is detached the outcome
        // is dropped.
        final Activity activity = getActivity();

        if (null != activity) {
            activity.runOnUiThread(()->FirmwareUpdateFragment2.this.onUploadFinished(message));
        }
    }
}
