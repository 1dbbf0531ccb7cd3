package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Giphy API (an outside server), for tests and local runs. It listens on
 * loopback and answers GET /v1/gifs/trending and GET /v1/gifs/search (q, offset, limit) from a
 * small local set of placeholder GIFs, in Giphy's JSON shape (data[].images.fixed_width.{url,
 * width, height}, pagination.{total_count, count, offset}), and serves the GIFs themselves under
 * /media/<id>.gif. Point the app's "giphy_api_url" preference at {@link #baseUrl()}.
 */
public final class GiphyStandInServer {

    private static final int WIDTH = 200;
    private static final int HEIGHT = 150;

    /** Placeholder GIFs: id to title; searches match words of the title. Listed in trending order. */
    private static final String[][] PLACEHOLDERS = {
            {"red-cat", "red cat"}, {"blue-dog", "blue dog"}, {"green-cat", "green cat waving"},
            {"yellow-sun", "yellow sun"}, {"purple-party", "purple party"}, {"orange-dog", "orange dog running"},
            {"gray-rain", "gray rain"}, {"pink-heart", "pink heart"},
    };
    private static final Color[] COLORS = {
            Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW, new Color(128, 0, 128), Color.ORANGE,
            Color.GRAY, Color.PINK,
    };

    private final Map<String, byte[]> gifs = new LinkedHashMap<>();
    private HttpServer server;

    public GiphyStandInServer() throws IOException {
        for (int i = 0; i < PLACEHOLDERS.length; i++) {
            gifs.put(PLACEHOLDERS[i][0], makeGif(COLORS[i]));
        }
    }

    /** Starts on a free loopback port. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/gifs/trending", exchange -> answerList(exchange, null));
        server.createContext("/v1/gifs/search", exchange -> {
            String q = query(exchange).get("q");
            if (q == null) {
                send(exchange, 400, "application/json", "{\"message\":\"q is required\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            answerList(exchange, q);
        });
        server.createContext("/media/", this::answerMedia);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    private void answerList(HttpExchange exchange, String q) throws IOException {
        Map<String, String> params = query(exchange);
        int offset = parseInt(params.get("offset"), 0);
        int limit = parseInt(params.get("limit"), 25);
        List<Integer> matches = new ArrayList<>();
        for (int i = 0; i < PLACEHOLDERS.length; i++) {
            if (q == null || matches(PLACEHOLDERS[i][1], q)) {
                matches.add(i);
            }
        }
        StringBuilder json = new StringBuilder("{\"data\":[");
        int end = Math.min(matches.size(), offset + limit);
        for (int n = offset; n < end; n++) {
            String id = PLACEHOLDERS[matches.get(n)][0];
            if (n > offset) {
                json.append(',');
            }
            json.append("{\"type\":\"gif\",\"id\":\"").append(id)
                    .append("\",\"title\":\"").append(PLACEHOLDERS[matches.get(n)][1])
                    .append("\",\"images\":{\"fixed_width\":{\"url\":\"").append(baseUrl()).append("/media/").append(id)
                    .append(".gif\",\"width\":\"").append(WIDTH).append("\",\"height\":\"").append(HEIGHT).append("\"}}}");
        }
        json.append("],\"pagination\":{\"total_count\":").append(matches.size())
                .append(",\"count\":").append(Math.max(0, end - offset))
                .append(",\"offset\":").append(offset).append("},\"meta\":{\"status\":200,\"msg\":\"OK\"}}");
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Every word of the query must start a word of the title, ignoring case. */
    private static boolean matches(String title, String q) {
        String[] titleWords = title.toLowerCase(Locale.ROOT).split("\\s+");
        for (String word : q.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            boolean found = false;
            for (String t : titleWords) {
                if (t.startsWith(word)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private void answerMedia(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        byte[] gif = name.endsWith(".gif") ? gifs.get(name.substring(0, name.length() - 4)) : null;
        if (gif == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "image/gif", gif);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.put(key, value);
            }
        }
        return params;
    }

    private static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Math.max(0, Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] makeGif(Color color) throws IOException {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "gif", out)) {
            throw new IOException("no GIF writer");
        }
        return out.toByteArray();
    }
}
