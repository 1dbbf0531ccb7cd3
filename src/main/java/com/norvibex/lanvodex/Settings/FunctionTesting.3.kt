package com.norvibex.lanvodex.Settings

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.loader.app.LoaderManager
import com.norvibex.lanvodex.ConversationDetailList.MessageTranscriptionLoader
import com.norvibex.lanvodex.ConversationList.Conversation
import com.norvibex.lanvodex.ConversationList.ConversationController
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.System.MessageBroker
import com.norvibex.lanvodex.System.NativeMessageObserver
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.Utils.UtilsTrace
import com.norvibex.lanvodex.contacts.Profile
import com.norvibex.lanvodex.contacts.ProfilesController
import com.norvibex.lanvodex.databinding.ActivityFunctionTestingBinding
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FunctionTesting : AppCompatActivity(), NativeMessageObserver,
    LoaderManager.LoaderCallbacks<MessageTranscriptionLoader.TranscriptionResult> {

    private lateinit var binding: ActivityFunctionTestingBinding

    private val eng7845Logger = RVLog("FunctionTesting/ENG-7845")
    // How long to wait for MOD_FLAGS_COMPLETE before declaring the spinner stuck.
    private val eng7845TimeoutMs: Long = 60_000L

    private fun eng7845Snapshot() {
        val controller = ConversationController.getInstance()
        val walkieSize = controller.numInterruptThreads
        val maxThreads = controller.maxInterruptThreads
        val priorityThread = controller.interruptPriorityThreadId ?: "<none>"
        val isPro = LanvodexApplication.getInstance().isLanvodexPro
        val totalConvs = controller.conversationList?.size ?: 0
        val msg = "ENG-7845 snapshot:\n  walkie list size = $walkieSize / $maxThreads" +
            " (max)\n  priority thread  = $priorityThread\n  total convs      = " +
            "$totalConvs\n  isPro            = $isPro"
        eng7845Logger.info(msg)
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
    private fun eng7845IsEligible(conversation: Conversation): Boolean {
        // A chat without a thread id is never eligible.
        val threadId = conversation.threadId ?: return false
        if (threadId.startsWith("MID-") || threadId.startsWith("TID-")) {
            return false
        }
        if (conversation.isHotLine) {
            return false
        }
        return !Utils.isPrivateHotLine(threadId) && !Utils.isPrivateGroupChat(threadId)
    }

    /**
     * Fills the walkie list up to its maximum, waits for it to fill, then toggles
     * one more eligible chat under the stuck-spinner detector.
     */
    private fun eng7845ReproMaxThreads() {
        val controller = ConversationController.getInstance()
        val maxThreads = controller.maxInterruptThreads
        val eligible = controller.conversationList?.filter { eng7845IsEligible(it) } ?: emptyList()
        // Chats that already have the interrupt tag are left out, so each toggle below adds a new
        // chat.
        val candidates = eligible.filter { !it.hasInterruptTag() }
        // Filling the list and still having one chat left over needs strictly more candidates than
        // the maximum. With a maximum of 5, six are needed so that index 5 exists.
        if (candidates.size <= maxThreads) {
            Toast.makeText(
                this,
                "ENG-7845: need >$maxThreads non-walkie eligible chats to repro; have ${candidates.size}",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        val toFill = candidates.take(maxThreads)
        // The overflow chat is the first candidate after the ones used to fill the list.
        val overflow = candidates[maxThreads]
        for (conversation in toFill) {
            controller.toggleInterruptsForChat(conversation.threadId, true, false, false)
        }
        val handler = Handler(Looper.getMainLooper())
        // The poll checks every 100 ms for at most 5 s, about 50 checks. After the deadline the
        // overflow toggle runs even if the list never filled.
        val deadline = System.currentTimeMillis() + 5_000L
        val poll = object : Runnable {
            override fun run() {
                if (controller.numInterruptThreads < maxThreads && System.currentTimeMillis() < deadline) {
                    handler.postDelayed(this, 100L)
                    return
                }
                runStuckDetector("overflow chat: ${overflow.threadId}") {
                    controller.toggleInterruptsForChat(overflow.threadId, true, false, false)
                }
            }
        }
        handler.post(poll)
    }

    private fun eng7845ReproUnknownThreadId() {
        val controller = ConversationController.getInstance()
        // The timestamp suffix makes the id different on every run, so no existing conversation
        // has it.
        val fakeThreadId = "eng7845_fake_thread_${System.currentTimeMillis()}"
        runStuckDetector("unknown threadId: $fakeThreadId") {
            controller.toggleInterruptsForChat(fakeThreadId, true, false, false)
        }
    }

    private fun eng7845CleanupAll() {
        val controller = ConversationController.getInstance()
        // The ids are collected into a new list first, so turning chats off does not change the
        // list being looped over.
        val threadIds = controller.conversationList
            ?.filter { it.hasInterruptTag() }
            ?.map { it.threadId }
            ?: emptyList()
        for (threadId in threadIds) {
            controller.toggleInterruptsForChat(threadId, false, false, false)
        }
        val msg = "ENG-7845 cleanup: turned off interrupt for ${threadIds.size} chats"
        eng7845Logger.info(msg)
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Shows a spinner, runs [action] and waits for MOD_FLAGS_COMPLETE. If it doesn't
     * arrive within [eng7845TimeoutMs], the stuck spinner is reported.
     */
    private fun runStuckDetector(label: String, action: () -> Unit) {
        // The walkie count is read before the action runs, so the label shows the size before the
        // toggle.
        val context = "walkie-size=${ConversationController.getInstance().numInterruptThreads} pre-toggle | $label"
        val dialog = ProgressDialog(this)
        dialog.setMessage(getString(R.string.please_wait) + "\n($context)")
        dialog.isIndeterminate = true
        // Cancelling the spinner does not set the flag, so the timeout still reports if no
        // completion arrives.
        dialog.setCancelable(true)
        dialog.show()
        val done = AtomicBoolean(false)
        val startNs = System.nanoTime()
        val observer = object : NativeMessageObserver {
            override fun handleMessage(message: String, data: Any?) {
                // Only the first of the three outcomes (completion, exception, timeout) wins this
                // flag, so exactly one result is reported and the other two paths return without
                // touching the dialog.
                if (!done.compareAndSet(false, true)) {
                    return
                }
                // Elapsed time comes from nanoTime, which only moves forward: 1_500_000_000 ns
                // becomes 1500 ms.
                val elapsedMs = (System.nanoTime() - startNs) / 1_000_000L
                // The observer unregisters itself before hopping to the UI thread, so later
                // completions from other toggles cannot fire it again.
                MessageBroker.registerObserverForNativeMessage(this, "mod_flags_complete", false)
                // The message may arrive off the main thread; dismissing the dialog and showing
                // the toast must happen on the UI thread.
                runOnUiThread {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                    val msg = "ENG-7845 OK [$context]: MOD_FLAGS_COMPLETE after ${elapsedMs}ms"
                    eng7845Logger.info(msg)
                    Toast.makeText(this@FunctionTesting, msg, Toast.LENGTH_LONG).show()
                }
            }
        }
        // The observer is registered before the action runs so that a completion delivered while
        // the action is still running is not missed.
        MessageBroker.registerObserverForNativeMessage(observer, "mod_flags_complete", true, false)
        try {
            action()
        } catch (e: Exception) {
            // This path reports only if neither the observer nor the timeout has already claimed
            // the result.
            if (done.compareAndSet(false, true)) {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                MessageBroker.registerObserverForNativeMessage(observer, "mod_flags_complete", false)
                val msg = "ENG-7845 THREW [$context]: ${UtilsTrace.toStackTrace(e)}"
                eng7845Logger.error(msg)
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            }
            // Returning here skips scheduling the timeout, because the failure has already been
            // reported.
            return
        }
        // This runs once, after the timeout. If the flag was already claimed, it does nothing.
        binding.root.postDelayed({
            if (!done.compareAndSet(false, true)) {
                return@postDelayed
            }
            MessageBroker.registerObserverForNativeMessage(observer, "mod_flags_complete", false)
            val msg = "ENG-7845 STUCK [$context]: no MOD_FLAGS_COMPLETE in ${eng7845TimeoutMs}ms — bug reproduced"
            eng7845Logger.error(msg)
            // The alert cannot be cancelled, so the user has to press the button that closes the
            // spinner left open.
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
        }, eng7845TimeoutMs)
    }

    // -----------------------------------------------------------------------
    // ENG-7846: Profile page won't open
    // -----------------------------------------------------------------------

    private val eng7846Logger = RVLog("FunctionTesting/ENG-7846")

    /**
     * Shows the ENG-7846 test menu: cache snapshot, two repro paths and fix verification.
     */
    fun showEng7846TestDialog(view: View) {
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
                    0 -> eng7846Snapshot()
                    1 -> eng7846ReproGetMyProfileReturnsNull()
                    2 -> eng7846ReproLaunchActivity()
                    3 -> eng7846VerifyFix()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Read the static ProfilesController.userProfile field via reflection.
     */
    @Suppress("DiscouragedPrivateApi")
    private fun eng7846ReadUserProfileField(): Profile? {
        return try {
            // The field is static, so get is called with null. The safe cast returns null on a
            // type mismatch, so a null result can mean absent, wrong type or unreadable.
            val f = ProfilesController::class.java.getDeclaredField("userProfile")
            f.isAccessible = true
            f.get(null) as? Profile
        } catch (e: Exception) {
            eng7846Logger.error("read userProfile failed: ${UtilsTrace.toStackTrace(e)}")
            null
        }
    }

    /**
     * Read the static ProfilesController.profileMap field via reflection.
     */
    @Suppress("DiscouragedPrivateApi", "UNCHECKED_CAST")
    private fun eng7846ReadProfileMap(): MutableMap<String, Profile>? {
        return try {
            val f = ProfilesController::class.java.getDeclaredField("profileMap")
            f.isAccessible = true
            // The map returned is the live static map, so remove below changes the shared cache
            // itself.
            f.get(null) as? MutableMap<String, Profile>
        } catch (e: Exception) {
            eng7846Logger.error("read profileMap failed: ${UtilsTrace.toStackTrace(e)}")
            null
        }
    }

    /**
     * Force the static state into the "cold cache" shape: reset the user profile
     * cache and drop the given user from profileMap.
     */
    private fun eng7846ForceColdCache(userId: String) {
        // If the reset fails it is only logged, and removing the user from the map still goes
        // ahead.
        try {
            val m = ProfilesController::class.java.getDeclaredMethod("resetUserProfileCache")
            m.isAccessible = true
            m.invoke(ProfilesController.instance)
        } catch (e: Exception) {
            eng7846Logger.error("resetUserProfileCache via reflection failed: ${UtilsTrace.toStackTrace(e)}")
        }
        // If the map cannot be read, the removal is silently skipped.
        eng7846ReadProfileMap()?.remove(userId)
    }

    private fun eng7846Snapshot() {
        // The placeholder is only for display; looking it up in the map will find nothing.
        val userId = SessionManager.instance.userId ?: "<no session>"
        val me = eng7846ReadUserProfileField()
        val mine = eng7846ReadProfileMap()?.get(userId)
        val msg = buildString {
            append("ENG-7846 snapshot:\n")
            append("  sessionUserId         = $userId\n")
            append("  userProfile (static)  = ${me?.let { "${it.userId} (${it.name})" } ?: "null"}\n")
            append("  profileMap[sessionUser] = ${mine?.let { "${it.userId} (${it.name}) fresh=${it.isFresh()}" } ?: "null"}\n")
            append("\nIf both lines above are 'null', the next getMyProfile() call\n")
            append("will return null synchronously and MyProfileActivity.setProfile()\n")
            append("will toast + finish() — the bug.")
        }
        eng7846Logger.info(msg)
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
    private fun eng7846ReproGetMyProfileReturnsNull() {
        val userId = SessionManager.instance.userId
        // A null or empty user id stops here, before any work on the IO dispatcher.
        if (userId.isNullOrEmpty()) {
            Toast.makeText(this, "ENG-7846: no logged-in user; aborting", Toast.LENGTH_LONG).show()
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            eng7846ForceColdCache(userId)
            // The state is read after forcing the cold cache, so the report shows whether forcing
            // took effect.
            val preMe = eng7846ReadUserProfileField()
            val preMine = eng7846ReadProfileMap()?.get(userId)
            val result = ProfilesController.instance.getMyProfile()
            val verdict = if (result == null) "BUG REPRODUCED" else "NO REPRO (got non-null)"
            val msg = buildString {
                append("ENG-7846 repro [$verdict]\n")
                append("  pre  userProfile=${preMe?.userId ?: "null"}\n")
                append("  pre  profileMap[me]=${preMine?.userId ?: "null"}\n")
                append("  getMyProfile() returned: ${result?.let { "${it.userId} (${it.name})" } ?: "null"}")
            }
            eng7846Logger.info(msg)
            // Dialogs must be built on the main thread, so the result is shown from Main.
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
    private fun eng7846ReproLaunchActivity() {
        val userId = SessionManager.instance.userId
        if (userId.isNullOrEmpty()) {
            Toast.makeText(this, "ENG-7846: no logged-in user; aborting", Toast.LENGTH_LONG).show()
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            eng7846ForceColdCache(userId)
            eng7846Logger.info("Cold cache forced; launching MyProfileActivity.")
            withContext(Dispatchers.Main) {
                // Starting the activity is done back on Main after the cache has been cleared on
                // IO.
                startActivity(Intent(this@FunctionTesting, MyProfileActivity::class.java))
            }
        }
    }

}
