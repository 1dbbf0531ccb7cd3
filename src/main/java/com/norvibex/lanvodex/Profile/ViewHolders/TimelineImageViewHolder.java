/*
 * Binds an image message cell. It reveals the image section of the shared layout, finds the image
 * view, and keeps an image id that stays null until a caller sets it.
 */
package com.norvibex.lanvodex.Profile.ViewHolders;

import android.view.View;
import android.widget.ImageView;

import com.norvibex.lanvodex.R;

/**
 * Not final; the GIF holder extends it and adds its own section after this constructor runs.
 */
public class TimelineImageViewHolder extends TimelineBaseViewHolder implements ImageViewHolderInterface {
    private ImageView imageView;
    private String imageId;

    public TimelineImageViewHolder(View itemView) {
        super(itemView);
        itemView.findViewById(R.id.cdl_image_stub).setVisibility(View.VISIBLE);
        imageView = itemView.findViewById(R.id.image);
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
