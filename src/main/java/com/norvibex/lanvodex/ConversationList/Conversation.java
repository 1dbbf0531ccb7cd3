/*
 * Models one chat thread in memory, built either from a database cursor row or from a server JSON
 * object, and holds its participants, teams, admins, tags, subject, preview and latest-message
 * data. When a detail screen opens, enterConversation starts a lifecycle, registers a local
 * broadcast receiver for new messages and builds a message cursor on a background executor.
 * exitConversation reverses these steps, and isConversing reads the receiver field as the only
 * marker of that state. requeryConversationMessages can block its caller on a lock and condition
 * until a network timeline fetch signals or times out, then rebuilds the cursor from the local
 * database. Live-message tracking uses static collections in Utils, guarded by synchronizing on
 * Utils.syncMapLiveMessages. Equality and hashing use only threadId.
 */
package com.norvibex.lanvodex.ConversationList;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailAudioController;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailCursor;
import com.norvibex.lanvodex.ConversationDetailList.ConversationMessageBroadcastReceiver;
import com.norvibex.lanvodex.DB.DBConstants;
import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKt;
import com.norvibex.lanvodex.Intents.IntentConstants;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate;
import com.norvibex.lanvodex.Notification.NotificationQuickReplyActivity;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.SystemSensorManager;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.System.LanvodexLocalBroadcastManager;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.contacts.BasicProfile;
import com.norvibex.lanvodex.contacts.ContactsController;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.contacts.TeamsController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LifecycleOwner so code attached to this object can follow a started or destroyed
 * state that is driven only by enterConversation and exitConversation.
 */
@SuppressWarnings("WeakerAccess")
public class Conversation implements LifecycleOwner {

    /**
     * Sentinel for "no retention limit": dataRetentionMessageLimitApplied treats any value at or
     * below zero as off, so this -1 disables the limit until setLeftoversTime stores a positive
     * time.
     */
    public static final double DEFAULT_LEFTOVERS_TIME = -1;

    /**
     * Observer with empty callbacks; a single static instance is shared by every conversation,
     * added to the registry on enter and removed on exit.
     */
    public static class ConversationLifecycleObserver implements DefaultLifecycleObserver {
        @Override
        public void onStart(LifecycleOwner owner) {
        }

        @Override
        public void onStop(LifecycleOwner owner) {
        }
    }

    /**
     * Used for timeline threads and the constant below for all others; both are 100, so the fetch
     * size is the same either way.
     */
    private static final int PROFILE_TIMELINE_OBJECTS_TO_FETCH = 100;
	private static final int NUMBER_OF_TIMELINE_OBJECTS_TO_FETCH = 100;
    /**
     * Preview width for StringUtils.abbreviate, which keeps the ellipsis inside the width: a
     * 150-character message becomes its first 97 characters plus "...".
     */
    private static final int MAX_WIDTH_PREVIEW = 100;
    private static ConversationLifecycleObserver conversationLifecycleObserver = new ConversationLifecycleObserver();
    /**
     * Volatile because enterConversation swaps in a new registry after a DESTROYED state, and
     * getLifecycle may read it from another thread.
     */
    private volatile LifecycleRegistry lifecycleRegistry;

    static RVLog logger = new RVLog("Conversation");

    private String threadId;
    private String subject;
    private String senderName;
    private double timestamp;
    private List<String> participants;
    private String inSingleLineWith;
    private MessageHeader latestMessageHeader;
    private String latestMessageId;
    private int unconsumedCount;
    private String preview;
    private JSONObject sharedMsgUrlJSON;
    private ArrayList<String> tags;
    /**
     * Created lazily by getAudioController; exitConversation skips it while it is still null.
     */
    private volatile ConversationDetailAudioController audioController;
    private String selectedMessageId;
    /**
     * Volatile because it can be set and read on different threads.
     */
    private volatile boolean awaitingFirstMessage;

    // group information
    private String creator;
    private List<String> admins;
    private double timeSubjectUpdate;        // time subject was last updated
    private boolean isAdminControl;
    private boolean isBroadcast;
    private boolean isPrivate;
    private boolean hasReceiverUploadedKeys;
    /**
     * Kept as an int (0 or 1) because the cursor constructor copies the raw column value;
     * hasRecipientListChanged converts it with BooleanUtils, so any non-zero value reads as true.
     */
    private int hasRecipientListChanged;
    private List<String> teams;

    /**
     * Expiration time that drives the retention check; starts at DEFAULT_LEFTOVERS_TIME.
     */
    private double leftoversTime;

    /**
     * A single builder that is reused: the setter clears it with setLength(0) rather than
     * allocating a new one.
     */
    private StringBuilder unsentTextMessageContent;

    private boolean isContact;

    /**
     * Playback positions keyed by message id; getSavedPosition returns 0 for any id that has never
     * been stored.
     */
    private HashMap<String, Integer> savedPositionTable;

    /**
     * Gives every list field a non-null empty value so the public constructors and setBroadcast
     * can call size, add and isEmpty without null checks.
     */
    private Conversation() {
        admins = new ArrayList<String>();
        timeSubjectUpdate = 0;
        isAdminControl = false;
        isBroadcast = false;
        isPrivate = false;
        hasReceiverUploadedKeys = false;
        hasRecipientListChanged = 0;
        participants = new ArrayList<>();
        teams = new ArrayList<>();
        leftoversTime = DEFAULT_LEFTOVERS_TIME;
        tags = new ArrayList<>();
        unsentTextMessageContent = new StringBuilder(512);
        isContact = false;
        savedPositionTable = new HashMap<>();
        lifecycleRegistry = new LifecycleRegistry(this);
    }

    /**
     * Lightweight instance with only a thread id and an audio controller. Because participants and
     * teams are still empty when setBroadcast runs, the single-line partner stays null, but
     * creator and admins are still derived for broadcast thread ids.
     */
    public static Conversation createShellConversation(String threadID, ConversationDetailAudioController aController) {
        Conversation sc = new Conversation();
        sc.threadId = threadID;
        sc.audioController = aController;
        sc.setBroadcast();
        return sc;
    }

	/**
	 *	create Conversation from database cursor.
	 *	@param cursor
	 */

