/*
 * Extends the shared cell contract with file name, size and icon views and a JSON object a caller
 * stores and reads back.
 */
package com.norvibex.lanvodex.Profile.ViewHolders;

import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

public interface FileViewHolderInterface extends BaseViewHolderInterface {
    TextView getFileName();

    TextView getFileSize();

    ImageView getFileIcon();

    JSONObject getFileContentsObj();

    void setFileContentsObj(JSONObject object);
}
