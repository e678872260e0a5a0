/*
 * Collects an SDLC status report from a device in three chained requests and lays it out as a flat
 * list of labeled rows. refresh asks for data section 2 and parses frame counters from the reply.
 * If they are valid it asks for section 0 and parses error counters; if those are valid it asks
 * for section 1 and parses status flags. Each step runs in the listener of the bundle queued by
 * the step before, and each branch ends by queuing the next request or calling onComplete. The
 * rows built in the constructor map each position to a section and an index, which the label and
 * value getters resolve against the current counters and flags.
 */
package app.firmware;

import android.content.Context;

import com.weldelio.eng.polarafieldservice.R;

import app.ble.DeviceManager;
import app.ble.Response;
import app.ble.TransmissionBundle;
import app.model.ByteUtils;
import app.model.Pair;

import java.util.ArrayList;
import java.util.Locale;

public class StatusReport {

    // Each entry is (section, index); an index of -1 marks the section header.
    private ArrayList<Pair<Integer, Integer>> entries;
    private final Context context;
    /**
     * All three holders start unparsed, so isReady is false and values show "0" or dashes until a
     * refresh succeeds.
     */
    private FrameCounters frameCounters = new FrameCounters();
    private ErrorCounters errorCounters = new ErrorCounters();
    private StatusFlags flags = new StatusFlags();

    /**
     * Last step: the counters from the earlier steps are kept only if the flags also load. A flags
     * reply shorter than five bytes resets all three, so a partial result is never kept.
     */
    private void applyCounters(DeviceManager deviceManager, FrameCounters frameCounters, ErrorCounters errorCounters, Callback callback, ArrayList<Response> list) {
        StatusFlags statusFlags = new StatusFlags();
        statusFlags.parse(deviceManager.parseSdlcPayload(list));
        if (statusFlags.isLoaded(statusFlags)) {
            this.frameCounters = frameCounters;
            this.errorCounters = errorCounters;
            this.flags = statusFlags;
        } else {
            this.frameCounters = new FrameCounters();
            this.errorCounters = new ErrorCounters();
            flags = new StatusFlags();
        }
        callback.onComplete();
    }

    /**
     * Second step: the lambda carries the already-parsed frame counters forward with the new error
     * counters. If the error reply is too short, the valid frame counters are dropped as well and
     * the chain ends.
     */
    private void requestErrorCounters(DeviceManager deviceManager, FrameCounters frameCounters, Callback callback, ArrayList<Response> list) {
        ErrorCounters errorCounters = new ErrorCounters();
        errorCounters.parse(deviceManager.parseSdlcData(list));
        if (errorCounters.isValid(errorCounters)) {
            deviceManager.enqueueBundle(new TransmissionBundle().addTransmission(deviceManager.requestSdlcDataSection1()).setListener(list2 -> applyCounters(deviceManager, frameCounters, errorCounters, callback, list2)));
        } else {
            this.frameCounters = new FrameCounters();
            this.errorCounters = new ErrorCounters();
            flags = new StatusFlags();
            callback.onComplete();
        }
    }

    /**
     * First step: if this reply is too short, the zeroed, invalid frame counters are still stored,
     * while error counters and flags are reset.
     */
    private void requestFrameCounters(DeviceManager deviceManager, Callback callback, ArrayList<Response> list) {
        FrameCounters frameCounters = new FrameCounters();
        frameCounters.parse(deviceManager.parseSdlcDataAlt(list));
        if (frameCounters.isValid(frameCounters)) {
            deviceManager.enqueueBundle(new TransmissionBundle().addTransmission(deviceManager.requestSdlcDataSection0()).setListener(list2 -> requestErrorCounters(deviceManager, frameCounters, callback, list2)));
        } else {
            this.frameCounters = frameCounters;
            this.errorCounters = new ErrorCounters();
            flags = new StatusFlags();
            callback.onComplete();
        }
    }

    /**
     * Rows are (0,-1) and (0,0), then section 1 with -1 and 0 to 6, section 2 with -1 and 0 to 1,
     * and section 3 with -1 and 0 to 7: 22 rows in all. The index ranges match the cases that
     * FrameCounters, ErrorCounters and StatusFlags handle.
     */
    private void buildEntries() {
        int i;
        ArrayList<Pair<Integer, Integer>> arrayList = new ArrayList<>();
        this.entries = arrayList;
        arrayList.add(new Pair<>(0, -1));
        this.entries.add(new Pair<>(0, 0));
        for (i = -1; i < 7; i++) {
            this.entries.add(new Pair<>(1, Integer.valueOf(i)));
        }
        for (i = -1; i < 2; i++) {
            this.entries.add(new Pair<>(2, Integer.valueOf(i)));
        }
        for (i = -1; i < 8; i++) {
            this.entries.add(new Pair<>(3, Integer.valueOf(i)));
        }
    }

