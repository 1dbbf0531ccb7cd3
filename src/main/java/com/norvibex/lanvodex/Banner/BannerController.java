/*
 * Holds one current banner for the app and renders it into the activity's lanvodex_banner
 * container. The static create*Banner helpers fill a Bundle and call setBannerType, which checks
 * the keys that type needs and, under bannerLock, copies the values into fields.
 * generateBannerView later inflates the type's layout on the UI thread and fills it from those
 * fields. Taps become Intents (click_through or dismiss) passed to the single registered
 * updateBannerListener. Local UPDATE_BANNER broadcasts, sent by broadcastUpdateIntent, ask that
 * listener to refresh, and closing resets the type to NONE so the next render leaves the container
 * empty.
 */
package com.norvibex.lanvodex.Banner;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.Utils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerController {
	public static final String KEY_BID = "banner_id";
	public static final String KEY_BTITLE = "banner_title";
	public static final String KEY_BDESC = "banner_desc";
	public static final String KEY_BICON = "banner_icon";
	public static final String KEY_BUTTONS = "buttons";
	public static final String KEY_BUPGRADE_FROM = "upgrade_from";
    public static final String KEY_BUPGRADE_FEATURE = "upgrade_feature";
	public static final String KEY_BCANCLOSE = "banner_can_close";
	public static final String KEY_BCLICKTHRU = "click_through";
	
	public static final String DATA_JSON_TYPE_TITLE = "title";
	public static final String DATA_JSON_TYPE_BODY = "body";
	
	public static final String KEY_JSON_MESSAGE_ID = "message_id";
	public static final String KEY_JSON_CONTENT = "content";
	public static final String KEY_JSON_ICON_URL = "icon_url";
	public static final String KEY_JSON_BUTTONS = "buttons";
	public static final String KEY_JSON_TYPE = "type";
	public static final String KEY_JSON_TEXT = "text";
	public static final String KEY_JSON_URL = "url";
	
	public static final String INTENT_ACTION_CLICKTHRU = "click_through";
	public static final String INTENT_ACTION_DISMISS = "dismiss";
	
	public static final String ID_INVITE_BANNER = "invite_banner";
	public static final String ID_FB_INVITE_BANNER = "fb_invite_banner";
	public static final String ID_DEVICE_CODE_BANNER = "device_code_banner";
	public static final String ID_VPRO_BANNER = "vpro_banner";
	public static final String ID_T2F_BANNER = "t2f_banner";
	
	private String bannerId;
    private String titleText;
    private String descText;
    private String iconUrl;
    private int iconId;
    /**
     * Flat array of alternating button text and action URI; it starts empty so the length check in
     * fillButtonActionBanner passes before any BTN_ACTION data arrives.
     */
    private String[] buttons = new String[]{};
    private String upgradeFrom;
    private String upgradeFeature;
    private boolean canClose;
    private boolean clickthrough;
    
    /**
     * Only one listener is kept; registering another replaces it.
     */
    private updateBannerListener mListener;
    /**
     * Static, so each newly built controller overwrites it with its own receiver.
     */
    private static UpdateBannerReceiver mUpdateReceiver;
    
    /**
     * Each constant pairs a layout with the Bundle keys setBannerType requires. NONE has layout 0
     * and no keys; it is never inflated because generateBannerView returns before inflating.
     */
    public enum BANNER_TYPE {
    	NONE(0),
    	ICON(R.layout.banner_generic_icon, KEY_BID, KEY_BTITLE, KEY_BICON, KEY_BCANCLOSE),
    	TITLE_DESC(R.layout.banner_title_desc, KEY_BID, KEY_BTITLE, KEY_BDESC, KEY_BCANCLOSE),
    	ICON_TITLE_DESC(R.layout.banner_icon_title_desc, KEY_BID, KEY_BTITLE, KEY_BDESC, KEY_BICON, KEY_BCANCLOSE),
    	BTN_ACTION(R.layout.banner_button_action, KEY_BID, KEY_BTITLE, KEY_BDESC, KEY_BICON, KEY_BUTTONS, KEY_BCANCLOSE);
    	
    	private int layoutId;
    	private String[] idkeys;
    	
    	private BANNER_TYPE(int layoutId, String... idkeys) {
    		this.layoutId = layoutId;
    		this.idkeys = idkeys;
    	}
    	
    	public boolean checkKeys(Bundle data) {
    		for (String key : idkeys) {
    			// A null Bundle fails any type with keys, but NONE passes because the loop has
    			// nothing to check.
    			if (data == null || !data.containsKey(key)) {
    				return false;
    			}
    		}
    		return true;
    	}
    }
    
    private BANNER_TYPE bannerType = BANNER_TYPE.NONE;
    private final Object bannerLock = new Object();
    
	/**
	 * Cleared by destroy, so the next getInstance builds a fresh controller and registers a new
	 * receiver.
	 */
	private static volatile BannerController instance;
	
	/**
	 * The receiver is registered on the application context and stays until destroy unregisters
	 * it.
	 */
	private BannerController() {
		mUpdateReceiver = new UpdateBannerReceiver();
		LocalBroadcastManager.getInstance(LanvodexApplication.getContext()).
				registerReceiver(mUpdateReceiver, new IntentFilter("com.norvibex.lanvodex.intent.action.UPDATE_BANNER"));
	}
	
	public void destroy() {
		LocalBroadcastManager.getInstance(LanvodexApplication.getContext()).unregisterReceiver(mUpdateReceiver);
		instance = null;
	}
	
	public static BannerController getInstance() {
		if (instance == null) {
			instance = new BannerController();
		}
		return instance;
	}
	
	public boolean setBannerType(
	        BANNER_TYPE btype, 
			Bundle bannerData) 
	{
		// The key check runs outside the lock; a failing Bundle leaves the previous banner in
		// place and returns false.
		boolean result = btype.checkKeys(bannerData);
		if (!result) {
			return false;
		}
		synchronized (bannerLock) {
			// For NONE the method returns here without touching the other fields; the old text
			// remains but is not rendered.
			bannerType = btype;
			
			switch (btype) {
			case NONE:
				return true;
			case ICON:
				bannerId = bannerData.getString(KEY_BID);
				titleText = bannerData.getString(KEY_BTITLE);
				// ICON and ICON_TITLE_DESC read banner_icon as an int resource id, while
				// BTN_ACTION reads the same key as a string.
				iconId = bannerData.getInt(KEY_BICON);
				break;
			case TITLE_DESC:
				bannerId = bannerData.getString(KEY_BID);
				titleText = bannerData.getString(KEY_BTITLE);
				descText = bannerData.getString(KEY_BDESC);
				break;
			case ICON_TITLE_DESC:
				bannerId = bannerData.getString(KEY_BID);
				titleText = bannerData.getString(KEY_BTITLE);
				descText = bannerData.getString(KEY_BDESC);
				iconId = bannerData.getInt(KEY_BICON);
				break;
			case BTN_ACTION:
				bannerId = bannerData.getString(KEY_BID);
				titleText = bannerData.getString(KEY_BTITLE);
				descText = bannerData.getString(KEY_BDESC);
				iconUrl = bannerData.getString(KEY_BICON);
				buttons = bannerData.getStringArray(KEY_BUTTONS);
				break;
			default:
				break;			
			}
			// These keys are optional for every type, so missing ones give false or null.
			// createDeviceCodeChangeBanner sets no upgrade_from, so upgradeFrom becomes null and a
			// tap falls back to clickthrough.
			canClose = bannerData.getBoolean(KEY_BCANCLOSE);
			clickthrough = bannerData.getBoolean(KEY_BCLICKTHRU);
			upgradeFrom = bannerData.getString(KEY_BUPGRADE_FROM);
			upgradeFeature = bannerData.getString(KEY_BUPGRADE_FEATURE);
		} // synchronized block
		return true;
	}
	
	public void generateBannerView(
	        final Activity mainActivity) 
	{
		// The lock covers only posting the Runnable; the Runnable reads the fields later, on the
		// UI thread.
		synchronized (bannerLock) {
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LayoutInflater inflator = LayoutInflater.from(mainActivity);

					ViewGroup viewHolder = (ViewGroup) mainActivity.findViewById(R.id.lanvodex_banner);
					// In an activity without the banner container nothing happens.
					if (viewHolder == null) {
						return;
					}
					View bannerView = null;
					// Views are cleared before the NONE check, so rendering NONE removes a banner
					// already shown.
					viewHolder.removeAllViews();
					if (bannerType.equals(BANNER_TYPE.NONE)) {
						return;
					}
					// With a non-null root, inflate attaches the layout and returns the root
					// itself. bannerView is therefore the container, and the later setTag and
					// findViewById calls act on it.
					bannerView = inflator.inflate(bannerType.layoutId, viewHolder);
					
					// Lets fill the banner
					switch (bannerType) {
					case ICON:
						fillIconBanner(mainActivity, bannerView);
						break;
					// No break: ICON_TITLE_DESC fills the icon and title, then falls into the
					// TITLE_DESC fill, which sets the subtitle and sets the title again, or hides
					// it when empty.
					case ICON_TITLE_DESC:
						fillIconBanner(mainActivity, bannerView);
					case TITLE_DESC:
						fillTitleDescBanner(mainActivity, bannerView);
						break;
					case BTN_ACTION:
						fillButtonActionBanner(mainActivity, bannerView);
						break;
					default:
						break;
					}
					
					/*
					 * set the basic things
					 */
					bannerView.setTag(bannerId);
					// Every banner layout must contain bep_closeButton; INVISIBLE keeps its space
					// when closing is not allowed.
					bannerView.findViewById(R.id.bep_closeButton).setVisibility(canClose ? View.VISIBLE : View.INVISIBLE);
					bannerView.setVisibility(View.VISIBLE);
					viewHolder.invalidate();
					// An upgrade target takes precedence over a plain clickthrough.
					if (!TextUtils.isEmpty(upgradeFrom)) {
					    bannerView.setOnClickListener(onUpgradeClickListener);
					}
					else if (clickthrough) {
						bannerView.setOnClickListener(bannerClickListener);
					}
				} // run() method
			});
		}
	}
	
	public void registerBannerListener(
	        updateBannerListener listener) 
	{
		if (listener != null) {
			// The new listener is asked to update at once, so it renders the current banner state.
			mListener = listener;
			mListener.updateBanner();
		}
	}
	
	public void unregisterBannerListener(updateBannerListener listener) {
		// Only the listener that is currently registered is cleared; a late unregister from a
		// replaced listener leaves the newer one in place.
		if (mListener != null && mListener.equals(listener)) {
			mListener = null;
		}
	}
	
	private void fillIconBanner(
	        Activity mainActivity, 
			View bannerView) 
	{
		ImageView icon = ((ImageView) bannerView.findViewById(R.id.bep_icon));
		icon.setImageResource(iconId);
		
		TextView title = ((TextView) bannerView.findViewById(R.id.bep_text_head));
		title.setText(Utils.makeDiscountTextHighlight(mainActivity, titleText,
                mainActivity.getString(R.string.go_pro_header_discount_text_to_highlight_orange_bold),
                mainActivity.getString(R.string.go_pro_header_discount_text_to_highlight_bold)));
		
		ImageView closeButton = (ImageView) bannerView.findViewById(R.id.bep_closeButton);
		// The tag lets onCloseListener check that this close button belongs to the banner that is
		// still current.
		closeButton.setTag(bannerId);
		closeButton.setOnClickListener(onCloseListener);
	}
	
	private void fillTitleDescBanner(
	        Activity mainActivity, 
			View bannerView) 
	{
		TextView title = ((TextView) bannerView.findViewById(R.id.bep_text_head));
		TextView subtitle = ((TextView) bannerView.findViewById(R.id.bep_text_desc));
		
		subtitle.setText(Utils.makeProTextHighlight(mainActivity, descText));
		
		ImageView closeButton = (ImageView) bannerView.findViewById(R.id.bep_closeButton);
		closeButton.setTag(bannerId);
		closeButton.setOnClickListener(onCloseListener);
		
		// An empty title hides the heading and gives the subtitle the close button's top padding
		// so the two line up; createDeviceCodeChangeBanner passes "" to get this.
		if (StringUtils.isNotEmpty(titleText)) {
			title.setText(Utils.makeDiscountTextHighlight(mainActivity, titleText,
                    mainActivity.getString(R.string.go_pro_header_discount_text_to_highlight_orange_bold),
                    mainActivity.getString(R.string.go_pro_header_discount_text_to_highlight_bold)));
		}
		else {
			title.setVisibility(View.GONE);
			subtitle.setPadding(0, closeButton.getPaddingTop(), 0, 0);
		}
	}
	
	private void fillButtonActionBanner(
	        Activity mainActivity, 
			View bannerView) 
	{
		TextView title = ((TextView) bannerView.findViewById(R.id.bep_text_head));
		TextView subtitle = ((TextView) bannerView.findViewById(R.id.bep_text_desc));
		
		title.setText(Utils.makeDiscountTextHighlight(mainActivity, titleText,
                mainActivity.getString(R.string.go_pro_header_discount_text_to_highlight_orange_bold),
                mainActivity.getString(R.string.go_pro_header_discount_text_to_highlight_bold)));
		subtitle.setText(Utils.makeProTextHighlight(mainActivity, descText));
		
		ImageView closeButton = (ImageView) bannerView.findViewById(R.id.bep_closeButton);
		closeButton.setTag(bannerId);
		closeButton.setOnClickListener(onCloseListener);
		
		// buttons holds pairs of (text, action uri)
		if (buttons.length >= 2) {
			Button bOne = ((Button) bannerView.findViewById(R.id.bep_button_one));
			
			bOne.setText(buttons[0]);
			setButtonClickListener(bOne, buttons[1]);
			for (int i = 2; i < buttons.length; i += 2) {
				addButtonToBanner(mainActivity, bannerView, buttons[i], buttons[i+1]);
			}
		}
	}
	
	private void addButtonToBanner(
	        Context ctx, 
	        View bannerView, 
			String buttonText, 
			String actionUri)
	{
		// Only the BTN_ACTION layout has the bep_button_bar these buttons are added to.
		if (!bannerType.equals(BANNER_TYPE.BTN_ACTION)) {
			return;
		}
		ViewGroup buttonLayout = (LinearLayout) bannerView.findViewById(R.id.bep_button_bar);
		
		FrameLayout bHolder = new FrameLayout(ctx);
		LinearLayout.LayoutParams frameLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Weight 1 on every holder shares the bar's spare width equally among the added buttons.
		frameLayoutParams.weight = 1;
		bHolder.setLayoutParams(frameLayoutParams);
		
		Button b = new Button(ctx);
		android.widget.FrameLayout.LayoutParams layoutParams =
				new android.widget.FrameLayout.LayoutParams(
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		b.setLayoutParams(layoutParams);
		b.setText(buttonText);
		setButtonClickListener(b, actionUri);
		
		bHolder.addView(b);
		buttonLayout.addView(bHolder);
	}
	
	private void setButtonClickListener(Button b, String actionUri) {
		// setAction returns the listener itself, so each button keeps its own URI in its own
		// listener instead of sharing one variable.
		b.setOnClickListener(new View.OnClickListener() {
			private String actionUri;
			public View.OnClickListener setAction(String actionUri) {
				this.actionUri = actionUri;
				return this;
			}
			
			public void onClick(View v) {
				performClickAction(this.actionUri);
			}
		}.setAction(actionUri));
	}
	
	private void performClickAction(
			String actionUri) 
	{
		// The intent carries the banner id, the clickthrough action and the tapped button's action URI.
		Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_CLICKTHRU);
		intent.putExtra(KEY_BID, bannerId);
		intent.putExtra(KEY_JSON_URL, actionUri);
		
		if (mListener != null) {
			mListener.handleIntent(intent);
		}
	}
	
	public static interface updateBannerListener {
		void handleIntent(Intent intent);
		void updateBanner();
	}
	
	/**
	 * A non-static inner class, so it reaches the enclosing controller's current mListener.
	 */
	public class UpdateBannerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mListener != null)
				mListener.updateBanner();
		}
	}
	
	/**
	 * Static, so it can be sent without a controller existing; only a registered receiver with a
	 * listener reacts.
	 */
	public static void broadcastUpdateIntent() {
		LocalBroadcastManager 
		    .getInstance(LanvodexApplication.getContext())
		    .sendBroadcast(
		        new Intent().setAction("com.norvibex.lanvodex.intent.action.UPDATE_BANNER"));
	}
	
	private View.OnClickListener bannerClickListener = new View.OnClickListener() {
        @Override
		public void onClick(View v) {
            // The view's tag is set to bannerId during rendering, so a view rendered for an
            // earlier banner sends nothing.
            if (v.getTag().equals(bannerId)) {
                Intent intent = new Intent();
                intent.putExtra(KEY_BID, bannerId);
                intent.setAction(INTENT_ACTION_CLICKTHRU);
                if (mListener != null) {
                    mListener.handleIntent(intent);
                }
            }
        }
    };
	
	/**
	 * The helpers only store banner data; the banner appears once generateBannerView runs, for
	 * example from the listener's updateBanner. The theme attribute is resolved to a drawable
	 * resource id for the icon.
	 */
	public static void createInviteBanner(Context ctx, boolean isClosable) {
		if (ctx == null) {
			return;
		}
		TypedValue typedValue = new TypedValue();
		Bundle bundle = new Bundle();
		bundle.putString(BannerController.KEY_BID, BannerController.ID_INVITE_BANNER);
		bundle.putBoolean(BannerController.KEY_BCLICKTHRU, true);
		bundle.putString(BannerController.KEY_BTITLE, ctx.getString(R.string.invite_more_friends));
		ctx.getTheme().resolveAttribute(R.attr.bannerAddFriendIcon, typedValue, true);
		bundle.putInt(BannerController.KEY_BICON, typedValue.resourceId);
		bundle.putBoolean(BannerController.KEY_BCANCLOSE, isClosable);
		BannerController.getInstance().setBannerType(BannerController.BANNER_TYPE.ICON, bundle);
	}

	public static void createFacebookInviteBanner(Activity activity, boolean isClosable) {
		TypedValue typedValue = new TypedValue();
		Bundle bundle = new Bundle();
		bundle.putString(BannerController.KEY_BID, BannerController.ID_FB_INVITE_BANNER);
		bundle.putBoolean(BannerController.KEY_BCLICKTHRU, true);
		bundle.putString(BannerController.KEY_BTITLE, activity.getString(R.string.fb_invite_more_friends));
		activity.getTheme().resolveAttribute(R.attr.bannerAddFriendIcon, typedValue, true);
		bundle.putInt(BannerController.KEY_BICON, typedValue.resourceId);
		bundle.putBoolean(BannerController.KEY_BCANCLOSE, isClosable);
		BannerController.getInstance().setBannerType(BannerController.BANNER_TYPE.ICON, bundle);
	}
	
	public static void createDeviceCodeChangeBanner(Context ctx, boolean isClosable) {
		Bundle bundle = new Bundle();
		bundle.putString(BannerController.KEY_BID, BannerController.ID_DEVICE_CODE_BANNER);
		bundle.putBoolean(BannerController.KEY_BCLICKTHRU, true);
		// An empty title still passes the TITLE_DESC key check but hides the heading when
		// rendered.
		bundle.putString(BannerController.KEY_BTITLE, "");
		bundle.putString(BannerController.KEY_BDESC, ctx.getString(R.string.device_code_inapp_notif));
		bundle.putBoolean(BannerController.KEY_BCANCLOSE, isClosable);
		BannerController.getInstance().setBannerType(BannerController.BANNER_TYPE.TITLE_DESC, bundle);
	}

	@Deprecated
	public static void createVProBanner(Context ctx, boolean isClosable) {
		Bundle bundle = new Bundle();
		bundle.putString(BannerController.KEY_BID, BannerController.ID_VPRO_BANNER);
		bundle.putBoolean(BannerController.KEY_BCLICKTHRU, true);
		bundle.putString(BannerController.KEY_BTITLE, ctx.getString(R.string.go_pro_header_discount));
		bundle.putString(BannerController.KEY_BDESC, ctx.getString(R.string.go_pro_desc_new));
		bundle.putBoolean(BannerController.KEY_BCANCLOSE, isClosable);
		BannerController.getInstance().setBannerType(BannerController.BANNER_TYPE.TITLE_DESC, bundle);
	}

	public static void createProPlusAiBanner(Context ctx, boolean isClosable) {
		Bundle bundle = new Bundle();
		// Uses the same banner id as createVProBanner, so close and click checks treat the two
		// banners alike.
		bundle.putString(BannerController.KEY_BID, BannerController.ID_VPRO_BANNER);
		bundle.putBoolean(BannerController.KEY_BCLICKTHRU, true);
		bundle.putString(BannerController.KEY_BTITLE, ctx.getString(R.string.go_pro_plus_ai_header));
		bundle.putString(BannerController.KEY_BDESC, ctx.getString(R.string.go_pro_plus_ai_desc));
		bundle.putInt(BannerController.KEY_BICON, R.drawable.ic_pro_ai);
		bundle.putBoolean(BannerController.KEY_BCANCLOSE, isClosable);
		BannerController.getInstance().setBannerType(BannerController.BANNER_TYPE.ICON_TITLE_DESC, bundle);
	}

	public static void createTalk2FriendsBanner(Context ctx, boolean isClosable) {
		TypedValue typedValue = new TypedValue();
		Bundle bundle = new Bundle();
		bundle.putString(BannerController.KEY_BID, BannerController.ID_T2F_BANNER);
		bundle.putBoolean(BannerController.KEY_BCLICKTHRU, true);
		bundle.putString(BannerController.KEY_BTITLE, ctx.getString(R.string.ttf_header));
		bundle.putString(BannerController.KEY_BDESC, ctx.getString(R.string.ttf_desc));
		ctx.getTheme().resolveAttribute(R.attr.bannerAddFriendIcon, typedValue, true);
		bundle.putInt(BannerController.KEY_BICON, typedValue.resourceId);
		bundle.putBoolean(BannerController.KEY_BCANCLOSE, isClosable);
		BannerController.getInstance().setBannerType(BannerController.BANNER_TYPE.ICON_TITLE_DESC, bundle);
	}

	
	private void test() {
		StringBuilder bd = new StringBuilder();
		bd.append(" { message_id: ").append(Utils.generateMessagingId())
		.append(",  thread_id: thread_id")
		.append(",to: ").append(SessionManager.getInstance().getUserId())
		.append(", content_type: banner,icon_url: \"http://app.example/images/logo.png\",")
		.append("content:[{type:title, text: \"None of your friends are on Lanvodex\"},")
		.append("{type:body,text: \"Go and invite them!\"}],")
		.append("buttons: [{text: \"INVITE FRIENDS\",url: \"lanvodex://invite_friends\"}]}");
		try {
			JSONObject jo = new JSONObject (bd.toString());
			MessageController.getInstance().putMessage(jo, false, 2, false);
		} catch (JSONException e) {
		}
	}
	
	private View.OnClickListener onCloseListener = new View.OnClickListener() {
		public void onClick(
		        View v) 
		{
			synchronized (bannerLock) {
				// The type is reset only if the tapped view belongs to the current banner, so
				// closing a stale view does not clear a newer banner. The dismiss intent and the
				// clearing of the container happen in either case.
				if (v.getTag().equals(bannerId)) {
					bannerType = BANNER_TYPE.NONE;
				}
			}
			Intent intent = new Intent();
			intent.putExtra(KEY_BID, bannerId);
			intent.setAction(INTENT_ACTION_DISMISS);
			
			// The container is looked up from the root view because the listener has no Activity
			// reference.
			ViewGroup viewHolder = (ViewGroup) v.getRootView().findViewById(R.id.lanvodex_banner);
			viewHolder.removeAllViews();
			if (mListener != null) {
				mListener.handleIntent(intent);
			}
		}
	};
	
	private void gotoUpgradeScreen(String upgradeFrom, String upgradeFeature) {
	    return;
	}

    private View.OnClickListener onUpgradeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            gotoUpgradeScreen(upgradeFrom, upgradeFeature);
        }
        
    };
}