    public Conversation(Cursor cursor) {
        // Must run first so that participants, teams and admins exist before the setters below add
        // to them or read them.
        this();

        // Columns are read by fixed index, so this constructor depends on the column order of the
        // query that produced the cursor. threadId is set first because setPreview, setBroadcast
        // and the subject logic all test it.
        setThreadId(cursor.getString(1));
        setSubject(cursor.getString(2));
        setCreator(cursor.getString(11));
        // At this point isAdminControl is still false, so setAdminControlProperty does nothing;
        // the call to setAdminControl further down repeats the check once admins are filled in.
        setAdministrators(cursor.getString(10));
        // Participants are filled before setLatestMessageId, which may move the latest sender to
        // the front of this list.
        setParticipants(cursor.getString(3));
        setTeams(cursor.getString(9));
        setTimestamp(cursor.getDouble(7));
        setUnconsumedCount(cursor.getInt(5));
        setLatestMessageId(cursor.getString(6));
        setPreview(cursor.getString(4));
        setTags(cursor.getString(8));
        setAdminControl(cursor.getInt(12) == 1);
        setPrivate(cursor.getInt(13) == 1);
        setHasReceiverUploadedKeys(cursor.getInt(14) == 1);
        // Assigned directly, with no setter, to keep the stored integer as-is.
        hasRecipientListChanged = cursor.getInt(15);
        // Runs after participants, teams, creator and admins are loaded, because it derives the
        // single-line partner and the admin fallback from them.
        setBroadcast();
        boolean isBizTeam = threadId != null && threadId.contains("_biz_team");
        String threadSubject = getSubject();
        // A subject that equals the localized unknown-user placeholder counts as missing, so it
        // can be replaced.
        boolean hasSubject = !TextUtils.isEmpty(threadSubject) && !threadSubject.equals(LanvodexApplication.getContext().getString(R.string.unknown_user));
        // Hotlines always regenerate their subject except team lines that already carry a real
        // one. For example, a team hotline with subject "Sales" keeps it, while the same thread
        // with the placeholder subject is regenerated.
        if (isHotLine() && (!isBizTeam || !hasSubject)) {
            generateSubject(true);
        }
        // Second pass for any thread type left with a null or empty subject; generateSubject
        // itself returns early for threads that are not single-line.
        if(StringUtils.isEmpty(getSubject())){//catch conversations that have no subject
            generateSubject(true);
        }
        // Sets the single-line partner from the thread id; for note-to-self threads the partner is
        // the current user.
        regenerateThreadInfo();
        initIsContact();
    }

    public Conversation(JSONObject jConvo, boolean generateInfo) {
        this();

        try {
            String creatorId = jConvo.optString("creator");
            setCreator(creatorId);
            // Admins are seeded only with the creator id, read from the same "creator" key.
            setAdministrators(jConvo.optString("creator"));
            setAdminControl(jConvo.optBoolean("controlled_chat"));
            // getString throws when "thread_id" is absent. The catch below then returns early,
            // leaving later fields at their defaults and skipping subject and contact setup.
            setThreadId(jConvo.getString("thread_id"));
            // A non-empty "title" takes precedence over "subject".
            if (!TextUtils.isEmpty(jConvo.optString("title"))) {
                setSubject(jConvo.optString("title"));
            }
            else {
                setSubject(jConvo.optString("subject"));
            }
            // Starred threads get the localized star preview, since the JSON carries no preview
            // text.
            if (Utils.isStarredChat(threadId)) {
                String favoritesString = LanvodexApplication.getContext().getString(R.string.star_preview);
                setPreview(favoritesString);
            }

            // A missing "create_time" gives a timestamp of 0.
            setTimestamp(jConvo.optDouble("create_time", 0));
            setLatestMessageId(jConvo.optString("message_id"));
            // Either key set to true marks the thread private.
            setPrivate(jConvo.optBoolean("encrypted_chat") || jConvo.optBoolean("encrypted"));
            setHasReceiverUploadedKeys(jConvo.optBoolean("rcvr_can_encrypt"));
            // Recipients are appended to the empty list created by the private constructor; a
            // missing array leaves it empty.
            JSONArray jRecipients = jConvo.optJSONArray("recipients");
            if (jRecipients != null) {
                for (int i = 0; i < jRecipients.length(); i++) {
                    participants.add(jRecipients.getString(i));
                }
            }
            JSONArray jTeams = jConvo.optJSONArray("teams");
            if (jTeams != null) {
                for (int i = 0; i < jTeams.length(); i++) {
                    teams.add(jTeams.getString(i));
                }
            }
            // Called after recipients and teams are added, so the two-participant and single-team
            // checks in setBroadcast see the loaded lists.
            setBroadcast();
        }
        catch (Exception ex) {
            return;
        }
        // Callers that pass false get the raw server fields only: no subject generation and no
        // contact lookup.
        if (!generateInfo) return;
        boolean isBizTeam = threadId != null && threadId.contains("_biz_team");
        // A server title is trusted only for threads that are not single-line, starred or
        // note-to-self, and only when the JSON has a "subject" or "title" key.
        boolean threadHasTitle = !Utils.isSingleline(threadId) && !Utils.isStarredChat(threadId) && !Utils.isNoteToSelf(threadId) &&
                (jConvo.has("subject") || jConvo.has("title"));
        boolean conversationIsTeamlineAndHasTitle = isBizTeam && (jConvo.has("subject") || jConvo.has("title"));
        // With a usable title only the partner is derived. Otherwise sender_name is saved and the
        // subject is built locally from profile data.
        if (threadHasTitle || conversationIsTeamlineAndHasTitle) {
            regenerateThreadInfo();
        } else {
            senderName = jConvo.optString("sender_name");
            generateSubject(true);
        }
        initIsContact();
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    /**
     * Only hotlines are checked. Note-to-self always counts as a contact; otherwise the result
     * comes from ContactsController for the recipient parsed from the thread id.
     */
    private void initIsContact() {
        if (!isHotLine()) return;
        String otherGuy = Utils.getSingleLineRecipient(threadId);
        isContact = isNoteToSelf() ||
                    ContactsController.getInstance().isContact(otherGuy);
    }

	public String getSelectedMessageId() {
		return selectedMessageId;
	}

	public void setSelectedMessageId(String selectedMessageId){
		this.selectedMessageId = selectedMessageId;
	}

	/**
	 * Non-null exactly while the detail view is active; isConversing reads this field as the only
	 * marker.
	 */
	private volatile ConversationMessageBroadcastReceiver convReceiver;
	private volatile ConversationDetailCursor convCursor = null;
	/**
	 * The lock and condition let requeryConversationMessages wait for the network delegate, which
	 * sets convRefreshHasCompleted and signals on another thread.
	 */
	private Lock convRefreshLock = new ReentrantLock();
	private Condition convRefreshCondition = convRefreshLock.newCondition();
	private volatile boolean convRefreshHasCompleted;
	/**
	 * Holds the request in flight so cancelAnyRequeryFetch can cancel it; reset to null once the
	 * wait ends.
	 */
	private SessionManagerRequest requeryRequest;

	/**
	 *	Call this method when entering the conversation detail view
	 */
	public synchronized boolean enterConversation() {

	
		// Guard against re-entry: a second call while the receiver is registered returns false
		// without adding another receiver.
		if(isConversing()){
			return false;
		}

        // A registry that has reached DESTROYED cannot move back to STARTED, so re-entering after
        // an exit needs a fresh registry.
        if (lifecycleRegistry.getCurrentState() == Lifecycle.State.DESTROYED) {
            lifecycleRegistry = new LifecycleRegistry(this);
        }
        lifecycleRegistry.addObserver(conversationLifecycleObserver);
        lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);

		final Context context = LanvodexApplication.getContext();
		// Assigned synchronously, before any background work, so isConversing turns true as soon
		// as this method returns.
		convReceiver = new ConversationMessageBroadcastReceiver(this);
        LanvodexLocalBroadcastManager bcastMgr = LanvodexLocalBroadcastManager.getInstance(context);

		// 1. set up listener for incoming messages
		IntentFilter intentFilter = new IntentFilter("com.norvibex.lanvodex.NEW_MESSAGE");
		// Priority 10, and the package-name category limits the filter to intents that carry that
		// same category.
		intentFilter.setPriority(10);
        intentFilter.addCategory(context.getPackageName());
		bcastMgr.registerReceiver(convReceiver, intentFilter);

        AudioPlayerServiceKt.Companion cmp = AudioPlayerServiceKt.Companion;
		// If isRecordingThread(null) reports true, the audio player service is started with
		// ABORT_ALL and empty string arguments before the conversation loads.
		if(cmp.isRecordingThread(null)) cmp.startService (
			context,
			IntentConstants.ACTION_APS.ABORT_ALL,
			"",
			"",
			"",
			""
		);

    	// 2. the slow work runs in the background
    	
		LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(() -> {
            // Timeline threads load with a limit of 10 in "desc" order; every other thread uses a
            // limit of 1 with the default order.
            if (Conversation.this.isTimeline()) {
                convCursor = (ConversationDetailCursor) MessageController.getInstance().getMessagesForThreadIdCursor(threadId, 10, "desc");
            }
            else {
                convCursor = (ConversationDetailCursor) MessageController.getInstance().getMessagesForThreadIdCursor(threadId, 1);
            }
            // The null check runs on the UI thread. Unregistering and nulling the receiver there
            // makes isConversing false again, so a later enterConversation can retry.
            LanvodexApplication.getInstance().runOnUiThread(() -> {
                if (convCursor == null) {
                    // no cursor could be created, so free the receiver
                    bcastMgr.unregisterReceiver(convReceiver);
                    convReceiver = null;
                    ErrorReporter.report(new Exception("empty cursor"));
                }
            });
			MessageController.getInstance().getRevoxRecipientsForConversation(convCursor);

			// start up the system sensors
			SystemSensorManager.getInstance().startListening(context);

			// clean up audio stuff and get ready for playing audio
			getAudioController();
			audioController.enterConversation();

		});

        // Set synchronously, so the active thread id is visible before the background cursor work
        // finishes.
        ConversationController.getInstance().setActiveThreadId(threadId);
		
		// this method returns immediately; the rest of entering the conversation
		// happens on the background thread

		return true;
	}
	
