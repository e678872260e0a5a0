/*
 * Queues request transmissions to a pedestrian push-button device or its controller over BLE or
 * Wi-Fi, sends them one at a time, and turns the replies into cached device state. Callers build a
 * Transmission2 with a request method, group it into a TransmissionBundle and pass it to
 * enqueueBundle. drive() then pops one entry, starts a one-second countdown for it and hands it to
 * the subclass through onTransmissionSent. Incoming bytes reach processPacket, which rebuilds
 * multi-packet replies, diverts unsolicited ones to the async listener, completes the request in
 * flight and calls drive() again. The request, queue, connection and button fields are shared by
 * both paths, and onBleConnected or onWifiConnected must run before anything is sent.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.weldelio.eng.polarafieldservice.R;

import app.model.ByteUtils;
import app.model.CallCode;
import app.model.IntersectionInfo;
import app.model.Pair;
import app.model.SerialNumber;
import app.model.Version;

import app.util.ByteArrays;

import app.scan.BluetoothDeviceEntry;

import firmware.manifest.FirmwareVersions;
import firmware.manifest.NrfManifest;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.firmware.ButtonInfo;
import app.firmware.ButtonSlot;
import app.firmware.DataCounts;
import app.firmware.DeviceStatus;
import app.firmware.ConnectorType;
import app.firmware.DaylightSavingSettings;
import app.firmware.EthernetSettings;
import app.firmware.FileReadResponse;
import app.firmware.FileWritePacket;
import app.firmware.IDetectSettings;
import app.firmware.IntervalSetting;
import app.firmware.ModulationInfo;
import app.firmware.NetworkStats;
import app.firmware.PedAppSettings;
import app.firmware.PedSignalState;
import app.firmware.PlcResponse;
import app.firmware.QuietTimeSettings;
import app.firmware.RainLockout;
import app.firmware.RecordPacket;
import app.firmware.ResultCallback;
import app.firmware.SnmpSettings;
import app.firmware.SntpSettings;
import app.firmware.StatusHeader;
import app.firmware.UnitInfo;
import app.firmware.VersionHeader;
import app.firmware.WirelessSync;

/**
 * device "abstraction"
 */
public abstract class DeviceManager implements Transmission2.TransmissionCallback {
    public static final String TAG = "";
    /**
     * Receives the replies that handleAsyncResponse consumes: PlaySound with PlaySoundStopped,
     * RunSelfTest, FileUploadComplete, HealthLogTransferComplete and FileStreamWrite. When it is
     * null those replies are still consumed, so they reach no one.
     */
    private AsyncResponseListener asyncResponseListener;
    /**
     * Reply being assembled from incoming packets. A Starting or single packet replaces it and
     * each Ending packet appends to it, so an Ending packet is only usable after a Starting packet
     * has set this field.
     */
    private Transmission partialCommand;
    /**
     * The next three fields hold the last push-button state decoded by resyncPbsState: signal
     * code, audio flag and countdown flag.
     */
    private byte signalCode;
    private boolean audioEnabled;
    private boolean countdownEnabled;
    /**
     * Set by onBleConnected and cleared for Wi-Fi and by reset; setButtonAlias calls setAlias on
     * it through reflection.
     */
    private BluetoothDevice bluetoothDevice;
    /**
     * Gets the login outcome strings from handleLoginResponse, which calls it without a null
     * check, so it must be set before login() completes.
     */
    protected MessageListener messageListener;
    /**
     * Called by resyncPbsState without a null check whenever a successful GetPbsStateChanges reply
     * arrives.
     */
    protected StateChangeListener stateListener;
    /**
     * Set true when keep-alive starts or is reset and on every Ping reply. Volatile, so a write
     * from one thread is seen by reads on another.
     */
    protected volatile boolean keepAliveActive;
    /**
     * The request now waiting for its reply. While it is non-null, drive() sends nothing else, so
     * at most one request is outstanding.
     */
    protected Transmission2 currentTransmission;
    /**
     * Copy of currentTransmission taken when a packet of the same command group arrives. The
     * finished reply is delivered to this copy after currentTransmission has been cleared.
     */
    protected Transmission2 pendingTransmission;
    protected volatile boolean connectionReady;
    /**
     * Set from the scan entry on BLE connect and to Unknown on Wi-Fi. Several request builders
     * choose their payload layout from it, mostly by checking for iNX.
     */
    private DeviceModel deviceModel;
    /**
     * Serial number reported by route PEDESTRIAN_63, set in applyHostDeviceData2. On Wi-Fi,
     * getDeviceName and getSerialNumber read it, so they need that reply first.
     */
    private SerialNumber hostDeviceInfo;
    /**
     * Button entry for the device this app connected through, created by onBleConnected or
     * onWifiConnected. Many methods dereference it without a check, so one of those must run
     * first.
     */
    private ButtonInfo selectedButton;
    /**
     * Index into buttons. getSelectedDeviceAddress reads it and applyPlcNetworkInfo recomputes it
     * after sorting.
     */
    private int selectedButtonIndex;
    /**
     * Posts to the main looper. It is also the handler given to timeoutCounter, whose cancel()
     * removes every callback and message on it.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Cleared each time a reply or a timeout completes a request.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Null while keep-alive is stopped. startKeepAlive creates it, and keepAliveTask sets it back
     * to null once the connection is gone.
     */
    private Handler keepAliveHandler = null;
    /**
     * One countdown, restarted by drive() for each request that expects a reply.
     */
    private TransmissionTimeout timeoutCounter = new TransmissionTimeout(mainHandler);
    /**
     * Byte placed in the source position of every packet built by packetsWithPayload and
     * packetsFromSource. It becomes 30 on connect, and login overwrites it with the first payload
     * byte of the reply through setDefaultTimeout.
     */
    private byte sourceId = 30;
    /**
     * Route for pings and for the first stage of loadDeviceState: PEDESTRIAN_62 on BLE and
     * PEDESTRIAN_63 on Wi-Fi.
     */
    private CallCode deviceRoute = CallCode.PEDESTRIAN_62;
    /**
     * Largest packet Packet.split may produce for requests built after this is set. It is 20 by
     * default and on BLE, and 1024 on Wi-Fi.
     */
    private int maxPacketSize = 20;
    /**
     * Periodic keep-alive on the main looper. While connected, it sends a Ping only if the queue
     * is empty and busy is false, so it never slips between the steps of a file read, and then
     * schedules itself again.
     */
    private Runnable keepAliveTask = new Runnable() {
        @Override
        public void run() {
            if (connected && keepAliveHandler != null) {
                // An empty queue alone is not enough: busy is true during the intersection-info
                // read, which sends its chunk requests one at a time, so the queue is briefly
                // empty between them.
                if (transmitQueue.isEmpty() && !busy) {
                    enqueueTransmission(requestPing());
                }

                // Schedule the next connection keep-alive
                keepAliveHandler.postDelayed(this, context.getResources().getInteger(R.integer.device_ble_keep_alive_rate_ms));

            } else {
                Log.d(TAG, "Stopping Keep Alive Timer.");

                // Disconnected or already stopped. The handler is removed and nulled so that a
                // later startKeepAlive creates a new one.
                if (keepAliveHandler != null) {
                    keepAliveHandler.removeCallbacks(this);
                    keepAliveHandler = null;
                }
            }
        }
    };
    /**
     * Text built up across the FileRead chunks of the intersection info file. A new one is created
     * on each successful open and read once when the file is closed.
     */
    private StringBuilder fileBuffer = null;
    /**
     * Records that a drive() call returned early because isSendBlocked() reported the link busy.
     */
    boolean driveDeferred = false;
    /**
     * Docked buttons only, sorted, for selection and route lookups. allButtons below also holds
     * every entry that applyPlcNetworkInfo parsed, including undocked ones.
     */
    private List<ButtonInfo> buttons = new ArrayList<>();
    private List<ButtonInfo> allButtons = new ArrayList<>();
    protected Context context;
    protected boolean connected;
    /**
     * Host device state filled by applyHostDeviceInfo and applyRefresh. Its enabled flag later
     * picks how parseDataCounts builds counters on iNX.
     */
    private UnitInfo hostDeviceState;
    private ConnectionType connectionType;
    private ControllerType controllerType;
    private DeviceVariant deviceVariant;
    private Version version;
    /**
     * Set by applyHostDeviceData2 for the 0x01-style host codes, not by a successful login()
     * reply.
     */
    private boolean loggedIn;
    /**
     * True while the intersection info file is being read, which holds back keep-alive pings.
     */
    private boolean busy;
    /**
     * FIFO of requests waiting for drive(). It is a concurrent queue because callbacks on the main
     * looper and enqueue calls from callers both use it.
     */
    private ConcurrentLinkedQueue<Transmission2> transmitQueue;

    /**
     * Starts disconnected with an empty queue. Listeners, selectedButton and deviceModel stay null
     * until a connect callback or a setter assigns them.
     */
    public DeviceManager(Context context) {
        this.context = context;
        this.connected = false;
        this.hostDeviceState = new UnitInfo();
        this.buttons.clear();
        this.allButtons.clear();
        this.connectionType = ConnectionType.None;
        this.controllerType = ControllerType.Unknown;
        this.deviceVariant = DeviceVariant.None;
        this.version = null;
        this.loggedIn = false;
        this.busy = false;
        this.transmitQueue = new ConcurrentLinkedQueue<>();
    }

    /**
     * Handles the reply of the Logon request built in login(). The outcome is reported as one of
     * several message strings, always with the reply payload. Only Success changes state: it sets
     * sourceId, relabels the BLE button and starts keep-alive. messageListener must be set, and on
     * BLE so must selectedButton.
     */
    private void handleLoginResponse(Response result) {
        if (result != null) {
            switch (result.getResult()) {
                case Success:
                    Log.d(TAG, "Login Successful");

                    // The first payload byte becomes the source byte of every later packet. An
                    // empty payload gives 0.
                    if (result.getPayload().length > 0) {
                        this.setDefaultTimeout(result.getPayload()[0]);
                    } else {
                        this.setDefaultTimeout((byte) 0);
                    }

                    // Over BLE the connected button is addressed as PEDESTRIAN_62 from now on.
                    // Wi-Fi keeps whatever lid the button had.
                    if (getConnectionType() == ConnectionType.BLE) {
                        selectedButton.withLid(CallCode.PEDESTRIAN_62);
                    }

                    // Pings start only after a successful login, so none goes out before the Logon
                    // exchange.
                    this.startKeepAlive();
                    messageListener.onMessage("CORRECT_PASSWORD", result.getPayload());
                    break;

                case Timeout:
                    Log.d(TAG, "Login Unsuccessful - Timeout occurred while waiting for response.");
                    messageListener.onMessage("DEVICE_PROBLEM_CONNECTING", result.getPayload());
                    break;

                case LogonFailed:
                case InvalidCurrentPassword:
                    Log.d(TAG, "Login Unsuccessful - Incorrect Password");
                    messageListener.onMessage("INCORRECT_PASSWORD", result.getPayload());
                    break;

                case LoginSecurityLockout:
                    // The payload is read as retries in byte 0 and a 16-bit timeout in bytes 1-2,
                    // so at least three bytes are expected. The values are only logged, and the UI
                    // gets the generic connection-problem message.
                    int retries = result.getPayload()[0];
                    int timeout = ByteUtils.readUint16(result.getPayload(), 1);

                    Log.d(TAG, "Security Lockout -- Too many incorrect password login attempts.");
                    Log.d(TAG, "  Retries: " + retries + "  Timeout: " + timeout);
                    messageListener.onMessage("DEVICE_PROBLEM_CONNECTING", result.getPayload());
                    break;

                default:
                    Log.d(TAG, "Unknown response from Login command: " + result.getResult());
                    messageListener.onMessage("DEVICE_PROBLEM_CONNECTING", result.getPayload());
                    break;
            }
        } else {
            // A null reply means the bundle held no Logon response, and it is reported like any
            // other connection failure.
            Log.d(TAG, "Unknown response from Login command (response is null).");
            messageListener.onMessage("DEVICE_PROBLEM_CONNECTING", null);
        }
    }

    /**
     * Determines if the packet is a matching response for the transmission in flight.
     * An InvalidCommand packet always matches.
     *
     * @param packet the data packet
     * @return boolean indicating if the packet is a matching response
     */
    protected boolean isMatchingResponse(Packet packet) {
        // With nothing in flight, no packet can complete a request. processPacket then leaves
        // pendingTransmission as it was.
        if (currentTransmission == null)
            return false;

        // Only the command group of the request's first packet is compared. Route and source are
        // not checked, so any reply in the same group counts as a match.
        return currentTransmission.getPackets()[0].getGroup() == packet.getGroup()
                || packet.getGroup() == DeviceCommand.InvalidCommand;
    }

    /**
     * Determines if the payload contains valid data, i.e. holds at least 3 bytes.
     *
     * @param payload the full data payload
     * @return boolean indicating if the payload is (or is not) valid.
     */
    protected boolean hasValidPayload(byte[] payload) {
        return (payload != null && payload.length >= 3);
    }

    /**
     * Parses a byte array into a packet, assembles multi-packet responses and handles the response once complete.
     * <p>
     * If the packet has an invalid payload, the queue is driven again.
     *
     * @return True if a complete response was received
     */
    protected boolean processPacket(byte[] data) {
        // Becomes true only once a whole reply is present, either a single packet or the last
        // Ending packet that brings the payload to its announced length.
        boolean handlePacket = false;

        // Data shorter than three bytes is dropped, but drive() still runs, so a queue waiting on
        // the link keeps moving.
        if (hasValidPayload(data)) {
            Packet packet = new Packet();
            packet.parse(data, deviceModel);
            // Taken on every matching packet, including the first of a multi-part reply, so the
            // request is remembered before currentTransmission is cleared below.
            if (isMatchingResponse(packet)) {
                pendingTransmission = currentTransmission;
            }

            switch (packet.getSegment()) {
                case MultiplePackets_Starting: // First packet of a multi-part data set
                    // The header length is the size of the whole reply, not of this packet. For
                    // example, a header of 50 with 14 data bytes here logs (14/50), and Ending
                    // packets are appended until 50 is reached.
                    partialCommand = packet.toMessage();
                    partialCommand.setPayloadLength(packet.getLength());

                    logDebug("" + ByteUtils.toHex(data, true) + " (" + partialCommand.getPayload().length + "/" + partialCommand.getPayloadLength() + ")");
                    break;

                case MultiplePackets_Ending: // Final packet(s) in a multi-part set
                    partialCommand.setPayload(ByteUtils.concat(partialCommand.getPayload(), packet.getData()));

                    logDebug("" + ByteUtils.toHex(data, true) + " (" + partialCommand.getPayload().length + "/" + partialCommand.getPayloadLength() + ")");

                    // Uses >= rather than ==, so a last packet that carries more than the
                    // remaining count still completes the reply instead of waiting forever.
                    if (partialCommand.getPayload().length >= partialCommand.getPayloadLength()) {
                        handlePacket = true;
                    }
                    break;

                default: // Single standalone packet
                    // Any other segment value is handled as a whole reply in one packet and
                    // replaces any half-built multi-part reply.
                    partialCommand = packet.toMessage();
                    logDebug("" + ByteUtils.toHex(data, true));
                    handlePacket = true;
                    break;
            }

            // Asynchronous replies are removed before the in-flight request is cleared, so that
            // request keeps waiting and its countdown keeps running.
            if (handlePacket) {
                // Intercept async responses (status change, prompts, etc.)
                if (handleAsyncResponse(partialCommand))
                    return handlePacket;

                // The countdown is stopped before currentTransmission is cleared, so no tick can
                // time out a request that has just been answered.
                timeoutCounter.cancel();
                currentTransmission = null;

                // Remove the timeout rollback that may have been queued up for this transmission.
                timeoutHandler.removeCallbacksAndMessages(null);

                // Let the request handle the parsed response,
                if (pendingTransmission != null) {
                    // A whole reply whose group did not match still clears the request in flight.
                    // With pendingTransmission null, nobody receives that reply.
                    pendingTransmission.onResponse(partialCommand.buildResponse());
                    pendingTransmission = null;
                }

                // Sends the next queued request, if any, now that nothing is outstanding.
                drive();
            }
        } else {
            // Short data also continues the queue, just as a completed reply does.
            drive();
        }

        return handlePacket;
    }

