package com.norvibex.lanvodex.Utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;

public class AnimationUtils {
    private static final int FAB_ANIMATION_DURATION_MS = 200;

    /**
     *  This is a static utility that will animate the FAB supplied
     *  by a calling activity in and out of view to hide it and to allow
     *  for  transitions
     *
     * @param ctx a valid context
     * @param v child view of activity calling this method
     * @param nextVisibility states like VISIBLE, INVISIBLE, GONE
     */
    public static void animateFloatingActionButtonVisibility(final Context ctx, final View v, final int nextVisibility) {
        // No-op when already in the target state, so repeated calls do not restart the fade.
        if(v.getVisibility() == nextVisibility) {
            return;
        }

        // Fades in when becoming VISIBLE and fades out for both INVISIBLE and GONE, always over
        // 200 ms.
        int id = nextVisibility == View.VISIBLE ? android.R.anim.fade_in : android.R.anim.fade_out;
        v.setVisibility(nextVisibility);
        Animation animation = android.view.animation.AnimationUtils.loadAnimation(ctx, id);
        animation.setDuration(FAB_ANIMATION_DURATION_MS);
        v.startAnimation(animation);
    }
}
