package com.norvibex.lanvodex.Settings

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.content.ContextCompat
import androidx.loader.app.LoaderManager
import com.norvibex.lanvodex.AudioControl.AudioUtils
import com.norvibex.lanvodex.AudioControl.Playback.AudioMessagePlayer
import com.norvibex.lanvodex.ConversationDetailList.MessageTranscriptionLoader
import com.norvibex.lanvodex.Intents.AudioControllerSrvReceiverKt
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKt
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKtMicroLoc
import com.norvibex.lanvodex.Network.ConnectivityListener
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.System.NativeMessageObserver
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.ServiceUtils
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.billing.PurchaseProAiActivity
import java.util.Locale

/**
 * Each public method takes a View so it can be bound as a layout onClick handler. All of them
 * share recordingThreadId, which is fixed once per activity instance.
 */
@StabilityInferred(parameters = 0)
class FunctionTesting : AppCompatActivity(), NativeMessageObserver, LoaderManager.LoaderCallbacks<MessageTranscriptionLoader.TranscriptionResult> {
    /**
     * Set once when the activity is constructed, so every test run from this screen reuses the
     * same id, e.g. "test_thread_1700000000000".
     */
    private val recordingThreadId = "test_thread_" + System.currentTimeMillis()

    // System Language Detection
    fun testSystemLanguageDetection(view: View) {
        val systemLanguage: String? = Utils.getSystemLanguage()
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
        val translationLanguage: String? = Utils.getTranslationLanguage(this@FunctionTesting)
        val systemLanguage: String? = Utils.getSystemLanguage()
        val preferences = LanvodexApplication.getInstance().getPreferences()
        // "Not Set" is shown when the key is absent. If getPreferences() returns null, the value
        // is null and prints as "null".
        val userTranslationPreference: String? =
            preferences?.read("translation_language", "Not Set")

        // These titles are what the exact and prefix matches below are checked against.
        val supportedLanguages = resources.getStringArray(R.array.translation_options_title)

        // Base name without the region part, e.g. "English" for "English (US)"
        val systemLanguageBase = systemLanguage!!.split("(")[0].trim()


        // The base match uses startsWith, so a base such as "English" also matches every "English
        // (…)" entry.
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
        val log = RVLog("PlayerLifecycleTest")
        val results = StringBuilder()
        var passCount = 0
        var failCount = 0

        // Each call bumps exactly one of the two counters, and both the toast text and the log
        // carry the same PASS/FAIL line.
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

        // Any exception stops the remaining checks and is counted as a single failure, so
        // passCount + failCount can be lower than the number of checks written.
        try {
            val receiver = AudioControllerSrvReceiverKt()

            // A fresh receiver reports null ids. This differs from the empty strings that
            // setPlayer(null) leaves behind.
            assertCheck("Initial currentMessageId is null", receiver.currentMessageId == null)

            assertCheck("Initial currentThreadId is null", receiver.currentThreadId == null)

            assertCheck("Initial isPlaying is false", !receiver.isPlaying)

            assertCheck("Initial isRecording is false", !receiver.isRecording)

            assertCheck("Initial endIntent is null", receiver.endIntentForTesting == null)

            assertCheck("Initial playPosition is 0", receiver.playPositionForTesting == 0)

            receiver.setPlayer(null, "thread_null_test")

            // After setPlayer(null) the ids are "" rather than null, so these checks compare
            // against the empty string.
            assertCheck("setPlayer(null): currentThreadId is empty", receiver.currentThreadId == "")

            assertCheck("setPlayer(null): currentMessageId is empty", receiver.currentMessageId == "")

            assertCheck("setPlayer(null): endIntent is null", receiver.endIntentForTesting == null)

            assertCheck("setPlayer(null): playPosition is 0", receiver.playPositionForTesting == 0)

            assertCheck("setPlayer(null): isPlaying is false", !receiver.isPlaying)

            // ============ Setup: Create a real AudioMessagePlayer for testing ============
            var player: AudioMessagePlayer? = null
            // If no player can be built, this is logged but counted as neither a pass nor a
            // failure. Only the attach checks are skipped.
            try {
                AudioUtils.getInstance().buildPlaybackSession()
                // Every underscore becomes "_test_", so "test_thread_123" turns into
                // "test_test_thread_test_123". The player is built with this id and
                // recordingThreadId as its two arguments.
                val testThreadId = recordingThreadId.replace("_", "_test_")
                player = AudioUtils.getInstance().createDefaultAudioMessagePlayer(testThreadId, recordingThreadId)
            } catch (e: Exception) {
                // If we can't create a real player on this device, skip the player-attach tests
                log.info("Could not create real AudioMessagePlayer (expected on some devices): " + e.message)
            }

            // The stale intent is added before setPlayer, so the endIntent check that follows
            // shows that setPlayer cleared it rather than that it was never set.
            if (player != null) {
                // ============ Pre-seed a stale intent that setPlayer should clear ============
                receiver.addMessage("thread_lifecycle_test", "stale_msg_id", Intent("com.norvibex.lanvodex.TEST_STALE_INTENT"))

                // ============ Verify setPlayer(player) sets currentThreadId from parameter ============
                receiver.setPlayer(player, "thread_lifecycle_test")

                assertCheck("setPlayer(player): currentThreadId matches", receiver.currentThreadId == "thread_lifecycle_test")

                assertCheck("setPlayer(player): currentMessageId matches player.messageId", receiver.currentMessageId == player.messageId)

                assertCheck("setPlayer(player): playPosition is 0", receiver.playPositionForTesting == 0)

                // ============ endIntent should be null after setPlayer ============
                assertCheck("setPlayer(player): endIntent is null (Fix 1 - stale intent cleared)", receiver.endIntentForTesting == null)

                // ============ Verify getPlayer() when NOT recording ============
                val returnedPlayer = receiver.getPlayer()

                // Identity (===) is required, not equality. getPlayer must hand back the very
                // object that was attached.
                assertCheck("getPlayer(): returned player is same instance", returnedPlayer === player)

                // With no recording active, handing the player out also resets both ids to "".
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
                // Pairs with buildPlaybackSession above, and runs only on the path where a player
                // was created.
                AudioUtils.getInstance().destroyPlaybackSession()
            } else {
                log.info("Skipping player-attach tests (no AudioMessagePlayer available). Null-path tests still ran.")
                results.append("INFO: Player-attach tests skipped (no hardware player)\n")
            }

            // A new instance should start clean
            assertCheck("getPlayer() on fresh receiver returns null", AudioControllerSrvReceiverKt().getPlayer() == null)
        } catch (e: Exception) {
            // Counted here so that the summary shows at least one failure when the run aborts.
            failCount++
            results.append("EXCEPTION: ").append(e.javaClass.getSimpleName()).append(": ").append(e.message).append("\n")
            log.error("Test exception: " + e.javaClass.getSimpleName() + ": " + e.message)
        }

        // For example, "Player Lifecycle Test: 16 passed, 0 failed" when every check passes and a
        // player was available.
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

        // The "from" and "feature" extras travel with the intent so the purchase screen can tell
        // it was opened from here.
        startActivity(intent)
    }

