package com.norvibex.lanvodex.ConversationList;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.norvibex.lanvodex.ConversationDetailList.MessageContentProvider;
import com.norvibex.lanvodex.DB.Batcher;
import com.norvibex.lanvodex.DB.DBConstants;
import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexEncryptionCode;
import com.norvibex.lanvodex.LanvodexSignal.PrivateGroupChatManager;
import com.norvibex.lanvodex.LanvodexSignal.PrivateGroupChatStartThreadInterface;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate;
import com.norvibex.lanvodex.Notification.LocalNotificationManager;
import com.norvibex.lanvodex.Preferences.Preferences;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.contacts.ProfilesController;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's model of its conversations. Conversations are loaded from the conversations table,
 * kept in memory by thread id, updated from the server's updates and timeline, and written back.
 * Chat operations (start thread, members, name, admin control, tags, leave) go to the server
 * through SessionManager.
 * <p>
 * Per-thread tags ("interrupt", "priority", "ignored", "xnotif", "silent", "mentions") are kept
 * in memory by thread id, on each Conversation, in the tags column and in the misc row "tags"
 * as {threadId: {"flags": [...]}}. The ordered walkie-talkie list (the chats with the interrupt
 * tag, which is also the widget's list) is kept in the "lanvodex_prefs" preference "walkie_list"
 * as a JSON array of thread ids.
 */
public class ConversationController {

    private static final int MAX_INTERRUPT_THREADS = 10;
    private static final String WALKIE_LIST_PREFS = "lanvodex_prefs";
    private static final String WALKIE_LIST_KEY = "walkie_list";
    private static final String TAG_INTERRUPT = "interrupt";
    private static final String TAG_PRIORITY = "priority";
    private static final String[] ALERT_TAGS = {"ignored", "xnotif", "silent", "mentions"};
    /**
     * The content types shown in a conversation, as in DBConstants.Query.MESSAGES_ALL_CONTENT_TYPES.
     */
    private static final Set<MessageHeader.CONTENT_TYPES> PREVIEW_TYPES = EnumSet.of(
            MessageHeader.CONTENT_TYPES.AUDIO, MessageHeader.CONTENT_TYPES.TEXT, MessageHeader.CONTENT_TYPES.IMAGE,
            MessageHeader.CONTENT_TYPES.VIDEO, MessageHeader.CONTENT_TYPES.FILE_SHARE,
            MessageHeader.CONTENT_TYPES.ADD_PARTICIPANTS, MessageHeader.CONTENT_TYPES.MODIFY_CHAT_NAME,
            MessageHeader.CONTENT_TYPES.MODIFY_CONTROLLED_CHAT, MessageHeader.CONTENT_TYPES.REMOVE_PARTICIPANT,
            MessageHeader.CONTENT_TYPES.CHAT_SUMMARY_UPDATE);

    private static ConversationController instance;

    /**
     * Single-line conversations whose subject could not be made from a cached profile. Filled by
     * Conversation.generateSubject and repaired by fixBadConversations once profiles arrive.
     */
    public static final Map<String, Conversation> badSubjectConversations = new HashMap<>();

    /**
     * User ids whose profile is needed for a conversation subject and has not arrived yet.
     */
    public static final Set<String> userIdsWithMissingSubject = ConcurrentHashMap.newKeySet();

    private final ConcurrentHashMap<String, Conversation> conversations = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, JSONObject> conversationTags = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Double> arrivalTimes = new ConcurrentHashMap<>();
    private final List<String> walkieList = Collections.synchronizedList(new ArrayList<String>());
    private volatile String activeThreadId;

    public interface ConversationControllerCallback {
        void onSuccess(Bundle bundle);

        void onFailure(int errorCode, String message);
    }

    public interface ConversationLoadCallback {
        void onConversationLoaded(Conversation conversation);

        void onConversationLoadFailed();
    }

    public interface ConversationCallback {
        void onSuccess(Conversation conversation);

        void onFailure(String errorMessage, int statusCode);
    }

    public interface AddMemberCallback {
        void addMemberSucceeded();

        void addMemberFailed();
    }

    public static class SimpleProfileIdNamePair {
        final String profileId;
        final String name;

        public SimpleProfileIdNamePair(String profileId, String name) {
            this.profileId = profileId;
            this.name = name;
        }
    }

    private ConversationController() {
    }

    public static synchronized ConversationController getInstance() {
        if (instance == null) {
            // Assigned before loading, because building conversations reaches code that asks for
            // this controller again on the same thread.
            instance = new ConversationController();
            instance.loadConversations();
        }
        return instance;
    }

    public void destroy() {
        synchronized (ConversationController.class) {
            conversations.clear();
            conversationTags.clear();
            arrivalTimes.clear();
            walkieList.clear();
            activeThreadId = null;
            synchronized (badSubjectConversations) {
                badSubjectConversations.clear();
            }
            userIdsWithMissingSubject.clear();
            instance = null;
        }
    }

    //region loading and storing

    private void loadConversations() {
        Cursor cursor = null;
        try {
            cursor = RVDB.getInstance().query("SELECT rowid, thread_id, subject, participants, preview, unread_count, " +
                    "latest_message_id, latest_timestamp, tags, teams, admins, creator, admincontrol, is_private, " +
                    "rcvr_can_encrypt, show_safety_num_changed_flag FROM conversations");
            while (cursor != null && cursor.moveToNext()) {
                try {
                    Conversation conversation = new Conversation(cursor);
                    if (conversation.getThreadId() != null) {
                        conversations.put(conversation.getThreadId(), conversation);
                    }
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        loadTagsFromDb();
        loadWalkieList();
    }

    private JSONObject readMiscTags() {
        Cursor cursor = null;
        try {
            cursor = RVDB.getInstance().query("SELECT json FROM misc WHERE name = ?", DBConstants.MISC_NAME_TAGS);
            if (cursor != null && cursor.moveToFirst()) {
                String json = cursor.getString(0);
                if (!TextUtils.isEmpty(json)) {
                    return new JSONObject(json);
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return new JSONObject();
    }

    private void loadTagsFromDb() {
        JSONObject stored = readMiscTags();
        Iterator<String> keys = stored.keys();
        while (keys.hasNext()) {
            String threadId = keys.next();
            JSONObject entry = stored.optJSONObject(threadId);
            JSONArray flags = entry != null ? entry.optJSONArray("flags") : null;
            applyFlagsLocally(threadId, flags);
        }
    }

    private void writeMiscTags() {
        JSONObject all = new JSONObject();
        try {
            for (Map.Entry<String, JSONObject> entry : conversationTags.entrySet()) {
                JSONArray flags = new JSONArray();
                Iterator<String> it = entry.getValue().keys();
                while (it.hasNext()) {
                    flags.put(it.next());
                }
                JSONObject threadEntry = new JSONObject();
                threadEntry.put("flags", flags);
                all.put(entry.getKey(), threadEntry);
            }
        } catch (JSONException e) {
            ErrorReporter.report(e);
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("name", DBConstants.MISC_NAME_TAGS);
        cv.put("json", all.toString());
        RVDB.getInstance().insertOrUpdateTable("misc", cv, "name = ?", new String[]{DBConstants.MISC_NAME_TAGS});
    }

    private SharedPreferences walkiePrefs() {
        return LanvodexApplication.getContext().getSharedPreferences(WALKIE_LIST_PREFS, Context.MODE_PRIVATE);
    }

    private void loadWalkieList() {
        try {
            JSONArray stored = new JSONArray(walkiePrefs().getString(WALKIE_LIST_KEY, "[]"));
            synchronized (walkieList) {
                walkieList.clear();
                for (int i = 0; i < stored.length(); i++) {
                    String threadId = stored.optString(i);
                    if (!TextUtils.isEmpty(threadId) && !walkieList.contains(threadId)) {
                        walkieList.add(threadId);
                    }
                }
            }
        } catch (JSONException e) {
            ErrorReporter.report(e);
        }
    }

    private ContentValues contentValuesFor(Conversation conversation) {
        ContentValues cv = new ContentValues();
        String threadId = conversation.getThreadId();
        cv.put("thread_id", threadId);
        cv.put("subject", conversation.getSubject());
        // Private group chat members are not stored, as in MessageController's thread rows.
        if (!Utils.isPrivateGroupChat(threadId)) {
            cv.put("participants", StringUtils.join(conversation.getParticipants(), ','));
        }
        cv.put("preview", conversation.getPreview());
        cv.put("unread_count", conversation.getUnconsumedCount());
        cv.put("latest_message_id", conversation.getLatestMessageId());
        cv.put("latest_timestamp", conversation.getTimestamp());
        cv.put("tags", new JSONArray(conversation.getTags()).toString());
        cv.put("teams", StringUtils.join(conversation.getTeams(), ','));
        cv.put("admins", StringUtils.join(conversation.getAdministrators(), ','));
        cv.put("creator", conversation.getCreator());
        cv.put("admincontrol", conversation.isAdminControl() ? 1 : 0);
        cv.put("is_private", conversation.isPrivate() ? 1 : 0);
        cv.put("rcvr_can_encrypt", conversation.getHasReceiverUploadedKeys() ? 1 : 0);
        cv.put("show_safety_num_changed_flag", conversation.hasRecipientListChanged() ? 1 : 0);
        return cv;
    }

    private void storeConversation(Conversation conversation) {
        String threadId = conversation.getThreadId();
        RVDB.getInstance().insertOrUpdateTable("conversations", contentValuesFor(conversation), "thread_id = ?", new String[]{threadId});
    }

    private void updateColumns(String threadId, ContentValues cv) {
        RVDB.getInstance().updateTable("conversations", cv, "thread_id = ?", new String[]{threadId});
    }

    private void notifyConversationChanged(String threadId) {
        Uri uri = TextUtils.isEmpty(threadId) ? MessageContentProvider.CONTENT_THREAD_URI
                : MessageContentProvider.CONTENT_THREAD_URI.buildUpon().appendPath(threadId).build();
        LanvodexApplication.getInstance().getContentResolver().notifyChange(uri, null);
    }

    //endregion

    //region lookup

    public Conversation getConversationWithThreadId(String threadId) {
        if (threadId == null) return null;
        return conversations.get(threadId);
    }

    public Collection<Conversation> getConversationList() {
        return new ArrayList<>(conversations.values());
    }

    public Collection<Conversation> getConversationList(String[] excludedPrefixes) {
        List<Conversation> result = new ArrayList<>();
        for (Conversation conversation : conversations.values()) {
            if (!hasPrefix(conversation.getThreadId(), excludedPrefixes)) {
                result.add(conversation);
            }
        }
        return result;
    }

    private static boolean hasPrefix(String threadId, String[] prefixes) {
        if (prefixes == null || threadId == null) return false;
        for (String prefix : prefixes) {
            if (prefix != null && threadId.startsWith(prefix)) return true;
        }
        return false;
    }

    /**
     * Newest first, leaving out threads whose id starts with one of the prefixes.
     */
    public List<Conversation> getSortedConversations(String[] excludedPrefixes) {
        List<Conversation> result = new ArrayList<>(getConversationList(excludedPrefixes));
        sortNewestFirst(result);
        return result;
    }

    /**
     * Newest first. With threadIds, only those threads are listed; the excluded ids are left out.
     */
    public List<Conversation> getSortedConversations(String[] threadIds, String... excludedThreadIds) {
        Set<String> excluded = new HashSet<>();
        if (excludedThreadIds != null) {
            excluded.addAll(Arrays.asList(excludedThreadIds));
        }
        List<Conversation> result = new ArrayList<>();
        if (threadIds != null) {
            for (String threadId : new LinkedHashSet<>(Arrays.asList(threadIds))) {
                Conversation conversation = getConversationWithThreadId(threadId);
                if (conversation != null && !excluded.contains(threadId)) {
                    result.add(conversation);
                }
            }
        } else {
            for (Conversation conversation : conversations.values()) {
                if (!excluded.contains(conversation.getThreadId())) {
                    result.add(conversation);
                }
            }
        }
        sortNewestFirst(result);
        return result;
    }

    private static void sortNewestFirst(List<Conversation> list) {
        final ConversationComparator comparator = new ConversationComparator();
        Collections.sort(list, (lhs, rhs) -> comparator.compare(lhs.getTimestamp(), rhs.getTimestamp()));
    }

    /**
     * Conversations whose subject contains the query, ignoring case.
     */
    public Set<Conversation> searchConversations(String query) {
        Set<Conversation> result = new HashSet<>();
        if (TextUtils.isEmpty(query)) return result;
        String needle = query.toLowerCase(Locale.getDefault());
        for (Conversation conversation : conversations.values()) {
            String subject = conversation.getSubject();
            if (subject != null && subject.toLowerCase(Locale.getDefault()).contains(needle)) {
                result.add(conversation);
            }
        }
        return result;
    }

    public List<String> getGroupChatThreadIdsForUserId(String userId) {
        return getGroupChatThreadIdsForUserIds(Collections.singleton(userId));
    }

    public List<String> getGroupChatThreadIdsForUserIds(Collection<String> userIds) {
        List<String> result = new ArrayList<>();
        for (Conversation conversation : conversations.values()) {
            if (Utils.isPrivateGroupChat(conversation.getThreadId()) && containsAny(conversation.getParticipants(), userIds)) {
                result.add(conversation.getThreadId());
            }
        }
        return result;
    }

    public List<String> getPrivateChatListForUserIds(Collection<String> userIds) {
        List<String> result = new ArrayList<>();
        for (Conversation conversation : conversations.values()) {
            if (Utils.isPrivateHotLine(conversation.getThreadId()) && containsAny(conversation.getParticipants(), userIds)) {
                result.add(conversation.getThreadId());
            }
        }
        return result;
    }

    private static boolean containsAny(List<String> participants, Collection<String> userIds) {
        if (participants == null || userIds == null) return false;
        for (String userId : userIds) {
            if (participants.contains(userId)) return true;
        }
        return false;
    }

    public String getActiveThreadId() {
        return activeThreadId;
    }

    public void setActiveThreadId(String threadId) {
        activeThreadId = threadId;
    }

    public Conversation getActiveConversation() {
        return getConversationWithThreadId(activeThreadId);
    }

    public boolean hasActiveConversation() {
        return getActiveConversation() != null;
    }

    public Conversation getMyNotesConversation() {
        return getConversationWithThreadId(Utils.getNoteToSelfThreadId());
    }

    //endregion

    //region unread counts

    /**
     * Number of chats with unread messages, leaving out the given thread.
     */
    public int getUnReadChatCount(String excludedThreadId) {
        int count = 0;
        for (Conversation conversation : conversations.values()) {
            if (conversation.getUnconsumedCount() > 0 && !conversation.getThreadId().equals(excludedThreadId)) {
                count++;
            }
        }
        return count;
    }

    public int getUnreadCountForWalkieList() {
        int count = 0;
        for (Conversation conversation : getOrderedWidgetList()) {
            count += conversation.getUnconsumedCount();
        }
        return count;
    }

    private static String sqlLiteral(String value) {
        return value != null ? value.replace("'", "''") : null;
    }

    /**
     * Recounts the thread's unconsumed messages from other users in the database.
     */
    public void resetUnreadCountForThread(String threadId) {
        Conversation conversation = getConversationWithThreadId(threadId);
        if (conversation == null) return;
        String myUserId = SessionManager.getInstance().getUserId();
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = RVDB.getInstance().query(DBConstants.Query.format(DBConstants.Query.THREAD_MESSAGES_UNCONSUMED,
                    sqlLiteral(threadId), DBConstants.Query.MESSAGES_USER_CONTENT_TYPES, sqlLiteral(myUserId)));
            if (cursor != null) count = cursor.getCount();
        } catch (Exception e) {
            ErrorReporter.report(e);
            return;
        } finally {
            if (cursor != null) cursor.close();
        }
        setUnreadCount(conversation, count);
    }

    private void setUnreadCount(Conversation conversation, int count) {
        if (conversation.getUnconsumedCount() == count) return;
        conversation.setUnconsumedCount(count);
        ContentValues cv = new ContentValues();
        cv.put("unread_count", count);
        updateColumns(conversation.getThreadId(), cv);
        notifyConversationChanged(conversation.getThreadId());
    }

    public void updateAllConversationUnreadCounts() {
        String myUserId = SessionManager.getInstance().getUserId();
        Map<String, Integer> counts = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = RVDB.getInstance().query(DBConstants.Query.format(DBConstants.Query.MESSAGES_UNCONSUMED,
                    DBConstants.Query.MESSAGES_USER_CONTENT_TYPES, sqlLiteral(myUserId)));
            while (cursor != null && cursor.moveToNext()) {
                String threadId = cursor.getString(0);
                Integer count = counts.get(threadId);
                counts.put(threadId, count == null ? 1 : count + 1);
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
            return;
        } finally {
            if (cursor != null) cursor.close();
        }
        for (Conversation conversation : conversations.values()) {
            Integer count = counts.get(conversation.getThreadId());
            setUnreadCount(conversation, count == null ? 0 : count);
        }
    }

    //endregion

    //region marking messages read

    public void markSingleMessageAsRead(String threadId, String messageId, boolean sendResponseToServer) {
        if (TextUtils.isEmpty(threadId) || TextUtils.isEmpty(messageId)) return;
        JSONArray messageIds = new JSONArray();
        messageIds.put(messageId);
        ContentValues cv = new ContentValues();
        cv.put("consumed", 1);
        RVDB.getInstance().updateTable("messages", cv, "message_id = ? AND consumed = 0", new String[]{messageId},
                new ConsumeMessagesDbCompletion(this, threadId, true, messageIds, sendResponseToServer));
    }

    /**
     * Marks the thread's unconsumed messages from other users as read, only those of the given
     * content types (all user content types for null), and tells the server.
     */
    public void markMessagesAsReadByContentType(String threadId, MessageHeader.CONTENT_TYPES[] contentTypes, boolean shouldUpdateUI) {
        if (TextUtils.isEmpty(threadId)) return;
        String types = contentTypes != null ? DBConstants.Query.in(contentTypes) : DBConstants.Query.MESSAGES_USER_CONTENT_TYPES;
        String myUserId = SessionManager.getInstance().getUserId();
        JSONArray messageIds = new JSONArray();
        Cursor cursor = null;
        try {
            cursor = RVDB.getInstance().query(DBConstants.Query.format(DBConstants.Query.THREAD_MESSAGES_UNCONSUMED,
                    sqlLiteral(threadId), types, sqlLiteral(myUserId)));
            while (cursor != null && cursor.moveToNext()) {
                messageIds.put(cursor.getString(1));
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
            return;
        } finally {
            if (cursor != null) cursor.close();
        }
        markMessagesAsReadByMessageIds(threadId, messageIds, true, shouldUpdateUI);
    }

    public void markAllMessagesAsReadByContentType(MessageHeader.CONTENT_TYPES[] contentTypes) {
        String types = contentTypes != null ? DBConstants.Query.in(contentTypes) : DBConstants.Query.MESSAGES_USER_CONTENT_TYPES;
        String myUserId = SessionManager.getInstance().getUserId();
        Map<String, JSONArray> byThread = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = RVDB.getInstance().query(DBConstants.Query.format(DBConstants.Query.MESSAGES_UNCONSUMED, types, sqlLiteral(myUserId)));
            while (cursor != null && cursor.moveToNext()) {
                String threadId = cursor.getString(0);
                JSONArray ids = byThread.get(threadId);
                if (ids == null) {
                    ids = new JSONArray();
                    byThread.put(threadId, ids);
                }
                ids.put(cursor.getString(1));
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
            return;
        } finally {
            if (cursor != null) cursor.close();
        }
        for (Map.Entry<String, JSONArray> entry : byThread.entrySet()) {
            markMessagesAsReadByMessageIds(entry.getKey(), entry.getValue(), true, false);
        }
    }

    public void markMessagesAsReadByMessageIds(String threadId, JSONArray messageIds, boolean shouldPost, boolean shouldUpdateUI) {
        if (TextUtils.isEmpty(threadId) || messageIds == null || messageIds.length() == 0) return;
        String[] args = new String[messageIds.length()];
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            args[i] = messageIds.optString(i);
            placeholders.append(i == 0 ? "?" : ", ?");
        }
        ContentValues cv = new ContentValues();
        cv.put("consumed", 1);
        RVDB.getInstance().updateTable("messages", cv, "message_id IN (" + placeholders + ")", args,
                new ConsumeMessagesDbCompletion(this, threadId, shouldUpdateUI, messageIds, shouldPost));
    }

    void postConsumeMessages(String threadId, JSONArray messageIds) {
        SessionManager.getInstance().sendReadReceipts(threadId, messageIds);
    }

    /**
     * Clears the message notifications once no chat has unread messages left.
     */
    void clearMessageFromNotifTray() {
        if (getUnReadChatCount("") == 0) {
            LocalNotificationManager.getInstance().clear();
        }
    }

    //endregion

    //region messages arriving

    /**
     * Records the newest arrival time seen for the thread, and moves the conversation's timestamp
     * forward to it.
     */
    public void noteMessageArrived(String threadId, double timestamp) {
        if (threadId == null) return;
        double latest = arrivalTimes.merge(threadId, timestamp, new MaxDoubleBiFunction());
        Conversation conversation = getConversationWithThreadId(threadId);
        if (conversation != null && latest > conversation.getTimestamp()) {
            conversation.setTimestamp(latest);
            ContentValues cv = new ContentValues();
            cv.put("latest_timestamp", latest);
            updateColumns(threadId, cv);
            notifyConversationChanged(threadId);
        }
    }

    /**
     * Makes the message the conversation's latest when it is not older than the current one:
     * timestamp, latest message id, header and preview. A conversation not known yet is created
     * from the message.
     */
    public void updateLatestMessageHeader(MessageHeader messageHeader, int src) {
        if (messageHeader == null || TextUtils.isEmpty(messageHeader.getThreadId())) return;
        if (!PREVIEW_TYPES.contains(messageHeader.getType())) {
            return;
        }
        String threadId = messageHeader.getThreadId();
        Conversation conversation = getConversationWithThreadId(threadId);
        if (conversation == null) {
            conversation = addConvIfNeeded(messageHeader.retreiveMessageJsonFromHeaderObject(), true, null);
            if (conversation == null) return;
        }
        if (messageHeader.getTimestamp() < conversation.getTimestamp()
                && !StringUtils.equals(messageHeader.getMessageId(), conversation.getLatestMessageId())) {
            return;
        }
        applyLatestMessage(conversation, messageHeader);
        conversation.setAwaitingFirstMessage(false);
        conversation.setTimestamp(Math.max(conversation.getTimestamp(), messageHeader.getTimestamp()));
        ContentValues cv = new ContentValues();
        cv.put("preview", conversation.getPreview());
        cv.put("latest_message_id", conversation.getLatestMessageId());
        cv.put("latest_timestamp", conversation.getTimestamp());
        updateColumns(threadId, cv);
        notifyConversationChanged(threadId);
    }

    private void applyLatestMessage(Conversation conversation, MessageHeader messageHeader) {
        conversation.setLatestMessageId(messageHeader.getMessageId());
        conversation.setLatestMessageHeader(messageHeader);
        conversation.setPreview(previewFor(messageHeader, conversation).toString());
    }

    private static CharSequence previewFor(MessageHeader messageHeader, Conversation conversation) {
        Context context = LanvodexApplication.getContext();
        if (messageHeader.getMeta().isHidden()) {
            JSONObject recall = messageHeader.getRecallJSON();
            String recalledBy = recall != null ? recall.optString("from") : null;
            String name = TextUtils.isEmpty(recalledBy) ? null
                    : ProfilesController.getInstance().getFirstNameForUser(recalledBy);
            return generatePreview(MessageHeader.CONTENT_TYPES.RECALL_MESSAGES, MessageHeader.CONTENT_TYPES.RECALL_MESSAGES,
                    null, null, conversation, context, name, false);
        }
        return generatePreview(messageHeader.getType(), MessageHeader.getContentTypeFromString(messageHeader.getSubType()),
                messageHeader.getContentJson(), messageHeader.getBody(), conversation, context, null, false);
    }

    /**
     * The one-line text for a message: its text, or a label for media and recalls. With
     * prefixSender the sender's name leads, as "Ann: hello".
     */
    public static CharSequence generatePreview(MessageHeader.CONTENT_TYPES type, MessageHeader.CONTENT_TYPES subType,
                                               JSONObject contentJson, String body, Conversation chat, Context context,
                                               String senderName, boolean prefixSender) {
        MessageHeader.CONTENT_TYPES shownType = type;
        if (type == MessageHeader.CONTENT_TYPES.CHAT_SUMMARY_UPDATE && subType != null) {
            shownType = subType;
        }
        String text;
        if (shownType == null) {
            text = StringUtils.defaultString(body);
        } else {
            switch (shownType) {
                case AUDIO:
                case AUDIO_UPDATE:
                    text = context.getString(R.string.audio_message);
                    break;
                case IMAGE:
                    text = context.getString(R.string.shared_photo);
                    break;
                case VIDEO:
                    text = context.getString(R.string.video_message);
                    break;
                case FILE_SHARE:
                    text = context.getString(R.string.shared_file);
                    break;
                case RECALL_MESSAGES:
                    text = context.getString(R.string.message_recall);
                    if (!TextUtils.isEmpty(senderName)) {
                        text = text + " " + context.getString(R.string.by) + " " + senderName;
                    }
                    return text;
                default:
                    text = StringUtils.defaultString(body);
                    break;
            }
        }
        if (prefixSender && !TextUtils.isEmpty(senderName)) {
            return senderName + ": " + text;
        }
        return text;
    }

    private MessageHeader latestStoredMessage(String threadId) {
        Cursor cursor = null;
        try {
            cursor = RVDB.getInstance().query(DBConstants.Query.format(DBConstants.Query.MESSAGES,
                    DBConstants.Query.MESSAGES_ALL_CONTENT_TYPES, sqlLiteral(threadId), 1, DBConstants.DESC));
            if (cursor != null && cursor.moveToFirst()) {
                return MessageController.createMessageHeader(cursor);
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Rebuilds the preview from the newest stored message, for instance after it was hidden or
     * recalled.
     */
    public void updateConversationWithLatestPreviewByThreadId(String threadId) {
        Conversation conversation = getConversationWithThreadId(threadId);
        if (conversation == null) return;
        MessageHeader latest = latestStoredMessage(threadId);
        if (latest != null) {
            applyLatestMessage(conversation, latest);
        } else {
            conversation.setLatestMessageHeader(null);
            conversation.setPreview("");
        }
        ContentValues cv = new ContentValues();
        cv.put("preview", conversation.getPreview());
        cv.put("latest_message_id", conversation.getLatestMessageId());
        updateColumns(threadId, cv);
        notifyConversationChanged(threadId);
    }

    public void updateAllConversationLatestMessages() {
        for (Conversation conversation : conversations.values()) {
            MessageHeader latest = latestStoredMessage(conversation.getThreadId());
            if (latest == null) continue;
            applyLatestMessage(conversation, latest);
            if (latest.getTimestamp() > conversation.getTimestamp()) {
                conversation.setTimestamp(latest.getTimestamp());
            }
            ContentValues cv = new ContentValues();
            cv.put("preview", conversation.getPreview());
            cv.put("latest_message_id", conversation.getLatestMessageId());
            cv.put("latest_timestamp", conversation.getTimestamp());
            updateColumns(conversation.getThreadId(), cv);
        }
        notifyConversationChanged(null);
    }

    public void storeLeftoversTimeForConversation(String threadId, double leftoversTime) {
        Conversation conversation = getConversationWithThreadId(threadId);
        if (conversation != null) {
            conversation.setLeftoversTime(leftoversTime);
        }
    }

    public void resetAllLeftoversTimeValues() {
        for (Conversation conversation : conversations.values()) {
            conversation.clearLeftoversTime();
        }
    }

    //endregion

    //region creating conversations

    private Conversation putNewConversation(JSONObject convJson, boolean generateInfo) {
        Conversation conversation = new Conversation(convJson, generateInfo);
        if (conversation.getThreadId() == null) return null;
        Conversation existing = conversations.putIfAbsent(conversation.getThreadId(), conversation);
        if (existing != null) return existing;
        JSONObject tags = conversationTags.get(conversation.getThreadId());
        if (tags != null) conversation.setTags(tags);
        storeConversation(conversation);
        notifyConversationChanged(conversation.getThreadId());
        return conversation;
    }

    private static JSONObject newThreadJson(String threadId, String subject, Collection<String> recipients,
                                           Collection<String> teams) throws JSONException {
        JSONObject convJson = new JSONObject();
        String myUserId = SessionManager.getInstance().getUserId();
        convJson.put("thread_id", threadId);
        if (subject != null) convJson.put("subject", subject);
        convJson.put("creator", myUserId);
        convJson.put("create_time", System.currentTimeMillis() / 1000.0);
        Set<String> members = new LinkedHashSet<>();
        members.add(myUserId);
        if (recipients != null) members.addAll(recipients);
        convJson.put("recipients", new JSONArray(members));
        if (teams != null && !teams.isEmpty()) convJson.put("teams", new JSONArray(teams));
        return convJson;
    }

    /**
     * A one-to-one chat with the user, made locally; the app starts it on the server before its
     * first message (BasicMessagingDefaultImpl.sendHotlineStartThread).
     */
    public Conversation createConversation(String subject, String userId) throws Exception {
        return createConversation(subject, userId, 0);
    }

    /**
     * Chat type 4 is the starred chat and 16 a private (encrypted) chat with the user; any other
     * type makes a one-to-one chat.
     */
    public Conversation createConversation(String subject, String userId, int chatType) throws Exception {
        String threadId;
        if (chatType == 4) {
            threadId = Utils.getStarredChatThreadId();
        } else if (chatType == 16) {
            threadId = Utils.generatePrivateChatThreadId(userId);
        } else {
            threadId = Utils.generateThreadId(userId, false);
        }
        Conversation existing = getConversationWithThreadId(threadId);
        if (existing != null) return existing;
        JSONObject convJson = newThreadJson(threadId, subject, Collections.singleton(userId), null);
        if (chatType == 16) convJson.put("encrypted_chat", true);
        Conversation conversation = putNewConversation(convJson, true);
        conversation.setAwaitingFirstMessage(true);
        if (chatType == 16) {
            sendStartThread(conversation, 16, null, null, null);
            // The server does not echo the start back to this device: fetch the other user's keys now.
            LanvodexEncryptionCode.getInstance().requestKeysForHotlineThreadId(threadId);
        }
        return conversation;
    }

    public Conversation createHotline(String userId, String subject) throws Exception {
        return createConversation(subject, userId);
    }

    /**
     * Flags: 1 admin control, 2 broadcast. One member (user or team) and no broadcast flag makes
     * a one-to-one chat; anything else is a group or broadcast chat started on the server now.
     */
    public Conversation createConversation(String subject, Set<String> participants, Set<String> teams, int flags) throws Exception {
        return createConversation(subject, participants, teams, null, flags, null, null);
    }

    /**
     * Chat types: 0 group, 1 admin-controlled group, 2 broadcast, 16 private chat, 64 private
     * group chat (thread id and sender-key ratchet from privateGroupChat). Address-book contacts
     * are sent along as invitees.
     */
    public Conversation createConversation(String subject, Set<String> participants, Set<String> teams,
                                           Set<String> abContacts, int chatType,
                                           ConversationControllerCallback callback,
                                           PrivateGroupChatStartThreadInterface privateGroupChat) throws Exception {
        int memberCount = (participants != null ? participants.size() : 0) + (teams != null ? teams.size() : 0);
        boolean isBroadcast = (chatType & 2) != 0;
        boolean hasAbContacts = abContacts != null && !abContacts.isEmpty();

        if (chatType == 16 && participants != null && !participants.isEmpty()) {
            Conversation conversation = createConversation(subject, participants.iterator().next(), 16);
            if (callback != null) callback.onSuccess(threadBundle(conversation.getThreadId()));
            return conversation;
        }
        if (chatType != 64 && !isBroadcast && !hasAbContacts && memberCount == 1) {
            Conversation conversation;
            if (participants != null && participants.size() == 1) {
                conversation = createConversation(subject, participants.iterator().next());
            } else {
                String teamId = teams.iterator().next();
                String threadId = Utils.generateThreadId(teamId, true);
                conversation = getConversationWithThreadId(threadId);
                if (conversation == null) {
                    conversation = putNewConversation(newThreadJson(threadId, subject, null, teams), true);
                }
            }
            if (callback != null) callback.onSuccess(threadBundle(conversation.getThreadId()));
            return conversation;
        }

        String myUserId = SessionManager.getInstance().getUserId();
        String threadId;
        if (chatType == 64 && privateGroupChat != null) {
            threadId = privateGroupChat.getPrivateGroupChatThreadId();
        } else if (isBroadcast) {
            threadId = "BC_" + myUserId + "_" + Utils.generateMessagingId();
        } else {
            threadId = Utils.generateMessagingId();
        }
        JSONObject convJson = newThreadJson(threadId, subject, participants, teams);
        convJson.put("controlled_chat", (chatType & 1) != 0);
        if (chatType == 64) convJson.put("encrypted_chat", true);
        Conversation conversation = putNewConversation(convJson, true);
        sendStartThread(conversation, chatType, abContacts, callback, privateGroupChat);
        return conversation;
    }

    /**
     * Chats with each Lanvodex profile, plus invitation threads for the address-book contacts,
     * all started on the server in one request.
     */
    public List<Conversation> createConversations(List<SimpleProfileIdNamePair> lanvodexProfiles,
                                                  List<SimpleProfileIdNamePair> teamProfiles,
                                                  List<SimpleProfileIdNamePair> contactProfiles, int chatType,
                                                  ConversationControllerCallback callback) throws Exception {
        List<Conversation> created = new ArrayList<>();
        List<JSONObject> threads = new ArrayList<>();
        List<Set<String>> participants = new ArrayList<>();
        if (lanvodexProfiles != null) {
            for (SimpleProfileIdNamePair pair : lanvodexProfiles) {
                Conversation conversation = createConversation(pair.name, pair.profileId);
                created.add(conversation);
                threads.add(createConvJSONObjectHelper(conversation.getSubject(), conversation.getThreadId(), false, false, chatType));
                participants.add(Collections.singleton(pair.profileId));
            }
        }
        if (teamProfiles != null) {
            for (SimpleProfileIdNamePair pair : teamProfiles) {
                Conversation conversation = createConversation(pair.name, null, Collections.singleton(pair.profileId), chatType);
                created.add(conversation);
                JSONObject thread = createConvJSONObjectHelper(conversation.getSubject(), conversation.getThreadId(), false, false, chatType);
                thread.put("groups", new JSONArray(Collections.singleton(pair.profileId)));
                threads.add(thread);
                participants.add(Collections.<String>emptySet());
            }
        }
        if (contactProfiles != null) {
            for (SimpleProfileIdNamePair pair : contactProfiles) {
                threads.add(createConvJSONObjectHelper(pair.name, null, false, true, chatType));
                participants.add(Collections.singleton(pair.profileId));
            }
        }
        sendStartThreadsRequest(threads, participants, callback);
        return created;
    }

    /**
     * The start_thread object for one thread. A null thread id gets a new one. With isInvite the
     * members are address-book contacts to be invited.
     */
    public JSONObject createConvJSONObjectHelper(String subject, String threadId, boolean adminControl, boolean isInvite,
                                                 int chatType) throws JSONException {
        JSONObject thread = new JSONObject();
        String messageId = Utils.generateMessagingId();
        thread.put("thread_id", threadId != null ? threadId : messageId);
        thread.put("message_id", messageId);
        thread.put("content_type", MessageHeader.CONTENT_TYPES.START_THREAD.toString());
        thread.put("from", SessionManager.getInstance().getUserId());
        thread.put("create_time", System.currentTimeMillis() / 1000.0);
        if (subject != null) thread.put("subject", subject);
        thread.put("controlled_chat", adminControl);
        thread.put("chat_type", chatType);
        if (isInvite) thread.put("invite", true);
        return thread;
    }

    /**
     * Sends the threads in one 1/cs/start_threads request. Each thread's recipients are the
     * current user and the matching set of participants.
     */
    public void sendStartThreadsRequest(List<JSONObject> threads, List<Set<String>> participants,
                                        final ConversationControllerCallback callback) throws JSONException {
        final String myUserId = SessionManager.getInstance().getUserId();
        JSONArray threadArray = new JSONArray();
        final String[] threadIds = new String[threads.size()];
        for (int i = 0; i < threads.size(); i++) {
            JSONObject thread = threads.get(i);
            Set<String> members = new LinkedHashSet<>();
            members.add(myUserId);
            if (participants != null && i < participants.size() && participants.get(i) != null) {
                members.addAll(participants.get(i));
            }
            thread.put("recipients", new JSONArray(members));
            threadIds[i] = thread.getString("thread_id");
            threadArray.put(thread);
        }
        JSONObject body = new JSONObject();
        body.put("threads", threadArray);
        final Context context = LanvodexApplication.getContext();
        sendChatRequest(SessionManager.START_THREADS_URI, body, new RequestOutcome() {
            @Override
            public void succeeded(JSONObject response) {
                for (String threadId : threadIds) {
                    StartThreadManager.getInstance(context).updateStatus(threadId, true);
                }
                if (callback != null) {
                    Bundle bundle = new Bundle();
                    bundle.putStringArray("thread_ids", threadIds);
                    callback.onSuccess(bundle);
                }
            }

            @Override
            public void failed(String error, int code) {
                if (callback != null) callback.onFailure(code, error);
            }
        });
    }

    /**
     * Starts a one-to-one chat on the server; the outcome is kept in StartThreadManager.
     */
    public void sendHotlineStartThread(String subject, String threadId, List<String> participants) {
        try {
            JSONObject body = createConvJSONObjectHelper(subject, threadId, false, false, 0);
            body.put("recipients", new JSONArray(new LinkedHashSet<>(participants)));
            final StartThreadCallbackImpl callback = new StartThreadCallbackImpl(threadId, LanvodexApplication.getContext());
            sendChatRequest(SessionManager.START_THREAD_URI, body, new RequestOutcome() {
                @Override
                public void succeeded(JSONObject response) {
                    callback.onSuccess(threadBundle(threadId));
                }

                @Override
                public void failed(String error, int code) {
                    callback.onFailure(code, error);
                }
            });
        } catch (JSONException e) {
            ErrorReporter.report(e);
        }
    }

    private void sendStartThread(Conversation conversation, int chatType, Set<String> abContacts,
                                 final ConversationControllerCallback callback,
                                 PrivateGroupChatStartThreadInterface privateGroupChat) throws JSONException {
        final String threadId = conversation.getThreadId();
        JSONObject body = createConvJSONObjectHelper(conversation.getSubject(), threadId, conversation.isAdminControl(), false, chatType);
        body.put("recipients", new JSONArray(conversation.getParticipants()));
        if (!conversation.getTeams().isEmpty()) {
            body.put("groups", new JSONArray(conversation.getTeams()));
        }
        if (abContacts != null && !abContacts.isEmpty()) {
            body.put("invitees", new JSONArray(abContacts));
        }
        if (chatType == 16 || chatType == 64) {
            body.put("encrypted_chat", true);
            body.put("signal_device_id", LanvodexEncryptionCode.getInstance().getLanvodexSignalProtocolStore().getSignalDeviceId());
        }
        if (chatType == 64 && privateGroupChat != null) {
            body.putOpt("ratchet", privateGroupChat.getPrivateGroupChatStartThreadRatchet());
        }
        final Context context = LanvodexApplication.getContext();
        sendChatRequest(SessionManager.START_THREAD_URI, body, new RequestOutcome() {
            @Override
            public void succeeded(JSONObject response) {
                StartThreadManager.getInstance(context).updateStatus(threadId, true);
                if (callback != null) callback.onSuccess(threadBundle(threadId));
            }

            @Override
            public void failed(String error, int code) {
                StartThreadManager.getInstance(context).updateStatus(threadId, false);
                if (callback != null) callback.onFailure(code, error);
            }
        });
    }

    private static Bundle threadBundle(String threadId) {
        Bundle bundle = new Bundle();
        bundle.putString("thread_id", threadId);
        return bundle;
    }

    public Conversation createMyNotesConversation() throws Exception {
        String threadId = Utils.getNoteToSelfThreadId();
        Conversation existing = getConversationWithThreadId(threadId);
        if (existing != null) return existing;
        String myUserId = SessionManager.getInstance().getUserId();
        String subject = LanvodexApplication.getContext().getString(R.string.note_to_self);
        return putNewConversation(newThreadJson(threadId, subject, Collections.singleton(myUserId), null), true);
    }

    public Conversation createTimelineConversation() throws Exception {
        String threadId = Utils.getMyTimelineThreadId();
        Conversation existing = getConversationWithThreadId(threadId);
        if (existing != null) return existing;
        String myUserId = SessionManager.getInstance().getUserId();
        String subject = LanvodexApplication.getContext().getString(R.string.my_timeline);
        return putNewConversation(newThreadJson(threadId, subject, Collections.singleton(myUserId), null), true);
    }

    /**
     * Returns the conversation of the message's thread, creating it from the message when it is
     * not known. When the message does not list the members of a group thread, the thread's
     * details are fetched and the callback hears when they arrive.
     */
    public Conversation addConvIfNeeded(JSONObject msg, boolean generateInfo, final ConversationCallback callback) {
        if (msg == null) return null;
        final String threadId = msg.optString("thread_id", null);
        if (TextUtils.isEmpty(threadId)) {
            if (callback != null) callback.onFailure("Message has no thread id", -1);
            return null;
        }
        Conversation conversation = getConversationWithThreadId(threadId);
        if (conversation != null) return conversation;

        JSONObject convJson = new JSONObject();
        boolean knowsMembers = msg.has("recipients");
        try {
            convJson.put("thread_id", threadId);
            if (msg.has("title")) convJson.put("title", msg.optString("title"));
            if (msg.has("subject")) convJson.put("subject", msg.optString("subject"));
            convJson.put("creator", msg.optString("creator"));
            convJson.put("controlled_chat", msg.optBoolean("controlled_chat"));
            convJson.put("encrypted_chat", msg.optBoolean("encrypted_chat"));
            convJson.put("encrypted", msg.optBoolean("encrypted"));
            convJson.put("rcvr_can_encrypt", msg.optBoolean("rcvr_can_encrypt"));
            if (msg.has("sender_name")) convJson.put("sender_name", msg.optString("sender_name"));
            convJson.put("create_time", msg.optDouble("normalized_create_time", msg.optDouble("create_time", 0)));
            JSONArray recipients = msg.optJSONArray("recipients");
            if (recipients == null) {
                Set<String> members = new LinkedHashSet<>();
                JSONArray to = msg.optJSONArray("to");
                if (to != null) {
                    for (int i = 0; i < to.length(); i++) members.add(to.optString(i));
                }
                if (!TextUtils.isEmpty(msg.optString("from"))) members.add(msg.optString("from"));
                // The message reached this user, who is therefore in the thread too.
                members.add(SessionManager.getInstance().getUserId());
                recipients = new JSONArray(members);
            }
            convJson.put("recipients", recipients);
            JSONArray groups = msg.optJSONArray("groups");
            if (groups != null) convJson.put("teams", groups);
        } catch (JSONException e) {
            if (callback != null) callback.onFailure(e.getMessage(), -1);
            return null;
        }
        conversation = putNewConversation(convJson, generateInfo);

        if (!knowsMembers && !Utils.isSingleline(threadId)) {
            fetchConvInfoFromServer(threadId, new ConversationLoadCallback() {
                @Override
                public void onConversationLoaded(Conversation loaded) {
                    if (callback != null) callback.onSuccess(loaded);
                }

                @Override
                public void onConversationLoadFailed() {
                    if (callback != null) callback.onFailure("Thread details not available for " + threadId, -1);
                }
            });
        }
        return conversation;
    }

    /**
     * Returns the conversation when it is already held; otherwise asks the server for the
     * thread and reports through the callback, returning null.
     */
    public Conversation addConvTestFunction(JSONObject msg, boolean generateInfo, final ConversationCallback callback) {
        final String threadId = msg.optString("thread_id", null);
        Conversation conversation = getConversationWithThreadId(threadId);
        if (conversation != null) return conversation;
        fetchConvInfoFromServer(threadId, new ConversationLoadCallback() {
            @Override
            public void onConversationLoaded(Conversation loaded) {
                callback.onSuccess(loaded);
            }

            @Override
            public void onConversationLoadFailed() {
                callback.onFailure("Thread details not available for " + threadId, -1);
            }
        });
        return null;
    }

    /**
     * Applies a thread's metadata (members, teams, name, creator, admin control), creating the
     * conversation when needed. With writeToDb false the caller stores a new conversation's row
     * itself.
     */
    public void addThreadMetaData(JSONObject threadMeta, boolean writeToDb, boolean generateInfo) {
        if (threadMeta == null) return;
        String threadId = threadMeta.optString("thread_id", null);
        if (TextUtils.isEmpty(threadId)) return;
        JSONObject convJson;
        try {
            convJson = new JSONObject(threadMeta.toString());
            JSONArray groups = threadMeta.optJSONArray("groups");
            if (groups != null && !convJson.has("teams")) convJson.put("teams", groups);
            if (!convJson.has("create_time") && convJson.has("normalized_create_time")) {
                convJson.put("create_time", convJson.optDouble("normalized_create_time", 0));
            }
        } catch (JSONException e) {
            ErrorReporter.report(e);
            return;
        }

        Conversation conversation = getConversationWithThreadId(threadId);
        boolean existedBefore = conversation != null;
        if (conversation == null) {
            conversation = new Conversation(convJson, generateInfo);
            Conversation existing = conversations.putIfAbsent(threadId, conversation);
            if (existing != null) {
                conversation = existing;
            } else {
                JSONObject tags = conversationTags.get(threadId);
                if (tags != null) conversation.setTags(tags);
            }
        }
        JSONArray recipients = threadMeta.optJSONArray("recipients");
        if (recipients != null && recipients.length() > 0) {
            conversation.updateParticipants(Utils.JSONArrayToStringArray(recipients));
        }
        JSONArray teams = convJson.optJSONArray("teams");
        if (teams != null) {
            conversation.setTeams(new ArrayList<>(Arrays.asList(Utils.JSONArrayToStringArray(teams))));
        }
        String subject = !TextUtils.isEmpty(threadMeta.optString("title")) ? threadMeta.optString("title") : threadMeta.optString("subject");
        if (!TextUtils.isEmpty(subject) && !conversation.isSingleLine()) {
            conversation.setSubject(subject);
        }
        String creator = threadMeta.optString("creator");
        if (!TextUtils.isEmpty(creator)) {
            conversation.setCreator(creator);
            if (conversation.getAdministrators().isEmpty()) {
                conversation.setAdministrators(creator);
            }
        }
        if (threadMeta.has("controlled_chat")) {
            conversation.setAdminControl(threadMeta.optBoolean("controlled_chat"));
        }
        double createTime = convJson.optDouble("create_time", 0);
        if (createTime > conversation.getTimestamp()) {
            conversation.setTimestamp(createTime);
        }
        // A row stored earlier is rewritten here too, because the caller's own insert skips
        // rows that already exist.
        if (writeToDb || existedBefore) {
            storeConversation(conversation);
        }
        notifyConversationChanged(threadId);
    }

    /**
     * Asks the server for the thread's details (2/cs/get_thread_details) and applies them.
     */
    public void fetchConvInfoFromServer(final String threadId, final ConversationLoadCallback callback) {
        if (TextUtils.isEmpty(threadId)) {
            if (callback != null) callback.onConversationLoadFailed();
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("thread_id", threadId);
        } catch (JSONException e) {
            if (callback != null) callback.onConversationLoadFailed();
            return;
        }
        sendChatRequest(SessionManager.GET_THREAD_DETAIL_URI, body, new RequestOutcome() {
            @Override
            public void succeeded(JSONObject response) {
                if (response != null && threadId.equals(response.optString("thread_id"))) {
                    addThreadMetaData(response, true, true);
                    if (callback != null) callback.onConversationLoaded(getConversationWithThreadId(threadId));
                } else if (callback != null) {
                    callback.onConversationLoadFailed();
                }
            }

            @Override
            public void failed(String error, int code) {
                if (callback != null) callback.onConversationLoadFailed();
            }
        });
    }

    //endregion

    //region members, name, admin control

    public void updateParticipants(String threadId, String[] participants) {
        Conversation conversation = getConversationWithThreadId(threadId);
        if (conversation == null) return;
        conversation.updateParticipants(participants);
        storeMembers(conversation);
    }

    public void addParticipants(String threadId, String[] userIds, String[] teams) {
        Conversation conversation = getConversationWithThreadId(threadId);
        if (conversation == null) return;
        conversation.addParticipants(userIds);
        conversation.addTeams(teams);
        storeMembers(conversation);
    }

    public void removeParticipants(String threadId, String[] userIds, String[] teams) {
        Conversation conversation = getConversationWithThreadId(threadId);
        if (conversation == null) return;
        conversation.removeParticipants(userIds);
        conversation.removeTeams(teams);
        storeMembers(conversation);
    }

    private void storeMembers(Conversation conversation) {
        ContentValues cv = new ContentValues();
        if (!Utils.isPrivateGroupChat(conversation.getThreadId())) {
            cv.put("participants", StringUtils.join(conversation.getParticipants(), ','));
        }
        cv.put("teams", StringUtils.join(conversation.getTeams(), ','));
        updateColumns(conversation.getThreadId(), cv);
        notifyConversationChanged(conversation.getThreadId());
    }

    /**
     * Adds members through 2/cs/add_participants. With joining set, the current user is joining
     * a thread: its details are fetched once the server agrees. Completion is posted as
     * "member_edit_complete" (null, or the error text) and told to the callback.
     */
    public void addMembersToChat(final String threadId, List<NewGroupChatMember> members, final boolean joining,
                                 final AddMemberCallback callback) {
        final List<String> userIds = new ArrayList<>();
        final List<String> teamIds = new ArrayList<>();
        for (NewGroupChatMember member : members) {
            if (member.isTeam()) teamIds.add(member.getUserId());
            else userIds.add(member.getUserId());
        }
        JSONObject body = new JSONObject();
        try {
            body.put("thread_id", threadId);
            body.put("user_ids", new JSONArray(userIds));
            body.put("groups", new JSONArray(teamIds));
            body.put("message_id", Utils.generateMessagingId());
            body.put("from", SessionManager.getInstance().getUserId());
        } catch (JSONException e) {
            memberEditFailed(e.getMessage(), callback);
            return;
        }
        sendChatRequest(SessionManager.ADD_PARTICIPANTS_URI, body, new RequestOutcome() {
            @Override
            public void succeeded(JSONObject response) {
                if (joining || getConversationWithThreadId(threadId) == null) {
                    fetchConvInfoFromServer(threadId, new ConversationLoadCallback() {
                        @Override
                        public void onConversationLoaded(Conversation conversation) {
                            memberEditSucceeded(callback);
                        }

                        @Override
                        public void onConversationLoadFailed() {
                            memberEditFailed(LanvodexApplication.getContext().getString(R.string.chat_create_failure), callback);
                        }
                    });
                } else {
                    addParticipants(threadId, userIds.toArray(new String[0]), teamIds.toArray(new String[0]));
                    memberEditSucceeded(callback);
                }
            }

            @Override
            public void failed(String error, int code) {
                memberEditFailed(error, callback);
            }
        });
    }

    /**
     * Removes a member through chat/remove_participants/1; completion is posted as
     * "member_edit_complete".
     */
    public void removeMemberFromChat(final String threadId, final String memberId, final boolean isTeam) {
        JSONObject body = new JSONObject();
        try {
            body.put("thread_id", threadId);
            body.put(isTeam ? "groups" : "user_ids", new JSONArray(Collections.singleton(memberId)));
            body.put("message_id", Utils.generateMessagingId());
            body.put("from", SessionManager.getInstance().getUserId());
        } catch (JSONException e) {
            memberEditFailed(e.getMessage(), null);
            return;
        }
        sendChatRequest(SessionManager.REMOVE_PARTICIPANTS_URI, body, new RequestOutcome() {
            @Override
            public void succeeded(JSONObject response) {
                String[] member = new String[]{memberId};
                removeParticipants(threadId, isTeam ? null : member, isTeam ? member : null);
                if (Utils.isPrivateGroupChat(threadId)) {
                    // As on a received removal: a new sender key, sent to the members left.
                    LanvodexEncryptionCode.getInstance().clearPrivateGroupChatMetadata(threadId);
                    PrivateGroupChatManager.getInstance().createGroupChatRegenerateSenderKeyForThreadId(threadId);
                }
                memberEditSucceeded(null);
            }

            @Override
            public void failed(String error, int code) {
                memberEditFailed(error, null);
            }
        });
    }

    private void memberEditSucceeded(AddMemberCallback callback) {
        MessageBroker.postMessage(MessageBroker.MEMBER_EDIT_COMPLETE, null, false);
        if (callback != null) callback.addMemberSucceeded();
    }

    private void memberEditFailed(String error, AddMemberCallback callback) {
        MessageBroker.postMessage(MessageBroker.MEMBER_EDIT_COMPLETE,
                TextUtils.isEmpty(error) ? LanvodexApplication.getContext().getString(R.string.chat_create_failure) : error, false);
        if (callback != null) callback.addMemberFailed();
    }

    /**
     * Renames the chat locally and through chat/modify_name/1.
     */
    public void renameConversationSubject(String threadId, String subject) {
        Conversation conversation = getConversationWithThreadId(threadId);
        double now = System.currentTimeMillis() / 1000.0;
        if (conversation != null) {
            conversation.setSubject(subject);
            conversation.setSubjectUpdateTime(now);
            ContentValues cv = new ContentValues();
            cv.put("subject", subject);
            updateColumns(threadId, cv);
            notifyConversationChanged(threadId);
        }
        JSONObject body = new JSONObject();
        try {
            body.put("thread_id", threadId);
            body.put("chat_name", subject);
            body.put("message_id", Utils.generateMessagingId());
            body.put("from", SessionManager.getInstance().getUserId());
        } catch (JSONException e) {
            ErrorReporter.report(e);
            return;
        }
        sendChatRequest(SessionManager.RENAME_CHAT_URI, body, null);
    }

    public void updateSubjectForThreadIdLocallyWithNoBody(String threadId, String subject, double updateTime) {
        Conversation conversation = getConversationWithThreadId(threadId);
        if (conversation == null) return;
        conversation.setSubject(subject);
        conversation.setSubjectUpdateTime(updateTime);
        ContentValues cv = new ContentValues();
        cv.put("subject", subject);
        updateColumns(threadId, cv);
        notifyConversationChanged(threadId);
    }

    /**
     * Turns admin control on or off through chat/controlled_chat/1. The completion is posted as
     * "mod_flags_complete": null, or the error text.
     */
    public void setAdminControl(final String threadId, final boolean adminControl) {
        JSONObject body = new JSONObject();
        try {
            body.put("thread_id", threadId);
            body.put("controlled_chat", adminControl);
            body.put("message_id", Utils.generateMessagingId());
            body.put("from", SessionManager.getInstance().getUserId());
        } catch (JSONException e) {
            postModFlagsComplete(e.getMessage());
            return;
        }
        sendChatRequest(SessionManager.SET_ADMIN_CONTROL_URI, body, new RequestOutcome() {
            @Override
            public void succeeded(JSONObject response) {
                Conversation conversation = getConversationWithThreadId(threadId);
                if (conversation != null) {
                    conversation.setAdminControl(adminControl);
                    ContentValues cv = new ContentValues();
                    cv.put("admincontrol", adminControl ? 1 : 0);
                    updateColumns(threadId, cv);
                    notifyConversationChanged(threadId);
                }
                postModFlagsComplete(null);
            }

            @Override
            public void failed(String error, int code) {
                postModFlagsComplete(TextUtils.isEmpty(error) ? String.valueOf(code) : error);
            }
        });
    }

    public void setRecipientListChangedFlagForConversation(Conversation conversation) {
        conversation.setRecipientListChangedFlag();
        ContentValues cv = new ContentValues();
        cv.put("show_safety_num_changed_flag", 1);
        updateColumns(conversation.getThreadId(), cv);
    }

    public void resetRecipientListChangedFlagForConversation(Conversation conversation) {
        conversation.resetRecipientListChangedFlag();
        ContentValues cv = new ContentValues();
        cv.put("show_safety_num_changed_flag", 0);
        updateColumns(conversation.getThreadId(), cv);
    }

    public void updateHasRcvrUploadedKeysForConWithRecipient(String recipientId, boolean hasUploadedKeys) {
        for (Conversation conversation : conversations.values()) {
            if (Utils.isPrivateHotLine(conversation.getThreadId()) && conversation.getParticipants().contains(recipientId)) {
                conversation.setHasReceiverUploadedKeys(hasUploadedKeys);
                ContentValues cv = new ContentValues();
                cv.put("rcvr_can_encrypt", hasUploadedKeys ? 1 : 0);
                updateColumns(conversation.getThreadId(), cv);
                notifyConversationChanged(conversation.getThreadId());
            }
        }
    }

    /**
     * Repairs the subjects of single-line conversations once their profiles have arrived.
     */
    public void fixBadConversations() {
        List<Conversation> toFix;
        synchronized (badSubjectConversations) {
            toFix = new ArrayList<>(badSubjectConversations.values());
        }
        String unknown = LanvodexApplication.getContext().getString(R.string.unknown_user);
        for (Conversation conversation : toFix) {
            conversation.generateSubject(false);
            String subject = conversation.getSubject();
            if (!TextUtils.isEmpty(subject) && !subject.equals(unknown)) {
                synchronized (badSubjectConversations) {
                    badSubjectConversations.remove(conversation.getThreadId());
                }
                ContentValues cv = new ContentValues();
                cv.put("subject", subject);
                updateColumns(conversation.getThreadId(), cv);
                notifyConversationChanged(conversation.getThreadId());
            }
        }
    }

    //endregion

    //region leaving and deleting

    /**
     * Leaves the chat through 2/cs/leave_chat; once the server agrees the chat and its messages
     * are deleted here. "delete_complete" is posted either way.
     */
    public void exitChat(final String threadId) {
        JSONObject body = new JSONObject();
        try {
            body.put("thread_id", threadId);
            body.put("message_id", Utils.generateMessagingId());
            body.put("from", SessionManager.getInstance().getUserId());
        } catch (JSONException e) {
            postDeleteComplete(threadId, false);
            return;
        }
        sendChatRequest(SessionManager.LEAVE_CHAT_URI, body, new RequestOutcome() {
            @Override
            public void succeeded(JSONObject response) {
                deleteConversationAndMessages(threadId);
                postDeleteComplete(threadId, true);
            }

            @Override
            public void failed(String error, int code) {
                postDeleteComplete(threadId, false);
            }
        });
    }

    /**
     * Deletes the chat's messages here and on the user's other devices (a "delete_messages"
     * post). With deleteConversation the chat itself goes too; otherwise it stays, empty.
     * "delete_complete" is posted when the local delete is done.
     */
    public void postDeleteMessages(final String threadId, final boolean deleteConversation) {
        JSONArray messageIds = new JSONArray();
        Cursor cursor = null;
        try {
            cursor = RVDB.getInstance().query(DBConstants.Query.format(DBConstants.Query.THREAD_MESSAGE_IDS, sqlLiteral(threadId)));
            while (cursor != null && cursor.moveToNext()) {
                messageIds.put(cursor.getString(1));
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        } finally {
            if (cursor != null) cursor.close();
        }

        if (messageIds.length() > 0) {
            try {
                JSONObject body = new JSONObject();
                body.put("content_type", MessageHeader.CONTENT_TYPES.DELETE_MESSAGES.toString());
                body.put("thread_id", threadId);
                body.put("message_ids", messageIds);
                body.put("message_id", Utils.generateMessagingId());
                body.put("from", SessionManager.getInstance().getUserId());
                body.put("create_time", System.currentTimeMillis() / 1000.0);
                sendChatRequest(SessionManager.POST_MESSAGE_URI, body, null);
            } catch (JSONException e) {
                ErrorReporter.report(e);
            }
        }

        RVDB.getInstance().deleteFromTable("messages", "thread_id = '" + sqlLiteral(threadId) + "'", new Batcher.DBCompletion() {
            @Override
            public void run(long id, int count) {
                if (deleteConversation) {
                    removeConversation(threadId);
                } else {
                    Conversation conversation = getConversationWithThreadId(threadId);
                    if (conversation != null) {
                        conversation.setLatestMessageHeader(null);
                        conversation.setPreview("");
                        conversation.setUnconsumedCount(0);
                        ContentValues cv = new ContentValues();
                        cv.put("preview", conversation.getPreview());
                        cv.put("unread_count", 0);
                        updateColumns(threadId, cv);
                    }
                    notifyConversationChanged(threadId);
                }
                LanvodexApplication.getInstance().getContentResolver().notifyChange(
                        MessageContentProvider.CONTENT_THREAD_UPDATE_URI.buildUpon().appendPath(threadId).build(), null);
                postDeleteComplete(threadId, deleteConversation);
            }

            @Override
            public void exception(long id, String errorMessage) {
                postDeleteComplete(threadId, false);
            }
        });
    }

    private void postDeleteComplete(String threadId, boolean shouldLeave) {
        Bundle bundle = new Bundle();
        bundle.putString("threadid", threadId);
        bundle.putBoolean("should_leave_conv", shouldLeave);
        MessageBroker.postMessage(MessageBroker.CONVERSATION_DELETE_COMPLETE, bundle, false);
    }

    /**
     * The server deleted the thread's last messages; the chat goes away here too.
     */
    public void deleteConversation(String threadId, JSONArray messageIds) {
        removeConversation(threadId);
    }

    public void deleteConversationAndMessages(final String threadId) {
        RVDB.getInstance().deleteFromTableSync("messages", "thread_id = ?", new String[]{threadId});
        removeConversation(threadId);
        LanvodexApplication.getInstance().getContentResolver().notifyChange(
                MessageContentProvider.CONTENT_THREAD_UPDATE_URI.buildUpon().appendPath(threadId).build(), null);
    }

    private void removeConversation(String threadId) {
        conversations.remove(threadId);
        arrivalTimes.remove(threadId);
        synchronized (badSubjectConversations) {
            badSubjectConversations.remove(threadId);
        }
        if (conversationTags.remove(threadId) != null) {
            writeMiscTags();
        }
        if (walkieList.remove(threadId)) {
            saveWidgetList();
        }
        RVDB.getInstance().deleteFromTableSync("conversations", "thread_id = ?", new String[]{threadId});
        if (threadId.equals(activeThreadId)) {
            activeThreadId = null;
        }
        notifyConversationChanged(threadId);
    }

    //endregion

    //region tags, alerts and interrupts (walkie talkie)

    /**
     * The thread's tags as {tag: tag}; empty when it has none.
     */
    public JSONObject getConversationTagsWithThreadId(String threadId) {
        JSONObject tags = threadId != null ? conversationTags.get(threadId) : null;
        if (tags == null) return new JSONObject();
        try {
            return new JSONObject(tags.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private void applyFlagsLocally(String threadId, JSONArray flags) {
        JSONObject tags = new JSONObject();
        try {
            if (flags != null) {
                for (int i = 0; i < flags.length(); i++) {
                    String flag = flags.optString(i);
                    if (!TextUtils.isEmpty(flag)) tags.put(flag, flag);
                }
            }
        } catch (JSONException e) {
            ErrorReporter.report(e);
            return;
        }
        if (tags.length() == 0) {
            conversationTags.remove(threadId);
        } else {
            conversationTags.put(threadId, tags);
        }
        Conversation conversation = getConversationWithThreadId(threadId);
        if (conversation != null) {
            conversation.setTags(tags);
        }
    }

    private void storeTags(String threadId) {
        Conversation conversation = getConversationWithThreadId(threadId);
        if (conversation != null) {
            ContentValues cv = new ContentValues();
            cv.put("tags", new JSONArray(conversation.getTags()).toString());
            updateColumns(threadId, cv);
        }
        writeMiscTags();
        notifyConversationChanged(threadId);
    }

    private Set<String> flagsOf(String threadId) {
        Set<String> flags = new LinkedHashSet<>();
        JSONObject tags = conversationTags.get(threadId);
        if (tags != null) {
            Iterator<String> keys = tags.keys();
            while (keys.hasNext()) flags.add(keys.next());
        }
        return flags;
    }

    /**
     * Replaces the thread's tags with the ones the server holds, for {threadId: {"flags": [...]}}.
     */
    public void modifyTagsfromNetwork(JSONObject threads) {
        if (threads == null) return;
        Iterator<String> keys = threads.keys();
        while (keys.hasNext()) {
            String threadId = keys.next();
            JSONObject entry = threads.optJSONObject(threadId);
            JSONArray flags = entry != null ? entry.optJSONArray("flags") : null;
            applyFlagsLocally(threadId, flags);
            syncWalkieMembership(threadId);
            Conversation conversation = getConversationWithThreadId(threadId);
            if (conversation != null) {
                ContentValues cv = new ContentValues();
                cv.put("tags", new JSONArray(conversation.getTags()).toString());
                updateColumns(threadId, cv);
            }
            notifyConversationChanged(threadId);
        }
        writeMiscTags();
        saveWidgetList();
    }

    /**
     * Re-applies the stored tags to every conversation.
     */
    public void updateAllConversationTags() {
        loadTagsFromDb();
        for (Conversation conversation : conversations.values()) {
            if (!conversationTags.containsKey(conversation.getThreadId())) {
                conversation.setTags((JSONObject) null);
            }
            syncWalkieMembership(conversation.getThreadId());
        }
        saveWidgetList();
    }

    private void syncWalkieMembership(String threadId) {
        boolean interrupt = flagsOf(threadId).contains(TAG_INTERRUPT);
        synchronized (walkieList) {
            if (interrupt && !walkieList.contains(threadId)) {
                walkieList.add(threadId);
            } else if (!interrupt) {
                walkieList.remove(threadId);
            }
        }
    }

    /**
     * Sets the alert tags: ignored (no notifications), xnotif (extreme), silent, mentions only.
     * The completion is posted as "mod_flags_complete".
     */
    public void toggleAlertsForChat(String threadId, boolean ignore, boolean extreme, boolean silent, boolean mentions) {
        if (getConversationWithThreadId(threadId) == null) {
            postModFlagsComplete("Unknown chat " + threadId);
            return;
        }
        boolean[] wanted = {ignore, extreme, silent, mentions};
        Set<String> add = new LinkedHashSet<>();
        Set<String> remove = new LinkedHashSet<>();
        for (int i = 0; i < ALERT_TAGS.length; i++) {
            (wanted[i] ? add : remove).add(ALERT_TAGS[i]);
        }
        Map<String, Set<String>[]> changes = new HashMap<>();
        changes.put(threadId, pair(add, remove));
        changeTags(changes, false);
    }

    public void toggleInterruptsForChat(String threadId, boolean enable, boolean priority) {
        toggleInterruptsForChat(threadId, enable, priority, false);
    }

    /**
     * Puts the chat in or out of the walkie-talkie list (the interrupt tag); priority makes it the
     * one priority chat. With localOnly the server is not told. "mod_flags_complete" is always
     * posted: null on success, or the error text.
     */
    public void toggleInterruptsForChat(String threadId, boolean enable, boolean priority, boolean localOnly) {
        if (getConversationWithThreadId(threadId) == null) {
            postModFlagsComplete("Unknown chat " + threadId);
            return;
        }
        if (enable && !canAddInterruptThread(threadId)) {
            postModFlagsComplete(LanvodexApplication.getContext().getString(R.string.set_interrupt_mode_prompt));
            return;
        }
        Map<String, Set<String>[]> changes = new HashMap<>();
        Set<String> add = new LinkedHashSet<>();
        Set<String> remove = new LinkedHashSet<>();
        if (enable) {
            add.add(TAG_INTERRUPT);
        } else {
            remove.add(TAG_INTERRUPT);
        }
        if (enable && priority) {
            add.add(TAG_PRIORITY);
            String previous = getInterruptPriorityThreadId();
            if (previous != null && !previous.equals(threadId)) {
                changes.put(previous, pair(new LinkedHashSet<String>(), new LinkedHashSet<>(Collections.singleton(TAG_PRIORITY))));
            }
        } else {
            remove.add(TAG_PRIORITY);
        }
        changes.put(threadId, pair(add, remove));
        changeTags(changes, localOnly);
    }

    @SuppressWarnings("unchecked")
    private static Set<String>[] pair(Set<String> add, Set<String> remove) {
        return new Set[]{add, remove};
    }

    /**
     * Applies the tag changes here, then sends them through 2/cs/mod_thread_tags.
     */
    private void changeTags(Map<String, Set<String>[]> changes, boolean localOnly) {
        JSONObject changesJson = new JSONObject();
        try {
            for (Map.Entry<String, Set<String>[]> entry : changes.entrySet()) {
                String threadId = entry.getKey();
                Set<String> flags = flagsOf(threadId);
                flags.addAll(entry.getValue()[0]);
                flags.removeAll(entry.getValue()[1]);
                applyFlagsLocally(threadId, new JSONArray(flags));
                syncWalkieMembership(threadId);
                storeTags(threadId);

                JSONObject change = new JSONObject();
                change.put("add", new JSONArray(entry.getValue()[0]));
                change.put("remove", new JSONArray(entry.getValue()[1]));
                changesJson.put(threadId, change);
            }
        } catch (JSONException e) {
            postModFlagsComplete(e.getMessage());
            return;
        }
        saveWidgetList();
        if (localOnly) {
            postModFlagsComplete(null);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("changes", changesJson);
            body.put("content_type", "modify_thread_tags");
        } catch (JSONException e) {
            postModFlagsComplete(e.getMessage());
            return;
        }
        sendChatRequest(SessionManager.MOD_THREAD_TAGS, body, new RequestOutcome() {
            @Override
            public void succeeded(JSONObject response) {
                postModFlagsComplete(null);
            }

            @Override
            public void failed(String error, int code) {
                postModFlagsComplete(TextUtils.isEmpty(error) ? String.valueOf(code) : error);
            }
        });
    }

    private void postModFlagsComplete(String error) {
        MessageBroker.postMessage(MessageBroker.CONVERSATION_MOD_FLAGS_COMPLETE, error, false);
    }

    /**
     * The chat with the priority tag, or null.
     */
    public String getInterruptPriorityThreadId() {
        for (Map.Entry<String, JSONObject> entry : conversationTags.entrySet()) {
            if (entry.getValue().has(TAG_PRIORITY)) return entry.getKey();
        }
        return null;
    }

    public boolean hasValidInterruptPriorityThread() {
        String threadId = getInterruptPriorityThreadId();
        return threadId != null && isWalkieEnabled(threadId);
    }

    public boolean isWalkieEnabled(String threadId) {
        Conversation conversation = getConversationWithThreadId(threadId);
        return conversation != null && conversation.hasInterruptTag();
    }

    public boolean hasWalkieList() {
        return !walkieList.isEmpty();
    }

    public int getNumInterruptThreads() {
        return walkieList.size();
    }

    public int getMaxInterruptThreads() {
        return MAX_INTERRUPT_THREADS;
    }

    /**
     * True when the chat is already in the walkie-talkie list or the list has room.
     */
    public boolean canAddInterruptThread(String threadId) {
        if (!TextUtils.isEmpty(threadId) && walkieList.contains(threadId)) return true;
        return walkieList.size() < MAX_INTERRUPT_THREADS;
    }

    public boolean getEnableInterrupt() {
        return LanvodexApplication.getInstance().getPreferences()
                .readBoolean(Preferences.ENABLE_INTERRUPT_MODE, Preferences.DEFAULT_ENABLE_INTERRUPT_MODE);
    }

    public void setEnableInterrupt(boolean enable) {
        LanvodexApplication.getInstance().getPreferences().writeBoolean(Preferences.ENABLE_INTERRUPT_MODE, enable);
    }

    /**
     * The walkie-talkie chats in the list's order; the first is the one the widget shows.
     */
    public List<Conversation> getOrderedWidgetList() {
        List<Conversation> result = new ArrayList<>();
        synchronized (walkieList) {
            for (String threadId : walkieList) {
                Conversation conversation = getConversationWithThreadId(threadId);
                if (conversation != null) result.add(conversation);
            }
        }
        return result;
    }

    public boolean hasWidgetList() {
        return !getOrderedWidgetList().isEmpty();
    }

    public void addConvToWidgetList(String threadId) {
        toggleInterruptsForChat(threadId, true, threadId.equals(getInterruptPriorityThreadId()));
    }

    public void removeConvToWidgetList(String threadId) {
        toggleInterruptsForChat(threadId, false, false);
    }

    /**
     * The widget moves on to the next chat: the first goes to the end.
     */
    public void leftShiftWidgetList() {
        synchronized (walkieList) {
            if (walkieList.size() > 1) {
                walkieList.add(walkieList.remove(0));
            }
        }
    }

    /**
     * The widget moves back to the previous chat: the last comes to the front.
     */
    public void rightShiftWidgetList() {
        synchronized (walkieList) {
            if (walkieList.size() > 1) {
                walkieList.add(0, walkieList.remove(walkieList.size() - 1));
            }
        }
    }

    public void saveWidgetList() {
        JSONArray stored;
        synchronized (walkieList) {
            stored = new JSONArray(walkieList);
        }
        walkiePrefs().edit().putString(WALKIE_LIST_KEY, stored.toString()).apply();
    }

    public void updateWidget() {
        Utils.updateWidget();
    }

    //endregion

    //region server requests

    private interface RequestOutcome {
        void succeeded(JSONObject response);

        void failed(String error, int code);
    }

    /**
     * Posts the JSON body to the endpoint in the user's session. The outcome, if given, hears the
     * response object (null when the server sent none) or the failure.
     */
    private void sendChatRequest(String endpoint, JSONObject body, final RequestOutcome outcome) {
        SessionManagerRequest request = new SessionManagerRequest();
        request.setEndpoint(endpoint);
        request.setPostBody(body.toString());
        request.setDelegate(new SimpleRVNetClientDelegate() {
            private JSONObject response;
            private boolean done;

            @Override
            public void didReceiveJSONObject(SessionManagerRequest r, JSONObject jsonObject) {
                response = jsonObject;
            }

            @Override
            public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest r, int statusCode, String message) {
                if (!done) {
                    done = true;
                    if (outcome != null) outcome.succeeded(response);
                }
                return null;
            }

            @Override
            public void didFailWithError(SessionManagerRequest r, String errorMessage, int statusCode) {
                super.didFailWithError(r, errorMessage, statusCode);
                if (!done) {
                    done = true;
                    if (outcome != null) outcome.failed(errorMessage, statusCode);
                }
            }
        });
        SessionManager.getInstance().sessionRequest(request);
    }

    //endregion
}
