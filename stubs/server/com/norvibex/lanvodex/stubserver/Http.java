// Part of the backend stand-in server (see StubServer): HTTP/1.1 on top of a TLS socket. Request
// bodies may be sized or chunked (with trailers) and deflate-encoded; responses are sized or
// streamed in chunks, each JSON object on its own CRLF-terminated line, with optional trailers.
package com.norvibex.lanvodex.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.InflaterInputStream;

final class Http {
    private Http() {
    }

    /** Thrown to answer a request with an error status and a JSON {"error": ...} body. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        Failure(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') break;
            b.write(c);
        }
        if (c == -1 && b.size() == 0) return null;
        String s = b.toString(StandardCharsets.ISO_8859_1.name());
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> h = new LinkedHashMap<>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) h.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        return h;
    }

    static final class Request {
        final String method;
        /** The path without leading slashes, e.g. "2/cs/post_message" or "2/updates". */
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> headers;
        final Map<String, String> trailers = new LinkedHashMap<>();
        private final InputStream body;
        private final InputStream rawBody;

        Request(String method, String target, Map<String, String> headers, InputStream connectionIn) throws IOException {
            this.method = method;
            this.headers = headers;
            int q = target.indexOf('?');
            String p = q >= 0 ? target.substring(0, q) : target;
            if (p.startsWith("https://") || p.startsWith("http://")) {
                int slash = p.indexOf('/', p.indexOf("//") + 2);
                p = slash >= 0 ? p.substring(slash) : "/";
            }
            while (p.startsWith("/")) p = p.substring(1);
            this.path = URLDecoder.decode(p, "UTF-8");
            if (q >= 0) {
                for (String pair : target.substring(q + 1).split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String k = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, "UTF-8");
                    String v = eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), "UTF-8") : "";
                    query.put(k, v);
                }
            }
            if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
                rawBody = new ChunkedIn(connectionIn, trailers);
            } else {
                long len = 0;
                try {
                    len = Long.parseLong(headers.getOrDefault("content-length", "0"));
                } catch (NumberFormatException ignored) {
                }
                rawBody = new SizedIn(connectionIn, len);
            }
            body = "deflate".equalsIgnoreCase(headers.get("content-encoding")) ? new InflaterInputStream(rawBody) : rawBody;
        }

        String q(String key) {
            String v = query.get(key);
            return v == null ? "" : v;
        }

        /** The request body as it arrives (inflated if deflate-encoded). */
        InputStream body() {
            return body;
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = body.read(buf)) != -1) out.write(buf, 0, n);
            return out.toByteArray();
        }

        String text() throws IOException {
            return new String(bytes(), StandardCharsets.UTF_8);
        }

        /** The body parsed as a JSON object; an empty body gives an empty object. */
        Map<String, Object> json() throws IOException {
            String t = text();
            if (t.trim().isEmpty()) return new LinkedHashMap<>();
            Map<String, Object> m = Json.parseObject(t);
            if (m == null) throw new Failure(400, "body is not a JSON object");
            return m;
        }

        /** Reads the first CRLF-terminated line of the body (a JSON header before binary data). */
        String headerLine() throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int c;
            while ((c = body.read()) != -1) {
                if (c == '\n') break;
                b.write(c);
            }
            String s = b.toString("UTF-8");
            return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
        }

        /** Reads what the handler left of the body, so the connection can carry the next request. */
        void drain() throws IOException {
            byte[] buf = new byte[8192];
            while (rawBody.read(buf) != -1) {
                // discard
            }
        }

        String header(String name) {
            String v = trailers.get(name);
            if (v == null) v = headers.get(name);
            return v;
        }
    }

    /** A body of a known length. */
    private static final class SizedIn extends FilterInputStream {
        private long left;

        SizedIn(InputStream in, long len) {
            super(in);
            left = len;
        }

        @Override
        public int read() throws IOException {
            if (left <= 0) return -1;
            int c = in.read();
            if (c == -1) throw new EOFException("body ended early");
            left--;
            return c;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) return -1;
            int n = in.read(b, off, (int) Math.min(len, left));
            if (n == -1) throw new EOFException("body ended early");
            left -= n;
            return n;
        }

        @Override
        public int available() throws IOException {
            return (int) Math.min(in.available(), left);
        }

        @Override
        public void close() {
        }
    }

    /** A chunked body; the trailers that follow the last chunk go into the given map. */
    private static final class ChunkedIn extends FilterInputStream {
        private final Map<String, String> trailers;
        private long left;
        private boolean done;

        ChunkedIn(InputStream in, Map<String, String> trailers) {
            super(in);
            this.trailers = trailers;
        }

        private boolean next() throws IOException {
            if (done) return false;
            if (left > 0) return true;
            String line = readLine(in);
            if (line == null) throw new EOFException("chunked body ended early");
            if (line.isEmpty()) line = readLine(in);
            if (line == null) throw new EOFException("chunked body ended early");
            int semi = line.indexOf(';');
            left = Long.parseLong((semi >= 0 ? line.substring(0, semi) : line).trim(), 16);
            if (left == 0) {
                trailers.putAll(readHeaders(in));
                done = true;
                return false;
            }
            return true;
        }

        @Override
        public int read() throws IOException {
            if (!next()) return -1;
            int c = in.read();
            if (c == -1) throw new EOFException("chunk ended early");
            if (--left == 0) readLine(in);
            return c;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (!next()) return -1;
            int n = in.read(b, off, (int) Math.min(len, left));
            if (n == -1) throw new EOFException("chunk ended early");
            left -= n;
            if (left == 0) readLine(in);
            return n;
        }

        @Override
        public int available() throws IOException {
            return done ? 0 : (int) Math.min(in.available(), left);
        }

        @Override
        public void close() {
        }
    }

    static final class Response {
        private final OutputStream out;
        private boolean started;
        private boolean chunked;
        private boolean finished;
        int status;

        Response(OutputStream out) {
            this.out = out;
        }

        boolean started() {
            return started;
        }

        boolean finished() {
            return finished;
        }

        private static String reason(int status) {
            switch (status) {
                case 200: return "OK";
                case 304: return "Not Modified";
                case 400: return "Bad Request";
                case 401: return "Unauthorized";
                case 402: return "Payment Required";
                case 403: return "Forbidden";
                case 404: return "Not Found";
                case 409: return "Conflict";
                case 410: return "Gone";
                case 429: return "Too Many Requests";
                case 500: return "Internal Server Error";
                default: return "Status";
            }
        }

        private void head(int status, String contentType, Map<String, String> extra, long length) throws IOException {
            if (started) throw new IllegalStateException("response already started");
            started = true;
            this.status = status;
            StringBuilder h = new StringBuilder();
            h.append("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
            h.append("Content-Type: ").append(contentType).append("\r\n");
            h.append("Date: ").append(java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
                    .format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC))).append("\r\n");
            if (extra != null) {
                for (Map.Entry<String, String> e : extra.entrySet()) h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            }
            if (length >= 0) {
                h.append("Content-Length: ").append(length).append("\r\n");
            } else {
                h.append("Transfer-Encoding: chunked\r\n");
                chunked = true;
            }
            h.append("\r\n");
            out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
        }

        void send(int status, String contentType, byte[] body, Map<String, String> extra) throws IOException {
            head(status, contentType, extra, body.length);
            out.write(body);
            out.flush();
            finished = true;
        }

        /** One JSON object followed by CRLF, the framing the app's stream parser expects. */
        void json(int status, Object value) throws IOException {
            send(status, "application/json", (Json.write(value) + "\r\n").getBytes(StandardCharsets.UTF_8), null);
        }

        void error(int status, String error) throws IOException {
            json(status, Json.obj("error", error));
        }

        void startStream(int status, String contentType) throws IOException {
            head(status, contentType, null, -1);
            out.flush();
        }

        void write(byte[] data, int off, int len) throws IOException {
            if (len == 0) return;
            out.write((Integer.toHexString(len) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(data, off, len);
            out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }

        void writeJson(Object value) throws IOException {
            byte[] b = (Json.write(value) + "\r\n").getBytes(StandardCharsets.UTF_8);
            write(b, 0, b.length);
        }

        void end(Map<String, String> trailers) throws IOException {
            if (!chunked || finished) return;
            StringBuilder t = new StringBuilder("0\r\n");
            if (trailers != null) {
                for (Map.Entry<String, String> e : trailers.entrySet()) t.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            }
            t.append("\r\n");
            out.write(t.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            finished = true;
        }
    }
}
