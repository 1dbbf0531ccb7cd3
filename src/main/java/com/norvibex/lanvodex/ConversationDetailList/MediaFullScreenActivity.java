/*
 * Loads the device's media list off the main thread, finds the position of the item whose ID
 * arrived in the launching intent, and pages through the items full screen in a ViewPager.
 * onCreate starts the loader and schedules the bars to hide, and onLoadFinished installs the
 * adapter once the list arrives. Each page is either an image or a video with a thumbnail and play
 * button, and tapping a page toggles the system bars and action bar. mSystemBarsVisible is the
 * shared state behind that toggle, and each change is pushed to the predictive back controller so
 * it intercepts back only while the bars are hidden.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.ImageControl.LoadCallback;
import com.norvibex.lanvodex.ImageControl.MediaFile;
import com.norvibex.lanvodex.ImageControl.MediaStoreHelper;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.TouchImageView;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.PredictiveBackController;
import com.norvibex.lanvodex.LanvodexActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Shows the device's gallery media (images and videos) in full screen, starting at the clicked item
 */
public class MediaFullScreenActivity extends LanvodexActivity implements LoaderManager.LoaderCallbacks<Pair<Integer, List<MediaFile>>> {

    /**
     * Identifies this loader in the activity's LoaderManager; onCreateLoader ignores the id and
     * builds a GalleryMediaLoader whatever it is.
     */
    private static final int FULL_SCREEN_LOADER_ID = 102;

