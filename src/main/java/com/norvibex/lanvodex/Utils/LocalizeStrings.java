/*
 * Supplies Android string resource ids for connection and update messages through
 * LocalizeStringsInterface, from a single lazily created instance.
 */
package com.norvibex.lanvodex.Utils;

import com.norvibex.lanvodex.R;

public class LocalizeStrings implements LocalizeStringsInterface {

  private static volatile LocalizeStrings instance;

  /**
   * Being synchronized, this method creates the instance at most once even when several threads
   * make the first call together.
   */
  public static synchronized LocalizeStrings getInstance() {
    if(null == instance) {
      instance =  new LocalizeStrings();
    }
    return instance;
  }

  @Override
  public int getCouldNotConnectToServerString() {
    return R.string.could_not_connect_to_server;
  }

  @Override
  public int getNoConnectivityString() {
    return R.string.no_connectivity;
  }

  @Override
  public int getConnectingString() {
    return R.string.connecting;
  }

  @Override
  public int getDefaultHostString() {
    return R.string.default_host;
  }

  @Override
  public int getUpdateRequestString() {
    return R.string.update_request;
  }

}
