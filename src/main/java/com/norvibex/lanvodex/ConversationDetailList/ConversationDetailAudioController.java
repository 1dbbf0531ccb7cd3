package com.norvibex.lanvodex.ConversationDetailList;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norvibex.lanvodex.AudioControl.AudioCache;
import com.norvibex.lanvodex.AudioControl.AudioMessageCache;
import com.norvibex.lanvodex.AudioControl.AudioUtils;
import com.norvibex.lanvodex.AudioControl.Playback.AudioMessagePlayer;
import com.norvibex.lanvodex.AudioControl.Record.AudioMessageRecorder;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKt;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.SoundManager;
import com.norvibex.lanvodex.System.SystemAudioManager;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.PermUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.replyTo.ReplyUiUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One instance serves the thread key given to the constructor. Its recording state, queue and
 * speed and loudness settings are per instance, while playback tracking is shared through static
 * fields.
 */
public class ConversationDetailAudioController {

   private static final RVLog logger = new RVLog("ConversationDetailAudioController");

   // constant values for communication with the UI layer
   public static final String UPDATE_UI_ACTION            = "com.norvibex.lanvodex.intent.action.UPDATE_UI";
   /**
    * Each flag key is sent as an int extra holding UPDATE_UI_ENABLE or UPDATE_UI_DISABLE, not as a
    * boolean. The *_DATA keys carry the payload for the flag they sit under, for example
    * SET_RECORD_TIMER_DATA2 as whole seconds computed in onRecordPosition.
    */
   public static final String RESET_RECORD_CONTROL        = "reset_rec_controls";   // data = true/false
   public static final String SET_RECORD_TIMER            = "record_timer";         // data = true/false
   public static final String       SET_RECORD_TIMER_DATA1 = "record_timer_d1";      // data = runningMessageId
   public static final String       SET_RECORD_TIMER_DATA2 = "record_timer_d2";      // data = time since start (seconds)
   /**
    * Every send of this key in this class carries UPDATE_UI_ENABLE, paired with the affected
    * message id under SET_MESSAGE_STATUS_DATA.
    */
   public static final String SET_MESSAGE_STATUS          = "play_prog";            // data = true/false
   public static final String       SET_MESSAGE_STATUS_DATA = "play_prog_d1";        // string messageId
   public static final String PROX_SENSOR_COVERED         = "prox_sensor_covered";  // data = true/false
   public static final String SET_KEEP_SCREEN_ON_FLAG     = "screen_on";            // data = true/false
   public static final String SET_PLAYBACK_TIMER          = "playback_timer";       // data = true/false
   public static final String       SET_PLAYBACK_TIMER_DATA1     = "playback_timer_d1";  // data = playingMessageId
   public static final String       SET_PLAYBACK_TIMER_DATA2     = "playback_timer_d2";  // data = elapsed play time (ms)
   /**
    * Sent by getAudioMessageId through the int overload of broadcastUpdateIntent, with the adapter
    * position of the message it found.
    */
   public static final String JUMP_TO_NEXT_AUDIO          = "next_msg";             // data = true/false
   public static final String       JUMP_TO_NEXT_AUDIO_DATA = "next_msg_d1";         // data = next playable msg adapter pos
   public static final String PLAYBACK_IN_PROGRESS        = "playback_in_progress"; // data = true/false
   /**
    * Sent with UPDATE_UI_ENABLE by onRecordError when the error code is 19, which includes any
    * exception thrown while creating or starting a recorder.
    */
   public static final String RECORD_HARDWARE_BUSY        = "record_hw_busy";
   public static final String SET_PLAY_SPEED              = "playspeed";
   /**
    * Receivers get the enum ordinal here, so the declaration order of PLAY_SPEEDS decides what
    * each index means. DATA3 holds the player's speed code converted to a string.
    */
   public static final String       SET_PLAY_SPEED_DATA1  = "playspeed_d1";                       // (int) PLAY_SPEEDS enum ordinal
   public static final String       SET_PLAY_SPEED_DATA2  = "playspeed_d2";                       // (string) messageId for speed change
   public static final String       SET_PLAY_SPEED_DATA3  = "playspeed_d3";                       // (string) speed code
   public static final String SET_PLAY_LOUDNESS           = "playloudness";
   public static final String       SET_PLAY_LOUDNESS_DATA1  = "playloudness_d1";                 // (int) PLAY_LOUDNESS enum ordinal
   public static final String       SET_PLAY_LOUDNESS_DATA2  = "playloudness_d2";                 // (string) messageId for gain change
   public static final String       SET_PLAY_LOUDNESS_DATA3  = "playloudness_d3";                 // (string) loudness code
   /**
    * Turned on by onPlayLoading and turned off by onPlayPosition, broadcastMessagePlaybackStop and
    * the missing-player branch of initiatePlaybackUpdateUI, each time for the message id in
    * SHOW_LOADING_SPINNER_DATA.
    */
   public static final String SHOW_LOADING_SPINNER        = "loading_spinner";
   public static final String       SHOW_LOADING_SPINNER_DATA = "spinner_d1";
   public static final String SPEAK_THIS                  = "speak_this";
   public static final String STOP_SPEAKING               = "stop_speaking";
   
   // message playback auto-finished actions
   enum PLAYBACK_FINISH_ACTION {NONE, JUMP_TO_NEXT, JUMP_TO_PREV}
   
   /**
    * Bound to the application's main looper. It is used only to put the missing-permission toast
    * at the front of the main queue.
    */
   private final Handler uiHandler = new Handler(LanvodexApplication.getContext().getMainLooper());
   
   // context variables
   private final String                    threadId;
   private       Conversation              conv;  // not final because conv may be refreshed
   private volatile LocalBroadcastManager  localBroadcastManager = LocalBroadcastManager.getInstance(LanvodexApplication.getContext());
   
   // state variables
   private       boolean             startRecordingWhenPlaybackFinished;
   /**
    * Set together with startRecordingWhenPlaybackFinished by startRecordingInternal when recording
    * is requested during playback. onPlayFinished or onPlayStopped clears the flag and calls
    * startRecording with this tone value. stopRecording and exitConversation clear the flag
    * without recording.
    */
   private       boolean             startRecordingWhenPlaybackFinishedTone; // start-record tone setting for the deferred recording
   private final AtomicBoolean       playAudioContinuous = new AtomicBoolean(true);  // continue with the next audio message when playback finishes
   /**
    * Copied from onlyUnconsumedMode by startPlayback, even when that request is only queued. It is
    * reset to false when continuous play ends or playback setup fails. While it is true,
    * getAudioMessageId skips consumed messages.
    */
   private final AtomicBoolean       playOnlyUnconsumed = new AtomicBoolean(false);  // if true, perform continuous play only for unconsumed messages
   private final PLAYBACK_FINISH_ACTION playbackFinishAction = PLAYBACK_FINISH_ACTION.NONE;
   /**
    * Static, so playback started through any controller instance is visible to all of them, and a
    * non-null value is what isPlaying() reports. It is set by initiatePlayback, setPlayer and the
    * live-player branch of startPlayback. It is cleared on stop, on finish, on failed setup, by
    * enterConversation and by getPlayer(true).
    */
   private static final AtomicReference<PlayingMessage> currentlyPlayingMessage = new AtomicReference<PlayingMessage>();
   /**
    * Holds a live message that was playing when a recording interrupted it. onRecordFinished
    * replays it from the start only when no queued message is waiting and the app is in the
    * foreground. Otherwise it stays set until exitConversation clears it.
    */
   private final AtomicReference<PlayingMessage> suspendedPlaybackMessage = new AtomicReference<PlayingMessage>();
   /**
    * A single slot, so a second request overwrites the first, and queuedPercentage always travels
    * with it. onPlayStopped, onRecordFinished and onPlayFinished, when it does not continue to the
    * next message, each consume the slot.
    */
   private       String              queuedMessageId;
   private       int                 queuedPercentage;
   /**
    * These three static tables are keyed by message id and shared by all instances. The byte and
    * millisecond offsets are written together on stop or finish. They are read by initiatePlayback
    * when no percentage is supplied, and by getPlayingMessage and getSavedPositionForMessageId.
    */
   private static final Map<String, Integer> savedPositionTableByteOffset =
      Collections.synchronizedMap(new HashMap<String, Integer>());
   private static final Map<String, Integer> savedPositionTableOffsetInMs =
      Collections.synchronizedMap(new HashMap<String, Integer>());
   /**
    * An id is added when its position came from a tracked message on stop or finish, and removed
    * when the position was rebuilt from the persisted live-player context. initiatePlayback passes
    * membership to player.play as the trusted flag.
    */
   private static final Set<String> savedPositionTableTrusted =
      Collections.synchronizedSet(new HashSet<String>());
   /**
    * Set from the player's own message id on every onPlayPosition and reset to "" on finish or
    * stop, so an empty string means no tracked player. isPlaying(String) and
    * isAnyPlaybackActiveForThread consult it.
    */
   private static final AtomicReference<String> activelyPlayingMessageId = new AtomicReference<>("");
   /**
    * Paired with activelyPlayingMessageId. stopActivePlayerForRecovery is the only caller that
    * acts on this player directly.
    */
   private static final AtomicReference<AudioMessagePlayer> activelyPlayingPlayer = new AtomicReference<>(null);
   /**
    * The constructor loads the sound pool in a background job. onPlayFinished plays sound 8
    * through it.
    */
   SoundManager soundMgr = SoundManager.getInstance();

   // record objects
   private final AtomicReference<AudioMessageRecorder>   recorder = new AtomicReference<AudioMessageRecorder>();
   private final AtomicReference<AudioMessagePlayer>     player   = new AtomicReference<AudioMessagePlayer>();
   /**
    * True from just before recorder.record() until the first onRecordPosition or cleanupRecording.
    * While it is set, startRecordingInternal ignores further starts and isRecording() reports true
    * even though no recording id exists yet.
    */
   private final AtomicBoolean                 recordingStarting = new AtomicBoolean(false);
   /**
    * Set by stopRecording just before recorder.stop() and cleared in cleanupRecording. A second
    * stop, or a toggle-style start, arriving in between is ignored.
    */
   private final AtomicBoolean                 recordingStopping = new AtomicBoolean(false);
   /**
    * An empty string means no recording. The first onRecordPosition, with 0 ms, fills it in.
    * isRecording, getAudioMessageId, which searches from it when nothing plays, and
    * cleanupRecording's broadcast all read it.
    */
   private       String                        recordingMessageId = "";

