/*
 * Hands its arguments straight back: both getters return exactly the value passed.
 */
package com.norvibex.lanvodex.Preferences;

public class AssetsManager {

    public int getInteger(int customResId) {
        return customResId;
    }

    public String getText(String customString) {
        return customString;
    }
}
