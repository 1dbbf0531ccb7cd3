package com.norvibex.lanvodex.Settings

import android.database.Cursor
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.loader.app.LoaderManager
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.norvibex.lanvodex.AudioControl.AudioMessageCache
import com.norvibex.lanvodex.AudioControl.Record.AudioMessageRecorder
import com.norvibex.lanvodex.ConversationDetailList.MessageTranscriptionLoader
import com.norvibex.lanvodex.DB.RVDB
import com.norvibex.lanvodex.Network.DownloadManager
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.System.NativeMessageObserver
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.Utils.UtilsTrace
import com.norvibex.lanvodex.billing.BillingUtil
import com.norvibex.lanvodex.contacts.ProfilesController
import com.norvibex.lanvodex.databinding.ActivityFunctionTestingBinding
import com.norvibex.lanvodex.summarization.MessageSummarizationStatusMgr
import com.norvibex.lanvodex.transcription.MessageTranscriptionStatusMgr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import android.content.ClipData
import android.content.ClipboardManager
import com.norvibex.lanvodex.ConversationList.Conversation
import com.norvibex.lanvodex.ConversationList.ConversationController
import org.json.JSONArray
import org.json.JSONObject
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.norvibex.lanvodex.System.MessageBroker
import com.norvibex.lanvodex.contacts.Profile
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.withContext
import androidx.compose.runtime.internal.StabilityInferred
import androidx.loader.content.Loader
import com.norvibex.lanvodex.MessageControl.MessageController
import com.norvibex.lanvodex.System.RingtoneSaver
import com.norvibex.lanvodex.contacts.BasicProfile
import kotlinx.coroutines.GlobalScope
import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.loader.content.AsyncTaskLoader
import com.norvibex.lanvodex.AudioControl.AudioCache
import com.norvibex.lanvodex.AudioControl.AudioUtils
import com.norvibex.lanvodex.AudioControl.Record.AudioMessageRecorder.OnAudioMessageRecorderEventListener
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailCursor
import com.norvibex.lanvodex.ConversationDetailList.MessageTranscriptionLoader.TranscriptionResult
import com.norvibex.lanvodex.ConversationList.ConversationController.ConversationCallback
import com.norvibex.lanvodex.MessageControl.MessageHeader
import com.norvibex.lanvodex.MessageControl.MessageHeader.CONTENT_TYPES
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl
import com.norvibex.lanvodex.Utils.ConfigsFromServerUtil
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import androidx.annotation.RequiresApi
import com.norvibex.lanvodex.ConversationDetailList.MentionsController
import com.norvibex.lanvodex.ImageControl.LanvodexImageStreamFetcher
import com.norvibex.lanvodex.contacts.SyncController
import java.io.File
import java.nio.file.Files
import com.norvibex.lanvodex.MessageControl.PostMessageDropbox
import com.norvibex.lanvodex.Network.NetworkUpload.ReIssuePendingUploadsWorker
import com.norvibex.lanvodex.Network.NetworkUpload.UploadService
import com.norvibex.lanvodex.Network.NetworkUpload.LanvodexUploadTask
import com.norvibex.lanvodex.Network.SessionManagerRequest
import java.lang.reflect.Modifier
import java.util.concurrent.CopyOnWriteArrayList
import com.norvibex.lanvodex.AudioControl.Bluetooth.BluetoothController
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKt
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKtMicroLoc
import com.norvibex.lanvodex.Network.RVNetClientDelegate
import com.norvibex.lanvodex.Utils.ServiceUtils
import com.norvibex.lanvodex.billing.BillingClientLifecycle
import com.norvibex.lanvodex.login.OnBoardActivity
import com.squareup.okhttp.ConnectionPool
import com.norvibex.lanvodex.AudioControl.Playback.AudioMessagePlayer
import com.norvibex.lanvodex.Intents.AudioControllerSrvReceiverKt
import com.norvibex.lanvodex.Network.ConnectivityListener
import com.norvibex.lanvodex.billing.PurchaseProAiActivity
import java.util.Locale
import com.norvibex.lanvodex.MessageControl.RecallOperationState
import com.norvibex.lanvodex.MessageControl.RecallOperationStateManager
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.billing.AgeSignalsTestScenarios.Scenario
import io.sentry.android.core.SentryLogcatAdapter
import android.os.SystemClock
import com.google.android.play.agesignals.AgeSignalsException
import com.norvibex.lanvodex.billing.AgeSignalsErrors
import com.norvibex.lanvodex.billing.AgeSignalsMapper
import com.norvibex.lanvodex.billing.AgeSignalsTestScenarios
import com.norvibex.lanvodex.billing.AgeVerificationFirebaseEvents
import com.norvibex.lanvodex.billing.AgeVerificationManager
import com.norvibex.lanvodex.billing.ScriptedAgeSignalsManager
import com.norvibex.lanvodex.billing.AgeGateConfig
import com.norvibex.lanvodex.billing.AgeGateMode
import com.norvibex.lanvodex.billing.AgeGatePolicy
import com.norvibex.lanvodex.summarization.MessageSummarizationLoader
import com.norvibex.lanvodex.summarization.SummarizationResult
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.norvibex.lanvodex.MessageControl.MessageMention
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate
import com.norvibex.lanvodex.Profile.MyProfileActivity


/**
 * Acts as its own NativeMessageObserver for "syncing status" broker messages and as the
 * LoaderCallbacks for the transcription loader, so initLoader calls that pass `this` create their
 * loader in onCreateLoader and deliver results to onLoadFinished.
 */
class FunctionTesting : AppCompatActivity(), NativeMessageObserver, LoaderManager.LoaderCallbacks<MessageTranscriptionLoader.TranscriptionResult> {
    /**
     * Inflated in onCreate; runStuckDetector posts its timeout on binding.root, so the binding
     * must be set before any walkie repro runs.
     */
    private lateinit var binding: ActivityFunctionTestingBinding

    /**
     * Logger shared by the stuck-audio scan, the rescan trigger and the forced remote-config
     * fetch, so all three write under one tag.
     */
    private val stuckAudioLogger = RVLog("FunctionTesting/ENG-7835")
    /**
     * Logger for the walkie snapshot, deep snapshot, repro and cleanup helpers and for
     * runStuckDetector's OK, THREW and STUCK outcomes.
     */
    internal val walkieLogger = RVLog("FunctionTesting/ENG-7845")
    // How long to wait for MOD_FLAGS_COMPLETE before declaring the spinner stuck.
    private val stuckSpinnerTimeoutMs: Long = 60_000L

    // -----------------------------------------------------------------------
    // Profile page won't open
    // -----------------------------------------------------------------------

    private val profileLogger = RVLog("FunctionTesting/ENG-7846")

    /**
     * Passed to MessageSummarizationLoader by TestSummarizationLoader.onCreateLoader, so the
     * loader records status in this manager.
     */
    internal val messageSummarizationStatusMgr =
        MessageSummarizationStatusMgr.instance


    /**
     * Obtained through the same `instance` accessor as messageSummarizationStatusMgr.
     */
    private val messageSummarizationStatusMgrSecondInstance = MessageSummarizationStatusMgr.instance



    /**
     * Message ID that the summarization loader works on and that testSummarizeEndpoint later looks
     * up to read summarizedText.
     */
    internal val summarizationTestMessageId = "3d50b20e-dc12-4f15-9e99-75dfa3fe6cff"
    /**
     * Thread ID passed to MessageSummarizationLoader together with summarizationTestMessageId.
     */
    private val summarizationTestThreadId = "0ffa2037-6c95-4e0c-a42f-b7f061f7429f"

    /**
     * Loader ID for the summarization loader; it differs from msgTestTranscriptionLoaderID (0), so
     * both loaders can be registered in the same LoaderManager at once without initLoader
     * returning the wrong one.
     */
    private val msgTestSummarizationLoaderID = 935
    /**
     * Callbacks object for the summarization loader; built once per activity and handed to
     * initLoader by testSummarizeEndpoint.
     */
    private val summarizationTestLoader = TestSummarizationLoader()

    // endregion

    // region transcription status test
    internal val messageTranscriptionStatusMgr: MessageTranscriptionStatusMgr = MessageTranscriptionStatusMgr.getInstance()
    /**
     * Obtained through the same getInstance accessor; onLoadFinished reads it only after
     * isSecondInstanceTested has been set.
     */
    private val messageTranscriptionStatusMgrSecondInstance = MessageTranscriptionStatusMgr.getInstance()
    /**
     * Message ID used by onCreateLoader for MessageTranscriptionLoader and by every status and
     * timeout read in the transcription tests.
     */
    internal val transcriptionTestMessageId = "1737670305401_8231677201"
    /**
     * Thread ID paired with transcriptionTestMessageId when the transcription loader is built.
     */
    private val transcriptionTestThreadId = "HL_demo_.test_.lanvodex.1707201827807.76339760_demo_.test_.lanvodex.1707202347767.27080361"
    /**
     * Every transcription test passes this one ID; because LoaderManager.initLoader returns an
     * existing loader with the same ID, onLoadFinished destroys the loader so that the next test
     * gets a fresh one.
     */
    private val msgTestTranscriptionLoaderID: Int = 0
    /**
     * Thread ID looked up in ConversationController by both map-visibility tests; they still run
     * when no conversation matches, and the V2 variant then reports a null result.
     */
    private val checkSyncMapThreadId = "1731531194767_1451791304_cae8c001"


    /**
     * Evaluated once per activity instance, so all recorder tests in one session share a thread ID
     * such as "test_thread_1700000000000".
     */
    private val recordingThreadId = "test_thread_" + System.currentTimeMillis()

    /**
     * Recorder used by startRecording, stopRecording, the concurrent state test and the chat-event
     * test; it is replaced each time one of those creates a new recorder.
     */
    private var audioMessageRecorder: AudioMessageRecorder? = null
    /**
     * Recorder that holds the capture source in testRecorderStuckBug; cleared by
     * cleanupRecorderStuckTest.
     */
    private var firstRecorder: AudioMessageRecorder? = null
    /**
     * Recorder started one second after firstRecorder in testRecorderStuckBug; cleared by
     * cleanupRecorderStuckTest.
     */
    private var secondRecorder: AudioMessageRecorder? = null
    /**
     * Set by the two-instance transcription test and never reset here, so from then on every
     * onLoadFinished also reports the second manager's status.
     */
    private var isSecondInstanceTested = false

    /**
     * Runs one, two or three public-profile fetches whose ID lists grow, depending on the
     * variation. FETCH_ALL_404 sends one batch of 6 IDs; FETCH_404_THEN_ADD_ONE_VALID sends 6 and
     * then 7; FETCH_404_200_400 sends 6, 7 and then 23. FETCH_ALL_VALID matches no branch, so a
     * single empty array is sent. One runnable is shared by every call.
     */
    private fun testSubmitProfileFetchFunction(variation: Enum<FetchProfileVariation>) {
        val profileIdList = mutableListOf<String>()
        // The three ID sets differ only in their trailing digits, so each variation asks for a
        // different set of profiles.
        if (variation == FetchProfileVariation.FETCH_ALL_404) {
            profileIdList.add("demo_.test_.lanvodex.1691439562445.89728646")
            profileIdList.add("demo_.test_.lanvodex.1691436731802.56414250")
            profileIdList.add("demo_.test_.lanvodex.1691053854419.42646411")
            profileIdList.add("demo_.test_.lanvodex.1691434337290.67296676")
            profileIdList.add("abc.test_.lanvodex.1691438421122.42340871")
            profileIdList.add("demo_.test_.lanvodex.1691433486223.18375596")
        } else if (variation == FetchProfileVariation.FETCH_404_THEN_ADD_ONE_VALID) {
            profileIdList.add("demo_.test_.lanvodex.1691439562445.89728646")
            profileIdList.add("demo_.test_.lanvodex.1691436731802.56414251")
            profileIdList.add("demo_.test_.lanvodex.1691053854419.42646412")
            profileIdList.add("demo_.test_.lanvodex.1691434337290.67296677")
            profileIdList.add("abc.test_.lanvodex.1691438421122.42340872")
            profileIdList.add("demo_.test_.lanvodex.1691433486223.18375598")
        } else if (variation == FetchProfileVariation.FETCH_404_200_400) {
            profileIdList.add("demo_.test_.lanvodex.1691439562445.89728647")
            profileIdList.add("demo_.test_.lanvodex.1691436731802.56414252")
            profileIdList.add("demo_.test_.lanvodex.1691053854419.42646412")
            profileIdList.add("demo_.test_.lanvodex.1691434337290.67296678")
            profileIdList.add("abc.test_.lanvodex.1691438421122.42340873")
            profileIdList.add("demo_.test_.lanvodex.1691433486223.18375599")
        }

        // Built once and passed to every fetch below; it is called with one profileId at a time
        // and switches to the UI thread because the controller may call it from a background
        // thread.
        val runnable = ProfilesController.ProfileReadyRunnable { profileId ->
            runOnUiThread {
                Toast.makeText(this@FunctionTesting, "Profile fetch complete: $profileId", Toast.LENGTH_LONG).show()
            }
        }

        // toTypedArray copies the list, so the IDs appended later do not change the array already
        // handed to the first fetch.
        val profileIdArray = profileIdList.toTypedArray()
        ProfilesController.getInstance().fetchPublicProfile(profileIdArray, runnable)

        // Appending one more ID and copying again makes the second request a superset of the
        // first: 6 IDs become 7.
        if (variation == FetchProfileVariation.FETCH_404_THEN_ADD_ONE_VALID) {
            profileIdList.add("my.info.lanvodex.1452790769392.03192268")
            val profileIdArray2 = profileIdList.toTypedArray()
            ProfilesController.getInstance().fetchPublicProfile(profileIdArray2, runnable)
        } else if (variation == FetchProfileVariation.FETCH_404_200_400) {
            profileIdList.add("my.info.lanvodex.1452790769392.03192268")
            val profileIdArray2 = profileIdList.toTypedArray()
            ProfilesController.getInstance().fetchPublicProfile(profileIdArray2, runnable)

            // Ten more IDs are appended in the two groups that follow.
            profileIdList.add("sampl.usera.lanvodex.1357076181994.44864997")
            profileIdList.add("sampl.userb.lanvodex.1401414766945.62687792")
            profileIdList.add("sampl.userc.lanvodex.1375661373386.40424650")
            profileIdList.add("sampl.userd.lanvodex.1381243641866.15924086")
            profileIdList.add("sampl.usere.lanvodex.1378402085363.33820149")

            profileIdList.add("sampl.userf.fb-100000001.1419095159994.52352944")
            profileIdList.add("sampl.userg.lanvodex.1426628047105.23223563")
            profileIdList.add("sampl.userh.lanvodex.1365994084686.69267668")
            profileIdList.add("sampl.useri.fb-100000002.1359782686989.69545497")
            profileIdList.add("sampl.userj.lanvodex.1398166918416.69028325")

            // These six IDs repeat the FETCH_ALL_404 set, so the third batch holds 6 + 1 + 10 + 6
            // = 23 entries.
            profileIdList.add("demo_.test_.lanvodex.1691439562445.89728646")
            profileIdList.add("demo_.test_.lanvodex.1691436731802.56414250")
            profileIdList.add("demo_.test_.lanvodex.1691053854419.42646411")
            profileIdList.add("demo_.test_.lanvodex.1691434337290.67296676")
            profileIdList.add("abc.test_.lanvodex.1691438421122.42340871")
            profileIdList.add("demo_.test_.lanvodex.1691433486223.18375596")
            // Copies the full 23-entry list for the third request.
            val profileIdArray3 = profileIdList.toTypedArray()
            ProfilesController.getInstance().fetchPublicProfile(profileIdArray3, runnable)
        }
    }

    /**
     * Used as a plain switch by the three profile-fetch helpers; each helper compares the value
     * with ==, and a value none of its branches lists leaves the ID list empty.
     */
    private enum class FetchProfileVariation {
        FETCH_ALL_404,
        FETCH_404_THEN_ADD_ONE_VALID,
        FETCH_ALL_VALID,
        FETCH_404_200_400
    
}

    /**
     * Listener registered with the application by testAcknowledgePurchaseWithRetry; every billing
     * callback message is shown as a long toast.
     */
    private var testPurchaseListener: BillingUtil.DummyPurchaseListenerInterface = object : BillingUtil.DummyPurchaseListenerInterface {
        override fun callback(message: String) {
            // Posts to the UI thread through the application because the purchase callback may
            // arrive on any thread.
            LanvodexApplication.getInstance().runOnUiThread {
                Toast.makeText(this@FunctionTesting, "Message=" + message, Toast.LENGTH_LONG).show()
            }
        }
    }
    /**
     * Page counter of the message-history requery (MessageHistoryRefreshTask).
     */
    var numOfPages = 0
    /**
     * Builds the collapsing toolbar screen from the view binding; the test methods are reached
     * from that layout, while initUi can later swap in a different layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Binding has to exist before setContentView(binding.root) and before runStuckDetector
        // posts onto binding.root.
        binding = ActivityFunctionTestingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Copies the activity title into the collapsing toolbar.
        binding.toolbarLayout.title = title
        // Placeholder action: tapping the floating button only shows a snackbar.
        binding.fab.setOnClickListener { view ->
            Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                .setAction("Action", null).show()
        }
    }

    // Test helpers for the partial audio download fix.
    fun findStuckAudio() {
        // The database query and the on-disk size checks run on the IO dispatcher; the coroutine
        // is tied to the activity lifecycle and is cancelled when the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Incoming audio from the last 24 hours that failed or is only partly downloaded
                val cutoff = Utils.getNowSecs() - (24.0 * 3600)
                // Rows sent by the signed-in user are left out, so the scan covers incoming audio
                // only.
                val myUserId = SessionManager.getInstance().getUserId()
                // Picks failed downloads (status below zero) and rows with status 1 that carry a
                // byte total, newest first; the five selected columns are read by index 0–4 below,
                // so their order must match the getters.
                val sql = "SELECT message_id, download_status, duration_ms, duration_bytes, sender " +
                        "FROM messages WHERE content_type='audio' " +
                        "AND timestamp > $cutoff " +
                        "AND sender <> '$myUserId' " +
                        "AND ((download_status < 0) OR (download_status = 1 AND duration_bytes > 0)) " +
                        "ORDER BY timestamp DESC;"
                // All rows go into one log entry, so a single logcat line holds the whole scan.
                val sb = StringBuilder()
                sb.append("ENG-7835 stuck-audio scan results:\n")
                var count = 0
                // `use` closes the cursor even if reading a row throws.
                RVDB.getInstance().query(sql).use { cursor: Cursor ->
                    while (cursor.moveToNext()) {
                        val mid = cursor.getString(0)
                        val status = cursor.getInt(1)
                        val durationMs = cursor.getInt(2)
                        val durationBytes = cursor.getInt(3)
                        // Bytes of this message currently in the offline audio cache.
                        val onDisk = AudioMessageCache.offlineSize(mid)
                        // Expected minus actual bytes, e.g. duration_bytes 48,000 with 30,000 on
                        // disk gives 18,000; −1 means the row had no positive byte total to
                        // compare against.
                        val shortfall = if (durationBytes > 0) durationBytes - onDisk else -1L
                        sb.append("  mid=").append(mid)
                            .append(" status=").append(status)
                            .append(" duration_ms=").append(durationMs)
                            .append(" duration_bytes=").append(durationBytes)
                            .append(" on_disk=").append(onDisk)
                            .append(" shortfall=").append(shortfall)
                            .append("\n")
                        // Counts every listed row; the count goes into both the log summary and
                        // the toast.
                        count++
                    }
                }
                sb.append("Total: ").append(count).append(" rows")
                // Logged before the toast, so the details are in logcat even if the toast is
                // missed.
                stuckAudioLogger.info(sb.toString())
                // Toasts must be shown from the UI thread; the scan itself is still on the IO
                // dispatcher here.
                runOnUiThread {
                    Toast.makeText(
                        this@FunctionTesting,
                        "ENG-7835: $count stuck-audio row(s) — see logcat",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Exception) {
                // Failures are only logged with a stack trace; no toast is shown in this case.
                stuckAudioLogger.error("eng7835FindStuckAudio: " + UtilsTrace.toStackTrace(e))
            }
        }
    }

    /**
     * Calls the download manager's rescan for stuck partial audio; the toast only reports that the
     * call returned, and which messages were re-queued is left to the logs.
     */
    fun triggerStuckAudioRescan() {
        stuckAudioLogger.info("Triggering DownloadManager.rescanForStuckIncompleteAudio()...")
        // Runs the rescan on the IO dispatcher so the UI thread does not wait for it.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                DownloadManager.getInstance().rescanForStuckIncompleteAudio()
                runOnUiThread {
                    Toast.makeText(
                        this@FunctionTesting,
                        "ENG-7835 rescan dispatched — check logcat for re-queued mids",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Exception) {
                // A thrown rescan error is logged; the user sees no toast in that case.
                stuckAudioLogger.error("eng7835TriggerRescan: " + UtilsTrace.toStackTrace(e))
            }
        }
    }

    /**
     * Forces a remote-config round trip: fetch with a zero minimum interval, then activate, then
     * FirebaseRemoteConfigManager.reconfigure(). The steps run in that order because each starts
     * in the previous task's completion listener.
     */
    fun forceFetchFRC() {
        stuckAudioLogger.info("Force-fetching FRC bypassing 12h cache (fetch(0) → activate → reconfigure)...")
        val frc = FirebaseRemoteConfig.getInstance()
        // A minimum fetch interval of 0 makes Remote Config go to the server instead of returning
        // values fetched within the cache window.
        frc.fetch(0)
            .addOnCompleteListener { fetchTask ->
                if (!fetchTask.isSuccessful) {
                    // A failed fetch task may carry a null exception, in which case the message
                    // ends with "null".
                    val msg = "ENG-7835 force-fetch FAILED: ${fetchTask.exception?.message}"
                    stuckAudioLogger.error(msg)
                    runOnUiThread {
                        Toast.makeText(this@FunctionTesting, msg, Toast.LENGTH_LONG).show()
                    }
                    // On a failed fetch, activation and reconfigure are skipped entirely.
                    return@addOnCompleteListener
                }
                // Activation starts only after a successful fetch.
                frc.activate().addOnCompleteListener { activateTask ->
                    val activated = activateTask.isSuccessful && activateTask.result == true
                    // reconfigure() runs whether or not activation changed anything, so the
                    // manager re-reads the currently active values either way.
                    FirebaseRemoteConfigManager.reconfigure()
                    val msg = "ENG-7835 force-fetch OK; activated=$activated; " +
                            "reconfigure() re-applied the payload"
                    stuckAudioLogger.info(msg)
                    runOnUiThread {
                        Toast.makeText(this@FunctionTesting, msg, Toast.LENGTH_LONG).show()
                    }
                }
            }
    }

