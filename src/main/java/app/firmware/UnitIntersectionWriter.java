/*
 * Each unit passes through an asynchronous chain in which every request is queued as a
 * TransmissionBundle and its listener starts the next step: set ID, open file, write chunks, close
 * file, then processNextUnit. Unit index, byte offset and chunk index are shared fields reset per
 * unit, so only one chain may run at a time. Failures are collected as text and reported together
 * through the result callback once the list is exhausted, and progress advances in four steps per
 * unit.
 */
package app.firmware;

import android.app.Activity;

import app.ble.DeviceManager;
import app.ble.Protocol;
import app.ble.StatusCode;
import app.ble.TransmissionBundle;
import app.model.IntersectionInfo;

import java.util.ArrayList;
import java.util.List;

// Overwrites the Intersection Info block on every connected unit:
// sets intersection ID, opens the info file, writes it in 200-byte
// chunks, closes the file, and moves to the next unit.
public class UnitIntersectionWriter {
    private final Activity activity;
    private final DeviceManager unitApi;
    private final IntersectionInfo config;

    /**
     * Created only in start when units exist; each entry names the unit and the failed step.
     */
    private ArrayList<String> errors;
    private List<ButtonInfo> units;
    private ButtonInfo currentUnit;
    /**
     * Holds the encoded intersection info, the same bytes written to every unit.
     */
    private byte[] firmwareBytes;
    private int unitIndex = 0;
    private int byteOffset = 0;
    private int chunkIndex = 0;

    private DeviceCallback progressDialog;
    private ResultCallback2 callback;

    public UnitIntersectionWriter(Activity activity, DeviceManager unitApi, IntersectionInfo config) {
        this.activity = activity;
        this.unitApi = unitApi;
        this.config = config;
    }

    /**
     * Also reached after a failed chunk write, so a partly written file is still closed before
     * moving on.
     */
    private void finishUnit() {
        progressDialog.onProgress3(unitIndex * 4 + 4);
        TransmissionBundle bundle = new TransmissionBundle();
        bundle.addTransmission(unitApi.requestCloseFile(currentUnit.getLid()));
        bundle.setListener(this::onFinishUnit);
        unitApi.enqueueBundle(bundle);
    }

    /**
     * Runs whether or not the close succeeded; the busy flag set on open is cleared before the
     * next unit starts.
     */
    private void onFinishUnit(ArrayList responses) {
        unitApi.setBusy(false);
        unitIndex++;
        processNextUnit();
    }

    private void onOpenRetry(ArrayList responses) {
        // File is now closed; try to open it again
        openFile();
    }

    private void onFileOpened(ArrayList responses) {
        StatusCode code = unitApi.getOpenFileResult(responses);
        if (code == StatusCode.Success) {
            unitApi.setBusy(true);
            writeNextChunk();
        } else if (code == StatusCode.FileAlreadyOpen) {
            TransmissionBundle bundle = new TransmissionBundle();
            bundle.addTransmission(unitApi.requestCloseFile(currentUnit.getLid()));
            bundle.setListener(this::onOpenRetry);
            unitApi.enqueueBundle(bundle);
        } else {
            String error = currentUnit.getName() + ": Unable to write Intersection Info (" + code.name() + ")";
            errors.add(error);
            // Nothing was opened here, so the close step is skipped.
            unitIndex++;
            processNextUnit();
        }
    }

    private void onChunkWritten(ArrayList responses) {
        StatusCode code = unitApi.getFileWriteResult(responses);
        if (code == StatusCode.Success) {
            chunkIndex++;
            // Must stay equal to the chunk size in writeNextChunk, or data would be skipped or
            // resent.
            byteOffset += 200;
            writeNextChunk();
        } else {
            String error = currentUnit.getName() + ": Unable to write Intersection Info (" + code.name() + ")";
            errors.add(error);
            finishUnit();
        }
    }

    private void onIdSet(ArrayList responses) {
        Protocol.ResultCode code = unitApi.getSetIntersectionIdResult(responses);
        if (code == Protocol.ResultCode.Ok) {
            openFile();
        } else {
            String error = currentUnit.getName() + ": Unable to set Intersection ID (" + code.name() + ")";
            errors.add(error);
            unitIndex++;
            processNextUnit();
        }
    }

