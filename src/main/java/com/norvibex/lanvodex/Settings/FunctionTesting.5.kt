package com.norvibex.lanvodex.Settings

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.loader.app.LoaderManager
import androidx.loader.content.AsyncTaskLoader
import androidx.loader.content.Loader
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.AudioControl.AudioCache
import com.norvibex.lanvodex.AudioControl.AudioUtils
import com.norvibex.lanvodex.AudioControl.Record.AudioMessageRecorder
import com.norvibex.lanvodex.AudioControl.Record.AudioMessageRecorder.OnAudioMessageRecorderEventListener
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailCursor
import com.norvibex.lanvodex.ConversationDetailList.MessageTranscriptionLoader.TranscriptionResult
import com.norvibex.lanvodex.ConversationList.Conversation
import com.norvibex.lanvodex.ConversationList.ConversationController
import com.norvibex.lanvodex.ConversationList.ConversationController.ConversationCallback
import com.norvibex.lanvodex.MessageControl.MessageController
import com.norvibex.lanvodex.MessageControl.MessageHeader
import com.norvibex.lanvodex.MessageControl.MessageHeader.CONTENT_TYPES
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl
import com.norvibex.lanvodex.System.NativeMessageObserver
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.ConfigsFromServerUtil
import com.norvibex.lanvodex.Utils.Utils
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Activity with manual test entry points for messaging, recording and config features.
class FunctionTesting : AppCompatActivity(), NativeMessageObserver,
    LoaderManager.LoaderCallbacks<TranscriptionResult?> {
    /**
     * Only prMessageIdEditText, prDeliveredLabel and prReadLabel are assigned in initUi. Reading
     * the other lateinit buttons before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var prMessageIdEditText: KaosEditText
    lateinit var prDeliveredLabel: KaosTextView
    lateinit var prReadLabel: KaosTextView
    lateinit var prReadAndDeliveryDbSaveButton: KaosButton

    lateinit var msgTranscriptionResyncBtn : KaosButton

    private var audioMessageRecorder: AudioMessageRecorder? = null
    private var firstRecorder: AudioMessageRecorder? = null
    private var secondRecorder: AudioMessageRecorder? = null

    var testConversation: Conversation? = null
    /**
     * Loader id 0 is also the id of the first page loader started in onLoadFinished.
     */
    private val msgTestTranscriptionLoaderID: Int = 0
    private val checkSyncMapThreadId = ""
    private val recordingThreadId = ""
    /**
     * Log components are set before super.onCreate, so logging during creation uses LOGCAT and
     * DEBUGFILE.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val setLogComponents = HashSet<String?>()
        setLogComponents.add(KaosLogger.LOGCAT)
        setLogComponents.add(KaosLogger.DEBUGFILE)
        KaosLog.setLogComponents(setLogComponents)

        super.onCreate(savedInstanceState)
        setUpUi()
    }

    private fun initUi() {
        setContentView(R.layout.function_testing_activity)


        prMessageIdEditText = findViewById(R.id.pr_message_id_edit_text)
        prDeliveredLabel = findViewById(R.id.pr_message_delivered_label)
        prReadLabel = findViewById(R.id.pr_message_read_label)

    }

    private fun setUpUi() {
        initUi()
    }


    private fun testMsgTranscriptionStatusTimeoutSingleInstance(view: View?) {
        // The step is launched from the IO dispatcher but switched to Main, so it always runs on
        // the UI thread.
        GlobalScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
                testMsgTranscriptionStatusTimeoutSingleInstanceStep(this@FunctionTesting)
            }
        }
        // Uses msgTestTranscriptionLoaderID (0). forceLoad() is needed because the loader does not
        // start loading on its own.
        getSupportLoaderManager().initLoader(msgTestTranscriptionLoaderID, null, this).forceLoad()
    }

    /**
     * Written in onLoadFinished on the main thread and read by
     * testMsgTranscriptionStatusTimeoutMultiInstance.
     */
    var numOfPages = 0
    override fun onLoadFinished(
        loaderId: Loader<TranscriptionResult?>,
        transcriptionResult: TranscriptionResult?
    ) {
        KaosLog.d(WebRequestConstants.APP, "numOfPages: $numOfPages")
        when (loaderId.id) {
            msgTestTranscriptionLoaderID -> {
                if (transcriptionResult != null)
                    // A null result keeps numOfPages from the previous load instead of resetting
                    // it to zero.
                    numOfPages = transcriptionResult.numOfPages

                // With zero pages no page loaders are started.
                if (numOfPages == 0)
                    return

                // Each page gets a loader whose id is the page index, so 3 pages use ids 0, 1 and
                // 2. initLoader hands back the existing loader for an id already in use, and
                // forceLoad() reloads it.
                for (page in 0..<numOfPages) {
                    getSupportLoaderManager().initLoader(page, null, this).forceLoad()
                }
            }
            // Only ids 1 and 2 reach this branch, because id 0 is matched first by
            // msgTestTranscriptionLoaderID above.
            0,1,2 -> {
                KaosLog.d(WebRequestConstants.APP, "Response from server is: " +
                        transcriptionResult!!.response +
                        " transcription: " +
                        transcriptionResult.transcription)
            }
            else ->
                return
        }
    }

    override fun onCreateLoader(p0: Int, p1: Bundle?): Loader<TranscriptionResult?> {
        return object :
            AsyncTaskLoader<TranscriptionResult?>(this@FunctionTesting) {
            /**
             * This only calls super and never forceLoad, so a load starts only through the
             * explicit forceLoad() calls after initLoader.
             */
            override fun onStartLoading() {
                super.onStartLoading()
            }

            override fun loadInBackground(): TranscriptionResult? {
                KaosLog.d(WebRequestConstants.APP, "Id inside loaderLoadInBackground: " + this.getId())
                // This runs on the loader's worker thread. p0 is the loader id, which is passed on
                // as the page index.
                msgTestTranscriptionLoaderHelper(this@FunctionTesting, p0)
                return TranscriptionResult(false, null, null)
            }
        }
    }

    override fun onLoaderReset(p0: Loader<TranscriptionResult?>) {
    }

    /**
     * numOfPages is only set by onLoadFinished, so this does nothing until a transcription load
     * has reported pages. Each page is then fetched on its own thread, all at once.
     */
    fun testMsgTranscriptionStatusTimeoutMultiInstance(view: View?) {
        if (numOfPages == 0)
            return

        for (page in 0..<numOfPages) {
            Thread {
                fetchProgressiveTranscription(
                    this,
                    "f9ed2b0255924c76b7ad513112e616df.aac",
                    page
                )
            }.start()
        }
    }

    private inner class ConversationLoadCallbackImpl : ConversationCallback {
        override fun handleSuccess(conversation: Conversation?, result: ConversationResult?, loadConversationId: Any?) {
            // The listener is removed on the first result, so the callback only reports once. It
            // is keyed by "testThreadId", the same key startListening uses.
            ConversationController.getInstance().removeListenerForThreadId("testThreadId")
            if (result === ConversationResult.SUCCESS) {
                Toast.makeText(applicationContext, "Conversation already cached", Toast.LENGTH_LONG)
                    .show()
            } else if (result === ConversationResult.ERROR) {
                Toast.makeText(applicationContext, "Conversation not cached", Toast.LENGTH_LONG)
                    .show()
            }
        }

        override fun startListening(detailsCursorObserver: Observer?) {
            // Throws NullPointerException if no observer is passed.
            ConversationController.getInstance().addListenerForThreadId(
                detailsCursorObserver!!, "testThreadId"
            )
        }

        override fun stopListening(detailsCursorObserver: Observer?) {
            ConversationController.getInstance().removeListenerForThreadId("testThreadId")
        }
    }

    fun testAddConvIfNeededV1(view: View) {
        val conversationLoadCallbackImpl = ConversationLoadCallbackImpl()

        val json = JSONObject("{\"to\":[\"sample.user.one.1497311696930.00377664\",\"sample.user.two.1496261348000.48975439\"],\"from\":\"sample.user.one.1497311696930.00377664\",\"message_id\":\"4130ada4d0ea4e50a5a94452df2a2908\",\"create_time\":1.55433297203E9,\"thread_id\":\"4130ada4d0ea4e50a5a94452df2a2908\",\"recipients\":[\"sample.user.one.1497311696930.00377664\",\"sample.user.two.1496261348000.48975439\",\"sample.user.one.1497311696930.00377664\",\"sample.user.one.1497311696930.00377664\"],\"content_type\":\"start_thread\",\"creator\":\"sample.user.one.1497311696930.00377664\",\"subject\":\"test\",\"thread_type\":\"group\",\"received_by_routers\":[\"router1.example\",\"router2.example\"],\"client_address\":\"203.0.113.10\",\"system_name\":\"iOS\",\"client_version\":\"4.0.0\",\"client_name\":\"voxerio\",\"sender_name\":\"!Sample1 User\",\"posted_time\":1.554332972077E9,\"silent\":false,\"user_ids\":[],\"consumed\":true}")
        // A non-null return from addConvTestFunction is reported as already cached; null is
        // reported as not cached.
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
        val bucketMap: MutableMap<String?, LinkedBlockingQueue<JSONObject>> =
            ConcurrentHashMap<String?, LinkedBlockingQueue<JSONObject>>()
        val deliveryQueueForCT: LinkedBlockingQueue<JSONObject> =
            LinkedBlockingQueue<JSONObject>(2048)
        bucketMap.put(CONTENT_TYPES.TEXT, deliveryQueueForCT)
        // Three worker threads insert at the same time, so the queue sees concurrent producers.
        val service = Executors.newFixedThreadPool(3)
        val r = Runnable {
            try {
                val receipt = JSONObject()
                receipt.put("key", "value")
                // The estimate allows 1024 per queued receipt, so a full queue of 2048 gives
                // 2,097,152, compared against Utils.getAvailableMemory().
                val memoryNeeded = 1024 * deliveryQueueForCT.size.toLong()
                // offer() returns false instead of throwing when the queue is full, which sends
                // the full case into the memory check.
                if (!deliveryQueueForCT.offer(receipt)) {
                    if (Utils.getAvailableMemory() > memoryNeeded) {
                        val temp = LinkedBlockingQueue<JSONObject>(deliveryQueueForCT.size * 2)
                        deliveryQueueForCT.drainTo(temp)
                        deliveryQueueForCT.add(receipt)
                    } else {
                        // Pool threads cannot show a Toast directly, so the toast is posted to the
                        // UI thread. A duration of 1 equals Toast.LENGTH_LONG.
                        LanvodexApplication.getInstance().runOnUiThread(Runnable {
                            Toast.makeText(this@FunctionTesting, "No More memory left", 1).show()
                        })
                    }
                }
            } catch (exception: Exception) {
                LanvodexApplication.getInstance().runOnUiThread(Runnable {
                    Toast.makeText(
                        this@FunctionTesting,
                        "Exception: " + exception.message,
                        1
                    ).show()
                })
            }
        }

        // 2048 * 2 = 4096 tasks, twice the queue capacity, so the full-queue path is reached.
        for (i in 0..<2048 * 2) {
            service.submit(r)
        }
        // This reads the size right after submitting, while tasks may still be running, so it can
        // show fewer than the final count.
        Toast.makeText(this, "Bucket size: " + deliveryQueueForCT.size, 1).show()
    }

    fun testInsertReadAndDeliveryReceiptSavingWhenSynInProgress(view: View) {
        val bucketMap: MutableMap<String?, LinkedBlockingQueue<JSONObject>> =
            ConcurrentHashMap<String?, LinkedBlockingQueue<JSONObject>>()
        val deliveryQueueForCT: LinkedBlockingQueue<JSONObject> =
            LinkedBlockingQueue<JSONObject>(2048)
        bucketMap.put(CONTENT_TYPES.TEXT, deliveryQueueForCT)
        val service = Executors.newFixedThreadPool(3)
        val r = Runnable {
            try {
                val receipt = JSONObject()
                receipt.put("key", "value")
                // add() throws IllegalStateException once the 2048-slot queue is full. With 4096
                // submissions, at least 2048 tasks end in the catch block and each shows a toast.
                deliveryQueueForCT.add(receipt)
            } catch (exception: Exception) {
                LanvodexApplication.getInstance().runOnUiThread(Runnable {
                    Toast.makeText(
                        this@FunctionTesting,
                        "Exception: " + exception.message,
                        1
                    ).show()
                })
            }
        }

        for (i in 0..<2048 * 2) {
            service.submit(r)
        }
        Toast.makeText(this, "Bucket size: " + deliveryQueueForCT.size, 1).show()
    }

    @Throws(InterruptedException::class)
    fun testAdditionAndCheckFromDifferentThreads(view: View) {
        @SuppressLint("UnsyncedDataAccess") val conversationBeingViewedNow =
            ConversationController.getInstance().getConversationWithThreadId(checkSyncMapThreadId)
        val messageHeader = MessageHeader()
        // Use a CountDownLatch for synchronization
        val latch = CountDownLatch(1)

        // Create the writer thread
        val writerThread = Thread(Runnable {
            // syncMapLiveMessages is nullable. If it is null the put is skipped, and the reader
            // reports "Key found=null".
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
                    val result = Utils.syncMapLiveMessages?.containsKey("testKey")
                    Toast.makeText(this, "Key found=" + result, 1).show()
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
                    // Evaluates to null when no conversation exists for checkSyncMapThreadId,
                    // since the writer skipped addLiveMessage too.
                    val result = conversationBeingViewedNow?.isLive("testKey")
                    Toast.makeText(this, "Key found=" + result, 1).show()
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
        // Without RECORD_AUDIO this returns silently and audioMessageRecorder keeps its previous
        // value.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            audioMessageRecorder =
                AudioUtils.getInstance().createDefaultAudioMessageRecorder(
                    recordingThreadId,
                    false,
                    null
                )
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
            // The recorder is registered as active before record() starts it.
            AudioCache.getInstance().setActiveRecorder(audioMessageRecorder)
            audioMessageRecorder?.record(true)
        }
    }

    fun stopRecording(view: View) {
        // Does nothing if no recorder was created.
        audioMessageRecorder?.stop()
    }

    @Throws(InterruptedException::class)
    fun testConcurrentStateTransitionsOfAudioRecorder(view: View) {
        val service = Executors.newFixedThreadPool(10)
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) return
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
        // 100 record/stop pairs on one shared recorder, up to 10 at once. Calls from different
        // tasks interleave, so record and stop can overlap in any order.
        while (i < 100) {
            service.submit(Runnable {
                audioMessageRecorder?.record(true)
                audioMessageRecorder?.stop()
            })
            i++
        }
        service.shutdown()
        // Blocks the calling thread until all 100 tasks finish or one minute passes.
        service.awaitTermination(1, TimeUnit.MINUTES)
    }

    fun testChatEvents(view: View) {
        testChatEvent(
            view
        ) {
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
            Toast.makeText(this, "Record audio permission required", Toast.LENGTH_LONG).show()
            return
        }

        Toast.makeText(this, "Step 1: Starting first recorder to occupy capture source...", Toast.LENGTH_LONG).show()

        // STEP 1: Start the first recorder
        firstRecorder = AudioUtils.getInstance().createDefaultAudioMessageRecorder(
            recordingThreadId,
            false,
            null
        )

        firstRecorder?.setOnAudioMessageRecorderEventListener(object : OnAudioMessageRecorderEventListener {
            override fun onRecordPosition(tag: String?, progress: Int) {
                // Not used in test
            }

            override fun onRecordFinished(tag: String?, quotaExceededMode: Int) {
                // Recorder callbacks may arrive off the main thread, so toasts here go through
                // runOnUiThread.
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

        // Only the first recorder is registered with AudioCache. The second is created and started
        // without setActiveRecorder.
        AudioCache.getInstance().setActiveRecorder(firstRecorder)
        firstRecorder?.record(false)

        // STEP 2: After 1 second, start the second recorder
        view.postDelayed({
            // postDelayed already runs this on the main thread, so runOnUiThread executes the
            // toast immediately.
            runOnUiThread {
                Toast.makeText(
                    this,
                    "Step 2: Starting second recorder (should fail - capture source busy)...",
                    Toast.LENGTH_LONG
                ).show()
            }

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
        // Recorders are stopped before the references are dropped. Both calls are no-ops when a
        // recorder was never created.
        firstRecorder?.stop()
        secondRecorder?.stop()
        firstRecorder = null
        secondRecorder = null
        Toast.makeText(this, "Test recorders cleaned up", Toast.LENGTH_SHORT).show()
    }

    private fun testChatEvent(view: View, event: () -> Unit) {
        // Run the event 5 seconds after recording starts, then stop recording 5 seconds later.
        startRecording(view)
        // The whole sequence spans 10 seconds. Both callbacks run on the main thread through the
        // view's handler.
        view.postDelayed({
            event.invoke()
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
        val messageToRevoke: MessageHeader? =
            MessageController.getInstance().messageHeaderForMessageId("1731966030633_9426936067_cae8c001")
        Toast.makeText(this, "Message Header: $messageToRevoke", Toast.LENGTH_LONG).show()
        @SuppressLint("UnsyncedDataAccess") val onThreadId =
            ConversationController.getInstance().getConversationWithThreadId("1731504355499_6040772657")
        // The cursor is requeried and bound to the same thread id before the revox send.
        val conversationDetailsCursor: ConversationDetailCursor = onThreadId.requeryConversationMessages(1, true)
        MessageController.getInstance().bindConversationDetailCursor(
            conversationDetailsCursor,
            "1731504355499_6040772657"
        )
        helper.sendRevoxMessage(messageToRevoke, "1731504355499_6040772657", null)
    }

    fun testConfigFromServer(view: View) {
        ConfigsFromServerUtil.getInstance().callAppConfig()
    }
}
