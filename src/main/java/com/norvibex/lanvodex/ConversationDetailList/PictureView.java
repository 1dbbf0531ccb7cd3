/*
 * Full-screen viewer for one image named by an image id in the launching intent's extras. onCreate
 * loads the image through ImageCache, choosing the placeholder by the profile-picture flag, and
 * sets the title from the "from" extra. Profile pictures use the "from" extra as the title and get
 * no menu. Other images are titled with the shared-photo string and get a menu whose share and
 * save items pass the stored imageId to ImageFileHelper.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;

import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.ImageControl.ImageFileHelper;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.LanvodexActivity;

public class PictureView extends LanvodexActivity {
  public static final String INTENT_KEY_IMAGE_ID = "image_id";
  public static final String INTENT_KEY_PROFILE_PICTURE = "profile_picture";
  public static final String INTENT_KEY_FROM = "from";

  private String imageId = "";
  private boolean isPublicProfileImage = false;

  /**
   * Uses the same version check as onCreate, so the theme supplies an action bar exactly when
   * onCreate calls setupActionBar instead of installing the layout's toolbar.
   */
  @Override
  protected boolean shouldIncludeActionBarInTheme() {
    return BuildConfigUtil.Companion.isLesserThanVanillaIceCream();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.picture_view);
    ImageView imageView = findViewById(R.id.pv_imageView);

    Bundle bundle = getIntent().getExtras();
    String from = "";
    if (bundle != null) {
      isPublicProfileImage = bundle.getBoolean(INTENT_KEY_PROFILE_PICTURE);
      imageId = bundle.getString(INTENT_KEY_IMAGE_ID);
      // The placeholder shows until the cache delivers the real bitmap: the profile stub for
      // profile pictures, the incoming-message stub otherwise.
      Bitmap placeholder = isPublicProfileImage ? ImageCache.stubProfileBitmap : ImageCache.stubMsgInBitmap;
      ImageCache.getInstance().getImage(imageId, imageView, placeholder);
      from = bundle.getString(INTENT_KEY_FROM);
      // A sender name is shown only for profile pictures. For any other image "from" is cleared,
      // so the title below falls back to the shared-photo string.
      if (!isPublicProfileImage) {
        from = "";
      }
    }
    // Also covers intents with no extras and a missing or empty "from" extra.
    if (TextUtils.isEmpty(from)) {
      from = getString(R.string.shared_photo);
    }

    if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
      setupActionBar(from);
    } else {
      // Apply edge-to-edge handling
      applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim));
      // Edge-to-edge branch: the scrims fill the areas behind the status, gesture and side bars
      // with the app background.
      applyBottomScrimWithCustomBackground(findViewById(R.id.cdl_gesture_bar_scrim), R.attr.appBackgroundColor);
      applySideScrimsWithCustomBackground(findViewById(R.id.ma_left_scrim), findViewById(R.id.ma_right_scrim),
          R.attr.appBackgroundColor);


      // Setup modern ActionBar (Toolbar)
      setSupportActionBar(findViewById(R.id.toolbar));
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(from);
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Share and save are offered only for non-profile images, so the handlers below run only in
    // that case.
    if (!isPublicProfileImage) {
      getMenuInflater().inflate(R.menu.picture_view_menu, menu);
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // Handle item selection
    int itemId = item.getItemId();
    if (itemId == R.id.share) {
      ImageFileHelper.shareImage(this, imageId, false);
      return true;
    } else if (itemId == R.id.save) {
      ImageFileHelper.saveImage(this, imageId, false);
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }
}
