/*
 * Keeps a user's contacts in step across three sources. The first is the local contacts table,
 * read at construction into a user-id cache of ContactRecord flags. The second is the device
 * address book, loaded by a background AsyncTask into a name-ordered set, a per-initial offset
 * indexer and a lookup map keyed by contact id, cleaned phone number or email. The third is the
 * server, which receives tag, flag and setting changes as requests. Message-broker and content
 * observers trigger reloads and debounced merges, which interleave address-book entries with
 * active and invited profiles into one list delivered through ContactsRetrievalCallback.
 */
package com.norvibex.lanvodex.contacts;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.norvibex.lanvodex.DB.Batcher;
import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.Network.RVNetClientDelegate;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.System.LanvodexExecutorService;
import com.norvibex.lanvodex.Utils.PermUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;

import java.util.concurrent.ConcurrentHashMap;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsController {

    private static RVLog logger = new RVLog("ContactsController");

    public static final String CONTACT_LABEL_TYPE_FOF = "Friend of Friend";
    public static final String CONTACT_LABEL_INVITE_SMS = "Invite by SMS";
    public static final String CONTACT_LABEL_INVITE_EMAIL = "Invite by Email";
    public static final String CONTACT_LABEL_CLEAR_PREV = "Clear";

    /**
     * Keys of the row maps built by getFriendsListCursor and getAddMembersOrTeamsCursor;
     * FriendsListComparator sorts those rows by the display_name key. CONTACT_KEY_DISPLAY_NAME and
     * CONTACT_KEY_PHOTO_ID also name address-book cursor columns, and CONTACT_KEY_CONTACT_ID names
     * the contact id column of the contacts table.
     */
    public static final String CONTACT_KEY_CONTACT_ID   = "contact_id";
    public static final String CONTACT_KEY_ACCOUNT_TYPE = "account_type";
    public static final String CONTACT_KEY_DISPLAY_NAME = "display_name";
    public static final String CONTACT_KEY_USER_ID      = "user_id";
    public static final String CONTACT_KEY_CONTACT_TYPE = "contact_type";
    public static final String CONTACT_KEY_SEARCH_KEYS = "search_keys";
    public static final String CONTACT_KEY_TEAM = "team";
    public static final String CONTACT_KEY_HAS_PHONE    = "has_phone";
    public static final String CONTACT_KEY_PHOTO_ID     = "photo_id";
    public static final String CONTACT_KEY_LABEL        = "label";
    public static final String CONTACT_KEY_FIRST_NAME   = "first_name";
    public static final String CONTACT_KEY_LAST_NAME    = "last_name";
    public static final String CONTACT_KEY_IMAGE_URL    = "image_url";
    public static final String CONTACT_KEY_PROFILE_USERNAME = "profile_username";
    public static final String CONTACT_KEY_SEARCH_RESULT = "search_result";
    public static final String CONTACT_KEY_ACCOUNT_LEVEL = "account_level";
    public static final String CONTACT_KEY_LOCATION = "location";
    public static final String CONTACT_KEY_GEO = "geo";
    public static final String CONTACT_KEY_LAST_MODIFIED = "last_modified_timestamp";

    /**
     * Codes 1 to 7, 14 and 15 are handled by modifyContact; codes 8 to 13 by
     * modifyContactSettings. In modifyContact a code matching no case still sends empty add and
     * remove lists, and it replays an empty tag list through putContactsList, which sets all three
     * cached flags of that contact to false. In modifyContactSettings it sends an empty add
     * object.
     */
    public static final int CONTACT_ACTION_DELETE = 1;
    public static final int CONTACT_ACTION_BLOCK = 2;
    public static final int CONTACT_ACTION_ADD = 3;
    public static final int CONTACT_ACTION_ENABLE_PRIVACY_MODE = 4;
    public static final int CONTACT_ACTION_DISABLE_PRIVACY_MODE = 5;
    public static final int CONTACT_ACTION_BLOCK_NOTIFICATIONS_FROM_CONTACT = 6;
    public static final int CONTACT_ACTION_UNBLOCK_NOTIFICATIONS_FROM_CONTACT = 7;
    public static final int CONTACT_ACTION_GROWTH_NOTIFICATIONS_ON = 8;
    public static final int CONTACT_ACTION_GROWTH_NOTIFICATIONS_OFF = 9;
    public static final int CONTACT_ACTION_PEOPLE_NOTIFICATIONS_ON = 10;
    public static final int CONTACT_ACTION_PEOPLE_NOTIFICATIONS_OFF = 11;
    public static final int CONTACT_ACTION_LIKE_NOTIFICATIONS_ON = 12;
    public static final int CONTACT_ACTION_LIKE_NOTIFICATIONS_OFF = 13;
    public static final int CONTACT_ACTION_ENABLE_SHOW_MY_CONTACTS = 14;
    public static final int CONTACT_ACTION_DISABLE_SHOW_MY_CONTACTS = 15;

    /**
     * Shortest string length, in characters, that findPhoneContactByData still looks up while
     * trimming leading characters from a cleaned number.
     */
    private static final int MIN_PHONELEN_CHECK = 6;

    /**
     * Receives each load started by createPhoneContactsList; it installs the loaded set and
     * indexer on the controller and links cached records to phone contacts.
     */
    private ContactsRetrievalCallback contactsCallback;
    /**
     * Turns reload messages into debounced merge runs and doubles as the callback that announces a
     * finished merge.
     */
    private ContactsSyncMessageObserver contactsSyncObserver;
    /**
     * Registered only when the read-contacts permission is granted at construction; any change
     * under the contacts URI rebuilds the address-book data.
     */
    private ABContentObserver abObserver;

    /**
     * User id to ContactRecord. It is seeded from the contacts table in the constructor and
     * updated alongside the table by addContact, updateContactCid, validateAndUpdateMatches and
     * storeSingleContactMatch. A contactId below zero is the state with no linked address-book
     * contact.
     */
    private Map<String, ContactRecord> contactsCache;
    /**
     * Upper-cased initial, or "#", mapped to the position of that initial's first entry, as
     * produced by createAlphaIndexer; replaced whenever a load reaches
     * GenericPhoneContactsRetrievalCallback.
     */
    private Map<String, Integer> phoneContactsAlphaIndexer;
    private final SparseArray<String> phoneLabels = new SparseArray<>();

    /**
     * Latest address-book contacts in InviteeListComparator order. initData replaces it, and each
     * merge removes invited contacts from it in place.
     */
    private Set<PhoneContact> addressBookContactsList;
    /**
     * Result of the last merge. Copy-on-write lets callers iterate while modifyContact adds or
     * removes a profile.
     */
    private Set<Profile> mergedContactsList;
    /**
     * Maps an address-book contact id (Long), a cleaned phone number (String) or a raw email
     * (String) to the phone contacts holding it; a Long key's list starts with the one
     * PhoneContact for that id. A newly started load installs its own map here immediately and
     * fills it in the background.
     */
    private Map<Object, List<PhoneContact>> phoneContactsDataMap;
    private RemoteSearchDelegate currentSearchDelegate;
    /**
     * The remote search in flight; cleared when a response or failure for the same query arrives
     * or when it is cancelled.
     */
    private final AtomicReference<SessionManagerRequest> currentSearchRequest = new AtomicReference<>();
    /**
     * Increasing ids let RemoteSearchDelegate recognise responses that belong to a search older
     * than the current one.
     */
    private AtomicInteger searchRequestID = new AtomicInteger();

    private LanvodexExecutorService executorService;

    /**
     * Read without the lock by ABContentObserver; written only under the class lock in getInstance
     * and destroy.
     */
    private static volatile ContactsController instance;

    private ContactsController()
    {
        contactsCache = new ConcurrentHashMap<>();
        contactsCallback = new GenericPhoneContactsRetrievalCallback();
        addressBookContactsList = new ConcurrentSkipListSet<>();
        mergedContactsList = new CopyOnWriteArraySet<>();
        phoneContactsDataMap = new ConcurrentHashMap<>();
        phoneContactsAlphaIndexer = new HashMap<>();
        executorService = LanvodexApplication.getInstance().getInternalService();
        // The background load calls the synchronized getInstance, so it waits until the
        // getInstance call running this constructor returns and the instance is set.
        createPhoneContactsList();

        Cursor cursor = null;
        try {
            // Columns are read by position, so the table must keep the order user id, blocked,
            // deleted, notifications_disallowed, contact id. An exception ends the loop quietly,
            // leaving the cache with the rows read so far.
            cursor = RVDB.getInstance().query("SELECT * FROM contacts");
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    ContactRecord record = new ContactRecord();
                    record.userId = cursor.getString(0);
                    record.blocked = cursor.getInt(1) == 1;
                    record.deleted = cursor.getInt(2) == 1;
                    record.notifications_disallowed = cursor.getInt(3) == 1;
                    record.contactId = cursor.getLong(4);
                    getContactsCache().put(record.userId, record);
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // All three messages end in a debounced merge; handleMessage decides when each one does.
        contactsSyncObserver = new ContactsSyncMessageObserver();
        MessageBroker.registerObserverForNativeMessage(contactsSyncObserver,
                "syncing status", true);
        MessageBroker.registerObserverForNativeMessage(contactsSyncObserver,
                "reload_contacts", true);
        MessageBroker.registerObserverForNativeMessage(contactsSyncObserver,
                "contacts_controller_loaded_ab", true);
        // Change callbacks arrive on the main handler.
        abObserver = new ABContentObserver(Utils.getMainHandler());
        // Registering without the contacts permission throws a SecurityException.
        if (PermUtils.isReadContactsPermAvailable(LanvodexApplication.getContext())) {
            LanvodexApplication.getContext().getContentResolver().registerContentObserver(
                    ContactsContract.Contacts.CONTENT_URI, true, abObserver);
        }
    }

    public static synchronized ContactsController getInstance() {
        if (instance == null) {
            instance = new ContactsController();
        }
        return instance;
    }

    /**
     * Unregisters the content observer, cancels any pending merge and empties the cache and merged
     * list before dropping the instance; the next getInstance builds a fresh controller that
     * rereads the table and the address book.
     */
    public static synchronized void destroy() {
        if (instance != null) {
            instance.clearAllContactRecordFromCache();
            instance = null;
        }
    }

    /**
     * Runs only when contact sync is enabled in preferences. The first delete goes through the
     * plain raw-contacts URI. The second passes CALLER_IS_SYNCADAPTER, which lets the provider
     * remove the account's raw contacts outright instead of only flagging them for a sync adapter.
     */
    public static void clearLanvodexAccountContacts() {
        if (LanvodexApplication.getInstance().getPreferences()
                .readBoolean("contact_sync_enabled", false)) {
            Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI;
            Uri syncAdapterUri = rawContactUri.buildUpon()
                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                    .build();
            LanvodexApplication.getContext().getContentResolver()
                    .delete(rawContactUri, ContactsContract.RawContacts.ACCOUNT_TYPE + " = '"
                            + "com.lanvodex.account" + "'", null);
            LanvodexApplication.getContext().getContentResolver()
                    .delete(syncAdapterUri, ContactsContract.RawContacts.ACCOUNT_TYPE + " = '"
                            + "com.lanvodex.account" + "'", null);
        }
    }

    /**
     * Returns every active contact that has at least one search key containing the query, ignoring
     * case; for example "ann" matches a key "Joanna". A blank query or no active contacts gives an
     * empty list. getLanvodexContactsList does a profile lookup per cached record, and the method
     * is marked for worker threads.
     */
    @WorkerThread
    public List<Profile> searchProfiles(@NonNull String query) {
        if (StringUtils.isBlank(query)) {
            return Collections.emptyList();
        }

        final Collection<Profile> currentContacts = getLanvodexContactsList();
        if (CollectionUtils.isEmpty(currentContacts)) {
            return Collections.emptyList();
        }

        final List<Profile> searchResult = new ArrayList<>();

        final Predicate<String> searchQueryPredicate = new SearchQueryPredicate(query);
        for (Profile currentContact : currentContacts) {
            if (IterableUtils.matchesAny(currentContact.getSearchKeys(), searchQueryPredicate)) {
                searchResult.add(currentContact);
            }
        }

        return searchResult;
    }

    private Set<Profile> getMergedContactsList() {
        return mergedContactsList;
    }

    /**
     * Copies into a new copy-on-write set, so later edits to the argument do not reach the stored
     * list.
     */
    private void setMergedContactsList(Set<Profile> mergedContactsList) {
        this.mergedContactsList = new CopyOnWriteArraySet<>(mergedContactsList);
    }

    private Map<String, ContactRecord> getContactsCache() {
        return contactsCache;
    }

    /**
     * True once a load has installed a non-empty address-book set.
     */
    synchronized boolean isInitialised() {
        return !CollectionUtils.isEmpty(addressBookContactsList);
    }

    /**
     * For each cached record with a contact id of zero or more, links the first phone contact
     * stored under that id to the record's user id. The long id is boxed to Long, matching the id
     * keys the loader writes; ids with no address-book entry are skipped.
     */
    void doLinkContactRecordProfiles()
    {
        if (phoneContactsDataMap != null) {
            for (ContactRecord contactRecord : getContactsCache().values()) {
                if (contactRecord != null && contactRecord.contactId >= 0) {
                    List<PhoneContact> lContactList = phoneContactsDataMap.get(contactRecord.contactId);
                    if (lContactList != null && lContactList.size() > 0) {
                        PhoneContact phoneContact = lContactList.get(0);
                        setPhoneContactAsProfile(phoneContact, contactRecord.userId);
                    }
                }
            }
        }
    }

    public ContactRecord getContactRecordFromCache(String key)
    {
        return getContactsCache().get(key);
    }

    /**
     * Requests userId's contact list once, with retries turned off. The delegate holds the
     * callback weakly, so a callback referenced nowhere else may be collected and the result
     * dropped; on failure the callback is not called at all.
     */
    public void getContactsListForUserId(String userId, FriendsIDsLoadCallback callback)
    {
        SessionManagerRequest req = new SessionManagerRequest();
        req.setEndpoint("2/cs/contact_list");
        req.addQueryArg("Rv_session_key", "");
        req.addQueryArg("user_id_search", userId);
        req.setDelegate(new LoadFriendsDelegate(callback));
        req.setRetryLimit(0);
        req.setDontRetry(true);
        SessionManager.getInstance().request(req);
    }

    private static final class LoadFriendsDelegate extends SimpleRVNetClientDelegate
    {
        /**
         * The subclass keeps the generic HashMap<String, Friend> type available at runtime for
         * Gson.
         */
        private static class FriendsMapTypeToken extends TypeToken<HashMap<String, Friend>> { }

        private static class Friend
        {
            @Expose
            @SerializedName("tags")
            private ArrayList<String> tags;

            @Expose
            @SerializedName("last_modified")
            private double lastModified;

            /**
             * Exact, case-sensitive match through ArrayList.contains; a Friend with no tags list
             * has no tags.
             */
            public boolean hasTag(final String tag)
            {
                return tags != null && tags.contains(tag);
            }
        }

        private WeakReference<FriendsIDsLoadCallback> callbackWeakReference;

        public LoadFriendsDelegate(final FriendsIDsLoadCallback cb)
        {
            callbackWeakReference = new WeakReference<>(cb);
        }

        @Override
        public void didReceiveJSONObject(SessionManagerRequest req, JSONObject jsonObj)
        {
            // The callback is read once up front; if it was already collected the response is
            // still parsed and then discarded.
            FriendsIDsLoadCallback cb = callbackWeakReference.get();
            ArrayList<String> friendUserIds = new ArrayList<String>();
            if (jsonObj != null) {
                JSONObject contactsObject = jsonObj.optJSONObject("contacts");
                Map<String, Friend> friendsMap = Utils.GSON.fromJson(contactsObject.toString(),
                        new FriendsMapTypeToken().getType());
                for (Map.Entry<String, Friend> entry : friendsMap.entrySet()) {
                    Friend friendRecord = entry.getValue();

                    // Example: contacts {"u1":{"tags":["blocked"]},"u2":{"tags":[]}} yield ["u2"].
                    // A null jsonObj yields an empty list passed to the callback.
                    if (!friendRecord.hasTag("deleted")
                            && !friendRecord.hasTag("user_deleted")
                            && !friendRecord.hasTag("blocked")) {
                        friendUserIds.add(entry.getKey());
                    }
                }
            }
            if (cb != null) {
                cb.onFriendsIDsLoaded(friendUserIds);
            }
        }

        @Override
        public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest req, int statusCode, String reason) {return null;}

        @Override
        public void didFailWithError(SessionManagerRequest req, String reason, int statusCode) {}
    }

    /**
     * Stops further address-book reloads and cancels a scheduled or running merge before emptying
     * the cache and the merged list.
     */
    private void clearAllContactRecordFromCache()
    {
        LanvodexApplication.getContext().getContentResolver()
            .unregisterContentObserver(abObserver);
        contactsSyncObserver.cancelPendingMerge();
        if (getContactsCache() != null) {
            getContactsCache().clear();
        }

        if (mergedContactsList != null) {
            mergedContactsList.clear();
        }
    }

    /**
     * A missing record, or one flagged blocked or deleted, does not count as a contact.
     */
    public boolean isContact(String userID)
    {
        ContactRecord record_i = getContactRecordFromCache(userID);
        return record_i != null && !record_i.blocked && !record_i.deleted;
    }

    /**
     * Bot users are skipped. Otherwise ADD is sent when there is no record or the record is
     * blocked or deleted; any exception is swallowed.
     */
    public void addContactIfIsnt(String userID)
    {
        if (!Utils.isLanvodexBotUser(userID)) {
                ContactRecord rec = getContactRecordFromCache(userID);
                boolean shouldModify = rec == null || rec.blocked || rec.deleted;
                if (rec == null || shouldModify)
                    try { modifyContact(userID, CONTACT_ACTION_ADD, "", ""); } catch (Exception e) {/*ignore*/}
        }
    }

    /**
     * Applies one action locally and sends it to the server. DELETE, BLOCK and ADD edit the cached
     * flags and merged list and then replay the tag list through putContactsList; notification
     * actions update the notifications_disallowed column directly; privacy and show-contacts
     * actions change nothing locally and go to the account-flags endpoint. Any exception is passed
     * to ErrorReporter and nothing later in the method runs.
     */
    public void modifyContact(String userId, int action, String reasonForModification, final @Nullable String messageId)
    {
        try {
            boolean contactFlagsChanged = false;
            JSONObject changesObj = new JSONObject();

            // Example: a 101-character reason throws here, so no cache, table or merged-list
            // change happens and no request is sent.
            if (!reasonForModification.isEmpty() && reasonForModification.length() > 100)
                throw new Exception("reasonForModification too long");

            ContactRecord rec = getContactRecordFromCache(userId);
            // jCommandObj has the shape {userId: {"tags": [...]}}, which is what putContactsList
            // reads.
            JSONObject jCommandObj = new JSONObject();
            JSONObject contactCommandObj = new JSONObject();
            JSONArray addArray = new JSONArray();
            JSONArray removeArray = new JSONArray();
            // contactCommandObj's tag list is addArray itself, so whatever the switch adds becomes
            // part of the tag set passed to putContactsList below.
            contactCommandObj.put("tags", addArray);
            jCommandObj.put(userId, contactCommandObj);
            // Set only by the notification actions, whose local change is a direct column update
            // rather than a tag replay.
            boolean shouldModify = false;
            String endPoint = "2/cs/mod_contact_tags";

            switch (action) {
                case CONTACT_ACTION_DELETE:
                    addArray.put("deleted");
                    if (rec != null)
                        rec.deleted = true;
                    removeLanvodexUserFromMergedList(userId);
                    break;
                case CONTACT_ACTION_BLOCK:
                    // Blocking also adds the deleted tag, so the replay through addContact stores
                    // both flags as set.
                    addArray.put("deleted");
                    addArray.put("blocked");
                    if (rec != null) {
                        rec.blocked = true;
                    }
                    removeLanvodexUserFromMergedList(userId);
                    LanvodexApplication.getInstance().trackMixPanelEvent("/profile/block",null);
                    break;
                case CONTACT_ACTION_ADD:
                    removeArray.put("deleted");
                    removeArray.put("blocked");
                    if (rec != null) {
                        rec.deleted = false;
                        rec.blocked = false;
                    }
                    addLanvodexUserToMergedList(userId);
                    break;
                // Privacy and show-contacts actions only raise contactFlagsChanged; they leave the
                // cache, table and merged list untouched.
                case CONTACT_ACTION_ENABLE_PRIVACY_MODE:
                    contactFlagsChanged = true;
                    addArray.put("user_privacy_mode_enabled");
                    break;
                case CONTACT_ACTION_DISABLE_PRIVACY_MODE:
                    contactFlagsChanged = true;
                    removeArray.put("user_privacy_mode_enabled");
                    break;
                case CONTACT_ACTION_BLOCK_NOTIFICATIONS_FROM_CONTACT:
                    addArray.put("notifications_disallowed");
                    if (rec != null)
                        rec.notifications_disallowed = true;
                    shouldModify = true;
                    break;
                case CONTACT_ACTION_UNBLOCK_NOTIFICATIONS_FROM_CONTACT:
                    removeArray.put("notifications_disallowed");
                    if (rec != null)
                        rec.notifications_disallowed = false;
                    shouldModify = true;
                    break;
                case CONTACT_ACTION_ENABLE_SHOW_MY_CONTACTS:
                    contactFlagsChanged = true;
                    removeArray.put("user_show_contacts_blocked");
                    break;
                case CONTACT_ACTION_DISABLE_SHOW_MY_CONTACTS:
                    contactFlagsChanged = true;
                    addArray.put("user_show_contacts_blocked");
                    break;
            }

            // Writes 1 for BLOCK_NOTIFICATIONS_FROM_CONTACT and 0 for
            // UNBLOCK_NOTIFICATIONS_FROM_CONTACT into the row whose username is userId.
            if (shouldModify) {
                final String[] whereArgs = new String[1] ;
                whereArgs[0] = userId;
                ContentValues values = new ContentValues();
                int val = 0;
                if (action == CONTACT_ACTION_BLOCK_NOTIFICATIONS_FROM_CONTACT) {
                    val = 1;
                }
                values.put("notifications_disallowed", val);
                RVDB.getInstance().updateTable("contacts", values, "username = ?", whereArgs);
            }
            // Account-flag actions take this branch, so they switch endpoints and skip the tag
            // replay.
            if (contactFlagsChanged) {
                endPoint = "2/cs/mod_account_flags";
            }
            else if (!shouldModify || rec == null) {
                // Only tag actions, and notification actions without a cached record, are written
                // here. addContact rebuilds all three flags from the tag list alone. For example,
                // BLOCK writes blocked=1, deleted=1, while ADD writes all flags as 0, including
                // notifications_disallowed. Deleting a blocked contact keeps it blocked.
                if (action == CONTACT_ACTION_DELETE && rec != null && rec.blocked) {
                    // Only the replayed command gets a copy of the list with "blocked" added; the
                    // server body still uses addArray, which lists only "deleted".
                    contactCommandObj.put("tags", new JSONArray(addArray.toString()).put("blocked"));
                }
                // The single entry is also the last one, so its write carries the completion that
                // posts "reload_contacts"; fetchProfile=true also fetches the contact's public
                // profile.
                getInstance().putContactsList(jCommandObj, true);
            }

            // Example body for BLOCK of "u1": changes
            // {"u1":{"add":["deleted","blocked"],"remove":[]}}, content_type
            // "modify_contact_tags", an empty reason and message_id "" when none is given.
            changesObj.put("add", addArray);
            changesObj.put("remove", removeArray);
            JSONObject finalObj = new JSONObject();
            JSONObject changeObj = new JSONObject();
            changeObj.put(userId, changesObj);
            finalObj.put("changes", changeObj);
            finalObj.put("content_type","modify_contact_tags");
            finalObj.put("reason_for_modification", reasonForModification);
            finalObj.put("message_id", messageId != null ? messageId :"");

            // Sent through SessionManager.persistentRequest at priority 5, unlike the plain
            // request calls used for searches and settings.
            SessionManagerRequest req = new SessionManagerRequest();
            req.setEndpoint(endPoint);
            req.setPostBody(finalObj.toString());
            req.setPriority(5);
            SessionManager.getInstance().persistentRequest(req);
        }
        catch (Exception e) {
            ErrorReporter.report(e);
        }

    }

    /**
     * Adds the profile ProfilesController returns for userId, looked up with the flag set to true.
     * An empty id, a missing profile or an equal profile already in the set leaves the merged list
     * unchanged.
     */
    private void addLanvodexUserToMergedList(final String userId) {
        if (StringUtils.isEmpty(userId)) {
            return;
        }

        final ProfilesController profilesController = ProfilesController.getInstance();
        final Profile profile = profilesController.getProfileForUserId(userId, true);
        if (profile != null) {
            final Set<Profile> currentMergedList = getMergedContactsList();
            if (currentMergedList != null) {
                currentMergedList.add(profile);
            }
        }
    }

    /**
     * Same lookup as addLanvodexUserToMergedList, removing the profile instead; an empty id or
     * missing profile does nothing.
     */
    private void removeLanvodexUserFromMergedList(final String userId) {
        if (StringUtils.isEmpty(userId)) {
            return;
        }

        final ProfilesController profilesController = ProfilesController.getInstance();
        final Profile profile = profilesController.getProfileForUserId(userId, true);
        if (profile != null) {
            final Set<Profile> currentMergedList = getMergedContactsList();
            if (currentMergedList != null) {
                currentMergedList.remove(profile);
            }
        }
    }

    /**
     * Sends one notification setting as {"changes":{"add":{key:bool}}}; for example,
     * PEOPLE_NOTIFICATIONS_OFF sends {"changes":{"add":{"peoplematcher_notifs":false}}}. Growth
     * and people actions also record an event with state "1" or "0"; like actions do not.
     * Exceptions are dropped without a report.
     */
    public void modifyContactSettings(String userId, int action)
    {
        try {
            JSONObject finalObj = new JSONObject();
            JSONObject enableObj = new JSONObject();
            JSONObject eventParams = new JSONObject();
            JSONObject changeObj = new JSONObject();
            switch (action)
            {
                case CONTACT_ACTION_GROWTH_NOTIFICATIONS_ON:
                    enableObj.put("growth_notifs",true);
                    eventParams.put("state","1");
                    LanvodexApplication.getInstance().trackMixPanelEvent("/notifsetting_friendsactivities",eventParams);
                    break;
                case CONTACT_ACTION_GROWTH_NOTIFICATIONS_OFF:
                    enableObj.put("growth_notifs",false);
                    eventParams.put("state","0");
                    LanvodexApplication.getInstance().trackMixPanelEvent("/notifsetting_friendsactivities",eventParams);
                    break;
                case CONTACT_ACTION_PEOPLE_NOTIFICATIONS_ON:
                    enableObj.put("peoplematcher_notifs",true);
                    eventParams.put("state","1");
                    LanvodexApplication.getInstance().trackMixPanelEvent("/notifsetting_friendsjoin",eventParams);
                    break;
                case CONTACT_ACTION_PEOPLE_NOTIFICATIONS_OFF:
                    enableObj.put("peoplematcher_notifs",false);
                    eventParams.put("state","0");
                    LanvodexApplication.getInstance().trackMixPanelEvent("/notifsetting_friendsjoin",eventParams);
                    break;
                case CONTACT_ACTION_LIKE_NOTIFICATIONS_ON:
                    enableObj.put("like_notifs",true);
                    eventParams.put("state","1");
                    break;
                case CONTACT_ACTION_LIKE_NOTIFICATIONS_OFF:
                    enableObj.put("like_notifs",false);
                    eventParams.put("state","0");
                    break;
            }

            changeObj.put("add", enableObj);
            finalObj.put("changes", changeObj);

            SessionManagerRequest req = new SessionManagerRequest();
            req.setEndpoint("2/cs/user_settings");
            req.addQueryArg("Rv_session_key", "");
            // The request carries the current time in seconds and the target user id as query
            // arguments beside the session key.
            String now = Utils.getNowSecsAsString();
            req.addQueryArg("now", now);
            req.addQueryArg("user_id", userId);
            req.setPostBody(finalObj.toString());
            SessionManager.getInstance().request(req);
        }
        catch (Exception e)
        {
            // do nothing
        }
    }

    /**
     * Replays {userId: {"tags": [...]}} entries through addContact. Only the entry the iterator
     * yields last gets the completion that posts "reload_contacts", so a batch causes one reload
     * when that last write completes. A JSON error stops the loop: earlier entries stay applied
     * and later ones are skipped.
     */
    public void putContactsList(JSONObject jContactsObj, boolean fetchProfile)
    {
        try {
            Iterator<String> contactList = jContactsObj.keys();
            while(contactList.hasNext()) {
                String userID = contactList.next();
                if (contactList.hasNext()) {
                    addContact(userID, jContactsObj.getJSONObject(userID), fetchProfile, null);
                }
                else{
                    addContact(userID, jContactsObj.getJSONObject(userID), fetchProfile, new Batcher.DBCompletion() {
                        @Override
                        public void exception(long uid, String errorDescription)
                        {
                        }
                        @Override
                        public void run(long l, int i) {
                            MessageBroker.postMessage("reload_contacts", null, true);
                        }
                    });
                }
            }
        } catch (JSONException ignoreJSONParse) {}
    }
    /**
     * Looks up in three steps: the exact key; then the cleaned number as a Long key; then the
     * cleaned number with one leading character trimmed at a time. Example: if cleaning gave
     * "15551234567", the loop tries "15551234567", "5551234567" and so on down to "234567". Empty
     * input or no match gives null, and with fuzzy matching off only the exact key is tried.
     */
    public List<PhoneContact> findPhoneContactByData(String queryData, boolean needFuzzyMatch) {

        if (TextUtils.isEmpty(queryData)) {
            return null;
        }

        if (phoneContactsDataMap.containsKey(queryData)) {
            return phoneContactsDataMap.get(queryData);
        }

        if (needFuzzyMatch) {
            try {
                // queryData keeps the cleaned value even when parsing fails, so a non-numeric
                // result skips only the Long lookup and the trimming loop still runs on cleaned
                // text.
                queryData = Utils.cleanPhoneNumber(queryData);
                long longPhone = Long.parseLong(queryData);
                // Long is the key type LoadPhoneContactsAsync uses for address-book contact ids.
                if (phoneContactsDataMap.containsKey(longPhone)) {
                    return phoneContactsDataMap.get(longPhone);
                }
            } catch (NumberFormatException  ignoreParse) {}

            while (queryData.length() >= MIN_PHONELEN_CHECK) {
                if (phoneContactsDataMap.containsKey(queryData)) {
                    return phoneContactsDataMap.get(queryData);
                }
                queryData = queryData.substring(1);
            }
        }

        return null;
    }

    /**
     * Appends the contact under a String key, creating a one-slot list for a new key; a null key
     * is ignored, and the same contact stored twice appears twice.
     */
    public void storePhoneContactInCache(PhoneContact lanvodexAccountContact, String lookUpData){
        if (lookUpData == null) {
            return;
        }
        List<PhoneContact> lContact = phoneContactsDataMap.get(lookUpData);
        if (lContact == null) {
            lContact = new ArrayList<>(1);
        }
        lContact.add(lanvodexAccountContact);
        phoneContactsDataMap.put(lookUpData, lContact);
    }

    /**
     * Gives the phone contact the user id and registers it in ProfilesController's cache. If a
     * profile already exists for that id, its fields are copied onto the phone contact; otherwise
     * the phone contact itself is stored as the public profile. An empty id or a null contact
     * changes nothing.
     */
    public void setPhoneContactAsProfile(PhoneContact phoneContact, String lanvodexUID){
        if (TextUtils.isEmpty(lanvodexUID) || phoneContact == null) {
            return;
        }

        phoneContact.setUserId(lanvodexUID);
        Profile lanvodexContact = ProfilesController.getInstance().getProfileForUserId(lanvodexUID, false);
        if (lanvodexContact != null) {
            phoneContact.copyProfile(lanvodexContact);
        } else {
            ProfilesController.storePublicProfile(phoneContact, null);
        }

        ProfilesController.getInstance().injectProfileInCache(phoneContact);

        // Copying again after the injection leaves the Lanvodex profile's fields on the phone contact
        // as its final state.
        if (lanvodexContact != null) {
            phoneContact.copyProfile(lanvodexContact);
        }
    }

    /**
     * For each ambiguous name, first tries every best guess, and each pair
     * validateAndUpdateMatches accepts is removed from both sets. The remaining contacts and ids
     * are then paired in insertion order. Example: contacts {P1, P2}, ids {u1, u2}, and an
     * accepted guess P2→u2 leave P1 and u1, which are paired next. Leftovers on the longer side
     * stay unmatched.
     */
    public void resolveAmbiguousContactMatch(Map<String, AmbiguousDataModel> ambiguousDataModelMap) {
        if (!ambiguousDataModelMap.isEmpty()) {
            for (String contactName : ambiguousDataModelMap.keySet()) {
                AmbiguousDataModel am = ambiguousDataModelMap.get(contactName);
                if (am != null) {
                    Set<PhoneContact> matchedPhoneContacts = am.getMatchedPhoneContacts();
                    Set<String> matchedLanvodexIDs = am.getMatchedLanvodexIds();
                    Map<PhoneContact, String> bestEffortMap = am.getBestGuessMapping();

                    for (PhoneContact phoneToRemove : bestEffortMap.keySet()) {
                        String lanvodexIDForPhoneKey = bestEffortMap.get(phoneToRemove);
                        if (validateAndUpdateMatches(phoneToRemove, lanvodexIDForPhoneKey)) {
                            matchedPhoneContacts.remove(phoneToRemove);
                            matchedLanvodexIDs.remove(lanvodexIDForPhoneKey);
                        }
                    }

                    Iterator<PhoneContact> pIter = matchedPhoneContacts.iterator();
                    Iterator<String> vIter = matchedLanvodexIDs.iterator();

                    while (pIter.hasNext() && vIter.hasNext()) {
                        PhoneContact removeableContact = pIter.next();
                        String lanvodexID = vIter.next();
                        validateAndUpdateMatches(removeableContact, lanvodexID);
                    }
                }
            }
        }
    }

    /**
     * Links a phone contact that has no user id to lanvodexID, but only when lanvodexID's cached profile
     * is of type 8003, or of type 8004 with no contact id. Returns true once the DB row, cache
     * record and profile link are all written.
     */
    private boolean validateAndUpdateMatches(PhoneContact removeableContact, String lanvodexID) {
        if (removeableContact == null) {
            return false;
        }

        ContentValues values = new ContentValues();

        // A phone contact that already has a user id is left as it is and reported as not matched.
        if (TextUtils.isEmpty(removeableContact.getUserId())) {
            //Doesnt have a valid user UID, not an invited contact
            Profile p = ProfilesController.getInstance().getProfileForUserId(lanvodexID, false);
            if (p != null) {
                if (Profile.LANVODEX_TYPE == p.getObjectType()  ||
                        PhoneContact.AB_CONTACT_TYPE == p.getObjectType() &&
                                TextUtils.isEmpty(((PhoneContact)p).getContactId())) {
                    //We have a invited with no mapping
                    //and the invited profile phoneID set correctly

                    long removeablePhoneID = Long.parseLong(removeableContact.getContactId());
                    // The row for lanvodexID gets the phone contact's numeric id. The cache then
                    // gets a new record with all flags false, replacing any earlier record for
                    // that user.
                    values.put("username", lanvodexID);
                    values.put(CONTACT_KEY_CONTACT_ID, removeablePhoneID);
                    final String[] whereArgs = new String[1];
                    whereArgs[0] = lanvodexID;
                    RVDB.getInstance().insertOrUpdateTable("contacts", values, "username = ?", whereArgs, null);
                    getContactsCache().put(lanvodexID, new ContactRecord(lanvodexID, false, false, false, removeablePhoneID));
                    setPhoneContactAsProfile(removeableContact, lanvodexID);
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Links the first phone contact under phoneID to val. If that contact already belongs to
     * another user, the link moves only when Utils.compareNames accepts it for both profiles'
     * names; the previous user's cache record is then dropped and its row's contact id set to -1.
     * If it is rejected, nothing changes. A negative id, an empty val or an id with no entry is
     * ignored.
     */
    public void storeSingleContactMatch(Long phoneID, String val) {
        if (phoneID < 0 || TextUtils.isEmpty(val)) {
            return;
        }
        List<PhoneContact> phoneList = phoneContactsDataMap.get(phoneID);
        if (phoneList != null) {
            PhoneContact singleMapping = phoneList.get(0);
            String singleMappingExistingUserId = singleMapping.getUserId();
            if (!TextUtils.isEmpty(singleMappingExistingUserId)) {
                Profile mappingProfile = ProfilesController.getInstance().getProfileForUserId(singleMappingExistingUserId, false);
                Profile valProfile = ProfilesController.getInstance().getProfileForUserId(val, false);
                if (mappingProfile != null && valProfile != null &&
                        Utils.compareNames(singleMapping.getDisplayName(), valProfile.getFirstLast(), mappingProfile.getFirstLast())) {
                    setPhoneContactAsProfile(singleMapping, val);
                    getContactsCache().remove(singleMappingExistingUserId);
                    updateContactsDB(singleMappingExistingUserId, -1L);
                } else {
                    return;
                }
            } else {
                setPhoneContactAsProfile(singleMapping, val);
            }
            // Through updateContactCid, val gets this contact id only if it has no record or its
            // record's id is negative.
            updateContactCid(val, phoneID);
        }
    }

    /**
     * A non-negative id already on the record is kept. Example: a record holding 42 stays at 42
     * when called with 57, while one holding -1 becomes 57 in cache and table. A missing record is
     * created with all flags false.
     */
    public void updateContactCid(String userID, long cid) {
        ContactRecord contactRecord = getContactRecordFromCache(userID);

        if (contactRecord != null) {
            if (contactRecord.contactId < 0){
                contactRecord.contactId = cid;
                updateContactsDB(userID,cid);
            }
        }
        else {
            getContactsCache().put(userID, new ContactRecord(userID, false, false, false, cid));
            updateContactsDB(userID, cid);
        }
    }

    /**
     * Writes only the username and contact_id columns for the row whose username matches, with no
     * completion callback.
     */
    private void updateContactsDB(final String userID, final Long cid) {
        ContentValues values = new ContentValues();
        values.put("username", userID);
        values.put(CONTACT_KEY_CONTACT_ID, cid);
        final String[] whereArgs = new String[1];
        whereArgs[0] = userID;
        RVDB.getInstance().insertOrUpdateTable("contacts", values, "username = ?", whereArgs, null);
    }

    /**
     * Maps the tag list to three flags, matching "blocked", "deleted" and
     * "notifications_disallowed" ignoring case and skipping other tags; a null object or no tags
     * array clears all three. The cached record is updated in place, keeping its contact id, or
     * created with id -1. The table row is then upserted with dbCompletion, and the public profile
     * is fetched when asked.
     */
    private void addContact(final String userID, JSONObject object_i, boolean fetchProfile/*true, call profile rest api*/,
                            Batcher.DBCompletion dbCompletion) throws JSONException
    {
        boolean isBlocked = false, isDeleted = false, displayNotifOff = false;
        if (object_i != null)
        {
            JSONArray tagsArray_i = object_i.optJSONArray("tags");
            if (tagsArray_i != null)
            {
                for (int i = 0; i < tagsArray_i.length(); i++) {
                    if (tagsArray_i.getString(i).equalsIgnoreCase("blocked"))
                        isBlocked = true;
                    else if (tagsArray_i.getString(i).equalsIgnoreCase("deleted"))
                        isDeleted = true;
                    else if (tagsArray_i.getString(i).equalsIgnoreCase("notifications_disallowed"))
                        displayNotifOff = true;
                }
            }
        }
        ContentValues values = new ContentValues();
        values.put("username", userID);
        values.put("blocked", isBlocked ? 1 : 0);
        values.put("deleted", isDeleted ? 1 : 0);
        values.put("notifications_disallowed", displayNotifOff ? 1 : 0);
        final String[] whereArgs = new String[1];
        whereArgs[0] = userID;

        // Updating in place means code already holding this ContactRecord sees the new flags.
        if (getContactsCache().containsKey(userID)) {
            ContactRecord rec = getContactsCache().get(userID);
            rec.blocked = isBlocked;
            rec.deleted = isDeleted;
            rec.notifications_disallowed = displayNotifOff;
        }
        else{
            getContactsCache().put(userID, new ContactRecord(userID, isBlocked, isDeleted, displayNotifOff, -1));
        }

        RVDB.getInstance().insertOrUpdateTable("contacts", values, "username = ?", whereArgs, dbCompletion);

        String[] users = new String[1];
        users[0] = userID;
        if (fetchProfile)
            ProfilesController.getInstance().fetchPublicProfile(users, null);

    }

    public Cursor getContactsCursor() { return getContactsCursor(""); }
    /**
     * Returns profiles of contacts that are neither deleted nor blocked, ordered by the "first"
     * column. A non-empty argument is raw SQL added as one more AND condition in the subquery:
     * "username='bob'" gives "... deleted = 0 AND blocked = 0 AND username='bob')". Callers must
     * escape values themselves. "SELECT 1 _id" supplies the _id column that Android's
     * CursorAdapter requires, with 1 in every row.
     */
    public Cursor getContactsCursor(String includeDeleted) {
            return RVDB.getInstance().query("SELECT 1 _id, * FROM profiles WHERE username IN (SELECT username FROM contacts WHERE deleted = 0 AND blocked = 0"
                    + (TextUtils.isEmpty(includeDeleted) ? includeDeleted : " AND " + includeDeleted) +") ORDER BY first ASC");
    }

    /**
     * Uses the same contact filter, minus the given usernames, each escaped and quoted: ["a","b"]
     * gives "('a','b') ". With none given the list is (''), which excludes only an empty username.
     * The trailing space keeps the list apart from ORDER BY in the concatenated query.
     */
    protected Cursor getAddMembersCursor(String[] membersToAdd) {
        StringBuilder excludeBuilder = new StringBuilder("(");
        if (membersToAdd == null || membersToAdd.length == 0) {
            excludeBuilder.append("''");
        } else {
            for (int i = 0; i < membersToAdd.length; i++) {
                if (i > 0) {
                    excludeBuilder.append(',');
                }
                excludeBuilder.append(DatabaseUtils.sqlEscapeString(String.valueOf(membersToAdd[i])));
            }
        }
        excludeBuilder.append(") ");
        String excludeMembers = excludeBuilder.toString();
        return RVDB.getInstance().query("SELECT 1 _id, * FROM profiles WHERE username IN (SELECT username FROM contacts WHERE deleted = 0 AND blocked = 0) " +
                "AND username not in " + excludeMembers + "ORDER BY first ASC");
    }

    /**
     * Builds row maps for contacts other than the logged-in user, adds teams not in excludeTeams,
     * and sorts all rows by display name. A contact without a cached profile falls back to its
     * user id as display and first name, with empty last name, location and geo. If the contacts
     * cursor is null, the result is empty and no teams are added.
     */
    public ArrayList<HashMap<String,Object>> getAddMembersOrTeamsCursor(String[] membersToAdd, String[] excludeTeams) {
        String loggedInUserId =
                SessionManager.getInstance().getUserId();
        ArrayList<HashMap<String,Object>> arData = new ArrayList<>();
        ProfilesController pc = ProfilesController.getInstance();

        Cursor contacts = getAddMembersCursor(membersToAdd);
        if (contacts != null) {
            for (contacts.moveToFirst(); !contacts.isAfterLast(); contacts.moveToNext())
            {

                String userId = contacts.getString(contacts.getColumnIndex("username"));
                if (loggedInUserId.equals(userId)) {
                    continue;
                }
                Profile profile = pc.getProfileForUserId(userId, false);

                String userName = null;
                String displayName = "";
                String lastName = null;
                String imageUrl = null;
                Integer contactType = null;
                String location = null;
                String geo = null;
                List<String> searchKeys = Collections.emptyList();
                String lastModified = null;

                if (profile != null) {
                    displayName = profile.getFirstLast();
                    userName = profile.getName();
                    lastName = profile.getLastName();
                    imageUrl = Utils.getProfilePicImageId(profile);
                    contactType = profile.getContactType();
                    location = profile.getCity();
                    geo = profile.getGeo();
                    searchKeys = profile.getSearchKeys();
                    lastModified = String.valueOf(profile.getLatestTimeStamp());
                }

                else
                {
                    displayName = userId;
                    userName = displayName;
                    lastName = "";
                    location = "";
                    geo = "";
                }

                HashMap<String,Object> item = new HashMap<>();
                item.put(CONTACT_KEY_ACCOUNT_TYPE, "com.lanvodex.account");
                item.put(CONTACT_KEY_DISPLAY_NAME, displayName);
                item.put(CONTACT_KEY_FIRST_NAME, userName);
                item.put(CONTACT_KEY_LAST_NAME, lastName);
                item.put(CONTACT_KEY_USER_ID, userId);
                item.put(CONTACT_KEY_IMAGE_URL, imageUrl);
                item.put(CONTACT_KEY_CONTACT_TYPE, contactType);
                item.put(CONTACT_KEY_LOCATION, location);
                item.put(CONTACT_KEY_GEO, geo);
                item.put(CONTACT_KEY_SEARCH_KEYS, searchKeys);
                item.put(CONTACT_KEY_LAST_MODIFIED, lastModified);
                arData.add(item);
            }
            // Teams are added before sorting, so they interleave with contacts by display name.
            contacts.close();

            ArrayList<HashMap<String, Object>> teamsData = TeamsController.getInstance()
                    .getTeamsListCursorData(null,excludeTeams);
            if (teamsData != null) {
                arData.addAll(teamsData);
            }
            Collections.sort(arData, new FriendsListComparator());
        }

        return arData;
    }

    public List<Map<String, Object>> getFriendsListCursor(boolean includeABCursor)
    {
        return getFriendsListCursor(includeABCursor, null);
    }

    /**
     * With includeABCursor it lists raw address-book entries. Otherwise it lists Lanvodex contacts,
     * optionally limited to one username, plus teams when enabled. Either list is sorted by
     * display name.
     */
    public List<Map<String, Object>> getFriendsListCursor(boolean includeABCursor, String filter)
    {
        String loggedInUserId =
                SessionManager.getInstance().getUserId();
        Map<String, Integer> contactIndexMap = new HashMap<>();
        List<Map<String,Object>> list = new ArrayList<>();
        ProfilesController pc = ProfilesController.getInstance();
        Cursor contacts = null;
        int index = 0;

        if (includeABCursor) {
            try {
                // Without the contacts permission the cursor stays null and the returned list is
                // empty.
                contacts = Utils.getPhoneContactsCursor();
            } catch (SecurityException ignore) {
            }
            if (contacts != null) {
                for (contacts.moveToFirst(); !contacts.isAfterLast(); contacts.moveToNext()) {
                    Map<String,Object> map = new HashMap<>();
                    String photoId = contacts.getString(contacts.getColumnIndex(CONTACT_KEY_PHOTO_ID));
                    // Address-book rows use the provider's _id as the contact id and the fixed
                    // account type "other"; they carry no user id.
                    map.put(CONTACT_KEY_CONTACT_ID, contacts.getString(contacts.getColumnIndex("_id")));
                    map.put(CONTACT_KEY_DISPLAY_NAME, contacts.getString(contacts.getColumnIndex(CONTACT_KEY_DISPLAY_NAME)));
                    map.put(CONTACT_KEY_ACCOUNT_TYPE, "other");
                    map.put(CONTACT_KEY_HAS_PHONE, contacts.getInt(contacts.getColumnIndex("has_phone_number")));
                    if (photoId != null)
                        map.put(CONTACT_KEY_PHOTO_ID, photoId);
                    contactIndexMap.put(contacts.getString(contacts.getColumnIndex("_id")), index);
                    list.add(map);
                    index++;
                }
                contacts.close();
                Collections.sort(list, new FriendsListComparator());
            }
        }
        else {
            // The filter is escaped with sqlEscapeString before it becomes a username condition.
            if (!TextUtils.isEmpty(filter)) {
                contacts = getContactsCursor("username=" + DatabaseUtils.sqlEscapeString(filter));
            } else {
                contacts = getContactsCursor();
            }
            if (contacts != null) {
                for (contacts.moveToFirst(); !contacts.isAfterLast(); contacts.moveToNext())
                {
                    Map<String,Object> map = new HashMap<>();
                    String userId = contacts.getString(contacts.getColumnIndex("username"));
                    // The logged-in user is left out even when the contacts table holds a row for
                    // them.
                    if (loggedInUserId.equals(userId)) {
                        continue;
                    }
                    Profile profile = pc.getProfileForUserId(contacts.getString(contacts.getColumnIndex("username")), false);

                    String displayName = null;
                    String userName = null;
                    String lastName = null;
                    String imageUrl = null;
                    Integer contactType = null;
                    String profileUsername = null;
                    Integer accountLevel = null;
                    String location = null;
                    String geo = null;
                    String lastModified = null;

                    if (profile != null)
                    {
                        // Brand (bot) profiles are kept in the contacts table but are not listed here
                        if (profile.getContactType() == 2) {
                            continue;
                        }
                        displayName = profile.getFirstLast();
                        userName = profile.getName();
                        lastName = profile.getLastName();
                        imageUrl = profile.getImageUrl();
                        contactType = profile.getContactType();
                        profileUsername = profile.getProfileUsername();
                        accountLevel = profile.getAccountLevel();
                        location = profile.getCity();
                        geo = profile.getGeo();
                        lastModified = String.valueOf(profile.getLatestTimeStamp());
                    }

                    else
                    {
                        displayName = userId;
                        userName = displayName;
                        lastName = "";
                        profileUsername = "";
                        location = "";
                        geo = "";
                    }
                    // Contact rows carry a null contact id, an empty label and the fixed account
                    // type "com.lanvodex.account".
                    map.put(CONTACT_KEY_CONTACT_ID, null);
                    map.put(CONTACT_KEY_ACCOUNT_TYPE, "com.lanvodex.account");
                    map.put(CONTACT_KEY_DISPLAY_NAME, displayName);
                    map.put(CONTACT_KEY_FIRST_NAME, userName);
                    map.put(CONTACT_KEY_LAST_NAME, lastName);
                    map.put(CONTACT_KEY_USER_ID, userId);
                    map.put(CONTACT_KEY_IMAGE_URL, imageUrl);
                    map.put(CONTACT_KEY_CONTACT_TYPE, contactType);
                    map.put(CONTACT_KEY_ACCOUNT_LEVEL, accountLevel);
                    map.put(CONTACT_KEY_PROFILE_USERNAME, profileUsername);
                    map.put(CONTACT_KEY_LOCATION, location);
                    map.put(CONTACT_KEY_GEO, geo);
                    map.put(CONTACT_KEY_LABEL, "");
                    map.put(CONTACT_KEY_LAST_MODIFIED, lastModified);
                    list.add(map);
                }

                contacts.close();
                // Teams are added only when the feature manager reports them available, and they
                // get the same filter.
                if (LanvodexApplication.getInstance().getFeatureManager().isTeamsAvailable()) {
                    ArrayList<HashMap<String,Object>> teamsMap = TeamsController.getInstance()
                            .getTeamsListCursorData(filter, null);
                    if (teamsMap != null) {
                        list.addAll(teamsMap);
                    }
                }
                Collections.sort(list, new FriendsListComparator());
            }
        }

        return list;
    }

    /**
     * Posts the invited numbers and emails as JSON arrays; a null collection becomes an empty
     * array. The request is ephemeral, has a retry limit of 2 and goes through sessionRequest.
     * Exceptions are dropped.
     */
    public void uploadInvitedFriends(@Nullable Collection<String> phoneNumbers, @Nullable Collection<String> emailAddresses) {
        try {
            JSONObject postObject = new JSONObject();
            postObject.put("content_type", "invited_friends");
            JSONArray emailsArray = emailAddresses != null ? new JSONArray(emailAddresses) : new JSONArray();
            JSONArray phonesArray = phoneNumbers != null ? new JSONArray(phoneNumbers) : new JSONArray();
            postObject.put("emails", emailsArray);
            postObject.put("phones", phonesArray);

            SessionManagerRequest req = new SessionManagerRequest();
            req.setEndpoint("2/cs/invited_friends");
            req.setPostBody(postObject.toString());
            req.setPriority(3);
            req.setEphemeral(true);
            req.setRetryLimit(2);
            SessionManager.getInstance().sessionRequest(req);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Returns the phone, email and structured-name rows of visible groups, ordered by the data
     * column Phone.NUMBER names under a localized collation. Any exception, such as a
     * SecurityException without the contacts permission, yields null. The caller must close a
     * returned cursor.
     */
    @SuppressLint("InlinedApi")
    @Nullable
    public Cursor getContactsDataTableCursor() {
        Cursor phoneContactsCursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{
                    ContactsContract.Data._ID,
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Email.ADDRESS,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
            };
            // The MIME-type values are placed in the selection as quoted literals. Limiting it to
            // three row kinds means populateAndFillInData handles only phone, email and name rows.
            String where =
                    String.format("%s= (1) AND (%s='%s' OR %s='%s' OR %s='%s')",
                            ContactsContract.Data.IN_VISIBLE_GROUP,
                            ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                            ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                            ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            phoneContactsCursor = LanvodexApplication.getContext().getContentResolver().query(
                    uri,
                    projection,
                    where,
                    null,
                    ContactsContract.CommonDataKinds.Phone.NUMBER + " COLLATE LOCALIZED ASC ");

        } catch (Exception ignore) {

        }

        return phoneContactsCursor;
    }

    /**
     * Returns the stub profile bitmap unless the id is non-empty, the permission is held and the
     * data row whose _id matches has a photo blob. The id is compared with Data._ID, a data-row
     * id. BitmapFactory.decodeByteArray returns null for bytes it cannot decode, and that null is
     * what the method returns.
     */
    public Bitmap getContactPicture(String contactID) {
        Bitmap bitmap = ImageCache.stubProfileBitmap;
        boolean hasContactsPermission = PermUtils.isReadContactsPermAvailable(LanvodexApplication.getContext());

        if (!TextUtils.isEmpty(contactID) && hasContactsPermission) {
            Cursor cursor = LanvodexApplication.getContext()
                    .getContentResolver()
                    .query(ContactsContract.Data.CONTENT_URI,
                            new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO},
                            ContactsContract.Data._ID + " = ?",
                            new String[]{contactID}, null);

            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    byte[] photo = cursor.getBlob(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
                    cursor.close();
                    if (photo != null)
                        bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
                } else {
                    cursor.close();
                }
            }
        }
        return bitmap;
    }

    /**
     * Orders by upper-cased display name, except that a name sorting before "A", such as one
     * starting with a digit or "#", goes after all others. Example: "#1" against "anna" gives 1,
     * so "#1" comes last. When it is the comparator of a ConcurrentSkipListSet, two names equal
     * after upper-casing count as one entry, and the set keeps the first.
     */
    static class InviteeListComparator implements Comparator<PhoneContact> {

        @Override
        public int compare(PhoneContact o1, PhoneContact o2) {
            String c1 = o1.getDisplayName().toUpperCase();
            String c2 = o2.getDisplayName().toUpperCase();
            int value = c1.compareTo(c2);

            if (c1.compareTo("A") < 0) {
                if (c2.compareTo("A") >= 0) {
                    value = 1;
                }
            } else if (c2.compareTo("A") < 0) {
                value = -1;
            }

            return value;
        }
    }

    /**
     * Starts a progressive profile search for the cleaned query. The raw query goes into the
     * request's filename, and that is how searches are told apart: if the current request has the
     * same query, null is returned and it keeps running; otherwise it is cancelled and taken off
     * the active queue. Null is also returned on a JSON error.
     */
    public SessionManagerRequest doRemoteContactsSearch(String query, RVNetClientDelegate delegate) {
        String searchTerm = Utils.cleanSearchTerm(query);
        SessionManagerRequest curSearchRequest = currentSearchRequest.get();

        // Cancel the previous search unless it is for the same term
        if (curSearchRequest != null) {
            if (!curSearchRequest.getFilename().equals(query)) {
                curSearchRequest.setCancelled(true);
                SessionManager.getInstance().removeFromActiveQueue(curSearchRequest, true);
            } else {
                //same search term
                return null;
            }
        }

        JSONObject postObject = new JSONObject();
        try {
            currentSearchDelegate = new RemoteSearchDelegate();
            currentSearchDelegate.setUserDelegate(delegate);


            postObject.put("index",  "profiles");
            postObject.put("q",  searchTerm);

            SessionManagerRequest req = new SessionManagerRequest();
            // Each search gets the next id, so later searches always carry higher ids than earlier
            // ones.
            int requestID = searchRequestID.getAndIncrement();
            req.setRequestId(requestID);
            // Becomes current before it is sent, so even a fast response sees it as the current
            // request.
            currentSearchRequest.set(req);
            // The filename slot holds the raw query, which the duplicate check and
            // RemoteSearchDelegate compare.
            req.setFilename(query);
            req.setEndpoint("4/cs/progressive_search");
            req.setEphemeral(true);
            req.setRetryLimit(1);

            req.addQueryArg("Rv_session_key", "");
            req.setPostBody(postObject.toString());
            req.setDelegate(currentSearchDelegate);

            SessionManager.getInstance().request(req);

            return req;
        }
        catch (JSONException jse) {

        }

        return null;
    }

    /**
     * Cancels only if the given request is still current. compareAndSet clears the slot
     * atomically, so a search started in the meantime keeps running. The parameter shadows the
     * field, so the field is reached through this.
     */
    public void cancelRemoteContactsSearch(SessionManagerRequest currentSearchRequest) {
        if (currentSearchRequest != null) {
            if (this.currentSearchRequest.compareAndSet(currentSearchRequest, null)) {
                currentSearchRequest.setCancelled(true);
                SessionManager.getInstance().removeFromActiveQueue(currentSearchRequest, true);
            }
        }
    }

    /**
     * Wraps the caller's delegate and filters out stale results. A response for the current query
     * clears the slot. One whose id is below the current request's id belongs to an older query
     * and is dropped. Example: "jo" gets id 4 and "joh" id 5; a late result for "jo" finds current
     * "joh" with 5 greater than 4 and is ignored. With no current request everything is forwarded.
     */
    private class RemoteSearchDelegate implements RVNetClientDelegate {

        private RVNetClientDelegate userDelegate;

        public void setUserDelegate(RVNetClientDelegate delegate) {
            userDelegate = delegate;
        }

        @Override
        public void didSuccessfullyConnect(SessionManagerRequest request) {
            if (userDelegate != null) {
                userDelegate.didSuccessfullyConnect(request);
            }
        }

        @Override
        public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest request, int statusCode, String filepath) {
            if (userDelegate != null) {
                return userDelegate.didSucceedWithStatusCode(request, statusCode, filepath);
            }

            return null;
        }

        @Override
        public void didReceiveJSONObject(SessionManagerRequest request, JSONObject jsonObj) {
            SessionManagerRequest curSearchRequest = currentSearchRequest.get();
            if (curSearchRequest != null) {
                if (curSearchRequest.getFilename().equals(request.getFilename())) {
                     currentSearchRequest.compareAndSet(curSearchRequest, null);
                }
                else if (request.getRequestId() < curSearchRequest.getRequestId()) {
                    return;
                }
            }

            if (userDelegate != null) {
                userDelegate.didReceiveJSONObject(request, jsonObj);
            }
        }

        @Override
        public void didReceiveChunk(SessionManagerRequest request, int bytes, byte[] buffer) {
            if (userDelegate != null) {
                userDelegate.didReceiveChunk(request, bytes, buffer);
            }
        }

        @Override
        public void didFailWithError(SessionManagerRequest request, String reason, int statusCode) {
            // Failures are filtered by the same rules as results before reaching the caller.
            SessionManagerRequest curSearchRequest = currentSearchRequest.get();
            if (curSearchRequest != null) {
                if (curSearchRequest.getFilename().equals(request.getFilename())) {
                    currentSearchRequest.compareAndSet(curSearchRequest, null);
                }
                else if (request.getRequestId() < curSearchRequest.getRequestId()) {
                    return;
                }
            }

            if (userDelegate != null) {
                userDelegate.didFailWithError(request, reason, statusCode);
            }
        }
    }

    /**
     * With refreshFlag set and some address-book contact missing from the merged set, this starts
     * an asynchronous merge whose result reaches the callback from LoadMergeContactsAsync.
     * Otherwise the callback gets a copy of the current merged set at once, with a null indexer.
     */
    public void getMergedContactList(@NonNull ContactsRetrievalCallback callback, boolean refreshFlag) {

        if (!CollectionUtils.containsAll(mergedContactsList, addressBookContactsList) && refreshFlag) {
            createMergedContactsList(callback);
        } else {
            callback.initData(new ArrayList<>(mergedContactsList), null);
        }
    }

    /**
     * Runs on the application's internal executor; LoadMergeContactsAsync's static lock makes
     * merges from all callers run one at a time.
     */
    private void createMergedContactsList(ContactsRetrievalCallback callback) {
        LoadMergeContactsAsync mergeContactsAsync = new LoadMergeContactsAsync(callback);
        executorService.execute(mergeContactsAsync);
    }

    /**
     * Starts a load whose result reaches GenericPhoneContactsRetrievalCallback and installs its
     * lookup map right away. Lookups made before the load finishes see a partly filled map.
     */
    public synchronized void createPhoneContactsList() {
        LoadPhoneContactsAsync phoneContactsAsync = new LoadPhoneContactsAsync(contactsCallback, new InviteeListComparator());
        phoneContactsAsync.execute();
        phoneContactsDataMap = phoneContactsAsync.getDataMap();
    }

    /**
     * True when any phone contact stored under this address-book contact id already has a user
     * id. The id is boxed to Long, which matches the keys written by LoadPhoneContactsAsync.
     */
    boolean doesABContactHaveLanvodexMapping(long contactId) {
        List<PhoneContact> phones = phoneContactsDataMap.get(contactId);
        if (phones != null) {
            for (PhoneContact phone : phones) {
                if (!TextUtils.isEmpty(phone.getUserId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Profiles for cached records that have one and are neither blocked nor deleted. The HashSet
     * keeps no order and holds equal profiles once.
     */
    public Collection<Profile> getLanvodexContactsList() {
        ProfilesController pController = ProfilesController.getInstance();
        Map<String, ContactRecord> mContactRecords = getContactsCache();
        Collection<Profile> contacts = new HashSet<>();

        for (Map.Entry<String, ContactRecord> contactRecordEntry : mContactRecords.entrySet()) {
            String key = contactRecordEntry.getKey();
            ContactRecord record = contactRecordEntry.getValue();
            Profile lanvodexContact = pController.getProfileForUserId(key, false);
            if (lanvodexContact != null && !record.blocked && !record.deleted) {
                contacts.add(lanvodexContact);
            }
        }

        return contacts;
    }

    /**
     * Covers three cases. With no address book loaded, it loads one and
     * MergedPhoneContactsCallback merges when it arrives. With some address-book contact missing
     * from the merged set, it merges. Otherwise it hands over a copy at once. The first path does
     * not install the new load's lookup map, unlike createPhoneContactsList and
     * fetchPhoneContactList.
     */
    public void fetchMergedContactList(@NonNull ContactsRetrievalCallback callback) {
        if (CollectionUtils.isEmpty(addressBookContactsList)) {
            LoadPhoneContactsAsync phoneContactsAsync = new LoadPhoneContactsAsync(
                    new MergedPhoneContactsCallback(callback),
                    new InviteeListComparator());
            phoneContactsAsync.execute();
        } else if (!CollectionUtils.containsAll(mergedContactsList, addressBookContactsList)) {
            createMergedContactsList(callback);
        } else {
            callback.initData(new ArrayList<>(mergedContactsList), null);
        }
    }

    /**
     * Updates the controller's set, indexer and lookup map and then forwards the loaded set and
     * indexer to the caller.
     */
    public void fetchPhoneContactList(@NonNull ContactsRetrievalCallback callback) {
        LoadPhoneContactsAsync phoneContactsAsync = new LoadPhoneContactsAsync(
                new ExtendedPhoneContactsCallback(callback),
                new InviteeListComparator());
        phoneContactsAsync.execute();
        phoneContactsDataMap = phoneContactsAsync.getDataMap();
    }

    /**
     * Compares row maps by upper-cased display name. A null name sorts before any name, and two
     * nulls are equal. Example: "bob" against "Alice" becomes "BOB" against "ALICE", so Alice
     * comes first. Every row must be a HashMap, as the cast requires.
     */
    static class FriendsListComparator implements Comparator<Object>
    {
        public int compare(Object obj1, Object obj2)
        {
            String name1 = (String)((HashMap<String,Object>)obj1).get(CONTACT_KEY_DISPLAY_NAME);
            String name2 = (String)((HashMap<String,Object>)obj2).get(CONTACT_KEY_DISPLAY_NAME);
            if (name1 == null)
                return name2 == null ? 0 : -1;
            else if (name2 == null)
                return 1;
            return name1.toUpperCase().compareTo(name2.toUpperCase());
        }
    }

    /**
     * One contacts-table row as held in contactsCache. Its public fields are changed in place by
     * modifyContact and addContact, and a negative contactId means no address-book contact is
     * linked.
     */
    public static class ContactRecord
    {
        public String userId;
        public boolean blocked, deleted, notifications_disallowed;
        public long contactId;

        public ContactRecord() {}
        public ContactRecord(String userId_i, boolean blocked_i, boolean deleted_i, boolean notifications_disallowed_i, long contactId_i)
        {
            userId = userId_i;
            blocked = blocked_i;
            deleted = deleted_i;
            notifications_disallowed = notifications_disallowed_i;
            contactId = contactId_i;
        }
    }

    /**
     * initData may get a null indexer, as merge results pass none. onEmptyResults covers an empty
     * or cancelled address-book load and an empty merge.
     */
    public interface ContactsRetrievalCallback {
        void initData(Collection<?> list, Map<String, Integer> indexer);
        void onEmptyResults();
    }

    public interface FriendsIDsLoadCallback {
        void onFriendsIDsLoaded(ArrayList<String> friendUserIds);
    }

    /**
     * Installs a finished load on the controller. The cast holds because LoadPhoneContactsAsync
     * always builds a ConcurrentSkipListSet. Linking records to phone contacts waits until the set
     * is non-empty and ProfilesController reports itself initialised. An empty load leaves the
     * previous set in place through the empty onEmptyResults.
     */
    private class GenericPhoneContactsRetrievalCallback implements ContactsRetrievalCallback
    {
        @Override
        public void initData(Collection<?> list, Map<String, Integer> indexer) {
            addressBookContactsList = (ConcurrentSkipListSet<PhoneContact>) list;
            phoneContactsAlphaIndexer = indexer;
            if (!addressBookContactsList.isEmpty() && ProfilesController.isInitialised()) {
                doLinkContactRecordProfiles();
            }
        }

        @Override
        public void onEmptyResults() {

        }
    }

    /**
     * Installs the load on the controller and then starts a merge whose result goes to the wrapped
     * callback.
     */
    private class MergedPhoneContactsCallback extends GenericPhoneContactsRetrievalCallback
    {
        private final ContactsRetrievalCallback callback;

        public MergedPhoneContactsCallback(ContactsRetrievalCallback contactCallback)
        {
            callback = contactCallback;
        }

        @Override
        public void initData(Collection<?> list, Map<String, Integer> indexer) {
            super.initData(list, indexer);
            createMergedContactsList(callback);
        }
    }

    private class ExtendedPhoneContactsCallback extends GenericPhoneContactsRetrievalCallback
    {
        private final ContactsRetrievalCallback callback;

        public ExtendedPhoneContactsCallback(ContactsRetrievalCallback contactCallback)
        {
            callback = contactCallback;
        }

        @Override
        public void initData(Collection<?> list, Map<String, Integer> indexer) {
            super.initData(list, indexer);
            if (callback != null) {
                callback.initData(list, indexer);
            }
        }
    }

    /**
     * Reads the contacts data table on the AsyncTask background thread into three structures: a
     * name-ordered set of PhoneContact, the lookup map, and per-initial counts that later become
     * offsets. onPostExecute hands the set and offsets to the callback on the main thread. The
     * callback is held softly; if it was collected before the work starts, nothing is read.
     */
    private static class LoadPhoneContactsAsync extends AsyncTask<Void, Void, Void>
    {
        private SoftReference<ContactsRetrievalCallback> callbackRef;
        private Set<PhoneContact> phoneContactListData;
        private ConcurrentHashMap<Object, List<PhoneContact>> phoneContactMap;
        private Map<String, Integer> alphaMapIndexer;

        public LoadPhoneContactsAsync(ContactsRetrievalCallback callback, Comparator<PhoneContact> phoneContactComparator)
        {
            super();
            callbackRef = new SoftReference<>(callback);
            phoneContactMap = new ConcurrentHashMap<>();
            phoneContactListData = new ConcurrentSkipListSet<>(phoneContactComparator);
            alphaMapIndexer =  new LinkedHashMap<>();
        }

        public ConcurrentHashMap<Object, List<PhoneContact>> getDataMap() {
            return phoneContactMap;
        }

        private boolean isCalleeActive() {
            return  (callbackRef.get() != null);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isCalleeActive()) {
                Cursor cursor = ContactsController.getInstance().getContactsDataTableCursor();
                if (cursor != null) {
                    populateAndFillInData(cursor);
                }
            }
            return null;
        }

        /**
         * One contact spans several rows. The first row for a contact id creates the PhoneContact
         * and stores it under the Long id, and later rows fetch that object back. Phone and email
         * rows add lookup keys and name rows set names. After each row addToList may admit the
         * contact to the set, and contacts that never got a name row are named after the loop. Any
         * exception ends the load quietly, and the cursor is closed either way.
         */
        @SuppressLint("InlinedApi")
        private void populateAndFillInData(Cursor cursor) {
            // Get the field indexs
            int idIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
            int mimeTypeIndex = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
            // For phone, email and structured-name rows, the number, the address and the display
            // name all live in the data1 column that Phone.NUMBER names, so phoneIndex, emailIndex
            // and nameIndex all read that column.
            int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int emailIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int firstNameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
            int lastNameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
            int photoIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);
            try {
                int totalCount = cursor.getCount();

                // An empty cursor is reported through onEmptyResults on the background thread;
                // onPostExecute then still delivers the empty set and indexer through initData.
                if (totalCount == 0) {
                    ContactsRetrievalCallback callback = callbackRef.get();
                    if (callback != null) {
                        callback.onEmptyResults();
                    }
                    return;
                }
                Map<PhoneContact, Long> nameMap = new HashMap<>();
                while (cursor.moveToNext()) {
                    if (isCancelled()) {
                        ContactsRetrievalCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onEmptyResults();
                        }
                        return;
                    }

                    long contactId = cursor.getLong(idIndex);
                    PhoneContact tPhoneContact = new PhoneContact();
                    // A Long key's list keeps only its first PhoneContact, so every row of one
                    // contact updates the same object.
                    if (phoneContactMap.containsKey(contactId)) {
                        List<PhoneContact> tPhoneContacts = phoneContactMap.get(contactId);
                        tPhoneContact = tPhoneContacts.get(0);
                    }
                    else {
                        List<PhoneContact> tPhoneContacts = new LinkedList<>();
                        tPhoneContacts.add(tPhoneContact);
                        phoneContactMap.put(contactId, tPhoneContacts);
                        // The thumbnail URI is taken from the contact's first row only.
                        tPhoneContact.setImageUrl(cursor.getString(photoIndex));
                    }

                    String mimeType = cursor.getString(mimeTypeIndex);

                    if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                        String phoneNumber = cursor.getString(phoneIndex);
                        tPhoneContact.addPhoneListNumber(phoneNumber);
                        // With more than one number the single phone field is cleared. Example:
                        // numbers X then Y leave phone X after the first row and "" after the
                        // second.
                        if (tPhoneContact.phoneNumbers.size() > 1) {
                            tPhoneContact.setPhone("");
                        }
                        else {
                            tPhoneContact.setPhone(phoneNumber);
                        }

                        // The contact is filed under the cleaned number, and a second row with the
                        // same cleaned number appends it again.
                        phoneNumber = Utils.cleanPhoneNumber(phoneNumber);
                        List<PhoneContact> tPhoneContacts = phoneContactMap.get(phoneNumber);

                        if (tPhoneContacts == null) {
                            tPhoneContacts = new LinkedList<>();
                        }

                        tPhoneContacts.add(tPhoneContact);
                        phoneContactMap.put(phoneNumber, tPhoneContacts);
                        // Contacts still without a display name are remembered so they can be
                        // named from a number or email if no name row follows.
                        if (TextUtils.isEmpty(tPhoneContact.getDisplayName())) {
                            nameMap.put(tPhoneContact, contactId);
                        }
                    }
                    else if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                        String email = cursor.getString(emailIndex);
                        tPhoneContact.addEmailListEmail(email);

                        if (tPhoneContact.emails.size() > 1) {
                            tPhoneContact.setEmail("");
                        }
                        else {
                            tPhoneContact.setEmail(email);
                        }

                        List<PhoneContact> tPhoneContacts = phoneContactMap.get(email);

                        if (tPhoneContacts == null) {
                            tPhoneContacts = new LinkedList<>();
                        }

                        tPhoneContacts.add(tPhoneContact);
                        phoneContactMap.put(email, tPhoneContacts);

                        if (TextUtils.isEmpty(tPhoneContact.getDisplayName())) {
                            nameMap.put(tPhoneContact, contactId);
                        }
                    }
                    else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE))
                    {
                        String firstName = cursor.getString(firstNameIndex);
                        String lastName = cursor.getString(lastNameIndex);
                        String name = cursor.getString(nameIndex);
                        String CurrentDisplayName = tPhoneContact.getDisplayName();
                        //account for initialization
                        if (!TextUtils.isEmpty(CurrentDisplayName))
                        {
                            // When a later name row starts with a different letter, the count
                            // moves from the old initial to the new one.
                            char cur = CurrentDisplayName.charAt(0);
                            char nval = name.charAt(0);

                            if (cur != nval)
                                swapAlphaCount(CurrentDisplayName,name);
                        }

                        tPhoneContact.setDisplayName(name);
                        tPhoneContact.setName(name);
                        if (!TextUtils.isEmpty(firstName)) {
                            tPhoneContact.setName(firstName);
                        }
                        if (!TextUtils.isEmpty(lastName)) {
                            tPhoneContact.setLastName(lastName);
                        }
                        // A name row takes the contact out of nameMap, so only contacts with no
                        // name row at all get a fallback name.
                        nameMap.remove(tPhoneContact);
                    }

                    // Called after every row. addToList admits a contact at most once, because it
                    // sets the contact id on the first call that passes its checks.
                    addToList(tPhoneContact, Long.toString(contactId));
                }

                // Fallback name is the first phone number, else the first email. Example: a
                // contact with only the number "12345" is named "12345" and counted under "#".
                for (PhoneContact p : nameMap.keySet()) {
                    String name = "";
                    if (p.hasPhone()) {
                        name = p.phoneNumbers.get(0);
                    } else if (p.hasEmail()) {
                        name = p.emails.get(0);
                    }
                    p.setName(name);
                    p.setDisplayName(name);
                    addToList(p, Long.toString(nameMap.get(p)));
                }
                createAlphaIndexer();
            }

            catch (Exception ignored)
            { }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Admits a contact that has a display name, a phone or an email, and no contact id yet.
         * The id is set whether or not the set accepted the contact, so one rejected as a name
         * duplicate is not retried. Accepted contacts add one to the count of their upper-cased
         * initial, and initials before "A" count as "#".
         */
        private void addToList(PhoneContact phoneContact, String key) {
            if (TextUtils.isEmpty(phoneContact.getContactId()) && !TextUtils.isEmpty(phoneContact.getDisplayName()) && (phoneContact.hasPhone() || phoneContact.hasEmail())) {
                boolean added = phoneContactListData.add(phoneContact);
                phoneContact.setContactId(key);
                if (!added) {
                    return;
                }

                String tName = phoneContact.getDisplayName().substring(0,1).toUpperCase();

                if (tName.compareTo("A") < 0) {
                    tName = "#"; //sort alpha followed by #
                }

                if (alphaMapIndexer.containsKey(tName)) {
                    int count = alphaMapIndexer.get(tName);
                    alphaMapIndexer.put(tName, count + 1);
                }
                else {
                    alphaMapIndexer.put(tName, 1);
                }
            }
        }

        /**
         * Moves one count from the old initial to the new one, upper-casing in the US locale.
         * addToList files initials before "A" under "#", so for such an old name the key is not
         * found and nothing changes.
         */
        private void swapAlphaCount(String oldName,String newName) {
            String oldIndex = oldName.substring(0,1).toUpperCase(Locale.US);
            String newIndex = newName.substring(0,1).toUpperCase(Locale.US);

            if (!alphaMapIndexer.containsKey(oldIndex))
                return;
            int oldCount = alphaMapIndexer.get(oldIndex);
            alphaMapIndexer.put(oldIndex, oldCount - 1);
            if (alphaMapIndexer.containsKey(newIndex)) {
                int count = alphaMapIndexer.get(newIndex);
                alphaMapIndexer.put(newIndex, count + 1);
            }
            else {
                alphaMapIndexer.put(newIndex, 1);
            }
        }

        /**
         * Example: counts inserted as B=2, #=4, A=3 are reordered to B, A, # and become offsets
         * B=0, A=2, #=5. Replacing values of existing keys while iterating is not a structural
         * change, so the LinkedHashMap keeps its order and the loop is not disturbed.
         */
        private void createAlphaIndexer() {
            // Move "#" to the end so it follows the letters
            if (alphaMapIndexer.containsKey("#")) {
                int val = alphaMapIndexer.get("#");
                alphaMapIndexer.remove("#");
                alphaMapIndexer.put("#", val);
            }

            // Turn the per-letter counts into starting offsets
            int index = 0;
            for (String key : alphaMapIndexer.keySet()) {
                int val = alphaMapIndexer.get(key);
                alphaMapIndexer.put(key,index);
                index += val;
            }
        }


        /**
         * AsyncTask skips onPostExecute for a cancelled task, so a cancelled load reports only
         * onEmptyResults.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            ContactsRetrievalCallback callback = callbackRef.get();
            if (callback != null) {
                callback.initData(phoneContactListData, alphaMapIndexer);
            }
        }
    }

    /**
     * Builds the merged list off the main thread. A static lock makes merges run one at a time.
     * Each run collects active profiles, merges them with the controller's address-book set,
     * installs the result and reports it through the softly held callback; an empty result is
     * reported through onEmptyResults.
     */
    private static class LoadMergeContactsAsync implements Runnable {

        private SoftReference<ContactsRetrievalCallback> callbackRef;

        public LoadMergeContactsAsync(ContactsRetrievalCallback callback)
        {
            super();
            callbackRef = new SoftReference<>(callback);
        }

        @Override
        public void run() {
            synchronized (lock) {
                Collection<Profile> currentContactsMerged = fetchCurrentActiveLanvodexContactsList();
                ContactsController controller = ContactsController.getInstance();
                // The merge reads and edits controller.addressBookContactsList itself, not a copy.
                controller.setMergedContactsList(createMergeList(controller.addressBookContactsList, currentContactsMerged));
                ContactsRetrievalCallback callback = callbackRef.get();
                if (callback != null) {
                    Set<Profile> mergedContactList = controller.getMergedContactsList();
                    if (mergedContactList.size() > 0) {
                        callback.initData(new ArrayList<>(mergedContactList), null);
                    } else {
                        callback.onEmptyResults();
                    }
                }
            }
        }

        private static final Object lock = new Object();

        /**
         * Profiles for records neither deleted nor blocked that have a cached profile, sorted by
         * Profile's natural ordering.
         */
        private Collection<Profile> fetchCurrentActiveLanvodexContactsList() {
            List<Profile> currentContactsMerged = new LinkedList<>();
            ProfilesController pController = ProfilesController.getInstance();
            Map<String, ContactRecord> mContactRecords = ContactsController.getInstance().getContactsCache();
            Set<Map.Entry<String, ContactRecord>> entrySet = mContactRecords.entrySet();
            Iterator<Map.Entry<String, ContactRecord>> iterator = entrySet.iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, ContactRecord> item = iterator.next();
                ContactRecord contact = item.getValue();
                if (!contact.deleted && !contact.blocked) {
                    Profile p = pController.getProfileForUserId(contact.userId, false);
                    if (p != null) {
                        currentContactsMerged.add(p);
                    }
                }
            }

            Collections.sort(currentContactsMerged);

            return currentContactsMerged;
        }

        /**
         * Drops address-book contacts that already have an invited profile. Cleaned phone numbers
         * are checked against ProfilesController's invited map first, then raw emails. The
         * collection passed in is changed; during a merge that is the controller's own
         * address-book set.
         */
        private void removeInvitedContacts(Collection<PhoneContact> addrContacts) {
            Iterator<PhoneContact> iterator = addrContacts.iterator();

            while (iterator.hasNext()) {
                PhoneContact record = iterator.next();
                List<String> phones = record.getPhoneList();
                String key = null;

                for (String phone : phones) {
                    key = Utils.cleanPhoneNumber(phone);
                    if (ProfilesController.getInvitedProfileMap().containsKey(key)) {
                        break;
                    }
                    key = null;
                }

                if (key == null) {
                    List<String> emails = record.getEmailList();
                    for (String email : emails) {
                        key = email;
                        if (ProfilesController.getInvitedProfileMap().containsKey(key)) {
                            break;
                        }
                        key = null;
                    }
                }

                if (key != null) {
                    iterator.remove();
                }
            }
        }

        /**
         * Builds the merged list by walking two name-ordered sequences side by side: the
         * address-book contacts, ordered by InviteeListComparator, and the active Lanvodex profiles,
         * sorted in fetchCurrentActiveLanvodexContactsList. The LinkedHashSet keeps the order in
         * which entries are added, so the output is interleaved by name.
         */
        private Set<Profile> createMergeList(Collection<PhoneContact> addrContacts,
                                             Collection<Profile> currentContactsMerged)
        {
            // Invited profiles are appended after the sorted active profiles and take the place of
            // the address-book entries just removed.
            removeInvitedContacts(addrContacts);
            currentContactsMerged.addAll(ProfilesController.getInvitedProfileMap().values());
            Iterator<Profile> vIterator = currentContactsMerged.iterator();
            Iterator<PhoneContact> pIterator = addrContacts.iterator();
            Set<Profile> currentMergedList = new LinkedHashSet<>();

            PhoneContact phoneContact = null;
            Profile profileContact = null;

            // Example: phone names Ann, Cy and profiles Bob, Dan give Ann, Bob, Cy, Dan. Ann is
            // taken first, then Bob beats Cy, and the loop stops when the phone side runs out. The
            // pending Cy is added next, then Dan.
            while (pIterator.hasNext() && vIterator.hasNext()) {
                if (phoneContact == null) {
                    phoneContact = pIterator.next();
                }

                if (profileContact == null) {
                    profileContact = vIterator.next();
                }

                // Names are compared ignoring case, and a tie goes to the profile side.
                if (phoneContact.getName().compareToIgnoreCase(profileContact.getName()) < 0) {
                    deDupeAndAddToList(phoneContact, currentMergedList);
                    phoneContact = null;
                } else {
                    boolean phoneCheck = checkForPhoneContact(profileContact);
                    if (phoneCheck && !isBlockedOrDeleted(profileContact)) {
                        currentMergedList.add(profileContact);
                    }
                    profileContact = null;
                }
            }

            if (phoneContact != null) {
                deDupeAndAddToList(phoneContact, currentMergedList);
            }
            while (pIterator.hasNext()) {
                phoneContact = pIterator.next();
                deDupeAndAddToList(phoneContact, currentMergedList);
            }

            // Profiles left after the walk are filtered only for blocked or deleted records, not
            // by object type.
            if (profileContact != null && !isBlockedOrDeleted(profileContact)) {
                //Dont need to check for dupe and stuff
                currentMergedList.add(profileContact);
            }

            while (vIterator.hasNext()) {
                profileContact = vIterator.next();
                if(!isBlockedOrDeleted(profileContact)){
                    currentMergedList.add(profileContact);
                }
            }

            return currentMergedList;
        }

        /**
         * A profile without a user id, or without a cached record, counts as active.
         */
        private boolean isBlockedOrDeleted(final Profile profileContact) {
            final String userId = profileContact.getUserId();
            if (StringUtils.isEmpty(userId)) {
                return false;
            }

            final ContactsController contactsController = ContactsController.getInstance();
            final ContactRecord record = contactsController.getContactsCache().get(userId);
            if (record == null) {
                return false;
            }

            return record.blocked || record.deleted;
        }

        /**
         * True for any profile whose object type is not the address-book type, so address-book
         * entries on the profile side are skipped during the walk.
         */
        private boolean checkForPhoneContact(Profile phoneContact) {
            boolean phoneCheck = false;

            if (phoneContact.getObjectType() != PhoneContact.AB_CONTACT_TYPE)
            {
                phoneCheck = true;
            }

            return phoneCheck;
        }

        /**
         * The linked user id is the record lookup key and the address-book contact id is the
         * mapping lookup key. The contact is added only when neither finds anything.
         */
        private void deDupeAndAddToList(PhoneContact phoneContact, Set<Profile> currentMergedList) {
            final String contactId = phoneContact.getContactId();
            final String userId = phoneContact.getUserId();
            ContactsController controller = ContactsController.getInstance();
            ContactRecord contactRecord = TextUtils.isEmpty(userId) ? null : controller.getContactsCache().get(userId);
            // addToList set contactId to the decimal address-book id, so parseLong recovers the
            // Long map key. A contact is added only when it has no cached record and its id has no
            // mapped user.
            if (contactRecord == null && !controller.doesABContactHaveLanvodexMapping(Long.parseLong(contactId))) {
                currentMergedList.add(phoneContact);
            }
        }
    }

    /**
     * Any change under the contacts URI, descendants included, starts a full reload through
     * createPhoneContactsList. It reads the static instance, so after destroy a change does
     * nothing.
     */
    private static class ABContentObserver extends ContentObserver
    {
        public ABContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (instance != null) {
                instance.createPhoneContactsList();
            }
        }
    }

    /**
     * Answers "syncing status", "reload_contacts" and "contacts_controller_loaded_ab" with a
     * debounced merge. It is also that merge's callback and announces completion by posting
     * "contacts_controller_merged_contacts".
     */
    private static class ContactsSyncMessageObserver implements NativeMessageObserver, ContactsRetrievalCallback {

        @Override
        public void handleMessage(String msg, Object args) {
            // "reload_contacts" is ignored while SyncController reports a sync in progress;
            // "syncing status" merges only when its argument is SYNC_COMPLETE.
            if (msg.equals("reload_contacts")) {
                if (!SyncController.getInstance().isSyncing()) {
                    reloadMergedContacts();
                }
            }
            else if ("syncing status".equals(msg)) {
                if ((SyncController.SyncFlags) args == SyncController.SyncFlags.SYNC_COMPLETE) {
                    reloadMergedContacts();
                }
            }
            else if ("contacts_controller_loaded_ab".equals(msg)) {
                reloadMergedContacts();
            }

        }

        /**
         * Each call cancels a pending merge and schedules a new one 100 ms later on the
         * low-priority background executor, so a burst of messages within 100 ms leads to a single
         * merge. Synchronized so two messages cannot both schedule at once.
         */
        private synchronized void reloadMergedContacts() {
            cancelPendingMerge();

            LoadMergeContactsAsync command = new LoadMergeContactsAsync(this);
            loadMergedContactsFuture = LanvodexApplication.getInstance()
                    .scheduleOnGeneralBackgroundExecutorLowPriority(
                    command,
                    100, TimeUnit.MILLISECONDS);
        }

        /**
         * cancel(true) also interrupts a merge that has already started.
         */
        private void cancelPendingMerge() {
            if (loadMergedContactsFuture != null && !loadMergedContactsFuture.isDone()
                    && !loadMergedContactsFuture.isCancelled()) {
                loadMergedContactsFuture.cancel(true);
            }
        }

        private ScheduledFuture loadMergedContactsFuture;

        @Override
        public void initData(Collection<?> list, Map<String, Integer> indexer) {
            // Clearing the future records that no merge is pending before the completion message
            // goes out.
            loadMergedContactsFuture = null;
            MessageBroker.postMessage("contacts_controller_merged_contacts", null, false);
        }

        @Override
        public void onEmptyResults() {
            loadMergedContactsFuture = null;
            MessageBroker.postMessage("contacts_controller_merged_contacts", null, false);
        }
    }

    /**
     * Holds the phone contacts and Lanvodex ids that matched one name ambiguously, plus best guesses
     * from phone contact to id.
     */
    public static class AmbiguousDataModel {
        Set<String> matchedLanvodexIds = new LinkedHashSet<>();
        Set<PhoneContact> matchedPhoneContacts = new LinkedHashSet<>();
        Map<PhoneContact, String> bestGuessMapping = new HashMap<>();

        public Set<PhoneContact> getMatchedPhoneContacts() {
            return matchedPhoneContacts;
        }

        public Set<String> getMatchedLanvodexIds() {
            return matchedLanvodexIds;
        }

        public Map<PhoneContact, String> getBestGuessMapping() {
            return bestGuessMapping;
        }

        public void addMatchedPhoneContacts(List<PhoneContact> toBeMatched) {
            matchedPhoneContacts.addAll(toBeMatched);
        }

        /**
         * Records the id, then picks the phone contact whose display name has the highest
         * Jaro-Winkler score against the profile's first-last name, where higher means closer. The
         * threshold starts at -1, so the first scored contact becomes the candidate, and ties keep
         * the earlier one. A pair that fails to score, such as one with a null name, is skipped. A
         * candidate already guessed for another id is reassigned only if Utils.compareNames
         * accepts it. Without a profile, only the id is recorded.
         */
        public void addAndPerformBestGuessMapping(String lanvodexUID) {
            matchedLanvodexIds.add(lanvodexUID);
            Profile curr = ProfilesController.getInstance().getProfileForUserId(lanvodexUID, false);
            if (curr != null) {
                double threshold = -1;
                PhoneContact bestFit = null;

                for (PhoneContact phoneContact : matchedPhoneContacts) {
                    try {
                        double currDistance = StringUtils.getJaroWinklerDistance(phoneContact.getDisplayName(), curr.getFirstLast());
                        if (currDistance > threshold) {
                            threshold = currDistance;
                            bestFit = phoneContact;
                        }
                    } catch (Exception ignore) {

                    }
                }

                if (bestFit != null) {
                    String exists = bestGuessMapping.get(bestFit);
                    if (!TextUtils.isEmpty(exists)) {
                        Profile existsP = ProfilesController.getInstance().getProfileForUserId(exists, false);
                        if (existsP != null && Utils.compareNames(bestFit.getDisplayName(), curr.getFirstLast(), existsP.getFirstLast())) {
                            bestGuessMapping.put(bestFit, lanvodexUID);
                        }

                    } else {
                        bestGuessMapping.put(bestFit, lanvodexUID);
                    }
                }
            }
        }
    }

    /**
     * StringUtils.containsIgnoreCase returns false for a null search key, so null keys never
     * match.
     */
    private static class SearchQueryPredicate implements Predicate<String> {

        private final String query;

        public SearchQueryPredicate(String query ) {
            this.query = query;
        }

        @Override
        public boolean evaluate(String object) {
            return StringUtils.containsIgnoreCase(object, query);
        }
    }

}
