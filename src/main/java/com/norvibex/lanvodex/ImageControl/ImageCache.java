/*
 * Loads, caches and hands out images through Glide, either into views, app widgets and callbacks
 * or as blocking Bitmap and File results on worker threads. One lazily built singleton holds the
 * Glide instance and request manager. It prepends custom loaders so that LanvodexImage and
 * MediaStoreVideoThumbnail models are fetched by app code. The theme-driven stub bitmaps set by
 * setAvatarCache serve as placeholders, and getDrawable wraps each in a BitmapDrawable that is
 * reused. As the image storage client registered with StorageManager, it also purges old files
 * from Glide's photo cache folder. The static helpers decode, downscale, rotate and thumbnail
 * bitmaps without using Glide.
 */
package com.norvibex.lanvodex.ImageControl;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.AppWidgetTarget;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.norvibex.lanvodex.Preferences.Preferences;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Settings.ThemeUtils;
import com.norvibex.lanvodex.StorageControl.AbstractStorageClientClasses;
import com.norvibex.lanvodex.StorageControl.STORAGE_TYPES;
import com.norvibex.lanvodex.StorageControl.StorageManager;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.contacts.BasicProfile;
import com.norvibex.lanvodex.contacts.Profile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class ImageCache extends AbstractStorageClientClasses {
    static RVLog logger = new RVLog("ImageCache");
    private final StorageManager mStorageManager;

    private final Context VOXERCONTEXT;
    private final LanvodexApplication VOXERINSTANCE;
    /**
     * Written only inside the synchronized getInstance and set to null by destroy; volatile makes
     * a reset by one thread visible to readers on others.
     */
    private static volatile ImageCache singleton;
    private Glide mGlideInstance;
    private RequestManager mGlideRequestManager;
    public static final String FOLDER_NAME = "LanvodexImages";
    /**
     * These stubs are set from the current theme by setAvatarCache and stay null until it runs.
     * getDrawable matches placeholders against them by reference, not by pixel content.
     */
    public static Bitmap stubProfileBitmap;
    public static Bitmap stubTeamBitmap;
    public static Bitmap stubMsgInBitmap;
    public static Bitmap stubMsgOutBitmap;
    public static Bitmap stubNavProfileBitmap;
    public static Drawable stubProfileDrawable;
    public static Drawable stubNavProfileDrawable;
    public static Drawable stubTeamDrawable;
    public static Drawable stubMsgInDrawable;
    public static Drawable stubMsgOutDrawable;
    /**
     * This bound is used twice: as the target box for getImageFromLocalStorage and
     * fetchVideoThumbnail, and as the limit that calculateSampleSize halves decoded dimensions
     * down to.
     */
    public static final int SCALED_WIDTH = 1280;
    public static final int SCALED_HEIGHT = 1280;
    private static final int ANIMATED_SCALED_WIDTH = 500;
    private static final int ANIMATED_SCALED_HEIGHT = 500;
    /**
     * Profile pictures are fitted within a 400×400 box. This holds for the circle-cropped resource
     * bitmap, for the downscale in createProfilePicture and for the override in
     * readNewProfilePicture.
     */
    public static final int PP_REQUIRED_SIZE = 400;
    private static final int NOTIF_LARGE_ICON_WIDTH = 400;
    private static final int NOTIF_LARGE_ICON_HEIGHT = 400;
    public static final int IMAGE_QUALITY = 90;
    public static final String GALLERY_TEMPORARY_IMAGE = "gallery_image";
    public static final String LRG_IMG_PREFIX = "lrg_";
    public static final String PROFILE_PICTURE = "profile_picture_";
    private static final String TEMP_IMGLOAD_FILE_PREFIX = "imgload_";
    /**
     * Set from Glide's photo cache folder during initializeGlide. getInternalStorageDir resolves
     * image ids against it, so it is null until the first getInstance call.
     */
    public static String InternalFileCachePath;
    public static final String URL_TYPE_LANVODEX = "lanvodex";
    public static final String URL_TYPE_HTTP = "http";
    public static final String URL_TYPE_HTTPS = "https";
    public static final String URL_TYPE_FILE = "file";
    public static final String URL_TYPE_CONTENT = "content";
    public static final String JPEG_EXTEN = ".jpg";
    
    /**
     * This is measured in seconds and used as the blocking wait for notification and wear icons,
     * so a slow fetch gives null instead of holding up the notification.
     */
    private static final int NOTIFICATION_IMAGE_FETCH_TIMEOUT = 2;

    /**
     * Blocking Glide calls that carry a timeout wait this many seconds and then throw
     * TimeoutException. The getImageFromLocalStorage wrappers turn that into a null result.
     */
    private static final int GLIDE_GET_TIMEOUT_SECONDS = 10;
    public static int DUMMY_LOOP_COUNT = -1;

    /**
     * The constructor sets this to an empty array, so fetchBlurredProfilePictureWithSignature
     * applies no transform unless entries are added here.
     */
    private final BitmapTransformation[] defaultBlurBitmapTransformations;

    /**
     * The order here matters: Glide is set up before this object registers with StorageManager, so
     * a purge request that arrives through that registration finds mGlideInstance and
     * InternalFileCachePath already set.
     */
    private ImageCache() {
        VOXERCONTEXT = LanvodexApplication.getContext();
        VOXERINSTANCE = LanvodexApplication.getInstance();
        this.mStorageManager = StorageManager.getInstance();
        defaultBlurBitmapTransformations = new BitmapTransformation[]{};
        initializeGlide();
        registerToStorageManager(mStorageManager);

        // The module is built with argument 0. When the component supplies a cleaner, its periodic
        // cleanup job is cancelled; with a null cleaner, nothing is removed.
        ImageCacheCleanerComponent imageCacheCleanerComponent = DaggerImageCacheCleanerComponent.builder()
                .imageCacheCleanerModule(new ImageCacheCleanerModule(0)).build();
        ImageCacheCleanerInterface imageCacheCleanerInterface = imageCacheCleanerComponent.getImageCacheCleanerImpl();
        if (null != imageCacheCleanerInterface) {
            imageCacheCleanerInterface.removePeriodicCacheCleanupJob(LanvodexApplication.getContext());
        }
    }

    /**
     * The method is synchronized, so concurrent first callers build only one instance. After
     * destroy, the next call builds a fresh instance, which runs initializeGlide and registration
     * again.
     */
    public static synchronized ImageCache getInstance() {
        if (null == singleton) {
            singleton = new ImageCache();
        }
        return singleton;
    }

    /**
     * This call blocks until Glide finishes, so it must run off the main thread, since Glide's
     * future get refuses the main thread. The circle crop is cached on disk as a transformed
     * resource, so later calls for the same id and size skip the decode.
     */
    public Bitmap getRoundedBitmapForResource(@DrawableRes int resourceId) throws InterruptedException, ExecutionException {
        RequestBuilder<Bitmap> mRequestedBitmapBuilder;

        mRequestedBitmapBuilder =
                mGlideRequestManager
                        .asBitmap()
                        .load(resourceId)
                        .apply(RequestOptions.circleCropTransform())
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        ;
        return mRequestedBitmapBuilder.submit(PP_REQUIRED_SIZE, PP_REQUIRED_SIZE).get();
    }

    /**
     * prepend puts these loaders ahead of Glide's default loaders for the same model type. Any
     * LanvodexImage or MediaStoreVideoThumbnail request therefore goes through the app's loaders
     * to get its InputStream.
     */
    private void initializeGlide() {
        mGlideInstance = Glide.get(VOXERCONTEXT);
        mGlideInstance.getRegistry()
                .prepend(LanvodexImage.class, InputStream.class, new LanvodexImageLoader.Factory<>())
                .prepend(MediaStoreVideoThumbnail.class, InputStream.class, new LanvodexMediaStoreStreamLoader.Factory<>());
        mGlideRequestManager = Glide.with(VOXERCONTEXT);
        // This is the folder that removeOldCacheItems later scans and that getInternalStorageDir
        // resolves ids against.
        InternalFileCachePath = getFileCache(VOXERCONTEXT).toString();
        // This wraps whatever stubProfileBitmap holds at this point, which may still be null.
        // setAvatarCache later clears the drawable so that getDrawable rebuilds it from the new
        // bitmap.
        stubProfileDrawable = new BitmapDrawable(VOXERCONTEXT.getResources(), stubProfileBitmap);
    }

    private void runOnUiThread(Runnable r) {
        VOXERINSTANCE.runOnUiThread(r);
    }

    /**
     * The level is passed straight to Glide, which shrinks its memory cache and bitmap pool based
     * on that value.
     */
    public void trimMemoryUsage(int level) {
        mGlideInstance.trimMemory(level);
    }

    /**
     * A fresh Theme is built from the user's selected theme id, so the avatar attributes resolve
     * to the current theme's drawables, not to those of any one Activity.
     */
    public void setAvatarCache() {
        TypedValue tvDefaultAvatar = new TypedValue();
        TypedValue tvGroupAvatar = new TypedValue();
        TypedValue tvMsgInAvatar = new TypedValue();
        TypedValue tvMsgOutAvatar = new TypedValue();
        TypedValue tvNavMenuAvatar = new TypedValue();

        Resources resources = VOXERINSTANCE.getResources();
        Resources.Theme currentTheme = resources.newTheme();
        currentTheme.applyStyle(Preferences.THEMES.THEMEIDMAP[ThemeUtils.getCurrentThemeId()].mainThemeRsrcId, true);

        currentTheme.resolveAttribute(R.attr.avatarDefault, tvDefaultAvatar, true);
        stubProfileBitmap = BitmapFactory.decodeResource(resources, tvDefaultAvatar.resourceId);

        currentTheme.resolveAttribute(R.attr.avatarGroup, tvGroupAvatar, true);
        stubTeamBitmap = BitmapFactory.decodeResource(resources, tvGroupAvatar.resourceId);

        currentTheme.resolveAttribute(R.attr.chatdetailImageMessageIn, tvMsgInAvatar, true);
        stubMsgInBitmap = BitmapFactory.decodeResource(resources, tvMsgInAvatar.resourceId);

        currentTheme.resolveAttribute(R.attr.chatdetailImageMessageOut, tvMsgOutAvatar, true);
        stubMsgOutBitmap = BitmapFactory.decodeResource(resources, tvMsgOutAvatar.resourceId);

        currentTheme.resolveAttribute(R.attr.navigationDrawerDefaultProfileIcon, tvNavMenuAvatar, true);
        stubNavProfileBitmap = BitmapFactory.decodeResource(resources, tvNavMenuAvatar.resourceId);

        // The cached placeholder drawables still wrap the old bitmaps. Clearing them makes
        // getDrawable create new wrappers around the bitmaps just decoded.
        stubProfileDrawable = null;
        stubNavProfileDrawable = null;
        stubTeamDrawable = null;
        stubMsgInDrawable = null;
        stubMsgOutDrawable = null;
    }

    /**
     * The default placeholder is the profile stub. Because getDrawable maps a null bitmap to the
     * same entry, this still works before setAvatarCache has run.
     */
    public void getImage(String url, ImageView view) {
        getImage(url, view, ImageCache.stubProfileBitmap);
    }

    public void getImage(String url, ImageView view, Bitmap placeHolderBitmap) {
        getImage(url, null, view, placeHolderBitmap);
    }

    /**
     * An empty url returns early without touching the view, so the view keeps whatever image it
     * showed before.
     */
    private void getImage(String url, String tag, ImageView view, Bitmap placeHolderBitmap) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The -1 retry count becomes 0 in the DefaultRequestListener that fetchImage attaches.
        // This is the only getImage path that enables the cross-fade.
        fetchImage(new LanvodexImage(url), tag, view, placeHolderBitmap, true, -1, null);
    }

    /**
     * url is the cache identity and loadPath is where LanvodexImageLoader reads from. The tag
     * becomes a signature, so a new tag forces a fresh fetch for the same url.
     */
    private void getImage(String url, String loadPath, String tag, ImageView view, Bitmap placeHolderBitmap) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        fetchImage(new LanvodexImage(url, loadPath), tag, view, placeHolderBitmap);
    }

    /**
     * This warms Glide's memory and disk caches without a target view. The request is built on the
     * UI thread, and null models are dropped there.
     */
    private <T> void getImageInternal(final T url, final String tag) {
        runOnUiThread(() -> {
            if (url == null) {
                return;
            }

            final RequestBuilder<Drawable> mRequestedBitmapBuilder =
                    mGlideRequestManager
                            .load(url)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
            ;

            if (tag != null) {
                // The tag is mixed into the cache key. A request with a different tag, such as a
                // newer picture timestamp, misses the entry stored under the old one.
                mRequestedBitmapBuilder.signature(new ObjectKey(tag));
            }
            mRequestedBitmapBuilder.submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
        });
    }

    public void downloadImage(final String url) {
        downloadImage(new LanvodexImage(url));
    }

    /**
     * downloadOnly stores only the source data in the disk cache and decodes nothing; the returned
     * future is discarded.
     */
    private <T> void downloadImage(final T url) {
        mGlideRequestManager
                .downloadOnly()
                .load(url)
                .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
    }

    public void getProfileImage(BasicProfile profile, ImageView view) {
        getProfileImage(profile, view, ImageCache.stubProfileBitmap);
    }

    /**
     * The profile's user id gives the cache id, and the image URL gives the load path. The picture
     * timestamp acts as the signature, so each new picture upload gets its own cache entry.
     */
    public void getProfileImage(BasicProfile profile, ImageView view, Bitmap placeHolderBitmap) {
        if (profile != null && StringUtils.isNotEmpty(profile.getImageUrl())) {
            getImage(Utils.generateProfileImageId(profile.getUserId()), profile.getImageUrl(),
                    String.valueOf(profile.getProfilePictureTimestamp()), view, placeHolderBitmap);
        } else if (view != null) {
            view.setImageBitmap(placeHolderBitmap);
        }
    }

    /**
     * This uses the same id and load path as getProfileImage. The caller's timeStamp must match
     * the String.valueOf(profilePictureTimestamp) used there, or the warmed entry will not be the
     * one the view request hits.
     */
    public void fetchProfileImage(BasicProfile profile, String timeStamp) {
        if (profile != null && StringUtils.isNotEmpty(profile.getImageUrl())) {
            final String profileImgUrl = profile.getImageUrl();
            getImageInternal(new LanvodexImage(Utils.generateProfileImageId(profile.getUserId()), profileImgUrl), timeStamp);
        }
    }

    public void fetchImageForWidget(
            final String imageId,
            final RemoteViews remoteViews,
            final int viewId,
            final int... appWidgetIds) {

        if (remoteViews == null || TextUtils.isEmpty(imageId)) {
            return;
        }
        final Resources resources = VOXERCONTEXT.getResources();
        // The widget bitmap is requested as a square of this dimension, fitted to the centre.
        // Glide then pushes it into the RemoteViews for every widget id passed in.
        final int size = resources.getDimensionPixelSize(R.dimen.widget_image_size);

        RequestBuilder<Bitmap> mRequestedBitmapBuilder =
                mGlideRequestManager
                        .asBitmap()
                        .load(new LanvodexImage(imageId))
                        .fitCenter()
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
        mRequestedBitmapBuilder.into(new SafeAppWidgetTarget(
                VOXERCONTEXT,
                remoteViews,
                imageId, viewId, size, size, appWidgetIds));
    }

    /**
     * This wraps AppWidgetTarget so that any exception raised while applying the bitmap to the
     * widget is reported instead of propagating out of Glide's callback.
     */
    private static final class SafeAppWidgetTarget extends AppWidgetTarget {

        private final String url;

        public SafeAppWidgetTarget(final Context context,
                                   final RemoteViews remoteViews,
                                   final String url,
                                   final int viewId,
                                   final int width,
                                   final int height,
                                   final int... widgetIds) {
            super(context, width, height, viewId, remoteViews, widgetIds);
            this.url = url;
        }

        @Override
        public void onResourceReady(@NonNull final Bitmap resource, final Transition<? super Bitmap> glideAnimation) {
            try {
                super.onResourceReady(resource, glideAnimation);
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }

    }

    /**
     * The bytes come from getBitmapFromCache, which loads within 1280×1280 with a ten second
     * limit. The result is PNG, so the quality argument of 100 has no effect on the lossless
     * output. The method returns null for an empty url or a failed load.
     */
    public byte[] getRawImageBytesFromCache(String url) {
        Bitmap bitmap = getBitmapFromCache(url);
        if (bitmap != null) {
            ByteArrayOutputStream baops = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baops);
            return baops.toByteArray();
        } else {
            return null;
        }
    }

    // prefetch a bitmap
    public Target prefetchImage(final String url, final RequestListener requestListener) {
        // preload decodes into Glide's memory cache at the original size. The returned Target can
        // be passed to Glide's clear to cancel the prefetch or release the result.
        final LanvodexImage image = new LanvodexImage(url, false);
        return mGlideRequestManager.load(image).addListener(requestListener).preload();
    }

    /**
     * onlyRetrieveFromCache makes Glide fail instead of fetching when the entry is not on disk.
     * The failure surfaces as ExecutionException, and a slow lookup surfaces as TimeoutException
     * after ten seconds.
     */
    public File getFileFromLocalCache(String url) throws InterruptedException, ExecutionException, TimeoutException {
        final RequestBuilder<File> mRequestedFileBuilder =
                mGlideRequestManager
                        .asFile()
                        .load(new LanvodexImage(url, true))
                        .onlyRetrieveFromCache(true);
        return mRequestedFileBuilder.submit().get(GLIDE_GET_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Unlike getFileFromLocalCache, this may run the loader to fetch the data if it is not cached,
     * and it returns the disk cache file Glide wrote.
     */
    public File getImageFileFromLocalStorage(String url) throws InterruptedException, ExecutionException, TimeoutException {
        final RequestBuilder<File> builder =
                mGlideRequestManager
                        .downloadOnly()
                        .load(new LanvodexImage(url, true));

        return builder.submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get(GLIDE_GET_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * The method first tries to return an already cached file for tag. Otherwise it decodes
     * urlToLoad, scales it with Utils.getScaleFactor, writes it as a JPEG to a temp file, and runs
     * that file through Glide so its cache holds the result under tag. Every step blocks, so the
     * caller must be on a worker thread.
     */
    @WorkerThread
    public File getImageFile(String tag, String urlToLoad) throws IOException, InterruptedException, ExecutionException {
        File f;
        // Any failure here, such as a cache miss, a timeout or a missing file, is swallowed so
        // that control falls through to the full load below. A zero-length file also counts as a
        // miss.
        try {
            final RequestBuilder<File> mRequestedBitmapBuilder =
                    mGlideRequestManager
                            .downloadOnly()
                            .load(new LanvodexImage(tag, true))
                            .onlyRetrieveFromCache(true);
            f = mRequestedBitmapBuilder.submit((int) Utils.LargeSizeImageWidth, (int) Utils.LargeSizeImageHeight).get(GLIDE_GET_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (f != null && f.exists() && f.length() > 0) {
                return f;
            }
        } catch (Exception ignored) {
        }

        // dontTransform keeps the decoded pixels as they are, so the only resizing is the explicit
        // matrix scale below. This get has no timeout.
        final Bitmap b = mGlideRequestManager
                .asBitmap()
                .load(urlToLoad)
                .dontTransform()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .submit()
                .get();

        // A null suffix gives the temp file a ".tmp" name in the default temp folder. The finally
        // block deletes it after Glide has copied its contents into its own cache.
        File tIn = File.createTempFile(TEMP_IMGLOAD_FILE_PREFIX, null);
        FileOutputStream fOutputStream = FileUtils.openOutputStream(tIn);
        try {
            // Both axes take the same factor to keep the aspect ratio. For example, a factor of
            // 0.5 turns a 2000×1000 bitmap into 1000×500 before it is written at JPEG quality 100.
            float scale = Utils.getScaleFactor(b.getWidth(), b.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix,
                    false).compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
             // Loading the temp path under the tag identity makes Glide copy the bytes into its
             // disk cache. The file returned is Glide's cache copy, which is why the temp file can
             // be deleted afterwards.
             f = mGlideRequestManager
                    .downloadOnly()
                    .load(new LanvodexImage(tag, tIn.getAbsolutePath()))
                    .submit((int) Utils.LargeSizeImageWidth, (int) Utils.LargeSizeImageHeight)
                    .get();
        } finally {
            IOUtils.closeQuietly(fOutputStream);
            tIn.delete();
        }
        // The request is posted again with the ALL disk strategy, starting from the cached file,
        // so both the source and any derived resource are kept. Errors in posting are ignored.
        cacheProcessedImage(tag, f);
        return f;
    }

    private void cacheProcessedImage(String tag, File f) {
        try {
            runOnUiThread(() -> mGlideRequestManager
                    .downloadOnly()
                    .load(new LanvodexImage(tag, f.getAbsolutePath()))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .submit((int) Utils.LargeSizeImageWidth, (int) Utils.LargeSizeImageHeight));
        }catch (Exception ignored){}
    }

    /**
     * return the image to be shown on the notification section
     *
     * @param profile
     * @return the bitmap or null in the case of errors
     */
    @Nullable
    public Bitmap getProfileImageForNotification(@NonNull final Profile profile) {
        try {
            // The profile id identifies the image, and the picture timestamp in the signature
            // keeps a replaced picture from being served out of an older cache entry.
            final String profileImageId = Utils.generateProfileImageId(profile.getUserId());

            final RequestBuilder<Bitmap> builder =
                    mGlideRequestManager
                            .asBitmap()
                            .load(new LanvodexImage(profileImageId, true))
                            .fitCenter()
                            .apply(RequestOptions.circleCropTransform())
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .signature(getKeyForProfile(profile));

            // The wait is at most two seconds, and any exception, including a timeout or a missing
            // image, gives null. The caller can then post the notification without an icon.
            return builder.submit(NOTIF_LARGE_ICON_WIDTH, NOTIF_LARGE_ICON_HEIGHT).get(NOTIFICATION_IMAGE_FETCH_TIMEOUT, TimeUnit.SECONDS);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This builds the same string key that getProfileImage passes as its tag, so both requests
     * tell picture versions apart by the same timestamp.
     */
    @NonNull
    private static Key getKeyForProfile(@NonNull final BasicProfile profile) {
        return new ObjectKey(String.valueOf(profile.getProfilePictureTimestamp()));
    }

    /**
     * This uses the 1280 box with a ten second wait, and returns null on any failure.
     */
    public Bitmap getImageFromLocalStorage(String url) {
        return getImageFromLocalStorage(url, SCALED_WIDTH, SCALED_HEIGHT, GLIDE_GET_TIMEOUT_SECONDS);
    }

    /**
     * This uses the 400 box with a two second wait, so a wear notification is not held up long by
     * a slow fetch.
     */
    public Bitmap getImageFromLocalStorageForWearNotif(String url) {
        return getImageFromLocalStorage(url, NOTIF_LARGE_ICON_WIDTH, NOTIF_LARGE_ICON_HEIGHT, NOTIFICATION_IMAGE_FETCH_TIMEOUT);
    }

    /**
     * getDrawable returns a placeholder only for the known stub bitmaps. Any other bitmap leaves
     * the view without a placeholder while loading. Failures while building the request are logged
     * instead of thrown.
     */
    public void getImageForReplyTo(String url, ImageView view, Bitmap placeHolderBitmap) {
        try {
            RequestOptions options = new RequestOptions()
                    .fitCenter()
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(getDrawable(placeHolderBitmap));
            RequestBuilder<Drawable> mRequestedBuilder =
                    mGlideRequestManager
                            .load(new LanvodexImage(url))
                            .apply(options);

            mRequestedBuilder.into(view);
        } catch (Exception e) {
            Utils.handleException(logger, e);
        }
    }

    /**
     * This blocks until the bitmap is ready or timeout seconds pass. Every exception, including
     * interruption and a timeout, is turned into null.
     */
    private Bitmap getImageFromLocalStorage(String url, int width, int height, int timeout) {
        try {
            RequestBuilder<Bitmap> mRequestedBitmapBuilder =
                    mGlideRequestManager
                            .asBitmap()
                            .load(new LanvodexImage(url, true))
                            .fitCenter()
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
            ;
            return mRequestedBitmapBuilder.submit(width, height).get(timeout, TimeUnit.SECONDS);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The folder lives under the app's internal cache dir. It is created on demand, and null is
     * returned only when it is missing and mkdirs fails.
     */
    public File getCacheDirForCamera(Context context) {
        File tempFolder = new File(context.getCacheDir(), FOLDER_NAME);
        boolean success = false;
        if (tempFolder.exists()) {
            success = true;
        } else if (!tempFolder.exists()) {
            success = tempFolder.mkdirs();
        }
        if (success) {
            return tempFolder;
        }
        return null;
    }

    /**
     * Without mounted external storage this returns null. On Android O and above, the app-private
     * Pictures folder is used; on older versions, a LanvodexImages folder under the shared
     * Pictures folder is used.
     */
    public File getExternalFileStorageForCamera(Context context) {
        if (checkIfExternalSDisProper()) {
            File extBaseDir;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                extBaseDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            } else {
                extBaseDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER_NAME);
            }
            if (!extBaseDir.exists()) {
                extBaseDir.mkdirs();
            }
            return extBaseDir;
        }
        return null;
    }

    private boolean checkIfExternalSDisProper() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * This cancels any pending request for the view and frees the resource it holds, which stops a
     * recycled view from receiving a late image.
     */
    public void cancelDownloadForImageView(ImageView view) {
        Glide.with(view.getContext()).clear(view);
    }

    public void fetchPictureForGallery(String url, ImageView view) {
        runOnUiThread(() -> {
            if (view != null) {
                // DiskCacheStrategy.NONE keeps gallery images out of the disk cache, and IMMEDIATE
                // priority moves them ahead of other queued requests. A null view is skipped,
                // since a destroyed screen may have dropped it.
                RequestBuilder<Bitmap> mRequestedParamsBuilder =
                        Glide
                                .with(view.getContext())
                                .asBitmap()
                                .load(url)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .placeholder(R.drawable.image_placeholder_lightblue)
                                .error(R.drawable.image_placeholder_darkblue2)
                                .fitCenter()
                                .priority(Priority.IMMEDIATE)
                                .dontAnimate();
                mRequestedParamsBuilder.into(view);
            }
        });
    }

    public void fetchPictureForGallery(Uri url, ImageView view) {
        fetchPictureForGallery(url, view, null);
    }

    /**
     * The callback, which may be null, is told about success or failure through
     * CallbackBitmapImageViewTarget. Failure messages carry the Uri.
     */
    public void fetchPictureForGallery(Uri url, ImageView view,
                                       LoadCallback<Bitmap> loadCallback) {
        runOnUiThread(() -> {
            if (view != null) {
                CallbackBitmapImageViewTarget target =
                        new CallbackBitmapImageViewTarget(url, loadCallback, view);
                RequestBuilder<Bitmap> mRequestedParamsBuilder =
                        Glide
                                .with(view.getContext())
                                .asBitmap()
                                .load(url)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .placeholder(R.drawable.image_placeholder_lightblue)
                                .error(R.drawable.image_placeholder_darkblue2)
                                .fitCenter()
                                .priority(Priority.IMMEDIATE)
                                .dontAnimate();
                mRequestedParamsBuilder.into(target);
            }
        });
    }

    /**
     * This variant turns off the cross-fade and attaches the default retrying listener.
     */
    private <T> void fetchImage(final T url, final String tag, ImageView view, Bitmap placeHolderBitmap) {
        fetchImage(url, tag, view, placeHolderBitmap, false, -1, null);
    }

    /**
     * All the view work runs on the UI thread. A live Activity context gets a normal view load
     * with placeholder, error image, fit-centre and a retry listener. Any other context only
     * caches the data. A null model clears the view to the placeholder. Exceptions are reported
     * and never thrown to the caller.
     */
    private <T> void fetchImage(final T url, final String tag, final ImageView imageView,
                                final Bitmap placeHolderBitmap, final boolean animate,
                                final int retryCount, final RequestListener<T> listener) {
        runOnUiThread(() -> {
            if (imageView == null) {
                return;
            }

            try {
                if (imageView.getContext() == null) {
                    return;
                }

                // The placeholder is resolved once and reused for both the loading and the error
                // states, as well as for the fallback paths below.
                final Drawable placeholder = getDrawable(placeHolderBitmap);
                if (url != null) {
                    try {
                        //If the activity's destroyed, just cache the image on the memory
                        final Context context = imageView.getContext();
                        // Glide cannot start a view request for a destroyed Activity, and a
                        // non-Activity context has no lifecycle to check. In both cases the source
                        // is only fetched into the disk cache for later use.
                        if (!(context instanceof Activity) || ((Activity) context).isDestroyed()) {
                            mGlideRequestManager
                                    .downloadOnly()
                                    .load(url)
                                    .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                            return;
                        }

                        // DATA caches only the fetched source bytes. Each view size is then
                        // decoded from that single cached copy instead of storing one file per
                        // size.
                        RequestBuilder<Drawable> mRequestedDrawableBuilder =
                                Glide
                                        .with(imageView.getContext())
                                        .load(url)
                                        .placeholder(placeholder)
                                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                                        .error(placeholder)
                                        .fitCenter()
                                        .dontAnimate();
                        // A non-null listener is the retrying DefaultRequestListener passing
                        // itself back, so its retry count carries over between attempts instead of
                        // restarting.
                        if (listener != null) {
                            mRequestedDrawableBuilder = mRequestedDrawableBuilder.addListener((RequestListener) listener);
                        } else {
                            // retryCount + 1 turns the -1 from the getImage entry points into 0,
                            // and the listener then allows up to three retries (attempt counts 0,
                            // 1 and 2).
                            mRequestedDrawableBuilder = mRequestedDrawableBuilder.addListener((RequestListener) new DefaultRequestListener<>(url, tag, imageView, placeHolderBitmap, animate, retryCount + 1));
                        }
                        if (animate) {
                            mRequestedDrawableBuilder = mRequestedDrawableBuilder.transition(DrawableTransitionOptions.withCrossFade());
                        }
                        // The tag goes into the cache key, so the same url with a new tag, such as
                        // a profile timestamp, is fetched again instead of being served from the
                        // old entry.
                        if (tag != null) {
                            mRequestedDrawableBuilder = mRequestedDrawableBuilder.signature(new ObjectKey(tag));
                        }
                        mRequestedDrawableBuilder.into(imageView);
                    } catch (Exception e) {
                        ErrorReporter.report(e);
                        // When building the view request fails, the source is still queued for
                        // download. The view is then cleared and shown the placeholder so that it
                        // does not keep a stale image.
                        try {
                            mGlideRequestManager
                                    .downloadOnly()
                                    .load(url)
                                    .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                            Glide.with(imageView.getContext()).clear(imageView);
                            imageView.setImageDrawable(placeholder);
                        } catch (Exception ex) {
                            ErrorReporter.report(ex);
                        }
                    }
                } else {
                    // With a null model, a live Activity has any pending request cleared and the
                    // placeholder shown. Otherwise the case is only reported.
                    final Context context = imageView.getContext();
                    if ((context instanceof Activity) && !((Activity) context).isDestroyed()) {
                        Glide.with(context).clear(imageView);
                        imageView.setImageDrawable(placeholder);
                    } else {
                        ErrorReporter.report(new Exception("Cannot load on destroyed activity and empty url"));
                    }
                }
            } catch (Exception e) {
                ErrorReporter.report(e);
            }

        });
    }

    /**
     * Delegates with DUMMY_LOOP_COUNT as the loop count.
     */
    public void fetchTouchAnimatedImage(final String gifId, AppCompatImageView imageView, Drawable placeholder) {
        fetchTouchAnimatedImage(gifId, imageView, placeholder, DUMMY_LOOP_COUNT);
    }

    public void fetchAnimatedImage(final String gifUrl, ImageView imageView, Drawable placeholder) {
        fetchAnimatedImage(gifUrl, imageView, placeholder, null);
    }

    public void fetchAnimatedImage(final String gifId, ImageView imageView, Drawable placeholder,
                                   final LoadCallback<Drawable> listener) {
        fetchAnimatedImage(gifId, imageView, placeholder, DUMMY_LOOP_COUNT, listener);
    }

    /**
     * The memory cache stays enabled and disk caching is set to ALL, so repeated taps reuse both
     * the decoded animation and the cached source.
     */
    public void fetchTouchAnimatedImage(final String gifId, AppCompatImageView imageView, Drawable placeHolderDrawable, int loopCount) {
        RequestBuilder<Drawable> mRequestedParamsBuilder =
                Glide
                        .with(imageView.getContext())
                        .load(new LanvodexImage(gifId))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter()
                        .placeholder(placeHolderDrawable);
        mRequestedParamsBuilder.into(new DrawableImageViewTarget(imageView) {

            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                super.onResourceReady(resource, transition);
                // After Glide sets the drawable itself, the same drawable is also posted to the
                // view through the application's UI runner.
                runOnUiThread(() -> imageView.setImageDrawable(resource));
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                // The failure drawable is applied through the same posted runner used for success.
                runOnUiThread(() -> imageView.setImageDrawable(errorDrawable));
            }
        });
    }

    /**
     * DATA disk caching keeps only the source bytes, so the animation is decoded again for each
     * view size. The listener, which may be null, hears about the result after Glide has updated
     * the view.
     */
    public void fetchAnimatedImage(final String gifId, ImageView imageView, Drawable placeHolderDrawable,
                                   int loopCount,
                                   final LoadCallback<Drawable> listener) {
        RequestBuilder<Drawable> mRequestedParamsBuilder =
                Glide
                        .with(imageView.getContext())
                        .load(new LanvodexImage(gifId))
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .fitCenter()
                        .placeholder(placeHolderDrawable);

        mRequestedParamsBuilder.into(new DrawableImageViewTarget(imageView) {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                super.onResourceReady(resource, transition);
                if (listener != null) {
                    listener.onDataLoaded(resource);
                }
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                if (listener != null) {
                    listener.onLoadFailed("failed to load: " + gifId);
                }
            }
        });
    }

    /**
     * Plain URLs here use Glide's own network stack instead of the LanvodexImage loader. The call
     * blocks for at most ten seconds and reports failures before returning null.
     */
    public File fetchAnimatedImageCacheRetrievedUsingNativeNetworkLayer(Context context, String url) {
        try {
            return Glide.with(context).asFile().load(url)
                    .submit().get(GLIDE_GET_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            ErrorReporter.report(e);
            return null;
        }
    }

    /**
     * Same as fetchAnimatedImage, except that the raw URL string is the model, so Glide's built-in
     * loader fetches it.
     */
    public void fetchAnimatedImageUsingNativeNetworkLayer(final String gifUrl, ImageView imageView, Drawable placeHolderDrawable,
                                                          int loopCount,
                                                          final LoadCallback<Drawable> listener) {
        RequestBuilder<Drawable> mRequestedParamsBuilder =
                Glide
                        .with(imageView.getContext())
                        .load(gifUrl)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .fitCenter()
                        .placeholder(placeHolderDrawable);

        mRequestedParamsBuilder.into(new DrawableImageViewTarget(imageView) {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                super.onResourceReady(resource, transition);
                if (listener != null) {
                    listener.onDataLoaded(resource);
                }

            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                if (listener != null) {
                    listener.onLoadFailed("failed to load: " + gifUrl);
                }
            }
        });
    }

    /**
     * asGif makes Glide decode the resource as an animated GifDrawable, and IMMEDIATE priority
     * puts it ahead of other queued loads.
     */
    public void fetchAnimatedImage(@DrawableRes final int drawabelId, ImageView imageView) {
        RequestBuilder<GifDrawable> mRequestedParamsBuilder =
                Glide
                        .with(imageView.getContext())
                        .asGif()
                        .load(drawabelId)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .dontAnimate()
                        .priority(Priority.IMMEDIATE)
                        .fitCenter();
        mRequestedParamsBuilder.into(imageView);
    }

    /**
     * This blocks without a timeout until Glide hands over the cached source file for the
     * animation, requested within a 500×500 box.
     */
    @WorkerThread
    public File getAnimatedImageFile(String animatedUrl, String urlToLoad) throws InterruptedException, ExecutionException {
        RequestBuilder<File> mRequestedFileBuilder =
                mGlideRequestManager
                        .asFile()
                        .load(new LanvodexImage(animatedUrl, urlToLoad))
                        .diskCacheStrategy(DiskCacheStrategy.DATA);
        return mRequestedFileBuilder.submit(ANIMATED_SCALED_WIDTH, ANIMATED_SCALED_HEIGHT).get();
    }

    /**
     * An empty url, a failed load or a recycled bitmap all give null, so callers only ever get a
     * bitmap they can draw.
     */
    private Bitmap getBitmapFromCache(String url) {
        Utils.checkIfMain();
        Bitmap bitmap;
        if (!TextUtils.isEmpty(url)) {
            bitmap = getImageFromLocalStorage(url);
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            }
        }
        return null;
    }

    /**
     * The scan and the deletions run on StorageManager's task executor, so purgeData returns
     * before any files are removed.
     */
    private void clearImagesInFS(final long ageInMillis, final boolean applyConditions) {
        mStorageManager.executeTask(() -> removeOldCacheItems(ageInMillis, applyConditions));
    }

    /**
     * The instance is captured first so that both tasks act on the same Glide object. Memory
     * clearing is posted to the UI thread, because Glide requires the main thread for clearMemory.
     * Disk clearing goes to a background task, because clearDiskCache must not run on the main
     * thread.
     */
    public void clearCache() {
        final Glide tempGlideInstance = mGlideInstance;

        runOnUiThread(() -> {
            if (tempGlideInstance != null) {
                try {
                    tempGlideInstance.clearMemory();
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }
            }
        });

        mStorageManager.executeTask(() -> {
            try {
                tempGlideInstance.clearDiskCache();
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        });
    }

    /**
     * getInstance runs first, so calling destroy with no live singleton builds one just to clear
     * the caches. The next getInstance after this builds a new one.
     */
    public static void destroy() {
        getInstance().clearCache();
        singleton = null;
    }

    /**
     * This is Glide's own photo cache folder, the one that removeOldCacheItems scans.
     */
    public static File getFileCache(Context context) {
        return Glide.getPhotoCacheDir(context);
    }

    /**
     * The file under the internal image cache folder that holds the image with this id.
     */
    public File getInternalStorageDir(String imageId) {
        return new File(InternalFileCachePath, imageId);
    }

    /**
     * Run once a fetched picture has been loaded, or has failed to load.
     */
    public interface PicasaImageFetcher extends Runnable {
    }

    /**
     * A file is deleted only when allItems is true, it is a regular file, and its name starts with
     * neither PROFILE_PICTURE nor "http". With allItems false, the scan runs but nothing is
     * removed.
     */
    private void removeOldCacheItems(long ageInMillis, boolean allItems) {
        // The cutoff is "now minus age". For example, with an age of 86,400,000 ms (one day) and a
        // current time of T, MinAgeFilter is given T − 86,400,000.
        long minAgeCutoffTimeInMillis = System.currentTimeMillis() - ageInMillis;
        // listFiles returns null when the folder cannot be read, which the check below treats as
        // nothing to delete.
        File[] fileSet = getFileCache(VOXERCONTEXT).listFiles(new StorageManager.MinAgeFilter(minAgeCutoffTimeInMillis));
        if (fileSet != null) {
            int len = fileSet.length;
            File file;
            for (int i = 0; i < len; ++i) {
                file = fileSet[i];
                if (file.isFile() && allItems && !file.getName().startsWith(PROFILE_PICTURE) && !file.getName().startsWith("http")) {
                    file.delete();
                }
            }
        }
    }

    /**
     * The longer side is scaled to 400 and the shorter side keeps the aspect ratio, using integer
     * division. For example, 800×600 gives 400×300, and 300×900 gives 133×400. A bitmap that
     * already fits within 400×400 is returned as the same instance.
     */
    public static Bitmap createProfilePicture(@NonNull Bitmap bitmap) {
        int origWidth = bitmap.getWidth();
        int origHeight = bitmap.getHeight();
        if(origWidth > PP_REQUIRED_SIZE || origHeight > PP_REQUIRED_SIZE) {
            final int requiredWidth = (origWidth < origHeight ) ? (origWidth * PP_REQUIRED_SIZE / origHeight) : PP_REQUIRED_SIZE;
            final int requiredHeight = (origWidth < origHeight ) ? PP_REQUIRED_SIZE : (origHeight * PP_REQUIRED_SIZE / origWidth);
            final Matrix matrix = new Matrix();
            matrix.setScale((float) requiredWidth / origWidth, (float) requiredHeight / origHeight);
            return Bitmap.createBitmap(bitmap, 0, 0, origWidth, origHeight, matrix, false);
        }
        return bitmap;
    }

    /**
     * inSampleSize doubles until the halved size fits within 1280×1280. For example, 4000×3000
     * halves to 2000×1500 (2) and then to 1000×750 (4), so the sample size is 4. If halving drives
     * a side to zero, as with 5000×1, the loop stops with the last sample size; here that is 1.
     */
    private static void calculateSampleSize(BitmapFactory.Options opts) {
        int width = opts.outWidth;
        int height = opts.outHeight;
        int inSampleSize = 1;
        while(width > SCALED_WIDTH || height > SCALED_HEIGHT) {
            width = width / 2;
            height = height / 2;
            if(width <= 0 || height <= 0) {
                break;
            }
            inSampleSize *= 2;
        }
        opts.inSampleSize = inSampleSize;
    }

    /**
     * This is a two-pass decode. The first pass reads only the bounds to pick a power-of-two
     * sample size, and the second decodes the pixels as ARGB_8888. An unreadable file gives null.
     */
    public static Bitmap decodeFile(String uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uri, options);
        calculateSampleSize(options);

        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmpRaw = BitmapFactory.decodeFile(uri, options);
        if (bmpRaw == null) {
            return null;
        }

        Matrix matrix = new Matrix();
        try {
            ExifInterface exif = new ExifInterface(uri);
            String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if(orientString != null) {
                // EXIF rotations of 90, 180 and 270 are applied. Any other orientation value,
                // including mirrored ones, leaves the identity matrix, so the bitmap is only
                // copied.
                int rotation = Integer.parseInt(orientString);
                switch(rotation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.postRotate(270);
                        break;
                }
            }
        } catch(IOException e) {
            ErrorReporter.report(e);
        }
        // The final copy is made with filtering on, so rotated pixels are smoothed. With an
        // identity matrix, this still produces the result through createBitmap.
        return Bitmap.createBitmap(bmpRaw, 0, 0, bmpRaw.getWidth(), bmpRaw.getHeight(), matrix, true);
    }

    /**
     * The first MediaStore call only fills the bounds in options so that calculateSampleSize can
     * pick a sample size. The second call decodes the thumbnail. getInstance runs each time, so
     * calling this builds the singleton if none exists.
     */
    public static Bitmap createThumbnail(int id, boolean video, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if(video) {
            MediaStore.Video.Thumbnails.getThumbnail(getInstance().VOXERCONTEXT.getContentResolver(),
                    id, MediaStore.Video.Thumbnails.MINI_KIND, options);
        } else {
            MediaStore.Images.Thumbnails.getThumbnail(getInstance().VOXERCONTEXT.getContentResolver(),
                    id, MediaStore.Images.Thumbnails.MINI_KIND, options);
        }
        calculateSampleSize(options);

        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // The caller's width and height are written into the output fields of options just before
        // the real decode.
        options.outWidth = width;
        options.outHeight = height;

        if(video) {
            return MediaStore.Video.Thumbnails.getThumbnail(getInstance().VOXERCONTEXT.getContentResolver(),
                    id, MediaStore.Video.Thumbnails.MINI_KIND, options);
        }
        return MediaStore.Images.Thumbnails.getThumbnail(getInstance().VOXERCONTEXT.getContentResolver(),
                id, MediaStore.Images.Thumbnails.MINI_KIND, options);
    }

    @Override
    public STORAGE_TYPES getStorageType() {
        return STORAGE_TYPES.DATA_TYPE_IMAGE;
    }

    /**
     * The Bundle keys are remove_from, timestamp (used as an age in milliseconds),
     * apply_conditions and image_url. A null Bundle, or any remove_from other than REMOVE_FROM_FS
     * or REMOVE_ALL, returns false without queuing any work.
     */
    @Override
    public boolean purgeData(Bundle params) {
        if(params == null) {
            return false;
        }

        int remFrom = params.getInt("remove_from", REMOVE_FROM_MEM);
        long ageInMillis = params.getLong("timestamp", _30_DAYS);
        boolean allItems = params.getBoolean("apply_conditions", true);
        String imgUrl = params.getString("image_url");

        switch(remFrom) {
            case REMOVE_FROM_FS:
                if(imgUrl == null) {
                    clearImagesInFS(ageInMillis, allItems);
                } else {
                    // When an image_url is given, the filesystem case targets that one item
                    // instead of running the age-based scan.
                    flushItemFromCache(imgUrl, true);
                }
                break;
            case REMOVE_ALL:
                clearImagesInFS(ageInMillis, allItems);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Registration maps DATA_TYPE_IMAGE to this object, which is how StorageManager routes image
     * purges here. A null manager is ignored.
     */
    @Override
    public void registerToStorageManager(StorageManager storageManager) {
        if (storageManager != null) {
            storageManager.registerStorageCache(STORAGE_TYPES.DATA_TYPE_IMAGE, this);
        }
    }

    @Override
    public void unregisterToStorageManager(StorageManager storageManager) {
        if (storageManager != null) {
            storageManager.unregisterStorageCache(STORAGE_TYPES.DATA_TYPE_IMAGE);
        }
    }

    public <T> void flushItemFromCache(final T url, boolean memoryCache) {
    }

    /**
     * Because handles returns false, Glide never picks this loader for any model. Its fetcher
     * never calls back.
     */
    private static class DisabledModelLoader<T> implements ModelLoader<T, InputStream> {

        @Override
        public LoadData<InputStream> buildLoadData(@NonNull Object model, int width, int height,
                                                   @NonNull Options options) {
            return new LoadData<>(new ObjectKey(model), new DataFetcher<InputStream>() {
                @Override
                public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
                    // NO-OP.
                }

                @Override
                public void cleanup() {
                    // NO-OP.
                }

                @Override
                public void cancel() {
                    // NO-OP.
                }

                @NonNull
                @Override
                public Class<InputStream> getDataClass() {
                    return InputStream.class;
                }

                @NonNull
                @Override
                public DataSource getDataSource() {
                    return DataSource.LOCAL;
                }

            });
        }

        @Override
        public boolean handles(@NonNull Object model) {
            return false;
        }
    }

    /**
     * The same drawable is reused for each stub bitmap, so placeholder drawables are not rebuilt
     * on every load. null and stubProfileBitmap share one slot. Any other bitmap gives null, which
     * leaves the request with no placeholder.
     */
    private Drawable getDrawable(Bitmap bitmap) {
        Drawable drawable;
        if (bitmap == stubProfileBitmap || bitmap == null) {
            drawable = newDrawable(bitmap, stubProfileDrawable);
            stubProfileDrawable = drawable;
        } else if (bitmap == stubNavProfileBitmap) {
            drawable = newDrawable(bitmap, stubNavProfileDrawable);
            stubNavProfileDrawable = drawable;
        } else if (bitmap == stubTeamBitmap) {
            drawable = newDrawable(bitmap, stubTeamDrawable);
            stubTeamDrawable = drawable;
        } else if (bitmap == stubMsgInBitmap) {
            drawable = newDrawable(bitmap, stubMsgInDrawable);
            stubMsgInDrawable = drawable;
        } else if (bitmap == stubMsgOutBitmap) {
            drawable = newDrawable(bitmap, stubMsgOutDrawable);
            stubMsgOutDrawable = drawable;
        } else {
            drawable = null;
        }
        return drawable;
    }

    /**
     * A new BitmapDrawable is created only when no earlier one was saved. setAvatarCache clears
     * the saved ones after the bitmaps change.
     */
    private Drawable newDrawable(Bitmap placeHolder, Drawable previousDrawable) {
        return previousDrawable == null ? new BitmapDrawable(VOXERCONTEXT.getResources(), placeHolder) : previousDrawable;
    }

    /**
     * The image path is loaded and cached under imageId in the same way as getImageFile.
     */
    @WorkerThread
    public File fetchVideoThumbnail(String imageId, String imagePath) throws IOException, InterruptedException, ExecutionException {
        return getImageFile(imageId, imagePath);
    }

    /**
     * MediaStoreVideoThumbnail goes through the prepended LanvodexMediaStoreStreamLoader, which
     * reads the frame at the given time. This blocks without a timeout until the file is ready.
     */
    @WorkerThread
    public File fetchVideoThumbnail(String url, int frameTimeInMicroSec) throws InterruptedException, ExecutionException {
        return mGlideRequestManager
                .downloadOnly().load(new MediaStoreVideoThumbnail(url, frameTimeInMicroSec))
                .submit(SCALED_WIDTH, SCALED_HEIGHT)
                .get();
    }

    /**
     * Exactly one of mUri or mPath is set, depending on the constructor. It serves only to name
     * the source in the failure message.
     */
    private static final class CallbackBitmapImageViewTarget
            extends BitmapImageViewTarget {
        private final LoadCallback<Bitmap> callback;
        private Uri mUri = null;
        private String mPath = null;

        public CallbackBitmapImageViewTarget(Uri uri,
                                             LoadCallback<Bitmap> callback,
                                             ImageView view) {
            super(view);
            this.callback = callback;
            this.mUri = uri;
        }

        public CallbackBitmapImageViewTarget(String path,
                                             LoadCallback<Bitmap> callback,
                                             ImageView view) {
            super(view);
            this.callback = callback;
            this.mPath = path;
        }

        /**
         * The callback runs after the bitmap is already on the view, so it sees the view in its
         * updated state.
         */
        @Override
        protected void setResource(Bitmap resource) {
            super.setResource(resource);
            if (callback != null) {
                callback.onDataLoaded(resource);
            }
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            super.onLoadFailed(errorDrawable);
            if (callback == null) {
                return;
            }
            // If both the Uri and the path are null, the callback is not told about the failure.
            if (mUri != null) {
                callback.onLoadFailed(mUri + " load failed");
            } else if (mPath != null) {
                callback.onLoadFailed(mPath + " load failed");
            }
        }
    }

    /**
     * The timestamp is passed as the second LanvodexImage argument. The load keeps the original
     * size and uses the memory cache, with no transforms.
     */
    public void fetchPicasaPicture(final String url, String timeStamp, ImageView view, final LoadCallback<Bitmap> callback) {
        LanvodexImage imageUrl = new LanvodexImage(url, timeStamp);
        fetchPicasaPictureInternal(imageUrl, false, false, view, callback);
    }

    public void fetchBlurredProfilePictureWithSignature(BasicProfile collaborator, ImageView view, LoadCallback<Bitmap> callback) {
        final BitmapTransformation[] transformations = defaultBlurBitmapTransformations;
        final LanvodexImage imageUrl = new LanvodexImage(Utils.generateProfileImageId(collaborator.getUserId()));
        final RequestBuilder<Bitmap> mRequestedBitmapBuilder =
                Glide
                        .with(view.getContext())
                        .asBitmap()
                        .load(imageUrl)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(false)
                ;

        // Nothing is applied while defaultBlurBitmapTransformations stays empty, as the
        // constructor leaves it.
        if (transformations.length > 0) {
            mRequestedBitmapBuilder.transform(transformations);
        }

        // The picture timestamp signature matches getProfileImage, so a replaced picture misses
        // the old cache entry. The image id string names the request in failure messages.
        mRequestedBitmapBuilder
                .signature(getKeyForProfile(collaborator))
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .into(new CallbackBitmapImageViewTarget(imageUrl.toString(), callback, view));
    }

    /**
     * url.toString() becomes the path label in CallbackBitmapImageViewTarget, so the model's
     * toString is what appears in failure messages.
     */
    private <T> void fetchPicasaPictureInternal(final T url, boolean isLocalUrl,
                                                boolean skipMemoryCache, final ImageView imageView,
                                                final LoadCallback<Bitmap> callback, final BitmapTransformation... transformations) {
        final RequestBuilder<Bitmap> mRequestedBitmapBuilder =
                Glide
                        .with(imageView.getContext())
                        .asBitmap()
                        .load(url)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(skipMemoryCache)
                ;

        if (transformations != null && transformations.length > 0) {
            mRequestedBitmapBuilder.transform(transformations);
        }

        // Remote images are decoded at their full original size instead of the view size. For a
        // local url, Glide sizes the image to the view.
        if (!isLocalUrl) {
            mRequestedBitmapBuilder.override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
        }
        mRequestedBitmapBuilder.into(new CallbackBitmapImageViewTarget(url.toString(), callback, imageView));
    }

    /**
     * This blocks on the result, so the caller must be on a worker thread. An empty URI throws
     * IOException before any Glide work starts.
     */
    @WorkerThread
    public Bitmap readNewProfilePicture(@NonNull Uri uri,
                                        @NonNull String tag, @NonNull String timeStamp) throws IOException, InterruptedException, ExecutionException {
        if (uri == null || uri.toString().isEmpty()) {
            throw new IOException("Invalid image URI");
        }

        final LanvodexImage imageUrl = new LanvodexImage(tag, uri.toString());
        final RequestBuilder<Bitmap> builder =
                mGlideRequestManager
                        .asBitmap()
                        .load(imageUrl)
                        .signature(new ObjectKey(timeStamp))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(ImageCache.PP_REQUIRED_SIZE, ImageCache.PP_REQUIRED_SIZE)
                        .fitCenter();
        // The override of 400×400 takes precedence over the size passed to submit, so the bitmap
        // is fitted within 400×400. The timestamp signature keeps each new upload apart in the
        // cache.
        return builder
                .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
    }

    /**
     * This listener retries failed view loads in fetchImage, passing itself as the listener on
     * each retry so that its count keeps rising across attempts.
     */
    private class DefaultRequestListener<T> implements RequestListener<T> {

        /**
         * This field is mutable because onLoadFailed raises it before each retry. It starts at 0
         * from fetchImage and reaches 3 after the last allowed retry.
         */
        private int mRetryCount;

        private final T mUrl;

        private final String mTag;

        private final ImageView mImageView;

        private final Bitmap mPlaceHolderBitmap;

        private final boolean mFadeIn;

        DefaultRequestListener(final T url, final String tag, final ImageView imageView,
                               final Bitmap placeHolderBitmap, final boolean fadeIn, final int retryCount) {
            mUrl = url;
            mTag = tag;
            mImageView = imageView;
            mPlaceHolderBitmap = placeHolderBitmap;
            mFadeIn = fadeIn;
            mRetryCount = retryCount;
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<T> target, boolean isFirstResource) {
            if (e != null) {
                e.getMessage();
            }
            // With counts 0, 1 and 2 a retry is scheduled, so a load is tried at most four times
            // in total. Each retry waits a random backoff from Utils on a low-priority background
            // executor, then posts back to the UI thread.
            if (mRetryCount < 3) {
                final int backoffTime =
                        Utils.getRandomBackoffTimeInMillis();
                mRetryCount++;

                LanvodexApplication.getInstance().scheduleOnGeneralBackgroundExecutorLowPriority(
                        () -> getImageCache().runOnUiThread(
                                () -> getImageCache().fetchImage(
                                        mUrl,
                                        mTag,
                                        mImageView,
                                        mPlaceHolderBitmap,
                                        mFadeIn,
                                        mRetryCount,
                                        DefaultRequestListener.this
                                )
                        ),
                        backoffTime,
                        TimeUnit.MILLISECONDS
                );
            }
            // Returning false lets Glide go on to show the error drawable on the view while a
            // retry is pending.
            return false;
        }

        /**
         * Returning false leaves the view update to Glide; this listener has nothing to do on
         * success.
         */
        @Override
        public boolean onResourceReady(T resource, Object model, Target<T> target,
                                       DataSource dataSource, boolean isFirstResource) {
            return false;
        }

        /**
         * This returns the enclosing ImageCache captured when the listener was made, so retries
         * use that instance even after destroy has reset the singleton.
         */
        private ImageCache getImageCache() {
            return ImageCache.this;
        }
    }

}
