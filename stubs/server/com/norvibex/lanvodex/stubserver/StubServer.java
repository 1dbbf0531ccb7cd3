// Backend stand-in server: a small working replacement for the Lanvodex back end that the app's
// Network/SessionManager, Network/RVNetClient and Network/http2 talk to. It speaks HTTPS
// (HTTP/1.1 over TLS, with the certificate shipped beside it in stubserver.p12) on loopback only
// and does the real work behind each endpoint: accounts with hashed passwords and phone codes
// (the code is written to the log instead of an SMS), sessions, threads and their members,
// messages stored and fanned out to each member's /2/updates stream with sequence numbers and
// acknowledgements, message bodies stored and streamed (also while still being recorded), and
// the timeline. Tests start it in-process with start()/stop(); `main` runs it on its own.
package com.norvibex.lanvodex.stubserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;
import java.time.LocalTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class StubServer {
    /** Key pair and certificate of the server (PKCS12), made once with keytool. */
    public static final String KEY_STORE = "stubs/server/stubserver.p12";
    /** The server's certificate alone (PKCS12), for clients that must trust it. */
    public static final String TRUST_STORE = "stubs/server/stubserver-trust.p12";
    public static final String STORE_PASSWORD = "stubserver";

    private static StubServer instance;

    private final Store store = new Store();
    private final Api api = new Api(store, this);
    private final ServerSocket serverSocket;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stubserver-conn");
        t.setDaemon(true);
        return t;
    });
    private final Set<Socket> open = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Map<String, Object> appConfigs = new LinkedHashMap<>();
    /** Requests received so far, by path (what the tests read through requests). */
    private final Map<String, Integer> received = new ConcurrentHashMap<>();
    private volatile boolean running = true;

    private StubServer(int port) throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(locate(KEY_STORE))) {
                ks.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASSWORD.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            SSLServerSocket ss = (SSLServerSocket) tls.getServerSocketFactory()
                    .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
            ss.setUseClientMode(false);
            serverSocket = ss;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot set up TLS: " + e, e);
        }
        appConfigs.put("version", 1);
        appConfigs.put("configs_variations", Store.emptyList());
        Thread acceptor = new Thread(this::acceptLoop, "stubserver-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        log("listening on https://" + host() + ":" + port());
    }

    /** Starts the server on a free loopback port (or returns the one already running). */
    public static synchronized StubServer start() throws IOException {
        return start(0);
    }

    public static synchronized StubServer start(int port) throws IOException {
        if (instance == null) instance = new StubServer(port);
        return instance;
    }

    public static synchronized void stop() {
        if (instance == null) return;
        instance.shutdown();
        instance = null;
    }

    /**
     * Test-only hook: makes the account Pro+AI (or not), since no purchase is ever paid here, and
     * sends its devices the capabilities the app reads after an upgrade.
     */
    public static synchronized void setProPlusAi(String userId, boolean on) {
        if (instance == null) throw new IllegalStateException("the server is not running");
        instance.api.setProPlusAi(userId, on);
    }

    /** Test-only hook: a business's admin makes a team of these accounts (teams are set up outside the app). */
    public static synchronized void addTeam(String business, String teamId, String name, String description, String... userIds) {
        if (instance == null) throw new IllegalStateException("the server is not running");
        instance.api.addTeam(business, teamId, name, description, userIds);
    }

    /** How many requests to the path (as routed, e.g. "1/chat/search_messages") the server has received. */
    public int requests(String path) {
        return received.getOrDefault(path, 0);
    }

    /** Test-only hook: the server ends the account's sessions, as when it drops them (their streams close). */
    public static synchronized void dropSessions(String userId) {
        if (instance == null) throw new IllegalStateException("the server is not running");
        for (Store.Session s : instance.store.sessionsOf(userId)) instance.store.endSession(s);
    }

    /** Test-only hook: how many of the failures set by failNextUploads are still to come. */
    public static synchronized int uploadFailuresLeft() {
        if (instance == null) throw new IllegalStateException("the server is not running");
        synchronized (instance.api) {
            return instance.api.failUploads;
        }
    }

    /** Test-only hook: the next n body uploads (upload_body, or post_message of a non-text message) fail with 503, as when the body store is unavailable. */
    public static synchronized void failNextUploads(int n) {
        if (instance == null) throw new IllegalStateException("the server is not running");
        synchronized (instance.api) {
            instance.api.failUploads = n;
        }
    }

    /** Test-only hook: the high water mark the account last acknowledged its timeline up to ("" if never). */
    public static synchronized String timelineAcknowledged(String userId) {
        if (instance == null) throw new IllegalStateException("the server is not running");
        return instance.api.timelineAck(userId);
    }

    /** Absolute path of the trust store that holds the server's certificate. */
    public static String trustStorePath() {
        return locate(TRUST_STORE).getAbsolutePath();
    }

    public String host() {
        return serverSocket.getInetAddress().getHostAddress();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    boolean running() {
        return running;
    }

    Map<String, Object> appConfigs() {
        return appConfigs;
    }

    void log(String line) {
        System.out.println("[stubserver " + LocalTime.now() + "] " + line);
        synchronized (logged) {
            logged.add(line);
            if (logged.size() > 200) logged.remove(0);
        }
    }

    /** The last lines this server logged (codes it "sent" by SMS or mail among them), newest last. */
    private final java.util.List<String> logged = new java.util.ArrayList<>();

    /** Test-only: the newest line the running server logged that contains the text, or null. */
    public static synchronized String lastLog(String containing) {
        if (instance == null) return null;
        synchronized (instance.logged) {
            for (int i = instance.logged.size() - 1; i >= 0; i--) {
                if (instance.logged.get(i).contains(containing)) return instance.logged.get(i);
            }
        }
        return null;
    }

    /** Finds a file of the project from the working directory or one of its parents. */
    private static File locate(String relative) {
        String override = System.getProperty("stubserver.dir");
        if (override != null) return new File(override, new File(relative).getName());
        File dir = new File("").getAbsoluteFile();
        for (int i = 0; i < 4 && dir != null; i++, dir = dir.getParentFile()) {
            File f = new File(dir, relative);
            if (f.isFile()) return f;
        }
        return new File(relative);
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = serverSocket.accept();
                open.add(s);
                workers.execute(() -> serve(s));
            } catch (IOException e) {
                if (running) log("accept failed: " + e);
            }
        }
    }

    private void serve(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            while (running) {
                String line = Http.readLine(in);
                if (line == null) break;
                if (line.isEmpty()) continue;
                String[] parts = line.split(" ");
                if (parts.length < 2) break;
                Map<String, String> headers = Http.readHeaders(in);
                Http.Request req = new Http.Request(parts[0], parts[1], headers, in);
                Http.Response res = new Http.Response(out);
                boolean keep = handle(req, res);
                if (!keep) break;
                req.drain();
                if ("close".equalsIgnoreCase(headers.get("connection"))) break;
            }
        } catch (SocketException e) {
            // the client went away
        } catch (IOException e) {
            if (running) log("connection ended: " + e);
        } finally {
            open.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Runs one request; false when the connection cannot carry another one. */
    private boolean handle(Http.Request req, Http.Response res) throws IOException {
        received.merge(req.path, 1, Integer::sum);
        try {
            api.handle(req, res);
        } catch (Http.Failure f) {
            if (res.started()) return false;
            res.error(f.status, f.code);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException e) {
            log("error in " + req.path + ": " + e);
            if (res.started()) return false;
            res.error(500, "server error: " + e.getMessage());
        }
        if (!res.finished()) {
            if (!res.started()) res.error(500, "no response");
            else res.end(null);
        }
        return true;
    }

    private void shutdown() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        synchronized (store) {
            for (Store.Session s : store.sessions.values()) {
                synchronized (s) {
                    s.ended = true;
                    s.notifyAll();
                }
            }
        }
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        workers.shutdownNow();
        log("stopped");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        start(port);
        Thread.currentThread().join();
    }
}
