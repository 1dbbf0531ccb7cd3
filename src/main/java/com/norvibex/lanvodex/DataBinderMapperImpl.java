/*
 * Picks the generated binding class for one of this module's layouts, using the layout resource id
 * and the root view's tag. A resource id is first narrowed through INTERNAL_LAYOUT_ID_LOOKUP to a
 * small local constant, and the switch on that constant checks the tag string and builds the
 * matching binding. getLayoutId runs the reverse path, from tag to resource id, through
 * InnerLayoutIdLookup. InnerBrLookup turns BR property ids back into their names, and
 * collectDependencies hands over one further mapper from the data binding library.
 */
package com.norvibex.lanvodex;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.norvibex.lanvodex.databinding.ActivityPurchaseProBindingImpl;
import com.norvibex.lanvodex.databinding.ActivityWhatsNewBindingImpl;
import com.norvibex.lanvodex.databinding.BluetoothPrefsFragmentBindingImpl;
import com.norvibex.lanvodex.databinding.BulkSearchFragmentBindingImpl;
import com.norvibex.lanvodex.databinding.EditInfoProfileBindingImpl;
import com.norvibex.lanvodex.databinding.EditInfoProfileBindingV35Impl;
import com.norvibex.lanvodex.databinding.FragmentWhatsNewSlidesBindingImpl;
import com.norvibex.lanvodex.databinding.SettingsBluetoothCellBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local layout numbers start at 1 because SparseIntArray.get yields 0 for an absent key, so 0
   * can mean that a layout does not belong to this module.
   */
  private static final int LAYOUT_ACTIVITYPURCHASEPRO = 1;

  private static final int LAYOUT_ACTIVITYWHATSNEW = 2;

  private static final int LAYOUT_BLUETOOTHPREFSFRAGMENT = 3;

  private static final int LAYOUT_BULKSEARCHFRAGMENT = 4;

  private static final int LAYOUT_EDITINFOPROFILE = 5;

  private static final int LAYOUT_FRAGMENTWHATSNEWSLIDES = 6;

  private static final int LAYOUT_SETTINGSBLUETOOTHCELL = 7;

  /**
   * Keyed by layout resource id and valued by the LAYOUT_ constants; it holds seven entries, one
   * per layout, and both edit_info_profile variants share one resource id.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(7);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_purchase_pro, LAYOUT_ACTIVITYPURCHASEPRO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_whats_new, LAYOUT_ACTIVITYWHATSNEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.bluetooth_prefs_fragment, LAYOUT_BLUETOOTHPREFSFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.bulk_search_fragment, LAYOUT_BULKSEARCHFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.edit_info_profile, LAYOUT_EDITINFOPROFILE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_whats_new_slides, LAYOUT_FRAGMENTWHATSNEWSLIDES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.settings_bluetooth_cell, LAYOUT_SETTINGSBLUETOOTHCELL);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // An id not put in the static block reads back as 0, which skips the whole switch and ends in
    // the null return.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag on the root view tells which layout file, and so which binding class, was
      // inflated; a known layout without a tag throws rather than returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYPURCHASEPRO: {
          if ("layout/activity_purchase_pro_0".equals(tag)) {
            return new ActivityPurchaseProBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_purchase_pro is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYWHATSNEW: {
          if ("layout/activity_whats_new_0".equals(tag)) {
            return new ActivityWhatsNewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_whats_new is invalid. Received: " + tag);
        }
        case  LAYOUT_BLUETOOTHPREFSFRAGMENT: {
          if ("layout/bluetooth_prefs_fragment_0".equals(tag)) {
            return new BluetoothPrefsFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for bluetooth_prefs_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_BULKSEARCHFRAGMENT: {
          if ("layout/bulk_search_fragment_0".equals(tag)) {
            return new BulkSearchFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for bulk_search_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_EDITINFOPROFILE: {
          // Two tags share LAYOUT_EDITINFOPROFILE: the layout-v35 tag picks the V35 binding, the
          // plain layout tag picks the default binding, and any other tag throws.
          if ("layout-v35/edit_info_profile_0".equals(tag)) {
            return new EditInfoProfileBindingV35Impl(component, view);
          }
          if ("layout/edit_info_profile_0".equals(tag)) {
            return new EditInfoProfileBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for edit_info_profile is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTWHATSNEWSLIDES: {
          if ("layout/fragment_whats_new_slides_0".equals(tag)) {
            return new FragmentWhatsNewSlidesBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_whats_new_slides is invalid. Received: " + tag);
        }
        case  LAYOUT_SETTINGSBLUETOOTHCELL: {
          if ("layout/settings_bluetooth_cell_0".equals(tag)) {
            return new SettingsBluetoothCellBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for settings_bluetooth_cell is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for a layout id not in INTERNAL_LAYOUT_ID_LOOKUP.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array yields null before any lookup, so views[0] below always exists.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked; no case here builds a binding from several roots, so
      // every call that does not throw returns null.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // A null tag and a tag not listed in InnerLayoutIdLookup both give 0; for example,
    // "layout-v35/edit_info_profile_0" and "layout/edit_info_profile_0" both give
    // R.layout.edit_info_profile.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get gives null for an id outside 0 to 12, so callers can receive null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Returns one mapper from the library's baseAdapters package, and the capacity of 1 matches
    // that single entry.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Reverse of BR: each key is a BR constant's value and each value is that constant's name, for
   * example 4 to "device".
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(13);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "actionBtnClickListener");
      sKeys.put(2, "actionBtnText");
      sKeys.put(3, "description");
      sKeys.put(4, "device");
      sKeys.put(5, "enableInputs");
      sKeys.put(6, "icon");
      sKeys.put(7, "listVisibility");
      sKeys.put(8, "progressVisibility");
      sKeys.put(9, "textVisibility");
      sKeys.put(10, "title");
      sKeys.put(11, "uiText");
      sKeys.put(12, "user");
    }
  }

  /**
   * Holds all eight root tags that the switch in getDataBinder accepts, each mapped to its layout
   * resource id.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(8);

    static {
      sKeys.put("layout/activity_purchase_pro_0", R.layout.activity_purchase_pro);
      sKeys.put("layout/activity_whats_new_0", R.layout.activity_whats_new);
      sKeys.put("layout/bluetooth_prefs_fragment_0", R.layout.bluetooth_prefs_fragment);
      sKeys.put("layout/bulk_search_fragment_0", R.layout.bulk_search_fragment);
      sKeys.put("layout-v35/edit_info_profile_0", R.layout.edit_info_profile);
      sKeys.put("layout/edit_info_profile_0", R.layout.edit_info_profile);
      sKeys.put("layout/fragment_whats_new_slides_0", R.layout.fragment_whats_new_slides);
      sKeys.put("layout/settings_bluetooth_cell_0", R.layout.settings_bluetooth_cell);
    }
  }
}
