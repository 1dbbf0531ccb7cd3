/*
 * Finds the locally cached file for an image id and optionally copies it to a destination path.
 * Static entry points start ImageFileLoader to share an image, save it to external storage, or
 * return a GIF as the activity result. shareImage, saveImage and sendGifImage pack the id and
 * destination into loader args and restart the loader with FileLoaderCallbacks. The loader runs
 * loadFile in the background, and the callbacks then use getShareIntent or sendGifActivityResult.
 * The remaining helpers derive file names and GIF status.
 */
package com.norvibex.lanvodex.ImageControl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.ShareCompat;

import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BundleBuilder;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexActivity;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Helper for the image file loader
 */
@SuppressWarnings("WeakerAccess")
public class ImageFileHelper {

    private static final RVLog logger = new RVLog ("ImageFileHelper") ;

    /**
     * The id looked up in ImageCache. It also decides whether the GIF cache, the "lrg_" variant or
     * only the plain id is tried.
     */
    String imageId;
    /**
     * The copy target. When it is null or empty, loadFile returns the cached file itself rather
     * than a copy.
     */
    String destinationPath;

    public ImageFileHelper(String imageId, String destinationPath) {
        this.imageId = imageId;
        this.destinationPath = destinationPath;
    }

    /** Returns a file stored in disk by ImageCache */
    private File getFile(String name) {
        // Any exception from the cache lookup becomes null, so loadFile can fall back to the next
        // candidate.
        try {
            return ImageCache.getInstance().getImageFileFromLocalStorage(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @param file File the user wants to save
     * @return File where the requested file was saved or null if something went wrong
     */
    private File transferFile(File file) {

        // A null input returns null without touching the destination or creating directories.
        if (file != null) {
            try {
                File destinationFile = new File(destinationPath);
                // Missing parent directories are created first; the mkdirs result is not checked.
                if (!destinationFile.getParentFile().exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    destinationFile.getParentFile().mkdirs();
                }
                // An existing file at the destination is overwritten. An IOException is logged and
                // yields null.
                FileUtils.copyFile(file, destinationFile);
                return destinationFile;
            } catch (IOException e) {
                logger.error("Failed to copy image file to " + destinationPath + ": " + e);
            }
        }
        return null;
    }

    /**
     * Attempts to load an image file that has been downloaded and stored locally.
     *
     * @return File that was requested or null if not found / available
     */
    public File loadFile() {
        // The lookup order is: a GIF id from the animated image cache, otherwise "lrg_" plus the
        // id unless the id is a GCS id or URL, then the plain id. For example, a non-GIF id "p1"
        // tries "lrg_p1", then "p1". With a destination set, the copy is returned instead, or null
        // if copying fails even though a cached file was found.
        File fileToLoad;

        // Comparing against Boolean.TRUE treats both a false and a null result as not a GIF.
        if( Boolean.TRUE == Utils.isGif(imageId) ) {
            ImageCache imageCache = ImageCache.getInstance() ;
            fileToLoad = imageCache.fetchAnimatedImageCacheRetrievedUsingNativeNetworkLayer(LanvodexApplication.getContext(),imageId);
        }else {
            if (Utils.isGCSImageId(imageId)  ||
                    Utils.isUrl(imageId) ) {
                fileToLoad = null;
            } else {
                // Try large image
                fileToLoad = getFile("lrg_" + imageId);
            }
        }
        // Else try the plain image id
        if (fileToLoad == null) {
            fileToLoad = getFile(imageId);
        }

        if (!TextUtils.isEmpty(destinationPath)) {
            // If destination path is set copy file
            fileToLoad = transferFile(fileToLoad);
        }
        return fileToLoad;
    }


    /**
     * Passes the id through Utils.removeSuffix with "_v1.jpg", then through Utils.appendIfMissing
     * with ".gif" or ".jpg", chosen by isGif. Share and save use this name for their destination
     * file.
     */
    public static String getFileNameForImageId(String imageId, boolean isGif) {
        String fileName = imageId;
        fileName = Utils.removeSuffix(fileName, "_v1.jpg");
        String fileExtension = "." + (isGif ? "gif" : "jpg");
        return Utils.appendIfMissing(fileName, fileExtension);
    }

    /**
     * A null object gives false. A missing "fmt" defaults to "jpg" and is also false. The
     * comparison ignores case, so "GIF" counts.
     */
    public static boolean isGif(JSONObject jsonObject) {
        String fmt = jsonObject != null ? jsonObject.optString("fmt", "jpg") : null;
        return "gif".equalsIgnoreCase(fmt);
    }

    /**
     * Builds a single-stream share intent for the URI from Utils.getUriForFile. The MIME type is
     * image/gif when isGIF is true, otherwise image/jpeg.
     */
    public static Intent getShareIntent(LanvodexActivity context, File file, boolean isGIF) {
        Uri uri = Utils.getUriForFile(context, file);

        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(context)
                .addStream(uri);

        if(Boolean.TRUE == isGIF) {
            builder = builder.setType("image/gif");
        } else {
            builder = builder.setType("image/jpeg");
        }

        return builder.getIntent();
    }

    /**
     * With a null file, it returns without setting a result or finishing, so the activity stays
     * open. Otherwise the caller gets the path and size in the extras "location", "w" and "h".
     */
    public static void sendGifActivityResult(LanvodexActivity activity, File file, int w, int h) {
        if(file==null)
            return;
        final Intent imageReturnIntent = new Intent();
        imageReturnIntent.putExtra("location", file.getPath());
        imageReturnIntent.putExtra("w", w);
        imageReturnIntent.putExtra("h", h);
        activity.setResult(Activity.RESULT_OK, imageReturnIntent);
        activity.finish();
    }

    public static void shareImage (LanvodexActivity activity, String imageId, boolean isGIF) {
        final String fileName = getFileNameForImageId(imageId, isGIF);
        // The file is copied to a temporary path from Utils.tempSDFilePath, so the shared file is
        // a copy, not the cache entry.
        String tempFileLocation = Utils.tempSDFilePath(fileName);
        Bundle loaderArgs = new BundleBuilder()
                .putString(ImageFileLoader.EXTRA_IMAGE_ID, imageId)
                .putString(ImageFileLoader.EXTRA_DESTINATION_PATH, tempFileLocation)
                .build();
        // restartLoader replaces any loader already registered under this id with a new one for
        // these args. forceLoad then starts the background load at once.
        activity.getSupportLoaderManager()
                .restartLoader(ImageFileLoader.LOADER_FILE_SHARE, loaderArgs, new FileLoaderCallbacks(activity, isGIF))
                .forceLoad();
    }

    public static void saveImage(LanvodexActivity activity, String imageId, boolean isGIF) {
        final ImageCache imageCache = ImageCache.getInstance();
        File externalStorageDir = imageCache.getExternalFileStorageForCamera(activity.getApplicationContext());
        // Without an external storage directory the save silently does nothing: no loader and no
        // toast.
        if (externalStorageDir == null) {
            return;
        }
        final String fileName = getFileNameForImageId(imageId, isGIF);
        File galleryFileStorageLocation = new File(externalStorageDir, fileName);
        String galleryFileLocation = galleryFileStorageLocation.getPath();
        Bundle loaderArgs = new BundleBuilder()
                .putString(ImageFileLoader.EXTRA_IMAGE_ID, imageId)
                .putString(ImageFileLoader.EXTRA_DESTINATION_PATH, galleryFileLocation)
                .build();
        activity.getSupportLoaderManager()
                .restartLoader(ImageFileLoader.LOADER_FILE_SAVE, loaderArgs, new FileLoaderCallbacks(activity, isGIF))
                .forceLoad();
    }

    public static void sendGifImage(LanvodexActivity activity, final String imageId, int w , int h) {
        // No destination path is set, so loadFile hands back the cached file itself. The width and
        // height travel in the args for the callbacks.
        Bundle loaderArgs = new BundleBuilder()
                .putString(ImageFileLoader.EXTRA_IMAGE_ID, imageId)
                .putInt(ImageFileLoader.EXTRA_IMAGE_WIDTH, w)
                .putInt(ImageFileLoader.EXTRA_IMAGE_HEIGHT,h)
                .build();
        activity.getSupportLoaderManager()
                .restartLoader(ImageFileLoader.LOADER_FILE_SEND_GIF, loaderArgs, new FileLoaderCallbacks(activity,true))
                .forceLoad();
    }


}
