/*
 * Draws pulsing circles. init adds amount child views that each scale up from 1 to scale while
 * fading out, each started one delay after the previous one, followed by a pause of pauseTime.
 * AnimatorRestartListener restarts the whole sequence each time it ends, for as long as its
 * running flag is set. startAnimation sets the flag and stopAnimation clears it. All waves share
 * one paint and one LayoutParams object, whose placement is chosen by the params attribute. When
 * the vox_animation_check preference is false, init builds no waves or animators, and starting or
 * stopping does nothing.
 */
package com.norvibex.lanvodex.UIHelpers;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout that draws expanding wave circles.
 */
public class WaveAnimationView extends RelativeLayout {

    /**
     * Values of the waveview_params attribute, picked in setChildsLayoutParams. Any other value is
     * treated as PARAMS_DEFAULT.
     */
    public static final int PARAMS_DEFAULT = 0;
    public static final int PARAMS_CONVERSATION_DETAIL = 1;
    public static final int PARAMS_CONVERSATION_LIST = 2;

    /**
     * Durations are in milliseconds.
     */
    private static final int DEFAULT_DURATION_TIME = 400;
    private static final int DEFAULT_PAUSE_TIME = 200;
    private static final int DEFAULT_COUNT = 2;
    private static final float DEFAULT_SCALE = 3.0f;

    /**
     * Its running flag is the only record of whether the animation is on, and isAnimationRunning
     * reads it.
     */
    private AnimatorRestartListener animatorRestartListener = new AnimatorRestartListener();
    private AnimatorSet animatorSet;
    /**
     * Wave children built in init. startAnimation makes them visible, and
     * initConversationDetailParams reapplies layout params to them.
     */
    private ArrayList<WaveView> wavesList = new ArrayList<>();
    private RelativeLayout.LayoutParams waveParams;
    private Paint paint;

    private int color;
    private float strokeWidth;
    private float radius;
    private int durationTime;
    private int pauseTime;
    private int amount;
    /**
     * Stagger between successive waves: durationTime / amount, in whole milliseconds. For example
     * 400 / 2 = 200.
     */
    private int delay;
    private float scale;
    private int params;
    /**
     * Flag to manage Vox animation
     */
    private volatile boolean voxAnimationEnabled = true;

    private static class AnimatorRestartListener implements Animator.AnimatorListener {

        boolean running;

        @Override
        public void onAnimationStart(Animator animation) {

        }

        /**
         * Restarts the whole set, wave delays and pause included, each time it finishes while
         * running is true.
         */
        @Override
        public void onAnimationEnd(Animator animation) {
            if (running) {
                animation.start();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * This constructor does not call init, so no waves or animator are built and startAnimation
     * does nothing for views made this way. The preference is read on a background job instead.
     */
    public WaveAnimationView(Context context) {
        super(context);
        LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
            @Override
            public void run() {
                voxAnimationEnabled = LanvodexApplication.getInstance().getPreferences().readBoolean("vox_animation_check", true);
            }
        });
    }

    public WaveAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public WaveAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        // The layout editor has no application instance or preferences, so nothing is built there.
        if (isInEditMode()) {
            return;
        }

        if (attrs == null) {
            throw new IllegalArgumentException("Attributes should be provided to this view,");
        }

        // Keeps the default while the application or its preferences are not set up yet.
        LanvodexApplication app = LanvodexApplication.getInstance();
        if (app != null && app.getPreferences() != null) {
            voxAnimationEnabled = app.getPreferences().readBoolean("vox_animation_check", true);
        }

        // Every attribute has a default. The array is recycled once all values are read.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.WaveAnimationView);
        color = typedArray.getColor(R.styleable.WaveAnimationView_waveview_color,
                ContextCompat.getColor(context, R.color.lanvodex_green4));
        strokeWidth = typedArray.getDimension(R.styleable.WaveAnimationView_waveview_strokeWidth,
                getResources().getDimension(R.dimen.padding_pico2));
        radius = typedArray.getDimension(R.styleable.WaveAnimationView_waveview_radius,
                getResources().getDimension(R.dimen.padding_extra_large));
        durationTime = typedArray.getInt(R.styleable.WaveAnimationView_waveview_durationTime, DEFAULT_DURATION_TIME);
        pauseTime = typedArray.getInt(R.styleable.WaveAnimationView_waveview_pauseTime, DEFAULT_PAUSE_TIME);
        amount = typedArray.getInt(R.styleable.WaveAnimationView_waveview_amount, DEFAULT_COUNT);
        scale = typedArray.getFloat(R.styleable.WaveAnimationView_waveview_scale, DEFAULT_SCALE);
        params = typedArray.getInt(R.styleable.WaveAnimationView_waveview_params, PARAMS_DEFAULT);
        typedArray.recycle();

        delay = durationTime / amount;

        // When disabled, animatorSet stays null and paint is never created; the null check in
        // startAnimation relies on this.
        if (voxAnimationEnabled) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);

            // Must run before the loop, since every wave is added with waveParams.
            setChildsLayoutParams(params);

            List<Animator> animators = new ArrayList<>(amount);

            for (int i = 0; i < amount; i++) {
                final WaveView waveView = new WaveView(getContext());
                addView(waveView, waveParams);
                wavesList.add(waveView);

                ObjectAnimator animator = newWaveAnimator(waveView, i, durationTime);
                animators.add(animator);
            }

            // The child animators run together, each held back by its own start delay, and the
            // interpolator applies to each of them. With a 400 ms duration and 2 waves, the second
            // wave runs from 200 to 600 ms. The pause then runs to 800 ms, and the listener
            // restarts the cycle.
            final AnimatorSet animatorSetPart = new AnimatorSet();
            animatorSetPart.setInterpolator(new AccelerateDecelerateInterpolator());
            animatorSetPart.playTogether(animators);

