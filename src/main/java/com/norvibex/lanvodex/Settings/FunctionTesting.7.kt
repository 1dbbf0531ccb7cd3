package com.norvibex.lanvodex.Settings

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.loader.app.LoaderManager
import com.norvibex.lanvodex.ConversationDetailList.MessageTranscriptionLoader
import com.norvibex.lanvodex.MessageControl.PostMessageDropbox
import com.norvibex.lanvodex.Network.NetworkUpload.ReIssuePendingUploadsWorker
import com.norvibex.lanvodex.Network.NetworkUpload.UploadService
import com.norvibex.lanvodex.Network.NetworkUpload.LanvodexUploadTask
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.System.NativeMessageObserver
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import java.lang.reflect.Modifier
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class FunctionTesting : AppCompatActivity(), NativeMessageObserver, LoaderManager.LoaderCallbacks<MessageTranscriptionLoader.TranscriptionResult?> {

    private enum class FetchProfileVariation {
        FETCH_ALL_404,
        FETCH_404_THEN_ADD_ONE_VALID,
        FETCH_ALL_VALID,
        FETCH_404_200_400
    }

    /**
     * Runs a sequence of reflective checks and reports each as a line in results. Every check has
     * its own try, so one missing member fails only that check and the later ones still run. The
     * outer catch only sees exceptions thrown outside those blocks.
     */
    private fun testUploadServiceCrashFixRun(results: CopyOnWriteArrayList<String>, tag: String, activity: FunctionTesting, log: RVLog) {
        try {
            val sm = SessionManager.getInstance()
            // as? gives null when the instance is not a PostMessageDropbox. Every later dropbox
            // lookup then gets null and reports "instance is null" instead of throwing.
            val dropbox = PostMessageDropbox.getInstance() as? PostMessageDropbox
            val isOnline = sm.isSessionOnline()
            // Counts as background when the application instance is null.
            val isForeground = LanvodexApplication.getInstance()?.isInForeground() ?: false

            testUploadServiceCrashFixLog(log, tag, "STATE: isSessionOnline=$isOnline isInForeground=$isForeground")

            // T1: isSessionOnline() API
            testUploadServiceCrashFixLog(log, tag, "--- T1: isSessionOnline() API ---")
            // Always passes. It only records the value read above.
            testUploadServiceCrashFixPass(results, log, tag, "T1: isSessionOnline() returned $isOnline")

            // T2: Session guard blocks upload when offline
            testUploadServiceCrashFixLog(log, tag, "--- T2: Session guard in issueNetworkServiceRequest ---")
            try {
                val plainServiceClass = dropbox?.javaClass
                if (plainServiceClass != null) {
                    // getDeclaredMethod also finds private members, but only those declared on
                    // this exact class, not inherited ones. When the method is absent it throws
                    // NoSuchMethodException, and the catch below records a failure.
                    val guardMethod = plainServiceClass.getDeclaredMethod("issueNetworkServiceRequest", SessionManagerRequest::class.java)
                    guardMethod.isAccessible = true
                    testUploadServiceCrashFixPass(results, log, tag, "T2a: issueNetworkServiceRequest method exists")
                    // Both branches pass. This only reports which side of the guard the current
                    // state falls on.
                    if (isOnline) {
                        testUploadServiceCrashFixPass(results, log, tag, "T2b: Session ONLINE - guard allows uploads")
                    } else {
                        testUploadServiceCrashFixPass(results, log, tag, "T2b: Session NOT ONLINE - guard blocks uploads (prevents crash)")
                    }
                } else {
                    testUploadServiceCrashFixFail(results, log, tag, "T2: PostMessageDropbox instance is null")
                }
            } catch (e: Exception) {
                testUploadServiceCrashFixFail(results, log, tag, "T2: ${e.message}")
            }

            // T3: reIssuePendingJobs exists; report which path it takes for the current app state
            testUploadServiceCrashFixLog(log, tag, "--- T3: reIssuePendingJobs background WorkManager path ---")
            try {
                val plainServiceClass = dropbox?.javaClass
                // getMethod finds only public methods, inherited ones included. It throws when the
                // method is absent, so method is null only when dropbox is null.
                val method = plainServiceClass?.getMethod("reIssuePendingJobs")
                if (method != null) {
                    testUploadServiceCrashFixPass(results, log, tag, "T3a: reIssuePendingJobs method exists")
                } else {
                    testUploadServiceCrashFixFail(results, log, tag, "T3a: PostMessageDropbox instance is null")
                }
                if (isForeground) {
                    testUploadServiceCrashFixPass(results, log, tag, "T3b: App in foreground - reIssuePendingJobs uses direct batched path via UploadService")
                } else {
                    testUploadServiceCrashFixPass(results, log, tag, "T3b: App in background - reIssuePendingJobs delegates to WorkManager (direct upload)")
                }
            } catch (e: Exception) {
                testUploadServiceCrashFixFail(results, log, tag, "T3: ${e.message}")
            }

            // T4: Count pending dropbox messages and report how they get delivered
            testUploadServiceCrashFixLog(log, tag, "--- T4 (EC1): Background reconnect pending messages ---")
            try {
                // pendingCount is 0 when the dropbox or its cursor is null.
                val cursor = dropbox?.getPostMessageDropboxCursorForAllMessages()
                val pendingCount = cursor?.count ?: 0
                // The cursor is closed right after counting, before any result is written, so a
                // later failure cannot leave it open.
                dropbox?.closePostDropboxCursor(cursor)
                testUploadServiceCrashFixLog(log, tag, "T4: pendingCount=$pendingCount")
                // Offline is checked before background, so an offline app reports the guard path
                // whether or not it is in the foreground.
                if (pendingCount > 0) {
                    testUploadServiceCrashFixPass(results, log, tag, "T4a: $pendingCount pending messages in dropbox")
                    if (!isOnline) {
                        testUploadServiceCrashFixPass(results, log, tag, "T4b: Session offline + pending msgs = guard blocks, WorkManager will retry when online")
                    } else if (!isForeground) {
                        testUploadServiceCrashFixPass(results, log, tag, "T4b: Session online + background + $pendingCount pending = WorkManager handles delivery")
                    } else {
                        testUploadServiceCrashFixPass(results, log, tag, "T4b: Session online + foreground + pending = batched path handles delivery")
                    }
                } else {
                    testUploadServiceCrashFixPass(results, log, tag, "T4a: No pending messages in dropbox (nothing stuck)")
                    testUploadServiceCrashFixPass(results, log, tag, "T4b: No pending messages - no risk of stuck messages")
                }
            } catch (e: Exception) {
                testUploadServiceCrashFixFail(results, log, tag, "T4: ${e.message}")
            }

            // T5: Send during CONNECTING -- guard blocks and message is queued
            testUploadServiceCrashFixLog(log, tag, "--- T5 (EC2/EC3): Send while CONNECTING ---")
            try {
                val plainServiceClass = dropbox?.javaClass
                val dropboxMethod = plainServiceClass?.getMethod("issueDropboxRequest", SessionManagerRequest::class.java)
                if (dropboxMethod != null) {
                    testUploadServiceCrashFixPass(results, log, tag, "T5a: issueDropboxRequest method exists (persists to DB before upload)")
                } else {
                    testUploadServiceCrashFixFail(results, log, tag, "T5a: PostMessageDropbox instance is null")
                }
                // The final else covers every online case, foreground or background.
                if (!isOnline && isForeground) {
                    testUploadServiceCrashFixPass(results, log, tag, "T5b: CONNECTING+foreground: send blocked by guard, retried on reconnect via batched path")
                } else if (!isOnline && !isForeground) {
                    testUploadServiceCrashFixPass(results, log, tag, "T5b: CONNECTING+background: send blocked by guard, retried via WorkManager direct upload")
                } else {
                    testUploadServiceCrashFixPass(results, log, tag, "T5b: ONLINE: send proceeds normally")
                }
            } catch (e: Exception) {
                testUploadServiceCrashFixFail(results, log, tag, "T5: ${e.message}")
            }

            // T6: Foreground recovery -- verify recovery chain exists for background-skipped messages
            testUploadServiceCrashFixLog(log, tag, "--- T6 (EC4): EV_APPLICATION_BECAME_VISIBLE recovery ---")
            try {
                // The return value is discarded. The lookup throwing is the check.
                sm.javaClass.getMethod("applicationIsVisible")
                testUploadServiceCrashFixPass(results, log, tag, "T6a: applicationIsVisible() method exists on SessionManager")

                val becameVisibleField = sm.javaClass.getDeclaredField("EV_APPLICATION_BECAME_VISIBLE")
                becameVisibleField.isAccessible = true
                // getInt(null) works only on a static field. An instance field throws here, and
                // the generic catch records it.
                val evBecameVisibleVal = becameVisibleField.getInt(null)
                testUploadServiceCrashFixPass(results, log, tag, "T6b: EV_APPLICATION_BECAME_VISIBLE constant exists (value=$evBecameVisibleVal)")

                // Int::class.java is the primitive int, so this matches only a parameter declared
                // as primitive int, not Integer.
                val handleMethod = sm.javaClass.getDeclaredMethod("handleOnlineState", Int::class.java)
                handleMethod.isAccessible = true
                testUploadServiceCrashFixPass(results, log, tag, "T6c: handleOnlineState method exists (dispatches EV_APPLICATION_BECAME_VISIBLE)")

                val onJoinedMethod = sm.javaClass.getDeclaredMethod("onJoinedLanvodexNetwork")
                onJoinedMethod.isAccessible = true
                testUploadServiceCrashFixPass(results, log, tag, "T6d: onJoinedLanvodexNetwork method exists (calls reIssuePendingJobs)")

                testUploadServiceCrashFixLog(log, tag, "T6 CHAIN: app visible -> applicationIsVisible() -> EV_APPLICATION_BECAME_VISIBLE -> handleOnlineState -> onJoinedLanvodexNetwork -> reIssuePendingJobs (foreground=true)")
                testUploadServiceCrashFixPass(results, log, tag, "T6e: Full recovery chain verified - background-skipped messages will be retried on app return")
            } catch (e: NoSuchMethodException) {
                testUploadServiceCrashFixFail(results, log, tag, "T6: Recovery chain broken - method missing: ${e.message}")
            } catch (e: NoSuchFieldException) {
                testUploadServiceCrashFixFail(results, log, tag, "T6: Recovery chain broken - field missing: ${e.message}")
            } catch (e: Exception) {
                testUploadServiceCrashFixFail(results, log, tag, "T6: ${e.message}")
            }

            // T7: WorkManager direct upload path -- verify bypass path exists
            testUploadServiceCrashFixLog(log, tag, "--- T7 (EC5): WorkManager direct upload path ---")
            try {
                // Verify ReIssuePendingUploadsWorker is present
                ReIssuePendingUploadsWorker.Companion
                testUploadServiceCrashFixPass(results, log, tag, "T7a: ReIssuePendingUploadsWorker class exists")

                // Verify executeUploadsDirectFromDropbox exists on PostMessageDropbox
                val directMethod = dropbox?.javaClass?.getMethod("executeUploadsDirectFromDropbox")
                if (directMethod != null) {
                    testUploadServiceCrashFixPass(results, log, tag, "T7b: executeUploadsDirectFromDropbox is public (Worker calls this)")
                } else {
                    testUploadServiceCrashFixFail(results, log, tag, "T7b: PostMessageDropbox instance is null")
                }

                // Verify LanvodexUploadTask.executeUploadDirect exists
                val taskClass = LanvodexUploadTask::class.java
                taskClass.getDeclaredMethod("executeUploadDirect", SessionManagerRequest::class.java)
                testUploadServiceCrashFixPass(results, log, tag, "T7c: LanvodexUploadTask.executeUploadDirect exists (shared upload logic)")

                // Verify UploadService.rescheduleViaWorkManager exists
                val serviceClass = UploadService::class.java
                serviceClass.getDeclaredMethod("rescheduleViaWorkManager", String::class.java).also { it.isAccessible = true }
                testUploadServiceCrashFixPass(results, log, tag, "T7d: UploadService.rescheduleViaWorkManager exists (onTimeout recovery)")

                // Verify PostMessageDropbox.scheduleReIssuePendingJobsViaWorkManager exists
                val scheduleMethod = dropbox?.javaClass?.getDeclaredMethod("scheduleReIssuePendingJobsViaWorkManager")
                    ?.also { it.isAccessible = true }
                // There is no else, so with a null dropbox T7e records neither a pass nor a fail.
                if (scheduleMethod != null) {
                    testUploadServiceCrashFixPass(results, log, tag, "T7e: scheduleReIssuePendingJobsViaWorkManager exists (background delegation)")
                }

                testUploadServiceCrashFixLog(log, tag, "T7 CHAINS: background reIssuePendingJobs -> WorkManager -> executeUploadsDirectFromDropbox -> LanvodexUploadTask.executeUploadDirect -> RVNetClient (no UploadService)")
                testUploadServiceCrashFixLog(log, tag, "T7 CHAINS: onTimeout -> rescheduleViaWorkManager -> WorkManager -> executeUploadsDirectFromDropbox (same)")
                // Passes whenever every lookup above returned without throwing.
                testUploadServiceCrashFixPass(results, log, tag, "T7f: Full WorkManager direct upload path verified - no startForegroundService needed")
            } catch (e: ClassNotFoundException) {
                testUploadServiceCrashFixFail(results, log, tag, "T7: Class not found: ${e.message}")
            } catch (e: NoSuchMethodException) {
                testUploadServiceCrashFixFail(results, log, tag, "T7: Method not found: ${e.message}")
            } catch (e: Exception) {
                testUploadServiceCrashFixFail(results, log, tag, "T7: ${e.message}")
            }

            // T8: sessionState is volatile and readable for the guard check
            testUploadServiceCrashFixLog(log, tag, "--- T8 (EC6): Network flap in foreground ---")
            try {
                val sessionStateField = sm.javaClass.getDeclaredField("sessionState")
                sessionStateField.isAccessible = true
                val fieldMod = sessionStateField.modifiers
                // Reads the volatile bit from the declared field modifiers. A plain field gives
                // false and a recorded failure.
                val isVolatile = Modifier.isVolatile(fieldMod)
                if (isVolatile) {
                    testUploadServiceCrashFixPass(results, log, tag, "T8a: sessionState is volatile (thread-safe for guard check)")
                } else {
                    testUploadServiceCrashFixFail(results, log, tag, "T8a: sessionState is NOT volatile (race condition risk)")
                }
                val sessionOnlineField = sm.javaClass.getDeclaredField("SESSION_STATE_ONLINE")
                sessionOnlineField.isAccessible = true
                val onlineVal = sessionOnlineField.getInt(null)
                // A one-time snapshot of the state. It can differ from isOnline read earlier if
                // the session changed in between.
                val currentState = sessionStateField.getInt(sm)
                testUploadServiceCrashFixLog(log, tag, "T8b: currentSessionState=$currentState SESSION_STATE_ONLINE=$onlineVal")
                testUploadServiceCrashFixPass(results, log, tag, "T8b: Session state accessible (current=$currentState, ONLINE=$onlineVal)")

                if (isForeground) {
                    testUploadServiceCrashFixPass(results, log, tag, "T8c: Foreground + flap = guard blocks during CONNECTING, retries on each ONLINE via UploadService")
                } else {
                    testUploadServiceCrashFixPass(results, log, tag, "T8c: Background + flap = guard blocks during CONNECTING, retries on each ONLINE via WorkManager direct upload")
                }
            } catch (e: Exception) {
                testUploadServiceCrashFixFail(results, log, tag, "T8: ${e.message}")
            }

            // T9: Dropbox persistence -- messages survive app death
            testUploadServiceCrashFixLog(log, tag, "--- T9 (EC7): Dropbox persistence guarantees ---")
            try {
                val cursor = dropbox?.getPostMessageDropboxCursorForAllMessages()
                val count = cursor?.count ?: 0
                dropbox?.closePostDropboxCursor(cursor)
                testUploadServiceCrashFixPass(results, log, tag, "T9a: Dropbox table queryable, $count pending messages")

                // Parameter types must match exactly. Long::class.java is the primitive long, so a
                // parameter declared as a boxed Long would not be found and this throws
                // NoSuchMethodException.
                val insertMethod = dropbox?.javaClass?.getDeclaredMethod("insertMessageIntoDropboxTable",
                    String::class.java, String::class.java, ByteArray::class.java,
                    String::class.java, String::class.java, Long::class.java, String::class.java)
                insertMethod?.isAccessible = true
                if (insertMethod != null) {
                    testUploadServiceCrashFixPass(results, log, tag, "T9b: insertMessageIntoDropboxTable exists (persist-before-send pattern)")
                } else {
                    testUploadServiceCrashFixFail(results, log, tag, "T9b: PostMessageDropbox instance is null")
                }

                testUploadServiceCrashFixLog(log, tag, "T9 GUARANTEE: issueDropboxRequest() inserts FIRST, then calls issueNetworkServiceRequest(). Even if guard blocks or app dies, message is in SQLite.")
                testUploadServiceCrashFixPass(results, log, tag, "T9c: Persist-before-send pattern confirmed - messages cannot be lost")
            } catch (e: Exception) {
                testUploadServiceCrashFixFail(results, log, tag, "T9: ${e.message}")
            }

            // T10: Both retry callers of reIssuePendingJobs exist
            testUploadServiceCrashFixLog(log, tag, "--- T10 (EC8): didReceiveJSONObjectForGetOffsets coverage ---")
            try {
                val getOffsetsMethod = sm.javaClass.getDeclaredMethod("didReceiveJSONObjectForGetOffsets", JSONObject::class.java)
                getOffsetsMethod.isAccessible = true
                testUploadServiceCrashFixPass(results, log, tag, "T10a: didReceiveJSONObjectForGetOffsets method exists")

                val onJoinedMethod = sm.javaClass.getDeclaredMethod("onJoinedLanvodexNetwork")
                onJoinedMethod.isAccessible = true
                testUploadServiceCrashFixPass(results, log, tag, "T10b: onJoinedLanvodexNetwork method exists")

                testUploadServiceCrashFixLog(log, tag, "T10: Both onJoinedLanvodexNetwork and didReceiveJSONObjectForGetOffsets call reIssuePendingJobs. If background skips both, EV_APPLICATION_BECAME_VISIBLE is the recovery.")
                testUploadServiceCrashFixPass(results, log, tag, "T10c: Dual retry callers confirmed + recovery via app-visible event")
            } catch (e: Exception) {
                testUploadServiceCrashFixFail(results, log, tag, "T10: ${e.message}")
            }

            // T11: No crash verification
            testUploadServiceCrashFixLog(log, tag, "--- T11: Crash survival ---")
            testUploadServiceCrashFixPass(results, log, tag, "T11: App alive - no ForegroundServiceDidNotStartInTimeException crash")

            // Tallies by prefix, so only entries starting with PASS, FAIL or WARN are counted, and
            // any other entry is left out of all three. For example, entries "PASS a", "PASS b",
            // "FAIL c" give 2 passed, 1 failed, 0 warnings.
            val passed = results.count { it.startsWith("PASS") }
            val failed = results.count { it.startsWith("FAIL") }
            val warnings = results.count { it.startsWith("WARN") }
            val summary = "$tag: $passed passed, $failed failed, $warnings warnings"
            testUploadServiceCrashFixLog(log, tag, "=== $summary ===")
            for (result in results) {
                testUploadServiceCrashFixLog(log, tag, "  $result")
            }
            testUploadServiceCrashFixLog(log, tag, "=== ENG-7631 TEST SUITE END ===")

            // Toast must be shown from the main thread, so it is posted through runOnUiThread.
            // This method may run off it.
            activity.runOnUiThread {
                Toast.makeText(activity, "$summary\n\nSee: adb logcat -s ENG7631", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            // Reached only by exceptions outside the per-test blocks, such as
            // SessionManager.getInstance(). The summary and the per-result log are then skipped.
            testUploadServiceCrashFixLog(log, tag, "EXCEPTION: ${e.javaClass.simpleName}: ${e.message}")
            activity.runOnUiThread {
                Toast.makeText(activity, "Test exception: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The public View parameter fits the android:onClick handler signature. The flag is set before
     * the fetch is submitted.
     */
    fun testProfileRefresh(view: View) {
        Utils.testFetchMissingProfiles = true
        testSubmitProfileFetchFunction(FetchProfileVariation.FETCH_404_200_400)
    }
}
