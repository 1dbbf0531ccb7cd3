// Stand-in for the Dropbox Chooser library's DbxChooser (vendor library project, not served): launch() asks the Dropbox app to
// pick a file; with no Dropbox app installed nothing is shown and the install-dialog dismiss listener is called.
package com.dropbox.chooser.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class DbxChooser {
    /** Extra of the result Intent: an array of Bundles, one per chosen file. */
    public static final String EXTRA_CHOOSER_RESULTS = "EXTRA_CHOOSER_RESULTS";

    public enum ResultType {
        PREVIEW_LINK("com.dropbox.android.intent.action.GET_PREVIEW");

        final String action;

        ResultType(String action) {
            this.action = action;
        }
    }

    private final String appKey;
    private ResultType resultType = ResultType.PREVIEW_LINK;
    private DialogInterface.OnDismissListener installDialogDismissListener;

    public DbxChooser(String appKey) {
        if (appKey == null || appKey.isEmpty()) throw new IllegalArgumentException("An app key must be supplied.");
        this.appKey = appKey;
    }

    public DbxChooser forResultType(ResultType resultType) {
        if (resultType == null) throw new IllegalArgumentException("A result type must be supplied.");
        this.resultType = resultType;
        return this;
    }

    public DbxChooser setInstallDialogDismissListener(DialogInterface.OnDismissListener listener) {
        this.installDialogDismissListener = listener;
        return this;
    }

    /** The result comes back to the activity's onActivityResult with this request code. */
    public void launch(Activity activity, int requestCode) {
        Intent intent = new Intent(resultType.action)
                .putExtra("EXTRA_APP_KEY", appKey)
                .putExtra("EXTRA_SDK_VERSION", 2);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            if (installDialogDismissListener != null) installDialogDismissListener.onDismiss(null);
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /** The first chosen file of a chooser result Intent. */
    public static class Result {
        private final Bundle file;

        public Result(Intent intent) {
            Parcelable[] results = intent == null ? null : intent.getParcelableArrayExtra(EXTRA_CHOOSER_RESULTS);
            this.file = results != null && results.length > 0 && results[0] instanceof Bundle ? (Bundle) results[0] : new Bundle();
        }

        public Uri getLink() {
            return file.getParcelable("uri");
        }

        public String getName() {
            return file.getString("name");
        }

        /** Size in bytes, or -1 if unknown. */
        public long getSize() {
            return file.getLong("bytes", -1);
        }

        public Uri getIcon() {
            return file.getParcelable("icon");
        }

        /** Thumbnail links by size name, or null if the file has none. */
        public Map<String, Uri> getThumbnails() {
            Bundle thumbs = file.getBundle("thumbnails");
            if (thumbs == null) return null;
            Map<String, Uri> result = new HashMap<>();
            for (String key : thumbs.keySet()) result.put(key, thumbs.getParcelable(key));
            return result;
        }
    }
}
