/*
 * Plays one cached audio message through a renderer, driven by an event queue and a small state
 * machine guarded by the synchronized handleEvent. Public calls (play, stop), system broadcasts
 * (audio focus, incoming call, proximity sensor) and the render callback all become ChatEvents
 * that handleEvent drains in order, switching between idle and playing. While playing, the
 * renderer pulls audio through dataListener, which reads frames from the frame codec or the DTX
 * expander, decodes or conceals them into the render buffer, and posts loading, playing and
 * finished events back into the same queue. A shared fixed-rate ticker reports the position to the
 * registered listener about once a second.
 */
package com.norvibex.lanvodex.AudioControl.Playback;

import com.norvibex.lanvodex.AudioControl.AudioCodecInterface;
import com.norvibex.lanvodex.AudioControl.AudioFrame;
import com.norvibex.lanvodex.AudioControl.AudioNestedStateMachine;
import com.norvibex.lanvodex.AudioControl.AudioUtils;
import com.norvibex.lanvodex.AudioControl.FrameCodecInterface;
import com.norvibex.lanvodex.ConversationDetailList.ChatEvents;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Network.DownloadStatus;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.PhoneCallListenerInterface;
import com.norvibex.lanvodex.System.PhoneCallListenerUtil;
import com.norvibex.lanvodex.System.SystemAudioManager;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class AudioMessagePlayer implements NativeMessageObserver
{
    //============================================================================
    public interface OnAudioMessagePlayerEventListener
    {
        public void onPlayLoading(int currentByteOffset);
        public void onPlayPosition(int currentByteOffset, int currentTickMs);
        /**
         * The second argument is false when playback stopped for the pause button, and true when
         * it stopped for lost audio focus or an incoming call.
         */
        public void onPlayStopped(int currentByteOffset, boolean fromMessageButton);
        public void onPlayFinished(int currentTickMs);
        public void onPlaySpeedChanged(int currentTickMs, float playSpeedMultiplier);
        public void onPlayLoudnessChanged(int currentTickMs, int percentIncrease);
    }
    
    //============================================================================
    private static final int PLAYBACK_TICKER_INTERVAL = 1000; // 1 second
    
    //============================================================================
    static RVLog logger = new RVLog("AudioMessagePlayer");
    static RVLog speakerLogger = new RVLog( "SpeakerModeDebug" );
    
    //============================================================================
    // States: 1 = stopped, 3 = playing, 5 = nested state machine
    private volatile Boolean notifiedConsumed = false;
    /**
     * Read by isPlaying from any thread and written only inside handleEvent, which is why it is
     * volatile.
     */
    private volatile int state = ChatEvents.IDLE;
    /**
     * Set from every frame read from the frame codec and reset to 0 when playback finishes, so
     * play() with no argument resumes where the last stop left off, or from the start after a
     * finish.
     */
    private volatile int lastKnownByteOffset = 0;
    /**
     * Milliseconds of the last frame read; dataListener treats a frame whose time is below this
     * value as a failure, so it is reset to 0 before each seek.
     */
    private volatile int lastKnownTimeOffset = 0;
    
    /**
     * Set back to true when playback starts from the stopped state. Event 6 is therefore posted
     * for the first decoded frame of each play, or for the first frame after an underrun.
     */
    private boolean firstFrame = true;
    
    /**
     * Held in an AtomicReference because the render callback and the ticker thread read it while
     * the UI may replace it.
     */
    private final AtomicReference<OnAudioMessagePlayerEventListener> onAudioMessagePlayerEventListener = new AtomicReference<>();
    
    private final String messageId;
    private final String threadId;
    private final String from;
    private final AudioRenderInterface renderer;
    /**
     * Shared cursor over eventQueue; it is re-created after every add so the drain loop in
     * handleEvent sees newly appended events.
     */
    private Iterator<ChatEvents.ChatEvent> it;
    private final ArrayList<ChatEvents.ChatEvent> eventQueue = new ArrayList<>();
    private final AudioCodecInterface audioCodec;
    private final DTXExpanderInterface dtxExpander;
    private final FrameCodecInterface frameCodec;
    /**
     * Set by any speed other than 1 and cleared only when playback finishes; while set, the
     * latency sampling in dataListener is skipped.
     */
    private boolean overrideAutoTimestretch;
    /**
     * nanoTime of the last play request received while already playing; the ticker uses it to time
     * its first tick.
     */
    private long playbackClickTime = 0;
    /**
     * Static, so one ticker is shared by every player instance; a running ticker blocks another
     * player from starting its own until it is cancelled.
     */
    private static volatile ScheduledFuture<?> playbackTimer;
	private final Conversation conv;
	/**
	 * True between a NO_FRAME read and the next decoded frame, so only one loading event is posted
	 * per underrun.
	 */
	private boolean inUnderrun;
    private static final ScheduledExecutorService playbackTimerExecutor = Utils.createExecutor("AudioMessagePlayer TICKER");
    
    //============================================================================
    public static final class SeekTarget {
        public final int byteOffset;
        /**
         * When true, the seek uses seekToTrustedByte instead of seekTo.
         */
        public final boolean trusted;
        public SeekTarget(int byteOffset, boolean trusted) {
            this.byteOffset = byteOffset;
            this.trusted = trusted;
        }
    }
    
    //============================================================================
    public AudioMessagePlayer(String messageId,
                              String threadId,
                              String from,
                              AudioRenderInterface renderer,
                              AudioCodecInterface audioCodec,
                              DTXExpanderInterface dtxExpander,
                              FrameCodecInterface frameCodec
                              )
    {
        this.messageId = messageId;
        this.threadId = threadId;
        this.from = from;
        this.renderer = renderer;
        this.audioCodec = audioCodec;
        this.dtxExpander = dtxExpander;
        this.frameCodec = frameCodec;
	    // Looked up once at construction; notifyOfConsumption later decrements this conversation's
	    // unconsumed count.
	    conv = ConversationController.getInstance().getConversationWithThreadId(threadId);
    }
    
    //============================================================================
    public void setOnAudioMessagePlayerEventListener(OnAudioMessagePlayerEventListener listener)
    {
        onAudioMessagePlayerEventListener.set(listener);
    }
    
    //============================================================================
    public void play()
    {
        // Autoboxes lastKnownByteOffset as the event data, which handleEvent unwraps as an int
        // when the data is not a SeekTarget.
        handleEvent(new ChatEvents.ChatEvent(ChatEvents.EV_MESSAGE_SELECTED, lastKnownByteOffset));
    }
    
    public void play(int byteOffset)
    {
        play(byteOffset, false);
    }
    
    public void play(int byteOffset, boolean trusted)
    {
        final LanvodexApplication app = LanvodexApplication.getInstance();
        // Logs an analytics event with the user type added before queuing the play event.
        app.trackMixPanelEvent( "/audio_message/play",
                Utils.addUserTypeToFirebaseEvents( new JSONObject() ) );
        
        handleEvent(new ChatEvents.ChatEvent(ChatEvents.EV_MESSAGE_SELECTED, new SeekTarget(byteOffset, trusted)));
    }
    
    public void stop()
    {
        // Acted on only while playing; in the idle state this event is dequeued and dropped.
        handleEvent(new ChatEvents.ChatEvent(ChatEvents.EV_PAUSE_BUTTON, null));
    }
    
    //============================================================================
    public boolean isPlaying()
    {
        return state == ChatEvents.PLAYING;
    }
    
    //============================================================================
    public String getMessageId()
    {
        return messageId;
    }

	private void notifyOfConsumption(String messageId){
		// Guards against a second notification for the same player, since playing events arrive at
		// the start of each play and after each underrun.
		if (!notifiedConsumed) {
			MessageHeader hdr = MessageController.getInstance().messageHeaderForMessageId(messageId);

			if (hdr != null) {
				// Only incoming messages that are not yet consumed are marked read; the user's own
				// messages and messages with no header are skipped.
				if (!hdr.isConsumed() && !SessionManager.getInstance().isMyUsername(hdr.getFrom())) {
					notifiedConsumed = true;

					ConversationController.getInstance().markSingleMessageAsRead(threadId, messageId, true);

					// Decremented by hand alongside markSingleMessageAsRead.
					conv.setUnconsumedCount(conv.getUnconsumedCount() - 1);
				}
			}
		}
	}

	private void unregisterFromSystemBroadcasts() {
		// Mirrors registerForSystemBroadcasts step for step, passing false to the broker to remove
		// each observer.
		MessageBroker.registerObserverForNativeMessage(this, "audio focus", threadId, false);
		
		try {
            // On S or later the incoming-call listener is removed by class name, matching how it
            // was registered; on older versions it is removed by this instance.
            if(BuildConfigUtil.Companion.isSOrGreater()) {
                final PhoneCallListenerInterface phoneListenerImpl = PhoneCallListenerUtil.Companion.getPhoneListenerImpl(LanvodexApplication.getContext());
                if (phoneListenerImpl != null) {
                    phoneListenerImpl.unRegisterListenerForIncomingCall(getClass().getName());
                }
            } else {
                final PhoneCallListenerInterface phoneListenerImpl = PhoneCallListenerUtil.Companion.getPhoneListenerImpl(LanvodexApplication.getContext());
                if (phoneListenerImpl != null) {
                    phoneListenerImpl.unRegisterListenerForIncomingCall(this);
                }
            }
		} catch(Exception e) {
			// A failure here is reported but does not stop the proximity observer below from being
			// removed.
			ErrorReporter.report(e);
		}
		
		MessageBroker.registerObserverForNativeMessage(this, "proximity sensor blocked", false);
	}
	
	private void registerForSystemBroadcasts() {
		MessageBroker.registerObserverForNativeMessage(this, "audio focus", threadId, true);
		
		try {
            if(BuildConfigUtil.Companion.isSOrGreater()) {
                // On S or later, call signals arrive through this lambda, which forwards them into
                // handleMessage so they become events like the other broadcasts; errors are mapped
                // to null.
                PhoneCallListenerUtil.Companion.listenForIncomingCallSignals( LanvodexApplication.getContext(),
                        getClass().getName(),
                        (action, value) -> {AudioMessagePlayer.this.handleMessage(action,value); return null;},
                        e -> null );
            } else {
                final PhoneCallListenerInterface phoneListenerImpl = PhoneCallListenerUtil.Companion.getPhoneListenerImpl(LanvodexApplication.getContext());
                if (phoneListenerImpl != null) {
                    phoneListenerImpl.registerListenerForIncomingCall(this, getClass().getName());
                }
            }
		} catch(Exception e) {
			ErrorReporter.report(e);
		}
		
		MessageBroker.registerObserverForNativeMessage(this, "proximity sensor blocked", true);
	}
    
    //============================================================================
    private int switchState(int currentState, int newState, final int event, String stateMachine) {
        // Returns newState unchanged; the current state, event and label arguments do not affect
        // the result.
        return newState;
    }
    
    //============================================================================
    private synchronized void handleEvent(ChatEvents.ChatEvent chatEvent) {

    	try {
		    // Events are appended before the listener check, so one that arrives with no listener
		    // stays queued and is handled on the next call once a listener is set.
		    eventQueue.add(chatEvent);
		    // A fresh iterator is needed after every add because an ArrayList iterator fails on
		    // the next call once the list has been changed behind it.
		    it = eventQueue.iterator();
		
		    OnAudioMessagePlayerEventListener listener = onAudioMessagePlayerEventListener.get();
		
		    if (listener == null) {
			    ErrorReporter.report(new Exception("Empty onAudioMessagePlayerEventListener for event " + String.valueOf(chatEvent.ev)));
			    return;
		    }
		
		    while (it.hasNext()) {
			    ChatEvents.ChatEvent ce = it.next();
			    // Removed before it is processed, so events queued while it runs, including events
			    // from nested calls on the same thread, are taken in order by the same loop.
			    it.remove();

			    switch (state) {
				    case ChatEvents.IDLE: {
					    switch (ce.ev) {
						    case ChatEvents.EV_MESSAGE_SELECTED: {
							    int startFrom = 0;
							    boolean externallyTrusted = false;
							    // Data is a SeekTarget from play(int, boolean) or a boxed int from
							    // play(); a null here throws and the event is lost in the catch
							    // below.
							    if(ce.data instanceof SeekTarget) {
								    startFrom = ((SeekTarget) ce.data).byteOffset;
								    externallyTrusted = ((SeekTarget) ce.data).trusted;
							    } else {
								    startFrom = (int) ce.data;
							    }
							
							    // State becomes playing before the renderer is resumed, so events
							    // the render callback posts right away are handled in the playing
							    // branch.
							    state = switchState(state, ChatEvents.PLAYING, ce.ev, "OVERALL");

								registerForSystemBroadcasts();

							    renderer.setRenderSource(dataListener);
							    // Clears the time offset before the seek so frames from a position
							    // earlier than the previous playback are not rejected as going
							    // backwards.
							    lastKnownTimeOffset = 0;
							    firstFrame = true;
							    if (externallyTrusted) {
								    frameCodec.seekToTrustedByte(startFrom);
							    } else {
								    frameCodec.seekTo(startFrom);
							    }
							    renderer.resumePlayback( threadId );
							    break;
						    }
					    }
					    break;
				    }
				    case ChatEvents.NESTED_STATE: {
					    // Lets the nested machine consume the event; when it exits, its optional
					    // exit event is queued and the iterator re-created so the loop processes
					    // it next.
					    AudioNestedStateMachine.StateTransition transition = nestedStateMachine.run(ce);
					    if (transition.exitState != ChatEvents.NESTED_STATE) {
						    state = switchState(state, transition.exitState, ce.ev, "GENERAL");
						    if (transition.exitEvent != null) {
							    eventQueue.add(transition.exitEvent);
						    }
						    it = eventQueue.iterator();
					    }
					    break;
				    }
				    case ChatEvents.PLAYING: {
					    switch (ce.ev) {
						    case ChatEvents.EV_PAUSE_BUTTON:
						    case ChatEvents.EV_LOST_FOCUS:
						    case ChatEvents.EV_INCOMING_CALL: {
							    // The renderer is paused and reading stopped before the state
							    // changes, so no further frames are pulled while the player goes
							    // idle.
							    renderer.pausePlayback();
							    frameCodec.stopReading();
							
							    state = switchState(state, ChatEvents.IDLE, ce.ev, "STOPPED");
							    unregisterFromSystemBroadcasts();
							    stopPlaybackTimer();
							    // Example: pause button gives false, lost focus or an incoming
							    // call gives true.
							    listener.onPlayStopped(lastKnownByteOffset, ce.ev != ChatEvents.EV_PAUSE_BUTTON);
							    break;
						    }
						    case ChatEvents.EV_PLAY_UPDATE_FINISHED: {
							    // Clears the speed override so the next play samples latency
							    // again.
							    overrideAutoTimestretch = false;
							    renderer.pausePlayback();
							    frameCodec.stopReading();
								
							    state = switchState(state, ChatEvents.IDLE, ce.ev, "FINISHED");
							    unregisterFromSystemBroadcasts();
							    stopPlaybackTimer();
							    listener.onPlayFinished(lastKnownTimeOffset);
							    // Reset after the listener call, so onPlayFinished still sees the
							    // final time and the next play() starts at byte 0.
							    lastKnownByteOffset = 0;
							    break;
						    }
						    case ChatEvents.EV_MESSAGE_SELECTED: {
							    int startFrom = 0;
							    boolean externallyTrusted = false;
							    if(ce.data instanceof SeekTarget) {
								    startFrom = ((SeekTarget) ce.data).byteOffset;
								    externallyTrusted = ((SeekTarget) ce.data).trusted;
							    } else {
								    startFrom = (int) ce.data;
							    }

							    // Stamps the request so the ticker's first tick lands one interval
							    // after it.
							    playbackClickTime = System.nanoTime();

							    // A start offset of 0 means resume from the current position:
							    // play(0) while playing seeks nowhere and only resumes the
							    // renderer, while play(4096) clears the time offset and seeks to
							    // byte 4096.
							    if (startFrom != 0) {
								    lastKnownTimeOffset = 0;
								    if(externallyTrusted){
									    frameCodec.seekToTrustedByte(startFrom);
								    } else {
									    frameCodec.seekTo(startFrom);
								    }
							    } 
							    
							    renderer.resumePlayback( threadId );
							    break;
						    }
						    case ChatEvents.EV_PLAY_UPDATE_PLAYING: {
							    // Posted for the first decoded frame and after each underrun, so
							    // this is where the message counts as consumed and the ticker
							    // starts.
							    notifyOfConsumption(messageId);
								startPlaybackTickerTimer();
							    listener.onPlayPosition(lastKnownByteOffset, lastKnownTimeOffset);
							    break;
						    }
						    case ChatEvents.EV_PLAY_UPDATE_LOADING: {
							    listener.onPlayLoading(lastKnownByteOffset);
							    break;
						    }
					    }
					    break;
				    }
			    }
		    }
	    } catch (Exception e) {
    		// Errors while dispatching events are ignored.
	    }
    }
    
    //============================================================================
    @Override
    public void handleMessage(String action, Object obj)
    {
    	try {
		    // Focus strings map to events; any other focus value falls through and is ignored.
		    if (action.equals("audio focus")) {
			    String focus = (String) obj;
			
			    if (focus.equals("lost")) {
				    handleEvent(new ChatEvents.ChatEvent(ChatEvents.EV_LOST_FOCUS, null));
				    return;
			    }
			
			    if (focus.equals("lost_transient")) {
				    handleEvent(new ChatEvents.ChatEvent(ChatEvents.EV_LOST_FOCUS_TRANSIENT, null));
				    return;
			    }
			
			    // A duck leaves playback running unchanged.
			    if (focus.equals("lost_transient_duck")) {
				    return;
			    }
			
			    if (focus.equals("gain")) {
				    handleEvent(new ChatEvents.ChatEvent(ChatEvents.EV_REGAINED_FOCUS, null));
				    return;
			    }
		    } else if (action.equals("incoming call")) {
			    // True means a call started, false that it ended; in the states handled here only
			    // the start stops playback.
			    Boolean startStop = (Boolean) obj;
			
			    if (startStop) {
				    handleEvent(new ChatEvents.ChatEvent(ChatEvents.EV_INCOMING_CALL, null));
			    } else {
				    handleEvent(new ChatEvents.ChatEvent(ChatEvents.EV_CALL_ENDED, null));
			    }
		    } else if (action.equals("proximity sensor blocked")) {
			    final String blockedString = (String)obj;
			    final boolean proximitySensorBlocked = blockedString.equals( "true" );
			    speakerLogger.debug( "AudioMessagePlayer - handleMessage(PROXIMITY_SENSOR): Blocked? " + proximitySensorBlocked );
			    // The route is switched only while a message plays; a sensor change while idle is
			    // logged and dropped.
			    if (isPlaying()) {
				    speakerLogger.debug( "AudioMessagePlayer - handleMessage(PROXIMITY_SENSOR): Sensor IS blocked=" + proximitySensorBlocked + ". Message IS playing. doProximitySwitch(" + proximitySensorBlocked + ")" );
				    final SystemAudioManager systemAudio = SystemAudioManager.getInstance();
				    systemAudio.doProximitySwitch( proximitySensorBlocked );
				    renderer.setAudioRouteBasedUponProximitySensor( proximitySensorBlocked, threadId );
			    }
		    }
	    } catch (Exception e) {
    		// Errors while handling broadcasts are ignored.
	    }
    }
    
    public void setPlayLoudness(int percentIncrease) {
	    // The renderer is paused while the new loudness is applied and resumed afterwards; the
	    // listener is told first, with the current time offset.
	    renderer.pausePlayback();
	
	    OnAudioMessagePlayerEventListener listener = onAudioMessagePlayerEventListener.get();
	    if (listener != null) {
		    listener.onPlayLoudnessChanged(lastKnownTimeOffset, percentIncrease);
	    }
	
	    renderer.enahanceAudioPlayLoudnessByFactor(percentIncrease, threadId);
	
	    renderer.resumePlayback(threadId);
    }
    
    public int setPlaySpeed(float newSpeedMultiplier) {
        renderer.pausePlayback();

        // Returning to 1 does not clear the override; only a finished playback does.
        if (newSpeedMultiplier != 1f) {
            overrideAutoTimestretch = true;
        }
        
        OnAudioMessagePlayerEventListener listener = onAudioMessagePlayerEventListener.get();
        if (listener != null) {
            listener.onPlaySpeedChanged(lastKnownTimeOffset, newSpeedMultiplier);
        }
        
        renderer.speedUpAudioPlayByFactor(newSpeedMultiplier);
        renderer.resumePlayback(threadId);
        
        // Always returns 0.
        return 0;
    }
    
    public int getLastKnownOffsetMs() {
        return lastKnownTimeOffset;
    }
    
    public int getLastKnownByteOffset() {
        return lastKnownByteOffset;
    }

    // =========================================
    // AudioUtils.OnRenderedAudioSourceListener
    // =========================================
    private AudioUtils.OnRenderedAudioSourceListener dataListener = new AudioUtils.OnRenderedAudioSourceListener() {
        // Holds the time of the previous callback while latency is being sampled; it does not
        // change the audio.
        long last = 0;

        @Override
        /**
         * Called to retrieve audio for playback
         *
         * @param returnValue byte[] containing the next set of data to play
         */
        public boolean onReadyToRenderAudio(byte[] returnValue) {
            boolean processedSuccessfully = true;
            boolean skipDecode = false;
            boolean frameStats = false;
            byte frameType;
            AudioFrame decodedFrame;

            // While the expander is expanding, frames come from it instead of the frame codec; a
            // null from it means there is nothing to decode, so the frame is concealed.
            if (dtxExpander.inExpansion()) {
	            decodedFrame = dtxExpander.getNextFrame();
	            if (decodedFrame == null) {
		            skipDecode = true;
	            }
                frameType = 6; // DTX expansion
            } else { // Read next audio frame from the cached message.
                // Each read advances the codec and updates the byte offset even if the frame is
                // later rejected.
                decodedFrame = frameCodec.readFrame();
                frameType = decodedFrame.getType();
                lastKnownByteOffset = decodedFrame.getByteOffset();

	            // A time going backwards on any frame of a type other than 0 ends playback and
	            // drops the cached file; for example a frame at 4000 ms after 5200 ms gives a
	            // false return and a finished event.
	            if (decodedFrame.getTimeOffset() < lastKnownTimeOffset && frameType != 0) {
		            processedSuccessfully = false;
		            frameCodec.getCache().removeFile();
	            } else {
		            lastKnownTimeOffset = (int) decodedFrame.getTimeOffset();

                    // No data yet: the buffer is filled by concealment and an underrun begins,
                    // which posts one loading event.
                    if (frameType == AudioFrame.NO_FRAME) { // no frame available yet
                        frameStats = true;
                        skipDecode = true;
                    } else if (frameType == AudioFrame.CORRUPT) { // download finished without more data
	                    processedSuccessfully = false;
	                    // The download is marked complete with code -11 and a download update is
	                    // posted before the finished event is queued below.
	                    MessageController.getInstance().markDownloadComplete( messageId, threadId, -11, 2 );
	                    MessageBroker.postMessage("download update", new DownloadStatus( messageId, threadId, -11, 0, AudioMessagePlayer.this.from), threadId, false);
                    } else {
                        // Every good frame passes through the expander, which may start an
                        // expansion; in that case this call is concealed instead of decoding the
                        // frame.
                        dtxExpander.addFrame(decodedFrame);
                        if (dtxExpander.inExpansion()) {
                            skipDecode = true;
                        }
                    }
	            }
            }

            if (processedSuccessfully) {
                if(skipDecode) {
		            // Concealment always writes into returnValue, so the renderer gets a full
		            // buffer even with no frame.
		            audioCodec.concealMissingFrame(6, returnValue);
		            
		            if(frameStats && !inUnderrun){
			            inUnderrun = true;
						handleEvent(new ChatEvents.ChatEvent( ChatEvents.EV_PLAY_UPDATE_LOADING, null ));
		            }
                } else {
                    audioCodec.decodeFrame( frameType, decodedFrame.getData(), decodedFrame.getSize(), returnValue );
	                
				    // One playing event is posted at the first decoded frame after a play or after
				    // an underrun, then both flags are cleared.
				    if(inUnderrun || firstFrame){
					    ChatEvents.ChatEvent ev = new ChatEvents.ChatEvent( ChatEvents.EV_PLAY_UPDATE_PLAYING, null );
					    inUnderrun = false;
					    firstFrame = false;
					    handleEvent(ev);
				    }
                }

                // A terminator frame is decoded like others but then ends playback through the
                // finished event below.
                if (frameType != AudioFrame.TERMINATOR) {
	                if (!overrideAutoTimestretch) {
		                // Latency is only sampled here; no time-stretch is applied.
		                frameCodec.getLatencyInFrames();
		                long currentTime = System.currentTimeMillis();
		                if (last == 0) last = currentTime;
		                last = currentTime;
	                }
                } else {
                    processedSuccessfully = false;
                }
            }

            if (!processedSuccessfully) {
                // Runs handleEvent on the render thread; the method is synchronized, so this waits
                // for any event being handled on another thread.
                handleEvent(new ChatEvents.ChatEvent( ChatEvents.EV_PLAY_UPDATE_FINISHED, null ));
            }

            // False tells the renderer that no more audio follows.
            return processedSuccessfully;
        }

        @Override
        /**
         * Called to indicate that audio rendering has encountered an error state.
         *
         * @param code int describing the type of error encountered
         */
        public void onRenderError(int code) {
        }

        @Override
        /**
         * Called to indicate that all events have been rendered
         */
        public void onRenderComplete() {
            // Releases the live message player and resets the audio player once the renderer has
            // played everything.
            AudioUtils.getInstance().releaseLiveMessagePlayer();
            AudioUtils.getInstance().resetAudioPlayer();
        }
    };

	// Runs events while the player is in its nested state (5).
    private AudioNestedStateMachine nestedStateMachine;
    AudioNestedStateMachine.StateTransition onStoppedOrFinished = new AudioNestedStateMachine.StateTransition();
    /**
     * Puts the running event back on the queue, re-creates the iterator so handleEvent processes
     * it again, and hands the next event back to the nested machine.
     */
    AudioNestedStateMachine.StateAction handleStoppedOrFinishedAndContinue = new AudioNestedStateMachine.StateAction() {
        @Override
        public ChatEvents.ChatEvent action( final ChatEvents.ChatEvent running, final ChatEvents.ChatEvent next ) {
            eventQueue.add(running);
            it = eventQueue.iterator();
            return next;
        }
    };

    private void startPlaybackTickerTimer() {
        // Does nothing if a ticker is already running, whichever player started it.
        if (playbackTimer != null && !playbackTimer.isDone() && !playbackTimer.isCancelled()) {
        	return;
        }

		// Align the first tick to one interval after the play tap.
	    long elapsed_ms = (System.nanoTime() - playbackClickTime) / 1000000;
	    // Example: a tap 300 ms ago gives a delay of 700 ms, so ticks fall 1000 and 2000 ms after
	    // the tap; if more than 1000 ms have passed the delay is negative, which the executor
	    // treats as running at once.
	    long delay_ms = PLAYBACK_TICKER_INTERVAL - elapsed_ms;

	    // Each tick reports this player's last known byte and time offsets to whatever listener is
	    // set at that moment.
	    playbackTimer = playbackTimerExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
	            AudioMessagePlayer.OnAudioMessagePlayerEventListener listener = onAudioMessagePlayerEventListener.get();
	            if (listener != null) {
		            listener.onPlayPosition(lastKnownByteOffset, lastKnownTimeOffset);
	            }
            }
        }, delay_ms, PLAYBACK_TICKER_INTERVAL, TimeUnit.MILLISECONDS);
    }

	private void stopPlaybackTimer() {
		// Cancels with interruption so a tick in progress is stopped; the static field is not
		// cleared, and the done check in startPlaybackTickerTimer lets a new ticker start.
		if (playbackTimer != null && !playbackTimer.isDone()) {
			playbackTimer.cancel(true);
		}
	}
}