   // whether audio is currently incoming
   private static volatile boolean isAudioIncoming = false;
   
   // values for the UI update flags
   public static final int UPDATE_UI_NO_CHANGE      = -1;
   /**
    * Enable is 0 and disable is 1, so receivers must compare against these constants and not treat
    * the value as a boolean. UPDATE_UI_NO_CHANGE is never sent by this class.
    */
   public static final int UPDATE_UI_DISABLE        =  1;
   public static final int UPDATE_UI_ENABLE         =  0;
   
   // play state variables
   // play speed tuning
   public enum         PLAY_SPEEDS   {
      /**
       * incPlaySpeed cycles through these constants in declaration order and the UI receives their
       * ordinals. Adding or reordering constants therefore changes the index sequence 0 to 3. The
       * float is passed unchanged to AudioMessagePlayer.setPlaySpeed.
       */
      SPEED_1X  (1.f,     R.string.x1),
      SPEED_1_2X(1.25f,   R.string.x2),
      SPEED_1_5X(1.5f,    R.string.x3),
      SPEED_2X  (2.0f,    R.string.x4);
      public final float  playSpeed;
      public final String playSpeedString;
      /**
       * The label is resolved from the application context when the enum class is first
       * initialised, so that context must already exist at that point. A resource id of 0 gives an
       * empty label.
       */
      PLAY_SPEEDS(float speed, int stringId) {
         playSpeed = speed;
         if(stringId == 0)
            playSpeedString = "";
         else
            playSpeedString = LanvodexApplication.getContext().getString(stringId);
      }
      @NonNull
      @Override
      public String toString() {
         return playSpeedString;
      }
   };
   private volatile PLAY_SPEEDS  playSpeedSetting = PLAY_SPEEDS.SPEED_1X;
   
   // play loudness tuning
   public enum             PLAY_LOUDNESS {
      /**
       * The int is passed unchanged to AudioMessagePlayer.setPlayLoudness and matched exactly by
       * getPlayLoudnessFromValue. A gain the player reports other than 0, 1000, 2000 or 3000
       * therefore maps to null.
       */
      LOUDNESS_GAIN_0dB (          0, R.string.loudness_gain_0),
      LOUDNESS_GAIN_10dB(      1000, R.string.loudness_gain_10dB),
      SPEED_1_20dB  (          2000, R.string.loudness_gain_20dB),
      SPEED_1_30dB  (          3000, R.string.loudness_gain_30dB);
      
      public       String loudnessGaindBString;
      public final int    loudnessGaindB;
      
      PLAY_LOUDNESS(int gaindB,  int resourceId) {
         loudnessGaindB = gaindB;
         if(resourceId == 0)
            loudnessGaindBString = "";
         else
            loudnessGaindBString = LanvodexApplication.getContext().getString(resourceId);
      }
      @NonNull
      @Override
      public String toString() {
         return loudnessGaindBString;
      }
   };
   private volatile PLAY_LOUDNESS playLoudnessSetting = PLAY_LOUDNESS.LOUDNESS_GAIN_0dB;