    // Test AudioPlayerService rapid start/stop intent handling including connectivity issues
    fun testAudioPlayerServiceRapidStartStop(view: View) {
        // The recording service is never started without RECORD_AUDIO, and the method returns
        // before any intent is sent.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Record audio permission required", Toast.LENGTH_LONG).show()
            return
        }

        Toast.makeText(this, "Starting rapid service start/stop test...", Toast.LENGTH_LONG).show()

        // Using the activity-wide id means the record, play and transfer intents all name the same
        // thread.
        val testThreadId = recordingThreadId
        // A time-based id gives each run a different message id.
        val testMessageId = "test_" + System.currentTimeMillis()

        // The sleeps here add up to 100 + 50 + 50 + 3×30 + 1000 = 1290 ms. That is why this runs
        // as a background job instead of on the UI thread.
        LanvodexApplication.getInstance().submitGeneralBackgroundJob(Runnable {
            try {
                // Phase 1: Start recording service
                Toast.makeText(this@FunctionTesting, "Phase 1: Starting recording service...", Toast.LENGTH_SHORT).show()

                val startRecordIntent = Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_START_RECORD_SERVICE")
                startRecordIntent.putExtra("thread_id", testThreadId)
                startRecordIntent.putExtra("notif_action", "test_action")
                AudioPlayerServiceKt.startService(this, startRecordIntent)
                // The short gaps make each intent reach the service while it is still handling the
                // previous one.
                Thread.sleep(100) // Small delay

                // Phase 2: Stop recording immediately
                Toast.makeText(this@FunctionTesting, "Phase 2: Stopping recording...", Toast.LENGTH_SHORT).show()

                val stopRecordIntent = Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_ABORT_ALL")
                AudioPlayerServiceKt.startService(this, stopRecordIntent)
                Thread.sleep(50) // Very small delay

                // Phase 3: Start playback service
                Toast.makeText(this@FunctionTesting, "Phase 3: Starting playback service...", Toast.LENGTH_SHORT).show()

                val playMsgIntent = Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_PLAY_MESSAGE")
                playMsgIntent.putExtra("thread_id", testThreadId)
                playMsgIntent.putExtra("message_id", testMessageId)
                playMsgIntent.putExtra("fired_from", "test_action")
                AudioPlayerServiceKt.startService(this, playMsgIntent)
                Thread.sleep(50) // Very small delay

                // Phase 4: Send rapid transfer control intents
                Toast.makeText(this@FunctionTesting, "Phase 4: Sending rapid transfer control intents...", Toast.LENGTH_SHORT).show()

                // Three transfer intents 30 ms apart, each carrying the same thread id.
                for (i in 1..3) {
                    val transferIntent = Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_TRANSFER_AUDIO_CONTRO")
                    transferIntent.putExtra("thread_id", testThreadId)
                    AudioPlayerServiceKt.startService(this, transferIntent)
                    Thread.sleep(30)
                }

                // Waits for the service to settle before the MicroLoc running state is read for
                // the result toast.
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
                LanvodexApplication.getInstance().runOnUiThread(Runnable {
                    Toast.makeText(this@FunctionTesting, "Test caught exception: " + e.javaClass.getSimpleName() + ": " + e.message, Toast.LENGTH_LONG).show()
                })
            }
        })
    }

    // ==================== COLD START CRASH REPRODUCTION TEST ====================
    fun testColdStartCrashScenario(view: View) {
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

        // Sleeps total 500 + 500 + 100 + 3×(50+50) + 6000 = 7400 ms, plus 1000 ms in finally.
        LanvodexApplication.getInstance().submitGeneralBackgroundJob(Runnable {
            try {
                // Phase 1: Stop ConnectivityListener (simulate cold start)
                runOnUiThread(Runnable { Toast.makeText(this@FunctionTesting, "Step 1: Stopping ConnectivityListener...", Toast.LENGTH_SHORT).show() })

                val connectivityListener = ConnectivityListener.getInstance()
                // The listener must be stopped before the service starts, so that the service's
                // start path finds it stopped, as on a cold start.
                connectivityListener.stopListening()

                Thread.sleep(500)

                runOnUiThread(Runnable { Toast.makeText(this@FunctionTesting, "ConnectivityListener STOPPED ✓\nNow starting services...", Toast.LENGTH_SHORT).show() })
                Thread.sleep(500)

                // Phase 2: Start recording service (will try to register ConnectivityListener)
                runOnUiThread(Runnable { Toast.makeText(this@FunctionTesting, "Step 2: Starting service (will trigger crash)...", Toast.LENGTH_SHORT).show() })

                val startIntent = Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_START_RECORD_SERVICE")
                startIntent.putExtra("thread_id", testThreadId)
                startIntent.putExtra("notif_action", "crash_test")
                AudioPlayerServiceKt.startService(this, startIntent)

                Thread.sleep(100)

                // Phase 3: Send rapid abort/start commands
                runOnUiThread(Runnable { Toast.makeText(this@FunctionTesting, "Step 3: Sending rapid commands...", Toast.LENGTH_SHORT).show() })

                // Alternates abort and restart three times, giving six intents 50 ms apart.
                for (i in 1..3) {
                    val abortIntent = Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_ABORT_ALL")
                    AudioPlayerServiceKt.startService(this, abortIntent)
                    Thread.sleep(50)
                    val restartIntent = Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_START_RECORD_SERVICE")
                    restartIntent.putExtra("thread_id", testThreadId)
                    AudioPlayerServiceKt.startService(this, restartIntent)
                    Thread.sleep(50)
                }

                // The "no crash" toast below is shown whenever this wait finishes without an
                // exception on this thread.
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
                // Any exception from the steps above ends the sequence early. The finally block
                // still restores the listener.
                runOnUiThread(Runnable {
                    Toast.makeText(this@FunctionTesting,
                        "❌ Exception: " + e.javaClass.getSimpleName() + "\n" + e.message,
                        Toast.LENGTH_LONG).show()
                })
            } finally {
                // Make sure to restore ConnectivityListener
                Thread.sleep(1000)
                runOnUiThread(Runnable { Toast.makeText(this@FunctionTesting, "Restoring ConnectivityListener...", Toast.LENGTH_SHORT).show() })
                // Runs in finally, so listening is restarted whether or not a step threw. The
                // activity is passed as the context.
                ConnectivityListener.getInstance().startListening(this)
            }
        })
    }
}
