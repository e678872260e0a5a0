/*
 * Builds a plain-text health report for a connected unit by queuing one batch of requests through
 * a DeviceManager and formatting the replies. startExport clears the buffer and writes a header.
 * It then picks one of three request paths by call code and device model, and each path registers
 * its matching data-received handler as the bundle listener. The handlers walk the returned
 * responses and append formatted lines to the shared output string, then pass mode and output to
 * the ExportListener. Some fields are set by earlier responses and read by later ones, so response
 * order inside a bundle affects the text.
 */
package app.firmware;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.weldelio.eng.polarafieldservice.R;

import app.model.ByteUtils;
import app.model.CallCode;
import app.model.IntersectionInfo;
import app.model.Version;

import app.ble.DeviceCommand;
import app.ble.DeviceManager;
import app.ble.Protocol;
import config.ConfigSet;
import app.ble.Response;
import app.ble.SignModeTable;
import app.ble.StatusCode;
import app.ble.TransmissionBundle;

import app.ui.DateTimeSettingsFragment;

import firmware.manifest.FirmwareVersions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class HealthLogExporter {
    /**
     * Log tag used for every appended line and for each unhandled response type.
     */
    private static final String TAG = "a1";
    private final DeviceManager host;
    /**
     * Accumulates the whole report; each appendText call adds a CRLF-terminated line, and
     * startExport resets it to empty.
     */
    private String output;
    /**
     * Passed back unchanged to the listener; the value "Info" suppresses the timestamped heading
     * line in startExport.
     */
    private final String mode;
    private final ExportListener listener;
    private final Context context;
    /**
     * Call code of the unit being exported, set by startExport and used by the start methods, the
     * PBS handler and the intersection lookup.
     */
    private CallCode exportRequest;
    /**
     * Set in startPbsExport when the button has no firmware version; the GetSerialNumber case then
     * skips its version lines, because a GetVersion request was queued to supply them instead.
     */
    private boolean hostMissingManifest;
    /**
     * Filled from the parsed DST setting in case 21 and passed to the SNTP and daylight-saving
     * describers, so it only affects case 74 text processed after that response; it stays false if
     * no DST reply arrives.
     */
    private boolean useMetric = false;
    /**
     * Null until a GetExtPushPrioMuting reply is parsed; the PBS bundle queues that request before
     * the config request, so it is set before GetConfigData if replies keep request order.
     */
    private Boolean extPushPriority;

    /**
     * Set by the cabinet ped response (case 38) and used to gate and label the channel-map cases
     * 25 and 27, so those print nothing unless case 38 was handled first.
     */
    private ControllerType pedInterface = null;

    /**
     * Gathers the three parts of the bike-detect section, which arrive in separate responses. Each
     * setter retries writeReport, so the section is written as soon as the last of the three is
     * set. Any setter call after that writes it again.
     */
    private class VehicleReport {
        private Double sdlcDuration = null;
        private Double ioExpanderDuration = null;
        private ButtonSlot[] phases = null;

        public VehicleReport() {
        }

        /**
         * Returns silently until all three values are present. The section reads "disabled" when
         * every phase is Disabled. Otherwise it lists both durations and then each phase with its
         * 1-based number, for example "Phase 1: ..." for phases[0].
         */
        private void writeReport() {
            if (sdlcDuration == null || ioExpanderDuration == null || phases == null) {
                return;//Missing data.
            }
            appendText(context.getString(R.string.bike_detect_settings) + ":");
            // Starts true so that an empty phases array is also reported as disabled, since the
            // loop never runs.
            boolean disabled = true;
            for (ButtonSlot s : phases) {
                if (s.getMode() != PhaseStatus.Disabled) {
                    disabled = false;
                    break;
                }
            }
            if (disabled) {
                appendText("  " + context.getString(R.string.disabled));
            } else {
                appendText("  " + context.getString(R.string.vehicle_call_duration) + ":");
                // Locale.US forces a period as the decimal mark; one decimal place turns 1.46 into
                // "1.5".
                appendText("    " + context.getString(R.string.sdlc_biu) + ": " + String.format(Locale.US, "%.1f", sdlcDuration) + " " + context.getString(R.string.seconds_abbr));
                appendText("    " + context.getString(R.string.io_expander) + ": " + String.format(Locale.US, "%.1f", ioExpanderDuration) + " " + context.getString(R.string.seconds_abbr));
                appendText("  " + context.getString(R.string.vehicle_phase_assignment) + ":");
                for (int i = 0; i < phases.length; ++i) {
                    appendText("    " + context.getString(R.string.phase) + " " + (i + 1) + ": " + phases[i].describe(context));
                }
            }
            appendText("");
        }

        public void setIoExpanderDuration(Double ioExpanderDuration) {
            this.ioExpanderDuration = ioExpanderDuration;
            writeReport();
        }

        public void setSdlcDuration(Double sdlcDuration) {
            this.sdlcDuration = sdlcDuration;
            writeReport();
        }

        public void setPhases(ButtonSlot[] phases) {
            this.phases = phases;
            writeReport();
        }
    }

    /**
     * Receives the mode and the full report text when a data handler finishes, or, on the PBS
     * path, possibly later from appendResult.
     */
    public interface ExportListener {
        void onExportReady(String mode, String output);
    }

    /**
     * Only stores collaborators; no request is sent until startExport is called.
     */
    public HealthLogExporter(Context context, DeviceManager host, ExportListener listener, String mode) {
        this.context = context;
        this.host = host;
        this.listener = listener;
        this.output = "";
        hostMissingManifest = false;
        this.mode = mode;
        extPushPriority = null;
    }

    /**
     * Formats the CCU bundle replies. A fresh VehicleReport is made per call, and the listener is
     * notified once after every response has been handled.
     */
    private void onCcuDataReceived(ArrayList<Response> dataBlocks) {
        VehicleReport vehicleReport = new VehicleReport();
        for (Response response : dataBlocks) {
            // The case values are the ordinals of the response's command type.
            switch (response.getType().ordinal()) {
                case 54: // serial number
                    // The first payload byte selects the serial kind (1 gives the PCB serial, any
                    // other value the unit serial), and the remaining length-1 bytes are the
                    // serial. The length check guarantees at least one byte after the selector; a
                    // 9-byte payload yields an 8-byte serial.
                    if (response.getResult() == StatusCode.Success && response.getPayload().length > 1) {
                        if (response.getPayload()[0] == 1) {
                            appendText("PCB Serial Number: " + ByteUtils.toSerialString(response.getPayload(), 1, response.getPayload().length - 1, true));
                        } else {
                            appendText("Unit Serial Number: " + ByteUtils.toSerialString(response.getPayload(), 1, response.getPayload().length - 1, true));
                        }
                    }
                    break;
                case 1: { // firmware version
                    // Like most cases below, this passes the whole dataBlocks list to the host
                    // parser rather than just this response; the blank separator line is written
                    // even when parsing fails.
                    Version version = host.parseVersionResponse(dataBlocks);
                    if (version != null) {
                        appendText("Firmware Version: v" + version.toString());
                    }
                    appendText("");
                    break;
                }
                case 116: { // vehicle detection data
                    Protocol packet2 = Protocol.parse(response);
                    if (packet2.getCommand() == Protocol.Command.VehicleCallDuration) {
                        // Wraps only this response in a one-element list, so the parser sees just
                        // this reply and not the other duration replies in the bundle.
                        ArrayList<Response> tmp = new ArrayList<Response>() {
                            {
                                add(response);
                            }
                        };
                        // The SDLC parse is tried first; only when it returns null is the same
                        // reply parsed as an IO-expander duration, so each reply feeds at most one
                        // of the two setters.
                        Double sdlc = host.parseVehicleCallDuration(tmp, Protocol.BusType.Sdlc);
                        if (sdlc != null) {
                            vehicleReport.setSdlcDuration(sdlc);
                        } else {
                            Double ioExpander = host.parseVehicleCallDuration(tmp, Protocol.BusType.IoExpander);
                            if (ioExpander != null) {
                                vehicleReport.setIoExpanderDuration(ioExpander);
                            }
                        }
                    } else if (packet2.getCommand() == Protocol.Command.VehiclePhaseData) {
                        ArrayList<Response> tmp1 = new ArrayList<Response>() {
                            {
                                add(response);
                            }
                        };
                        // Phase data is also parsed from a single-response list; a null result
                        // leaves the report incomplete, so the section is never written.
                        ButtonSlot[] phases = host.parseVehiclePhaseData(tmp1);
                        if (phases != null) {
                            vehicleReport.setPhases(phases);
                        }
                    }
                    break;
                }
                case 15: { // calendar function
                    Boolean function = host.parseCalendarFunction(dataBlocks);
                    if (function != null) {
                        appendText("Calendar Function: " + (function ? "Enabled" : "Disabled"));
                    }
                    break;
                }
                case 10: { // device status
                    DeviceStatus[] statuses = host.parseConfigData(dataBlocks);
                    if (statuses != null) {
                        // Writes one description for all parsed statuses, followed by a blank
                        // separator even when parsing returns null.
                        appendText(DeviceStatus.describeAll(statuses));
                    }
                    appendText("");
                    break;
                }
                case 111: { // PLC
                    // Parses the raw payload directly rather than going through the host; a null
                    // result writes nothing.
                    PlcResponse plc = PlcResponse.fromBytes(response.getPayload());
                    if (plc != null) appendText(plc.describe());
                    break;
                }
                case 16: { // time and date
                    Calendar dateTime = host.parseTimeDate(dataBlocks);
                    if (dateTime != null) {
                        // Formats with the date-time settings screen's shared DATE_FORMAT, so the
                        // report uses the same pattern as that screen.
                        appendText(String.format(Locale.US, "iCCU's Current Time: %s", DateTimeSettingsFragment.DATE_FORMAT.format(dateTime.getTime())));
                    }
                    break;
                }
                case 58: { // WiFi SSID
                    String ssid = host.parseWifiSsid(dataBlocks);
                    // A null or empty SSID is left out of the report entirely.
                    if (ssid != null && ssid.length() > 0) {
                        appendText("WiFi SSID: " + ssid);
                    }
                    break;
                }
                case 38: { // cabinet ped interface
                    ControllerType cabinet = host.parseCabinetPed(dataBlocks);
                    if (cabinet != null) {
                        // Remembered for the channel-map cases; if this parse returns null,
                        // pedInterface keeps any earlier value.
                        pedInterface = cabinet;
                        appendText("Cabinet Ped Interface Setting: " + cabinet.toString());
                    }
                    break;
                }
                case 25: // output channel to phase map
                    // The output map is printed only for a known ped interface that is neither
                    // NotSet nor SDLC_Demo.
                    if (pedInterface != null && pedInterface != ControllerType.NotSet && pedInterface != ControllerType.SDLC_Demo) {
                        byte[] data = host.parseOutputChanPhaseMap(dataBlocks);
                        // Fewer than 16 entries is treated as unusable. Zero entries are
                        // unassigned and skipped; each nonzero entry prints its channel and the
                        // phase it holds.
                        if (data != null && data.length >= 16) {
                            StringBuilder sb = new StringBuilder();
                            if (pedInterface == ControllerType.FourChannel) {
                                sb.append("  Load Switches: ");
                                // FourChannel names each index by its load-switch label; other
                                // types number channels from 1. Data with [0]=2 and [3]=4 gives
                                // "C1-P2, C4-P4".
                                for (int i = 0; i < data.length; ++i) {
                                    if (data[i] != 0) {
                                        sb.append(ByteUtils.describeLoadSwitch(i)).append("-P").append(data[i]).append(", ");
                                    }
                                }
                            } else {
                                sb.append("  Output Channels: ");
                                for (int i = 0; i < data.length; ++i) {
                                    if (data[i] != 0) {
                                        sb.append("C").append(i + 1).append("-P").append(data[i]).append(", ");
                                    }
                                }
                            }
                            // The two deletions strip the trailing ", " left by the last entry. If
                            // every entry is zero, they trim the ": " at the end of the label
                            // instead.
                            sb.deleteCharAt(sb.length() - 1);
                            sb.deleteCharAt(sb.length() - 1);
                            appendText(sb.toString());
                        }
                    }
                    break;
                case 27: // input channel to phase map
                    if (pedInterface != null && pedInterface != ControllerType.NotSet && pedInterface != ControllerType.SDLC_Demo) {
                        byte[] data = host.parseInputChanPhaseMap(dataBlocks);
                        // At least four input entries are required; labels come from
                        // ControllerType.getLabel by index, and zero entries are skipped.
                        if (data != null && data.length >= 4) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("  Ped Call Connections: ");
                            for (int i = 0; i < data.length; ++i) {
                                if (data[i] != 0) {
                                    sb.append(ControllerType.getLabel(i)).append("-P").append(data[i]).append(", ");
                                }
                            }
                            sb.deleteCharAt(sb.length() - 1);
                            sb.deleteCharAt(sb.length() - 1);
                            // The extra CRLF, together with appendText's own line end, leaves a
                            // blank line after the map.
                            sb.append("\r\n");
                            appendText(sb.toString());
                        }
                    }
                    // Button descriptions are appended whenever an input-map reply is seen, even
                    // when the ped-interface gate or the size check skipped the map.
                    appendText(host.describeButtons());
                    break;
                case 77: { // ethernet
                    EthernetSettings ethernet = host.parseEthernetConfig(dataBlocks);
                    if (ethernet != null) {
                        appendText(ethernet.toString());
                    }
                    // Unlike the SNMP case, the blank separator is written even when the Ethernet
                    // parse fails.
                    appendText("");
                    break;
                }
                case 68: { // SNMP
                    SnmpSettings snmp = host.parseSnmpSettings(dataBlocks);
                    if (snmp != null) {
                        appendText(snmp.toString());
                        appendText("");
                    }
                    break;
                }
                case 21: { // DST
                    Boolean useDst = host.parseDstSetting(dataBlocks);
                    if (useDst != null) {
                        // Only the flag is stored here; nothing is printed for this response.
                        useMetric = useDst.booleanValue();
                    }
                    break;
                }
                case 74: // SNTP and daylight saving
                    if (response.getPayload().length > 0) {
                        // The first payload byte picks the sub-record: 0 for SNTP and 1 for
                        // daylight saving, both parsed from offset 1. Other selector values and
                        // unsuccessful results add nothing.
                        switch (response.getPayload()[0]) {
                            case 0:
                                if (response.getResult() == StatusCode.Success) {
                                    SntpSettings sntp = SntpSettings.fromBytes(response.getPayload(), 1);
                                    if (sntp != null) {
                                        appendText(sntp.describe(context, useMetric));
                                    }
                                }
                                break;
                            case 1:
                                if (response.getResult() == StatusCode.Success) {
                                    DaylightSavingSettings saving = DaylightSavingSettings.fromBytes(context, response.getPayload(), 1);
                                    if (saving != null) {
                                        appendText(saving.describe(useMetric));
                                    }
                                }
                                break;
                        }
                    }
                    break;
                default:
                    // Response types without a case are only logged and add nothing to the report.
                    Log.d(TAG, "ccuDataReceived: default(" + response.getType().name() + ")");
                    break;
            }
        }
        if (listener != null) {
            listener.onExportReady(mode, output);
        }
    }

    /**
     * Every report line passes through here, gaining a CRLF and a debug log entry; the string is
     * rebuilt on each call.
     */
    private void appendText(String text) {
        output += text + "\r\n";
        Log.d(TAG, "*** " + text);
    }

    /**
     * Appends without a line terminator, so the next append continues on the same line unless this
     * text ends with one.
     */
    private void appendRaw(String text) {
        output += text;
        Log.d(TAG, "*** " + text);
    }

    /**
     * Formats the iNX/iDX bundle replies. Model-X sync and iDetect settings are parsed from the
     * whole list once, after the loop, so they always come last in the text regardless of where
     * their replies sit.
     */
    private void onInxDataReceived(ArrayList<Response> dataBlocks) {
        for (Response response : dataBlocks) {
            switch (response.getType()) {
                case GetSerialNumber: {
                    appendText("PCB Serial Number: " + host.parseSerialNumber(dataBlocks));
                    appendText("");
                    String line;
                    try {
                        // Any exception from this getter chain, including a null link, replaces
                        // the version with the missing-manifest notice instead of aborting the
                        // export.
                        line = "System Version: " + host.getSelectedButton().getFirmwareInfo().getVersion().withPrefix("v");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        line = "System Version: " + "Missing/Invalid Manifest -- Firmware update needed!";
                    }
                    appendText(line);
                    // Bootloader, SD and app versions are listed only when both the host state and
                    // its firmware versions are present.
                    UnitInfo state = host.getHostDeviceState();
                    if (state != null) {
                        FirmwareVersions versions = state.getLink();
                        if (versions != null) {
                            appendText("  BL v" + versions.getBlVersion());
                            appendText("  SD v" + versions.getSdVersion());
                            appendText(" APP v" + versions.getAppVersion());
                        }
                    }
                    appendText("");
                    break;
                }
                case GetDataCounts: {
                    // Passes null as the base counts, unlike the PBS path, which seeds the parse
                    // with a DataCounts built from the button's flags.
                    DataCounts counts = host.parseDataCounts(null, dataBlocks);
                    if (counts != null) {
                        appendText(counts.describe(context));
                    }
                    break;
                }
                case GetConfigData:
                    try {
                        ParamSettings settings = new ParamSettings();
                        // The whole payload is loaded; a parse failure is written into the report
                        // as an error line rather than propagated.
                        settings.loadFromBytes(response.getPayload());
                        appendText(settings.describe(context));
                    } catch (Exception ex) {
                        appendText("Error reading settings: " + ex.getMessage());
                    }
                    break;
                case GetTimeDate: {
                    Calendar dateTime = host.parseTimeDate(dataBlocks);
                    if (dateTime != null) {
                        try {
                            // Month unpadded, day padded, and two spaces before a 12-hour time
                            // with AM/PM; formatting errors are only printed to the stack trace.
                            SimpleDateFormat format = new SimpleDateFormat("M/dd/yyyy  h:mm:ss a", Locale.US);
                            appendText("Date/Time on device: " + format.format(dateTime.getTime()));
                            appendText("");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    break;
                }
                default:
                    Log.d(TAG, "inxDataReceived: default(" + response.getType().name() + ")");
                    break;
            }
        }

        WirelessSync wirelessSync = host.parseModelXSync(dataBlocks);
        if (wirelessSync != null) {
            appendText(wirelessSync.getStatusText());
        }

        IDetectSettings detectSettings = host.parseIDetectSettings(dataBlocks);
        if (detectSettings != null) {
            appendText("");
            appendText(detectSettings.describe(context));
        }

        if (listener != null) {
            listener.onExportReady(mode, output);
        }
    }

    /**
     * Formats the PBS bundle replies. The ped-app settings are kept until the loop ends. The
     * listener fires here only when no intersection lookup is needed; otherwise appendResult
     * notifies it after the asynchronous read.
     */
    private void onPbsDataReceived(ArrayList<Response> dataBlocks) {
        PedAppSettings pedAppSet = null;
        for (Response response : dataBlocks) {
            switch (response.getType()) {
                case GetConfigData:
                    try {
                        int setNumber;
                        // The first payload byte is the config set index and the rest is the
                        // config body. An empty payload makes the array size negative, which the
                        // catch turns into an error line.
                        byte[] dataBytes = new byte[response.getPayload().length - 1];
                        System.arraycopy(response.getPayload(), 1, dataBytes, 0, dataBytes.length);
                        // The index is read unsigned and shown 1-based: a byte of 0 prints
                        // "Current Config Set: 1", and 0xFF prints 256.
                        setNumber = (response.getPayload()[0] & 0xFF) + 1;
                        ConfigSet config = new ConfigSet();
                        config.loadBytes(dataBytes);

                        appendText("Current Config Set: " + setNumber);
                        // extPushPriority may still be null here if no muting reply came earlier;
                        // the last argument is true only for an iN2 controller.
                        appendText(config.buildSummary(context, extPushPriority, host.getControllerType() == DeviceManager.ControllerType.iN2));
                    } catch (Exception ex) {
                        appendText("Error reading settings: " + ex.getMessage());
                    }
                    break;
                case GetDataCounts: {
                    ButtonInfo button = host.getButtonFor(exportRequest);
                    // Seeds the counts with the button's marked flag and an iNS-model flag; with
                    // no matching button the parser receives null, as on the iNX path.
                    DataCounts counts = button != null ? new DataCounts(button.isMarked(), true, button.getModel() == DeviceManager.DeviceModel.iNS) : null;
                    counts = host.parseDataCounts(counts, dataBlocks);
                    if (counts != null) {
                        appendText(counts.describe(context));
                    }
                    break;
                }
                case GetSerialNumber: {
                    appendText("PCB Serial Number: " + host.parseSerialNumber(dataBlocks) + "\r\n");
                    ButtonInfo holder = host.getButtonFor(exportRequest);
                    // continue moves to the next response, so the version lines are skipped; when
                    // the manifest is missing, the GetVersion case prints the version instead.
                    if (hostMissingManifest || holder == null) {
                        continue;
                    }
                    if (holder.getModel() == DeviceManager.DeviceModel.iNav) {
                        // iNav units show a single firmware version; other models show the system
                        // firmware info plus the RX version.
                        appendText("Firmware Version: v" + host.getButtonFor(exportRequest).getFirmwareVersion().toString());
                    } else {
                        appendText("System Version: " + holder.getFirmwareInfo().toString());
                        appendText("  RX: v" + holder.getFirmwareVersion().toString());
                    }
                    appendText("");
                    break;
                }
                case PlcCommands: {
                    PlcResponse plc = PlcResponse.fromBytes(response.getPayload());
                    if (plc != null) appendText(plc.describe());
                    break;
                }
                case GetVersion: {
                    Version version = host.parseVersionResponse(dataBlocks);
                    if (version != null) {
                        appendText("Firmware Version: v" + version.toString());
                    }
                    appendText("");
                    break;
                }
                case GetCalendarFunction: {
                    Boolean function = host.parseCalendarFunction(dataBlocks);
                    if (function != null) {
                        appendText("Calendar Function: " + (function ? "Enabled" : "Disabled") + "\r\n");
                    }
                    break;
                }
                case GetExtPushPrioMuting:
                    // Only stored; it is used when the GetConfigData reply is formatted.
                    this.extPushPriority = host.parseExtPushPrioMuting(dataBlocks);
                    break;
                case GetWirelessSyncSet: {
                    WirelessSync set = host.parseWirelessSync(dataBlocks);
                    if (set != null) {
                        appendText(set.toString() + "\r\n");
                    }
                    break;
                }
                case GetQuietTime: {
                    QuietTimeSettings time = host.parseQuietTime(dataBlocks);
                    if (time != null) {
                        appendText(time.toString() + "\r\n");
                    }
                    break;
                }
                case Get:
                    // Get is a generic reply type, so the embedded protocol command decides
                    // whether this reply holds iDetect settings.
                    if (Protocol.parse(response).getCommand() == Protocol.Command.IDetectSettings) {
                        IDetectSettings set = host.parseIDetectSettings(dataBlocks);
                        if (set != null) {
                            appendRaw(set.describe(context));

                            // For a nonzero profile, the list is scanned for a rain-lockout reply.
                            // Each such reply triggers a parse of the whole list and appends its
                            // description again.
                            if (set.getProfile() > 0) {
                                for (Response entry : dataBlocks) {
                                    if (entry.getType() == DeviceCommand.Get
                                            && Protocol.parse(entry).getCommand() == Protocol.Command.RainLockoutSettings) {
                                        RainLockout lockout = host.parseRainLockout(dataBlocks);
                                        if (lockout != null) {
                                            appendRaw(lockout.describe(context));
                                        }
                                    }
                                }
                            }

                            appendText("");
                        }
                    }
                    break;
                case PedAppCommands:
                    // Only kept here; the last parsed value is printed once after the loop.
                    pedAppSet = host.parsePedAppResponse(dataBlocks);
                    break;
                default:
                    Log.d(TAG, "pbsDataReceived: default(" + response.getType().name() + ")");
                    break;
            }
        }
        if (pedAppSet != null) {
            appendText(pedAppSet.toString());
        }

        // A nonzero intersection ID starts an asynchronous read whose callback completes the
        // report; otherwise the report is delivered immediately.
        if (pedAppSet != null && pedAppSet.getIntersectionId() != 0L) {
            host.readIntersectionInfo(exportRequest, (info, status) -> appendResult(info, status));
        } else {
            if (listener != null) {
                listener.onExportReady(mode, output);
            }
        }

    }

    /**
     * Callback of the intersection read. The status string is not used, a null info still delivers
     * the report, and the description flag is the inverse of isBikeDetect.
     */
    private void appendResult(IntersectionInfo info, String status) {
        if (info != null) {
            appendText(info.describe(context, !host.isBikeDetect()));
        }
        if (listener != null) {
            listener.onExportReady(mode, output);
        }
    }

    /**
     * Queues the CCU requests. Cabinet ped type is queued before both channel maps, and the DST
     * request before the SNTP requests, because their handlers read state set by those earlier
     * replies.
     */
    private void startCcuExport() {
        Log.d(TAG, "Start Getting CCU Data");
        appendText(host.getDeviceVariant() == DeviceManager.DeviceVariant.iCCUC ? "Unit Type: iCCU-C" : "Unit Type: iCCU-S");
        TransmissionBundle bundle = new TransmissionBundle();

        // Both serials are requested, with selector bytes 0 and 1.
        bundle.addTransmission(host.requestSerialNumber(exportRequest, (byte) 0));
        bundle.addTransmission(host.requestSerialNumber(exportRequest, (byte) 1));
        bundle.addTransmission(host.requestWifiSsid());
        bundle.addTransmission(host.requestGetVersion(exportRequest));
        bundle.addTransmission(host.requestCabinetPedType());
        bundle.addTransmission(host.requestOutputChanPhaseMap());
        bundle.addTransmission(host.requestInputChanPhaseMap());
        bundle.addTransmission(host.requestCalendarFunction());

        bundle.addTransmission(host.requestConfigData());

        bundle.addTransmission(host.requestEthernetConfig());

        // Without a known device version, none of the version-gated groups below are queued.
        if (host.getDeviceVersion() != null) {
            // The SNMP, time, DST and SNTP requests are added only when comparing modeSpecG with
            // the device version does not give Older.
            if (SignModeTable.modeSpecG.compareWith(host.getDeviceVersion()) != Version.Comparison.Older) {
                bundle.addTransmission(host.requestGetSnmpSettings());
                bundle.addTransmission(host.requestTimeDate());
                bundle.addTransmission(host.requestDstSetting());
                bundle.addTransmission(host.requestSntpDaylightSettings());
                bundle.addTransmission(host.requestSntpSettings());
            }
            // The vehicle-detection requests feed VehicleReport, which needs all three replies
            // before it prints anything.
            if (!SignModeTable.modeSpecUpperB.isAtMost(host.getDeviceVersion())) {
                bundle.addTransmission(host.requestVehicleCallDuration(Protocol.BusType.Sdlc));
                bundle.addTransmission(host.requestVehicleCallDuration(Protocol.BusType.IoExpander));
                bundle.addTransmission(host.requestVehiclePhaseData());
            }
        }

        bundle.addTransmission(host.requestPlcCommands(exportRequest));

        // The listener is attached before the bundle is enqueued, so the handler is in place when
        // replies are delivered.
        bundle.setListener(this::onCcuDataReceived);
        host.enqueueBundle(bundle);
    }

    /**
     * Writes the unit header from the host's stored state, then queues the iNX requests; an
     * enabled record is labelled iDX and also gets the detect-settings request.
     */
    private void startInxExport() {
        Log.d(TAG, "Start Getting iNX Data");
        UnitInfo record = host.getHostDeviceState();
        if (record != null) {
            appendText("Unit Type: " + (record.isEnabled() ? "iDX" : "iNX"));
            appendText("Name: " + record.getName());
            appendText("Unit Serial Number: " + record.getConfig().getValue());
        }
        TransmissionBundle bundle = new TransmissionBundle();
        bundle.addTransmission(host.requestSerialNumber(exportRequest, (byte) 1));

        bundle.addTransmission(host.requestTimeDate());
        bundle.addTransmission(host.requestDataCounts(exportRequest));

        bundle.addTransmission(host.requestConfigDataFor(exportRequest, (byte) -1));

        bundle.addTransmission(host.requestModelXSync(exportRequest));
        if (record != null) {
            if (record.isEnabled()) {
                bundle.addTransmission(host.requestDetectSettings(exportRequest));
            }
        }

        bundle.setListener(this::onInxDataReceived);
        host.enqueueBundle(bundle);
    }

    /**
     * Writes the PBS header from the button entry for the requested call code, then queues
     * requests chosen by model, flags, controller type and firmware versions.
     */
    private void startPbsExport() {
        Log.d(TAG, "Start Getting PBS Data");
        appendText("Unit Type: " + host.describeDeviceState(exportRequest));
        ButtonInfo holder = host.getButtonFor(exportRequest);
        if (holder != null) {
            appendText("Name: " + holder.getName());
            appendText("Unit Serial Number: " + holder.getSerialNumber().getValue());
        } else {
            appendText("Selected PBS Logical ID (" + exportRequest.getValue() + " cannot be found in host list.");
        }
        TransmissionBundle bundle = new TransmissionBundle();

        bundle.addTransmission(host.requestSerialNumber(exportRequest, (byte) 1));

        // A missing firmware version sets the flag read in onPbsDataReceived and adds a GetVersion
        // request so the version still appears.
        if (holder != null && holder.getFirmwareVersion() == null) {
            hostMissingManifest = true;
            bundle.addTransmission(host.requestGetVersion(exportRequest));
        }

        bundle.addTransmission(host.requestDataCounts(exportRequest));

        // iNav buttons get no ped-app, detect or rain-lockout requests; marked buttons also get
        // detect settings, and rain lockout when modeSpecZ.isAtMost the active firmware.
        if (holder != null && holder.getModel() != DeviceManager.DeviceModel.iNav) {
            bundle.addTransmission(host.requestPedAppGet(exportRequest));
            if (holder.isMarked()) {
                bundle.addTransmission(host.requestDetectSettings(exportRequest));
                if (SignModeTable.modeSpecZ.isAtMost(holder.getActiveFirmware())) {
                    bundle.addTransmission(host.requestRainLockout(exportRequest));
                }
            }
        }

        bundle.addTransmission(host.requestQuietTime(exportRequest));

        bundle.addTransmission(host.requestWirelessSync(exportRequest));
        // The calendar request is skipped for iNx controllers, and ext push-priority muting is
        // requested only for iN2.
        if (host.getControllerType() != DeviceManager.ControllerType.iNx) {
            bundle.addTransmission(host.requestCalendarFunction());
        }
        if (host.getControllerType() == DeviceManager.ControllerType.iN2) {
            bundle.addTransmission(host.requestExtPushPrioMuting());
        }

        bundle.addTransmission(host.requestConfigDataFor(exportRequest, (byte) -1));

        // PLC data is requested only for non-iN3 controllers with a known firmware version whose
        // comparison against modeSpecA is not Older.
        if (host.getControllerType() != DeviceManager.ControllerType.iN3 && holder != null && holder.getFirmwareVersion() != null && SignModeTable.modeSpecA.compareWith(holder.getFirmwareVersion()) != Version.Comparison.Older) {
            bundle.addTransmission(host.requestPlcCommands(exportRequest));
        }

        bundle.setListener(this::onPbsDataReceived);
        host.enqueueBundle(bundle);
    }

    /**
     * Entry point for an export. It resets output and hostMissingManifest, but pedInterface,
     * useMetric and extPushPriority keep any values from a previous export on the same instance.
     */
    public void startExport(CallCode deviceId) {
        exportRequest = deviceId;
        output = "";
        hostMissingManifest = false;
        if (!mode.equals("Info")) {
            appendText("Health Log Data Export " + new SimpleDateFormat("M/dd/yyyy h:mm:ss a", Locale.US).format(new Date()));
            appendText("");
        }
        String manufacturer = Build.MANUFACTURER;
        // Capitalizes only the first letter of the manufacturer, so "samsung" becomes "Samsung".
        manufacturer = manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1);
        appendText("Contoso App v1.02.02");
        appendText(manufacturer + " " + Build.MODEL);
        appendText("Android v" + Build.VERSION.RELEASE);
        appendText("");
        // PEDESTRIAN_63 selects the CCU path; otherwise the host's device model picks the iNX path
        // or falls back to the PBS path.
        if (exportRequest.matches(CallCode.PEDESTRIAN_63)) {
            startCcuExport();
        } else {
            if (host.getDeviceModel() == DeviceManager.DeviceModel.iNX) {
                startInxExport();
            } else {
                startPbsExport();
            }
        }
    }
}
