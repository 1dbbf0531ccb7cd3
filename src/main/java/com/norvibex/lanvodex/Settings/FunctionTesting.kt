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

/**
 * Debug screen that runs manual test actions from dialogs. It also receives transcription loader
 * results, so it implements the loader callbacks.
 */
class FunctionTesting : AppCompatActivity(), NativeMessageObserver, LoaderManager.LoaderCallbacks<MessageTranscriptionLoader.TranscriptionResult> {
    private lateinit var binding: ActivityFunctionTestingBinding

    private val eng7835Logger = RVLog("FunctionTesting/ENG-7835")
    private val eng7845Logger = RVLog("FunctionTesting/ENG-7845")
    private val eng7845TimeoutMs = 8000L


    private val eng7846Logger = RVLog("FunctionTesting/ENG-7846")

    private val messageSummarizationStatusMgr = MessageSummarizationStatusMgr.getInstance()
    private val messageSummarizationStatusMgrSecondInstance = MessageSummarizationStatusMgr.getInstance()
    private val summarizationTestMessageId = "1746200981411_1593626383"
    private val summarizationTestThreadId = "1731531194767_1451791304_cae8c001"
    /**
     * Loader ids must be unique within this activity's LoaderManager. 935 and 934 keep the
     * summarization and transcription loaders apart.
     */
    private val msgTestSummarizationLoaderID = 935
    private val summarizationTestLoader = TestSummarizationLoader()

    private val messageTranscriptionStatusMgr = MessageTranscriptionStatusMgr.getInstance()
    private val messageTranscriptionStatusMgrSecondInstance = MessageTranscriptionStatusMgr.getInstance()
    private val transcriptionTestMessageId = "1737670305401_8231677201"
    private val transcriptionTestThreadId = "HL_demo_.test_.lanvodex.1707201827807.76339760_demo_.test_.lanvodex.1707202347767.27080361"
    private val msgTestTranscriptionLoaderID = 934

    private val checkSyncMapThreadId = "1731531194767_1451791304_cae8c001"

    private val recordingThreadId = "1731504355499_6040772657"
    private var audioMessageRecorder: AudioMessageRecorder? = null
    private var firstRecorder: AudioMessageRecorder? = null
    private var secondRecorder: AudioMessageRecorder? = null
    private var isSecondInstanceTested = false

    /**
     * Builds a list of profile ids for the variation and calls fetchPublicProfile one to three
     * times. FETCH_ALL_VALID matches no branch, so it sends an empty array.
     */
    private fun testSubmitProfileFetchFunction(variation: Enum<FetchProfileVariation>) {
        val profileIdList = mutableListOf<String>()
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

        // The callback may run off the main thread, so the Toast is posted to the UI thread.
        val runnable = ProfilesController.ProfileReadyRunnable { profileId ->
            runOnUiThread {
                Toast.makeText(this@FunctionTesting, "Profile fetch complete: $profileId", Toast.LENGTH_LONG).show()
            }
        }

        // toTypedArray makes a new array, so later additions to profileIdList do not change the
        // array already passed.
        val profileIdArray = profileIdList.toTypedArray()
        ProfilesController.getInstance().fetchPublicProfile(profileIdArray, runnable)

        // Each later fetch reuses the growing list, so every call repeats the ids of the earlier
        // calls. For FETCH_404_200_400 the calls carry 6, then 7, then 23 ids.
        if (variation == FetchProfileVariation.FETCH_404_THEN_ADD_ONE_VALID) {
            profileIdList.add("my.info.lanvodex.1452790769392.03192268")
            val profileIdArray2 = profileIdList.toTypedArray()
            ProfilesController.getInstance().fetchPublicProfile(profileIdArray2, runnable)
        } else if (variation == FetchProfileVariation.FETCH_404_200_400) {
            profileIdList.add("my.info.lanvodex.1452790769392.03192268")
            val profileIdArray2 = profileIdList.toTypedArray()
            ProfilesController.getInstance().fetchPublicProfile(profileIdArray2, runnable)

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

            profileIdList.add("demo_.test_.lanvodex.1691439562445.89728646")
            profileIdList.add("demo_.test_.lanvodex.1691436731802.56414250")
            profileIdList.add("demo_.test_.lanvodex.1691053854419.42646411")
            profileIdList.add("demo_.test_.lanvodex.1691434337290.67296676")
            profileIdList.add("abc.test_.lanvodex.1691438421122.42340871")
            profileIdList.add("demo_.test_.lanvodex.1691433486223.18375596")
            val profileIdArray3 = profileIdList.toTypedArray()
            ProfilesController.getInstance().fetchPublicProfile(profileIdArray3, runnable)
        }
    }

    private enum class FetchProfileVariation {
        FETCH_ALL_404,
        FETCH_404_THEN_ADD_ONE_VALID,
        FETCH_ALL_VALID,
        FETCH_404_200_400
    }

