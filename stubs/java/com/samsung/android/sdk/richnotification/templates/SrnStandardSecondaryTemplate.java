// Stand-in for the Samsung Rich Notification SDK's SrnStandardSecondaryTemplate (vendor jar): the secondary layout, an image.
package com.samsung.android.sdk.richnotification.templates;

import com.samsung.android.sdk.richnotification.SrnImageAsset;

public class SrnStandardSecondaryTemplate {
    private SrnImageAsset image;

    public SrnStandardSecondaryTemplate() {
    }

    public void setImage(SrnImageAsset image) {
        this.image = image;
    }
}
