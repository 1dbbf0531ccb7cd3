/*
 * Holds the file name, size and icon views of a file-share cell, plus a JSON object describing the
 * file, which callers store and read back through the setter and getter.
 */
package com.norvibex.lanvodex.ConversationDetailList.ViewHolders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvibex.lanvodex.Profile.ViewHolders.FileViewHolderInterface;
import com.norvibex.lanvodex.R;

import org.json.JSONObject;

/**
 * This class holds the views for a fileshare message input in the reyclerview cell
 */

public final class ViewHolderFileShare extends ViewHolderBase implements FileViewHolderInterface {

    TextView fileName;
    TextView fileSize;
    ImageView fileIcon;
    /**
     * Null until setFileContentsObj is called; the holder only keeps the reference and does not
     * parse it.
     */
    JSONObject fileContentsObj;

    public ViewHolderFileShare(View itemView) {
        super(itemView);

        // Uses the cdl_body id that other cell types use for their body view; here it is stored as
        // the file name.
        fileName = itemView.findViewById(R.id.cdl_body);
        fileSize = itemView.findViewById(R.id.cdl_body_size);
        fileIcon = itemView.findViewById(R.id.cdl_fileshare_icon);
    }


    @Override
    protected int getViewStubId() {
        return R.id.cdl_fileshare_stub;
    }

    @Override
    public TextView getFileName() {
        return fileName;
    }

    @Override
    public TextView getFileSize() {
        return fileSize;
    }

    @Override
    public ImageView getFileIcon() {
        return fileIcon;
    }

    @Override
    public JSONObject getFileContentsObj() {
        return fileContentsObj;
    }

    @Override
    public void setFileContentsObj(JSONObject fileContentsObj) {
        this.fileContentsObj = fileContentsObj;
    }

}
