/*
 * A full-screen activity shows a swipeable pager of "what's new" slides, one page per
 * WHATSNEW_SLIDES constant in declaration order. Each page is built by inflatePage from that
 * constant's container data. For free users, a learn-more button is visible only on slides flagged
 * showUpgrade; tapping it opens PrePurchase with the slide's event name, logs analytics events and
 * closes the screen. The close button and any activity result also finish the activity.
 * ParallaxPageTransformer shifts the image and fades and shrinks pages as they move off screen.
 */
package com.norvibex.lanvodex.Login;

import android.content.Intent;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvibex.lanvodex.billing.PrePurchase;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.LinePageIndicator;
import com.norvibex.lanvodex.Utils.ActivityUtils;
import com.norvibex.lanvodex.Utils.VoxPagerAdapter;
import com.norvibex.lanvodex.LanvodexActivity;

import org.json.JSONObject;

public class WhatsNew extends LanvodexActivity implements VoxPagerAdapter.SwipePageInflater {

	private SparseIntArray ImageIdMap = new SparseIntArray();
	
	private VoxPagerAdapter viewAdapter = null ;
	
	private ViewPager mSwipeView ;
	private LayoutInflater inflater ;
	private Button learnMoreButton ;
	
	/**
	 * A page position equals the constant's ordinal, because onPageSelected, the learn-more click
	 * and inflatePage all index values() with it.
	 */
	public enum WHATSNEW_SLIDES {
		;
		
		private WhatsNewContainerClass mContainerObj = null ;
		WHATSNEW_SLIDES(WhatsNewContainerClass inObj) {
			mContainerObj = inObj ;
		}
	}
	
	/**
	 * Holds per-slide resource ids and flags. inflatePage reads the image, title, description and
	 * isGif fields, the page listener reads showUpgrade, and the learn-more click reads mpEvent.
	 */
	private static class WhatsNewContainerClass {
		public int imageResId ;
		public int titleResId ;
		public int descResId ;
		public int desc2ResId ;
		public int altProLayoutResId ;
		public String mpEvent ;
		public boolean isImgAttribute ;
		public boolean showThanks ;
		public boolean showUpgrade ;
		public final boolean isGif;
		
		
		/**
		 * In the parameter order, inAltProLayoutId comes after inShowThanks rather than beside the
		 * other resource ids, and mpEvent comes last.
		 */
		WhatsNewContainerClass(int inImgId, int inTitle, int inDesc, int inDesc2, boolean inIsImgAttr, boolean inShowThanks, int inAltProLayoutId, boolean inShowUpgrade, boolean inIsGif, String mpEvent) {
			imageResId = inImgId ;
			titleResId = inTitle ;
			descResId = inDesc ;
			desc2ResId = inDesc2 ;
			isImgAttribute = inIsImgAttr ;
			showThanks = inShowThanks ;
			altProLayoutResId = inAltProLayoutId ;
			showUpgrade = inShowUpgrade ;
			this.mpEvent = mpEvent ;
			isGif = inIsGif;
		}
	}

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs before setContentView so that the layout is inflated with the theme already set.
		initTheme() ;
		setContentView( com.norvibex.lanvodex.R.layout.whats_new);
		
        mSwipeView = findViewById( R.id.wn_swipe_view) ;
        learnMoreButton = findViewById( R.id.wn_learn) ;
        