    /**
     * ID of the tapped media file from the "data_integer" extra, matched against
     * MediaFile.getId(); stays 0 when the extra is absent.
     */
    private int mediaClicked;
    private ViewPager mViewPager;
    /**
     * True while the bars are shown; the page tap listeners read it to choose between hiding and
     * showing, and it is mirrored into predictiveBack.
     */
    private boolean mSystemBarsVisible = true;
    private PredictiveBackController predictiveBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets content draw behind the system bars, so the pager's top spacing is adjusted by hand
        // in hideSystemBars and showSystemBars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.media_full_screen_activity);
        setupPredictiveBackHandling();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("data_integer")) {
                mediaClicked = bundle.getInt("data_integer");
            }
        }
        mViewPager = findViewById(R.id.mfs_view_pager);
        // GalleryMediaLoader does not override onStartLoading, so initLoader alone would not run
        // loadInBackground; forceLoad starts the first load.
        getSupportLoaderManager().initLoader(FULL_SCREEN_LOADER_ID, null, this).forceLoad();

        // The bars start visible and are hidden after two seconds, which also turns on back
        // interception.
        new Handler(Looper.getMainLooper()).postDelayed(this::hideSystemBars, 2000);
    }

    private void setupPredictiveBackHandling() {
        // Hands showSystemBars to the controller, then syncs its intercepting flag with the
        // initial visible state, so back is not intercepted at start.
        predictiveBack = PredictiveBackController.attach(
                this,
                getOnBackPressedDispatcher(),
                this::showSystemBars);
        syncPredictiveBackState();
    }

    private void syncPredictiveBackState() {
        if (predictiveBack != null) {
            // Intercept only while the bars are hidden.
            predictiveBack.setIntercepting(!mSystemBarsVisible);
        }
    }

    /**
     * Hide the system bars so that the user can focus on pic
     */
    private void hideSystemBars() {
        WindowInsetsControllerCompat windowInsetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Without a controller nothing is hidden and mSystemBarsVisible stays true.
        if (windowInsetsController == null) return;

        // Configure the behavior of the hidden system bars
        windowInsetsController.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );
        // Hide both the status bar and the navigation bar
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());

        // Hide app bar if it is present
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        //Remove the system bar insets from the pager
        if(mViewPager != null && BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            // When isLesserThanVanillaIceCream is true the pager goes through
            // removeSystemBarInsets; the other branch instead zeroes the top margin that
            // showSystemBars sets to the action bar height.
            removeSystemBarInsets(mViewPager);
        } else if (mViewPager != null && !BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            // Only margin-based layout params can carry the top offset; other params leave the
            // pager untouched.
            if (mViewPager.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mViewPager.getLayoutParams();
                layoutParams.topMargin = 0; // No top margin when the action bar is hidden
                mViewPager.setLayoutParams(layoutParams);
            }
        }
        // The flag changes only after the controller was found and the bars were hidden, so it
        // matches what was actually done.
        mSystemBarsVisible = false;
        syncPredictiveBackState();
    }

    /**
     * Shows the system bars and the app bar again.
     */
    private void showSystemBars() {
        WindowInsetsControllerCompat windowInsetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Returns before touching the flag, so the state stays hidden when no controller is
        // available.
        if (windowInsetsController == null) return;
        // Show both the status bar and the navigation bar
        windowInsetsController.show(WindowInsetsCompat.Type.systemBars());
        // Show app bar if it is present
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
        //Restore the system bar insets of the pager
        if(mViewPager != null && BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            // Mirror of the hide path: insertSystemBarInsetsBase on older releases, a top margin
            // equal to the action bar height on newer ones.
            insertSystemBarInsetsBase(mViewPager);
        } else if (mViewPager != null && !BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            if (mViewPager.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mViewPager.getLayoutParams();

                TypedValue typedValue = new TypedValue();
                int actionBarHeight = 0;
                // Resolves the theme's actionBarSize to pixels, for example 56dp at density 2.0
                // gives 112 px; if the attribute is missing the margin falls back to 0.
                if (getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true)) {
                    actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
                }

                layoutParams.topMargin = actionBarHeight;
                mViewPager.setLayoutParams(layoutParams);
            }
        }
        mSystemBarsVisible = true;
        syncPredictiveBackState();
    }

    @NonNull
    @Override
    public Loader<Pair<Integer, List<MediaFile>>> onCreateLoader(int id, @Nullable Bundle args) {
        // Uses the clicked ID read in onCreate, which is why onCreate sets mediaClicked before
        // calling initLoader.
        return new GalleryMediaLoader(MediaFullScreenActivity.this, mediaClicked);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Pair<Integer, List<MediaFile>>> loader, Pair<Integer, List<MediaFile>> data) {
        // A null result or an empty list leaves the pager without an adapter, so the screen stays
        // empty.
        if (data != null && !CollectionUtils.isEmpty(data.second)) {
            mViewPager.setAdapter(new GalleryMediaFullScreenAdapter(MediaFullScreenActivity.this, data.second));
            // data.first is the clicked item's index, or 0 when no ID matched.
            mViewPager.setCurrentItem(data.first);
        }
    }

    /**
     * Nothing to release here; the adapter keeps its own reference to the list.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Pair<Integer, List<MediaFile>>> loader) {

    }

    /**
     * Background loader returning the media list plus the index of the clicked item within it.
     */
    private static class GalleryMediaLoader extends AsyncTaskLoader<Pair<Integer, List<MediaFile>>> {

        private final int mediaClicked;

        public GalleryMediaLoader(Context context, int mediaClicked) {
            super(context);
            this.mediaClicked = mediaClicked;
        }

        @Override
        public Pair<Integer, List<MediaFile>> loadInBackground() {
            Map<?, MediaFile> mediaMap;
            // Reuses the helper's already-loaded map when present and calls loadMediaFiles only
            // otherwise.
            if (MediaStoreHelper.getInstance().getLoadedMediaFiles() != null) {
                mediaMap = MediaStoreHelper.getInstance().getLoadedMediaFiles();
            } else {
                mediaMap = MediaStoreHelper.getInstance().loadMediaFiles(getContext());
            }
            // Pager order is the iteration order of the map's values.
            List<MediaFile> mediaFiles = new ArrayList<>(mediaMap.values());
            int clickedIndex = 0;
            // Linear search for the clicked ID: with IDs [7, 12, 3] and mediaClicked 12 the result
            // is index 1, and an absent ID leaves index 0.
            for (int i = 0; i < mediaFiles.size(); i++) {
                if (mediaClicked == mediaFiles.get(i).getId()) {
                    clickedIndex = i;
                    break;
                }
            }
            return new Pair<>(clickedIndex, mediaFiles);
        }
    }


    /**
     * Cache callback for one image page; its references are weak, so a pending load does not keep
     * a removed page's views or the adapter alive.
     */
    private static class MediaLoadCallback implements LoadCallback<Bitmap> {

        WeakReference<GalleryMediaFullScreenAdapter> adapterRef;
        WeakReference<ImageView> imageViewRef;
        WeakReference<ProgressBar> progressBarRef;

        MediaLoadCallback(GalleryMediaFullScreenAdapter adapter, ImageView imageView, ProgressBar progressBar) {
            adapterRef = new WeakReference<>(adapter);
            imageViewRef = new WeakReference<>(imageView);
            progressBarRef = new WeakReference<>(progressBar);
        }

        @Override
        public void onDataLoaded(Bitmap bitmap) {
            // Returns early once the adapter is collected or no bitmap came back, leaving the
            // spinner as is; on success it only hides the spinner and never touches the image
            // view.
            if (adapterRef.get() == null || bitmap == null) return;
            if (imageViewRef.get() != null && progressBarRef.get() != null) {
                progressBarRef.get().setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoadFailed(String error) {
            if (progressBarRef.get() != null) {
                progressBarRef.get().setVisibility(View.GONE);
            }
            // Uses the application context, so the toast still shows after the page's views are
            // gone.
            Toast.makeText(LanvodexApplication.getContext(), LanvodexApplication.getContext().getString(R.string.gallery_pic_error),
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Adapter class to show given images and videos in full screen (Click on grid image at index)
     */
    private class GalleryMediaFullScreenAdapter extends PagerAdapter {

        /**
         * The loader's list, used directly for the page count and for each page's file.
         */
        private final List<MediaFile> mediaFileList;
        private LayoutInflater mLayoutInflater;

        public GalleryMediaFullScreenAdapter(Context context, List<MediaFile> mediaFileList) {
            this.mLayoutInflater = LayoutInflater.from(context);
            this.mediaFileList = mediaFileList;
        }

        @Override
        public int getCount() {
            return mediaFileList.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            MediaFile  mediaFile = mediaFileList.get(position);
            // Type 1 is an image, everything else is shown as video
            if (mediaFile.getType() == 1) {
                return createImageLayout(container, mediaFile);
            } else {
                return createVideoLayout(container, mediaFile);
            }
        }

        private View createImageLayout(@NonNull ViewGroup container, MediaFile  mediaFile) {
            // Inflated unattached and then added explicitly, since PagerAdapter expects
            // instantiateItem to add its page to the container.
            final ViewGroup galleryImageView = (ViewGroup) mLayoutInflater.inflate(R.layout.full_screen_image, container, false);
            // Tapping the page flips the bars based on the activity's current flag.
            galleryImageView.setOnClickListener(v -> {
                if (getOuterActivity().mSystemBarsVisible) {
                    getOuterActivity().hideSystemBars();
                } else {
                    getOuterActivity().showSystemBars();
                }
            });
            setupImageInfoForViews(mediaFile, galleryImageView);
            container.addView(galleryImageView);
            return galleryImageView;
        }

        protected void setupImageInfoForViews(MediaFile mediaFile, ViewGroup galleryImageView) {
            TouchImageView imageView = galleryImageView.findViewById(R.id.fsi_imageView);
            ProgressBar progressBar = galleryImageView.findViewById(R.id.fsi_image_loading);
            try {
                // The image view and spinner go to the cache together with the callback, which
                // hides the spinner on success and shows a toast on failure.
                ImageCache.getInstance().fetchPictureForGallery(mediaFile.getUri(), imageView,
                        new MediaLoadCallback(GalleryMediaFullScreenAdapter.this, imageView, progressBar));
            } catch (Exception e) {
                // If the fetch call itself throws, only a toast is shown and the spinner stays
                // visible.
                Toast.makeText(LanvodexApplication.getContext(), LanvodexApplication.getContext().getString(R.string.gallery_pic_error),
                        Toast.LENGTH_SHORT).show();
            }
        }

        private ViewGroup createVideoLayout(@NonNull ViewGroup container, MediaFile  mediaFile) {
            final ViewGroup videoViewParent = (ViewGroup) mLayoutInflater.inflate(R.layout.full_screen_video, container, false);
            final VideoView videoView = videoViewParent.findViewById(R.id.fs_videoView);
            final ImageView thumbnail = videoViewParent.findViewById(R.id.fs_thumbnail);
            final ImageButton play = videoViewParent.findViewById(R.id.fs_play);
            // Sets the video URI now and defers the thumbnail fetch to the thumbnail's first
            // layout.
            setupVideoInfoForViews(mediaFile, videoView, thumbnail);
            videoViewParent.setOnClickListener(v -> {
                if (getOuterActivity().mSystemBarsVisible) {
                    getOuterActivity().hideSystemBars();
                } else {
                    getOuterActivity().showSystemBars();
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // After playback ends, the thumbnail and play button come back and the button
                    // is marked not activated, ready for another start.
                    play.setVisibility(View.VISIBLE);
                    play.setActivated(false);
                    thumbnail.setVisibility(View.VISIBLE);
                }
            });
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starting hides the button and thumbnail so only the video shows; pausing
                    // only clears the activated state.
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        view.setActivated(false);
                    } else {
                        videoView.start();
                        view.setActivated(true);
                        view.setVisibility(View.GONE);
                        thumbnail.setVisibility(View.GONE);
                    }
                }
            });
            container.addView(videoViewParent);
            return videoViewParent;
        }

        protected void setupVideoInfoForViews(MediaFile mediaFile, VideoView videoView, ImageView thumbnail) {
            thumbnail.getViewTreeObserver().addOnGlobalLayoutListener(new MyOnGlobalLayoutListener(mediaFile, thumbnail));
            videoView.setVideoURI(mediaFile.getUri());
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the view that instantiateItem added; the object key is that same view.
            container.removeView((View) object);
        }

        /**
         * One-shot layout listener that loads a video page's thumbnail image.
         */
        private class MyOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

            private final MediaFile mediaFile;
            private final ImageView thumbnail;

            public MyOnGlobalLayoutListener(MediaFile mediaFile, ImageView thumbnail) {
                this.mediaFile = mediaFile;
                this.thumbnail = thumbnail;
            }

            @Override
            public void onGlobalLayout() {
                // Prefers the stored thumbnail path and falls back to the video's own URI when
                // there is none.
                if (mediaFile.getThumbnailPath() != null) {
                    ImageCache.getInstance().fetchPictureForGallery(mediaFile.getThumbnailPath(), thumbnail);
                } else {
                    ImageCache.getInstance().fetchPictureForGallery(mediaFile.getUri(), thumbnail);
                }

                // Unregistering here keeps later layout passes from fetching the same image again.
                thumbnail.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }

        /**
         * Gives the page listeners a named handle on the enclosing activity's bar flag and
         * methods.
         */
        private MediaFullScreenActivity getOuterActivity() {
            return MediaFullScreenActivity.this;
        }

    }

}
