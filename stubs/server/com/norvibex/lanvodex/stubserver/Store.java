// Part of the backend stand-in server (see StubServer): everything the server knows, kept in
// memory for the life of the process. Accounts (passwords kept only as salted PBKDF2 hashes),
// sessions with their updates queues, threads and their members, messages and their bodies, and
// each user's history from which the timeline is replayed.
package com.norvibex.lanvodex.stubserver;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class Store {
    private final SecureRandom random = new SecureRandom();
    private double lastTime;

    final Map<String, Account> accountsById = new LinkedHashMap<>();
    final Map<String, Account> accountsByEmail = new HashMap<>();
    final Map<String, Account> accountsByPhone = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, ChatThread> threads = new LinkedHashMap<>();
    final Map<String, Message> messages = new HashMap<>();
    /** Bodies uploaded on their own (2/cs/upload_body), by message id. */
    final Map<String, Body> looseBodies = new HashMap<>();
    final Map<String, PhoneCode> phoneCodes = new HashMap<>();
    final Map<String, SignupTicket> signupTickets = new HashMap<>();
    final Map<String, String> refreshTokens = new HashMap<>();
    final Map<String, Team> teams = new LinkedHashMap<>();
    final List<Map<String, Object>> metrics = new ArrayList<>();
    final List<String> logs = new ArrayList<>();

    static final class Account {
        String userId;
        String email = "";
        String first = "";
        String last = "";
        String phone = "";
        String dialingCode = "";
        String countryIso = "";
        String username = "";
        String imageId = "";
        byte[] salt;
        byte[] hash;
        double created;
        double modified;
        boolean deleted;
        /** Digest of the temporary password a reset mailed (forgot_password), and the id of the change it asks for. */
        String resetDigest = "";
        String passwordId = "";
        /** Pro+AI (transcription, summaries, translation); only a test sets it (StubServer.setProPlusAi). */
        boolean proPlusAi;
        String pushToken = "";
        /** The high water mark of the last timeline acknowledgement (1/cs/ack_timeline). */
        String timelineAck = "";
        final Map<String, Object> settings = new LinkedHashMap<>();
        final List<Object> accountFlags = new ArrayList<>();
        /** Contacts by user id: {"tags": [...], "last_modified": t}. */
        final Map<String, Map<String, Object>> contacts = new LinkedHashMap<>();
        /** The address book last uploaded: lower-cased emails and digit-only phone numbers. */
        final Set<String> addressBook = new LinkedHashSet<>();
        final Map<String, Double> matched = new LinkedHashMap<>();
        /** What this user has received, for the timeline; the newest entry per message id only. */
        final List<Entry> history = new ArrayList<>();
        /** Private-chat key bundles by signal device id. */
        final Map<String, Map<String, Object>> signalDevices = new LinkedHashMap<>();
        /** How many times the user's signal devices were announced (the "generation" of the last). */
        int signalGeneration;
        /** Users who fetched this user's keys; they are told when the user's devices change. */
        final Set<String> keyRequesters = new LinkedHashSet<>();
    }

    static final class Entry {
        final double posted;
        final String messageId;
        final Map<String, Object> args;

        Entry(double posted, String messageId, Map<String, Object> args) {
            this.posted = posted;
            this.messageId = messageId;
            this.args = args;
        }
    }

    static final class Session {
        final String key;
        final String userId;
        final double created;
        String deviceUuid = "";
        int heartbeatSecs = 30;
        /** Updates not yet acknowledged, in seqno order. */
        final List<Map<String, Object>> queue = new ArrayList<>();
        int nextSeq = 1;
        /** Bumped when a new updates stream opens, so the older one ends. */
        int streamGeneration;
        /** Bumped by each join of the session, so the older join stream ends. */
        int joinGeneration;
        boolean ended;
        /** The signal device whose keys this session published, or "". */
        String signalDeviceId = "";
        /** The device as the app described it when it joined (model, os, versions), for device lists. */
        final Map<String, Object> client = new LinkedHashMap<>();

        Session(String key, String userId, double created) {
            this.key = key;
            this.userId = userId;
            this.created = created;
        }
    }

    static final class ChatThread {
        String threadId;
        String creator = "";
        String subject = "";
        final Set<String> members = new LinkedHashSet<>();
        final Set<String> groups = new LinkedHashSet<>();
        boolean controlled;
        boolean encrypted;
        int chatType;
        double created;
        final Map<String, List<Object>> tagsByUser = new HashMap<>();
    }

    static final class Message {
        String messageId;
        String threadId;
        String from;
        double posted;
        /** The message as fanned out; replaced (never changed in place) when its upload completes. */
        volatile Map<String, Object> args;
        Body body;
        /** Who received it when it was posted. */
        Set<String> audience;
        boolean recalled;
    }

    /** Bytes of a message body; readers may stream it while it is still being written. */
    static final class Body {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private boolean complete;
        String contentType = "application/octet-stream";

        synchronized void append(byte[] b, int off, int len) {
            bytes.write(b, off, len);
            notifyAll();
        }

        synchronized void truncate(int length) {
            if (length >= bytes.size()) return;
            byte[] keep = java.util.Arrays.copyOf(bytes.toByteArray(), length);
            bytes.reset();
            bytes.write(keep, 0, keep.length);
        }

        synchronized void complete() {
            complete = true;
            notifyAll();
        }

        synchronized boolean isComplete() {
            return complete;
        }

        synchronized int length() {
            return bytes.size();
        }

        /** Bytes from offset on, waiting up to waitMs for more when there are none yet. */
        synchronized byte[] read(int offset, long waitMs) throws InterruptedException {
            long until = System.currentTimeMillis() + waitMs;
            while (bytes.size() <= offset && !complete) {
                long left = until - System.currentTimeMillis();
                if (left <= 0) break;
                wait(left);
            }
            if (bytes.size() <= offset) return new byte[0];
            byte[] all = bytes.toByteArray();
            return java.util.Arrays.copyOfRange(all, offset, all.length);
        }
    }

    static final class PhoneCode {
        String phone;
        String code;
        double expires;
        int attempts;
    }

    static final class SignupTicket {
        String ticket;
        String phone;
        double expires;
    }

    static final class Team {
        String teamId;
        String name;
        String description = "";
        String business = "";
        final Set<String> members = new LinkedHashSet<>();
    }

    /** Server time in seconds; strictly increasing, so every posted time is unique. */
    synchronized double now() {
        double t = System.currentTimeMillis() / 1000.0;
        if (t <= lastTime) t = lastTime + 0.001;
        lastTime = t;
        return Math.round(t * 1000) / 1000.0;
    }

    String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(random.nextInt(10));
        return b.toString();
    }

    // ---- accounts and credentials ----

    void setSecret(Account a, String secret) {
        a.salt = new byte[16];
        random.nextBytes(a.salt);
        a.hash = hash(secret, a.salt);
    }

    boolean checkSecret(Account a, String secret) {
        if (a.hash == null || secret == null) return false;
        return MessageDigest.isEqual(a.hash, hash(secret, a.salt));
    }

    private static byte[] hash(String secret, byte[] salt) {
        try {
            KeySpec spec = new PBEKeySpec(secret.toCharArray(), salt, 20000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized Account newAccount(String preferredId) {
        Account a = new Account();
        String id = preferredId;
        if (id == null || id.isEmpty() || accountsById.containsKey(id)) {
            do {
                id = "u" + digits(9);
            } while (accountsById.containsKey(id));
        }
        a.userId = id;
        a.created = now();
        a.modified = a.created;
        accountsById.put(id, a);
        return a;
    }

    synchronized Account account(String userId) {
        Account a = accountsById.get(userId);
        return a == null || a.deleted ? null : a;
    }

    // ---- sessions and updates ----

    synchronized Session newSession(Account a, String deviceUuid) {
        Session s = new Session(token(24), a.userId, now());
        s.deviceUuid = deviceUuid == null ? "" : deviceUuid;
        sessions.put(s.key, s);
        return s;
    }

    synchronized Session session(String key) {
        Session s = key == null ? null : sessions.get(key);
        if (s == null || s.ended || account(s.userId) == null) return null;
        return s;
    }

    void endSession(Session s) {
        synchronized (this) {
            sessions.remove(s.key);
        }
        synchronized (s) {
            s.ended = true;
            s.notifyAll();
        }
    }

    synchronized List<Session> sessionsOf(String userId) {
        List<Session> out = new ArrayList<>();
        for (Session s : sessions.values()) {
            if (s.userId.equals(userId) && !s.ended) out.add(s);
        }
        return out;
    }

    /**
     * Puts an update on every session of the user except the one that caused it, and records it
     * in the user's history for the timeline.
     */
    void deliver(String userId, String op, Map<String, Object> args, String messageId, Session except) {
        Account a = account(userId);
        if (a == null) return;
        double posted = Json.num(args, "posted_time", now());
        synchronized (this) {
            if (messageId != null) {
                for (int i = a.history.size() - 1; i >= 0; i--) {
                    if (messageId.equals(a.history.get(i).messageId)) a.history.remove(i);
                }
            }
            a.history.add(new Entry(posted, messageId, args));
        }
        for (Session s : sessionsOf(userId)) {
            if (s == except) continue;
            synchronized (s) {
                Map<String, Object> update = new LinkedHashMap<>();
                update.put("op", op);
                update.put("seqno", String.valueOf(s.nextSeq++));
                update.put("args", args);
                s.queue.add(update);
                s.notifyAll();
            }
        }
    }

    // ---- threads and messages ----

    synchronized ChatThread thread(String threadId) {
        return threadId == null ? null : threads.get(threadId);
    }

    synchronized List<ChatThread> threadsOf(String userId) {
        List<ChatThread> out = new ArrayList<>();
        for (ChatThread t : threads.values()) if (t.members.contains(userId)) out.add(t);
        return out;
    }

    synchronized Message message(String messageId) {
        return messageId == null ? null : messages.get(messageId);
    }

    synchronized Body body(String messageId) {
        Message m = messages.get(messageId);
        if (m != null && m.body != null && !m.recalled) return m.body;
        return looseBodies.get(messageId);
    }

    /** The public profile of a user as the app reads it. */
    synchronized Map<String, Object> profile(Account a) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("user_id", a.userId);
        p.put("username", a.userId);
        p.put("first", a.first);
        p.put("last", a.last);
        p.put("email", a.email);
        p.put("phone", a.phone);
        p.put("image_id", a.imageId);
        // How the account signed up, as the app reads it: 0 email or phone, 1 Facebook (refused here).
        p.put("type", 0);
        p.put("last_modified_time", a.modified);
        if (!a.username.isEmpty()) p.put("profile_username", a.username);
        // A user who published private-chat keys (ss/keys/1) can be asked into a private chat.
        p.put("can_encrypt", !a.signalDevices.isEmpty());
        return p;
    }

    synchronized Account byUsername(String username) {
        for (Account a : accountsById.values()) {
            if (!a.deleted && (a.username.equalsIgnoreCase(username) || a.userId.equals(username))) return a;
        }
        return null;
    }

    static List<Object> list(Iterable<String> items) {
        List<Object> l = new ArrayList<>();
        for (String s : items) l.add(s);
        return l;
    }

    static List<Object> emptyList() {
        return new ArrayList<>(Collections.emptyList());
    }
}
