/*
 * Streams a firmware file's bytes to a device in blocks, each split into MTU-sized chunks and
 * acknowledged asynchronously. startTransfer opens the stream, and onFileOpened takes the block
 * size and MTU from the open reply and calls writeNextBlock. That asks the device to start a block
 * with its CRC16, and onBlockStartResponse then sends the chunks through writeBlock. Write
 * statuses arrive through the async listener registered in the constructor and are handled on a
 * one-shot executor thread; they advance to the next block, resend missing chunks or close the
 * stream. awaitingResponse and a five-second main-looper timeout guard each outstanding block, and
 * closing ends by reporting errorMessage to the listener.
 */
package app.ble;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.model.ByteUtils;
import app.model.CallCode;

import app.firmware.DeviceCallback;
import app.firmware.FirmwareFile;
import app.firmware.RecordPacket;
import app.firmware.StatusHeader;
import app.firmware.FileWritePacket;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FileTransfer {
    private DeviceCallback view;
    private DeviceManager device;
    private FirmwareFile fileEntry;
    /**
     * Chunks of the block currently in flight, kept so a MissingChunks status can resend
     * individual chunks by index.
     */
    private ArrayList<byte[]> chunks;
    /**
     * Seconds taken by at most the last five blocks, used for the remaining-time estimate.
     */
    private ArrayList<Double> blockDurations;
    /**
     * True while a block's write status is outstanding; handleWriteStatus and onTimeout both
     * ignore events while it is false.
     */
    private boolean awaitingResponse;
    private int blockIndex;
    private int blockSize;
    /**
     * Set to the open reply's sequence plus 3; each chunk carries mtu - 4 data bytes.
     */
    private int mtu;
    /**
     * Counts out-of-order start-block replies for the current block; writeNextBlock gives up once
     * it exceeds 3.
     */
    private int retryCount;
    private int chunkErrors;
    /**
     * Byte offset in the file where the next block begins.
     */
    private int bytesSent;
    private Date startTime;
    private Date blockStartTime;
    private TimeoutTimer timeoutTimer;
    private Handler handler;
    private String fileName;
    private TransferListener listener;
    private String errorMessage;
    /**
     * Lets a failed open be followed by only one close-and-reopen attempt per startTransfer.
     */
    private boolean openRetried;
    private Context context;
    private int progress;

    private static final String TAG = "n";

    public interface TransferListener {
        void report(String message);
    }

    public FileTransfer(Context context, FirmwareFile fileEntry, DeviceManager device, DeviceCallback view, TransferListener listener) {
        this.awaitingResponse = false;
        this.blockDurations = new ArrayList<>();
        this.handler = new Handler(Looper.getMainLooper());
        this.timeoutTimer = new TimeoutTimer(handler);
        this.listener = listener;
        this.context = context;
        this.view = view;
        this.device = device;
        this.fileEntry = fileEntry;

        // Every async response from the device is routed into onAsyncResponse for the lifetime of
        // this object.
        device.setAsyncResponseListener(this::onAsyncResponse);
    }

    // Fires when no write status arrives within 5 seconds.
    private class TimeoutTimer implements Runnable {
        private Handler handler;

        TimeoutTimer(Handler handler) {
            this.handler = handler;
        }

        public void cancelTimer() {
            // Clears every pending post on this handler, so a restart never leaves two timeouts
            // queued.
            handler.removeCallbacksAndMessages(null);
        }

        public void startTimer() {
            handler.postDelayed(this, 5000L);
        }

        @Override
        public void run() {
            // Runs on the main looper; onTimeout is synchronized with handleWriteStatus, which
            // runs on an executor thread.
            handleTimeout(FileTransfer.this);
        }
    }

    private void resetTimeout() {
        timeoutTimer.cancelTimer();
        timeoutTimer.startTimer();
    }

    private void cancelTimeout() {
        timeoutTimer.cancelTimer();
    }

    private void updateProgress() {
        String UNKNOWN_DIVIDE = "-:--";
        // Ceiling division, e.g. 1000 bytes with blockSize 256 gives 3 full blocks plus 1 partial,
        // so 4.
        int totalBlocks = fileEntry.getData().length / blockSize + (fileEntry.getData().length % blockSize == 0 ? 0 : 1);

        // Counts the current block as done, so block index 0 of 4 shows 25%.
        double blockProgress = (double) (this.blockIndex + 1) / (double) totalBlocks;
        int elapsed = (int) (((double) new Date().getTime() - (double) startTime.getTime()) / 1000.0);
        int elapsedMinutes = elapsed / 60;
        int elapsedSeconds = elapsed % 60;
        String elapsedStr = String.format(Locale.US, "%d:%02d", elapsedMinutes, elapsedSeconds);
        double timeTaken = ((double) new Date().getTime() - (double) blockStartTime.getTime()) / 1000.0;

        // Keep the durations of the last five blocks for the remaining time estimate.
        if (this.blockIndex >= 1) {
            while (this.blockDurations.size() >= 5) {
                this.blockDurations.remove(0);
            }
            this.blockDurations.add(timeTaken);
        }

        String remainingStr = UNKNOWN_DIVIDE;
        // An estimate appears only once five durations exist, e.g. an average of 2.0 s with 10
        // blocks left gives 20 s, shown as "0:20".
        if (this.blockDurations.size() == 5) {
            double avgDuration = averageBlockDuration();
            if (avgDuration > 0) {
                int blocksLeft = totalBlocks - (this.blockIndex + 1);
                int remaining = (int) (avgDuration * (double) blocksLeft);
                int remainingMins = remaining / 60;
                int remainingSecs = remaining % 60;
                remainingStr = String.format(Locale.US, "%d:%02d", remainingMins, remainingSecs);
            }
        }

        Log.d(TAG, String.format(Locale.US, "Writing block %d of %d (%.1f%%)", blockIndex + 1, totalBlocks, (double) blockProgress * 100));

        // The value in parentheses after the block counts is timeTaken, the seconds since the
        // previous block started.
        String summary = String.format(Locale.US,
                "Elapsed: %s\n" +
                        "Remain: %s\n" +
                        "Blocks: %d/%d (%.2f)\n" +
                        "Chunk Resends: %d\n" +
                        "%.1f%%",
                elapsedStr,
                remainingStr, blockIndex + 1,
                totalBlocks,
                timeTaken,
                this.chunkErrors,
                (double) blockProgress * 100);

        updateStatusText(summary, (int) ((double) blockProgress * 100));
    }

    /**
     * Progress is reported before blockStartTime is reset, so timeTaken covers the whole previous
     * block including its status exchange.
     */
    private void writeBlock(byte[] details) {
        updateProgress();
        blockStartTime = new Date();
        // A fraction from 0 to 1, not a percentage, although the log prints it with a percent
        // sign.
        double progress = ((double) bytesSent / (double) fileEntry.getData().length);
        Log.d(TAG, "Writing new block " + blockIndex + " | Total Chunk Errors So Far: " + chunkErrors + " | Progress: " + bytesSent + " of " + fileEntry.getData().length + " (" + String.format(Locale.US, "%2.2f", progress) + "%)");
        int chunkSize = mtu - 4;
        splitIntoChunks(details, chunkSize);
        // The flag is set and the timer armed before sending, so a status that arrives quickly is
        // not dropped as unexpected.
        this.awaitingResponse = true;
        resetTimeout();
        sendChunks(this.chunks, null);
    }

    // Sends all chunks of the block, or only the listed missing ones followed by an end marker.
    private void sendChunks(ArrayList<byte[]> chunks, ArrayList<Integer> missingChunks) {
        // Index 255 marks the end of a resend batch.
        byte endChunkIndex = (byte) 255;
        ArrayList<Packet[]> transmissions = new ArrayList<>();
        if (missingChunks != null) {
            for (Integer index : missingChunks) {
                try {
                    byte chunkIndex = index.byteValue();
                    byte[] chunkData = chunks.get(index);
                    transmissions.add(device.buildStreamWrite(CallCode.PEDESTRIAN_62, chunkIndex, chunkData, mtu));
                } catch (Exception e) {
                    Log.d(TAG, "Unable to resend block " + index + " -- " + e.getMessage());
                    e.printStackTrace();
                }
            }
            transmissions.add(device.buildStreamWrite(CallCode.PEDESTRIAN_62, endChunkIndex, new byte[0], mtu));
        } else {
            // A full send numbers chunks 0, 1, 2 and so on as a byte, in list order.
            byte currentIndex = 0;
            for (byte[] chunk : chunks) {
                transmissions.add(device.buildStreamWrite(CallCode.PEDESTRIAN_62, currentIndex, chunk, mtu));
                currentIndex++;
            }
        }

        // Transmissions are only written when the device is a GattClient; for any other
        // DeviceManager nothing is sent.
        if (device instanceof GattClient) {
            ((GattClient) device).writeBlock(transmissions);
        }
    }

    /**
     * Sends the start-block request for the block at bytesSent, or closes the stream when no bytes
     * remain.
     */
    private void writeNextBlock() {
        Log.d(TAG, "Writing next block: " + blockIndex);
        // Four out-of-order replies for one block end the transfer with an error message.
        if (retryCount > 3) {
            errorMessage = "I've tried 3 times to send block " + blockIndex + " and I'm giving up now.";
            closeFile();
            return;
        }
        int remainingBytes = this.fileEntry.getData().length - bytesSent;
        if (remainingBytes > 0) {
            int readBytesSize = Math.min(blockSize, remainingBytes);
            byte[] blockData = new byte[readBytesSize];
            System.arraycopy(fileEntry.getData(), bytesSent, blockData, 0, blockData.length);
            // CRC16 over this block only, seeded with 65535; the start request carries the block
            // index, this CRC and the block length.
            int hash = ByteUtils.crc16(blockData, 0, blockData.length, 65535);
            TransmissionBundle writeNextBlock = new TransmissionBundle()
                    .addTransmission(device.requestStartBlock(CallCode.PEDESTRIAN_62, blockIndex, hash, blockData.length))
                    .setListener((responses) -> onBlockStartResponse(blockData, responses));
            device.enqueueBundle(writeNextBlock);
        } else {
            closeFile();
        }
    }

    private synchronized void handleWriteStatus(FileWritePacket writeStatus) {
        // A status that arrives with nothing outstanding, such as one after a timeout closed the
        // stream, is dropped.
        if (!this.awaitingResponse || writeStatus == null) {
            return;
        }

        // A block timeout that lists no chunks only restarts the timer and keeps waiting for
        // another status.
        if (writeStatus.getNodeType() == FileStreamMessage.ResultCode.BlockTimeout && writeStatus.getPayload().length == 0) {
            resetTimeout();
            Log.d(TAG, "Received block timeout for block " + writeStatus.getStartIndex() + ", but no missing chunks specified.");
            return;
        }

        // Cleared before the switch; only the MissingChunks branch sets it again.
        this.awaitingResponse = false;
        cancelTimeout();

        ArrayList<Integer> missingChunks = new ArrayList<>();
        StringBuilder stringBuilder = new StringBuilder();
        byte[] payload = writeStatus.getPayload();

        // The payload lists missing chunk numbers as 16-bit values.
        if (payload.length > 0) {
            int i = 0;
            while (i < payload.length) {
                // A trailing odd byte is skipped, e.g. a 5-byte payload yields two chunk numbers.
                if (payload.length >= i + 2) {
                    int missingChunk = ByteUtils.readUint16(payload, i);
                    missingChunks.add(missingChunk);
                    stringBuilder.append(missingChunk);
                    stringBuilder.append(",");
                }
                i += 2;
            }
        }

        if (stringBuilder.length() > 0) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            Log.d(TAG, "missingChunks array: [" + stringBuilder.toString() + "]");
        }

        // CorruptBlock breaks without calling advanceBlock, so writeNextBlock restarts the same
        // block from the same offset.
        switch (writeStatus.getNodeType()) {
            case Complete:
                closeFile();
                return;
            case BlockComplete:
                Log.d(TAG, "Completed block #" + writeStatus.getStartIndex());
                advanceBlock();
                break;
            case MissingChunks:
                Log.d(TAG, "Resending missing chunks.");
                // Counts every resent chunk across the transfer, shown as "Chunk Resends".
                chunkErrors += missingChunks.size();
                awaitingResponse = true;
                resetTimeout();
                sendChunks(chunks, missingChunks);
                return;
            case CorruptBlock:
                break;
            default:
                errorMessage = "Received unexpected response [WriteStatus." + writeStatus.getNodeType().name() + "].";
                closeFile();
                return;
        }

        writeNextBlock();
    }

    /**
     * Acts only if a status is still outstanding; a status handled first clears the flag and makes
     * this a no-op.
     */
    private synchronized void onTimeout() {
        if (!this.awaitingResponse) {
            return;
        }
        this.awaitingResponse = false;
        errorMessage = "Timeout occurred while waiting for WriteStatus response.";
        Log.d(TAG, "Timeout occurred while waiting for WriteStatus response.");
        closeFile();
    }

    static void handleTimeout(FileTransfer owner) {
        owner.onTimeout();
    }

    /**
     * Example with chunkSize 243: 600 bytes gives 243, 243 and 114; 486 bytes gives 243 and 243
     * because the test is strict; empty input gives one empty chunk through the do-while.
     */
    private void splitIntoChunks(byte[] details, int chunkSize) {
        this.chunks = new ArrayList<>();
        int offset = 0;
        do {
            if (offset + chunkSize < details.length) {
                byte[] chunk = new byte[chunkSize];
                System.arraycopy(details, offset, chunk, 0, chunkSize);
                this.chunks.add(chunk);
                offset += chunkSize;
                continue;
            }
            int chunkSize2 = details.length - offset;
            byte[] chunk = new byte[chunkSize2];
            System.arraycopy(details, offset, chunk, 0, chunkSize2);
            this.chunks.add(chunk);
            offset += chunkSize2;
        } while (offset < details.length);
    }

    /**
     * The close reply is passed to onFileClosed without being inspected.
     */
    private void closeFile() {
        Log.d(TAG, "Closing file.");
        TransmissionBundle closeFile = new TransmissionBundle()
                .addTransmission(device.requestClose(CallCode.PEDESTRIAN_62))
                .setListener(this::onFileClosed);
        device.enqueueBundle(closeFile);
    }

    /**
     * Requests a stream sized to the whole file and passes getMaxPacketSize() minus 3;
     * onFileOpened adds 3 back to the returned sequence to get mtu.
     */
    private void openFile() {
        TransmissionBundle openFile = new TransmissionBundle();
        openFile.addTransmission(this.device.requestOpen(
                CallCode.PEDESTRIAN_62,
                true,
                this.fileEntry.getData().length,
                0L,
                this.device.getMaxPacketSize() - 3,
                this.fileEntry.getFileType(),
                this.fileEntry.getDestination()));
        openFile.setListener(this::onFileOpened);

        device.enqueueBundle(openFile);
    }

    private double averageBlockDuration() {
        double sum = 0;
        double count = 0;
        for (Double number : this.blockDurations) {
            sum += number;
            count++;
        }
        // With no durations recorded this returns 0, which updateProgress treats as no estimate.
        return count > 0 ? sum / count : 0;
    }

    /**
     * The offset is clamped to the file length, e.g. 1000 bytes with blockSize 256 goes 768 to
     * 1000 after the fourth block, so writeNextBlock then closes.
     */
    private void advanceBlock() {
        blockIndex++;
        retryCount = 0;
        bytesSent = Math.min(bytesSent + blockSize, fileEntry.getData().length);
    }

    /**
     * Ends every path that went through closeFile, successful or not, by clearing busy and
     * reporting errorMessage.
     */
    private void onFileClosed(ArrayList<Response> list) {
        Log.d(TAG, "File Closed... performing onWriteCompleted.");
        this.device.setBusy(false);
        this.listener.report(errorMessage);
    }

    private void retryOpenFile(ArrayList<Response> list) {
        openFile();
    }

    /**
     * Parses the open reply and starts writing, retries once, or reports an error without closing.
     */
    private void onFileOpened(ArrayList<Response> list) {
        RecordPacket openFile = device.parseFileStreamOpen(list);
        if (openFile != null) {
            // A zero block size counts as a failure, which also keeps the block-count divisions in
            // updateProgress from dividing by zero.
            if (openFile.getNodeType() == FileStreamMessage.ResultCode.Ok && openFile.getThirdValue() != 0L) {
                blockIndex = 0;
                mtu = openFile.getSequence() + 3;
                blockSize = (int) openFile.getThirdValue();
                bytesSent = 0;
                blockStartTime = new Date();
                device.setBusy(true);
                int fullBlocks = fileEntry.getData().length / blockSize;
                int lastBlockSize = fileEntry.getData().length % blockSize;
                showFileInfo(fileName, "");
                setProgressBar(100);
                updateProgress();
                Log.d(TAG, "File Opened " + openFile.getNodeType().name() + ". Starting to write to file with MTU(" + mtu + "), BlockSize(" + blockSize + ")");
                writeNextBlock();
            } else {
                Log.d(TAG, "File open failed [FileStreamStatus." + openFile.getNodeType().name() + "] with block size of " + openFile.getThirdValue());
                // Close any stale stream once and try opening again.
                if (!openRetried) {
                    openRetried = true;

                    TransmissionBundle closeFile = new TransmissionBundle()
                            .addTransmission(device.requestClose(CallCode.PEDESTRIAN_62))
                            .setListener(this::retryOpenFile);
                    device.enqueueBundle(closeFile);
                } else {
                    // On the second failure the listener gets the status directly; no close is
                    // sent and busy is left as it was.
                    listener.report("Error while opening file: " + "Status." + openFile.getNodeType().name());
                }
            }
        } else {
            listener.report("No response from FileStreamOpen command.");
        }
    }

    private void handleWriteResponse(Response asyncResponse) {
        // A status that wrapStatus cannot build arrives as null and is ignored by
        // handleWriteStatus.
        FileWritePacket writeStatus = device.wrapStatus(asyncResponse);
        handleWriteStatus(writeStatus);
    }

    /**
     * Each response gets its own single-thread executor; shutdown still lets the scheduled task
     * run, so handling happens off the caller's thread and the thread ends afterwards.
     */
    private void onAsyncResponse(Response asyncResponse) {
        Log.d(TAG, "Received async response.");
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.schedule(() -> {
            handleWriteResponse(asyncResponse);
        }, 1L, TimeUnit.MILLISECONDS);
        executor.shutdown();
    }

    private void showProgress(int percentComplete, String progressMessage) {
        view.onProgress3(percentComplete);
        view.onText(progressMessage);
    }

    private void showFileSummary(String stateMessage, String destinationSubPath) {
        view.onText(stateMessage);
        view.onProgress3(0);
        view.onMessage(destinationSubPath);
        view.onStateChanged(true, true, true);
    }

    private void resetProgressBar() {
        view.onSelected(progress);
        view.onProgress3(0);
    }

    /**
     * A matching Ok reply sends the block, a mismatched index counts a retry and restarts the
     * request, a null reply restarts without counting, and any other status closes with an error.
     */
    private void onBlockStartResponse(byte[] blockData, ArrayList<Response> list) {
        Log.d(TAG, "FileStreamStartBlock: Response Received.");
        String info;
        StatusHeader response = device.parseStartBlockResponse(list);
        if (response != null) {
            if (response.getNodeType() == FileStreamMessage.ResultCode.Ok) {
                if (blockIndex == response.getHeaderValue()) {
                    Log.d(TAG, "Successfully started new block: " + response.getHeaderValue());
                    retryCount = 0;
                    writeBlock(blockData);
                    return;
                }
                ++retryCount;
                info = "WriteNextBlock response came out of order.  Asked for " + blockIndex + " but got " + response.getHeaderValue() + ". Retrying.";
            } else {
                errorMessage = "Received error [Status." + response.getNodeType().name() + "] while attempting to write block " + blockIndex + ".";
                closeFile();
                return;
            }
        } else {
            info = "Response from FileStreamStartBlock is null... retrying.";
        }
        Log.d(TAG, info);
        writeNextBlock();
    }

    /**
     * The context passed to the constructor must be an Activity, or this cast throws.
     */
    private void updateStatusText(String message, int progress) {
        ((Activity) context).runOnUiThread(() -> showProgress(progress, message));
    }

    void setProgressBar(int value) {
        this.progress = value;
        ((Activity) context).runOnUiThread(this::resetProgressBar);
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Rejects a missing file or missing data before anything is sent, then records the start time
     * used by every elapsed-time reading.
     */
    public void startTransfer() {
        if (this.fileEntry == null || this.fileEntry.getData() == null) {
            listener.report("SendFileEntry is incomplete.");
            return;
        }
        Log.d(TAG, "Writing " + this.fileEntry.getFileName() + " with " + this.fileEntry.getData().length + " bytes.");

        startTime = new Date();
        this.openRetried = false;

        this.openFile();
    }

    /**
     * operationType ends up in onMessage and stateMessage in onText, in that crossed order.
     */
    public void showFileInfo(String operationType, String stateMessage) {
        ((Activity) context).runOnUiThread(() -> showFileSummary(stateMessage, operationType));
    }
}
