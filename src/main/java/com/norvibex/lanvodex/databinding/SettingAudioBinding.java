/*
 * Binds the views of the R.layout.setting_audio layout to typed final fields, so callers reach
 * each row, switch, seek bar and text of the audio settings screen without their own lookups. The
 * inflate overloads build the view tree and hand its root to bind, and bind alone calls the
 * private constructor. Bind looks up 51 ids: 46 are required and stop the binding with an
 * exception when absent, while 5 (four scrims and the toolbar) may be absent and are then left
 * null. After construction the object holds only references; it never re-queries the tree.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

/**
 * Immutable holder: every field is final and set once in the constructor, so a binding keeps
 * pointing at the views of the one tree it was built from; binding the same root twice yields two
 * holders that share those views.
 */
public final class SettingAudioBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot; it is the view passed to bind, whether it came
   * from inflate or from the caller.
   */
  @NonNull
  private final View rootView;

  /**
   * May be null: bind looks this id up without a null check, so a layout variant that lacks the
   * view still binds, and callers must test it before use.
   */
  @Nullable
  public final View cdlGestureBarScrim;

  @Nullable
  public final View cdlStatusBarScrim;

  @NonNull
  public final TextView chmDisableWalkieTalkieDesc;

  @NonNull
  public final RelativeLayout chmDisableWalkieTalkieRL;

  @NonNull
  public final TextView chmDisableWalkieTalkieText;

  @NonNull
  public final RelativeLayout chmSendAudioUsingBluetoothDeviceRL;

  @NonNull
  public final TextView chmSendAudioUsingBluetoothDeviceText;

  @NonNull
  public final RelativeLayout chmVoxbuttonLayout;

  @NonNull
  public final TextView chmVoxbuttonText;

  /**
   * Nullable for the same reason as the scrim fields above; the left and right scrims are looked
   * up together and either may be missing on its own.
   */
  @Nullable
  public final View maLeftScrim;

  @Nullable
  public final View maRightScrim;

  /**
   * From here the st_ fields are all required, with one exception (toolbar): bind throws before
   * construction if any is missing, so code holding a binding may use them without null checks.
   */
  @NonNull
  public final TextView stAudioQuality;

  @NonNull
  public final TextView stAudioQualityDesc;

  @NonNull
  public final View stAudioQualityDivider;

  /**
   * Declared as ConstraintLayout despite its name, because that is the type bind assigns it to; a
   * layout that changes this view to a RelativeLayout would fail at that assignment with a
   * ClassCastException.
   */
  @NonNull
  public final ConstraintLayout stAudioQualityRelativeLayout;

  @NonNull
  public final TextView stAutomaticMicPlaybackDesc;

  @NonNull
  public final TextView stAutomaticMicPlaybackText;

  @NonNull
  public final RelativeLayout stAutomaticMicRouting;

  @NonNull
  public final TextView stAutomaticMicRoutingDesc;

  @NonNull
  public final TextView stAutomaticMicRoutingText;

  @NonNull
  public final TextView stAutomaticMicRoutingTv;

  @NonNull
  public final RelativeLayout stAutomaticPlaybackRouting;

  /**
   * Typed SwitchCompat, not CheckBox, whatever the name says; the declared type is what bind casts
   * the found view to.
   */
  @NonNull
  public final SwitchCompat stAutomaticPlaybackRoutingCheckBox;

  /**
   * A fragment container rather than a plain widget; the binding only holds the container view and
   * does nothing about which fragment is shown in it.
   */
  @NonNull
  public final FragmentContainerView stBtPrefsFragment;

  @NonNull
  public final TextView stCAgc;

  @NonNull
  public final TextView stCAgcDesc;

  @NonNull
  public final RelativeLayout stCAgcRelativeLayout;

  /**
   * The only SeekBar in the binding; it sits inside stCAgcRelativeLayout's group of fields next to
   * stCAgcTv, but the binding links none of them, so any wiring between the bar and a text is up
   * to the caller.
   */
  @NonNull
  public final SeekBar stCAgcSeekbar;

  @NonNull
  public final TextView stCAgcTv;

  @NonNull
  public final SwitchCompat stDisableWalkieTalkieCheckBox;

  @NonNull
  public final SwitchCompat stHoldAndTalkCheckBox;

  @NonNull
  public final TextView stKyoceraDesc;

  @NonNull
  public final View stKyoceraDivider;

  @NonNull
  public final ConstraintLayout stKyoceraRelativeLayout;

  @NonNull
  public final TextView stKyoceraStatus;

  @NonNull
  public final TextView stKyoceraTitle;

  @NonNull
  public final LinearLayout stLinearLayout;

  @NonNull
  public final TextView stNoise;

  @NonNull
  public final SwitchCompat stNoiseCheckBox;

  @NonNull
  public final TextView stNoiseDesc;

  @NonNull
  public final RelativeLayout stNoiseRelativeLayout;

  @NonNull
  public final TextView stPushToTalk;

  @NonNull
  public final SwitchCompat stPushToTalkCheckBox;

  @NonNull
  public final TextView stPushToTalkDesc;

  @NonNull
  public final RelativeLayout stPushToTalkRelativeLayout;

  @NonNull
  public final TextView stRecordingChirp;

  @NonNull
  public final TextView stRecordingChirpDesc;

  @NonNull
  public final RelativeLayout stRecordingChirpLayout;

  @NonNull
  public final SwitchCompat stRecordingChirpToggle;

  @NonNull
  public final SwitchCompat stSendAudioUsingBluetoothDeviceCheckBox;

  /**
   * Nullable like the scrims: bind passes whatever the lookup returned, so a layout without a
   * toolbar still binds with this field null.
   */
  @Nullable
  public final Toolbar toolbar;

  private SettingAudioBinding(@NonNull View rootView, @Nullable View cdlGestureBarScrim,
      @Nullable View cdlStatusBarScrim, @NonNull TextView chmDisableWalkieTalkieDesc,
      @NonNull RelativeLayout chmDisableWalkieTalkieRL, @NonNull TextView chmDisableWalkieTalkieText,
      @NonNull RelativeLayout chmSendAudioUsingBluetoothDeviceRL,
      @NonNull TextView chmSendAudioUsingBluetoothDeviceText,
      @NonNull RelativeLayout chmVoxbuttonLayout, @NonNull TextView chmVoxbuttonText,
      @Nullable View maLeftScrim, @Nullable View maRightScrim, @NonNull TextView stAudioQuality,
      @NonNull TextView stAudioQualityDesc, @NonNull View stAudioQualityDivider,
      @NonNull ConstraintLayout stAudioQualityRelativeLayout,
      @NonNull TextView stAutomaticMicPlaybackDesc, @NonNull TextView stAutomaticMicPlaybackText,
      @NonNull RelativeLayout stAutomaticMicRouting, @NonNull TextView stAutomaticMicRoutingDesc,
      @NonNull TextView stAutomaticMicRoutingText, @NonNull TextView stAutomaticMicRoutingTv,
      @NonNull RelativeLayout stAutomaticPlaybackRouting,
      @NonNull SwitchCompat stAutomaticPlaybackRoutingCheckBox,
      @NonNull FragmentContainerView stBtPrefsFragment, @NonNull TextView stCAgc,
      @NonNull TextView stCAgcDesc, @NonNull RelativeLayout stCAgcRelativeLayout,
      @NonNull SeekBar stCAgcSeekbar, @NonNull TextView stCAgcTv,
      @NonNull SwitchCompat stDisableWalkieTalkieCheckBox,
      @NonNull SwitchCompat stHoldAndTalkCheckBox, @NonNull TextView stKyoceraDesc,
      @NonNull View stKyoceraDivider, @NonNull ConstraintLayout stKyoceraRelativeLayout,
      @NonNull TextView stKyoceraStatus, @NonNull TextView stKyoceraTitle,
      @NonNull LinearLayout stLinearLayout, @NonNull TextView stNoise,
      @NonNull SwitchCompat stNoiseCheckBox, @NonNull TextView stNoiseDesc,
      @NonNull RelativeLayout stNoiseRelativeLayout, @NonNull TextView stPushToTalk,
      @NonNull SwitchCompat stPushToTalkCheckBox, @NonNull TextView stPushToTalkDesc,
      @NonNull RelativeLayout stPushToTalkRelativeLayout, @NonNull TextView stRecordingChirp,
      @NonNull TextView stRecordingChirpDesc, @NonNull RelativeLayout stRecordingChirpLayout,
      @NonNull SwitchCompat stRecordingChirpToggle,
      @NonNull SwitchCompat stSendAudioUsingBluetoothDeviceCheckBox, @Nullable Toolbar toolbar) {
    // Plain assignments with no checks; all validation has already happened in bind.
    this.rootView = rootView;
    this.cdlGestureBarScrim = cdlGestureBarScrim;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.chmDisableWalkieTalkieDesc = chmDisableWalkieTalkieDesc;
    this.chmDisableWalkieTalkieRL = chmDisableWalkieTalkieRL;
    this.chmDisableWalkieTalkieText = chmDisableWalkieTalkieText;
    this.chmSendAudioUsingBluetoothDeviceRL = chmSendAudioUsingBluetoothDeviceRL;
    this.chmSendAudioUsingBluetoothDeviceText = chmSendAudioUsingBluetoothDeviceText;
    this.chmVoxbuttonLayout = chmVoxbuttonLayout;
    this.chmVoxbuttonText = chmVoxbuttonText;
    this.maLeftScrim = maLeftScrim;
    this.maRightScrim = maRightScrim;
    this.stAudioQuality = stAudioQuality;
    this.stAudioQualityDesc = stAudioQualityDesc;
    this.stAudioQualityDivider = stAudioQualityDivider;
    this.stAudioQualityRelativeLayout = stAudioQualityRelativeLayout;
    this.stAutomaticMicPlaybackDesc = stAutomaticMicPlaybackDesc;
    this.stAutomaticMicPlaybackText = stAutomaticMicPlaybackText;
    this.stAutomaticMicRouting = stAutomaticMicRouting;
    this.stAutomaticMicRoutingDesc = stAutomaticMicRoutingDesc;
    this.stAutomaticMicRoutingText = stAutomaticMicRoutingText;
    this.stAutomaticMicRoutingTv = stAutomaticMicRoutingTv;
    this.stAutomaticPlaybackRouting = stAutomaticPlaybackRouting;
    this.stAutomaticPlaybackRoutingCheckBox = stAutomaticPlaybackRoutingCheckBox;
    this.stBtPrefsFragment = stBtPrefsFragment;
    this.stCAgc = stCAgc;
    this.stCAgcDesc = stCAgcDesc;
    this.stCAgcRelativeLayout = stCAgcRelativeLayout;
    this.stCAgcSeekbar = stCAgcSeekbar;
    this.stCAgcTv = stCAgcTv;
    this.stDisableWalkieTalkieCheckBox = stDisableWalkieTalkieCheckBox;
    this.stHoldAndTalkCheckBox = stHoldAndTalkCheckBox;
    this.stKyoceraDesc = stKyoceraDesc;
    this.stKyoceraDivider = stKyoceraDivider;
    this.stKyoceraRelativeLayout = stKyoceraRelativeLayout;
    this.stKyoceraStatus = stKyoceraStatus;
    this.stKyoceraTitle = stKyoceraTitle;
    this.stLinearLayout = stLinearLayout;
    this.stNoise = stNoise;
    this.stNoiseCheckBox = stNoiseCheckBox;
    this.stNoiseDesc = stNoiseDesc;
    this.stNoiseRelativeLayout = stNoiseRelativeLayout;
    this.stPushToTalk = stPushToTalk;
    this.stPushToTalkCheckBox = stPushToTalkCheckBox;
    this.stPushToTalkDesc = stPushToTalkDesc;
    this.stPushToTalkRelativeLayout = stPushToTalkRelativeLayout;
    this.stRecordingChirp = stRecordingChirp;
    this.stRecordingChirpDesc = stRecordingChirpDesc;
    this.stRecordingChirpLayout = stRecordingChirpLayout;
    this.stRecordingChirpToggle = stRecordingChirpToggle;
    this.stSendAudioUsingBluetoothDeviceCheckBox = stSendAudioUsingBluetoothDeviceCheckBox;
    this.toolbar = toolbar;
  }

  /**
   * Returns the stored root, not a fresh lookup, so it is the same object across calls.
   */
  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent; layout params from the root element are then not resolved against
   * any container, and the result is not attached anywhere.
   */
  @NonNull
  public static SettingAudioBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, which keeps the three-argument
    // overload away from its parent.addView branch.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout, optionally adds it to parent, then binds it; the binding is built in
   * either case from the inflated root itself, not from parent.
   */
  @NonNull
  public static SettingAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false as the attach flag, so the inflater returns the layout's own root rather
    // than the parent; that root is what bind needs, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.setting_audio, parent, false);
    // With attachToParent true the caller must supply a non-null parent; a null parent here
    // reaches addView on null and throws NullPointerException before any binding is made.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any addView call, so a missing required view is reported even though
    // the root may already have been added to the parent.
    return bind(root);
  }

  /**
   * Looks up each id under rootView in a fixed order, assigning id before every required lookup so
   * that the value left in id names the first view not found. For example, if the
   * chm_disableWalkieTalkieRL view is missing, the first lookup succeeds, id is set to
   * R.id.chm_disableWalkieTalkieRL, the lookup yields null, the block is left, and the exception
   * names that id.
   */
  @NonNull
  public static SettingAudioBinding bind(@NonNull View rootView) {
    // A missing required view leaves the block with its id set for the error message.
    int id;
    // Labeled block used as a forward jump: each break skips the rest of the lookups and the
    // return, landing at the error path below; falling out of the block any other way never
    // happens because the block ends in a return.
    missingId: {
      // Optional lookups do not touch id, since a missing optional view is not an error and must
      // not change which id an error message reports.
      View cdlGestureBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_gesture_bar_scrim);
      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim);
      // Setting id first is the invariant the error path relies on: id always holds the id of the
      // most recent required lookup.
      id = R.id.chm_disableWalkieTalkie_Desc;
      // The lookup is generic in its result type, so the assignment here casts; a view carrying
      // this id but of an unrelated class throws ClassCastException at this line instead of
      // producing the missing-view message.
      TextView chmDisableWalkieTalkieDesc = ViewBindings.findChildViewById(rootView, id);
      // The first required view that is absent ends the search; later ids are not checked, so only
      // one missing view is reported even if several are absent.
      if (chmDisableWalkieTalkieDesc == null) {
        break missingId;
      }
      id = R.id.chm_disableWalkieTalkieRL;
      RelativeLayout chmDisableWalkieTalkieRL = ViewBindings.findChildViewById(rootView, id);
      if (chmDisableWalkieTalkieRL == null) {
        break missingId;
      }
      id = R.id.chm_disableWalkieTalkie_text;
      TextView chmDisableWalkieTalkieText = ViewBindings.findChildViewById(rootView, id);
      if (chmDisableWalkieTalkieText == null) {
        break missingId;
      }
      id = R.id.chm_sendAudioUsingBluetoothDeviceRL;
      RelativeLayout chmSendAudioUsingBluetoothDeviceRL = ViewBindings.findChildViewById(rootView, id);
      if (chmSendAudioUsingBluetoothDeviceRL == null) {
        break missingId;
      }
      id = R.id.chm_sendAudioUsingBluetoothDevice_text;
      TextView chmSendAudioUsingBluetoothDeviceText = ViewBindings.findChildViewById(rootView, id);
      if (chmSendAudioUsingBluetoothDeviceText == null) {
        break missingId;
      }
      id = R.id.chm_voxbutton_layout;
      RelativeLayout chmVoxbuttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (chmVoxbuttonLayout == null) {
        break missingId;
      }
      id = R.id.chm_voxbutton_text;
      TextView chmVoxbuttonText = ViewBindings.findChildViewById(rootView, id);
      if (chmVoxbuttonText == null) {
        break missingId;
      }
      // Optional pair between two required groups; their results are passed on as found, null or
      // not.
      View maLeftScrim = ViewBindings.findChildViewById(rootView, R.id.ma_left_scrim);
      View maRightScrim = ViewBindings.findChildViewById(rootView, R.id.ma_right_scrim);
      id = R.id.st_audioQuality;
      TextView stAudioQuality = ViewBindings.findChildViewById(rootView, id);
      if (stAudioQuality == null) {
        break missingId;
      }
      id = R.id.st_audioQualityDesc;
      TextView stAudioQualityDesc = ViewBindings.findChildViewById(rootView, id);
      if (stAudioQualityDesc == null) {
        break missingId;
      }
      id = R.id.st_audioQualityDivider;
      View stAudioQualityDivider = ViewBindings.findChildViewById(rootView, id);
      if (stAudioQualityDivider == null) {
        break missingId;
      }
      // Named as a RelativeLayout but fetched as ConstraintLayout; the cast on this assignment is
      // what enforces the declared type.
      id = R.id.st_audioQualityRelativeLayout;
      ConstraintLayout stAudioQualityRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stAudioQualityRelativeLayout == null) {
        break missingId;
      }
      id = R.id.st_automatic_mic_playback_desc;
      TextView stAutomaticMicPlaybackDesc = ViewBindings.findChildViewById(rootView, id);
      if (stAutomaticMicPlaybackDesc == null) {
        break missingId;
      }
      id = R.id.st_automatic_mic_playback_text;
      TextView stAutomaticMicPlaybackText = ViewBindings.findChildViewById(rootView, id);
      if (stAutomaticMicPlaybackText == null) {
        break missingId;
      }
      id = R.id.st_automatic_mic_routing;
      RelativeLayout stAutomaticMicRouting = ViewBindings.findChildViewById(rootView, id);
      if (stAutomaticMicRouting == null) {
        break missingId;
      }
      id = R.id.st_automatic_mic_routing_desc;
      TextView stAutomaticMicRoutingDesc = ViewBindings.findChildViewById(rootView, id);
      if (stAutomaticMicRoutingDesc == null) {
        break missingId;
      }
      id = R.id.st_automatic_mic_routing_text;
      TextView stAutomaticMicRoutingText = ViewBindings.findChildViewById(rootView, id);
      if (stAutomaticMicRoutingText == null) {
        break missingId;
      }
      id = R.id.st_automatic_mic_routingTv;
      TextView stAutomaticMicRoutingTv = ViewBindings.findChildViewById(rootView, id);
      if (stAutomaticMicRoutingTv == null) {
        break missingId;
      }
      id = R.id.st_automatic_playback_routing;
      RelativeLayout stAutomaticPlaybackRouting = ViewBindings.findChildViewById(rootView, id);
      if (stAutomaticPlaybackRouting == null) {
        break missingId;
      }
      id = R.id.st_automatic_playback_routingCheckBox;
      SwitchCompat stAutomaticPlaybackRoutingCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (stAutomaticPlaybackRoutingCheckBox == null) {
        break missingId;
      }
      // The container view is checked like any other required view; only its presence matters
      // here, not whether a fragment is in it.
      id = R.id.st_btPrefsFragment;
      FragmentContainerView stBtPrefsFragment = ViewBindings.findChildViewById(rootView, id);
      if (stBtPrefsFragment == null) {
        break missingId;
      }
      id = R.id.st_c_agc;
      TextView stCAgc = ViewBindings.findChildViewById(rootView, id);
      if (stCAgc == null) {
        break missingId;
      }
      id = R.id.st_c_agcDesc;
      TextView stCAgcDesc = ViewBindings.findChildViewById(rootView, id);
      if (stCAgcDesc == null) {
        break missingId;
      }
      id = R.id.st_c_agcRelativeLayout;
      RelativeLayout stCAgcRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stCAgcRelativeLayout == null) {
        break missingId;
      }
      id = R.id.st_c_agcSeekbar;
      SeekBar stCAgcSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (stCAgcSeekbar == null) {
        break missingId;
      }
      id = R.id.st_c_agcTv;
      TextView stCAgcTv = ViewBindings.findChildViewById(rootView, id);
      if (stCAgcTv == null) {
        break missingId;
      }
      id = R.id.st_disableWalkieTalkieCheckBox;
      SwitchCompat stDisableWalkieTalkieCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (stDisableWalkieTalkieCheckBox == null) {
        break missingId;
      }
      id = R.id.st_holdAndTalkCheckBox;
      SwitchCompat stHoldAndTalkCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (stHoldAndTalkCheckBox == null) {
        break missingId;
      }
      id = R.id.st_kyoceraDesc;
      TextView stKyoceraDesc = ViewBindings.findChildViewById(rootView, id);
      if (stKyoceraDesc == null) {
        break missingId;
      }
      id = R.id.st_kyoceraDivider;
      View stKyoceraDivider = ViewBindings.findChildViewById(rootView, id);
      if (stKyoceraDivider == null) {
        break missingId;
      }
      id = R.id.st_kyoceraRelativeLayout;
      ConstraintLayout stKyoceraRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stKyoceraRelativeLayout == null) {
        break missingId;
      }
      id = R.id.st_kyoceraStatus;
      TextView stKyoceraStatus = ViewBindings.findChildViewById(rootView, id);
      if (stKyoceraStatus == null) {
        break missingId;
      }
      id = R.id.st_kyocera_title;
      TextView stKyoceraTitle = ViewBindings.findChildViewById(rootView, id);
      if (stKyoceraTitle == null) {
        break missingId;
      }
      id = R.id.st_linearLayout;
      LinearLayout stLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (stLinearLayout == null) {
        break missingId;
      }
      id = R.id.st_noise;
      TextView stNoise = ViewBindings.findChildViewById(rootView, id);
      if (stNoise == null) {
        break missingId;
      }
      id = R.id.st_noiseCheckBox;
      SwitchCompat stNoiseCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (stNoiseCheckBox == null) {
        break missingId;
      }
      id = R.id.st_noiseDesc;
      TextView stNoiseDesc = ViewBindings.findChildViewById(rootView, id);
      if (stNoiseDesc == null) {
        break missingId;
      }
      id = R.id.st_noiseRelativeLayout;
      RelativeLayout stNoiseRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stNoiseRelativeLayout == null) {
        break missingId;
      }
      id = R.id.st_pushToTalk;
      TextView stPushToTalk = ViewBindings.findChildViewById(rootView, id);
      if (stPushToTalk == null) {
        break missingId;
      }
      id = R.id.st_pushToTalkCheckBox;
      SwitchCompat stPushToTalkCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (stPushToTalkCheckBox == null) {
        break missingId;
      }
      id = R.id.st_pushToTalkDesc;
      TextView stPushToTalkDesc = ViewBindings.findChildViewById(rootView, id);
      if (stPushToTalkDesc == null) {
        break missingId;
      }
      // The resource name here starts with a capital P, unlike the field
      // stPushToTalkRelativeLayout; the layout must use this spelling for the lookup to succeed.
      id = R.id.st_PushToTalkRelativeLayout;
      RelativeLayout stPushToTalkRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stPushToTalkRelativeLayout == null) {
        break missingId;
      }
      id = R.id.st_recordingChirp;
      TextView stRecordingChirp = ViewBindings.findChildViewById(rootView, id);
      if (stRecordingChirp == null) {
        break missingId;
      }
      id = R.id.st_recordingChirpDesc;
      TextView stRecordingChirpDesc = ViewBindings.findChildViewById(rootView, id);
      if (stRecordingChirpDesc == null) {
        break missingId;
      }
      id = R.id.st_recordingChirpLayout;
      RelativeLayout stRecordingChirpLayout = ViewBindings.findChildViewById(rootView, id);
      if (stRecordingChirpLayout == null) {
        break missingId;
      }
      id = R.id.st_recordingChirpToggle;
      SwitchCompat stRecordingChirpToggle = ViewBindings.findChildViewById(rootView, id);
      if (stRecordingChirpToggle == null) {
        break missingId;
      }
      // Last required lookup; if it succeeds, id is no longer read, since the block ends in a
      // return.
      id = R.id.st_sendAudioUsingBluetoothDeviceCheckBox;
      SwitchCompat stSendAudioUsingBluetoothDeviceCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (stSendAudioUsingBluetoothDeviceCheckBox == null) {
        break missingId;
      }
      // Looked up last and without a null check, so a layout without the toolbar still reaches the
      // constructor.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);

      // Reached only when all 46 required lookups succeeded; the five optional values go through
      // unchanged, null or not.
      return new SettingAudioBinding(rootView, cdlGestureBarScrim, cdlStatusBarScrim,
          chmDisableWalkieTalkieDesc, chmDisableWalkieTalkieRL, chmDisableWalkieTalkieText,
          chmSendAudioUsingBluetoothDeviceRL, chmSendAudioUsingBluetoothDeviceText,
          chmVoxbuttonLayout, chmVoxbuttonText, maLeftScrim, maRightScrim, stAudioQuality,
          stAudioQualityDesc, stAudioQualityDivider, stAudioQualityRelativeLayout,
          stAutomaticMicPlaybackDesc, stAutomaticMicPlaybackText, stAutomaticMicRouting,
          stAutomaticMicRoutingDesc, stAutomaticMicRoutingText, stAutomaticMicRoutingTv,
          stAutomaticPlaybackRouting, stAutomaticPlaybackRoutingCheckBox, stBtPrefsFragment,
          stCAgc, stCAgcDesc, stCAgcRelativeLayout, stCAgcSeekbar, stCAgcTv,
          stDisableWalkieTalkieCheckBox, stHoldAndTalkCheckBox, stKyoceraDesc, stKyoceraDivider,
          stKyoceraRelativeLayout, stKyoceraStatus, stKyoceraTitle, stLinearLayout, stNoise,
          stNoiseCheckBox, stNoiseDesc, stNoiseRelativeLayout, stPushToTalk, stPushToTalkCheckBox,
          stPushToTalkDesc, stPushToTalkRelativeLayout, stRecordingChirp, stRecordingChirpDesc,
          stRecordingChirpLayout, stRecordingChirpToggle, stSendAudioUsingBluetoothDeviceCheckBox,
          toolbar);
    }
    // Reached only through a break, so id holds the missing view's id; getResourceName gives its
    // full package:type/entry name, and it throws Resources.NotFoundException if the id does not
    // resolve.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as NullPointerException whose message ends in that resource name,
    // for example the chm_disableWalkieTalkieRL entry, so the failing id can be read from the log.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
