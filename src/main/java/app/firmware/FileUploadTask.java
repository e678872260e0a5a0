/*
 * Uploads a file to a connected device one chunk at a time, with each step started by the response
 * to the one before: open the file, write the packets in order, close the file, and on some paths
 * clear maintenance mode before reporting. setFirmware or setFirmwareWithMode opens the input
 * stream and posts the start to the main looper. Links other than Wifi enter maintenance mode
 * first and begin the upload from its response. lastStatus and failureData carry the first failure
 * through to the final listener.onData call. chunkCount numbers the packets, and chunkIndex counts
 * retries of the current packet.
 */
package app.firmware;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.ble.DeviceCommand;
import app.ble.DeviceManager;
import app.ble.GattClient;
import app.ble.Response;
import app.ble.StatusCode;
import app.ble.Transmission2;
import app.ble.TransmissionBundle;

import app.model.CallCode;

import java.util.ArrayList;

class FileUploadTask extends FirmwareUpdater {
    private static final String TAG = "h0";
    /**
     * Null while nothing has failed. Once set, the final report uses it instead of the close or
     * clear status.
     */
    private StatusCode lastStatus = null;
    /**
     * The payload of a FileIntegrityFailed write reply that held at least three bytes; it is
     * passed along with the final report.
     */
    private byte[] failureData = null;
    private int chunkSize = 0;
    /**
     * Set only when entering maintenance mode succeeds. While it is false, the close handler
     * reports directly, as on Wifi.
     */
    private boolean uploadSucceeded = false;
    private CallCode uploadTarget;
    private Handler handler = new Handler(Looper.getMainLooper());
    private byte[] currentChunk;

    FileUploadTask(Context context, DeviceCallback listener, DeviceManager connection, DataListener dataListener) {
        super(context, listener, connection, dataListener);
        // Starts with the flag cleared, because prepareNextPacket treats a set flag as a cancelled
        // upload.
        setMaintenanceMode(false);
        // Bytes per write: 1000 over Wifi; otherwise 200 for iNav and 879 for every other model.
        this.chunkSize = connection.getConnectionType() == DeviceManager.ConnectionType.Wifi ? 1000 : (connection.getDeviceModel() == DeviceManager.DeviceModel.iNav ? 200 : 879);
    }

    private void closeFileCommand() {
        Log.d(TAG, "closeFileCommand()");
        // Undoes the high connection priority that onPrepareResponse requested for GATT links.
        if (this.connection instanceof GattClient) {
            ((GattClient) this.connection).setConnectionPriority(false);
        }
        TransmissionBundle request = new TransmissionBundle();
        request.addTransmission(this.connection.requestCloseFile(this.uploadTarget));
        request.setListener(list -> FileUploadTask.this.onCloseFileResult(list));
        this.connection.enqueueBundle(request);
    }

    private void onCloseFileResponse(StatusCode status) {
        Log.d(TAG, "closeFileResponse(" + status.name() + ")");
        // Releases the busy flag that was set when the file was opened.
        this.connection.setBusy(false);
        // A clean firmware upload reports directly; otherwise maintenance mode is cleared first after a successful close
        if ((this.lastStatus == null && this.mode == DeviceCommand.FileType.Firmware) || status != StatusCode.Success || !this.uploadSucceeded) {
            // A recorded failure takes priority over the close status.
            if (this.lastStatus != null) {
                this.listener.onData(this.lastStatus, this.failureData);
            } else {
                this.listener.onData(status, null);
            }
        } else {
            // Example: an audio upload over a non-Wifi link whose writes were all accepted has
            // lastStatus null and uploadSucceeded true, so a successful close comes here and
            // onClearMaintenanceResponse reports the result.
            clearMaintenanceMode();
        }
    }

    private void onCloseFileResult(ArrayList<Response> resultItem) {
        onCloseFileResponse(this.connection.getCloseFileResult(resultItem));
    }

    private void onPrepareResult(ArrayList<Response> resultItem) {
        onPrepareResponse(this.connection.getOpenFileResult(resultItem));
    }

    private void startUpload() {
        // Wifi writes to PEDESTRIAN_63 without maintenance mode. Other links use PEDESTRIAN_62 and
        // open the file only after maintenance mode has been entered.
        if (this.connection.getConnectionType() == DeviceManager.ConnectionType.Wifi) {
            this.uploadTarget = CallCode.PEDESTRIAN_63;
            beginUpload();
            return;
        }
        this.uploadTarget = CallCode.PEDESTRIAN_62;
        enterMaintenanceMode();
    }

