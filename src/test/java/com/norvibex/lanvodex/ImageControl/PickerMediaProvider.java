package com.norvibex.lanvodex.ImageControl;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: the media the system photo picker hands out (content://media/picker/...), which Robolectric does
 * not have. Each picked item is a file on the device with its MIME type; the provider answers its type, its
 * openable columns (display name, size) and its bytes.
 */
public class PickerMediaProvider extends ContentProvider {
    private final Map<Uri, File> files = new LinkedHashMap<>();
    private final Map<Uri, String> types = new LinkedHashMap<>();

    /** Installs the picker's media on the test's device and returns it. */
    public static PickerMediaProvider install() {
        return Robolectric.setupContentProvider(PickerMediaProvider.class, "media");
    }

    /** Makes the file pickable and returns the URI the picker hands the app for it. */
    public Uri add(File file, String mimeType) {
        Uri uri = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/" + (files.size() + 1000));
        files.put(uri, file);
        types.put(uri, mimeType);
        // Reads go through the resolver's stream (Robolectric's file descriptors can't be closed on this JDK).
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return types.get(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File f = files.get(uri);
        if (f == null) return null;
        MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        c.addRow(new Object[] {f.getName(), f.length()});
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the picker's media are read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the picker's media are read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the picker's media are read-only");
    }
}
