/*
 * Records a voice message from a shared capture source, encoding each captured frame and handing
 * it to a frame writer. A small state machine tracks three outer states: idle, recording, and a
 * nested state whose transitions live in a replaceable AudioNestedStateMachine. record() and
 * stop() post press-down and press-up events, and every event is handled by handleEvent. Its queue
 * lets a transition emit follow-up events without a recursive call. The capture callback, a
 * once-a-second ticker and a five-second stuck-state timeout post their events back to the
 * handler, so state changes and listener callbacks happen there. Audio focus and ringing signals
 * are subscribed for one recording and become interruption events, and a phone call placed for
 * Bluetooth mic routing is torn down through a shared epoch counter.
 */
package com.norvibex.lanvodex.AudioControl.Record;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.VisibleForTesting;

import com.norvibex.lanvodex.AudioControl.AudioCodecInterface;
import com.norvibex.lanvodex.AudioControl.AudioMessageCache;
import com.norvibex.lanvodex.AudioControl.AudioNestedStateMachine;
import com.norvibex.lanvodex.AudioControl.AudioUtils;
import com.norvibex.lanvodex.AudioControl.Bluetooth.BluetoothController;
import com.norvibex.lanvodex.AudioControl.FrameCodecInterface;
import com.norvibex.lanvodex.ConversationDetailList.ChatEvents;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.PhoneCallListenerInterface;
import com.norvibex.lanvodex.System.PhoneCallListenerUtil;
import com.norvibex.lanvodex.System.SystemAudioManager;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.telephony.MicRoutingOptionUtils;
import com.norvibex.lanvodex.telephony.PhoneAccountUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * As a NativeMessageObserver it receives "audio focus" and "incoming call" messages in
 * handleMessage while a recording is registered.
 */
public class AudioMessageRecorder implements NativeMessageObserver {
    /**
     * Callbacks are invoked from handler-run code. Times are milliseconds of recorded audio, and
     * the error argument of onRecordError carries the ChatEvents code that caused the failure,
     * such as EV_RECORD_HW_BUSY, EV_LOST_FOCUS or EV_TIMED_OUT_FOR_RECORDING_START.
     */
    public interface OnAudioMessageRecorderEventListener {
        void onRecordPosition(String message_id, int recordedMills);
        void onRecordError(String message_id, int error, int recordedMills);
        void onRecordFinished(String message_id, int recordedMills);
    }

    /**
     * Serialises all state handling: press events, handled messages, ticker ticks and timeouts are
     * posted here, and the unsynchronised eventQueue relies on that single thread.
     */
    final Handler handler;

    /**
     * Receives each encoded frame, supplies the message id when capture is claimed, and is stopped
     * in resetRecordState.
     */
    final FrameCodecInterface writer;
    /**
     * Encodes captured frames in place; its encoder type is written with every frame.
     */
    final AudioCodecInterface codecInterface;
    /**
     * Single shared capture source; setRecordingSink returning false means another recorder
     * currently holds it.
     */
    private final AudioCaptureInterface captureInterface;
    /**
     * Used only in log messages.
     */
    private final String threadId;

    /**
     * Called without null checks from many paths, so it must be set before record() is used.
     */
    private OnAudioMessageRecorderEventListener eventListener;

    /**
     * Set once this recorder re-requests focus after a transient loss; while set, gain messages
     * are not forwarded and the next transient loss stops recording.
     */
    boolean requestedFocus = false;
    final RVLog logger = new RVLog("AudioMessageRecorder");

    /**
     * Empty while idle; filled from the writer once the capture source is claimed, read by
     * callbacks, and cleared at the end of resetRecordState.
     */
    private String messageId = "";
    // 1 = idle, 2 = recording, 5 = driven by nestedStateMachine
    private volatile int state = ChatEvents.IDLE;
    /**
     * Pending events for the current handleEvent pass; anything still here after an exception is
     * handled on the next call.
     */
    private final ArrayList<ChatEvents.ChatEvent> eventQueue = new ArrayList<>();
    /**
     * Whole seconds reported by the ticker, compared against RECORDING_LIMIT_SECONDS.
     */
    private int recordTickerVal = 0;
    /**
     * System.nanoTime() when the press-down was handled; 0 while idle.
     */
    private long recordClickTime = 0;
    /**
     * The ticker calls stop() on its 900th tick.
     */
    private static final int RECORDING_LIMIT_SECONDS = 900; // 15 minutes in seconds
    /**
     * Window in which a new record() keeps the phone call left by the previous stop().
     */
    private static final long END_PHONE_CALL_DELAY_MS = 300;