	/**
	 *	@return false if Conversation.enterConversation() hasn't been called
	 *	or exitConversation() has already been called
	 */
    public synchronized boolean exitConversation(Runnable callback) {
        // When not conversing, the active thread id is cleared only if it still names this thread,
        // which leaves another conversation's active id untouched.
        if (!isConversing()) {
			ConversationController convContr = ConversationController.getInstance();
            if (threadId != null && threadId.equals(convContr.getActiveThreadId())) {
                convContr.setActiveThreadId(null);
            }
            return false;
        }

        // Moving to DESTROYED is what makes the next enterConversation build a fresh registry.
        lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
        lifecycleRegistry.removeObserver(conversationLifecycleObserver);

        // this will only happen once
        ConversationController.getInstance().setActiveThreadId(null);
        // Nulling the receiver ends the state that isConversing reports, so a second exit call
        // takes the early-return branch.
        if (convReceiver != null) {
            LanvodexLocalBroadcastManager.getInstance(LanvodexApplication.getContext()).unregisterReceiver(convReceiver);
            convReceiver = null;
        }

        // The cursor is released through MessageController by thread id before the local reference
        // is dropped.
        MessageController.getInstance().unbindConversationDetailCursor (threadId);
        convCursor = null;

        SystemSensorManager.getInstance().stopListening(LanvodexApplication.getContext());

        // The callback is passed only to the audio controller; if no controller was ever created,
        // this method does not invoke it.
        if (audioController != null) audioController.exitConversation(true, callback);

        lifecycleRegistry.removeObserver(conversationLifecycleObserver);

        return true;

    }

	/**
	 * True from enterConversation until exitConversation, or until the background step finds no
	 * cursor and clears the receiver.
	 */
	public boolean isConversing() {
		return convReceiver != null;
	}
	
	/**
	 * @param limitResult LIMIT
	 * @param closeOldCursor -- either close or leave open the old cursor
	 * @param refreshFromNetwork -- refresh these details from the service
	 * @param sortOrder sort order of the new cursor
	 */

