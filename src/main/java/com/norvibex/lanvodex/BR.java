/*
 * Integer ids for data-binding property names, numbered 0 to 12 with _all at 0; InnerBrLookup in
 * DataBinderMapperImpl maps each number back to the same name.
 */
package com.norvibex.lanvodex;

public class BR {
  public static final int _all = 0;

  public static final int actionBtnClickListener = 1;

  public static final int actionBtnText = 2;

  public static final int description = 3;

  public static final int device = 4;

  public static final int enableInputs = 5;

  public static final int icon = 6;

  public static final int listVisibility = 7;

  public static final int progressVisibility = 8;

  public static final int textVisibility = 9;

  public static final int title = 10;

  public static final int uiText = 11;

  public static final int user = 12;
}
