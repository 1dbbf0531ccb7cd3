/*
 * Shows a short banner in an overlay window at the top of the screen and plays a notification
 * tone. getInstance keeps one weakly referenced current instance and releases the previous
 * instance's SoundPool before building a new one for the given activity. showToast inflates a
 * fresh banner, fills its title and text, then posts a show and a delayed hide to the main handler
 * through ToastHandler, which adds and removes the view with the window manager. The tone plays on
 * a separate audio executor. It loads asynchronously, and a play request made before loading ends
 * is held until the load callback fires.
 */
package com.norvibex.lanvodex.UIHelpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.SystemAudioManager;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;

import java.lang.ref.WeakReference;

public final class InAppNotification {
    private static final RVLog logger = new RVLog("InAppNotification");

    /**
     * Weak reference to the most recent instance; each getInstance call replaces it.
     */
    public static WeakReference<InAppNotification> mInstance = null;
    private Context calledContext = null;
    private View mToastView = null;
    private LayoutInflater layoutInflater = null;
    private ToastHandler mToasthandler = new ToastHandler();
    private Handler mHandler = null;
    private int mDuration;
    /**
     * Set by the load callback on success; while it is false, a play request triggers a reload
     * instead.
     */
    private boolean isMessageToneLoaded = false;
    /**
     * Records a play request made before loading finished; the load callback consumes it.
     */
    private boolean isTonePlayPending = false;
    private SoundPool inAppMessageTone = null;
    /**
     * Sample id returned by SoundPool.load, and -1 until the first load call.
     */
    private int inAppMessageToneID = -1;
    private ImageView notifcationImage = null;
    private TextView notificationContent = null;
    private TextView notificationTitle = null;

    /**
     * @param context activity context
     */
    public InAppNotification(AppCompatActivity context) {
        // Tone loading starts at construction, before any banner is requested.
        preLoadInappNotificationSound(context);
        this.calledContext = context;
        layoutInflater = LayoutInflater.from(context);
        // Recreated here because the field initializer ran while calledContext was still null,
        // which left that handler without a window manager.
        mToasthandler = new ToastHandler();
        mHandler = Utils.getMainHandler();
    }

    public static InAppNotification getInstance(AppCompatActivity context) {
        if (mInstance != null) {
            InAppNotification previous = mInstance.get();
            // The old instance's SoundPool is released so that replacing the instance does not
            // leave a pool holding audio resources.
            if (previous != null && previous.inAppMessageTone != null) {
                previous.inAppMessageTone.release();
                previous.inAppMessageTone = null;
                previous.isMessageToneLoaded = false;
            }
            mInstance.clear();
        }

        mInstance = new WeakReference<InAppNotification>(new InAppNotification(context));
        return mInstance.get();
    }

    /**
     * Builds a fresh banner with a 3000 ms duration but neither shows it nor plays the tone.
     */
    public InAppNotification createNotif(String title, String content) {
        createToastView();
        notificationTitle.setText(title);
        notificationContent.setText(content);
        setDuration(3000);
        return this;
    }

