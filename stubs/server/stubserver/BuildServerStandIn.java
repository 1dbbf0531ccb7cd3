package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the build server (an outside server) that the app's self-update
 * (System/UpgradeCheckerBroadcastReceiver, Debug/BuildDownloader) downloads its version file and
 * packages from. It serves the files of a local directory over plain HTTP on loopback: GET /a/b
 * answers the file root/a/b, or 404. The app's own download host stays as the code has it; the
 * tests make that name resolve to loopback through the JDK's jdk.net.hosts.file.
 */
public final class BuildServerStandIn {

    private final Path root;
    private HttpServer server;

    public BuildServerStandIn(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    /** Starts on the given loopback port (0: a free one). */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        try {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".json")
                    ? "application/json" : "application/octet-stream");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }
}