   // handles the playback events of the current player
   private final AudioMessagePlayer.OnAudioMessagePlayerEventListener playerEventListener =
      new AudioMessagePlayer.OnAudioMessagePlayerEventListener() {
         // Clears the active tracker and saves or drops the resume position, with finishedOffset
         // in ms. It then broadcasts the stop, removes the message from the conversation's live
         // set and chooses the next step in priority order: a deferred recording, the next audio
         // message when continuous play is on, the queued message, or releasing the playback
         // session.
         @Override
         public void onPlayFinished(int finishedOffset) {
            activelyPlayingMessageId.set("");
            activelyPlayingPlayer.set(null);
            PlayingMessage lastMessage = currentlyPlayingMessage.get();
            if(lastMessage == null) {
               if(Debug.ConversationDetailAudioController.logLevel > 5)
               logger.put("onPlayFinished: lastMessage is null, skipping clean up and checking for persisted live-player context")
                     .debug();
               // With no tracked message, the id comes from AudioUtils' persisted live player, and
               // then from the audio service receiver. Any Throwable from the receiver lookup
               // leaves the id empty, and nothing is saved.
               String persistedMessageId = AudioUtils.getInstance().getLivePlayerMessageId();
               if(TextUtils.isEmpty(persistedMessageId)) {
                  try {
                     persistedMessageId = AudioPlayerServiceKt.Companion.getMAudioReceiver()
                           .getCurrentMessageId();
                  } catch(Throwable ignore) {
                  }
               }
               if(!TextUtils.isEmpty(persistedMessageId)) {
                  com.norvibex.lanvodex.MessageControl.MessageHeader body =
                        com.norvibex.lanvodex.MessageControl.MessageController.getInstance()
                           .messageHeaderForMessageIdFromPersistentStorage(persistedMessageId);
                  int downloadStatus = body != null ? body.getDownloadStatus() : 0;
                  // A header with download status neither 0 nor 1 keeps its position, and a
                  // missing header counts as 0. The position is saved as untrusted: the byte
                  // offset is the offline cache size and the ms offset is finishedOffset. For
                  // example, status 2 saves, while status 1 skips.
                  if(shouldPreserveSavedPositionOnDeath(downloadStatus)) {
                     int finalOffset = 0;
                     try {
                        // A failure reading the cache size leaves the byte offset at 0, while the
                        // ms offset is still stored.
                        finalOffset = (int) AudioMessageCache.offlineSize(persistedMessageId);
                     } catch(Throwable ignore) {
                     }
                     savedPositionTableByteOffset.put(persistedMessageId, finalOffset);
                     savedPositionTableOffsetInMs.put(persistedMessageId, finishedOffset);
                     // Removing the id makes initiatePlayback pass trusted=false to play, because
                     // this offset was not reported by a tracked player.
                     savedPositionTableTrusted.remove(persistedMessageId);
                  }
               }
               return;
            }
            if(Debug.ConversationDetailAudioController.logLevel > 5) {
               logger.put("onPlayFinished: handling completion for msgId=" + lastMessage.getMessageId()).appendCallStack().debug();
            }
            MessageHeader playbackBody =
                  com.norvibex.lanvodex.MessageControl.MessageController.getInstance()
                     .messageHeaderForMessageIdFromPersistentStorage(lastMessage.getMessageId());
            int playbackDownloadStatus = playbackBody != null
                  ? playbackBody.getDownloadStatus()
                  : 0;
            // The test is the same as shouldPreserveSavedPositionOnDeath, so sound 8 plays exactly
            // when the position below is kept rather than cleared.
            if(playbackBody != null
               && playbackBody.getDownloadStatus() != 0
               && playbackBody.getDownloadStatus() != 1
            ) {
               soundMgr.playSound(8, 1.f);
            }

            // This call must come before currentlyPlayingMessage is cleared further down, because
            // it reads the tracked message to decide whether the duration needs updating.
            updateMessageDurationFromFinished(finishedOffset);
            if(shouldPreserveSavedPositionOnDeath(playbackDownloadStatus)) {
               AudioMessagePlayer livePlayer = player.get();
               // The live player's last byte offset is preferred over the one on the message. The
               // ms offset is the message's own unless that is 0. For example, offsetMs 0 with
               // finishedOffset 4200 saves 4200, while offsetMs 3900 saves 3900.
               int lastByteOffset = livePlayer != null ? livePlayer.getLastKnownByteOffset() : lastMessage.getByteOffset();
               int resumeOffsetMs = lastMessage.getOffsetMs() > 0 ? lastMessage.getOffsetMs() : finishedOffset;
               savedPositionTableByteOffset.put(lastMessage.getMessageId(), lastByteOffset);
               savedPositionTableOffsetInMs.put(lastMessage.getMessageId(), resumeOffsetMs);
               savedPositionTableTrusted.add(lastMessage.getMessageId());
            } else {
               // For status 0 or 1 the saved position and progress are dropped, so the next
               // initiatePlayback without a percentage starts from offset 0.
               savedPositionTableByteOffset.remove(lastMessage.getMessageId());
               savedPositionTableOffsetInMs.remove(lastMessage.getMessageId());
               savedPositionTableTrusted.remove(lastMessage.getMessageId());
               lastMessage.setProgress(0);
            }
            broadcastMessagePlaybackStop(lastMessage.getMessageId());

            // remove the finished message from the conversation's live messages
            conv.removeLiveMessage(lastMessage.getMessageId());
            lastMessage.setLoading(false);
            broadcastUpdateIntent(SET_KEEP_SCREEN_ON_FLAG, UPDATE_UI_DISABLE,
                  null, null);
            // The playing state is cleared before startRecording runs. Otherwise
            // startRecordingInternal would still see isPlaying() as true and defer the recording
            // again instead of starting it.
            if(startRecordingWhenPlaybackFinished) {
               currentlyPlayingMessage.set(null);
               player.set(null);
               startRecordingWhenPlaybackFinished = false;
               startRecording(startRecordingWhenPlaybackFinishedTone);
            } else {
               // The next id is looked up before currentlyPlayingMessage is cleared, because
               // getAudioMessageId walks from the playing message's position. It is evaluated even
               // when continuous play is off, so its JUMP_TO_NEXT_AUDIO broadcast goes out in that
               // case too.
               String nextId = getAudioMessageId(1);
               if (playAudioContinuous.get() && nextId != null) {
                  currentlyPlayingMessage.set(null);
                  broadcastMessagePlaybackStop(lastMessage.getMessageId());
                  // Passing a percentage of 0 makes initiatePlayback resume from any saved
                  // position of the next message rather than from its start.
                  initiatePlayback(nextId, false, 0);
               } else {
                  currentlyPlayingMessage.set(null);
                  playOnlyUnconsumed.set(false);
                  player.set(null);
                  // The slot is copied and emptied before startPlayback runs, because
                  // startPlayback can queue again while a recording is active. Clearing the slot
                  // afterwards would erase that new entry.
                  if(queuedMessageId != null) {
                     String queuedId = queuedMessageId;
                     int queuedPct = queuedPercentage;
                     queuedMessageId = null;
                     queuedPercentage = 0;
                     startPlayback(queuedId, false, false, queuedPct, false);
                  } else {
                     // The playback session survives only while the app is in the foreground and
                     // the conversation reports that it is conversing.
                     if (!LanvodexApplication.getInstance().isInForeground()
                     || !conv.isConversing()) {
                        AudioUtils.getInstance().destroyPlaybackSession();
                     }
                  }
               }
            }
         }

         // Each position report refreshes the active tracker from the player's own id, which lets
         // stopActivePlayerForRecovery find it. It then stores offsetMs and sends one combined
         // intent that turns off the spinner and sets status, the elapsed-ms timer and
         // playback-in-progress, followed by a separate keep-screen-on broadcast.
         @Override
         public void onPlayPosition(int byteOffset, int offsetMs) {
            // Tracker errors are swallowed so that the UI update below still happens.
            try {
               AudioMessagePlayer livePlayer = player.get();
               if(livePlayer != null) {
                  String liveMessageId = livePlayer.getMessageId();
                  if(liveMessageId != null && !liveMessageId.isEmpty()) {
                     activelyPlayingMessageId.set(liveMessageId);
                     activelyPlayingPlayer.set(livePlayer);
                  }
               }
            } catch(Throwable ignore) {}
            PlayingMessage lastMessage = currentlyPlayingMessage.get();
            if(lastMessage == null) {
               if(Debug.ConversationDetailAudioController.logLevel > 5)
               logger.put("onPlayPosition: lastMessage is null")
                     .debug();
               return;
            }
            lastMessage.setLoading(false);
            lastMessage.setOffsetMs(offsetMs);
            // The four extras go in a single intent, so the receiver sees the spinner, status,
            // timer and in-progress flags change together.
            Intent newIntent = new Intent(UPDATE_UI_ACTION);
            newIntent.putExtra(SHOW_LOADING_SPINNER, UPDATE_UI_DISABLE);
            newIntent.putExtra(SHOW_LOADING_SPINNER_DATA, lastMessage.getMessageId());

            newIntent.putExtra(SET_MESSAGE_STATUS, UPDATE_UI_ENABLE); // true means show
            newIntent.putExtra(SET_MESSAGE_STATUS_DATA, lastMessage
                  .getMessageId());

            newIntent.putExtra(SET_PLAYBACK_TIMER, UPDATE_UI_ENABLE);
            newIntent.putExtra(SET_PLAYBACK_TIMER_DATA1, lastMessage.getMessageId());
            newIntent.putExtra(SET_PLAYBACK_TIMER_DATA2, offsetMs);

            newIntent.putExtra(PLAYBACK_IN_PROGRESS, UPDATE_UI_ENABLE);
            localBroadcastManager.sendBroadcast(newIntent);
            broadcastUpdateIntent(SET_KEEP_SCREEN_ON_FLAG, UPDATE_UI_ENABLE, null, null);
         }

         // Unlike onPlayFinished, a stop always saves a trusted position from the reported
         // byteOffset and the last ms offset, then clears the playing state before it decides what
         // to start next.
         @Override
         public void onPlayStopped(int byteOffset, boolean forced) {
            activelyPlayingMessageId.set("");
            activelyPlayingPlayer.set(null);
            PlayingMessage lastMessage = currentlyPlayingMessage.get();
            if(lastMessage == null) {
               if(Debug.ConversationDetailAudioController.logLevel > 5)
               logger.put("onPlayStopped: lastMessage is null")
                     .debug();
               return;
            }
            broadcastMessagePlaybackStop(lastMessage.getMessageId());
            lastMessage.updateProgress(byteOffset);
            if(Debug.ConversationDetailAudioController.logLevel > 5) {
               logger.put("onPlayStopped: saving position byte offset for msgId=" + lastMessage.getMessageId()
               + " byteOffset=" + byteOffset + " progress=" + lastMessage.getProgress()).debug();
            }
            // The saved tables are written after updateProgress, so the next initiatePlayback
            // without a percentage resumes here and passes trusted=true.
            savedPositionTableByteOffset.put(lastMessage.getMessageId(), byteOffset);
            savedPositionTableOffsetInMs.put(lastMessage.getMessageId(), lastMessage.getOffsetMs());
            savedPositionTableTrusted.add(lastMessage.getMessageId());
            currentlyPlayingMessage.set(null);
            player.set(null);
            broadcastUpdateIntent(SET_KEEP_SCREEN_ON_FLAG, UPDATE_UI_DISABLE, null, null);

            // A deferred recording takes precedence over a queued message. The queue is then left
            // untouched for onRecordFinished to start.
            if(startRecordingWhenPlaybackFinished) {
               startRecordingWhenPlaybackFinished = false;
               startRecording(startRecordingWhenPlaybackFinishedTone);
               return;
            }
            // The queued id goes straight to initiatePlayback, skipping startPlayback's recording
            // and live-player checks, and the slot is cleared afterwards.
            if(queuedMessageId != null) {
               initiatePlayback(queuedMessageId, false, queuedPercentage);
               queuedMessageId = null;
               queuedPercentage = 0;
            } else {
               // The session is kept only while the app is in the foreground and conversing.
               // Otherwise it is destroyed even though nothing is queued.
               if (LanvodexApplication.getInstance().isInForeground()
                     && conv.isConversing())
                  return;

               AudioUtils.getInstance().destroyPlaybackSession();
            }
         }

         // The reported speedLevel is matched exactly against PLAY_SPEEDS, so 1.5f becomes
         // SPEED_1_5X and the stored setting follows the player. The UI is told only while a
         // message is tracked, and the player's speedCode goes out as a string.
         @Override
         public void onPlaySpeedChanged(int speedCode, float speedLevel) {
            if(Debug.ConversationDetailAudioController.logLevel > 5)
            logger.put("onPlaySpeedChanged: speedCode = " + speedCode
                       + "; speedLevel = " + speedLevel).debug();
            final PlayingMessage lastMessage = currentlyPlayingMessage.get();
            // A level with no exact match gives null here, as described for getPlaySpeedFromFloat.
            playSpeedSetting = getPlaySpeedFromFloat(speedLevel);
            if(lastMessage != null) {
               Intent intent = new Intent();
               intent.setAction(UPDATE_UI_ACTION);
               intent.putExtra(SET_PLAY_SPEED, UPDATE_UI_ENABLE);
               intent.putExtra(SET_PLAY_SPEED_DATA1, playSpeedSetting.ordinal());
               intent.putExtra(SET_PLAY_SPEED_DATA2, lastMessage.getMessageId());
               intent.putExtra(SET_PLAY_SPEED_DATA3, Integer.toString(speedCode));
               localBroadcastManager.sendBroadcast(intent);
            }
         }

         // This mirrors onPlaySpeedChanged for loudness: the gain is matched exactly, so 1000
         // becomes LOUDNESS_GAIN_10dB, and a broadcast is sent only while a message is tracked.
         @Override
         public void onPlayLoudnessChanged(int loudnessCode, int gaindB) {
            if(Debug.ConversationDetailAudioController.logLevel > 5)
            logger.put("onPlayLoudnessChanged: loudnessCode = " + loudnessCode
                       + "; gaindB = " + gaindB).debug();

            final PlayingMessage lastMessage = currentlyPlayingMessage.get();
            playLoudnessSetting = getPlayLoudnessFromValue(gaindB);
            if(lastMessage != null) {
               Intent intent = new Intent();
               intent.setAction(UPDATE_UI_ACTION);
               intent.putExtra(SET_PLAY_LOUDNESS, UPDATE_UI_ENABLE);
               intent.putExtra(SET_PLAY_LOUDNESS_DATA1, playLoudnessSetting.ordinal());
               intent.putExtra(SET_PLAY_LOUDNESS_DATA2, lastMessage.getMessageId());
               intent.putExtra(SET_PLAY_LOUDNESS_DATA3, Integer.toString(loudnessCode));
               localBroadcastManager.sendBroadcast(intent);
            }
         }

         // Marks the tracked message as loading and shows its spinner. onPlayPosition clears both
         // once position reports arrive.
         @Override
         public void onPlayLoading(int resourceStatus) {
            PlayingMessage lastMessage = currentlyPlayingMessage.get();
            if (lastMessage == null) {
               if(Debug.ConversationDetailAudioController.logLevel > 5)
               logger.put("onPlayLoading: lastMessage is null")
                     .appendCallStack().debug();
               return;
            }

            lastMessage.setLoading(true);
            Intent newIntent = new Intent(UPDATE_UI_ACTION);
            newIntent.putExtra(SHOW_LOADING_SPINNER, UPDATE_UI_ENABLE);
            newIntent.putExtra(SHOW_LOADING_SPINNER_DATA, lastMessage.getMessageId());

            newIntent.putExtra(SET_MESSAGE_STATUS, UPDATE_UI_ENABLE);
            newIntent.putExtra(SET_MESSAGE_STATUS_DATA, lastMessage.getMessageId());

            localBroadcastManager.sendBroadcast(newIntent);
         }
      };