	public ConversationDetailCursor requeryConversationMessages (int limitResult, boolean closeOldCursor, boolean refreshFromNetwork, String sortOrder) {
        // Scales the requested limit by 15 to decide whether the current cursor already holds
        // enough rows. For example, limit 4 gives 60, so a network fetch happens only when the old
        // cursor holds fewer than 60 rows.
        int realLimitResult = limitResult * 15;
        // Doubles single quotes for the SQL string literal below; for example, a'b becomes a''b.
        String safeThreadId = threadId != null ? threadId.replace("'", "''") : null;
        Cursor countCursor = RVDB.getInstance().query(DBConstants.Query.format("SELECT COUNT(*) FROM messages WHERE content_type in (%s) AND thread_id= '%s'", DBConstants.Query.MESSAGES_ALL_CONTENT_TYPES, safeThreadId));
        // The count cursor is closed in finally, even if moveToFirst or getInt throws.
        try {
            if (countCursor.moveToFirst()) {
                countCursor.getInt(0);
            }
        } finally {
            countCursor.close();
        }
        // -1 marks "no current cursor"; otherwise endTime takes column 3 of the first row of the
        // existing cursor.
        double endTime = -1;
        int oldCursorCount = 0;
        if (convCursor != null && !convCursor.isClosed() && convCursor.moveToFirst()) {
            oldCursorCount = convCursor.getCount();
            endTime = convCursor.getDouble(3);
        }
        if (refreshFromNetwork) {
            // With no current cursor, or for any timeline thread, the fetch ends at the current
            // time in seconds.
            if (endTime == -1 || isTimeline()) endTime = Utils.getNowSecs();
            if (oldCursorCount < realLimitResult){
                int timeLineLimitSize = isTimeline() ? PROFILE_TIMELINE_OBJECTS_TO_FETCH : NUMBER_OF_TIMELINE_OBJECTS_TO_FETCH;
                String limit = Integer.toString(timeLineLimitSize);

                // Reset before the request is sent, so the wait loop below cannot see a completion
                // left over from an earlier refresh.
                convRefreshHasCompleted = false;


                // Runs on the network side. Success and failure both call signalDone, so the
                // waiting thread is released either way.
                SimpleRVNetClientDelegate delegate = new SimpleRVNetClientDelegate() { // be careful accessing members of refresh parent thread
                    
                	// The flag is set and the signal sent while holding the lock, so a waiter
                	// cannot test the flag and then miss the signal.
                	private void signalDone() {
	                	convRefreshLock.lock();
	                	try {
	                		convRefreshHasCompleted = true;
	                		convRefreshCondition.signalAll();
	                	}
	                	finally {
	                		convRefreshLock.unlock();
	                	}
                	}
                	
                	@Override
                    public SessionManager.RequestResult didSucceedWithStatusCode (SessionManagerRequest r, int statusCode, String content) {
                        signalDone();
                        return null;
                    }
                	@Override
                	public void didFailWithError (SessionManagerRequest r, String content, int statusCode) {
                		signalDone();
                	}			
                };
                requeryRequest = new SessionManagerRequest();
                requeryRequest.setEndpoint("/3/cs/timeline");
                requeryRequest.setDelegate(delegate);
                // Socket timeout of 10 seconds, matching the 10-second wait below.
                requeryRequest.setSocketTimeout(10*1000);
                // The message id joins the endpoint and the thread id, for example
                // "/3/cs/timeline_" followed by the thread id.
                requeryRequest.setMessageId("/3/cs/timeline" + "_" + this.threadId);
                requeryRequest.addQueryArg("limit", limit);
                requeryRequest.addQueryArg("end_time", Double.toString(endTime));
                requeryRequest.addQueryArg("Rv_session_key", "");
                requeryRequest.addQueryArg("thread_id", threadId);
                if(isTimeline()) requeryRequest.setRetryLimit(3);
                // The SessionManager may return a different request object, so the field is
                // reassigned to the returned one.
                requeryRequest = SessionManager.getInstance().request(requeryRequest);
                // The caller waits only when the returned status is not 1007 and is below 1004;
                // for other statuses it goes straight to the local requery.
                if(requeryRequest.getStatus() != 1007 && requeryRequest.getStatus() < 1004) {
                	convRefreshLock.lock();
                	boolean isTimeOut = false;
                	try {
					                		
                		// The loop re-checks the flag to absorb spurious wakeups. await returns
                		// false after 10 seconds without a signal, which counts as a timeout, and
                		// an interrupt is treated the same way.
                		while (!convRefreshHasCompleted) {
                			try {
		                		isTimeOut = !convRefreshCondition.await(10*1000, TimeUnit.MILLISECONDS);
                			}
                			catch(InterruptedException x) {
                				isTimeOut = true;
                				break;
                			}
                			
                			if(isTimeOut) break;
                			
                		}
                	}
                	finally {
                		// On a timeout the pending request is cancelled before the lock is
                		// released.
                		if (isTimeOut) {
                			cancelAnyRequeryFetch();
                		}
                		
                		convRefreshLock.unlock();
                		// Cleared so that a later cancelAnyRequeryFetch does nothing once this
                		// wait is over.
                		requeryRequest = null;
                	}
                }
            }
        }

		// The old cursor is kept until the replacement exists, so it can be closed afterwards.
		ConversationDetailCursor oldCursor = convCursor;

        // The cursor is always rebuilt from the local store, whether the network fetch succeeded,
        // failed, timed out or was skipped.
        convCursor = (ConversationDetailCursor) MessageController.getInstance().getMessagesForThreadIdCursor(threadId, limitResult, sortOrder);
		MessageController.getInstance().getRevoxRecipientsForConversation (convCursor);
		// The old cursor is closed only when it differs from the new one, is still open and the
		// caller asked for it.
		if ((oldCursor != null) && (oldCursor != convCursor) && !oldCursor.isClosed () && closeOldCursor) {
			oldCursor.close ();
		}
		return convCursor;
	}

    /**
     * Same as the full form, with null for the sort order.
     */
    public ConversationDetailCursor requeryConversationMessages (int limitResult, boolean closeOldCursor, boolean refreshFromNetwork) {
		return requeryConversationMessages(limitResult, closeOldCursor, refreshFromNetwork, null);
	}
	
	/**
	 * Local-only requery: no network fetch and null for the sort order.
	 */
	public ConversationDetailCursor requeryConversationMessages (int limitResult, boolean closeOldCursor) {
		return requeryConversationMessages(limitResult, closeOldCursor, false, null);
	}
	
	/**
	 * Cancels only a request stored by an ongoing network refresh, passing false as the second
	 * argument to cancelRequest.
	 */
	public void cancelAnyRequeryFetch() {

		if (requeryRequest != null) {
            SessionManager.getInstance().cancelRequest(requeryRequest, false);
        }
	}
	
	/**
	 * Reuses the builder. Passing null stores the text "null", because
	 * StringBuilder.append(String) appends that text for a null argument.
	 */
	public void setUnsentTextMessageContent(String m) {
		unsentTextMessageContent.setLength(0);
        unsentTextMessageContent.append(m);
	}

	/**
	 * @return Unsent text message content
	 */

