/*
 * Receives finished ImageFileLoader results and acts on them by loader id. A share result opens a
 * chooser, a save result copies the file into the gallery and toasts the outcome, and a send-GIF
 * result returns the file as the activity result. ImageFileHelper's shareImage, saveImage and
 * sendGifImage create these callbacks through restartLoader. The activity is held weakly; once it
 * is collected, no loader is created and results are dropped.
 */
package com.norvibex.lanvodex.ImageControl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.LanvodexActivity;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Callbacks for all FileLoader events
 * Currently the abstract methods from {@link LoaderManager.LoaderCallbacks} return a generic File.
 */
public class FileLoaderCallbacks implements LoaderManager.LoaderCallbacks<File> {
    /**
     * A pending load does not keep the activity alive through this weak reference.
     */
    private WeakReference<LanvodexActivity> contextRef;

    public FileLoaderCallbacks(LanvodexActivity context, boolean isGif) {
        super();
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    public Loader<File> onCreateLoader(int id, Bundle args) {
        LanvodexActivity context = contextRef.get();
        // Returning null once the activity is collected means no loader runs for this request.
        if (context == null) return null;
        return new ImageFileLoader(context, args);
    }

    @Override
    public void onLoadFinished(Loader<File> loader, File data) {
        // Only ImageFileLoader results are handled, because the typed overload needs its id and
        // args bundle; other loaders are ignored.
        if (loader instanceof ImageFileLoader) {
            onLoadFinished((ImageFileLoader) loader, data);
        }
    }

    @SuppressWarnings("unused")
    public void onLoadFinished(ImageFileLoader loader, File data) {
        // A result arriving after the activity is collected is dropped without any toast.
        if (contextRef.get() == null) return;
        LanvodexActivity context = contextRef.get();
        // The ids are the LOADER_ constants of ImageFileLoader. Any other id falls through and
        // does nothing.
        switch (loader.getId()) {
            case ImageFileLoader.LOADER_FILE_SHARE:
                if (data != null) {
                    context.startActivity(
                            Intent.createChooser(ImageFileHelper.getShareIntent(
                                    context, data, loader.getArgs().getBoolean(ImageFileLoader.EXTRA_IS_GIF, false)),
                                    context.getResources().getString(R.string.share_with)));
                    // Tracking happens only once the chooser has been started for a real file.
                    trackShare();
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.image_not_shared),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case ImageFileLoader.LOADER_FILE_SAVE:
                if (data != null) {
                    saveToGalleryAndToastResult(data);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.image_save_failed),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case ImageFileLoader.LOADER_FILE_SEND_GIF:
                // A null file goes straight to sendGifActivityResult, which then returns without
                // finishing. Missing width or height extras read as 0.
                ImageFileHelper.sendGifActivityResult(context, data,
                        loader.getArgs().getInt(ImageFileLoader.EXTRA_IMAGE_WIDTH),
                        loader.getArgs().getInt(ImageFileLoader.EXTRA_IMAGE_HEIGHT));
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<File> loader) {
    }

    /**
     * The path and name are captured before switching threads. The gallery insert runs on the
     * high-priority background executor, and the toast is posted back to the UI thread. It uses
     * the application context because this static method holds no activity.
     */
    private static void saveToGalleryAndToastResult(File data) {

        String filePath = data.getAbsolutePath();
        String fileName = data.getName();
        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(()->{
        boolean added = BasicMessagingDefaultImpl.getInstance().addFileToGallery(filePath, fileName);
        
        LanvodexApplication.getInstance().runOnUiThread(()->{
            Context ctx = LanvodexApplication.getContext() ;
            if(added){
                Toast.makeText(ctx,
                        ctx.getResources().getString(R.string.image_saved_to,"LanvodexImages"), Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(ctx, ctx.getResources().getString(R.string.image_save_failed), Toast.LENGTH_SHORT).show();
            }
            });
        });
    }

    /**
     * Analytics failures are swallowed so they never affect the share itself.
     */
    private void trackShare() {
        try {
            JSONObject additionalProps = new JSONObject();
            additionalProps.put("message_type", "image");
            LanvodexApplication.getInstance().trackMixPanelEvent("/share", additionalProps);
        } catch (Exception ignore) {
        }
    }

}
