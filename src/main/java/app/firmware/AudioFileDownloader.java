/*
 * Downloads one file from a BLE device into app-private storage, 200 bytes per read, and reports
 * progress to a DeviceCallback on the UI thread. A caller gets an instance from create and then
 * calls openOutputFile. That opens the local stream; startDownload then asks the device for the
 * file size, and openRemoteFile enters maintenance mode and opens the remote file. readNextChunk
 * then queues one read at a time and appends each result until EOF or an error. Every path after
 * the remote open ends in closeTransfer, which closes both files, leaves maintenance mode and
 * hands the final StatusCode, Success included, to TransferCallback.onFailure.
 */
package app.firmware;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.ble.DeviceManager;
import app.ble.GattClient;
import app.ble.Response;
import app.ble.StatusCode;
import app.ble.TransmissionBundle;

import app.model.ByteUtils;
import app.model.CallCode;
import app.model.Pair;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class AudioFileDownloader
{
    private static final String TAG = "o";

    private Context context;
    /**
     * Receives all UI updates, but only through runOnUiThread on the context, which therefore has
     * to be an Activity.
     */
    private DeviceCallback display;
    private DeviceManager deviceManager;
    private TransferCallback callback;
    private String fileName;
    /**
     * Sent as a byte in the file-info request and, on the tagged path, as the open argument.
     */
    private int fileTag;
    private int maxProgress;
    private long fileSize;
    private boolean useFileTag;
    /**
     * Expected number of reads, ceil(fileSize / 200); it feeds the progress maximum and the
     * remaining-time estimate.
     */
    private int totalChunks;
    /**
     * Count of chunks appended so far; it also drives the progress bar.
     */
    private int chunksWritten;
    private OutputStream outputStream;
    /**
     * Set once the size is known, so elapsed time includes opening the remote file but not the
     * size query.
     */
    private long startTime;

    /**
     * The only outcome callback: it receives Success as well as every failure code.
     */
    public interface TransferCallback
    {
        void onFailure(StatusCode status);
    }

    /**
     * Private; instances come only from create, which admits BLE managers alone.
     */
    private AudioFileDownloader(Context ctx, DeviceCallback v, DeviceManager dev, TransferCallback ecallback, String fname, int fileTag)
    {
        this.context = null;
        this.display = null;
        this.deviceManager = null;
        this.callback = null;
        this.fileName = "";
        this.fileTag = 0;
        this.maxProgress = 0;
        this.fileSize = 0;
        // Defaults to true, which selects the tag-based open request in openRemoteFile.
        this.useFileTag = true;
        this.totalChunks = 0;
        this.context = ctx;
        this.display = v;
        this.deviceManager = dev;
        this.callback = ecallback;
        this.fileName = fname;
        this.fileTag = fileTag;
    }

    /**
     * Tears down a transfer for every outcome. The local stream is closed first, and the partial
     * file is deleted for any code other than Success. The remote close and the maintenance-mode
     * exit are queued even if that local step threw. Connection priority and the busy flag are
     * restored only after the device answers, and the code is reported after that.
     */
    private void closeTransfer(StatusCode code)
    {
        try
        {
            this.outputStream.close();
            if (code != StatusCode.Success)
            {
                ByteUtils.deleteFile(this.context, this.fileName);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        TransmissionBundle bundle = new TransmissionBundle();
        bundle.addTransmission(this.deviceManager.requestCloseFile(CallCode.PEDESTRIAN_62));
        bundle.addTransmission(this.deviceManager.requestSetMaintenanceMode(CallCode.PEDESTRIAN_62, false));
        bundle.setListener(new TransmissionBundle.BundleCallback()
        {
            @Override
            public void onComplete(ArrayList<Response> responses)
            {
                ((GattClient) AudioFileDownloader.this.deviceManager).setConnectionPriority(false);
                AudioFileDownloader.this.deviceManager.setBusy(false);
                AudioFileDownloader.this.callback.onFailure(code);
            }
        });
        this.deviceManager.enqueueBundle(bundle);
    }

    /**
     * Requires outputStream to be open already, which openOutputFile guarantees by calling this
     * only after a successful open.
     */
    private void startDownload()
    {
        this.showStatus("Extracting Audio", "Preparing to download...");
        TransmissionBundle bundle = new TransmissionBundle();
        bundle.addTransmission(this.deviceManager.requestFileInfo(CallCode.PEDESTRIAN_62, (byte) this.fileTag));
        bundle.setListener(new TransmissionBundle.BundleCallback()
        {
            @Override
            public void onComplete(ArrayList<Response> responses)
            {
                Pair pair = AudioFileDownloader.this.deviceManager.parseFileInfo(responses);
                if ((pair != null) && (pair.first == StatusCode.Success))
                {
                    AudioFileDownloader.this.fileSize = ((Long) pair.second).longValue();
                    // The file is read in chunks of 200 bytes
                    AudioFileDownloader.this.totalChunks = ((int) Math.ceil(AudioFileDownloader.this.fileSize / 200.0D));
                    AudioFileDownloader.this.setMaxProgress(AudioFileDownloader.this.totalChunks);
                    AudioFileDownloader.this.startTime = System.currentTimeMillis();
                    AudioFileDownloader.this.openRemoteFile();
                }
                else
                {
                    // The remote file was never opened here, so only the local file is cleaned up
                    // and no closeTransfer bundle is sent.
                    try
                    {
                        AudioFileDownloader.this.outputStream.close();
                        ByteUtils.deleteFile(AudioFileDownloader.this.context, AudioFileDownloader.this.fileName);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // A null parse result means no usable reply, so it is reported as
                    // CommunicationFailure.
                    AudioFileDownloader.this.callback.onFailure(pair != null ? (StatusCode) pair.first : StatusCode.CommunicationFailure);
                    return;
                }
            }
        });
        this.deviceManager.enqueueBundle(bundle);
    }

    /**
     * Sends maintenance mode and the open request in one bundle, so the open follows the mode
     * change. useFileTag decides whether the open carries the file tag or zero.
     */
    private void openRemoteFile()
    {
        TransmissionBundle bundle = new TransmissionBundle();
        if (this.useFileTag)
        {
            bundle.addTransmission(this.deviceManager.requestSetMaintenanceMode(CallCode.PEDESTRIAN_62, true));
            bundle.addTransmission(this.deviceManager.requestOpenFile(CallCode.PEDESTRIAN_62, (byte) 9, this.fileTag));
        }
        else
        {
            bundle.addTransmission(this.deviceManager.requestSetMaintenanceMode(CallCode.PEDESTRIAN_62, true));
            bundle.addTransmission(this.deviceManager.requestOpenFile(CallCode.PEDESTRIAN_62, (byte) 11, 0));
        }
        bundle.setListener(new TransmissionBundle.BundleCallback()
        {
            @Override
            public void onComplete(ArrayList<Response> responses)
            {
                StatusCode code = AudioFileDownloader.this.deviceManager.getOpenFileResult(responses);
                if (code != StatusCode.Success)
                {
                    // closeTransfer still sends the close and the maintenance-off requests,
                    // undoing the mode set just above.
                    AudioFileDownloader.this.closeTransfer(code);
                }
                else
                {
                    ((GattClient) AudioFileDownloader.this.deviceManager).setConnectionPriority(true);
                    AudioFileDownloader.this.deviceManager.setBusy(true);
                    AudioFileDownloader.this.readNextChunk();
                }
            }
        });
        this.deviceManager.enqueueBundle(bundle);
    }

    // Reads the next chunk and appends it to the output file until EOF or an error
    private void readNextChunk()
    {
        // The next read is queued only from this listener, so at most one read is outstanding and
        // chunks are appended in order.
        TransmissionBundle bundle = new TransmissionBundle();
        bundle.addTransmission(this.deviceManager.requestFileRead(CallCode.PEDESTRIAN_62, 200));
        bundle.setListener(new TransmissionBundle.BundleCallback()
        {
            @Override
            public void onComplete(ArrayList<Response> responses)
            {
                FileReadResponse readResponse = AudioFileDownloader.this.deviceManager.wrapFileReadResponse(responses);
                Log.d(TAG, "FileReadResponse: " + readResponse.getStatus() + " - " + readResponse.getData());
                // Data is null whenever the reply had no payload of at least 2 bytes. That
                // includes every status other than NoEOF and EOF, so those transfers end as
                // CommunicationFailure.
                if (readResponse.getData() != null)
                {
                    switch (readResponse.getStatus())
                    {
                        case NoEOF:
                            try
                            {
                                // A write failure ends the transfer as FileIntegrityFailed, which
                                // also deletes the partial file.
                                AudioFileDownloader.this.outputStream.write(readResponse.getData());
                                AudioFileDownloader.this.chunksWritten = 1 + AudioFileDownloader.this.chunksWritten;
                                AudioFileDownloader.this.updateProgress(AudioFileDownloader.this.chunksWritten);
                                AudioFileDownloader.this.readNextChunk();
                            }
                            catch (Exception ex2)
                            {
                                ex2.printStackTrace();
                                AudioFileDownloader.this.closeTransfer(StatusCode.FileIntegrityFailed);
                            }
                            break;
                        case EOF:
                            try
                            {
                                // The final, possibly short chunk is written and counted before
                                // closing with Success, so the file is kept.
                                AudioFileDownloader.this.outputStream.write(readResponse.getData());
                                AudioFileDownloader.this.chunksWritten = 1 + AudioFileDownloader.this.chunksWritten;
                                AudioFileDownloader.this.updateProgress(AudioFileDownloader.this.chunksWritten);
                                AudioFileDownloader.this.closeTransfer(StatusCode.Success);
                            }
                            catch (Exception ex1)
                            {
                                ex1.printStackTrace();
                                AudioFileDownloader.this.closeTransfer(StatusCode.FileIntegrityFailed);
                            }
                            break;
                        case FileSystemError:
                            AudioFileDownloader.this.closeTransfer(StatusCode.FileSystemError);
                            break;
                        case CommError:
                            AudioFileDownloader.this.closeTransfer(StatusCode.CommunicationFailure);
                            break;
                    }
                }
                else
                {
                    AudioFileDownloader.this.closeTransfer(StatusCode.CommunicationFailure);
                }
            }
        });
        this.deviceManager.enqueueBundle(bundle);
    }

    /**
     * Returns null when the manager is null or not connected over BLE; callers must check before
     * use.
     */
    public static AudioFileDownloader create(Context ctx, DeviceCallback v, DeviceManager dev, TransferCallback ecallback, String fname, int fileTag)
    {
        AudioFileDownloader fileWriter = null;
        if ((dev != null) && (dev.getConnectionType() == DeviceManager.ConnectionType.BLE))
        {
            fileWriter = new AudioFileDownloader(ctx, v, dev, ecallback, fname, fileTag);
        }
        return fileWriter;
    }

    /**
     * Posts to the UI thread because the callbacks arrive on BLE threads; a context that is not an
     * Activity throws ClassCastException.
     */
    void showProgress(final String message, final int progress)
    {
        ((Activity) this.context).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AudioFileDownloader.this.display.onProgress3(progress);
                AudioFileDownloader.this.display.onText(message);
            }
        });
    }

    /**
     * Resets the bar to 0 while showing the heading and detail text.
     */
    void showStatus(final String message, final String text)
    {
        ((Activity) this.context).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AudioFileDownloader.this.display.onText(text);
                AudioFileDownloader.this.display.onProgress3(0);
                AudioFileDownloader.this.display.onMessage(message);
                AudioFileDownloader.this.display.onStateChanged(true, true, true);
            }
        });
    }

    /**
     * The field is assigned before posting, so the runnable reads the new maximum.
     */
    void setMaxProgress(int value)
    {
        this.maxProgress = value;
        ((Activity) this.context).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AudioFileDownloader.this.display.onSelected(AudioFileDownloader.this.maxProgress);
                AudioFileDownloader.this.display.onProgress3(0);
            }
        });
    }

    /**
     * Entry point. Mode 0 is Context.MODE_PRIVATE, which replaces any existing file of that name.
     * If the open fails, OperationFailed is reported and the device is never contacted.
     */
    public void openOutputFile()
    {
        try
        {
            this.outputStream = this.context.openFileOutput(this.fileName, 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            this.callback.onFailure(StatusCode.OperationFailed);
            return;
        }
        startDownload();
    }

    // Estimates the remaining time from the average time per chunk so far
    void updateProgress(int progress)
    {
        // Skipped for the first chunk, because the average needs at least one completed interval
        // after it.
        if (this.chunksWritten > 1)
        {
            long elapsedTime = System.currentTimeMillis() - this.startTime;
            double percentComplete = progress / (double) this.maxProgress * 100.0D;
            // For example, 11 chunks in 5000 ms gives 5000 / 10 = 500 ms per chunk. With 50 total
            // chunks that leaves 500 * 39 = 19500 ms, shown as "Elapsed: 0:05 | Remain: 0:19 |
            // 22.0%".
            double timePerChunk = (double) elapsedTime / (this.chunksWritten - 1);
            double millisecondsRemaining = timePerChunk * (this.totalChunks - this.chunksWritten);
            long elapsedSeconds = elapsedTime / 1000L;
            // Locale.US keeps the decimal point a period whatever the device language.
            String progressMessage = String.format(Locale.US, "Elapsed: %d:%02d | Remain: %d:%02d | %.1f%%", new Object[] {
                    Integer.valueOf((int) (elapsedSeconds / 60L)),
                    Integer.valueOf((int) (elapsedSeconds % 60L)),
                    Integer.valueOf((int) (millisecondsRemaining / 1000.0D / 60.0D)),
                    Integer.valueOf((int) ((millisecondsRemaining / 1000.0D) % 60.0D)),
                    Double.valueOf(percentComplete)
            });
            Log.d(TAG, "Progress: " + progress + "/" + (double) this.maxProgress + " = " + percentComplete);
            this.showProgress(progressMessage, progress);
        }
    }
}
