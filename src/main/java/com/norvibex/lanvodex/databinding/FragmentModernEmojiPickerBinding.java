/*
 * Binds the emoji picker layout: a RelativeLayout root holding a backspace button, five category
 * buttons, a GridView of emojis and a LinearLayout tab strip. inflate builds the view tree and
 * passes it to bind, which resolves the eight child views by id in a fixed order and stores them
 * in final public fields. The first lookup that returns null ends the search, and bind throws a
 * NullPointerException naming that id. Callers therefore get either a fully filled binding or an
 * exception, never a binding with a null field.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class FragmentModernEmojiPickerBinding implements ViewBinding {
  /**
   * Kept private; callers reach the root through getRoot, which returns it typed as
   * RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton emojiBackspaceButton;

  @NonNull
  public final ImageButton emojiCategoryNature;

  @NonNull
  public final ImageButton emojiCategoryObjects;

  @NonNull
  public final ImageButton emojiCategoryPeople;

  @NonNull
  public final ImageButton emojiCategoryRecent;

  @NonNull
  public final ImageButton emojiCategorySymbols;

  @NonNull
  public final GridView emojiGridView;

  @NonNull
  public final LinearLayout emojisTab;

  private FragmentModernEmojiPickerBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton emojiBackspaceButton, @NonNull ImageButton emojiCategoryNature,
      @NonNull ImageButton emojiCategoryObjects, @NonNull ImageButton emojiCategoryPeople,
      @NonNull ImageButton emojiCategoryRecent, @NonNull ImageButton emojiCategorySymbols,
      @NonNull GridView emojiGridView, @NonNull LinearLayout emojisTab) {
    this.rootView = rootView;
    this.emojiBackspaceButton = emojiBackspaceButton;
    this.emojiCategoryNature = emojiCategoryNature;
    this.emojiCategoryObjects = emojiCategoryObjects;
    this.emojiCategoryPeople = emojiCategoryPeople;
    this.emojiCategoryRecent = emojiCategoryRecent;
    this.emojiCategorySymbols = emojiCategorySymbols;
    this.emojiGridView = emojiGridView;
    this.emojisTab = emojisTab;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentModernEmojiPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent, so the returned root is detached and gets no
    // layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentModernEmojiPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself; attaching happens below only when asked, and
    // then parent must not be null.
    View root = inflater.inflate(R.layout.fragment_modern_emoji_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentModernEmojiPickerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Each step sets id before its lookup, so a missing view leaves id at that view's resource.
    // For example, if emoji_grid_view is absent, the six buttons resolve, id becomes
    // R.id.emoji_grid_view, the break fires, and emojis_tab is never looked up.
    missingId: {
      id = R.id.emoji_backspace_button;
      ImageButton emojiBackspaceButton = ViewBindings.findChildViewById(rootView, id);
      if (emojiBackspaceButton == null) {
        break missingId;
      }

      id = R.id.emoji_category_nature;
      ImageButton emojiCategoryNature = ViewBindings.findChildViewById(rootView, id);
      if (emojiCategoryNature == null) {
        break missingId;
      }

      id = R.id.emoji_category_objects;
      ImageButton emojiCategoryObjects = ViewBindings.findChildViewById(rootView, id);
      if (emojiCategoryObjects == null) {
        break missingId;
      }

      id = R.id.emoji_category_people;
      ImageButton emojiCategoryPeople = ViewBindings.findChildViewById(rootView, id);
      if (emojiCategoryPeople == null) {
        break missingId;
      }

      id = R.id.emoji_category_recent;
      ImageButton emojiCategoryRecent = ViewBindings.findChildViewById(rootView, id);
      if (emojiCategoryRecent == null) {
        break missingId;
      }

      id = R.id.emoji_category_symbols;
      ImageButton emojiCategorySymbols = ViewBindings.findChildViewById(rootView, id);
      if (emojiCategorySymbols == null) {
        break missingId;
      }

      id = R.id.emoji_grid_view;
      GridView emojiGridView = ViewBindings.findChildViewById(rootView, id);
      if (emojiGridView == null) {
        break missingId;
      }

      id = R.id.emojis_tab;
      LinearLayout emojisTab = ViewBindings.findChildViewById(rootView, id);
      if (emojisTab == null) {
        break missingId;
      }

      // Reached only when all eight lookups returned non-null; the root must be a RelativeLayout
      // or the cast throws.
      return new FragmentModernEmojiPickerBinding((RelativeLayout) rootView, emojiBackspaceButton,
          emojiCategoryNature, emojiCategoryObjects, emojiCategoryPeople, emojiCategoryRecent,
          emojiCategorySymbols, emojiGridView, emojisTab);
    }
    // getResourceName turns the numeric id into its package:type/name form so the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
