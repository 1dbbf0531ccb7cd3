package com.norvibex.lanvodex.Settings

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.lifecycleScope
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.norvibex.lanvodex.ConversationDetailList.MessageTranscriptionLoader
import com.norvibex.lanvodex.MessageControl.MessageController
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.System.NativeMessageObserver
import com.norvibex.lanvodex.System.RingtoneSaver
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.UtilsTrace
import com.norvibex.lanvodex.contacts.BasicProfile
import com.norvibex.lanvodex.contacts.Profile
import com.norvibex.lanvodex.contacts.ProfilesController
import com.norvibex.lanvodex.transcription.MessageTranscriptionStatusMgr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@StabilityInferred(parameters = 0)
class FunctionTesting : AppCompatActivity(), NativeMessageObserver, LoaderManager.LoaderCallbacks<MessageTranscriptionLoader.TranscriptionResult> {
    private var isSecondInstanceTested = false

    private val eng7846Logger: RVLog

    /**
     * ENG-7846 check: clears the profile cache for the session user, then calls
     * getMyProfileWithTimeout(5000) on an IO thread, measures the elapsed time and
     * checks that the returned profile belongs to the session user. The verdict is
     * logged and then reported on the main thread.
     */
    private fun eng7846VerifyFix() {
        val userId = SessionManager.getInstance().userId
        // Without a session user there is nothing to compare the returned profile against, so the
        // check stops before touching any cache.
        if (userId.isNullOrEmpty()) {
            Toast.makeText(this, "ENG-7846: no logged-in user; aborting", Toast.LENGTH_LONG).show()
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            // The cache is cleared first so the timed call below cannot be answered from a cached
            // profile.
            eng7846ForceColdCache(userId)
            val start = System.currentTimeMillis()
            // Looked up by reflection so that a missing getMyProfileWithTimeout
            // method is reported as a failed check instead of breaking the build.
            var profile: BasicProfile? = null
            try {
                // getMethod finds only public methods, inherited ones included. The parameter type
                // is the primitive long, so an overload taking a boxed Long would not match and
                // would land in the NoSuchMethodException branch.
                val method = ProfilesController::class.java.getMethod(
                    "getMyProfileWithTimeout",
                    Long::class.javaPrimitiveType,
                )
                // An exception thrown inside getMyProfileWithTimeout arrives wrapped in
                // InvocationTargetException, so it is logged by the generic catch below and
                // profile stays null.
                val result = method.invoke(
                    ProfilesController.getInstance(),
                    5000L,
                )
                // Any result that is not a Profile, including null, leaves profile null and gives
                // the "FIX MISSING OR FAILED" verdict.
                profile = result as? Profile
            } catch (nsme: NoSuchMethodException) {
                // Stay null -> treated as "FIX MISSING OR FAILED"
            } catch (e: Exception) {
                eng7846Logger.error("getMyProfileWithTimeout failed: ${UtilsTrace.toStackTrace(e)}")
            }
            // Only the lookup and the call are timed. Clearing the cache happens before start and
            // is not counted.
            val elapsedMs = System.currentTimeMillis() - start
            val verdict = when {
                // The branches are checked in order: a profile for the session user passes, any
                // other non-null profile is a mismatch, and null covers every failure path above.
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
            eng7846Logger.info(resultMsg)
            // A toast must be shown on the main thread. The coroutine belongs to lifecycleScope,
            // so it is cancelled if the activity is destroyed first.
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
            Toast.makeText(this, "SummarizedText : ${"waiting"}", Toast.LENGTH_LONG).show()
            if (flag == 20) {
                // Cancel the loop
                break
            }

            flag++
        }

        // Find the message header of the message id which is being summarized, and check summarized text is added to database for that message id or not.
        val messageHeader = MessageController.getInstance().messageHeaderForMessageId(summarizationTestMessageId, true)
        // A missing header or a missing summarizedText is shown as "null".
        Toast.makeText(this, "SummarizedText : ${messageHeader?.summarizedText}", Toast.LENGTH_LONG).show()

    }

    internal val summarizationTestMessageId: String
    private val msgTestSummarizationLoaderID: Int
    private val summarizationTestLoader: TestSummarizationLoader
    // endregion

    // region transcription status test
    internal val messageTranscriptionStatusMgr: MessageTranscriptionStatusMgr
    private val messageTranscriptionStatusMgrSecondInstance: MessageTranscriptionStatusMgr
    internal val transcriptionTestMessageId: String
    private val transcriptionTestThreadId: String
    private val msgTestTranscriptionLoaderID: Int

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<MessageTranscriptionLoader.TranscriptionResult> {
        return MessageTranscriptionLoader(this, transcriptionTestMessageId,
            messageTranscriptionStatusMgr, transcriptionTestThreadId)
    }

    override fun onLoaderReset(loader: Loader<MessageTranscriptionLoader.TranscriptionResult>) = TODO("Not yet implemented")

    override fun onLoadFinished(loader: Loader<MessageTranscriptionLoader.TranscriptionResult>, data: MessageTranscriptionLoader.TranscriptionResult?) {
        // The loader is destroyed before anything else. A later initLoader with the same id then
        // builds a fresh MessageTranscriptionLoader instead of returning this finished one.
        supportLoaderManager.destroyLoader(loader.id)
        GlobalScope.launch(Dispatchers.IO) {
            // Status is read on an IO thread. A null status shows no toast, and the timeout check
            // runs only inside that branch, on the UI thread.
            messageTranscriptionStatusMgr.getStatus(transcriptionTestMessageId)?.let {
                LanvodexApplication.getInstance().runOnUiThread {
                    Toast.makeText(this@FunctionTesting, "Transcription status (Loader): $it", Toast.LENGTH_SHORT).show()
                    messageTranscriptionStatusMgr.hasRequestTimedOut(transcriptionTestMessageId).also {
                        Toast.makeText(this@FunctionTesting, "Transcription has timed out (Loader): $it", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // Set only by the two-instance test and never reset here, so after that test every
            // later load also reports the second instance.
            if (isSecondInstanceTested) {
                messageTranscriptionStatusMgrSecondInstance.getStatus(transcriptionTestMessageId)?.let {
                    LanvodexApplication.getInstance().runOnUiThread {
                        Toast.makeText(this@FunctionTesting, "Transcription status from second instance (Loader): $it", Toast.LENGTH_SHORT).show()
                        messageTranscriptionStatusMgr.hasRequestTimedOut(transcriptionTestMessageId).also {
                            Toast.makeText(this@FunctionTesting, "Transcription has timed out, from second instance (Loader): $it", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }

    fun testMsgTranscriptionStatusFunctions(view: View) {
        testMsgTranscriptionStatusTimeoutSingleInstance(view)
    }

    private fun testMsgTranscriptionStatusSingleInstanceAllFunctions(view: View) {
        GlobalScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
            }
        }
        // This activity is the callbacks object, so the result is delivered to onLoadFinished.
        supportLoaderManager.initLoader(msgTestTranscriptionLoaderID, null, this).forceLoad()
    }

    // Reads the status of the same message id from both status manager instances
    private fun testMsgTranscriptionStatusTwoInstanceStatusSameMessageId(view: View) {
        // Set before the loader starts so that onLoadFinished also reports the second instance.
        isSecondInstanceTested = true
        GlobalScope.launch {
            messageTranscriptionStatusMgr.getStatus(transcriptionTestMessageId)?.let {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@FunctionTesting, "Transcription status: $it", Toast.LENGTH_SHORT).show()
                }
            }
            messageTranscriptionStatusMgrSecondInstance.getStatus(transcriptionTestMessageId)?.let {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@FunctionTesting, "Transcription status from second instance: $it", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // The id is shared with the single-instance test. Because onLoadFinished destroys the
        // loader, each run starts a new load.
        supportLoaderManager.initLoader(msgTestTranscriptionLoaderID, null, this).forceLoad()
    }
    // endregion

    // region Custom notification ringtone creation, saving it to the notification directory and validating it
    fun testCreateNotificationRingtoneFunction(view: View) {
        // To test that creation of custom notification ringtone is working and is creating file in notification directory
        try {
            RingtoneSaver.createLanvodexRingtoneInNotificationDirectory(this)
            Toast.makeText(this, "Lanvodex Ringtone created in notification directory", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    fun validateNotificationRingtoneSoundExists(view: View) {
        // To test that the validation of custom notification ringtone is working
        try {
            // A null result counts as not found, the same as false.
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
}
