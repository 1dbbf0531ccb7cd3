package com.talvivel.android.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.talvivel.android.Constants;
import com.talvivel.android.R;
import com.talvivel.android.TalvivelService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Client of the invite server (JSON over HTTP). The server address is the "talvivel_api_host"
 * setting in the library's preferences, or the talvivel_api_host string when it is not set; it is
 * "host", "host:port" (HTTPS) or a full "http://" / "https://" base URL.
 * Every call blocks, so it runs on a background task; a failed call returns null (or false).
 */
public class Api {
	private static final Api _instance = new Api();

	public static Api getInstance() { return _instance; }

	private Api() {}

	private static final int TIMEOUT_MS = 15000;

	/**
	 * Sends the invites. The server sends the email invites itself and answers with the text of the
	 * SMS invites ("sms"), which the caller sends from the device.
	 */
	public HashMap<String, String> sendInvites(String inviterName, String inviterEmail,
			HashMap<String, HashMap<String, String>> smsInvitees,
			HashMap<String, HashMap<String, String>> emailInvitees, String rewardId) {
		try {
			JSONObject body = new JSONObject();
			body.put("inviter_name", inviterName);
			body.put("inviter_email", inviterEmail);
			body.put("reward_id", rewardId);
			body.put("sms_invitees", toJson(smsInvitees));
			body.put("email_invitees", toJson(emailInvitees));
			JSONObject response = post("invites/send", body);
			if (response == null) {
				return null;
			}
			HashMap<String, String> result = new HashMap<String, String>();
			Iterator<String> keys = response.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				result.put(key, response.isNull(key) ? null : response.optString(key));
			}
			return result;
		} catch (JSONException e) {
			TalvivelService.log(Constants.LOG_LEVEL.ERROR, "Api - sendInvites - " + e.toString());
			return null;
		}
	}

	/**
	 * Asks the server to send an invite again; an SMS invite comes back as "sms" and "to_phone"
	 * for the device to send.
	 */
	public HashMap<String, Object> resendInvite(String inviteId) {
		try {
			JSONObject body = new JSONObject();
			body.put("invite_id", inviteId);
			JSONObject response = post("invites/resend", body);
			return response == null ? null : toMap(response);
		} catch (JSONException e) {
			TalvivelService.log(Constants.LOG_LEVEL.ERROR, "Api - resendInvite - " + e.toString());
			return null;
		}
	}

	/**
	 * The app's remote configs (see the KEY_ constants of Configs).
	 */
	public HashMap<String, Object> getConfigs() {
		try {
			JSONObject response = request("GET", "configs", null);
			return response == null ? null : toMap(response);
		} catch (JSONException e) {
			TalvivelService.log(Constants.LOG_LEVEL.ERROR, "Api - getConfigs - " + e.toString());
			return null;
		}
	}

	public boolean trackEvents(List<JSONObject> events) {
		try {
			JSONObject body = new JSONObject();
			body.put("events", new JSONArray(events));
			return post("events", body) != null;
		} catch (JSONException e) {
			TalvivelService.log(Constants.LOG_LEVEL.ERROR, "Api - trackEvents - " + e.toString());
			return false;
		}
	}

	private JSONObject post(String path, JSONObject body) throws JSONException {
		body.put("app_key", TalvivelService.getInstance().getAppKey());
		return request("POST", path, body);
	}

	private JSONObject request(String method, String path, JSONObject body) throws JSONException {
		HttpURLConnection connection = null;
		try {
			String url = getBaseUrl() + path;
			if (body == null) {
				url += "?app_key=" + URLEncoder.encode(TalvivelService.getInstance().getAppKey(), "UTF-8");
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestProperty("Accept", "application/json");
			if (body != null) {
				byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				connection.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = connection.getOutputStream();
				out.write(bytes);
				out.close();
			}
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				TalvivelService.log(Constants.LOG_LEVEL.ERROR, "Api - " + path + " - HTTP " + code);
				return null;
			}
			String text = readAll(connection.getInputStream());
			return TextUtils.isEmpty(text) ? new JSONObject() : new JSONObject(text);
		} catch (IOException e) {
			TalvivelService.log(Constants.LOG_LEVEL.ERROR, "Api - " + path + " - " + e.toString());
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private String getBaseUrl() {
		Context context = TalvivelService.getInstance().getContext();
		String host = context.getSharedPreferences("come.talvivel.android.PREFERENCES", Context.MODE_PRIVATE)
				.getString("talvivel_api_host", context.getString(R.string.talvivel_api_host));
		String base = host.startsWith("http://") || host.startsWith("https://") ? host : "https://" + host;
		return base.endsWith("/") ? base : base + "/";
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	private static JSONObject toJson(HashMap<String, HashMap<String, String>> invitees) throws JSONException {
		JSONObject json = new JSONObject();
		if (invitees != null) {
			for (Map.Entry<String, HashMap<String, String>> entry : invitees.entrySet()) {
				json.put(entry.getKey(), new JSONObject(entry.getValue()));
			}
		}
		return json;
	}

	/**
	 * The values are kept as text: the callers read them as strings, and Configs stores the map
	 * with Java serialization.
	 */
	private static HashMap<String, Object> toMap(JSONObject json) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, json.isNull(key) ? null : json.optString(key));
		}
		return map;
	}
}