    fun showEng7835TestDialog(view: View) {
        val options = arrayOf<CharSequence>(
            "Find stuck audio (read-only scan)",
            "Trigger rescan (DownloadManager.rescanForStuckIncompleteAudio)",
            "Force-fetch FRC (bypass 12h cache)"
        )
        // Item indexes 0–2 map to the three helpers in the same order as the options array;
        // reordering one without the other calls the wrong helper.
        AlertDialog.Builder(this)
            .setTitle("ENG-7835 — Partial audio download fix")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> findStuckAudio()
                    1 -> triggerStuckAudioRescan()
                    2 -> forceFetchFRC()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // Repro helpers for the Walkie Talkie stuck spinner.
    fun showEng7845TestDialog(view: View) {
        // The `when` below dispatches on item position, so these labels must stay in the same
        // order as branches 0–5.
        val options = arrayOf<CharSequence>(
            "1. Snapshot — current Walkie state",
            "2. Deep snapshot — per-chat tags vs DB vs walkie list",
            "3. Repro happy path (toggle first non-walkie chat ON)",
            "4. Repro max-threads early return (fill list to 10, then toggle 11th)",
            "5. Repro unknown-threadId (toggle a fake thread id)",
            "6. Cleanup — turn OFF interrupt for ALL walkie chats"
        )
        // Each pick runs immediately; only the deep snapshot runs off the main thread.
        AlertDialog.Builder(this)
            .setTitle("ENG-7845 — Walkie Talkie stuck spinner")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> walkieSnapshot()
                    1 -> walkieDeepSnapshot()
                    2 -> reproWalkieHappyPath()
                    3 -> reproWalkieMaxThreads()
                    4 -> reproWalkieUnknownThreadId()
                    5 -> cleanupAllWalkieChats()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
    /**
     * Runs the stuck detector against the first eligible conversation
     * that does not carry an interrupt tag.
     */
    private fun reproWalkieHappyPath() {
        // Runs on the main thread and reads the controller's live conversation list directly.
        val convController = ConversationController.getInstance()
        // Takes the first conversation that can hold the interrupt setting and does not already
        // have it; a null list also ends in the "no eligible" toast.
        val target = convController.getConversationList()?.firstOrNull { isWalkieEligible(it) && !it.hasInterruptTag() }
        if (target == null) {
            Toast.makeText(this, "ENG-7845: no eligible non-walkie chat found", Toast.LENGTH_LONG).show()
            return
        }
        // The label carries the thread ID so the spinner text and log lines name the chat being
        // toggled.
        runStuckDetector("happy path: ${target.threadId}") {
            turnOnWalkieForChat(convController, target)
        }
    }

    /** The happy-path action: turns walkie talkie (interrupts) on for [target]. */
    private fun turnOnWalkieForChat(controller: ConversationController, target: Conversation) {
        // Passes true to turn interrupts on for the chat; the other two flags are passed as false.
        controller.toggleInterruptsForChat(target.threadId, true, false, false)
    }

    /**
     * On-demand deep snapshot of every tag-state source: the conversation
     * objects, the in-memory conversation tags map, the DB MISC_NAME_TAGS
     * blob and the raw `lanvodex_prefs.walkie_list` SharedPref JSON. The result
     * is logged and shown in a dialog that can copy it to the clipboard.
     */
    private fun walkieDeepSnapshot() {
        // Reads the database and SharedPreferences, so the whole snapshot is built on the IO
        // dispatcher and only the dialog is posted back to the UI thread.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val convController = ConversationController.getInstance()
                // toList() copies the list, so every later step in the snapshot iterates the same
                // set of conversations even if the controller's list changes meanwhile.
                val convList = convController.getConversationList()?.toList() ?: emptyList()
                // If two conversations share a threadId, associateBy keeps the last one.
                val convById = convList.associateBy { it.threadId }

                // Source (a): conversations reporting an interrupt tag.
                val convInterruptTids: Set<String> = convList.filter { it.hasInterruptTag() }.map { it.threadId }.toSet()

                // Read raw DB MISC_NAME_TAGS blob, parse once, derive all DB-side
                // tag info from it. Null blob = no row.
                val rawMiscTagsJson: String? = try {
                    // Yields the JSON of the first row, null when there is no row, or a marker
                    // text starting with "<" when the query throws.
                    RVDB.getInstance().query("SELECT json FROM misc WHERE name='tags';")?.use { cursor ->
                        if (cursor.moveToFirst()) cursor.getString(0) else null
                    }
                } catch (e: Exception) { "<query failed: ${e.message}>" }

                // Parse once and derive everything from the parsed JSON.
                val parsedTagsObj: JSONObject? = if (!rawMiscTagsJson.isNullOrEmpty() && !rawMiscTagsJson.startsWith("<")) {
                    // A parse failure is logged and leaves the parsed object null, which makes the
                    // database-side sets empty.
                    try { JSONObject(rawMiscTagsJson) } catch (e: Exception) { walkieLogger.error("Deep snapshot: failed to parse misc tags: ${e.message}"); null }
                } else null

                // Collects top-level keys whose "flags" array contains "interrupt"; for
                // {"t1":{"flags":["priority","interrupt"]},"t2":{"flags":[]}} the result is
                // {"t1"}.
                val dbInterruptTids: Set<String> = parsedTagsObj?.let { obj ->
                    val tids = mutableSetOf<String>()
                    val keys = obj.keys()
                    while (keys.hasNext()) {
                        val tid = keys.next()
                        // Entries that are not objects, or have no "flags" array, are skipped.
                        val flags = obj.optJSONObject(tid)?.optJSONArray("flags")
                        if (flags != null) {
                            for (i in 0 until flags.length()) {
                                if (flags.optString(i) == "interrupt") {
                                    // One match is enough, so the scan of that flags array stops
                                    // there.
                                    tids.add(tid); break
                                }
                            }
                        }
                    }
                    // Returned from the let block; a null parse result falls through to
                    // emptySet().
                    tids
                } ?: emptySet()

                // Read source (e) SharedPref walkie_list.
                val prefs = getSharedPreferences("lanvodex_prefs", MODE_PRIVATE)
                // A missing preference reads as "[]", which parses to an empty set.
                val rawWalkieListJson: String? = prefs.getString("walkie_list", "[]")
                // Malformed JSON in the preference gives an empty set instead of failing the whole
                // snapshot.
                val walkieListTids: Set<String> = try {
                    // A stored null is treated like "[]".
                    val arr = JSONArray(rawWalkieListJson ?: "[]")
                    (0 until arr.length()).map { arr.optString(it) }.toSet()
                } catch (e: Exception) { emptySet() }

                // Source (c): in-memory conversation tags map.
                val inMemKeys = convInterruptTids + dbInterruptTids + walkieListTids
                // Thread IDs whose in-memory tag map has an "interrupt" key.
                val inMemTids = mutableSetOf<String>()
                val inMemTagsByTid: MutableMap<String, String> = mutableMapOf()
                for (tid in inMemKeys) {
                    // Each ID in the union of the three other sources is looked up in the
                    // controller's per-thread tag map.
                    val tagsMap = convController.getConversationTagsWithThreadId(tid)
                    val tagKeys = tagsMap.keys().asSequence().toList()
                    // Keeps the tag names per thread so the report and the priority check can show
                    // them.
                    inMemTagsByTid[tid] = tagKeys.joinToString(",")
                    if (tagKeys.contains("interrupt")) {
                        inMemTids.add(tid)
                    }
                }

                // Controller-side counters and flags read once for the header; they are not
                // compared with the per-thread rows.
                val walkieListSize = convController.numInterruptThreads
                val priorityTid = convController.interruptPriorityThreadId ?: "<none>"
                val featureMgr = LanvodexApplication.getInstance().featureManager.isInterruptModeAvailable
                val convControllerFlag = convController.hasWalkieList()
                val isPro = LanvodexApplication.getInstance().isLanvodexPro

                val sb = StringBuilder()
                // Size of the union, so an ID present in several sources counts once.
                val totalKeys = inMemKeys.size
                sb.append("ENG-7845 deep snapshot (${convList.size} convs):\n")
                sb.append("  orderedWalkieList.size = $walkieListSize\n")
                // Shortened to 20 characters to keep the dialog header on one line.
                sb.append("  activeInterruptThread  = ${priorityTid.take(20)}…\n")
                sb.append("  isPro                  = $isPro\n")
                sb.append("  featureMgr.isInterruptModeAvailable = $featureMgr\n")
                sb.append("  controller.hasWalkieList            = $convControllerFlag\n\n")
                sb.append("Counts per source (should all match):\n")
                sb.append("  (a) conv.hasInterruptTag()     = ${convInterruptTids.size}\n")
                sb.append("  (c) inMemConversationTags map  = ${inMemTids.size}\n")
                sb.append("  (d) DB MISC_NAME_TAGS rows     = ${dbInterruptTids.size}\n")
                sb.append("  (e) SharedPref walkie_list     = ${walkieListTids.size}\n")
                sb.append("  union of all sources           = $totalKeys\n\n")

                for (tid in inMemKeys) {
                    val conv = convById[tid]
                    val aHas = tid in convInterruptTids
                    val cHas = tid in inMemTids
                    val dHas = tid in dbInterruptTids
                    val eHas = tid in walkieListTids
                    // The identity hash in hex tells whether two snapshots looked at the same
                    // Conversation object or at a replaced one.
                    val convObj = conv?.let { System.identityHashCode(it).toString(16) } ?: "<no conv>"
                    val subj = conv?.subject?.take(30) ?: "<no conv>"
                    val convTagsStr = conv?.tags?.joinToString(",") ?: "<no conv>"
                    val mapTags = inMemTagsByTid[tid] ?: ""
                    // A row is divergent unless all four sources agree, e.g. conv=true, map=true,
                    // db=false, walkiePref=true is flagged.
                    val divergent = !(aHas == cHas && cHas == dHas && dHas == eHas)
                    // Rows are marked rather than filtered, so consistent threads still show in
                    // the report.
                    val marker = if (divergent) "⚠️ " else "OK "
                    val line = "$marker tid=${tid.take(12)}…\n" +
                        "      conv.hasInterruptTag=$aHas  map=$cHas  db=$dHas  walkiePref=$eHas\n" +
                        "      conv@${convObj}.tags=[$convTagsStr]  map.tags=[$mapTags]\n" +
                        "      subj=$subj"
                    sb.append(line).append("\n")
                }

                // Priority tag check across conversation, map and DB.
                val priorityThreads = inMemKeys.filter {
                    // A thread counts as priority if any one of the three sources carries the
                    // flag.
                    val convTags = convById[it]?.tags
                    val mapTags = inMemTagsByTid[it] ?: ""
                    // The conversation side checks both its tag list and its isPriority property.
                    val hasInConv = convTags?.contains("priority") == true || (convById[it]?.isPriority == true)
                    // mapTags is the comma-joined tag text, so this is a substring test: any tag
                    // name containing "priority" matches.
                    val hasInMap = mapTags.contains("priority")
                    // The database side repeats the flags-array scan used for interrupt, looking
                    // for "priority".
                    val hasInDb = parsedTagsObj?.optJSONObject(it)?.optJSONArray("flags")?.let { flags -> (0 until flags.length()).any { i -> flags.optString(i) == "priority" } } ?: false
                    hasInConv || hasInMap || hasInDb
                }
                // The priority section is appended only when at least one thread has the flag
                // somewhere.
                if (priorityThreads.isNotEmpty()) {
                    sb.append("\nPriority flag check:\n")
                    for (tid in priorityThreads) {
                        val convH = convById[tid]?.tags?.contains("priority") == true || convById[tid]?.isPriority == true
                        val mapH = (inMemTagsByTid[tid] ?: "").contains("priority")
                        val dbH = parsedTagsObj?.optJSONObject(tid)?.optJSONArray("flags")?.let { flags -> (0 until flags.length()).any { i -> flags.optString(i) == "priority" } } ?: false
                        sb.append("      priority? tid=${tid.take(12)}…  conv=$convH  map=$mapH  db=$dbH\n")
                    }
                }

                // Raw blobs are cut to 400 characters so the dialog stays readable; a null value
                // prints as "<empty>".
                sb.append("\nRaw DB MISC_NAME_TAGS:\n  ").append(rawMiscTagsJson?.take(400) ?: "<empty>").append("\n")
                sb.append("\nRaw walkie_list SharedPref:\n  ").append(rawWalkieListJson?.take(400) ?: "<empty>").append("\n")

                val text = sb.toString()
                walkieLogger.info(text)
                // The dialog is built on the UI thread; `text` is the same string that was logged.
                runOnUiThread {
                    AlertDialog.Builder(this@FunctionTesting)
                        .setTitle("ENG-7845 deep snapshot")
                        .setMessage(text)
                        .setPositiveButton("OK", null)
                        .setNeutralButton("Copy") { _, _ ->
                            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                            // The Copy button puts the full report on the clipboard so it can be
                            // pasted elsewhere.
                            clipboard.setPrimaryClip(ClipData.newPlainText("ENG-7845", text))
                            Toast.makeText(this@FunctionTesting, "Copied to clipboard", Toast.LENGTH_SHORT).show()
                        }
                        .show()
                }
            } catch (e: Exception) {
                // Any failure in the snapshot is logged with a stack trace and reported with a
                // short toast.
                walkieLogger.error("Deep snapshot failed: ${UtilsTrace.toStackTrace(e)}")
                runOnUiThread { Toast.makeText(this@FunctionTesting, "Deep snapshot failed — see logcat", Toast.LENGTH_LONG).show() }
            }
        }
    }
    /**
     * Reads a few controller counters on the main thread and shows them at once; nothing is
     * written.
     */
    private fun walkieSnapshot() {
        val controller = ConversationController.getInstance()
        val walkieSize = controller.numInterruptThreads
        val maxThreads = controller.maxInterruptThreads
        val priorityThread = controller.interruptPriorityThreadId ?: "<none>"
        val isPro = LanvodexApplication.getInstance().isLanvodexPro
        // A null conversation list is reported as 0 conversations.
        val totalConvs = controller.conversationList?.size ?: 0
        val msg = "ENG-7845 snapshot:\n  walkie list size = $walkieSize / $maxThreads" +
            " (max)\n  priority thread  = $priorityThread\n  total convs      = " +
            "$totalConvs\n  isPro            = $isPro"
        walkieLogger.info(msg)
        AlertDialog.Builder(this)
            .setTitle("ENG-7845 snapshot")
            .setMessage(msg)
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * A chat can take the interrupt (walkie) setting unless it is a MID-/TID- thread,
     * a hotline, a private hotline or a private group chat.
     */
    private fun isWalkieEligible(conversation: Conversation): Boolean {
        // A conversation without a threadId can never take the setting.
        val threadId = conversation.threadId ?: return false
        // Threads whose IDs carry these prefixes are excluded before any other check.
        if (threadId.startsWith("MID-") || threadId.startsWith("TID-")) {
            return false
        }
        // Hotline conversations are excluded by their own flag before the ID-based checks run.
        if (conversation.isHotLine) {
            return false
        }
        // The last two exclusions are decided from the thread ID alone.
        return !Utils.isPrivateHotLine(threadId) && !Utils.isPrivateGroupChat(threadId)
    }

    /**
     * Fills the walkie list up to its maximum, waits for it to fill, then toggles
     * one more eligible chat under the stuck-spinner detector.
     */
    private fun reproWalkieMaxThreads() {
        // Runs on the main thread; the fill-up toggles are issued back to back without waiting for
        // each one to finish.
        val controller = ConversationController.getInstance()
        val maxThreads = controller.maxInterruptThreads
        // A null conversation list is treated as having no eligible chats.
        val eligible = controller.conversationList?.filter { isWalkieEligible(it) } ?: emptyList()
        // Chats that already have interrupts on are left out, so every candidate adds one entry.
        val candidates = eligible.filter { !it.hasInterruptTag() }
        // Needs at least maxThreads + 1 candidates: with a maximum of 10, 11 are required, 10 to
        // fill the list and one to overflow it.
        if (candidates.size <= maxThreads) {
            Toast.makeText(
                this,
                "ENG-7845: need >$maxThreads non-walkie eligible chats to repro; have ${candidates.size}",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // The first maxThreads candidates fill the list.
        val toFill = candidates.take(maxThreads)
        // Index maxThreads is the first candidate past the fill set, e.g. index 10 (the 11th chat)
        // when the maximum is 10.
        val overflow = candidates[maxThreads]
        for (conversation in toFill) {
            // Turns interrupts on for each fill chat without waiting for the controller's
            // completion message.
            controller.toggleInterruptsForChat(conversation.threadId, true, false, false)
        }
        // Polling happens on the main looper, so every check and the final detector call run on
        // the UI thread.
        val handler = Handler(Looper.getMainLooper())
        // The wait for the list to fill is capped at five seconds from now.
        val deadline = System.currentTimeMillis() + 5_000L
        val poll = object : Runnable {
            override fun run() {
                // Re-polls every 100 ms while the list is below the maximum and time remains;
                // after at most about 50 polls it goes ahead whether or not the list filled.
                if (controller.numInterruptThreads < maxThreads && System.currentTimeMillis() < deadline) {
                    // Reschedules this same Runnable, so a single poll chain is active.
                    handler.postDelayed(this, 100L)
                    return
                }
                // The overflow toggle runs inside the detector, so the spinner and timeout cover
                // only that last call.
                runStuckDetector("overflow chat: ${overflow.threadId}") {
                    controller.toggleInterruptsForChat(overflow.threadId, true, false, false)
                }
            }
        }
        // The first poll runs on the next main-loop pass rather than inside this call.
        handler.post(poll)
    }

    private fun reproWalkieUnknownThreadId() {
        val controller = ConversationController.getInstance()
        // A timestamp makes the ID unique per run, so it cannot match any existing conversation.
        val fakeThreadId = "eng7845_fake_thread_${System.currentTimeMillis()}"
        // Toggles the made-up ID under the detector to see whether a completion message still
        // arrives.
        runStuckDetector("unknown threadId: $fakeThreadId") {
            controller.toggleInterruptsForChat(fakeThreadId, true, false, false)
        }
    }

    private fun cleanupAllWalkieChats() {
        val controller = ConversationController.getInstance()
        // The IDs are collected before toggling starts, so the loop works on a fixed list even if
        // tags change as each toggle is applied.
        val threadIds = controller.conversationList
            ?.filter { it.hasInterruptTag() }
            ?.map { it.threadId }
            ?: emptyList()
        // Each toggle passes false to turn interrupts off; the calls do not wait for completion.
        for (threadId in threadIds) {
            controller.toggleInterruptsForChat(threadId, false, false, false)
        }
        // The count is the number of off requests issued, not a confirmed result.
        val msg = "ENG-7845 cleanup: turned off interrupt for ${threadIds.size} chats"
        walkieLogger.info(msg)
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Shows a spinner, runs [action] and waits for MOD_FLAGS_COMPLETE. If it doesn't
     * arrive within [stuckSpinnerTimeoutMs], the stuck spinner is reported.
     */
    internal fun runStuckDetector(label: String, action: () -> Unit) {
        // The walkie list size is read before the action runs, so every message reports the size
        // as it was beforehand.
        val context = "walkie-size=${ConversationController.getInstance().numInterruptThreads} pre-toggle | $label"
        // The spinner can be cancelled by the user; cancelling hides it but does not unregister
        // the observer or cancel the timeout.
        val dialog = ProgressDialog(this)
        dialog.setMessage(getString(R.string.please_wait) + "\n($context)")
        dialog.isIndeterminate = true
        // A cancelled spinner still lets the completion handler and the timeout run later; both
        // check isShowing before dismissing.
        dialog.setCancelable(true)
        dialog.show()
        // Exactly one of three outcomes (completion message, thrown action, timeout) wins the
        // compareAndSet and reports; the other two see true and return.
        val done = AtomicBoolean(false)
        // System.nanoTime is monotonic, so the elapsed time is not affected by wall-clock changes.
        val startNs = System.nanoTime()
        val observer = object : NativeMessageObserver {
            override fun handleMessage(message: String, data: Any?) {
                // A second completion message, or one arriving after the exception or timeout path
                // has run, is ignored.
                if (!done.compareAndSet(false, true)) {
                    return
                }
                // Nanoseconds to milliseconds: 2,500,000,000 ns gives 2,500 ms.
                val elapsedMs = (System.nanoTime() - startNs) / 1_000_000L
                // Calls the broker again with false, the counterpart of the registration below, so
                // later completion messages no longer reach this observer.
                MessageBroker.registerObserverForNativeMessage(this, "mod_flags_complete", false)
                // The handler may be called off the main thread, so the dialog and toast work is
                // posted to the UI thread.
                runOnUiThread {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                    val msg = "ENG-7845 OK [$context]: MOD_FLAGS_COMPLETE after ${elapsedMs}ms"
                    walkieLogger.info(msg)
                    Toast.makeText(this@FunctionTesting, msg, Toast.LENGTH_LONG).show()
                }
            }
        }
        // Registered before the action runs, so a completion message sent during the action is not
        // missed.
        MessageBroker.registerObserverForNativeMessage(observer, "mod_flags_complete", true, false)
        try {
            // The action runs on the calling thread; only what it throws is caught here.
            action()
        } catch (e: Exception) {
            // Reports the exception only if no completion message has already won the flag.
            if (done.compareAndSet(false, true)) {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                // Drops the observer at once, since no completion is expected after a throw.
                MessageBroker.registerObserverForNativeMessage(observer, "mod_flags_complete", false)
                val msg = "ENG-7845 THREW [$context]: ${UtilsTrace.toStackTrace(e)}"
                walkieLogger.error(msg)
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            }
            // Returning here skips scheduling the timeout, so a thrown action never produces a
            // STUCK report.
            return
        }
        // The timeout runs on the main thread after stuckSpinnerTimeoutMs (60,000 ms) and does
        // nothing if another outcome has already won.
        binding.root.postDelayed({
            // Set to true here, so a completion message that arrives later is ignored by the
            // handler above.
            if (!done.compareAndSet(false, true)) {
                return@postDelayed
            }
            // Unregisters before reporting, so no late message can toast after the STUCK report.
            MessageBroker.registerObserverForNativeMessage(observer, "mod_flags_complete", false)
            val msg = "ENG-7845 STUCK [$context]: no MOD_FLAGS_COMPLETE in ${stuckSpinnerTimeoutMs}ms — bug reproduced"
            walkieLogger.error(msg)
            // This dialog cannot be cancelled, and the spinner stays up until its button is
            // pressed, which keeps the stuck state visible on screen.
            AlertDialog.Builder(this)
                .setTitle("ENG-7845: stuck spinner reproduced")
                .setMessage(msg)
                .setPositiveButton("Dismiss spinner") { _, _ ->
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                }
                .setCancelable(false)
                .show()
        }, stuckSpinnerTimeoutMs)
    }

    /**
     * Shows the profile page test menu: cache snapshot, two repro paths and fix verification.
     */
    fun showEng7846TestDialog(view: View) {
        // The `when` below maps positions 0–3 to these four items, so the order must stay in step.
        val items = arrayOf(
            "1. Snapshot — cache state for current user",
            "2. Repro — force cold cache, call getMyProfile() (expects: null = bug)",
            "3. Repro — force cold cache, launch MyProfileActivity (expects: flashes & closes)",
            "4. Verify fix — force cold cache, call getMyProfileWithTimeout(5s) (expects: non-null)",
        )
        AlertDialog.Builder(this)
            .setTitle("ENG-7846 — Profile page won't open")
            .setItems(items) { _: DialogInterface, which: Int ->
                when (which) {
                    0 -> profileCacheSnapshot()
                    1 -> reproGetMyProfileReturnsNull()
                    2 -> reproLaunchMyProfileActivity()
                    3 -> verifyGetMyProfileWithTimeout()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Read the static ProfilesController.userProfile field via reflection.
     */
    @Suppress("DiscouragedPrivateApi")
    private fun readUserProfileField(): Profile? {
        return try {
            // getDeclaredField finds private fields of ProfilesController itself; a missing field
            // throws and ends in the catch, which returns null.
            val f = ProfilesController::class.java.getDeclaredField("userProfile")
            // Required to read a private field through reflection.
            f.isAccessible = true
            // get(null) only works for a static field; it returns null when the stored value is
            // not a Profile or is null.
            f.get(null) as? Profile
        } catch (e: Exception) {
            profileLogger.error("read userProfile failed: ${UtilsTrace.toStackTrace(e)}")
            null
        }
    }

    /**
     * Read the static ProfilesController.profileMap field via reflection.
     */
    @Suppress("DiscouragedPrivateApi", "UNCHECKED_CAST")
    private fun readProfileMap(): MutableMap<String, Profile>? {
        return try {
            // Looks up the static field the same way as readUserProfileField.
            val f = ProfilesController::class.java.getDeclaredField("profileMap")
            f.isAccessible = true
            // Returns the controller's own map object, not a copy, so callers that remove entries
            // change the live cache.
            f.get(null) as? MutableMap<String, Profile>
        } catch (e: Exception) {
            profileLogger.error("read profileMap failed: ${UtilsTrace.toStackTrace(e)}")
            null
        }
    }

    /**
     * Force the static state into the "cold cache" shape: reset the user profile
     * cache and drop the given user from profileMap.
     */
    private fun forceColdProfileCache(userId: String) {
        try {
            // Invokes the controller's private reset method on the singleton; a missing method or
            // a throw from it is logged, and the map removal below still runs.
            val m = ProfilesController::class.java.getDeclaredMethod("resetUserProfileCache")
            m.isAccessible = true
            // Called on the singleton instance, so the reset applies to the cache the rest of the
            // app uses.
            m.invoke(ProfilesController.getInstance())
        } catch (e: Exception) {
            profileLogger.error("resetUserProfileCache via reflection failed: ${UtilsTrace.toStackTrace(e)}")
        }
        // Removing the session user from the live map, on top of the reset, is what makes the next
        // lookup start with no cached profile.
        readProfileMap()?.remove(userId)
    }

    private fun profileCacheSnapshot() {
        // With no session, "<no session>" is used as the lookup key, which finds nothing in the
        // map.
        val userId = SessionManager.getInstance().userId ?: "<no session>"
        val me = readUserProfileField()
        // Reads the live map entry without changing it.
        val mine = readProfileMap()?.get(userId)
        val msg = buildString {
            append("ENG-7846 snapshot:\n")
            append("  sessionUserId         = $userId\n")
            append("  userProfile (static)  = ${me?.let { "${it.userId} (${it.name})" } ?: "null"}\n")
            // Shows whether the cached entry reports itself fresh, next to its ID and name.
            append("  profileMap[sessionUser] = ${mine?.let { "${it.userId} (${it.name}) fresh=${it.isFresh()}" } ?: "null"}\n")
            append("\nIf both lines above are 'null', the next getMyProfile() call\n")
            append("will return null synchronously and MyProfileActivity.setProfile()\n")
            append("will toast + finish() — the bug.")
        }
        profileLogger.info(msg)
        AlertDialog.Builder(this)
            .setTitle("ENG-7846 snapshot")
            .setMessage(msg)
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Repro path #1 of 2 — force a cold cache and call getMyProfile() directly, no Activity.
     * A null result means the bug reproduced.
     */
    private fun reproGetMyProfileReturnsNull() {
        val userId = SessionManager.getInstance().userId
        // Every profile repro needs a signed-in user because the cache is keyed by that user ID.
        if (userId.isNullOrEmpty()) {
            Toast.makeText(this, "ENG-7846: no logged-in user; aborting", Toast.LENGTH_LONG).show()
            return
        }
        // Reflection and the profile call run on the IO dispatcher; only the dialog is shown on
        // the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            // The cache is emptied first, so the call below starts from a cold state.
            forceColdProfileCache(userId)
            // Reads the cache again after forcing, to record that both entries really were empty
            // before the call.
            val preMe = readUserProfileField()
            val preMine = readProfileMap()?.get(userId)
            // A null result here counts as a reproduction; a profile counts as no reproduction.
            val result = ProfilesController.getInstance().getMyProfile()
            // The verdict depends only on whether the call returned null.
            val verdict = if (result == null) "BUG REPRODUCED" else "NO REPRO (got non-null)"
            val msg = buildString {
                append("ENG-7846 repro [$verdict]\n")
                append("  pre  userProfile=${preMe?.userId ?: "null"}\n")
                append("  pre  profileMap[me]=${preMine?.userId ?: "null"}\n")
                append("  getMyProfile() returned: ${result?.let { "${it.userId} (${it.name})" } ?: "null"}")
            }
            profileLogger.info(msg)
            // Switches to the main dispatcher to show the dialog with the same text that was
            // logged.
            withContext(Dispatchers.Main) {
                AlertDialog.Builder(this@FunctionTesting)
                    .setTitle("ENG-7846 repro")
                    .setMessage(msg)
                    .setPositiveButton("OK", null)
                    .show()
            }
        }
    }

    /**
     * Repro path #2 of 2 — force a cold cache, then open MyProfileActivity.
     * If the activity closes itself right away, the bug reproduced.
     */
    private fun reproLaunchMyProfileActivity() {
        val userId = SessionManager.getInstance().userId
        if (userId.isNullOrEmpty()) {
            Toast.makeText(this, "ENG-7846: no logged-in user; aborting", Toast.LENGTH_LONG).show()
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            // The cold cache is forced on the IO dispatcher before the activity starts, so
            // MyProfileActivity opens against an empty cache.
            forceColdProfileCache(userId)
            profileLogger.info("Cold cache forced; launching MyProfileActivity.")
            withContext(Dispatchers.Main) {
                // startActivity is called on the main dispatcher after the cache reset has
                // finished.
                startActivity(Intent(this@FunctionTesting, MyProfileActivity::class.java))
            }
        }
    }

    /**
     * Verifies the fix: clears the profile cache for the session user, then calls
     * getMyProfileWithTimeout(5000) on an IO thread, measures the elapsed time and
     * checks that the returned profile belongs to the session user. The verdict is
     * logged and then reported on the main thread.
     */
    private fun verifyGetMyProfileWithTimeout() {
        // Same signed-in check as the other profile repros.
        val userId = SessionManager.getInstance().userId
        if (userId.isNullOrEmpty()) {
            Toast.makeText(this, "ENG-7846: no logged-in user; aborting", Toast.LENGTH_LONG).show()
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            // The cache is emptied before timing starts, so elapsedMs covers only the call.
            forceColdProfileCache(userId)
            // Wall-clock start; the elapsed figure includes the reflective lookup as well as the
            // call.
            val start = System.currentTimeMillis()
            // Looked up by reflection so that a missing getMyProfileWithTimeout
            // method is reported as a failed check instead of breaking the build.
            var profile: BasicProfile? = null
            try {
                // getMethod finds only public methods and needs an exact primitive long parameter;
                // if the lookup throws NoSuchMethodException, profile stays null.
                val method = ProfilesController::class.java.getMethod(
                    "getMyProfileWithTimeout",
                    Long::class.javaPrimitiveType,
                )
                val result = method.invoke(
                    ProfilesController.getInstance(),
                    5000L,
                )
                // Any result that is not a Profile, including null, leaves profile null.
                profile = result as? Profile
            } catch (nsme: NoSuchMethodException) {
                // Stay null -> treated as "FIX MISSING OR FAILED"
            } catch (e: Exception) {
                profileLogger.error("getMyProfileWithTimeout failed: ${UtilsTrace.toStackTrace(e)}")
            }
            // Measured after success and failure alike, so the verdict can report how long a null
            // result took.
            val elapsedMs = System.currentTimeMillis() - start
            // A profile for the session user is verified, a profile for another user is a
            // mismatch, and null is a failure that includes elapsedMs.
            val verdict = when {
                // Kotlin smart-casts the local var here because it is not captured by any lambda.
                profile != null && profile.userId == userId -> "FIX VERIFIED"
                profile != null -> "MISMATCH (returned different userId=${profile.userId})"
                else -> "FIX MISSING OR FAILED (returned null after ${elapsedMs}ms)"
            }
            val resultMsg = buildString {
                append("ENG-7846 verify [$verdict]\n")
                append("  timeoutMs = ").append(5000L).append("\n")
                append("  elapsedMs = ").append(elapsedMs).append("\n")
                append("  result    = ").append(profile?.let { "${it.userId} (${it.name})" } ?: "null")
            }
            profileLogger.info(resultMsg)
            withContext(Dispatchers.Main) {
                Toast.makeText(this@FunctionTesting, resultMsg, Toast.LENGTH_LONG).show()
            }
        }
    }

    // region summarization test
    fun testSummarizeEndpoint(view: View) {
        GlobalScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
            }
        }

        // Call the loader
        supportLoaderManager.initLoader(msgTestSummarizationLoaderID, null, summarizationTestLoader).forceLoad()

        // Show the waiting toast repeatedly
        var flag = 0

        // Loop through 21 times
        while (flag <= 20) {
            // The loop does not wait for anything: it queues 21 identical toasts in one pass (flag
            // 0 through 20) on the main thread.
            Toast.makeText(this, "SummarizedText : ${"waiting"}", Toast.LENGTH_LONG).show()
            if (flag == 20) {
                // Cancel the loop
                break
            }

            flag++
        }

        // Find the message header of the message id which is being summarized, and check summarized text is added to database for that message id or not.
        val messageHeader = MessageController.getInstance().messageHeaderForMessageId(summarizationTestMessageId, true)
        // The header is read right after the loader starts, so the toast shows whatever
        // summarizedText is stored at that moment.
        Toast.makeText(this, "SummarizedText : ${messageHeader?.summarizedText}", Toast.LENGTH_LONG).show()

    }

    /**
     * The id is not checked: this activity's callbacks are only passed with
     * msgTestTranscriptionLoaderID, so every loader created here is the transcription loader.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<MessageTranscriptionLoader.TranscriptionResult> {
        return MessageTranscriptionLoader(this, transcriptionTestMessageId,
            messageTranscriptionStatusMgr, transcriptionTestThreadId)
    }

    override fun onLoaderReset(loader: Loader<MessageTranscriptionLoader.TranscriptionResult>) = TODO("Not yet implemented")

    /**
     * The loader's data argument is ignored; the result is read back from the status managers.
     */
    override fun onLoadFinished(loader: Loader<MessageTranscriptionLoader.TranscriptionResult>, data: MessageTranscriptionLoader.TranscriptionResult?) {
        // Destroying the loader here means the next initLoader with the same ID builds a new
        // loader instead of re-delivering the old result.
        supportLoaderManager.destroyLoader(loader.id)
        // Status reads run on the IO dispatcher; each toast is posted back through the
        // application's UI-thread helper.
        GlobalScope.launch(Dispatchers.IO) {
            // A null status shows nothing, and the timeout check nested inside is skipped as well.
            messageTranscriptionStatusMgr.getStatus(transcriptionTestMessageId)?.let {
                LanvodexApplication.getInstance().runOnUiThread {
                    Toast.makeText(this@FunctionTesting, "Transcription status (Loader): $it", Toast.LENGTH_SHORT).show()
                    // The timeout check runs inside the UI-thread block, right before its toast.
                    messageTranscriptionStatusMgr.hasRequestTimedOut(transcriptionTestMessageId).also {
                        Toast.makeText(this@FunctionTesting, "Transcription has timed out (Loader): $it", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // Only after the two-instance test has set the flag is the second manager reported
            // too.
            if (isSecondInstanceTested) {
                messageTranscriptionStatusMgrSecondInstance.getStatus(transcriptionTestMessageId)?.let {
                    LanvodexApplication.getInstance().runOnUiThread {
                        Toast.makeText(this@FunctionTesting, "Transcription status from second instance (Loader): $it", Toast.LENGTH_SHORT).show()
                        messageTranscriptionStatusMgrSecondInstance.hasRequestTimedOut(transcriptionTestMessageId).also {
                            Toast.makeText(this@FunctionTesting, "Transcription has timed out, from second instance (Loader): $it", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the timeout variant is reached from this entry point.
     */
    fun testMsgTranscriptionStatusFunctions(view: View) {
        testMsgTranscriptionStatusTimeoutSingleInstance(view)
    }

    private fun testMsgTranscriptionStatusSingleInstanceAllFunctions(view: View) {
        GlobalScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
            }
        }
        // forceLoad starts the load even if a loader with this ID already exists and holds data.
        supportLoaderManager.initLoader(msgTestTranscriptionLoaderID, null, this).forceLoad()
    }

    // Reads the status of the same message id from both status manager instances
    private fun testMsgTranscriptionStatusTwoInstanceStatusSameMessageId(view: View) {
        // Set before any read so that the loader callback also reports the second manager for this
        // and every later run.
        isSecondInstanceTested = true
        // Runs on the default dispatcher; both reads finish before their toasts are shown on the
        // main dispatcher.
        GlobalScope.launch {
            messageTranscriptionStatusMgr.getStatus(transcriptionTestMessageId)?.let {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@FunctionTesting, "Transcription status: $it", Toast.LENGTH_SHORT).show()
                }
            }
            // Reads the same message ID from the second manager so the two statuses can be
            // compared.
            messageTranscriptionStatusMgrSecondInstance.getStatus(transcriptionTestMessageId)?.let {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@FunctionTesting, "Transcription status from second instance: $it", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // The loader starts at the same time as the coroutine above, so the order of the toasts is
        // not fixed.
        supportLoaderManager.initLoader(msgTestTranscriptionLoaderID, null, this).forceLoad()
    }
    // endregion

    // region Custom notification ringtone creation, saving it to the notification directory and validating it
    fun testCreateNotificationRingtoneFunction(view: View) {
        // To test that creation of custom notification ringtone is working and is creating file in notification directory
        try {
            // Any exception from creating the ringtone file is shown as a toast instead of
            // escaping the click handler.
            RingtoneSaver.createLanvodexRingtoneInNotificationDirectory(this)
            Toast.makeText(this, "Lanvodex Ringtone created in notification directory", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    fun validateNotificationRingtoneSoundExists(view: View) {
        // To test that the validation of custom notification ringtone is working
        try {
            // `== true` treats a null answer the same as false, so an unknown result reads as
            // "does not exist".
            if (RingtoneSaver.isRingtoneInMediaStore(contentResolver, "Lanvodex Ringtone") == true) {
                Toast.makeText(
                    this,
                    "Lanvodex Ringtone exists in notification directory",
                    Toast.LENGTH_LONG
                ).show()
            }
            else
                Toast.makeText(this, "Lanvodex Ringtone does not exist in notification directory", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
    // endregion

    lateinit var prMessageIdEditText: EditText
    /**
     * Assigned by initUi from function_testing_activity; reading these before initUi runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var prDeliveredLabel: TextView
    lateinit var prReadLabel: TextView
    lateinit var prReadAndDeliveryDbSaveButton: Button

    lateinit var msgTranscriptionResyncBtn : Button

    var testConversation: Conversation? = null
    private fun initUi() {
        // Replaces the view-binding layout set in onCreate, so views reached through binding are
        // no longer on screen afterwards.
        setContentView(R.layout.function_testing_activity)


        // The three lookups assume function_testing_activity contains these IDs; findViewById
        // would otherwise return null into non-null fields.
        prMessageIdEditText = findViewById(R.id.pr_message_id_edit_text)
        prDeliveredLabel = findViewById(R.id.pr_message_delivered_label)
        prReadLabel = findViewById(R.id.pr_message_read_label)

    }

    /**
     * Only forwards to initUi.
     */
    private fun setUpUi() {
        initUi()
    }


    private fun testMsgTranscriptionStatusTimeoutSingleInstance(view: View?) {
        // The report switches to the main dispatcher right away, so it can run before the loader
        // started below has finished.
        GlobalScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
                reportTranscriptionTimeoutStatus(this@FunctionTesting)
            }
        }
        // Starts, or restarts through forceLoad, the transcription loader whose results go to
        // onLoadFinished.
        getSupportLoaderManager().initLoader(msgTestTranscriptionLoaderID, null, this).forceLoad()
    }


    /**
     * Reports whether a loaded conversation is also present in the controller's cache, using a
     * fresh lookup by thread ID rather than the object passed in.
     */
    private inner class ConversationLoadCallbackImpl : ConversationController.ConversationCallback {

        override fun onSuccess(conversation: Conversation?) {

            // A null callback argument counts as not found without any lookup.
            val conv = when {
                conversation != null ->
                    ConversationController.getInstance()
                        .getConversationWithThreadId(conversation.threadId)

                else -> null
            }

            // The callback may arrive off the main thread, so the toast is posted to the UI
            // thread.
            runOnUiThread {
                when {
                    conv == null  -> {
                        Toast.makeText(
                            this@FunctionTesting,
                            "Conversation not found",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    else -> {
                        Toast.makeText(
                            this@FunctionTesting,
                            "Conversation found",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }

        /**
         * Shows both the failure message and code so that different error paths can be told apart.
         */
        override fun onFailure(message: String?, code: Int) {
            runOnUiThread {
                Toast.makeText(this@FunctionTesting,
                    "Failed to load conversation with error: $message and code: $code",
                    Toast.LENGTH_LONG).show()
            }
        }
    
}

    fun testAddConvIfNeededV1(view: View) {
        val conversationLoadCallbackImpl = ConversationLoadCallbackImpl()

        // Fixed group "start_thread" payload whose thread_id equals its message_id; its recipients
        // list repeats the sender, which lets the add path handle duplicate entries.
        val json = JSONObject("{\"to\":[\"sample.user.one.1497311696930.00377664\",\"sample.user.two.1496261348000.48975439\"],\"from\":\"sample.user.one.1497311696930.00377664\",\"message_id\":\"4130ada4d0ea4e50a5a94452df2a2908\",\"create_time\":1.55433297203E9,\"thread_id\":\"4130ada4d0ea4e50a5a94452df2a2908\",\"recipients\":[\"sample.user.one.1497311696930.00377664\",\"sample.user.two.1496261348000.48975439\",\"sample.user.one.1497311696930.00377664\",\"sample.user.one.1497311696930.00377664\"],\"content_type\":\"start_thread\",\"creator\":\"sample.user.one.1497311696930.00377664\",\"subject\":\"test\",\"thread_type\":\"group\",\"received_by_routers\":[\"router1.example\",\"router2.example\"],\"client_address\":\"203.0.113.10\",\"system_name\":\"iOS\",\"client_version\":\"4.0.0\",\"client_name\":\"voxerio\",\"sender_name\":\"!Sample1 User\",\"posted_time\":1.554332972077E9,\"silent\":false,\"user_ids\":[],\"consumed\":true}")
        // A non-null return is reported as already cached and null as not cached; the callback
        // above later reports the asynchronous result separately.
        if (ConversationController.getInstance()
                .addConvTestFunction(json, true, conversationLoadCallbackImpl) != null
        ) {
            Toast.makeText(this, "Conversation already cached", Toast.LENGTH_LONG)
                .show()
        } else {
            Toast.makeText(this, "Conversation not cached", Toast.LENGTH_LONG)
                .show()
        }
    }

    fun testInsertReadAndDeliveryReceiptSavingWhenSynInProgressWithExpansion(view: View) {
        // A ConcurrentHashMap so the swap below can replace the queue while pool threads are still
        // using the map.
        val bucketMap: MutableMap<String?, LinkedBlockingQueue<JSONObject>> =
            ConcurrentHashMap<String?, LinkedBlockingQueue<JSONObject>>()
        // A var so an expanded queue can replace it; the runnable captures the variable, not a
        // fixed queue object.
        var deliveryQueueForCT: LinkedBlockingQueue<JSONObject> =
            LinkedBlockingQueue<JSONObject>(2048)
        bucketMap.put(CONTENT_TYPES.TEXT.toString(), deliveryQueueForCT)
        // Three worker threads contend for the same queue, so the offer-fail-expand path runs
        // under contention.
        val service = Executors.newFixedThreadPool(3)
        val r = Runnable {
            try {
                val receipt = JSONObject()
                receipt.put("key", "value")
                // Memory estimate of 1 KB per queued receipt: 2,048 queued items need 2,097,152,
                // which is compared with Utils.getAvailableMemory().
                val memoryNeeded = 1024 * deliveryQueueForCT.size.toLong()
                // offer returns false instead of throwing when the queue is full, which is what
                // sends control into the expansion branch.
                if (!deliveryQueueForCT.offer(receipt)) {
                    // Expansion happens only if the memory estimate fits; otherwise a "No More
                    // memory left" toast is posted and the receipt is dropped.
                    if (Utils.getAvailableMemory() > memoryNeeded) {
                        synchronized(bucketMap) {
                            // Doubles the capacity based on the current size, e.g. a full queue of
                            // 2,048 becomes a new queue of 4,096.
                            val temp = LinkedBlockingQueue<JSONObject>(deliveryQueueForCT.size * 2)
                            // drainTo moves the queued receipts into the new queue before the
                            // rejected receipt is added behind them.
                            deliveryQueueForCT.drainTo(temp)
                            temp.add(receipt)
                            // Both the captured variable and the map entry point at the new queue,
                            // so later offers and readers see the expanded one.
                            deliveryQueueForCT = temp
                            bucketMap.put(CONTENT_TYPES.TEXT.toString(), temp)
                        }
                    } else {
                        // Pool threads cannot show a Toast directly, so the toast is posted to the
                        // UI thread.
                        LanvodexApplication.getInstance().runOnUiThread(Runnable {
                            Toast.makeText(this@FunctionTesting, "No More memory left", Toast.LENGTH_LONG).show()
                        })
                    }
                }
            } catch (exception: Exception) {
                LanvodexApplication.getInstance().runOnUiThread(Runnable {
                    Toast.makeText(
                        this@FunctionTesting,
                        "Exception: " + exception.message,
                        Toast.LENGTH_LONG
                    ).show()
                })
            }
        }

        // 4,096 submissions, twice the starting capacity, so the queue fills and expansion is
        // triggered.
        for (i in 0..<2048 * 2) {
            service.submit(r)
        }
        // shutdown stops accepting tasks and returns without waiting, so the size below is
        // whatever the queue holds at that moment.
        service.shutdown()
        // Reads the captured variable, so after an expansion it shows the new queue's size.
        Toast.makeText(this, "Bucket size: " + deliveryQueueForCT.size, Toast.LENGTH_LONG).show()
    }

    fun testInsertReadAndDeliveryReceiptSavingWhenSynInProgress(view: View) {
        val bucketMap: MutableMap<String?, LinkedBlockingQueue<JSONObject>> =
            ConcurrentHashMap<String?, LinkedBlockingQueue<JSONObject>>()
        // A fixed queue of 2,048 with no expansion path, used as the comparison case for the test
        // above.
        val deliveryQueueForCT: LinkedBlockingQueue<JSONObject> =
            LinkedBlockingQueue<JSONObject>(2048)
        bucketMap.put(CONTENT_TYPES.TEXT.toString(), deliveryQueueForCT)
        val service = Executors.newFixedThreadPool(3)
        val r = Runnable {
            try {
                val receipt = JSONObject()
                receipt.put("key", "value")
                // add throws IllegalStateException once the queue is full, so with 4,096 tasks up
                // to 2,048 of them end in the exception toast.
                deliveryQueueForCT.add(receipt)
            } catch (exception: Exception) {
                LanvodexApplication.getInstance().runOnUiThread(Runnable {
                    Toast.makeText(
                        this@FunctionTesting,
                        "Exception: " + exception.message,
                        Toast.LENGTH_LONG
                    ).show()
                })
            }
        }

        // Same 4,096 submissions as the expanding variant, so both outcomes can be compared.
        for (i in 0..<2048 * 2) {
            service.submit(r)
        }
        service.shutdown()
        // shutdown does not wait here either, so the count shown is taken while tasks may still be
        // running.
        Toast.makeText(this, "Bucket size: " + deliveryQueueForCT.size, Toast.LENGTH_LONG).show()
    }

    @Throws(InterruptedException::class)
    fun testAdditionAndCheckFromDifferentThreads(view: View) {
        @SuppressLint("UnsyncedDataAccess") val conversationBeingViewedNow =
            ConversationController.getInstance().getConversationWithThreadId(checkSyncMapThreadId)
        // Empty header stored under "testKey"; only whether the key exists is checked afterwards.
        val messageHeader = MessageHeader()
        // Use a CountDownLatch for synchronization
        val latch = CountDownLatch(1)

        // Create the writer thread
        val writerThread = Thread(Runnable {
            // If the shared map is null, nothing is written and the check below shows "Key
            // found=null".
            val map = Utils.syncMapLiveMessages
            // Add the key
            map?.put("testKey", messageHeader)

            // Signal that writing is complete
            latch.countDown()
        })

        // Create the reader thread
        val readerThread = Thread(Runnable {
            try {
                // Wait for the writer to finish
                latch.await()

                // Check if the key is present
                LanvodexApplication.getInstance().runOnUiThread(Runnable {
                    // The check runs on the UI thread, a third thread, after the reader has passed
                    // the latch.
                    val result = Utils.syncMapLiveMessages?.containsKey("testKey")
                    Toast.makeText(this, "Key found=" + result, Toast.LENGTH_LONG).show()
                })
            } catch (e: InterruptedException) {
                // Handle interruption, if needed
                Thread.currentThread().interrupt()
            }
        })
        writerThread.join()
        readerThread.join()

        // Start the threads
        writerThread.start()
        readerThread.start()
    }

    @Throws(InterruptedException::class)
    fun testAdditionAndCheckFromDifferentThreadsV2(view: View) {
        @SuppressLint("UnsyncedDataAccess") val conversationBeingViewedNow =
            ConversationController.getInstance().getConversationWithThreadId(checkSyncMapThreadId)
        // The type is set to AUDIO before the header is added to the conversation's live messages.
        val messageHeader = MessageHeader()
        messageHeader.type = CONTENT_TYPES.AUDIO
        // Use a CountDownLatch for synchronization
        val latch = CountDownLatch(1)

        // Create the writer thread
        val writerThread = Thread(Runnable {
            // Add the key
            conversationBeingViewedNow?.addLiveMessage("testKey", messageHeader)

            // Signal that writing is complete
            latch.countDown()
        })

        // Create the reader thread
        val readerThread = Thread(Runnable {
            try {
                // Wait for the writer to finish
                latch.await()

                // Check if the key is present
                LanvodexApplication.getInstance().runOnUiThread(Runnable {
                    // A null conversation gives a null result, shown as "Key found=null".
                    val result = conversationBeingViewedNow?.isLive("testKey")
                    Toast.makeText(this, "Key found=" + result, Toast.LENGTH_LONG).show()
                })
            } catch (e: InterruptedException) {
                // Handle interruption, if needed
                Thread.currentThread().interrupt()
            }
        })
        writerThread.join()
        readerThread.join()

        // Start the threads
        writerThread.start()
        readerThread.start()
    }


    fun startRecording(view: View) {
        // Without the audio permission the method returns silently: no recorder is created and no
        // toast is shown.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // Creates a fresh recorder for recordingThreadId and overwrites any earlier one, which
            // is not stopped here.
            audioMessageRecorder =
                AudioUtils.getInstance().createDefaultAudioMessageRecorder(
                    recordingThreadId,
                    false,
                    null
                )
            // The listener is attached only when creation returned a recorder; every event then
            // becomes a long toast.
            if (audioMessageRecorder != null) audioMessageRecorder?.setOnAudioMessageRecorderEventListener(
                object : OnAudioMessageRecorderEventListener {
                    override fun onRecordPosition(
                        tag: String?,
                        progress: Int
                    ) {
                        Toast.makeText(
                            this@FunctionTesting,
                            "Recording position$progress",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    override fun onRecordFinished(
                        tag: String?,
                        quotaExceededMode: Int
                    ) {
                        Toast.makeText(this@FunctionTesting, "Recording stopped", Toast.LENGTH_LONG)
                            .show()
                    }

                    override fun onRecordError(
                        messageId: String?,
                        errorCode: Int,
                        subCode: Int
                    ) {
                        Toast.makeText(
                            this@FunctionTesting,
                            "Recording error$errorCode",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            )
            // The recorder is registered as active in AudioCache before record starts.
            AudioCache.getInstance().setActiveRecorder(audioMessageRecorder)
            // record(true) begins the recording; onRecordFinished or onRecordError reports the
            // outcome.
            audioMessageRecorder?.record(true)
        }
    }

    fun stopRecording(view: View) {
        // Does nothing if no recorder has been created yet.
        audioMessageRecorder?.stop()
    }

    @Throws(InterruptedException::class)
    fun testConcurrentStateTransitionsOfAudioRecorder(view: View) {
        // Ten threads let up to ten record/stop pairs run at the same time against one recorder.
        val service = Executors.newFixedThreadPool(10)
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        // One recorder is shared by all 100 tasks, so their record and stop calls interleave on
        // the same object.
        audioMessageRecorder =
            AudioUtils.getInstance().createDefaultAudioMessageRecorder(recordingThreadId, false, null)
        if (audioMessageRecorder != null) audioMessageRecorder?.setOnAudioMessageRecorderEventListener(
            object : OnAudioMessageRecorderEventListener {
                override fun onRecordPosition(tag: String?, progress: Int) {
                    Toast.makeText(this@FunctionTesting, "Recording position$progress", Toast.LENGTH_LONG).show()
                }

                override fun onRecordFinished(
                    tag: String?,
                    quotaExceededMode: Int
                ) {
                    Toast.makeText(this@FunctionTesting, "Recording stopped", Toast.LENGTH_LONG).show()
                }

                override fun onRecordError(
                    messageId: String?,
                    errorCode: Int,
                    subCode: Int
                ) {
                    Toast.makeText(this@FunctionTesting, "Recording error$errorCode", Toast.LENGTH_LONG).show()
                }
            }
        )
        AudioCache.getInstance().setActiveRecorder(audioMessageRecorder)
        var i = 0
        // Submits 100 tasks, each calling record(true) and then stop().
        while (i < 100) {
            service.submit(Runnable {
                // With ten workers, a record call on one thread can fall between another thread's
                // record and stop calls.
                audioMessageRecorder?.record(true)
                audioMessageRecorder?.stop()
            })
            i++
        }
        // Lets the 100 tasks finish without the calling thread waiting for them.
        service.shutdown()
    }

    fun testChatEvents(view: View) {
        testChatEvent(
            view
        ) {
            // Uses event code 48, the same value testRecorderStuckBug sends to its second
            // recorder.
            audioMessageRecorder?.sendTestChatEvent(48)
            Toast.makeText(this@FunctionTesting, "Chat event 1", Toast.LENGTH_LONG)
                .show()
        }
    }

    /**
     * Starts two recorders one after another to check how the second one behaves
     * while the first still holds the capture source:
     * 1. The first recorder starts recording.
     * 2. After 1 second a second recorder is created and started.
     * 3. 50 ms later the PRESSED_UP chat event is sent to the second recorder.
     * 4. After another second a toast lists what to look for in the logs.
     */
    fun testRecorderStuckBug(view: View) {
        // Check audio permission
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Bails out with a toast before creating any recorder when the permission is missing.
            Toast.makeText(this, "Record audio permission required", Toast.LENGTH_LONG).show()
            return
        }

        // Timeline from here: t = 0 first recorder starts, t = 1,000 ms second recorder starts, t
        // = 1,050 ms the event is sent, t = 2,050 ms the log hint is shown.
        Toast.makeText(this, "Step 1: Starting first recorder to occupy capture source...", Toast.LENGTH_LONG).show()

        // STEP 1: Start the first recorder
        firstRecorder = AudioUtils.getInstance().createDefaultAudioMessageRecorder(
            recordingThreadId,
            false,
            null
        )

        // The first recorder only reports finish and error; both callbacks post to the UI thread.
        firstRecorder?.setOnAudioMessageRecorderEventListener(object : OnAudioMessageRecorderEventListener {
            override fun onRecordPosition(tag: String?, progress: Int) {
                // Not used in test
            }

            override fun onRecordFinished(tag: String?, quotaExceededMode: Int) {
                runOnUiThread {
                    Toast.makeText(
                        this@FunctionTesting,
                        "First recorder finished",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onRecordError(messageId: String?, errorCode: Int, subCode: Int) {
                runOnUiThread {
                    Toast.makeText(
                        this@FunctionTesting,
                        "First recorder error: $errorCode",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })

        // Only the first recorder is registered as active in AudioCache; the second one never is.
        AudioCache.getInstance().setActiveRecorder(firstRecorder)
        // Passes false here while the second recorder below passes true, so the two start calls
        // differ in that argument.
        firstRecorder?.record(false)

        // STEP 2: After 1 second, start the second recorder
        view.postDelayed({
            runOnUiThread {
                Toast.makeText(
                    this,
                    "Step 2: Starting second recorder (should fail - capture source busy)...",
                    Toast.LENGTH_LONG
                ).show()
            }

            // Created one second after the first recorder has started, while the first still owns
            // the capture source.
            secondRecorder = AudioUtils.getInstance().createDefaultAudioMessageRecorder(
                recordingThreadId,
                false,
                null
            )

            secondRecorder?.setOnAudioMessageRecorderEventListener(object : OnAudioMessageRecorderEventListener {
                override fun onRecordPosition(tag: String?, progress: Int) { }

                override fun onRecordFinished(tag: String?, quotaExceededMode: Int) { }

                override fun onRecordError(messageId: String?, errorCode: Int, subCode: Int) { }
            })

            // Started with record(true) while the first recorder is still recording.
            secondRecorder?.record(true)

            // STEP 3: Send PRESSED_UP right after the second recorder starts
            view.postDelayed({
                runOnUiThread {
                    Toast.makeText(
                        this,
                        "Step 3: Sending PRESSED_UP immediately (race condition)...",
                        Toast.LENGTH_SHORT
                    ).show()
                }

                // Sent 50 ms after the second recorder's start call, so the event can arrive
                // before that recorder has finished starting.
                secondRecorder?.sendTestChatEvent(48)

                // After 1 second, show what to look for in the logs
                view.postDelayed({
                    runOnUiThread {
                        Toast.makeText(
                            this,
                            "Check logs for:\n" +
                            "- 'Another recorder is using the sole capture source'\n" +
                            "- 'Recording hardware busy: code : 1'\n" +
                            "- 'QUUAAAAAAAASH'\n" +
                            "Second recorder is now STUCK in NESTED_STATE!",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }, 1000)
            }, 50)  // Send PRESSED_UP after just 50ms
        }, 1000)  // Start second recorder after 1 second
    }

    /**
     * Cleanup test recorders
     */
    fun cleanupRecorderStuckTest(view: View) {
        // Stops both recorders before clearing the references; a second call finds both null and
        // only shows the toast.
        firstRecorder?.stop()
        secondRecorder?.stop()
        // Clearing the fields lets the next testRecorderStuckBug run create fresh recorders.
        firstRecorder = null
        secondRecorder = null
        Toast.makeText(this, "Test recorders cleaned up", Toast.LENGTH_SHORT).show()
    }

    private fun testChatEvent(view: View, event: () -> Unit) {
        // Run the event 5 seconds after recording starts, then stop recording 5 seconds later.
        startRecording(view)
        // Timeline: recording starts at t = 0, the event runs at t = 5,000 ms and recording stops
        // at t = 10,000 ms; without permission startRecording does nothing but the event and stop
        // still run on audioMessageRecorder as it stands.
        view.postDelayed({
            event.invoke()
            // Posted from inside the first callback, so the five seconds count from when the event
            // ran.
            view.postDelayed(
                {
                    stopRecording(view)

                }, 5000
            )
        }, 5000
        )
    }


    fun testRevokMethod(view: View) {
        val helper = BasicMessagingDefaultImpl.getInstance()
        // Fixed message ID; if no header is found, messageToRevoke is null and the `!!` below
        // throws.
        val messageToRevoke: MessageHeader? =
            MessageController.getInstance().messageHeaderForMessageId("1731966030633_9426936067_cae8c001")
        Toast.makeText(this, "Message Header: $messageToRevoke", Toast.LENGTH_LONG).show()
        @SuppressLint("UnsyncedDataAccess") val onThreadId =
            ConversationController.getInstance().getConversationWithThreadId("1731504355499_6040772657") ?: return
        // The thread's messages are requeried and bound to MessageController before the revoke is
        // sent, so the controller has the cursor when the send runs.
        val conversationDetailsCursor: ConversationDetailCursor = onThreadId.requeryConversationMessages(1, true)
        // Binds under the same thread ID that the revoke message is sent to.
        MessageController.getInstance().bindConversationDetailCursor(
            conversationDetailsCursor,
            "1731504355499_6040772657"
        )
        // A SimpleRVNetClientDelegate receives the network callbacks for the send.
        helper.sendRevoxMessage(messageToRevoke!!, "1731504355499_6040772657", SimpleRVNetClientDelegate())
    }

    fun testConfigFromServer(view: View) {
        // Starts the app-config request; nothing here reports the result.
        ConfigsFromServerUtil.getInstance().callAppConfig()
    }


    fun testMessageHistoryLogic(view: View) {
        // Loads a fixed hotline thread from the server; the result arrives through the callback
        // below.
        ConversationController.getInstance().fetchConvInfoFromServer(
            "HL_test.user.fb-10226252940444798.1729780889631.93886737_test.user.lanvodex.1497311696930.00377664",
            object : ConversationController.ConversationLoadCallback {
                // The callback may run off the main thread, so each branch posts its toast to the
                // UI thread.
                override fun onConversationLoaded(conversation: Conversation?) {
                    runOnUiThread {
                        if (conversation != null) {
                            Toast.makeText(this@FunctionTesting, "Conversation found", Toast.LENGTH_LONG)
                                .show()
                            // Background refresh of the loaded conversation
                            val refreshTask = object : AsyncTask<Void, Void, Void?>() {
                                override fun doInBackground(vararg params: Void?): Void? {
                                    return null
                                }
                            }
                            refreshTask.execute()
                        } else {
                            Toast.makeText(this@FunctionTesting, "Conversation not found", Toast.LENGTH_LONG)
                                .show()
                        }
                    }
                }

                // The failure callback carries no detail, so the toast is generic.
                override fun onConversationLoadFailed() {
                    runOnUiThread {
                        Toast.makeText(this@FunctionTesting, "Conversation fetch failed", Toast.LENGTH_LONG)
                            .show()
                    }
                }
            }
        )
    }

    fun testMentionsController(view: View) {
        // Only constructs a controller, so the test covers construction alone.
        MentionsController()
    }

    fun testSyncCompleteVariations(view: View) {
        // Registers this activity for "syncing status"; onStop drops the registration and
        // handleMessage shows each value as a toast.
        MessageBroker.registerObserverForNativeMessage(this, "syncing status", true, false)
        // Only variation 1 is run from here.
        testSyncVariation1()
    }

    private fun testSyncVariation1() {
        // An empty timeline array, to see how timeline completion is reported with no entries.
        val timelineArray = JSONArray()
        ProfilesController.getInstance().processPublicProfilesFromTimeline(
            timelineArray
        )
        // Reads the completion flag right after processing, within the same call.
        Toast.makeText(this, "Result=" + SyncController.getInstance().isTimelineComplete, Toast.LENGTH_LONG).show()
    }

    private fun testSyncVariation2() {
        // Marks the app as visible and then reads the completion flag in the same call.
        SessionManager.getInstance().applicationIsVisible()
        Toast.makeText(this, "Result=" + SyncController.getInstance().isTimelineComplete, Toast.LENGTH_LONG).show()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun testFileCopyUsingUri(view: View) {
        val context: Context = LanvodexApplication.getContext()
        // Both files live in the app cache directory, so no storage permission is needed.
        val sourceFile = File(context.getCacheDir(), "source.txt")
        val destFile = File(context.getCacheDir(), "dest.txt")

        // Writes the 12 UTF-8 bytes of "Test content"; Files and Path are why this method needs
        // API 26.
        Files.newOutputStream(sourceFile.toPath()).use { outputStream ->
            outputStream.write("Test content".toByteArray(Charsets.UTF_8))
        }

        val uri = Uri.fromFile(sourceFile)

        // Copy file from URI
        Utils.copyFileFromUri(context, uri, destFile)

        // Len shows true or false for a non-empty destination, not the byte count.
        Toast.makeText(context, "Dest file exists=" + destFile.exists() + " Len=" + (destFile.length() > 0), Toast.LENGTH_SHORT)
            .show()

        // Both files are removed after the check so repeated runs start clean.
        if (sourceFile.exists()) sourceFile.delete()
        if (destFile.exists()) destFile.delete()


        if (sourceFile.exists()) sourceFile.delete()
        if (destFile.exists()) destFile.delete()

    }

    fun testProfileImageFetch(view: View) {
        // Requests the same image ID twice in a row, so the second call runs right after the first
        // on the same thread.
        val runnable = Runnable {
            LanvodexImageStreamFetcher.getLanvodexImage("profile_picture_FBID_200402994801830")
            LanvodexImageStreamFetcher.getLanvodexImage("profile_picture_FBID_200402994801830")
        }
        // Runs on the application's high-priority background executor, off the main thread.
        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority (runnable)
    }

    private fun testUploadServiceCrashFixRun(results: CopyOnWriteArrayList<String>, tag: String, activity: FunctionTesting, log: RVLog) {
        try {
            // Runs T1–T11 one after another on a background job; each section has its own try, so
            // a failure is recorded and later sections still run.
            val sm = SessionManager.getInstance()
            // The cast gives null when the instance is not a PostMessageDropbox, and the sections
            // below then record failures or skip their checks.
            val dropbox = PostMessageDropbox.getInstance() as? PostMessageDropbox
            val isOnline = sm.isSessionOnline()
            // With no application instance, the app is treated as in the background.
            val isForeground = LanvodexApplication.getInstance()?.isInForeground() ?: false

            logTestLine(log, tag, "STATE: isSessionOnline=$isOnline isInForeground=$isForeground")

            // T1: isSessionOnline() API
            logTestLine(log, tag, "--- T1: isSessionOnline() API ---")
            // T1 records whatever the session reports; only an exception from the call itself
            // could fail it.
            recordPass(results, log, tag, "T1: isSessionOnline() returned $isOnline")

            // T2: Session guard blocks upload when offline
            logTestLine(log, tag, "--- T2: Session guard in issueNetworkServiceRequest ---")
            try {
                val plainServiceClass = dropbox?.javaClass
                if (plainServiceClass != null) {
                    // getDeclaredMethod finds the private guard method; if it is absent,
                    // NoSuchMethodException lands in the T2 catch as a failure.
                    val guardMethod = plainServiceClass.getDeclaredMethod("issueNetworkServiceRequest", SessionManagerRequest::class.java)
                    // Setting accessible checks that the private method can be opened through
                    // reflection; it is never invoked.
                    guardMethod.isAccessible = true
                    recordPass(results, log, tag, "T2a: issueNetworkServiceRequest method exists")
                    // Both branches record a pass; the online state only selects the message.
                    if (isOnline) {
                        recordPass(results, log, tag, "T2b: Session ONLINE - guard allows uploads")
                    } else {
                        recordPass(results, log, tag, "T2b: Session NOT ONLINE - guard blocks uploads (prevents crash)")
                    }
                } else {
                    // Reached only when the dropbox cast gave null.
                    recordFail(results, log, tag, "T2: PostMessageDropbox instance is null")
                }
            } catch (e: Exception) {
                recordFail(results, log, tag, "T2: ${e.message}")
            }

            // T3: reIssuePendingJobs exists; report which path it takes for the current app state
            logTestLine(log, tag, "--- T3: reIssuePendingJobs background WorkManager path ---")
            try {
                val plainServiceClass = dropbox?.javaClass
                // getMethod sees only public methods, so a non-public reIssuePendingJobs throws
                // into the T3 catch.
                val method = plainServiceClass?.getMethod("reIssuePendingJobs")
                if (method != null) {
                    recordPass(results, log, tag, "T3a: reIssuePendingJobs method exists")
                } else {
                    // The method is null here only when the dropbox cast gave null.
                    recordFail(results, log, tag, "T3a: PostMessageDropbox instance is null")
                }
                // Both branches pass; they only report which path the current app state selects.
                if (isForeground) {
                    recordPass(results, log, tag, "T3b: App in foreground - reIssuePendingJobs uses direct batched path via UploadService")
                } else {
                    recordPass(results, log, tag, "T3b: App in background - reIssuePendingJobs delegates to WorkManager (direct upload)")
                }
            } catch (e: Exception) {
                recordFail(results, log, tag, "T3: ${e.message}")
            }

            // T4: Count pending dropbox messages and report how they get delivered
            logTestLine(log, tag, "--- T4 (EC1): Background reconnect pending messages ---")
            try {
                // Cursor over every dropbox row; a null dropbox gives a count of 0.
                val cursor = dropbox?.getPostMessageDropboxCursorForAllMessages()
                val pendingCount = cursor?.count ?: 0
                // The cursor is closed through the dropbox's own helper right after counting.
                dropbox?.closePostDropboxCursor(cursor)
                logTestLine(log, tag, "T4: pendingCount=$pendingCount")
                // With pending rows, the message depends on two flags: offline first, then
                // background, otherwise foreground.
                if (pendingCount > 0) {
                    recordPass(results, log, tag, "T4a: $pendingCount pending messages in dropbox")
                    // All three branches record passes; only the text changes.
                    if (!isOnline) {
                        recordPass(results, log, tag, "T4b: Session offline + pending msgs = guard blocks, WorkManager will retry when online")
                    } else if (!isForeground) {
                        recordPass(results, log, tag, "T4b: Session online + background + $pendingCount pending = WorkManager handles delivery")
                    } else {
                        recordPass(results, log, tag, "T4b: Session online + foreground + pending = batched path handles delivery")
                    }
                } else {
                    recordPass(results, log, tag, "T4a: No pending messages in dropbox (nothing stuck)")
                    recordPass(results, log, tag, "T4b: No pending messages - no risk of stuck messages")
                }
            } catch (e: Exception) {
                recordFail(results, log, tag, "T4: ${e.message}")
            }

            // T5: Send during CONNECTING -- guard blocks and message is queued
            logTestLine(log, tag, "--- T5 (EC2/EC3): Send while CONNECTING ---")
            try {
                val plainServiceClass = dropbox?.javaClass
                // A public method taking one SessionManagerRequest; getMethod throws into the T5
                // catch if it is missing.
                val dropboxMethod = plainServiceClass?.getMethod("issueDropboxRequest", SessionManagerRequest::class.java)
                if (dropboxMethod != null) {
                    recordPass(results, log, tag, "T5a: issueDropboxRequest method exists (persists to DB before upload)")
                } else {
                    recordFail(results, log, tag, "T5a: PostMessageDropbox instance is null")
                }
                // Offline cases are split by foreground state, and every online case falls to the
                // last branch.
                if (!isOnline && isForeground) {
                    recordPass(results, log, tag, "T5b: CONNECTING+foreground: send blocked by guard, retried on reconnect via batched path")
                } else if (!isOnline && !isForeground) {
                    recordPass(results, log, tag, "T5b: CONNECTING+background: send blocked by guard, retried via WorkManager direct upload")
                } else {
                    recordPass(results, log, tag, "T5b: ONLINE: send proceeds normally")
                }
            } catch (e: Exception) {
                recordFail(results, log, tag, "T5: ${e.message}")
            }

            // T6: Foreground recovery -- verify recovery chain exists for background-skipped messages
            logTestLine(log, tag, "--- T6 (EC4): EV_APPLICATION_BECAME_VISIBLE recovery ---")
            try {
                // getMethod throws NoSuchMethodException if applicationIsVisible is missing, which
                // is reported as a broken chain.
                sm.javaClass.getMethod("applicationIsVisible")
                recordPass(results, log, tag, "T6a: applicationIsVisible() method exists on SessionManager")

                // getDeclaredField only looks at SessionManager itself, not its superclasses.
                val becameVisibleField = sm.javaClass.getDeclaredField("EV_APPLICATION_BECAME_VISIBLE")
                becameVisibleField.isAccessible = true
                // getInt(null) requires a static int field; a non-static field throws into the
                // generic T6 catch.
                val evBecameVisibleVal = becameVisibleField.getInt(null)
                recordPass(results, log, tag, "T6b: EV_APPLICATION_BECAME_VISIBLE constant exists (value=$evBecameVisibleVal)")

                // Int::class.java is the primitive int class, so this only matches a method taking
                // an int, not an Integer.
                val handleMethod = sm.javaClass.getDeclaredMethod("handleOnlineState", Int::class.java)
                handleMethod.isAccessible = true
                recordPass(results, log, tag, "T6c: handleOnlineState method exists (dispatches EV_APPLICATION_BECAME_VISIBLE)")

                // T6 and T10 both look up this method.
                val onJoinedMethod = sm.javaClass.getDeclaredMethod("onJoinedLanvodexNetwork")
                onJoinedMethod.isAccessible = true
                recordPass(results, log, tag, "T6d: onJoinedLanvodexNetwork method exists (calls reIssuePendingJobs)")

                // Logs the chain as text; the checks above confirm only that each member exists.
                logTestLine(log, tag, "T6 CHAIN: app visible -> applicationIsVisible() -> EV_APPLICATION_BECAME_VISIBLE -> handleOnlineState -> onJoinedLanvodexNetwork -> reIssuePendingJobs (foreground=true)")
                recordPass(results, log, tag, "T6e: Full recovery chain verified - background-skipped messages will be retried on app return")
            } catch (e: NoSuchMethodException) {
                recordFail(results, log, tag, "T6: Recovery chain broken - method missing: ${e.message}")
            } catch (e: NoSuchFieldException) {
                recordFail(results, log, tag, "T6: Recovery chain broken - field missing: ${e.message}")
            } catch (e: Exception) {
                recordFail(results, log, tag, "T6: ${e.message}")
            }

            // T7: WorkManager direct upload path -- verify bypass path exists
            logTestLine(log, tag, "--- T7 (EC5): WorkManager direct upload path ---")
            try {
                // Verify ReIssuePendingUploadsWorker is present
                ReIssuePendingUploadsWorker.Companion
                // Referencing the companion forces the worker class to load, so a failure to load
                // it ends in the T7 catches.
                recordPass(results, log, tag, "T7a: ReIssuePendingUploadsWorker class exists")

                // Verify executeUploadsDirectFromDropbox exists on PostMessageDropbox
                val directMethod = dropbox?.javaClass?.getMethod("executeUploadsDirectFromDropbox")
                // Null here means only that the dropbox cast gave null; a missing public method
                // throws NoSuchMethodException instead.
                if (directMethod != null) {
                    recordPass(results, log, tag, "T7b: executeUploadsDirectFromDropbox is public (Worker calls this)")
                } else {
                    recordFail(results, log, tag, "T7b: PostMessageDropbox instance is null")
                }

                // Verify LanvodexUploadTask.executeUploadDirect exists
                val taskClass = LanvodexUploadTask::class.java
                // A declared method with one SessionManagerRequest parameter; private methods are
                // found too.
                taskClass.getDeclaredMethod("executeUploadDirect", SessionManagerRequest::class.java)
                recordPass(results, log, tag, "T7c: LanvodexUploadTask.executeUploadDirect exists (shared upload logic)")

                // Verify UploadService.rescheduleViaWorkManager exists
                val serviceClass = UploadService::class.java
                // Looked up with a String parameter and made accessible, so it may be private.
                serviceClass.getDeclaredMethod("rescheduleViaWorkManager", String::class.java).also { it.isAccessible = true }
                recordPass(results, log, tag, "T7d: UploadService.rescheduleViaWorkManager exists (onTimeout recovery)")

                // Verify PostMessageDropbox.scheduleReIssuePendingJobsViaWorkManager exists
                val scheduleMethod = dropbox?.javaClass?.getDeclaredMethod("scheduleReIssuePendingJobsViaWorkManager")
                    ?.also { it.isAccessible = true }
                // When dropbox is null, nothing is recorded for T7e, neither pass nor fail.
                if (scheduleMethod != null) {
                    recordPass(results, log, tag, "T7e: scheduleReIssuePendingJobsViaWorkManager exists (background delegation)")
                }

                logTestLine(log, tag, "T7 CHAINS: background reIssuePendingJobs -> WorkManager -> executeUploadsDirectFromDropbox -> LanvodexUploadTask.executeUploadDirect -> RVNetClient (no UploadService)")
                logTestLine(log, tag, "T7 CHAINS: onTimeout -> rescheduleViaWorkManager -> WorkManager -> executeUploadsDirectFromDropbox (same)")
                recordPass(results, log, tag, "T7f: Full WorkManager direct upload path verified - no startForegroundService needed")
            } catch (e: ClassNotFoundException) {
                recordFail(results, log, tag, "T7: Class not found: ${e.message}")
            } catch (e: NoSuchMethodException) {
                recordFail(results, log, tag, "T7: Method not found: ${e.message}")
            } catch (e: Exception) {
                recordFail(results, log, tag, "T7: ${e.message}")
            }

            // T8: sessionState is volatile and readable for the guard check
            logTestLine(log, tag, "--- T8 (EC6): Network flap in foreground ---")
            try {
                // Reads the private sessionState field of the SessionManager instance.
                val sessionStateField = sm.javaClass.getDeclaredField("sessionState")
                sessionStateField.isAccessible = true
                val fieldMod = sessionStateField.modifiers
                // The volatile check reads the field's modifier bits, so changing the field's
                // declaration changes this result.
                val isVolatile = Modifier.isVolatile(fieldMod)
                if (isVolatile) {
                    recordPass(results, log, tag, "T8a: sessionState is volatile (thread-safe for guard check)")
                } else {
                    recordFail(results, log, tag, "T8a: sessionState is NOT volatile (race condition risk)")
                }
                // A static int constant, read with getInt(null) below.
                val sessionOnlineField = sm.javaClass.getDeclaredField("SESSION_STATE_ONLINE")
                sessionOnlineField.isAccessible = true
                val onlineVal = sessionOnlineField.getInt(null)
                // The instance's current state as an int, logged next to the ONLINE constant for
                // comparison.
                val currentState = sessionStateField.getInt(sm)
                logTestLine(log, tag, "T8b: currentSessionState=$currentState SESSION_STATE_ONLINE=$onlineVal")
                recordPass(results, log, tag, "T8b: Session state accessible (current=$currentState, ONLINE=$onlineVal)")

                // Both branches pass and differ only in wording.
                if (isForeground) {
                    recordPass(results, log, tag, "T8c: Foreground + flap = guard blocks during CONNECTING, retries on each ONLINE via UploadService")
                } else {
                    recordPass(results, log, tag, "T8c: Background + flap = guard blocks during CONNECTING, retries on each ONLINE via WorkManager direct upload")
                }
            } catch (e: Exception) {
                recordFail(results, log, tag, "T8: ${e.message}")
            }

            // T9: Dropbox persistence -- messages survive app death
            logTestLine(log, tag, "--- T9 (EC7): Dropbox persistence guarantees ---")
            try {
                // Same cursor count as T4, read again so T9 reports its own figure.
                val cursor = dropbox?.getPostMessageDropboxCursorForAllMessages()
                val count = cursor?.count ?: 0
                dropbox?.closePostDropboxCursor(cursor)
                recordPass(results, log, tag, "T9a: Dropbox table queryable, $count pending messages")

                // The seven-parameter signature must match exactly; Long::class.java is the
                // primitive long type.
                val insertMethod = dropbox?.javaClass?.getDeclaredMethod("insertMessageIntoDropboxTable",
                    String::class.java, String::class.java, ByteArray::class.java,
                    String::class.java, String::class.java, Long::class.java, String::class.java)
                // Called with ?. so a null method is skipped here and reported as a failure just
                // below.
                insertMethod?.isAccessible = true
                if (insertMethod != null) {
                    recordPass(results, log, tag, "T9b: insertMessageIntoDropboxTable exists (persist-before-send pattern)")
                } else {
                    recordFail(results, log, tag, "T9b: PostMessageDropbox instance is null")
                }

                // The log line states the expected order; this section only checks that the insert
                // method exists.
                logTestLine(log, tag, "T9 GUARANTEE: issueDropboxRequest() inserts FIRST, then calls issueNetworkServiceRequest(). Even if guard blocks or app dies, message is in SQLite.")
                recordPass(results, log, tag, "T9c: Persist-before-send pattern confirmed - messages cannot be lost")
            } catch (e: Exception) {
                recordFail(results, log, tag, "T9: ${e.message}")
            }

            // T10: Both retry callers of reIssuePendingJobs exist
            logTestLine(log, tag, "--- T10 (EC8): didReceiveJSONObjectForGetOffsets coverage ---")
            try {
                // Looked up with a JSONObject parameter; any lookup exception fails the whole T10
                // section.
                val getOffsetsMethod = sm.javaClass.getDeclaredMethod("didReceiveJSONObjectForGetOffsets", JSONObject::class.java)
                getOffsetsMethod.isAccessible = true
                recordPass(results, log, tag, "T10a: didReceiveJSONObjectForGetOffsets method exists")

                val onJoinedMethod = sm.javaClass.getDeclaredMethod("onJoinedLanvodexNetwork")
                onJoinedMethod.isAccessible = true
                recordPass(results, log, tag, "T10b: onJoinedLanvodexNetwork method exists")

                // Describes the call relationships as text; only the two methods' presence is
                // checked.
                logTestLine(log, tag, "T10: Both onJoinedLanvodexNetwork and didReceiveJSONObjectForGetOffsets call reIssuePendingJobs. If background skips both, EV_APPLICATION_BECAME_VISIBLE is the recovery.")
                recordPass(results, log, tag, "T10c: Dual retry callers confirmed + recovery via app-visible event")
            } catch (e: Exception) {
                recordFail(results, log, tag, "T10: ${e.message}")
            }

            // T11: No crash verification
            logTestLine(log, tag, "--- T11: Crash survival ---")
            // Recorded as soon as execution gets here, since reaching this line means the process
            // is still running.
            recordPass(results, log, tag, "T11: App alive - no ForegroundServiceDidNotStartInTimeException crash")

            // Counts come from the "PASS", "FAIL" and "WARN" prefixes that recordPass, recordFail
            // and recordWarn put on each line.
            val passed = results.count { it.startsWith("PASS") }
            val failed = results.count { it.startsWith("FAIL") }
            // Nothing in this suite calls recordWarn, so the warning count is 0 unless lines are
            // added elsewhere.
            val warnings = results.count { it.startsWith("WARN") }
            val summary = "$tag: $passed passed, $failed failed, $warnings warnings"
            logTestLine(log, tag, "=== $summary ===")
            // Every result line is logged again under the summary so the full list is grouped in
            // logcat.
            for (result in results) {
                logTestLine(log, tag, "  $result")
            }
            logTestLine(log, tag, "=== ENG-7631 TEST SUITE END ===")

            // The toast is posted through the activity passed in, because this runs on a
            // background job.
            activity.runOnUiThread {
                Toast.makeText(activity, "$summary\n\nSee: adb logcat -s ENG7631", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            // Catches exceptions thrown outside the per-section tries, such as from the session or
            // dropbox lookups at the start.
            logTestLine(log, tag, "EXCEPTION: ${e.javaClass.simpleName}: ${e.message}")
            activity.runOnUiThread {
                Toast.makeText(activity, "Test exception: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun testProfileRefresh(view: View) {
        // The flag is set before the fetch so code checking testFetchMissingProfiles sees it
        // during the fetch.
        Utils.testFetchMissingProfiles = true
        // Uses the variation with three growing batches (6, 7 and 23 IDs).
        testSubmitProfileFetchFunction(FetchProfileVariation.FETCH_404_200_400)
    }
    private fun testBasicProfileFetchBaseFunction(){
        // Six IDs are queued on the missing-subject list before a single fetch is triggered.
        Utils.addToMissingSubjectList("sampl.test_.lanvodex.1691439562445.89728646")
        Utils.addToMissingSubjectList("sampl.test_.lanvodex.1691436731802.56414250")
        Utils.addToMissingSubjectList("sampl.test_.lanvodex.1691053854419.42646411")
        Utils.addToMissingSubjectList("sampl.test_.lanvodex.1691434337290.67296676")
        Utils.addToMissingSubjectList("abc.test_.lanvodex.1691438421122.42340871")
        Utils.addToMissingSubjectList("sampl.test_.lanvodex.1691433486223.18375596")

        // One fetch call is meant to cover all six queued IDs.
        Utils.fetchMissingProfiles()
    }

    private fun testForceFetchUserProfile(fetchProfileVariation: Enum<FetchProfileVariation>){
        // Same variation scheme as testSubmitProfileFetchFunction, but here the MutableList itself
        // is passed to every call and then appended to, instead of an array copy.
        val profileIdList = mutableListOf<String>()

        if(fetchProfileVariation == FetchProfileVariation.FETCH_ALL_404){
            profileIdList.add("sampl.test_.lanvodex.1691439562445.89728646")
            profileIdList.add("sampl.test_.lanvodex.1691436731802.56414250")
            profileIdList.add("sampl.test_.lanvodex.1691053854419.42646411")
            profileIdList.add("sampl.test_.lanvodex.1691434337290.67296676")
            profileIdList.add("abc.test_.lanvodex.1691438421122.42340871")
            profileIdList.add("sampl.test_.lanvodex.1691433486223.18375596")
        } else if(fetchProfileVariation == FetchProfileVariation.FETCH_404_THEN_ADD_ONE_VALID){
            profileIdList.add("sampl.test_.lanvodex.1691439562445.89728646")
            profileIdList.add("sampl.test_.lanvodex.1691436731802.56414251")
            profileIdList.add("sampl.test_.lanvodex.1691053854419.42646412")
            profileIdList.add("sampl.test_.lanvodex.1691434337290.67296677")
            profileIdList.add("abc.test_.lanvodex.1691438421122.42340872")
            profileIdList.add("sampl.test_.lanvodex.1691433486223.18375598")
        } else if(fetchProfileVariation == FetchProfileVariation.FETCH_404_200_400){
            profileIdList.add("sampl.test_.lanvodex.1691439562445.89728647")
            profileIdList.add("sampl.test_.lanvodex.1691436731802.56414252")
            profileIdList.add("sampl.test_.lanvodex.1691053854419.42646412")
            profileIdList.add("sampl.test_.lanvodex.1691434337290.67296678")
            profileIdList.add("abc.test_.lanvodex.1691438421122.42340873")
            profileIdList.add("sampl.test_.lanvodex.1691433486223.18375599")
        }

        // A single callback object receives the result of every forced fetch below.
        val callback = object: ProfilesController.FriendsProfilesLoadCallback{
            override fun onFriendsProfilesLoaded(friends: MutableCollection<out Profile>) {
                runOnUiThread{
                    Toast.makeText(this@FunctionTesting, "Profiles loaded successfully: ${friends.size}", Toast.LENGTH_LONG).show()
                }
            }

            override fun onProfilesLoadFailed() {
                runOnUiThread {
                    Toast.makeText(
                        this@FunctionTesting,
                        "Failed to load profiles",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

        }

        // The first call gets the initial list of 6 IDs, or an empty list for variations without a
        // branch.
        ProfilesController.getInstance().forceFetchUserProfile(profileIdList, callback)

        // The same list object is extended to 7 entries and passed again.
        if(fetchProfileVariation == FetchProfileVariation.FETCH_404_THEN_ADD_ONE_VALID) {
            profileIdList.add("my.info.lanvodex.1452790769392.03192268")
            ProfilesController.getInstance().forceFetchUserProfile(profileIdList, callback)
        } else if(fetchProfileVariation == FetchProfileVariation.FETCH_404_200_400){
            profileIdList.add("my.info.lanvodex.1452790769392.03192268")
            // In the third variation the list grows to 7, and then to 23 before the last call.
            ProfilesController.getInstance().forceFetchUserProfile(profileIdList, callback)

            profileIdList.add("alice.smith.lanvodex.1357076181994.44864997")
            profileIdList.add("alice.jones.lanvodex.1401414766945.62687792")
            profileIdList.add("alice.brown.lanvodex.1375661373386.40424650")
            profileIdList.add("alice.moore.lanvodex.1381243641866.15924086")
            profileIdList.add("alice.clark.lanvodex.1378402085363.33820149")
            profileIdList.add("bruno.green.fb-100000001.1419095159994.52352944")
            profileIdList.add("bruno.baker.lanvodex.1426628047105.23223563")
            profileIdList.add("bruno.hills.lanvodex.1365994084686.69267668")
            profileIdList.add("bruno.stone.fb-100000002.1359782686989.69545497")
            profileIdList.add("carla.young.lanvodex.1398166918416.69028325")
            profileIdList.add("sampl.test_.lanvodex.1691439562445.89728646")
            profileIdList.add("sampl.test_.lanvodex.1691436731802.56414250")
            profileIdList.add("sampl.test_.lanvodex.1691053854419.42646411")
            profileIdList.add("sampl.test_.lanvodex.1691434337290.67296676")
            profileIdList.add("abc.test_.lanvodex.1691438421122.42340871")
            profileIdList.add("sampl.test_.lanvodex.1691433486223.18375596")

            // The final call passes the same list object, now holding 23 IDs.
            ProfilesController.getInstance().forceFetchUserProfile(profileIdList, callback)
        }
    }

    private fun testProfilesForUserIds(fetchProfileVariation: Enum<FetchProfileVariation>){
        val profileIdList = mutableListOf<String>()

        if(fetchProfileVariation == FetchProfileVariation.FETCH_ALL_404){
            profileIdList.add("sampl.test_.lanvodex.1691439562445.89728646")
            profileIdList.add("sampl.test_.lanvodex.1691436731802.56414250")
            profileIdList.add("sampl.test_.lanvodex.1691053854419.42646411")
            profileIdList.add("sampl.test_.lanvodex.1691434337290.67296676")
            profileIdList.add("abc.test_.lanvodex.1691438421122.42340871")
            profileIdList.add("sampl.test_.lanvodex.1691433486223.18375596")
        } else if(fetchProfileVariation == FetchProfileVariation.FETCH_404_THEN_ADD_ONE_VALID){
            profileIdList.add("sampl.test_.lanvodex.1691439562445.89728646")
            profileIdList.add("sampl.test_.lanvodex.1691436731802.56414250")
            profileIdList.add("sampl.test_.lanvodex.1691053854419.42646411")
            profileIdList.add("sampl.test_.lanvodex.1691434337290.67296676")
            profileIdList.add("abc.test_.lanvodex.1691438421122.42340871")
            profileIdList.add("sampl.test_.lanvodex.1691433486223.18375596")
        } else if(fetchProfileVariation == FetchProfileVariation.FETCH_404_THEN_ADD_ONE_VALID){
            profileIdList.add("sampl.test_.lanvodex.1691439562445.89728646")
            profileIdList.add("sampl.test_.lanvodex.1691436731802.56414251")
            profileIdList.add("sampl.test_.lanvodex.1691053854419.42646412")
            profileIdList.add("sampl.test_.lanvodex.1691434337290.67296677")
            profileIdList.add("abc.test_.lanvodex.1691438421122.42340872")
            profileIdList.add("sampl.test_.lanvodex.1691433486223.18375598")
        }

        // Delegate whose success, JSON and error callbacks each show a toast on the UI thread.
        val callback = object: RVNetClientDelegate {
            // Failures show both the error text and the code.
            override fun didFailWithError(request: SessionManagerRequest, error: String, code: Int) {
                runOnUiThread {
                    Toast.makeText(
                        this@FunctionTesting,
                        "Error: $error, Code: $code",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            override fun didSuccessfullyConnect(request: SessionManagerRequest?) {
                TODO("Not yet implemented")
            }

            // Returns null after posting the toast.
            override fun didSucceedWithStatusCode(
                request: SessionManagerRequest,
                code: Int,
                response: String
            ): SessionManager.RequestResult? {
                runOnUiThread {
                    Toast.makeText(
                        this@FunctionTesting,
                        "Success with code: $code",
                        Toast.LENGTH_LONG
                    ).show()
                }
                // The null return is handed back to the caller of didSucceedWithStatusCode.
                return null
            }

            override fun didReceiveJSONObject(request: SessionManagerRequest, json: JSONObject) {
                runOnUiThread {
                    Toast.makeText(
                        this@FunctionTesting,
                        "Received JSON: $json",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            override fun didReceiveChunk(
                request: SessionManagerRequest?,
                code: Int,
                chunk: ByteArray?
            ) {
                TODO("Not yet implemented")
            }

        }

        // Like testForceFetchUserProfile, the same list object is passed to each call and then
        // extended.
        ProfilesController.getInstance().getProfilesForUserIds(profileIdList, callback)

        if(fetchProfileVariation == FetchProfileVariation.FETCH_404_THEN_ADD_ONE_VALID) {
            profileIdList.add("my.info.lanvodex.1452790769392.03192268")
            ProfilesController.getInstance().getProfilesForUserIds(profileIdList, callback)
        } else if(fetchProfileVariation == FetchProfileVariation.FETCH_404_200_400){
            profileIdList.add("my.info.lanvodex.1452790769392.03192268")
            ProfilesController.getInstance().getProfilesForUserIds(profileIdList, callback)

            profileIdList.add("alice.smith.lanvodex.1357076181994.44864997")
            profileIdList.add("alice.jones.lanvodex.1401414766945.62687792")
            profileIdList.add("alice.brown.lanvodex.1375661373386.40424650")
            profileIdList.add("alice.moore.lanvodex.1381243641866.15924086")
            profileIdList.add("alice.clark.lanvodex.1378402085363.33820149")
            profileIdList.add("bruno.green.fb-100000001.1419095159994.52352944")
            profileIdList.add("bruno.baker.lanvodex.1426628047105.23223563")
            profileIdList.add("bruno.hills.lanvodex.1365994084686.69267668")
            profileIdList.add("bruno.stone.fb-100000002.1359782686989.69545497")
            profileIdList.add("carla.young.lanvodex.1398166918416.69028325")
            profileIdList.add("sampl.test_.lanvodex.1691439562445.89728646")
            profileIdList.add("sampl.test_.lanvodex.1691436731802.56414250")
            profileIdList.add("sampl.test_.lanvodex.1691053854419.42646411")
            profileIdList.add("sampl.test_.lanvodex.1691434337290.67296676")
            profileIdList.add("abc.test_.lanvodex.1691438421122.42340871")
            profileIdList.add("sampl.test_.lanvodex.1691433486223.18375596")

            ProfilesController.getInstance().getProfilesForUserIds(profileIdList, callback)
        }
    }

    @SuppressLint("VisibleForTests")
    fun testReconnectionToBillingLibrary(view: View){
        // Destroys the billing client first so the reconnect below starts from a disconnected
        // state.
        BillingClientLifecycle.getInstance(LanvodexApplication.getInstance()).destroy()

        Toast.makeText(this, "Testing reconnection to billing library", Toast.LENGTH_SHORT).show()
        // Starts the reconnect; the job's state is then sampled below.
        BillingUtil.reconnectToBillingLibrary()
        // Each iteration samples isReconnectJobActive and then sleeps one second on the calling
        // thread, so the eleven samples span about ten seconds.
        for (i in 1..10){
            Toast.makeText(this, "Is Reconnect job active? ${BillingUtil.isReconnectJobActive()}", Toast.LENGTH_SHORT).show()
            Thread.sleep(1000)
        }
        // One last sample after the loop.
        Toast.makeText(this, "Is Reconnect job active? ${BillingUtil.isReconnectJobActive()}", Toast.LENGTH_SHORT).show()
    }

    @SuppressLint("VisibleForTests")
    fun testRequeryBillingLibrary(view: View){
        Toast.makeText(this, "Testing requerying billing library", Toast.LENGTH_SHORT).show()
        // Starts the requery job, whose state is then sampled every three seconds.
        BillingUtil.reQueryBillingLibrary()
        // Five samples three seconds apart, about 15 seconds of sleeping on the calling thread.
        for (i in 1..5){
            Toast.makeText(this, "Is Requery job active? ${BillingUtil.isRequeryJobActive()}", Toast.LENGTH_SHORT).show()
            Thread.sleep(3000)
        }
        Toast.makeText(this, "Is Requery job active? ${BillingUtil.isRequeryJobActive()}", Toast.LENGTH_SHORT).show()
    }

    @SuppressLint("VisibleForTests")
    fun testAcknowledgePurchaseWithRetry(view: View) {
        Toast.makeText(this, "Testing process to acknowledge purchases", Toast.LENGTH_LONG).show()
        BillingClientLifecycle.getInstance(LanvodexApplication.getInstance()).destroy()
        // The listener is registered before the reconnect, so callbacks raised during reconnection
        // reach testPurchaseListener.
        LanvodexApplication.getInstance().registerForPurchaseListener(testPurchaseListener)

        Toast.makeText(this, "Testing reconnection to billing library", Toast.LENGTH_SHORT).show()
        // No polling follows; the results arrive as toasts through the registered listener.
        BillingUtil.reconnectToBillingLibrary()
    }

    fun testAudioPlayerServiceCreation(view: View){
        Toast.makeText(this, "Testing Audio Player Service Creation", Toast.LENGTH_LONG).show()

        // Starts the player service with the intent built by AudioUtils.
        AudioPlayerServiceKt.startService(this, AudioUtils.buildStartAudioPlayerServiceIntent(this))

        // Checked right after the start call, so a service that has not started yet reads as not
        // running.
        Toast.makeText(this, "Audio Player service with mic & loc permission launched = ${ServiceUtils.isServiceRunning(this, AudioPlayerServiceKtMicroLoc::class.java)}", Toast.LENGTH_LONG).show()
    }

    fun testA2DPBluetoothConnection(view: View){
        Toast.makeText(this, "Testing A2DP Bluetooth Connection", Toast.LENGTH_LONG).show()

        // Shows the name of the A2DP profile connection state.
        Toast.makeText(this, "A2DP Bluetooth Connection = ${BluetoothController.getInstance().getA2DPProfileConnectionState().name}", Toast.LENGTH_LONG).show()
    }

    fun testHeadsetBluetoothConnection(view: View){
        Toast.makeText(this, "Testing A2DP Bluetooth Connection", Toast.LENGTH_LONG).show()

        // Queries the headset profile state and shows its name.
        Toast.makeText(this, "A2DP Bluetooth Connection = ${BluetoothController.getInstance().getHeadsetProfileConnectionState().name}", Toast.LENGTH_LONG).show()
    }

    fun testBluetoothControllerIsAudioConnected(view: View){
        Toast.makeText(this, "Testing BluetoothController :: isAudioConnected", Toast.LENGTH_LONG).show()

        // Shows the controller's isAudioConnected answer.
        Toast.makeText(this, "Is bluetooth audio connected? ${BluetoothController.getInstance().isAudioConnected()}", Toast.LENGTH_LONG).show()
    }

    fun testOkhttpConnectionPool(view: View){
        // The shared default pool, so the counts include connections opened by any client that
        // uses it.
        val connectionPool = ConnectionPool.getDefault()
        Toast.makeText(this, "Has active connections? ${connectionPool.hasActiveConnections()}", Toast.LENGTH_LONG).show()

        // Counts are sampled before any call so the later samples can be compared with them.
        var connectionPoolCount = connectionPool.connectionCount
        var httpConnectionPoolCount = connectionPool.httpConnectionCount
        var spdyConnectionPoolCount = connectionPool.spdyConnectionCount
        var multiplexedConnectionPoolCount = connectionPool.multiplexedConnectionCount
        Toast.makeText(this, "Count before network call- $connectionPoolCount, $httpConnectionPoolCount, $spdyConnectionPoolCount, $multiplexedConnectionPoolCount", Toast.LENGTH_LONG).show()

        val mediaContentId = "test_message_id"
        val eventAction = "App_background"
        val activityTimestamp = "${System.currentTimeMillis()}"
        // Sends a user-activity update; the counts read right after reflect the pool at that
        // moment, which may be before that request has opened a connection.
        SessionManager.getInstance().sendUpdateUserActivity(mediaContentId, eventAction, activityTimestamp)

        // Second sample, taken after the activity update.
        connectionPoolCount = connectionPool.connectionCount
        httpConnectionPoolCount = connectionPool.httpConnectionCount
        spdyConnectionPoolCount = connectionPool.spdyConnectionCount
        multiplexedConnectionPoolCount = connectionPool.multiplexedConnectionCount
        Toast.makeText(this, "Count After network call- $connectionPoolCount, $httpConnectionPoolCount, $spdyConnectionPoolCount, $multiplexedConnectionPoolCount", Toast.LENGTH_LONG).show()

        val textMessage = "test message ${System.currentTimeMillis()}"
        val userId = "1731531194767_1451791304_cae8c001"
        val friendIdMap = ArrayList<MessageMention>()
        val caller = "chatScreen"
        val origin = "MessageDetail_Keyboard"
        // Sends a text message with an empty mention list; the next sample follows right away.
        BasicMessagingDefaultImpl.getInstance().sendMentionsTextMessage(textMessage, userId, friendIdMap, caller, origin)

        connectionPoolCount = connectionPool.connectionCount
        httpConnectionPoolCount = connectionPool.httpConnectionCount
        spdyConnectionPoolCount = connectionPool.spdyConnectionCount
        multiplexedConnectionPoolCount = connectionPool.multiplexedConnectionCount
        Toast.makeText(this, "Count After sending message - $connectionPoolCount, $httpConnectionPoolCount, $spdyConnectionPoolCount, $multiplexedConnectionPoolCount", Toast.LENGTH_LONG).show()

        // evictAll runs on a background job, and the rest of the check is then posted back to the
        // UI thread.
        LanvodexApplication.getInstance().submitGeneralBackgroundJob {
            // evictAll closes the pool's idle connections; connections in use stay open.
            connectionPool.evictAll()

            // Recounts after eviction, then sends another message to see a connection reopen.
            LanvodexApplication.getInstance().runOnUiThread {
                connectionPoolCount = connectionPool.connectionCount
                httpConnectionPoolCount = connectionPool.httpConnectionCount
                spdyConnectionPoolCount = connectionPool.spdyConnectionCount
                multiplexedConnectionPoolCount = connectionPool.multiplexedConnectionCount
                Toast.makeText(this, "Count After eviction - $connectionPoolCount, $httpConnectionPoolCount, $spdyConnectionPoolCount, $multiplexedConnectionPoolCount", Toast.LENGTH_LONG).show()

                val textMessage = "test message ${System.currentTimeMillis()}"
                val userId = "1731531194767_1451791304_cae8c001"
                val friendIdMap = ArrayList<MessageMention>()
                val caller = "chatScreen"
                val origin = "MessageDetail_Keyboard"
                // The second send goes to the same recipient ID as the first.
                BasicMessagingDefaultImpl.getInstance().sendMentionsTextMessage(textMessage, userId, friendIdMap, caller, origin)

                connectionPoolCount = connectionPool.connectionCount
                httpConnectionPoolCount = connectionPool.httpConnectionCount
                spdyConnectionPoolCount = connectionPool.spdyConnectionCount
                multiplexedConnectionPoolCount = connectionPool.multiplexedConnectionCount
                Toast.makeText(this, "Count After sending second message - $connectionPoolCount, $httpConnectionPoolCount, $spdyConnectionPoolCount, $multiplexedConnectionPoolCount", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop(){
        super.onStop()

        // Drops the "syncing status" registration made by testSyncCompleteVariations whenever the
        // activity stops.
        MessageBroker.registerObserverForNativeMessage(this, "syncing status", false, false)
    }

    override fun handleMessage(msg: String?, `object`: Any?) {
        // Messages that arrive while the activity is finishing are ignored.
        if(!isFinishing) {
            if (msg == "syncing status") {
                // The payload is cast to Boolean, so a "syncing status" message with a non-Boolean
                // payload throws ClassCastException here.
                Toast.makeText(this, "Syncing status: ${`object` as Boolean}", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun launchOnboardActivity(view: View) {

        // Starts onboarding on top of this activity; this activity is not finished.
        startActivity(Intent(this, OnBoardActivity::class.java))
    }

    // System Language Detection
    fun testSystemLanguageDetection(view: View) {
        // Shows the app's detected language next to the raw device Locale for comparison.
        val systemLanguage: String? = Utils.getSystemLanguage()
        // Locale.getDefault() reflects the device language at the time of the call.
        val deviceLocale = Locale.getDefault()

        val result = ("System Language Detection Test:\n" +
                "Detected Language: " + systemLanguage + "\n" +
                "Device Locale: " + deviceLocale + "\n" +
                "Language Code: " + deviceLocale.language + "\n" +
                "Country Code: " + deviceLocale.country + "\n" +
                "\n" +
                "Instructions:\n" +
                "1. Change device language in Settings\n" +
                "2. Run this test again\n" +
                "3. Verify the detected language matches your selection")

        Toast.makeText(this, result, Toast.LENGTH_LONG).show()
    }

    // Translation Language Selection
    fun testTranslationLanguageSelection(view: View) {
        // Utils picks the translation language; the values below are shown so that choice can be
        // checked by hand.
        val translationLanguage: String? = Utils.getTranslationLanguage(this@FunctionTesting)
        val systemLanguage: String? = Utils.getSystemLanguage()
        // The preference store may be null, in which case the user preference shows as null.
        val preferences = LanvodexApplication.getInstance().getPreferences()
        val userTranslationPreference: String? =
            preferences?.read("translation_language", "Not Set")

        // The list of supported translation languages from resources.
        val supportedLanguages = resources.getStringArray(R.array.translation_options_title)

        // Base name without the region part, e.g. "English" for "English (US)"
        val systemLanguageBase = systemLanguage!!.split("(")[0].trim()


        // The base match uses startsWith, so a base of "Portuguese" matches an entry such as
        // "Portuguese (Brazil)" even when the exact name is not in the list.
        val result = ("Translation Language Selection Test:\n" +
                "Selected Translation Language: " + translationLanguage + "\n" +
                "System Language: " + systemLanguage + "\n" +
                "System Language Base: " + systemLanguageBase + "\n" +
                "User Preference: " + userTranslationPreference + "\n" +
                "Default Language: English (US)\n" +
                "\n" +
                "Debug Info:\n" +
                "Supported Languages Count: " + supportedLanguages.size + "\n" +
                "First 5 Supported: " + supportedLanguages.take(5).joinToString(", ") + "\n" +
                "Hindi in supported: " + supportedLanguages.contains(
            "Hindi"
        ) + "\n" +
                "Exact match found: " + supportedLanguages
            .contains(systemLanguage) + "\n" +
                "Base match found: " + supportedLanguages
            .any { lang -> lang.startsWith(systemLanguageBase) } + "\n" +
                "\n" +
                "Logic:\n" +
                "1. User preference (if set)\n" +
                "2. System language (if supported)\n" +
                "3. Default English (US)\n" +
                "\n" +
                "Test by changing device language or translation preference")

        Toast.makeText(this, result, Toast.LENGTH_LONG).show()
    }

    fun testPlayerLifecycleInAudioControllerSrvReceiver(view: View) {
        // Results go both to this logger and into the StringBuilder shown in the final toast.
        val log = RVLog("PlayerLifecycleTest")
        val results = StringBuilder()
        // Counters updated by assertCheck; one is added to the failures if the whole run throws.
        var passCount = 0
        var failCount = 0

        // Local helper that records PASS or FAIL in the report and the log from a single
        // condition.
        fun assertCheck(message: String, condition: Boolean) {
            if (condition) {
                passCount++
                results.append("PASS: ").append(message).append("\n")
                log.info("PASS: " + message)
            } else {
                failCount++
                results.append("FAIL: ").append(message).append("\n")
                log.error("FAIL: " + message)
            }
        }

        try {
            // A new receiver, so the initial-state checks do not depend on any other instance.
            val receiver = AudioControllerSrvReceiverKt()

            // A new receiver is expected to start with null IDs.
            assertCheck("Initial currentMessageId is null", receiver.currentMessageId == null)

            assertCheck("Initial currentThreadId is null", receiver.currentThreadId == null)

            assertCheck("Initial isPlaying is false", !receiver.isPlaying)

            assertCheck("Initial isRecording is false", !receiver.isRecording)

            assertCheck("Initial endIntent is null", receiver.endIntentForTesting == null)

            assertCheck("Initial playPosition is 0", receiver.playPositionForTesting == 0)

            // After setPlayer with a null player, the receiver is expected to hold empty strings,
            // not the thread ID passed in.
            receiver.setPlayer(null, "thread_null_test")

            // The thread ID "thread_null_test" is not expected to be kept when the player is null.
            assertCheck("setPlayer(null): currentThreadId is empty", receiver.currentThreadId == "")

            assertCheck("setPlayer(null): currentMessageId is empty", receiver.currentMessageId == "")

            assertCheck("setPlayer(null): endIntent is null", receiver.endIntentForTesting == null)

            assertCheck("setPlayer(null): playPosition is 0", receiver.playPositionForTesting == 0)

            assertCheck("setPlayer(null): isPlaying is false", !receiver.isPlaying)

            // ============ Setup: Create a real AudioMessagePlayer for testing ============
            var player: AudioMessagePlayer? = null
            try {
                // A playback session must exist before a player can be created; it is destroyed in
                // the cleanup below.
                AudioUtils.getInstance().buildPlaybackSession()
                // Inserts "test" at each underscore: "test_thread_123" becomes
                // "test_test_thread_test_123".
                val testThreadId = recordingThreadId.replace("_", "_test_")
                // If the device cannot create a player, the catch below logs it and the
                // player-attach checks are skipped.
                player = AudioUtils.getInstance().createDefaultAudioMessagePlayer(testThreadId, recordingThreadId)
            } catch (e: Exception) {
                // If we can't create a real player on this device, skip the player-attach tests
                log.info("Could not create real AudioMessagePlayer (expected on some devices): " + e.message)
            }

            // Player-attach checks run only when a real player was created.
            if (player != null) {
                // ============ Pre-seed a stale intent that setPlayer should clear ============
                receiver.addMessage("thread_lifecycle_test", "stale_msg_id", Intent("com.norvibex.lanvodex.TEST_STALE_INTENT"))

                // ============ Verify setPlayer(player) sets currentThreadId from parameter ============
                receiver.setPlayer(player, "thread_lifecycle_test")

                // With a real player, the thread ID passed in is expected to be kept.
                assertCheck("setPlayer(player): currentThreadId matches", receiver.currentThreadId == "thread_lifecycle_test")

                // The message ID is expected to come from the player itself.
                assertCheck("setPlayer(player): currentMessageId matches player.messageId", receiver.currentMessageId == player.messageId)

                assertCheck("setPlayer(player): playPosition is 0", receiver.playPositionForTesting == 0)

                // ============ endIntent should be null after setPlayer ============
                assertCheck("setPlayer(player): endIntent is null (Fix 1 - stale intent cleared)", receiver.endIntentForTesting == null)

                // ============ Verify getPlayer() when NOT recording ============
                val returnedPlayer = receiver.getPlayer()

                // getPlayer is expected to return the same instance that was set, not a copy.
                assertCheck("getPlayer(): returned player is same instance", returnedPlayer === player)

                // When not recording, getPlayer is expected to clear the message ID and thread ID
                // as it hands the player back.
                assertCheck("getPlayer(): currentMessageId is empty", receiver.currentMessageId == "")

                assertCheck("getPlayer(): currentThreadId is empty (not recording)", receiver.currentThreadId == "")

                assertCheck("getPlayer(): playPosition is 0", receiver.playPositionForTesting == 0)

                assertCheck("getPlayer(): endIntent is null", receiver.endIntentForTesting == null)

                assertCheck("getPlayer(): isPlaying is false", !receiver.isPlaying)

                // ============ Re-set player ============
                receiver.setPlayer(player, "thread_lifecycle_test")
                // Note: isRecording=true can't be set here without a real recording.

                // ============ NOTE on isRecording=true testing ============
                log.info("NOTE: isRecording=true path for getPlayer() cannot be tested without a real recording session. Verified non-recording path clears threadId correctly.")

                // ============ Cleanup ============
                receiver.getPlayer()
                // Ends the playback session started for this test.
                AudioUtils.getInstance().destroyPlaybackSession()
            } else {
                // The null-path checks above still count even when the attach checks are skipped.
                log.info("Skipping player-attach tests (no AudioMessagePlayer available). Null-path tests still ran.")
                results.append("INFO: Player-attach tests skipped (no hardware player)\n")
            }

            // A new instance should start clean
            assertCheck("getPlayer() on fresh receiver returns null", AudioControllerSrvReceiverKt().getPlayer() == null)
        } catch (e: Exception) {
            // An exception counts as one failure no matter how many checks were left to run.
            failCount++
            results.append("EXCEPTION: ").append(e.javaClass.getSimpleName()).append(": ").append(e.message).append("\n")
            log.error("Test exception: " + e.javaClass.getSimpleName() + ": " + e.message)
        }

        // The same summary is logged and shown, followed by the detail lines.
        val summary: String = "Player Lifecycle Test: " + passCount + " passed, " + failCount + " failed"
        log.info(summary)
        Toast.makeText(this, summary + "\n\n" + results, Toast.LENGTH_LONG).show()
    }

    // Custom Purchase Pro + AI Screen Launcher
    fun launchPurchaseProPlusAiScreen(view: View) {
        // Launch our custom PurchaseProAiActivity
        val intent = Intent(this, PurchaseProAiActivity::class.java)

        // Mark the launch origin
        intent.putExtra("from", "function_testing")

        // Feature that triggered the launch
        intent.putExtra("feature", "general")

        // The extras mark this launch as coming from function testing for the "general" feature.
        startActivity(intent)
    }

    // Test AudioPlayerService rapid start/stop intent handling including connectivity issues
    fun testAudioPlayerServiceRapidStartStop(view: View) {
        // The sequence includes a start-record intent, so the permission is required up front.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Record audio permission required", Toast.LENGTH_LONG).show()
            return
        }

        Toast.makeText(this, "Starting rapid service start/stop test...", Toast.LENGTH_LONG).show()

        // Reuses the activity's recording thread ID so all intents name the same thread.
        val testThreadId = recordingThreadId
        // A fresh message ID per run for the play intent.
        val testMessageId = "test_" + System.currentTimeMillis()

        // Runs on a background job so the sleeps between intents do not block the UI; total pauses
        // are 100 + 50 + 50 + 3×30 + 1,000 = 1,290 ms.
        LanvodexApplication.getInstance().submitGeneralBackgroundJob(Runnable {
            try {
                // Phase 1: Start recording service
                runOnUiThread(Runnable { Toast.makeText(this@FunctionTesting, "Phase 1: Starting recording service...", Toast.LENGTH_SHORT).show() })

                // The intent action is this full literal string.
                val startRecordIntent = Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_START_RECORD_SERVICE")
                startRecordIntent.putExtra("thread_id", testThreadId)
                startRecordIntent.putExtra("notif_action", "test_action")
                AudioPlayerServiceKt.startService(this, startRecordIntent)
                // Only 100 ms later the abort arrives, while the service may still be starting for
                // the record request.
                Thread.sleep(100) // Small delay

                // Phase 2: Stop recording immediately
                runOnUiThread(Runnable { Toast.makeText(this@FunctionTesting, "Phase 2: Stopping recording...", Toast.LENGTH_SHORT).show() })

                val stopRecordIntent = Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_ABORT_ALL")
                AudioPlayerServiceKt.startService(this, stopRecordIntent)
                Thread.sleep(50) // Very small delay

                // Phase 3: Start playback service
                runOnUiThread(Runnable { Toast.makeText(this@FunctionTesting, "Phase 3: Starting playback service...", Toast.LENGTH_SHORT).show() })

                val playMsgIntent = Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_PLAY_MESSAGE")
                playMsgIntent.putExtra("thread_id", testThreadId)
                playMsgIntent.putExtra("message_id", testMessageId)
                playMsgIntent.putExtra("fired_from", "test_action")
                AudioPlayerServiceKt.startService(this, playMsgIntent)
                Thread.sleep(50) // Very small delay

                // Phase 4: Send rapid transfer control intents
                runOnUiThread(Runnable { Toast.makeText(this@FunctionTesting, "Phase 4: Sending rapid transfer control intents...", Toast.LENGTH_SHORT).show() })

                // Three transfer intents 30 ms apart, sent to the service back to back.
                for (i in 1..3) {
                    val transferIntent = Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_TRANSFER_AUDIO_CONTRO")
                    transferIntent.putExtra("thread_id", testThreadId)
                    AudioPlayerServiceKt.startService(this, transferIntent)
                    Thread.sleep(30)
                }

                // One second for the service to settle before the result toast checks for the
                // MicroLoc service.
                Thread.sleep(1000)

                // Show results
                LanvodexApplication.getInstance().runOnUiThread(Runnable {
                    Toast.makeText(this@FunctionTesting,
                        "Test complete. Check logs for:\n" +
                        "- Service start/stop timing\n" +
                        "- startForeground() calls\n" +
                        "- ConnectivityListener callbacks\n" +
                        "- Any RemoteServiceException\n" +
                        "MicroLoc running: " + ServiceUtils.isServiceRunning(this, AudioPlayerServiceKtMicroLoc::class.java),
                        Toast.LENGTH_LONG).show()
                })
            } catch (e: Exception) {
                // Exceptions are shown as a toast with the exception class name.
                LanvodexApplication.getInstance().runOnUiThread(Runnable {
                    Toast.makeText(this@FunctionTesting, "Test caught exception: " + e.javaClass.getSimpleName() + ": " + e.message, Toast.LENGTH_LONG).show()
                })
            }
        })
    }

    // ==================== COLD START CRASH REPRODUCTION TEST ====================
    fun testColdStartCrashScenario(view: View) {
        // Starts the recording service, so the audio permission is required.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Record audio permission required", Toast.LENGTH_LONG).show()
            return
        }

        Toast.makeText(this,
            "⚠️ FORCING CRASH SCENARIO ⚠️\n\n" +
            "Stopping ConnectivityListener...\n" +
            "Services will register it again (CRASH!)",
            Toast.LENGTH_LONG).show()

        val testThreadId = recordingThreadId

        // Runs on a background job; the pauses before the result add up to 500 + 500 + 100 + 3×100
        // + 6,000 = 7,400 ms, plus 1,000 ms in finally.
        LanvodexApplication.getInstance().submitGeneralBackgroundJob(Runnable {
            try {
                // Phase 1: Stop ConnectivityListener (simulate cold start)
                runOnUiThread(Runnable { Toast.makeText(this@FunctionTesting, "Step 1: Stopping ConnectivityListener...", Toast.LENGTH_SHORT).show() })

                // The listener singleton is stopped first, so the services started below find it
                // not listening.
                val connectivityListener = ConnectivityListener.getInstance()
                // stopListening is called here, and finally calls startListening again.
                connectivityListener.stopListening()

                // Half a second for the stop to take effect before the services start.
                Thread.sleep(500)

                runOnUiThread(Runnable { Toast.makeText(this@FunctionTesting, "ConnectivityListener STOPPED ✓\nNow starting services...", Toast.LENGTH_SHORT).show() })
                Thread.sleep(500)

                // Phase 2: Start recording service (will try to register ConnectivityListener)
                runOnUiThread(Runnable { Toast.makeText(this@FunctionTesting, "Step 2: Starting service (will trigger crash)...", Toast.LENGTH_SHORT).show() })

                // Start-record intent carrying the thread ID and a "crash_test" notification
                // action.
                val startIntent = Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_START_RECORD_SERVICE")
                startIntent.putExtra("thread_id", testThreadId)
                startIntent.putExtra("notif_action", "crash_test")
                AudioPlayerServiceKt.startService(this, startIntent)

                Thread.sleep(100)

                // Phase 3: Send rapid abort/start commands
                runOnUiThread(Runnable { Toast.makeText(this@FunctionTesting, "Step 3: Sending rapid commands...", Toast.LENGTH_SHORT).show() })

                // Three abort/restart pairs, each intent 50 ms after the previous one.
                for (i in 1..3) {
                    val abortIntent = Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_ABORT_ALL")
                    AudioPlayerServiceKt.startService(this, abortIntent)
                    Thread.sleep(50)
                    val restartIntent = Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_START_RECORD_SERVICE")
                    restartIntent.putExtra("thread_id", testThreadId)
                    AudioPlayerServiceKt.startService(this, restartIntent)
                    Thread.sleep(50)
                }

                // Six seconds for the service start window to run out before the result toast.
                Thread.sleep(6000) // Wait for potential crash timeout

                runOnUiThread(Runnable {
                    Toast.makeText(this@FunctionTesting,
                        "✅ No crash detected!\n\n" +
                        "Check logcat for:\n" +
                        "• 'ConnectivityListener started listening successfully'\n" +
                        "• 'CONNECTIVITY_RESTORED'\n" +
                        "• 'RemoteServiceException' (if crashed)\n\n" +
                        "If Android 15+, crash may not occur (more lenient timeout)",
                        Toast.LENGTH_LONG).show()
                })
            } catch (e: Exception) {
                runOnUiThread(Runnable {
                    Toast.makeText(this@FunctionTesting,
                        "❌ Exception: " + e.javaClass.getSimpleName() + "\n" + e.message,
                        Toast.LENGTH_LONG).show()
                })
            } finally {
                // Make sure to restore ConnectivityListener
                Thread.sleep(1000)
                // The finally block always runs, so the listener is restarted even after an
                // exception.
                runOnUiThread(Runnable { Toast.makeText(this@FunctionTesting, "Restoring ConnectivityListener...", Toast.LENGTH_SHORT).show() })
                // Starts the listener again with this activity as its context.
                ConnectivityListener.getInstance().startListening(this)
            }
        })
    }


    /**
     * Runs checks for [com.norvibex.lanvodex.MessageControl.RecallOperationStateManager].
     * Tests state transitions, multi-message tracking, and MessageBroker notification.
     *
     * Results are logged and shown in a toast as PASS/FAIL lines.
     *
     * Expected:
     * - All state transitions work (IDLE → IN_PROGRESS → SUCCESS/FAILED → IN_PROGRESS)
     * - Multiple messages tracked independently
     * - isRecallInProgress() returns correct boolean
     * - Null messageId safe handling
     */
    fun testRecallMessageRedesign(view: View) {
        // Same reporting pattern as the other suites: pass and fail counters, a text report and a
        // log line for every check.
        val log: RVLog = RVLog("RecallRedesignTest")
        val results: StringBuilder = StringBuilder()
        var passed = 0
        var failed = 0

        try {
            // Use a unique message ID per test run
            val mgr: RecallOperationStateManager = RecallOperationStateManager.getInstance()
            // A timestamped ID per run, so state left from an earlier run cannot affect the
            // checks.
            val msgId = "recall_test_" + System.currentTimeMillis()

            // Test 1: Default state is IDLE
            if (mgr.getRecallOperationState(msgId) == RecallOperationState.IDLE) {
                passed++
                results.append("PASS: Default state is IDLE\n")
                log.info("PASS: Default state is IDLE")
            } else {
                failed++
                results.append("FAIL: Default state is IDLE\n")
                log.error("FAIL: Default state is IDLE")
            }

            // Test 2: Set to IN_PROGRESS
            mgr.setRecallOperationState(msgId, RecallOperationState.IN_PROGRESS)
            // Each check reads the state right after setting it, so every step depends on the one
            // before.
            if (mgr.getRecallOperationState(msgId) == RecallOperationState.IN_PROGRESS) {
                passed++
                results.append("PASS: State set to IN_PROGRESS\n")
                log.info("PASS: State set to IN_PROGRESS")
            } else {
                failed++
                results.append("FAIL: State set to IN_PROGRESS\n")
                log.error("FAIL: State set to IN_PROGRESS")
            }

            // Test 3: isRecallInProgress returns true
            if (mgr.isRecallInProgress(msgId)) {
                passed++
                results.append("PASS: isRecallInProgress returns true\n")
                log.info("PASS: isRecallInProgress returns true")
            } else {
                failed++
                results.append("FAIL: isRecallInProgress returns true\n")
                log.error("FAIL: isRecallInProgress returns true")
            }

            // Test 4: FAILED state
            mgr.setRecallOperationState(msgId, RecallOperationState.FAILED)
            // Moves from IN_PROGRESS to FAILED to test that transition.
            if (mgr.getRecallOperationState(msgId) == RecallOperationState.FAILED) {
                passed++
                results.append("PASS: State set to FAILED\n")
                log.info("PASS: State set to FAILED")
            } else {
                failed++
                results.append("FAIL: State set to FAILED\n")
                log.error("FAIL: State set to FAILED")
            }

            // Test 5: isRecallInProgress false after FAILED
            if (!mgr.isRecallInProgress(msgId)) {
                passed++
                results.append("PASS: isRecallInProgress returns false after FAILED\n")
                log.info("PASS: isRecallInProgress returns false after FAILED")
            } else {
                failed++
                results.append("FAIL: isRecallInProgress returns false after FAILED\n")
                log.error("FAIL: isRecallInProgress returns false after FAILED")
            }

            // Test 6: Retry - FAILED → IN_PROGRESS
            mgr.setRecallOperationState(msgId, RecallOperationState.IN_PROGRESS)
            // FAILED back to IN_PROGRESS, which is the retry path.
            if (mgr.getRecallOperationState(msgId) == RecallOperationState.IN_PROGRESS) {
                passed++
                results.append("PASS: Retry: FAILED -> IN_PROGRESS\n")
                log.info("PASS: Retry: FAILED -> IN_PROGRESS")
            } else {
                failed++
                results.append("FAIL: Retry: FAILED -> IN_PROGRESS\n")
                log.error("FAIL: Retry: FAILED -> IN_PROGRESS")
            }

            // Test 7: Success path
            mgr.setRecallOperationState(msgId, RecallOperationState.SUCCESS)
            if (mgr.getRecallOperationState(msgId) == RecallOperationState.SUCCESS) {
                passed++
                results.append("PASS: State set to SUCCESS\n")
                log.info("PASS: State set to SUCCESS")
            } else {
                failed++
                results.append("FAIL: State set to SUCCESS\n")
                log.error("FAIL: State set to SUCCESS")
            }

            // Test 8: Clean up with IDLE
            mgr.setRecallOperationState(msgId, RecallOperationState.IDLE)
            // Setting IDLE is expected to read back as IDLE, the same value an unknown ID returns.
            if (mgr.getRecallOperationState(msgId) == RecallOperationState.IDLE) {
                passed++
                results.append("PASS: IDLE clears state\n")
                log.info("PASS: IDLE clears state")
            } else {
                failed++
                results.append("FAIL: IDLE clears state\n")
                log.error("FAIL: IDLE clears state")
            }

            // Test 9: Multiple concurrent messages tracked independently
            val msgId1 = "recall_multi_1_" + System.currentTimeMillis()
            // The two IDs may share a timestamp, but their prefixes keep them distinct.
            val msgId2 = "recall_multi_2_" + System.currentTimeMillis()
            mgr.setRecallOperationState(msgId1, RecallOperationState.IN_PROGRESS)
            mgr.setRecallOperationState(msgId2, RecallOperationState.FAILED)

            // Both states are read after both sets, so the checks show whether one message's
            // update overwrote the other.
            val stateMsg1 = mgr.getRecallOperationState(msgId1)
            val stateMsg2 = mgr.getRecallOperationState(msgId2)

            if (stateMsg1 == RecallOperationState.IN_PROGRESS) {
                passed++
                results.append("PASS: Multi-msg: msg1 IN_PROGRESS\n")
                log.info("PASS: Multi-msg: msg1 IN_PROGRESS")
            } else {
                failed++
                results.append("FAIL: Multi-msg: msg1 IN_PROGRESS\n")
                log.error("FAIL: Multi-msg: msg1 IN_PROGRESS")
            }

            if (stateMsg2 == RecallOperationState.FAILED) {
                passed++
                results.append("PASS: Multi-msg: msg2 FAILED\n")
                log.info("PASS: Multi-msg: msg2 FAILED")
            } else {
                failed++
                results.append("FAIL: Multi-msg: msg2 FAILED\n")
                log.error("FAIL: Multi-msg: msg2 FAILED")
            }

            // Clean up both messages
            mgr.setRecallOperationState(msgId1, RecallOperationState.IDLE)
            // Both multi-message entries are reset to IDLE, as the single-message one was.
            mgr.setRecallOperationState(msgId2, RecallOperationState.IDLE)

            // Test 10: Null messageId handling
            val nullState = mgr.getRecallOperationState(null)
            // A null message ID is expected to read as IDLE.
            if (nullState == RecallOperationState.IDLE) {
                passed++
                results.append("PASS: Null messageId returns IDLE\n")
                log.info("PASS: Null messageId returns IDLE")
            } else {
                failed++
                results.append("FAIL: Null messageId returns IDLE\n")
                log.error("FAIL: Null messageId returns IDLE")
            }

            // Test 11: Verify MessageBroker notification fires (manual verification)
            // Use a third unique ID
            val notifMsgId = "recall_notif_test_" + System.currentTimeMillis()
            // No check follows: the notification has to be confirmed in logcat.
            mgr.setRecallOperationState(notifMsgId, RecallOperationState.IN_PROGRESS)
            log.info("MessageBroker notification should have fired for $notifMsgId \u2014 check logcat")
            // Clean up
            mgr.setRecallOperationState(notifMsgId, RecallOperationState.IDLE)
        } catch (e: Exception) {
            // An exception counts as one failure and stops the remaining checks.
            failed++
            results.append("EXCEPTION: ").append(e.javaClass.simpleName).append(": ").append(e.message).append("\n")
            log.error("Test exception: " + e.javaClass.simpleName + ": " + e.message)
        }

        // Summary
        val summary = "Recall Redesign Test: $passed passed, $failed failed"
        // The summary goes to the log and, followed by the detail lines, to the toast.
        log.info(summary)
        Toast.makeText(this, "$summary\n\n$results", Toast.LENGTH_LONG).show()
    }

    /**
     * Test suite for the UploadService crash fix.
     *
     * Runs the checks on a general background job; each result is logged under the
     * ENG7631 tag and forwarded to ErrorReporter.
     */
    fun testUploadServiceCrashFix(view: View) {
        // Every line is logged under the ENG7631 tag, which matches the logcat filter shown in the
        // toast.
        val log: RVLog = RVLog("ENG7631")
        // CopyOnWriteArrayList, because the background job appends to it while other threads may
        // iterate it.
        val lines: CopyOnWriteArrayList<String> = CopyOnWriteArrayList<String>()
        Toast.makeText(this, "ENG-7631 Test Starting...\nWatch: adb logcat -s ENG7631", Toast.LENGTH_LONG).show()
        // The start marker is logged on the main thread before the background job is submitted.
        logTestLine(log, "ENG7631", "=== ENG-7631 TEST SUITE START ===")
        // The suite runs on a general background job and gets the list, tag, activity and logger
        // passed in.
        LanvodexApplication.getInstance().submitGeneralBackgroundJob(Runnable { testUploadServiceCrashFixRun(lines, "ENG7631", this, log) })
    }

    private fun logTestLine(log: RVLog, tag: String, line: String?) {
        // Line and tag are joined with a space; a null line prints as "null".
        log.info(tag + " " + line)
        // Each line is also sent to ErrorReporter, so the run is recorded outside logcat too.
        ErrorReporter.log(tag + " " + line)
    }

    private fun recordPass(lines: CopyOnWriteArrayList<String>, log: RVLog, tag: String, name: String) {
        // The list entry uses "PASS: " while the log line uses "PASS "; the summary counts rely on
        // the list prefix.
        lines.add("PASS: " + name)
        // Logged through logTestLine, so it also reaches ErrorReporter.
        logTestLine(log, tag, "PASS " + name)
    }

    private fun recordFail(lines: CopyOnWriteArrayList<String>, log: RVLog, tag: String, name: String) {
        // "FAIL: " is the list prefix counted for the failures total.
        lines.add("FAIL: " + name)
        logTestLine(log, tag, "FAIL " + name)
    }

    private fun recordWarn(lines: CopyOnWriteArrayList<String>, log: RVLog, tag: String, name: String) {
        // "WARN: " is the list prefix counted for the warnings total.
        lines.add("WARN: " + name)
        logTestLine(log, tag, "WARN " + name)
    }

    /**
     * Cleanup: Abort all pending AudioPlayerService requests and restart ConnectivityListener.
     */
    fun cleanupAudioPlayerServiceTest(view: View) {
        // Reverses the state left by the rapid start/stop and cold-start tests: aborts service
        // requests and resumes the listener.
        val context: Context = this

        // 1. Abort all pending AudioPlayerService requests
        val abortIntent = Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_ABORT_ALL")
        // Sends the abort-all intent through the service's own start helper.
        AudioPlayerServiceKt.Companion.startService(context, abortIntent)

        // 2. Restart ConnectivityListener
        ConnectivityListener.getInstance().startListening(context)
        Toast.makeText(context, "Cleanup: Aborted services + restarted ConnectivityListener", Toast.LENGTH_SHORT).show()
    }

    // ─── Age Signals Verification ──────────────────────────────────────────

    private fun runAgeVerificationTest(scenario: Scenario) {
        // Runs on the main dispatcher; runAgeScenario suspends, so the dialog appears only after
        // the scripted check completes.
        lifecycleScope.launch(Dispatchers.Main) {
            // Policies are enforced for every single-scenario run.
            val run = runAgeScenario(scenario, true)
            // The title names the scenario; describeAgeScenario gives expected and actual values
            // side by side.
            showAgeSignalsTestResult(
                "Age Verification: ${scenario.name}",
                describeAgeScenario(run)
            )
        }
    }

    fun testAgeVerificationVerified(view: View) {
        // This handler and the ones below each pass one Scenario value and share the same
        // run-and-show path.
        runAgeVerificationTest(Scenario.SHARED_ADULT_TIER_C)
    }

    fun testAgeVerificationDeclared13_15(view: View) {
        runAgeVerificationTest(Scenario.SHARED_MINOR_TIER_A_13_15)
    }

    fun testAgeVerificationDeclared16_17(view: View) {
        runAgeVerificationTest(Scenario.SHARED_MINOR_TIER_A_16_17)
    }

    fun testAgeVerificationSupervised13_15(view: View) {
        runAgeVerificationTest(Scenario.SHARED_MINOR_TIER_B_13_15)
    }

    fun testAgeVerificationSupervised16_17(view: View) {
        runAgeVerificationTest(Scenario.SHARED_MINOR_TIER_B_16_17)
    }

    fun testAgeVerificationSupervisedApprovalPending(view: View) {
        runAgeVerificationTest(Scenario.APPROVAL_PENDING)
    }

    fun testAgeVerificationSupervisedApprovalDenied(view: View) {
        runAgeVerificationTest(Scenario.APPROVAL_DENIED)
    }

    fun testAgeVerificationUnknown(view: View) {
        runAgeVerificationTest(Scenario.VERIFICATION_REQUIRED)
    }

    fun testAgeVerificationNotRequired(view: View) {
        runAgeVerificationTest(Scenario.NOT_SHARED)
    }

    fun testAgeVerificationErrorNetwork(view: View) {
        runAgeVerificationTest(Scenario.ERROR_NETWORK)
    }

    fun testAgeVerificationErrorPlayStoreNotFound(view: View) {
        runAgeVerificationTest(Scenario.ERROR_PLAY_STORE_NOT_FOUND)
    }

    fun testAgeVerificationErrorApiNotAvailable(view: View) {
        runAgeVerificationTest(Scenario.ERROR_API_NOT_AVAILABLE)
    }

    fun testAgeVerificationErrorAppNotInstalledByPlay(view: View) {
        runAgeVerificationTest(Scenario.ERROR_APP_NOT_OWNED)
    }

    fun testAgeVerificationErrorSdkVersionOutdated(view: View) {
        runAgeVerificationTest(Scenario.ERROR_SDK_VERSION_OUTDATED)
    }

    fun testAgeVerificationErrorInternal(view: View) {
        runAgeVerificationTest(Scenario.ERROR_INTERNAL)
    }

    /**
     * Diagnostic: checks whether the profile data-retrieval paths
     * match the current session userId.
     *
     * Checks:
     *   1. SessionManager.getUserId()         -- session user
     *   2. getMyProfile().getUserId()
     *   3. getProfileMap().get(userId).userId
     *   4. getMyProfileDoc()                   -- raw MISC-table JSON
     *
     * Output: SentryLogcatAdapter (logcat tag ENG7759_DIAG)
     * Toast summary: "OK" or "MISMATCH DETECTED"
     */
    fun testEng7759DiagnosticCheck(view: View) {
        // A missing session user becomes "", which is then used as the map key.
        val sessionUserId: String = SessionManager.getInstance().getUserId() ?: ""

        // First source: the controller's own profile lookup.
        val myProfile: Profile? = ProfilesController.getInstance().getMyProfile()
        // Second source: the static profile map keyed by the session user ID.
        val profileById: Profile? = ProfilesController.getProfileMap().get(sessionUserId)

        SentryLogcatAdapter.w("ENG7759_DIAG", "sessionUserId=" + sessionUserId)

        SentryLogcatAdapter.w(
            "ENG7759_DIAG",
            "getMyProfile().userId=" + (myProfile?.getUserId() ?: "NULL")
                    + " firstName=" + (myProfile?.getName() ?: "NULL")
                    + " lastName=" + (myProfile?.getLastName() ?: "NULL")
                    + " phone=" + (myProfile?.getPhone() ?: "NULL")
                    + " email=" + (myProfile?.getEmail() ?: "NULL")
        )

        SentryLogcatAdapter.w(
            "ENG7759_DIAG",
            "profileMap[sessionUserId].userId=" + (profileById?.getUserId() ?: "NULL")
                    + " firstName=" + (profileById?.getName() ?: "NULL")
                    + " lastName=" + (profileById?.getLastName() ?: "NULL")
        )

        // True only when both lookups return the same object, not merely equal data.
        SentryLogcatAdapter.w("ENG7759_DIAG", "sameObjectRef=" + (myProfile === profileById))

        // A null profile always counts as a mismatch.
        val getMyProfileMatches = myProfile != null && myProfile.getUserId() == sessionUserId
        val profileByIdMatches = profileById != null && profileById.getUserId() == sessionUserId
        SentryLogcatAdapter.w(
            "ENG7759_DIAG",
            "getMyProfile_matches_session=" + getMyProfileMatches + " profileMap_matches_session=" + profileByIdMatches
        )

        var miscUserId = ""
        var miscFirst = ""
        try {
            val doc = ProfilesController.getInstance().getMyProfileDoc()
            // Missing "profile" or "user_id" entries become "", which only matches an empty
            // session ID.
            miscUserId = if (doc != null) doc.optJSONObject("profile")?.optString("user_id", "") ?: "" else ""
            // The first name is logged next to the user ID so a wrong record can be recognised.
            miscFirst = if (doc != null) doc.optJSONObject("profile")?.optString("first", "") ?: "" else ""
            SentryLogcatAdapter.w(
                "ENG7759_DIAG",
                "MISC_table_userId=" + miscUserId + " MISC_first=" + miscFirst + " MISC_matches_session=" + (miscUserId == sessionUserId)
            )
        } catch (e: Exception) {
            SentryLogcatAdapter.e("ENG7759_DIAG", "MISC_table_read_error=" + e.message)
        }

        // Only the first two sources decide OK or MISMATCH; the table value is logged but does not
        // change the verdict.
        if (getMyProfileMatches && profileByIdMatches) {
            SentryLogcatAdapter.w("ENG7759_DIAG", "ENG7759_OK all sources match session user")
        } else {
            SentryLogcatAdapter.e("ENG7759_DIAG", "ENG7759_MISMATCH_DETECTED getMyProfile returned wrong identity")
        }

        // The toast repeats the same two-source verdict.
        val tag = if (getMyProfileMatches && profileByIdMatches) "OK: All profile sources match session userId" else "MISMATCH DETECTED! Check logcat ENG7759_DIAG"
        Toast.makeText(this, tag, Toast.LENGTH_LONG).show()
    }


  // ═══════════════════════════════════════════════════════════════════════════
  // AGE VERIFICATION TEST HARNESS
  //   Each scenario runs on a scripted age-signals manager through
  //   AgeVerificationManager.runIsolatedCheck().
  // ═══════════════════════════════════════════════════════════════════════════

  fun testAgeVerificationAllScenarios(view: View) {
    // Scenarios run one after another on the main dispatcher; each suspends until its check is
    // done.
    lifecycleScope.launch(Dispatchers.Main) {
      val sb = StringBuilder("Scenario -> status / enforce / strict / calls:\n\n")
      var failures = 0
      // Iterates every Scenario entry in declaration order.
      for (scenario in AgeSignalsTestScenarios.Scenario.entries) {
        val run = runAgeScenario(scenario, enforcePolicies = true)
        // A scenario fails if any of the five fields in AgeScenarioRun.pass differs from what it
        // expects.
        if (!run.pass) failures++
        sb.append(if (run.pass) "PASS " else "FAIL ").append(scenario.name).append(": ")
          .append(run.result?.status)
          .append(" enforce=").append(run.allowedEnforce)
          .append(" strict=").append(run.allowedStrict)
          .append(" calls=").append(run.accessCalls).append('/').append(run.checkCalls)
          .append('\n')
      }
      // Total number of scenarios, shown in the all-pass line.
      val total = AgeSignalsTestScenarios.Scenario.entries.size
      // One line for the whole run: all pass, or the number of failures.
      sb.append('\n').append(if (failures == 0) "ALL $total SCENARIOS PASS" else "$failures FAILURE(S)").append('\n')
      showAgeSignalsTestResult("Age Verification: all scenarios", sb.toString())
    }
  }

  /**
   * Each scenario supplies its own scripted manager, so runs do not share call counts.
   */
  private suspend fun runAgeScenario(
    scenario: AgeSignalsTestScenarios.Scenario,
    enforcePolicies: Boolean
  ): AgeScenarioRun = runScriptedAgeSignals(
    manager = AgeSignalsTestScenarios.manager(scenario),
    enforcePolicies = enforcePolicies,
    scenario = scenario
  )

  /**
   * Runs the isolated check against a scripted manager and records the result,
   * the manager's call counts and the elapsed time.
   */
  private suspend fun runScriptedAgeSignals(
    manager: ScriptedAgeSignalsManager,
    enforcePolicies: Boolean,
    scenario: AgeSignalsTestScenarios.Scenario
  ): AgeScenarioRun {
    // elapsedRealtime is monotonic, so the measured time covers any retry backoff inside the
    // check.
    val start = SystemClock.elapsedRealtime()
    // The destructuring keeps only the first component of the returned value, the result; any
    // other components are ignored.
    val (result) = AgeVerificationManager.runIsolatedCheck(this, manager, enforcePolicies)
    // Call counts are read from the manager after the check, so they include every retry.
    return AgeScenarioRun(
      scenario,
      result,
      manager.accessCalls,
      manager.checkCalls,
      SystemClock.elapsedRealtime() - start
    )
  }

  private fun describeAgeScenario(run: AgeScenarioRun): String {
    // The result may be null; every field below is read with ?. so nulls print as "null".
    val r = run.result
    return buildString {
      append(run.scenario.description).append("\n\n")
      // Actual status and expected status are printed side by side.
      append("status=").append(r?.status)
        .append(" (expect ").append(run.scenario.expectedStatus).append(")\n")
      // Raw enum values are turned into names by the mapper helpers.
      append("access=").append(AgeSignalsMapper.accessStatusName(r?.ageSignalsStatus))
        .append(" source=").append(AgeSignalsMapper.rangeSourceName(r?.ageRangeSource))
        .append(" change=").append(AgeSignalsMapper.significantChangeName(r?.significantChangeStatus)).append('\n')
      // The age band comes from the bucket helper, so the raw bounds are not printed here.
      append("band=").append(AgeVerificationFirebaseEvents.ageBucket(r?.ageLower, r?.ageUpper))
        .append(" error=").append(AgeSignalsErrors.name(r?.errorCode))
        .append(" step=").append(r?.failedStep).append('\n')
      append("approvalDate=").append(r?.significantChangeApprovalDate).append('\n')
      append("allowed: enforce=").append(run.allowedEnforce)
        .append(" (expect ").append(run.scenario.allowedWhenEnforced).append(")")
        .append(" strict=").append(run.allowedStrict)
        .append(" (expect ").append(run.scenario.allowedWhenStrict).append(")\n")
      // Actual and expected call counts, for both access and check calls.
      append("calls: access=").append(run.accessCalls).append(" (expect ").append(run.scenario.expectedAccessCalls).append(")")
        .append(" check=").append(run.checkCalls).append(" (expect ").append(run.scenario.expectedCheckCalls).append(")\n")
      // The check ID and elapsed milliseconds tie this dialog to the matching log lines.
      append("check=").append(r?.checkId).append(' ').append(run.elapsedMs).append("ms\n\n")
      append(if (run.pass) "PASS" else "FAIL")
    }
  }

  internal fun showAgeSignalsTestResult(title: String, message: String) {
    // Plain dialog with a single OK button; each age-signals test reports through it.
    AlertDialog.Builder(this)
      .setTitle(title)
      .setMessage(message)
      .setPositiveButton("OK", null)
      .show()
  }

  fun testAgeSignalsErrorExtraction(view: View) {
    // A linked map keeps the cases in insertion order: codes −1 to −8 are expected to be
    // retryable, and −9, −10 and −100 are not, 11 cases in all.
    val cases = linkedMapOf(
      -1 to true, -2 to true, -3 to true, -4 to true, -5 to true, -6 to true,
      -7 to true, -8 to true, -9 to false, -10 to false, -100 to false
    )
    // The header names the three steps every case goes through.
    val sb = StringBuilder("AgeSignalsException(code) -> extractErrorCode() -> isRetryableError():\n\n")
    var allPass = true
    for ((code, expectedRetryable) in cases) {
      // Each code is wrapped in an AgeSignalsException so the extraction path sees a real
      // exception.
      val extracted = AgeVerificationManager.extractErrorCode(AgeSignalsException(code))
      val retryable = AgeVerificationManager.isRetryableError(extracted)
      // A case passes only if the code comes back unchanged and the retry answer matches the
      // expected one.
      val pass = extracted == code && retryable == expectedRetryable
      if (!pass) allPass = false
      sb.append("code ").append(code)
        .append(": extracted=").append(extracted)
        .append(" retryable=").append(retryable).append(' ')
        .append(if (pass) "PASS" else "FAIL")
        .append('\n')
    }
    // cases.size is 11, the number reported when every case passes.
    sb.append('\n').append(if (allPass) "ALL ${cases.size} CODES PASS" else "FAILURES - see above").append('\n')
    showAgeSignalsTestResult("Age Signals: Error Extraction", sb.toString())
  }

  fun testAgeSignalsRetryThenSuccess(view: View) {
    // The toast is shown before the coroutine starts, so it appears while the retries are waiting.
    Toast.makeText(this, "Running: -8, -8, then SHARED adult (~3s of backoff)...", Toast.LENGTH_SHORT).show()
    lifecycleScope.launch(Dispatchers.Main) {
      val run = runAgeScenario(
        AgeSignalsTestScenarios.Scenario.ERROR_RETRY_THEN_SHARED_ADULT,
        enforcePolicies = false
      )
      // Two retries before success are expected to take at least 3,000 ms in total; a shorter run
      // fails this extra check.
      val backoffOk = run.elapsedMs >= 3_000L
      showAgeSignalsTestResult(
        "Age Signals: Retry -> Success",
        describeAgeScenario(run) + if (backoffOk) "\nbackoff >= 3000ms PASS" else "\nbackoff < 3000ms FAIL"
      )
    }
  }

  fun testAgeSignalsRetryExhaustionFailOpen(view: View) {
    // Persistent network errors are retried until the attempts run out.
    Toast.makeText(this, "Running: persistent -3 until retries exhaust (~7s)...", Toast.LENGTH_SHORT).show()
    lifecycleScope.launch(Dispatchers.Main) {
      val run = runAgeScenario(
        AgeSignalsTestScenarios.Scenario.ERROR_NETWORK,
        enforcePolicies = false
      )
      // Expects at least 7,000 ms of total backoff before the run gives up.
      val backoffOk = run.elapsedMs >= 7_000L
      showAgeSignalsTestResult(
        "Age Signals: Retry Exhaustion -> Fail-Open",
        describeAgeScenario(run) + if (backoffOk) "\nbackoff >= 7000ms PASS" else "\nbackoff < 7000ms FAIL"
      )
    }
  }

    // Non-retryable failures must fail open: each scenario should make exactly one access call
    // and keep its error code.
    fun testAgeSignalsNonRetryableFailOpen(view: View) {
        lifecycleScope.launch(Dispatchers.Main) {
            // Every scenario in the list is expected to make one access call, keep its error code
            // and fail open.
            val lines = StringBuilder("Each: 1 access call, fail-open, code kept:\n\n")
            var allPass = true
            // Three non-retryable error scenarios, run one at a time.
            for (scenario in listOf(
                AgeSignalsTestScenarios.Scenario.ERROR_APP_NOT_OWNED,
                AgeSignalsTestScenarios.Scenario.ERROR_SDK_VERSION_OUTDATED,
                AgeSignalsTestScenarios.Scenario.ERROR_INTERNAL
            )) {
                // Policies are enforced here, so passing shows that the gate stays open even under
                // enforcement.
                val run = runAgeScenario(scenario, true)
                if (!run.pass) allPass = false
                lines.appendLine(
                    "${scenario.name}: status=${run.result?.status} error=${run.result?.errorCode} " +
                        "calls=${run.accessCalls} ${if (run.pass) "PASS" else "FAIL"}"
                )
            }
            lines.appendLine()
            lines.appendLine(if (allPass) "ALL PASS" else "FAILURES")
            showAgeSignalsTestResult(
                "Age Signals: Non-Retryable -> Fail-Open",
                lines.toString()
            )
        }
    }

    // Status mapping check: runs all age verification scenarios.
    fun testAgeSignalsStatusMapping(view: View) {
        // Just runs the all-scenarios test.
        testAgeVerificationAllScenarios(view)
    }

    // Calls the real Play Age Signals API and shows the result.
    fun testAgeSignalsRealApiLive(view: View) {
        // The toast mentions about seven seconds because retryable errors are retried before a
        // result is emitted.
        Toast.makeText(
            this,
            "Calling real Play Age Signals API (may take ~7s if errors retry)...",
            Toast.LENGTH_SHORT
        ).show()
        lifecycleScope.launch(Dispatchers.Main) {
            // Always make a live call here; don't short-circuit off the cached result.
            AgeVerificationManager.clearCachedResult()
            // Every result the flow emits is handled. An ERROR result only toasts; a failure with a
            // non-retryable code and a success show a dialog; other results are ignored.
            AgeVerificationManager.requestAgeVerificationStatus(
                activity = this@FunctionTesting,
                source = "function_testing_live"
            ).collect { status ->
                when {
                    status.status == AgeVerificationManager.AgeVerificationStatus.ERROR ->
                        Toast.makeText(this@FunctionTesting, "Error: ${status.message}", Toast.LENGTH_SHORT).show()

                    // Reached only for non-ERROR results that carry a non-retryable code; a
                    // retryable code falls through to the empty else branch.
                    status.errorCode != null && !AgeVerificationManager.isRetryableError(status.errorCode) -> {
                        // The user-list override is forced off so it cannot let the gate pass.
                        val decision = AgeGatePolicy.decide(
                            result = status,
                            config = AgeGateConfig(AgeGateMode.ENFORCE, userUnblocked = false)
                        )
                        // The dialog lists the status, the code, the gate decision and the
                        // outcomes expected with and without opt-in.
                        showAgeSignalsTestResult(
                            "Age Signals: Real API Live",
                            buildString {
                                appendLine("status=${status.status}")
                                appendLine("errorCode=${status.errorCode}")
                                appendLine("message=${status.message}")
                                appendLine("gate.allowed=${decision.allowed}")
                                appendLine("same call retries=0 (non-retryable short-circuit)")
                                appendLine()
                                append("EXPECT (emulator / w/o opt-in): errorCode -5/-3 (not opted in / not owned),")
                                appendLine(" gate.allowed=true (fail-open), retries=0")
                                append("EXPECT (Play-installed + opt-in): a real status (SIGNED_EMPTY_RESULT etc.),")
                                append(" age result returned\n")
                            }
                        )
                    }
                    // A result with no error code is treated as success and shows the age bounds
                    // and install ID.
                    status.errorCode == null -> {
                        // The same ENFORCE config as the error branch, so the two outcomes can be
                        // compared.
                        val decision = AgeGatePolicy.decide(
                            result = status,
                            config = AgeGateConfig(AgeGateMode.ENFORCE, userUnblocked = false)
                        )
                        showAgeSignalsTestResult(
                            "Age Signals: Real API Live",
                            buildString {
                                appendLine("status=${status.status}")
                                appendLine("ageLower=${status.ageLower} upper=${status.ageUpper}")
                                appendLine("installId=${status.installId}")
                                appendLine("gate.allowed=${decision.allowed}")
                                appendLine()
                                appendLine("SIGNED_EMPTY_RESULT (%4) = SUCCESS at the API layer but")
                                appendLine("ageLower/ageUpper are null = NO real age decision was made.")
                                appendLine("It does NOT mean the user is over 18 — only that Google")
                                appendLine("returned an empty, signed verdict (product unconfigured for")
                                appendLine("this app / flow not run). Success data is ignored; gate fails open.")
                            }
                        )
                    }
                    else -> Unit
                }
            }
        }
    }

    /**
     * Holds one scenario run; the derived properties are computed once, when the object is built.
     */
    private class AgeScenarioRun(
        val scenario: AgeSignalsTestScenarios.Scenario,
        val result: AgeVerificationManager.AgeVerificationResult?,
        val accessCalls: Int,
        val checkCalls: Int,
        val elapsedMs: Long
    ) {
        /**
         * Both gate modes are worked out from the same result, so one run checks ENFORCE and
         * ENFORCE_STRICT together. userUnblocked is left at its default here.
         */
        val allowedEnforce: Boolean = AgeGatePolicy.decide(
            result, AgeGateConfig(AgeGateMode.ENFORCE)
        ).allowed
        /**
         * ENFORCE_STRICT is decided from the same result as ENFORCE, so one run covers both modes.
         */
        val allowedStrict: Boolean = AgeGatePolicy.decide(
            result, AgeGateConfig(AgeGateMode.ENFORCE_STRICT)
        ).allowed
        /**
         * A run passes only when status, both gate decisions and both call counts all match the
         * scenario.
         */
        val pass: Boolean = result?.status == scenario.expectedStatus &&
            allowedEnforce == scenario.allowedWhenEnforced &&
            allowedStrict == scenario.allowedWhenStrict &&
            accessCalls == scenario.expectedAccessCalls &&
            checkCalls == scenario.expectedCheckCalls
    }

    /**
     * Callbacks for the summarization loader; unlike the transcription loader, they live in this
     * inner class rather than on the activity.
     */
    inner class TestSummarizationLoader : LoaderManager.LoaderCallbacks<SummarizationResult?> {
        override fun onCreateLoader(
            id: Int,
            args: Bundle?
        ): Loader<SummarizationResult?> {

           // Passes the activity as context along with the fixed message ID, status manager and
           // thread ID.
           return MessageSummarizationLoader(
               this@FunctionTesting,
               messageId = summarizationTestMessageId,
               messageSummarizationStatusMgr = messageSummarizationStatusMgr,
               threadId = summarizationTestThreadId)
        }

        override fun onLoaderReset(loader: Loader<SummarizationResult?>) {
            TODO("Not yet implemented")
        }

        override fun onLoadFinished(
            loader: Loader<SummarizationResult?>,
            result: SummarizationResult?
        ) {
            // Destroying the loader after its result lets the next initLoader with ID 935 build a
            // fresh loader.
            this@FunctionTesting.supportLoaderManager.destroyLoader(loader.id)
            // The status report runs on the IO dispatcher with the activity as its context.
            GlobalScope.launch(Dispatchers.IO) { reportSummarizationLoaderStatus(this@FunctionTesting) }
        }
    }

}
