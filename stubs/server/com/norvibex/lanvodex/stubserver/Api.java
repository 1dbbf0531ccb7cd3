// Part of the backend stand-in server (see StubServer): the endpoints the app calls. Request and
// reply shapes follow the app's own code that sends each request and parses its reply
// (SessionManager, SessionManagerRequest, RVNetClient, ConversationController, ContactsController,
// ProfilesController, the phone sign-in API and the other callers).
package com.norvibex.lanvodex.stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.norvibex.lanvodex.stubserver.Http.Failure;
import com.norvibex.lanvodex.stubserver.Http.Request;
import com.norvibex.lanvodex.stubserver.Http.Response;
import com.norvibex.lanvodex.stubserver.Store.Account;
import com.norvibex.lanvodex.stubserver.Store.Body;
import com.norvibex.lanvodex.stubserver.Store.ChatThread;
import com.norvibex.lanvodex.stubserver.Store.Message;
import com.norvibex.lanvodex.stubserver.Store.Session;

final class Api {
    /** How long a get_body reader waits for more bytes of a body still being recorded. */
    private static final long LIVE_BODY_WAIT_MS = 30_000;
    private static final double PHONE_CODE_TTL_S = 600;
    private static final double REFRESH_TOKEN_TTL_S = 90 * 24 * 3600;

    private final Store store;
    private final StubServer server;

    Api(Store store, StubServer server) {
        this.store = store;
        this.server = server;
    }

    void handle(Request req, Response res) throws IOException, InterruptedException {
        switch (req.path) {
            // ---- sign-in, sign-up, sessions ----
            case "2/join_lanvodex": join(req, res, false); return;
            case "3/join_lanvodex": join(req, res, true); return;
            case "2/cs/signup": signup(req, res); return;
            case "3/cs/phone/send_code": phoneSendCode(req, res); return;
            case "3/cs/phone/verify": phoneVerify(req, res); return;
            case "3/cs/phone/signup": phoneSignup(req, res); return;
            case "3/cs/phone/refresh": phoneRefresh(req, res); return;
            case "stop_session": stopSession(req, res); return;
            case "session/kill/1": killOtherSessions(req, res); return;
            case "2/cs/change_password": changePassword(req, res); return;
            case "2/cs/user_delete_account": deleteAccount(req, res); return;
            case "forgot_password": forgotPassword(req, res); return;
            case "3/cs/sso_provider": case "3/cs/start_session_sso":
                res.error(404, "single sign-on is not set up on this server"); return;
            // ---- updates stream and timeline ----
            case "2/updates": updates(req, res); return;
            case "2/ack_updates": ackUpdates(req, res); return;
            case "2/set_updates_heartbeat": setHeartbeat(req, res); return;
            case "get_offsets/1": getOffsets(req, res); return;
            case "3/cs/timeline": timeline(req, res); return;
            case "1/cs/ack_timeline": ackTimeline(req, res); return;
            // ---- messages and bodies ----
            case "2/cs/post_message": case "2/cs/post_message_live": postMessage(req, res); return;
            case "2/cs/upload_body": uploadBody(req, res); return;
            case "get_body": getBody(req, res); return;
            case "3/cs/consume_messages": consumeMessages(req, res); return;
            case "3/cs/like_messages": likeMessages(req, res); return;
            case "3/cs/recall_messages": recallMessages(req, res); return;
            case "1/cs/share_message": shareMessage(req, res); return;
            case "message/revox/1": revoxMessage(req, res); return;
            // ---- threads ----
            case "2/cs/start_thread": startThread(req, res); return;
            case "1/cs/start_threads": startThreads(req, res); return;
            case "2/cs/get_thread_details": threadDetails(req, res); return;
            case "2/cs/add_participants": addParticipants(req, res); return;
            case "chat/remove_participants/1": removeParticipants(req, res); return;
            case "2/cs/leave_chat": leaveChat(req, res); return;
            case "chat/modify_name/1": renameChat(req, res); return;
            case "chat/controlled_chat/1": controlledChat(req, res); return;
            case "2/cs/mod_thread_tags": threadTags(req, res); return;
            // ---- contacts, profiles, settings ----
            case "2/cs/contact_list": contactList(req, res); return;
            case "profiles/public/1": case "2/cs/public_profiles": publicProfiles(req, res); return;
            case "1/cs/username_public_profile": usernamePublicProfile(req, res); return;
            case "2/cs/user_id_for_username": userIdForUsername(req, res); return;
            case "2/cs/username_for_user_id": setUsername(req, res); return;
            case "2/cs/edit_profile": case "update_profile": editProfile(req, res); return;
            case "2/cs/mod_contact_tags": contactTags(req, res); return;
            case "2/cs/mod_account_flags": accountFlags(req, res); return;
            case "2/cs/invited_friends": invitedFriends(req, res); return;
            case "1/cs/send_matched_contact": sendMatchedContact(req, res); return;
            case "2/cs/update_addressbook": case "4/cs/update_addressbook": updateAddressBook(req, res); return;
            case "4/cs/progressive_search": case "2/cs/search": case "3/cs/search": searchUsers(req, res); return;
            case "1/chat/search_messages": searchMessages(req, res); return;
            case "2/cs/teams": teams(req, res); return;
            case "2/cs/user_settings": userSettings(req, res); return;
            case "2/cs/register_c2dm_token": registerPushToken(req, res); return;
            case "email/get/1": emailLookup(req, res); return;
            case "3/cs/phone/claim_status": claimStatus(req, res); return;
            case "3/cs/phone/claim_send_code": claimSendCode(req, res); return;
            case "3/cs/phone/claim_verify": claimVerify(req, res); return;
            case "ss/keys/1": registerKeys(req, res); return;
            case "ss/keys/get/1": getKeys(req, res); return;
            // ---- purchases, configuration, reporting ----
            case "1/cs/user/validate_purchase": validatePurchase(req, res); return;
            case "1/app_configs": appConfigs(req, res); return;
            case "2/cs/check_version": checkVersion(req, res); return;
            case "message/transcribe/3": transcribe(req, res); return;
            case "message/summarize/1": summarizeMessage(req, res); return;
            case "message/translate/1": translate(req, res); return;
            case "chat/summarize/1": summarizeChat(req, res); return;
            case "metrics/send/1": case "logs/send/1": case "submit_feedback/1": case "update_user_activity":
            case "datadeletion/age_signals/1":
                report(req, res); return;
            default:
                res.error(404, "unknown endpoint " + req.path);
        }
    }

    // =============================================================================================
    // Sessions
    // =============================================================================================

    private Session auth(Request req) {
        Session s = store.session(req.q("Rv_session_key"));
        if (s == null) throw new Failure(402, "session expired");
        return s;
    }

    private Account me(Session s) {
        Account a = store.account(s.userId);
        if (a == null) throw new Failure(402, "session expired");
        return a;
    }

    private Map<String, Object> homeRouter(Request req) {
        String host = req.headers.getOrDefault("host", server.host());
        int colon = host.lastIndexOf(':');
        if (colon > 0 && host.indexOf(']') < colon) host = host.substring(0, colon);
        return Json.obj("address", host, "port", String.valueOf(server.port()), "router_ip", "");
    }