    /**
     * Bumped on every record request and every abnormal termination. A delayed
     * endPhoneCall() only fires when the generation it was scheduled against
     * still matches the latest one, which prevents it from tearing down a phone
     * call placed by the user's NEXT recording.
     */
    private static final AtomicLong phoneCallTeardownEpoch = new AtomicLong(0);

    /**
     * Milliseconds of audio captured so far, 20 per frame; it also marks the first frame while it
     * is still 0.
     */
    int offsetMs;
    /**
     * Running total of encoded bytes written, passed with every frame.
     */
    int byteOffset;
    /**
     * Each frame counts as 20 ms, so 50 frames make 1000 ms.
     */
    private static final int FRAME_TIMESTAMP_INCREMENT = 20;

    /**
     * Static, so all recorders share one executor for ticks and timeouts; its tasks only post back
     * to the handler.
     */
    private final static ScheduledExecutorService recordTimerExecutor = Utils.createExecutor("AudioMessageRecorder TICKER");
    /**
     * Cancelled in resetRecordState; started when the first frame moves the recording to
     * RECORDING.
     */
    private ScheduledFuture<?> recordTimer;
    /**
     * At most one pending timeout, managed by scheduleStateTimeout and cancelStateTimeout.
     */
    private ScheduledFuture<?> stateTimeoutTimer;

    /**
     * Replaced on each press-down and in recordWaitingForFinished; consulted only while state is
     * NESTED_STATE.
     */
    private AudioNestedStateMachine nestedStateMachine;

    /**
     * Attached as the capture sink in sendRecordCommand and detached in resetRecordState.
     */
    private final AudioUtils.OnRecordedAudioSinkListener dataListener = new AudioUtils.OnRecordedAudioSinkListener() {
        @Override
        public void onRecordedAudioReceived(byte[] buff) {
            // The first frame tells the state machine that recording has started
            if(offsetMs == 0) {
                // Posting instead of calling handleEvent directly keeps state handling on the
                // handler; offsetMs is only 0 before the first frame because it is bumped right
                // after.
                handler.post(() -> handleEvent(new ChatEvents.ChatEvent(ChatEvents.EV_RECORD_UPDATE_RECORDING, null)));
            }

            // Bumped before writing, so the first frame is stamped 20 ms and the fiftieth 1000 ms.
            offsetMs += FRAME_TIMESTAMP_INCREMENT;

            // The same buffer is both input and output, so buff holds encoded bytes afterwards and
            // enc_len says how many are valid.
            int enc_len = codecInterface.encodeFrame(buff, buff);
            // Example: three frames of 40 encoded bytes leave byteOffset at 120.
            byteOffset += enc_len;

            // A frame reaches the writer only when the encoder produced bytes; its 20 ms still
            // count toward offsetMs.
            if(enc_len > 0) {
                writer.writeFrame((byte)codecInterface.getEncoderType(), enc_len, offsetMs, byteOffset, buff);
            }
        }

        @Override
        public void onRecordError(int error_code) {
            // Handled on the handler; the audio recorder is reset before EV_RECORD_HW_BUSY enters
            // the state machine.
            handler.post(() -> {
                if (Debug.AudioMessageRecorder.logLevel <= RVLog.LOG_ERR) {
                    logger.error("Recording hardware busy: code : " + error_code);
                }
                AudioUtils.getInstance().resetAudioRecorder();
                handleEvent(new ChatEvents.ChatEvent(ChatEvents.EV_RECORD_HW_BUSY, null));
            });
        }

        @Override
        public void onRecordComplete() {
            // No event is raised here; the state machine learns of the end from its own
            // EV_RECORD_UPDATE_FINISHED.
            AudioUtils.getInstance().resetAudioRecorder();
        }
    };

    /**
     * Test-only hook for injecting a synthetic chat event. This default
     * implementation must never be called and throws an
     * {@link IllegalStateException} if it is.
     */
    @VisibleForTesting
    public void sendTestChatEvent(int ev) {
        throw new IllegalStateException(
                "sendTestChatEvent can only be called from FunctionTesting.kt");
    }
    /**
     * Only stores collaborators; broadcast registration and claiming the capture source wait until
     * a press-down is handled.
     */
    public AudioMessageRecorder(Handler h, String thread_id, FrameCodecInterface writer, AudioCodecInterface codecInterface, AudioCaptureInterface captureInterface) {
        this.handler = h;
        this.threadId = thread_id;
        this.writer = writer;
        this.codecInterface = codecInterface;
        this.captureInterface = captureInterface;
    }

