/*
 * Shows one user's profile picture full screen, with the user's display name as the title. The
 * user comes from the user_id extra, and the profile is looked up through ProfilesController. The
 * activity finishes at once if the id is empty or no profile is found. Otherwise it sets up the
 * title bar the same way as the other profile screens, then hands the image view to ImageCache.
 */
package com.norvibex.lanvodex.Profile;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;

public final class FullScreenProfilePicActivity extends LanvodexActivity {

    @Override
    protected boolean shouldIncludeActionBarInTheme() {
        return BuildConfigUtil.Companion.isLesserThanVanillaIceCream();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String userId = intent.getStringExtra("user_id");

        // An empty or absent id ends the activity before any layout is inflated.
        if (TextUtils.isEmpty(userId)) {
            finish();
            return;
        }

        setContentView(R.layout.picture_view);
        ImageView imageView = findViewById(R.id.pv_imageView);
        // A null profile also finishes the activity, though here the layout is already set; the
        // title and image below both need the profile.
        Profile profileForUserId = ProfilesController.getInstance().getProfileForUserId(userId, true);
        if (profileForUserId == null) {
            finish();
            return;
        }

        // Older versions set the title through the theme's action bar; newer ones paint the edge
        // scrims and install the layout's toolbar before setting the same title.
        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            setupActionBar(profileForUserId.getDisplayName());
        } else {
            View statusBarScrim = findViewById(R.id.cdl_status_bar_scrim);
            applyStatusBarTopScrim(statusBarScrim);

            View bottomScrim = findViewById(R.id.cdl_gesture_bar_scrim);
            applyBottomScrimWithCustomBackground(bottomScrim, R.attr.appBackgroundColor);

            View leftScrim = findViewById(R.id.ma_left_scrim);
            View rightScrim = findViewById(R.id.ma_right_scrim);
            applySideScrimsWithCustomBackground(leftScrim, rightScrim, R.attr.appBackgroundColor);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(profileForUserId.getDisplayName());
            }
        }
        // The image is requested last, once the profile is known to be non-null.
        ImageCache.getInstance().getProfileImage(profileForUserId, imageView);
    }
}
