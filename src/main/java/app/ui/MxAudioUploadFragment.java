/*
 * Replaces the two alternate walk sounds on a connected device with an audio file, or restores the
 * bundled default sound set. onResume reads the device manager from a service binder in the
 * arguments, and the two tap targets stay disabled until it is found. A tap either confirms upload
 * of a file handed in through newInstanceWithFile, or opens a file picker whose result arrives in
 * onFragmentResult. Each FileTransfer calls report, which moves to the UI thread;
 * handleUploadResult then either ends the session on error or advances uploadIndex through
 * pendingUploads. The hosting activity, as a DeviceCallback, is told when each busy session starts
 * and ends.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.model.ByteUtils;

import app.ble.DeviceManager;
import app.ble.FileStreamMessage;
import app.ble.FileTransfer;
import app.ble.GattClient;
import app.ble.SignModeTable;

import app.dialog.FileSelectDialog;
import app.dialog.SingleTextInputDialog;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import app.firmware.DeviceCallback;
import app.firmware.FirmwareBundle;
import app.firmware.FirmwareFile;

public class MxAudioUploadFragment extends BaseFragment implements FileTransfer.TransferListener {
    private final static String TAG = MxAudioUploadFragment.class.getSimpleName();

    /**
     * The hosting activity; it receives session start and end plus enable and toggle calls around
     * every transfer.
     */
    private DeviceCallback busySpinnerListener;

    private DeviceManager device;
    /**
     * Queue filled only by a reset; uploadIndex is the position of the transfer in flight.
     */
    private ArrayList<FirmwareFile> pendingUploads;
    private Menu menu;

    /**
     * fileDataPending stays true while a file from the arguments still awaits a target. busy
     * blocks a reset until a device manager is found. editMode switches taps to filename entry.
     */
    private boolean fileDataPending, busy, editMode;
    private FirmwareBundle fileData;
    private Snackbar snackbar;

    /**
     * selectedMode is 1 or 2 for the tapped target, and 0 after the view is created.
     */
    private int selectedMode, uploadIndex;
    private RelativeLayout customWalk1Layout, customWalk2Layout;
    private TextView customWalk1Text, customWalk2Text;

    public static MxAudioUploadFragment newInstance(BluetoothLeService.LocalBinder bound) {
        MxAudioUploadFragment fragment = new MxAudioUploadFragment();

        Bundle args = new Bundle();

        // The same key is read back in onResume to reach the service's device manager.
        args.putBinder("BUNDLED_SERVICE", bound);
        fragment.setArguments(args);

        return fragment;
    }

    public static MxAudioUploadFragment newInstanceWithFile(BluetoothLeService.LocalBinder bound,
                                                            FirmwareBundle fileData) {
        MxAudioUploadFragment fragment = new MxAudioUploadFragment();

        Bundle extras = new Bundle();
        extras.putBinder("BUNDLED_SERVICE", bound);
        // The same key is read in onAttach, which marks the file as pending.
        extras.putSerializable("ARG_FILE_DATA", fileData);
        fragment.setArguments(extras);

        return fragment;
    }

    public MxAudioUploadFragment(){
        // busy starts true, so a reset is refused until onResume has found the device manager.
        busy = true;
        editMode = false;
        uploadIndex = 0;
        pendingUploads = new ArrayList<>();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            busySpinnerListener = (DeviceCallback) getActivity();
        } catch (ClassCastException cce) {
            throw new ClassCastException(context + " must implement BusySpinnerActivationListener.");
        }

        // Reset on every attach, so a file counts as pending only when the arguments carry one.
        fileDataPending = false;
        Bundle args = getArguments();
        if(args != null){
            Serializable sfd = args.getSerializable("ARG_FILE_DATA");
            if(sfd != null) {
                fileData = (FirmwareBundle) sfd;
                fileDataPending = true;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_single_item, menu);
        MenuItem item = menu.findItem(R.id.menuItem_1);
        item.setTitle(R.string.reset_audio);
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View fragmentView = inflater.inflate(R.layout.fragment_mx_audio_upload, container, false);
        customWalk1Layout = fragmentView.findViewById(R.id.layout_custom_walk_1);
        customWalk2Layout = fragmentView.findViewById(R.id.layout_custom_walk_2);
        customWalk1Text = fragmentView.findViewById(R.id.text_custom_walk_1);
        customWalk2Text = fragmentView.findViewById(R.id.text_custom_walk_2);

        customWalk1Layout.setOnClickListener(new CustomWalkClickListener(1));
        customWalk2Layout.setOnClickListener(new CustomWalkClickListener(2));
        selectedMode = 0;

        return fragmentView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the reset item opens a confirmation, yet true is returned for every item, so none
        // is passed on.
        if(item.getItemId() == R.id.menuItem_1){
            AlertDialog.Builder resetAlert = new AlertDialog.Builder(getActivity());
            resetAlert.setMessage("This will erase all audio and write the factory default " +
                    "sounds to the connect iNX device. Do you wish to continue?");
            resetAlert.setTitle("Confirm");
            resetAlert.setNegativeButton(R.string.no, null);
            final MxAudioUploadFragment ref = this;
            resetAlert.setPositiveButton(R.string.yes, (d, i)->{ ref.onResetClicked(d ,i); });
            resetAlert.show();
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause();");

        // Clearing the flag here means the upload prompt for a passed-in file appears only on the
        // first resume after attach; later taps open the file picker instead.
        fileDataPending = false;
        if(snackbar != null){
            snackbar.dismiss();
            snackbar = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume called");
        // The targets stay disabled unless both the binder and its device manager are present.
        setBusy(true);
        Bundle b = getArguments();
        if(b != null) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) b.getBinder("BUNDLED_SERVICE");
            if(binder != null) {
                device = binder.getService().getDeviceManager();
                if (device != null) {
                    setBusy(false);

                    if(fileData != null && fileDataPending){
                        View rootView = getView();
                        // The snackbar needs an anchor view, so the window's focused view is used
                        // when the fragment has no view yet.
                        if(rootView == null) {
                            Activity activity = getActivity();
                            if (activity != null) {
                                rootView = activity.getWindow().getCurrentFocus();
                            }
                        }

                        if(rootView != null) {
                            final MxAudioUploadFragment selfRef = this;
                            snackbar = Snackbar.make(rootView, "Select location to upload file " + fileData.getBaseName(), Snackbar.LENGTH_INDEFINITE)
                                    .setAction("Cancel", (v)->{
                                        selfRef.onCancelUploadClicked(v);
                                    });
                            snackbar.show();
                        }
                    }
                }
            }
        }
    }

    @Override
    public String getSubtitle() {
        return "Audio";
    }


    @Override
    public void report(String error) {

        Activity activity = getActivity();
        if(activity != null){
            final MxAudioUploadFragment ref = this;

            activity.runOnUiThread(()->{
                ref.handleUploadResult(error);
            });
        }
    }

    //region Event Handler Methods
    private void onItemTapped(int mode){
        Log.d(TAG, "ItemTapped: " + mode);
        selectedMode = mode;
        if(fileDataPending && fileData != null){
            confirmUpload();
        }
        else{
            FragmentManager fragmentManager = getParentFragmentManager();
            // The picker is limited to the ogg extension and to the connected device's model.
            DialogFragment fragment = FileSelectDialog.newInstance(SignModeTable.getModeTextResId(mode), "ogg", device.getDeviceModel());

            // The listener is tied to this fragment's lifecycle and routes the chosen file to
            // onFragmentResult.
            fragmentManager.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.fileSelect", this, this::onFragmentResult);
            fragment.show(fragmentManager, null);
        }
    }

    private void onConfirmUploadClicked(DialogInterface dialog, int i){
        uploadSelectedFile();
    }

    private void onOverwriteClicked(String outputFileName, DialogInterface dialogInterface, int result){
        extractFile(selectedMode, outputFileName);
    }

    private void onResetClicked(DialogInterface dialog, int which) {
        resetToDefaults();
    }

    private void onCancelUploadClicked(View v){
        fileDataPending = false;
        fileData = null;
        snackbar.dismiss();
    }
    //endregion

    //region Helper Methods
    private void handleUploadResult(String error){
        // An error stops the queue where it is; uploadIndex is reset only when the next upload or
        // reset begins.
        if(error != null){
            if(device instanceof GattClient) {
                ((GattClient) device).setConnectionPriority(false);
            }
            busySpinnerListener.onSessionEnd();
            busySpinnerListener.onEnabledChanged(true);
            busySpinnerListener.onToggled(true);
            ByteUtils.showMessageDialog(getActivity(),"Error", "Error while uploading file: " + error, Toast.LENGTH_LONG);
        }
        else {
            // For a single picked file the queue is empty, so index 1 is not below size 0 and
            // uploadNext takes its finishing branch.
            uploadIndex++;
            uploadNext();
        }
    }

    private void setBusy(boolean b){
        busy = b;

        setLayoutsEnabled(!b);
    }

    private void setLayoutsEnabled(boolean enabled){
        customWalk1Layout.setEnabled(enabled);
        customWalk2Layout.setEnabled(enabled);
    }

    private void uploadSelectedFile(){
        // Nothing is sent without a backing file; a toast reports the failure instead.
        if(fileData != null && fileData.getFile() != null) {
            busySpinnerListener.onSessionStart();
            if(device instanceof GattClient){
                ((GattClient) device).setConnectionPriority(true);
            }
            busySpinnerListener.onEnabledChanged(false);
            busySpinnerListener.onToggled(false);

            String destination;
            // Mode 1 writes customwalk1.ogg and mode 2 writes customwalk2.ogg; any other mode
            // falls back to "sound".
            switch (selectedMode){
                case 1: destination = "customwalk1.ogg"; break;
                case 2: destination = "customwalk2.ogg"; break;
                default: destination = "sound";
            }
            Log.d(TAG, "Uploading " + destination + ".ogg -- " + fileData.getFile().length() + " bytes.");

            FirmwareFile firmwareFile = new FirmwareFile(fileData.getFile(), FileStreamMessage.FileType.Filename, FirmwareFile.FirmwareType.audioFile, destination);
            FileTransfer transfer = new FileTransfer(getContext(), firmwareFile, device, busySpinnerListener, this);
            transfer.setFileName("Sending " + fileData.getFile().getName());
            // Emptying the queue makes the single transfer's success end the session through
            // uploadNext.
            pendingUploads.clear();
            uploadIndex = 0;
            transfer.startTransfer();
        }
        else{
            Toast.makeText(getContext(), "Audio update failed: FileData is null.", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadBundledAudio(){
        uploadIndex = 0;
        pendingUploads.clear();
        Context context = getContext();
        if(context == null){
            return;
        }

        // Every readable asset under mxaudio is queued with a display name; an asset whose
        // contents come back null is skipped. With no assets, uploadNext ends the session at once
        // and reports success.
        String[] uploadFiles = ByteUtils.listAssets(context, "mxaudio");

        for(String file : uploadFiles){
            Log.d(TAG, "Filename: " + file);

            byte[] contents = ByteUtils.readAsset(context, "mxaudio/" + file);
            if(contents != null) {
                String displayName = displayNameFor(file);
                FirmwareFile firmwareFile = new FirmwareFile(contents, displayName, FileStreamMessage.FileType.Filename, FirmwareFile.FirmwareType.audioFile, file);
                pendingUploads.add(firmwareFile);
            }
        }

        if(device instanceof GattClient){
            ((GattClient) device).setConnectionPriority(true);
        }
        uploadNext();
    }

    private void resetToDefaults(){
        // Runs only after onResume has found a device manager.
        if(!busy) {
            busySpinnerListener.onSessionStart();
            busySpinnerListener.onEnabledChanged(false);
            busySpinnerListener.onToggled(false);
            loadBundledAudio();
        }
    }

    private void confirmUpload(){
        // Confirming consumes the pending file, so a later tap opens the picker rather than this
        // dialog.
        fileDataPending = false;
        if(snackbar != null){
            snackbar.dismiss();
            snackbar = null;
        }

        Activity activity = getActivity();
        if(activity != null) {
            final MxAudioUploadFragment ref = this;
            androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            alertBuilder.setTitle("Start Audio Upload");
            // Any mode other than 1 is named with the second alternate label.
            alertBuilder.setMessage("This will update the " + getString(selectedMode == 1 ? R.string.alternate_1 : R.string.alternate_2) + " sound to " + fileData.getBaseName() + ".  Do you want to continue?");
            alertBuilder.setPositiveButton(android.R.string.ok, (dialog, which)->{
                ref.onConfirmUploadClicked(dialog, which);
            });
            alertBuilder.setNegativeButton(android.R.string.cancel, null);
            alertBuilder.show();
        }
    }

    private void showFilenameDialog(int mode){
        selectedMode = mode;
        String message = "Enter filename for " + getString(modeLabelRes(mode));
        FragmentManager fm = getParentFragmentManager();
        DialogFragment dialog = SingleTextInputDialog.newInstanceWithStringTitle(message, 1, "");
        // The entered name comes back through onFragmentResult, which acts on it only in edit
        // mode.
        fm.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.singleTextInput", this, this::onFragmentResult);
        dialog.show(fm, null);
    }

    private void extractFile(int mode, String outputFileName){
        busySpinnerListener.onSessionStart();
        busySpinnerListener.onEnabledChanged(false);
        busySpinnerListener.onToggled(false);

        Log.d(TAG, "Extracting (" + getString(modeLabelRes(mode)) + ") to file [" + outputFileName + "]");
    }

    private void uploadNext(){
        // Each step labels its progress from the queue position; index 0 of 3 reads "File 1 of 3".
        // Past the end, the session closes, normal connection priority is restored and success is
        // shown.
        if(uploadIndex < pendingUploads.size()){
            FirmwareFile toUpload = pendingUploads.get(uploadIndex);

            Log.d(TAG, "Starting upload of file " + toUpload.getDestination());
            FileTransfer transfer = new FileTransfer(getContext(), toUpload, device, busySpinnerListener, this);
            transfer.setFileName("Sending " + toUpload.getFileName() + " | File " + (uploadIndex + 1) + " of " + pendingUploads.size());
            transfer.startTransfer();
        }
        else{
            busySpinnerListener.onSessionEnd();
            busySpinnerListener.onEnabledChanged(true);
            busySpinnerListener.onToggled(true);

            if(device instanceof GattClient) {
                ((GattClient) device).setConnectionPriority(false);
            }

            Toast.makeText(getContext(), "Audio successfully updated.", Toast.LENGTH_SHORT).show();
        }
    }

    private int modeLabelRes(int modeIndex){
        // Gives the label resource for a target; modes other than 1 and 2 get the unknown label.
        switch(modeIndex){
            case 1: return R.string.alternate_1;
            case 2: return R.string.alternate_2;
            default: return R.string.unknown_mode;
        }
    }

    private static String displayNameFor(String filename){
        // Maps the known bundled file names to readable titles; any other name is shown as is.
        switch (filename){
            case "changepassword.ogg":
                return "Change Password";
            case "walk.ogg":
                return "Standard Speech Message";
            case "customwalk1.ogg":
                return "Alternate Speech Message 1";
            case "customwalk2.ogg":
                return "Alternate Speech Message 2";
        }
        return filename;
    }
    //endregion

    public void onFragmentResult(String requestKey, Bundle result){
        // A picker result with no file does nothing; a chosen file becomes fileData and goes
        // through the same confirmation as a passed-in file.
        if(requestKey.equals("com.weldelio.eng.fieldserviceforinavigator.fileSelect")){
            File toSend = (File) result.getSerializable("com.weldelio.eng.fieldserviceforinavigator.fileSelect.file");
            if(toSend != null) {
                fileData = new FirmwareBundle(toSend);
                confirmUpload();
            }
        }
        else if(requestKey.equals("com.weldelio.eng.fieldserviceforinavigator.singleTextInput") && editMode){
            String outputFileName = result.getString("com.weldelio.eng.fieldserviceforinavigator.singleTextInput.filename");

            // Adds the extension when missing, so "walk" becomes "walk.ogg", before checking for
            // an existing file.
            if(!outputFileName.endsWith(".ogg")){
                outputFileName += ".ogg";
            }

            Context context = getContext();
            Activity activity = getActivity();

            if(context != null && activity != null){
                // An existing file is replaced only after the user agrees in the overwrite dialog.
                if(ByteUtils.fileExists(context, outputFileName)) {
                    final MxAudioUploadFragment ref = this;
                    final String finalOutputFileName = outputFileName;
                    androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(activity);
                    alert.setMessage("File exists.  Do you want to overwrite the file?").setTitle("Overwrite?")
                            .setPositiveButton(R.string.yes, (dialog, which) -> ref.onOverwriteClicked(finalOutputFileName, dialog, which))
                            .setNegativeButton(R.string.no, null)
                            .show();
                }
                else{
                    extractFile(selectedMode, outputFileName);
                }
            }
        }
    }

    private class CustomWalkClickListener implements View.OnClickListener {
        /**
         * The target number, 1 or 2, that each tap passes on as the selected mode.
         */
        int mode;

        private CustomWalkClickListener(int mode){
            this.mode = mode;
        }

        @Override
        public void onClick(View v) {
            // In edit mode a tap asks for an output filename; otherwise it starts the upload path
            // for that target.
            if(editMode){
                showFilenameDialog(mode);
            }
            else{
                onItemTapped(mode);
            }
        }
    }
}