    public StatusReport(Context context) {
        this.context = context;
        buildEntries();
    }

    public int getEntryCount() {
        return this.entries.size();
    }

    public boolean isReady() {
        // True only when all three parts parsed. Any failed step resets at least one of them, and
        // a null manager leaves the previous state as it was.
        return FrameCounters.isValid(this.frameCounters) && ErrorCounters.isValid(this.errorCounters) && StatusFlags.isLoaded(this.flags);
    }

    public String getEntryValue(int i) {
        // Rows at or past the row count, and unknown sections, get the R.string.err text.
        String string = this.context.getString(R.string.err);
        if (i < this.entries.size()) {
            int intValue = this.entries.get(i).first;
            int intValue2 = this.entries.get(i).second;
            // Section 0 returns the status text even for its header row; buildReport never asks
            // for values of header rows.
            if (intValue != 0) {
                if (intValue != 1) {
                    if (intValue != 2) {
                        if (intValue == 3) {
                            if (intValue2 != -1) {
                                // Flag text comes from the BIU bits, or dashes while the flags are
                                // not loaded.
                                return this.context.getString(this.flags.getFlagResId(intValue2));
                            }
                            return "";
                        }
                    } else {
                        // Header rows of sections 1 to 3 have an empty value.
                        return intValue2 != -1 ? this.errorCounters.getErrorText(intValue2) : "";
                    }
                } else {
                    return intValue2 != -1 ? this.frameCounters.getCountText(intValue2) : "";
                }
            } else {
                return this.context.getString(this.flags.getStatusResId());
            }
        }
        return string;
    }