    private void createToastView() {
        mToastView = layoutInflater.inflate(R.layout.inapp_notification_banner, null);
        notifcationImage = mToastView.findViewById(R.id.notification_Image);
        notificationTitle = mToastView.findViewById(R.id.notification_title);
        notificationContent = mToastView.findViewById(R.id.notification_content);
        View dismissContainer = mToastView.findViewById(R.id.dismiss_container);
        // The dismiss area hides the banner container found from the tapped view's root, then also
        // posts the regular hide on the main handler.
        dismissContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide(v);
                if (mHandler != null && mToasthandler != null) {
                    mHandler.post(mToasthandler.mHide);
                }
            }
        });
    }


    /**
     * Any exception while building or showing is reported instead of thrown to the caller.
     */
    public void showToast(String title, String content, View.OnClickListener listener) {
        try {
            createToastView();
            notificationTitle.setText(title);
            notificationContent.setText(content);
            setOnClickListener(listener);
            setDuration(3000);
            // Posts the display and then a hide 3000 ms later, both on the main handler.
            show();


            // Tone playback runs on the application's high-priority audio executor, off the
            // calling thread.
            LanvodexApplication.getInstance().runOnAudioHighPriorityExecutor(new Runnable() {
                @Override
                public void run() {
                    playInAppNotificationSound(LanvodexApplication.getContext());
                }
            });


        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    public void hide() {
        if (mHandler != null && mToasthandler != null) {
            mHandler.post(mToasthandler.mHide);
        }
    }

    /**
     * Points the hide runnable at the banner container in the tapped view's root, replacing the
     * view it would otherwise remove.
     */
    public void hide(View v) {
        View rootView = v.getRootView();
        if (rootView != null) {
            if (mToasthandler != null) {
                mToasthandler.setToastView(rootView.findViewById(R.id.notification_Container));
                v.post(mToasthandler.mHide);
            }
        }
    }


    /**
     * Show and hide are posted in order, so the banner appears and is removed mDuration ms later
     * unless it is hidden sooner.
     */
    private void show() {
        if (mHandler != null) {
            mHandler.post(mToasthandler.mShow);
            mHandler.postDelayed(mToasthandler.mHide, mDuration);
        }
    }

    public void setOnClickListener(View.OnClickListener listener) {
        if (mToastView != null) {
            mToastView.setOnClickListener(listener);
        }
    }

    public void setImage(int img) {
        if (notifcationImage != null) {
            notifcationImage.setImageResource(img);
        }
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    /**
     * Loading is asynchronous, and status 0 means success. The callback plays the tone only when a
     * play was requested before loading ended.
     */
    private int preLoadInappNotificationSound(Context context) {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                .build();

        inAppMessageTone = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(10)
                .build();


        inAppMessageTone.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // The pending flag is cleared whether or not loading succeeded, so a failed load
                // drops the queued play.
                boolean playRequested = isTonePlayPending;
                isTonePlayPending = false;
                if (status == 0) {
                    isMessageToneLoaded = true;
                    if (playRequested) {
                        playInAppNotificationSound(context);
                    }
                }
            }
        });

        inAppMessageToneID = inAppMessageTone.load(context, R.raw.new_message_live, 1);
        return inAppMessageToneID;
    }


    private void playInAppNotificationSound(Context context) {
        // Plays only when the in-app notification preference (default true) is on and the ringer
        // is on.
        if (LanvodexApplication.getInstance().getPreferences().readBoolean("notif_inapp", true) &&
                SystemAudioManager.getInstance().isRingerOn()) {
            if (isMessageToneLoaded && inAppMessageTone != null) {
                float volume = getVolume(context);
                try {
                    // Same volume on both channels, priority 1, no loop and normal playback rate.
                    inAppMessageTone.play(inAppMessageToneID, volume, volume, 1, 0, 1.0f);
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }
            } else {
                // Not loaded yet: the pool is released and rebuilt, and the request is marked
                // pending so the new pool's load callback plays it.
                if (inAppMessageTone != null) {
                    inAppMessageTone.release();
                    inAppMessageTone = null;
                }
                isTonePlayPending = true;
                preLoadInappNotificationSound(context);
            }
        }
    }

    private float getVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
    }

    /**
     * Owns the overlay layout parameters, the window manager and the two runnables the main
     * handler runs to add or remove the banner.
     */
    private class ToastHandler {
        final Runnable mShow = new Runnable() {
            @Override
            public void run() {
                handleShow();
            }
        };
        final Runnable mHide = new Runnable() {
            @Override
            public void run() {
                handleHide();
            }
        };
        private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        WindowManager mWindowManager = null;
        private View toastView;

        ToastHandler() {
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.windowAnimations = android.R.style.Animation_Translucent;
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // Uses the application overlay window type from API 26 on and the system alert type
            // below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            // Not focusable, so the banner does not take key input from the activity beneath it.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
            if (calledContext != null) {
                mWindowManager = (WindowManager) calledContext
                        .getSystemService(Context.WINDOW_SERVICE);
            }
        }


        public void setToastView(View v) {
            toastView = v;
        }

        /**
         * Removes whatever banner is attached before adding the new one, then records the new one
         * as the view to remove next.
         */
        public void handleShow() {
            if (mToastView != null) {
                try {
                    handleHide();
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }
                try {

                    if (mWindowManager != null) {
                        mWindowManager.addView(mToastView, params);
                    }
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }
                toastView = mToastView;
            }
        }

        /**
         * Removes only a view that is still attached, so hiding twice, or before any show, does
         * nothing.
         */
        public void handleHide() {
            if (toastView != null && toastView.getParent() != null) {
                mWindowManager.removeView(toastView);
            }
        }
    }

    public void setNotificationImageBitmap(Bitmap avatar) {
        if (notifcationImage != null) {
            notifcationImage.setImageBitmap(avatar);
        }
    }

    /**
     * Plain holder for the thread, sender and message fields that describe an incoming message.
     */
    public static class InAppNotifData {

        public String mMessageType;
        public String mSenderName;
        public String mMessageText;
        public String mSenderId;
        public String mThreadId;

        public InAppNotifData(String threadId, String senderName, String senderId, String messageType, String messageText) {
            this.mThreadId = threadId;
            this.mSenderName = senderName;
            this.mSenderId = senderId;
            this.mMessageType = messageType;
            this.mMessageText = messageText;
        }
    }
}
