/*
 * Stores each variable, sets one bit in mDirtyFlags and requests a rebind; executeBindings later
 * takes a copy of the flags, clears them and writes only the views tied to the bits that were set.
 * The constructor maps five views from the inflated tree, clears their tags and calls
 * invalidateAll, whose extra bit makes the first pass write every view. All access to the flags is
 * under synchronized(this), so a setter on one thread and a rebind on another do not lose bits.
 */
package com.norvibex.lanvodex.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class BulkSearchFragmentBindingImpl extends BulkSearchFragmentBinding  {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  private static final SparseIntArray sViewsWithIds = null;

  // views
  @NonNull
  private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

  // dirty flag
  private  long mDirtyFlags = -1L;

  public BulkSearchFragmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
      // mapBindings walks root and fills a five-slot array. As the casts in the private
      // constructor show, index 0 is the root ConstraintLayout and indexes 1 to 4 are the list,
      // progress bar, icon and text.
      this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }
  private BulkSearchFragmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
      super(bindingComponent, root, 0
            , (androidx.appcompat.widget.AppCompatImageView) bindings[3]
            , (androidx.recyclerview.widget.RecyclerView) bindings[1]
            , (android.widget.ProgressBar) bindings[2]
            , (android.widget.TextView) bindings[4]
            );
        this.icon.setTag(null);
        this.list.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.progressBar.setTag(null);
        this.text.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Assigns the reset bit 0x10 instead of ORing it in; every mask in executeBindings
        // includes 0x10, so the next pass rewrites all views whichever variables changed.
        mDirtyFlags = 0x10L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  // Variable ids: 11 = uiText, 7 = listVisibility, 8 = progressVisibility, 9 = textVisibility
  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    // Returns false for any id other than the four listed, so a caller can tell the variable was
    // ignored; a value of the wrong type for a known id throws ClassCastException at the cast.
    boolean variableSet = true;
    if (11 == variableId) {
      setUiText((String) variable);
    }
    else if (7 == variableId) {
      setListVisibility((Integer) variable);
    }
    else if (8 == variableId) {
      setProgressVisibility((Integer) variable);
    }
    else if (9 == variableId) {
      setTextVisibility((Integer) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setUiText(@Nullable String UiText) {
    this.mUiText = UiText;
    synchronized(this) {
        mDirtyFlags |= 0x1L;
    }
    // Notifies property observers with the variable id; requestRebind only schedules the pass, so
    // several setters in a row are applied in one executeBindings call.
    notifyPropertyChanged(11);
    super.requestRebind();
  }
  @Override
  public void setListVisibility(@Nullable Integer ListVisibility) {
    this.mListVisibility = ListVisibility;
    synchronized(this) {
        mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(7);
    super.requestRebind();
  }
  @Override
  public void setProgressVisibility(@Nullable Integer ProgressVisibility) {
    this.mProgressVisibility = ProgressVisibility;
    synchronized(this) {
        mDirtyFlags |= 0x4L;
    }
    notifyPropertyChanged(8);
    super.requestRebind();
  }
  @Override
  public void setTextVisibility(@Nullable Integer TextVisibility) {
    this.mTextVisibility = TextVisibility;
    synchronized(this) {
        mDirtyFlags |= 0x8L;
    }
    notifyPropertyChanged(9);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Copying and then zeroing under the lock means a setter that runs during the rest of this
      // pass sets a fresh bit and triggers another pass, so its change is not lost.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    java.lang.String uiText = mUiText;
    java.lang.Integer listVisibility = mListVisibility;
    java.lang.Integer progressVisibility = mProgressVisibility;
    java.lang.Integer textVisibility = mTextVisibility;
    // safeUnbox turns a null Integer into 0, which is View.VISIBLE, so clearing a visibility
    // variable shows its views.
    int androidxDatabindingViewDataBindingSafeUnboxListVisibility = 0;
    int androidxDatabindingViewDataBindingSafeUnboxProgressVisibility = 0;
    int androidxDatabindingViewDataBindingSafeUnboxTextVisibility = 0;

    // Each mask pairs one variable bit with the reset bit; 0x12 means listVisibility changed or
    // everything was invalidated. For example, after only setListVisibility (flags 0x2), 0x12
    // matches but 0x14 and 0x18 do not, so only the list is updated.
    if ((dirtyFlags & 0x12L) != 0) {
        // read androidx.databinding.ViewDataBinding.safeUnbox(listVisibility)
        androidxDatabindingViewDataBindingSafeUnboxListVisibility = androidx.databinding.ViewDataBinding.safeUnbox(listVisibility);
    }
    if ((dirtyFlags & 0x14L) != 0) {
        // read androidx.databinding.ViewDataBinding.safeUnbox(progressVisibility)
        androidxDatabindingViewDataBindingSafeUnboxProgressVisibility = androidx.databinding.ViewDataBinding.safeUnbox(progressVisibility);
    }
    if ((dirtyFlags & 0x18L) != 0) {
        // read androidx.databinding.ViewDataBinding.safeUnbox(textVisibility)
        androidxDatabindingViewDataBindingSafeUnboxTextVisibility = androidx.databinding.ViewDataBinding.safeUnbox(textVisibility);
    }
    if ((dirtyFlags & 0x18L) != 0) {
        // The textVisibility value drives both the icon and the text view, so the two share one
        // visibility.
        this.icon.setVisibility(androidxDatabindingViewDataBindingSafeUnboxTextVisibility);
        this.text.setVisibility(androidxDatabindingViewDataBindingSafeUnboxTextVisibility);
    }
    if ((dirtyFlags & 0x12L) != 0) {
        this.list.setVisibility(androidxDatabindingViewDataBindingSafeUnboxListVisibility);
    }
    if ((dirtyFlags & 0x14L) != 0) {
        this.progressBar.setVisibility(androidxDatabindingViewDataBindingSafeUnboxProgressVisibility);
    }
    if ((dirtyFlags & 0x11L) != 0) {
        androidx.databinding.adapters.TextViewBindingAdapter.setText(this.text, uiText);
    }
  }
  /* flag mapping
      flag 0 (0x1L): uiText
      flag 1 (0x2L): listVisibility
      flag 2 (0x4L): progressVisibility
      flag 3 (0x8L): textVisibility
      flag 4 (0x10L): null
    flag mapping end*/
}