    private var testPurchaseListener: BillingUtil.DummyPurchaseListenerInterface = object : BillingUtil.DummyPurchaseListenerInterface {
        override fun callback(message: String) {
            LanvodexApplication.getInstance().runOnUiThread {
                Toast.makeText(this@FunctionTesting, "Message=" + message, Toast.LENGTH_LONG).show()
            }
        }
    }
    private var numOfPages = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFunctionTestingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        binding.toolbarLayout.title = title
        binding.fab.setOnClickListener { view ->
            Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                .setAction("Action", null).show()
        }
    }

    // ENG-7835: test helpers for the partial audio download fix.
    fun eng7835FindStuckAudio() {
        // The scan runs on the IO dispatcher. lifecycleScope cancels it when the activity is
        // destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Incoming audio from the last 24 hours that failed or is only partly downloaded
                val cutoff = Utils.getNowSecs() - (24.0 * 3600)
                val myUserId = SessionManager.getInstance().getUserId()
                // Rows qualify when download_status is negative, or when it is 1 with a positive
                // duration_bytes. Messages from the current user are skipped. The cursor reads
                // columns by index 0–3, so the SELECT order must stay as written.
                val sql = "SELECT message_id, download_status, duration_ms, duration_bytes, sender " +
                        "FROM messages WHERE content_type='audio' " +
                        "AND timestamp > $cutoff " +
                        "AND sender <> '$myUserId' " +
                        "AND ((download_status < 0) OR (download_status = 1 AND duration_bytes > 0)) " +
                        "ORDER BY timestamp DESC;"
                val sb = StringBuilder()
                sb.append("ENG-7835 stuck-audio scan results:\n")
                var count = 0
                // use closes the cursor even if a read throws partway through.
                RVDB.getInstance().query(sql).use { cursor: Cursor ->
                    while (cursor.moveToNext()) {
                        val mid = cursor.getString(0)
                        val status = cursor.getInt(1)
                        val durationMs = cursor.getInt(2)
                        val durationBytes = cursor.getInt(3)
                        val onDisk = AudioMessageCache.offlineSize(mid)
                        // Shortfall is the expected size minus the bytes on disk, for example
                        // 50,000 − 20,000 = 30,000. It is −1 when no positive expected size is
                        // recorded.
                        val shortfall = if (durationBytes > 0) durationBytes - onDisk else -1L
                        sb.append("  mid=").append(mid)
                            .append(" status=").append(status)
                            .append(" duration_ms=").append(durationMs)
                            .append(" duration_bytes=").append(durationBytes)
                            .append(" on_disk=").append(onDisk)
                            .append(" shortfall=").append(shortfall)
                            .append("\n")
                        count++
                    }
                }
                sb.append("Total: ").append(count).append(" rows")
                eng7835Logger.info(sb.toString())
                // Toasts must be shown on the main thread, and this block runs on IO.
                runOnUiThread {
                    Toast.makeText(
                        this@FunctionTesting,
                        "ENG-7835: $count stuck-audio row(s) — see logcat",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Exception) {
                eng7835Logger.error("eng7835FindStuckAudio: " + UtilsTrace.toStackTrace(e))
            }
        }
    }

    fun eng7835TriggerRescan() {
        eng7835Logger.info("Triggering DownloadManager.rescanForStuckIncompleteAudio()...")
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
                eng7835Logger.error("eng7835TriggerRescan: " + UtilsTrace.toStackTrace(e))
            }
        }
    }

    fun eng7835ForceFetchFRC() {
        eng7835Logger.info("Force-fetching FRC bypassing 12h cache (fetch(0) → activate → reconfigure)...")
        val frc = FirebaseRemoteConfig.getInstance()
        // fetch(0) sets a zero minimum fetch interval, so the fetch skips the cached-values
        // throttle.
        frc.fetch(0)
            .addOnCompleteListener { fetchTask ->
                if (!fetchTask.isSuccessful) {
                    val msg = "ENG-7835 force-fetch FAILED: ${fetchTask.exception?.message}"
                    eng7835Logger.error(msg)
                    runOnUiThread {
                        Toast.makeText(this@FunctionTesting, msg, Toast.LENGTH_LONG).show()
                    }
                    // A failed fetch returns before activate(), so neither activation nor
                    // reconfigure() runs.
                    return@addOnCompleteListener
                }
                frc.activate().addOnCompleteListener { activateTask ->
                    val activated = activateTask.isSuccessful && activateTask.result == true
                    // reconfigure() runs whether or not activation changed anything.
                    FirebaseRemoteConfigManager.reconfigure()
                    val msg = "ENG-7835 force-fetch OK; activated=$activated; " +
                            "reconfigure() re-applied the payload"
                    eng7835Logger.info(msg)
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
        AlertDialog.Builder(this)
            .setTitle("ENG-7835 — Partial audio download fix")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> eng7835FindStuckAudio()
                    1 -> eng7835TriggerRescan()
                    2 -> eng7835ForceFetchFRC()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ENG-7845: repro helpers for the Walkie Talkie stuck spinner.
    fun showEng7845TestDialog(view: View) {
        val options = arrayOf<CharSequence>(
            "1. Snapshot — current Walkie state",
            "2. Deep snapshot — per-chat tags vs DB vs walkie list",
            "3. Repro happy path (toggle first non-walkie chat ON)",
            "4. Repro max-threads early return (fill list to 10, then toggle 11th)",
            "5. Repro unknown-threadId (toggle a fake thread id)",
            "6. Cleanup — turn OFF interrupt for ALL walkie chats"
        )
        AlertDialog.Builder(this)
            .setTitle("ENG-7845 — Walkie Talkie stuck spinner")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> eng7845Snapshot()
                    1 -> eng7845DeepSnapshot()
                    2 -> eng7845ReproHappyPath()
                    3 -> eng7845ReproMaxThreads()
                    4 -> eng7845ReproUnknownThreadId()
                    5 -> eng7845CleanupAll()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