   // provide a listener for record event callbacks
   private final AudioMessageRecorder.OnAudioMessageRecorderEventListener recorderEventListener = new AudioMessageRecorder.OnAudioMessageRecorderEventListener() {

      // The first report, at 0 ms, marks the recording as started: it records the id and keeps the
      // screen on, and no timer is sent. Later reports send the elapsed time in whole seconds, so
      // 2500 ms sends 2. recordingStarting is cleared in both cases.
      @Override
      public void onRecordPosition(String messageId, int durationMillis) {
         if(Debug.ConversationDetailAudioController.logLevel > 5)
         logger.put("onRecordPosition: messageId = " + messageId + "; timeInMillis = " + durationMillis).debug();

         // Integer division truncates, so the timer moves only once per full second.
         int durationSeconds = durationMillis / 1000;
         // broadcast to any external listeners the duration change
         if(durationMillis == 0) {
            recordingMessageId = messageId;
            broadcastUpdateIntent(SET_KEEP_SCREEN_ON_FLAG, UPDATE_UI_ENABLE, null, null);
            recordingStarting.set(false);
         } else {
            Intent newIntent = new Intent(UPDATE_UI_ACTION);
            newIntent.putExtra(SET_RECORD_TIMER, UPDATE_UI_ENABLE);
            newIntent.putExtra(SET_RECORD_TIMER_DATA1, recordingMessageId);
            newIntent.putExtra(SET_RECORD_TIMER_DATA2, durationSeconds);
            localBroadcastManager.sendBroadcast(newIntent);
         }
         recordingStarting.set(false);
      }
      
      // A queued message takes priority over the suspended live message. The suspended one is
      // replayed only in the foreground. The finally block runs cleanupRecording, which destroys
      // the record session only when the app is in the background, and then releases the active
      // recorder even if starting playback threw.
      @Override
      public void onRecordFinished(String messageId, int duration) {
         if(Debug.ConversationDetailAudioController.logLevel > 5)
         logger.put("onRecordFinished: messageId = " + messageId + "; status = " + duration).debug();
         try {
            // start the queued playback, or resume the playback suspended by the recording
            if(queuedMessageId != null) {
               initiatePlayback(queuedMessageId, false, queuedPercentage);
               queuedMessageId = null;
               queuedPercentage = 0;
            } else {
               // When no playback is restarted here, suspendedPlaybackMessage stays set for a
               // later recording to resume.
               PlayingMessage nextMessage = suspendedPlaybackMessage.get();
               if(nextMessage != null && LanvodexApplication.getInstance().isInForeground()) {
                  initiatePlayback(nextMessage.getMessageId(), false, 0);
                  suspendedPlaybackMessage.set(null);
               }
            }
         } finally {
            // audio recording can be restarted
            cleanupRecording(!LanvodexApplication.getInstance().isInForeground());
            AudioCache.getInstance().clearActiveRecorder();
         }
      }

      // Codes 40 and 34 show the audio-focus toast and code 19 broadcasts RECORD_HARDWARE_BUSY.
      // Other codes, such as 25 and 21 sent from startRecordingInternal, show nothing here. Every
      // error then clears all recording state and destroys the record session.
      @Override
      public void onRecordError(String messageId, int errorCode, int status) {
         if(Debug.ConversationDetailAudioController.logLevel > 5)
         logger.put("onRecordError: resource status = " + errorCode).debug();
         if(errorCode == 40) {
            Toast.makeText(LanvodexApplication.getContext(),
                  LanvodexApplication.getContext().getString(R.string.cannot_record_due_to_audio_focus), Toast.LENGTH_SHORT)
                  .show();
         } else if(errorCode == 19) {
            broadcastUpdateIntent(RECORD_HARDWARE_BUSY, UPDATE_UI_ENABLE, null, null);
         }  else if(errorCode == 34) {
            Toast.makeText(LanvodexApplication.getContext(),
                  LanvodexApplication.getContext().getString(R.string.cannot_record_due_to_audio_focus), Toast.LENGTH_SHORT)
                  .show();
         }
         // Passing true always destroys the record session on error, whether the app is in the
         // foreground or not.
         cleanupRecording(true);
         AudioCache.getInstance().clearActiveRecorder();
         
      }
      
   };

   // constructor
   public ConversationDetailAudioController(String conversationKey) {
      // The conversation is looked up once here and can be replaced later by setConversation. The
      // speed and loudness calls reach only an attached player.
      threadId = conversationKey;
      conv = ConversationController.getInstance().getConversationWithThreadId(threadId);
      setPlaySpeed(playSpeedSetting);
      setPlayLoudness(playLoudnessSetting);

      // initialize the sound pool for tones
      LanvodexApplication.getInstance().submitGeneralBackgroundJob(() -> {
         try {
            if (soundMgr != null) {
               soundMgr.initSounds(LanvodexApplication.getContext());
            }
         } catch (Exception e) {
            ErrorReporter.report(e);
         }
      });
   }

   /**
    * True during startup before the first position report, and afterwards while a recording id is
    * set. cleanupRecording is what makes it false again.
    */
   public boolean isRecording() {
      return recordingStarting.get() || !TextUtils.isEmpty(recordingMessageId);
   }

   public boolean isRecordingOrPlaying() {
      return (isRecording() || isPlaying());
   }

   /**
    * With no recording the id is "", so an empty-string argument matches and null never does.
    */
   public boolean isRecording(String messageId) {
      return recordingMessageId.equals(messageId);
   }

   /**
    * Reads the static reference, so it reports playback tracked by any controller instance,
    * including a different thread's.
    */
   public boolean isPlaying() {
      try {
         return currentlyPlayingMessage.get() != null;
      } catch (Exception e) {
         ErrorReporter.report(e);
         return false;
      }
   }

   public boolean isLoading(String messageId) {
      try {
         PlayingMessage playingMessage = currentlyPlayingMessage.get();
         return playingMessage != null
                && playingMessage.getMessageId().equals(messageId)
                && playingMessage.isLoading();
      } catch (Exception e) {
         ErrorReporter.report(e);
         return false;
      }
   }

   /**
    * Four sources are checked in order and any one match returns true: the tracked message, the
    * active-player tracker, the persisted live-player id, and the audio service receiver's current
    * id. A null or empty id returns false straight away.
    */
   public boolean isPlaying(String messageId) {
      if(TextUtils.isEmpty(messageId)) {
            return false;
      }

      try {
         PlayingMessage playingMessage = currentlyPlayingMessage.get();
         if(playingMessage != null) {
            if(messageId.equals(playingMessage.getMessageId())) {
               return true;
            }
         }
         if(isPlayingViaActiveTracker(messageId, activelyPlayingMessageId.get())) {
            return true;
         }
         // These fallbacks cover playback running without a tracked message here, for example
         // after enterConversation has cleared the static reference.
         String persistedMessageId = AudioUtils.getInstance().getLivePlayerMessageId();
         if(persistedMessageId != null && messageId.equals(persistedMessageId)) {
            return true;
         }
         String runtimeMessageId = null;
         try {
            runtimeMessageId = AudioPlayerServiceKt.Companion.getMAudioReceiver()
                  .getCurrentMessageId();
         } catch(Throwable ignore) {
         }
         return runtimeMessageId != null && messageId.equals(runtimeMessageId);
      } catch (Exception e) {
         ErrorReporter.report(e);
         return false;
      }
   }

   /**
    * An empty active id means no player is tracked, so it never matches, not even an empty
    * candidate.
    */
   static boolean isPlayingViaActiveTracker(@Nullable String candidateMessageId,
                                            @Nullable String activeMessageId) {
      return candidateMessageId != null
            && activeMessageId != null
            && !activeMessageId.isEmpty()
            && candidateMessageId.equals(activeMessageId);
   }

   /**
    * Statuses 0 and 1 return false and every other value returns true, for example 2. Both
    * onPlayFinished branches and its finish tone use this same test.
    */
   static boolean shouldPreserveSavedPositionOnDeath(int downloadStatus) {
      return downloadStatus != 0
            && downloadStatus != 1;
   }

   /**
    * Stops the tracked player only when its id equals messageId, then clears the tracker and
    * returns true. A null or empty id, no tracked player, a different id or any Throwable returns
    * false, and on a Throwable the tracker is left as it was.
    */
   public static boolean stopActivePlayerForRecovery(@Nullable String messageId) {
      if(messageId == null || messageId.isEmpty()) {
         return false;
      }
      AudioMessagePlayer livePlayer = activelyPlayingPlayer.get();
      if(livePlayer == null) {
         return false;
      }
      try {
         String liveMessageId = livePlayer.getMessageId();
         if(!messageId.equals(liveMessageId)) {
            return false;
         }
         // The tracker is cleared only after stop() returns, so a failing stop leaves it in place.
         livePlayer.stop();
         activelyPlayingPlayer.set(null);
         activelyPlayingMessageId.set("");
         return true;
      } catch(Throwable ignore) {
         return false;
      }
   }

   public void setPlayAudioContinuous(boolean onOff) {
      playAudioContinuous.set(onOff);
   }

   /**
    * For the tracked id this returns the tracked message with its offsets refreshed from the
    * attached player. With no player, the saved tables are used, defaulting to 0. Any other id
    * returns null.
    */
   public PlayingMessage getPlayingMessage(String messageId) {
      try {
         PlayingMessage playingMessage = currentlyPlayingMessage.get();
         if(playingMessage != null && playingMessage.getMessageId().equals(messageId)) {
            AudioMessagePlayer livePlayer = player.get();
            // With no attached player the saved position is the best estimate, for example after
            // getPlayer(true) has detached it.
            if(livePlayer == null) {
               Integer savedOffsetMs = savedPositionTableOffsetInMs.get(playingMessage.getMessageId());
               if(savedOffsetMs == null) {
                  savedOffsetMs = 0;
               }
               Integer savedByteOffset = savedPositionTableByteOffset.get(playingMessage.getMessageId());
               if(savedByteOffset == null) {
                  savedByteOffset = 0; 
               }
               playingMessage.setOffsetMs(savedOffsetMs);
               playingMessage.setByteOffset(savedByteOffset);
               return playingMessage;
            }
            playingMessage.setOffsetMs(livePlayer.getLastKnownOffsetMs());
            playingMessage.setByteOffset(livePlayer.getLastKnownByteOffset());
            return playingMessage;
         } else
            return null;
      } catch (Exception e) {
         ErrorReporter.report(e);
         return null;
      }
   }

   public String getPlayingMessageId() {
      try {
         PlayingMessage playingMessage = currentlyPlayingMessage.get();
         return playingMessage != null ? playingMessage.getMessageId() : null;
      } catch (Exception e) {
         ErrorReporter.report(e);
         return null;
      }
   }


   public static boolean isAudioIncoming() {
      return isAudioIncoming;
   }

   public static void setAudioIncomingState(boolean msgIsLive) {
      ConversationDetailAudioController.isAudioIncoming = msgIsLive;
   }

   public String getRecordingMessageId() {
      return recordingMessageId;
   }

   public void setConversation(Conversation conv) {
      this.conv = conv;
   }

   /**
    * A recording continues in the background only on a walkie-enabled thread. Otherwise the
    * recorder is stopped and the record session destroyed. The playback session is destroyed only
    * when nothing is tracked as playing.
    */
   public void goingToBackground() {
      // The condition is false only when walkie mode is on and a recording is active.
      if(!ConversationController.getInstance().isWalkieEnabled(threadId) || !isRecording()) {
         AudioMessageRecorder recorderToStop = recorder.get();
         if (recorderToStop != null)
            recorderToStop.stop();
         AudioUtils.getInstance().destroyRecordSession();
      }

      if (!isPlaying()) {
         AudioUtils.getInstance().destroyPlaybackSession();
      }
   }

   /**
    * The playback session is rebuilt off the calling thread on the high-priority background
    * executor.
    */
   public void comingToForeground() {
      LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(() ->
            AudioUtils.getInstance().buildPlaybackSession());
   }

