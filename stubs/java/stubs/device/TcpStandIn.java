package stubs.device;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * TEST STAND-IN, not product code. It carries a StandInDevice's packets over TCP on this machine,
 * where WifiConnection reaches it once the system properties wifi.host and wifi.port point there.
 * Each read is taken as one packet and each reply goes out in one write, since WifiConnection
 * reads every reply as one packet. On its own:
 * java -cp &lt;test class path&gt; stubs.device.TcpStandIn [unit, default cabinet] [port, default 8010]
 */
public class TcpStandIn implements Closeable {
    private final StandInDevice device;
    private final ServerSocket server;

    /** Port 0 takes any free port; see getPort. */
    public TcpStandIn(StandInDevice device, int port) throws IOException {
        this.device = device;
        this.server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "TcpStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void serve() {
        byte[] buffer = new byte[2048];
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                device.push = packet -> write(socket, packet);
                device.dropLink = () -> {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // Already closed.
                    }
                };
                int count;
                while ((count = in.read(buffer)) > 0) {
                    byte[] reply = device.answer(Arrays.copyOf(buffer, count));
                    if (reply != null) {
                        write(socket, reply);
                    }
                }
            } catch (IOException e) {
                // The app closed the link, or close() ended the server.
            }
        }
    }

    /** One packet in one write; the socket's lock keeps a reply and a pushed packet apart. */
    private static void write(Socket socket, byte[] packet) {
        synchronized (socket) {
            try {
                socket.getOutputStream().write(packet);
                socket.getOutputStream().flush();
            } catch (IOException e) {
                // The link is gone.
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        String unit = args.length > 0 ? args[0] : "cabinet";
        TcpStandIn standIn = new TcpStandIn(StandInDevice.load(unit), args.length > 1 ? Integer.parseInt(args[1]) : 8010);
        System.out.println("Stand-in " + unit + " listening on 127.0.0.1:" + standIn.getPort());
        Thread.currentThread().join();
    }
}
