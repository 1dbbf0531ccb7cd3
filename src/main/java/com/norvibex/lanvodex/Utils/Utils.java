package com.norvibex.lanvodex.Utils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.emoji2.text.EmojiCompat;

import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.norvibex.lanvodex.ImageControl.Size;
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKt;
import com.norvibex.lanvodex.MessageControl.DaggerDropboxComponent;
import com.norvibex.lanvodex.MessageControl.DropboxComponent;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessageControl.MessageMention;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Preferences.Preferences;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.contacts.ContactsComponent;
import com.norvibex.lanvodex.contacts.ContactsController;
import com.norvibex.lanvodex.contacts.DaggerContactsComponent;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Static helpers shared across the app: error handling, threads, time and duration formatting,
 * message, image and thread ids, thread-id rules, device and account details, text and JSON
 * helpers, keyboard and span helpers, media-session settings, and analytics helpers.
 *
 * <p>Thread ids carry their kind in a prefix: "HL_" hotline (the two user ids, lower first),
 * "EHL_" private (encrypted) hotline, "EGL_" private group chat, "BC_" broadcast (creator id,
 * then a messaging id), "FC_" starred chat, "PC_" timeline and "TL_" team line, each followed by
 * the owning user or team id. Group chat ids have no prefix.
 */
public final class Utils {

    private static final RVLog logger = new RVLog("Utils");

    private Utils() {
    }

    // region Thread id prefixes

    private static final String HOTLINE_PREFIX = "HL_";
    private static final String PRIVATE_HOTLINE_PREFIX = "EHL_";
    private static final String PRIVATE_GROUP_CHAT_PREFIX = "EGL_";
    private static final String BROADCAST_PREFIX = "BC_";
    private static final String STARRED_CHAT_PREFIX = "FC_";
    private static final String TIMELINE_PREFIX = "PC_";
    private static final String TEAMLINE_PREFIX = "TL_";
    private static final String LANVODEX_BOT_USER_ID = "lanvodex.bot@lanvodex.com";
    private static final String PROFILE_IMAGE_ID_PREFIX = "profile_picture_";
    private static final String IMAGE_ID_SUFFIX = "_v1.jpg";
    private static final String VIDEO_THUMBNAIL_SUFFIX = ".thm";

    /**
     * The trailing messaging id of a broadcast thread id, e.g. "_1690983565809_209512639", with
     * the optional user hash.
     */
    private static final Pattern BROADCAST_ID_TAIL = Pattern.compile("_\\d+_\\d+(_[0-9a-fA-F]{8})?$");

    // endregion

    /**
     * Subject of the starred chat when it is created.
     */
    public static final String FAVORITES_CHAT_NAME = "Starred";

    /**
     * Largest width and height a picture is decoded to before it is stored.
     */
    public static final float LargeSizeImageWidth = 1280f;
    public static final float LargeSizeImageHeight = 1280f;

    public static final Gson GSON = new Gson();