   /**
    * Clears the static playing state, which affects every instance, and builds the playback
    * session on the calling thread before announcing the UI state.
    */
   public void enterConversation() {
      currentlyPlayingMessage.set(null);
      player.set(null);
      AudioUtils.getInstance().buildPlaybackSession();
      initialiseForUI();
   }

   /**
    * When nothing plays, the attached player is reset to 1x speed and 0 gain. setPlaySpeed and
    * setPlayLoudness change only the player and not the stored settings, so the ordinal broadcast
    * here is still playSpeedSetting.
    */
   public void initialiseForUI() {
      if(Debug.ConversationDetailAudioController.logLevel > 5)
         logger.put("initialiseForUI: enter").appendCallStack().h1().debug();
      if(!isPlaying()) {
         setPlaySpeed(PLAY_SPEEDS.SPEED_1X);
         setPlayLoudness(PLAY_LOUDNESS.LOUDNESS_GAIN_0dB);
      }
      Intent newIntent = new Intent();
      newIntent.setAction(UPDATE_UI_ACTION);
      newIntent.putExtra(SET_PLAY_SPEED, UPDATE_UI_ENABLE);
      newIntent.putExtra(SET_PLAY_SPEED_DATA1, getPlaySpeed());
      newIntent.putExtra(PLAYBACK_IN_PROGRESS, isAnyPlaybackActiveForThread() ? UPDATE_UI_ENABLE : UPDATE_UI_DISABLE);
      localBroadcastManager.sendBroadcast(newIntent);
   }

   /**
    * Uses the same four sources as isPlaying(String), but each candidate id must belong to this
    * thread. The first match returns true and any exception returns false.
    */
   private boolean isAnyPlaybackActiveForThread() {
      try {
         String candidateId = getPlayingMessageId();
         if(!TextUtils.isEmpty(candidateId) && isMidOnCurrentThread(candidateId))
            return true;
         candidateId = activelyPlayingMessageId.get();
         if(!TextUtils.isEmpty(candidateId) && isMidOnCurrentThread(candidateId))
            return true;
         candidateId = AudioUtils.getInstance().getLivePlayerMessageId();
         if(!TextUtils.isEmpty(candidateId) && isMidOnCurrentThread(candidateId))
            return true;
         try {
            candidateId = AudioPlayerServiceKt.Companion.getMAudioReceiver().getCurrentMessageId();
         } catch(Throwable ignore) {
            candidateId = null;
         }
         return !TextUtils.isEmpty(candidateId) && isMidOnCurrentThread(candidateId);
      } catch(Exception e) {
         if(Debug.ConversationDetailAudioController.logLevel > 5)
         logger.e("Exception while checking playback state" + " | playingMid=" + getPlayingMessageId() + ", playing=" + isPlaying()).commit();
         return false;
      }
   }

   /**
    * An empty id, an empty thread or an unknown header all give false.
    */
   private boolean isMidOnCurrentThread(@Nullable String messageId) {
      if(TextUtils.isEmpty(messageId) || TextUtils.isEmpty(threadId))
         return false;
      MessageHeader header = MessageController.getInstance().messageHeaderForMessageId(messageId);
      return header != null && threadId.equals(header.getThreadId());
   }

   /**
    * The queue and the deferred-recording flag are cleared before the player is stopped, so
    * onPlayStopped starts nothing new. Without pausePlayback, the tracked message is dropped and
    * the session is destroyed only if no player is attached or it is not playing, which leaves a
    * playing player running. runAfter is posted to the main looper last.
    */
   public void exitConversation(boolean pausePlayback, Runnable runAfter) {
      if(Debug.ConversationDetailAudioController.logLevel > 5)
         logger.put("exitConversation: enter").appendCallStack().h1().debug();
      final AudioMessageRecorder recorderToStop = recorder.get();
      if (recorderToStop != null)
         recorderToStop.stop();
      // The reference is cleared after stop(), so a later start creates a fresh recorder.
      recorder.set(null);
      cleanupRecording(true);
      broadcastUpdateIntent(SET_RECORD_TIMER, UPDATE_UI_DISABLE,
            SET_RECORD_TIMER_DATA1, recordingMessageId);
      suspendedPlaybackMessage.set(null);
      queuedMessageId = null;
      startRecordingWhenPlaybackFinished = false;
      AudioMessagePlayer playerToStop = player.get();
      if(playerToStop != null && pausePlayback) {
         playerToStop.stop();
      } else {
         // A player that is still playing keeps running but no longer counts as tracked here.
         currentlyPlayingMessage.set(null);
         if(playerToStop == null || !playerToStop.isPlaying()) {
            // destroy player instance if not playing
            AudioUtils.getInstance().destroyPlaybackSession();
         }
      }
      if (runAfter != null)
         new Handler(Looper.getMainLooper()).post(runAfter);
   }

   /**
    * The tracked message's current byte offset takes precedence over the saved table. An unknown
    * id gives 0.
    */
   public int getSavedPositionForMessageId(String messageId) {
      try {
         PlayingMessage playingMessage = currentlyPlayingMessage.get();
         if(playingMessage != null && playingMessage.getMessageId().equals(messageId)) {
            return playingMessage.getByteOffset();
         }
         Integer saved = savedPositionTableByteOffset.get(messageId);
         return saved == null ? 0 : saved;
      } catch (Exception e) {
         ErrorReporter.report(e);
         return 0;
      }
   }

   /**
    * @param direction - positive jumps forward to the next message, negative jumps to a previous message
    */
   private String getAudioMessageId(int direction) {
      // The search starts at the playing message's cursor position, or at the recording message's
      // position when nothing plays. A playing message that is not in the cursor returns null at
      // once.
      String messageId;
      PlayingMessage playingMessage = currentlyPlayingMessage.get();
      int currentAdapterPosition;
      if(playingMessage != null) {
          currentAdapterPosition =
                MessageController.getInstance().getCursorPositionForMessageId(playingMessage.getMessageId());
         if (currentAdapterPosition < 0) {
            return null;
         }
      } else {
         // if not currently playing -> starts from the recording message
         currentAdapterPosition =
               MessageController.getInstance().getCursorPositionForMessageId(recordingMessageId);
      }
      // The loop steps by direction until the header lookup returns null, which ends the search
      // with position -1. It accepts a message that is audio, or of any type when the
      // text_to_speech preference is on, that is not hidden and that passes the unconsumed filter.
      // For example, from position 5 with direction 1, a text message at 6 with TTS off is skipped
      // and a visible audio message at 7 is chosen.
      for(;;) {
         currentAdapterPosition += direction;
         messageId = MessageController.getInstance().getMessageIdForAdapterPosition(
               currentAdapterPosition);
         MessageHeader msgBody =
               MessageController.getInstance().messageHeaderForMessageId(messageId);
         // A missing header marks the end of the list. Without it the loop would never stop.
         if (msgBody == null) {
            currentAdapterPosition = -1;
            break;
         }

         MessageHeader.CONTENT_TYPES contentType = msgBody.getType();
         boolean isHidden = msgBody.getMeta().isHidden();

         // A hidden candidate matches neither the break nor the continue, so the loop moves on to
         // the next position.
         if (MessageHeader.CONTENT_TYPES.AUDIO.equals(contentType)
                   || LanvodexApplication.getInstance().getPreferences().readBoolean("text_to_speech", false)
             ) {
            if(playOnlyUnconsumed.get() && msgBody.isConsumed())
               continue;
            if(!isHidden)
                  break;   // break out with messageId
         }
      }
      if(Debug.ConversationDetailAudioController.logLevel > 5)
         logger.put("getAudioMessageId: (case B) adapterPosition = " + currentAdapterPosition).debug();
      boolean manualBranchPlayable = false;
      // A found message is returned only when the auto_play_review preference is on, defaulting to
      // true, and in that case its position is broadcast first. Otherwise the result is null even
      // though a message was found.
      if (currentAdapterPosition >= 0) {
         if(LanvodexApplication.getInstance().getPreferences().readBoolean(
            "auto_play_review",
            true))
         {
            broadcastUpdateIntent(JUMP_TO_NEXT_AUDIO, UPDATE_UI_ENABLE,
                  JUMP_TO_NEXT_AUDIO_DATA, currentAdapterPosition);
            manualBranchPlayable = true;
         }
      }
      if(!manualBranchPlayable) {
          return null;
      }
      return messageId;
   }

   /**
    * Attaches an existing player to this controller; if it is playing, its message becomes
    * the currently playing message, or the player is stopped when the message is unknown.
    *
    * @param player
    */
   public void setPlayer(AudioMessagePlayer player) {
      // A null argument is ignored and leaves the current player attached. The shared listener is
      // installed last, including on a player that was stopped just above.
      if(player != null) {
         this.player.set(player);
         if (player.isPlaying()) {
            MessageHeader msgBody =
                  MessageController.getInstance().messageHeaderForMessageId(player.getMessageId());
            if (msgBody != null) {
               PlayingMessage playingMessage =
                     new PlayingMessage(msgBody.getDurationMs(), msgBody.getDurationBytes(), msgBody.getMessageId(),
                                        msgBody.getFrom(), msgBody.getType());
               currentlyPlayingMessage.set(playingMessage);
            } else {
               player.stop();
            }
         }
         player.setOnAudioMessagePlayerEventListener(playerEventListener);
      }
   }
   @Nullable
   public AudioMessagePlayer getPlayer(boolean clearCallbacks) {
      AudioMessagePlayer playerRef = player.get();
      if(clearCallbacks && playerRef != null) {
         playerRef.setOnAudioMessagePlayerEventListener(null);
         player.set(null);
         currentlyPlayingMessage.set(null);
      }
      return playerRef;
   }

