/*
 * Activity for choosing a conversation to forward to or to share a profile to, with a chat tab and
 * a contacts tab. The SHARE_PROFILE intent extra picks the title and is passed to the contacts
 * tab's fragment. The result is RESULT_CANCELED from creation on. Only pickConversation replaces
 * it, with RESULT_OK and the chosen thread id, and then closes the activity. The selected tab
 * index is kept across recreation through the saved instance state.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.tabs.TabLayout;
import com.norvibex.lanvodex.ConversationList.RevoxConversationListFragment;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.LanvodexTabActivity;
import com.norvibex.lanvodex.contacts.RevoxFriendsListFragment;

public class RevoxSelection extends LanvodexTabActivity implements ConversationChooser {
  public static final int REQUEST_CODE = 100;
  /**
   * Bundle key for the selected tab index, written in onSaveInstanceState and read in onCreate.
   */
  private static final String RVBUNDLEKEY_TABSELECTED = "revox_tab_selected";

  public static final String SHARE_PROFILE = "share_profile";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTabMode(TabLayout.MODE_FIXED);

    Intent starter = getIntent();
    // Defaults to false, which gives the forward title.
    boolean shareProfile = starter.getBooleanExtra(SHARE_PROFILE, false);

    if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
      setupActionBar(getActionBarTitle(shareProfile));
    } else {
      // Apply edge-to-edge handling
      applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim));
      applyBottomScrimWithCustomBackground(findViewById(R.id.cdl_gesture_bar_scrim), R.attr.appBackgroundColor);
      applySideScrimsWithCustomBackground(findViewById(R.id.ma_left_scrim), findViewById(R.id.ma_right_scrim),
          R.attr.appBackgroundColor);


      // Setup modern ActionBar (Toolbar)
      setSupportActionBar(findViewById(R.id.toolbar));
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getActionBarTitle(shareProfile));
      }
    }

    Bundle fragmentBundle = new Bundle();
    // Only the contacts tab receives the flag; the chat tab gets no arguments.
    fragmentBundle.putBoolean(SHARE_PROFILE, shareProfile);

    addTab(R.string.chat, RevoxConversationListFragment.class, null);
    addTab(R.string.contacts, RevoxFriendsListFragment.class, fragmentBundle);

    // Tabs must be added before the saved index is applied, or there is no tab to select.
    if (savedInstanceState != null) {
      int selectedTab = savedInstanceState.getInt(RVBUNDLEKEY_TABSELECTED);
      setCurrentTab(selectedTab);
    }

    // Set early so that leaving without a pick, such as by back or up, reports RESULT_CANCELED to
    // the caller.
    setResult(Activity.RESULT_CANCELED);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    int tabSelected = getCurrentTabIndex();
    outState.putInt(RVBUNDLEKEY_TABSELECTED, tabSelected);
  }

  @Override
  public void pickConversation(String threadId) {
    Intent intent = new Intent();
    // The caller reads the chosen conversation from the "thread_id" extra.
    intent.putExtra("thread_id", threadId);
    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  /**
   * Returns a string resource id rather than text; both action bar branches pass it on as the
   * title.
   */
  private int getActionBarTitle(boolean shareProfile) {
    if (shareProfile) {
      return R.string.share_to;
    } else {
      return R.string.forward_to;
    }
  }
}
