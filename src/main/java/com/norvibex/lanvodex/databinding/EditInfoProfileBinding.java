/*
 * Declares the data-binding base for the edit_info_profile layout. It holds the views that each
 * concrete subclass pulls from its mapped view array, plus the bindable Profile in mUser. Every
 * inflate and bind overload ends in ViewDataBinding.inflateInternal or bind with
 * R.layout.edit_info_profile, and the data-binding library returns the concrete subclass matching
 * the inflated layout. Fields marked @Nullable (the scrims and the toolbar) are null in the
 * subclass whose layout lacks those views, so callers must check them. The profile is set through
 * the abstract setUser and read back with getUser.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.login.NUXFormEditText;

public abstract class EditInfoProfileBinding extends ViewDataBinding {
  /**
   * Null when the inflated layout variant has no such view; the subclass without it passes null
   * here.
   */
  @Nullable
  public final View cdlGestureBarScrim;

  @Nullable
  public final View cdlStatusBarScrim;

  /**
   * Wraps the included connectivity layout, which the subclass binds through
   * ConnectivityViewBinding.bind on its mapped view.
   */
  @NonNull
  public final ConnectivityViewBinding clConnectivityRef;

  @NonNull
  public final NUXFormEditText editProfEmail;

  @NonNull
  public final NUXFormEditText editProfFirstName;

  @NonNull
  public final NUXFormEditText editProfLastName;

  @NonNull
  public final TextInputEditText editProfLocation;

  @NonNull
  public final NUXFormEditText editProfPhone;

  @NonNull
  public final TextInputEditText editProfUsername;

  @NonNull
  public final TextInputLayout inputLayoutEmail;

  @NonNull
  public final TextInputLayout inputLayoutFirstName;

  @NonNull
  public final TextInputLayout inputLayoutLastName;

  @NonNull
  public final TextInputLayout inputLayoutLocation;

  @NonNull
  public final TextInputLayout inputLayoutPhone;

  @NonNull
  public final TextInputLayout inputLayoutUsername;

  @Nullable
  public final View maLeftScrim;

  @Nullable
  public final View maRightScrim;

  @NonNull
  public final Button peiDialingCode;

  @NonNull
  public final ImageButton peiGpsLocationButton;

  @NonNull
  public final FrameLayout peiLocationLayout;

  @NonNull
  public final ProgressBar peiLocationProgress;

  /**
   * In both subclasses this comes from binding slot 1, which has no entry in their id-to-slot
   * tables and so is found by its binding tag.
   */
  @NonNull
  public final RelativeLayout rootId;

  @Nullable
  public final Toolbar toolbar;

  /**
   * Read by getUser and written only through the subclasses' setUser.
   */
  @Bindable
  protected Profile mUser;

  /**
   * _localFieldCount tells the base class how many observable fields to track; both subclasses
   * pass 0.
   */
  protected EditInfoProfileBinding(Object _bindingComponent, View _root, int _localFieldCount,
      @Nullable View cdlGestureBarScrim, @Nullable View cdlStatusBarScrim,
      @NonNull ConnectivityViewBinding clConnectivityRef, @NonNull NUXFormEditText editProfEmail,
      @NonNull NUXFormEditText editProfFirstName, @NonNull NUXFormEditText editProfLastName,
      @NonNull TextInputEditText editProfLocation, @NonNull NUXFormEditText editProfPhone,
      @NonNull TextInputEditText editProfUsername, @NonNull TextInputLayout inputLayoutEmail,
      @NonNull TextInputLayout inputLayoutFirstName, @NonNull TextInputLayout inputLayoutLastName,
      @NonNull TextInputLayout inputLayoutLocation, @NonNull TextInputLayout inputLayoutPhone,
      @NonNull TextInputLayout inputLayoutUsername, @Nullable View maLeftScrim,
      @Nullable View maRightScrim, @NonNull Button peiDialingCode,
      @NonNull ImageButton peiGpsLocationButton, @NonNull FrameLayout peiLocationLayout,
      @NonNull ProgressBar peiLocationProgress, @NonNull RelativeLayout rootId,
      @Nullable Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cdlGestureBarScrim = cdlGestureBarScrim;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.clConnectivityRef = clConnectivityRef;
    this.editProfEmail = editProfEmail;
    this.editProfFirstName = editProfFirstName;
    this.editProfLastName = editProfLastName;
    this.editProfLocation = editProfLocation;
    this.editProfPhone = editProfPhone;
    this.editProfUsername = editProfUsername;
    this.inputLayoutEmail = inputLayoutEmail;
    this.inputLayoutFirstName = inputLayoutFirstName;
    this.inputLayoutLastName = inputLayoutLastName;
    this.inputLayoutLocation = inputLayoutLocation;
    this.inputLayoutPhone = inputLayoutPhone;
    this.inputLayoutUsername = inputLayoutUsername;
    this.maLeftScrim = maLeftScrim;
    this.maRightScrim = maRightScrim;
    this.peiDialingCode = peiDialingCode;
    this.peiGpsLocationButton = peiGpsLocationButton;
    this.peiLocationLayout = peiLocationLayout;
    this.peiLocationProgress = peiLocationProgress;
    this.rootId = rootId;
    this.toolbar = toolbar;
  }

  /**
   * Implemented by each subclass; it is also reached from setVariable with variable id 12.
   */
  public abstract void setUser(@Nullable Profile user);

  @Nullable
  public Profile getUser() {
    return mUser;
  }

  @NonNull
  public static EditInfoProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the application-wide default binding component, which is null unless one has been set
    // through DataBindingUtil.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static EditInfoProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout and returns the binding created for it; root supplies
    // layout params and is attached to only when attachToRoot is true.
    return ViewDataBinding.<EditInfoProfileBinding>inflateInternal(inflater, R.layout.edit_info_profile, root, attachToRoot, component);
  }

  @NonNull
  public static EditInfoProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static EditInfoProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and no attach, so the root comes back detached.
    return ViewDataBinding.<EditInfoProfileBinding>inflateInternal(inflater, R.layout.edit_info_profile, null, false, component);
  }

  public static EditInfoProfileBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static EditInfoProfileBinding bind(@NonNull View view, @Nullable Object component) {
    // Delegates to the data-binding mapping for this layout id, which creates the matching
    // subclass; the result is cast to this type.
    return (EditInfoProfileBinding)bind(component, view, R.layout.edit_info_profile);
  }
}
