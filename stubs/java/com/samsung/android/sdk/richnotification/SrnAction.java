// Stand-in for the Samsung Rich Notification SDK's SrnAction (vendor jar): an action shown on the wearable.
package com.samsung.android.sdk.richnotification;

public abstract class SrnAction {
    protected SrnAction(String label) {
    }
}