    /**
     * Time of day, e.g. "3:07 PM".
     */
    public static final SimpleDateFormat timeFormatter = new SimpleDateFormat("h:mm a", Locale.getDefault());
    /**
     * Safe to use in file names (no colons or slashes), e.g. "2025-05-02 14-09-41".
     */
    public static final SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US);
    /**
     * Full local time with milliseconds, for debug text.
     */
    public static final SimpleDateFormat dateReadableFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    /**
     * Timeline entries, e.g. "May 2, 2025 3:07 PM".
     */
    public static final SimpleDateFormat timelineDateTimeFormatter = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.getDefault());
    /**
     * Analytics date properties, always in UTC.
     */
    public static final SimpleDateFormat mixpanelDateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    static {
        mixpanelDateTimeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Live messages now being received, by message id. Callers that iterate hold its lock.
     */
    public static final Map<String, MessageHeader> syncMapLiveMessages = Collections.synchronizedMap(new HashMap<String, MessageHeader>());
    /**
     * Thread ids that have a live message arriving.
     */
    public static final Set<String> liveConversations = Collections.synchronizedSet(new HashSet<String>());

    public static final DropboxComponent component = DaggerDropboxComponent.create();
    public static final ContactsComponent contactsComponent = DaggerContactsComponent.create();

    /**
     * When set, every profile passed to a profile fetch is requested again, fresh or not.
     */
    public static volatile boolean testFetchMissingProfiles = false;

    /**
     * User ids whose conversations could not be given a subject, for fetchMissingProfiles.
     */
    private static final Set<String> missingSubjectUserIds = new LinkedHashSet<>();

    private static final SecureRandom random = new SecureRandom();
    private static volatile Handler mainHandler;

    /**
     * Upload the address book again once this much time has passed since the last upload.
     */
    private static final long ADDRESS_BOOK_UPLOAD_INTERVAL_MS = TimeUnit.DAYS.toMillis(7);

    // region Errors and threads

    /**
     * Logs the exception with its stack trace and reports it as a non-fatal crash.
     */
    public static void handleException(RVLog log, Throwable e) {
        RVLog target = log != null ? log : logger;
        target.error("Exception: " + UtilsTrace.toStackTrace(e));
        if (e != null) {
            ErrorReporter.report(e);
        }
    }

    public static void handleException(String message, Throwable e) {
        handleException(logger, message, e);
    }

    public static void handleException(RVLog log, String message, Throwable e) {
        RVLog target = log != null ? log : logger;
        target.error(message + ": " + UtilsTrace.toStackTrace(e));
        if (message != null) {
            ErrorReporter.log(message);
        }
        if (e != null) {
            ErrorReporter.report(e);
        }
    }

    public static String toStackTrace(Throwable e) {
        return UtilsTrace.toStackTrace(e);
    }

    public static Handler getMainHandler() {
        Handler handler = mainHandler;
        if (handler == null) {
            synchronized (Utils.class) {
                handler = mainHandler;
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                    mainHandler = handler;
                }
            }
        }
        return handler;
    }

    /**
     * True when called on the main (UI) thread.
     */
    public static boolean checkIfMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * A single worker thread with the given name. Its thread is a daemon, so it never holds the
     * process open.
     */
    public static ScheduledExecutorService createExecutor(final String name) {
        final AtomicInteger count = new AtomicInteger();
        return Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                int n = count.incrementAndGet();
                Thread thread = new Thread(runnable, n == 1 ? name : name + "-" + n);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * A random wait of 1 to 5 seconds before a retry, so retries from many places spread out.
     */
    public static int getRandomBackoffTimeInMillis() {
        return 1000 + random.nextInt(4001);
    }

    // endregion

    // region Time

    public static long getNowMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Seconds since 1970 with a millisecond fraction.
     */
    public static double getNowSecs() {
        return System.currentTimeMillis() / 1000.0;
    }

    /**
     * getNowSecs as plain decimal text, e.g. "1746200981.411".
     */
    public static String getNowSecsAsString() {
        return doubleToString(getNowSecs());
    }

    /**
     * Plain decimal text without an exponent: 1234.567 gives "1234.567" and 1.7462E9 gives
     * "1746200000".
     */
    public static String doubleToString(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * Day boundaries taken once, so that many timestamps can be labelled against the same "now".
     */
    public static class DateUtilSnapshot {
        final long nowMillis;
        final long startOfToday;
        final long startOfYesterday;
        final long startOfWeek;
        final int currentYear;

        public DateUtilSnapshot() {
            Calendar calendar = Calendar.getInstance();
            nowMillis = calendar.getTimeInMillis();
            currentYear = calendar.get(Calendar.YEAR);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            startOfToday = calendar.getTimeInMillis();
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            startOfYesterday = calendar.getTimeInMillis();
            calendar.add(Calendar.DAY_OF_YEAR, -5);
            startOfWeek = calendar.getTimeInMillis();
        }
    }

    /**
     * Day label for a time in seconds: the "today" text, "Yesterday", the weekday within the last
     * week, otherwise the short date (with the year only when it is not the current year).
     */
    public static String getFormattedTimeDateString(double timestampSecs) {
        return getFormattedTimeDateString(timestampSecs, new DateUtilSnapshot());
    }

    public static String getFormattedTimeDateString(double timestampSecs, DateUtilSnapshot snapshot) {
        return formatDayLabel(timestampSecs, snapshot, false);
    }

    /**
     * Like getFormattedTimeDateString, but older days carry the weekday and the full date, for
     * the date headers in a chat.
     */
    public static String getFormattedDateString(double timestampSecs) {
        return formatDayLabel(timestampSecs, new DateUtilSnapshot(), true);
    }

    private static String formatDayLabel(double timestampSecs, DateUtilSnapshot snapshot, boolean longForm) {
        Context context = LanvodexApplication.getContext();
        long millis = (long) (timestampSecs * 1000);
        if (millis >= snapshot.startOfToday) {
            return context.getString(R.string.today);
        }
        if (millis >= snapshot.startOfYesterday) {
            return DateUtils.getRelativeTimeSpanString(millis, snapshot.nowMillis, DateUtils.DAY_IN_MILLIS).toString();
        }
        if (millis >= snapshot.startOfWeek && !longForm) {
            return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_WEEKDAY);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        flags |= calendar.get(Calendar.YEAR) == snapshot.currentYear ? DateUtils.FORMAT_NO_YEAR : DateUtils.FORMAT_SHOW_YEAR;
        if (longForm) {
            flags |= DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY;
        }
        return DateUtils.formatDateTime(context, millis, flags);
    }

    /**
     * Re-reads the device time zone into the shared local-time formatters, for when it changed
     * while the app was in the background.
     */
    public static void refreshDateFormatterTimezone() {
        TimeZone timeZone = TimeZone.getDefault();
        timeFormatter.setTimeZone(timeZone);
        dateTimeFormatter.setTimeZone(timeZone);
        dateReadableFormatter.setTimeZone(timeZone);
        timelineDateTimeFormatter.setTimeZone(timeZone);
    }

    /**
     * Milliseconds as minutes and seconds, e.g. 65000 gives "1:05"; an hour or more gives
     * "1:02:05". Negative values count as zero.
     */
    public static String getFormattedDuration(int durationMs) {
        long totalSeconds = Math.max(0, durationMs) / 1000L;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Milliseconds as a running timer with two-digit minutes, e.g. 65000 gives "01:05".
     */
    public static String getFormattedDurationAsMinutesAndSeconds(int durationMs) {
        long totalSeconds = Math.max(0, durationMs) / 1000L;
        return String.format(Locale.US, "%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    /**
     * The duration text and a download marker: the marker is "!" for a failed download and empty
     * while the audio is queued, loading or complete (status 0, 1, 1001, 1002, 1004, 1009).
     */
    public static Pair<String, String> getFormattedDurationString(int durationMs, int downloadStatus) {
        String marker;
        switch (downloadStatus) {
            case 0:
            case 1:
            case 1001:
            case 1002:
            case 1004:
            case 1009:
                marker = "";
                break;
            default:
                marker = "!";
                break;
        }
        return new Pair<>(getFormattedDuration(durationMs), marker);
    }

    // endregion

    // region Ids

    /**
     * Installation id: a random UUID made on first use and kept in the preferences. Not for the
     * UI thread, because the first call writes it synchronously.
     */
    public static String getInstallId() {
        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        if (prefs == null) {
            return "";
        }
        synchronized (Utils.class) {
            String installId = prefs.read(Preferences.LANVODEX_INSTALL_ID, "");
            if (TextUtils.isEmpty(installId)) {
                installId = UUID.randomUUID().toString();
                prefs.writeSync(Preferences.LANVODEX_INSTALL_ID, installId);
            }
            return installId;
        }
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId() {
        String androidId = Settings.Secure.getString(LanvodexApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId != null ? androidId : "";
    }

    /**
     * Milliseconds since 1970, "_", then a random number below 10^10, e.g.
     * "1746200981411_1593626383".
     */
    public static String generateMessagingId() {
        long randomPart = (random.nextLong() & Long.MAX_VALUE) % 10000000000L;
        return System.currentTimeMillis() + "_" + randomPart;
    }

    /**
     * The message id followed by the sender's message hash and "_v1.jpg", e.g.
     * "1689760981893_392550288_11ffd94f_v1.jpg". An id that already is an image id is returned
     * unchanged.
     */
    public static String generateImageMessageId(String messageId) {
        if (messageId == null || messageId.endsWith(IMAGE_ID_SUFFIX)) {
            return messageId;
        }
        return messageId + "_" + getUserMessageHash() + IMAGE_ID_SUFFIX;
    }

    /**
     * First eight hex digits of the MD5 of the user id, stored at login.
     */
    private static String getUserMessageHash() {
        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        String hash = prefs != null ? prefs.read(Preferences.USER_MESSAGE_HASH, "") : "";
        return TextUtils.isEmpty(hash) ? Preferences.DEFAULT_USER_MESSAGE_HASH : hash;
    }

    /**
     * The thumbnail of video message "abc.mp4" is stored as "abc.mp4.thm".
     */
    public static String getVideoMessageThumbnailID(String messageId) {
        return appendIfMissing(messageId, VIDEO_THUMBNAIL_SUFFIX);
    }

    public static String getVideoThumbnailId(String messageId) {
        return getVideoMessageThumbnailID(messageId);
    }

    public static String buildProfileImageId(String userId) {
        return PROFILE_IMAGE_ID_PREFIX + userId;
    }

    public static String generateProfileImageId(String userId) {
        return buildProfileImageId(userId);
    }

    public static String getProfilePicImageId(Profile profile) {
        return buildProfileImageId(profile.getUserId());
    }

    public static boolean isGif(String imageId) {
        return imageId != null && imageId.toLowerCase(Locale.US).endsWith(".gif");
    }

    /**
     * Ids that name an object in Google Cloud Storage rather than a stored message image.
     */
    public static boolean isGCSImageId(String imageId) {
        return imageId != null && (imageId.startsWith("gs://") || imageId.contains("storage.googleapis.com/"));
    }

    public static boolean isUrl(String imageId) {
        return URLUtil.isNetworkUrl(imageId);
    }

    /**
     * Hex of the digest of the UTF-8 text. "SHA512" and "SHA-512" name the same algorithm.
     */
    public static String getDigest(String text, String algorithm) {
        String name = algorithm.matches("(?i)SHA\\d+") ? "SHA-" + algorithm.substring(3) : algorithm;
        try {
            MessageDigest digest = MessageDigest.getInstance(name);
            return getMessageDigestBytesAsHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Unknown digest algorithm " + algorithm, e);
        }
    }

    /**
     * Lower-case hex, two digits per byte.
     */
    public static String getMessageDigestBytesAsHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }

    // endregion

    // region Thread ids

    private static String getMyUserId() {
        String userId = SessionManager.getInstance().getUserId();
        return userId != null ? userId : "";
    }

    public static boolean isMyUserId(String userId) {
        return !TextUtils.isEmpty(userId) && userId.equals(getMyUserId());
    }

    /**
     * Hotline with the given user, or the team line of the given team.
     */
    public static String generateThreadId(String id, boolean isTeam) {
        if (isTeam) {
            return TEAMLINE_PREFIX + id;
        }
        return HOTLINE_PREFIX + orderedPair(id, getMyUserId());
    }

    public static String generatePrivateChatThreadId(String userId) {
        return PRIVATE_HOTLINE_PREFIX + orderedPair(userId, getMyUserId());
    }

    public static String generatePrivateGroupChatThreadId() {
        return PRIVATE_GROUP_CHAT_PREFIX + generateMessagingId() + "_" + getUserMessageHash();
    }

    /**
     * The two ids joined by "_", the lower first, ignoring case.
     */
    private static String orderedPair(String a, String b) {
        return a.compareToIgnoreCase(b) < 0 ? a + "_" + b : b + "_" + a;
    }

    public static String getStarredChatThreadId() {
        return STARRED_CHAT_PREFIX + getMyUserId();
    }

    public static String getNoteToSelfThreadId() {
        String me = getMyUserId();
        return HOTLINE_PREFIX + me + "_" + me;
    }

    public static String getTimelineThreadId(String userId) {
        return TIMELINE_PREFIX + userId;
    }

    public static String getMyTimelineThreadId() {
        return getTimelineThreadId(getMyUserId());
    }

    public static boolean isStarredChat(String threadId) {
        return threadId != null && threadId.startsWith(STARRED_CHAT_PREFIX);
    }

    public static boolean isTimeline(String threadId) {
        return threadId != null && threadId.startsWith(TIMELINE_PREFIX);
    }

    public static boolean isMyTimeline(String threadId) {
        return threadId != null && !getMyUserId().isEmpty() && threadId.equals(getMyTimelineThreadId());
    }

    public static boolean isNoteToSelf(String threadId) {
        return threadId != null && !getMyUserId().isEmpty() && threadId.equals(getNoteToSelfThreadId());
    }

    /**
     * Plain and private hotlines; note to self is a hotline with oneself.
     */
    public static boolean isHotline(String threadId) {
        return threadId != null && (threadId.startsWith(HOTLINE_PREFIX) || threadId.startsWith(PRIVATE_HOTLINE_PREFIX));
    }

    public static boolean isPrivateHotLine(String threadId) {
        return threadId != null && threadId.startsWith(PRIVATE_HOTLINE_PREFIX);
    }

    public static boolean isPrivateGroupChat(String threadId) {
        return threadId != null && threadId.startsWith(PRIVATE_GROUP_CHAT_PREFIX);
    }

    public static boolean isPrivateChat(String threadId) {
        return isPrivateHotLine(threadId) || isPrivateGroupChat(threadId);
    }

    public static boolean isTeamline(String threadId) {
        return threadId != null && threadId.startsWith(TEAMLINE_PREFIX);
    }

    public static boolean isBroadcast(String threadId) {
        return threadId != null && threadId.startsWith(BROADCAST_PREFIX);
    }

    /**
     * Threads with one other party: hotlines (note to self included), team lines, the starred
     * chat and timelines.
     */
    public static boolean isSingleline(String threadId) {
        return isHotline(threadId) || isTeamline(threadId) || isStarredChat(threadId) || isTimeline(threadId);
    }

    /**
     * The other party of a single-line thread: the other user of a hotline (oneself for note to
     * self), the team of a team line, the owner of a starred chat or timeline. Null for other
     * threads.
     */
    public static String getSingleLineRecipient(String threadId) {
        if (threadId == null) {
            return null;
        }
        if (isTeamline(threadId)) {
            return threadId.substring(TEAMLINE_PREFIX.length());
        }
        if (isStarredChat(threadId)) {
            return threadId.substring(STARRED_CHAT_PREFIX.length());
        }
        if (isTimeline(threadId)) {
            return threadId.substring(TIMELINE_PREFIX.length());
        }
        if (!isHotline(threadId)) {
            return null;
        }
        String pair = threadId.substring(isPrivateHotLine(threadId) ? PRIVATE_HOTLINE_PREFIX.length() : HOTLINE_PREFIX.length());
        String me = getMyUserId();
        // User ids may contain "_", so the pair is split around the own id.
        if (!me.isEmpty()) {
            if (pair.startsWith(me + "_")) {
                return pair.substring(me.length() + 1);
            }
            if (pair.endsWith("_" + me)) {
                return pair.substring(0, pair.length() - me.length() - 1);
            }
        }
        int separator = pair.indexOf('_');
        return separator >= 0 ? pair.substring(separator + 1) : pair;
    }

    /**
     * The creator id of a broadcast thread "BC_creator_messagingId".
     */
    public static String getBroadcastCreator(String threadId) {
        if (!isBroadcast(threadId)) {
            return null;
        }
        String rest = threadId.substring(BROADCAST_PREFIX.length());
        return BROADCAST_ID_TAIL.matcher(rest).replaceFirst("");
    }

    public static boolean isLanvodexBotUser(String userId) {
        return LANVODEX_BOT_USER_ID.equals(userId);
    }

    public static boolean isLanvodexBotConversation(String threadId) {
        return threadId != null && threadId.contains(LANVODEX_BOT_USER_ID);
    }

    // endregion

    // region Messages and notifications

    public static boolean isMentioned(String userId, List<MessageMention> mentions) {
        if (userId == null || mentions == null) {
            return false;
        }
        for (MessageMention mention : mentions) {
            if (mention != null && userId.equals(mention.getUserId())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSilentNotificationType(String notificationType) {
        return "silent".equals(notificationType);
    }

    public static boolean isMessageNotificationTypeSilent(MessageHeader header) {
        return header != null && isSilentNotificationType(header.getNotificationType());
    }

    public static boolean isMessageTranscriptionUpdate(MessageHeader header) {
        return header != null && (header.getType() == MessageHeader.CONTENT_TYPES.TRANSCRIPTION_UPDATE
                || MessageHeader.CONTENT_TYPES.TRANSCRIPTION_UPDATE.toString().equals(header.getNotificationType()));
    }

    /**
     * Records the user's rating of an AI result (transcription, summary, translation).
     */
    public static void submitFeedback(String feature, int rating, String comment, String messageId) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("feature", feature);
            properties.put("rating", rating);
            properties.put("comment", comment);
            properties.put("message_id", messageId);
            LanvodexApplication.getInstance().trackMixPanelEvent("/ai_feedback", addUserTypeToFirebaseEvents(properties));
        } catch (JSONException e) {
            handleException(logger, e);
        }
    }

    // endregion

    // region Profiles and contacts

    /**
     * Starts fetches for the given users whose profiles are missing or stale.
     */
    public static void fetchMissingParticipantProfiles(JSONArray userIds) {
        if (userIds == null || userIds.length() == 0) {
            return;
        }
        List<String> ids = new ArrayList<>(userIds.length());
        for (int i = 0; i < userIds.length(); i++) {
            String userId = userIds.optString(i, null);
            if (!TextUtils.isEmpty(userId)) {
                ids.add(userId);
            }
        }
        ProfilesController.getInstance().preloadProfilesForConversation(ids);
    }

    public static void addToMissingSubjectList(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        synchronized (missingSubjectUserIds) {
            missingSubjectUserIds.add(userId);
        }
    }

    /**
     * Fetches, in one request, the profiles of every user added with addToMissingSubjectList, and
     * tells the conversation list to redraw subjects as they arrive.
     */
    public static void fetchMissingProfiles() {
        String[] userIds;
        synchronized (missingSubjectUserIds) {
            userIds = missingSubjectUserIds.toArray(new String[0]);
            missingSubjectUserIds.clear();
        }
        if (userIds.length == 0) {
            return;
        }
        ProfilesController.getInstance().fetchPublicProfile(userIds,
                profile -> MessageBroker.postMessage("subject_updated", null, true));
    }

    /**
     * Hands each profile in the "profiles" array to the consumer, leaving out the own profile.
     */
    public static void processProfiles(JSONObject json, Consumer<Profile> consumer) {
        JSONArray profiles = json != null ? json.optJSONArray("profiles") : null;
        if (profiles == null) {
            return;
        }
        String me = getMyUserId();
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profileJson = profiles.optJSONObject(i);
            if (profileJson == null) {
                continue;
            }
            Profile profile = new Profile(profileJson);
            if (!TextUtils.equals(profile.getUserId(), me)) {
                consumer.accept(profile);
            }
        }
    }

    public static void addContactsIfNotAdded(Collection<String> userIds) {
        if (userIds == null) {
            return;
        }
        ContactsController contactsController = ContactsController.getInstance();
        for (String userId : userIds) {
            if (!TextUtils.isEmpty(userId) && !isMyUserId(userId)) {
                contactsController.addContactIfIsnt(userId);
            }
        }
    }

    /**
     * Address book contacts with the columns _id, display_name, photo_id and has_phone_number,
     * sorted by name. Throws SecurityException without the contacts permission.
     */
    public static Cursor getPhoneContactsCursor() {
        String[] projection = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_ID,
                ContactsContract.Contacts.HAS_PHONE_NUMBER
        };
        return LanvodexApplication.getContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                projection, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }

    /**
     * Adds the contact at the cursor row as {"contact_id", "display_name", "phones", "emails"}.
     * A contact with neither phones nor emails is left out.
     */
    public static void addContactRowToArray(JSONArray array, Cursor cursor) throws JSONException {
        String contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
        String displayName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
        JSONArray phones = new JSONArray();
        JSONArray emails = new JSONArray();
        android.content.ContentResolver resolver = LanvodexApplication.getContext().getContentResolver();

        if (cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
            Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
            if (phoneCursor != null) {
                try {
                    while (phoneCursor.moveToNext()) {
                        String number = phoneCursor.getString(0);
                        if (!TextUtils.isEmpty(number)) {
                            phones.put(number);
                        }
                    }
                } finally {
                    phoneCursor.close();
                }
            }
        }

        Cursor emailCursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS},
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
        if (emailCursor != null) {
            try {
                while (emailCursor.moveToNext()) {
                    String address = emailCursor.getString(0);
                    if (!TextUtils.isEmpty(address)) {
                        emails.put(address);
                    }
                }
            } finally {
                emailCursor.close();
            }
        }

        if (phones.length() == 0 && emails.length() == 0) {
            return;
        }
        JSONObject row = new JSONObject();
        row.put("contact_id", contactId);
        row.put("display_name", displayName);
        row.put("phones", phones);
        row.put("emails", emails);
        array.put(row);
    }

    /**
     * True when the contacts permission is granted, the user did not decline the upload, and the
     * last upload is a week old. A failed upload is stamped six days back, so it is retried a day
     * later.
     */
    public static boolean shouldUploadContacts() {
        Context context = LanvodexApplication.getContext();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        if (prefs == null || !prefs.readBoolean(Preferences.AB_UPLOAD_ALLOWED, true)) {
            return false;
        }
        long lastUpload = prefs.readLong(Preferences.LAST_AB_UPLOAD, 0);
        return getNowMillis() - lastUpload >= ADDRESS_BOOK_UPLOAD_INTERVAL_MS;
    }

    /**
     * Queues an address book upload when one is due.
     */
    public static void uploadContacts() {
        if (!SessionManager.getInstance().hasLoginCredentials() || !shouldUploadContacts()) {
            return;
        }
        contactsComponent.getContactsHandlerImpl().forcePhoneBookUpload(LanvodexApplication.getContext());
    }

    /**
     * Reports that the address book holds more contacts than are uploaded.
     */
    public static void trackAddressBookLimit(int contactCount, int phoneCount, int emailCount) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("contact_count", contactCount);
            properties.put("phone_count", phoneCount);
            properties.put("email_count", emailCount);
            LanvodexApplication.getInstance().trackMixPanelEvent("phone_book_uploader_limit_reached", properties);
        } catch (JSONException e) {
            handleException(logger, e);
        }
    }

    public static void trackContactsDialogMixpanelEvent(String eventName, String action) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("action", action);
            LanvodexApplication.getInstance().trackMixPanelEvent(eventName, addUserTypeToFirebaseEvents(properties));
        } catch (JSONException e) {
            handleException(logger, e);
        }
    }

    /**
     * "business", "pro" or "free".
     */
    public static String getUserType() {
        LanvodexApplication app = LanvodexApplication.getInstance();
        if (app.isBusinessUser()) {
            return "business";
        }
        return app.isLanvodexPro() ? "pro" : "free";
    }

    /**
     * Adds the user type to the event properties and returns them; null gives a new object.
     */
    public static JSONObject addUserTypeToFirebaseEvents(JSONObject properties) {
        JSONObject result = properties != null ? properties : new JSONObject();
        try {
            result.put("user_type", getUserType());
        } catch (JSONException e) {
            handleException(logger, e);
        }
        return result;
    }

    // endregion

    // region Device, phone and network

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Two-letter country of the SIM, else of the network, else of the device locale, lower case.
     */
    public static String getMyCountryISO() {
        TelephonyManager telephonyManager = getTelephonyManager(LanvodexApplication.getContext());
        String iso = null;
        if (telephonyManager != null) {
            iso = telephonyManager.getSimCountryIso();
            if (TextUtils.isEmpty(iso)) {
                iso = telephonyManager.getNetworkCountryIso();
            }
        }
        if (TextUtils.isEmpty(iso)) {
            iso = Locale.getDefault().getCountry();
        }
        return iso == null ? "" : iso.toLowerCase(Locale.US);
    }

    /**
     * The dialing code chosen for this device, else the one of getMyCountryISO, e.g. "+1". Empty
     * when no country is known.
     */
    public static String getMyDialingCode() {
        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        String stored = prefs != null ? prefs.read(Preferences.COUNTRY_DIALING_CODE, "") : "";
        if (!TextUtils.isEmpty(stored)) {
            return stored;
        }
        String iso = getMyCountryISO();
        if (TextUtils.isEmpty(iso)) {
            return "";
        }
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(iso.toUpperCase(Locale.US));
        return code > 0 ? "+" + code : "";
    }

    /**
     * The numeric name (MCC and MNC) of the registered network operator, e.g. "310260".
     */
    public static String getMyNetworkOperatorName() {
        TelephonyManager telephonyManager = getTelephonyManager(LanvodexApplication.getContext());
        String operator = telephonyManager != null ? telephonyManager.getNetworkOperator() : null;
        return operator != null ? operator : "";
    }

    public static String getMyPhoneNumber() {
        return getMyPhoneNumber(LanvodexApplication.getContext());
    }

    /**
     * The SIM's own number, or "" when it is unknown or the phone permissions are not granted.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getMyPhoneNumber(Context context) {
        boolean allowed = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED);
        TelephonyManager telephonyManager = getTelephonyManager(context);
        if (!allowed || telephonyManager == null) {
            return "";
        }
        try {
            String number = telephonyManager.getLine1Number();
            return number != null ? number : "";
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getMyPhoneNumberMinusDialingCode() {
        return getMyPhoneNumberMinusDialingCode(LanvodexApplication.getContext());
    }

    /**
     * The own number without its country code, e.g. "+1 650 555 0100" gives "6505550100".
     */
    public static String getMyPhoneNumberMinusDialingCode(Context context) {
        String number = getMyPhoneNumber(context);
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        String iso = getMyCountryISO();
        try {
            Phonenumber.PhoneNumber parsed = PhoneNumberUtil.getInstance().parse(number,
                    TextUtils.isEmpty(iso) ? null : iso.toUpperCase(Locale.US));
            return PhoneNumberUtil.getInstance().getNationalSignificantNumber(parsed);
        } catch (NumberParseException e) {
            return cleanPhoneNumber(number);
        }
    }

    /**
     * Digits only, e.g. "+1 (650) 555-0100" gives "16505550100".
     */
    public static String cleanPhoneNumber(String phoneNumber) {
        if (phoneNumber == null) {
            return null;
        }
        StringBuilder digits = new StringBuilder(phoneNumber.length());
        for (int i = 0; i < phoneNumber.length(); i++) {
            char c = phoneNumber.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        return digits.toString();
    }

    /**
     * E-mail addresses of the accounts on the device, in account order.
     */
    public static Set<String> getEmailAddressFromPhone() {
        Set<String> emails = new LinkedHashSet<>();
        try {
            Account[] accounts = AccountManager.get(LanvodexApplication.getContext()).getAccounts();
            for (Account account : accounts) {
                if (isValidEmail(account.name)) {
                    emails.add(account.name);
                }
            }
        } catch (SecurityException e) {
            logger.warn("Accounts are not readable: " + e.getMessage());
        }
        return emails;
    }

    /**
     * The address of the Google account if there is one, else the first account address, else "".
     */
    public static String getPrefferedEmailAddressFromPhone() {
        try {
            Account[] accounts = AccountManager.get(LanvodexApplication.getContext()).getAccountsByType("com.google");
            for (Account account : accounts) {
                if (isValidEmail(account.name)) {
                    return account.name;
                }
            }
        } catch (SecurityException e) {
            logger.warn("Accounts are not readable: " + e.getMessage());
        }
        Set<String> emails = getEmailAddressFromPhone();
        return emails.isEmpty() ? "" : emails.iterator().next();
    }

    /**
     * Host and port of the server this session talks to, e.g. "host:443".
     */
    public static String getHomeRouter() {
        SessionManager sessionManager = SessionManager.getInstance();
        String host = sessionManager.getHostname();
        String port = sessionManager.getPort();
        return TextUtils.isEmpty(port) ? host : host + ":" + port;
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) LanvodexApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }

    @SuppressWarnings("deprecation")
    public static boolean hasNetwork() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * "WIFI", "MOBILE", ... of the connected network, or "NONE".
     */
    @SuppressWarnings("deprecation")
    public static String getCurrentNetworkTypeName() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return "NONE";
        }
        return networkInfo.getTypeName().toUpperCase(Locale.US);
    }

    /**
     * Heap still available to the app, in bytes.
     */
    public static long getAvailableMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    public static boolean isLowMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.lowMemory;
    }

    /**
     * Bytes free on the storage that holds the app's files.
     */
    public static long getLanvodexAvailableInternal() {
        StatFs statFs = new StatFs(LanvodexApplication.getContext().getFilesDir().getAbsolutePath());
        return statFs.getAvailableBytes();
    }

    /**
     * Size in bytes of the storage that holds the app's files.
     */
    public static long getLanvodexTotalInternal() {
        StatFs statFs = new StatFs(LanvodexApplication.getContext().getFilesDir().getAbsolutePath());
        return statFs.getTotalBytes();
    }

    public static boolean isAppInBackground(Context context) {
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(processInfo);
        return processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * The device language in the form of the translation language names, e.g. "English (US)".
     */
    public static String getSystemLanguage() {
        Locale locale = Locale.getDefault();
        String language = locale.getDisplayLanguage(Locale.ENGLISH);
        String country = locale.getCountry();
        return TextUtils.isEmpty(country) ? language : language + " (" + country + ")";
    }

    /**
     * The language chosen for translations; without a choice, the device language when it is one
     * of the offered languages (or one with the same base language), else English (US).
     */
    public static String getTranslationLanguage(Context context) {
        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        String chosen = prefs != null ? prefs.read(Preferences.TRANSLATION_LANGUAGE, "") : "";
        if (!TextUtils.isEmpty(chosen)) {
            return chosen;
        }
        String systemLanguage = getSystemLanguage();
        String baseLanguage = systemLanguage.split("\\(")[0].trim();
        String[] offered = context.getResources().getStringArray(R.array.translation_options_title);
        for (String language : offered) {
            if (language.equals(systemLanguage)) {
                return language;
            }
        }
        for (String language : offered) {
            if (language.startsWith(baseLanguage)) {
                return language;
            }
        }
        return Preferences.DEFAULT_TRANSLATION_LANGUAGE;
    }

    // endregion

    // region Settings and media session

    private static boolean readBooleanPref(String key, boolean defaultValue) {
        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        return prefs != null ? prefs.readBoolean(key, defaultValue) : defaultValue;
    }

    /**
     * Whether the user turned off headset and Bluetooth button handling (the media session).
     */
    public static boolean isMdSessionTurnedOff() {
        return readBooleanPref(Preferences.WALKIE_TURN_OFF_MEDIA_SESSION, false);
    }

    public static boolean isRecordingUsingMediaButtonEnabled() {
        return readBooleanPref(Preferences.MEDIA_ACTION_ENABLED, true);
    }

    public static boolean isSendAudioUsingBluetoothDeviceEnabled() {
        return readBooleanPref(Preferences.SEND_AUDIO_USING_BLUETOOTH_DEVICE, Preferences.DEFAULT_SEND_AUDIO_USING_BLUETOOTH_DEVICE);
    }

    private static void writeMediaSessionTurnedOff(boolean turnedOff) {
        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        if (prefs == null) {
            handleException(logger, new IllegalStateException("Preferences not loaded, media session setting not written"));
            return;
        }
        prefs.writeBoolean(Preferences.WALKIE_TURN_OFF_MEDIA_SESSION, turnedOff);
        prefs.writeBoolean(Preferences.LANVODEX_IS_MEDIA_SESSION_ACTIVE, !turnedOff);
    }

    public static void turnOnMediaSession(Context context) {
        writeMediaSessionTurnedOff(false);
    }

    public static void turnOffMediaSession(Context context) {
        writeMediaSessionTurnedOff(true);
    }

    /**
     * Brings the media session in line with the setting: started when it is on, stopped when it
     * is off.
     */
    public static void toggleMediaSession(Context context, boolean triggeredInternally) {
        if (isMdSessionTurnedOff()) {
            AudioPlayerServiceKt.Companion.stopMediaSession(context, triggeredInternally);
        } else {
            AudioPlayerServiceKt.Companion.startMediaSession(context, triggeredInternally);
        }
    }

    public static void reActivateMediaSession(Context context) {
        if (isMdSessionTurnedOff()) {
            return;
        }
        AudioPlayerServiceKt.Companion.reactivateMediaSession(context);
    }

    /**
     * Plays half a second of silence, which makes this app's media session the one that receives
     * the media buttons.
     */
    public static void playSilentAudio() {
        final int sampleRate = 8000;
        final int sampleCount = sampleRate / 2;
        new Thread(new Runnable() {
            @Override
            public void run() {
                AudioTrack track = null;
                try {
                    byte[] silence = new byte[sampleCount * 2];
                    int minBuffer = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    int bufferSize = Math.max(minBuffer, silence.length);
                    track = new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build())
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setSampleRate(sampleRate)
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                    .build())
                            .setBufferSizeInBytes(bufferSize)
                            .setTransferMode(AudioTrack.MODE_STREAM)
                            .build();
                    track.play();
                    track.write(silence, 0, silence.length);
                    Thread.sleep(500);
                    track.stop();
                } catch (Exception e) {
                    handleException(logger, "Silent audio could not be played", e);
                } finally {
                    if (track != null) {
                        track.release();
                    }
                }
            }
        }, "Utils SilentAudio").start();
    }

    /**
     * Tells the user that the pressed headset button is not one the app handles.
     */
    public static void showButtonUnrecognized() {
        LanvodexApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                android.widget.Toast.makeText(LanvodexApplication.getContext(), R.string.button_unrecognized,
                        android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }

    // endregion

    // region Widget

    private static final String WIDGET_PROVIDER_CLASS = "com.norvibex.lanvodex.Widget.LanvodexWidget";
    private static final String WIDGET_ACTION_UPDATE = "vw_action_update";

    private static Intent createWidgetUpdateIntent(Context context) {
        Intent intent = new Intent(WIDGET_ACTION_UPDATE);
        intent.setComponent(new ComponentName(context.getPackageName(), WIDGET_PROVIDER_CLASS));
        return intent;
    }

    /**
     * Asks the home-screen widgets, if any are placed, to redraw.
     */
    public static void updateWidget() {
        Context context = LanvodexApplication.getContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager == null) {
            return;
        }
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), WIDGET_PROVIDER_CLASS));
        if (ids == null || ids.length == 0) {
            return;
        }
        context.sendBroadcast(createWidgetUpdateIntent(context));
    }

    /**
     * Attaches the widget update as the intent the player sends when playback ends.
     */
    public static Intent addEndPlaybackIntentForWidget(Intent playIntent) {
        playIntent.putExtra("data_intent", createWidgetUpdateIntent(LanvodexApplication.getContext()));
        return playIntent;
    }

    // endregion

    // region Files and intents

    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".Utils.LanvodexFileProvider", file);
    }

    public static void copyFileFromUri(Context context, Uri uri, File destination) throws IOException {
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        if (inputStream == null) {
            throw new IOException("Cannot open " + uri);
        }
        copyInputStreamToFile(inputStream, destination);
    }

    /**
     * Copies the stream into the file, replacing it, and closes the stream.
     */
    public static void copyInputStreamToFile(InputStream inputStream, File destination) throws IOException {
        try (InputStream in = inputStream; OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        }
    }

    /**
     * Path for a temporary copy of a file in the app's external cache (the internal cache when
     * no external storage is mounted).
     */
    public static String tempSDFilePath(String fileName) {
        Context context = LanvodexApplication.getContext();
        File directory = context.getExternalCacheDir();
        if (directory == null) {
            directory = context.getCacheDir();
        }
        return new File(directory, fileName).getAbsolutePath();
    }

    public static void setFileToBeScannedByMediaService(String mimeType, String path) {
        MediaScannerConnection.scanFile(LanvodexApplication.getContext(), new String[]{path}, new String[]{mimeType}, null);
    }

    /**
     * Lets the app keep reading a shared content uri.
     */
    public static void grantUriPermissionToApp(Uri uri) {
        Context context = LanvodexApplication.getContext();
        context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Opens the uri in a web browser, never in this app, even where the app handles the link.
     */
    public static Intent getLaunchBrowserIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setSelector(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Sends the text as SMS, split into parts when long. Returns false when the number is not a
     * usable SMS address or sending was refused.
     */
    public static boolean sendDirectSMS(Context context, String phoneNumber, String text, String smsType) {
        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(text)) {
            return false;
        }
        String digits = PhoneNumberUtils.convertKeypadLettersToDigits(phoneNumber);
        String address = PhoneNumberUtils.stripSeparators(digits);
        if (!PhoneNumberUtils.isWellFormedSmsAddress(address)) {
            logger.warn("Cannot send SMS to: " + phoneNumber + " after formatting it is: " + address);
            return false;
        }
        try {
            SmsManager smsManager = SmsManager.getDefault();
            ArrayList<String> parts = smsManager.divideMessage(text);
            Intent sentIntent = new Intent("SMS_SEND");
            sentIntent.setPackage(context.getPackageName());
            sentIntent.putExtra("phone_number", address);
            sentIntent.putExtra("sms_type", smsType);
            PendingIntent sentPendingIntent = PendingIntent.getBroadcast(context, 0, sentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            ArrayList<PendingIntent> sentIntents = new ArrayList<>();
            for (int i = 0; i < parts.size(); i++) {
                sentIntents.add(sentPendingIntent);
            }
            smsManager.sendMultipartTextMessage(address, null, parts, sentIntents, null);
            return true;
        } catch (RuntimeException e) {
            handleException(logger, "SMS to " + address + " was not sent", e);
            return false;
        }
    }

    /**
     * The raw resource read as UTF-8 text.
     */
    public static String parseRawJSON(int resourceId) {
        InputStream inputStream = LanvodexApplication.getContext().getResources().openRawResource(resourceId);
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            handleException(logger, e);
        }
        return text.toString();
    }

    // endregion

    // region Text and JSON

    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String appendIfMissing(String text, String suffix) {
        if (text == null || text.endsWith(suffix)) {
            return text;
        }
        return text + suffix;
    }

    public static String prependIfMissing(String text, String prefix) {
        if (text == null || text.startsWith(prefix)) {
            return text;
        }
        return prefix + text;
    }

    public static String removeSuffix(String text, String suffix) {
        if (text != null && text.endsWith(suffix)) {
            return text.substring(0, text.length() - suffix.length());
        }
        return text;
    }

    /**
     * The search text trimmed, inner whitespace collapsed to one space, and without a leading
     * "@". Null stays null.
     */
    public static String cleanSearchTerm(String term) {
        if (term == null) {
            return null;
        }
        String cleaned = term.trim().replaceAll("\\s+", " ");
        while (cleaned.startsWith("@")) {
            cleaned = cleaned.substring(1).trim();
        }
        return cleaned;
    }

    /**
     * Whether newName matches the address book name better than existingName, counting the name
     * words they share with it (ignoring case).
     */
    public static boolean compareNames(String contactName, String newName, String existingName) {
        return sharedNameWords(contactName, newName) > sharedNameWords(contactName, existingName);
    }

    private static int sharedNameWords(String contactName, String name) {
        if (TextUtils.isEmpty(contactName) || TextUtils.isEmpty(name)) {
            return 0;
        }
        Set<String> contactWords = new HashSet<>();
        for (String word : contactName.toLowerCase(Locale.getDefault()).split("\\s+")) {
            if (!word.isEmpty()) {
                contactWords.add(word);
            }
        }
        int shared = 0;
        for (String word : name.toLowerCase(Locale.getDefault()).split("\\s+")) {
            if (contactWords.contains(word)) {
                shared++;
            }
        }
        return shared;
    }

    /**
     * Text usable in a file name: characters other than letters, digits, space, '.', '-' and '_'
     * become '_'.
     */
    public static String flattenString(String text) {
        if (text == null) {
            return "";
        }
        return text.replaceAll("[^\\p{L}\\p{N} ._-]", "_").trim();
    }

    public static String join(String[] parts, String separator) {
        return TextUtils.join(separator, parts);
    }

    /**
     * The first max parts joined.
     */
    public static String join(List<String> parts, String separator, int max) {
        return TextUtils.join(separator, parts.subList(0, Math.min(max, parts.size())));
    }

    /**
     * "a, b, c", e.g. for SQL column lists.
     */
    public static String getCommaSeperatedString(String... parts) {
        return TextUtils.join(", ", parts);
    }

    /**
     * "'a','b'", with single quotes inside the values doubled.
     */
    public static String getCommaSeperatedSingleQuotedString(Collection<String> values) {
        StringBuilder text = new StringBuilder();
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (text.length() > 0) {
                text.append(',');
            }
            text.append('\'').append(value == null ? "" : value.replace("'", "''")).append('\'');
        }
        return text.toString();
    }

    public static <T> List<T> trimmedList(List<T> list, int maxLength) {
        if (list == null) {
            return null;
        }
        return new ArrayList<>(list.subList(0, Math.min(maxLength, list.size())));
    }

    public static Bundle convertMapToBundle(Map<String, String> map) {
        Bundle bundle = new Bundle();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        return bundle;
    }

    public static String[] JSONArrayToStringArray(JSONArray array) {
        if (array == null) {
            return null;
        }
        String[] strings = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            strings[i] = array.optString(i);
        }
        return strings;
    }

    /**
     * The objects of the array; entries that are not objects are skipped.
     */
    public static ArrayList<JSONObject> JSONArrayToArrayList(JSONArray array) {
        ArrayList<JSONObject> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) {
                list.add(object);
            }
        }
        return list;
    }

    /**
     * "a,b,c", as the participant columns store them.
     */
    public static String JSONArrayToCommaString(JSONArray array) {
        return TextUtils.join(",", JSONArrayToStringArray(array));
    }

    public static String getJSONObjectLogString(JSONObject json) {
        return json == null ? "null" : json.toString();
    }

    public static String getJSONStringFromObject(Object object) {
        return GSON.toJson(object);
    }

    /**
     * The part of the response body already buffered, read without consuming it, so the body can
     * still be processed.
     */
    public static String getResponseAsString(Response response) {
        ResponseBody body = response != null ? response.body() : null;
        if (body == null) {
            return "";
        }
        try {
            return body.source().getBuffer().clone().readUtf8();
        } catch (Exception e) {
            return "<unreadable: " + e.getMessage() + ">";
        }
    }

    // endregion

    // region Views, keyboard and spans

    /**
     * The views with the given ids under parent, in the order of the ids; ids not found are
     * skipped.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> List<T> findViewsById(View parent, int... ids) {
        List<T> views = new ArrayList<>(ids.length);
        for (int id : ids) {
            View view = parent.findViewById(id);
            if (view != null) {
                views.add((T) view);
            }
        }
        return views;
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Sets the text with emoji drawn by EmojiCompat once it has loaded.
     */
    public static void setTextWithEmojiSupport(TextView textView, String text) {
        CharSequence value = text == null ? "" : text;
        if (EmojiCompat.isConfigured() && EmojiCompat.get().getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED) {
            value = EmojiCompat.get().process(value);
        }
        textView.setText(value);
    }

    public static void setTextForMessageTextViews(TextView textView, String text) {
        setTextWithEmojiSupport(textView, text);
    }

    /**
     * Marks text[start, end) as a mention (bold). Throws IndexOutOfBoundsException outside the
     * text.
     */
    public static void setMentionsSpan(Spannable text, int start, int end) {
        text.setSpan(new MentionSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static void clearMentionsSpan(Spannable text) {
        for (MentionSpan span : text.getSpans(0, text.length(), MentionSpan.class)) {
            text.removeSpan(span);
        }
    }

    private static final class MentionSpan extends StyleSpan {
        MentionSpan() {
            super(Typeface.BOLD);
        }
    }

    /**
     * The text with each "Pro" word in bold orange.
     */
    public static CharSequence makeProTextHighlight(Context context, String text) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        highlight(context, spannable, "Pro", true, true);
        return spannable;
    }

    /**
     * The text with orangeBoldPart in bold orange and boldPart in bold.
     */
    public static CharSequence makeDiscountTextHighlight(Context context, String text, String orangeBoldPart, String boldPart) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        highlight(context, spannable, orangeBoldPart, true, false);
        highlight(context, spannable, boldPart, false, false);
        return spannable;
    }

    private static void highlight(Context context, SpannableString spannable, String part, boolean orange, boolean wholeWordOnly) {
        if (TextUtils.isEmpty(part)) {
            return;
        }
        String text = spannable.toString();
        int start = text.indexOf(part);
        while (start >= 0) {
            int end = start + part.length();
            boolean wholeWord = (start == 0 || !Character.isLetterOrDigit(text.charAt(start - 1)))
                    && (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)));
            if (!wholeWordOnly || wholeWord) {
                spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (orange) {
                    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.lanvodex_orange)),
                            start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            start = text.indexOf(part, end);
        }
    }

    /**
     * A two-button dialog: OK runs positive, the button titled negativeTextId runs negative.
     */
    public static void showAlertDialog(Activity activity, int titleId, int messageId,
                                       DialogInterface.OnClickListener positive,
                                       DialogInterface.OnClickListener negative, int negativeTextId) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, positive)
                .setNegativeButton(negativeTextId, negative)
                .show();
    }

    /**
     * On-screen size for an image message: its stored dimensions scaled down to fit the message
     * box (taller than wide in portrait, the other way in landscape), keeping the aspect ratio.
     * Without dimensions the whole box is used.
     */
    public static Size getImageSize(Context context, MessageHeader header) {
        int boxWidth = context.getResources().getDimensionPixelSize(R.dimen.message_image_width_small);
        int boxHeight = context.getResources().getDimensionPixelSize(R.dimen.message_image_width);
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int swap = boxWidth;
            boxWidth = boxHeight;
            boxHeight = swap;
        }
        JSONObject contentJson = header != null ? header.getContentJson() : null;
        JSONObject dimensions = contentJson != null ? contentJson.optJSONObject(MessageHeader.KEY_JSON_DIMENSIONS) : null;
        int width = dimensions != null ? dimensions.optInt("w", 0) : 0;
        int height = dimensions != null ? dimensions.optInt("h", 0) : 0;
        if (width <= 0 || height <= 0) {
            return new Size(boxWidth, boxHeight);
        }
        float scale = Math.min((float) boxWidth / width, (float) boxHeight / height);
        return new Size(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
    }

    /**
     * Scale that fits a picture into LargeSizeImageWidth x LargeSizeImageHeight; never above 1.
     */
    public static float getScaleFactor(int width, int height) {
        if (width <= 0 || height <= 0) {
            return 1f;
        }
        return Math.min(1f, Math.min(LargeSizeImageWidth / width, LargeSizeImageHeight / height));
    }

    // endregion

    // region Startup

    /**
     * Stores the in-app default of every developer setting that has no stored value yet, so the
     * developer screen and the code reading these settings start from the same values.
     */
    public static void populateDevConfig() {
        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        if (prefs == null) {
            return;
        }
        for (Map.Entry<String, String> entry : Preferences.subCategoryMap.entrySet()) {
            String key = entry.getKey();
            if (Preferences.SUB_CATEGORY_DEVELOPER.equals(entry.getValue()) && !prefs.contains(key)) {
                String defaultValue = Preferences.defaultMap.get(key);
                if (defaultValue != null) {
                    prefs.write(key, defaultValue);
                }
            }
        }
    }

    // endregion
}
