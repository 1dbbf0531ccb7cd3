package com.norvibex.lanvodex.ConversationDetailList.ViewHolders;

import android.view.View;
import android.widget.ImageView;

import com.norvibex.lanvodex.Profile.ViewHolders.ImageViewHolderInterface;
import com.norvibex.lanvodex.R;

/**
 * This class holds the views for an image message in the recyclerview cell
 */
public class ViewHolderImage extends ViewHolderBase implements ImageViewHolderInterface {

    protected ImageView imageView;

    /**
     * Null until setImageId is called. It is only stored here.
     */
    private String imageId;

    public ViewHolderImage(View itemView) {
        super(itemView);

        imageView = itemView.findViewById(R.id.image);
    }

    @Override
    protected int getViewStubId() {
        return R.id.cdl_image_stub;
    }

    @Override
    public ImageView getImageView() {
        return imageView;
    }

    @Override
    public String getImageId() {
        return imageId;
    }

    @Override
    public void setImageId(String imageId) {
        this.imageId = imageId;
    }
}
