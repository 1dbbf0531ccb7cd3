/*
 * Handles the Play Store install-referrer broadcast and resolves profile deep links. onReceive
 * decodes the referrer query string and routes its path value by prefix into thread or username
 * keys, plus email and suggested-user values. Each value goes both into the "lanvodex_prefs"
 * editor and into the intent's own extras bundle, which is then posted through MessageBroker.
 * enterProfilePage separately asks the server for the user id behind a username and, on success,
 * opens PublicProfileActivity through a nested delegate and runnable.
 */
package com.norvibex.lanvodex.Intents;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.text.TextUtils;

import com.norvibex.lanvodex.LanvodexMainActivity;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate;
import com.norvibex.lanvodex.Profile.PublicProfileActivity;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.ActivityUtils;
import com.norvibex.lanvodex.Utils.RVLog;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Handles the install referrer broadcast. It parses the "referrer" query, stores the values it
 * recognises in "lanvodex_prefs" and republishes them through MessageBroker.
 */
public class ReferrerReceiver extends BroadcastReceiver {

    private final RVLog logger = new RVLog("ReferrerReceiver");
    /**
     * Prefixes are tested with startsWith in declaration order, and only the first match is
     * handled.
     */
    public static final String REFER_PATH_CHATS = "/chats/";
    public static final String REFER_PATH_CONTACT = "/contact/";
    public static final String REFER_PATH_PROFILE = "/profile/";
    public static final String REFER_PATH_U_PROFILE = "/u/";
    /**
     * Query keys read from the decoded referrer; the suggested-user key is also reused as the
     * preference and bundle key.
     */
    public static final String REFER_KEY_PATH = "path";
    public static final String REFER_KEY_SUGID = "suggested_user_id";

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            // Any exception in this block, including a bad UTF-8 decode or a null extras bundle,
            // reaches the outer catch and is only logged.
            if (intent != null && intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
                Bundle bundle = intent.getExtras();
                for (String key : bundle.keySet()) {
                    Object val = bundle.get(key);
                    if (val != null) {
                        logger.info(String.format("%s %s (%s)", key, val.toString(), val.getClass().getName()));
                    }
                }

                String referrer = intent.getStringExtra("referrer");

                SharedPreferences curPrefs = LanvodexApplication.getContext().getSharedPreferences("lanvodex_prefs", 0);
                SharedPreferences.Editor editor = curPrefs.edit();
                editor.putString("lanvodex_refferer", referrer);
                // The bundle written here is the intent's extras object, so the published message
                // carries every original extra plus the parsed keys.
                bundle.putString("lanvodex_refferer", referrer);

                // The editor is applied only inside this branch, so an empty or missing referrer
                // writes nothing to preferences and posts no message.
                if (!TextUtils.isEmpty(referrer)) {

                    String baseQuery = URLDecoder.decode(referrer, "UTF-8");
                    // The decoded text may start with "?", which must be dropped so the first
                    // parameter name parses cleanly.
                    baseQuery = StringUtils.removeStart(baseQuery, "?");

                    UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
                    // Without this flag the sanitizer would discard every parameter, because none
                    // are registered.
                    sanitizer.setAllowUnregisteredParamaters(true);

                    sanitizer.parseQuery(baseQuery);
                    if (sanitizer.hasParameter(REFER_KEY_PATH)) {
                        String path = sanitizer.getValue(REFER_KEY_PATH);
                        if (path.startsWith(REFER_PATH_CHATS)) {
                            // paths like /chats/:thread_id
                            Uri url = Uri.parse(path);
                            List<String> pathArray = url.getPathSegments();
                            if (CollectionUtils.isNotEmpty(pathArray)) {
                                try {
                                    // For a path value of /chats/42, getPathSegments gives [chats,
                                    // 42], so index 1 yields 42; "/chats/" alone has one segment
                                    // and throws here, which the inner catch logs.
                                    String threadId = pathArray.get(1);
                                    editor.putString("thread_id", threadId);
                                    bundle.putString("thread_id", threadId);

                                    // The email comes from the query part of the path value
                                    // itself, separate from the top-level email parameter checked
                                    // below.
                                    String recognised_email = url.getQueryParameter("email");
                                    if (!TextUtils.isEmpty(recognised_email)) {
                                        editor.putString("email", recognised_email);
                                        editor.putBoolean("recognised_email", true);
                                        bundle.putString("email", recognised_email);
                                        bundle.putBoolean("recognised_email", true);
                                    }
                                } catch (Exception e) {
                                    logger.error(e.toString());
                                }
                            }
                        } else if (path.startsWith(REFER_PATH_CONTACT)) {
                            // paths like /contact/:username
                            path = path.replace(REFER_PATH_CONTACT,"");
                            // For /contact/alice the stored username is "alice"; the three
                            // username branches differ only in the prefix they strip.
                            editor.putString("username", path);
                            bundle.putString("username", path);
                        } else if (path.startsWith(REFER_PATH_PROFILE)) {
                            // paths like /profile/:username
                            path = path.replace(REFER_PATH_PROFILE,"");
                            editor.putString("username", path);
                            bundle.putString("username", path);
                        } else if (path.startsWith(REFER_PATH_U_PROFILE)) {
                            // paths like /u/:username
                            path = path.replace(REFER_PATH_U_PROFILE,"");
                            editor.putString("username", path);
                            bundle.putString("username", path);
                        }
                    }
                    // A top-level email overwrites any email taken from a chats path, since it is
                    // written later to the same keys.
                    if (sanitizer.hasParameter("email")) {
                        String email = sanitizer.getValue("email");
                        editor.putString("email", email);
                        editor.putBoolean("recognised_email", true);
                        bundle.putString("email", email);
                        bundle.putBoolean("recognised_email", true);
                    }

                    if (sanitizer.hasParameter(REFER_KEY_SUGID)) {
                        String suggestedUser = sanitizer.getValue(REFER_KEY_SUGID);
                        editor.putString(REFER_KEY_SUGID, suggestedUser);

                        logger.warn(" Suggested User Id " + suggestedUser);

                        // Because this runs after the email checks, a suggested user id always
                        // leaves recognised_email false, even when an email was also present.
                        editor.putBoolean("recognised_email", false);
                        bundle.putString(REFER_KEY_SUGID, suggestedUser);
                        bundle.putBoolean("recognised_email", false);
                    }

                    editor.apply();

                    // Posted only after apply(), so the preferences edit is already queued when
                    // listeners receive the bundle.
                    MessageBroker.postMessage("referrer_property_publish", bundle, true);
                }
            }
        } catch (Exception e) {
            logger.error(e.toString());
        }
    }

    /**
     * @param username username of the person
     * @param activity the activity in which this launched
     */
    public static void enterProfilePage(String username, Activity activity) {
        // The request resolves a username to a user id; the reply is handled asynchronously by
        // FetchUserIdDelegate.
        SessionManagerRequest r = new SessionManagerRequest();
        r.setEndpoint("2/cs/user_id_for_username");
        r.addQueryArg("Rv_session_key", "");
        r.addQueryArg("username", username);
        r.setDelegate(new FetchUserIdDelegate(activity));

        SessionManager.getInstance().request(r);
    }

    /**
     * Holds the activity weakly so a pending request does not keep a finished activity in memory.
     */
    private static class FetchUserIdDelegate extends SimpleRVNetClientDelegate {
        private final WeakReference<Activity> activityReference;

        public FetchUserIdDelegate(Activity activity) {
            this.activityReference = new WeakReference<>(activity);
        }

        @Override
        public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest request, int statusCode, String response) {
            // The reference may already be cleared, so the possibly-null activity is passed to
            // ActivityUtils.runActionIfActivityAlive rather than used directly.
            Activity activity = activityReference.get();
            ActivityUtils.runActionIfActivityAlive(activity, new LaunchPublicProfileRunnable(activity, request, response));

            return null;
        }

        @Override
        public void didFailWithError(SessionManagerRequest request, String error, int statusCode) {
            // Failures take no action, so a lookup error opens no screen.
            switch (statusCode) {
                default: break;
            }
        }

        /**
         * Carries the request and raw response so the JSON parse and launch happen together when
         * the action runs.
         */
        private static class LaunchPublicProfileRunnable implements Runnable {
            private final Activity activity;
            private final SessionManagerRequest request;
            private final String response;

            public LaunchPublicProfileRunnable(Activity activity, SessionManagerRequest request, String response) {
                this.activity = activity;
                this.request = request;
                this.response = response;
            }

            @Override
            public void run() {
                Intent intent = new Intent().setClass(activity, PublicProfileActivity.class);
                try {
                    // Prefers the request's parsed response data, converted back to a string, and
                    // falls back to the raw response text when that is null.
                    JSONObject jsonObject = new JSONObject((request.getResponseData() != null ? request.getResponseData().toString() : response));
                    String userId = jsonObject.getString("user_id");
                    intent.putExtra("user_id", userId);
                } catch (Exception ignored) {
                } finally {
                    // Runs in finally, so the profile screen opens even when parsing fails or
                    // user_id is missing, in which case the intent simply has no user_id extra.
                    activity.startActivityForResult(intent, LanvodexMainActivity.DEEP_LINK_PROFILE);
                }
            }

        }

    }
}
