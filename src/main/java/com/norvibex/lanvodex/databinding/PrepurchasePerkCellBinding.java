package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.norvibex.lanvodex.R;

/**
 * Binding for R.layout.prepurchase_perk_cell: an icon, a title and a subtext.
 * PrepurchasePerkCellBindingImpl is the concrete class.
 */
public abstract class PrepurchasePerkCellBinding extends ViewDataBinding {
  @NonNull
  public final ImageView prepurchasePerkCellIcon;

  @NonNull
  public final TextView prepurchasePerkCellSubtext;

  @NonNull
  public final TextView prepurchasePerkCellTitle;

  protected PrepurchasePerkCellBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView prepurchasePerkCellIcon, TextView prepurchasePerkCellSubtext,
      TextView prepurchasePerkCellTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.prepurchasePerkCellIcon = prepurchasePerkCellIcon;
    this.prepurchasePerkCellSubtext = prepurchasePerkCellSubtext;
    this.prepurchasePerkCellTitle = prepurchasePerkCellTitle;
  }

  @NonNull
  public static PrepurchasePerkCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.prepurchase_perk_cell, root, attachToRoot,
        DataBindingUtil.getDefaultComponent());
  }
}
