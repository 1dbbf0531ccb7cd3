// Stand-in for Splunk MINT's Mint (not served): logException writes the exception to the Android log.
package com.splunk.mint;

import android.util.Log;

public final class Mint {
    private Mint() {
    }

    public static void logException(Exception exception) {
        Log.e("Mint", "Logged exception", exception);
    }
}
