/*
 * Keeps an in-memory cache of user profiles in profileMap, filled from the local "profiles" table
 * at construction, and keeps it in step with the server's public profile endpoint and the local
 * database. Fetches go through fetchPublicProfile, which marks ids in profilesPendingFetch, parks
 * callbacks in profilesPendingFetchCompletionSet and hands the ids to a coalescer. The coalescer's
 * sink queues batched requests, and rvNetClientDelegate answers them by merging each returned
 * profile through processPublicProfiles, running and dropping the parked callbacks, and clearing
 * the pending marks. Ids reported as deleted are skipped for 24 hours. The user's own profile is
 * cached separately under a lock, and a picked profile picture is recorded as a pending pick so
 * that its later upload acknowledgement can stamp the picture on the own profile and on the stored
 * profile doc, dropping stale and repeated acks.
 */
package com.norvibex.lanvodex.contacts;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.norvibex.lanvodex.ConversationDetailList.MessageContentProvider;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.DB.Batcher;
import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Network.RVNetClientDelegate;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexEncryptionCode;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * Singleton whose state is mostly static, so the maps and pending sets outlive any one instance
 * until destroy clears them; getInstance creates the instance, and the constructor wipes the
 * caches and reloads them from the database.
 */
public class ProfilesController {
    public static final int ACCOUNT_LEVEL_NORMAL = 0;
    public static final int ACCOUNT_LEVEL_PRO = 1;
    /**
     * storeProfileObjectInMem rewrites every contact type other than LANVODEX and FACEBOOK to
     * LANVODEX, so INVITEE and UNKNOWN never reach profileMap through a public profile response.
     */
    public static final int CONTACT_TYPE_UNKNOWN = -1;
    public static final int CONTACT_TYPE_LANVODEX = 0;
    public static final int CONTACT_TYPE_FACEBOOK = 1;
    public static final int CONTACT_TYPE_INVITEE = 2;
    /**
     * Measured on SystemClock.elapsedRealtime: a second ack for the image id just applied,
     * arriving with no pending pick within this many milliseconds, is dropped.
     */
    static final long DUPLICATE_ACK_WINDOW_MS = 10000L;
    public static final int EMAIL_IN_USE_ERROR = 409;
    private static final int MAX_RETRY_ATTEMPTS = 3;
    public static final int PROFILES_UNCHANGED = 304;
    /**
     * Default for profileClaimWaitMs, the longest time applyProfilePictureClaim blocks a worker
     * thread waiting for the own profile to arrive.
     */
    static final long PROFILE_CLAIM_WAIT_MS = 10000L;
    /**
     * JPEG quality used only by the Bitmap upload path; the file path upload sends the file as it
     * is.
     */
    private static final int PROFILE_PIC_COMPRESS_QUALITY = 90;
    public static final String PROFILE_JSONDATA_CONTACT_TYPE_FACEBOOK = "fb";
    public static final String PROFILE_JSONDATA_CONTACT_TYPE_LANVODEX = "lanvodex";
    /**
     * Keys shared by the stored profile doc, the public profile responses and the upload post
     * bodies.
     */
    public static final String PROFILE_JSONKEY_USERNAME = "username",
    PROFILE_JSONKEY_FROM = "from",
    PROFILE_JSONKEY_TO = "to",
    PROFILE_JSONKEY_GEO = "geo",
    PROFILE_JSONKEY_PROFILE = "profile",
    PROFILE_JSONKEY_CREATE_TIME = "create_time",
    PROFILE_JSONKEY_USERID = "user_id",
    PROFILE_JSONKEY_IMAGEID = "image_id",
    PROFILE_JSONKEY_FIRSTNAME = "first",
    PROFILE_JSONKEY_LASTNAME = "last",
    PROFILE_JSONKEY_EMAIL = "email",
    PROFILE_JSONKEY_PHONE = "phone",
    PROFILE_JSONKEY_COUNTRY = "country",
    PROFILE_JSONKEY_CITY = "city",
    PROFILE_JSONKEY_LOCATION = "location",
    PROFILE_JSONKEY_LAST_MODIFIED_TIME = "last_modified_time",
    PROFILE_JSONKEY_ACCOUNT_LEVEL = "account_level",
    PROFILE_JSONKEY_CONTACTS_IDS = "contacts_ids",
    PROFILE_JSONKEY_ACCOUNT_FLAGS = "account_flags",
    PROFILE_JSONKEY_CAN_ENCRYPT = "can_encrypt",
    PROFILE_JSONKEY_DCODE = "dialing_code",
    PROFILE_JSONKEY_TYPE = "type",
    PROFILE_JSONKEY_LABEL = "label",
    PROFILE_JSONKEY_LASTAUTH = "last_auth_source",
    PROFILE_JSONKEY_IMAGEURL = "image_url",
    PROFILE_JSONKEY_LATEST_UPDATE_TS = "latest_update_ts",
    PROFILE_JSONKEY_PROFILE_USERNAME = "profile_username",
    PROFILE_JSONKEY_VPROBADGE = "vpro_account_badge";
    /**
     * Created lazily under the class lock in getInstance and set back to null by destroy.
     */
    private static volatile ProfilesController instance = null;
    public final static RVLog logger = new RVLog("ProfilesController");
    /**
     * User id mapped to the time in seconds its fetch was queued. While an id is present, new
     * callers only park a callback instead of starting another fetch. The entry is removed on a
     * response, in processPublicProfiles, or on a failure whose code is neither 500 nor 503.
     */
    private static final Map<String, Double> profilesPendingFetch = new ConcurrentHashMap<>();
    /**
     * Callbacks waiting for each pending id. Each set is a CopyOnWriteArraySet, so the delegate
     * can remove a callback while it iterates over a snapshot of the set.
     */
    private static final Map<String, Set<ProfileReadyRunnable>> profilesPendingFetchCompletionSet = new ConcurrentHashMap<>();
    /**
     * Only ProfileListRunnable appends to it and sorts it with ProfileListComparator; the
     * constructor clears it.
     */
    private static final List<Profile> profileList = new ArrayList<>();
    /**
     * Main cache keyed by user id. Updates are merged into the existing object where one exists,
     * so references held elsewhere see the new fields; injectProfileInCache and
     * loadContactsProfiles replace the object instead.
     */
    private static final Map<String, Profile> profileMap = new ConcurrentHashMap<>(1000);
    /**
     * Invited profiles keyed by cleaned phone number or, when there is no phone, by email.
     */
    private static final Map<String, Profile> invitedProfileMap = new ConcurrentHashMap<>();
    /**
     * A one-second gathering window, at most 30 requests per minute and at most 200 ids per
     * request, all passed to the coalescer below.
     */
    static final long PROFILE_FETCH_COALESCE_WINDOW_MS = 1000L;
    static final int PROFILE_FETCH_MAX_REQUESTS_PER_MINUTE = 30;
    private static final int MAX_PUBLIC_PROFILES_BATCH_SIZE = 200;
    private static Profile userProfile = null;

    /**
     * Volatile and read through the lambda on every submit, so a sink swapped in by a test takes
     * effect without rebuilding the coalescer.
     */
    private static volatile PublicProfileFetchCoalescer.Sink profileFetchSink = ProfilesController::submitProfileFetchInChunks;
    /**
     * Receives the id lists from fetchPublicProfile and passes them on through profileFetchSink.
     * It is built with its own executor, the wall clock and the three limits above.
     */
    private static final PublicProfileFetchCoalescer profileFetchCoalescer = new PublicProfileFetchCoalescer(
            Utils.createExecutor("ProfileFetchCoalescer"),
            System::currentTimeMillis,
            userIds -> ProfilesController.profileFetchSink.submit(userIds),
            PROFILE_FETCH_COALESCE_WINDOW_MS,
            PROFILE_FETCH_MAX_REQUESTS_PER_MINUTE,
            MAX_PUBLIC_PROFILES_BATCH_SIZE);
    /**
     * Ids currently submitted to the server. They are added in submitProfileFetch and removed when
     * a response or a non-5xx failure covers them.
     */
    private static Set<String> usernamesRequested = Collections.synchronizedSet(new HashSet<>());

    // users reported as deleted, with the time they were marked
    private static final Map<String, Long> deletedUserCache = new ConcurrentHashMap<>();
    /**
     * Expiry is checked lazily in isUserDeleted rather than by a timer.
     */
    private static final long DELETED_USER_CACHE_DURATION = TimeUnit.HOURS.toMillis(24L);
    private static final Map<String, Long> deletedUserLogCache = new ConcurrentHashMap<>();
    /**
     * One log slot per key every five minutes, tracked in deletedUserLogCache.
     */
    private static final long DELETED_USER_LOG_INTERVAL = TimeUnit.MINUTES.toMillis(5L);

