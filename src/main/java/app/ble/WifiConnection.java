/*
 * Talks to the device over a TCP socket on the Wi-Fi network and reports the current Wi-Fi SSID. A
 * single-thread executor runs the connect attempt and then each queued transmission in submission
 * order, so exchanges never overlap on the socket. When a listener is given, transmissions also
 * run only after the connect attempt. Each transmission writes all its packets, then polls the
 * non-blocking channel until bytes arrive or the timeout passes, and hands what arrived to
 * processPacket. A static network callback records the SSID of the latest completed Wi-Fi link in
 * lastConnectedDevice, which getWifiSsid prefers over querying the system.
 */
package app.ble;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import app.model.ByteUtils;
import app.timing.Stopwatch;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WifiConnection extends DeviceManager {
    private static final String TAG = "c0";
    /**
     * Written by NetworkChangeCallback on a system callback thread and read by getWifiSsid. Null
     * means no usable SSID was seen; the initial "None" stays until a callback runs.
     */
    public static String lastConnectedDevice = "None";
    private final ExecutorService executor;
    private SocketChannel socketChannel;
    /**
     * Set from each request in transmit and read by ResponseReader, both on the executor thread.
     */
    private int timeoutSeconds;

    private WifiConnection(Context ctx, DeviceManager.MessageListener listener) {
        super(ctx);
        this.executor = Executors.newSingleThreadExecutor();
        this.messageListener = listener;
        // Without a listener no connection is attempted and socketChannel stays unset.
        if (listener != null) {
            Log.d(TAG, "About to attempt Wifi connection.");
            executor.execute(() -> WifiConnection.this.connectToDevice());
        }
    }

    static int getTimeoutSeconds(WifiConnection connection) {
        return connection.timeoutSeconds;
    }

    static String getTag() {
        return TAG;
    }

    public static void registerWifiCallback(Context ctx) {
        if (ctx != null) {
            ConnectivityManager ccm = (ConnectivityManager) ctx.getSystemService("connectivity");
            NetworkRequest req = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            // The constructor that takes flags exists only from API 31; earlier levels use the
            // plain one.
            ConnectivityManager.NetworkCallback callback_obj = (Build.VERSION.SDK_INT >= 31)
                    ? new NetworkChangeCallback(1)
                    : new NetworkChangeCallback();
            ccm.registerNetworkCallback(req, callback_obj);
        }
    }


    public static WifiConnection create(Context context, DeviceManager.MessageListener listener) {
        return new WifiConnection(context, listener);
    }

    private void connectToDevice() {
        try {
            // Host and port come from the system properties wifi.host and wifi.port, falling back
            // to built-in defaults.
            InetAddress ia = InetAddress.getByName(System.getProperty("wifi.host", "192.168.8.1"));
            InetSocketAddress socketAddr = new InetSocketAddress(ia, Integer.getInteger("wifi.port", 8010));
            socketChannel = SocketChannel.open();
            socketChannel.configureBlocking(true);

            boolean connected_flag = socketChannel.connect(socketAddr);

            if (connected_flag) {
                // Switched to non-blocking after connecting so that ResponseReader's read()
                // returns 0 at once when nothing has arrived, which lets its loop check the
                // timeout.
                socketChannel.configureBlocking(false);
                messageListener.onMessage("DEVICE_READY", null);
                onWifiConnected(true);
            } else {
                Log.d(TAG, "Unable to connect to WiFi device.");
                messageListener.onMessage("DEVICE_PROBLEM_CONNECTING", null);
                connected = false;
            }
        } catch (Exception e) {
            Log.d(TAG, "Unable to connect to WiFi device: " + e + " - " + e.getMessage());
            e.printStackTrace();
            messageListener.onMessage("DEVICE_PROBLEM_CONNECTING", null);
            connected = false;
        }
    }

    /**
     * readWifiSsid is consulted only when the callback gave no device SSID. "None" remains only
     * if it throws.
     */
    public static String getWifiSsid(Context context) {
        String ssid = "None";

        // The callback's SSID is used only on API 29 and later and only when it has the expected
        // device prefix; any other value falls through to the system query.
        if (Build.VERSION.SDK_INT >= 29 && lastConnectedDevice != null && lastConnectedDevice.startsWith("iCCU3")) {
            ssid = lastConnectedDevice;
        }

        try {
            if (ssid.equals("None")) {
                ssid = readWifiSsid(context);
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception while attempting to get ssid: " + e.getMessage());
        }

        Log.d(TAG, "WiFi SSID: " + ssid);
        return ssid;
    }

    /**
     * Tries per-network transport info first, on API 29 and 30 only, then WifiManager if that
     * found nothing, and strips the surrounding quotes from SSIDs. A Wi-Fi link that is not in the
     * COMPLETED supplicant state yields the not-connected text, as do a null context and a failed
     * lookup.
     */
    private static String readWifiSsid(Context context) {
        String to_return = null;

        if (context != null) {
            if (Build.VERSION.SDK_INT >= 29 && Build.VERSION.SDK_INT < 31) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
                Network[] allNetworks = cm.getAllNetworks();

                boolean finished_flag = false;
                // The first network whose capabilities carry a WifiInfo decides the result,
                // connected or not; networks without one are skipped.
                for (Network net : allNetworks) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(net);

                    if (caps != null) {
                        WifiInfo wi = (WifiInfo) caps.getTransportInfo();

                        if (wi != null) {
                            if (wi.getSupplicantState() == SupplicantState.COMPLETED) {
                                to_return = wi.getSSID().replace("\"", "");
                                finished_flag = true;
                            } else {
                                to_return = "iCCU Not Connected";
                                finished_flag = true;
                            }
                        }
                    }

                    if (finished_flag) {
                        break;
                    }
                }
            }

            if (to_return == null) {
                try {
                    WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService("wifi");

                    if (wm != null) {
                        WifiInfo wi = wm.getConnectionInfo();
                        if (wi.getSupplicantState() == SupplicantState.COMPLETED) {
                            to_return = wi.getSSID().replace("\"", "");
                        } else {
                            to_return = "iCCU Not Connected";
                        }
                    }
                } catch (Exception e2) {
                    Log.d(TAG, "Exception while getting wifi ssid: " + e2.getMessage());
                }
            }
        }

        return to_return == null ? "iCCU Not Connected" : to_return;
    }

    public static boolean isIccu3Network(Context ctx) {
        // Needs the prefix followed by an underscore, which is stricter than the prefix test in
        // getWifiSsid.
        return getWifiSsid(ctx).startsWith("iCCU3_");
    }

    private void transmitAsync(Transmission2 req) {
        transmit(req);
    }

    private void transmit(Transmission2 req) {
        // Milliseconds are truncated to whole seconds: 2500 gives 2, and anything under 1000 gives
        // 0.
        timeoutSeconds = req.getTimeout() / 1000;

        String commandString = String.format(Locale.US, "TransmitTask Starting: doInBackground %s", req);
        logDebug(commandString);

        // reset() sends DEVICE_DISCONNECTED only for a connected channel, so the message goes out
        // once on this path.
        if (!socketChannel.isConnected()) {
            messageListener.onMessage("DEVICE_DISCONNECTED", null);
            Log.d(TAG, "disconnect();");
            reset();
            return;
        }

        logDebug(" ");

        DeviceCommand txGroup = req.getPackets()[0].getGroup();
        String type_string_before_os = txGroup.name();

        // For Get and Set the log label adds the inner command parsed from the first packet's data
        // at offset 0.
        if (txGroup == DeviceCommand.Get || txGroup == DeviceCommand.Set) {
            byte[] payload_data = req.getPackets()[0].getData();
            Protocol.Command cmd = Protocol.Command.parse(payload_data, 0);
            type_string_before_os = type_string_before_os + " - " + cmd.name();
        }

        logDebug("**** " + type_string_before_os + " *************************************");

        // A failed packet write is logged and the state is reset. No reply is awaited then.
        for (Packet packet : req.getPackets()) {
            try {
                byte[] packet_bytes = packet.toBytes();
                logDebug("* S: " + ByteUtils.toHexString(packet_bytes, true));
                ByteBuffer bb = ByteBuffer.wrap(packet_bytes);
                socketChannel.write(bb);
            } catch (Exception e) {
                e.printStackTrace();
                reset();
                return;
            }
        }

        (new ResponseReader()).readAndDeliver(socketChannel);
    }

    /**
     * Sends are never held back here; the executor queues them instead.
     */
    @Override
    public boolean isSendBlocked() {
        return false;
    }

    @Override
    public void reset() {
        try {
            if (socketChannel.isConnected()) {
                messageListener.onMessage("DEVICE_DISCONNECTED", null);
                socketChannel.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The base reset runs even when closing the channel throws.
        super.reset();
    }

    @Override
    public boolean onTransmissionSent(Transmission2 req) {
        Log.d(TAG, String.format(Locale.US, "Wifi: sendTransmission %s", req.toString()));
        // Returns at once; the transmission runs later on the executor thread, after any already
        // queued.
        executor.execute(() -> WifiConnection.this.transmitAsync(req));
        return true;
    }

    private static class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
        public NetworkChangeCallback() {
        }

        public NetworkChangeCallback(int fl) {
            super(fl);
        }

        @Override
        public void onCapabilitiesChanged(Network net, NetworkCapabilities caps) {
            super.onCapabilitiesChanged(net, caps);

            // getTransportInfo exists from API 29, so on older levels lastConnectedDevice is left
            // as it was.
            if (Build.VERSION.SDK_INT >= 29) {
                WifiInfo info = (WifiInfo) caps.getTransportInfo();

                if (info != null && info.getSupplicantState() == SupplicantState.COMPLETED) {
                    String ssid = info.getSSID();

                    // The placeholder for an unknown SSID is stored as null, so getWifiSsid falls
                    // back to the system query.
                    if (!ssid.contains("unknown ssid")) {
                        lastConnectedDevice = ssid.replace("\"","");
                    } else {
                        lastConnectedDevice = null;
                    }

                } else {
                    lastConnectedDevice = null;
                }

                Log.d(WifiConnection.getTag(), "Capabilities Changed  --  LastConnectedDevice = " + lastConnectedDevice);
            }
        }
    }

    private class ResponseReader {
        ByteBuffer buffer;
        boolean hasData;

        /**
         * Waits for the first burst of bytes. The inner loop drains the channel with a 1 ms pause
         * after each successful read. The wait ends when anything has arrived, when the channel is
         * disconnected, or when the elapsed time exceeds timeoutSeconds. At most 2048 bytes are
         * collected, because read returns 0 once the buffer is full and -1 at end of stream,
         * either of which ends the drain.
         */
        private void readResponse(SocketChannel sc) {
            hasData = false;
            buffer = ByteBuffer.allocate(2048);
            Stopwatch timer = new Stopwatch();
            timer.start();

            while (true) {
                try {

                    boolean done_flag = false;
                    if (!sc.isConnected()) {
                        done_flag = true;
                    }

                    if (!done_flag) {
                        // Read from the channel into the buffer until there's no more data to read
                        while (sc.read(buffer) > 0) {
                            Thread.sleep(1L);
                        }
                        if (buffer.position() > 0) {
                            hasData = true;
                            done_flag = true;
                        } else {
                            if (timer.getElapsed() > WifiConnection.getTimeoutSeconds(WifiConnection.this)) {
                                done_flag = true;
                            }
                        }
                    }

                    if (done_flag) {
                        break;
                    }

                } catch (IOException e_1) {
                    e_1.printStackTrace();
                    WifiConnection.this.reset();
                    break;
                } catch (Exception e_2) {
                    e_2.printStackTrace();
                    break;
                }
            }  // end while
        }

        private void deliverResponse() {
            if (hasData) {
                // position() is the number of bytes read, since the buffer is never flipped; only
                // that prefix of the backing array is copied.
                int n_bytes = buffer.position();
                byte[] arr = new byte[n_bytes];
                System.arraycopy(buffer.array(), 0, arr, 0, arr.length);
                WifiConnection.this.processPacket(arr);
            }
        }

        public void readAndDeliver(SocketChannel sc) {
            readResponse(sc);
            deliverResponse();
        }
    }
}
