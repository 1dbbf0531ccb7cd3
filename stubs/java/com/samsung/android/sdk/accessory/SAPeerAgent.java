// Stand-in for the Samsung Accessory SDK's SAPeerAgent (vendor jar, no coordinates): a remote accessory agent. This device has
// no accessory framework, so no peer is ever found and none is made.
package com.samsung.android.sdk.accessory;

public final class SAPeerAgent {
    private SAPeerAgent() {
    }
}
