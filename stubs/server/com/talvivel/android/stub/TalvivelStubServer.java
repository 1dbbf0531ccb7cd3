/*
 * Stand-in for the Talvivel invite server that the vendored invite library (com.talvivel.android,
 * helpers.Api) talks to; the real service can't be had. A small JSON-over-HTTP server on loopback,
 * written from the library's calls: it records the invites it is sent and sends the email invites
 * (kept in a list), answers with the SMS text for the device to send, resends a stored invite,
 * serves the app's remote configs and stores tracked events. Point the library at it with the
 * "talvivel_api_host" setting (getBaseUrl()). Plain Java, no Android classes.
 */
package com.talvivel.android.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TalvivelStubServer {

    /** One invite as the server stored it; kind is "sms" or "email". */
    public static final class Invite {
        public final String id;
        public final String kind;
        public final String to;
        public final String inviteeName;
        public final String inviterName;
        public final String inviterEmail;
        public final String rewardId;

        Invite(String id, String kind, String to, String inviteeName, String inviterName, String inviterEmail, String rewardId) {
            this.id = id;
            this.kind = kind;
            this.to = to;
            this.inviteeName = inviteeName;
            this.inviterName = inviterName;
            this.inviterEmail = inviterEmail;
            this.rewardId = rewardId;
        }
    }

    /** An email the server sent for an email invite. */
    public static final class Email {
        public final String inviteId;
        public final String to;
        public final String text;

        Email(String inviteId, String to, String text) {
            this.inviteId = inviteId;
            this.to = to;
            this.text = text;
        }
    }

    private final String appKey;
    private final String inviteText;
    private final Map<String, Invite> invites = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Email> emailsSent = Collections.synchronizedList(new ArrayList<>());
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> configs = Collections.synchronizedMap(new LinkedHashMap<>());
    private final AtomicInteger nextInviteId = new AtomicInteger(1);
    private HttpServer server;

    /**
     * @param appKey     the app key requests must carry (the app's talvivel_app_key string)
     * @param inviteText the invite text; ${INVITEE_NAME} and ${INVITER_NAME} are filled per invitee
     */
    public TalvivelStubServer(String appKey, String inviteText) {
        this.appKey = appKey;
        this.inviteText = inviteText;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/invites/send", this::handleSend);
        server.createContext("/invites/resend", this::handleResend);
        server.createContext("/configs", this::handleConfigs);
        server.createContext("/events", this::handleEvents);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String getBaseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void putConfig(String key, String value) {
        configs.put(key, value);
    }

    public List<Invite> getInvites() {
        synchronized (invites) {
            return new ArrayList<>(invites.values());
        }
    }

    public List<Email> getEmailsSent() {
        synchronized (emailsSent) {
            return new ArrayList<>(emailsSent);
        }
    }

    public List<String> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    private void handleSend(HttpExchange exchange) throws IOException {
        JsonObject body = readAuthorizedBody(exchange);
        if (body == null) {
            return;
        }
        String inviterName = optString(body, "inviter_name");
        String inviterEmail = optString(body, "inviter_email");
        String rewardId = optString(body, "reward_id");
        JsonObject sms = body.has("sms_invitees") ? body.getAsJsonObject("sms_invitees") : new JsonObject();
        JsonObject email = body.has("email_invitees") ? body.getAsJsonObject("email_invitees") : new JsonObject();

        for (Map.Entry<String, JsonElement> entry : sms.entrySet()) {
            storeInvite("sms", entry.getKey(), entry.getValue().getAsJsonObject(), inviterName, inviterEmail, rewardId);
        }
        for (Map.Entry<String, JsonElement> entry : email.entrySet()) {
            Invite invite = storeInvite("email", entry.getKey(), entry.getValue().getAsJsonObject(), inviterName, inviterEmail, rewardId);
            sendEmail(invite);
        }

        JsonObject response = new JsonObject();
        if (sms.size() > 0) {
            // The device fills in the names per invitee.
            response.addProperty("sms", inviteText);
        }
        respond(exchange, 200, response);
    }

    private void handleResend(HttpExchange exchange) throws IOException {
        JsonObject body = readAuthorizedBody(exchange);
        if (body == null) {
            return;
        }
        Invite invite = invites.get(optString(body, "invite_id"));
        if (invite == null) {
            respond(exchange, 404, error("unknown invite"));
            return;
        }
        JsonObject response = new JsonObject();
        if ("sms".equals(invite.kind)) {
            response.addProperty("sms", fill(invite));
            response.addProperty("to_phone", invite.to);
        } else {
            sendEmail(invite);
        }
        respond(exchange, 200, response);
    }

    private void handleConfigs(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (!"GET".equals(exchange.getRequestMethod()) || query == null || !query.contains("app_key=" + appKey)) {
            respond(exchange, 403, error("bad app key"));
            return;
        }
        JsonObject response = new JsonObject();
        synchronized (configs) {
            for (Map.Entry<String, String> entry : configs.entrySet()) {
                response.addProperty(entry.getKey(), entry.getValue());
            }
        }
        respond(exchange, 200, response);
    }

    private void handleEvents(HttpExchange exchange) throws IOException {
        JsonObject body = readAuthorizedBody(exchange);
        if (body == null) {
            return;
        }
        if (body.has("events")) {
            for (JsonElement event : body.getAsJsonArray("events")) {
                events.add(event.getAsJsonObject().get("name").getAsString());
            }
        }
        respond(exchange, 200, new JsonObject());
    }

    private Invite storeInvite(String kind, String to, JsonObject invitee, String inviterName, String inviterEmail, String rewardId) {
        String id = String.valueOf(nextInviteId.getAndIncrement());
        Invite invite = new Invite(id, kind, to, optString(invitee, "name"), inviterName, inviterEmail, rewardId);
        invites.put(id, invite);
        return invite;
    }

    private void sendEmail(Invite invite) {
        emailsSent.add(new Email(invite.id, invite.to, fill(invite)));
    }

    private String fill(Invite invite) {
        return inviteText.replace("${INVITEE_NAME}", invite.inviteeName == null ? "" : invite.inviteeName)
                .replace("${INVITER_NAME}", invite.inviterName == null ? "" : invite.inviterName);
    }

    private JsonObject readAuthorizedBody(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            respond(exchange, 405, error("POST only"));
            return null;
        }
        JsonObject body;
        try (InputStream in = exchange.getRequestBody()) {
            body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            respond(exchange, 400, error("bad json"));
            return null;
        }
        if (!appKey.equals(optString(body, "app_key"))) {
            respond(exchange, 403, error("bad app key"));
            return null;
        }
        return body;
    }

    private static String optString(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject error(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("error", message);
        return json;
    }

    private static void respond(HttpExchange exchange, int code, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