    /** What the app reads from a successful sign-in (parseAuthResults, SessionPayload). */
    private Map<String, Object> authResult(Request req, Account a, Session s, boolean reuse) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("op", reuse ? "start_session_reuse" : "start_session");
        r.put("Rv_session_key", s.key);
        r.put("user_id", a.userId);
        r.put("home_router", homeRouter(req));
        r.put("random_routers", Store.emptyList());
        // The timeline is there for whoever asks for it (3/cs/timeline); this server pushes nothing.
        r.put("sent_timeline", "true".equals(req.q("want_timeline")));
        // Private (end-to-end encrypted) chats are on for every account here.
        r.put("feature_flags", Json.obj("encryption_on", true));
        if (!a.phone.isEmpty()) r.put("login_phone", a.phone);
        synchronized (store) {
            // A member of a business's team signs in as a user of that business.
            for (Store.Team t : store.teams.values()) {
                if (t.members.contains(a.userId)) {
                    r.put("business_id", t.business);
                    r.put("billing_status", "active");
                }
            }
        }
        return r;
    }

    private void join(Request req, Response res, boolean phoneJoin) throws IOException, InterruptedException {
        Map<String, Object> body = req.json();
        Session current = store.session(req.q("Rv_session_key"));
        Account account;
        boolean reset = false;
        if (phoneJoin) {
            // A phone session is started by 3/cs/phone/verify or refresh; the join carries its key.
            if (current == null) throw new Failure(402, "session expired");
            account = me(current);
        } else {
            String flavor = Json.str(body, "credential_flavor");
            if (!"lanvodex".equals(flavor)) {
                throw new Failure(401, "sign-in with " + (flavor.isEmpty() ? "this method" : flavor) + " is not available on this server");
            }
            String email = Json.str(body, "user_identifier").trim().toLowerCase(Locale.ROOT);
            synchronized (store) {
                account = store.accountsByEmail.get(email);
            }
            String response = Json.str(body, "response");
            reset = account != null && !account.resetDigest.isEmpty() && account.resetDigest.equals(response);
            if (account == null || account.deleted || !(reset || store.checkSecret(account, response))) {
                server.log("join_lanvodex refused for " + email + ": wrong email or password");
                throw new Failure(401, "The email or password you entered is incorrect.");
            }
            if (current != null && !current.userId.equals(account.userId)) current = null;
        }
        Map<String, Object> passThru = Json.map(body, "pass_thru");
        String token = Json.str(passThru, "gcm_token");
        if (!token.isEmpty()) account.pushToken = token;
        boolean reuse = current != null;
        Session s = reuse ? current : store.newSession(account, Json.str(body, "uuid"));
        server.log("join_lanvodex " + account.userId + (reuse ? " reuses its session" : " starts a new session"));
        synchronized (store) {
            s.client.put("model", Json.str(body, "model"));
            s.client.put("os", Json.str(body, "system_name"));
            s.client.put("os_version", Json.str(body, "system_version"));
            s.client.put("cv", Json.str(body, "client_version"));
            s.client.put("last_login_time", (long) store.now());
        }
        // Private-chat keys sent with the join are published at once; the app activates private
        // chats with the device id in the reply.
        Map<String, Object> signalKeys = Json.map(body, "signal_keys");
        String signalDeviceId = signalKeys == null ? null : registerSignalDevice(s, account, signalKeys, false);
        int generation;
        synchronized (s) {
            generation = ++s.joinGeneration;
            s.notifyAll();
        }
        Map<String, Object> auth = authResult(req, account, s, reuse);
        if (signalDeviceId != null) auth.put("signal_device_id", signalDeviceId);
        if (reset) {
            // Signed in with the temporary password: the app asks for a new one (2/cs/change_password).
            if (account.passwordId.isEmpty()) account.passwordId = store.token(8);
            auth.put("reset_pass_on_login", true);
            auth.put("password_id", account.passwordId);
        }
        res.startStream(200, "application/json");
        res.writeJson(auth);
        // The join stream stays open while the session lasts and no newer join of it arrives. A
        // space (whitespace between JSON objects) now and then keeps it alive and shows when the
        // app has gone.
        while (server.running()) {
            synchronized (s) {
                if (s.ended || s.joinGeneration != generation) break;
                s.wait(20_000);
                if (s.ended || s.joinGeneration != generation) break;
            }
            res.write(new byte[] {' '}, 0, 1);
        }
        res.end(null);
    }

    private void signup(Request req, Response res) throws IOException {
        Map<String, Object> body = req.json();
        String email = Json.str(body, "email").trim().toLowerCase(Locale.ROOT);
        String secret = Json.str(body, "clienthash");
        if (email.isEmpty() || !email.contains("@")) throw new Failure(400, "Please enter a valid email address.");
        if (secret.isEmpty()) throw new Failure(400, "Please enter a password.");
        Account a;
        synchronized (store) {
            if (store.accountsByEmail.containsKey(email)) throw new Failure(400, "An account with this email address already exists.");
            a = store.newAccount(Json.str(body, "suggested_user_id"));
            a.email = email;
            a.first = Json.str(body, "first");
            a.last = Json.str(body, "last");
            a.phone = Json.str(body, "phone");
            a.dialingCode = Json.str(body, "dialing_code");
            a.countryIso = Json.str(body, "country_iso");
            store.setSecret(a, secret);
            store.accountsByEmail.put(email, a);
        }
        server.log("signup: new account " + a.userId + " for " + email);
        res.json(200, Json.obj("op", "signup", "args", Json.obj("new_user_created", true, "user_id", a.userId)));
    }

    /** The digest the app sends for a typed password (Utils.getDigest(password, "SHA512")). */
    private static String sha512Hex(String text) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : d) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String e164(String phone) {
        String p = phone == null ? "" : phone.replaceAll("[\\s()\\-.]", "");
        return p.matches("\\+[1-9][0-9]{6,14}") ? p : null;
    }

    private void phoneSendCode(Request req, Response res) throws IOException {
        Map<String, Object> body = req.json();
        String phone = e164(Json.str(body, "phone"));
        if (phone == null) throw new Failure(400, "INVALID_PHONE");
        Store.PhoneCode c = new Store.PhoneCode();
        c.phone = phone;
        c.code = store.digits(6);
        c.expires = store.now() + PHONE_CODE_TTL_S;
        synchronized (store) {
            store.phoneCodes.put(phone, c);
        }
        // Stands in for the SMS (or call) that would carry the code.
        server.log("SMS to " + phone + " via " + Json.str(body, "channel") + ": your Lanvodex code is " + c.code);
        res.json(200, Json.obj("status", "pending"));
    }

    /** Sign-in result of a phone session, with a fresh refresh token. */
    private Map<String, Object> phoneSession(Request req, Account a, String deviceUuid, boolean created) {
        Session s = store.newSession(a, deviceUuid);
        String refresh = store.token(32);
        double expires = store.now() + REFRESH_TOKEN_TTL_S;
        synchronized (store) {
            store.refreshTokens.put(refresh, a.userId + "|" + expires);
        }
        Map<String, Object> r = authResult(req, a, s, false);
        r.put("login_phone", a.phone);
        r.put("refresh_token", refresh);
        r.put("refresh_token_expires_at", String.valueOf((long) expires));
        r.put("new_user_created", created);
        return r;
    }

    private void phoneVerify(Request req, Response res) throws IOException {
        Map<String, Object> body = req.json();
        String phone = e164(Json.str(body, "phone"));
        if (phone == null) throw new Failure(400, "INVALID_PHONE");
        Store.PhoneCode c;
        synchronized (store) {
            c = store.phoneCodes.get(phone);
        }
        if (c == null || c.expires < store.now() || ++c.attempts > 5 || !c.code.equals(Json.str(body, "code").trim())) {
            throw new Failure(401, "VERIFICATION_FAILED");
        }
        Account a;
        synchronized (store) {
            store.phoneCodes.remove(phone);
            a = store.accountsByPhone.get(phone);
        }
        if (a != null && !a.deleted) {
            res.json(200, phoneSession(req, a, Json.str(body, "uuid"), false));
            return;
        }
        Store.SignupTicket t = new Store.SignupTicket();
        t.ticket = store.token(24);
        t.phone = phone;
        t.expires = store.now() + PHONE_CODE_TTL_S;
        synchronized (store) {
            store.signupTickets.put(t.ticket, t);
        }
        res.json(404, Json.obj("verified", true, "signup_ticket", t.ticket,
                "signup_ticket_expires_in", (long) PHONE_CODE_TTL_S, "matching_accounts", Store.emptyList()));
    }

    private void phoneSignup(Request req, Response res) throws IOException {
        Map<String, Object> body = req.json();
        Store.SignupTicket t;
        synchronized (store) {
            t = store.signupTickets.remove(Json.str(body, "signup_ticket"));
        }
        if (t == null || t.expires < store.now()) throw new Failure(401, "INVALID_SIGNUP_TICKET");
        Account a;
        synchronized (store) {
            Account existing = store.accountsByPhone.get(t.phone);
            if (existing != null && !existing.deleted) throw new Failure(409, "PHONE_ALREADY_REGISTERED");
            String email = Json.str(body, "email").trim().toLowerCase(Locale.ROOT);
            if (!email.isEmpty() && store.accountsByEmail.containsKey(email)) throw new Failure(409, "EMAIL_ALREADY_REGISTERED");
            a = store.newAccount(null);
            a.phone = t.phone;
            a.first = Json.str(body, "first");
            a.last = Json.str(body, "last");
            a.email = email;
            store.accountsByPhone.put(t.phone, a);
            if (!email.isEmpty()) store.accountsByEmail.put(email, a);
        }
        server.log("phone signup: new account " + a.userId + " for " + a.phone);
        res.json(200, phoneSession(req, a, Json.str(body, "uuid"), true));
    }

    private void phoneRefresh(Request req, Response res) throws IOException {
        Map<String, Object> body = req.json();
        String value;
        synchronized (store) {
            value = store.refreshTokens.remove(Json.str(body, "refresh_token"));
        }
        if (value == null) throw new Failure(401, "INVALID_REFRESH_TOKEN");
        String[] parts = value.split("\\|");
        if (Double.parseDouble(parts[1]) < store.now()) throw new Failure(401, "INACTIVITY_EXPIRED");
        Account a = store.account(parts[0]);
        if (a == null) throw new Failure(403, "ACCOUNT_DISABLED");
        res.json(200, phoneSession(req, a, Json.str(body, "uuid"), false));
    }

    private void stopSession(Request req, Response res) throws IOException {
        Session s = store.session(req.q("Rv_session_key"));
        if (s != null) {
            store.endSession(s);
            server.log("stop_session for " + s.userId);
        }
        res.json(200, new LinkedHashMap<>());
    }

    /**
     * Signs out other devices of the user: those whose signal devices are named in
     * "signal_device_ids" (they turn inactive, which the user's devices and key fetchers are told;
     * 204, or "failed_ids" for ids that are not other devices of the user), or else every other
     * session.
     */
    private void killOtherSessions(Request req, Response res) throws IOException {
        Session s = auth(req);
        List<Object> deviceIds = Json.list(req.json(), "signal_device_ids");
        if (!deviceIds.isEmpty()) {
            Account a = me(s);
            List<Object> failed = new ArrayList<>();
            List<String> sessionKeys = new ArrayList<>();
            synchronized (store) {
                double now = store.now();
                for (Object id : deviceIds) {
                    String deviceId = String.valueOf(id);
                    Map<String, Object> device = a.signalDevices.get(deviceId);
                    if (device == null || deviceId.equals(s.signalDeviceId)) {
                        failed.add(deviceId);
                        continue;
                    }
                    device.put("active", false);
                    device.put("modified_ts", Math.max((long) now, (long) Json.num(device, "modified_ts", 0) + 1));
                    sessionKeys.add(Json.str(device, "session"));
                }
            }
            for (String key : sessionKeys) {
                Session other = store.session(key);
                if (other != null) store.endSession(other);
            }
            server.log("session/kill for " + s.userId + ": signal devices " + deviceIds + (failed.isEmpty() ? "" : ", not found " + failed));
            if (failed.size() < deviceIds.size()) announceSignalDevices(a);
            if (failed.isEmpty()) {
                res.send(204, "application/json", new byte[0], null);
            } else {
                res.json(200, Json.obj("failed_ids", failed));
            }
            return;
        }
        int n = 0;
        for (Session other : store.sessionsOf(s.userId)) {
            if (other != s) {
                store.endSession(other);
                n++;
            }
        }
        res.json(200, Json.obj("killed", n));
    }

    private void changePassword(Request req, Response res) throws IOException {
        // The app sends it without a session key after a reset: the password_id from the join names the account.
        Session s = store.session(req.q("Rv_session_key"));
        Map<String, Object> body = req.json();
        String secret = Json.str(body, "password");
        if (secret.isEmpty()) throw new Failure(400, "Please enter a password.");
        String passwordId = Json.str(body, "password_id");
        Account a = null;
        if (s != null) {
            a = me(s);
        } else if (!passwordId.isEmpty()) {
            synchronized (store) {
                for (Account each : store.accountsByEmail.values()) if (passwordId.equals(each.passwordId)) a = each;
            }
        }
        if (a == null) throw new Failure(402, "session expired");
        store.setSecret(a, secret);
        a.resetDigest = "";
        a.passwordId = "";
        server.log("password of " + a.userId + " changed");
        res.json(200, Json.obj("password_id", store.token(8)));
        // The sessions the old password opened end; the devices sign in again with the new one.
        for (Session other : store.sessionsOf(a.userId)) store.endSession(other);
    }

    private void deleteAccount(Request req, Response res) throws IOException {
        Session s = auth(req);
        req.drain();
        Account a = me(s);
        synchronized (store) {
            a.deleted = true;
            store.accountsByEmail.remove(a.email);
            store.accountsByPhone.remove(a.phone);
        }
        for (Session other : store.sessionsOf(a.userId)) store.endSession(other);
        server.log("account " + a.userId + " deleted");
        res.json(200, Json.obj("user_deleted", true));
    }

    private void forgotPassword(Request req, Response res) throws IOException {
        Map<String, Object> body = req.json();
        String email = Json.str(body, "email");
        if (email.isEmpty()) email = req.q("email");
        Account a;
        synchronized (store) {
            a = store.accountsByEmail.get(email.trim().toLowerCase(Locale.ROOT));
        }
        if (a == null || a.deleted) throw new Failure(404, "No account uses this email address.");
        // Stands in for the reset mail: a temporary password that signs in once and asks for a new one.
        String temporary = "Tmp-" + store.digits(6);
        a.resetDigest = sha512Hex(temporary);
        server.log("mail to " + email + ": your temporary password is " + temporary);
        res.json(200, new LinkedHashMap<>());
    }

    // =============================================================================================
    // Updates and timeline
    // =============================================================================================

    /**
     * The updates stream: every queued update newer than since_id, then each new one as it comes,
     * and {"op":"waiting"} at the heartbeat interval. In continuous mode it stays open until the
     * session ends or a newer stream of the same session takes over.
     */
    private void updates(Request req, Response res) throws IOException, InterruptedException {
        Session s = auth(req);
        req.drain();
        boolean continuous = "continuous".equals(req.q("mode"));
        long since = parseLong(req.q("since_id"), 0);
        int generation;
        synchronized (s) {
            generation = ++s.streamGeneration;
            s.notifyAll();
        }
        res.startStream(200, "application/json");
        long lastSent = since;
        long lastWrite = System.currentTimeMillis();
        while (true) {
            List<Map<String, Object>> batch = new ArrayList<>();
            synchronized (s) {
                if (s.ended || s.streamGeneration != generation) break;
                for (Map<String, Object> u : s.queue) {
                    long seq = parseLong((String) u.get("seqno"), 0);
                    if (seq > lastSent) batch.add(u);
                }
                if (batch.isEmpty()) {
                    long wait = s.heartbeatSecs * 1000L - (System.currentTimeMillis() - lastWrite);
                    if (wait > 0) s.wait(wait);
                }
            }
            if (!batch.isEmpty()) {
                for (Map<String, Object> u : batch) {
                    res.writeJson(u);
                    lastSent = Math.max(lastSent, parseLong((String) u.get("seqno"), 0));
                }
                lastWrite = System.currentTimeMillis();
                if (!continuous) break;
            } else if (System.currentTimeMillis() - lastWrite >= s.heartbeatSecs * 1000L) {
                res.writeJson(Json.obj("op", "waiting", "since_id", String.valueOf(lastSent)));
                lastWrite = System.currentTimeMillis();
                if (!continuous) break;
            }
        }
        res.end(null);
    }

    private void ackUpdates(Request req, Response res) throws IOException {
        Session s = auth(req);
        req.drain();
        long upTo = parseLong(req.q("since_id"), 0);
        int left;
        synchronized (s) {
            Iterator<Map<String, Object>> it = s.queue.iterator();
            while (it.hasNext()) {
                if (parseLong((String) it.next().get("seqno"), 0) <= upTo) it.remove();
            }
            left = s.queue.size();
        }
        res.json(200, Json.obj("acked", String.valueOf(upTo), "pending", left));
    }

    private void setHeartbeat(Request req, Response res) throws IOException {
        Session s = auth(req);
        req.drain();
        long secs = parseLong(req.q("heartbeat"), 30);
        synchronized (s) {
            s.heartbeatSecs = (int) Math.max(5, Math.min(secs, 100));
            s.notifyAll();
        }
        res.json(200, Json.obj("heartbeat", s.heartbeatSecs));
    }

    /** How much of each listed message body the server already holds, so uploads can resume. */
    private void getOffsets(Request req, Response res) throws IOException {
        Session s = auth(req);
        req.drain();
        Map<String, Object> out = new LinkedHashMap<>();
        for (String mid : req.q("get_offsets").split(",")) {
            if (mid.isEmpty()) continue;
            Message m = store.message(mid);
            int length = m != null && m.body != null && m.from.equals(s.userId) ? m.body.length() : 0;
            out.put(mid, Json.obj("length", length, "complete", m != null && m.body != null && m.body.isComplete()));
        }
        res.json(200, out);
    }

    /**
     * Replays what the user received after start_time and, given end_time, before it (all of it, or one thread's with thread_id; the newest limit),
     * oldest first, after the contacts, the user's own profile, the profiles and settings, and ends with timeline_complete.
     */
    private void timeline(Request req, Response res) throws IOException {
        Session s = auth(req);
        req.drain();
        Account a = me(s);
        double start = parseDouble(req.q("start_time"), 0);
        double end = parseDouble(req.q("end_time"), 0);
        String threadId = req.q("thread_id");
        int limit = (int) parseLong(req.q("limit"), Integer.MAX_VALUE);
        List<Map<String, Object>> items = new ArrayList<>();
        double high = start;
        synchronized (store) {
            List<Store.Entry> picked = new ArrayList<>();
            for (Store.Entry e : a.history) {
                if (e.posted <= start) continue;
                if (end > 0 && e.posted >= end) continue;
                if (!threadId.isEmpty() && !threadId.equals(Json.str(e.args, "thread_id"))) continue;
                picked.add(e);
            }
            picked.sort((x, y) -> Double.compare(x.posted, y.posted));
            if (picked.size() > limit) picked = picked.subList(picked.size() - limit, picked.size());
            for (Store.Entry e : picked) {
                items.add(e.args);
                high = Math.max(high, e.posted);
            }
        }
        res.startStream(200, "application/json");
        if (threadId.isEmpty()) {
            res.writeJson(Json.obj("args", Json.obj("content_type", "contacts", "contacts", contactsOf(a))));
            res.writeJson(Json.obj("args", Json.obj("content_type", "profile", "from", a.userId, "profile", store.profile(a))));
            List<Object> profiles = new ArrayList<>();
            profiles.add(store.profile(a));
            for (String uid : a.contacts.keySet()) {
                Account c = store.account(uid);
                if (c != null) profiles.add(store.profile(c));
            }
            res.writeJson(Json.obj("args", Json.obj("content_type", "public_profiles", "profiles", profiles)));
            res.writeJson(Json.obj("args", Json.obj("content_type", "user_settings", "user_settings", settingsOf(a))));
        }
        for (Map<String, Object> args : items) res.writeJson(Json.obj("op", "put_message", "args", args));
        Map<String, Object> complete = Json.obj("content_type", "timeline_complete", "posted_time", Json.plain(high));
        if (!threadId.isEmpty()) complete.put("thread_id", threadId);
        res.writeJson(Json.obj("args", complete));
        res.end(null);
    }

    private void ackTimeline(Request req, Response res) throws IOException {
        Session s = auth(req);
        Map<String, Object> body = req.json();
        server.log("timeline acknowledged by " + s.userId + " up to " + Json.str(body, "high_water_mark"));
        me(s).timelineAck = Json.str(body, "high_water_mark");
        res.json(200, Json.obj("high_water_mark", Json.str(body, "high_water_mark")));
    }

    // =============================================================================================
    // Messages
    // =============================================================================================

    private static boolean carriesBody(String contentType) {
        return "audio".equals(contentType) || "image".equals(contentType) || "video".equals(contentType);
    }

    /** The members who receive what a member of the thread posts. */
    private static Set<String> audience(ChatThread t) {
        synchronized (t) {
            return new LinkedHashSet<>(t.members);
        }
    }

    private void fanOut(ChatThread t, String op, Map<String, Object> args, String messageId, Session from) {
        for (String uid : audience(t)) store.deliver(uid, op, args, messageId, from);
    }

    private void postMessage(Request req, Response res) throws IOException {
        Session s = auth(req);
        boolean live = req.path.endsWith("_live");
        Map<String, Object> header = Json.parseObject(req.headerLine());
        if (header == null) throw new Failure(400, "message header is not JSON");
        String contentType = Json.str(header, "content_type");
        String messageId = Json.str(header, "message_id");
        if (messageId.isEmpty()) messageId = req.q("message_id");
        if (messageId.isEmpty()) throw new Failure(400, "message_id missing");
        if (!"text".equals(contentType)) refuseIfStoreUnavailable(req, messageId);
        String threadId = Json.str(header, "thread_id");
        // A post goes to a thread's members, or (without a thread, e.g. a profile picture) to the
        // users it names in "to".
        ChatThread t = null;
        Set<String> audience = new LinkedHashSet<>();
        if (threadId.isEmpty()) {
            for (Object u : Json.list(header, "to")) if (store.account(String.valueOf(u)) != null) audience.add(String.valueOf(u));
            if (!audience.isEmpty()) audience.add(s.userId);
        } else {
            t = store.thread(threadId);
            if (t != null) {
                audience = audience(t);
                if (!audience.contains(s.userId)) audience.clear();
            }
        }
        if (audience.isEmpty()) {
            req.drain();
            deadThread(res, threadId);
            return;
        }

        Message m;
        boolean isNew;
        synchronized (store) {
            m = store.messages.get(messageId);
            isNew = m == null;
            if (isNew) {
                m = new Message();
                m.messageId = messageId;
                m.threadId = threadId;
                m.from = s.userId;
                m.posted = store.now();
                store.messages.put(messageId, m);
            }
        }
        if (!isNew && !m.from.equals(s.userId)) throw new Failure(403, "message " + messageId + " belongs to another user");

        if (isNew) {
            m.args = enrich(header, s.userId, t, audience, m.posted);
            m.audience = audience;
            if (carriesBody(contentType)) {
                m.body = new Body();
                m.body.contentType = "audio".equals(contentType) ? "application/octet-stream" : contentType + "/*";
            }
        }
        if (t != null) applyRelays(s, t, contentType, header);

        if (m.body != null) {
            if (isNew && live) fanOut(audience, "put_message_live", m.args, messageId, s);
            // A whole body sent again (a retry, or a second sender of the same message) replaces the stored one.
            if (!isNew && !live && req.q("offset").isEmpty()) m.body.truncate(0);
            readBodyInto(req, m.body);
            finishBody(req, m, header);
            if (isProfilePicture(m)) {
                Account a = me(s);
                synchronized (store) {
                    a.imageId = m.messageId;
                    a.modified = store.now();
                }
            }
            fanOut(audience, "put_message", m.args, messageId, s);
        } else {
            req.drain();
            if (isNew) fanOut(audience, "put_message", m.args, messageId, s);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("client_message_id", messageId);
        result.put("message_id", messageId);
        result.put("final_message_id", messageId);
        result.put("thread_id", threadId);
        result.put("content_type", contentType);
        result.put("posted_time", m.posted);
        result.put("normalized_create_time", m.posted);
        res.json(200, result);
    }

    /** 500 with code 420: the thread has no recipient here, which the app treats as a dead thread. */
    private static void deadThread(Response res, String threadId) throws IOException {
        res.json(500, Json.obj("code", 420, "error", Json.obj("code", 420, "message", "no recipient for thread " + threadId)));
    }

    private static boolean isProfilePicture(Message m) {
        return m.threadId.isEmpty() && m.messageId.startsWith("profile_picture_");
    }

    private void fanOut(Set<String> audience, String op, Map<String, Object> args, String messageId, Session from) {
        for (String uid : audience) store.deliver(uid, op, args, messageId, from);
    }

    /** The message as the members receive it: what the sender posted plus the server's fields. */
    private Map<String, Object> enrich(Map<String, Object> header, String from, ChatThread t, Set<String> audience, double posted) {
        Map<String, Object> args = new LinkedHashMap<>(header);
        args.put("from", from);
        args.put("posted_time", posted);
        args.put("normalized_create_time", posted);
        if (!args.containsKey("create_time")) args.put("create_time", posted);
        List<Object> to = new ArrayList<>();
        for (String uid : audience) if (!uid.equals(from)) to.add(uid);
        args.put("to", to);
        // The routers that stored the message (the app logs them for every message it receives).
        args.put("received_by_routers", Store.list(java.util.List.of(server.host())));
        if (t != null) {
            synchronized (t) {
                args.put("recipients", Store.list(t.members));
                if (!t.groups.isEmpty()) args.put("groups", Store.list(t.groups));
                args.put("creator", t.creator);
                if (!t.subject.isEmpty()) args.put("subject", t.subject);
                args.put("controlled_chat", t.controlled);
            }
        }
        Account a = store.account(from);
        if (a != null) args.put("sender_name", (a.first + " " + a.last).trim());
        return args;
    }

    /** Control messages posted through post_message change the server's view of the thread too. */
    private void applyRelays(Session s, ChatThread t, String contentType, Map<String, Object> header) {
        if ("modify_chat_name".equals(contentType)) {
            synchronized (t) {
                t.subject = Json.str(header, "subject").isEmpty() ? Json.str(header, "chat_name") : Json.str(header, "subject");
            }
        } else if ("audio_update".equals(contentType)) {
            for (Object ref : Json.list(header, "refers_to")) {
                Message target = store.message(String.valueOf(ref));
                if (target != null && target.from.equals(s.userId) && target.args != null) {
                    Map<String, Object> args = new LinkedHashMap<>(target.args);
                    args.put("duration_ms", header.get("audio_duration_ms"));
                    args.put("duration_bytes", header.get("audio_length_bytes"));
                    target.args = args;
                }
            }
        }
    }

    private void readBodyInto(Request req, Body body) throws IOException {
        String offset = req.q("offset");
        if (!offset.isEmpty()) body.truncate((int) parseLong(offset, body.length()));
        InputStream in = req.body();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) body.append(buf, 0, n);
    }

    /** The upload reached its end: the body is complete and its size and duration are known. */
    private void finishBody(Request req, Message m, Map<String, Object> header) {
        m.body.complete();
        int bytes = m.body.length();
        long ms = parseLong(firstNonEmpty(req.header("duration_ms"), req.header("video_duration_ms"),
                Json.str(header, "audio_duration_ms"), Json.str(header, "duration_ms")), 0);
        // A new map, since the old one may be being written to an updates stream right now.
        Map<String, Object> args = new LinkedHashMap<>(m.args);
        args.put("duration_bytes", bytes);
        if (ms > 0) args.put("duration_ms", ms);
        args.put("complete", true);
        m.args = args;
        server.log("body of " + m.messageId + " complete: " + bytes + " bytes" + (ms > 0 ? ", " + ms + " ms" : ""));
    }

    private static String firstNonEmpty(String... values) {
        for (String v : values) if (v != null && !v.isEmpty()) return v;
        return "";
    }

    /** Test hook (StubServer.failNextUploads): this many body uploads fail as an unavailable store would. */
    int failUploads;

    private synchronized void refuseIfStoreUnavailable(Request req, String messageId) throws IOException {
        if (failUploads > 0) {
            failUploads--;
            req.drain();
            server.log("body of " + messageId + " refused (store unavailable)");
            throw new Failure(503, "body store unavailable");
        }
    }

    /** A body uploaded on its own, e.g. a picture's thumbnail, stored under its message id. */
    private void uploadBody(Request req, Response res) throws IOException {
        Session s = auth(req);
        String messageId = req.q("message_id");
        if (messageId.isEmpty()) throw new Failure(400, "message_id missing");
        refuseIfStoreUnavailable(req, messageId);
        Body b = new Body();
        String ct = req.headers.get("content-type");
        if (ct != null) b.contentType = ct;
        readBodyInto(req, b);
        b.complete();
        synchronized (store) {
            store.looseBodies.put(messageId, b);
        }
        server.log("upload_body " + messageId + " from " + s.userId + ": " + b.length() + " bytes");
        if (messageId.equals("profile_picture_" + s.userId)) {
            // The user's own profile picture: the profile points at it (as for one sent with
            // post_message) and the members of the user's chats are told the new profile.
            Account a = me(s);
            synchronized (store) {
                a.imageId = messageId;
                a.modified = store.now();
            }
            Map<String, Object> args = Json.obj("message_id", "pp." + store.token(9), "content_type", "public_profiles",
                    "posted_time", store.now(), "profiles", List.of(store.profile(a)));
            Set<String> told = new LinkedHashSet<>();
            for (ChatThread t : store.threadsOf(a.userId)) told.addAll(audience(t));
            told.add(a.userId);
            for (String uid : told) store.deliver(uid, "put_message", args, null, s);
        }
        res.json(200, Json.obj("message_id", messageId, "length", b.length()));
    }

    /**
     * Streams a message body from offset. While the sender is still recording, the bytes are sent
     * as they arrive; the trailer complete=true marks a body that reached its end.
     */
    private void getBody(Request req, Response res) throws IOException, InterruptedException {
        Session s = auth(req);
        req.drain();
        String messageId = req.q("message_id");
        Message m = store.message(messageId);
        if (m != null && !canRead(s.userId, m)) throw new Failure(403, "not a member of this thread");
        Body b = store.body(messageId);
        if (b == null) throw new Failure(404, "no body for " + messageId);
        int offset = (int) parseLong(req.q("offset"), 0);
        res.startStream(200, b.contentType);
        while (true) {
            byte[] chunk = b.read(offset, LIVE_BODY_WAIT_MS);
            if (chunk.length > 0) {
                res.write(chunk, 0, chunk.length);
                offset += chunk.length;
            } else {
                break;
            }
        }
        Map<String, String> trailers = new LinkedHashMap<>();
        trailers.put("complete", String.valueOf(b.isComplete() && offset >= b.length()));
        res.end(trailers);
    }

    /** The sender, the members of the message's thread and the users it was sent to can read it; a profile picture anyone can. */
    private boolean canRead(String userId, Message m) {
        if (m.from.equals(userId) || isProfilePicture(m)) return true;
        ChatThread t = store.thread(m.threadId);
        if (t != null) {
            synchronized (t) {
                if (t.members.contains(userId)) return true;
            }
        }
        return m.audience != null && m.audience.contains(userId);
    }

    /**
     * The reader consumed messages: senders get a read receipt per message, the reader's other
     * devices get consume_messages.
     */
    private void consumeMessages(Request req, Response res) throws IOException {
        Session s = auth(req);
        Map<String, Object> body = req.json();
        String threadId = Json.str(body, "thread_id");
        double now = store.now();
        Map<String, Map<String, Object>> bySender = new LinkedHashMap<>();
        List<Object> ids = Json.list(body, "message_ids");
        for (Object o : ids) {
            Message m = store.message(String.valueOf(o));
            if (m == null || m.from.equals(s.userId) || !canRead(s.userId, m)) continue;
            bySender.computeIfAbsent(m.from, k -> new LinkedHashMap<>()).put(m.messageId, now);
        }
        ChatThread t = store.thread(threadId);
        for (Map.Entry<String, Map<String, Object>> e : bySender.entrySet()) {
            Map<String, Object> receipt = Json.obj("message_id", "rr." + store.token(9), "content_type", "read_receipt",
                    "thread_id", threadId, "from", s.userId, "posted_time", now, "read_times", e.getValue());
            store.deliver(e.getKey(), "put_message", receipt, null, null);
        }
        Map<String, Object> consumed = Json.obj("message_id", "cm." + store.token(9), "content_type", "consume_messages",
                "thread_id", threadId, "from", s.userId, "posted_time", now, "message_ids", ids);
        store.deliver(s.userId, "put_message", consumed, null, s);
        res.json(200, Json.obj("thread_id", threadId, "consumed", ids.size(), "members", t == null ? 0 : audience(t).size()));
    }

    /** A like or unlike, relayed to the thread as a like_receipt from the liker. */
    private void likeMessages(Request req, Response res) throws IOException {
        Session s = auth(req);
        Map<String, Object> body = req.json();
        relayToThread(s, body, "like_receipt");
        res.json(200, Json.obj("message_id", Json.str(body, "message_id")));
    }

    /** Recalls the sender's own messages: their bodies are no longer served, and members are told. */
    private void recallMessages(Request req, Response res) throws IOException {
        Session s = auth(req);
        Map<String, Object> body = req.json();
        List<Object> recalled = new ArrayList<>();
        for (Object o : Json.list(body, "message_ids")) {
            Message m = store.message(String.valueOf(o));
            if (m == null) continue;
            if (!m.from.equals(s.userId)) throw new Failure(403, "only the sender can recall " + m.messageId);
            m.recalled = true;
            recalled.add(m.messageId);
        }
        relayToThread(s, body, "recall_messages");
        res.json(200, Json.obj("message_ids", recalled));
    }

    private void relayToThread(Session s, Map<String, Object> body, String contentType) {
        String threadId = Json.str(body, "thread_id");
        ChatThread t = store.thread(threadId);
        if (t == null || !audience(t).contains(s.userId)) throw new Failure(404, "no such thread " + threadId);
        Map<String, Object> args = new LinkedHashMap<>(body);
        args.put("content_type", contentType);
        args.put("from", s.userId);
        args.put("posted_time", store.now());
        String id = Json.str(args, "message_id");
        if (id.isEmpty()) args.put("message_id", contentType + "." + store.token(9));
        fanOut(t, "put_message", args, null, s);
    }

    /** A link that shows a message outside the app: the server's own URL for the message body. */
    private void shareMessage(Request req, Response res) throws IOException {
        Session s = auth(req);
        Map<String, Object> body = req.json();
        Message m = store.message(Json.str(body, "message_id"));
        if (m == null || !canRead(s.userId, m)) throw new Failure(404, "no such message");
        String url = "https://" + server.host() + ":" + server.port() + "/get_body?message_id=" + m.messageId;
        res.json(200, Json.obj("url", url, "sharing_url", url, "caption", Json.str(body, "caption")));
    }

    /** Forwards (revoxes) a message the user can read into another thread the user belongs to. */
    private void revoxMessage(Request req, Response res) throws IOException {
        Session s = auth(req);
        Map<String, Object> body = req.json();
        // With suggested_message_id (as the app sends it), message_id names the message forwarded and
        // suggested_message_id the copy's id.
        String suggested = Json.str(body, "suggested_message_id");
        Message orig = store.message(firstNonEmpty(Json.str(body, "revox_message_id"), Json.str(body, "orig_message_id"),
                Json.str(body, "refers_to"), suggested.isEmpty() ? "" : Json.str(body, "message_id")));
        String threadId = Json.str(body, "thread_id");
        ChatThread t = store.thread(threadId);
        // The starred chat ("FC_" + the user's id) holds only its owner; it starts with its first message.
        if (t == null && threadId.equals("FC_" + s.userId)) t = createThread(s, Json.obj("thread_id", threadId));
        if (t == null || !audience(t).contains(s.userId)) {
            deadThread(res, threadId);
            return;
        }
        Message m = new Message();
        m.messageId = !suggested.isEmpty() ? suggested
                : Json.str(body, "message_id").isEmpty() ? "rvx." + store.token(9) : Json.str(body, "message_id");
        m.threadId = threadId;
        m.from = s.userId;
        m.posted = store.now();
        Map<String, Object> header = new LinkedHashMap<>(body);
        if (orig != null && canRead(s.userId, orig)) {
            for (Map.Entry<String, Object> e : orig.args.entrySet()) header.putIfAbsent(e.getKey(), e.getValue());
            header.put("orig_sender_id", orig.from);
            m.body = orig.body;
        }
        header.put("message_id", m.messageId);
        header.put("thread_id", threadId);
        m.args = enrich(header, s.userId, t, audience(t), m.posted);
        m.audience = audience(t);
        synchronized (store) {
            store.messages.put(m.messageId, m);
        }
        // The copy is made here, so the forwarding device gets it too.
        fanOut(t, "put_message", m.args, m.messageId, null);
        res.json(200, Json.obj("message_id", m.messageId, "thread_id", threadId, "posted_time", m.posted));
    }

    // =============================================================================================
    // Threads
    // =============================================================================================

    private ChatThread createThread(Session s, Map<String, Object> body) {
        String threadId = Json.str(body, "thread_id");
        if (threadId.isEmpty()) throw new Failure(400, "thread_id missing");
        ChatThread t;
        boolean created = false;
        synchronized (store) {
            t = store.threads.get(threadId);
            if (t == null) {
                t = new ChatThread();
                t.threadId = threadId;
                t.creator = s.userId;
                t.created = store.now();
                store.threads.put(threadId, t);
                created = true;
            }
        }
        synchronized (t) {
            if (!created && !t.members.contains(s.userId)) throw new Failure(403, "not a member of thread " + threadId);
            t.members.add(s.userId);
            for (Object uid : Json.list(body, "recipients")) {
                if (store.account(String.valueOf(uid)) != null) t.members.add(String.valueOf(uid));
            }
            for (Object g : Json.list(body, "groups")) {
                t.groups.add(String.valueOf(g));
                Store.Team team;
                synchronized (store) {
                    team = store.teams.get(String.valueOf(g));
                }
                if (team != null) t.members.addAll(team.members);
            }
            if (created) {
                String subject = Json.str(body, "subject");
                t.subject = subject.isEmpty() ? Json.str(body, "title") : subject;
                t.controlled = Json.bool(body, "controlled_chat");
                t.encrypted = Json.bool(body, "encrypted_chat");
                t.chatType = (int) Json.num(body, "chat_type", 0);
            }
        }
        if (created) {
            Map<String, Object> args = threadDetailsOf(t);
            args.put("message_id", "st." + threadId);
            args.put("content_type", "start_thread");
            args.put("from", s.userId);
            args.put("posted_time", store.now());
            if (body.containsKey("ratchet")) args.put("ratchet", body.get("ratchet"));
            if (body.containsKey("signal_device_id")) args.put("signal_device_id", body.get("signal_device_id"));
            fanOut(t, "put_message", args, null, s);
        }
        return t;
    }

    private Map<String, Object> threadDetailsOf(ChatThread t) {
        synchronized (t) {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("thread_id", t.threadId);
            d.put("creator", t.creator);
            d.put("subject", t.subject);
            d.put("title", t.subject);
            d.put("recipients", Store.list(t.members));
            d.put("groups", Store.list(t.groups));
            d.put("teams", Store.list(t.groups));
            d.put("controlled_chat", t.controlled);
            d.put("encrypted_chat", t.encrypted);
            d.put("create_time", t.created);
            d.put("normalized_create_time", t.created);
            return d;
        }
    }

    private void startThread(Request req, Response res) throws IOException {
        Session s = auth(req);
        ChatThread t = createThread(s, req.json());
        res.json(200, threadDetailsOf(t));
    }

    private void startThreads(Request req, Response res) throws IOException {
        Session s = auth(req);
        Map<String, Object> body = req.json();
        List<Object> out = new ArrayList<>();
        for (Object o : Json.list(body, "threads")) {
            if (o instanceof Map) {
                @SuppressWarnings("unchecked") Map<String, Object> one = (Map<String, Object>) o;
                out.add(threadDetailsOf(createThread(s, one)));
            }
        }
        res.json(200, Json.obj("threads", out));
    }

    private ChatThread memberThread(Session s, Map<String, Object> body) {
        String threadId = Json.str(body, "thread_id");
        ChatThread t = store.thread(threadId);
        if (t == null) throw new Failure(404, "no such thread " + threadId);
        if (!audience(t).contains(s.userId)) throw new Failure(403, "not a member of thread " + threadId);
        return t;
    }

    private void threadDetails(Request req, Response res) throws IOException {
        Session s = auth(req);
        Map<String, Object> body = req.json();
        if (body.isEmpty()) body.put("thread_id", req.q("thread_id"));
        res.json(200, threadDetailsOf(memberThread(s, body)));
    }

    /** A member change, told to every member (old and new) as the given content type. */
    private void memberChange(Session s, ChatThread t, String contentType, Map<String, Object> body, List<Object> userIds) {
        Map<String, Object> args = threadDetailsOf(t);
        args.put("message_id", Json.str(body, "message_id").isEmpty() ? contentType + "." + store.token(9) : Json.str(body, "message_id"));
        args.put("content_type", contentType);
        args.put("from", s.userId);
        args.put("user_ids", userIds);
        args.put("posted_time", store.now());
        Set<String> told = audience(t);
        for (Object u : userIds) told.add(String.valueOf(u));
        for (String uid : told) store.deliver(uid, "put_message", args, null, s);
    }

    private void addParticipants(Request req, Response res) throws IOException {
        Session s = auth(req);
        Map<String, Object> body = req.json();
        String threadId = Json.str(body, "thread_id");
        ChatThread t = store.thread(threadId);
        if (t == null) throw new Failure(404, "no such thread " + threadId);
        List<Object> added = new ArrayList<>();
        synchronized (t) {
            List<Object> wanted = Json.list(body, "user_ids");
            boolean joiningSelf = wanted.size() == 1 && s.userId.equals(String.valueOf(wanted.get(0)));
            if (!t.members.contains(s.userId) && !joiningSelf) throw new Failure(403, "not a member of thread " + threadId);
            if (t.controlled && !t.creator.equals(s.userId) && !joiningSelf) throw new Failure(403, "only the chat's admin can add members");
            for (Object u : wanted) {
                String uid = String.valueOf(u);
                if (store.account(uid) != null && t.members.add(uid)) added.add(uid);
            }
            for (Object g : Json.list(body, "groups")) t.groups.add(String.valueOf(g));
        }
        memberChange(s, t, "add_participants", body, added);
        res.json(200, threadDetailsOf(t));
    }

    private void removeParticipants(Request req, Response res) throws IOException {
        Session s = auth(req);
        Map<String, Object> body = req.json();
        ChatThread t = memberThread(s, body);
        List<Object> removed = new ArrayList<>();
        synchronized (t) {
            if (t.controlled && !t.creator.equals(s.userId)) throw new Failure(403, "only the chat's admin can remove members");
            for (Object u : Json.list(body, "user_ids")) if (t.members.remove(String.valueOf(u))) removed.add(String.valueOf(u));
            for (Object g : Json.list(body, "groups")) t.groups.remove(String.valueOf(g));
        }
        memberChange(s, t, "remove_participant", body, removed);
        res.json(200, threadDetailsOf(t));
    }

    private void leaveChat(Request req, Response res) throws IOException {
        Session s = auth(req);
        Map<String, Object> body = req.json();
        ChatThread t = memberThread(s, body);
        List<Object> me = new ArrayList<>();
        me.add(s.userId);
        memberChange(s, t, "remove_participant", body, me);
        synchronized (t) {
            t.members.remove(s.userId);
        }
        res.json(200, Json.obj("thread_id", t.threadId, "left", true));
    }

    private void renameChat(Request req, Response res) throws IOException {
        Session s = auth(req);
        Map<String, Object> body = req.json();
        ChatThread t = memberThread(s, body);
        synchronized (t) {
            t.subject = firstNonEmpty(Json.str(body, "chat_name"), Json.str(body, "subject"), Json.str(body, "name"));
        }
        Map<String, Object> args = threadDetailsOf(t);
        args.put("message_id", "mcn." + store.token(9));
        args.put("content_type", "modify_chat_name");
        args.put("from", s.userId);
        args.put("chat_name", t.subject);
        args.put("posted_time", store.now());
        fanOut(t, "put_message", args, null, s);
        res.json(200, threadDetailsOf(t));
    }

    private void controlledChat(Request req, Response res) throws IOException {
        Session s = auth(req);
        Map<String, Object> body = req.json();
        ChatThread t = memberThread(s, body);
        synchronized (t) {
            if (!t.creator.equals(s.userId)) throw new Failure(403, "only the chat's admin can change this");
            t.controlled = Json.bool(body, "controlled_chat");
        }
        Map<String, Object> args = threadDetailsOf(t);
        args.put("message_id", "mcc." + store.token(9));
        args.put("content_type", "modify_controlled_chat");
        args.put("from", s.userId);
        args.put("posted_time", store.now());
        fanOut(t, "put_message", args, null, s);
        res.json(200, threadDetailsOf(t));
    }

    /** The user's own tags on a thread (e.g. muted, archived); only the user's devices see them. */
    private void threadTags(Request req, Response res) throws IOException {
        Session s = auth(req);
        Map<String, Object> body = req.json();
        Map<String, Object> changes = Json.map(body, "changes");
        if (Json.str(body, "thread_id").isEmpty() && changes != null && !changes.containsKey("add") && !changes.containsKey("remove")) {
            // {"changes": {threadId: {"add": [...], "remove": [...]}}}, as ConversationController sends them
            Map<String, Object> metas = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : changes.entrySet()) {
                @SuppressWarnings("unchecked") Map<String, Object> c = e.getValue() instanceof Map ? (Map<String, Object>) e.getValue() : null;
                metas.put(e.getKey(), changeThreadTags(s, Json.obj("thread_id", e.getKey()), c));
            }
            res.json(200, Json.obj("threads", metas));
            return;
        }
        res.json(200, changeThreadTags(s, body, changes));
    }

    private Map<String, Object> changeThreadTags(Session s, Map<String, Object> body, Map<String, Object> changes) {
        ChatThread t = memberThread(s, body);
        List<Object> tags;
        synchronized (t) {
            tags = t.tagsByUser.computeIfAbsent(s.userId, k -> new ArrayList<>());
            applyChanges(tags, changes, body);
        }
        Map<String, Object> meta = Json.obj("thread_id", t.threadId, "tags", new ArrayList<>(tags));
        store.deliver(s.userId, "put_message", Json.obj("message_id", "mtm." + store.token(9), "content_type", "modify_thread_meta",
                "thread_id", t.threadId, "from", s.userId, "posted_time", store.now(), "thread_meta", meta), null, s);
        return meta;
    }

    private static void applyChanges(List<Object> tags, Map<String, Object> changes, Map<String, Object> body) {
        Map<String, Object> src = changes != null ? changes : body;
        for (Object add : Json.list(src, "add")) if (!tags.contains(add)) tags.add(add);
        for (Object rm : Json.list(src, "remove")) tags.remove(rm);
    }

    // =============================================================================================
    // Contacts, profiles, settings
    // =============================================================================================

    private Map<String, Object> contactsOf(Account a) {
        synchronized (store) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Map<String, Object>> e : a.contacts.entrySet()) out.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
            return out;
        }
    }

    private Map<String, Object> settingsOf(Account a) {
        synchronized (store) {
            Map<String, Object> s = new LinkedHashMap<>(a.settings);
            s.putIfAbsent("like_notifs", true);
            s.putIfAbsent("growth_notifs", true);
            s.putIfAbsent("peoplematcher_notifs", true);
            s.putIfAbsent("threads", new LinkedHashMap<>());
            return s;
        }
    }

    private void contactList(Request req, Response res) throws IOException {
        Session s = auth(req);
        req.drain();
        String who = req.q("user_id_search");
        Account a = who.isEmpty() ? me(s) : store.account(who);
        if (a == null) throw new Failure(404, "no such user " + who);
        res.json(200, Json.obj("user_id", a.userId, "contacts", contactsOf(a)));
    }

    private void publicProfiles(Request req, Response res) throws IOException {
        auth(req);
        Map<String, Object> body = req.json();
        List<Object> ids = Json.list(body, "uids");
        if (ids.isEmpty()) ids = Json.list(body, "user_ids");
        List<Object> profiles = new ArrayList<>();
        for (Object id : ids) {
            Account a = store.account(String.valueOf(id));
            if (a != null) profiles.add(store.profile(a));
        }
        res.json(200, Json.obj("profiles", profiles));
    }

    private void usernamePublicProfile(Request req, Response res) throws IOException {
        auth(req);
        Map<String, Object> body = req.json();
        String username = firstNonEmpty(Json.str(body, "username"), req.q("username"));
        Account a = store.byUsername(username);
        if (a == null) throw new Failure(404, "no user named " + username);
        res.json(200, store.profile(a));
    }

    /** 200 with the user id when the name is taken, 404 when it is free. */
    private void userIdForUsername(Request req, Response res) throws IOException {
        auth(req);
        req.drain();
        String username = req.q("username");
        Account a = store.byUsername(username);
        if (a == null) throw new Failure(404, "no user named " + username);
        // Sent as the reply's text, without the CRLF of streamed objects: the profile link
        // (ReferrerReceiver) reads the user id from that text.
        res.send(200, "application/json", Json.write(Json.obj("user_id", a.userId, "username", username)).getBytes(StandardCharsets.UTF_8), null);
    }

    /** Claims a username for the user; 403 when someone else has it. */
    private void setUsername(Request req, Response res) throws IOException {
        Session s = auth(req);
        Map<String, Object> body = req.json();
        String username = Json.str(body, "username").trim();
        if (username.isEmpty()) {
            Account a = store.account(firstNonEmpty(req.q("user_id"), Json.str(body, "user_id"), s.userId));
            if (a == null) throw new Failure(404, "no such user");
            res.json(200, Json.obj("user_id", a.userId, "username", a.username));
            return;
        }
        Account a = me(s);
        synchronized (store) {
            Account holder = store.byUsername(username);
            if (holder != null && holder != a) throw new Failure(403, "username taken");
            a.username = username;
            a.modified = store.now();
        }
        res.json(200, Json.obj("user_id", a.userId, "username", username));
    }

    private void editProfile(Request req, Response res) throws IOException {
        Session s = auth(req);
        Map<String, Object> body = req.json();
        Map<String, Object> p = Json.map(body, "profile");
        if (p == null) p = body;
        Account a = me(s);
        synchronized (store) {
            if (p.containsKey("first")) a.first = Json.str(p, "first");
            if (p.containsKey("last")) a.last = Json.str(p, "last");
            if (p.containsKey("image_id")) a.imageId = Json.str(p, "image_id");
            if (p.containsKey("phone")) a.phone = Json.str(p, "phone");
            a.modified = store.now();
        }
        Map<String, Object> profile = store.profile(a);
        Map<String, Object> args = Json.obj("message_id", "pp." + store.token(9), "content_type", "public_profiles",
                "posted_time", store.now(), "profiles", List.of(profile));
        Set<String> told = new LinkedHashSet<>();
        for (ChatThread t : store.threadsOf(a.userId)) told.addAll(audience(t));
        told.add(a.userId);
        for (String uid : told) store.deliver(uid, "put_message", args, null, s);
        res.json(200, Json.obj("profile", profile));
    }

    /** Adds or removes tags on the user's contacts (add, block, delete...), as ContactsController sends them. */
    private void contactTags(Request req, Response res) throws IOException {
        Session s = auth(req);
        Map<String, Object> body = req.json();
        Account a = me(s);
        double now = store.now();
        List<Object> changed = new ArrayList<>();
        synchronized (store) {
            Map<String, Object> changes = Json.map(body, "changes");
            if (changes != null && !changes.containsKey("add") && !changes.containsKey("remove")) {
                // {"changes": {userId: {"add": [...], "remove": [...]}}}
                for (Map.Entry<String, Object> e : changes.entrySet()) {
                    @SuppressWarnings("unchecked") Map<String, Object> c = e.getValue() instanceof Map ? (Map<String, Object>) e.getValue() : null;
                    changeContact(a, e.getKey(), c, now);
                    changed.add(e.getKey());
                }
            } else {
                String uid = firstNonEmpty(Json.str(body, "user_id"), Json.str(body, "contact"));
                for (Object id : uid.isEmpty() ? Json.list(body, "user_ids") : List.<Object>of(uid)) {
                    changeContact(a, String.valueOf(id), changes != null ? changes : body, now);
                    changed.add(String.valueOf(id));
                }
            }
        }
        Map<String, Object> contacts = contactsOf(a);
        store.deliver(a.userId, "put_message", Json.obj("message_id", "ct." + store.token(9), "content_type", "contacts",
                "posted_time", now, "contacts", contacts), "contacts." + a.userId, s);
        res.json(200, Json.obj("contacts", contacts, "changed", changed));
    }

    private void changeContact(Account a, String userId, Map<String, Object> change, double now) {
        if (userId.isEmpty() || store.account(userId) == null) return;
        Map<String, Object> c = a.contacts.computeIfAbsent(userId, k -> Json.obj("tags", new ArrayList<>(), "last_modified", now));
        @SuppressWarnings("unchecked") List<Object> tags = (List<Object>) c.get("tags");
        applyChanges(tags, null, change);
        c.put("last_modified", now);
    }

    /** Account-wide flags (privacy mode, hiding the user's contacts) sent like contact tags for the user's own id. */
    private void accountFlags(Request req, Response res) throws IOException {
        Session s = auth(req);
        Map<String, Object> body = req.json();
        Account a = me(s);
        Map<String, Object> changes = Json.map(body, "changes");
        Map<String, Object> mine = changes == null ? body : Json.map(changes, a.userId);
        synchronized (store) {
            applyChanges(a.accountFlags, null, mine);
            res.json(200, Json.obj("account_flags", new ArrayList<>(a.accountFlags)));
        }
    }

    /** The users who signed up from the user's address book. */
    private void invitedFriends(Request req, Response res) throws IOException {
        Session s = auth(req);
        req.drain();
        Account a = me(s);
        List<Object> friends = new ArrayList<>();
        synchronized (store) {
            for (Account other : store.accountsById.values()) {
                if (other == a || other.deleted) continue;
                if (a.addressBook.contains(other.email) || a.addressBook.contains(other.phone.replaceAll("[^0-9]", ""))) {
                    friends.add(Json.obj("user_id", other.userId, "invited_ts", other.created));
                }
            }
        }
        res.json(200, Json.obj("invited_friends", friends));
    }

    /** Accepted matches become contacts. */
    private void sendMatchedContact(Request req, Response res) throws IOException {
        Session s = auth(req);
        Map<String, Object> body = req.json();
        Account a = me(s);
        double now = store.now();
        synchronized (store) {
            for (Object id : Json.list(body, "accepted")) {
                changeContact(a, String.valueOf(id), Json.obj("add", List.of("matched")), now);
                a.matched.remove(String.valueOf(id));
            }
            for (Object id : Json.list(body, "rejected")) a.matched.remove(String.valueOf(id));
        }
        res.json(200, Json.obj("contacts", contactsOf(a)));
    }

    /**
     * Stores the uploaded address book (deflated for 4/cs) and answers with the Lanvodex users
     * found in it, which also become the user's match list.
     */
    private void updateAddressBook(Request req, Response res) throws IOException {
        Session s = auth(req);
        String text = req.text().trim();
        Object parsed;
        try {
            parsed = Json.parse(text);
        } catch (IllegalArgumentException e) {
            throw new Failure(400, "address book is not JSON");
        }
        Set<String> entries = new LinkedHashSet<>();
        collectAddresses(parsed, entries);
        Account a = me(s);
        Map<String, Object> matchList = new LinkedHashMap<>();
        synchronized (store) {
            a.addressBook.clear();
            a.addressBook.addAll(entries);
            for (Account other : store.accountsById.values()) {
                if (other == a || other.deleted) continue;
                String phoneDigits = other.phone.replaceAll("[^0-9]", "");
                Map<String, Object> how = null;
                if (!phoneDigits.isEmpty() && matchesPhone(entries, phoneDigits)) {
                    how = Json.obj("my_ab", Json.obj("phone", Json.obj(other.phone, true)));
                } else if (!other.email.isEmpty() && entries.contains(other.email)) {
                    how = Json.obj("my_ab", Json.obj("email", Json.obj(other.email, true)));
                }
                if (how != null) {
                    matchList.put(other.userId, how);
                    a.matched.put(other.userId, store.now());
                }
            }
        }
        server.log("address book of " + a.userId + ": " + entries.size() + " entries, " + matchList.size() + " matches");
        store.deliver(a.userId, "put_message", Json.obj("message_id", "ml." + store.token(9), "content_type", "match_list",
                "posted_time", store.now(), "match_list", matchList), "match_list." + a.userId, null);
        res.json(200, Json.obj("match_list", matchList, "count", entries.size()));
    }

    private static boolean matchesPhone(Set<String> entries, String digits) {
        for (String e : entries) {
            if (e.length() >= 7 && (digits.endsWith(e) || e.endsWith(digits))) return true;
        }
        return false;
    }

    /** Every email and phone number anywhere in the uploaded JSON (keys "emails"/"phones" or values that look like one). */
    @SuppressWarnings("unchecked")
    private static void collectAddresses(Object v, Set<String> out) {
        if (v instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                collectAddress(e.getKey(), out);
                collectAddresses(e.getValue(), out);
            }
        } else if (v instanceof List) {
            for (Object o : (List<Object>) v) collectAddresses(o, out);
        } else if (v instanceof String) {
            collectAddress((String) v, out);
        }
    }

    private static void collectAddress(String s, Set<String> out) {
        String t = s.trim().toLowerCase(Locale.ROOT);
        if (t.matches("[^@\\s]+@[^@\\s]+\\.[a-z]{2,}")) {
            out.add(t);
        } else if (t.matches("\\+?[0-9 ()\\-.]{7,20}")) {
            out.add(t.replaceAll("[^0-9]", ""));
        }
    }

    /** Users whose name, email, username or id contains the query. */
    private void searchUsers(Request req, Response res) throws IOException {
        Session s = auth(req);
        Map<String, Object> body = req.json();
        String q = firstNonEmpty(Json.str(body, "q"), Json.str(body, "search_term"), Json.str(body, "query"),
                req.q("q"), req.q("search_term"), req.q("query")).trim().toLowerCase(Locale.ROOT);
        List<Object> profiles = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        if (!q.isEmpty()) {
            synchronized (store) {
                for (Account a : store.accountsById.values()) {
                    if (a.deleted || a.userId.equals(s.userId)) continue;
                    String hay = (a.first + " " + a.last + " " + a.email + " " + a.username + " " + a.userId).toLowerCase(Locale.ROOT);
                    if (hay.contains(q)) {
                        Map<String, Object> row = store.profile(a);
                        row.put("doc", Json.obj("profile", store.profile(a)));
                        profiles.add(row);
                        ids.add(a.userId);
                    }
                }
            }
        }
        res.json(200, Json.obj("q", q, "rows", profiles, "user_ids", ids));
    }

    /** Messages of one search page (NetworkSearchRepository reads a page of 50 as "more may follow"). */
    private static final int SEARCH_PAGE = 50;

    /**
     * Text messages the user can read whose body contains the search term, newest first, one page
     * a request; the reply is a list of {thread_id, messages} with the page's hits of each thread.
     * Times in the rows are in milliseconds, as the app's search rows read them.
     */
    private void searchMessages(Request req, Response res) throws IOException {
        Session s = auth(req);
        Map<String, Object> body = req.json();
        String q = firstNonEmpty(Json.str(body, "search_term"), Json.str(body, "q"), Json.str(body, "query"), req.q("q"))
                .trim().toLowerCase(Locale.ROOT);
        String threadId = firstNonEmpty(Json.str(body, "thread_id"), req.q("thread_id"));
        int page = (int) Math.max(1, Json.num(body, "page", parseLong(req.q("page"), 1)));
        List<Message> hits = new ArrayList<>();
        if (!q.isEmpty()) {
            List<Message> all;
            synchronized (store) {
                all = new ArrayList<>(store.messages.values());
            }
            all.sort((x, y) -> Double.compare(y.posted, x.posted));
            for (Message m : all) {
                if (m.recalled || !canRead(s.userId, m)) continue;
                if (!threadId.isEmpty() && !threadId.equals(m.threadId)) continue;
                if (Json.str(m.args, "body").toLowerCase(Locale.ROOT).contains(q)) hits.add(m);
            }
        }
        int from = Math.min(hits.size(), (page - 1) * SEARCH_PAGE);
        Map<String, List<Object>> byThread = new LinkedHashMap<>();
        for (Message m : hits.subList(from, Math.min(hits.size(), from + SEARCH_PAGE))) {
            Map<String, Object> args = m.args;
            double ms = m.posted * 1000;
            Map<String, Object> row = Json.obj("message_id", m.messageId, "thread_id", m.threadId, "user_id", m.from,
                    "content_type", Json.str(args, "content_type"), "sub_content_type", args.get("sub_content_type"),
                    "body", Json.str(args, "body"), "sender_name", senderName(m), "posted_time", ms,
                    "create_time", Json.num(args, "create_time", m.posted) * 1000, "normalized_create_time", ms);
            byThread.computeIfAbsent(m.threadId, k -> new ArrayList<>()).add(row);
        }
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, List<Object>> e : byThread.entrySet()) out.add(Json.obj("thread_id", e.getKey(), "messages", e.getValue()));
        server.log("search_messages for \"" + q + "\" page " + page + ": " + hits.size() + " hits");
        // The list goes out without the CRLF that ends streamed objects: the app reads it whole
        // as the reply's text (a CRLF would make it parse the list as one streamed object).
        res.send(200, "application/json", Json.write(out).getBytes(StandardCharsets.UTF_8), null);
    }

    private void teams(Request req, Response res) throws IOException {
        Session s = auth(req);
        req.drain();
        Map<String, Object> mine = new LinkedHashMap<>();
        synchronized (store) {
            for (Store.Team t : store.teams.values()) {
                if (t.members.contains(s.userId)) {
                    mine.put(t.teamId, Json.obj("name", t.name, "description", t.description, "business", t.business, "image_url", "",
                            "members", Json.write(Store.list(t.members))));
                }
            }
        }
        res.json(200, Json.obj("teams", mine, "contacts", contactsOf(me(s))));
    }

    /** GET returns the settings; a body changes them and the user's other devices are told. */
    private void userSettings(Request req, Response res) throws IOException {
        Session s = auth(req);
        Map<String, Object> body = req.json();
        Account a = me(s);
        if (!body.isEmpty()) {
            Map<String, Object> change = Json.map(body, "user_settings");
            synchronized (store) {
                a.settings.putAll(change != null ? change : body);
            }
            store.deliver(a.userId, "put_message", Json.obj("message_id", "us." + store.token(9), "content_type", "user_settings",
                    "posted_time", store.now(), "user_settings", settingsOf(a)), "user_settings." + a.userId, s);
        }
        res.json(200, Json.obj("user_settings", settingsOf(a)));
    }

    private void registerPushToken(Request req, Response res) throws IOException {
        Session s = auth(req);
        req.drain();
        Account a = me(s);
        a.pushToken = req.q("gcm_token");
        server.log("push token of " + a.userId + " registered: " + (a.pushToken.isEmpty() ? "(empty)" : a.pushToken));
        res.json(200, Json.obj("registered", !a.pushToken.isEmpty()));
    }

    /** Which of the device's email addresses already has an account, to prefill the sign-in. */
    private void emailLookup(Request req, Response res) throws IOException {
        Map<String, Object> body = req.json();
        String found = "";
        synchronized (store) {
            for (Object e : Json.list(body, "emails")) {
                Account a = store.accountsByEmail.get(String.valueOf(e).trim().toLowerCase(Locale.ROOT));
                if (a != null && !a.deleted) {
                    found = a.email;
                    break;
                }
            }
        }
        res.json(200, Json.obj("email", found, "auto_login", false, "is_fb", false));
    }

    // ---- claiming a phone number for a signed-in account ----

    private void claimStatus(Request req, Response res) throws IOException {
        Session s = auth(req);
        req.drain();
        Account a = me(s);
        boolean has = !a.phone.isEmpty() && a == store.accountsByPhone.get(a.phone);
        Map<String, Object> r = Json.obj("needs_claim", !has, "has_claimed_phone", has);
        if (has) r.put("phone", a.phone);
        res.json(200, r);
    }

    private void claimSendCode(Request req, Response res) throws IOException {
        auth(req);
        phoneSendCode(req, res);
    }

    private void claimVerify(Request req, Response res) throws IOException {
        Session s = auth(req);
        Map<String, Object> body = req.json();
        Account a = me(s);
        String phone;
        if (!Json.str(body, "signup_ticket").isEmpty()) {
            Store.SignupTicket t;
            synchronized (store) {
                t = store.signupTickets.remove(Json.str(body, "signup_ticket"));
            }
            if (t == null || t.expires < store.now()) throw new Failure(401, "INVALID_SIGNUP_TICKET");
            phone = t.phone;
        } else {
            phone = e164(Json.str(body, "phone"));
            if (phone == null) throw new Failure(400, "INVALID_PHONE");
            Store.PhoneCode c;
            synchronized (store) {
                c = store.phoneCodes.get(phone);
            }
            if (c == null || c.expires < store.now() || ++c.attempts > 5 || !c.code.equals(Json.str(body, "code").trim())) {
                throw new Failure(401, "VERIFICATION_FAILED");
            }
        }
        synchronized (store) {
            Account holder = store.accountsByPhone.get(phone);
            if (holder != null && holder != a && !holder.deleted) throw new Failure(409, "PHONE_ALREADY_REGISTERED");
            store.phoneCodes.remove(phone);
            if (!a.phone.isEmpty()) store.accountsByPhone.remove(a.phone);
            a.phone = phone;
            a.modified = store.now();
            store.accountsByPhone.put(phone, a);
        }
        res.json(200, Json.obj("claimed", true, "phone", phone));
    }

    // ---- private chat keys ----

    /** Stores the public keys of the session's device (see registerSignalDevice). */
    private void registerKeys(Request req, Response res) throws IOException {
        Session s = auth(req);
        Map<String, Object> body = req.json();
        Account a = me(s);
        String deviceId = registerSignalDevice(s, a, body, "true".equals(req.q("force_override")));
        res.json(200, Json.obj("signal_device_id", deviceId));
    }

    /**
     * Publishes the keys of the session's signal device. A session keeps one device id; a new one
     * is numbered after the user's others. A new device or a new identity key is announced; keys
     * sent again with the same identity (a pre key refill) are added to those not handed out yet.
     * takeOver (force_override) leaves this device the user's only active one.
     */
    private String registerSignalDevice(Session s, Account a, Map<String, Object> published, boolean takeOver) {
        String deviceId;
        boolean changed;
        synchronized (store) {
            long now = (long) store.now();
            deviceId = s.signalDeviceId;
            Map<String, Object> old = deviceId.isEmpty() ? null : a.signalDevices.get(deviceId);
            if (old == null) {
                long next = 1;
                for (String k : a.signalDevices.keySet()) next = Math.max(next, Long.parseLong(k) + 1);
                deviceId = String.valueOf(next);
                s.signalDeviceId = deviceId;
            }
            changed = old == null || takeOver || !Boolean.TRUE.equals(old.get("active"))
                    || !Json.str(old, "identity_key").equals(Json.str(published, "identity_key"));
            Map<String, Object> keys = new LinkedHashMap<>(s.client);
            keys.putAll(published);
            if (!changed) {
                Map<String, Object> preKeys = new LinkedHashMap<>();
                if (Json.map(old, "pre_keys") != null) preKeys.putAll(Json.map(old, "pre_keys"));
                if (Json.map(published, "pre_keys") != null) preKeys.putAll(Json.map(published, "pre_keys"));
                keys.put("pre_keys", preKeys);
            }
            keys.put("signal_device_id", Long.parseLong(deviceId));
            keys.put("session", s.key);
            keys.put("active", true);
            keys.put("added_ts", old != null ? old.get("added_ts") : now);
            keys.put("modified_ts", old == null ? now : changed ? Math.max(now, (long) Json.num(old, "modified_ts", 0) + 1) : old.get("modified_ts"));
            a.signalDevices.put(deviceId, keys);
            if (takeOver) {
                for (Map.Entry<String, Map<String, Object>> d : a.signalDevices.entrySet()) {
                    if (d.getKey().equals(deviceId) || !Boolean.TRUE.equals(d.getValue().get("active"))) continue;
                    d.getValue().put("active", false);
                    d.getValue().put("modified_ts", Math.max(now, (long) Json.num(d.getValue(), "modified_ts", 0) + 1));
                }
            }
        }
        server.log("signal keys of " + a.userId + " device " + deviceId + (changed ? " published" : " refilled"));
        if (changed) announceSignalDevices(a);
        return deviceId;
    }

    /**
     * Tells the user's devices, and everyone who fetched the user's keys, which signal devices the
     * user has (as the "signal_devices" message the app reads); they fetch the keys of new or
     * changed devices and drop inactive ones.
     */
    private void announceSignalDevices(Account a) {
        Map<String, Object> args;
        Set<String> audience;
        synchronized (store) {
            Map<String, Object> devices = new LinkedHashMap<>();
            for (Map.Entry<String, Map<String, Object>> d : a.signalDevices.entrySet()) {
                Map<String, Object> keys = d.getValue();
                devices.put(d.getKey(), Json.obj("active", keys.get("active"), "model", Json.str(keys, "model"),
                        "modified_ts", keys.get("modified_ts"), "last_login_time", (long) Json.num(keys, "last_login_time", 0),
                        "cv", Json.str(keys, "cv"), "os", Json.str(keys, "os"), "os_version", Json.str(keys, "os_version"),
                        "added_ts", keys.get("added_ts")));
            }
            int generation = ++a.signalGeneration;
            args = Json.obj("content_type", "signal_devices", "message_id", "signal_devices_" + a.userId + "_" + generation,
                    "from", a.userId, "posted_time", store.now(), "generation", generation, "devices", Json.obj(a.userId, devices));
            audience = new LinkedHashSet<>(a.keyRequesters);
            audience.add(a.userId);
        }
        for (String uid : audience) store.deliver(uid, "put_message", args, Json.str(args, "message_id"), null);
    }

    /**
     * Each asked active device's key bundle; a one-time pre key is handed out once, and a device
     * left with 10 or fewer is told so (pre_key_count) to upload more. The asker is told later
     * when the devices change.
     */
    private void getKeys(Request req, Response res) throws IOException {
        Session s = auth(req);
        Map<String, Object> body = req.json();
        Map<String, Object> out = new LinkedHashMap<>();
        List<Map<String, Object>> lowCounts = new ArrayList<>();
        synchronized (store) {
            for (Map.Entry<String, Object> e : body.entrySet()) {
                Account a = store.account(e.getKey());
                if (a == null) continue;
                if (!a.userId.equals(s.userId)) a.keyRequesters.add(s.userId);
                @SuppressWarnings("unchecked") List<Object> wanted = e.getValue() instanceof List ? (List<Object>) e.getValue() : new ArrayList<>();
                boolean all = wanted.isEmpty() || wanted.contains("*");
                List<Object> devices = new ArrayList<>();
                for (Map.Entry<String, Map<String, Object>> d : a.signalDevices.entrySet()) {
                    if (!all && !wanted.contains(d.getKey()) && !wanted.contains(Long.parseLong(d.getKey()))) continue;
                    Map<String, Object> keys = d.getValue();
                    if (!Boolean.TRUE.equals(keys.get("active"))) continue;
                    Map<String, Object> signed = new LinkedHashMap<>(Json.map(keys, "signed_pre_key") == null ? new LinkedHashMap<>() : Json.map(keys, "signed_pre_key"));
                    signed.put("key_id", (long) Json.num(signed, "key_id", 0));
                    Map<String, Object> device = Json.obj("signal_device_id", keys.get("signal_device_id"),
                            "identity_key", Json.str(keys, "identity_key"), "registration_id", (long) Json.num(keys, "registration_id", 0),
                            "signed_pre_key", signed, "added_ts", keys.get("added_ts"), "modified_ts", keys.get("modified_ts"));
                    Map<String, Object> preKeys = Json.map(keys, "pre_keys");
                    if (preKeys != null && !preKeys.isEmpty()) {
                        String id = preKeys.keySet().iterator().next();
                        device.put("pre_key", Json.obj("key_id", Long.parseLong(id), "public_key", String.valueOf(preKeys.remove(id))));
                        if (preKeys.size() <= 10) {
                            lowCounts.add(Json.obj("content_type", "pre_key_count", "from", a.userId, "to", a.userId,
                                    "message_id", "pre_key_count_" + a.userId + "_" + d.getKey() + "_" + store.token(8),
                                    "posted_time", store.now(), "signal_device_id", d.getKey(), "count", preKeys.size()));
                        }
                    }
                    devices.add(device);
                }
                out.put(a.userId, Json.obj("devices", devices));
            }
        }
        for (Map<String, Object> count : lowCounts) store.deliver(Json.str(count, "from"), "put_message", count, Json.str(count, "message_id"), null);
        res.json(200, Json.obj("pre_keys", out));
    }

    // ---- Pro+AI: transcription (Speech), summaries, translation (texts from AiText) ----

    /**
     * Transcription, translation and summaries are Pro+AI features; purchases are never paid here,
     * so only an account that a test made Pro+AI (StubServer.setProPlusAi) gets them. Null after
     * answering 403.
     */
    private Session proOnly(Request req, Response res) throws IOException {
        Session s = auth(req);
        req.drain();
        if (me(s).proPlusAi) return s;
        server.log(req.path + " refused for " + s.userId + ": account is not Pro");
        res.json(403, Json.obj("error", "This feature needs Lanvodex Pro.", "is_pro", false));
        return null;
    }

    /** The high water mark the account last acknowledged its timeline up to (test hook). */
    String timelineAck(String userId) {
        Account a = store.account(userId);
        return a == null ? "" : a.timelineAck;
    }

    /** A team that its business's admin makes (outside the app); its members are told their teams changed. */
    void addTeam(String business, String teamId, String name, String description, String... userIds) {
        Store.Team t = new Store.Team();
        t.teamId = teamId;
        t.name = name;
        t.description = description;
        t.business = business;
        t.members.addAll(List.of(userIds));
        synchronized (store) {
            store.teams.put(teamId, t);
        }
        for (String uid : userIds) {
            store.deliver(uid, "put_message", Json.obj("message_id", "tc." + store.token(9), "content_type", "teams_changed",
                    "posted_time", store.now()), null, null);
        }
        server.log("team " + teamId + " (" + name + ") of " + business + " with " + userIds.length + " members");
    }

    /** Marks the account Pro+AI (or not) and sends its devices the capabilities, as an upgrade does. */
    void setProPlusAi(String userId, boolean on) {
        Account a = store.account(userId);
        if (a == null) throw new IllegalArgumentException("no account " + userId);
        a.proPlusAi = on;
        double now = store.now();
        Map<String, Object> keys = new LinkedHashMap<>();
        if (on) keys.put("lanvodex_ai_access", true);
        // Pro's own features come with it, under the keys the app stores them by.
        if (on) for (String k : new String[] {"xnotif", "interrupt", "extra_themes", "export_vox", "usernames", "notif_buttons", "msgshare", "revox", "widget"}) keys.put(k, true);
        Map<String, Object> args = Json.obj("message_id", "au." + store.token(9), "content_type", "account_upgrade",
                "posted_time", now, "capabilities", Json.obj("expiry_date", now + 30 * 24 * 3600, "capability_keys", keys));
        store.deliver(userId, "put_message", args, "account_upgrade." + userId, null);
        server.log(userId + (on ? " is now Pro+AI" : " is no longer Pro+AI"));
    }

    /** The message an AI request names (query message_id), when the user may read it. */
    private Message aiTarget(Request req, Session s) {
        Message m = store.message(req.q("message_id"));
        if (m == null || m.recalled || m.args == null) throw new Failure(404, "no message " + req.q("message_id"));
        if (!canRead(s.userId, m)) throw new Failure(403, "not a member of this thread");
        return m;
    }

    private String senderName(Message m) {
        String name = Json.str(m.args, "sender_name");
        if (!name.isEmpty()) return name;
        Account a = store.account(m.from);
        String full = a == null ? "" : (a.first + " " + a.last).trim();
        return full.isEmpty() ? m.from : full;
    }

    /**
     * Answers an AI request about a message: the reply is the message's header carrying the result
     * in its body, and the same result goes to the user's devices as an update that refers to the
     * message, so that it is stored with it.
     */
    private void answerAbout(Response res, Session s, Message m, String contentType, String subType, String text, String language)
            throws IOException {
        double now = store.now();
        Map<String, Object> update = Json.obj("message_id", "ai." + store.token(9), "thread_id", m.threadId,
                "content_type", contentType, "from", m.from, "to", List.of(s.userId), "refers_to", List.of(m.messageId),
                "body", text, "posted_time", now, "create_time", now);
        if (subType != null) update.put("sub_content_type", subType);
        if (language != null) update.put("response_language", language);
        store.deliver(s.userId, "put_message", update, Json.str(update, "message_id"), null);
        Map<String, Object> reply = new LinkedHashMap<>(update);
        reply.put("message_id", m.messageId);
        // A failure has no result for the reply to carry; the update says why.
        if (subType != null && subType.endsWith("_failed")) reply.put("body", "");
        server.log(contentType + " of " + m.messageId + " for " + s.userId + ": " + text.replace('\n', ' '));
        res.json(200, reply);
    }

    private void transcribe(Request req, Response res) throws IOException, InterruptedException {
        Session s = proOnly(req, res);
        if (s == null) return;
        Message m = aiTarget(req, s);
        if (!"audio".equals(Json.str(m.args, "content_type"))) throw new Failure(400, "only audio messages are transcribed");
        Body body = store.body(m.messageId);
        String text = body == null ? "" : Speech.transcribe(body.read(0, 0));
        if (text.isEmpty()) {
            answerAbout(res, s, m, "transcription_update", "transcription_failed", "No speech was recognised in this voice message.", null);
        } else {
            answerAbout(res, s, m, "transcription_update", null, text, null);
        }
    }

    private void summarizeMessage(Request req, Response res) throws IOException {
        Session s = proOnly(req, res);
        if (s == null) return;
        Message m = aiTarget(req, s);
        String text = AiText.messageText(m.args, senderName(m));
        if (text.isEmpty()) throw new Failure(400, "the message has no text to summarize");
        boolean paragraphs = "paragraphs".equals(req.q("summary_style"));
        answerAbout(res, s, m, "summary_update", "summary_data", AiText.summarizeMessage(senderName(m), text, paragraphs), null);
    }

    private void translate(Request req, Response res) throws IOException {
        Session s = proOnly(req, res);
        if (s == null) return;
        Message m = aiTarget(req, s);
        String to = req.q("translate_to");
        int column = AiText.language(to);
        if (column < 0) throw new Failure(400, "no translation into " + to);
        String text = AiText.messageText(m.args, senderName(m));
        if (text.isEmpty()) throw new Failure(400, "the message has no text to translate");
        answerAbout(res, s, m, "translation_update", "translation_data", AiText.translate(text, column), to);
    }

    /**
     * Summarizes the thread's messages posted between start_date and end_date (ISO-8601). The
     * summary goes to the user's devices as a chat_summary_update message under the message_id the
     * app chose; a period without messages gives a chat_summary_failed one.
     */
    private void summarizeChat(Request req, Response res) throws IOException {
        Session s = proOnly(req, res);
        if (s == null) return;
        ChatThread t = store.thread(req.q("thread_id"));
        if (t == null) throw new Failure(404, "no thread " + req.q("thread_id"));
        synchronized (t) {
            if (!t.members.contains(s.userId)) throw new Failure(403, "not a member of thread " + t.threadId);
        }
        String messageId = req.q("message_id");
        if (messageId.isEmpty()) throw new Failure(400, "message_id missing");
        double start, end;
        try {
            start = Instant.parse(req.q("start_date")).toEpochMilli() / 1000.0;
            end = Instant.parse(req.q("end_date")).toEpochMilli() / 1000.0;
        } catch (DateTimeParseException e) {
            throw new Failure(400, "start_date and end_date must be ISO-8601 times");
        }
        List<Message> picked = new ArrayList<>();
        synchronized (store) {
            for (Message m : store.messages.values()) {
                if (!t.threadId.equals(m.threadId) || m.recalled || m.args == null || m.posted < start || m.posted > end) continue;
                if (Set.of("text", "audio", "image", "video").contains(Json.str(m.args, "content_type"))) picked.add(m);
            }
        }
        picked.sort((x, y) -> Double.compare(x.posted, y.posted));
        List<String[]> lines = new ArrayList<>();
        for (Message m : picked) {
            String text = AiText.messageText(m.args, senderName(m));
            if (!text.isEmpty()) lines.add(new String[] {senderName(m), text});
        }
        boolean ok = !lines.isEmpty();
        String summary = ok ? AiText.summarizeChat(lines, "paragraphs".equals(req.q("summary_style")))
                : "No messages to summarize in this period.";
        double now = store.now();
        Map<String, Object> args = Json.obj("message_id", messageId, "thread_id", t.threadId, "content_type", "chat_summary_update",
                "sub_content_type", ok ? "chat_summary_data" : "chat_summary_failed", "from", s.userId, "to", List.of(s.userId),
                "body", summary, "posted_time", now, "create_time", now, "normalized_create_time", now);
        store.deliver(s.userId, "put_message", args, messageId, null);
        server.log("chat summary of " + t.threadId + " for " + s.userId + ": " + summary.replace('\n', ' '));
        res.json(200, args);
    }

    // =============================================================================================
    // Purchases, configuration, reporting
    // =============================================================================================

    /** No purchase can be verified here (no billing back end), so every receipt is answered unpaid. */
    private void validatePurchase(Request req, Response res) throws IOException {
        Session s = auth(req);
        Map<String, Object> body = req.json();
        server.log("validate_purchase from " + s.userId + " for " + Json.str(body, "sku") + ": not paid");
        res.json(400, Json.obj("error", "purchase could not be verified", "appstore_validated", false));
    }

    private void appConfigs(Request req, Response res) throws IOException {
        req.drain();
        res.json(200, server.appConfigs());
    }

    private void checkVersion(Request req, Response res) throws IOException {
        req.drain();
        res.json(200, Json.obj("version_ok", true, "force_upgrade", false));
    }

    private void report(Request req, Response res) throws IOException {
        String text = req.text();
        synchronized (store) {
            if (req.path.startsWith("metrics")) {
                Map<String, Object> m = Json.parseObject(text);
                if (m != null) store.metrics.add(m);
            } else {
                store.logs.add(text);
            }
        }
        res.json(200, Json.obj("received", text.length()));
    }

    // =============================================================================================

    private static long parseLong(String s, long dflt) {
        if (s == null || s.isEmpty()) return dflt;
        try {
            return (long) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static double parseDouble(String s, double dflt) {
        if (s == null || s.isEmpty()) return dflt;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
