/*
 * Each getter returns the int resource id of a user-facing message, not the text itself.
 */
package com.norvibex.lanvodex.Utils;

public interface LocalizeStringsInterface {

    int getCouldNotConnectToServerString();

    int getNoConnectivityString();

    int getConnectingString();

    int getDefaultHostString();

    int getUpdateRequestString();
}