	public String getUnsentTextMessage() {
		// Returns the str representation of the SB SEE toString()
		return unsentTextMessageContent.toString();
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<String> getTags() {
		return tags;
	}

	/**
	 * Only the values of the JSON object become tags; the keys are dropped. A null argument clears
	 * the existing list in place.
	 */
	public void setTags(JSONObject jTags) {
		if (jTags != null) {
			tags = new ArrayList<String> (jTags.length());
			Iterator keys = jTags.keys();
			while (keys.hasNext()) {
				tags.add(jTags.optString(keys.next().toString()));
			}
		}
		else {
			tags.clear ();
		}
	}
	/**
	 * Returns the live list, so changes made by callers affect this conversation directly.
	 */
	public List<String> getParticipants() {
		return participants;
	}

    /**
     * Splits on commas, so "a,b" becomes [a, b]. A null or empty string leaves the current list
     * unchanged.
     */
    public void setParticipants(String participantsString){
		if(StringUtils.isNotEmpty(participantsString)){
			participants = new ArrayList<String>(Arrays.asList(participantsString.split(",")));
		}
    }

    /**
     * A null or empty array is ignored; otherwise the array replaces the list as a new ArrayList.
     */
    public void updateParticipants(String[] participants) {
        if (ArrayUtils.isNotEmpty(participants)) {
            this.participants = new ArrayList<String>(Arrays.asList(participants));
        }

    }

    /**
     * Works on a copy and removes only the first matching entry.
     */
    public ArrayList<String> getParticpantsArrayExcluding(String userToExclude) {
	    ArrayList<String> copy = new ArrayList<>(participants);
	    copy.remove(userToExclude);
	    return copy;
    }

    public String[] getParticipantsArray() {
		return participants.toArray(new String[participants.size()]);
	}

    /**
     * Skips ids that are already present, so repeated calls add no duplicates; a null array is
     * ignored.
     */
    public void addParticipants(String[] newParticipants) {
        if (newParticipants == null) {
            return;
        }
        for (String newParticipant : newParticipants) {
            if (!participants.contains(newParticipant)) {
                participants.add(newParticipant);
            }
        }
    }

    /**
     * List.remove removes the first occurrence of each id; ids that are absent are skipped without
     * error.
     */
    public void removeParticipants(String[] oldParticipants) {
        if (oldParticipants == null) {
            return;
        }
        for (String oldParticipant : oldParticipants) {
            participants.remove(oldParticipant);
        }
    }

    // message ids involved in a conversation that are currently
    // live conversation
    public void addLiveMessage(String messageId, MessageHeader msgHeader) {
        // Both static collections are updated under the same monitor that isLive and
        // removeLiveMessage use, so readers see the map and set change together.
        synchronized(Utils.syncMapLiveMessages)
        {
            Utils.syncMapLiveMessages.put (messageId, msgHeader);
            Utils.liveConversations.add(threadId);

            JSONObject params = new JSONObject ();

            try {
                // Visible means either the detail screen or the quick-reply screen is resumed.
                boolean isChatScreenVisible = ConversationDetail.resumed || NotificationQuickReplyActivity.resumed;

                ErrorReporter.log("Conversation::addLiveMessage : Is lanvodex in background=" + Utils.isAppInBackground(LanvodexApplication.getContext()) + " isChatScreenVisible=" + isChatScreenVisible);
                // Send event to the conversationdetail screen and quick reply screen
                if (isChatScreenVisible) {
                    params.put("threadId", threadId);
                    params.put("messageId", messageId);
                    params.put("isLive", true);
                    // Sets the audio controller's static incoming state before the event is
                    // posted, so listeners reacting to the event can read the new state.
                    ConversationDetailAudioController.setAudioIncomingState(true);

                    MessageBroker.postMessage("live_incoming_audio", params, true);
                }
                else {
                    // When no chat screen is visible, the live message goes to the audio player
                    // service as an intent instead. The intent reads msgHeader.getType(), so
                    // msgHeader must be non-null on this path.
                    Intent intent = new Intent("com.norvibex.lanvodex.INTERRUPT_LIVEMSG");
                    Context context = LanvodexApplication.getContext();
                    intent.addCategory(context.getPackageName());
                    intent.putExtra("thread_id", threadId);
                    intent.putExtra("message_id", messageId);
                    intent.putExtra("content_type", msgHeader.getType().toString());
                    AudioPlayerServiceKt.Companion.startService(context, intent);
                }
            }
            catch(JSONException e) {
                ErrorReporter.report(e);
            }
        }
    }
    
    /**
     * Removing any one message also drops this thread from liveConversations, then posts the same
     * event with isLive set to false.
     */
    public void removeLiveMessage(String messageId) {
    	synchronized(Utils.syncMapLiveMessages)
    	{
    		Utils.syncMapLiveMessages.remove (messageId);
    		Utils.liveConversations.remove (threadId);
    		JSONObject params = new JSONObject ();
            try {
                params.put("threadId", threadId);
                params.put("messageId", messageId);
                params.put("isLive", false);
                ConversationDetailAudioController.setAudioIncomingState(false);

                MessageBroker.postMessage("live_incoming_audio", params, true);
            }
            catch(JSONException e) {
                ErrorReporter.report(e);
            }
    	}
    }

    // is this message id advertised as a live message by somebody, including ourselves
    public boolean isLive(String messageId)
    {
        // A message counts as live when either test passes: it is registered in the shared live
        // collections, or its header looks like an unfinished incoming audio message.
        boolean musicSyncIsLive = false;
        boolean messageHeaderIsLive = false;
        synchronized(Utils.syncMapLiveMessages)
        {
            musicSyncIsLive = Utils.liveConversations.contains(threadId) && Utils.syncMapLiveMessages.containsKey(messageId);
            MessageHeader message = MessageController.getInstance().messageHeaderForMessageId(messageId);
            if( message != null)
            {
                // Cut-off one hour back, in seconds. For example, at 10,000 s the cut-off is 6,400
                // s, so a message stamped 6,000 s counts as old.
                double timeAgo = System.currentTimeMillis() / 1000.0 - 60*60;//1hr
                boolean isOldMessage = message.getTimestamp() < timeAgo;
                boolean isAudioMessage = message.getType().isAudioOrUpdate();
                // A recorded duration greater than zero means the recording has finished.
                boolean isFinished = message.getDurationMs() > 0;
                boolean isFromSelf = message.isFromSelf();
                messageHeaderIsLive = isAudioMessage && !isFromSelf && !isOldMessage && !isFinished;
            }
        }
        return musicSyncIsLive || messageHeaderIsLive;
    }

    public void clearLiveMessageSet()
    {
    	synchronized(Utils.syncMapLiveMessages)
    	{
    		// Iterates over a copy of the keys because removeLiveMessage removes from the map.
    		// Re-entering the same monitor inside removeLiveMessage is allowed because Java
    		// monitors are reentrant.
    		Iterator itr = new ArrayList<>(Utils.syncMapLiveMessages.keySet()).iterator();
    		while(itr.hasNext())
    		{
                String orbn = (String) itr.next();

                removeLiveMessage(orbn);

    		}
    	}

    }
	public String getThreadId() {
		return threadId;
	}
	private void setThreadId(String threadId) {
		this.threadId = threadId;
	}
    public double getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(double d) {
		timestamp = d;
	}
    public String getSubject() {
        return subject;
    }
    public void setSubject(String subject) {
        this.subject = subject;
    }

    public double getSubjectUpdateTime() {
    	return timeSubjectUpdate;
    }

    public void setSubjectUpdateTime(double updateTime) {
    	timeSubjectUpdate = updateTime;
    }

    /**
     * Parses a JSON array string. A null, empty or unparseable string leaves the current tags
     * unchanged.
     */
    private void setTags (String tags) {
    	if (tags != null && tags.length () > 0) {
    		try {
    			JSONArray jtags = new JSONArray (tags);
    			setTags(jtags);
    		}
    		catch (Exception ex) {
    		}
    	}
    }
    /**
     * A null array replaces the tags with a new empty list instead of clearing the old one.
     */
    private void setTags(JSONArray jTags) {
    	if (jTags != null) {
			tags = new ArrayList<String>(jTags.length());
	    	for(int i=0;i<jTags.length();i++){    	
				tags.add(jTags.optString(i));
	    	}
    	}
    	else {
			tags = new ArrayList<String>(0);
    	}
    }
    public MessageHeader getLatestMessageHeader() {
        return latestMessageHeader;
    }

	public void setLatestMessageHeader(MessageHeader latestMessageHeader) {
		this.latestMessageHeader = latestMessageHeader;
	}
    public int getUnconsumedCount() {
    	return unconsumedCount;
    }
	public void setUnconsumedCount(int newUnconsumedCount) {
		this.unconsumedCount = newUnconsumedCount;
	}
	public String getLatestMessageId() {
        return latestMessageId;
    }

	/**
	 * Indicates the state of the conversation where a conversation object was created and no cursor for it in
	 * the conversation list exists.
	 * <P>
	 * This is an in-memory state so any code relying on that should be aware it would be lost if the app is closed,
	 * the phone is restarted, the app crashes, the conversation object leaves memory or the app is updated.
	 */

	public boolean isAwaitingFirstMessage() {
		return awaitingFirstMessage;
	}

	public void setAwaitingFirstMessage(boolean awaitingFirstMessage) {
		this.awaitingFirstMessage = awaitingFirstMessage;
	}

	public void setLatestMessageId(String latestMessageId) {
        // Does nothing for an empty id or for an id equal, ignoring case, to the current one. This
        // avoids repeating the header lookup and the participant reordering.
        if (!StringUtils.isEmpty(latestMessageId) && !latestMessageId.equalsIgnoreCase(this.latestMessageId)) {
            this.latestMessageId = latestMessageId;

            try {
                // If the lookup throws, the header becomes null but the new id is kept.
                MessageHeader header = MessageController.getInstance().messageHeaderForMessageId (latestMessageId);

                latestMessageHeader = header;

                if (latestMessageHeader != null) {
                    // Moves the latest sender to the front of the participant list; see
                    // reorderParticipants.
                    reorderParticipants (latestMessageHeader.getFrom ());
                }
            }
            catch(Exception e) {
                latestMessageHeader = null;
            }
        }
    }

    /**
     * Returns 0 when participants is null.
     */
    public int getParticipantsCount(){
    	return (participants != null) ? participants.size() : 0;
    }

    public int getTeamsCount() {
        return teams.size();
    }

    public boolean isSingleLine() {
         return Utils.isSingleline(threadId);
    }

    public boolean isHotLine() {
         return Utils.isHotline(threadId);
    }

    public boolean isTeamLine() {
        return Utils.isTeamline(threadId);
    }

    public boolean isLanvodexWalkyBot() {
    	return threadId.contains("lanvodex.bot@lanvodex.com");
    }
    
    public boolean isNoteToSelf() {
        return Utils.isNoteToSelf(threadId);
    }
    
    public boolean isFavorites() {
		return Utils.isStarredChat(threadId);
	}

    public boolean isTimeline() {
		return Utils.isTimeline(threadId);
    }
    
    public boolean isAdminControl() {
		return isAdminControl;
	}

	public void setAdminControl(boolean isAdminControl) {
		this.isAdminControl = isAdminControl;
		setAdminControlProperty();
	}

	/**
	 * True when the stored flag is set or the thread id matches a private hotline or private group
	 * pattern; isPrivateHotline below leaves out the group pattern.
	 */
	public boolean isPrivate() {
		return isPrivate || Utils.isPrivateHotLine(threadId) || Utils.isPrivateGroupChat(threadId);
	}

	private void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public boolean isPrivateHotline() {
		return isPrivate || Utils.isPrivateHotLine(threadId);
	}

	/**
	 * Works on a copy and leaves out the bot account and the signed-in user, so callers get only
	 * the other recipients.
	 */
	public List<String> getReceivingParticipantList() {
		List<String> participants = new ArrayList<>(getParticipants());
        participants.remove("lanvodex.bot@lanvodex.com");
		participants.remove(SessionManager.getInstance().getUserId());
		return participants;
	}

	public void setRecipientListChangedFlag() {
		hasRecipientListChanged = 1;
	}

	public void resetRecipientListChangedFlag() {
		hasRecipientListChanged = 0;
	}

	public boolean hasRecipientListChanged() {
		return BooleanUtils.toBoolean(hasRecipientListChanged);
	}

	public boolean getHasReceiverUploadedKeys() {
		return hasReceiverUploadedKeys;
	}

	public void setHasReceiverUploadedKeys(boolean hasReceiverUploadedKeys) {
		this.hasReceiverUploadedKeys = hasReceiverUploadedKeys;
	}

	/**
	 * Records the "/used_adminctrl" profile property only when the signed-in user is an admin and
	 * admin control is on.
	 */
	private void setAdminControlProperty() {
		if (isAdministrator(null)) {
			if (isAdminControl()) {
				LanvodexApplication.getInstance().setMixPanelProfileProperty("/used_adminctrl", "true");
			}
		}
	}

	public boolean isBroadcast() { return isBroadcast; }

    public void setBroadcast(boolean value) { isBroadcast = value; }

	/**
	 * The assignment inside the if both stores isBroadcast and tests it. The local creator is the
	 * signed-in user id, not the field. For participants [me, bob] with no teams the partner
	 * becomes bob; for no participants and the single team [t1] it becomes t1.
	 */
	private void setBroadcast() {
    	if ((isBroadcast = Utils.isBroadcast(threadId))) {
    		String creator = SessionManager.getInstance().getUserId();

			if ((participants.size() == 2) && teams.isEmpty()) {
				inSingleLineWith = participants.get(0);
				if (inSingleLineWith.equals(creator)) {
					inSingleLineWith = participants.get(1);
				}
			}
			else if ((teams.size() == 1) && participants.isEmpty()) {
				inSingleLineWith = teams.get(0);
			}
			// When no creator is set, it comes from the thread id; when the admin list is empty,
			// that creator becomes the only admin.
			if (TextUtils.isEmpty(this.creator)) {
                setCreator(Utils.getBroadcastCreator(threadId));
            }
			if (getAdministrators().isEmpty()) {
				admins.add(getCreator());
			}
		}
	}

    /**
     * Hotlines and empty lists are skipped. A sender who is listed but not first is moved to the
     * front, so [a, b, c] with sender c becomes [c, a, b]. senderIdentifier must be non-null.
     */
    private void reorderParticipants(String senderIdentifier) {
        if (isHotLine() || participants.size() == 0) {
            return;
        }
        final String sender = senderIdentifier;
        final Conversation conversationToUpdate = this;
        if (!sender.equals(participants.get(0)) && participants.contains(sender)) {
            participants.remove(sender);
            participants.add(0, sender);

            // The database update runs later on the low-priority executor and joins the list with
            // commas, the same format setParticipants splits.
            LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorLowPriority(new Runnable() {
                @Override
                public void run() {
                    String participantsString = StringUtils.join(conversationToUpdate.participants, ',');
                    ContentValues cv = new ContentValues();
                    cv.put("participants", participantsString);
                    String[] threadIdArg = new String[1];
                    threadIdArg[0] = conversationToUpdate.threadId;
                    RVDB.getInstance().updateTable("conversations", cv, "thread_id = ?", threadIdArg);
                }
            });
        }
    }

    public String getSingleLineWith() {
        return inSingleLineWith;
    }

    public String getPreview() {
   		return preview;
    }

    /**
     * Starred threads with no text get the localized star preview. Any other preview is
     * abbreviated to 100 characters, and a null preview stays null.
     */
    public void setPreview(String previewMessage) {
    	if(Utils.isStarredChat(threadId) && TextUtils.isEmpty(previewMessage) ) {
    		String starredString = LanvodexApplication.getContext().getString(R.string.star_preview);
    		preview = starredString;
    	}
    	else
    		preview = StringUtils.abbreviate(previewMessage,MAX_WIDTH_PREVIEW);

    }

    /**
     * Synchronized so concurrent callers share one controller; the controller also receives a
     * reference back to this conversation.
     */
    public synchronized ConversationDetailAudioController getAudioController ()
     {
    	if (audioController == null) {
    		audioController = new ConversationDetailAudioController (threadId);
    		audioController.setConversation (this);
    	}
    	
        return audioController;
    }
    
    /**
     * Only single-line threads get a generated subject. Note-to-self, starred and timeline threads
     * use fixed localized subjects with the signed-in user as the partner.
     */
    public void generateSubject(boolean shouldTrackMissing) {
    	if(!isSingleLine()) {
    		return;
    	}
    	
		if(isNoteToSelf()) {
			String noteToSelfSubject = LanvodexApplication.getContext().getString(R.string.note_to_self);
			setSubject(noteToSelfSubject);
			inSingleLineWith = SessionManager.getInstance().getUserId();
			return;
		}
		
		if(isFavorites()) {
			String favoritesString = LanvodexApplication.getContext().getString(R.string.starred);
			setSubject(favoritesString);
			inSingleLineWith = SessionManager.getInstance().getUserId();
			return;
		}

		if(isTimeline()) {
            String myTimelineString = LanvodexApplication.getContext().getString(R.string.my_timeline);
            setSubject(myTimelineString);
            inSingleLineWith = SessionManager.getInstance().getUserId();
			return;
		}

		inSingleLineWith = Utils.getSingleLineRecipient(threadId);
		String subjectToUse = null;

		// For a "_biz_team" partner the subject is the team name, when TeamsController has the
		// team.
		if (inSingleLineWith != null && inSingleLineWith.contains("_biz_team")) {
            BasicProfile team = TeamsController.getInstance().getTeamForTeamId(inSingleLineWith);
            if (team != null) {
                subjectToUse = team.getName();
            }
        }
        else {
            ProfilesController profsCtrlr = ProfilesController.getInstance();
            // The callback runs once the profile is ready, sets the subject and posts
            // "subject_updated" so listeners can redraw.
            ProfilesController.ProfileReadyRunnable block = new ProfilesController.ProfileReadyRunnable() {
                @Override
                public void run(@NonNull Profile p) {
                    if ((p != null) && p.hasUsableName()) {
                        setSubject(p.getFirstLast());
                        MessageBroker.postMessage("subject_updated", null, true);
                    }
                }
            };

            boolean needsFetch = false;

            // Cache / join local profile database

            Profile fromProfile = profsCtrlr.getProfileForUserId(inSingleLineWith, false, block);

            // A fetch is needed when no cached profile exists or when the cached profile has no
            // usable name.
            if ((fromProfile == null) || !fromProfile.hasUsableName()) {
                needsFetch = true;
            }

            if (needsFetch) {
                ProfilesController.getInstance().fetchProfileIntelligently(inSingleLineWith, (Profile p) -> {
                    if ((p != null) && p.hasUsableName()) {
                        setSubject(p.getFirstLast());
                        MessageBroker.postMessage("subject_updated", null, true);
                    }
                });
            }

            subjectToUse = null;

            if (fromProfile != null) subjectToUse = fromProfile.getFirstLast();

            // A blank name counts as missing, so the fallback logic below decides the subject.
            if (StringUtils.isBlank(subjectToUse)) {
                subjectToUse = null;
            }

            // When the name is missing and tracking was requested, the conversation is stored
            // under the map's lock and the partner id is queued as missing a subject.
            if (needsFetch && shouldTrackMissing) {
                Map<String,Conversation> map = ConversationController.badSubjectConversations;
                synchronized (map) {
                    map.put (threadId, this);
                }

                Utils.addToMissingSubjectList(inSingleLineWith);
            }			
        }

        // For "_biz_team" threads with no team name, a real previous subject is kept; an empty
        // previous subject or the unknown-user placeholder becomes an empty string.
        if ((threadId != null) && threadId.contains("_biz_team") && (subjectToUse == null)) {
            String previousSubject = getSubject();
            if (TextUtils.isEmpty(previousSubject)
                    || previousSubject.equals(LanvodexApplication.getContext().getString(R.string.unknown_user))) {
                subjectToUse = "";
            } else {
                subjectToUse = previousSubject;
            }
        }
        else {
            // Other threads let ConversationSubjectFallbackUtil choose between the new candidate,
            // the current subject and the unknown-user placeholder.
            subjectToUse = ConversationSubjectFallbackUtil.chooseFinalSubject(
                    subjectToUse,
                    getSubject(),
                    LanvodexApplication.getContext().getString(R.string.unknown_user));
        }
        setSubject(subjectToUse);
    }

	@Override
	public String toString() {
		// Includes the shared static live-message map, so the output lists live messages from
		// every thread, not only this one.
		return "Conversation [threadId=" + threadId + ", subject=" + subject
				+ ", timestamp=" + timestamp + ", participants=" + participants
				+ ", inHotlineWith=" + inSingleLineWith
				+ ", latestMessageHeader=" + latestMessageHeader
				+ ", unreadCount=" + unconsumedCount
				+ ", latestMessageId=" + latestMessageId
				+ ", preview=" + preview + ", tags=" + tags+ ", liveMessages=" + Utils.syncMapLiveMessages +", audioController=" + audioController + "]";
	}

    //-----------------
    //group category
    //-----------------
    
    public String getCreator() {
    	return creator;
    }
    
    public void setCreator(String creator) {
    	this.creator = creator;
    }
    
    public List<String> getAdministrators() {
    	return admins;
    }
    
    /**
     * Splits on commas and replaces the whole admin list, then rechecks the admin-control
     * property. Null or empty input leaves the list unchanged.
     */
    public void setAdministrators(String adminString) {
    	if (!TextUtils.isEmpty(adminString)) {
        	admins = new ArrayList<String>(Arrays.asList(adminString.split(",")));
        	setAdminControlProperty();
    	}
    }

    /**
     * Removing deletes only the first match; adding skips ids already present. Each edit rechecks
     * the admin-control property.
     */
    private void editAdministrators (String admin, boolean remove) {
    	if (remove) {
    		admins.remove(admin);
    	}
    	else {
    		if (!admins.contains(admin)) {
                admins.add(admin);
            }
    	}
    	setAdminControlProperty();
    }
    
    public void editAdministrators (String[] admins, boolean remove) {
    	for (String admin : admins) {
    		editAdministrators(admin, remove);
    	}
    }

    /**
     * A null or empty userId means the signed-in user.
     */
    public boolean isAdministrator(String userId) {
    	if (TextUtils.isEmpty(userId)) {
    		userId = SessionManager.getInstance().getUserId();
    	}
    	return admins.contains (userId);
    }
    
    public List<String> getTeams() {
    	return teams;
    }
    
    /**
     * Splits on commas; null or empty input leaves the teams unchanged.
     */
    public void setTeams(String teamString) {
    	if(StringUtils.isNotEmpty(teamString)) {
            teams = new ArrayList<String>(Arrays.asList(teamString.split(",")));
        }
    }

    /**
     * Stores the caller's list object itself, so later changes the caller makes to that list show
     * up here.
     */
    public void setTeams(List<String> teamArray) {
        this.teams = teamArray;
    }

    public String[] getTeamsArray() {
        return teams.toArray(new String[0]);
    }

    /**
     * Skips team ids already present; a null array is ignored.
     */
    public void addTeams(String[] newTeams) {
        if (newTeams == null) {
            return;
        }
        for (String newTeam : newTeams) {
            if (!teams.contains(newTeam)) {
                teams.add(newTeam);
            }
        }
    }

    public void removeTeams(String[] oldTeams) {
        if (oldTeams == null) {
            return;
        }
        for (String oldTeam : oldTeams) {
            teams.remove(oldTeam);
        }
    }

    /**
     * Only single-line threads set a partner: the signed-in user for note-to-self, otherwise the
     * recipient parsed from the thread id. Other threads keep whatever value they already had.
     */
    public void regenerateThreadInfo() {
    	if(isSingleLine()) {
	    	if(isNoteToSelf()) {
	    		inSingleLineWith = SessionManager.getInstance().getUserId();
	    		return;
	    	}
	    	else {
		    	inSingleLineWith = Utils.getSingleLineRecipient(threadId);
	    	}
    	}
    }

    public boolean getIsContact() {
        return isContact;
    }

    public void setIsContact(boolean isContact) {
        this.isContact = isContact;
    }

    public int getSavedPosition(String currentPlayingOrbn) {
        Integer savedPosition = savedPositionTable.get(currentPlayingOrbn);
        return savedPosition != null ? savedPosition : 0;
    }

    public void setSavedPosition(String currentPlayingOrbn, int currentPlayingPosition) {
        this.savedPositionTable.put(currentPlayingOrbn,currentPlayingPosition);
    }

    ////////////////////////priority and interrupt
    public boolean hasInterruptTag(){
	    return tags.contains("interrupt");
    }
    public boolean isPriority(){
	    return tags.contains("priority");
    }

    public JSONObject getSharedMessageUrls(){
        try {
            // When no URLs have been stored, a fresh empty object is returned without being saved,
            // so entries put into it are not kept.
            return sharedMsgUrlJSON ==null?new JSONObject():sharedMsgUrlJSON;
        }catch (Exception e){
            return new JSONObject();
        }
    }

    public void setSharedMessageUrls(JSONObject jsonObject) {
        this.sharedMsgUrlJSON = jsonObject;
    }

    public void appendSharedUrls(String orbn, String sharedURL) {
        try {
            if(sharedMsgUrlJSON == null){
                sharedMsgUrlJSON = new JSONObject();
            }
            // Creates and stores the object on first use; putOpt skips the entry when the key or
            // the value is null.
            sharedMsgUrlJSON.putOpt(orbn,sharedURL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


	/**
	 * Package-private; a positive value turns on the retention check below.
	 */
	void setLeftoversTime (double expirationTime) {
		leftoversTime = expirationTime;
	}

	public void clearLeftoversTime () {
		leftoversTime = DEFAULT_LEFTOVERS_TIME;
	}

	/**
	 * For example, a leftoversTime of 3600 on a thread that is not the bot thread, for a non-pro
	 * user, gives true; the default of -1 always gives false.
	 */
	public boolean dataRetentionMessageLimitApplied () {


	    // Applied only when leftoversTime is positive, the thread is not the bot thread, and
	    // isLanvodexPro() is false.
	    return !((leftoversTime <= 0) || isLanvodexWalkyBot() || LanvodexApplication.getInstance().isLanvodexPro());

	}
    @Override
    public boolean equals(Object otherConversation){

        // Equal only when the thread ids match. A shell instance and a fully loaded instance of
        // the same thread therefore compare equal, and hashCode hashes the same id so hash-based
        // collections agree.
        if(!(otherConversation instanceof Conversation)){
            return false;
        }
        else{
            return(this.threadId.equals(((Conversation) otherConversation).threadId));
        }
    }

    @Override
    public int hashCode() {
        return this.threadId.hashCode();
    }
}