    /**
     * Replaces any previous listener; the same one receives position, error and finished
     * callbacks.
     */
    public void setOnAudioMessageRecorderEventListener(OnAudioMessageRecorderEventListener listener) {
        this.eventListener = listener;
    }

    /**
     * Bumping the epoch first makes any teardown scheduled by stop() skip, so the call is ended
     * once, here. Pending placements are cancelled before the call is ended.
     */
    private void endPhoneCallOnAbnormalTermination(String reason) {
        // Invalidate any pending delayed teardown; this path ends the call right away.
        phoneCallTeardownEpoch.incrementAndGet();
        PhoneAccountUtils.Companion.cancelPendingPhoneCallPlacements();
        PhoneAccountUtils.Companion.endPhoneCall(LanvodexApplication.getContext());
        if (Debug.AudioMessageRecorder.logLevel <= RVLog.LOG_ERR) {
            logger.error("Ended recording phone call on abnormal termination: " + reason);
        }
    }

    /**
     * isEventSummary rides in the press-down event's data and reaches sendRecordCommand as its
     * isEventVoice argument.
     */
    public void record(boolean isEventSummary) {
        this.handler.post(() -> {
            //Increment phone-call teardown epoch when record is called, this will remove any
            //outstanding teardown fires.
            phoneCallTeardownEpoch.incrementAndGet();
            //If newly recorded messages should be routed through the Bluetooth mic and it is
            //available, place a phone call right away.
            if(MicRoutingOptionUtils.Companion.isLatestMicRoutingOptionSelected() && BluetoothController.getInstance().isMicAvailable()) {
                if (Debug.AudioMessageRecorder.logLevel <= RVLog.LOG_ERR) {
                    logger.error("placing phone call ");
                }
                // The call is placed before the press-down is handled. Abnormal paths end it
                // through endPhoneCallOnAbnormalTermination, and a normal stop ends it through the
                // delayed teardown in stop().
                PhoneAccountUtils.Companion.placePhonecall(LanvodexApplication.getContext());
            }
            handleEvent(new ChatEvents.ChatEvent(ChatEvents.EV_RECORD_PRESSED_DOWN, isEventSummary));
        });
    }
    /**
     * The press-up goes through the state machine first. The call is not ended here but 300 ms
     * later, and only if no record() or abnormal termination has bumped the shared epoch
     * meanwhile.
     */
    public void stop() {
        this.handler.post(() -> {
            handleEvent(new ChatEvents.ChatEvent(ChatEvents.EV_RECORD_PRESSED_UP, null));

            PhoneAccountUtils.Companion.cancelPendingPhoneCallPlacements();
            // Ending the phone call is delayed by a few ms so that a recording started
            // right after this one can keep it.

            // Snapshot the epoch so the delayed fire stays bound to THIS recording.
            long epochAtStop = phoneCallTeardownEpoch.get();
            this.handler.postDelayed(() -> {
                // Example: stop snapshots epoch 7; a record() 100 ms later makes it 8, so at 300
                // ms the check fails and the call stays up.
                if (phoneCallTeardownEpoch.get() == epochAtStop) {
                    PhoneAccountUtils.Companion.endPhoneCall(LanvodexApplication.getContext());
                }
                // Else: a newer record has happened (or an abnormal termination bumped the epoch) -
                // leave its phone call alone; the new path owns teardown.
            }, END_PHONE_CALL_DELAY_MS);
        });
    }
    /**
     * Claims the capture source for dataListener and starts capture. Each failure comes back as a
     * posted EV_RECORD_HW_BUSY, which the nested machine installed by the caller turns into
     * cleanup and an error callback.
     */
    private void sendRecordCommand(boolean isEventVoice) {
        // If we can't set our sink, its b'cos another recorder is already grabbing
        // the sole resource busy. Come back later...
        if(!this.captureInterface.setRecordingSink(this.dataListener)) {
            if (Debug.AudioMessageRecorder.logLevel <= RVLog.LOG_ERR) {
                logger.error("Another recorder is using the sole capture source");
            }
            // Posted, not handled inline, because this runs inside handleEvent while the
            // press-down is still being processed.
            this.handler.post(() -> handleEvent(new ChatEvents.ChatEvent(ChatEvents.EV_RECORD_HW_BUSY, null)));
            return;
        }

        try {
            // Taken before capture starts, so the first onRecordPosition already carries the id.
            messageId = writer.getMessageId();
            // Called with false to start capture; the failure path and resetRecordState call it
            // with true.
            this.captureInterface.pauseRecording(false, isEventVoice);
        } catch (Exception e) {
            if (Debug.AudioMessageRecorder.logLevel <= RVLog.LOG_ERR) {
                logger.error("Exception in sendRecordCommand : "+e.getMessage());
            }
            ErrorReporter.report(e);
            try {
                // Tries to leave the source paused again; a second failure is only reported.
                this.captureInterface.pauseRecording(true, isEventVoice);
            } catch (Exception e2) {
                ErrorReporter.report(e2);
            }
            // Chances of some other source being active
            this.handler.post(() -> handleEvent(new ChatEvents.ChatEvent(ChatEvents.EV_RECORD_HW_BUSY, null)));
        }
    }