   /**
    * A request for the persisted live player's id only tracks that message again and starts
    * nothing. Otherwise the session is built, and then a recording queues or stops, idle starts at
    * once, and a running playback queues, ignores, or stops the player. A queued request keeps
    * only its percentage and is later started with startPlaybackAsPercentageGiven false.
    */
   public void startPlayback(String messageId, boolean overridePlayback,
                             boolean startPlaybackAsPercentageGiven, int startingPercent, boolean onlyUnconsumedMode) {
      try {
         // The persisted live player is already producing this message, so only the tracked
         // message is restored, when its header exists.
         String persistedMessageId = AudioUtils.getInstance().getLivePlayerMessageId();
         if(persistedMessageId != null && persistedMessageId.equals(messageId)) {
            MessageHeader msgBody =
                  MessageController.getInstance().messageHeaderForMessageId(messageId);
            if (msgBody != null) {
               PlayingMessage playingMessage =
                     new PlayingMessage(msgBody.getDurationMs(), msgBody.getDurationBytes(), msgBody.getMessageId(),
                                        msgBody.getFrom(), msgBody.getType());
               currentlyPlayingMessage.set(playingMessage);
            }
            return;
         } else {
            if (Debug.ConversationDetailAudioController.logLevel > 5)
               logger.put("startPlayback: new session, messageId=" + messageId).debug();
            AudioUtils.getInstance().buildPlaybackSession();
         }

         // This is set before any branch, so a request that is only queued still changes how
         // continuous play chooses the next message.
         playOnlyUnconsumed.set(onlyUnconsumedMode);
         // if currently recording, notify UI layer that we can't play audio in this state,
         // set message to queued state, then stop recorder.
         // upon completion callback from recorder, set recording state false, start playback
         if(isRecording()) {
            // A live message without override is queued while the recording continues. Any other
            // request is queued and the recorder stopped, and onRecordFinished then starts it.
            broadcastUpdateIntent(SET_KEEP_SCREEN_ON_FLAG, UPDATE_UI_ENABLE, null, null);
            if(conv.isLive(messageId) && !overridePlayback) {
               broadcastUpdateIntent(SET_MESSAGE_STATUS, UPDATE_UI_ENABLE, SET_MESSAGE_STATUS_DATA, messageId);
               queuedMessageId = messageId;
               queuedPercentage = startingPercent;
               if(Debug.ConversationDetailAudioController.logLevel > 5)
                  logger.put("startPlayback: queued live messageId=" + messageId
                             + " percentage=" + startingPercent)
                        .debug();
               return;
            }
            // Stopping the recorder leads to onRecordFinished, which plays the queued id ahead of
            // any suspended live message.
            queuedMessageId = messageId;
            queuedPercentage = startingPercent;
            AudioMessageRecorder recorderToStop = recorder.get();
            if(recorderToStop != null)
               recorderToStop.stop();
         } else {
            // Nothing tracked means nothing is playing here, so the request starts immediately
            // with its percentage mode intact.
            String currentMessageId = null;
            PlayingMessage playingMessage = currentlyPlayingMessage.get();
            if(playingMessage != null) {
               currentMessageId = playingMessage.getMessageId();
            }
            if(currentMessageId == null) {
               initiatePlayback(messageId, startPlaybackAsPercentageGiven, startingPercent);
               return;
            }
            // in here, we are currently playing a message
            // condition: interrupt starter is false - put messageId in queue buffer
            if(!overridePlayback) {
               // Without override, the request waits for the current message's finish or stop. A
               // later request replaces this one.
               queuedMessageId = messageId;
               queuedPercentage = startingPercent;
               return;   // no further processing required
            }
            // condition: interrupt starter is true. if currently playing message is live, ignore starter.
            if(conv.isLive(currentMessageId)) {
               // A live message that is currently playing is never interrupted, and this request
               // is dropped without being queued.
               return;
            }
            // The queued id is started by onPlayStopped once the stopped player reports the stop.
            queuedMessageId = messageId;
            queuedPercentage = startingPercent;
            // execute queued code in onPlayStopped
            AudioMessagePlayer playerToStop = player.get();
            if(playerToStop != null) {
               playerToStop.stop();
            }
         }
      } catch (Exception e) {
         ErrorReporter.report(e);
      }
   }

   /**
    * Non-live messages get the stored loudness setting. Live messages, or any message when conv is
    * null, get 0 gain.
    */
   private void resetPlayerLoudness(String audioMessageId) {
      try {
         AudioMessagePlayer playerToStop = player.get();
         if (playerToStop != null) {
            // The else branch also catches conv == null, so a missing conversation plays at normal
            // loudness.
            if (conv != null && !conv.isLive(audioMessageId)) {
               playerToStop.setPlayLoudness(playLoudnessSetting.loudnessGaindB);
            } else // live messages always play at normal loudness
               playerToStop.setPlayLoudness(PLAY_LOUDNESS.LOUDNESS_GAIN_0dB.loudnessGaindB);
         }
      } catch (Exception e) {
         ErrorReporter.report(e);
      }
   }

   /**
    * Non-live messages get the stored speed. Live messages, or any message when conv is null, play
    * at 1x.
    */
   private void resetPlayerSpeed(String audioMessageId) {
      try {
         AudioMessagePlayer playerToStop = player.get();
         if (playerToStop != null) {
            if(conv != null && !conv.isLive(audioMessageId)) {
               playerToStop.setPlaySpeed(playSpeedSetting.playSpeed);
            } else // live messages always play at normal speed
                playerToStop.setPlaySpeed(PLAY_SPEEDS.SPEED_1X.playSpeed);
         }
      } catch (Exception e) {
         ErrorReporter.report(e);
      }
   }

   /**
    * Tracks a new PlayingMessage, works out the start position, creates the player and posts the
    * UI step that starts it. Any failure resets all playback state through
    * handlePlaybackInitiateFailure.
    */
   @MainThread
   private void initiatePlayback(String messageId, boolean startPlaybackPercentageGiven, int startingPercent) {
      // Declared outside the try only for scope. Each path below assigns it before use.
      Integer startLoc = 0;
      try {
         Integer startOffsetMs = 0;
         boolean positionIsTrusted = false;
         if (Debug.ConversationDetailAudioController.logLevel > 5)
            logger.put("initiatePlayback: messageId=" + messageId
                  + " startPlaybackPercentageGiven=" + startPlaybackPercentageGiven
                  + " startingPercent=" + startingPercent)
                  .appendCallStack().debug();
         MessageHeader msgBody =
               MessageController.getInstance().messageHeaderForMessageId(messageId);
         // An unknown message resets playback completely and returns, without a UI broadcast.
         if(msgBody == null) {
            currentlyPlayingMessage.set(null);
            playOnlyUnconsumed.set(false);
            AudioUtils.getInstance().destroyPlaybackSession();
            player.set(null);
            return;
         }
         PlayingMessage playingMessage =
               new PlayingMessage(msgBody.getDurationMs(), msgBody.getDurationBytes(), msgBody.getMessageId(),
                                  msgBody.getFrom(), msgBody.getType());
         currentlyPlayingMessage.set(playingMessage);

         // Click time in ms from the monotonic clock, unaffected by wall-clock changes.
         playingMessage.setClickTime(System.nanoTime() / 1000000L);  // used to update UI clicked message

         // In the explicit-percentage mode, setProgress decides the position and the start offsets
         // are read back from the PlayingMessage.
         if (startPlaybackPercentageGiven) {
            playingMessage.setProgress(startingPercent);
            startLoc = playingMessage.getByteOffset();
            startOffsetMs = playingMessage.getOffsetMs();
         } else {
            // A nonzero percentage without the explicit flag uses the offsets the new
            // PlayingMessage already holds and keeps startingPercent as given.
            if (startingPercent != 0) {
               startLoc = playingMessage.getByteOffset();
               startOffsetMs = playingMessage.getOffsetMs();
            } else {
               // A percentage of 0 resumes from the saved tables, and a missing entry starts at 0.
               startLoc = savedPositionTableByteOffset.get(playingMessage.getMessageId());
               startOffsetMs = savedPositionTableOffsetInMs.get(playingMessage.getMessageId());
               // The trust flag is read only when a byte offset was saved, so an id with no entry
               // always starts untrusted.
               if(startLoc != null)
                  positionIsTrusted = savedPositionTableTrusted.contains(playingMessage.getMessageId());
               if (startLoc == null) {
                  startLoc = 0;
               }
               if (startOffsetMs == null) {
                  startOffsetMs = 0;
               }

               // The progress shown is recomputed from the saved byte offset and the header's byte
               // duration.
               startingPercent = AudioCache.getPercentage(startLoc, msgBody.getDurationBytes(), messageId);
            }
            playingMessage.setByteOffset(startLoc);
            playingMessage.setOffsetMs(startOffsetMs);
            playingMessage.setProgress(startingPercent);
         }

         try {
            // The new player is stored before the UI step is posted, because
            // initiatePlaybackUpdateUI reads it from the reference rather than from a parameter.
            AudioMessagePlayer newPlayer = AudioUtils.getInstance().createDefaultAudioMessagePlayer(messageId, threadId);
            this.player.set(newPlayer);
            final Integer targetPosition = startLoc;
            final boolean trustedPlaybackPosition = positionIsTrusted;
            // The posted step re-checks the tracked message, since a stop or exit between posting
            // and running may have cleared it, and nothing is started then.
            if(!LanvodexApplication.getInstance().runOnUiThread(() -> {
               PlayingMessage currentPlayingMessage = currentlyPlayingMessage.get();
               if(currentPlayingMessage != null) {
                  initiatePlaybackUpdateUI(messageId,targetPosition,trustedPlaybackPosition);
               }
            })) {
               // A failed post is retried once after the main handler is reset. A second failure
               // resets the audio executor and abandons playback.
               LanvodexApplication.getInstance().resetMainHandler();
               if(!LanvodexApplication.getInstance().runOnUiThread(() -> {
                  PlayingMessage currentPlayingMessage = currentlyPlayingMessage.get();
                  if(currentPlayingMessage != null) {
                     initiatePlaybackUpdateUI(messageId, targetPosition, trustedPlaybackPosition);
                  }
               })) {
                  LanvodexApplication.resetAudioExecutor();
                  handlePlaybackInitiateFailure(messageId);
               }
            }
         } catch(RejectedExecutionException ree) {
            // A rejected task also resets the audio executor before playback state is cleared.
            LanvodexApplication.resetAudioExecutor();
            handlePlaybackInitiateFailure(messageId);
            ErrorReporter.report(ree);
         } catch(Exception e) {
            handlePlaybackInitiateFailure(messageId);
            ErrorReporter.report(e);
         }
      } catch(Exception e) {
         handlePlaybackInitiateFailure(messageId);
         ErrorReporter.report(e);
      }
   }

   /**
    * Leaves no tracked message, no attached player, continuous-unconsumed mode off and no playback
    * session. The UI is not told.
    */
   private void handlePlaybackInitiateFailure(String messageId) {
      currentlyPlayingMessage.set(null);
      playOnlyUnconsumed.set(false);
      AudioUtils.getInstance().destroyPlaybackSession();
      player.set(null);
      if (Debug.ConversationDetailAudioController.logLevel > 5) {
         logger.put("initiatePlayback: playback setup rejected; leaving UI in model-driven state"
            + " messageId=" + messageId).appendCallStack().debug();
      }
   }