    public String buildReport() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.context.getString(R.string.sdlc_data));
        sb.append("\r\n");
        for (int i = 0; i < getEntryCount(); i++) {
            // Header rows print as a blank line followed by their label; other rows print as
            // two-space-indented "label: value". Each row ends with CRLF.
            sb.append(isHeaderEntry(i) ? "\r\n" + getEntryLabel(i) : "  " + getEntryLabel(i) + ": " + getEntryValue(i));
            sb.append("\r\n");
        }
        sb.append("\r\n");
        return sb.toString();
    }

    public String getEntryLabel(int i) {
        int string;
        // Header rows take the section title. Other rows take their label from the matching
        // holder, and these labels do not depend on whether data was parsed.
        if (i < this.entries.size()) {
            int intValue = this.entries.get(i).first;
            int intValue2 = this.entries.get(i).second;
            if (intValue == 0) {
                string = intValue2 == -1 ? R.string.sdlc_status : R.string.status;
            } else if (intValue == 1) {
                string = intValue2 == -1 ? R.string.sdlc_info_data : this.frameCounters.getLabelResId(intValue2);
            } else if (intValue == 2) {
                string = intValue2 == -1 ? R.string.sdlc_info_errors : this.errorCounters.getErrorResId(intValue2);
            } else if (intValue == 3) {
                if (intValue2 == -1) {
                    string = R.string.traffic_controller_bius;
                } else {
                    string = this.flags.getBiuResId(intValue2);
                }
            } else {
                string = R.string.error;
            }
        } else {
            string = R.string.error;
        }
        return this.context.getString(string);
    }

    public boolean isHeaderEntry(int i) {
        // A row is a header when its index is -1. Positions past the end count as data rows.
        return i < this.entries.size() && this.entries.get(i).second == -1;
    }

    public void refresh(DeviceManager deviceManager, Callback callback) {
        if (deviceManager != null) {
            // Only section 2 is requested here; the later sections are queued from the listeners,
            // so the three replies are handled strictly in sequence.
            deviceManager.enqueueBundle(new TransmissionBundle().addTransmission(deviceManager.requestSdlcDataSection2()).setListener(list -> requestFrameCounters(deviceManager, callback, list)));
        } else {
            // With no manager, the callback fires at once and the current values stay unchanged.
            callback.onComplete();
        }
    }

    public interface Callback {
        void onComplete();
    }

    /**
     * Two unsigned 32-bit counters read from 8 bytes: CRC errors, then receive FIFO overruns.
     */
    public class ErrorCounters {
        private long crcErrors;
        private long fifoOverruns;
        private boolean valid;

        static boolean isValid(ErrorCounters errorCounters) {
            return errorCounters.valid;
        }

        public String getErrorText(int i) {
            // Invalid counters show "0" for every index, even unknown ones, while their labels
            // still resolve.
            if (!this.valid) {
                return "0";
            }
            if (i == 0) {
                // "%,d" with Locale.US groups digits, so 1234567 shows as "1,234,567".
                return String.format(Locale.US, "%,d", Long.valueOf(this.crcErrors));
            }
            if (i != 1) {
                return StatusReport.this.context.getString(R.string.error);
            }
            return String.format(Locale.US, "%,d", Long.valueOf(this.fifoOverruns));
        }

        public int getErrorResId(int i) {
            if (i == 0) {
                return R.string.crc;
            }
            if (i != 1) {
                return R.string.error;
            }
            return R.string.rxFifoOverrunErrors;
        }

        public void parse(byte[] bArr) {
            parseAt(bArr, 0);
        }

        public void parseAt(byte[] bArr, int i) {
            boolean z = false;
            // Needs at least 8 bytes from offset i; a 10-byte array with i = 4 leaves 6 and fails.
            // On failure the old counter values stay, but valid turns false, so they display as
            // "0".
            if (bArr != null && bArr.length - i >= 8) {
                this.crcErrors = ByteUtils.readUInt32(bArr, i);
                this.fifoOverruns = ByteUtils.readUInt32(bArr, i + 4);
                z = true;
            }
            this.valid = z;
        }

        public ErrorCounters() {
            this.valid = false;
            this.crcErrors = 0L;
            this.fifoOverruns = 0L;
        }
    }

    /**
     * Seven unsigned 32-bit counters read from 28 bytes, in the same order as display indices 0 to
     * 6: load switch, call data requests, diagnostic requests, transmitted, BIU 1 and BIU 2 I/O
     * requests, and time/date frames.
     */
    public class FrameCounters {
        private long drCallDataReqFrames;
        private long drDiagReqFrames;
        private long loadSwitchFrames;
        private long tfBiu1IoReqFrames;
        private long tfBiu2IoReqFrames;
        private long timeDateFrames;
        private long txFrames;
        private boolean valid;

        static boolean isValid(FrameCounters frameCounters) {
            return frameCounters.valid;
        }

        public String getCountText(int i) {
            if (!this.valid) {
                return "0";
            }
            switch (i) {
                case 0:
                    return String.format(Locale.US, "%,d", Long.valueOf(this.loadSwitchFrames));
                case 1:
                    return String.format(Locale.US, "%,d", Long.valueOf(this.drCallDataReqFrames));
                case 2:
                    return String.format(Locale.US, "%,d", Long.valueOf(this.drDiagReqFrames));
                case 3:
                    return String.format(Locale.US, "%,d", Long.valueOf(this.txFrames));
                case 4:
                    return String.format(Locale.US, "%,d", Long.valueOf(this.tfBiu1IoReqFrames));
                case 5:
                    return String.format(Locale.US, "%,d", Long.valueOf(this.tfBiu2IoReqFrames));
                case 6:
                    return String.format(Locale.US, "%,d", Long.valueOf(this.timeDateFrames));
                default:
                    return StatusReport.this.context.getString(R.string.error);
            }
        }

        public int getLabelResId(int i) {
            switch (i) {
                case 0:
                    return R.string.loadSwitchFrames;
                case 1:
                    return R.string.drCallDataReqFrames;
                case 2:
                    return R.string.drDiagReqFrames;
                case 3:
                    return R.string.txFrames;
                case 4:
                    return R.string.tfBiu1IoReqFrames;
                case 5:
                    return R.string.tfBiu2IoReqFrames;
                case 6:
                    return R.string.timeDateFrames;
                default:
                    return R.string.error;
            }
        }

        public void parse(byte[] bArr) {
            parseAt(bArr, 0);
        }

        public void parseAt(byte[] bArr, int i) {
            // Unlike ErrorCounters, a short buffer zeroes every counter as well as clearing valid.
            if (bArr == null || bArr.length - i < 28) {
                this.valid = false;
                this.loadSwitchFrames = 0L;
                this.drCallDataReqFrames = 0L;
                this.drDiagReqFrames = 0L;
                this.txFrames = 0L;
                this.tfBiu1IoReqFrames = 0L;
                this.tfBiu2IoReqFrames = 0L;
                this.timeDateFrames = 0L;
                return;
            }
            this.loadSwitchFrames = ByteUtils.readUInt32(bArr, i);
            // Fields sit at offsets i, i+4 and so on up to i+24, which is why 28 bytes are
            // required.
            int i2 = i + 4;
            this.drCallDataReqFrames = ByteUtils.readUInt32(bArr, i2);
            int i3 = i2 + 4;
            this.drDiagReqFrames = ByteUtils.readUInt32(bArr, i3);
            int i4 = i3 + 4;
            this.txFrames = ByteUtils.readUInt32(bArr, i4);
            int i5 = i4 + 4;
            this.tfBiu1IoReqFrames = ByteUtils.readUInt32(bArr, i5);
            int i6 = i5 + 4;
            this.tfBiu2IoReqFrames = ByteUtils.readUInt32(bArr, i6);
            this.timeDateFrames = ByteUtils.readUInt32(bArr, i6 + 4);
            this.valid = true;
        }

        public FrameCounters() {
            this.valid = false;
            this.loadSwitchFrames = 0L;
            this.drCallDataReqFrames = 0L;
            this.drDiagReqFrames = 0L;
            this.txFrames = 0L;
            this.tfBiu1IoReqFrames = 0L;
            this.tfBiu2IoReqFrames = 0L;
            this.timeDateFrames = 0L;
        }
    }

    /**
     * Five status bytes in this order: receiving, call requested, reserved, the second flag byte
     * and the first flag byte. Here the second flag byte comes before the first.
     */
    public class StatusFlags {
        final int stateZero = 0;
        final int stateOne = 1;
        final int stateTwo = 2;
        final int stateFour = 4;
        final int stateEight = 8;
        private int enabledText(boolean z) {
            return z ? R.string.enabled : R.string.disabled;
        }

        public int getStatusResId() {
            // Shows not-receiving unless the flags loaded and the receiving byte was exactly 1.
            // Otherwise the text depends on the call-request byte.
            return (!this.loaded || !this.receiving) ? R.string.not_receiving : this.callRequested ? R.string.rxPedInt_drCallReq : R.string.rxPedInt;
        }

        public int getFlagResId(int i) {
            if (!this.loaded) {
                return R.string.dashes;
            }
            switch (i) {
                case 0:
                    // Indices 0 to 3 test bits 0 to 3 of firstFlags (the fifth byte), and 4 to 7
                    // test the same bits of secondFlags. For example, firstFlags of 0x05 makes
                    // rows 0 and 2 enabled and rows 1 and 3 disabled.
                    return enabledText((this.firstFlags & 1) == 1);
                case 1:
                    return enabledText((this.firstFlags & 2) == 2);
                case 2:
                    return enabledText((this.firstFlags & 4) == 4);
                case 3:
                    return enabledText((this.firstFlags & 8) == 8);
                case 4:
                    return enabledText((this.secondFlags & 1) == 1);
                case 5:
                    return enabledText((this.secondFlags & 2) == 2);
                case 6:
                    return enabledText((this.secondFlags & 4) == 4);
                case 7:
                    return enabledText((this.secondFlags & 8) == 8);
                default:
                    return R.string.err;
            }
        }

        static boolean isLoaded(StatusFlags statusFlags) {
            return statusFlags.loaded;
        }

        public int getBiuResId(int i) {
            // Indices 0 to 3 are the TF BIUs and 4 to 7 are the DR BIUs, matching the bit order in
            // getFlagResId.
            switch (i) {
                case 0:
                    return R.string.tf_biu_1;
                case 1:
                    return R.string.tf_biu_2;
                case 2:
                    return R.string.tf_biu_3;
                case 3:
                    return R.string.tf_biu_4;
                case 4:
                    return R.string.dr_biu_1;
                case 5:
                    return R.string.dr_biu_2;
                case 6:
                    return R.string.dr_biu_3;
                case 7:
                    return R.string.dr_biu_4;
                default:
                    return R.string.error;
            }
        }

        public void parse(byte[] bArr) {
            parseAt(bArr, 0);
        }

        public void parseAt(byte[] bArr, int i) {
            if (bArr == null || bArr.length - i < 5) {
                // A short buffer only clears loaded. The old values stay, but both text getters
                // ignore them while unloaded.
                this.loaded = false;
            } else {
                // Any value other than exactly 1 counts as false, including 2 or 0xFF.
                this.receiving = bArr[i] == 1;
                int i2 = i + 1;
                this.callRequested = bArr[i2] == 1;
                int i3 = i2 + 1;
                this.reserved = bArr[i3];
                int i4 = i3 + 1;
                // Bytes are sign-extended into int, but only bits 0 to 3 are ever tested, so the
                // sign does not change any result.
                this.secondFlags = bArr[i4];
                this.firstFlags = bArr[i4 + 1];
                this.loaded = true;
            }
        }

        private boolean loaded = false;
        private boolean receiving = false;
        private boolean callRequested = false;
        private int reserved = 0;
        private int secondFlags = 0;
        private int firstFlags = 0;

    }
}