    private void startAudioUpload() {
        // Audio uploads always go through maintenance mode, whatever the link.
        this.uploadTarget = CallCode.PEDESTRIAN_62;
        enterMaintenanceMode();
    }

    private void onWriteResult(ArrayList<Response> results) {
        Response result = Response.findByType(DeviceCommand.FileWrite, results);
        // A reply list without a FileWrite response counts as a communication failure and goes
        // through the retry path.
        if (result != null) {
            onWriteResponse(result.getResult(), result.getPayload());
        } else {
            onWriteResponse(StatusCode.CommunicationFailure, null);
        }
    }

    private void beginUpload() {
        postDialog("Updating File", "Preparing to upload...");
        TransmissionBundle request = new TransmissionBundle();
        // The open request uses the mode code and flags held by the superclass, and waits up to 15
        // seconds.
        Transmission2 outgoing = this.connection.requestOpenFile(this.uploadTarget, this.mode.getCode(), this.flags);
        outgoing.setTimeout(15000);
        request.addTransmission(outgoing);
        request.setListener(list -> FileUploadTask.this.onPrepareResult(list));
        this.connection.enqueueBundle(request);
    }

    private void onPrepareResponse(StatusCode result) {
        // Only a successful open starts writing. Any other result is reported at once, and no
        // close is sent.
        if (result == StatusCode.Success) {
            this.chunkCount = 0;
            this.connection.setBusy(true);
            if (this.connection instanceof GattClient) {
                ((GattClient) this.connection).setConnectionPriority(true);
            }
            // The chunk size must be set before getPacketCount, so that the progress total matches
            // the number of writes.
            setChunkSize(this.chunkSize);
            startProgress(getPacketCount());
            markStartTime();
            // An empty file sends no writes and closes the file straight away.
            if (prepareNextPacket()) {
                sendWriteCommand();
                return;
            } else {
                closeFileCommand();
                return;
            }
        }
        this.listener.onData(result, null);
    }

