/*
 * Shows the images of one conversation thread full-screen in a swipeable pager. The image list
 * comes from one of two sources. With the remote-config flag on, an ImageFlipperViewModel supplies
 * it. Otherwise a background loader reads a message cursor. Either way the list goes through
 * refreshAdapter into dataSet, which the pager adapter, the menu, save/share and deletions all
 * read. Hidden-message notifications (from the ViewModel or from the message broker) remove
 * entries from that list. Tapping an image toggles the system bars, action bar and top scrim, and
 * predictive back intercepts while the bars are hidden.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ImageControl.ImageFileHelper;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.BundleBuilder;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.Utils.PermUtils;
import com.norvibex.lanvodex.Utils.PredictiveBackController;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class ImageFlipper extends LanvodexActivity implements FullScreenImageFragment.Listener {

    private static final RVLog logger = new RVLog(ImageFlipper.class.getSimpleName());
    /**
     * Loader id given to restartLoader; restarting under the same id replaces any earlier load
     * this activity started.
     */
    private static final int LOADER_DATA_SET = 111;

    /**
     * Repository used instead of the default one when set, e.g. by tests.
     */
    static ImageFlipperRepository repositoryForTest;

    /** True when the ViewModel path is enabled by remote config; legacy cursor path otherwise. */
    private boolean vmPathEnabled;

    /** ViewModel path only. */
    private ImageFlipperViewModel viewModel;

    /**
     * Null until the first data set arrives; after that it is the single list behind the pager,
     * the page counter, save/share and deletions, and it is mutated in place by deleteImageWithId.
     */
    private List<ImageInfoHolder> dataSet;

    private HackyViewPager mPager;
    private PagerAdapter adapter;
    /**
     * Taken from the launching intent; used only on the first data delivery to jump the pager to
     * the tapped image.
     */
    private String messageIdClicked;
    /**
     * Comes from the intent, or from the controller's active thread when the extra is empty; stays
     * null when the intent has no extras at all.
     */
    private String threadId;
    /**
     * Guards the browse analytics event so it is sent at most once per activity instance.
     */
    private boolean isPicScrolled = false;

    @Override
    protected boolean shouldIncludeActionBarInTheme() {
        // True only before VanillaIceCream, where the theme supplies the action bar; on newer
        // versions onCreate installs the layout's Toolbar instead.
        return BuildConfigUtil.Companion.isLesserThanVanillaIceCream();
    }

    // Whether the system bars and action bar are currently shown. While they are
    // hidden, the {@link #predictiveBack} controller intercepts back to show them again.
    private boolean mSystemBarsVisible = true;

    // Predictive back handling, kept in sync with the system bars visibility.
    // See {@link PredictiveBackController}.
    private PredictiveBackController predictiveBack;

    /**
     * Order matters: the layout and pager must exist before back handling, the action bar and data
     * loading touch them, and the data source chosen here also decides broker registration in
     * onStart/onStop.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once per creation, so a config change mid-session does not switch paths for this
        // instance.
        vmPathEnabled = FirebaseRemoteConfigManager.isConversationDetailViewModelEnabled();

        // Draw edge-to-edge on every platform path.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        setContentView(R.layout.picture_flipper);
        mPager = findViewById(R.id.picture_swipe_view);

        // Runs while mSystemBarsVisible is still true, so back is not intercepted until the bars
        // are first hidden.
        setupPredictiveBackHandling();

        BaseBundle extras = getIntent().getExtras();
        if (extras != null) {
            messageIdClicked = extras.getString("message_id");
            threadId = extras.getString("thread_id");
            // Fallback applies only when extras exist; an intent with no extras leaves threadId
            // null.
            if (TextUtils.isEmpty(threadId)) {
                threadId = ConversationController.getInstance().getActiveThreadId();
            }
        }

        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            // Legacy path: the theme keeps the platform action bar.
            setupActionBar(R.string.image_flipper_title);
        } else {
            // Edge-to-edge path: the scrim sits behind the status bar and is hidden and shown
            // together with the bars.
            applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim));

            // Edge-to-edge path: install the Toolbar declared in picture_flipper.xml
            // as the AppCompat action bar, then apply the title and Up-affordance.
            setSupportActionBar(findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(R.string.image_flipper_title);
            }
        }

        // The ViewModel path reports images and hidden ids through LiveData bindings; the legacy
        // path loads once through the loader and relies on broker callbacks for hides.
        if (vmPathEnabled) {
            viewModel = createViewModel();
            bindViewModel();
            viewModel.load();
        } else {
            loadCursor();
        }

        // The page listener is installed after loading starts, but it only acts on scroll events,
        // which cannot happen before the adapter is set.
        customizePager();
        // Hide the bars after a short delay.
        new Handler(Looper.getMainLooper())
                .postDelayed(this::hideSystemBars, 2000L);

        LanvodexApplication.getInstance().trackMixPanelEvent("/message_details/view_photo", null);
    }

    /**
     * Hides the status bar scrim alongside the system bars. No-op before VanillaIceCream.
     */
    private void hideTopScrim() {
        if (!BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            View scrim = findViewById(R.id.cdl_status_bar_scrim);
            if (scrim != null) {
                scrim.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Counterpart of {@link #hideTopScrim()}: re-shows the top-scrim whenever the system bars reveal.
     */
    private void showTopScrim() {
        if (!BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            View scrim = findViewById(R.id.cdl_status_bar_scrim);
            if (scrim != null) {
                scrim.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only the legacy cursor path listens for hidden-message broadcasts here;
        // the ViewModel path gets them from the ViewModel.
        if (!vmPathEnabled) {
            // Registered in onStart and removed in onStop with the same thread id, so hidden
            // notifications reach handleMessage only while the activity is started.
            MessageBroker.registerObserverForNativeMessage(this,
                    "hidden", threadId, true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!vmPathEnabled) {
            MessageBroker.registerObserverForNativeMessage(this,
                    "hidden", threadId, false);
        }
    }

    /**
     * Attaches the predictive-back controller, which shows the system bars on back
     * while they are hidden.
     */
    private void setupPredictiveBackHandling() {
        // Back while the bars are hidden calls showSystemBars instead of leaving; interception is
        // toggled through syncPredictiveBackState.
        predictiveBack = PredictiveBackController.attach(
                this,
                getOnBackPressedDispatcher(),
                this::showSystemBars
        );
        syncPredictiveBackState();
    }

    /**
     * Must run after every change to mSystemBarsVisible: intercepting is true exactly when the
     * bars are hidden.
     */
    private void syncPredictiveBackState() {
        if (predictiveBack != null) {
            predictiveBack.setIntercepting(!mSystemBarsVisible);
        }
    }

    /**
     * Hides status and navigation bars, the action bar and the top scrim, then resizes the pager
     * to use the freed space.
     */
    private void hideSystemBars() {

        WindowInsetsControllerCompat wic = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Returning here leaves mSystemBarsVisible and back interception unchanged.
        if (wic == null) {
            return;
        }

        // A swipe from the edge shows the bars only temporarily; it does not call showSystemBars
        // or change mSystemBarsVisible.
        wic.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        wic.hide(WindowInsetsCompat.Type.systemBars());

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Pager sizing follows the chrome: on the legacy path remove the system bar
        // insets; on the edge-to-edge path drop the top margin kept for the Toolbar.
        if (mPager != null && BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            removeSystemBarInsets(mPager);
        } else if (mPager != null && !BuildConfigUtil.Companion.isLesserThanVanillaIceCream()
                && mPager.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp =
                    (ViewGroup.MarginLayoutParams) mPager.getLayoutParams();
            lp.topMargin = 0;
            mPager.setLayoutParams(lp);
        }

        hideTopScrim();

        mSystemBarsVisible = false;
        syncPredictiveBackState();
    }

    /**
     * Mirror of hideSystemBars: restores the bars, action bar, pager spacing and scrim, then stops
     * back interception.
     */
    private void showSystemBars() {
        WindowInsetsControllerCompat wic = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (wic == null) {
            return;
        }

        wic.show(WindowInsetsCompat.Type.systemBars());

        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }

        if (mPager != null && BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            insertSystemBarInsetsBase(mPager);
        } else if (mPager != null && !BuildConfigUtil.Companion.isLesserThanVanillaIceCream()
                && mPager.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            // Re-apply the ?attr/actionBarSize topMargin collapsed in hideSystemBars().
            ViewGroup.MarginLayoutParams lp =
                    (ViewGroup.MarginLayoutParams) mPager.getLayoutParams();
            TypedValue tv = new TypedValue();
            // The theme attribute is converted to pixels; for example, 56dp on a density 2.0
            // screen gives a 112px top margin. If the attribute does not resolve, the margin is 0
            // and the pager may sit under the Toolbar.
            if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                lp.topMargin = TypedValue.complexToDimensionPixelSize(
                        tv.data, getResources().getDisplayMetrics());
            } else {
                lp.topMargin = 0;
            }
            mPager.setLayoutParams(lp);
        }

        showTopScrim();

        mSystemBarsVisible = true;
        syncPredictiveBackState();
    }

    private void customizePager() {
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // The first onPageScrolled call of the instance logs the browse event; later
                // scrolls skip it.
                if (!isPicScrolled) {
                    LanvodexApplication.getInstance().trackMixPanelEvent("/message_details/browse_photo", null);
                    isPicScrolled = true;
                }
            }

            @Override
            public void onPageSelected(int i) {
                // Re-runs onCreateOptionsMenu so save/share visibility is rechecked for the newly
                // selected page.
                invalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // Updates the "n of m" title on each scroll state change, including when a swipe
                // settles.
                togglePageNumber();
            }

        });
    }

    private void loadCursor() {
        // DataSetLoader does not start loading by itself, so forceLoad is needed to run
        // loadInBackground.
        getSupportLoaderManager()
                .restartLoader(LOADER_DATA_SET,
                        new BundleBuilder().putString("thread_id", threadId).build(),
                        new DataSetLoaderCallbacks(this)).forceLoad();
    }

    // ---------- ViewModel path ----------

    private ImageFlipperViewModel createViewModel() {
        // A test repository, when set, replaces the broker-backed one.
        final ImageFlipperRepository repository = repositoryForTest != null
                ? repositoryForTest
                : new BrokerImageFlipperRepository();
        // A missing thread id becomes an empty string because the ViewModel takes a non-null id.
        final String tid = threadId != null ? threadId : "";
        // The factory runs only when the activity's ViewModelStore has no instance yet. After a
        // configuration change the existing ViewModel, with its original thread id, is returned.
        return new ViewModelProvider(this, new ViewModelProvider.Factory() {
            @SuppressWarnings("unchecked")
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                return (T) new ImageFlipperViewModel(tid, repository);
            }
        }).get(ImageFlipperViewModel.class);
    }

    private void bindViewModel() {
        // Image lists go to offerImages; each hidden message id goes to deleteImageWithId, the
        // same handler the broker path uses.
        VmStateBinder.bind(this, viewModel.getImages(), this::offerImages);
        VmStateBinder.bind(this, viewModel.getHiddenMessages(), this::deleteImageWithId);
    }

    /**
     * Converts each FlipperImage into an ImageInfoHolder and replaces dataSet with the new list; a
     * null emission is ignored and keeps the current pages.
     */
    private void offerImages(@Nullable List<FlipperImage> images) {
        if (images == null) {
            return;
        }
        List<ImageInfoHolder> holders = new ArrayList<>(images.size());
        for (FlipperImage img : images) {
            ImageInfoHolder h = new ImageInfoHolder();
            h.messageId = img.getMessageId();
            h.sentFrom = img.getSentFrom();
            h.contentJson = img.getContentJson();
            holders.add(h);
        }
        refreshAdapter(holders);
        // Re-evaluate save/share menu visibility now that the data set has
        // landed, as the loader path does in onLoadFinished.
        supportInvalidateOptionsMenu();
    }

    /**
     * Save and share appear once any data set has arrived, even an empty one, unless the thread is
     * a private hotline or a private group chat.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.picture_view_menu, menu);

        MenuItem save = menu.findItem(R.id.save), share = menu.findItem(R.id.share);
        if (dataSet != null && !Utils.isPrivateHotLine(threadId) && !Utils.isPrivateGroupChat(threadId)) {
            save.setVisible(true);
            share.setVisible(true);
        } else {
            save.setVisible(false);
            share.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected String getMixpanelFromProp() {
        return "image_video_list";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 retries the save; other codes are ignored.
        switch (requestCode) {
            case 1: {
                // On Tiramisu and later the save proceeds whatever the grant result is.
                if (BuildConfigUtil.Companion.isTiramasuOrGreater()) {
                    saveImage();
                } else {
                    // The grant is looked up by the write permission's index, so the order in
                    // which permissions were requested does not matter; a cancelled request gives
                    // empty arrays and shows the error toast.
                    int indexOfWritePerm = ArrayUtils.indexOf(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // If request is cancelled, the result arrays are empty.
                    if (ArrayUtils.isNotEmpty(grantResults) &&
                            indexOfWritePerm != ArrayUtils.INDEX_NOT_FOUND &&
                            grantResults[indexOfWritePerm] == PackageManager.PERMISSION_GRANTED
                    ) {

                        // permission was granted
                        saveImage();

                    } else {

                        // permission denied, show error message
                        Toast.makeText(this, R.string.save_failed_perm_needed, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save:
                //verify storage permission
                if (BuildConfigUtil.Companion.isAndroidVersionGreaterThanP() || PermUtils.isWriteExternalStorageAvailable(this)) {
                    saveImage();
                } else {
                    PermUtils.requestForWriteStorage(this);
                }

                return true;
            case R.id.share:
                shareImage();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Nullable
    private ImageInfoHolder holderAtPosition(int position) {
        // Returns null while no data set exists or when the index is negative or not below the
        // list size, which makes save and share no-ops.
        if (dataSet == null || position < 0 || position >= dataSet.size()) {
            return null;
        }
        return dataSet.get(mPager.getCurrentItem());
    }

    private void saveImage() {
        ImageInfoHolder holder = holderAtPosition(mPager.getCurrentItem());
        if (holder == null) {
            return;
        }
        // The GIF flag from the content JSON is passed so the helper can handle animated images
        // differently.
        ImageFileHelper.saveImage(this, holder.messageId, holder.isGif());
    }

    private void shareImage() {
        ImageInfoHolder holder = holderAtPosition(mPager.getCurrentItem());
        if (holder == null) {
            return;
        }
        ImageFileHelper.shareImage(this, holder.messageId, holder.isGif());
    }

    /**
     * Passes the 1-based position and the list size; for example, item index 2 of 10 images gives
     * 3 and 10.
     */
    private void togglePageNumber() {
        setupActionBar(getString(R.string.counter_of, mPager.getCurrentItem() + 1, dataSet.size()));
    }

    private void refreshAdapter(List<ImageInfoHolder> dataSet) {
        // Captured before assignment so the jump to the tapped image happens only on the first
        // delivery; later refreshes keep the user's page.
        boolean firstSet = this.dataSet == null;
        this.dataSet = dataSet;
        if (adapter == null) {
            // The adapter is created lazily on the first data set; after that,
            // notifyDataSetChanged is enough because the adapter reads dataSet directly.
            adapter = new PicturesAdapter(getSupportFragmentManager());
            mPager.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        if (firstSet && !TextUtils.isEmpty(messageIdClicked)) {
            int findPosition = findPositionOfMessage(messageIdClicked);
            if (findPosition != -1) {
                // Animated jump; the page counter is refreshed just below.
                mPager.setCurrentItem(findPosition, true);
            }
        }
        togglePageNumber();
    }

    /**
     * Linear scan returning the first index whose messageId equals the given id, or -1; dataSet
     * must be non-null.
     */
    private int findPositionOfMessage(String messageId) {
        for (int pos = 0; pos < dataSet.size(); pos++) {
            if (dataSet.get(pos).messageId.equals(messageId)) {
                return pos;
            }
        }
        return -1;
    }

    @Override
    public void handleMessage(final String type, final Object message) {
        super.handleMessage(type, message);
        // Broker callbacks may arrive off the main thread, so the removal is posted to the UI
        // thread before touching the list and the pager.
        if (type.equals("hidden")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (message != null && message instanceof ContentValues) {
                        String messageId = ((ContentValues) message).getAsString("message_id");
                        deleteImageWithId(messageId);
                    }
                }
            });
        }
    }

    /**
     * Removes a hidden image and keeps the viewer on the image that was showing. For example, with
     * [A, B, C, D] showing C at index 2, hiding B gives [A, C, D]; C is then found at index 1 and
     * selected without animation.
     */
    private void deleteImageWithId(String messageId) {
        if (dataSet == null) {
            return;
        }
        int currentPosition = mPager.getCurrentItem();
        ImageInfoHolder currentImage = null;
        // The current image is captured before the removal, because indexes shift afterwards.
        if (currentPosition < dataSet.size()) {
            currentImage = dataSet.get(currentPosition);
        }

        int deletePosition = findPositionOfMessage(messageId);
        if (deletePosition != -1) {
            dataSet.remove(deletePosition);
            adapter.notifyDataSetChanged();
            togglePageNumber();
        }

        // When the hidden image is the one on screen, no repositioning is done and the pager shows
        // whatever now occupies that index.
        if (currentImage != null && !StringUtils.equals(currentImage.messageId, messageId)) {
            //This position is already displayed during delete.
            //Only refresh position if items before this position is deleted.
            int newPosition = findPositionOfMessage(currentImage.messageId);
            if (newPosition != -1) {
                mPager.setCurrentItem(newPosition, false);
            }
        }
    }

    @Override
    public void onImageTap(String messageId) {
        // The action bar's visibility decides the toggle; with no action bar every tap calls
        // showSystemBars.
        if (getSupportActionBar() != null && getSupportActionBar().isShowing()) {
            hideSystemBars();
        } else {
            showSystemBars();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drop the pager adapter and its page listeners.
        adapter = null;
        // Listeners are removed so the pager no longer calls back into this activity after it is
        // destroyed.
        mPager.clearOnPageChangeListeners();

    }

    /**
     * Static and holding the activity through a WeakReference, so a load that finishes after the
     * activity is gone does not keep it reachable and is dropped.
     */
    private static class DataSetLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<ImageInfoHolder>> {
        private WeakReference<ImageFlipper> imageFlipperRef;

        DataSetLoaderCallbacks(ImageFlipper imageFlipper) {
            this.imageFlipperRef = new WeakReference<>(imageFlipper);
        }

        public Loader<List<ImageInfoHolder>> onCreateLoader(int id, final Bundle args) {
            ImageFlipper imageFlipper = imageFlipperRef.get();
            String threadId = args.getString("thread_id");
            // Returns null when the activity is gone or the bundle has no thread_id, which happens
            // when the activity's threadId is null.
            if (imageFlipper != null && threadId != null) {
                return new DataSetLoader(imageFlipper, threadId);
            }
            return null;
        }

        @Override
        public void onLoadFinished(Loader<List<ImageInfoHolder>> loader, List<ImageInfoHolder> imageDataSet) {
            ImageFlipper imageFlipper = imageFlipperRef.get();
            // Delivers the list to refreshAdapter and then rebuilds the menu, so save/share appear
            // once data exists.
            if (imageFlipper != null) {
                imageFlipper.refreshAdapter(imageDataSet);
                imageFlipper.supportInvalidateOptionsMenu();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<ImageInfoHolder>> loader) {

        }
    }

    /**
     * Inner class that reads the activity's dataSet directly; each page is a
     * FullScreenImageFragment whose state the base class saves and restores.
     */
    private class PicturesAdapter extends FragmentStatePagerAdapter {

        PicturesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            ImageInfoHolder info = dataSet.get(i);
            // The content JSON is passed to the fragment as a string.
            return FullScreenImageFragment.newInstance(info.messageId, info.sentFrom, info.contentJson.toString());
        }


        @Override
        public int getCount() {
            if (dataSet != null) {
                return dataSet.size();
            } else {
                return 0;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged,
            // so removed images disappear and shifted positions are rebuilt.
            return PagerAdapter.POSITION_NONE;
        }
    }

    /**
     * Runs the thread's image query on a background thread and turns each cursor row into an
     * ImageInfoHolder.
     */
    private static class DataSetLoader extends AsyncTaskLoader<List<ImageInfoHolder>> {
        String threadId;

        DataSetLoader(Context context, String threadId) {
            super(context);
            this.threadId = threadId;
        }

        @Override
        public List<ImageInfoHolder> loadInBackground() {
            Cursor cursor = null;
            List<ImageInfoHolder> set = new ArrayList<>();
            try {
                cursor = MessageController.getInstance().getAllImagesForThreadId(threadId);
                // A null cursor gives an empty list; the finally block closes the cursor even if
                // reading a row throws.
                while (cursor != null && cursor.moveToNext()) {
                    // Skip deleted messages
                    if (cursor.getInt(8) == 1) {
                        continue;
                    }
                    ImageInfoHolder imageInfoHolder = new ImageInfoHolder();
                    // Columns 1 and 4 give the id and sender; column 30 is parsed into the content
                    // JSON.
                    imageInfoHolder.messageId = cursor.getString(1);
                    imageInfoHolder.sentFrom = cursor.getString(4);
                    imageInfoHolder.contentJson = MessageHeader.getContentJsonFromString(cursor.getString(30));
                    set.add(imageInfoHolder);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return set;
        }
    }

    private final static class ImageFlipperPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            final float normalizedPosition = position;
            View pictureParent = page.findViewById(R.id.pv_imageView);
            if (pictureParent != null) {
                if (normalizedPosition > -1 && normalizedPosition < 1) {
                    page.setAlpha(0);
                    pictureParent.setTranslationX(-(pictureParent.getWidth() * normalizedPosition * .8f));
                    final float scaleFactor = ((float) page.getWidth() - 2) / page.getWidth();
                    if (normalizedPosition == 0) {
                        page.setAlpha(1);
                        page.setScaleX(1);
                        page.setScaleY(1);
                    } else {
                        page.setAlpha(1 - Math.abs(position));
                        page.setScaleX(scaleFactor);
                        page.setScaleY(scaleFactor);
                    }
                }
            }
        }
    }
}
