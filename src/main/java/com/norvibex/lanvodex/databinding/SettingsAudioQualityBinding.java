/*
 * Holds typed references to the views of the audio quality settings screen: a ScrollView root and
 * six settings, each made of a TextView, a RelativeLayout and a Spinner. Callers get an instance
 * in one of two ways. The first is inflate, which inflates R.layout.settings_audio_quality,
 * optionally attaches it to a parent and then calls bind. The second is bind called directly on an
 * already inflated view. bind casts the root, finds each child by id in a fixed order, and either
 * builds the holder or throws NullPointerException naming the first id it could not find. A built
 * holder never changes, since every field is final.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

/**
 * An instance exists only after every lookup in bind has returned a view, so each public field can
 * be used without a null check.
 */
public final class SettingsAudioQualityBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind passes the same cast root object for this field and for rootId, so
   * the two are always identical.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ScrollView rootId;

  @NonNull
  public final TextView stAgc;

  @NonNull
  public final TextView stAgcCompressionGain;

  @NonNull
  public final RelativeLayout stAgcCompressionGainRelativeLayout;

  @NonNull
  public final Spinner stAgcCompressionGainSpinner;

  @NonNull
  public final TextView stAgcLimiter;

  @NonNull
  public final RelativeLayout stAgcLimiterRelativeLayout;

  @NonNull
  public final Spinner stAgcLimiterSpinner;

  @NonNull
  public final RelativeLayout stAgcRelativeLayout;

  @NonNull
  public final Spinner stAgcSpinner;

  @NonNull
  public final TextView stEncoderBitRate;

  @NonNull
  public final RelativeLayout stEncoderBitRateRelativeLayout;

  @NonNull
  public final Spinner stEncoderBitRateSpinner;

  @NonNull
  public final TextView stHighPassFilter;

  @NonNull
  public final RelativeLayout stHighPassFilterRelativeLayout;

  @NonNull
  public final Spinner stHighPassFilterSpinner;

  @NonNull
  public final TextView stNoiseReduction;

  @NonNull
  public final RelativeLayout stNoiseReductionRelativeLayout;

  @NonNull
  public final Spinner stNoiseReductionSpinner;

  private SettingsAudioQualityBinding(@NonNull ScrollView rootView, @NonNull ScrollView rootId,
      @NonNull TextView stAgc, @NonNull TextView stAgcCompressionGain,
      @NonNull RelativeLayout stAgcCompressionGainRelativeLayout,
      @NonNull Spinner stAgcCompressionGainSpinner, @NonNull TextView stAgcLimiter,
      @NonNull RelativeLayout stAgcLimiterRelativeLayout, @NonNull Spinner stAgcLimiterSpinner,
      @NonNull RelativeLayout stAgcRelativeLayout, @NonNull Spinner stAgcSpinner,
      @NonNull TextView stEncoderBitRate, @NonNull RelativeLayout stEncoderBitRateRelativeLayout,
      @NonNull Spinner stEncoderBitRateSpinner, @NonNull TextView stHighPassFilter,
      @NonNull RelativeLayout stHighPassFilterRelativeLayout,
      @NonNull Spinner stHighPassFilterSpinner, @NonNull TextView stNoiseReduction,
      @NonNull RelativeLayout stNoiseReductionRelativeLayout,
      @NonNull Spinner stNoiseReductionSpinner) {
    this.rootView = rootView;
    this.rootId = rootId;
    this.stAgc = stAgc;
    this.stAgcCompressionGain = stAgcCompressionGain;
    this.stAgcCompressionGainRelativeLayout = stAgcCompressionGainRelativeLayout;
    this.stAgcCompressionGainSpinner = stAgcCompressionGainSpinner;
    this.stAgcLimiter = stAgcLimiter;
    this.stAgcLimiterRelativeLayout = stAgcLimiterRelativeLayout;
    this.stAgcLimiterSpinner = stAgcLimiterSpinner;
    this.stAgcRelativeLayout = stAgcRelativeLayout;
    this.stAgcSpinner = stAgcSpinner;
    this.stEncoderBitRate = stEncoderBitRate;
    this.stEncoderBitRateRelativeLayout = stEncoderBitRateRelativeLayout;
    this.stEncoderBitRateSpinner = stEncoderBitRateSpinner;
    this.stHighPassFilter = stHighPassFilter;
    this.stHighPassFilterRelativeLayout = stHighPassFilterRelativeLayout;
    this.stHighPassFilterSpinner = stHighPassFilterSpinner;
    this.stNoiseReduction = stNoiseReduction;
    this.stNoiseReductionRelativeLayout = stNoiseReductionRelativeLayout;
    this.stNoiseReductionSpinner = stNoiseReductionSpinner;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsAudioQualityBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attach, so the root is inflated without layout params from any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsAudioQualityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. With a parent, the root still gets that parent's layout
    // params, and inflate returns the layout root instead of the parent, which is what bind needs
    // as its starting point.
    View root = inflater.inflate(R.layout.settings_audio_quality, parent, false);
    if (attachToParent) {
      // parent is marked @Nullable, but passing null with attachToParent true throws
      // NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsAudioQualityBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported.
    int id;
    // Any break leaves this block with id still holding the id that failed, which skips the return
    // and reaches the error path below.
    missingId: {
      // Unchecked cast: if the layout root is not a ScrollView, this throws ClassCastException
      // before any child is looked up.
      ScrollView rootId = (ScrollView) rootView;

      id = R.id.st_agc;
      // findChildViewById searches below the root; a null result means no descendant carries this
      // id.
      TextView stAgc = ViewBindings.findChildViewById(rootView, id);
      if (stAgc == null) {
        break missingId;
      }

      id = R.id.st_agcCompressionGain;
      TextView stAgcCompressionGain = ViewBindings.findChildViewById(rootView, id);
      if (stAgcCompressionGain == null) {
        break missingId;
      }

      id = R.id.st_agcCompressionGainRelativeLayout;
      RelativeLayout stAgcCompressionGainRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stAgcCompressionGainRelativeLayout == null) {
        break missingId;
      }

      id = R.id.st_agcCompressionGainSpinner;
      Spinner stAgcCompressionGainSpinner = ViewBindings.findChildViewById(rootView, id);
      if (stAgcCompressionGainSpinner == null) {
        break missingId;
      }

      id = R.id.st_agcLimiter;
      TextView stAgcLimiter = ViewBindings.findChildViewById(rootView, id);
      if (stAgcLimiter == null) {
        break missingId;
      }

      id = R.id.st_agcLimiterRelativeLayout;
      RelativeLayout stAgcLimiterRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stAgcLimiterRelativeLayout == null) {
        break missingId;
      }

      id = R.id.st_agcLimiterSpinner;
      Spinner stAgcLimiterSpinner = ViewBindings.findChildViewById(rootView, id);
      if (stAgcLimiterSpinner == null) {
        break missingId;
      }

      id = R.id.st_agcRelativeLayout;
      RelativeLayout stAgcRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stAgcRelativeLayout == null) {
        break missingId;
      }

      id = R.id.st_agcSpinner;
      Spinner stAgcSpinner = ViewBindings.findChildViewById(rootView, id);
      if (stAgcSpinner == null) {
        break missingId;
      }

      id = R.id.st_encoderBitRate;
      TextView stEncoderBitRate = ViewBindings.findChildViewById(rootView, id);
      if (stEncoderBitRate == null) {
        break missingId;
      }

      id = R.id.st_encoderBitRateRelativeLayout;
      RelativeLayout stEncoderBitRateRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stEncoderBitRateRelativeLayout == null) {
        break missingId;
      }

      id = R.id.st_encoderBitRateSpinner;
      Spinner stEncoderBitRateSpinner = ViewBindings.findChildViewById(rootView, id);
      if (stEncoderBitRateSpinner == null) {
        break missingId;
      }

      id = R.id.st_highPassFilter;
      TextView stHighPassFilter = ViewBindings.findChildViewById(rootView, id);
      if (stHighPassFilter == null) {
        break missingId;
      }

      id = R.id.st_highPassFilterRelativeLayout;
      RelativeLayout stHighPassFilterRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stHighPassFilterRelativeLayout == null) {
        break missingId;
      }

      id = R.id.st_highPassFilterSpinner;
      Spinner stHighPassFilterSpinner = ViewBindings.findChildViewById(rootView, id);
      if (stHighPassFilterSpinner == null) {
        break missingId;
      }

      id = R.id.st_noiseReduction;
      TextView stNoiseReduction = ViewBindings.findChildViewById(rootView, id);
      if (stNoiseReduction == null) {
        break missingId;
      }

      id = R.id.st_noiseReductionRelativeLayout;
      RelativeLayout stNoiseReductionRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stNoiseReductionRelativeLayout == null) {
        break missingId;
      }

      // This is the last lookup, so its id appears in the error only when all seventeen earlier
      // views were found.
      id = R.id.st_noiseReductionSpinner;
      Spinner stNoiseReductionSpinner = ViewBindings.findChildViewById(rootView, id);
      if (stNoiseReductionSpinner == null) {
        break missingId;
      }

      // The cast here repeats the earlier one, so rootView and rootId receive the same object.
      return new SettingsAudioQualityBinding((ScrollView) rootView, rootId, stAgc,
          stAgcCompressionGain, stAgcCompressionGainRelativeLayout, stAgcCompressionGainSpinner,
          stAgcLimiter, stAgcLimiterRelativeLayout, stAgcLimiterSpinner, stAgcRelativeLayout,
          stAgcSpinner, stEncoderBitRate, stEncoderBitRateRelativeLayout, stEncoderBitRateSpinner,
          stHighPassFilter, stHighPassFilterRelativeLayout, stHighPassFilterSpinner, stNoiseReduction,
          stNoiseReductionRelativeLayout, stNoiseReductionSpinner);
    }
    // Each lookup sets id before its test, so this names the first missing view. For example, if
    // only st_agcLimiter is absent, getResourceName returns the full package:id/st_agcLimiter
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    // There is no partial binding: a caller inflating a layout that lacks one of these ids gets
    // this exception rather than an object with null fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