    /**
     * Logs the received message and passes asynchronous responses to the async listener.
     *
     * @return True if the message was consumed as an asynchronous response
     */
    private boolean handleAsyncResponse(Transmission transmission) {
        // Decides whether a finished reply is unsolicited. Returning true makes processPacket stop
        // without completing the request in flight. Only PlaySound with PlaySoundStopped,
        // RunSelfTest, FileUploadComplete, HealthLogTransferComplete and FileStreamWrite return
        // true; every other case only logs and returns false.
        Response response = transmission.buildResponse();

        switch (transmission.getCommand()) {
            case GetPbsStateChanges:
                logDebug(" ");
                logDebug("****** Async Command Received: " + transmission.getCommand().name());
                logDebug("* Result: " + response.getResult().name() + "  Payload Size: " + response.getPayload().length);
                if (response.getPayload().length > 0) logDebug("* Payload: " + ByteUtils.toHex(response.getPayload(), true));
                logDebug("*****************************************************************");
                logDebug(" ");
                // A push-button state report updates the listener right away but returns false, so
                // it also answers a waiting GetPbsStateChanges request.
                resyncPbsState(response);
                return false;

            case StopStateChanges:
                logDebug(" ");
                logDebug("****** Async Command Received: " + transmission.getCommand().name());
                logDebug("* Result: " + response.getResult().name() + "  Payload Size: " + response.getPayload().length);
                if (response.getPayload().length > 0) logDebug("* Payload: " + ByteUtils.toHex(response.getPayload(), true));
                logDebug("*****************************************************************");
                logDebug(" ");
                return false;

            // Only the stopped notice is unsolicited. Any other PlaySound result is the normal
            // reply to requestPlaySound and completes that request.
            case PlaySound:
                if (response.getResult() == StatusCode.PlaySoundStopped) {
                    logDebug(" ");
                    logDebug("****** Async Command Received: " + transmission.getCommand().name());
                    logDebug("* Result: " + response.getResult().name() + "  Payload Size: " + response.getPayload().length);
                    if (response.getPayload().length > 0) logDebug("* Payload: " + ByteUtils.toHex(response.getPayload(), true));
                    logDebug("*****************************************************************");
                    logDebug(" ");

                    if (asyncResponseListener != null) {
                        asyncResponseListener.onResponse(response);
                    }
                    return true;
                }
                logDebug("* Result: " + response.getResult().name() + "  Payload Size: " + response.getPayload().length);
                if (response.getPayload().length > 0) logDebug("* Payload: " + ByteUtils.toHex(response.getPayload(), true));
                logDebug("*****************************************************************");
                logDebug(" ");
                return false;

            case RunSelfTest:
            case FileUploadComplete:
            case HealthLogTransferComplete:
                logDebug(" ");
                logDebug("****** Async Command Received: " + transmission.getCommand().name());
                logDebug("* Result: " + response.getResult().name() + "  Payload Size: " + response.getPayload().length);
                if (response.getPayload().length > 0) logDebug("* Payload: " + ByteUtils.toHex(response.getPayload(), true));
                logDebug("*****************************************************************");
                logDebug(" ");

                // These completion notices arrive on their own, and a request such as
                // requestSelfTest, which is sent without waiting, learns its outcome here.
                if (asyncResponseListener != null) {
                    asyncResponseListener.onResponse(response);
                }
                return true;

            case FileStreamWrite:
                logDebug(" ");
                logDebug("****** Async Command Received: " + transmission.getCommand().name());
                // The file-stream result sits in payload byte 0, so this case needs a non-empty
                // payload.
                logDebug("* Result: " + FileStreamMessage.ResultCode.fromCode(response.getPayload()[0]).name() + "  Payload Size: " + response.getPayload().length);
                if (response.getPayload().length > 0) logDebug("* Payload: " + ByteUtils.toHex(response.getPayload(), true));
                logDebug("*****************************************************************");
                logDebug(" ");

                if (asyncResponseListener != null) {
                    asyncResponseListener.onResponse(response);
                }
                return true;

            case Ping:
                logDebug("* Result: " + response.getResult().name() + "  Payload Size: " + response.getPayload().length);
                if (response.getPayload().length > 0) logDebug("* Payload: " + ByteUtils.toHex(response.getPayload(), true));
                logDebug("*****************************************************************");
                logDebug(" ");

                // Any Ping reply, including a keep-alive one, marks the link as alive.
                keepAliveActive = true;
                return false;

            default:
                // Get and Set replies use a sub-command header: the sub-command is parsed from
                // offset 0, byte 2 is the status, and data starts at byte 3. For example, a 7-byte
                // payload logs a payload size of 4.
                if ((transmission.getCommand() == DeviceCommand.Get || transmission.getCommand() == DeviceCommand.Set)
                        && transmission.getPayload().length >= 3) {
                    logDebug("* SubCommand: " + Protocol.Command.parse(transmission.getPayload(), 0).name()
                            + " | Status: " + Protocol.ResultCode.fromCode(transmission.getPayload()[2])
                            + " | Payload Size: " + (transmission.getPayload().length - 3));
                    if (transmission.getPayload().length > 3)
                        logDebug("* Payload: " + ByteUtils.toHex(transmission.getPayload(), 3, true));
                } else if (transmission.getCommand() == DeviceCommand.FileStreamCommands && transmission.getPayload().length >= 2) {
                    // File-stream replies use a shorter header: byte 0 is the sub-command, byte 1
                    // the status, and data starts at byte 2.
                    logDebug("* SubCommand: " + FileStreamMessage.Command.fromCode(transmission.getPayload()[0]).name()
                            + " | Status: " + FileStreamMessage.ResultCode.fromCode(transmission.getPayload()[1])
                            + " | Payload Size: " + (transmission.getPayload().length - 2));
                    if (transmission.getPayload().length > 2)
                        logDebug("* Payload: " + ByteUtils.toHex(transmission.getPayload(), 2, true));
                } else {
                    if (transmission.getCommand() == DeviceCommand.PedAppCommands)
                        logDebug("PedAppCommands!!!");
                    logDebug("* Result: " + response.getResult().name() + " | Payload Size: " + response.getPayload().length);
                    if (response.getPayload().length > 0)
                        logDebug("* Payload: " + ByteUtils.toHex(response.getPayload(), true));
                }
                logDebug("*****************************************************************");
                logDebug(" ");
                return false;
        }
    }

    /**
     * Lets the subclass report that its link is still sending the previous packet. drive() asks
     * this for every model except iNav.
     */
    public abstract boolean isSendBlocked();

    /**
     * Sends the next queued transmission when nothing is in flight.
     */
    synchronized void drive() {
        // Synchronized on this manager, like enqueueBundle and cancelPendingTransmissions, so only
        // one thread can pop the queue and set currentTransmission at a time. Recursive calls from
        // the same thread are allowed because the monitor is reentrant.
        logDebug("drive()");

        // While disconnected, queued requests stay queued until a connection is made or reset or
        // reinitialize clears them.
        if (!connected) {
            return;
        }

        // One request at a time. The reply path and the timeout path both clear
        // currentTransmission and call drive() again.
        if (currentTransmission != null) {
            return;
        }

        // When the link is busy nothing is popped. driveDeferred records this so a later call can
        // pick the work up.
        if (getDeviceModel() != DeviceModel.iNav && isSendBlocked()) {
            this.driveDeferred = true;
            logDebug("Bluetooth is busy sending the previous packet... waiting until it's done.");
            return;
        }

        if (transmitQueue.size() == 0) {
            logDebug("Queue empty, drive loop stopped.");
            currentTransmission = null;
            return;
        }

        for (Transmission2 trans : transmitQueue) {
            Log.d(TAG, "mQueue cmd: " + trans.toString());
        }

        // The queue was checked non-empty above and only calls under this monitor pop it, so next
        // is non-null here.
        Transmission2 next = transmitQueue.poll();
        logDebug("Driving queue, size will now become: " + transmitQueue.size());

        // Set before the countdown starts and before onTransmitFinished, which acts only if the
        // transmission it is given is still current.
        setCurrentTransmission(next);

        // A cancelled request expects no reply, so no countdown starts. onTransmitFinished then
        // clears it and drives the next one at once.
        if (!next.isCancelled()) {
            if (timeoutCounter != null) {
                timeoutCounter.cancel();
                timeoutCounter.start(next);
            }
        } else {
            logDebug("Ignoring response from this command.");
            if (timeoutCounter != null)
                timeoutCounter.cancel();
        }

        onTransmitFinished(next);
    }

    /**
     * Runs right after drive() selects a request. It hands the request to the subclass to send and
     * restarts the keep-alive interval for real traffic. Requests that expect no reply are dropped
     * from in-flight here so the queue moves on. The return value of onTransmissionSent is
     * ignored.
     */
    private void onTransmitFinished(Transmission2 transmit) {
        if (transmit == currentTransmission) {
            boolean resetTimer = false;

            onTransmissionSent(transmit);

            // Only non-Ping traffic to the connection's own route restarts the keep-alive
            // interval: PEDESTRIAN_62 over BLE and PEDESTRIAN_63 over Wi-Fi. This keeps a ping
            // from following right after a real command.
            if (getConnectionType() == ConnectionType.BLE) {
                if (transmit.getPackets()[0].getGroup() != DeviceCommand.Ping
                        && transmit.getPackets()[0].getPacketId().matches(CallCode.PEDESTRIAN_62)) {
                    resetTimer = true;
                }
            } else {
                if (transmit.getPackets()[0].getGroup() != DeviceCommand.Ping
                        && transmit.getPackets()[0].getPacketId().matches(CallCode.PEDESTRIAN_63)) {
                    resetTimer = true;
                }
            }

            if (resetTimer) {
                resetKeepAliveTimer();
            }

            if (transmit.isCancelled()) {
                // Destroy the current transmission as nothing will be responding back from it.
                setCurrentTransmission(null);

                // This will kick off another drive loop since the `currentTransmission` is now reset.
                this.drive();
            }
        }
    }

    /**
     * Times out the given transmission and, if it completes its bundle, every queued one.
     */
    private synchronized void cancelPendingTransmissions(Transmission2 transmission) {
        // Reached when the countdown hits zero, with the timed-out request, and from reset with
        // null. Every request cancelled here gets a made-up Timeout response with an empty
        // payload, addressed with the route and group of its first packet. Waiting callbacks
        // therefore always get an answer.
        currentTransmission = null;

        // Remove the timeout rollback that may have been queued up for this transmission.
        timeoutHandler.removeCallbacksAndMessages(null);

        // This will update the status of any transmission that still actively has
        // response listeners that are waiting around for an update.
        if (transmission != null) {
            // The first packet carries the route and command group that the response helpers use
            // to find a reply by type.
            CallCode route = transmission.getPackets()[0].getPacketId();
            DeviceCommand command = transmission.getPackets()[0].getGroup();
            Response response = new Response(route, command, StatusCode.Timeout, new byte[0]);

            // Send the timeout response to waiting listeners
            transmission.onResponse(response);

            // Fast-track the entire queue, if required, and trigger their timeouts
            if(transmission.isComplete()) {
                while(transmitQueue.size() > 0) {
                    Transmission2 xmit = transmitQueue.poll();

                    route = xmit.getPackets()[0].getPacketId();
                    command = xmit.getPackets()[0].getGroup();
                    response = new Response(route, command, StatusCode.Timeout, new byte[0]);

                    // Send the timeout response to waiting listeners
                    xmit.onResponse(response);
                }
            }
        }

        // Always ensure that the command queue continues to be "driven" forward.
        drive();
    }

    /**
     * Counts down the timeout of the transmission in flight, one tick per second.
     */
    private class TransmissionTimeout implements Runnable {
        Transmission2 request = null;
        int remaining = -1;
        Handler handler;

        TransmissionTimeout(Handler handler) {
            this.handler = handler;
        }

        /**
         * Sets remaining to -1, which makes an already posted run() do nothing. It also removes
         * every callback and message on the handler, here mainHandler.
         */
        public void cancel() {
            logDebug("The timeout counter was cancelled.");

            remaining = -1;
            handler.removeCallbacksAndMessages(null);
        }

        /**
         * Counts whole seconds by integer division. A 12000 ms timeout gives 12 ticks, and since
         * run() checks for zero before counting down, the request is cancelled on the 13th tick,
         * about 13 seconds after start. Anything under 1000 ms gives 0 and cancels on the first
         * tick, after one second.
         */
        public void start(Transmission2 request) {
            this.request = request;
            this.remaining = request.getTimeout() / 1000;
            logDebug("Starting a timeout counter for transmission: " + this.request + " that is " + remaining + " seconds long.");
            this.request = request;
            handler.postDelayed(this, 1000L);
        }

        @Override
        public void run() {
            // A tick that finds zero times out the request. A positive value posts the next tick.
            // After cancel() the value is -1, so the tick only counts down and posts nothing.
            Log.d(TAG, "TransmissionTimeout Countdown: " + remaining);

            if (remaining == 0) {
                logDebug("Timeout ran to completion for transmission " + request + ", time to cancel the entire operation bundle. Abort, abort!");
                cancelPendingTransmissions(request);
            } else if (remaining > 0) {
                handler.postDelayed(this, 1000L);
            }

            remaining--;
        }

    }

    /**
     * Only logs here. Clearing the request in flight happens through the TransmissionTimeout
     * countdown.
     */
    @Override
    public void onTransmissionTimeout(Transmission2 transmission) {
        Log.d(TAG, "Timed out waiting for transmission response. Nulling out current transmission.");
    }

    /**
     * Enqueues a single transmission, then starts the work queue if needed.
     */
    synchronized public void enqueueTransmission(Transmission2 transmission) {
        // Wraps a single request in a bundle with no listener, so only the request's own callbacks
        // see its reply.
        enqueueBundle(new TransmissionBundle().addTransmission(transmission));
    }

    /**
     * Adds the bundle's requests to the queue in list order, casting each to Transmission2, and
     * then calls drive(). If nothing is in flight, the first of them is sent at once.
     */
    synchronized public void enqueueBundle(TransmissionBundle transmissions) {
        Log.d(TAG, "Bundle size: " + transmissions.transmissions.size());

        for (int i = 0; i < transmissions.transmissions.size(); i++) {
            Log.d(TAG, "Enqueuing xmit #" + (i + 1));
            transmitQueue.add((Transmission2) transmissions.getTransmissions().get(i));
            Log.d(TAG, "Transmission " + (i + 1) + " processed");
        }

        drive();
    }

    /**
     * Checks if work queue is empty
     *
     * @return True if empty, otherwise false.
     */
    public boolean isQueueEmpty() {
        // Empty does not mean idle: a request can be in flight while the queue is empty.
        return transmitQueue.isEmpty();
    }

    /**
     * Resets this object back to its default values.
     */
    public void reset() {
        // Clears the connection and device identity, but not listeners, selectedButton,
        // hostDeviceState or keep-alive. connected is set false first, so the drive() inside
        // cancelPendingTransmissions sends nothing. The queue is then cleared, and queued requests
        // get no Timeout response.
        this.maxPacketSize = 20;
        this.bluetoothDevice = null;
        this.connected = false;
        this.buttons.clear();
        this.allButtons.clear();
        this.connectionType = ConnectionType.None;
        this.controllerType = ControllerType.Unknown;
        this.deviceVariant = DeviceVariant.None;
        this.loggedIn = false;
        this.version = null;
        this.deviceModel = DeviceModel.Unknown;

        // Null means only the in-flight request is dropped, and its listeners are not notified.
        cancelPendingTransmissions(null);
        transmitQueue.clear();
    }

    /**
     * Puts the object back into its initial state for the given context.
     */
    public void reinitialize(Context context) {
        // Returns almost every field to its starting value for a new context, including listeners
        // and the selected button. The keep-alive handler is nulled without removing its
        // callbacks, so a task already posted runs once, finds the handler null and stops.
        this.buttons.clear();
        this.allButtons.clear();
        this.context = context;
        this.connected = false;
        this.hostDeviceState = new UnitInfo();
        this.buttons.clear();
        this.allButtons.clear();
        this.connectionType = ConnectionType.None;
        this.controllerType = ControllerType.Unknown;
        this.deviceVariant = DeviceVariant.None;
        this.version = null;
        this.loggedIn = false;
        this.busy = false;
        this.transmitQueue.clear();
        this.messageListener = null;
        this.stateListener = null;
        this.keepAliveActive = false;
        this.currentTransmission = null;
        this.pendingTransmission = null;
        this.connectionReady = false;
        this.keepAliveHandler = null;
        // Stops any countdown before currentTransmission is reused. This also clears everything
        // posted to mainHandler.
        this.timeoutCounter.cancel();
        this.deviceModel = null;
        this.hostDeviceInfo = null;
        this.sourceId = 30;
        this.selectedButton = null;
        this.loggedIn = false;
        this.deviceRoute = CallCode.PEDESTRIAN_62;
        this.selectedButtonIndex = 0;
        this.asyncResponseListener = null;
        this.partialCommand = null;
        this.maxPacketSize = 20;
        this.signalCode = 0;
        this.audioEnabled = false;
        this.countdownEnabled = false;
        this.bluetoothDevice = null;
        // keepAliveHandler was nulled above, so this call changes nothing.
        resetKeepAliveTimer();
    }

    /**
     * Queues a single StopStateChanges request to the connected button (PEDESTRIAN_62) and nothing
     * else.
     */
    public void connectWithMainTimeout() {
        enqueueBundle(new TransmissionBundle()
                .addTransmission(requestStopStateChanges(CallCode.PEDESTRIAN_62)));
    }

    /**
     * Gets updates keyed by call number. resyncPbsState uses key -1 for the connected button, and
     * parseCcuStates returns keys 1 to 16.
     */
    public interface StateChangeListener {
        void onStateChanged(SparseArray<PedSignalState> signals);
    }

    /**
     * Requests PBS state changes from the attached device
     */
    public void requestPbsStateChanges() {
        // Always addresses the connected button (PEDESTRIAN_62). The reply also passes through
        // handleAsyncResponse, which calls resyncPbsState.
        enqueueBundle(new TransmissionBundle().addTransmission(requestPbsStateChangesFor(CallCode.PEDESTRIAN_62)));
    }

    /**
     * Decodes a successful push-button state report: byte 1 is the signal code, and bytes 2 and 3
     * are the audio and countdown flags, where only the value 2 means enabled. For example,
     * payload bytes 2 and 1 in positions 2 and 3 give audio on and countdown off. At least four
     * bytes are needed.
     */
    protected void resyncPbsState(Response response) {
        if (response.getResult() == StatusCode.Success) {
            signalCode = response.getPayload()[1];
            audioEnabled = (response.getPayload()[2] == 2);
            countdownEnabled = (response.getPayload()[3] == 2);

            SparseArray<PedSignalState> updates = new SparseArray<>();
            PedSignalState signal = new PedSignalState();
            signal.setSignalFromCode(signalCode);
            signal.setAudioEnabled(audioEnabled);
            signal.setCountdownEnabled(countdownEnabled);
            // Key -1 marks the connected button, as opposed to the numbered calls of a controller
            // report.
            updates.put(-1, signal);

            stateListener.onStateChanged(updates);
        }
    }

    /**
     * Sets up a BLE session with the connected button as the only, starred entry at index 0. The
     * model comes from the scan entry, and maxPacketSize is left as it was, 20 unless
     * setMaxPacketSize changed it.
     */
    public void onBleConnected(BluetoothDeviceEntry device) {
        Log.d(TAG, "connected...");

        bluetoothDevice = device.getDevice();
        deviceModel = device.getConnectionType();
        buttons.clear();
        allButtons.clear();

        // Packets start with source byte 30 until login replaces it.
        setDefaultTimeout((byte) 30);

        (selectedButton = new ButtonInfo()).withStarred(true).withName(device.resolveName(context));
        // connected is set before any request is queued, so drive() will send them.
        connected = true;
        setConnectionType(ConnectionType.BLE);
        deviceRoute = CallCode.PEDESTRIAN_62;

        buttons.add(selectedButton);
        selectedButtonIndex = buttons.indexOf(selectedButton);
        allButtons.add(selectedButton);
    }

    /**
     * Sets up a Wi-Fi session addressed to the controller route PEDESTRIAN_63 with 1024-byte
     * packets. The new selected button is not added to buttons; applyPlcNetworkInfo fills that
     * list later.
     */
    public void onWifiConnected(boolean retainCache) {
        Log.d(TAG, "WiFi Connected!");

        this.bluetoothDevice = null;

        this.buttons.clear();
        this.allButtons.clear();

        setDefaultTimeout((byte) 30);
        (selectedButton = new ButtonInfo()).withStarred(true).withName("");
        this.deviceModel = DeviceModel.Unknown;
        this.connected = true;
        this.maxPacketSize = 1024;
        this.setConnectionType(ConnectionType.Wifi);
        this.deviceRoute = CallCode.PEDESTRIAN_63;

        this.selectedButtonIndex = 0;
    }

    /**
     * Reset Keep Alive timer so it does not fire right after a command was sent.
     */
    public void resetKeepAliveTimer() {
        // Moves the next keep-alive check a full interval away from now. Does nothing until
        // startKeepAlive has created the handler.
        if (keepAliveHandler != null) {
            Log.d(TAG, "Resetting Keep Alive Timer.");

            this.keepAliveActive = true;
            keepAliveHandler.removeCallbacks(keepAliveTask);
            keepAliveHandler.postDelayed(keepAliveTask, this.context.getResources().getInteger(R.integer.device_ble_keep_alive_rate_ms));
        }
    }

