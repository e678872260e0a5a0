package stubs.web;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * TEST STAND-IN, not product code. It plays the web servers the app downloads from (the firmware
 * catalog and files, the help video list) on this machine: plain HTTP on a free loopback port,
 * serving the files under stubs/web/ on the test class path, the path taken as it follows the
 * host name; in a .json file it serves, the support site's address becomes its own. A path it
 * does not hold gets 404. Tests may swap a file's content by putting a file
 * under the folder given by the system property web.files, which is looked at first.
 */
public class WebStandIn implements Closeable {
    private final HttpServer server;

    public WebStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = read(path);
            if (body != null && path.endsWith(".json")) {
                // A list that names the support site's files (video thumbnails) names them here.
                body = new String(body, "UTF-8").replace("https://support.example", base()).getBytes("UTF-8");
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** The address to put in front of a path, such as http://127.0.0.1:41234 */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static byte[] read(String path) throws IOException {
        String override = System.getProperty("web.files");
        if (override != null) {
            java.io.File file = new java.io.File(override, path);
            if (file.isFile()) {
                return java.nio.file.Files.readAllBytes(file.toPath());
            }
        }
        if (path.contains("..")) {
            return null;
        }
        try (InputStream in = WebStandIn.class.getResourceAsStream(path.substring(1))) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