    private void showUnitProgress() {
        int index = unitIndex + 1;
        int total = units.size();
        String msg = index + " of " + total + " (" + currentUnit.getName() + ")";
        progressDialog.onMessage(msg);
    }

    private void openFile() {
        // Steps per unit are 1 set ID, 2 open, 3 write, 4 close; e.g. the third unit (index 2)
        // reports 9, 10, 11 and 12.
        progressDialog.onProgress3(unitIndex * 4 + 2);
        TransmissionBundle bundle = new TransmissionBundle();
        bundle.addTransmission(unitApi.requestOpenFile(currentUnit.getLid(), (byte) 11, 65535));
        bundle.setListener(this::onFileOpened);
        unitApi.enqueueBundle(bundle);
    }

    private void writeNextChunk() {
        progressDialog.onProgress3(unitIndex * 4 + 3);
        // An empty payload skips straight to closing the file.
        if (byteOffset < firmwareBytes.length) {
            TransmissionBundle bundle = new TransmissionBundle();
            // The last chunk may be short; e.g. 450 bytes go out as 200, 200 and 50 with chunk
            // indexes 0, 1 and 2.
            int byteCount = Math.min(firmwareBytes.length - byteOffset, 200);
            byte[] outBuffer = new byte[byteCount];
            System.arraycopy(firmwareBytes, byteOffset, outBuffer, 0, byteCount);
            bundle.addTransmission(unitApi.requestFileWrite(currentUnit.getLid(), outBuffer, chunkIndex));
            bundle.setListener(this::onChunkWritten);
            unitApi.enqueueBundle(bundle);
        } else {
            finishUnit();
        }
    }

    private void setIntersectionId() {
        progressDialog.onProgress3(unitIndex * 4 + 1);
        TransmissionBundle bundle = new TransmissionBundle();
        bundle.addTransmission(unitApi.requestSetIntersectionId(currentUnit.getLid(), config.getId()));
        bundle.setListener(this::onIdSet);
        unitApi.enqueueBundle(bundle);
    }

    private void processNextUnit() {
        progressDialog.onProgress3(unitIndex * 4);
        if (unitIndex < units.size()) {
            currentUnit = units.get(unitIndex);
            byteOffset = 0;
            chunkIndex = 0;

            // Only iNS units are written; others are logged as errors, and the method recurses to
            // the next unit without sending anything.
            if (currentUnit.getModel() != DeviceManager.DeviceModel.iNS) {
                String error = currentUnit.getName() + ": Incompatible device type (" +
                        unitApi.describeDeviceState(currentUnit.getLid()) + ").";
                errors.add(error);
                unitIndex++;
                processNextUnit();
            } else {
                // Update the progress dialog with the current unit
                activity.runOnUiThread(this::showUnitProgress);
                setIntersectionId();
            }
        } else {
            StringBuilder label = new StringBuilder();
            // With no errors the callback receives an empty string.
            if (errors.size() > 0) {
                label.append("One or more errors occurred on the following unit(s):\n");
                for (String error : errors) {
                    label.append("  ").append(error).append("\n");
                }
            }
            callback.onResult(label.toString());
        }
    }

    public void start(DeviceCallback progressDialog, ResultCallback2 callback) {
        this.progressDialog = progressDialog;
        this.callback = callback;

        // Per-run state is reset here; errors is replaced only when at least one unit is
        // connected.
        firmwareBytes = config.encode().getBytes();
        unitIndex = 0;
        units = unitApi.getButtons();

        if (units.size() > 0) {
            currentUnit = units.get(unitIndex);
            errors = new ArrayList<>();
            int index = unitIndex + 1;
            int total = units.size();
            String msg = index + " of " + total + " (" + currentUnit.getName() + ")";
            // Passes four times the unit count, the highest value the step methods report.
            this.progressDialog.onErrorReport(total * 4, msg, null);
            processNextUnit();
        } else {
            callback.onResult("No buttons are connected.");
        }
    }
}
