/*
 * Extends the shared cell contract with an image view and a stored image id.
 */
package com.norvibex.lanvodex.Profile.ViewHolders;

import android.widget.ImageView;

public interface ImageViewHolderInterface extends BaseViewHolderInterface {
    ImageView getImageView();

    String getImageId();

    void setImageId(String imageId);
}
