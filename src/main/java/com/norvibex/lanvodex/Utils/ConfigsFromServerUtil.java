/*
 * Keeps one process-wide copy of server-sent app configuration, loaded first from a private
 * SharedPreferences cache and refreshed by a request to the app configs endpoint. The static
 * getters go through getInstance, which starts a request only when nothing is cached and none is
 * in flight. They then read a nested config section and return the caller's default when the cache
 * is not initialized or a key is missing or of the wrong type. The response delegate either
 * replaces the whole cache or patches single sections, stores the result with its version, and
 * clears the in-flight flag last. A stored start time measures how long the request took for
 * analytics events.
 */
package com.norvibex.lanvodex.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.contacts.Profile;

import java.util.Comparator;
import java.util.IllegalFormatException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigsFromServerUtil {
    /**
     * Top-level response key listing the variation values the server still accepts; the delegate
     * matches each cached section's variation against it.
     */
    public static final String VALID_CONFIGS_VARIATIONS_KEY = "configs_variations";
    /**
     * Key inside a config section holding that section's variation value.
     */
    public static final String CONFIG_VARIATION_KEY = "variation_key";


    public static final boolean MATCHED_CONTACTS_DONE_CHECKMARK_BUTTON_OP_DEFAULT_VALUE = true;
    public static final boolean MATCHED_CONTACTS_DONE_BUTTON_OP_DEFAULT_VALUE = false;
    public static final boolean MATCHED_CONTACTS_SDONE_BOTTOM_BUTTON_OP_DEFAULT_VALUE = false;
    public static final boolean MATCHED_CONTACTS_SELECT_ALL_BOTTOM_OP_DEFAULT_VALUE = false;
    public static final boolean MATCHED_CONTACTS_SELECT_ALL_TOP_OP_DEFAULT_VALUE = false;

    public static final String FRIENDS_AND_CONTACT_HEADER_KEY = "friends_and_contact_header";
    public static final String FRIENDS_AND_CONTACT_VOX_BUTTON_KEY = "friends_and_contact_vox_button";
    public static final String INVITE_TEXT_SMS_KEY = "invite_text_sms";
    public static final String INVITE_TEXT_SMS_USER_KEY = "invite_text_sms_user";

    public static final String MATCHED_CONTACTS_HEADER_KEY = "matched_contacts_header";
    public static final String MATCHED_CONTACTS_INIT_MESSAGE = "mc_init_msg";
    public static final String MATCHED_CONTACTS_CREATE_BUTTON_TEXT = "matched_contacts_create_button_text";
    public static final String MATCHED_CONTACTS_LIST_MESSAGE = "matched_contacts_list_message";
    public static final String MATCHED_CONTACTS_CREATE_BUTTON_SIZE = "matched_contacts_create_button_size";

    public static final String SHOW_MATCHED_CONTACTS_PAGE = "show_matched_contacts_page";
    public static final String MATCHED_CONTACTS_START_SELECTED_ALL = "mc_start_selected_all";
    public static final String MATCHED_CONTACTS_SELECT_ALL_BOTTOM_OP = "mc_select_all_bottom";
    public static final String MATCHED_CONTACTS_SELECT_ALL_TOP_OP = "mc_select_all_top";
    public static final String MATCHED_CONTACTS_DONE_BUTTON_OP = "enable_mc_action_text_button";
    public static final String MATCHED_CONTACTS_DONE_CHECKMARK_BUTTON_OP = "enable_mc_action_checkmark_button";
    public static final String MATCHED_CONTACTS_DONE_BUTTON_TEXT = "mc_action_text_button_value";
    public static final String MATCHED_CONTACTS_SDONE_BOTTOM_BUTTON_OP = "enable_mc_action_bottom";
    public static final String MATCHED_CONTACTS_SEND_INIT_MESSAGE_OP = "mc_send_init_msg";

    public static final String ADDRESS_BOOK_SHOW_THRESHOLD_OP = "show_ab_match_threshold";
    public static final String SELECT_ALL_TOP_OP = "select_all_top";
    public static final String SELECT_ALL_BOTTOM_OP = "select_all_bottom";
    public static final String SELECT_ALL_TOP_INVITE_OP = "select_all_invite_top";
    public static final String SELECT_ALL_BOTTOM_INVITE_OP = "select_all_invite_bottom";

    public static final String SHOW_ADDRESS_BOOK_OP = "show_ab_contacts";
    public static final String ADDRESS_BOOK_INTERSPERSE_SETTING_OP = "ab_intersperse";
    /**
     * Values of the ab_intersperse option that NuxComparator switches on; any other value gives
     * plain name order.
     */
    public static final String ADDRESS_BOOK_INTERSPERSE_AFTER_VALUE = "end";
    public static final String ADDRESS_BOOK_INTERSPERSE_BEFORE_VALUE = "beginning";
    public static final String ADDRESS_BOOK_INTERSPERSE_MIXED_VALUE = "intersperse";

    public static final String ACTION_LABEL_ON_LANVODEX_OP = "action_label_on_lanvodex";
    public static final String ACTION_LABEL_INVITE_SMS_OP = "action_label_invite_sms";
    public static final String ACTION_LABEL_INVITE_EMAIL_OP = "action_label_invite_email";
    public static final String ACTION_LABEL_INVITE_TO_LANVODEX_OP = "action_label_invite_text";
    public static final String ACTION_LABEL_INVITED_ON_LANVODEX_OP = "action_label_invited_on_lanvodex_text";

    public static final String YOUR_PROFILE_SHOW_PROFILE_IMAGE = "profile_flow_show_image";
    public static final String YOUR_PROFILE_SHOW_USERNAME = "profile_flow_show_username";

    public static final String DONT_START_WALKIE_CHAT_THESHOLD = "dont_start_walkie_chat_selected_theshold";
    public static final String START_WALKIE_CHAT = "start_walkie_chat";

    public static final String ACTIVITY_FLOW = "activity_flow";
    public static final String ACTIVITY_FLOW_MATCHED = "matched_contacts";
    public static final String ACTIVITY_FLOW_WALKIE = "walkie";
    public static final String ACTIVITY_FLOW_PROFILE = "profile_username";
    public static final String ACTIVITY_FLOW_T2F = "t2f";
    public static final String BYPASS_T2F = "bypass_t2f";

    /**
     * Name of the private preferences file holding the cached JSON and its version.
     */
    private final static String CONFIGS_FROM_SERVER_SHARED_PREF = "configs_from_server";
    private final static String CONFIGS_FROM_SERVER_SHARED_JSON = "json";
    private final static String CONFIGS_FROM_SERVER_VERSION = "version";
    /**
     * Kept in the application's preferences cache, not in this class's preferences file.
     */
    private static final String START_CALL_TIME = "start_call_time";

    static final com.norvibex.lanvodex.Utils.RVLog logger = new com.norvibex.lanvodex.Utils.RVLog("ConfigsFromServerUtil");
    private static ConfigsFromServerUtil instance = null;
    /**
     * Volatile so that values written by the response delegate are seen by readers on other
     * threads.
     */
    private volatile boolean initialized = false;
    private SharedPreferences sharedPref;
    /**
     * Starts as an empty object, so lookups before any load find nothing and fall back to defaults
     * instead of failing on null.
     */
    private JSONObject stringsFromServerJSON = new JSONObject();
    /**
     * True from the moment a request is sent until the delegate reports success or failure.
     */
    private volatile boolean callingServer = false;

    /**
     * Section names whose variation is checked one by one when the server version is not newer.
     */
    public static String NUX_CONFIG = "nux";
    public static String COMPOSE_FLOW_CONFIG = "compose";

    private ConfigsFromServerUtil() {
        sharedPref = com.norvibex.lanvodex.System.LanvodexApplication.getContext().getSharedPreferences(
                CONFIGS_FROM_SERVER_SHARED_PREF, Context.MODE_PRIVATE);

        // check for cached settings
        if (sharedPref.contains(CONFIGS_FROM_SERVER_SHARED_JSON)) {
            // Set before parsing, so stored text that fails to parse still counts as initialized,
            // with an empty object, and getters return their defaults.
            initialized = true;
            try {
                stringsFromServerJSON = new JSONObject(sharedPref.getString(CONFIGS_FROM_SERVER_SHARED_JSON, "{}"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs only from the synchronized static entry points. The start time is written once and
     * cleared by getNuxMPProp or a full replace, so the tracked duration spans from the first
     * request to its response.
     */
    private static ConfigsFromServerUtil init() {
        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        if (!prefs.contains(START_CALL_TIME)) {
            prefs.write(START_CALL_TIME, "" + Utils.getNowMillis());
        }
        // The instance is created lazily, but callServer runs on every init, even for an existing
        // instance, and does nothing while a request is already in flight.
        if (instance == null) {
            instance = new ConfigsFromServerUtil();
        }

        instance.callServer();

        return instance;
    }

    /**
     * Requests the configs from the server and returns the instance.
     */
    public static synchronized ConfigsFromServerUtil forceGetConfigs() {
        return init();
    }

    public synchronized static ConfigsFromServerUtil getInstance() {
        // An instance that already has cached data is returned without a new request, so only
        // forceGetConfigs refreshes a loaded cache.
        if (instance != null && (instance.initialized || instance.callingServer)) return instance;
        // nothing loaded yet and no request in flight
        return init();
    }

    private synchronized void callServer() {
        // Guards against a second concurrent request; the flag is set before sending and cleared
        // by the delegate.
        if (!callingServer) {
            SessionManagerRequest strRequest = new SessionManagerRequest();
            strRequest.setEndpoint("/1/app_configs");

            strRequest.setDelegate(new GetStringsFromServerDelegate());
            strRequest.setRetryLimit(2);
            strRequest.setMeAsSyncRequest(true);
            callingServer = true;
            try {
                SessionManager.getInstance().request(strRequest);
            } catch (RuntimeException e) {
                // The flag is reset if sending throws, so a later getInstance can try again
                // instead of waiting on a request that never went out.
                callingServer = false;
                throw e;
            }
        }
    }

    @VisibleForTesting
    public void callAppConfig() {
        SessionManagerRequest strRequest = new SessionManagerRequest();
        strRequest.setEndpoint("/1/app_configs");

        strRequest.setDelegate(new GetStringsFromServerDelegate());
        strRequest.setRetryLimit(2);
        strRequest.setMeAsSyncRequest(true);
        SessionManager.getInstance().request(strRequest);
    }

    public static void clearConfigs() {
        // After this, initialized and callingServer are both false, so the next getInstance starts
        // a request. The stored version stays, but with the JSON removed the delegate replaces the
        // whole cache whatever version arrives.
        instance.initialized = false;
        instance.stringsFromServerJSON = new JSONObject();
        instance.callingServer = false;
        instance.sharedPref.edit().remove(CONFIGS_FROM_SERVER_SHARED_JSON).apply();
    }

    public static JSONObject getConfigFromServer(String configName) {
        // Returns a fresh empty object when not initialized or when the section is absent, so
        // callers can chain opt lookups without null checks.
        if (!getInstance().initialized) return new JSONObject();
        JSONObject configOp = getInstance().stringsFromServerJSON.optJSONObject(configName);
        if (configOp == null) configOp = new JSONObject();
        return configOp;
    }

    /**
     * Get the configOptionalFromConfig specified.
     * If it is not present, return defaultValue
     */
    public static boolean getConfigOptionFromServerBoolean(String configName,
                                                           String configOption,
                                                           boolean defaultValue) {
        // Calling getInstance here may start a request as a side effect; the current call still
        // answers from whatever is cached now.
        if (!getInstance().initialized) return defaultValue;
        JSONObject config = getConfigFromServer(configName);
        try {
            // A missing key or a value that cannot be read as a boolean throws JSONException,
            // which is mapped to defaultValue.
            return config.getBoolean(configOption);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * Get the configOptionalFromConfig specified.
     * If it is not present, return defaultValue
     */
    public static String getConfigOptionFromServerString(String configName,
                                                         String configOption,
                                                         String defaultValue) {
        if (!getInstance().initialized) return defaultValue;
        JSONObject config = getConfigFromServer(configName);
        try {
            return config.getString(configOption);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    @Nullable
    public static JSONArray getConfigOptionFromServerJSONArray(String configName, String configOption) {
        // Unlike the other getters, there is no default here; null covers not initialized, a
        // missing section, a missing key and a non-array value.
        if (!getInstance().initialized) return null;
        JSONObject config = getConfigFromServer(configName);
        try {
            return config.getJSONArray(configOption);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Get the configOptionalFromConfig specified.
     * If it is not present, return defaultValue
     */
    public static int getConfigOptionFromServerInt(String configName, String configOption,
                                                   int defaultValue) {
        if (!getInstance().initialized) return defaultValue;
        JSONObject config = getConfigFromServer(configName);
        try {
            return config.getInt(configOption);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public static String getConfigOptionFromServerString(String configName,
                                                         String configOption,
                                                         String defaultValue,
                                                         String... formatMacros) {
        if (!getInstance().initialized) return defaultValue;
        JSONObject config = getConfigFromServer(configName);
        // optString gives defaultValue when the key is absent, and an empty server string also
        // falls back to defaultValue on the next line.
        String str = config.optString(configOption, defaultValue);
        if (TextUtils.isEmpty(str)) return defaultValue;
        try {
            // Each macro is applied in its own String.format call with one argument, so later
            // placeholders must be escaped. For example, "Hi %s from %%s" with ("Ann", "Bob")
            // becomes "Hi Ann from %s", then "Hi Ann from Bob". An unescaped second %s fails the
            // first call and returns defaultValue.
            if (formatMacros != null) {
                for (String string : formatMacros) {
                    str = String.format(str, string);
                }
            }
            return str;
        } catch (IllegalFormatException | NullPointerException exception) {
            return defaultValue;
        }
    }

    public static String getStringFromServerIfExist(String key, String defaultValue, String... formatMacros) {
        if (!getInstance().initialized) return defaultValue;
        // Reads a top-level key of the cached JSON rather than an option inside a config section.
        String str = getInstance().stringsFromServerJSON.optString(key);
        if (TextUtils.isEmpty(str)) return defaultValue;
        try {
            if (formatMacros != null) {
                for (String string : formatMacros) str = String.format(str, string);
            }
            return str;
        } catch (IllegalFormatException | NullPointerException exception) {
            return defaultValue;
        }
    }

    /**
     * Compares two profile names based on the nux address book setting
     */
    public static class NuxComparator implements Comparator<Object> {
        /**
         * The setting is read once when the comparator is built, so a comparator created before
         * configs load keeps the mixed default.
         */
        private String sortSetting = "";

        public NuxComparator() {
            sortSetting = getConfigOptionFromServerString(NUX_CONFIG,
                    ADDRESS_BOOK_INTERSPERSE_SETTING_OP,
                    ADDRESS_BOOK_INTERSPERSE_MIXED_VALUE);
        }

        public NuxComparator(String configOp) {
            sortSetting = getConfigOptionFromServerString(configOp, ADDRESS_BOOK_INTERSPERSE_SETTING_OP,
                    ADDRESS_BOOK_INTERSPERSE_MIXED_VALUE);
        }

        @Override
        public int compare(Object o1, Object o2) {
            // Both arguments must be Profile instances, or the cast throws ClassCastException.
            Profile lhs = (Profile) o1;
            Profile rhs = (Profile) o2;
            switch (sortSetting) {
                // For "end", profiles with an empty user id sort after those with one. When both
                // have an id or both lack one, neither test here or in the next case can match,
                // and control falls through to name order.
                case ADDRESS_BOOK_INTERSPERSE_AFTER_VALUE:
                    if (StringUtils.isEmpty(lhs.getUserId()) && !StringUtils.isEmpty(rhs.getUserId())) {
                        return 1;
                    } else if (StringUtils.isEmpty(rhs.getUserId()) && !StringUtils.isEmpty(lhs.getUserId())) {
                        return -1;
                    }

                // "beginning" is the mirror image: profiles without a user id come first, and ties
                // go on to name order.
                case ADDRESS_BOOK_INTERSPERSE_BEFORE_VALUE:
                    if (StringUtils.isEmpty(lhs.getUserId()) && !StringUtils.isEmpty(rhs.getUserId())) {
                        return -1;
                    } else if (StringUtils.isEmpty(rhs.getUserId()) && !StringUtils.isEmpty(lhs.getUserId())) {
                        return 1;
                    }
                default:
                    return defaultCase(lhs, rhs);
            }
        }

        private int defaultCase(Profile lhs, Profile rhs) {
            // names starting with a letter come first, then case-insensitive order
            String lhsName = StringUtils.defaultString(lhs.getDisplayName(), "");
            String rhsName = StringUtils.defaultString(rhs.getDisplayName(), "");
            // Only the first character decides the group; an empty or null name counts as not
            // starting with a letter.
            boolean isLetterLHS = !lhsName.isEmpty() && Character.isLetter(lhsName.charAt(0));
            boolean isLetterRHS = !rhsName.isEmpty() && Character.isLetter(rhsName.charAt(0));

            // Within a group, names compare case-insensitively. For example, "bob" and "Alice"
            // give Alice first, while "1abc" and "zed" give zed first because only zed starts with
            // a letter.
            if ((isLetterLHS && isLetterRHS) || (!isLetterLHS && !isLetterRHS)) {
                return lhsName.compareToIgnoreCase(rhsName);
            } else if (isLetterLHS) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    private class GetStringsFromServerDelegate extends SimpleRVNetClientDelegate {
        @Override
        public void didReceiveJSONObject(SessionManagerRequest strRequest, JSONObject jsonObject) {
            // A response without a version reads as -1, and a missing stored version reads as 0,
            // so an unversioned response never counts as newer than the cache.
            int version = jsonObject.optInt(CONFIGS_FROM_SERVER_VERSION, -1);
            // With no cached JSON, any response replaces everything, whatever its version.
            if (sharedPref.contains(CONFIGS_FROM_SERVER_SHARED_JSON)) {
                int sharedPrefVersion = sharedPref.getInt(CONFIGS_FROM_SERVER_VERSION, 0);
                // For example, with stored version 3, a response with version 4 replaces the whole
                // cache. A response with version 3 or lower only replaces the nux and compose
                // sections whose cached variation is no longer listed as valid.
                if (version > sharedPrefVersion) {
                    processResponseFromServer(jsonObject, version);
                } else {
                    JSONArray jsonArray = jsonObject.optJSONArray(VALID_CONFIGS_VARIATIONS_KEY);
                    if (jsonArray == null) jsonArray = new JSONArray();
                    checkVariationValidity(NUX_CONFIG, jsonArray, jsonObject, version);
                    checkVariationValidity(COMPOSE_FLOW_CONFIG, jsonArray, jsonObject, version);

                }
            } else {
                processResponseFromServer(jsonObject, version);
            }
            // Cleared only after processing. While the response is handled, getInstance calls from
            // the helpers still see a request in flight and do not send another.
            callingServer = false;
        }

        private void checkVariationValidity(String configName, JSONArray validVariations, JSONObject jsonObject, int version) {
            JSONArray jsonArray;
            String serverConfig;
            // Reads the variation currently cached for this section through the public getter; an
            // absent value gives "", which matches no listed string unless the server lists "".
            serverConfig = getConfigOptionFromServerString(configName, CONFIG_VARIATION_KEY, "");
            jsonArray = validVariations;
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // The elements are compared with equals against a String, so non-string
                    // entries in the list never count as a match.
                    if (jsonArray.get(i).equals(serverConfig)) {
                        return;
                    }
                }
                // Reached only when no listed variation matched, so this section is replaced with
                // the response's copy.
                processResponseFromServerPerConfig(jsonObject, version, configName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void processResponseFromServerPerConfig(JSONObject jsonObject, int version, String configName) {
            try {
                // Only this section of the cached object is replaced, but the whole cache is
                // written back, stamped with the response's version.
                stringsFromServerJSON.putOpt(configName, jsonObject.optJSONObject(configName));
                sharedPref.edit().putString(CONFIGS_FROM_SERVER_SHARED_JSON,
                        stringsFromServerJSON.toString())
                        .putInt(CONFIGS_FROM_SERVER_VERSION, version).apply();
                initialized = true;
                // getNuxMPProp also clears the stored start time, so the next init records a fresh
                // one.
                JSONObject properties = getNuxMPProp();
                try {
                    properties.put("server_config", getConfigOptionFromServerString(NUX_CONFIG, CONFIG_VARIATION_KEY, ""));
                } catch (JSONException e) {
                    //DO Nothing
                }
                LanvodexApplication.getInstance().trackMixPanelEvent("/nux_configs", properties);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void processResponseFromServer(JSONObject jsonObject, int version) {
            // A full replace adopts the response object itself as the cache and sends no analytics
            // event; the start time is removed directly.
            stringsFromServerJSON = jsonObject;
            sharedPref.edit().putString(CONFIGS_FROM_SERVER_SHARED_JSON,
                    stringsFromServerJSON.toString())
                    .putInt(CONFIGS_FROM_SERVER_VERSION, version).apply();
            initialized = true;
            LanvodexApplication.getInstance().getPreferences().remove(START_CALL_TIME);
        }

        @Override
        public void didFailWithError(SessionManagerRequest strRequest, String errorString, int statusCode) {
            // Cleared first so that, when nothing is cached, the next getInstance sends a new
            // request.
            callingServer = false;
            JSONObject properties = getNuxMPProp();
            try {
                properties.put("error", errorString);
                properties.put("error_code", statusCode);
            } catch (JSONException e) { /* do nothing */ }
            LanvodexApplication.getInstance().trackMixPanelEvent("/nux_configs/failure", properties);
        }

        private JSONObject getNuxMPProp() {
            PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
            // The duration is now minus the stored start, for example 1800 - 1000 = 800 ms. If no
            // start was stored it reads "0", and the duration equals the current time in millis.
            long prevTime = Long.parseLong(prefs.read(START_CALL_TIME, "0"));
            long nowTime = Utils.getNowMillis();
            prefs.remove(START_CALL_TIME);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("duration", nowTime - prevTime);
            } catch (JSONException e) { /* do nothing */ }
            return jsonObject;
        }
    }
}
