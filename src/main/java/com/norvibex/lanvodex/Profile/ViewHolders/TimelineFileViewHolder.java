/*
 * Binds a file message cell. It reveals the fileshare section of the shared layout and looks up
 * the name, size and icon views once. The JSON describing the file is stored only when a caller
 * sets it.
 */
package com.norvibex.lanvodex.Profile.ViewHolders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvibex.lanvodex.R;

import org.json.JSONObject;

public final class TimelineFileViewHolder extends TimelineBaseViewHolder implements FileViewHolderInterface {
    private TextView fileName;
    private TextView fileSize;
    private ImageView fileIcon;
    /**
     * Null until setFileContentsObj is called; the object is held by reference, not copied.
     */
    private JSONObject fileContentsObj;

    public TimelineFileViewHolder(View itemView) {
        super(itemView);
        itemView.findViewById(R.id.cdl_fileshare_stub).setVisibility(View.VISIBLE);
        // The name label uses the cdl_body id, which the text and audio holders also look up for
        // their own label.
        fileName = itemView.findViewById(R.id.cdl_body);
        fileSize = itemView.findViewById(R.id.cdl_body_size);
        fileIcon = itemView.findViewById(R.id.cdl_fileshare_icon);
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
