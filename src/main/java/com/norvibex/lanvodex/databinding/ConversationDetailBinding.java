/*
 * Binds the conversation detail layout by inflating it once and storing each required child in a
 * public final field, so callers reach views without repeated lookups. Both inflate overloads end
 * in bind. bind checks the IDs in a fixed order and wraps included sub-layouts in their own
 * binding types. It then either returns a complete binding or throws. An instance holds only
 * references and is not changed after construction, so it lives as long as the inflated view tree.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public final class ConversationDetailBinding implements ViewBinding {
  /**
   * Same object as cdlMainRelativeLayout, because bind casts the one root view to RelativeLayout
   * for both fields.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout cdlActionBarContainer;

  /**
   * Holds the binding of an included layout rather than the raw view, so that layout's children
   * are reached through this nested object.
   */
  @NonNull
  public final ConnectivityViewBinding cdlConnectivityRef;

  /**
   * The ViewStub fields keep pointing at the stubs. An inflated stub leaves the hierarchy, so the
   * inflated view has to be taken from the return value of ViewStub.inflate() and not from these
   * fields.
   */
  @NonNull
  public final ViewStub cdlEncryptionBannerStub;

  @NonNull
  public final ViewStub cdlInformationBarStub;

  @NonNull
  public final ConvInitialSetupPanelTopBinding cdlIntialSetupRef;

  @NonNull
  public final ConvInitialSetupPanelBottomBinding cdlIntialSetupRefBotoom;

  @NonNull
  public final RelativeLayout cdlMainRelativeLayout;

  @NonNull
  public final View cdlOverlay;

  @NonNull
  public final View cdlStatusBarScrim;

  @NonNull
  public final ViewStub convEmpty;

  @NonNull
  public final TextView e2eConvFooterView;

  @NonNull
  public final RelativeLayout initialHelperScreen;

  @NonNull
  public final StickyListHeadersListView list;

  @NonNull
  public final DataRetentionProUpgradeBannerBinding proUpgradeBanner;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final LinearLayout topSection;

  /**
   * Private, so instances come only from bind, which has already found every argument.
   */
  private ConversationDetailBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout cdlActionBarContainer, @NonNull ConnectivityViewBinding cdlConnectivityRef,
      @NonNull ViewStub cdlEncryptionBannerStub, @NonNull ViewStub cdlInformationBarStub,
      @NonNull ConvInitialSetupPanelTopBinding cdlIntialSetupRef,
      @NonNull ConvInitialSetupPanelBottomBinding cdlIntialSetupRefBotoom,
      @NonNull RelativeLayout cdlMainRelativeLayout, @NonNull View cdlOverlay,
      @NonNull View cdlStatusBarScrim, @NonNull ViewStub convEmpty,
      @NonNull TextView e2eConvFooterView, @NonNull RelativeLayout initialHelperScreen,
      @NonNull StickyListHeadersListView list, @NonNull DataRetentionProUpgradeBannerBinding proUpgradeBanner,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull LinearLayout topSection) {
    this.rootView = rootView;
    this.cdlActionBarContainer = cdlActionBarContainer;
    this.cdlConnectivityRef = cdlConnectivityRef;
    this.cdlEncryptionBannerStub = cdlEncryptionBannerStub;
    this.cdlInformationBarStub = cdlInformationBarStub;
    this.cdlIntialSetupRef = cdlIntialSetupRef;
    this.cdlIntialSetupRefBotoom = cdlIntialSetupRefBotoom;
    this.cdlMainRelativeLayout = cdlMainRelativeLayout;
    this.cdlOverlay = cdlOverlay;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.convEmpty = convEmpty;
    this.e2eConvFooterView = e2eConvFooterView;
    this.initialHelperScreen = initialHelperScreen;
    this.list = list;
    this.proUpgradeBanner = proUpgradeBanner;
    this.swipeRefresh = swipeRefresh;
    this.topSection = topSection;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout_ attributes are not turned into LayoutParams. Use the
   * three-argument form when the eventual container is known.
   */
  @NonNull
  public static ConversationDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConversationDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach set to false so the inflater builds LayoutParams of the
    // parent's type. The root is still returned as the new view itself, which bind needs.
    View root = inflater.inflate(R.layout.conversation_detail, parent, false);
    // attachToParent may be true only when parent is non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    // The view is added before binding, so if bind throws, the view stays attached to parent.
    return bind(root);
  }

  @NonNull
  public static ConversationDetailBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    // id is overwritten just before each lookup, so when a break leaves the labeled block, id
    // still holds the ID that was not found. For example, a layout without cdl_overlay ends with
    // id equal to R.id.cdl_overlay.
    missingId: {
      id = R.id.cdl_action_bar_container;
      FrameLayout cdlActionBarContainer = ViewBindings.findChildViewById(rootView, id);
      if (cdlActionBarContainer == null) {
        break missingId;
      }

      id = R.id.cdl_connectivity_ref;
      View cdlConnectivityRef = ViewBindings.findChildViewById(rootView, id);
      if (cdlConnectivityRef == null) {
        break missingId;
      }
      // The nested bind runs only after the null check, so it never receives a null view.
      ConnectivityViewBinding binding_cdlConnectivityRef = ConnectivityViewBinding.bind(cdlConnectivityRef);

      id = R.id.cdl_encryption_banner_stub;
      ViewStub cdlEncryptionBannerStub = ViewBindings.findChildViewById(rootView, id);
      if (cdlEncryptionBannerStub == null) {
        break missingId;
      }

      id = R.id.cdl_information_bar_stub;
      ViewStub cdlInformationBarStub = ViewBindings.findChildViewById(rootView, id);
      if (cdlInformationBarStub == null) {
        break missingId;
      }

      id = R.id.cdl_intialSetup_ref;
      View cdlIntialSetupRef = ViewBindings.findChildViewById(rootView, id);
      if (cdlIntialSetupRef == null) {
        break missingId;
      }
      ConvInitialSetupPanelTopBinding binding_cdlIntialSetupRef = ConvInitialSetupPanelTopBinding.bind(cdlIntialSetupRef);

      id = R.id.cdl_intialSetup_ref_botoom;
      View cdlIntialSetupRefBotoom = ViewBindings.findChildViewById(rootView, id);
      if (cdlIntialSetupRefBotoom == null) {
        break missingId;
      }
      ConvInitialSetupPanelBottomBinding binding_cdlIntialSetupRefBotoom = ConvInitialSetupPanelBottomBinding.bind(cdlIntialSetupRefBotoom);

      // There is no lookup here: the root itself is cast to RelativeLayout. A root of another type
      // fails with ClassCastException before any later ID is checked.
      RelativeLayout cdlMainRelativeLayout = (RelativeLayout) rootView;

      id = R.id.cdl_overlay;
      View cdlOverlay = ViewBindings.findChildViewById(rootView, id);
      if (cdlOverlay == null) {
        break missingId;
      }

      id = R.id.cdl_status_bar_scrim;
      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, id);
      if (cdlStatusBarScrim == null) {
        break missingId;
      }

      id = R.id.conv_empty;
      ViewStub convEmpty = ViewBindings.findChildViewById(rootView, id);
      if (convEmpty == null) {
        break missingId;
      }

      id = R.id.e2e_conv_footer_view;
      TextView e2eConvFooterView = ViewBindings.findChildViewById(rootView, id);
      if (e2eConvFooterView == null) {
        break missingId;
      }

      id = R.id.initial_helperScreen;
      RelativeLayout initialHelperScreen = ViewBindings.findChildViewById(rootView, id);
      if (initialHelperScreen == null) {
        break missingId;
      }

      id = R.id.list;
      StickyListHeadersListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.pro_upgrade_banner;
      View proUpgradeBanner = ViewBindings.findChildViewById(rootView, id);
      if (proUpgradeBanner == null) {
        break missingId;
      }
      DataRetentionProUpgradeBannerBinding binding_proUpgradeBanner = DataRetentionProUpgradeBannerBinding.bind(proUpgradeBanner);

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.top_section;
      LinearLayout topSection = ViewBindings.findChildViewById(rootView, id);
      if (topSection == null) {
        break missingId;
      }

      // Reached only after all fifteen lookups succeed. The root is cast again, to the same object
      // already held in cdlMainRelativeLayout.
      return new ConversationDetailBinding((RelativeLayout) rootView, cdlActionBarContainer,
          binding_cdlConnectivityRef, cdlEncryptionBannerStub, cdlInformationBarStub,
          binding_cdlIntialSetupRef, binding_cdlIntialSetupRefBotoom, cdlMainRelativeLayout,
          cdlOverlay, cdlStatusBarScrim, convEmpty, e2eConvFooterView, initialHelperScreen, list,
          binding_proUpgradeBanner, swipeRefresh, topSection);
    }
    // Turns the numeric ID into its package:type/name resource name so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means callers get either a fully populated binding or an exception, never a
    // partly filled one.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