    /**
     * Posting means the finished event is handled after the current handleEvent pass, once the
     * caller has installed the waiting machine.
     */
    private void sendStopCommand() {
        // Posts a "record finished" event to ourselves
        this.handler.post(() -> handleEvent(new ChatEvents.ChatEvent(ChatEvents.EV_RECORD_UPDATE_FINISHED, null)));
    }

    /**
     * Subscribes for the span of one recording. Audio focus comes through MessageBroker, and
     * ringing comes through the signal listener on API level S and later or the older phone
     * listener; both arrive in handleMessage. Failures are logged and reported, and recording
     * continues without call detection.
     */
    private void registerForSystemBroadcasts() {
        MessageBroker.registerObserverForNativeMessage(this, "audio focus", true);
        try {
            if(BuildConfigUtil.Companion.isSOrGreater()) {
                PhoneCallListenerUtil.Companion.listenForIncomingCallSignals(LanvodexApplication.getContext(), this.getClass().getName(),
                        (messageName, arg) -> {
                            handleMessage(messageName, arg);
                            return null;
                        },
                        error -> {
                            logger.error(UtilsTrace.printStackTrace(error.getStackTrace()));
                            return null;
                        });
            } else {
                Context context = LanvodexApplication.getContext();
                PhoneCallListenerInterface phoneCallListener = PhoneCallListenerUtil.Companion.getPhoneListenerImpl(context);
                if(phoneCallListener != null) {
                    phoneCallListener.registerListenerForIncomingCall(this, getClass().getName());
                }
            }
        } catch (Exception e) {
            logger.error(UtilsTrace.printStackTrace(e));
            ErrorReporter.report(e);
        }
    }

    /**
     * Mirrors registration: S and later unregister by class name, older versions by this instance.
     * It runs on every resetRecordState, including the idle press-up where nothing was registered.
     */
    private void unregisterFromSystemBroadcasts() {
        MessageBroker.registerObserverForNativeMessage(this, "audio focus", false);
        try {
            if(BuildConfigUtil.Companion.isSOrGreater()) {
                Context context = LanvodexApplication.getContext();
                PhoneCallListenerInterface phoneCallListener = PhoneCallListenerUtil.Companion.getPhoneListenerImpl(context);
                if(phoneCallListener != null) {
                    phoneCallListener.unRegisterListenerForIncomingCall(this.getClass().getName());
                }
            } else {
                Context context = LanvodexApplication.getContext();
                PhoneCallListenerInterface phoneCallListener = PhoneCallListenerUtil.Companion.getPhoneListenerImpl(context);
                if(phoneCallListener != null) {
                    phoneCallListener.unRegisterListenerForIncomingCall(this);
                }
            }
        } catch (Exception e) {
            logger.error(UtilsTrace.printStackTrace(e));
            ErrorReporter.report(e);
        }
    }

