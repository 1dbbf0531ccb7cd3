/*
 * Fragment holding a push-to-talk button for replying to a conversation by voice from a
 * notification screen. A press starts a wave animation and asks AudioPlayerServiceKt to record for
 * the thread set through setThreadId. Releasing or cancelling stops both and posts
 * EVENT_FINISHED_RECORDING_AUDIO_MSG. A missing audio permission reaches handleMessage in one of
 * two ways: through a MessageBroker observer handled in onStart and onStop, or, after
 * bindViewModel, through the view model's permission request stream.
 */
package com.norvibex.lanvodex.Notification;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.norvibex.lanvodex.AudioControl.AudioTrackNativeInterface;
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKt;
import com.norvibex.lanvodex.Intents.IntentConstants;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.WaveAnimationView;
import com.norvibex.lanvodex.Utils.PermUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;
import com.norvibex.lanvodex.uibaseclasses.LanvodexFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class VoxButtonFragment extends LanvodexFragment implements NativeMessageObserver {

    static final String EVENT_FINISHED_RECORDING_AUDIO_MSG = "finished_recording_audio_msg";
    private final AudioTrackNativeInterface audioTrackNativeInterface = AudioTrackNativeInterface.getInstance();
    private final RVLog logger = new RVLog(VoxButtonFragment.class.getSimpleName());
    private View voxButton;
    private WaveAnimationView voxButtonAnimationLayout;
    private String threadId;
    /**
     * Set by bindViewModel. While it is true, onStart and onStop skip the broker calls, because
     * the view model delivers permission requests instead. Its value is read at each onStart and
     * onStop.
     */
    private boolean vmPathEnabled;

    public VoxButtonFragment() {
    }

    @Override
    public void handleMessage(String message, Object obj) {
        // Recording and the animation are stopped before the user is told, both by a toast and by
        // a permission notification.
        if (message.equals("audio_perm_needed")) {
            stopRecordingAudio();
            stopVoxingAnimation();
            try {
                final Activity activity = requireActivity();
                // Posting through the application runner shows the toast on the UI thread,
                // whichever thread delivered the message.
                LanvodexApplication.getInstance().runOnUiThread(() -> {
                    Toast.makeText(activity, activity.getString(R.string.audio_perm_required), Toast.LENGTH_SHORT).show();
                });
                LocalNotificationManager.getInstance().requestPermNotif(requireActivity().getString(R.string.audio_perm_required));
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!vmPathEnabled) {
            MessageBroker.registerObserverForNativeMessage(this, "audio_perm_needed", false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!vmPathEnabled) {
            MessageBroker.registerObserverForNativeMessage(this, "audio_perm_needed", null, true, false);
        }
    }

    void bindViewModel(NotificationQuickReplyViewModel vm) {
        vmPathEnabled = true;
        // Each value from the view model's audio permission stream is handled as if the broker had
        // sent audio_perm_needed.
        VmStateBinder.bind(this, vm.getAudioPermRequests(), unit -> handleMessage("audio_perm_needed", null));
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.vox_button_fragment, container, false);

        voxButton = rootView.findViewById(R.id.vox_button_fragment_button);
        // voxButton and voxButtonAnimationLayout are assigned only here, so touches and enable or
        // disable calls depend on the view having been created.
        voxButton.setOnTouchListener(voxButtonTouchListener);

        voxButtonAnimationLayout = rootView.findViewById(R.id.waves_view);

        return rootView;
    }

    private final View.OnTouchListener voxButtonTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Returning true consumes the event, so on devices without recording support nothing
            // starts and no finished event is posted.
            if (!audioTrackNativeInterface.isRecordingSupported()) {
                return true;
            }

            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    final Activity activity = getActivity();
                    if (activity == null || activity.isFinishing()) {
                        return true;
                    }

                    // Without permission the press only triggers the request; recording needs a
                    // new press after permission is granted.
                    if (!PermUtils.isRecordAudioAvailable(activity)) {
                        PermUtils.requestForAudio(getActivity());
                        return true;
                    }

                    startVoxingAnimation();
                    startRecordingAudio();
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                // Cancel is treated like release, so a gesture taken away from the button still
                // stops recording and posts the finished event.
                case MotionEvent.ACTION_UP: {
                    stopVoxingAnimation();
                    stopRecordingAudio();
                    MessageBroker.postMessage(EVENT_FINISHED_RECORDING_AUDIO_MSG, null, false);
                    break;
                }
            }

            // Handled presses return false, so the view's own touch handling also runs.
            return false;
        }
    };

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    private void startRecordingAudio() {
        // The extras name the source screen and the audio media type, and they go to the service
        // as a JSON string. threadId is null unless setThreadId was called.
        JSONObject json = new JSONObject();
        try {
            json
                    .put("from", "notif_reply_screen")
                    .put("media_type", MessageHeader.CONTENT_TYPES.AUDIO.toString());
        } catch (JSONException e) {

        }

        AudioPlayerServiceKt.Companion.startService(
                requireContext(),
                IntentConstants.ACTION_APS.RECORD_MESSAGE,
                threadId,
                "",
                "notif_action",
                json.toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen aborts any recording in progress, covering a press that never
        // receives ACTION_UP.
        stopRecordingAudio();
    }

    private void stopRecordingAudio() {

        // Stopping sends ABORT_ALL to the same service; requireContext throws if the fragment is
        // detached.
        AudioPlayerServiceKt.Companion.startService(
                requireContext(),
                IntentConstants.ACTION_APS.ABORT_ALL,
                threadId,
                "",
                "notif_action",
                "");
    }

    private void startVoxingAnimation() {
        voxButtonAnimationLayout.startAnimation();
        voxButtonAnimationLayout.setVisibility(View.VISIBLE);
    }

    private void stopVoxingAnimation() {
        voxButtonAnimationLayout.stopAnimation();
        voxButtonAnimationLayout.setVisibility(View.GONE);
    }

    /**
     * Only valid after onCreateView has set voxButton.
     */
    public void disable() {
        voxButton.setEnabled(false);
    }

    public void enable() {
        voxButton.setEnabled(true);
    }
}
