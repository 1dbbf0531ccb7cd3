/*
 * Drives the push-to-talk tutorial pages on the vox layout. The current page picks one of two
 * image sets, and the fragment wires touch, click, timer and audio callbacks that advance the page
 * or end the section through mNotifier. Holding the PTT view shows a running mm:ss counter fed by
 * a single-thread scheduler, and releasing it advances to the next page. A page with an outgoing
 * image but no incoming image schedules a one-second delayed step that reveals the incoming view
 * and plays audio, after which the section ends. generalTask and mplayer are shared by these
 * callbacks and by onPause, which cancels the task and stops playback.
 */
package com.norvibex.lanvodex.tutorial;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.SystemAudioManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SendVoxImageFragment extends TutorialFragment {

    /**
     * VOX_START and VOX_SENT hold drawable IDs for pages 0 and 1; a positive outResId, inResId or
     * cylonResId enables the matching branch in onCreateView.
     */
    private enum INSTR_IMAGES {
        VOX_START(0, 0, 0),
        VOX_SENT(0, 0, 0),;
        
        INSTR_IMAGES(int outResId, int inResId, int cylonResId) {
            this.outResId = outResId;
            this.inResId = inResId;
            this.cylonResId = cylonResId;
        }
        public int outResId, inResId, cylonResId;
    };
    
    /**
     * The single pending or repeating job on generalExecutor. The delayed reveal and the PTT timer
     * both use it, and it is set back to null once run or cancelled so other paths can tell
     * nothing is pending.
     */
    private ScheduledFuture<?> generalTask;
    /**
     * Created per fragment instance and shut down in onDestroy. Its jobs post UI work back with
     * runOnUiThread because they run on the executor's own thread.
     */
    private ScheduledExecutorService generalExecutor = Executors.newSingleThreadScheduledExecutor();
    
    /**
     * Seconds since the PTT press. It is reset on ACTION_DOWN and incremented by the timer on the
     * UI thread.
     */
    private int timeElapsed;
    private ImageView mainImage;
    private ImageView inChatImage;
    private ImageView outChatImage;
    private ImageView cylonImage;
    private ImageView cylonArrow;
    private TextView  cylonText;
    private View pttImage;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        // Inflate the layout containing a title and body text.
        View v = inflater.inflate(R.layout.tutorial_voxview, container, false);
        
        int curPage = mNotifier.getCurrentPage();
        // This is a shared fragment, so clamp the page to the last image set
        if(curPage >= INSTR_IMAGES.values().length) {
            curPage = INSTR_IMAGES.values().length-1;
        }
            
        final INSTR_IMAGES img = INSTR_IMAGES.values()[curPage];

        mainImage = (ImageView)v.findViewById(R.id.tutorial_image);
        
        outChatImage = ((ImageView)v.findViewById(R.id.tutorial_outgoing_image));
        cylonArrow = (ImageView)v.findViewById(R.id.tutorial_cylon_arrow);
        // An outgoing image means the PTT step is already shown as done for this page, so the
        // cylon arrow is hidden.
        if(img.outResId > 0) {
            cylonArrow.setVisibility(View.GONE);
            outChatImage.setImageResource(img.outResId);
            outChatImage.setVisibility(View.VISIBLE);
            if(img.inResId <= 0)
            {
                // The runnable fires one second later, after onCreateView has returned, so
                // inChatImage, which is assigned further down, is set by then.
                generalTask = generalExecutor.schedule(new Runnable()
                {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run() {
                                // Cleared first because this job has run. After this, a tap on
                                // either the incoming image or the main image stops any audio in
                                // incomingListener and ends the section.
                                generalTask = null;
                                inChatImage.setImageResource(0);
                                inChatImage.setVisibility(View.VISIBLE);
                                inChatImage.setOnClickListener(incomingListener);
                                mainImage.setOnClickListener(incomingListener);
                                playWalkieAudio(new Runnable()
                                {
                                    @Override
                                    public void run() {
                                        endVoxSentPage();
                                    }
                                });
                            }
                        });
                    }
                }, 1, TimeUnit.SECONDS);
            }
        } else {
            // With no outgoing image yet, the arrow is shown and the outgoing slot is hidden until
            // PTT is pressed.
            cylonArrow.setVisibility(View.VISIBLE);
            outChatImage.setVisibility(View.INVISIBLE);
        }
        
        inChatImage = (ImageView)v.findViewById(R.id.tutorial_incoming_image);
        if(img.inResId > 0) {
            inChatImage.setImageResource(img.inResId);
            inChatImage.setVisibility(View.VISIBLE);
            // On tap, audio plays and the section ends when it completes. The page is refreshed to
            // the next index at once, and both images switch to incomingEndListener, so a second
            // tap stops the audio and ends the section without waiting.
            inChatImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    playWalkieAudio(new Runnable() {

                        @Override
                        public void run() {
                            mNotifier.onSectionEnd();
                        }
                    });
                    
                    mNotifier.onPageRefresh(mNotifier.getCurrentPage() + 1);
                    
                    inChatImage.setImageResource(0);
                    inChatImage.setOnClickListener(incomingEndListener);
                    mainImage.setOnClickListener(incomingEndListener);
                }
            });
        } else {
            inChatImage.setVisibility(View.INVISIBLE);
        }
        
        cylonImage = (ImageView)v.findViewById(R.id.tutorial_cylon);
        cylonText = (TextView)v.findViewById(R.id.tutorial_cylon_text);
        pttImage = v.findViewById(R.id.tutorial_ptt_button);
        // With a cylon image, tapping the main image advances just like a PTT release, skipping
        // the hold.
        if(img.cylonResId > 0) {
            cylonImage.setImageResource(img.cylonResId);
            cylonImage.setVisibility(View.VISIBLE);
            pttImage.setVisibility(View.VISIBLE);
            mainImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    advancePTT();
                }
            });
        } else {
            cylonImage.setVisibility(View.GONE);
            pttImage.setVisibility(View.GONE);
        }
        // Attached even when pttImage is GONE. Returning true consumes every event, so ACTION_DOWN
        // is followed by the matching UP or CANCEL.
        pttImage.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if(action == MotionEvent.ACTION_DOWN) {
                    cylonArrow.setVisibility(View.GONE);
                    cylonImage.setImageResource(0);
                    pttImage.setVisibility(View.GONE);
                    outChatImage.setImageResource(0);
                    outChatImage.setVisibility(View.VISIBLE);
                    cylonText.setVisibility(View.VISIBLE);
                    timeElapsed = 0;
                    // Initial delay 0 and period 1 second. The first tick shows 00:00 before
                    // timeElapsed becomes 1, so the text counts the whole seconds the button has
                    // been held.
                    generalTask = generalExecutor.scheduleAtFixedRate(
                            new Runnable()
                            {
                                @Override
                                public void run() {
                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            setCylonText();
                                            timeElapsed++;
                                        }
                                    });
                                }
                            }, 0, 1, TimeUnit.SECONDS);
                    
                } else if(action == MotionEvent.ACTION_UP) {
                    generalTask.cancel(true);
                    generalTask = null;
                    // Both branches advance, so a hold of any length moves to the next page.
                    if(timeElapsed > 1) {
                        advancePTT();
                    } else {
                        advancePTT();
                    }
                } else if(action == MotionEvent.ACTION_CANCEL) {
                    // CANCEL checks for null because the task may never have been set. It hides
                    // the cylon and PTT views without advancing.
                    if(generalTask != null) {
                        generalTask.cancel(true);
                        generalTask = null;
                    }
                    cylonImage.setVisibility(View.GONE);
                    pttImage.setVisibility(View.GONE);
                }
                return true;
            }
        });
        
        return v;
    }
    
    
    /**
     * Hides the cylon prompt and counter and asks mNotifier for the next page; the page change
     * itself is left to the notifier.
     */
    private void advancePTT() {
        cylonArrow.setVisibility(View.GONE);
        cylonImage.setVisibility(View.GONE);
        cylonText.setVisibility(View.GONE);
        mNotifier.onPageChanged(mNotifier.getCurrentPage()+1);
    }
    

    View.OnClickListener incomingListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Stops and releases playback before ending the section so audio does not continue
            // after the tap.
            if(mplayer != null) {
                mplayer.stop();
                mplayer.release();
                mplayer = null;
            }
            endVoxSentPage();
        }
    };
    
    
    View.OnClickListener incomingEndListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            
            if(mplayer != null) {
                mplayer.stop();
                mplayer.release();
            }
            mplayer = null;
            mNotifier.onSectionEnd();
        }
    };
    
    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Cancelling here stops any further reveal or timer runs while the fragment is paused.
        if(generalTask != null) {
            generalTask.cancel(true);
            generalTask = null;
        }
        // Pausing during playback ends the section at once instead of waiting for the completion
        // callback.
        if(mplayer != null) {
            if(mplayer.isPlaying()) {
                mplayer.stop();
                mplayer.release();
            }
            mplayer = null;
            endVoxSentPage();
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the scheduler thread and interrupts any running job; nothing is scheduled on this
        // executor afterward.
        generalExecutor.shutdownNow();
    }

    private void setCylonText() {
        // Example: timeElapsed 75 gives 1 minute and 15 seconds, shown as 01:15. Minutes are not
        // capped, so 6000 seconds shows 100:00.
        int minutes = timeElapsed/60;
        int seconds = timeElapsed%60;
        String timeFormat = String.format("%02d:%02d", minutes, seconds);
        cylonText.setText(timeFormat);
    }
    
    private void playWalkieAudio(final Runnable endPlay) {
        // Routes playback to the stream that SystemAudioManager reports as configured and applies
        // that stream's current volume level to both channels before starting.
        mplayer = MediaPlayer.create(getActivity(), 0);
        AudioManager mAM = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
        float volume = mAM.getStreamVolume(SystemAudioManager.getInstance().getConfiguredStream());
        mplayer.setAudioStreamType(SystemAudioManager.getInstance().getConfiguredStream());
        mplayer.setVolume(volume, volume);
        mplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Releases and clears mplayer before running endPlay, so code reached from endPlay
                // sees no active player.
                mp.release();
                mplayer = null;
                endPlay.run();
            }
        });
        mplayer.start();
    }
    
    private MediaPlayer mplayer;

    private void endVoxSentPage() {
        mNotifier.onSectionEnd();
    }

	@Override
	public void doRefreshPage(int toPage)
	{
		
	}


	@Override
	public boolean isRefreshable()
	{
		return false;
	}
}
