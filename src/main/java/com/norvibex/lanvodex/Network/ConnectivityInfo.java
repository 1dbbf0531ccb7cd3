/*
 * Carries one connectivity event: its type (the lost, restored or refreshed constant) and the old
 * and new network identifier strings.
 */
package com.norvibex.lanvodex.Network;

public class ConnectivityInfo
{
  public static final int CONNECTIVITY_LOST = 0;
  public static final int CONNECTIVITY_RESTORED = 1;
  public static final int CONNECTIVITY_REFRESHED = 2;
  public int type;
  String oldNet;
  String newNet;
  public ConnectivityInfo(int _type, String _old, String _new)
  {
    type = _type;
    oldNet = _old;
    newNet = _new;
  }
}