    /**
     * Reports the recorded position once a second, the first tick one second
     * after the record click, and stops recording at the length limit.
     */
    private void startRecordingTickerTimer() {
        // adjust initial delay by the time between user invoking capture and capture actually starting, ie processed.
        long delayToSubtract = (System.nanoTime() - recordClickTime) / 1000000; //nanoto msecs
        // Example: if the first frame arrives 180 ms after the press-down was handled,
        // initialDelay is 820 ms, so the first tick lands one second after the click.
        long initialDelay = 1000 - delayToSubtract;
        // Ticks run on the shared executor but only post, so recordTickerVal and the listener are
        // touched on the handler alone.
        this.recordTimer = recordTimerExecutor.scheduleWithFixedDelay(() -> {
            this.handler.post(() -> {
                // Pre-increment makes tick n report n*1000 ms: 1000, 2000, and so on.
                this.eventListener.onRecordPosition(this.messageId, ++this.recordTickerVal * 1000);
                
                // Check if we've exceeded the 15-minute limit
                if(this.recordTickerVal >= RECORDING_LIMIT_SECONDS) {
                    if (Debug.AudioMessageRecorder.logLevel <= RVLog.LOG_ERR) {
                        logger.error("Exceeded recording limit of " + RECORDING_LIMIT_SECONDS + " seconds");
                    }
                    // At tick 900 (900000 ms) stop() posts a press-up just as a user release
                    // would, including the delayed call teardown. Ticks keep coming until
                    // resetRecordState cancels the timer.
                    this.stop();
                }
            });
        }, initialDelay, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Enters the nested state to wait for the self-posted EV_RECORD_UPDATE_FINISHED, which resets
     * with a finished callback. EV_RECORD_HW_BUSY instead resets with an error, and the 5 s
     * timeout injects the finished event if neither arrives.
     */
    private void recordWaitingForFinished(ChatEvents.ChatEvent e) {
        nestedStateMachine = new AudioNestedStateMachine();
        // The IDLE exit state makes handleEvent switch back to IDLE after this callback runs.
        nestedStateMachine.addNewTransition(ChatEvents.EV_RECORD_UPDATE_FINISHED, new AudioNestedStateMachine.StateTransition(ChatEvents.IDLE, null, (e2, e3) -> {
            // false: pause capture, stop the writer and report onRecordFinished with the recorded
            // length.
            resetRecordState(false);
            cancelStateTimeout();
            return null;
        }));
        nestedStateMachine.addNewTransition(ChatEvents.EV_RECORD_HW_BUSY, new AudioNestedStateMachine.StateTransition(ChatEvents.IDLE, null, (e2, e3) -> {
            if(Debug.AudioMessageRecorder.logLevel <= RVLog.LOG_ERR) {
                logger.error("EV_RECORD_HW_BUSY received in recordWaitingForFinished - immediate error recovery");
            }
            // Restore the radio even though teardown might never get a durable
            // EV_RECORD_FINISHED after hardware failure.
            endPhoneCallOnAbnormalTermination("EV_RECORD_HW_BUSY (waiting-for-finished)");
            // Notify UI of error and let it notify user if desired, and not just silent failure.
            eventListener.onRecordError(messageId, ChatEvents.EV_RECORD_HW_BUSY, 0);
            // Clean up immediately without waiting for EV_RECORD_FINISHED that may never come.
            cancelStateTimeout();
            // true skips pausing capture and the finished callback, since onRecordError has
            // already been sent.
            resetRecordState(true);
            return null;
        }));
        synchronized(this) {
            state = switchState(state, ChatEvents.NESTED_STATE, e.ev, "RECORD");
        }
        // Posted, so the finished event arrives after this handleEvent pass and meets the machine
        // built above.
        sendStopCommand();
        
        // Add timeout protection to recover from stuck states
        scheduleStateTimeout(5000); // 5 second timeout
    }
    
    /**
     * Keeps at most one pending timeout. When it fires it hops to the handler and injects
     * EV_RECORD_UPDATE_FINISHED only if still in NESTED_STATE; in the waiting machine that leads
     * to a full reset.
     */
    private void scheduleStateTimeout(long delayMs) {
        // Cancel any existing timeout
        cancelStateTimeout();
        
        this.stateTimeoutTimer = recordTimerExecutor.schedule(() -> {
            handler.post(() -> {
                // Synchronised like the other writers of state; the check drops the fire when the
                // recorder has already left the nested state.
                synchronized(this) {
                    if (state == ChatEvents.NESTED_STATE) {
                        if (Debug.AudioMessageRecorder.logLevel <= RVLog.LOG_ERR) {
                            logger.error("State machine timeout in NESTED_STATE - forcing reset to prevent stuck recorder");
                        }
                        handleEvent(new ChatEvents.ChatEvent(ChatEvents.EV_RECORD_UPDATE_FINISHED, null));
                    }
                }
            });
        }, delayMs, TimeUnit.MILLISECONDS);
    }
    
    /**
     * cancel(true) may interrupt a fire in progress. The field is cleared only when something was
     * cancelled, and a finished future is left in place.
     */
    private void cancelStateTimeout() {
        if (stateTimeoutTimer != null && !stateTimeoutTimer.isDone()) {
            stateTimeoutTimer.cancel(true);
            stateTimeoutTimer = null;
        }
    }

    /**
     * Stops the ticker, releases the capture source and the writer. When
     * bPreEventCleanup is false, capture is paused and the listener is told
     * that the recording finished.
     */
    private void resetRecordState(boolean bPreEventCleanup) {
        // Stop the recording ticker.
        this.recordTickerVal = 0;
        this.recordClickTime = 0;
        // A timer that is null or already done is skipped.
        if (this.recordTimer != null && !this.recordTimer.isDone()) {
            this.recordTimer.cancel(true);
        }
        
        // Cancel any pending timeout
        cancelStateTimeout();
        
        // Taken before teardown so the finished callback gets the id of the recording being
        // closed.
        String savedMessageId = messageId;

        unregisterFromSystemBroadcasts();

        // Detaching the sink releases the capture source claimed in sendRecordCommand.
        this.captureInterface.setRecordingSink(null);

        if(!bPreEventCleanup) {
            try {
                this.captureInterface.pauseRecording(true, true);
            } catch (Exception e) {
                logger.error(UtilsTrace.printStackTrace(e));
                ErrorReporter.report(e);
            }
        }

        if(writer != null) {
            writer.stopWriting();
        }
        // offsetMs still holds the recorded length here, for example 5000 ms after 250 frames; it
        // is zeroed right after.
        if(!bPreEventCleanup) {
            //No end phone call here as success path is teardown
            eventListener.onRecordFinished(savedMessageId, offsetMs);
        }
        this.messageId = "";
        // Zeroing offsetMs also re-arms the first-frame check in dataListener for the next
        // recording.
        this.offsetMs = 0;
        this.byteOffset = 0;
    }

    /**
     * Returns aState unchanged; the other parameters are not used.
     */
    private int switchState(int lastState, int aState, int lastEvent, String machine) {
        return aState;
    }

    /**
     * Appends ev and drains the queue in order. Events a transition produces are appended and the
     * iterator recreated, so they run in this same pass instead of through a nested call. An
     * exception ends the pass, is logged and reported, and leaves unhandled events queued.
     */
    void handleEvent(ChatEvents.ChatEvent ev) {
        try {
            this.eventQueue.add(ev);
            for (Iterator<ChatEvents.ChatEvent> it = this.eventQueue.iterator(); it.hasNext();) {
                ChatEvents.ChatEvent e = it.next();
                // Removed before handling, so an event is processed at most once even if it
                // throws.
                it.remove();

                switch (this.state) {

                    case ChatEvents.IDLE: {
                        switch (e.ev) {
                            // Reached with no recording running, so only the abnormal call
                            // teardown, an error carrying the current offset, and a reset without
                            // the finished callback happen.
                            case ChatEvents.EV_TIMED_OUT_FOR_RECORDING_START:
                                // Recording never started; tear down the phone call placed in record(...)
                                if (Debug.AudioMessageRecorder.logLevel <= RVLog.LOG_ERR) {
                                    logger.error("Timed out trying to record...");
                                }
                                endPhoneCallOnAbnormalTermination("EV_TIMED_OUT_FOR_RECORDING_START");
                                this.eventListener.onRecordError(messageId, ChatEvents.EV_TIMED_OUT_FOR_RECORDING_START, offsetMs);
                                resetRecordState(true);
                                break;

                            // Moves to NESTED_STATE first, so failures posted by sendRecordCommand
                            // are routed to the machine built next.
                            case ChatEvents.EV_RECORD_PRESSED_DOWN:
                                synchronized (this) {
                                    state = switchState(state, ChatEvents.NESTED_STATE, e.ev, "RECORD");
                                }
                                nestedStateMachine = new AudioNestedStateMachine();
                                // The first captured frame moves the recording to RECORDING,
                                // starts the ticker and reports position 0.
                                nestedStateMachine.addNewTransition(ChatEvents.EV_RECORD_UPDATE_RECORDING,
                                        new AudioNestedStateMachine.StateTransition(ChatEvents.RECORDING, null, (e2, e3) -> {
                                            if(Debug.AudioMessageRecorder.logLevel <= RVLog.LOG_INFO) {
                                                logger.info("We are now recording this message " + messageId);
                                            }
                                            startRecordingTickerTimer();
                                            eventListener.onRecordPosition(messageId, 0);
                                            return e3;
                                        }));

                                // Shared by message selection, incoming call, focus loss and
                                // leaving the conversation before the first frame: it ends the
                                // call at once, then waits for the finished event like a normal
                                // stop.
                                AudioNestedStateMachine.StateTransition interruptionTransition =
                                        new AudioNestedStateMachine.StateTransition(ChatEvents.NESTED_STATE, null, (startupEv, ignored) -> {
                                            // Interrupted before the first frame arrived.
                                            endPhoneCallOnAbnormalTermination("startup interruption (" + ChatEvents.toEventString(startupEv.ev) + ")");
                                            recordWaitingForFinished(startupEv);
                                            return startupEv;
                                        });
                                // Press-up before any frame arrived. Unlike the interruption path,
                                // it leaves the phone call to the delayed teardown in stop().
                                AudioNestedStateMachine.StateTransition stuckInNestedState = new AudioNestedStateMachine.StateTransition(ChatEvents.NESTED_STATE, null, (e2, e3) -> {
                                    // this state didn't terminate as we would like!
                                    if (Debug.AudioMessageRecorder.logLevel <= RVLog.LOG_ERR) {
                                        logger.error("QUUAAAAAAAASH ");
                                    }
                                    recordWaitingForFinished(e2);
                                    return null;
                                });

                                nestedStateMachine.addNewTransition(ChatEvents.EV_RECORD_HW_BUSY, new AudioNestedStateMachine.StateTransition(ChatEvents.IDLE, null, (e2, e3) -> {
                                    // Saved first because resetRecordState(true) clears messageId
                                    // before the error callback.
                                    String failedMessageId = messageId;
                                    // Clean recorder state when HW is busy
                                    resetRecordState(true);
                                    // The posted finished event is handled after the switch to
                                    // IDLE, where it falls to the default case.
                                    sendStopCommand();
                                    // Restore the radio immediately for the aborted cleanup path.
                                    endPhoneCallOnAbnormalTermination("EV_RECORD_HW_BUSY (recording)");
                                    // Notify UI of error and let it notify user if desired, and not just silent failure.
                                    eventListener.onRecordError(failedMessageId, ChatEvents.EV_RECORD_HW_BUSY, 0);
                                    return null;
                                }));

                                nestedStateMachine.addNewTransition(ChatEvents.EV_RECORD_PRESSED_UP, stuckInNestedState);
                                nestedStateMachine.addNewTransition(ChatEvents.EV_MESSAGE_SELECTED, interruptionTransition);
                                nestedStateMachine.addNewTransition(ChatEvents.EV_INCOMING_CALL, interruptionTransition);
                                nestedStateMachine.addNewTransition(ChatEvents.EV_LOST_FOCUS, interruptionTransition);
                                nestedStateMachine.addNewTransition(ChatEvents.EV_EXIT_CONVERSATION, interruptionTransition);

                                // Stamped just before capture is requested, as the base for the
                                // ticker's first-tick delay.
                                this.recordClickTime = System.nanoTime();
                                registerForSystemBroadcasts();
                                // ev.data holds the Boolean from record(), unboxed here for
                                // isEventVoice.
                                sendRecordCommand((Boolean) ev.data);
                                break;

                            // A press-up with nothing recording still runs the full reset and
                            // calls onRecordFinished, normally with an empty id and 0 ms.
                            case ChatEvents.EV_RECORD_PRESSED_UP:
                                resetRecordState(false);
                                break;

                            default:
                                break;
                        }
                    }
                    break;

                    case ChatEvents.NESTED_STATE: {
                        // The returned transition tells which outer state to take next and carries
                        // any exit event.
                        AudioNestedStateMachine.StateTransition transition = nestedStateMachine.run(e);
                        // Transitions that stay in NESTED_STATE, such as those entering
                        // recordWaitingForFinished, keep the new machine they just installed.
                        if (transition.exitState != ChatEvents.NESTED_STATE) {
                            synchronized (this) {
                                state = switchState(state, transition.exitState, e.ev, "GENERAL");
                            }
                            ChatEvents.ChatEvent nestedEvent = transition.exitEvent;
                            if (nestedEvent != null) {
                                //Never process this here immediately you can get weird recursive calls.
                                this.eventQueue.add(nestedEvent);
                            }
                            // A fresh iterator avoids the ConcurrentModificationException an
                            // ArrayList iterator throws after add, and it picks up the queued exit
                            // event.
                            it = this.eventQueue.iterator();
                        }
                    }
                    break;

                    case ChatEvents.RECORDING: {
                        switch (e.ev) {
                            // Re-reports the current offset without a state change.
                            case ChatEvents.EV_RECORD_UPDATE_RECORDING:
                                this.eventListener.onRecordPosition(messageId, offsetMs);
                                break;

                            // An unrequested finish while recording is treated like a stop: the
                            // waiting machine resets on the next finished event. The second
                            // finished event posted here later meets IDLE and is ignored.
                            case ChatEvents.EV_RECORD_UPDATE_FINISHED:
                                if (Debug.AudioMessageRecorder.logLevel <= RVLog.LOG_INFO) {
                                    logger.info("Spurious finished received for this guy: " + messageId);
                                }
                                sendStopCommand();
                                recordWaitingForFinished(e); // this guy is patient
                                break;

                            // The first transient loss while recording re-requests focus and keeps
                            // recording. Once requestedFocus is set, later transient losses fall
                            // through and stop the recording like a full loss.
                            case ChatEvents.EV_LOST_FOCUS_TRANSIENT:
                                if (!requestedFocus) {
                                    SystemAudioManager.getInstance().requestAudioFocus();
                                    requestedFocus  = true;
                                    break;
                                }
                                // fall through
                            case ChatEvents.EV_LOST_FOCUS:
                            case ChatEvents.EV_INCOMING_CALL:
                                this.eventQueue.add(new ChatEvents.ChatEvent(ChatEvents.EV_RECORD_PRESSED_UP, null)); // send ourselves a stop record command
                                // Recreating the iterator lets the queued press-up run in this
                                // pass, after the teardown and error callback below, and move the
                                // recording into the waiting machine.
                                it = this.eventQueue.iterator();
                                endPhoneCallOnAbnormalTermination("EV_INCOMING_CALL/EV_LOST_FOCUS");
                                this.eventListener.onRecordError(messageId, ChatEvents.EV_LOST_FOCUS, offsetMs);
                                break;

                            // A normal stop goes through the waiting machine, so onRecordFinished
                            // comes from resetRecordState after the self-posted finished event.
                            case ChatEvents.EV_RECORD_PRESSED_UP:
                                recordWaitingForFinished(e);
                                break;

                            default:
                                break;
                        }
                    }
                    break;

                    default:
                        break;
                }
            }
        } catch (Exception ee) {
            // The report names the event passed to this call.
            String msg="doStateEvent exception "+ UtilsTrace.toStackTrace(ee)+" "+ ChatEvents.toEventString(ev.ev)+" @ eventQueue";
            if (Debug.AudioMessageRecorder.logLevel <= RVLog.LOG_ERR) {
                logger.error("doStateEvent exception " + UtilsTrace.toStackTrace(ee) + " " +
                        ChatEvents.toEventString(ev.ev) + " @ eventQueue");
            }
            ErrorReporter.report(new Exception(msg));
        }
    }

    @Override
    public void handleMessage(final String msg, final Object arg) {
        this.handler.post(() -> {
            try {
                if(Debug.AudioMessageRecorder.logLevel <= RVLog.LOG_INFO) {
                    logger.info("Processing in handleMessage: " + msg);
                }
                if(msg.equals("audio focus")) {
                    String focusVal = (String)arg;

                    switch (focusVal) {
                        // Ducking is ignored, so recording continues.
                        case "lost_transient_duck":
                            break;

                        case "lost_transient":
                            this.handleEvent(new ChatEvents.ChatEvent(ChatEvents.EV_LOST_FOCUS_TRANSIENT, null));
                            break;

                        case "gain":
                            // After this recorder has re-requested focus, gain messages are not
                            // forwarded; otherwise EV_REGAINED_FOCUS is raised.
                            if (!requestedFocus) {
                                this.handleEvent(new ChatEvents.ChatEvent(ChatEvents.EV_REGAINED_FOCUS, null));
                            }
                            break;

                        case "lost":
                            this.handleEvent(new ChatEvents.ChatEvent(ChatEvents.EV_LOST_FOCUS, null));
                            break;

                        default:
                            // An unknown focus value is logged and reported, and raises no event.
                            String errStr = "Unknown focus status: " + focusVal;
                            this.logger.error(errStr);
                            ErrorReporter.report(new Exception(errStr));

                    }
                } else if(msg.equals("incoming call")) {
                    Boolean ringing = (Boolean) arg;
                    // Ringing signals are dropped while a phone call is in progress, so they cause
                    // no interruption. Otherwise ringing becomes EV_INCOMING_CALL and its end
                    // becomes EV_CALL_ENDED.
                    if(!PhoneAccountUtils.Companion.isPhoneCallInProgress(LanvodexApplication.getContext())) {
                        if (ringing) {
                            this.handleEvent(new ChatEvents.ChatEvent(ChatEvents.EV_INCOMING_CALL, null));
                        } else {
                            this.handleEvent(new ChatEvents.ChatEvent(ChatEvents.EV_CALL_ENDED, null));
                        }
                    }
                } else {
                    if (Debug.AudioMessageRecorder.logLevel <= RVLog.LOG_ERR) {
                        this.logger.error("we didn't register for this operation: " + msg + " on chat : " + threadId);
                    }
                }
            } catch (Exception e) {
                if (Debug.AudioMessageRecorder.logLevel <= RVLog.LOG_ERR) {
                    this.logger.error("Exception in our handleMessage " + UtilsTrace.toStackTrace(e) + " on chat : " + threadId);
                }
            }
        });
    }

    public AudioMessageCache getCache() {
        // Delegates to the writer.
        return this.writer.getCache();
    }

    public String getMessageId() {
        // Empty outside a recording; set only after the capture source has been claimed.
        return messageId;
    }
}
