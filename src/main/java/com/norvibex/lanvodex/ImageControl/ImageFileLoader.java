/*
 * Runs ImageFileHelper.loadFile on a background thread for the image id and optional destination
 * path in its args bundle. It delivers the resulting file, or null, to its LoaderCallbacks. The
 * same bundle carries the GIF flag and dimensions, which only the callbacks read. The LOADER_ ids
 * tell FileLoaderCallbacks which action to take on the result.
 */
package com.norvibex.lanvodex.ImageControl;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import java.io.File;

/**
 * Loader that loads a given image file.
 *
 * This loader has the following arguments:
 <ul>
 <li>{@link #EXTRA_DESTINATION_PATH}
 <li>{@link #EXTRA_IMAGE_ID}

 </ul>
 */
@SuppressWarnings("WeakerAccess")
public class ImageFileLoader extends AsyncTaskLoader<File> {

    public static final String EXTRA_IMAGE_ID = "image_id";
    public static final String EXTRA_IS_GIF = "is_gif";
    public static final String EXTRA_DESTINATION_PATH = "destination_path";
    public  static final String EXTRA_IMAGE_WIDTH = "image_width";
    public static final String EXTRA_IMAGE_HEIGHT = "image_height";

    /**
     * These are used as loader ids with restartLoader and switched on in FileLoaderCallbacks, so
     * they must stay distinct.
     */
    public static final int LOADER_FILE_SHARE = 222;
    public static final int LOADER_FILE_SAVE = 333;
    public static final int LOADER_FILE_SEND_GIF = 444;

    private final Bundle args;
    private ImageFileHelper fileHelper;

    /**
     * args must not be null. The helper is built here, so the id and destination are fixed for the
     * life of this loader.
     */
    public ImageFileLoader(Context context,  final Bundle args) {
        super(context);

        this.fileHelper = new ImageFileHelper(
                args.getString(EXTRA_IMAGE_ID),
                args.getString(EXTRA_DESTINATION_PATH)
        );
        this.args = args;
    }

    /**
     * Returns the same bundle the loader was built with, so the callbacks can read the GIF flag
     * and dimensions.
     */
    public Bundle getArgs() {
        return args;
    }

    @Override
    public File loadInBackground() {
        return fileHelper.loadFile();
    }
}