   /**
    * Runs on the UI thread. If the player reference was cleared after posting, it broadcasts a
    * stopped-looking row and drops the tracked message. Otherwise it attaches the listener,
    * applies speed and loudness, and starts the player.
    */
   private void initiatePlaybackUpdateUI(final String messageId,
                                              final Integer targetPosition,
                                              boolean trustedPlaybackPosition) {
      AudioMessagePlayer livePlayer = player.get();
      // Without a player, no stop callback will arrive, so the UI and tracking are reset here
      // instead.
      if(livePlayer == null) {
         Intent newIntent = new Intent(UPDATE_UI_ACTION);
         newIntent.putExtra(SHOW_LOADING_SPINNER, UPDATE_UI_DISABLE);
         newIntent.putExtra(SHOW_LOADING_SPINNER_DATA, messageId);

         newIntent.putExtra(SET_MESSAGE_STATUS, UPDATE_UI_ENABLE);
         newIntent.putExtra(SET_MESSAGE_STATUS_DATA, messageId);
         localBroadcastManager.sendBroadcast(newIntent);
         broadcastUpdateIntent(SET_KEEP_SCREEN_ON_FLAG, UPDATE_UI_DISABLE, null, null);

         currentlyPlayingMessage.set(null);
         return;
      }
      // The listener is attached before play() so that the first loading or position callback
      // reaches this controller.
      livePlayer.setOnAudioMessagePlayerEventListener(playerEventListener);
      resetPlayerSpeed(messageId);
      resetPlayerLoudness(messageId);
      // live message players are not started from here
      if(!AudioUtils.getInstance().isLiveMessagePlayer(livePlayer)) {
         // Live-message players get the listener and settings here but are started elsewhere.
         livePlayer.play(targetPosition, trustedPlaybackPosition);
      }
   }
   
   /**
    * Only asks the player to stop. Position saving and state clean-up happen when onPlayStopped
    * arrives.
    */
   public void stopPlayback() {
      AudioMessagePlayer playerRef = player.get();
      if(isPlaying() && playerRef != null) {
         playerRef.stop();
      }
   }

   /**
    * One intent turns off the spinner, timer and in-progress flags and refreshes status for the
    * message. A null id sends nothing.
    */
   private void broadcastMessagePlaybackStop(String messageId)
   {
      if(messageId == null)
         return;
      Intent newIntent = new Intent(UPDATE_UI_ACTION);
      newIntent.putExtra(SHOW_LOADING_SPINNER, UPDATE_UI_DISABLE);
      newIntent.putExtra(SHOW_LOADING_SPINNER_DATA, messageId);

      newIntent.putExtra(SET_MESSAGE_STATUS, UPDATE_UI_ENABLE);
      newIntent.putExtra(SET_MESSAGE_STATUS_DATA, messageId);

      newIntent.putExtra(SET_PLAYBACK_TIMER, UPDATE_UI_DISABLE);
      newIntent.putExtra(SET_PLAYBACK_TIMER_DATA1, messageId);

      newIntent.putExtra(PLAYBACK_IN_PROGRESS, UPDATE_UI_DISABLE);
      localBroadcastManager.sendBroadcast(newIntent);
   }
   /**
    * Playback stops only when the corrupt message is the one tracked.
    */
   public void handleCorruptMessage(String messageId) {
      PlayingMessage playingMessage = currentlyPlayingMessage.get();
      if(playingMessage != null && playingMessage.getMessageId().equals(messageId)) {
         stopPlayback();
      }
   }

   /**
    * An index outside 0 to 3 falls back to the label of the current setting, so 7 returns the
    * current label.
    */
   public String getPlayLoudnessString(int loudnessIndex) {
      if(loudnessIndex >= 0 && loudnessIndex < PLAY_LOUDNESS.values().length)
         return PLAY_LOUDNESS.values()[loudnessIndex].toString();
      else
         return playLoudnessSetting.toString();
      
   }
   public String getPlaySpeedString(int speedSettingIndex) {
      if(speedSettingIndex >= 0 && speedSettingIndex < PLAY_SPEEDS.values().length)
         return PLAY_SPEEDS.values()[speedSettingIndex].toString();
      else
         return playSpeedSetting.toString();
   }

   public int getPlaySpeed() {
      return playSpeedSetting.ordinal();
   }

   /**
    * Advances to the next loudness and wraps around, for example ordinal 3 becomes (3+1)%4 = 0. It
    * then applies the new value to the player and broadcasts the ordinal.
    */
   public void incPlayLoudness() {
      playLoudnessSetting = PLAY_LOUDNESS.values()[(playLoudnessSetting.ordinal() + 1) % PLAY_LOUDNESS.values().length];
      if(Debug.ConversationDetailAudioController.logLevel > 5)
      logger.put("incPlayLoudness: next loudness is " + playLoudnessSetting).debug();
      setPlayLoudness(playLoudnessSetting);
      broadcastPlaybackSettingCycle(SET_PLAY_LOUDNESS, playLoudnessSetting.ordinal());
   }

   public void incPlaySpeed() {
      playSpeedSetting = PLAY_SPEEDS.values()[(playSpeedSetting.ordinal() + 1) % PLAY_SPEEDS.values().length];
      if(Debug.ConversationDetailAudioController.logLevel > 5)
      logger.put("incPlaySpeed: next speed is " + playSpeedSetting).debug();
      setPlaySpeed(playSpeedSetting);
      broadcastPlaybackSettingCycle(SET_PLAY_SPEED, playSpeedSetting.ordinal());
   }

   /**
    * SET_PLAY_SPEED uses the speed DATA1 key and any other action uses the loudness DATA1 key. A
    * failing broadcast is swallowed so the setting change stands.
    */
   private void broadcastPlaybackSettingCycle(String settingAction, int optionIndex) {
      try {
         Intent newIntent = new Intent(UPDATE_UI_ACTION);
         newIntent.putExtra(settingAction, UPDATE_UI_ENABLE);
         // Only two actions are passed in, so any key other than SET_PLAY_SPEED is treated as
         // loudness.
         String dataAction = SET_PLAY_SPEED.equals(settingAction) ? SET_PLAY_SPEED_DATA1 : SET_PLAY_LOUDNESS_DATA1;
         newIntent.putExtra(dataAction, optionIndex);
         localBroadcastManager.sendBroadcast(newIntent);
      } catch(Throwable ignore) {
         // a failed UI broadcast is ignored
      }
   }

   /**
    * @param playLoudness - gain setting applied to the current player
    */
   public void setPlayLoudness(PLAY_LOUDNESS playLoudness) {
      // Changes only the attached player and leaves playLoudnessSetting as it is. With no player
      // the call does nothing.
      AudioMessagePlayer playerRef = this.player.get();
      if(playerRef != null) {
         playerRef.setPlayLoudness(playLoudness.loudnessGaindB);
      }
   }
   /**
    * Changes only the attached player's speed and leaves playSpeedSetting as it is. With no player
    * the call does nothing.
    */
   public void setPlaySpeed(PLAY_SPEEDS speed) {
      AudioMessagePlayer playerRef = this.player.get();
      if(playerRef != null) {
         playerRef.setPlaySpeed(speed.playSpeed);
         
      } 
   }
   public float getPlaySpeedAsFloat() {
      return playSpeedSetting.playSpeed;
   }
   public int getPlayLoudness() {
      return playLoudnessSetting.loudnessGaindB;
   }

   /**
    * Exact int match, so 2000 gives SPEED_1_20dB and 1500 gives null.
    */
   private PLAY_LOUDNESS getPlayLoudnessFromValue(int loudnessGain) {
      Optional<PLAY_LOUDNESS> loudness = Arrays.stream(PLAY_LOUDNESS.values())
              .filter(pl -> (loudnessGain == pl.loudnessGaindB))
              .findFirst();
      return loudness.orElse(null);
   }
   /**
    * Exact float equality, so 1.25f matches SPEED_1_2X while 1.2f gives null.
    */
   private PLAY_SPEEDS getPlaySpeedFromFloat(float playSpeedValue) {
      Optional<PLAY_SPEEDS> playSpeed = Arrays.stream(PLAY_SPEEDS.values())
              .filter(pSpeed -> (playSpeedValue == pSpeed.playSpeed))
              .findFirst();
      return playSpeed.orElse(null);
   }

   /**
    * Without record permission, it reports error 25, which clears recording state, and posts a
    * toast at the front of the main queue. With a SCO-capable headset, it registers a receiver and
    * starts Bluetooth audio, and the recording begins only when the SCO connected state arrives.
    */
   public void startRecording(boolean shouldPlayStartRecordTone) {
      if(!PermUtils.isRecordAudioAvailable(LanvodexApplication.getInstance().getApplicationContext())) {
         recorderEventListener.onRecordError("", 25, 0);
         uiHandler.postAtFrontOfQueue(() -> {
            Toast.makeText(LanvodexApplication.getInstance().getApplicationContext(),
                    LanvodexApplication.getInstance().getApplicationContext().getString(R.string.audio_perm_required), Toast.LENGTH_LONG).show();
         });
         return;
      }
      // The listener is stored in a field so that stopRecording can later pass the same instance
      // to stopBluetoothAudio.
      if(AudioUtils.getInstance().canRecordUsingScoHeadset()) {
         scoAudioStateChangeListener = new ScoAudioStateChangeListener(shouldPlayStartRecordTone);
         SystemAudioManager.getInstance().startBluetoothAudio(scoAudioStateChangeListener);
      } else {
         startRecordingInternal(shouldPlayStartRecordTone, false);
      }
   }