       	if ( LanvodexApplication.getInstance().isLanvodexPro()) {
       		// hide the learn more button in case of whats new for a Pro user.
       		learnMoreButton.setVisibility(View.GONE) ;
       	} else {
       		// ViewPager does not call onPageSelected for the initial page, so the button keeps its
       		// layout visibility until the first page change.
       		mSwipeView.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					boolean showUpgrade = WHATSNEW_SLIDES.values()[position].mContainerObj.showUpgrade ;
					if ( showUpgrade) {
						learnMoreButton.setVisibility(View.VISIBLE) ;
					} else {
						learnMoreButton.setVisibility(View.GONE) ;
					}
				}
			});
       		
           	// show the learn more button for a Free user.
           	// and disable it on the fly for not-upgradable views.
           	
           	learnMoreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent learnIntent = new Intent( WhatsNew.this, PrePurchase.class);
					learnIntent.putExtra("from", "whats_new") ;
					try {
						// If the lookup throws, for instance because the current index has no
						// matching constant, the feature falls back to "general".
						learnIntent.putExtra("feature", WHATSNEW_SLIDES.values()[mSwipeView.getCurrentItem()].mContainerObj.mpEvent) ;
					} catch (Exception e) {
						learnIntent.putExtra("feature", "general") ;
					}
					startActivity(learnIntent) ;
					
					// track mixpanel
					JSONObject properties = new JSONObject() ;
					try {
						properties.put("from", "Learn_more") ;
						// This repeats the lookup above; if it fails, "feature" is simply left out
						// of the properties.
						properties.put("feature", WHATSNEW_SLIDES.values()[mSwipeView.getCurrentItem()].mContainerObj.mpEvent) ;
					} catch (Exception e) {}
					LanvodexApplication.getInstance().trackMixPanelEvent("/Upgrade_splash_free", properties);
					try {
		       			String reffererString = LanvodexApplication.getContext().getSharedPreferences("lanvodex_prefs", 0).getString("lanvodex_refferer", "");
		       			JSONObject mpProps = new JSONObject() ;
		       			// A non-empty stored referrer is logged with /install, and otherwise
		       			// /install_no_path is logged without properties.
		       			if ( !TextUtils.isEmpty(reffererString)) {
		       				mpProps.putOpt("lanvodex_refferer", reffererString) ;
		       				LanvodexApplication.getInstance().trackMixPanelEvent("/install", mpProps) ;
		       			} else {
		       				LanvodexApplication.getInstance().trackMixPanelEvent("/install_no_path", null) ;
		       			}
	           		} catch (Exception e){}

					// The screen closes right after PrePurchase is started.
					finish();
				}
			}) ;
       	}
       	
        
        inflater = LayoutInflater.from(this);
		// The page count equals the number of enum constants.
		int viewCount = WHATSNEW_SLIDES.values().length ;

		// This activity implements SwipePageInflater and is handed to the adapter, which is how
		// inflatePage gets called for each page.
		viewAdapter = new VoxPagerAdapter(viewCount, this, this);
		mSwipeView.setAdapter(viewAdapter);
		// false keeps the normal drawing order of pages.
		mSwipeView.setPageTransformer(false, new ParallaxPageTransformer());

        LinePageIndicator titleIndicator = findViewById(com.norvibex.lanvodex.R.id.wn_swipe_indicator) ;
        titleIndicator.setSelectedColor(getResources().getColor(R.color.lanvodex_orange)) ;
        titleIndicator.setViewPager(mSwipeView);
        
	    View closeBtn = findViewById(R.id.img_close);
	    closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish() ;
			}
		}) ;
	    JSONObject args = new JSONObject() ;
		try {
			args.putOpt("app_version", "3.18.13.20837");
		} catch (Exception e) {
			ErrorReporter.report(e);
		}
		// Logged on every onCreate, including when the activity is recreated.
		LanvodexApplication.getInstance().trackMixPanelEvent("/whats_new/view", args) ;
       	}

	private void initTheme() {
    	// resolveAttribute fills the inherited lanvodexAttrValue with the resource that
    	// whatsNewStyle points to, and that resource id becomes the activity theme.
    	getTheme().resolveAttribute(com.norvibex.lanvodex.R.attr.whatsNewStyle, lanvodexAttrValue, true) ;
    	ActivityUtils.setActivityTheme(this, lanvodexAttrValue.resourceId) ;
    }
	
	@Override
	public View inflatePage(int position) {
		WhatsNewContainerClass cObj = WHATSNEW_SLIDES.values()[position].mContainerObj ;
		
		// mSwipeView supplies only layout params here; with attachToRoot false, the returned view
		// is not added to the pager.
		View view = inflater.inflate(com.norvibex.lanvodex.R.layout.whats_new_slide, mSwipeView, false);
		int imgId = cObj.imageResId ;
		
		ImageView mainImage = view.findViewById(R.id.wn_mainImage) ;
		
		// Animated images are loaded through ImageCache, and all others are set straight from the
		// resource id.
		if (cObj.isGif) {
			ImageCache.getInstance().fetchAnimatedImage(cObj.imageResId, mainImage);
		} else {
			mainImage.setImageResource(imgId);
		}
		
		((TextView) view.findViewById(R.id.wni_title)).setText(cObj.titleResId) ;
		TextView desc = view.findViewById(R.id.wni_desc) ;
		// The description is parsed as HTML and link clicks are enabled, so anchors in the string
		// resource are tappable and drawn in orange.
		desc.setText(Html.fromHtml(getString(cObj.descResId))) ;
		desc.setMovementMethod(LinkMovementMethod.getInstance());
		desc.setLinkTextColor(getResources().getColor(R.color.lanvodex_orange)) ;
		
		return view;
	}
	
	public static class ParallaxPageTransformer implements ViewPager.PageTransformer {
	    @Override
	    public void transformPage(View view, float position) {
	    	ImageView parallaxView = view.findViewById(R.id.wn_mainImage);
			float translationSpeed = 0.80f;
			int border = 2;
	    	if (parallaxView != null) {
	    	    // Only pages partly on screen, with position strictly between -1 and 1, are
	    	    // changed; pages further away keep whatever values they last had.
	    	    if (position > -1 && position < 1) {
		    	    view.setAlpha(0);
	    	        float width = parallaxView.getWidth();
	    	        // The image moves against the swipe by 80% of its width per page of offset: at
	    	        // position 0.5, a 400px image shifts by -160px.
	    	        parallaxView.setTranslationX(-(position * (width * translationSpeed)));
	    	        // This scale makes the page 2 pixels narrower: for a 1000px page, sc =
	    	        // 998/1000 = 0.998.
	    	        float sc = (view.getWidth() - border) / (float) view.getWidth();
	    	        if (position == 0) {
	    	            view.setAlpha(1);
	    	            view.setScaleX(1);
	    	            view.setScaleY(1);
	    	        } else {
	    	            // Alpha fades linearly with distance, so position -0.25 gives alpha 0.75.
	    	            view.setAlpha(1 - Math.abs(position));
	    	            view.setScaleX(sc);
	    	            view.setScaleY(sc);
	    	        	}
	    			}
		    	} 
	    	} 
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result delivered to this activity closes it, whatever its request or result code.
		finish();
	}
}