    /**
     * Shared delegate for every coalesced public profile request. Because one instance serves all
     * batches, it recovers which ids a reply belongs to from the request's post body rather than
     * from its own state.
     */
    public static RVNetClientDelegate rvNetClientDelegate = new RVNetClientDelegate() {
        private int profileCount = 0;

        @Override
        public void didFailWithError(SessionManagerRequest request, String error, int code) {
            // 500 and 503 leave the pending fetch state as it is
            if (code != 503 && code != 500) {
                // Any other code clears the pending state, including -1, which is reported for
                // cancelled requests, so that a later call can fetch these ids again.
                Set<String> requestedUserIds = getUserIdsFromPayload(request.getPostBody());
                // When PublicProfilesClientUtil says the error code means so, every requested id
                // is marked deleted and is then skipped by all fetch paths for 24 hours.
                if (shouldMarkAllRequestedUsersAsDeletedForPublicProfiles(code)) {
                    for (String userId : requestedUserIds) {
                        markUserAsDeleted(userId);
                    }
                }
                for (String userId : requestedUserIds) {
                    Set<ProfileReadyRunnable> completions = profilesPendingFetchCompletionSet.get(userId);
                    if (completions != null) {
                        for (ProfileReadyRunnable completion : completions) {
                            // Callbacks get null on failure, so every ProfileReadyRunnable has to
                            // cope with a null profile despite the annotation on its parameter.
                            completion.run(null);
                        }
                    }
                    profilesPendingFetch.remove(userId);
                    ConversationController.userIdsWithMissingSubject.remove(userId);
                    usernamesRequested.remove(userId);
                }
            }
        }

        @Override
        public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest request, int code, String postStatusString) {
            return null;
        }

        @Override
        public void didReceiveJSONObject(SessionManagerRequest request, JSONObject responseObject) {
            profileCount++;
            // The requested ids are compared below with the ids the response actually lists, to
            // find the users the server left out.
            Set<String> requestedUserIds = getUserIdsFromPayload(request.getPostBody());
            Set<String> returnedUserIds = getReturnedUserIdsFromPublicProfilesResponse(responseObject);
            JSONArray profilesJson = responseObject.optJSONArray("profiles");
            if (profilesJson != null) {
                boolean anyProfileProcessed = false;
                for (int i = 0; i < profilesJson.length(); i++) {
                    JSONObject profileJson = profilesJson.optJSONObject(i);
                    if (profileJson != null) {
                        // Merges the profile into profileMap, starts the image fetch, stores the
                        // row and posts the reload and subject messages once the database write
                        // completes.
                        Profile profile = processPublicProfiles(profileJson, true, true);
                        if (profile != null) {
                            Set<ProfileReadyRunnable> completions = profilesPendingFetchCompletionSet.get(profile.getUserId());
                            if (completions != null) {
                                for (ProfileReadyRunnable completion : completions) {
                                    completion.run(profile);
                                    // Each callback is dropped after it runs, which is allowed
                                    // while iterating because the set iterates over a snapshot.
                                    completions.remove(completion);
                                }
                                // Each completion is removed after it runs so that a later fetch
                                // of the same id does not run it again.
                            }
                            ConversationController.userIdsWithMissingSubject.remove(profile.getUserId());
                            profilesPendingFetch.remove(profile.getUserId());
                            usernamesRequested.remove(profile.getUserId());
                            profileCount++;
                            anyProfileProcessed = true;
                        }
                    }
                }
                // Conversation repair and the content notification run once per response rather
                // than once per profile, and only when at least one profile was merged.
                if (anyProfileProcessed) {
                    ConversationController.getInstance().fixBadConversations();
                    LanvodexApplication.getInstance().getContentResolver()
                            .notifyChange(MessageContentProvider.CONTENT_PROFILE_URI, null);
                }
            }
            // requested users missing from the response complete with whatever is cached
            for (String userId : requestedUserIds) {
                // Ids named in the response were already handled above. For example, a request for
                // a, b and c answered with a and c leaves only b to be completed here.
                if (returnedUserIds.contains(userId)) {
                    continue;
                }
                Set<ProfileReadyRunnable> completions = profilesPendingFetchCompletionSet.get(userId);
                if (completions != null) {
                    // May be null when the user was never cached, and in that case the callbacks
                    // receive null.
                    Profile cachedProfile = profileMap.get(userId);
                    for (ProfileReadyRunnable completion : completions) {
                        completion.run(cachedProfile);
                        completions.remove(completion);
                    }
                }
                ConversationController.userIdsWithMissingSubject.remove(userId);
                profilesPendingFetch.remove(userId);
                usernamesRequested.remove(userId);
            }
        }

        @Override
        public void didReceiveChunk(SessionManagerRequest request, int length, byte[] chunk) {}