   /**
    * During playback the recording is deferred and the player stopped. A live message is
    * remembered for resumption. Otherwise a start already in progress is ignored, an existing
    * recorder is stopped in toggle fashion, and a new recorder is created and started.
    */
   private void startRecordingInternal(boolean shouldPlayStartRecordTone, boolean useScoHeadset) {
      // onPlayStopped or onPlayFinished calls startRecording again with the saved tone flag once
      // the player has stopped.
      if(isPlaying()) {
         // an interrupted live message is resumed once the recording finishes
         PlayingMessage lastMessage = currentlyPlayingMessage.get();
         if(lastMessage != null) {
            if(conv.isLive(lastMessage.getMessageId())) {
               if(Debug.ConversationDetailAudioController.logLevel > 5)
               logger.put("startRecordingInternal: live message playing when interrupted; suspending playback for messageId="
                          + lastMessage.getMessageId()).appendCallStack().debug();
               suspendedPlaybackMessage.set(lastMessage);
            }
         }
         startRecordingWhenPlaybackFinished = true;
         startRecordingWhenPlaybackFinishedTone = shouldPlayStartRecordTone;
         AudioMessagePlayer playerRef = player.get();
         if(playerRef != null)
            playerRef.stop(); // onPlayStopped starts the recording once playback has stopped
      } else {
         // This blocks a second start between record() and the first position report.
         if(recordingStarting.get()) {
            if(Debug.ConversationDetailAudioController.logLevel > 5)
            logger.put("startRecordingInternal: startup in progress; ignoring").appendCallStack().debug();
            return;
         }

         // The check is repeated here because the SCO path reaches this method later from a
         // broadcast, when permission may have changed.
         if(!PermUtils.isRecordAudioAvailable(LanvodexApplication.getInstance().getApplicationContext())) {
            recorderEventListener.onRecordError("", 25, 0);
            uiHandler.postAtFrontOfQueue(() -> {
               Toast.makeText(LanvodexApplication.getInstance().getApplicationContext(),
                       LanvodexApplication.getInstance().getApplicationContext().getString(R.string.audio_perm_required), Toast.LENGTH_LONG).show();
            });
            return;
         }

         // a recorder already exists: stop it instead of starting a new one
         AudioMessageRecorder recorderRef = recorder.get();
         // With a recorder present, a start request acts as a stop, unless a stop is already in
         // progress, in which case it is ignored.
         if(recorderRef != null) {
            if (recordingStopping.get()) {
               if(Debug.ConversationDetailAudioController.logLevel > 5)
               logger.put("startRecordingInternal: stop in progress; ignoring").appendCallStack().debug();
               return;
            }
            stopRecording();
            return;
         }

         // Any exception below is reported as error 19, which onRecordError turns into a
         // RECORD_HARDWARE_BUSY broadcast followed by a full clean-up.
         try {
            if (ContextCompat.checkSelfPermission(LanvodexApplication.getContext(),
                  Manifest.permission.RECORD_AUDIO)
                  != PackageManager.PERMISSION_GRANTED) {
               recorderEventListener.onRecordError("", 25, 0);
               return;
            } else {
               // create a new audio recording instance
               recorderRef = AudioUtils.getInstance().createDefaultAudioMessageRecorder(threadId, useScoHeadset, ReplyUiUtil.getReplyToMessage());
               recorder.set(recorderRef);
               recorderRef.setOnAudioMessageRecorderEventListener(recorderEventListener);
               AudioCache.getInstance().setActiveRecorder(recorderRef);
               // Set before record() so that the first onRecordPosition, which clears it, is not
               // overwritten by this write.
               recordingStarting.set(true);
               recorderRef.record(shouldPlayStartRecordTone);
               // A failed post is retried once after the main handler is reset. A second failure
               // is reported as error 21, which clears the recording state.
               if(!LanvodexApplication.getInstance().runOnUiThread(this::updateUIActionResetRecordControl)) {
                  LanvodexApplication.getInstance().resetMainHandler();
                  if(!LanvodexApplication.getInstance().runOnUiThread(this::updateUIActionResetRecordControl)) {
                     recorderEventListener.onRecordError("", 21, 0);
                  }
               }
            }
         } catch(Exception e) {
            // error happened, do not continue processing
            recorderEventListener.onRecordError("", 19, 0);
            if(Debug.ConversationDetailAudioController.logLevel > 5)
            logger.put("startRecordingInternal failed for thread id = " + threadId
                       + "with exception e = " + e).debug();
            Utils.handleException(logger, e);
         }
      }
   }
   /**
    * Broadcasts RESET_RECORD_CONTROL enabled. A broadcast failure is reported and swallowed.
    */
   private void updateUIActionResetRecordControl() {
      try {
         final Intent newIntent = new Intent();
         newIntent.setAction(UPDATE_UI_ACTION);
         newIntent.putExtra(RESET_RECORD_CONTROL, UPDATE_UI_ENABLE); // true means show
         localBroadcastManager.sendBroadcast(newIntent);
      } catch (Exception e) {
         ErrorReporter.report(e);
      }
   }

   /**
    * Volatile because stopRecording reads it from a background job. Each SCO start replaces it.
    */
   private volatile ScoAudioStateChangeListener scoAudioStateChangeListener;
   /**
    * Reacts to SCO audio state broadcasts. 1 (connected) starts recording over the headset and 0
    * (disconnected) stops it. Any other state, including -1 when the extra is missing, is reported
    * as an error.
    */
   private final class ScoAudioStateChangeListener extends BroadcastReceiver {
      boolean mShouldPlayPreRecordTone = false;
      public ScoAudioStateChangeListener(final Boolean shouldPlayTone){
         mShouldPlayPreRecordTone = shouldPlayTone;
      }
      @Override
      public void onReceive(Context context, Intent intent) {
         // The default of -1 means that an intent without the extra falls into the error branch.
         int extra = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
         if (1 == extra) { // HEADSET CONNECTED FOR RECORDING
            startRecordingInternal(mShouldPlayPreRecordTone, true);
         } else if (0 == extra) { // HEADSET DISCONNECTED
            stopRecording();
         } else {
            Exception e = new Exception("CDLAC> Audio SCO state: connecting (2), Error (-1), state = " + extra);
            ErrorReporter.report(e);
         }
      }
   }

   /**
    * Stops the current recording and releases the bluetooth SCO audio if it is on.
    */
   public void stopRecording() {
      // The SCO release is submitted every time, even when a stop is already in progress or no
      // recorder exists.
      LanvodexApplication.getInstance().submitGeneralBackgroundJob(() -> {
         try {
            if (SystemAudioManager.getInstance().isBluetoothScoOn())
               SystemAudioManager.getInstance().stopBluetoothAudio(scoAudioStateChangeListener);
         } catch (Exception e) {
            ErrorReporter.report(e);
         }
      });

      // A repeated stop before cleanupRecording has run is ignored.
      if(recordingStopping.get()) {
         if(Debug.ConversationDetailAudioController.logLevel > 5)
         logger.put("stopRecording: stop already in progress; ignoring").appendCallStack().debug();
         return;
      }
      AudioMessageRecorder recorderRef = recorder.get();
      if(recorderRef != null) {
         // Set before stop() so that any re-entrant stop or toggle-start is ignored.
         // cleanupRecording clears it again.
         recordingStopping.set(true);
         recorderRef.stop();
      }
      // A recording that was only waiting for playback to end is cancelled. The record session is
      // destroyed only in the background.
      if(startRecordingWhenPlaybackFinished) {
         startRecordingWhenPlaybackFinished = false;
         // in the background, the record session is destroyed as well
         cleanupRecording(!LanvodexApplication.getInstance().isInForeground());
      }
   }

   /**
    * Destroys the record session only when asked to. It always broadcasts the reset with the old
    * recording id and then clears every recording state field.
    */
   private void cleanupRecording(boolean destroyAudioSession) {
      if(destroyAudioSession) {
         AudioUtils.getInstance().destroyRecordSession();
      }
      // The broadcast is built before recordingMessageId is cleared, so the UI receives the id of
      // the recording that just ended.
      Intent newIntent = new Intent(UPDATE_UI_ACTION);
      newIntent.putExtra(RESET_RECORD_CONTROL, UPDATE_UI_DISABLE);

      newIntent.putExtra(SET_MESSAGE_STATUS, UPDATE_UI_ENABLE);
      newIntent.putExtra(SET_MESSAGE_STATUS_DATA, recordingMessageId);
      localBroadcastManager.sendBroadcast(newIntent);

      // After this, isRecording() is false and startRecordingInternal can create a new recorder.
      recordingMessageId = "";
      recordingStarting.set(false);
      recordingStopping.set(false);
      recorder.set(null);
   }
   
   /**
    * used to warn the foreground activity that the UI needs to be updated
    * 
    * @param key
    * @param ackType
    */
   private void broadcastUpdateIntent(String key, int ackType, String data1Key, String data1) {
      // The data extra is added only when both the key and the value are non-null. Callers pass
      // null, null for a flag-only update.
      Intent newIntent = new Intent();
      newIntent.setAction(UPDATE_UI_ACTION);
      newIntent.putExtra(key, ackType);
      if(data1 != null && data1Key != null) 
         newIntent.putExtra(data1Key, data1);
      localBroadcastManager.sendBroadcast(newIntent);
   }
   /**
    * The int overload adds the data whenever the key is non-null, so a value of 0 is still sent.
    */
   private void broadcastUpdateIntent(String key, int ackType, String data1Key, int data1) {
      Intent newIntent = new Intent();
      newIntent.setAction(UPDATE_UI_ACTION);
      newIntent.putExtra(key, ackType);
      if(data1Key != null)
         newIntent.putExtra(data1Key, data1);
      localBroadcastManager.sendBroadcast(newIntent);
   }

   /**
    * The finished ms offset is stored as the duration only when the tracked message's duration is
    * 0 or negative. It runs in a background job, and exceptions are only logged.
    */
   private void updateMessageDurationFromFinished(final int finishedOffsetMs) {
      try {
         PlayingMessage currentPlayingMessage = currentlyPlayingMessage.get();
         // Reads the tracked message, so it must run before the finish handler clears it.
         if(currentPlayingMessage != null && currentPlayingMessage.getDurationMs() <= 0) {
            final String messageId = currentPlayingMessage.getMessageId();
            LanvodexApplication.getInstance().submitGeneralBackgroundJob(
                    () -> MessageController.getInstance().updateDurationFromFinished(finishedOffsetMs, messageId, threadId));
         }
      } catch(Exception e) {
         if(Debug.ConversationDetailAudioController.logLevel > 5)
         logger.put("updateMessageDurationFromFinished: failed to update duration").debug();
      }
   }

   public String getThreadId() {
      return threadId;
   }

   /**
    * Refreshes the tracked message's click time in ms from the same monotonic clock as
    * initiatePlayback, and does nothing when nothing is tracked.
    */
   public void updateClickTimeIfNecessary() {
      try {
         PlayingMessage playingMessage = currentlyPlayingMessage.get();
         if(playingMessage != null)
            playingMessage.setClickTime(System.nanoTime() / 1000000L);
      } catch (Exception e) {
         ErrorReporter.report(e);
      }
   }
}
