/*
 * Uploads a firmware or audio file to a device over an MLDP GATT link by stepping an integer state
 * machine on a handler thread of its own. setFirmware or setFirmwareWithFlag opens the file and
 * sets state 1, or state 12 on failure. From there the machine requests maintenance mode and sends
 * an upload start. It then alternates between sending a packet (5) and waiting for an ack or nack
 * (6), resending after a nack (14). Next it waits for the upload-complete response (7). Firmware
 * then starts the upgrade (10, 11); audio uploads and many error paths clear maintenance mode
 * instead (8, 9). Connection response listeners and onMldpData only set the state, and the next
 * tick acts on it. runUpdate tears down the thread and the callbacks.
 */
package app.firmware;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import app.ble.DeviceCommand;
import app.ble.DeviceManager;
import app.ble.GattClient;
import app.ble.Response;
import app.ble.SignModeTable;
import app.ble.StatusCode;
import app.ble.TransmissionBundle;
import app.model.ByteUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Runs an MLDP upload as an int state machine stepped on its own looper (labels in stateName).
 * Wait states repost every 10 ms and count ticks in retryCount; response callbacks move the state
 * on.
 */
public class MldpUploader extends FirmwareUpdater {
    /**
     * Also used as the name of the handler thread.
     */
    private static final String TAG = "n0";

    /**
     * With ticks 10 ms apart, this gives each wait state about 10 s; state 7 allows three times as
     * much, about 30 s.
     */
    private static final int MAX_WAIT_COUNT = 1000;

    private GattClient transport;
    private int state;
    /**
     * Used only so that each change of state is logged once.
     */
    private int lastState = 0;

    /**
     * The number of file bytes per packet and the chunk size handed to FramePacket; both come from
     * the upload start response, which falls back to 994 and 200 when the response reports zero.
     */
    private int packetSize;
    private int maxChunkSize;

    /**
     * bytesRemaining drops by each acked packet's data length; bytesSent counts the frame bytes
     * written, counted on first sends only, and drives progress.
     */
    private long bytesRemaining;
    private long bytesSent;

    private FramePacket currentPacket;

    /**
     * Set only by a FileIntegrityFailed completion response that carries at least 3 bytes; it is
     * handed to the listener in state 12.
     */
    private byte[] responseData;

    /**
     * Collects reply bytes until 20 have arrived. It is created by the first sendCurrentPacket and
     * cleared before each send and after each ack or nack decision.
     */
    private List<Byte> receiveBuffer;

    /**
     * Null means no outcome yet; several handlers keep the first error set here instead of
     * overwriting it.
     */
    private StatusCode result = null;

    private Runnable stateRunnable = new Runnable() {
        @Override
        public void run() {
            // State 0 means stopped, so a tick still queued after runUpdate or after a successful
            // clear does nothing.
            if (state != 0) {
                driveStateMachine();
            }
        }
    };

    /**
     * Every step runs on a thread of the upload's own, so the sleeps in prepareNextPacket and
     * sendCurrentPacket do not hold up the main thread. runUpdate ends the thread.
     */
    private Handler handler = new Handler(startLooper());

    /**
     * Each uploader starts a fresh HandlerThread; getLooper waits until that thread's looper is
     * ready.
     */
    private static Looper startLooper() {
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        return thread.getLooper();
    }


    MldpUploader(Context context, DeviceCallback callback, DeviceManager connection, DataListener listener) {
        super(context, callback, connection, listener);

        retryCount = 0;
        this.setMaintenanceMode(false);
        state = 0;

        // The connection must be a GattClient, or the cast throws. Its MLDP replies are fed to
        // onMldpData.
        transport = (GattClient) connection;
        transport.setResponseCallback(new PayloadTask() {
            @Override
            public void run() {
                onMldpData(getPayload());
            }
        });
    }


    @Override
    public void setFirmware(FirmwareBundle item) {
        super.setFirmware(item);
        // The mode decides, in state 6, whether a padding packet may be sent before the first ack.
        mode = DeviceCommand.FileType.Firmware;

        // A file that fails to open is reported as FileIntegrityFailed, and a missing connection
        // as CommunicationFailure. Both reach state 12, so the first tick, 10 ms later, reports
        // the error.
        if (openFirmwareFile()) {
            if (connection != null) {
                state = 1;
            } else {
                StatusCode errorCode = StatusCode.CommunicationFailure;
                result = errorCode;
                state = 12;
            }
        } else {
            StatusCode errorCode = StatusCode.FileIntegrityFailed;
            result = errorCode;
            state = 12;
        }
        handler.postDelayed(stateRunnable, 10);
    }