    /**
     * Request Ping packet
     * <p>
     * This message does not contain a payload, the Response.Result is what really matters.
     */
    public Transmission2 requestPing() {
        // Sent to deviceRoute, so pings go to the button over BLE and to the controller over
        // Wi-Fi.
        return new Transmission2(packetsFromSource(deviceRoute, DeviceCommand.Ping), this);
    }

    /**
     * Does nothing if keep-alive is already running. The first check comes one full interval after
     * start, not at once.
     */
    public void startKeepAlive() {
        if (keepAliveHandler == null) {
            Log.d(TAG, "Starting Keep Alive.");

            keepAliveActive = true;
            keepAliveHandler = new Handler(Looper.getMainLooper());
            keepAliveHandler.postDelayed(keepAliveTask, context.getResources().getInteger(R.integer.device_ble_keep_alive_rate_ms));
        }
    }

    /**
     * The bundle callback looks up the Logon reply by type. If there is none, handleLoginResponse
     * gets null and reports a connection problem.
     */
    public void login(String password) {
        enqueueBundle(new TransmissionBundle().addTransmission(requestLogon(password)).setListener(new TransmissionBundle.BundleCallback() {
            @Override
            public void onComplete(ArrayList<Response> responses) {
                handleLoginResponse(Response.findByType(DeviceCommand.Logon, responses));
            }
        }));
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /**
     * On Wi-Fi this returns the controller's serial text, so hostDeviceInfo must be set by a
     * PEDESTRIAN_63 host-data reply first. Otherwise it returns the selected button's name.
     */
    public String getDeviceName() {
        return this.connectionType == ConnectionType.Wifi ? hostDeviceInfo.getValue() : selectedButton.getName();
    }

    /**
     * Same split as getDeviceName: the controller serial on Wi-Fi, the selected button's serial
     * otherwise.
     */
    public String getSerialNumber() {
        return (this.connectionType == ConnectionType.Wifi ? hostDeviceInfo : selectedButton.getSerialNumber()).getValue();
    }

    public Version getDeviceVersion() {
        return version;
    }

    public void setSelectedButtonIndex(int selectedButtonIndex) {
        this.selectedButtonIndex = selectedButtonIndex;
    }

    /**
     * Returns the first starred entry in buttons, and only while connected over BLE. On Wi-Fi it
     * always returns null.
     */
    public ButtonInfo getActiveBleButton() {
        if (connected && getConnectionType() == ConnectionType.BLE) {
            for (ButtonInfo button : buttons) {
                if (button.isStarred())
                    return button;
            }
        }

        return null;
    }

    public ConnectionType getConnectionType() {
        return this.connectionType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public ControllerType getControllerType() {
        return controllerType;
    }

    public void setControllerType(ControllerType controllerType) {
        this.controllerType = controllerType;
    }

    public DeviceVariant getDeviceVariant() {
        // A null variant is reported as None, so callers can compare without a null check.
        return this.deviceVariant == null ? DeviceVariant.None : this.deviceVariant;
    }

    public void setDeviceVariant(DeviceVariant deviceVariant) {
        this.deviceVariant = deviceVariant;
    }

    public CallCode getDeviceRoute() {
        return deviceRoute;
    }

    public SerialNumber getHostDeviceInfo() {
        return this.hostDeviceInfo;
    }

    public UnitInfo getHostDeviceState() {
        return hostDeviceState;
    }

    public List<ButtonInfo> getButtons() {
        return (buttons != null) ? buttons : new ArrayList<ButtonInfo>();
    }

    /**
     * Adds a made-up controller entry at PEDESTRIAN_63 to a copy of buttons when a controller
     * variant is known. The entry has phase 0 and the controller firmware version, and is starred
     * only on Wi-Fi. The stored list is not changed.
     */
    public List<ButtonInfo> getButtonsIncludingController() {
        if (getDeviceVariant() != DeviceVariant.None) {
            List<ButtonInfo> list = new ArrayList<>(buttons);
            ButtonInfo button = new ButtonInfo();
            button.withStarred(getConnectionType() == ConnectionType.Wifi);
            button.withPhase((byte) 0);
            button.withName((getDeviceVariant() == DeviceVariant.iCCUC) ? "" : "");
            button.withLid(CallCode.PEDESTRIAN_63);
            button.withFirmwareVersion(getDeviceVersion());
            list.add(button);
            return list;
        }

        return getButtons();
    }

    public int getSelectedButtonIndex() {
        return selectedButtonIndex;
    }

    public String getButtonDisplayName() {
        // On Wi-Fi this shows the phone's current SSID. Otherwise it shows the selected button's
        // name, or "New Button" before any connection.
        return this.connectionType == ConnectionType.Wifi ? WifiConnection.getWifiSsid(context) : (selectedButton != null) ? selectedButton.getName() : "New Button";
    }

    /**
     * Lists allButtons, so undocked buttons are included. Each line holds the lid value, serial,
     * name and phase, with phase 0 shown as Unassigned, and ends in CRLF. The local list hides the
     * buttons field of the same name.
     */
    public String describeButtons() {
        StringBuilder description = new StringBuilder();
        List<ButtonInfo> buttons = getButtonList();

        description.append("Connected Buttons: ");
        if (buttons.size() == 0) {
            description.append("None\r\n");
        } else {
            description.append("\r\n");
            for (ButtonInfo button : buttons) {
                description.append("");
                description.append(button.getLid().getValue());
                description.append(" | ");
                description.append(button.getSerialNumber().getValue());
                description.append(" | ");
                description.append(button.getName());
                description.append(" | ");

                if (button.getPhase() == 0) {
                    description.append("Unassigned");
                } else {
                    description.append("Phase ");
                    description.append(button.getPhase());
                }

                description.append("\r\n");
            }
        }

        return description.toString();
    }

    public List<ButtonInfo> getButtonList() {
        return allButtons;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public abstract boolean onTransmissionSent(Transmission2 transmission);

    public void setAsyncResponseListener(AsyncResponseListener asyncResponseListener) {
        this.asyncResponseListener = asyncResponseListener;
    }

    public interface AsyncResponseListener {
        void onResponse(Response response);
    }

    /**
     * Based on the selected button address, this will return the correct Lid for that button
     *
     * @return The Lid of the selected button, or null
     */
    public CallCode getSelectedDeviceAddress() {
        // An index past the end of buttons gives null rather than an exception, for example after
        // the list shrinks on a new PLC report.
        ButtonInfo button = (selectedButtonIndex >= getButtons().size()) ? null : getButtons().get(selectedButtonIndex);
        return (button != null) ? button.getLid() : null;
    }

    /**
     * Sets the bluetooth ButtonInfo name, also updating the display
     *
     * @param name The chosen name
     */
    public void setButtonAlias(String name) {
        // The name is stored on the button entry before reflection runs, so it changes in memory
        // even if the system call fails. getMethod throws NoSuchMethodException when setAlias is
        // absent, and that, like a null bluetoothDevice on Wi-Fi, ends in the catch below.
        this.selectedButton.withName(name);

        try {
            // BluetoothDevice.setAlias is reached through reflection.
            Class btClass = this.bluetoothDevice.getClass();
            Method setAliasMethod = btClass.getMethod("setAlias", String.class);

            if (setAliasMethod != null) {
                setAliasMethod.invoke(this.bluetoothDevice, name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the current controller firmware version to the caller.
     *
     * @return A valid version number, or 0.0 if the version has not be retrieved yet.
     */
    public Version getCurrentVersion() {
        // On Wi-Fi this returns the controller version, which is null until applyVersion sees a
        // PEDESTRIAN_63 reply. Otherwise it returns the selected button's version, or 0.0 when
        // none is known.
        Version result = new Version(0, 0); // Device firmware version defaults to 0 (unknown)

        if (getConnectionType() == ConnectionType.Wifi) {
            return getDeviceVersion();
        } else if (selectedButton != null) {
            Version wireless = selectedButton.getFirmwareVersion();

            if (wireless != null)
                result = wireless;
        }

        return result;
    }

    /**
     * Gets the effective NRF (advanced iN series) version.
     *
     * @return The version of the firmware to use.
     */
    public Version getEffectiveVersion() {
        // For iNS, PedScout and iNX, the manifest's app version counts only when its images are
        // valid and the running version is at most the manifest's extra version. Otherwise 0.0.0
        // is returned. Other models return getCurrentVersion().
        Version result = null;

        if (getDeviceModel() == DeviceModel.iNS || getDeviceModel() == DeviceModel.PedScout || getDeviceModel() == DeviceModel.iNX) {
            NrfManifest nrfVersion = selectedButton.getFirmwareInfo();
            if (nrfVersion != null) {
                if (nrfVersion.hasValidImages() && getCurrentVersion().isAtMost(nrfVersion.getExtraVersion())) {
                    result = selectedButton.getFirmwareInfo().getAppEntry().getVersionA();
                }
            }

            if (result == null) {
                result = new Version(0, 0, 0);
            }
        } else {
            result = getCurrentVersion();
        }

        return result;
    }

    /**
     * PEDESTRIAN_62 maps to the connected button and PEDESTRIAN_63 to the controller. Any other
     * lid is looked up in buttons and gives null if not found.
     */
    public Version getVehicleVersion(CallCode id) {
        if (id.matches(CallCode.PEDESTRIAN_62))
            return selectedButton.getFirmwareVersion();
        if (id.matches(CallCode.PEDESTRIAN_63))
            return getDeviceVersion();

        ButtonInfo button = getButtonFor(id);
        return button != null ? button.getFirmwareVersion() : null;
    }

    public void setMaxPacketSize(int packetSize) {
        this.maxPacketSize = packetSize;
    }

    public int getMaxPacketSize() {
        return this.maxPacketSize;
    }

    public void loadDeviceState(final Runnable onComplete) {
        // First stage: host data and version from the route of the connection. BLE also asks for
        // the button name, and for the manifest and iDetect state unless the model is iNav.
        TransmissionBundle transmissions = new TransmissionBundle()
                .addTransmission(requestHostDeviceData(deviceRoute))
                .addTransmission(requestGetVersion(deviceRoute));

        if (getConnectionType() == ConnectionType.BLE) {
            transmissions.addTransmission(requestPbsName(deviceRoute));

            if (this.deviceModel != DeviceModel.iNav) {
                transmissions.addTransmission(requestManifest(deviceRoute)).addTransmission(requestDetectInstalled(deviceRoute));
            }
        }

        transmissions.setListener(new TransmissionBundle.BundleCallback() {
            @Override
            public void onComplete(ArrayList<Response> responses) {
                // applyHostDeviceData2 must run before the controller-type checks below, because
                // it is what sets controllerType from this reply.
                applyHostDeviceData2(Response.findByType(DeviceCommand.GetHostDeviceData, responses));
                applyVersion(Response.findByType(DeviceCommand.GetVersion, responses));

                if (getConnectionType() == ConnectionType.BLE) {
                    String name = parsePbsName(responses);
                    if (name != null && name.length() > 0) {
                        // The device name replaces the local alias only when it is non-empty and
                        // differs, which also renames the system Bluetooth device.
                        if (!getSelectedButton().getName().equals(name)) {
                            setButtonAlias(name);
                        }
                    }

                    NrfManifest manifest = parseManifest(responses);
                    if(manifest != null)
                        getSelectedButton().setFirmwareInfo(manifest);

                    // A missing or failed iDetect reply counts as not marked.
                    Boolean marked = parseDetectInstalled(responses);
                    getSelectedButton().setMarked(marked != null && marked);
                }

                // Second stage, chosen by controller type. iN2 also reads the controller's host
                // data and version over BLE, plus PLC network info. iCCU reads only PLC network
                // info. Any other type finishes here. onComplete runs only after the last stage's
                // callback.
                if (getControllerType() == ControllerType.iN2) {
                    final TransmissionBundle nextTransmissions = new TransmissionBundle();
                    // This bundle is marked complete. cancelPendingTransmissions empties the rest
                    // of the queue when a timed-out request reports isComplete().
                    nextTransmissions.setComplete(true);

                    if (getConnectionType() == ConnectionType.BLE) {
                        nextTransmissions.addTransmission(requestHostDeviceData(CallCode.PEDESTRIAN_63))
                                .addTransmission(requestGetVersion(CallCode.PEDESTRIAN_63));
                    }

                    // Asked on both connection types, because on Wi-Fi the button list comes only
                    // from this report.
                    nextTransmissions.addTransmission(requestPlcNetworkInfo());

                    nextTransmissions.setListener(new TransmissionBundle.BundleCallback() {
                        @Override
                        public void onComplete(ArrayList<Response> responses) {
                            applyHostDeviceData2(Response.findByType(DeviceCommand.GetHostDeviceData, responses));
                            applyVersion(Response.findByType(DeviceCommand.GetVersion, responses));
                            applyPlcNetworkInfo(Response.findByType(DeviceCommand.GetPlcNetworkInfo, responses));

                            if (onComplete != null) {
                                onComplete.run();
                            }
                        }
                    });

                    enqueueBundle(nextTransmissions);

                } else if (getControllerType() == ControllerType.iCCU) {
                    // No host-data or version request here. Only the button list is refreshed
                    // before onComplete.
                    TransmissionBundle nextTransmissions = new TransmissionBundle();
                    nextTransmissions.addTransmission(requestPlcNetworkInfo());

                    nextTransmissions.setListener(new TransmissionBundle.BundleCallback() {
                        @Override
                        public void onComplete(ArrayList<Response> responses) {
                            applyPlcNetworkInfo(Response.findByType(DeviceCommand.GetPlcNetworkInfo, responses));

                            if (onComplete != null) {
                                onComplete.run();
                            }
                        }
                    });

                    enqueueBundle(nextTransmissions);
                } else {
                    if (onComplete != null) {
                        onComplete.run();
                    }
                }
            }
        });

        enqueueBundle(transmissions);
    }

    /**
     * Refreshes the host device data, firmware versions, manifest and iDetect state of the device
     */
    public void refreshDeviceState(final Runnable onComplete) {
        // Unlike loadDeviceState, this asks for the sub-command Version instead of GetVersion and
        // does not skip the manifest or iDetect requests for iNav. The results go to
        // hostDeviceState through applyRefresh.
        TransmissionBundle transmissions = new TransmissionBundle()
                .addTransmission(requestHostDeviceData(deviceRoute));

        transmissions.addTransmission(requestFirmwareVersions(deviceRoute));
        transmissions.addTransmission(requestManifest(deviceRoute));
        transmissions.addTransmission(requestDetectInstalled(deviceRoute));

        transmissions.setListener(new TransmissionBundle.BundleCallback() {
            @Override
            public void onComplete(ArrayList<Response> responses) {
                applyRefresh(onComplete, responses);
            }
        });

        enqueueBundle(transmissions);
    }

    /**
     * Stores the host configuration and versions in hostDeviceState, and copies the host version
     * to the selected button. The manifest is stored even when it is null, replacing an earlier
     * one. A missing iDetect reply leaves the enabled flag false.
     */
    private void applyRefresh(Runnable onComplete, ArrayList<Response> responses) {
        applyHostDeviceInfo(Response.findByType(DeviceCommand.GetHostDeviceData, responses));
        hostDeviceState.setLink(parseFirmwareVersions(responses));
        selectedButton.withFirmwareVersion(hostDeviceState.getVersion());
        selectedButton.setFirmwareInfo(parseManifest(responses));
        Boolean installed = parseDetectInstalled(responses);
        hostDeviceState.setEnabled(installed != null && installed);

        if (onComplete != null) {
            onComplete.run();
        }
    }

    /**
     * True unless the controller is an iN2 or an iCCU.
     */
    public boolean isBikeDetect() {
        // The SNTP daylight requests use this to choose their route: PEDESTRIAN_62 when true,
        // PEDESTRIAN_63 when false.
        switch (getControllerType()) {
            case iN2:
            case iCCU:
                return false;
            default:
                return true;
        }
    }

    /**
     * True when the entry at selectedButtonIndex is starred, which is the button this app
     * connected through. False when the index is past the end of the list.
     */
    public boolean isHostConnectedDevice() {
        return (getSelectedDeviceAddress() != null) ? getButtonFor(getSelectedDeviceAddress()).isStarred() : false;
    }

    protected Packet[] packetsFor(CallCode target, byte source, DeviceCommand command) {
        // Sends an empty payload, for commands whose meaning is carried entirely by the command
        // code.
        return encodePackets(target, source, command, new byte[0]);
    }

    public CallCode getTargetDevice() {
        // Routes to the button when no controller variant is known and to the controller
        // otherwise. Time, password, DST and calendar requests use it.
        return (this.deviceVariant == DeviceVariant.None) ? CallCode.PEDESTRIAN_62 : CallCode.PEDESTRIAN_63;
    }

    protected Packet[] packetsWithPayload(CallCode target, DeviceCommand command, byte[] payload) {
        return encodePackets(target, sourceId, command, payload);
    }

    protected Packet[] packetsWithPrefix(CallCode target, DeviceCommand command, byte prefixByte, byte[] payload) {
        byte[] packetPayload;

        // For example, prefix 0x01 with payload {a, b} gives {0x01, a, b}. A null payload gives
        // just {0x01}.
        if (payload != null) {
            packetPayload = new byte[payload.length + 1];
            packetPayload[0] = prefixByte;

            // Copy the full payload with the extra prefix byte attached:
            //      [ --P-R-E-F-I-X-- ] [------------------ P-A-Y-L-O-A-D ------------------ ]
            System.arraycopy(payload, 0, packetPayload, 1, payload.length);
        } else {
            packetPayload = new byte[]{prefixByte};
        }

        return packetsWithPayload(target, command, packetPayload);
    }

    protected Packet[] packetsFromSource(CallCode target, DeviceCommand command) {
        return packetsFor(target, sourceId, command);
    }

    protected Packet[] encodePackets(CallCode target, byte source, DeviceCommand command, byte[] payload) {
        // Packets are split when the request is built, so a later change to maxPacketSize or the
        // connection type does not affect requests already queued.
        Transmission data = new Transmission(target, source, command, payload);
        return Packet.split(data, getConnectionType() == ConnectionType.BLE, maxPacketSize);
    }

    protected void logDebug(String message) {
        Log.d(TAG, message);
    }

    public ButtonInfo getSelectedButton() {
        return selectedButton;
    }

    public DeviceModel getDeviceModel() {
        return deviceModel;
    }

    /**
     * Despite the name, the byte goes into sourceId, the source position of every packet built
     * afterwards.
     */
    public void setDefaultTimeout(byte timeout) {
        this.sourceId = timeout;
    }

    public void setStateListener(StateChangeListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Synchronized like drive(), so a clear from onTransmitFinished and a pop in drive() cannot
     * interleave.
     */
    protected synchronized void setCurrentTransmission(Transmission2 request) {
        currentTransmission = request;
    }

    public void setMessageListener(MessageListener listener) {
        this.messageListener = listener;
    }

    // The parse functions

    public void applyHostDeviceInfo(Response response) {
        // Needs a successful reply of at least seven bytes. The host configuration is a serial
        // read from offset 1.
        if (response != null) {
            Log.d(TAG, "getHostDeviceData");

            if (response.getResult() == StatusCode.Success && response.getPayload().length >= 7) {
                this.hostDeviceState.setConfig(new SerialNumber(response.getPayload(), 1));
            }
        }
    }

    /**
     * Sets the model of the button addressed by the first successful GetHostDeviceData reply of at
     * least seven bytes, then returns true. For example, host byte 0x31 masked with 0x30 gives
     * iNS, 0x21 gives PedScout and 0x01 gives iNav. Failed replies are skipped, and false means
     * none qualified.
     */
    public boolean applyHostDeviceData(ArrayList<Response> elements) {
        for (Response element : elements) {
            if (element.getType() == DeviceCommand.GetHostDeviceData) {
                ButtonInfo button = this.getButtonFor(element.getId());

                if (element.getResult() == StatusCode.Success && element.getPayload().length >= 7) {
                    byte phaseAssignment = element.getPayload()[0];

                    button.withModel(
                            (phaseAssignment & 0x30) == 0x30 ? DeviceModel.iNS
                                    : (phaseAssignment & 0x20) == 0x20 ? DeviceModel.PedScout : DeviceModel.iNav
                    );

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Interprets host byte 0 of a GetHostDeviceData reply. It sets the selected button's model,
     * the controller type, the variant and, for some codes, the login flag, then stores the
     * serial. success is true for any non-null reply, so the failure log covers only a missing
     * reply.
     */
    public void applyHostDeviceData2(Response element) {
        boolean success = false;

        if (element != null) {
            Log.d(TAG, "setHostDeviceData");

            if (element.getResult() == StatusCode.Success && element.getPayload().length >= 7) {
                byte phaseAssignment = element.getPayload()[0];

                // Bits 4-5 give the button model, the low nibble the controller type.
                if ((phaseAssignment & 0x0F) < 5) {
                    // Only low-nibble codes 0 to 4 describe a button, so controller codes 5 to 7
                    // leave the model alone. For example, 0x23 gives PedScout with an iN2
                    // controller, while 0x45 keeps the model and gives variant iCCUS.
                    getSelectedButton().withModel(
                            (phaseAssignment & 0x30) == 0x30 ? DeviceModel.iNS
                                    : (phaseAssignment & 0x20) == 0x20 ? DeviceModel.PedScout : DeviceModel.iNav
                    );
                }

                // The switch uses the whole byte. Codes not listed, such as 0x00, leave controller
                // type and variant as they were. In the 0x01 column, bits 0x40 and 0x20 or 0x30
                // change only the model.
                switch (phaseAssignment) {
                    case 0x01:
                    case 0x21:
                    case 0x31:
                    case 0x41:
                        setControllerType(ControllerType.iN3);
                        setDeviceVariant(DeviceVariant.None);
                        this.setLoggedIn(true);
                        break;

                    case 0x02:
                    case 0x22:
                    case 0x32:
                    case 0x42:
                        setControllerType(ControllerType.iN3);
                        setDeviceVariant(DeviceVariant.None);
                        break;

                    case 0x03:
                    case 0x23:
                    case 0x33:
                    case 0x43:
                        setControllerType(ControllerType.iN2);
                        break;

                    // Codes 5 and 6 and codes 7 are controller variants. The controller type
                    // becomes iCCU only over Wi-Fi, so a BLE session keeps its earlier type.
                    case 0x05:
                    case 0x06:
                    case 0x25:
                    case 0x26:
                    case 0x35:
                    case 0x36:
                    case 0x45:
                    case 0x46:
                        if (getConnectionType() == ConnectionType.Wifi) {
                            setControllerType(ControllerType.iCCU);
                        }

                        setDeviceVariant(DeviceVariant.iCCUS);
                        break;

                    case 0x07:
                    case 0x27:
                    case 0x37:
                    case 0x47:
                        if (getConnectionType() == ConnectionType.Wifi) {
                            setControllerType(ControllerType.iCCU);
                        }

                        setDeviceVariant(DeviceVariant.iCCUC);
                        break;
                }
            } else if (element.getResult() == StatusCode.CommunicationFailure && element.getId().matches(CallCode.PEDESTRIAN_63)) {
                // A PEDESTRIAN_63 reply with CommunicationFailure marks the controller type iNx
                // with no variant.
                this.setDeviceVariant(DeviceVariant.None);
                this.setControllerType(ControllerType.iNx);
            }

            // The serial is read from offset 1 whatever the reply's result. A PEDESTRIAN_62 reply
            // goes to the selected button and a PEDESTRIAN_63 reply to hostDeviceInfo.
            if (element.getId().matches(CallCode.PEDESTRIAN_62)) {
                this.selectedButton.withSerialNumber(new SerialNumber(
                        element.getPayload(), 1));
            }

            if (element.getId().matches(CallCode.PEDESTRIAN_63)) {
                this.hostDeviceInfo = new SerialNumber(
                        element.getPayload(), 1);
            }

            success = true;
        }

        if (!success) {
            logDebug("!!!!!!!!!! GetHostDeviceData failed.");
        }
    }

    /**
     * Returns null for a missing reply and for any result other than Success.
     */
    public EthernetSettings parseEthernetConfig(ArrayList<Response> elements) {
        Response response = Response.findByType(DeviceCommand.GetEthernetConfig, elements);

        if (response != null) {
            if (response.getResult() == StatusCode.Success) {
                return EthernetSettings.fromBytes(response.getPayload());
            } else {
                return null;
            }
        }

        return null;
    }

    /**
     * Three-way result: true or false from byte 0, or null when the reply is missing, failed or
     * empty.
     */
    public Boolean parseExtPushPrioMuting(ArrayList<Response> elements) {
        Response response = Response.findByType(DeviceCommand.GetExtPushPrioMuting, elements);

        if (response != null) {
            if (response.getResult() == StatusCode.Success) {
                if (response.getPayload().length >= 1)
                    return response.getPayload()[0] == 1;
            }
        }

        return null;
    }

    /**
     * Rebuilds both button lists from a successful PLC network report. Byte 0 is the entry count,
     * followed by 27-byte entries: six address bytes, phase, a 19-byte name and a secondary id.
     * Payloads of one byte or less, or shorter than the count implies, leave the lists untouched.
     */
    public void applyPlcNetworkInfo(Response response) {
        boolean success = false;

        if (response != null && response.getResult() == StatusCode.Success && response.getPayload().length > 1) {
            boolean parsed = false;

            // Both lists are cleared before parsing, so an exception part way through leaves only
            // the entries read so far, parsed stays false and the lists are not sorted.
            try {
                // Make sure the payload is long enough to hold the data it says is in there.
                if (response.getPayload().length >= (1 + (response.getPayload()[0] * 27))) {
                    // The length is checked against the count. For example, a count of 2 needs at
                    // least 1 + 2 × 27 = 55 bytes, so a shorter report is ignored.
                    byte[] lid, sn;
                    CallCode secondaryId;
                    byte phase;
                    String name;

                    this.buttons.clear();
                    this.allButtons.clear();

                    // Points past the count byte. Each entry moves it by 6 + 1 + 19 + 1 = 27.
                    int ptr = 1;

                    for (int device = 0; device < response.getPayload()[0]; device++) {
                        ButtonInfo button = new ButtonInfo();
                        lid = new byte[6];
                        // Address bytes arrive in reverse order: the first byte read ends up in
                        // lid[5] and the sixth in lid[0].
                        lid[5] = response.getPayload()[ptr++];
                        lid[4] = response.getPayload()[ptr++];
                        lid[3] = response.getPayload()[ptr++];
                        lid[2] = response.getPayload()[ptr++];
                        lid[1] = response.getPayload()[ptr++];
                        lid[0] = response.getPayload()[ptr++];

                        phase = response.getPayload()[ptr++];
                        // A phase byte of 0xFF is read as -1 and stored as 0, the value
                        // describeButtons shows as Unassigned.
                        if (phase == -1)
                            phase = 0;

                        // All 19 name bytes are kept, including any padding the device sends.
                        sn = ByteUtils.copyRange(response.getPayload(), ptr, 19);

                        ptr += 19;

                        // "Secondary ID"
                        secondaryId = new CallCode(response.getPayload()[ptr++]);

                        // "Error" remains the name if decoding fails.
                        name = "Error";
                        try {
                            name = new String(sn, StandardCharsets.UTF_8);
                        } catch (Exception e) {
                            // keeps the "Error" placeholder
                        }

                        // The six reordered address bytes become the serial. The secondary id
                        // becomes the lid that routes requests to this button.
                        button.withSerialNumber(new SerialNumber(lid, 0));
                        button.withName(name);
                        button.withLid(secondaryId);
                        button.setSecondaryId(secondaryId);
                        button.withPhase(phase);
                        button.withStarred(false);
                        button.withFirmwareVersion(null);

                        // Over BLE, an entry with the selected button's serial updates the
                        // existing selected object, which stays starred, and that object goes into
                        // buttons instead of the new one.
                        if (this.connectionType == ConnectionType.BLE) {
                            // If the detected button is the same as the one we connected with, update its information
                            // with what was reported for it.
                            if (this.selectedButton.hasSameSerial(button)) {
                                selectedButton.withPhase(phase);
                                selectedButton.setSecondaryId(button.getLid());

                                this.buttons.add(selectedButton);
                            } else {
                                // Other entries are listed for selection only when docked, meaning
                                // their lid is non-zero.
                                if (button.getLid().getValue() != 0) { // docked
                                    this.buttons.add(button);
                                }
                            }
                        } else {
                            if (button.getLid().getValue() != 0) { // docked
                                this.buttons.add(button);
                            }
                        }

                        // allButtons gets the newly parsed object for every entry, docked or not,
                        // even when buttons received the selected object instead.
                        this.allButtons.add(button);
                    }

                    parsed = true;
                }
            } catch (Exception ex) {
                logDebug("Exception: " + ex.getMessage());
            }

            if (parsed) {
                success = true;

                try {
                    // Sorting uses the order defined by ButtonInfo, so list positions, and
                    // selectedButtonIndex, follow that order rather than report order.
                    Collections.sort(this.buttons);
                    Collections.sort(this.allButtons);

                    ButtonInfo.logAll(this.buttons);

                    // Over BLE the index follows the starred entry, the last one if several are
                    // starred, after sorting. On Wi-Fi it goes back to the first entry.
                    if (this.connectionType == ConnectionType.BLE) {
                        for (int index = 0; index < this.buttons.size(); index++) {
                            if (this.buttons.get(index).isStarred()) {
                                this.selectedButtonIndex = index;
                            }
                        }
                    } else {
                        this.selectedButtonIndex = 0;
                    }
                } catch (Exception ex) {
                    logDebug("Exception: " + ex.getMessage());
                }
            }
        }

        if (!success) {
            logDebug("!!!!!!!!!! GetPlcNetworkInfo failed.");
        }
    }

    /**
     * Reads a version as two 16-bit values, major at bytes 0-1 and minor at 2-3. A PEDESTRIAN_62
     * reply updates the selected button, a PEDESTRIAN_63 reply the controller version, and any
     * other route every button whose lid matches.
     */
    public void applyVersion(Response element) {
        boolean success = false;

        if (element != null && element.getResult() == StatusCode.Success && element.getPayload().length >= 4) {
            int major = ByteUtils.readUint16(element.getPayload(), 0);
            int minor = ByteUtils.readUint16(element.getPayload(), 2);

            if (element.getId().matches(CallCode.PEDESTRIAN_62)) {
                this.selectedButton.withFirmwareVersion(new Version(major, minor));
                success = true;
            } else if (element.getId().matches(CallCode.PEDESTRIAN_63)) {
                this.version = new Version(major, minor);
                success = true;
            } else {
                for (ButtonInfo button : this.buttons) {
                    if (element.getId().matches(button.getLid())) {
                        button.withFirmwareVersion(new Version(major, minor));
                        success = true;
                    }
                }
            }
        }

        if (!success) {
            logDebug("!!!!!!!!!! GetVersion failed.");
        }
    }

    public SparseArray<PedSignalState> parseCcuStates(ArrayList<Response> elements) {
        Response response = Response.findByType(DeviceCommand.GetCcuStateChanges, elements);

        // Expects 48 or more bytes: 16 signal codes, then 16 audio flags, then 16 countdown flags,
        // with 2 meaning enabled. Call index 0 reads bytes 0, 16 and 32 and is stored under key 1.
        if (response != null && response.getResult() == StatusCode.Success && response.getPayload().length >= 48) {
            SparseArray<PedSignalState> updates = new SparseArray<>();

            try {
                for (int call = 0; call < 16; call++) {
                    PedSignalState signal = new PedSignalState();
                    signal.setSignalFromCode(response.getPayload()[call]);
                    signal.setAudioEnabled(response.getPayload()[call + 16] == 2);
                    signal.setCountdownEnabled(response.getPayload()[call + 32] == 2);

                    updates.append(call + 1, signal);
                }
            } catch (Exception e) {
                logDebug("Exception during processGetCcuStateChanges: " + e.getMessage());
            }

            return updates;
        }

        return new SparseArray<>();
    }

    public WirelessSync parseModelXSync(ArrayList<Response> elements) {
        Protocol response = Protocol.find(Protocol.Operation.Get, Protocol.Command.ModelXWirelessSync, elements);

        if (response != null) {
            // At least five bytes: a 32-bit value at offset 0 and an enable flag at byte 4, which
            // must be 0x01 to count as on. A shorter reply gives a disabled default with value 1.
            if (response.getPayload().length >= 5) {
                return WirelessSync.create(response.getPayload()[4] == 0x01, ByteUtils.readUint32(response.getPayload(), 0),
                        (byte) 0x00, false);
            } else {
                return WirelessSync.create(false, 1L, (byte) 0x00, false);
            }
        }

        return null;
    }

    /**
     * Maps a lid to a button entry. PEDESTRIAN_62 gives the starred BLE button, or null on Wi-Fi.
     * PEDESTRIAN_63 gives a new controller entry on each call when a variant is known. Any other
     * lid is searched in buttons by lid.
     */
    public ButtonInfo getButtonFor(CallCode lid) {
        if (lid == null) {
            return null;
        }

        if (lid.matches(CallCode.PEDESTRIAN_62)) {
            return getActiveBleButton();
        } else if (lid.matches(CallCode.PEDESTRIAN_63)) {
            if (getDeviceVariant() != DeviceVariant.None) {
                // This entry is built fresh on each call, so changes a caller makes to it are not
                // kept anywhere.
                ButtonInfo button = new ButtonInfo();
                button.withStarred(getConnectionType() == ConnectionType.Wifi);
                button.withPhase((byte) 0x00);
                button.withName((this.getDeviceVariant() == DeviceVariant.iCCUC) ? "" : "");
                button.withLid(CallCode.PEDESTRIAN_63);
                button.withFirmwareVersion(this.getDeviceVersion());
                button.withSerialNumber(this.getHostDeviceInfo());

                return button;
            }
        } else {
            for (ButtonInfo button : this.getButtons()) {
                if (button.getLid().matches(lid)) {
                    return button;
                }
            }
        }

        return null;
    }

    /**
     * Picks a status label from model, controller type, the selected button's marked flag and, for
     * iN3, the login flag. A null manager gives "Offline". The iNX model is handled before the
     * controller type is read.
     */
    public static String describeDevice(DeviceManager device) {
        if (device != null) {
            DeviceModel model = device.getDeviceModel();
            boolean self = device.isLoggedIn();

            if (model == DeviceModel.iNX) {
                return "";
            } else {
                switch (device.getControllerType()) {
                    case iN2:
                        return (model == DeviceModel.iNav) ?
                                "" : (model == DeviceModel.iNS) ?
                                (device.getSelectedButton().isMarked()) ? "" :
                                        "" : "";

                    case iN3:
                        String result = (model == DeviceModel.iNav) ?
                                "" : (model == DeviceModel.iNS) ?
                                (device.getSelectedButton().isMarked()) ? "" : "" : "";

                        if (self)
                            result += "";
                        return result;

                    case iCCU:
                        return "";

                    default:
                        return (model == DeviceModel.iNav) ?
                                "" : (model == DeviceModel.iNS) ?
                                (device.getSelectedButton().isMarked()) ? "" : "" : "PedScout";
                }
            }
        }

        return "Offline";
    }

    public String describeDeviceState(CallCode lid) {
        ButtonInfo button = getButtonFor(lid);

        // The connected button is described through the whole manager. Other buttons are described
        // from their own model and marked flag. getButtonFor must return an entry for lid.
        if (button.isStarred()) {
            return describeDevice(this);
        } else {
            DeviceModel model = button.getModel();
            boolean self = button.isStarred() && isLoggedIn();

            if (model == DeviceModel.iNX) {
                return "";
            } else if (model == DeviceModel.iNav) {
                return "";
            } else if (button.isMarked()) {
                return "";
            } else if (model == DeviceModel.iNS) {
                return "";
            } else {
                return "";
            }
        }
    }

    /**
     * None until onBleConnected or onWifiConnected runs, and again after reset or reinitialize.
     */
    public enum ConnectionType {
        None,
        BLE,
        Wifi
    }

    /**
     * Unknown on Wi-Fi and after reset. On BLE it is copied from the scan entry and can be refined
     * per button by the host-data parsers.
     */
    public enum DeviceModel {
        Unknown,
        iNav,
        iNS,
        PedScout,
        iNX
    }

    /**
     * Set by applyHostDeviceData2 from controller codes 5 to 7. Anything other than None makes
     * getTargetDevice route to PEDESTRIAN_63.
     */
    public enum DeviceVariant {
        None,
        iCCUS,
        iCCUC;

        @Override
        public String toString() {
            switch (this) {
                case iCCUC:
                    return "";
                case iCCUS:
                    return "";
            }

            return "None";
        }
    }

    /**
     * This enum is separate from app.firmware.ControllerType, which the cabinet-ped methods use
     * under its full name.
     */
    public enum ControllerType {
        Unknown,
        iCCU,
        iN2,
        iN3,
        iNx
    }

    /**
     * Gets event names from the login flow together with the reply payload, which can be null.
     */
    public interface MessageListener {
        void onMessage(String message, byte[] payload);
    }

    // Intersection info file

    public void readIntersectionInfo(CallCode target, ResultCallback callback) {
        // Reads the intersection info file in several steps. Open file type 11 at offset 0, read
        // 200-byte chunks until EOF, close, then give the parsed text to callback. Each step is a
        // separate bundle queued from the previous step's listener, so other queued requests can
        // run between steps.
        if (target != null) {
            TransmissionBundle bundle = new TransmissionBundle();
            bundle.addTransmission(requestOpenFile(target, (byte) 11, 0));
            bundle.setListener(list -> onIntersectionInfoOpened(target, callback, list));
            enqueueBundle(bundle);
        } else if (callback != null) {
            // A null target sends nothing and reports the error at once. A null callback then
            // means nobody is told.
            callback.onResult(null, "Logical ID is null.");
        }
    }

    private void retryReadIntersectionInfo(CallCode target, ResultCallback callback, ArrayList<Response> responses) {
        readIntersectionInfo(target, callback);
    }

    private void onIntersectionInfoOpened(CallCode target, ResultCallback callback, ArrayList<Response> responses) {
        StatusCode result = getOpenFileResult(responses);

        if (result == StatusCode.Success) {
            // busy stops keep-alive pings until onIntersectionInfoClosed clears it.
            setBusy(true);
            fileBuffer = new StringBuilder();
            readNextIntersectionInfoChunk(target, callback);
        } else if (result == StatusCode.FileAlreadyOpen) {
            // The device reports the file already open, so it is closed and the whole read starts
            // again from the open step.
            enqueueBundle(new TransmissionBundle().addTransmission(requestCloseFile(target))
                    .setListener(list -> retryReadIntersectionInfo(target, callback, list)));
        } else {
            // The close is sent without waiting for its reply, and busy was never set on this
            // path.
            enqueueBundle(new TransmissionBundle().addTransmission(requestCloseFile(target)));
            if (callback != null) {
                callback.onResult(null, "Unable to open file (" + result + ").");
            }
        }
    }

    private void readNextIntersectionInfoChunk(CallCode target, ResultCallback callback) {
        TransmissionBundle bundle = new TransmissionBundle();
        // Asks for up to 200 bytes. The device reports NoEOF or EOF to say whether more data
        // remains.
        bundle.addTransmission(requestFileRead(target, 200));
        bundle.setListener(list -> onIntersectionInfoChunkRead(target, callback, list));
        enqueueBundle(bundle);
    }

    private void onIntersectionInfoChunkRead(CallCode target, ResultCallback callback, ArrayList<Response> responses) {
        FileReadResponse read = wrapFileReadResponse(responses);

        // A reply with no data, including a missing FileRead reply, closes the file and reports a
        // communication failure.
        if (read.getData() == null) {
            closeIntersectionInfo(target, StatusCode.CommunicationFailure, callback);
            return;
        }

        Exception error;
        switch (read.getStatus()) {
            // NoEOF appends the chunk and asks for the next one, so the loop continues one bundle
            // at a time.
            case NoEOF:
                try {
                    byte[] data = read.getData();
                    fileBuffer.append(ByteUtils.toText(data, 0, data.length, false));
                    readNextIntersectionInfoChunk(target, callback);
                    return;
                } catch (Exception e) {
                    error = e;
                }
                break;
            // EOF appends the last chunk and closes with Success, the only path on which the
            // buffer is parsed.
            case EOF:
                try {
                    byte[] data = read.getData();
                    fileBuffer.append(ByteUtils.toText(data, 0, data.length, false));
                    closeIntersectionInfo(target, StatusCode.Success, callback);
                    return;
                } catch (Exception e) {
                    error = e;
                }
                break;
            case FileSystemError:
                closeIntersectionInfo(target, StatusCode.FileSystemError, callback);
                return;
            case CommError:
                closeIntersectionInfo(target, StatusCode.CommunicationFailure, callback);
                return;
            default:
                return;
        }

        // Reached only when converting a chunk to text threw. The file is closed and the result is
        // FileIntegrityFailed.
        error.printStackTrace();
        closeIntersectionInfo(target, StatusCode.FileIntegrityFailed, callback);
    }

    private void closeIntersectionInfo(CallCode target, StatusCode result, ResultCallback callback) {
        TransmissionBundle bundle = new TransmissionBundle();
        // The close is always sent, and the outcome decided before the close is passed on
        // unchanged whatever the close reply says.
        bundle.addTransmission(requestCloseFile(target));
        bundle.setListener(list -> onIntersectionInfoClosed(callback, result, list));
        enqueueBundle(bundle);
    }

    private void onIntersectionInfoClosed(ResultCallback callback, StatusCode result, ArrayList<Response> responses) {
        // Cleared before the callback, so pings resume even if the callback throws.
        setBusy(false);

        if (callback != null) {
            if (result == StatusCode.Success) {
                callback.onResult(IntersectionInfo.parse(fileBuffer.toString()), null);
            } else {
                callback.onResult(null, "Unable to read Intersection Info file. (" + result.name() + ")");
            }
        }
    }

    // Requests

    public Transmission2 requestStartBlock(CallCode target, int startBlock, int blockCount, int totalBlocks) {
        // Three 16-bit values: start block at offset 0, block count at 2 and total blocks at 4.
        // They are wrapped in a StartBlock file-stream message whose group becomes the packet
        // command.
        byte[] params = new byte[6];

        System.arraycopy(ByteUtils.toBytes16(startBlock), 0, params, 0, 2);
        System.arraycopy(ByteUtils.toBytes16(blockCount), 0, params, 2, 2);
        System.arraycopy(ByteUtils.toBytes16(totalBlocks), 0, params, 4, 2);

        FileStreamMessage raw = FileStreamMessage.createOutgoing(FileStreamMessage.Command.StartBlock, params);

        return new Transmission2(packetsWithPayload(target, raw.getGroup(), raw.toBytes()), this);
    }

    public StatusHeader parseStartBlockResponse(ArrayList<Response> elements) {
        FileStreamMessage response = FileStreamMessage.parse(FileStreamMessage.Command.StartBlock, elements);

        return (response != null) ? StatusHeader.parse(response.getResult(), response.toBytes()) : null;
    }

    public Transmission2 requestSetIntersectionId(CallCode target, long id) {
        // The id is sent as four bytes through the Set sub-command IntersectionId.
        byte[] payload = ByteUtils.toBytes32(id);

        return new Transmission2(packetsWithPayload(target, DeviceCommand.Set, Protocol.encode(Protocol.Command.IntersectionId, payload)), this);
    }

    public Transmission2 requestIntersectionId(CallCode target) {
        return new Transmission2(packetsWithPayload(target, DeviceCommand.Get, Protocol.encode(Protocol.Command.IntersectionId, new byte[0])), this);
    }

    public long parseIntersectionId(ArrayList<Response> elements) {
        // Returns 0 when the reply is missing, not Ok, or shorter than four bytes, so 0 cannot be
        // told apart from a real id of 0.
        long result = 0;
        Protocol response = Protocol.find(Protocol.Operation.Get, Protocol.Command.IntersectionId, elements);

        if (response != null && response.getStatus() == Protocol.ResultCode.Ok && response.getPayload().length >= 4) {
            result = ByteUtils.readUint32(response.getPayload(), 0);
        }

        return result;
    }

    public Protocol.ResultCode getSetIntersectionIdResult(ArrayList<Response> elements) {
        // Unknown means no Set IntersectionId reply was found.
        Protocol.ResultCode result = Protocol.ResultCode.Unknown;

        Protocol status = Protocol.find(Protocol.Operation.Set, Protocol.Command.IntersectionId, elements);
        if (status != null)
            result = status.getStatus();

        return result;
    }

    public Transmission2 requestA1(int locationId) {
        // Always addressed to the controller. The location id is cut to one byte, so 300 is sent
        // as 44.
        return new Transmission2(packetsWithPayload(CallCode.PEDESTRIAN_63, DeviceCommand.A1, new byte[]{(byte) locationId}), this);
    }

    public ModulationInfo parseA1(ArrayList<Response> elements, String label) {
        Response response = Response.findByType(DeviceCommand.A1, elements);

        if (response != null) {
            // The reply is dumped to the log before the result is checked.
            response.dump();
            if (response.getResult() == StatusCode.Success) {
                return ModulationInfo.parse(response.getPayload(), label);
            }
        }

        return null;
    }

    public StatusCode getChangePasswordStartResult(ArrayList<Response> elements) {
        return getResultStatus(elements, DeviceCommand.ChangePasswordStart);
    }

    public StatusCode getChangePasswordEndResult(ArrayList<Response> elements) {
        return getResultStatus(elements, DeviceCommand.ChangePasswordEnd);
    }

    /**
     * Gets the result of running the SetDataLoggingIntervals command operation.
     *
     * @param responses A vector list of parsed Response element objects
     * @return The status/result indicating if the operation was successful or not
     */
    public StatusCode getSetDataLoggingResult(ArrayList<Response> responses) {
        return getResultStatus(responses, DeviceCommand.SetDataLoggingIntervals);
    }

    public StatusCode getSetSnmpResult(ArrayList<Response> elements) {
        return getResultStatus(elements, DeviceCommand.SetSnmpSettings);
    }

    public StatusCode getSnmpSettingsResult(ArrayList<Response> elements) {
        return getResultStatus(elements, DeviceCommand.SetSnmpSettings);
    }

    /**
     * Renames the local and system alias whenever the reply came from PEDESTRIAN_62, even if the
     * reply reports failure. A missing reply gives CommunicationFailure.
     */
    public StatusCode getSetPbsNameResult(ArrayList<Response> elements, String name) {
        Response response = Response.findByType(DeviceCommand.SetPbsName, elements);

        if (response != null) {
            if (response.getId().matches(CallCode.PEDESTRIAN_62)) {
                setButtonAlias(name);
            }
            return response.getResult();
        }

        return StatusCode.CommunicationFailure;
    }

    public StatusCode getResetPasswordResult(ArrayList<Response> elements) {
        return getResultStatus(elements, DeviceCommand.ResetPassword);
    }

    public Transmission2 requestSetQuietTime(CallCode target, QuietTimeSettings quietSettings) {
        return new Transmission2(packetsWithPayload(target, DeviceCommand.SetQuietTime, quietSettings.toBytes()), this);
    }

    public Transmission2 requestQuietTime(CallCode target) {
        return new Transmission2(packetsFromSource(target, DeviceCommand.GetQuietTime), this);
    }

    public QuietTimeSettings parseQuietTime(ArrayList<Response> elements) {
        Response response = Response.findByType(DeviceCommand.GetQuietTime, elements);

        // Needs a successful reply of at least four bytes before QuietTimeSettings reads it.
        if (response != null && response.getResult() == StatusCode.Success && response.getPayload().length >= 4) {
            return new QuietTimeSettings(response.getPayload());
        }

        return null;
    }

    public StatusCode getSetQuietTimeResult(ArrayList<Response> elements) {
        return getResultStatus(elements, DeviceCommand.SetQuietTime);
    }

    public Transmission2 sendConfigData(byte[] payload) {
        return new Transmission2(packetsWithPayload(CallCode.PEDESTRIAN_63, DeviceCommand.SetConfigData, payload), this);
    }

    /**
     * iNX takes the data as it is. Other models get the index in front, so index 2 with data {a,
     * b} becomes {2, a, b}.
     */
    public Transmission2 requestSetConfigData(CallCode target, byte index, byte[] data) {
        byte[] payload;

        if (deviceModel == DeviceModel.iNX) {
            payload = new byte[data.length];
            System.arraycopy(data, 0, payload, 0, data.length);
        } else {
            payload = new byte[data.length + 1];
            payload[0] = index;
            System.arraycopy(data, 0, payload, 1, data.length);
        }

        return new Transmission2(packetsWithPayload(target, DeviceCommand.SetConfigData, payload), this);
    }

    public Transmission2 requestConfigData() {
        return new Transmission2(packetsFromSource(CallCode.PEDESTRIAN_63, DeviceCommand.GetConfigData), this);
    }

    public Transmission2 requestConfigDataFor(CallCode target, byte index) {
        // The second byte is 0xFF, written as -1 in the signed byte array.
        return new Transmission2(packetsWithPayload(target, DeviceCommand.GetConfigData, new byte[]{index, -1}), this);
    }

    public DeviceStatus[] parseConfigData(ArrayList<Response> elements) {
        Response response = Response.findByType(DeviceCommand.GetConfigData, elements);

        // Needs exactly 20 bytes, read as four 5-byte entries at offsets 0, 5, 10 and 15. Any
        // other length gives null.
        if (response != null && response.getResult() == StatusCode.Success && response.getPayload().length == 20) {
            DeviceStatus[] entries = new DeviceStatus[4];
            entries[0] = new DeviceStatus();
            entries[0].load(response.getPayload(), 0);
            entries[1] = new DeviceStatus();
            entries[1].load(response.getPayload(), 5);
            entries[2] = new DeviceStatus();
            entries[2].load(response.getPayload(), 10);
            entries[3] = new DeviceStatus();
            entries[3].load(response.getPayload(), 15);
            return entries;
        }

        return null;
    }

    public byte[] parseConfigDataBytes(ArrayList<Response> elements) {
        Response response = Response.findByType(DeviceCommand.GetConfigData, elements);

        if (response != null && response.getResult() == StatusCode.Success && response.getPayload().length == 20) {
            return response.getPayload();
        }

        return null;
    }

    public StatusCode getSetConfigDataResult(ArrayList<Response> elements) {
        return getResultStatus(elements, DeviceCommand.SetConfigData);
    }

    public Transmission2 requestSaveConfigData(CallCode target, byte index) {
        return new Transmission2(packetsWithPayload(target, DeviceCommand.SaveConfigData, new byte[]{index}), this);
    }

    public StatusCode getSaveConfigResult(ArrayList<Response> elements) {
        return getResultStatus(elements, DeviceCommand.SaveConfigData);
    }

    public Transmission2 requestSetPhasePairing(byte[] phases, byte value) {
        // A fixed 7-byte payload. Up to six phase bytes fill the front, unused positions stay
        // zero, and byte 6 always carries value, so phases must hold at most six bytes.
        byte[] payload = new byte[7];

        if (phases != null) {
            System.arraycopy(phases, 0, payload, 0, phases.length);
        }
        payload[6] = value;

        return new Transmission2(packetsWithPayload(CallCode.PEDESTRIAN_63, DeviceCommand.SetPhasePairing, payload), this);
    }

    public Transmission2 requestSnmpSettings() {
        return new Transmission2(packetsFromSource(CallCode.PEDESTRIAN_63, DeviceCommand.SetSnmpSettings), this);
    }

    public Transmission2 requestGetSnmpSettings() {
        return new Transmission2(packetsFromSource(CallCode.PEDESTRIAN_63, DeviceCommand.GetSnmpSettings), this);
    }

    public Transmission2 requestSetSnmpSettings(SnmpSettings settings) {
        return new Transmission2(packetsWithPayload(CallCode.PEDESTRIAN_63, DeviceCommand.SetSnmpSettings, settings.toBytes()), this);
    }

    public SnmpSettings parseSnmpSettings(ArrayList<Response> elements) {
        Response response = Response.findByType(DeviceCommand.GetSnmpSettings, elements);

        if (response != null && response.getResult() == StatusCode.Success) {
            return SnmpSettings.fromBytes(response.getPayload(), 0);
        }

        return null;
    }

    public Transmission2 requestPbsName(CallCode target) {
        return new Transmission2(packetsFromSource(target, DeviceCommand.GetPbsName), this);
    }

    public Transmission2 requestSetPbsName(CallCode target, String name) {
        // The name is encoded with the platform default charset, UTF-8 on Android, with no
        // terminator.
        return new Transmission2(packetsWithPayload(target, DeviceCommand.SetPbsName, name.getBytes()), this);
    }

    public NetworkStats parseRunPlcMacNetworkTest(ArrayList<Response> responses, String lid, byte logicalId) {
        Response response = Response.findByType(DeviceCommand.RunPlcMacNetworkTest, responses);
        NetworkStats networkState = null;

        if (response != null) {
            if (response.getResult() == StatusCode.Success) {
                networkState = NetworkStats.parse(response.getPayload(), lid, logicalId);
            }
        }

        return networkState;
    }

    public PlcResponse parsePlcSettings(ArrayList<Response> responses) {
        PlcResponse settings = null;
        // PLC replies are found by command group plus the GetPlcSettings sub-code, not by group
        // alone.
        Response response = ExtendedResponse.findById(DeviceCommand.PlcCommands, DeviceCommand.PlcCommand.GetPlcSettings.getCode(), responses);

        if (response != null) {
            if (response.getResult() == StatusCode.Success) {
                settings = PlcResponse.fromBytes(response.getPayload());
            }
        }

        return settings;
    }

    public StatusCode getSetPlcSettingsResult(ArrayList<Response> responses) {
        // Unlike most result getters, this returns null instead of CommunicationFailure when the
        // reply is missing.
        Response response = ExtendedResponse.findById(DeviceCommand.PlcCommands, DeviceCommand.PlcCommand.SetPlcSettings.getCode(), responses);

        if (response != null) {
            return response.getResult();
        }

        return null;
    }

    public StatusCode calibratePlc(ArrayList<Response> responses) {
        // Despite the name, this only reads the CalibratePlc result from replies, and a missing
        // reply gives CommunicationFailure.
        StatusCode result = StatusCode.CommunicationFailure;
        Response response = ExtendedResponse.findById(DeviceCommand.PlcCommands, DeviceCommand.PlcCommand.CalibratePlc.getCode(), responses);

        if (response != null) {
            result = response.getResult();
        }

        return result;
    }

    public Transmission2 requestCalibratePlc(CallCode target) {
        // The payload is only the CalibratePlc sub-code.
        Transmission2 transmission = new Transmission2(packetsWithPayload(target, DeviceCommand.PlcCommands,
                new byte[]{DeviceCommand.PlcCommand.CalibratePlc.getCode()}), this);
        return transmission;
    }

    public Transmission2 requestPlcCommands(CallCode callCode) {
        return new Transmission2(packetsWithPayload(callCode, DeviceCommand.PlcCommands, new byte[]{DeviceCommand.PlcCommand.GetPlcSettings.getCode()}), this);
    }

    public Transmission2 requestPlcSettings(CallCode target, PlcResponse settings) {
        return buildPlcSettingsRequest(target, settings, true);
    }

    /**
     * The settings bytes follow the SetPlcSettings sub-code. A non-blocking request is marked
     * cancelled, so drive() sends it and moves on without waiting for a reply.
     */
    public Transmission2 buildPlcSettingsRequest(CallCode target, PlcResponse settings, boolean blocking) {
        byte[] payload = settings.toBytes();
        byte[] result = new byte[payload.length + 1];

        result[0] = DeviceCommand.PlcCommand.SetPlcSettings.getCode();
        System.arraycopy(payload, 0, result, 1, payload.length);

        Transmission2 transaction = new Transmission2(packetsWithPayload(target, DeviceCommand.PlcCommands, result), this);

        transaction.setCancelled(!blocking);
        // A blocking request waits 12000 ms, which TransmissionTimeout counts as 12 one-second
        // ticks.
        if (blocking) transaction.setTimeout(12000);

        return transaction;
    }

    public Transmission2 requestPlcNetworkInfo() {
        return new Transmission2(packetsFromSource(CallCode.PEDESTRIAN_63, DeviceCommand.GetPlcNetworkInfo), this);
    }

    public StatusCode getPlcNetworkResult(ArrayList<Response> elements) {
        return getResultStatus(elements, DeviceCommand.RunPlcMacNetworkTest);
    }

    public Transmission2 requestRunPlcMacNetworkTest(boolean logged) {
        // Mode byte 0x01 when logging is requested, 0x04 otherwise.
        return new Transmission2(packetsWithPayload(CallCode.PEDESTRIAN_63, DeviceCommand.RunPlcMacNetworkTest,
                new byte[]{(byte) (logged ? 0x01 : 0x04)}), this);
    }

    public Transmission2 requestPlcMacNetworkTestFor(byte logicalId) {
        // Mode 2 tests the single device given by the logical id in the second byte.
        return new Transmission2(packetsWithPayload(CallCode.PEDESTRIAN_63, DeviceCommand.RunPlcMacNetworkTest,
                new byte[]{2, logicalId}), this);
    }

    public Transmission2 requestSdlcStatus() {
        return new Transmission2(packetsFromSource(CallCode.PEDESTRIAN_63, DeviceCommand.GetSdlcStatus), this);
    }

    public Response getSdlcStatusResult(ArrayList<Response> elements) {
        return Response.findByType(DeviceCommand.GetSdlcStatus, elements);
    }

    public Transmission2 requestSdlcDataSection0() {
        // The three section requests differ only in the section number byte, 0, 1 or 2.
        return new Transmission2(packetsWithPayload(CallCode.PEDESTRIAN_63, DeviceCommand.GetSdlcData, new byte[]{0}), this);
    }

    public Transmission2 requestSdlcDataSection1() {
        return new Transmission2(packetsWithPayload(CallCode.PEDESTRIAN_63, DeviceCommand.GetSdlcData, new byte[]{1}), this);
    }

    public Transmission2 requestSdlcDataSection2() {
        return new Transmission2(packetsWithPayload(CallCode.PEDESTRIAN_63, DeviceCommand.GetSdlcData, new byte[]{2}), this);
    }

    /**
     * Gets the result of running the SetCabinetPedInterfaceType command operation.
     *
     * @param responses A vector list of parsed Response element objects
     * @return The status/result indicating if the operation was successful or not
     */
    public StatusCode getSetCabinetPedResult(ArrayList<Response> responses) {
        return getResultStatus(responses, DeviceCommand.SetCabinetPedInterfaceType);
    }

    public Transmission2 requestCabinetPedType() {
        return new Transmission2(packetsFromSource(CallCode.PEDESTRIAN_63, DeviceCommand.GetCabinetPedInterfaceType), this);
    }

    public Transmission2 requestCabinetPedSet(app.firmware.ControllerType interfaceType) {
        // Sends the one-byte code of the app.firmware ControllerType, not of the nested
        // ControllerType enum.
        return new Transmission2(packetsWithPayload(CallCode.PEDESTRIAN_63, DeviceCommand.SetCabinetPedInterfaceType,
                new byte[]{interfaceType.getCode()}), this);
    }

    public app.firmware.ControllerType parseCabinetPed(ArrayList<Response> responses) {
        Response response = Response.findByType(DeviceCommand.GetCabinetPedInterfaceType, responses);

        if (response != null) {
            if (response.getResult() == StatusCode.Success && response.getPayload().length >= 1) {
                return app.firmware.ControllerType.fromCode(response.getPayload()[0]);
            }
        }

        return null;
    }

    public StatusCode getResetResult(ArrayList<Response> elements) {
        return getResultStatus(elements, DeviceCommand.ResetDevice);
    }

    public Transmission2 requestResetDevice(CallCode target) {
        return new Transmission2(packetsFromSource(target, DeviceCommand.ResetDevice), this);
    }

    public Transmission2 requestResetPassword(byte[] payload) {
        return new Transmission2(packetsWithPayload(getTargetDevice(), DeviceCommand.ResetPassword, payload), this);
    }

    /**
     * Gets the result of running the SetCabinetFlashInterfaceType command operation.
     *
     * @param responses A vector list of parsed Response element objects
     * @return The status/result indicating if the operation was successful or not
     */
    public StatusCode getSetCabinetFlashResult(ArrayList<Response> responses) {
        return getResultStatus(responses, DeviceCommand.SetCabinetFlashInterfaceType);
    }

    public Transmission2 requestCabinetFlashType() {
        return new Transmission2(packetsFromSource(CallCode.PEDESTRIAN_63, DeviceCommand.GetCabinetFlashInterfaceType), this);
    }

    public Transmission2 requestCabinetFlashSet(ConnectorType controllerType) {
        return new Transmission2(packetsWithPayload(CallCode.PEDESTRIAN_63, DeviceCommand.SetCabinetFlashInterfaceType,
                new byte[]{controllerType.getCode()}), this);
    }

    public ConnectorType parseCabinetFlash(ArrayList<Response> responses) {
        Response response = Response.findByType(DeviceCommand.GetCabinetFlashInterfaceType, responses);

        if (response != null) {
            if (response.getResult() == StatusCode.Success && response.getPayload().length >= 1) {
                return ConnectorType.fromCode(response.getPayload()[0]);
            }
        }

        return null;
    }

    /**
     * Encodes the date in the default time zone as 7 bytes: hour, minute, second, a 16-bit year at
     * bytes 3-4, month and day. Calendar months start at 0, so a month field of 2 is sent as 3.
     */
    public Transmission2 requestSetTimeDate(Date time) {
        byte[] payload = new byte[7];
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(time);

        payload[0] = (byte) calendar.get(Calendar.HOUR_OF_DAY); // Hours
        payload[1] = (byte) calendar.get(Calendar.MINUTE); // Minutes
        payload[2] = (byte) calendar.get(Calendar.SECOND); // Seconds

        // The year needs two bytes. ByteUtils chooses their order, and parseTimeDate reads them
        // back with readUint16 at offset 3.
        byte[] date = ByteUtils.toBytes16(calendar.get(Calendar.YEAR));
        payload[3] = date[0];
        payload[4] = date[1];

        payload[5] = (byte) (calendar.get(Calendar.MONTH) + 1); // Calendar months are 0-based
        payload[6] = (byte) calendar.get(Calendar.DAY_OF_MONTH); // Days

        return new Transmission2(packetsWithPayload(getTargetDevice(), DeviceCommand.SetTimeDate, payload), this);
    }

    public Transmission2 requestTimeDate() {
        return new Transmission2(packetsFromSource(getTargetDevice(), DeviceCommand.GetTimeDate), this);
    }

    public StatusCode getSetTimeDateResult(ArrayList<Response> elements) {
        return getResultStatus(elements, DeviceCommand.SetTimeDate);
    }

    /**
     * Reads the same 7-byte layout that requestSetTimeDate writes and subtracts 1 from the month
     * to get back to the 0-based Calendar value. Calendar.set with six fields leaves the
     * milliseconds of the current time in place.
     */
    public Calendar parseTimeDate(ArrayList<Response> responses) {
        Response response = Response.findByType(DeviceCommand.GetTimeDate, responses);

        if (response != null) {
            if (response.getResult() == StatusCode.Success && response.getPayload().length >= 7) {
                try {
                    int year = ByteUtils.readUint16(response.getPayload(), 3);
                    Calendar calendar = Calendar.getInstance();

                    calendar.set(year,
                            response.getPayload()[5] - 1,
                            response.getPayload()[6],
                            response.getPayload()[0],
                            response.getPayload()[1],
                            response.getPayload()[2]);

                    return calendar;
                } catch (Exception ex) {
                    Log.d(TAG, "Error parsing Time/Date into Calendar object: " + ex.getMessage());
                }
            }
        }

        return null;
    }

    public Transmission2 requestDstSetting() {
        return new Transmission2(packetsFromSource(getTargetDevice(), DeviceCommand.GetDstSetting), this);
    }

    public Transmission2 requestSetDstSetting(boolean enabled) {
        // One byte: 1 for enabled, 0 for disabled.
        return new Transmission2(packetsWithPayload(getTargetDevice(), DeviceCommand.SetDstSetting, new byte[]{(byte) (enabled ? 1 : 0)}), this);
    }

    public Boolean parseDstSetting(ArrayList<Response> responses) {
        Response response = Response.findByType(DeviceCommand.GetDstSetting, responses);

        // Only byte 0x01 counts as enabled. Any other value gives false, and a missing or failed
        // reply gives null.
        if (response != null && response.getResult() == StatusCode.Success && response.getPayload().length >= 1) {
            return response.getPayload()[0] == 0x01;
        }

        return null;
    }

    public StatusCode getSetDstResult(ArrayList<Response> elements) {
        return getResultStatus(elements, DeviceCommand.SetDstSetting);
    }

    /**
     * Builds the transmission used to log in to the attached device.
     *
     * @param password The password to send
     * @return The Logon transmission
     */
    public Transmission2 requestLogon(String password) {
        CallCode target = CallCode.PEDESTRIAN_62;

        // The Logon request goes to the controller on Wi-Fi and to the button otherwise. The
        // password is sent as its default-charset bytes with no terminator.
        if (getConnectionType() == ConnectionType.Wifi) {
            target = CallCode.PEDESTRIAN_63;
        }

        return new Transmission2(packetsWithPayload(target, DeviceCommand.Logon, password.getBytes()), this);
    }

    public Transmission2 requestChangePasswordStart(String password) {
        byte[] bytes = password.getBytes();

        // Models other than the iNX expect a trailing zero byte.
        if (deviceModel != DeviceModel.iNX) {
            // For example, "abc" becomes four bytes ending in 0. The new array starts zeroed, so
            // only the copy is needed.
            byte[] padded = new byte[bytes.length + 1];
            System.arraycopy(bytes, 0, padded, 0, bytes.length);
            bytes = padded;
        }

        return new Transmission2(packetsWithPayload(getTargetDevice(), DeviceCommand.ChangePasswordStart, bytes), this);
    }

    public Transmission2 requestChangePasswordEnd(String password) {
        byte[] bytes = password.getBytes();

        // Models other than the iNX expect a trailing zero byte.
        if (deviceModel != DeviceModel.iNX) {
            byte[] padded = new byte[bytes.length + 1];
            System.arraycopy(bytes, 0, padded, 0, bytes.length);
            bytes = padded;
        }

        return new Transmission2(packetsWithPayload(getTargetDevice(), DeviceCommand.ChangePasswordEnd, bytes), this);
    }

    public Transmission2 requestPswChallengeCode() {
        return new Transmission2(packetsFromSource(getTargetDevice(), DeviceCommand.GetPswChallengeCode), this);
    }

    /**
     * Returns null when no reply is found. A failed reply keeps its status but has no payload, so
     * only Success carries the challenge bytes.
     */
    public Pair<StatusCode, byte[]> parsePswChallengeCode(ArrayList<Response> elements) {
        Response response = Response.findByType(DeviceCommand.GetPswChallengeCode, elements);

        if (response != null) {
            if (response.getResult() == StatusCode.Success) {
                return new Pair<>(response.getResult(), response.getPayload());
            }
            return new Pair<>(response.getResult(), null);
        }

        return null;
    }

    /**
     * Gets the result of a PreAuth command; a status code of 5 carries the real status in the payload.
     */
    public StatusCode parsePreAuthResult(ArrayList<Response> responses) {
        Response result = Response.findByType(DeviceCommand.PreAuthCommands, responses);

        if (result != null) {
            // Status code 5 means the real status is in payload byte 0. A CommunicationFailure
            // found there is reported as InvalidParameterId, so CommunicationFailure from this
            // method always means no usable reply.
            if (result.getResult().getCode() == 5) {
                byte[] payload = result.getPayload();

                if (payload != null && payload.length >= 1) {
                    StatusCode realCode = StatusCode.fromCode(payload[0]);

                    if (realCode == StatusCode.CommunicationFailure) {
                        realCode = StatusCode.InvalidParameterId;
                    }

                    return realCode;
                }
            } else {
                return result.getResult();
            }
        }

        return StatusCode.CommunicationFailure;
    }

    public Transmission2 requestPreAuth(int testNumber) {
        byte[] requestBytes = new byte[]{5, (byte) testNumber};
        // Uses a fixed source byte of 30 instead of sourceId, and sends 5 followed by the test
        // number cut to one byte.
        Packet[] transaction = encodePackets(CallCode.PEDESTRIAN_63, (byte) 30, DeviceCommand.PreAuthCommands, requestBytes);

        return new Transmission2(transaction, this);
    }

    /**
     * @return The response PedAppSettings
     */
    public PedAppSettings parsePedAppResponse(ArrayList<Response> responses) {
        // PedApp replies are found by command group plus the Get access code. Byte 1 holds the
        // status, and settings start at byte 2, so a reply of exactly two bytes gives null even on
        // Success.
        Response response = Response.findByPrefix(DeviceCommand.PedAppCommands, DeviceCommand.AccessType.Get.getCode(), responses);

        if (response != null && response.getPayload().length >= 2) {
            if (StatusCode.fromCode(response.getPayload()[1]) == StatusCode.Success) {
                if (response.getPayload().length > 2) {
                    return PedAppSettings.fromBytes(response.getPayload(), 2);
                }
            }
        }

        return null;
    }

    /**
     * @return The status of a PedApp Set command
     */
    public StatusCode getPedAppResult(ArrayList<Response> responses) {
        Response response = Response.findByPrefix(DeviceCommand.PedAppCommands, DeviceCommand.AccessType.Set.getCode(), responses);

        // A missing reply, or one shorter than two bytes, gives CommunicationFailure. Otherwise
        // the status is decoded from byte 1.
        return (response != null && response.getPayload().length >= 2) ? StatusCode.fromCode(response.getPayload()[1]) : StatusCode.CommunicationFailure;
    }

    public Transmission2 requestPedAppGet(CallCode target) {
        return new Transmission2(packetsWithPayload(target, DeviceCommand.PedAppCommands,
                new byte[]{0}), this);
    }

    public Transmission2 requestPedAppCommand(CallCode target, PedAppSettings settings) {
        // The Set access code goes in front of the settings bytes through packetsWithPrefix.
        return new Transmission2(packetsWithPrefix(target, DeviceCommand.PedAppCommands,
                DeviceCommand.AccessType.Set.getCode(), settings.toBytes()), this);
    }

    public String parseWifiSsid(ArrayList<Response> elements) {
        // Returns an empty string when the reply is missing or failed, rather than null.
        String result = "";
        Response response = Response.findByType(DeviceCommand.GetWifiSsid, elements);

        if (response != null && response.getResult() == StatusCode.Success) {
            result = ByteUtils.toSsid(response.getPayload());
        }

        return result;
    }

    public Transmission2 requestWifiSsid() {
        return new Transmission2(packetsFromSource(CallCode.PEDESTRIAN_63, DeviceCommand.GetWifiSsid), this);
    }

    public Transmission2 requestHealthLog(CallCode target) {
        // A fixed two-byte argument, 0x01 then 0x02.
        return new Transmission2(packetsWithPayload(target, DeviceCommand.GetHealthLog, new byte[]{0x01, 0x02}), this);
    }

    public Transmission2 requestFirmwareUpgradeStart(CallCode target) {
        return new Transmission2(packetsFromSource(target, DeviceCommand.FirmwareUpgradeStart), this);
    }

    public StatusCode getFirmwareUpgradeStartResult(ArrayList<Response> elements) {
        return getResultStatus(elements, DeviceCommand.FirmwareUpgradeStart);
    }

    public Transmission2 requestInputChanPhaseMap() {
        return new Transmission2(packetsFromSource(CallCode.PEDESTRIAN_63, DeviceCommand.GetInputChanPhaseMap), this);
    }

    public Transmission2 requestSetInputChanPhaseMap(byte[] values) {
        return new Transmission2(packetsWithPayload(CallCode.PEDESTRIAN_63, DeviceCommand.SetInputChanPhaseMap, values), this);
    }

    public byte[] parseInputChanPhaseMap(ArrayList<Response> elements) {
        Response response = Response.findByType(DeviceCommand.GetInputChanPhaseMap, elements);

        // Accepts only payloads of exactly 4 or 8 bytes. Any other size gives null.
        if (response != null && response.getResult() == StatusCode.Success
                && (response.getPayload().length == 4 || response.getPayload().length == 8)) {
            return response.getPayload();
        }

        return null;
    }

    public StatusCode getSetInputChanPhaseMapResult(ArrayList<Response> elements) {
        return getResultStatus(elements, DeviceCommand.SetInputChanPhaseMap);
    }

    public Transmission2 requestOutputChanPhaseMap() {
        return new Transmission2(packetsFromSource(CallCode.PEDESTRIAN_63, DeviceCommand.GetOutputChanPhaseMap), this);
    }

    public Transmission2 requestSetOutputChanPhaseMap(byte[] values) {
        return new Transmission2(packetsWithPayload(CallCode.PEDESTRIAN_63, DeviceCommand.SetOutputChanPhaseMap, values), this);
    }

    public byte[] parseOutputChanPhaseMap(ArrayList<Response> elements) {
        Response response = Response.findByType(DeviceCommand.GetOutputChanPhaseMap, elements);

        // Accepts only payloads of exactly 16 bytes, and parseAvailPhases below uses the same
        // rule.
        if (response != null && response.getResult() == StatusCode.Success && response.getPayload().length == 16) {
            return response.getPayload();
        }

        return null;
    }

    public StatusCode getSetOutputChanPhaseMapResult(ArrayList<Response> elements) {
        return getResultStatus(elements, DeviceCommand.SetOutputChanPhaseMap);
    }

    public Transmission2 requestAvailPhases() {
        return new Transmission2(packetsFromSource(CallCode.PEDESTRIAN_63, DeviceCommand.GetAvailPhases), this);
    }

    public byte[] parseAvailPhases(ArrayList<Response> elements) {
        Response response = Response.findByType(DeviceCommand.GetAvailPhases, elements);

        if (response != null && response.getResult() == StatusCode.Success && response.getPayload().length == 16) {
            return response.getPayload();
        }

        return null;
    }

    public Transmission2 requestBikeDetect() {
        return new Transmission2(packetsWithPayload(CallCode.PEDESTRIAN_63, DeviceCommand.Get,
                Protocol.encode(Protocol.Command.BikeDetectEnable, new byte[0])), this);
    }

    public Pair<Boolean, Boolean> parseBikeDetect(ArrayList<Response> responses) {
        Protocol response = Protocol.find(Protocol.Operation.Get, Protocol.Command.BikeDetectEnable, responses);

        if (response != null && response.getStatus() == Protocol.ResultCode.Ok && response.getPayload().length >= 2) {
            // Two flags, bytes 0 and 1, each true only when equal to 1.
            return new Pair<>(response.getPayload()[0] == 1, response.getPayload()[1] == 1);
        }

        return null;
    }

    public Boolean parseDetectInstalled(ArrayList<Response> responses) {
        Protocol response = Protocol.find(Protocol.Operation.Get, Protocol.Command.IDetectInstalled, responses);

        if (response != null && response.getStatus() == Protocol.ResultCode.Ok
                && response.getPayload() != null && response.getPayload().length >= 1) {
            // Three-way result: loadDeviceState and applyRefresh both treat null like false.
            return response.getPayload()[0] == 0x01;
        }

        return null;
    }

    /**
     * Parses the iDetect settings from the responses.
     *
     * @param responses A vector list of parsed Response objects
     * @return The IDetectSettings built from the Get IDetectSettings response
     */
    public IDetectSettings parseIDetectSettings(ArrayList<Response> responses) {
        return IDetectSettings.parseResponse(Protocol.find(Protocol.Operation.Get, Protocol.Command.IDetectSettings, responses));
    }

    /**
     * Creates message to tell device we are finished with the file.
     *
     * @return A properly formatted transmission containing the Close command
     */
    public Transmission2 requestClose(CallCode target) {
        // The Close message goes out as a normal request, so drive() starts a countdown and waits
        // for its reply.
        FileStreamMessage raw = FileStreamMessage.createOutgoing(FileStreamMessage.Command.Close, new byte[0]);

        Transmission2 transmission = new Transmission2(packetsWithPayload(target, raw.getGroup(), raw.toBytes()), this);
        transmission.setCancelled(false);

        return transmission;
    }

    public StatusCode getCloseFileResult(ArrayList<Response> elements) {
        return getResultStatus(elements, DeviceCommand.CloseFile);
    }

    public Transmission2 requestCloseFile(CallCode target) {
        return new Transmission2(packetsFromSource(target, DeviceCommand.CloseFile), this);
    }

    public Transmission2 requestLockedCalls() {
        return new Transmission2(packetsFromSource(CallCode.PEDESTRIAN_63, DeviceCommand.GetLockedCalls), this);
    }

    public Transmission2 requestSetLockedCall(byte call, boolean locked) {
        return new Transmission2(packetsWithPayload(CallCode.PEDESTRIAN_63, DeviceCommand.SetLockedCall, new byte[]{call, (byte) (locked ? 1 : 0)}), this);
    }

    public StatusCode getSetLockedCallResult(ArrayList<Response> elements) {
        return getResultStatus(elements, DeviceCommand.SetLockedCall);
    }

    public boolean[] parseLockedCalls(ArrayList<Response> responses) {
        Response response = Response.findByType(DeviceCommand.GetLockedCalls, responses);

        if (response != null) {
            if (response.getResult() == StatusCode.Success && response.getPayload().length >= 4) {
                // Four call flags, each true only when its byte is 1. Fewer than four bytes gives
                // null.
                return new boolean[]{response.getPayload()[0] == 1, response.getPayload()[1] == 1, response.getPayload()[2] == 1, response.getPayload()[3] == 1};
            }
        }

        return null;
    }

    public Transmission2 requestSetMomentaryCall(byte call) {
        return new Transmission2(packetsWithPayload(CallCode.PEDESTRIAN_63, DeviceCommand.SetMomentaryCall, new byte[]{call}), this);
    }

    public StatusCode parseSetSntpResult(ArrayList<Response> elements) {
        StatusCode result;

        // SNTP replies share one command group and differ by the sub-command byte: 0x00 for
        // settings, 0x01 for daylight saving and 0x02 for address or time.
        Response response = Response.findByPrefix(DeviceCommand.SetSntpSettings, (byte) 0x01, elements);
        if (response != null) {
            result = response.getResult();
        } else {
            result = StatusCode.CommunicationFailure;
        }

        return result;
    }

    public StatusCode getSetSntpSettingsResult(ArrayList<Response> elements) {
        Response response = Response.findByPrefix(DeviceCommand.SetSntpSettings, (byte) 0x00, elements);

        if (response != null) {
            return response.getResult();
        }

        return StatusCode.CommunicationFailure;
    }

    public Calendar parseSntpTime(ArrayList<Response> elements) {
        Response response = Response.findByPrefix(DeviceCommand.SetSntpSettings, (byte) 0x02, elements);

        if (response != null) {
            // After the sub-command byte, the year comes from bytes 1-2, then month, day, hour,
            // minute and second at bytes 3 to 7. The month is made 0-based for Calendar.
            if (response.getResult().isSuccess()) {
                if (response.getPayload().length >= 8) {
                    Calendar result = Calendar.getInstance();
                    result.set(
                            ByteUtils.readYear(response.getPayload(), 1, false), response.getPayload()[3] - 1, response.getPayload()[4],
                            response.getPayload()[5], response.getPayload()[6], response.getPayload()[7]);

                    return result;
                }
            }
        }

        return null;
    }

    public Transmission2 requestSntpSettings() {
        // Sub-command 0 asks for the main SNTP settings, and the reply is parsed from offset 1,
        // just past that byte.
        return new Transmission2(packetsWithPayload(CallCode.PEDESTRIAN_63, DeviceCommand.GetSntpSettings, new byte[]{0}), this);
    }

    public SntpSettings parseSntpSettings(ArrayList<Response> elements) {
        Response response = Response.findByPrefix(DeviceCommand.GetSntpSettings, (byte) 0x00, elements);

        if (response != null && response.getResult() == StatusCode.Success) {
            return SntpSettings.fromBytes(response.getPayload(), 1);
        }

        return null;
    }

    public Transmission2 requestSetSntpSettings(SntpSettings settings) {
        byte[] payload = ByteUtils.concat(new byte[]{0x00}, settings.toBytes());
        return new Transmission2(packetsWithPayload(CallCode.PEDESTRIAN_63, DeviceCommand.SetSntpSettings, payload), this);
    }

    public Transmission2 requestSetSntpAddress(InetAddress address) {
        // Sub-command 0x02 followed by the address bytes converted by ByteUtils.ipv4Bytes.
        byte[] payload = ByteUtils.concat(new byte[]{0x02}, ByteUtils.ipv4Bytes(address.getAddress()));
        return new Transmission2(packetsWithPayload(CallCode.PEDESTRIAN_63, DeviceCommand.SetSntpSettings, payload), this);
    }

    public Transmission2 requestSntpDaylightSettings() {
        // Goes to the button when isBikeDetect() is true and to the controller otherwise.
        // requestSetSntpDevice uses the same rule.
        CallCode target = this.isBikeDetect() ? CallCode.PEDESTRIAN_62 : CallCode.PEDESTRIAN_63;

        return new Transmission2(packetsWithPayload(target, DeviceCommand.GetSntpSettings, new byte[]{1}), this);
    }

    public DaylightSavingSettings parseDaylightSaving(ArrayList<Response> elements) {
        Response response = Response.findByPrefix(DeviceCommand.GetSntpSettings, (byte) 0x01, elements);

        if (response != null && response.getResult() == StatusCode.Success) {
            // Parsed from offset 1, past the sub-command byte. The context is passed through to
            // DaylightSavingSettings.
            return DaylightSavingSettings.fromBytes(context, response.getPayload(), 1);
        }

        return null;
    }

    public Transmission2 requestSetSntpDevice(DaylightSavingSettings dst) {
        byte[] payload = ByteUtils.concat(new byte[]{0x01}, dst.toBytes());
        CallCode target = this.isBikeDetect() ? CallCode.PEDESTRIAN_62 : CallCode.PEDESTRIAN_63;

        return new Transmission2(packetsWithPayload(target, DeviceCommand.SetSntpSettings, payload), this);
    }

    public Transmission2 requestDataCounts(CallCode device) {
        return new Transmission2(packetsFromSource(device, DeviceCommand.GetDataCounts), this);
    }

    public Packet[] buildStreamWrite(CallCode target, byte type, byte[] payload, int packetSize) {
        // The type byte goes in front of the data. Unlike encodePackets, the split uses the packet
        // size given by the caller, and the packets are returned without being queued.
        byte[] packetPayload = new byte[payload.length + 1];
        packetPayload[0] = type;
        System.arraycopy(payload, 0, packetPayload, 1, payload.length);

        return Packet.split(new Transmission(target, sourceId, DeviceCommand.FileStreamWrite, packetPayload),
                getConnectionType() == ConnectionType.BLE, packetSize);
    }

    public byte[] parseSdlcData(ArrayList<Response> elements) {
        Response response = Response.findByType(DeviceCommand.GetSdlcData, elements);

        if (response != null) {
            // Returns an empty array instead of null when the reply is missing, failed or empty.
            // The two methods below follow the same rule.
            if (response.getResult() == StatusCode.Success && response.getPayload() != null && response.getPayload().length >= 1) {
                return response.getPayload();
            }
        }

        return new byte[0];
    }

    public byte[] parseSdlcDataAlt(ArrayList<Response> elements) {
        Response response = Response.findByType(DeviceCommand.GetSdlcData, elements);

        if (response != null) {
            if (response.getResult() == StatusCode.Success && response.getPayload() != null && response.getPayload().length >= 1) {
                return response.getPayload();
            }
        }

        return new byte[0];
    }

    /**
     * Opens a file on the device.
     *
     * @return A properly formatted transmission containing the Open command
     */
    public Transmission2 requestOpen(CallCode target, boolean writing, long class1, long class2, int intersClass, FileStreamMessage.FileType fileType, String errorMsg) {
        byte[] payload;

        // The fixed header is 12 bytes, and an error message adds its length. For example, null
        // gives 12 bytes and "abc" gives 15.
        if (errorMsg != null) {
            payload = new byte[errorMsg.length() + 12];
        } else {
            payload = new byte[12];
        }

        // Byte 0 is the direction: 0x01 to write, 0x00 to read.
        payload[0] = (byte) (writing ? 0x01 : 0x00);
        // Two 32-bit class values at offsets 1 and 5, then a 16-bit intersection class at 9 and
        // the file type code at 11.
        System.arraycopy(ByteUtils.toBytes32(class1), 0, payload, 1, 4);
        System.arraycopy(ByteUtils.toBytes32(class2), 0, payload, 5, 4);
        System.arraycopy(ByteUtils.toBytes16(intersClass), 0, payload, 9, 2);

        payload[11] = fileType.getCode();

        if (errorMsg != null) {
            System.arraycopy(errorMsg.getBytes(), 0, payload, 12, errorMsg.length());
        }

        FileStreamMessage raw = FileStreamMessage.createOutgoing(FileStreamMessage.Command.Open, payload);

        return new Transmission2(packetsWithPayload(target, raw.getGroup(), raw.toBytes()), this);
    }

    public RecordPacket parseFileStreamOpen(ArrayList<Response> elements) {
        FileStreamMessage message = FileStreamMessage.parse(FileStreamMessage.Command.Open, elements);

        return (message != null) ? RecordPacket.parse(message.getResult(), message.toBytes(), 0) : null;
    }

    public Transmission2 requestOpenFile(CallCode target, byte fileType, int offset) {
        byte[] payload = new byte[3];
        payload[0] = fileType;
        byte[] offsetBytes = ByteUtils.toBytes16(offset);
        // The 16-bit offset is reversed after encoding. Type 11 at offset 0, as used by
        // readIntersectionInfo, gives {11, 0, 0}.
        ByteArrays.reverse(offsetBytes);
        System.arraycopy(offsetBytes, 0, payload, 1, offsetBytes.length);

        return new Transmission2(packetsWithPayload(target, DeviceCommand.OpenFile, payload), this);
    }

    public Transmission2 requestFileInfo(CallCode target, byte fileType) {
        return new Transmission2(packetsWithPayload(target, DeviceCommand.GetFileInfo, new byte[]{fileType}), this);
    }

    public Pair<StatusCode, Long> parseFileInfo(ArrayList<Response> elements) {
        Response response = Response.findByType(DeviceCommand.GetFileInfo, elements);

        if (response != null) {
            // A size is read only from a successful reply of at least four bytes. Any other reply
            // pairs its status with 0, and a missing reply gives null.
            if (response.getResult() == StatusCode.Success && response.getPayload().length >= 4) {
                return new Pair<>(response.getResult(), ByteUtils.readUint32(response.getPayload(), 0));
            }
            return new Pair<>(response.getResult(), 0L);
        }

        return null;
    }

    public Transmission2 requestDeleteFile(CallCode target, String name) {
        return new Transmission2(packetsWithPayload(target, DeviceCommand.DeleteFile, name.getBytes()), this);
    }

    public StatusCode getDeleteFileResult(ArrayList<Response> elements) {
        return getResultStatus(elements, DeviceCommand.DeleteFile);
    }

    public Transmission2 requestFileWrite(CallCode target, byte[] data, int offset) {
        // A 16-bit data length at offset 0 and a 16-bit file offset at offset 2, then the data.
        // For example, 100 bytes written at offset 400 make a 104-byte payload.
        byte[] payload = new byte[data.length + 4];
        byte[] length = ByteUtils.toBytes16(data.length);
        byte[] position = ByteUtils.toBytes16(offset);

        System.arraycopy(length, 0, payload, 0, 2);
        System.arraycopy(position, 0, payload, 2, 2);
        System.arraycopy(data, 0, payload, 4, data.length);

        return new Transmission2(packetsWithPayload(target, DeviceCommand.FileWrite, payload), this);
    }

    public StatusCode getFileWriteResult(ArrayList<Response> elements) {
        return getResultStatus(elements, DeviceCommand.FileWrite);
    }

    public Transmission2 requestDetectSettings(CallCode route) {
        return new Transmission2(packetsWithPayload(route, DeviceCommand.Get, Protocol.encode(Protocol.Command.IDetectSettings, new byte[0])), this);
    }

    /**
     * Creates the request to read the next block of a file.
     *
     * @param length The number of bytes to read
     * @return A properly formatted transmission requesting the next block of data
     */
    public Transmission2 requestFileRead(CallCode target, int length) {
        // The length is sent as 16 bits. readIntersectionInfo asks for 200 at a time.
        return new Transmission2(packetsWithPayload(target, DeviceCommand.FileRead, ByteUtils.toBytes16(length)), this);
    }

    public Transmission2 requestManifest(CallCode target) {
        byte[] payload = new byte[]{Protocol.Module.Main.getValue()};
        return new Transmission2(packetsWithPayload(target, DeviceCommand.Get, Protocol.encode(Protocol.Command.Manifest, payload)), this);
    }

    public NrfManifest parseManifest(ArrayList<Response> responses) {
        Protocol response = Protocol.find(Protocol.Operation.Get, Protocol.Command.Manifest, responses);

        if (response != null && response.getStatus() == Protocol.ResultCode.Ok) {
            // Parsed from offset 1, past the module byte that requestManifest sends.
            return NrfManifest.fromBytes(response.getPayload(), 1);
        }

        return null;
    }

    public Transmission2 requestFirmwareVersions(CallCode target) {
        byte[] payload = new byte[]{Protocol.Module.Ble.getValue()};

        // iNX reports versions through the Main module, and other models through the Ble module.
        if (deviceModel == DeviceModel.iNX) {
            payload[0] = Protocol.Module.Main.getValue();
        }

        return new Transmission2(packetsWithPayload(target, DeviceCommand.Get, Protocol.encode(Protocol.Command.Version, payload)), this);
    }

    public FirmwareVersions parseFirmwareVersions(ArrayList<Response> responses) {
        Protocol response = Protocol.find(Protocol.Operation.Get, Protocol.Command.Version, responses);

        // At least 14 bytes are needed, and the versions are read from offset 2.
        if (response != null && response.getStatus() == Protocol.ResultCode.Ok && response.getPayload().length >= 14) {
            return FirmwareVersions.fromBytes(response.getPayload(), 2);
        }

        return null;
    }

    public Protocol.ResultCode getSetBikeDetectResult(ArrayList<Response> responses) {
        Protocol.ResultCode result = Protocol.ResultCode.Unknown;

        Protocol status = Protocol.find(Protocol.Operation.Set, Protocol.Command.BikeDetectEnable, responses);
        if (status != null)
            result = status.getStatus();

        return result;
    }

    public Protocol.ResultCode getSetDetectResult(ArrayList<Response> responses) {
        Protocol.ResultCode result = Protocol.ResultCode.Unknown;

        Protocol status = Protocol.find(Protocol.Operation.Set, Protocol.Command.IDetectSettings, responses);
        if (status != null)
            result = status.getStatus();

        return result;
    }

    public Transmission2 requestSetDetectSettings(CallCode ped, IDetectSettings settings) {
        return new Transmission2(packetsWithPayload(ped, DeviceCommand.Set,
                Protocol.encode(Protocol.Command.IDetectSettings, settings.toBytes())), this);
    }

    public FileWritePacket wrapStatus(Response response) {
        return FileWritePacket.parse(response);
    }

    public byte[] parseSdlcPayload(ArrayList<Response> elements) {
        Response response = Response.findByType(DeviceCommand.GetSdlcData, elements);

        if (response != null) {
            if (response.getResult() == StatusCode.Success && response.getPayload() != null && response.getPayload().length >= 1) {
                return response.getPayload();
            }
        }

        return new byte[0];
    }

    public FileReadResponse wrapFileReadResponse(ArrayList<Response> elements) {
        // The FileRead reply may be null. onIntersectionInfoChunkRead handles that through the
        // wrapper's null data.
        return new FileReadResponse(Response.findByType(DeviceCommand.FileRead, elements));
    }

    public Transmission2 requestGetVersion(CallCode id) {
        return new Transmission2(packetsFromSource(id, DeviceCommand.GetVersion), this);
    }

    public Version parseVersionResponse(ArrayList<Response> responses) {
        // Same layout as applyVersion, but the version is only returned, with no cached state
        // changed.
        Response response = Response.findByType(DeviceCommand.GetVersion, responses);
        Version version = null;

        if (response != null) {
            if (response.getResult() == StatusCode.Success && response.getPayload().length >= 4) {
                int major = ByteUtils.readUint16(response.getPayload(), 0);
                int minor = ByteUtils.readUint16(response.getPayload(), 2);
                version = new Version(major, minor);
            }
        }

        return version;
    }

    /**
     * Gets the result of running the SetEthernetConfig command operation.
     *
     * @param responses A vector list of parsed Response element objects
     * @return The status/result indicating if the operation was successful or not
     */
    public StatusCode getSetEthernetResult(ArrayList<Response> responses) {
        return getResultStatus(responses, DeviceCommand.SetEthernetConfig);
    }

    public Transmission2 requestEthernetConfig() {
        return new Transmission2(packetsFromSource(CallCode.PEDESTRIAN_63, DeviceCommand.GetEthernetConfig), this);
    }

    /**
     * Shared by the result getters: the first reply of that command type gives its status, and a
     * missing reply gives CommunicationFailure.
     */
    private StatusCode getResultStatus(ArrayList<Response> responses, DeviceCommand command) {
        Response response = Response.findByType(command, responses);

        return (response != null) ? response.getResult() : StatusCode.CommunicationFailure;
    }

    public Transmission2 requestSetEthernetConfig(EthernetSettings settings) {
        return new Transmission2(packetsWithPayload(CallCode.PEDESTRIAN_63, DeviceCommand.SetEthernetConfig, settings.toBytes()), this);
    }

    public StatusCode getOpenFileResult(ArrayList<Response> elements) {
        return getResultStatus(elements, DeviceCommand.OpenFile);
    }

    public Transmission2 requestExtPushPrioMuting() {
        return new Transmission2(packetsFromSource(CallCode.PEDESTRIAN_63, DeviceCommand.GetExtPushPrioMuting), this);
    }

    public Transmission2 requestGpinStatus() {
        return new Transmission2(packetsFromSource(CallCode.PEDESTRIAN_63, DeviceCommand.GetGpinStatus), this);
    }

    public Response parseGpinStatus(ArrayList<Response> elements) {
        return Response.findByType(DeviceCommand.GetGpinStatus, elements);
    }

    public StatusCode getClearHealthResult(ArrayList<Response> elements) {
        return getResultStatus(elements, DeviceCommand.ClearHealthLogData);
    }

    public Transmission2 requestFirmwareUploadStart(CallCode target, long byteCount) {
        byte[] payload = new byte[5];
        // The byte count goes in the first four bytes using ByteUtils.toBytes32Reversed, followed
        // by a fixed 2.
        System.arraycopy(ByteUtils.toBytes32Reversed(byteCount, true), 0, payload, 0, 4);
        payload[4] = 2;

        return new Transmission2(packetsWithPayload(target, DeviceCommand.FirmwareUploadStart, payload), this);
    }

    public VersionHeader parseFileUploadStart(ArrayList<Response> elements) {
        Response response = Response.findByType(DeviceCommand.FileUploadStart, elements);
        VersionHeader result = null;

        if (response != null) {
            if (response.getResult() == StatusCode.Success && response.getPayload().length >= 4) {
                result = VersionHeader.parse(response.getPayload());
            }
        }

        return result;
    }

    public VersionHeader parseFirmwareUploadStart(ArrayList<Response> elements) {
        Response response = Response.findByType(DeviceCommand.FirmwareUploadStart, elements);
        VersionHeader result = null;

        if (response != null) {
            if (response.getResult() == StatusCode.Success && response.getPayload().length >= 4) {
                result = VersionHeader.parse(response.getPayload());
            }
        }

        return result;
    }

    public StatusCode parseHealthLogResult(ArrayList<Response> elements) {
        // Reports Success whenever any GetHealthLog reply exists, whatever status that reply
        // carries.
        StatusCode result = StatusCode.CommunicationFailure;
        Response response = Response.findByType(DeviceCommand.GetHealthLog, elements);

        if (response != null) {
            result = StatusCode.Success;
        }

        return result;
    }

    public Transmission2 requestSetVehicleCallDuration(Protocol.BusType type, double seconds) {
        byte[] payload = new byte[3];
        // Seconds are sent in whole tenths, cut rather than rounded, so 2.57 s becomes 25.
        int tenths = (int) (seconds * 10.0);

        // Byte 0 is the bus type and bytes 1-2 are the tenths.
        payload[0] = type.getValue();
        System.arraycopy(ByteUtils.toBytes16(tenths), 0, payload, 1, 2);

        return new Transmission2(packetsWithPayload(CallCode.PEDESTRIAN_63, DeviceCommand.Set, Protocol.encode(Protocol.Command.VehicleCallDuration, payload)), this);
    }

    public Double parseVehicleCallDuration(ArrayList<Response> elements, Protocol.BusType type) {
        if (elements != null) {
            for (Response element : elements) {
                Protocol packet = Protocol.parse(element);
                // Only a Get reply whose first byte matches the requested bus type counts, so
                // replies for several bus types can share one list. A stored 25 reads back as 2.5.
                if (packet != null && packet.getOperation() == Protocol.Operation.Get
                        && packet.getCommand() == Protocol.Command.VehicleCallDuration && packet.getPayload().length >= 1
                        && packet.getPayload()[0] == type.getValue() && packet.getPayload().length >= 3
                        && packet.getStatus() == Protocol.ResultCode.Ok) {
                    return ByteUtils.readUint16(packet.getPayload(), 1) / 10.0;
                }
            }
        }

        return null;
    }

    public Protocol.ResultCode getSetModelXSyncResult(ArrayList<Response> elements) {
        Protocol.ResultCode result = Protocol.ResultCode.Unknown;

        Protocol status = Protocol.find(Protocol.Operation.Set, Protocol.Command.ModelXWirelessSync, elements);
        if (status != null)
            result = status.getStatus();

        return result;
    }

    public Protocol.ResultCode getVehicleCallResult(ArrayList<Response> elements) {
        Protocol.ResultCode result = Protocol.ResultCode.Unknown;

        if (elements != null) {
            // Takes the first Set VehicleCallDuration reply, whatever its bus type.
            for (Response element : elements) {
                Protocol status = Protocol.parse(element);
                if (status != null) {
                    if (status.getOperation() == Protocol.Operation.Set && status.getCommand() == Protocol.Command.VehicleCallDuration) {
                        result = status.getStatus();
                        break;
                    }
                }
            }
        }

        return result;
    }

    public Protocol.ResultCode getVehiclePhaseResult(ArrayList<Response> elements) {
        Protocol.ResultCode result = Protocol.ResultCode.Unknown;
        Protocol status = Protocol.find(Protocol.Operation.Set, Protocol.Command.VehiclePhaseData, elements);
        if (status != null)
            result = status.getStatus();

        return result;
    }

    public Transmission2 requestVehiclePhaseData() {
        return new Transmission2(packetsWithPayload(CallCode.PEDESTRIAN_63, DeviceCommand.Get,
                Protocol.encode(Protocol.Command.VehiclePhaseData, new byte[0])), this);
    }

    public Transmission2 requestSetVehiclePhaseData(ButtonSlot[] phases) {
        // The slots are encoded by ButtonSlot and sent through the Set sub-command
        // VehiclePhaseData.
        byte[] payload = ButtonSlot.encodeSlots(phases);
        return new Transmission2(packetsWithPayload(CallCode.PEDESTRIAN_63, DeviceCommand.Set,
                Protocol.encode(Protocol.Command.VehiclePhaseData, payload)), this);
    }

    public ButtonSlot[] parseVehiclePhaseData(ArrayList<Response> elements) {
        Protocol response = Protocol.find(Protocol.Operation.Get, Protocol.Command.VehiclePhaseData, elements);

        if (response != null && response.getStatus() == Protocol.ResultCode.Ok) {
            return ButtonSlot.parseSlots(response.getPayload());
        }

        return null;
    }

    /**
     * Parses the data logging intervals returned by the device
     *
     * @param elements The elements returned by the device
     * @return An IntervalSetting object, or null if the response is missing or invalid
     */
    public IntervalSetting parseDataLoggingIntervals(ArrayList<Response> elements) {
        // Needs a successful reply of at least three bytes. Otherwise null.
        IntervalSetting result = null;
        Response response = Response.findByType(DeviceCommand.GetDataLoggingIntervals, elements);

        if (response != null) {
            if (response.getResult() == StatusCode.Success && response.getPayload().length >= 3) {
                result = IntervalSetting.fromBytes(response.getPayload());
            }
        }

        return result;
    }

    public Transmission2 requestDataLoggingIntervals(CallCode target) {
        return new Transmission2(packetsFromSource(target, DeviceCommand.GetDataLoggingIntervals), this);
    }

    public Transmission2 requestSetDataLogging(CallCode target, IntervalSetting settings) {
        return new Transmission2(packetsWithPayload(target, DeviceCommand.SetDataLoggingIntervals, settings.toBytes()), this);
    }

    public Transmission2 requestSetMaintenanceMode(CallCode target, boolean enabled) {
        // Enabled is sent as 2 to the controller (PEDESTRIAN_63) and as 1 to anything else.
        // Disabled is always 0.
        return new Transmission2(packetsWithPayload(target, DeviceCommand.SetMaintenanceMode, new byte[]{(byte) (enabled ? (target.matches(CallCode.PEDESTRIAN_63) ? 2 : 1) : 0)}), this);
    }

    public StatusCode getSetMaintenanceModeResult(ArrayList<Response> elements) {
        return getResultStatus(elements, DeviceCommand.SetMaintenanceMode);
    }

    public Boolean parseMaintenanceMode(ArrayList<Response> responses) {
        Response response = Response.findByType(DeviceCommand.GetMaintenanceMode, responses);

        if (response != null && response.getResult() == StatusCode.Success && response.getPayload().length >= 1) {
            // Reads the same rule back: a controller reply means on when the byte is 2, any other
            // reply when it is 1.
            if (response.getId().matches(CallCode.PEDESTRIAN_63)) {
                return response.getPayload()[0] == 2;
            }
            return response.getPayload()[0] == 1;
        }

        return null;
    }

    public StatusCode getSetMomentaryResult(ArrayList<Response> elements) {
        return getResultStatus(elements, DeviceCommand.SetMomentaryCall);
    }

    public Transmission2 requestSerialNumber(CallCode target, byte index) {
        return new Transmission2(packetsWithPayload(target, DeviceCommand.GetSerialNumber, new byte[]{index}), this);
    }

    public String parseSerialNumber(ArrayList<Response> elements) {
        Response response = Response.findByType(DeviceCommand.GetSerialNumber, elements);

        if (response != null) {
            if (response.getResult() == StatusCode.Success) {
                // iNX returns a serial read from offset 1. Other models return the bytes after
                // byte 0 as text. Any failure gives an empty string.
                if (deviceModel == DeviceModel.iNX) {
                    return new SerialNumber(response.getPayload(), 1).getValue();
                } else {
                    return ByteUtils.toText(response.getPayload(), 1, response.getPayload().length - 1, true);
                }
            }
        }

        return "";
    }

    public Transmission2 requestMaintenanceMode(CallCode target) {
        return new Transmission2(packetsFromSource(target, DeviceCommand.GetMaintenanceMode), this);
    }

    public Transmission2 requestFileUploadStart(byte version, long byteCount) {
        byte[] payload = new byte[6];
        // Six bytes: the count in four bytes from toBytes32Reversed, then the version byte and a
        // fixed 2. It is always addressed to the connected button.
        System.arraycopy(ByteUtils.toBytes32Reversed(byteCount, true), 0, payload, 0, 4);
        payload[4] = version;
        payload[5] = 2;

        return new Transmission2(packetsWithPayload(CallCode.PEDESTRIAN_62, DeviceCommand.FileUploadStart, payload), this);
    }

    public Boolean parseCalendarFunction(ArrayList<Response> responses) {
        Response response = Response.findByType(DeviceCommand.GetCalendarFunction, responses);

        if (response != null) {
            if (response.getResult() == StatusCode.Success) {
                if (response.getPayload().length >= 1) {
                    return response.getPayload()[0] == 0x01;
                }
            }
        }

        return null;
    }

    public StatusCode getPlaySoundResult(ArrayList<Response> elements) {
        return getResultStatus(elements, DeviceCommand.PlaySound);
    }

    public Transmission2 requestPlaySound(CallCode target, byte sound, byte volume) {
        return new Transmission2(packetsWithPayload(target, DeviceCommand.PlaySound, new byte[]{sound, volume}), this);
    }

    public Transmission2 requestDetectInstalled(CallCode callCode) {
        return new Transmission2(packetsWithPayload(callCode, DeviceCommand.Get,
                Protocol.encode(Protocol.Command.IDetectInstalled, new byte[0])), this);
    }

    public Transmission2 requestHostDeviceData(CallCode device) {
        return new Transmission2(packetsFromSource(device, DeviceCommand.GetHostDeviceData), this);
    }

    public Transmission2 requestCalendarFunction() {
        return new Transmission2(packetsFromSource(this.getTargetDevice(), DeviceCommand.GetCalendarFunction), this);
    }

    public String parsePbsName(ArrayList<Response> elements) {
        Response response = Response.findByType(DeviceCommand.GetPbsName, elements);

        if (response != null) {
            if (response.getResult() == StatusCode.Success) {
                // The whole payload is read as text. loadDeviceState renames the button only when
                // the result is non-empty and differs from the current name.
                return ByteUtils.toText(response.getPayload(), 0, response.getPayload().length, true);
            }
        }

        return "";
    }

    /**
     * Requests the vehicle call duration for the given bus type.
     */
    public Transmission2 requestVehicleCallDuration(Protocol.BusType type) {
        // The bus type is the only argument, matching the first byte that parseVehicleCallDuration
        // checks in the reply.
        return new Transmission2(packetsWithPayload(CallCode.PEDESTRIAN_63, DeviceCommand.Get, Protocol.encode(Protocol.Command.VehicleCallDuration, new byte[]{type.getValue()})), this);
    }

    public Transmission2 requestRainLockout(CallCode callCode) {
        return new Transmission2(packetsWithPayload(callCode, DeviceCommand.Get, Protocol.encode(Protocol.Command.RainLockoutSettings, new byte[0])), this);
    }

    public Transmission2 requestSetRainLockout(CallCode callCode, RainLockout rainLockout) {
        return new Transmission2(packetsWithPayload(callCode, DeviceCommand.Set, Protocol.encode(Protocol.Command.RainLockoutSettings, rainLockout.getBytes())), this);
    }

    public RainLockout parseRainLockout(ArrayList<Response> elements) {
        Protocol response = Protocol.find(Protocol.Operation.Get, Protocol.Command.RainLockoutSettings, elements);

        // A missing or non-Ok reply gives null. Otherwise the settings are read from offset 0.
        return response != null && response.getStatus() == Protocol.ResultCode.Ok ? RainLockout.fromBytes(response.getPayload(), 0) : null;
    }

    public Protocol.ResultCode getSetRainLockoutResult(ArrayList<Response> elements) {
        Protocol.ResultCode result = Protocol.ResultCode.Unknown;
        Protocol status = Protocol.find(Protocol.Operation.Set, Protocol.Command.RainLockoutSettings, elements);

        return status != null ? status.getStatus() : result;
    }

    public Transmission2 requestModelXSync(CallCode target) {
        return new Transmission2(packetsWithPayload(target, DeviceCommand.Get,
                Protocol.encode(Protocol.Command.ModelXWirelessSync, new byte[0])), this);
    }

    public Transmission2 requestWirelessSync(CallCode target) {
        return new Transmission2(packetsFromSource(target, DeviceCommand.GetWirelessSyncSet), this);
    }

    public Transmission2 requestSetWirelessSync(WirelessSync sync, CallCode target) {
        // iNX takes wireless sync as a Set sub-command with the id bytes only. Other models use
        // the dedicated SetWirelessSyncSet command with the full settings bytes.
        if (deviceModel == DeviceModel.iNX) {
            return new Transmission2(packetsWithPayload(target, DeviceCommand.Set,
                    Protocol.encode(Protocol.Command.ModelXWirelessSync, sync.toIdBytes())), this);
        }

        return new Transmission2(packetsWithPayload(target, DeviceCommand.SetWirelessSyncSet, sync.toBytes()), this);
    }

    public WirelessSync parseWirelessSync(ArrayList<Response> elements) {
        Response response = Response.findByType(DeviceCommand.GetWirelessSyncSet, elements);

        // At least four bytes are needed before WirelessSync reads them.
        if (response != null && response.getResult() == StatusCode.Success && response.getPayload().length >= 4) {
            return WirelessSync.fromBytes(response.getPayload());
        }

        return null;
    }

    public StatusCode getSetWirelessSyncResult(ArrayList<Response> elements) {
        return getResultStatus(elements, DeviceCommand.SetWirelessSyncSet);
    }

    public Response parsePreemptionResult(ArrayList<Response> elements) {
        return Response.findByType(DeviceCommand.SetPreemptionSettings, elements);
    }

    public Transmission2 requestSetPreemption(CallCode target, byte[] preemptionSettings) {
        return new Transmission2(packetsWithPayload(target, DeviceCommand.SetPreemptionSettings, preemptionSettings), this);
    }

    public Transmission2 requestClearHealthLog(CallCode target) {
        return new Transmission2(packetsFromSource(target, DeviceCommand.ClearHealthLogData), this);
    }

    public Transmission2 requestSetBikeDetect(Boolean value) {
        return new Transmission2(packetsWithPayload(CallCode.PEDESTRIAN_63, DeviceCommand.Set,
                Protocol.encode(Protocol.Command.BikeDetectEnable, new byte[] { value ? (byte) 0x01 : (byte) 0x00 })), this);
    }

    public Transmission2 requestDataLineStatus() {
        return new Transmission2(packetsFromSource(CallCode.PEDESTRIAN_63, DeviceCommand.GetDataLineStatus), this);
    }

    public Response parseDataLineStatus(ArrayList<Response> elements) {
        return Response.findByType(DeviceCommand.GetDataLineStatus, elements);
    }

    public Transmission2 requestPbsStateChangesFor(CallCode target) {
        return new Transmission2(packetsFromSource(target, DeviceCommand.GetPbsStateChanges), this);
    }

    public Transmission2 requestStopStateChanges(CallCode target) {
        return new Transmission2(packetsFromSource(target, DeviceCommand.StopStateChanges), this);
    }

    public Transmission2 requestCcuStateChanges() {
        return new Transmission2(packetsFromSource(CallCode.PEDESTRIAN_63, DeviceCommand.GetCcuStateChanges), this);
    }

    public Transmission2 requestButtonPush(byte button) {
        return new Transmission2(packetsWithPayload(CallCode.PEDESTRIAN_63, DeviceCommand.ButtonPush, new byte[]{button}), this);
    }

    public StatusCode getButtonPushResult(ArrayList<Response> elements) {
        return getResultStatus(elements, DeviceCommand.ButtonPush);
    }

    public Transmission2 requestFlashLed(CallCode target) {
        return new Transmission2(packetsFromSource(target, DeviceCommand.FlashLed), this);
    }

    public StatusCode getFlashLedResult(ArrayList<Response> elements) {
        return getResultStatus(elements, DeviceCommand.FlashLed);
    }

    public Transmission2 requestSelfTest(CallCode target) {
        Transmission2 transmission = new Transmission2(packetsFromSource(target, DeviceCommand.RunSelfTest), this);
        // Marked cancelled so drive() moves on without waiting. The outcome arrives later as an
        // asynchronous RunSelfTest reply sent to asyncResponseListener.
        transmission.setCancelled(true);
        return transmission;
    }

    /**
     * Parses the GetDataCounts response into new or existing counters.
     *
     * @param responses A vector list of parsed Response element objects
     * @return The counters, or the given counters if no response was found.
     */
    public DataCounts parseDataCounts(DataCounts counters, ArrayList<Response> responses) {
        // Returns counters unchanged, possibly null, when no GetDataCounts reply is present. On
        // iNX, new counters take hostDeviceState's enabled flag, and existing ones are refreshed
        // with the legacy layout. Other models build simple counters or refresh existing ones with
        // the extended layout.
        Response response = Response.findByType(DeviceCommand.GetDataCounts, responses);
        if (response != null) {
            if (deviceModel == DeviceModel.iNX) {
                if (counters == null) {
                    counters = DataCounts.parseWithFlags(response.getPayload(), hostDeviceState.isEnabled(), true);
                } else {
                    counters.parseLegacy(response.getPayload());
                }
            } else if (counters == null) {
                counters = DataCounts.parseSimple(response.getPayload());
            } else {
                counters.parseExtended(response.getPayload());
            }
        }

        return counters;
    }
}
