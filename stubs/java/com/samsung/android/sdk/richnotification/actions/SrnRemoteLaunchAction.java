// Stand-in for the Samsung Rich Notification SDK's SrnRemoteLaunchAction (vendor jar): an action that launches an app.
package com.samsung.android.sdk.richnotification.actions;

import android.os.Bundle;

import com.samsung.android.sdk.richnotification.SrnAction;
import com.samsung.android.sdk.richnotification.SrnImageAsset;

public class SrnRemoteLaunchAction extends SrnAction {
    private SrnImageAsset icon;
    private String packageName;
    private Bundle extras;

    public SrnRemoteLaunchAction(String label) {
        super(label);
    }

    public void setIcon(SrnImageAsset icon) {
        this.icon = icon;
    }

    public void setPackage(String packageName) {
        this.packageName = packageName;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }
}