            // Changes nothing on screen; it only supplies the pause between cycles.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
            valueAnimator.setDuration(pauseTime);

            animatorSet = new AnimatorSet();
            animatorSet.playSequentially(animatorSetPart, valueAnimator);
            animatorSet.addListener(animatorRestartListener);
        }
    }

    /**
     * Set Childs layout params based on define {int params}
     * @param params set of params, predefined for different view places
     */
    public void setChildsLayoutParams(int params) {
        // Replaces waveParams. Only the conversation detail variant also reapplies it to waves
        // already added.
        switch (params) {
            case PARAMS_CONVERSATION_DETAIL :
                initConversationDetailParams();
                break;
            case PARAMS_CONVERSATION_LIST :
                initConversationListParams();
                break;
            case PARAMS_DEFAULT :
            default:
                initDefaultParams();
        }
    }

    private void initDefaultParams() {
        // The square side fits the circle plus its stroke inset. For example, radius 24 and stroke
        // width 2 give (24 + 2) * 2 = 52 px.
        waveParams = new RelativeLayout.LayoutParams(
                (int) ((radius + strokeWidth) * 2), (int) ((radius + strokeWidth) * 2));
        waveParams.addRule(CENTER_IN_PARENT, TRUE);
    }

    private void initConversationListParams() {
        waveParams = new RelativeLayout.LayoutParams(
                (int) ((radius + strokeWidth) * 2), (int) ((radius + strokeWidth) * 2));
        waveParams.setMargins((int) getResources().getDimension(R.dimen.voxing_animation_padding2),
                0, 0, 0);
        // Placed at the left edge after a fixed left margin and centered vertically.
        waveParams.addRule(ALIGN_PARENT_LEFT, TRUE);
        waveParams.addRule(CENTER_VERTICAL, TRUE);
    }

    private void initConversationDetailParams() {
        waveParams = new RelativeLayout.LayoutParams(
                (int) ((radius + strokeWidth) * 2), (int) ((radius + strokeWidth) * 2));
        waveParams.setMargins((int) getResources().getDimension(R.dimen.voxing_animation_padding_cdl),
                (int) getResources().getDimension(R.dimen.voxing_animation_padding_cdl),
                (int) getResources().getDimension(R.dimen.voxing_animation_padding_cdl),
                (int) getResources().getDimension(R.dimen.voxing_animation_padding_cdl));
        waveParams.addRule(ALIGN_PARENT_BOTTOM, TRUE);
        // A missing preference reads as right. Any stored value other than right aligns the waves
        // to the left.
        final String position = LanvodexApplication.getInstance().getPreferences().read("vox_button_position", "right");
        if (TextUtils.equals(position, "right")) {
            waveParams.addRule(ALIGN_PARENT_RIGHT, TRUE);
        } else {
            waveParams.addRule(ALIGN_PARENT_LEFT, TRUE);
        }

        // The list is still empty when init calls this, so the loop only matters when the layout
        // is changed later.
        for (WaveView childWave : wavesList) {
            childWave.setLayoutParams(waveParams);
        }
    }

    /**
     * The durationTime parameter hides the field of the same name. With scale 3.0, each wave grows
     * to three times its size while its alpha goes from opaque to fully transparent.
     */
    private ObjectAnimator newWaveAnimator(View waveView, int index, int durationTime) {
        PropertyValuesHolder holderX = PropertyValuesHolder.ofFloat("scaleX", 1.0f, scale);
        PropertyValuesHolder holderY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, scale);
        PropertyValuesHolder holderA = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f);

        ObjectAnimator scaleAlphaAnimator = ObjectAnimator.ofPropertyValuesHolder(waveView, holderX, holderY, holderA);
        scaleAlphaAnimator.setStartDelay(index * delay);
        scaleAlphaAnimator.setDuration(durationTime);

        return scaleAlphaAnimator;
    }

    /**
     * Starts animation if it has not yet started.
     */
    public void startAnimation() {
        // Waves start invisible, so they are shown here first. running is set before start() so
        // that the listener restarts the set after its first end.
        if (!isAnimationRunning() && voxAnimationEnabled && animatorSet != null) {
            for (WaveView waveView : wavesList) {
                waveView.setVisibility(View.VISIBLE);
            }
            animatorRestartListener.running = true;
            animatorSet.start();
        }
    }

    /**
     * Stops the animation if it is currently running.
     */
    public void stopAnimation() {
        // running must be cleared before end(); otherwise the listener would restart the set from
        // the end callback that end() raises.
        if (isAnimationRunning() && voxAnimationEnabled) {
            animatorRestartListener.running = false;
            animatorSet.end();
        }
    }

    /**
     * Returns whether animation is currently running.
     *
     * @return Whether animation is currently running.
     */
    public boolean isAnimationRunning() {
        // Reflects only the flag set by start and stop, not the state of animatorSet itself.
        return animatorRestartListener.running;
    }


    private class WaveView extends View {

        public WaveView(Context context) {
            super(context);
            // Kept invisible until startAnimation, so nothing shows before the first cycle.
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The division is done in integers before the float conversion, so a 53 px view gives
            // a center of 26. The paint fills, so strokeWidth only shrinks the circle. For
            // example, a 52 px view with stroke width 2 gets radius 26 - 2 = 24.
            float center = Math.min(getWidth(), getHeight()) / 2;
            canvas.drawCircle(center, center, center - strokeWidth, paint);
        }
    }
}
