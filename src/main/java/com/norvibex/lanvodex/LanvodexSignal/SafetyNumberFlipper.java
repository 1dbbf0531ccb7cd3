/*
 * Activity that shows one safety-number page per receiving participant of a conversation in a
 * swipeable pager, opening on the participant given in the intent. onCreate reads user_id and
 * thread_id from the extras, falling back to the active thread. If the conversation, the user id
 * or the participant list is missing, it shows an error toast and finishes. Otherwise it sets up
 * the action bar or scrims by OS version, then the adapter, the page transformer and the
 * previous/next buttons. When a remote-config flag is on, the selected index goes through a
 * ViewModel.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.LanvodexActivity;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class SafetyNumberFlipper extends LanvodexActivity {
	private PagerAdapter adapter;
	private ViewPager mPager;
	private List<String> mParticipants;
	private String userId;
	private String threadId;
	private boolean isSysBarVisible;

	private SafetyNumberFlipperViewModel viewModel;
	/**
	 * Set once in onCreate; every viewModel access is gated on it, since viewModel stays null when
	 * it is false.
	 */
	private boolean vmPathEnabled;

	private Handler mainHandler;

	@Override
	protected boolean shouldIncludeActionBarInTheme() {
		// Matches the branch in onCreate: below this OS version the theme supplies the action bar,
		// and otherwise the layout's toolbar is used.
		return BuildConfigUtil.Companion.isLesserThanVanillaIceCream();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This is an assignment, not a comparison: it stores the flag and branches on it in one
		// step.
		if (vmPathEnabled = FirebaseRemoteConfigManager.isConversationDetailViewModelEnabled()) {
			viewModel = new ViewModelProvider(this).get(SafetyNumberFlipperViewModel.class);
		}

		setContentView(R.layout.safety_number_flipper);

		mPager = findViewById(R.id.safety_number_swipe_view);
		if (mPager != null) {
			insertSystemBarInsetsWithPaddingTopBottom(mPager);
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			userId = extras.getString("user_id");
			threadId = extras.getString("thread_id");
			// An empty thread id falls back to the currently active conversation.
			if(TextUtils.isEmpty(threadId))
				threadId=ConversationController.getInstance().getActiveThreadId();

			Conversation conversation=ConversationController.getInstance().getConversationWithThreadId(threadId);
			if (conversation==null || StringUtils.isEmpty(userId)) {		// shouldn't be null so just quit
				Toast.makeText(this, R.string.unexpected_error_desc, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			mParticipants = conversation.getReceivingParticipantList();
			if (CollectionUtils.isEmpty(mParticipants)) {		// shouldn't be null so just quit
				Toast.makeText(this, R.string.unexpected_error_desc, Toast.LENGTH_LONG).show();
				finish();
				return;
			}

			// Older versions use the theme's action bar; newer ones draw status, gesture and side
			// scrims and install the layout toolbar as the action bar.
			if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
				setupActionBar(R.string.view_security_number);
			} else {
				applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim));
				applyBottomScrimWithCustomBackground(
						findViewById(R.id.cdl_gesture_bar_scrim), R.attr.appBackgroundColor);
				applySideScrimsWithCustomBackground(
						findViewById(R.id.ma_left_scrim),
						findViewById(R.id.ma_right_scrim),
						R.attr.appBackgroundColor);

				setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(true);
					actionBar.setDisplayShowTitleEnabled(true);
					actionBar.setTitle(R.string.view_security_number);
				}
			}

			// Runs only after mParticipants and viewModel are set, because refreshAdapter reads
			// both.
			refreshAdapter();
			customizePager();

			mainHandler = new Handler(getMainLooper());
			setupPrevNextButton();
			LanvodexApplication.getInstance().trackMixPanelEvent("/message_details/view_photo",null);
		} else {
			Toast.makeText(this, R.string.unexpected_error_desc, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	private void setupPrevNextButton(){
		ImageView iv = findViewById(R.id.button_previous);
		if (iv != null) {
			insertSystemBarInsetsWithPaddingTopBottom(iv);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// ViewPager clamps the target index, so pressing previous on the first page or
					// next on the last page does nothing.
					mPager.setCurrentItem(getItem(-1), true);
				}
			});
		}
		ImageView ivn = findViewById(R.id.button_next);
		if (ivn != null) {
			insertSystemBarInsetsWithPaddingTopBottom(ivn);
			ivn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(getItem(+1), true);
				}
			});
		}
	}

	private int getItem(int i) {
		// Returns a page index relative to the current one; it is unrelated to the adapter's
		// getItem.
		return mPager.getCurrentItem()+i;
	}

	private void customizePager(){
		SafetyNumberPageViewFlipperPageTransformer transformer = new SafetyNumberPageViewFlipperPageTransformer();
		mPager.setPageTransformer(true, transformer);
		mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				if (vmPathEnabled) {
					// Reports each selected page to the ViewModel, so it tracks the page shown.
					viewModel.onIndexSelected(position);
				}

				invalidateOptionsMenu();
			}

			@Override
			public void onPageScrollStateChanged(int state) {}
		});

	}

	private void refreshAdapter(){
		if (adapter == null) {
			adapter=new SafetyNumberViewAdapter(getSupportFragmentManager());
			mPager.setAdapter(adapter);
		}

		int currentIndex;
		if (vmPathEnabled) {
			// The participant's position is offered to the ViewModel, and the pager then opens
			// whatever index the ViewModel reports.
			viewModel.initIndexIfNeeded(findPositionOfMessage());
			currentIndex = viewModel.getCurrentIndex();
		} else {
			currentIndex = findPositionOfMessage();
		}

		mPager.setCurrentItem(currentIndex, true);
		// Together with POSITION_NONE in the adapter, this makes the pager rebuild all its pages.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Returns the index of userId among the participants, or 0 if it is absent; e.g. participants
	 * [a, b, c] with userId c give 2.
	 */
	private int findPositionOfMessage(){
		for (int i=0;i<mParticipants.size();i++){
			if (mParticipants.get(i).equals(userId)){
				return i;
			}
		}
		return 0;
	}

	private class SafetyNumberViewAdapter extends FragmentStatePagerAdapter {

		SafetyNumberViewAdapter(FragmentManager fm) {
			super(fm);

		}

		@Override
		public Fragment getItem(int position) {
			// Each page is a new fragment for one participant id within the same thread.
			return LanvodexViewSafetyNumberFragment.newInstance(mParticipants.get(position), threadId);
		}

		@Override
		public int getCount() {
			return mParticipants.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Reporting every page as gone forces recreation on each notifyDataSetChanged instead
			// of reusing fragments.
			return POSITION_NONE;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter = null;
		// Removes the page-change listener that customizePager added.
		mPager.clearOnPageChangeListeners();
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
	}

	private static final class SafetyNumberPageViewFlipperPageTransformer implements ViewPager.PageTransformer  {
		@Override
		public void transformPage(View page, float position) {
			View imageView = page.findViewById(R.id.pv_imageView);
			// Only pages within one page width of the centre are changed; pages further away keep
			// their last values.
			if (imageView != null && position > -1 && position < 1) {
				page.setAlpha(0f);

				// Slides the image against the scroll by 80% of its width; at position 0.5 it
				// shifts left by 0.4 times its width.
				imageView.setTranslationX(-(imageView.getWidth() * position * 0.8f));

				// Shrink factor that takes 2 pixels off the page width; a 1000-pixel page gives
				// 998/1000 = 0.998.
				float f = ((float)page.getWidth()-2)/(float)page.getWidth();

				if(position ==0){
					//it is front pager
					page.setAlpha(1);
					page.setScaleX(1);
					page.setScaleY(1);
				} else {
					// Off-centre pages fade with distance, so at position 0.5 the alpha is 0.5.
					page.setAlpha(1 - Math.abs(position));
					page.setScaleX(f);
					page.setScaleY(f);
				}
			}
		}
	}
}