    private boolean prepareNextPacket() {
        // Returns true with currentChunk ready. It returns false at end of file and leaves
        // lastStatus unchanged. It also returns false, with lastStatus set, when isMaintenanceMode
        // is true or the read throws.
        Log.d(TAG, "prepareNextPacket(" + this.chunkCount + ")");
        StatusCode status = StatusCode.Success;
        if (isMaintenanceMode()) {
            Log.d(TAG, "  cancelPending == true");
            status = StatusCode.ProcessCancelled;
        }
        if (status == StatusCode.Success) {
            try {
                this.currentChunk = new byte[this.chunkSize];
                int bytesRead = this.inputStream.read(this.currentChunk);
                Log.d(TAG, "Read " + bytesRead + " from file to write.");
                if (bytesRead > 0) {
                    // A short read is trimmed: 300 bytes read into an 879-byte buffer give a
                    // 300-byte chunk.
                    if (bytesRead != this.currentChunk.length) {
                        byte[] newArray = new byte[bytesRead];
                        System.arraycopy(this.currentChunk, 0, newArray, 0, bytesRead);
                        this.currentChunk = newArray;
                    }
                    return true;
                }
                // A read that returns 0 or -1 ends the writes and leads to the close.
                Log.d(TAG, "End of File Reached.");
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "Exception occurred while reading from file: " + e.getMessage());
                status = StatusCode.FileIntegrityFailed;
            }
        }
        this.lastStatus = status;
        return false;
    }

    private void sendWriteCommand() {
        Log.d(TAG, "writeFileCommand(" + this.chunkCount + ") length: " + this.currentChunk.length);
        TransmissionBundle request = new TransmissionBundle();
        // chunkCount serves as the packet number, so a retry resends the same chunk under the same
        // number.
        Transmission2 outgoing = this.connection.requestFileWrite(this.uploadTarget, this.currentChunk, this.chunkCount);
        outgoing.setTimeout(15000);
        request.addTransmission(outgoing);
        request.setListener(list -> FileUploadTask.this.onWriteResult(list));
        this.connection.enqueueBundle(request);
    }

    private void onWriteResponse(StatusCode result, byte[] payload) {
        Log.d(TAG, "writeFileResponse(" + result.name() + ")");
        if (result == StatusCode.Success) {
            // A success resets the retry counter before moving on to the next packet.
            this.chunkIndex = 0;
            this.chunkCount++;
            reportProgress(this.chunkCount);
            if (!prepareNextPacket()) {
                closeFileCommand();
            } else {
                sendWriteCommand();
            }
        } else if (result == StatusCode.FileIntegrityFailed && payload != null && payload.length >= 3) {
            // An integrity failure that carries detail bytes stops the upload and keeps the
            // payload for the final report.
            this.lastStatus = result;
            this.failureData = payload;
            closeFileCommand();
        } else if (result == StatusCode.Timeout) {
            try {
                // Waits five seconds on the calling thread, then records the timeout and closes
                // the file.
                Thread.sleep(5000);
            } catch (Exception err) {
                err.printStackTrace();
            }
            this.lastStatus = result;
            closeFileCommand();
        } else {
            // Any other error retries the same packet. The third failure in a row closes the file
            // with that status, so each packet is sent at most three times.
            this.chunkIndex++;
            if (this.chunkIndex >= 3) {
                this.lastStatus = result;
                closeFileCommand();
                return;
            }
            sendWriteCommand();
        }
    }

    @Override
    public void setFirmware(FirmwareBundle filedata) {
        super.setFirmware(filedata);
        // If the stream cannot be opened, the listener gets FileIntegrityFailed at once and no
        // transfer starts.
        if (openFirmwareFile()) {
            this.lastStatus = null;
            this.mode = DeviceCommand.FileType.Firmware;
            Log.d(TAG, "Starting Firmware File Upload.");
            this.handler.postDelayed(() -> FileUploadTask.this.startUpload(), 10);
            return;
        }
        this.lastStatus = StatusCode.FileIntegrityFailed;
        this.listener.onData(this.lastStatus, null);
    }

    @Override
    public void setFirmwareWithFlag(FirmwareBundle filedata, byte mode2) {
        // Always takes the audio write path, passing mode2 as the flag byte.
        setFirmwareWithMode(filedata, DeviceCommand.FileType.AudioFileWrite, mode2);
    }

    @Override
    public void setFirmwareWithMode(FirmwareBundle filedata, DeviceCommand.FileType targetMode, byte targetMode2) {
        StatusCode status = StatusCode.Success;
        // Firmware goes through setFirmware, and audio writes start through startAudioUpload. Any
        // other type is reported as InvalidMode.
        if (targetMode == DeviceCommand.FileType.Firmware) {
            setFirmware(filedata);
        } else if (targetMode == DeviceCommand.FileType.AudioFileWrite) {
            super.setFirmwareWithMode(filedata, targetMode, targetMode2);
            if (openFirmwareFile()) {
                this.lastStatus = null;
                this.handler.postDelayed(() -> FileUploadTask.this.startAudioUpload(), 10);
                return;
            }
            status = StatusCode.FileIntegrityFailed;
            this.lastStatus = status;
            this.listener.onData(status, null);
        } else {
            Log.d(TAG, "Invalid file type for upload mode.");
            this.lastStatus = StatusCode.InvalidMode;
            this.listener.onData(this.lastStatus, null);
        }
    }

    @Override
    void onClearMaintenanceResponse(StatusCode status) {
        // Sends the final report once maintenance mode is cleared; a recorded failure and its data
        // take priority over the clear status.
        super.onClearMaintenanceResponse(status);
        if (this.lastStatus != null) {
            this.listener.onData(this.lastStatus, this.failureData);
        } else {
            this.listener.onData(status, null);
        }
    }

    @Override
    public void runUpdate() {
        // Closes and drops the input stream, then releases the busy flag. Errors while closing are
        // only logged.
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch(Exception err) {
                Log.d(TAG, "Exception while closing file: " + err.getMessage());
            }
            this.inputStream = null;
        }
        if (this.connection != null) {
            this.connection.setBusy(false);
        }
    }

    @Override
    void onMaintenanceModeResponse(StatusCode status) {
        super.onMaintenanceModeResponse(status);
        // Success sets uploadSucceeded and opens the file. Any failure is recorded and reported
        // without opening the file.
        if (status == StatusCode.Success) {
            this.uploadSucceeded = true;
            beginUpload();
            return;
        }
        this.lastStatus = status;
        this.listener.onData(status, null);
    }
}