    @Override
    public void setFirmwareWithFlag(FirmwareBundle item, byte flag) {
        super.setFirmwareWithFlag(item, flag);
        Log.d(TAG, "startAudioUpload(" + context.getString(SignModeTable.getModeTextResId(flag)) + ")");

        // A nonzero flag selects the audio upload start in state 3 and the clear-maintenance
        // ending in onFbReceived.
        this.flags = flag;
        mode = DeviceCommand.FileType.AudioFileWrite;

        if (openFirmwareFile()) {
            if (connection != null) {
                state = 1;
            } else {
                StatusCode errorCode = StatusCode.CommunicationFailure;
                result = errorCode;
                state = 12;
            }
        } else {
            StatusCode errorCode = StatusCode.FileIntegrityFailed;
            result = errorCode;
            state = 12;
        }
        handler.postDelayed(stateRunnable, 10);
    }


    /**
     * Stops everything: state 0, stream closed, pending ticks removed and the looper's thread ended,
     * busy cleared and the MLDP callback detached.
     */
    @Override
    public void runUpdate() {
        state = 0;
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                Log.d(TAG, "Exception while closing file: " + e.getMessage());
            }
            inputStream = null;
        }
        // Pending ticks are removed before the looper quits. Any message quitSafely still delivers
        // sees state 0 and does nothing.
        handler.removeCallbacks(stateRunnable);
        handler.getLooper().quitSafely();

        if (connection != null) {
            connection.setBusy(false);

            if (connection instanceof GattClient) {
                ((GattClient) connection).setResponseCallback(null);
            }


        }
    }


    private void driveStateMachine() {
        if (lastState != state) {
            lastState = state;
            Log.d(TAG, "drive(" + stateName(state) + ")");
        }

        // Any queued tick is dropped first, so only the tick posted by this step (or by a nested
        // call) remains.
        handler.removeCallbacks(stateRunnable);

        switch (state) {
            // enterMaintenanceMode starts the handshake; state 2 then waits until
            // onMaintenanceModeResponse moves the machine to 3 or 12.
            case 1: {
                if (flags != 0) {
                    postDialog("Updating " + context.getString(SignModeTable.getModeTextResId(flags)), "Preparing to upload.  ");
                } else {
                    postDialog("Updating Firmware", "Preparing to upload.  ");
                }
                enterMaintenanceMode();
                state = 2;
                retryCount = 0;
                driveStateMachine();
            }
                break;

            // Wait states all work the same way: each tick adds one to retryCount, and tick 1001
            // (about 10 s in) times out to state 12.
            case 2: {
                if (retryCount > MAX_WAIT_COUNT) {
                    Log.d(TAG, "Timeout while waiting or Goto Maintenance Mode response");
                    result = StatusCode.Timeout;
                    state = 12;
                    driveStateMachine();
                } else {
                    retryCount++;
                    handler.postDelayed(stateRunnable, 10);
                }
            }
                break;

            case 3: {
                // The wait state is set before the start request goes out, so the nested call
                // below only posts a tick; the start response handler later sets state 5 or 8
                // itself.
                state = 4;
                retryCount = 0;

                if (flags == 0) {
                    startMldpFirmwareUpload();
                    driveStateMachine();
                } else {
                    startMldpAudioUpload();
                    driveStateMachine();
                }

            }
                break;

            case 4: {
                if (retryCount > MAX_WAIT_COUNT) {
                    Log.d(TAG, "Timeout while waiting for Upload Start response");
                    result = StatusCode.Timeout;
                    state = 12;
                    driveStateMachine();
                } else {
                    retryCount++;
                    handler.postDelayed(stateRunnable, 10);
                }
            }
                break;

            case 5: {
                // When isMaintenanceMode() reports true, sending stops as ProcessCancelled. The
                // machine still waits in state 7 for the device's completion response.
                if (isMaintenanceMode()) {
                    result = StatusCode.ProcessCancelled;
                    state = 7;
                    retryCount = 0;
                    postMessage("Cancelling process...");
                    driveStateMachine();
                } else {
                    // prepareNextPacket both reads and sends. An exception from either is reported
                    // as FileIntegrityFailed after the completion wait.
                    if (prepareNextPacket()) {
                        state = 6;
                        retryCount = 0;
                        driveStateMachine();
                    } else {
                        result = StatusCode.FileIntegrityFailed;
                        state = 7;
                        retryCount = 0;
                        driveStateMachine();
                    }
                }
            }
                break;

            case 6: {
                Log.d(TAG, "mTimeoutCounter: " + retryCount);

                // After every 50 ticks (about 500 ms) with no reply bytes, a 20-byte zero packet
                // is written to prompt the device. For firmware this happens only once a packet
                // has been acked (chunkCount > 0); for audio it can happen on any packet. For
                // example, in audio mode with retryCount 100 and an empty buffer, padding is sent
                // and retryCount becomes 101, so the 1000-tick limit still applies.
                if ((retryCount >= 50) && (retryCount % 50 == 0) && (receiveBuffer.size() == 0) && (mode == DeviceCommand.FileType.Firmware && chunkCount > 0 || mode == DeviceCommand.FileType.AudioFileWrite)) {
                    byte[] x = new byte[20];
                    transport.writeMldpData(x);
                    Log.d(TAG, "Sending padding packet.");
                    retryCount++;
                    handler.postDelayed(stateRunnable, 10);
                    break;
                }

                // An ack timeout goes to state 7, not 12, so the device's completion response is
                // still awaited and can still report.
                if (retryCount > MAX_WAIT_COUNT) {
                    Log.d(TAG, "Timeout while waiting for MLDP Ack");
                    result = StatusCode.Timeout;
                    retryCount = 0;
                    state = 7;
                    driveStateMachine();
                } else {
                    retryCount++;
                    handler.postDelayed(stateRunnable, 10);
                }
            }
                break;

            case 7: {
                // onFbReceived sets the next state without driving the machine, so the next tick
                // here performs the move.
                if (retryCount > MAX_WAIT_COUNT * 3) {
                    Log.d(TAG, "Timeout while waiting for FB");
                    result = StatusCode.Timeout;
                    state = 12;
                    driveStateMachine();
                } else {
                    retryCount++;
                    handler.postDelayed(stateRunnable, 10);
                }
            }
                break;

            // Clearing maintenance mode waits in state 9 for onClearMaintenanceResponse, which
            // either ends the upload or reports through state 12.
            case 8: {
                clearMaintenanceMode();
                state = 9;
                retryCount = 0;
                driveStateMachine();
            }
                break;

            case 9: {
                if (retryCount > MAX_WAIT_COUNT) {
                    Log.d(TAG, "Timeout while waiting for Clear Maintenance Mode Response");
                    result = StatusCode.Timeout;
                    state = 12;
                    driveStateMachine();
                } else {
                    retryCount++;
                    handler.postDelayed(stateRunnable, 10);
                }
            }
                break;

            case 10: {
                // Reached only from onFbReceived on the firmware path. An error recorded earlier,
                // for example an ack timeout, is reported here without starting the upgrade or
                // clearing maintenance mode.
                if (result == null) {
                    startMldpUpgrade();
                    state = 11;
                    retryCount = 0;
                    driveStateMachine();
                } else {
                    listener.onData(result, null);
                    handler.removeCallbacks(stateRunnable);
                }
            }
                break;

            case 11: {
                if (retryCount > MAX_WAIT_COUNT) {
                    Log.d(TAG, "Timeout while waiting for Start Upgrade Response");
                    result = StatusCode.Timeout;
                    state = 12;
                    driveStateMachine();
                } else {
                    retryCount++;
                    handler.postDelayed(stateRunnable, 10);
                }
            }
            break;

            case 12: {
                // This is a final state: it reports the result and posts no further tick.
                listener.onData(result, responseData);
                handler.removeCallbacks(stateRunnable);
            }
                break;


            case 14: {
                // Resends the same currentPacket after a nack, then waits for a reply with a fresh
                // tick count.
                sendCurrentPacket();
                state = 6;
                retryCount = 0;
                driveStateMachine();
            }
            break;
        }
    }


    /**
     * Gives log labels for the states; 13 is never used and falls to the default.
     */
    private String stateName(int n) {
        switch (n) {
            case 0:
                return "Idle";

            case 1:
                return "GotoMaintMode";

            case 2:
                return "WaitForResp-GotoMaintMode";

            case 3:
                return "UploadStart";

            case 4:
                return "WaitForResp-UploadStart";

            case 5:
                return "SendData";

            case 6:
                return "WaitFor-Ack/Nack";

            case 7:
                return "WaitFor-FB";

            case 8:
                return "ClearMaintMode";

            case 9:
                return "WaitForResp-ClearMaintMode";

            case 10:
                return "StartUpgrade";

            case 11:
                return "WaitForResp-StartUpgrade";

            case 12:
                return "Error";

            case 14:
                return "Nack_Received";

            default:
                return "UnknownState";
        }
    }


    @Override
    void onMaintenanceModeResponse(StatusCode status) {
        super.onMaintenanceModeResponse(status);
        // On success the next step sends the upload start; any other status is reported through
        // state 12 straight away, without waiting for a tick.
        if (status == StatusCode.Success) {
            state = 3;
        } else {
            result = status;
            state = 12;
        }
        driveStateMachine();
    }


    @Override
    void onClearMaintenanceResponse(StatusCode status) {
        super.onClearMaintenanceResponse(status);
        // A successful clear with no earlier error ends the upload. It reports Success and sets
        // state 0, so the nested drive call and later ticks do nothing. Otherwise state 12 reports
        // either the clear failure or the earlier error.
        if (result == null) {
            // If result is already set, don't stomp something important
            if (status == StatusCode.Success) {
                state = 0;
                result = status;
                listener.onData(status, null);
                handler.removeCallbacks(stateRunnable);
            } else {
                result = status;
                state = 12;
            }
        } else {
            state = 12;
        }
        driveStateMachine();
    }


    private void onFbReceived(StatusCode status, byte[] data) {
        // The connection priority raised for the transfer is lowered here. A FileIntegrityFailed
        // response with at least 3 bytes is an error whatever the state. A response in state 7
        // moves firmware uploads (flags 0) to 10 and audio uploads to 8. A response in any other
        // state ends in 12, with UnknownError unless a result is already set.
        transport.setConnectionPriority(false);
        Log.d(TAG, "Received FB: " + status.name());
     if (status == StatusCode.FileIntegrityFailed && data != null && data.length >= 3) {
            result = StatusCode.FileIntegrityFailed;
            responseData = data;
        } else if (state == 7) {
            state = (flags == 0) ? 10 : 8;
            return;
        } else if (result == null) {
            result = StatusCode.UnknownError;
        }
        state = 12;
        return;
    }

    private void onUploadComplete(Response response) {
        // Other asynchronous responses are ignored. Detaching the listener keeps later completion
        // messages from running onFbReceived a second time.
        if (response.getType() == DeviceCommand.FileUploadComplete) {
            connection.setAsyncResponseListener(null);
            connection.setBusy(false);
            onFbReceived(response.getResult(), response.getPayload());
        }
    }

    private void onAudioStartResponse(ArrayList data) {
        VersionHeader header = connection.parseFileUploadStart(data);
        handleAudioUploadStartResponse(header);
    }


    private void startMldpAudioUpload() {
        Log.d(TAG, "mldpAudioUploadStart()");

        // The completion listener is registered before the start request is queued, so a
        // completion response cannot arrive unseen.
        connection.setAsyncResponseListener(this::onUploadComplete);

        TransmissionBundle bundle = new TransmissionBundle();
        bundle.addTransmission(connection.requestFileUploadStart(flags, getFileSize()));
        bundle.setListener(this::onAudioStartResponse);

        connection.enqueueBundle(bundle);
    }


    private void handleAudioUploadStartResponse(VersionHeader response) {
        Log.d(TAG, "mldpAudioUploadStartResponse()");
        postStatus("Preparing to upload...");

        if (response != null) {
            connection.setBusy(true);
            // The header's major and minor fields carry the device's packet size and chunk size,
            // with zero meaning the defaults.
            packetSize = (response.getMajorVersion() == 0) ? 994 : response.getMajorVersion();
            maxChunkSize = (response.getMinorVersion() == 0) ? 200 : response.getMinorVersion();

            setChunkSize(packetSize);
            chunkCount = 0;
            bytesRemaining = getFileSize();
            bytesSent = 0;
            chunkIndex = 0;

            // The progress total is the file size plus 6 bytes per packet, passed through alignUp
            // with maxChunkSize. For example, a 10000-byte file sent as 11 packets gives 10066
            // before alignment.
            startProgress(FramePacket.alignUp((int) (getFileSize() + getPacketCount() * 6), maxChunkSize));

            this.result = null;
            state = 5;

            transport.setConnectionPriority(true);

        } else {
            result = StatusCode.CommunicationFailure;
            // Without a usable response, the upload ends as CommunicationFailure after clearing
            // maintenance mode. Either way, the next tick comes after 400 ms.
            state = 8;
        }
        handler.postDelayed(stateRunnable, 400);
    }


    private void onMldpData(byte[] data) {
        Log.d(TAG, "MLDP: " + ByteUtils.toHexString(data, true));

        for (int i = 0; i < data.length; i++) {
            receiveBuffer.add(data[i]);
        }

        Log.d(TAG, "MLDP Receive Buffer Size: " + receiveBuffer.size());

        // Nothing is decided until 20 bytes have gathered. Byte 2 equal to zero means ack; any
        // other value means nack.
        if (receiveBuffer.size() >= 20) {
            if (receiveBuffer.get(2) == 0) {
                //ACK
                Log.d(TAG, "Ack Received!");
                // chunkIndex counts resends of the current packet, so an ack resets it.
                chunkIndex = 0;

                // markStartTime runs when the second packet (chunkCount 1) is acked, so the first
                // packet's round trip is left out of the timing.
                if (chunkCount == 1) {
                    markStartTime();
                }

                bytesRemaining -= currentPacket.getDataLength();
                chunkCount++;

                // Once bytesRemaining reaches zero or less, the machine waits in state 7 for the
                // completion response.
                if (bytesRemaining > 0) {
                    state = 5;
                } else {
                    state = 7;
                    retryCount = 0;
                }
                reportProgress((int) bytesSent);
                handler.postDelayed(stateRunnable, 10);
            } else {
                //NACK
                Log.d(TAG, "Nack Received!");
                chunkIndex++;
                retryCount = 0;

                // The first three nacks of a packet each trigger a resend; the fourth ends the
                // upload as OperationFailed, so a packet is sent at most four times.
                if (chunkIndex >= 4) {
                    result = StatusCode.OperationFailed;
                    state = 7;
                } else {
                    state = 14;
                }
                handler.postDelayed(stateRunnable, 1);
            }

            // Bytes beyond the 20 that arrived in the same batch are discarded along with the
            // rest.
            receiveBuffer.clear();
        }
    }


    private void startMldpFirmwareUpload() {
        Log.d(TAG, "mldpFirmwareUploadStart()");

        connection.setAsyncResponseListener(this::onFirmwareUploadComplete);

        TransmissionBundle bundle = new TransmissionBundle();
        bundle.addTransmission(connection.requestFirmwareUploadStart(connection.getTargetDevice(), getFileSize()));
        bundle.setListener(this::onFirmwareStartResponse);

        connection.enqueueBundle(bundle);
    }


    private void onFirmwareStartResponse(ArrayList data) {
        VersionHeader header = connection.parseFirmwareUploadStart(data);
        handleFirmwareUploadStartResponse(header);
    }


    private void onFirmwareUploadComplete(Response response) {
        if (response.getType() == DeviceCommand.FileUploadComplete) {
            connection.setAsyncResponseListener(null);
            connection.setBusy(false);
            onFbReceived(response.getResult(), response.getPayload());
        }
    }


    /**
     * Mirrors handleAudioUploadStartResponse step for step, so a change to one usually belongs in
     * the other.
     */
    private void handleFirmwareUploadStartResponse(VersionHeader response) {
        Log.d(TAG, "mldpFirmwareUploadStartResponse()");
        postStatus("Preparing to upload...");

        if (response != null) {
            connection.setBusy(true);

            packetSize = (response.getMajorVersion() == 0) ? 994 : response.getMajorVersion();
            maxChunkSize = (response.getMinorVersion() == 0) ? 200 : response.getMinorVersion();

            setChunkSize(packetSize);
            chunkCount = 0;
            bytesRemaining = getFileSize();
            bytesSent = 0;
            chunkIndex = 0;

            startProgress(FramePacket.alignUp((int) (getFileSize() + getPacketCount() * 6), maxChunkSize));

            this.result = null;
            state = 5;
            transport.setConnectionPriority(true);

        } else {
            result = StatusCode.CommunicationFailure;
            state = 8;
        }
        handler.postDelayed(stateRunnable, 400);
    }


    private boolean prepareNextPacket() {
        try {
            // Waits 50 ms before each packet; this blocks the upload's own looper thread.
            Thread.sleep(50);

            byte[] buffer = new byte[packetSize];
            int bytesRead = inputStream.read(buffer);

            // Any short read, not only the last one in the file, gives a shorter packet. If the
            // stream is already at its end, read returns -1, the array allocation throws, and the
            // method returns false.
            if (bytesRead != packetSize) {
                byte[] dst = new byte[bytesRead];
                System.arraycopy(buffer, 0, dst, 0, bytesRead);
                buffer = dst;
            }

            // The packet is numbered by chunkCount, which advances only on ack, so a resent packet
            // keeps its number.
            currentPacket = new FramePacket(chunkCount, buffer, packetSize, maxChunkSize);
            sendCurrentPacket();

            return true;
        } catch (Exception e) {
            Log.d(TAG, "mldpPrepareNextPacket exception: " + e.getMessage());
            return false;
        }
    }


    private void sendCurrentPacket() {
        byte[] bytes = currentPacket.toBytes();
        int byteCount = bytes.length;
        int srcIndex = 0;

        // Clearing before sending keeps leftover bytes from the previous exchange from being taken
        // as this packet's reply.
        if (receiveBuffer != null) {
            receiveBuffer.clear();
        } else {
            receiveBuffer = new ArrayList<>();
        }

        Log.d(TAG, String.format(Locale.US, "Send #%03d/%03d (%s)", chunkCount + 1, getPacketCount(), ByteUtils.rangeToHexString(bytes, 0, 9, true)));
        do {
            // This local packetSize shadows the field and is the fragment length: 20 bytes or
            // whatever is left. A 1006-byte frame goes out as 50 writes of 20 bytes and one of 6.
            int packetSize;
            if (byteCount > 20) {
                packetSize = 20;
            } else {
                packetSize = byteCount;
            }

            byte[] temp = new byte[packetSize];
            System.arraycopy(bytes, srcIndex, temp, 0, packetSize);

            // The flag is reset before each write, so the wait below sees this fragment's
            // completion rather than an earlier one.
            transport.setWriteComplete(false);
            int counter1 = 0;
            // A write is retried every 2 ms for up to 300 attempts (about 0.6 s). The completion
            // wait then lasts up to about 2 s. In either case sending moves on to the next
            // fragment even if the limit is reached.
            while (!transport.writeMldpData(temp) && ++counter1 < 300) {
                try {
                    Thread.sleep(2, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            int counter2 = 0;
            while (!transport.isWriteComplete()) {
                if (++counter2 < 1000) {
                    try {
                        Thread.sleep(2, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            // Only full-size fragments are logged
            if (byteCount > 20) {
                Log.d(TAG, "Sent MLDP Packet: " + counter1 + " / " + counter2);
            }

            byteCount -= packetSize;
            srcIndex += packetSize;
            // Only first sends are counted, so a resend after a nack does not push progress past
            // the file size.
            if (chunkIndex == 0) {
                bytesSent += packetSize;
            }

        } while (byteCount > 0);
    }


    private void startMldpUpgrade() {
        Log.d(TAG, "mldpUpgradeStart()");

        TransmissionBundle bundle = new TransmissionBundle();
        // The response goes to finishUpgrade through onUpgradeStartResponse.
        bundle.addTransmission(connection.requestFirmwareUpgradeStart(connection.getTargetDevice()));
        bundle.setListener(this::onUpgradeStartResponse);

        connection.enqueueBundle(bundle);
    }


    private void onUpgradeStartResponse(ArrayList data) {
        finishUpgrade(connection.getFirmwareUpgradeStartResult(data));
    }

    private void finishUpgrade(StatusCode error) {
        // An error recorded earlier takes precedence over the upgrade's own status.
        if (result == null) {
            result = error;
        }

        if (result.isSuccess()) {
            listener.onData(result, null);
            handler.removeCallbacks(stateRunnable);
        } else {
            // On failure, maintenance mode is cleared after 400 ms; onClearMaintenanceResponse
            // then finds result set and reports it through state 12.
            state = 8;
            handler.postDelayed(stateRunnable, 400);
        }
    }
}