        @Override
        public void didSuccessfullyConnect(SessionManagerRequest request) {}
    };

    /**
     * Success hands over the collected profiles; failure carries no detail.
     */
    public interface FriendsProfilesLoadCallback {
        void onFriendsProfilesLoaded(@NonNull Collection<Profile> friendProfiles);
        void onProfilesLoadFailed();
    }

    /**
     * Returns the live shared map, so callers see later changes and their own writes affect the
     * cache.
     */
    public static @NonNull Map<String, Profile> getProfileMap() {
        return profileMap;
    }

    public static @NonNull Map<String, Profile> getInvitedProfileMap() {
        return invitedProfileMap;
    }

    /**
     * Sends a single direct request that bypasses the coalescer and the pending bookkeeping. Ids
     * marked deleted are filtered out first, and if nothing remains the callback fails at once. A
     * null or empty collection returns without calling the callback. For example, ids a and b with
     * b marked deleted send only a.
     */
    public void forceFetchUserProfile(@NonNull Collection<String> fetchPendingUserIdSet, @NonNull FriendsProfilesLoadCallback profileFetchAction) {
        if (!CollectionUtils.isEmpty(fetchPendingUserIdSet)) {
            List<String> fetchPendingUserIdList = new ArrayList<>();
            int deletedUserCount = 0;
            for (String userId : fetchPendingUserIdSet) {
                if (!isUserDeleted(userId)) {
                    fetchPendingUserIdList.add(userId);
                } else {
                    deletedUserCount++;
                }
            }
            if (deletedUserCount > 0) {
                // The log key is the same for every call, and the result is not used here; the
                // call only records the log time.
                shouldLogDeletedUser("force_fetch_deleted_users");
            }
            if (fetchPendingUserIdList.isEmpty()) {
                profileFetchAction.onProfilesLoadFailed();
                return;
            }
            JSONArray jsonArray = new JSONArray(fetchPendingUserIdList);
            try {
                // ForceFetchProfileDelegate is an inner class, so it needs this instance, which is
                // why the method is not static.
                RVNetClientDelegate delegate = new ForceFetchProfileDelegate(profileFetchAction);
                JSONObject jsonObject = new JSONObject().put("user_ids", jsonArray);
                SessionManagerRequest request = new SessionManagerRequest();
                request.addQueryArg("Rv_session_key", "");
                request.addQueryArg("include_extra_fields", "true");
                request.setEndpoint("/profiles/public/1");
                // No retries, so a single failure reaches the callback directly.
                request.setRetryLimit(0);
                request.setDontRetry(true);
                request.setPostBody(jsonObject.toString());
                request.setDelegate(delegate);
                SessionManager.getInstance().request(request);
                // A request found already cancelled after submission is reported to the delegate
                // as failure -1, so the callback still hears back.
                if (request.isCancelled())
                    request.getDelegate().didFailWithError(request, "Request cancelled", -1);
            }
            catch (Exception e) {
                // Exceptions thrown while building the request are only reported, and the callback
                // is not called.
                ErrorReporter.report(e);
            }
        }
    }

    /**
     * Reads the "user_ids" array from a request body. A malformed body or a missing array gives an
     * empty set, and duplicate ids collapse. A JSONException partway through keeps the ids read
     * before it.
     */
    public static Set<String> getUserIdsFromPayload(String requestPostBody) {
        Set<String> userIds = new HashSet<>(100);
        try {
            JSONObject jsonObject = new JSONObject(requestPostBody);
            JSONArray jsonArray = jsonObject.optJSONArray("user_ids");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    String userId = jsonArray.getString(i);
                    userIds.add(userId);
                }
            }
        } catch (JSONException e) {
            // ignore
        }

        return userIds;
    }

    @VisibleForTesting
    static boolean shouldMarkAllRequestedUsersAsDeletedForPublicProfiles(int requestErrorCode) {
        // Thin wrappers over PublicProfilesClientUtil, kept package-visible for tests.
        return PublicProfilesClientUtil.shouldMarkAllRequestedUsersAsDeleted(requestErrorCode);
    }

    @VisibleForTesting
    static Set<String> getReturnedUserIdsFromPublicProfilesResponse(@Nullable JSONObject responseJson) {
        return PublicProfilesClientUtil.extractReturnedUserIdsFromResponse(responseJson, PROFILE_JSONKEY_USERID, PROFILE_JSONKEY_USERNAME);
    }

    @VisibleForTesting
    static List<List<String>> chunkUserIds(@NonNull List<String> userIds, int chunkSize) {
        return PublicProfilesClientUtil.chunkUserIds(userIds, chunkSize);
    }

    @VisibleForTesting
    static void setProfileFetchSinkForTest(@Nullable PublicProfileFetchCoalescer.Sink sink) {
        // Passing null restores the production sink.
        profileFetchSink = sink != null ? sink : ProfilesController::submitProfileFetchInChunks;
    }

    /**
     * Splits what the coalescer hands over with chunkUserIds at the 200-id batch size and sends
     * each non-empty chunk as its own request.
     */
    private static void submitProfileFetchInChunks(@NonNull List<String> userIdChunk) {
        List<List<String>> chunks = chunkUserIds(userIdChunk, MAX_PUBLIC_PROFILES_BATCH_SIZE);
        for (List<String> chunk : chunks) {
            if (!chunk.isEmpty()) {
                submitProfileFetch(chunk);
            }
        }
    }

    /**
     * Lazy expiry: an entry older than 24 hours is removed on lookup and reported as not deleted.
     * The comparison is strict, so an entry exactly 24 hours old still counts as deleted. A mark
     * made at time t and checked at t plus 25 hours returns false and drops the entry.
     */
    public static boolean isUserDeleted(String userId) {
        Long deletedAt = deletedUserCache.get(userId);
        if (deletedAt == null) {
            return false;
        }
        if (System.currentTimeMillis() - deletedAt > DELETED_USER_CACHE_DURATION) {
            deletedUserCache.remove(userId);
            return false;
        }
        return true;
    }

    private static void markUserAsDeleted(String userId) {
        // Marking again overwrites the time and so restarts the 24 hours.
        deletedUserCache.put(userId, System.currentTimeMillis());
    }

    private static void clearDeletedUserCache() {
        deletedUserCache.clear();
    }

    // rate-limits logging per key
    private static boolean shouldLogDeletedUser(String key) {
        // Returns true at most once per key in each five-minute span and records the time when it
        // does. Calls at 0, 4 and 6 minutes give true, false and true; exactly 5 minutes after the
        // last true still gives false.
        Long lastLoggedAt = deletedUserLogCache.get(key);
        long now = System.currentTimeMillis();
        if (lastLoggedAt != null && now - lastLoggedAt <= DELETED_USER_LOG_INTERVAL) {
            return false;
        }
        deletedUserLogCache.put(key, now);
        return true;
    }

    private static void submitProfileFetch(Collection<String> userIds) {
        // Ids are recorded as requested before the empty check.
        usernamesRequested.addAll(userIds);
        double modifiedSinceSecs = 0.0;
        JSONArray userIdArray = new JSONArray(userIds);
        if (userIdArray.length() == 0) {
            return;
        }
        try {
            String postBody = new JSONObject().put("user_ids", userIdArray).toString();
            SessionManagerRequest request = new SessionManagerRequest();
            request.addQueryArg("Rv_session_key", "");
            request.addQueryArg("include_extra_fields", "true");
            if (modifiedSinceSecs == 0.0) {
                request.setEpochAsModifiedSince();
            } else {
                request.setModifiedSince(new Date((long) (modifiedSinceSecs * 1000.0)));
            }
            request.setEndpoint("/profiles/public/1");
            request.setContentType(MessageHeader.CONTENT_TYPES.PUBLIC_PROFILES);
            request.setPostBody(postBody);
            request.setRetryLimit(0);
            request.dontRescheduleJob();
            // Replies come back to the shared rvNetClientDelegate, which maps them to ids through
            // the post body.
            request.setDelegate(rvNetClientDelegate);
            SessionManager.getInstance().persistentRequest(request);
            if (request.isCancelled()) {
                // -1 is neither 500 nor 503, so a cancelled request clears the pending state and
                // runs the parked callbacks with null.
                rvNetClientDelegate.didFailWithError(request, "Request cancelled", -1);
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * The first call runs the constructor, which reads the whole profiles table on the calling
     * thread.
     */
    public static synchronized ProfilesController getInstance() {
        if (instance == null) {
            instance = new ProfilesController();
        }
        return instance;
    }

    /**
     * True from the first getInstance until destroy.
     */
    static boolean isInitialised() {
        return instance != null;
    }

    /**
     * Holds the callback weakly, so a pending request does not keep it reachable; if it has been
     * collected, no result is delivered. Profiles parsed from the JSON collect into friendsSet,
     * and the callback receives whatever has been collected when the status callback arrives.
     */
    private static final class LoadFriendProfilesDelegate extends SimpleRVNetClientDelegate {

        private final WeakReference<FriendsProfilesLoadCallback> callbackWeakReference;
        private final Collection<Profile> friendsSet;

        public LoadFriendProfilesDelegate(FriendsProfilesLoadCallback profileFetchAction) {
            this.callbackWeakReference = new WeakReference<>(profileFetchAction);
            this.friendsSet = new HashSet<>();
        }

        @Override
        public void didReceiveJSONObject(SessionManagerRequest request, JSONObject responseObject) {
            try {
                JSONArray profilesJson = responseObject.optJSONArray("profiles");
                if (profilesJson != null) {
                    for (int i = 0; i < profilesJson.length(); i++) {
                        JSONObject friendProfileJson = profilesJson.optJSONObject(i);
                        if (friendProfileJson != null) {
                            // Merges into the cache without fetching the image or posting subject
                            // messages. The caller gets a separate Profile built from the same
                            // JSON rather than the cached object.
                            processPublicProfiles(friendProfileJson, false, false);
                            Profile profile = new Profile(friendProfileJson);
                            friendsSet.add(profile);
                        }
                    }
                }
            }
            catch (Exception e) {
                ErrorReporter.report(e);
            }
        }

        @Override
        public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest request, int code, String postStatusString) {
            FriendsProfilesLoadCallback callback = callbackWeakReference.get();
            if (callback != null) {
                callback.onFriendsProfilesLoaded(friendsSet);
            }
            return null;
        }

        @Override
        public void didFailWithError(SessionManagerRequest initialRequest, String error, int code) {
            FriendsProfilesLoadCallback callback = callbackWeakReference.get();
            if(callback != null) {
                callback.onProfilesLoadFailed();
            }
        }
    }

    /**
     * The same pattern as LoadFriendProfilesDelegate, but it holds the callback strongly, so the
     * callback is always invoked.
     */
    private class ForceFetchProfileDelegate extends SimpleRVNetClientDelegate {

        private final Collection<Profile> fetchedProfiles;
        private final FriendsProfilesLoadCallback profileFetchAction;

        private ForceFetchProfileDelegate(@NonNull FriendsProfilesLoadCallback profileFetchAction) {
            this.fetchedProfiles = new ArrayList<>();
            this.profileFetchAction = profileFetchAction;
        }

        @Override
        public void didFailWithError(SessionManagerRequest initialRequest, String error, int code) {
            profileFetchAction.onProfilesLoadFailed();
        }

        @Override
        public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest request,
                                                                     int code,
                                                                     String postStatusString) {
            profileFetchAction.onFriendsProfilesLoaded(fetchedProfiles);
            return null;
        }

        @Override
        public void didReceiveJSONObject(SessionManagerRequest request, JSONObject responseObject) {
            try {
                JSONArray profilesJson = responseObject.optJSONArray("profiles");
                if (profilesJson != null) {
                    for (int i = 0; i < profilesJson.length(); i++) {
                        JSONObject profileJson = profilesJson.optJSONObject(i);
                        if (profileJson != null) {
                            Profile profile = new Profile(profileJson);
                            processPublicProfiles(profileJson, false, false);
                            fetchedProfiles.add(profile);
                        }
                    }
                }
            }
            catch(Exception e){
                ErrorReporter.report(e);
            }
        }
    }

    @VisibleForTesting
    volatile static Runnable beforeProfilePictureClaimForTest = null;

    @VisibleForTesting
    volatile static long profileClaimWaitMs = PROFILE_CLAIM_WAIT_MS;

    /**
     * Guards userProfile. Callers use tryLock with a one-second limit, and getMyProfile returns
     * null when the lock is not obtained in time.
     */
    private static final ReentrantLock userProfileLock = new ReentrantLock();

    // A profile picture pick waiting for its upload acknowledgement, keyed by
    // the profile image id. `timestamp` is the pick time in seconds; `rowId`
    // is the upload request's row once it is known.
    private static final class PendingPick {
        final long timestamp;
        /**
         * Volatile because it is set after the upload is queued, outside profilePictureClaimLock,
         * while the ack path reads it under the lock; it stays -1 until the row is known.
         */
        volatile long rowId;
        PendingPick(long timestamp, long rowId) {
            this.timestamp = timestamp;
            this.rowId = rowId;
        }
    }
    /**
     * Holds at most one pick per image id. Since the image id is built from the user id, a newer
     * pick replaces the older one.
     */
    private final ConcurrentHashMap<String, PendingPick> pendingProfilePicturePicks =
            new ConcurrentHashMap<>();

    // Last applied profile picture claim, used to drop stale and duplicate acks.
    private static volatile long lastAppliedProfilePictureClaimTs = 0L;
    /**
     * Elapsed-realtime milliseconds, so wall clock changes do not stretch or shrink the duplicate
     * window, while lastAppliedProfilePictureClaimTs is in wall clock seconds.
     */
    private static volatile long lastAppliedProfilePictureClaimAtMs = 0L;
    private static volatile String lastAppliedProfilePictureImageId = null;

    // Guards the pending picks and the claim bookkeeping.
    private final Object profilePictureClaimLock = new Object();

    /**
     * Compresses the bitmap to JPEG and posts it as a message. No pending pick is recorded, so its
     * ack takes the no-pick path and is stamped with the current time. A null bitmap or a missing
     * user id throws.
     */
    public void updateMyProfilePicture(Bitmap bitmap) throws Exception {
        if (bitmap == null) {
            throw new NullPointerException("Given bitmap is null!");
        }
        BasicProfile myProfile = getMyProfile();
        if (myProfile == null || StringUtils.isEmpty(myProfile.getUserId())) {
            Utils.handleException(logger, new Exception("Failed to upload profile picture: missing user id"));
            throw new Exception("Failed to upload profile picture: missing user id");
        }
        uploadNewProfilePicToServer(bitmap, myProfile.getUserId());
    }

    /**
     * Records the pick before queuing the upload so that even a fast ack finds it. Checked
     * exceptions leave through sneakyRethrow even though the method declares none.
     */
    public void updateMyProfilePicture(long pickTimestamp, @NonNull String imageFullPath) {
        try {
            if (StringUtils.isEmpty(imageFullPath)) {
                throw new Exception("Failed to upload profile picture, invalid filepath");
            }
            BasicProfile myProfile = getMyProfile();
            if (myProfile == null || StringUtils.isEmpty(myProfile.getUserId())) {
                Utils.handleException(logger, new Exception("Failed to upload profile picture: missing user id"));
                throw new Exception("Failed to upload profile picture: missing user id");
            }
            String userId = myProfile.getUserId();
            String profileImageId = Utils.buildProfileImageId(userId);
            PendingPick pick = new PendingPick(pickTimestamp, -1L);
            synchronized (profilePictureClaimLock) {
                // Put under the claim lock so it cannot interleave with the ack path's get and
                // remove.
                pendingProfilePicturePicks.put(profileImageId, pick);
            }
            SessionManagerRequest uploadRequest = uploadNewProfilePicToServer(imageFullPath, userId);
            if (uploadRequest != null) {
                // The row id lets a later ack carrying a different row be told apart from this
                // upload.
                pick.rowId = uploadRequest.getRowid();
            }
        } catch (Throwable t) {
            // sneakyRethrow always throws itself; the throw keyword only satisfies the compiler.
            throw sneakyRethrow(t);
        }
    }

    @VisibleForTesting
    public long lastAppliedProfilePictureClaimTsForTest() {
        return lastAppliedProfilePictureClaimTs;
    }

    @WorkerThread
    public boolean onProfilePictureUploadAcknowledged(@Nullable String imageId) {
        // -1 means the ack carries no row id, so no row check is made.
        return onProfilePictureUploadAcknowledged(imageId, -1L);
    }

    /**
     * Applies the profile picture claim for an acknowledged upload. A rowId
     * other than -1 must match the pending pick's rowId when both are known.
     *
     * @return false only if applying the claim failed
     */
    @WorkerThread
    public boolean onProfilePictureUploadAcknowledged(@Nullable String imageId, long rowId) {
        // An empty id means there is nothing to apply, and it counts as success.
        if (StringUtils.isEmpty(imageId)) return true;
        String userId = SessionManager.getInstance().getUserId();

        // An ack for an image other than the current user's profile image, or arriving while no
        // user is signed in, drops any pick under that id and reports success.
        if (!isProfilePictureImageIdOf(userId, imageId)) {
            synchronized (profilePictureClaimLock) {
                pendingProfilePicturePicks.remove(imageId);
            }
            return true;
        }

        final long timestamp;
        synchronized (profilePictureClaimLock) {
            PendingPick pick = pendingProfilePicturePicks.get(imageId);
            // Example: a pick with row 12 and an ack with row 15 keeps the pick and returns true,
            // while an ack with row 12 or -1 consumes the pick.
            if (pick != null) {
                // the ack belongs to a different upload than the pending pick
                if (rowId > 0 && pick.rowId > 0 && pick.rowId != rowId) {
                    return true;
                }
                // The two-argument remove drops only this exact pick object.
                pendingProfilePicturePicks.remove(imageId, pick);
                // The claim carries the pick time in seconds rather than the ack time.
                timestamp = pick.timestamp;
            } else {
                // drop a repeated ack for the claim that was just applied
                long elapsed = SystemClock.elapsedRealtime();
                if (imageId.equals(lastAppliedProfilePictureImageId)
                        && elapsed - lastAppliedProfilePictureClaimAtMs < DUPLICATE_ACK_WINDOW_MS) {
                    return true;
                }
                // With no pick, the claim is stamped now in seconds; 123456 ms becomes 123.
                timestamp = Utils.getNowMillis() / 1000L;
            }

            Runnable hook = beforeProfilePictureClaimForTest;
            if (hook != null) hook.run();

            try {
                // Runs with profilePictureClaimLock held, so concurrent acks apply one at a time;
                // on a worker thread this can block for up to profileClaimWaitMs.
                applyProfilePictureClaim(userId, timestamp);
            }
            catch (Exception e) {
                ErrorReporter.report(e);
                // Every skip path returns true; false is returned only when applying throws.
                return false;
            }
            return true;
        }
    }

    @VisibleForTesting
    long pendingPickRowIdForTest(@NonNull String imageId) {
        // Returns -1 when no pick is pending for the id.
        PendingPick pick = pendingProfilePicturePicks.get(imageId);
        if (pick == null) {
            return -1L;
        }
        return pick.rowId;
    }

    private static boolean isProfilePictureImageIdOf(@Nullable String userId, @NonNull String imageId) {
        // A null or empty user id never matches any image id.
        if (StringUtils.isEmpty(userId)) return false;
        return imageId.equals(Utils.buildProfileImageId(userId));
    }

    /**
     * Sets the acknowledged profile picture on the in-memory profile and the
     * locally stored profile doc. Claims older than the last applied one for
     * the same image id are ignored.
     */
    private void applyProfilePictureClaim(@NonNull String userId, long timestamp) throws Exception {
        // getMyProfile can return null if the lock times out or the profile is not cached; only
        // worker threads then wait for a fetch.
        Profile profile = getMyProfile();
        // waiting for the profile would block the main thread
        if ((profile == null) && (Looper.myLooper() != Looper.getMainLooper())) {
            profile = getMyProfileWithTimeout(profileClaimWaitMs);
        }
        if ((profile == null) || StringUtils.isEmpty(profile.getUserId())) {
            Utils.handleException(logger, new Exception("Failed to apply acked profile picture: missing user id"));
            throw new Exception("Failed to apply acked profile picture: missing user id");
        }
        // A claim for a different user than the current profile, for example after a session
        // switch, is ignored without error.
        if (!userId.equals(profile.getUserId())) return;

        String profilePictureImageId = Utils.buildProfileImageId(profile.getUserId());

        // Drops only strictly older claims for the same image. With a last claim at 200, a claim
        // at 150 is dropped and a claim at 200 is applied again.
        if (profilePictureImageId.equals(lastAppliedProfilePictureImageId)
                && timestamp < lastAppliedProfilePictureClaimTs) {
            return;
        }

        profile.setProfilePictureTimestamp(timestamp);
        profile.setImageUrl(profilePictureImageId);
        // Bookkeeping is updated only after the in-memory profile is changed, and before anything
        // is persisted.
        lastAppliedProfilePictureClaimTs = timestamp;
        lastAppliedProfilePictureImageId = profilePictureImageId;
        lastAppliedProfilePictureClaimAtMs = SystemClock.elapsedRealtime();

        // Stores the row in the profiles table and merges the profile into profileMap.
        updateProfile(profile);

        // A stored doc that is not valid JSON throws out of this method, and the ack then returns
        // false.
        JSONObject profileDoc = getMyProfileDoc();
        if (profileDoc == null) {
            // no stored doc yet: seed a minimal one
            try {
                // Prefers the fields of the stored profile object and falls back to the in-memory
                // profile when it gives null.
                Profile jsonProfile = getMyProfileFromJSON();
                if (jsonProfile != null) {
                    profileDoc = new JSONObject();
                    JSONObject profileObj = new JSONObject();
                    profileObj.put(PROFILE_JSONKEY_USERID,     jsonProfile.getUserId());
                    profileObj.put(PROFILE_JSONKEY_FIRSTNAME, jsonProfile.getName());
                    profileObj.put(PROFILE_JSONKEY_LASTNAME,  jsonProfile.getLastName());
                    profileObj.put(PROFILE_JSONKEY_IMAGEID,   jsonProfile.getImageUrl());
                    profileObj.put(PROFILE_JSONKEY_EMAIL,     jsonProfile.getEmail());
                    profileObj.put(PROFILE_JSONKEY_PHONE,     jsonProfile.getPhone());
                    profileObj.put(PROFILE_JSONKEY_CITY,      jsonProfile.getCity());
                    profileDoc.put(PROFILE_JSONKEY_PROFILE, profileObj);
                }
                else {
                    profileDoc = new JSONObject();
                    JSONObject profileObj = new JSONObject();
                    profileObj.put(PROFILE_JSONKEY_USERID,     profile.getUserId());
                    profileObj.put(PROFILE_JSONKEY_FIRSTNAME, profile.getName());
                    profileObj.put(PROFILE_JSONKEY_LASTNAME,  profile.getLastName());
                    profileObj.put(PROFILE_JSONKEY_IMAGEID,   profile.getImageUrl());
                    profileObj.put(PROFILE_JSONKEY_EMAIL,     profile.getEmail());
                    profileObj.put(PROFILE_JSONKEY_PHONE,     profile.getPhone());
                    profileObj.put(PROFILE_JSONKEY_CITY,      profile.getCity());
                    profileDoc.put(PROFILE_JSONKEY_PROFILE, profileObj);
                }
            }
            catch (Exception ex) {
                // Any exception while building from the stored object also falls back to the
                // in-memory fields; a JSONException thrown here propagates.
                profileDoc = new JSONObject();
                JSONObject profileObj = new JSONObject();
                profileObj.put(PROFILE_JSONKEY_USERID,     profile.getUserId());
                profileObj.put(PROFILE_JSONKEY_FIRSTNAME, profile.getName());
                profileObj.put(PROFILE_JSONKEY_LASTNAME,  profile.getLastName());
                profileObj.put(PROFILE_JSONKEY_IMAGEID,   profile.getImageUrl());
                profileObj.put(PROFILE_JSONKEY_EMAIL,     profile.getEmail());
                profileObj.put(PROFILE_JSONKEY_PHONE,     profile.getPhone());
                profileObj.put(PROFILE_JSONKEY_CITY,      profile.getCity());
                profileDoc.put(PROFILE_JSONKEY_PROFILE, profileObj);
            }
        }
        // Both keys go on the top level of the doc, not inside the "profile" object; the time is
        // in seconds.
        profileDoc.put(PROFILE_JSONKEY_LAST_MODIFIED_TIME, timestamp);
        profileDoc.put(PROFILE_JSONKEY_IMAGEID, profilePictureImageId);

        // Only failures are reported; a successful write needs no follow-up.
        updateMyProfileDocInDb(profileDoc, new Batcher.DBCompletion() {
            @Override public void exception(long rowId, String errorMessage) {
                ErrorReporter.report(new Exception(errorMessage));
            }
            @Override public void run(long c, int rc) {}
        });
    }

    /**
     * Keeps the whole compressed image in memory as the binary body of a post_message request.
     */
    private void uploadNewProfilePicToServer(Bitmap imageAsBitmap, String userId) throws Exception {
        try {
            JSONObject postMessageJson = getProfilePicUploadPostBodyJson(userId);

            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            imageAsBitmap.compress(Bitmap.CompressFormat.JPEG, PROFILE_PIC_COMPRESS_QUALITY, blob);
            byte[] bitmapBinaryBuffer = blob.toByteArray();

            SessionManagerRequest postRequest = new SessionManagerRequest();
            postRequest.setEndpoint("2/cs/post_message");
            postRequest.setPostBody(postMessageJson.toString());
            postRequest.setMessageId(postMessageJson.optString("message_id"));
            postRequest.setContentType(MessageHeader.CONTENT_TYPES.IMAGE);
            postRequest.setBinaryData(bitmapBinaryBuffer);
            postRequest.setPriority(5);

            SessionManager.getInstance().persistentRequest(postRequest);
        } catch (Exception e) {
            throw new Exception("Failed to upload new profile pic to the server");
        }
    }

    @NonNull
    private static JSONObject getProfilePicUploadPostBodyJson(String userId) throws JSONException {
        JSONArray recips = new JSONArray().put(userId);

        JSONObject postMessageJson = new JSONObject();
        // The message id is the user's profile image id, which is the id that acks carry and that
        // isProfilePictureImageIdOf checks.
        postMessageJson.put("message_id", Utils.buildProfileImageId(userId));
        postMessageJson.put(PROFILE_JSONKEY_FROM, userId);
        postMessageJson.put(PROFILE_JSONKEY_CREATE_TIME, Utils.getNowSecsAsString());
        postMessageJson.put(PROFILE_JSONKEY_TO, recips);
        postMessageJson.put("content_type", MessageHeader.CONTENT_TYPES.IMAGE.toString());
        return postMessageJson;
    }

    /**
     * Queues the upload of the picked image file and returns the request so
     * the caller can read its row id.
     */
    @Nullable
    private SessionManagerRequest uploadNewProfilePicToServer(String imageFullPath, String userId) throws Exception {
        try {
            JSONObject postMessageJson = getProfilePicUploadPostBodyJson(userId);
            String messageId = postMessageJson.optString("message_id");

            SessionManagerRequest uploadRequest = new SessionManagerRequest();
            uploadRequest.setPostBody(postMessageJson.toString());
            // The file is streamed from its path rather than loaded into memory, and the message
            // id is sent both in the body and as a query argument.
            uploadRequest.setStreamingFilePath(imageFullPath);
            uploadRequest.setEndpoint("2/cs/upload_body");
            uploadRequest.setEphemeral(false);
            uploadRequest.setContentType(MessageHeader.CONTENT_TYPES.IMAGE);
            uploadRequest.setMessageId(messageId);
            uploadRequest.addQueryArg("message_id", messageId);
            SessionManager.getInstance().persistentRequest(uploadRequest);
            return uploadRequest;
        } catch (Exception e) {
            // Reported, then rethrown with the cause attached; updateMyProfilePicture passes it on
            // unchecked.
            ErrorReporter.report(e);
            throw new Exception("Failed to upload new profile pic to the server", e);
        }
    }

    /**
     * Merges into the object that getProfileForUserId finds without fetching, which is the
     * profileMap entry when one exists, whether fresh or stale, then stores the row and merges
     * into the map again or inserts the given profile.
     */
    public void updateProfile(Profile profile) {
        Profile currProfile = getProfileForUserId(profile.getUserId(), false);
        if (currProfile == null) {
            currProfile = profile;
        }
        currProfile.copyProfile(profile);

        // make sure the public table also gets updated
        storePublicProfile(currProfile, null);

        // update cached value
        if (profileMap.containsKey(profile.getUserId())) {
            Profile cachedProfile = profileMap.get(profile.getUserId());
            cachedProfile.copyProfile(profile);
        } else {
            profileMap.put(profile.getUserId(), profile);
        }
    }

    /**
     * Also indexes the profile for invite lookup, except when it is the signed-in user's own
     * profile.
     */
    public void updateInvitedProfile(Profile invProfile) {
        updateProfile(invProfile);

        SessionManager sessionManager = SessionManager.getInstance();
        if (!invProfile.getUserId().equals(sessionManager.getUserId())) {
            addInvitedProfile(invProfile);
        }
    }

    /**
     * Keyed by cleaned phone when present, otherwise by email; a profile with neither is not
     * added, and a later profile with the same key overwrites the earlier one.
     */
    private static void addInvitedProfile(Profile profile) {
        if (!TextUtils.isEmpty(profile.getPhone())) {
            invitedProfileMap.put(Utils.cleanPhoneNumber(profile.getPhone()), profile);
        } else if (!TextUtils.isEmpty(profile.getEmail())) {
            invitedProfileMap.put(profile.getEmail(), profile);
        }
    }

    /**
     * For each profile, the can_encrypt flip is checked against the cached value before
     * processPublicProfiles merges the new one; after the merge the comparison would see the new
     * value. A JSONException stops the loop and skips the sync-complete message.
     */
    public void processPublicProfilesFromTimeline(JSONArray profiles) {
        try {
            if (profiles != null) {
                List<String> profilesIdsWithEncryptionUpdated = new ArrayList<>();
                for (int i = 0; i < profiles.length(); i++) {
                    JSONObject jsonObject = profiles.getJSONObject(i);
                    boolean shouldUpdateHasRcvrUploadedKeys = wasCanEncryptEnabled(jsonObject);
                    if (shouldUpdateHasRcvrUploadedKeys) {

                        String rcvrId = jsonObject.optString(PROFILE_JSONKEY_USERID);
                        boolean hasRcvrUploadedKeys = jsonObject.optBoolean(PROFILE_JSONKEY_CAN_ENCRYPT);
                        ConversationController.getInstance().updateHasRcvrUploadedKeysForConWithRecipient(rcvrId, hasRcvrUploadedKeys);
                        profilesIdsWithEncryptionUpdated.add(rcvrId);
                    }
                    processPublicProfiles(jsonObject, true, false);
                }

                //update conversations encryption code
                LanvodexEncryptionCode.getInstance().updateConversationsForProfiles(profilesIdsWithEncryptionUpdated);
            }
            // Sent even when profiles is null.
            MessageBroker.postMessage("syncing status", SyncController.SyncFlags.SYNC_PROFILES_COMPLETE, true);
        } catch (JSONException e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * True only when a cached profile exists, it cannot encrypt yet, and the JSON says it can.
     * Cached false with JSON true gives true; no cached profile or cached true gives false.
     */
    private boolean wasCanEncryptEnabled(@Nullable JSONObject jsonObject) {
        if(jsonObject == null) {
            return false;
        }
        String rcvrId = jsonObject.optString(PROFILE_JSONKEY_USERID);
        boolean hasRcvrUploadedKeys = jsonObject.optBoolean(PROFILE_JSONKEY_CAN_ENCRYPT);

        Profile profile = getProfileForUserId(rcvrId, false);
        return profile != null &&
               !profile.canEncrypt() &&
               hasRcvrUploadedKeys;
    }

    /**
     * Merges the JSON into profileMap and returns the cached object, which is shared with other
     * holders. It optionally fetches the image, and it stores the row asynchronously with a
     * completion that posts messages. It clears the pending mark but leaves the parked callbacks
     * to the caller.
     */
    public static Profile processPublicProfiles(JSONObject profileJson, boolean updateImage, boolean shouldSendSubjectUpdated) {
        // store locally
        final String userId = storeProfileObjectInMem(profileJson);
        final Profile newProfile = profileMap.get(userId);

        if (updateImage) {
            // download and store profile image
            if (!TextUtils.isEmpty(newProfile.getUserId())) {
                // The image fetch is keyed by the profile's latest timestamp as a string.
                ImageCache.getInstance().fetchProfileImage(newProfile, String.valueOf(newProfile.getLatestTimeStamp()));
            }
        }

        // store profile to db
        if (shouldSendSubjectUpdated) {
            // With shouldSendSubjectUpdated the completion posts both reload_contacts and
            // subject_updated with flag true; otherwise it posts only reload_contacts with flag
            // false.
            storePublicProfile(newProfile, new Batcher.DBCompletion() {
                @Override
                public void run(long rowId, int rc) {
                    MessageBroker.postMessage("reload_contacts", null, true);
                    MessageBroker.postMessage("subject_updated", null, true);
                }

                @Override
                public void exception(long rowId, String message) {
                    ErrorReporter.report(new Exception("failed to save profile to db: " + newProfile.getUserId() + " .Error message=" + message));
                }
            });
        } else {
            storePublicProfile(newProfile, new Batcher.DBCompletion() {
                @Override
                public void run(long rowId, int rc) {
                    MessageBroker.postMessage("reload_contacts", null, false);
                }

                @Override
                public void exception(long rowId, String message) {
                    ErrorReporter.report(new Exception("failed to save profile to db: " + newProfile.getUserId() + " .Error message=" + message));
                }
            });
        }

        profilesPendingFetch.remove(userId);

        return newProfile;
    }

    private static String storeProfileObjectInMem(JSONObject profileJson) {
        Profile profile = new Profile(profileJson);
        // Invitee, unknown and any other types are stored as lanvodex.
        if (profile.getContactType() != CONTACT_TYPE_LANVODEX && profile.getContactType() != CONTACT_TYPE_FACEBOOK) {
            profile.setContactType(CONTACT_TYPE_LANVODEX);
        }

        String profileUserId = profile.getUserId();
        // An existing object is merged into rather than replaced, so references held elsewhere see
        // the update; only unseen ids get the new object.
        if (profileMap.containsKey(profileUserId)) {
            Profile cachedProfile = profileMap.get(profileUserId);
            cachedProfile.copyProfile(profile);
        } else {
            profileMap.put(profileUserId, profile);
        }

        return profileUserId;
    }

    /**
     * Inserts or updates the profiles row whose username column holds the user id. The completion
     * may be null, as it is from updateProfile.
     */
    public static void storePublicProfile(Profile profile, Batcher.DBCompletion c) {
        String where = "username = ?";
        String[] whereArgs = new String[1];
        whereArgs[0] = profile.getUserId();
        ContentValues cv = profile.getContentValues();
        RVDB.getInstance().insertOrUpdateTable("profiles", cv, where, whereArgs, c);
    }

    public void fetchPublicProfileByUsername(final String username) {
        // Checks the deleted cache with the username string, which only matches if that exact
        // string was marked.
        if (isUserDeleted(username)) {
            shouldLogDeletedUser(username);
            return;
        }
        // run is called directly, so the request is built and submitted on the caller's thread.
        new ProfileFetchByUsernameRunnable(username).run();
    }

    /**
     * A fresh cached profile with a usable name runs the callback at once on this thread.
     * Otherwise the callback joins an in-flight fetch, or a new fetch is started. Empty or deleted
     * ids return without ever calling the callback.
     */
    public void fetchProfileIntelligently(@NonNull String userId, ProfileReadyRunnable runRunnableOnCompletion) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        
        if (isUserDeleted(userId)) {
            shouldLogDeletedUser(userId);
            return;
        }
        
        Profile profile = profileMap.get(userId);
        if (profile != null && profile.isFresh() && profile.hasUsableName()) {
            if (runRunnableOnCompletion != null) {
                runRunnableOnCompletion.run(profile);
            }
        } else {
            if (!profilesPendingFetch.containsKey(userId)) {
                fetchPublicProfile(new String[] {userId}, runRunnableOnCompletion);
            } else {
                if (runRunnableOnCompletion != null) {
                    Set<ProfileReadyRunnable> completions = profilesPendingFetchCompletionSet.get(userId);
                    if (completions != null) {
                        completions.add(runRunnableOnCompletion);
                    } else {
                        completions = new CopyOnWriteArraySet<>();
                        completions.add(runRunnableOnCompletion);
                        profilesPendingFetchCompletionSet.put(userId, completions);
                    }
                }
            }
        }
    }

    /**
     * Collects the stale or missing participants, skipping empty ids and the user's own, and
     * fetches them in one call. The empty callback is non-null, so it is parked like any other.
     */
    public void preloadProfilesForConversation(List<String> participants) {
        if (participants != null && !participants.isEmpty()) {
            List<String> needFetch = new ArrayList<>();
            
            for (String participant : participants) {
                if (!TextUtils.isEmpty(participant) && !SessionManager.getInstance().isMyUsername(participant)) {
                    Profile profile = profileMap.get(participant);
                    if (profile == null || !profile.isFresh() || !profile.hasUsableName()) {
                        needFetch.add(participant);
                    }
                }
            }
            
            if (!needFetch.isEmpty()) {
                String[] userIdsArray = needFetch.toArray(new String[0]);
                fetchPublicProfile(userIdsArray, newProfile -> {});
            }
        }
    }

    /**
     * Drops null and deleted ids, then sorts the rest: pending ids only get the callback parked,
     * stale or missing ids are marked pending and queued, and fresh ids only get the callback
     * parked. For example, with a deleted, b pending, c cached but stale and d uncached, a is
     * skipped, b waits, c is queued as an implicit fetch and d as a missing fetch.
     */
    public void fetchPublicProfile(@NonNull String[] userIdsArray, ProfileReadyRunnable callbackAfterFetch) {

        if (ArrayUtils.isEmpty(userIdsArray)) {
            return;
        }
        // profileMap is a final field initialised at class load.
        if (profileMap == null) {
            return;
        }

        List<String> filteredUserIds = new ArrayList<>();
        int deletedCount = 0;
        for (String userId : userIdsArray) {
            if (userId == null) continue;
            if (!isUserDeleted(userId)) {
                filteredUserIds.add(userId);
            } else {
                deletedCount++;
            }
        }
        if (deletedCount > 0) {
            shouldLogDeletedUser("batch_deleted_users");
        }
        
        if (filteredUserIds.isEmpty()) {
            return;
        }
        
        String[] actualUserIdsArray = filteredUserIds.toArray(new String[0]);

        // A running minimum across the loop, starting at now in seconds. With now 1000 and
        // implicit profiles at 400 then 700, both end with latest timestamp 400.
        double latestupdateTS = Utils.getNowSecs();
        List<String> missingProfileFetch = new ArrayList<>();
        List<String> implicitProfileFetch = new ArrayList<>(actualUserIdsArray.length);
        for (String userId : actualUserIdsArray) {
            Profile profile = profileMap.get(userId);
            // Test flag: every id is queued as missing with no pending mark and no callback.
            if (Utils.testFetchMissingProfiles) {
                missingProfileFetch.add(userId);
                continue;
            }
            if (profilesPendingFetch.containsKey(userId)) {
                // already loading: only register the callback
                if (callbackAfterFetch != null) {
                    Set<ProfileReadyRunnable> completions = profilesPendingFetchCompletionSet.get(userId);
                    if (completions != null) {
                        completions.add(callbackAfterFetch);
                    } else {
                        completions = new CopyOnWriteArraySet<>();
                        completions.add(callbackAfterFetch);
                        profilesPendingFetchCompletionSet.put(userId, completions);
                    }
                }
                continue;
            }
            if (profile == null || !profile.isFresh() || !profile.hasUsableName()) {
                profilesPendingFetch.put(userId, Utils.getNowSecs());
                // A cached profile with a usable name goes on the implicit list, and one without
                // goes on the missing list, even though both are refetched.
                if (profile != null && profile.hasUsableName()) {
                    latestupdateTS = Math.min(latestupdateTS, profile.getLatestTimeStamp());
                    profile.setLatestTimeStamp(latestupdateTS);
                    implicitProfileFetch.add(userId);
                } else {
                    missingProfileFetch.add(userId);
                }

                if (callbackAfterFetch != null) {
                    Set<ProfileReadyRunnable> completions = new CopyOnWriteArraySet<>();
                    completions.add(callbackAfterFetch);
                    // Replaces any earlier set for this id, since the id was not pending.
                    profilesPendingFetchCompletionSet.put(userId, completions);
                }
            } else if (callbackAfterFetch != null) {
                // A fresh profile queues no fetch, so this callback runs only if a later response
                // or failure for the id arrives.
                Set<ProfileReadyRunnable> completions = profilesPendingFetchCompletionSet.get(userId);
                if (completions != null) {
                    completions.add(callbackAfterFetch);
                } else {
                    completions = new CopyOnWriteArraySet<>();
                    completions.add(callbackAfterFetch);
                    profilesPendingFetchCompletionSet.put(userId, completions);
                }
            }
        }

        if (!missingProfileFetch.isEmpty()) {
            // Missing and implicit ids are enqueued as separate lists, missing first.
            profileFetchCoalescer.enqueue(missingProfileFetch);
        }
        
        if (!implicitProfileFetch.isEmpty()) {
            profileFetchCoalescer.enqueue(implicitProfileFetch);
        }
    }

    public Profile getProfileForUserId(String userId, boolean fetchIfNotFound) {
        // Default refresh callback that puts the fetched profile back into the map.
        return getProfileForUserId(userId, fetchIfNotFound, new ProfileReadyRunnable() {
            @Override
            public void run(@NonNull final Profile profile) {
                if (profile != null) {
                    injectProfileInCache(profile);
                }
            }
        });
    }

    /**
     * Returns the cached profile even when it is stale, or null when none is cached. The callback
     * runs synchronously for a fresh profile with a usable name, runs after the fetch when
     * fetchIfNotFound is set, and never runs for a stale profile without a fetch.
     */
    public Profile getProfileForUserId(String userId, boolean fetchIfNotFound, ProfileReadyRunnable refreshCallback) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }

        Profile profile = profileMap.get(userId);
        if (profile != null && profile.isFresh() && profile.hasUsableName()) {
            if (refreshCallback != null) {
                refreshCallback.run(profile);
            }
            return profile;
        }

        if ((profile == null || !profile.isFresh() || !profile.hasUsableName()) && fetchIfNotFound) {
            String[] userIds = new String[1];
            userIds[0] = userId;
            // fire callback when completion
            ProfileReadyRunnable profileFetchCompletion = new ProfileReadyRunnable() {
                @Override
                public void run(@NonNull Profile profile) {
                    if (profile != null) {
                        injectProfileInCache(profile);
                    }

                    if (refreshCallback != null) {
                        refreshCallback.run(profile);
                    }
                }
            };
            // The wrapper injects a non-null result into the cache before forwarding it, so the
            // callback sees the cache already updated.
            fetchPublicProfile(userIds, profileFetchCompletion);
        }
        return profile;
    }

    /**
     * Replaces the map entry instead of merging, so holders of the old object stop seeing later
     * merges.
     */
    void injectProfileInCache(Profile profile) {
        String profUserId = profile.getUserId();
        profileMap.put(profUserId, profile);
    }

    /**
     * Reads the misc row named profile; it returns null when the row or the cursor is missing, and
     * invalid JSON throws.
     */
    public JSONObject getMyProfileDoc() throws JSONException {
        String sql = "SELECT json FROM misc WHERE name='profile'";
        Cursor c = RVDB.getInstance().query(sql);
        JSONObject profile_obj = null;
        if (c != null) {
            if (c.moveToFirst()) {
                String profile_json = c.getString(0);
                profile_obj = new JSONObject(profile_json);
            }
            c.close();
        }
        return profile_obj;
    }

    public JSONObject getMyProfileObject() throws JSONException {
        JSONObject profileDoc = getMyProfileDoc();
        if ((profileDoc != null))
            return profileDoc.getJSONObject("profile");
        else
            return null;
    }

    /**
     * Returns null if the lock is not obtained within a second, if the thread is interrupted, or
     * if no user is signed in. The cached profile is dropped when the session user changes. When
     * the map's entry is missing or stale, a fetch starts and the current entry, possibly stale or
     * null, is returned at once.
     */
    public Profile getMyProfile() {
        boolean isCurrentThreadHolds = false;
        try {
            isCurrentThreadHolds = userProfileLock.tryLock(1L, TimeUnit.SECONDS);
            if (isCurrentThreadHolds) {
                String myUserId = SessionManager.getInstance().getUserId();
                if (StringUtils.isEmpty(myUserId)) {
                    if (userProfile != null) {
                        userProfile = null;
                    }
                    return null;
                }

                if ((userProfile != null) && !myUserId.equals(userProfile.getUserId())) {
                    userProfile = null;
                }

                if (userProfile == null) {
                    userProfile = profileMap.get(myUserId);
                    if ((userProfile == null) || !userProfile.isFresh()) {
                        getProfileForUserId(myUserId, true, new ProfileReadyRunnable() {
                            @Override
                            public void run(@Nullable Profile profile) {
                                // The result is adopted only if it still belongs to the user id
                                // captured when the fetch began.
                                if (profile != null && profile.getUserId().equals(myUserId)) {
                                    userProfile = profile;
                                }
                            }
                        });
                    }
                }
                return userProfile;
            }
        } catch (InterruptedException e) {
            ErrorReporter.report(e);
        } finally {
            if (isCurrentThreadHolds) {
                userProfileLock.unlock();
            }
        }

        return null;
    }

    /**
     * If the lock is not obtained within a second, the cached profile is left as it is.
     */
    void resetUserProfileCache() {
        boolean isCurrentThreadHolds = false;
        try {
            isCurrentThreadHolds = userProfileLock.tryLock(1L, TimeUnit.SECONDS);
            if (isCurrentThreadHolds) {
                userProfile = null;
            }
        } catch (InterruptedException e) {
            ErrorReporter.report(e);
        } finally {
            if (isCurrentThreadHolds) {
                userProfileLock.unlock();
            }
        }
    }

    /**
     * Returns the user's own profile, waiting up to {@code timeoutMs} for a
     * fetch when it is not cached yet. On the main thread it does not wait.
     *
     * @param timeoutMs max time to block the calling thread
     */
    @WorkerThread
    public Profile getMyProfileWithTimeout(long timeoutMs) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ErrorReporter.report(new IllegalStateException(
                    "getMyProfileWithTimeout called on main thread"));
            // On the main thread it reports the call and returns getMyProfile's result without
            // waiting.
            return getMyProfile();
        }
        Profile profile = getMyProfile();
        if (profile != null) return profile;

        String selfUserId = SessionManager.getInstance().getUserId();
        if (TextUtils.isEmpty(selfUserId)) return null;

        // Counted down by the fetch callback, including the null delivered by failure paths;
        // otherwise the wait ends at the timeout.
        final CountDownLatch latch = new CountDownLatch(1);
        Profile single = getProfileForUserId(selfUserId, true, new ProfileReadyRunnable() {
            @Override public void run(@NonNull Profile p) {
                latch.countDown();
            }
        });
        // getProfileForUserId returns even a stale cached entry, so the wait happens only when
        // nothing is cached at all.
        if (single != null) return single;
        try { latch.await(timeoutMs, TimeUnit.MILLISECONDS); }
        catch (InterruptedException e) {
            // Restores the interrupt flag for callers further up.
            Thread.currentThread().interrupt();
        }
        // the fetch may have filled either the cached user profile or the map
        profile = getMyProfile();
        if (profile != null) return profile;
        return profileMap.get(selfUserId);
    }

    public Profile getMyProfileFromJSON() throws JSONException {
        // Passes along whatever getMyProfileObject returns, which is null when no doc is stored.
        return new Profile(getMyProfileObject());
    }

    @SneakyThrows
    public void getProfilesForUserIds(List<String> userIds, RVNetClientDelegate netClientDelegate) {
        JSONArray userArray = new JSONArray(userIds);
        JSONObject user_ids = new JSONObject().put("user_ids", userArray);

        SessionManagerRequest request = new SessionManagerRequest();
        // Modified-since is the epoch here, as in submitProfileFetch.
        request.setEpochAsModifiedSince();
        request.setRetryLimit(0);
        request.setDontRetry(true);
        request.setEndpoint("/profiles/public/1");
        request.addQueryArg("Rv_session_key", "");
        request.addQueryArg("include_extra_fields", "true");
        request.setPostBody(user_ids.toString());
        request.setScanMode(0);
        request.setDelegate(netClientDelegate);

        SessionManager.getInstance().request(request);
        if (request.isCancelled())
            netClientDelegate.didFailWithError(request, "Request cancelled", -1);
    }

    public void getProfilesForUserIds(List<String> userIds, FriendsProfilesLoadCallback callback) {
        // Wraps the callback in LoadFriendProfilesDelegate, which merges into the cache and
        // returns separate Profile copies.
        getProfilesForUserIds(userIds, new LoadFriendProfilesDelegate(callback));
    }

    /**
     * Passes each returned profile to the completion without touching the cache. Failures are
     * silent, so on failure the completion never runs.
     */
    public void getProfileForUserId(String userId, final ProfileReadyRunnable completion) {
        final List<String> userIds = new ArrayList<>();
        userIds.add(userId);
        RVNetClientDelegate profileFetchDelegate = new SimpleRVNetClientDelegate() {
            @Override
            public void didReceiveJSONObject(SessionManagerRequest request, JSONObject jobj) {
                if (jobj != null) {
                    try {
                        JSONArray jArray = jobj.optJSONArray("profiles");
                        if (jArray != null) {
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject profileJson = jArray.optJSONObject(i);
                                if (profileJson != null) {
                                    Profile profile = new Profile(profileJson);
                                    completion.run(profile);
                                }
                            }
                        }

                    } catch (Exception e) {
                        ErrorReporter.report(e);
                    }
                }
            }

            @Override
            public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest request, int code, String postStatusString) {
                return null;
            }

            @Override
            public void didFailWithError(SessionManagerRequest initialRequest, String error, int code) {
            }

            @Override
            public void didReceiveChunk(SessionManagerRequest request, int length, byte[] chunk) {}

            @Override
            public void didSuccessfullyConnect(SessionManagerRequest request) {}
        };
        getProfilesForUserIds(userIds, profileFetchDelegate);
    }

    /**
     * Returns the unknown user string for an empty id and the "you" string for the user's own id.
     * Otherwise it returns the cached name whatever its freshness. When nothing is cached it
     * returns the unknown string and starts a fetch that posts subject_updated once a profile
     * arrives.
     */
    public String getFirstNameForUser(String userId) {
        String firstName;
        if (TextUtils.isEmpty(userId)) {
            firstName = LanvodexApplication.getContext().getString(R.string.unknown_user);
        }
        else if (SessionManager.getInstance().isMyUsername(userId)) {
            firstName = LanvodexApplication.getContext().getString(R.string.you);
        }
        else {
            BasicProfile bc = getProfileForUserId(userId, false);
            if (bc == null) {
                firstName = LanvodexApplication.getContext().getString(R.string.unknown_user);
                fetchProfileIntelligently(userId, newProfile -> {
                    if (newProfile != null) {
                        MessageBroker.postMessage("subject_updated", null, true);
                    }
                });
            }
            else {
                firstName = bc.getName();
            }
        }
        return firstName;
    }

    public List<BasicProfile> getOrderedParticipants(@NonNull Conversation conversation) {
        // At most three profiles, as used for the conversation avatar.
        return getOrderedParticipants(conversation, 3);
    }

    /**
     * Image URLs of getOrderedParticipants, in the same order.
     */
    public ArrayList<String> getOrderedParticipantsImageUrls(@NonNull Conversation conversation) {
        ArrayList<String> imageUrls = new ArrayList<>();
        for (BasicProfile profile : getOrderedParticipants(conversation)) {
            imageUrls.add(profile.getImageUrl());
        }
        return imageUrls;
    }

    /**
     * A profile is usable for display if it has an image URL or a display name.
     */
    private boolean testProfile(BasicProfile profile) {
        return profile != null && (!TextUtils.isEmpty(profile.getImageUrl()) || !TextUtils.isEmpty(profile.getDisplayName()));
    }

    /**
     * Fills up to maxParticipants with usable teams first, when teams are available, then
     * participants in conversation order, then the user's own profile if there is room and it is
     * not already listed. With three slots, one usable team and usable participants x, y and z,
     * the result is the team, x and y.
     */
    private List<BasicProfile> getOrderedParticipants(final Conversation conversation, int maxParticipants) {
        List<BasicProfile> profileList = new ArrayList<>();

        if (LanvodexApplication.getInstance().getFeatureManager().isTeamsAvailable()) {
            List<String> teams = conversation.getTeams();
            for (int i = 0; (i < teams.size()) && (profileList.size() < maxParticipants); i++) {
                Team team = TeamsController.getInstance().getTeamForTeamId(teams.get(i));
                if (testProfile(team)) {
                    profileList.add(team);
                }
            }
        }

        List<String> participants = conversation.getParticipants();
        for (int i = 0; (i < participants.size()) && (profileList.size() < maxParticipants); i++) {
            Profile profile = getProfileForUserId(participants.get(i), false);
            if (testProfile(profile))
                profileList.add(profile);
        }

        if (profileList.size() < maxParticipants) {
            String myUserID = SessionManager.getInstance().getUserId();
            Profile profile = getProfileForUserId(myUserID, false);
            if (testProfile(profile) && (profileList.indexOf(profile) == -1))
                profileList.add(profile);
        }

        return profileList;
    }

    @SneakyThrows
    public JSONObject getMyTempImageUrlObj() {
        String sql = "SELECT json FROM misc WHERE name='own_image_id'";
        Cursor c = RVDB.getInstance().query(sql);
        JSONObject tempUrl = null;
        if (c.moveToFirst()) {
            String profile_json = c.getString(0);
            tempUrl = new JSONObject(profile_json);
        }
        c.close();
        return tempUrl;
    }

    public int getCount() {
        // Counts every cached profile, whether fresh or stale.
        return profileMap.size();
    }

    /**
     * Clears the shared static caches before loading, so creating a new instance after destroy
     * starts from the database contents.
     */
    private ProfilesController() {
        profileList.clear();
        profileMap.clear();
        invitedProfileMap.clear();
        loadContactsProfiles();
    }

    /**
     * Puts a new object for every row, keyed by its first column, and replaces any existing entry
     * rather than merging. It runs its query on the calling thread.
     */
    @WorkerThread
    public void loadContactsProfiles() {
        Cursor cursor = RVDB.getInstance().query("SELECT * FROM profiles ORDER BY first ASC ");
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Profile profile = new Profile(cursor);
                profileMap.put(cursor.getString(0), profile);
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    public void reload() {
        // Does not clear the map first, so cached ids with no row in the table stay in memory.
        loadContactsProfiles();
    }

    /**
     * Runs only when no fetch is pending. It sends invitees to the invited map, appends all other
     * profiles to profileList and sorts it by name.
     */
    private static final class ProfileListRunnable implements ProfileReadyRunnable {
        @Override
        public void run(@NonNull Profile profile) {
            if (profilesPendingFetch.isEmpty() && profileMap != null) {
                for (String userId : profileMap.keySet()) {
                    Profile p = profileMap.get(userId);
                    if (p.getContactType() == CONTACT_TYPE_INVITEE) {
                        addInvitedProfile(p);
                    } else {
                        profileList.add(p);
                    }
                }
                Collections.sort(profileList, new ProfileListComparator());
            }
        }
    }

    /**
     * Clears the caches, the pending state and the coalescer; profileList, usernamesRequested, the
     * log cache and the picture claim bookkeeping are left as they are. userProfile is cleared
     * even when there is no instance.
     */
    public static synchronized void destroy() {
        if (instance != null) {
            profileMap.clear();
            invitedProfileMap.clear();
            profilesPendingFetch.clear();
            profilesPendingFetchCompletionSet.clear();
            deletedUserCache.clear();
            profileFetchCoalescer.clear();
            instance = null;
        }
        userProfile = null;
    }

    public void clearNegativeCache() {
        SessionManager sessionManager = SessionManager.getInstance();
        if (sessionManager != null) {
            // Delegates to SessionManager when it is available.
            sessionManager.clearPublicProfileNegativeCache();
        }
    }

    /**
     * Wraps the doc in a message addressed to the user, with the message id "<user id>:profile",
     * and sends it to update_profile. The reply goes to the given delegate, and a request found
     * already cancelled is reported to it as failure -1.
     */
    @SneakyThrows
    public void uploadMyProfileDocToServer(RVNetClientDelegate delegate, JSONObject profileDoc) {
        String userId = SessionManager.getInstance().getUserId();
        JSONArray recips = new JSONArray().put(userId);
        JSONObject postMessageJson = new JSONObject()
                .put("message_id", userId + ":profile")
                .put(PROFILE_JSONKEY_FROM, userId)
                .put(PROFILE_JSONKEY_CREATE_TIME, Utils.getNowSecsAsString())
                .put(PROFILE_JSONKEY_TO, recips)
                .put("content_type", "profile")
                .put(PROFILE_JSONKEY_PROFILE, profileDoc);

        SessionManagerRequest request = new SessionManagerRequest();
        request.setEndpoint("update_profile");
        request.addQueryArg("Rv_session_key", "");
        request.setPostBody(postMessageJson.toString());
        request.setDelegate(delegate);
        request.setScanMode(1);
        SessionManager.getInstance().request(request);
        if (request.isCancelled())
            request.getDelegate().didFailWithError(request, "Request cancelled", -1);
    }

    public void updateMyProfileDocInDb(JSONObject profileDoc, Batcher.DBCompletion completion) {
        // Inserts or updates the same misc row that getMyProfileDoc reads back.
        final String NAME = "profile";

        ContentValues cv = new ContentValues();
        cv.put("name", NAME);
        cv.put("json", profileDoc.toString());

        String where = "name = ?";
        String[] whereArgs = {NAME};
        RVDB.getInstance().insertOrUpdateTable("misc", cv, where, whereArgs, completion);
    }

    /**
     * Sorts by name, ignoring case, with empty names last. Names that are equal ignoring case, or
     * both null, compare as 0. Comparing bob with Alice puts Alice first; an empty name against
     * Zed returns 1.
     */
    public static class ProfileListComparator implements Comparator<Profile> {
        @Override
        public int compare(Profile lhs, Profile rhs) {
            String lName = lhs.getName();
            String rName = rhs.getName();
            if (StringUtils.equalsIgnoreCase(lName, rName)) {
                return 0;
            } else if (StringUtils.isEmpty(lName)) {
                return 1;
            } else if (StringUtils.isEmpty(rName)) {
                return -1;
            }
            else return lName.compareToIgnoreCase(rName);
        }
    }

    /**
     * Fetches one profile by username with up to three retries and reports the outcome through the
     * message broker, tagging both success and failure with the username.
     */
    private class ProfileFetchByUsernameRunnable implements Runnable {
        private final String username;

        public ProfileFetchByUsernameRunnable(String username) {
            this.username = username;
        }

        @Override
        public void run() {
            try {
                RVNetClientDelegate delegate = new SimpleRVNetClientDelegate() {
                    @Override
                    public void didReceiveJSONObject(SessionManagerRequest request, JSONObject profile) {
                        processPublicProfiles(profile, true, true);

                        // A separate Profile is built from the same JSON, and injectProfileInCache
                        // then replaces the object that processPublicProfiles merged into, so the
                        // map ends up holding this new object.
                        Profile publicProfile = new Profile(profile);

                        // fill profile map
                        injectProfileInCache(publicProfile);

                        MessageBroker.postMessage("deep_link_hotline", publicProfile, false);
                        MessageBroker.postMessage("fetch_profile_by_username_success", publicProfile, username, false);
                    }

                    @Override
                    public void didFailWithError(SessionManagerRequest initialRequest, String error, int code) {
                        String errorMessage = String.format(Locale.US, "SA PROFILE> didFailWithError code = %d error = %s", code, error);
                        ErrorReporter.report(new Exception(errorMessage));
                        MessageBroker.postMessage("fetch_profile_by_username_fail", null, username, true);
                    }

                    @Override
                    public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest request,
                                                                                 int code,
                                                                                 String postStatusString) {
                        return null;
                    }
                };
                SessionManagerRequest request = new SessionManagerRequest();
                request.addQueryArg("Rv_session_key", "");
                request.addQueryArg("username", username);
                request.setEndpoint("1/cs/username_public_profile");
                request.setRetryLimit(MAX_RETRY_ATTEMPTS);
                request.setDelegate(delegate);
                SessionManager.getInstance().request(request);
                if (request.isCancelled())
                    delegate.didFailWithError(request, "Request cancelled", -1);
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Completion for profile fetches. It runs synchronously on the caller's thread when a fresh
     * cached profile exists, and otherwise on the thread that invokes the network delegate.
     */
    @FunctionalInterface
    public interface ProfileReadyRunnable {
        void run(@NonNull Profile profile);
    }
}
