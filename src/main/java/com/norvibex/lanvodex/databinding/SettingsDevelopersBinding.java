/*
 * Binds the views of the settings_developers layout to typed fields so callers can reach them
 * without doing their own lookups. A caller can go through either inflate method, and both end in
 * bind, or it can pass an already inflated tree straight to bind. bind looks up each required id
 * under the root and stops at the first one that is absent, throwing a NullPointerException that
 * names it. If nothing is absent, it hands every found view to the private constructor. The
 * resulting instance only holds references: it keeps no other state and changes nothing in the
 * views.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

/**
 * Holds one final reference per bound view and nothing else. Because the fields are set once,
 * re-inflating the layout needs a new instance. An existing instance keeps pointing at the views
 * it was built with, whether or not they are still on screen.
 */
public final class SettingsDevelopersBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot. The constructor is only called from bind, which
   * passes its single root view here and again as stScrollView, so both fields hold the very same
   * object.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The one public field declared as plain View; every other field names a widget or layout class.
   * This is therefore the only lookup whose result may be of any view class, and callers get only
   * View methods from it without a cast.
   */
  @NonNull
  public final View div1Seperator;

  /**
   * Bound from R.id.get_AudioMessage. The field name drops the underscore, so when tracing a field
   * back to the layout, search by the id as written in bind rather than by the field name.
   */
  @NonNull
  public final RelativeLayout getAudioMessage;

  @NonNull
  public final RelativeLayout insertDropboxTest;

  /**
   * One of two LinearLayout fields, with stLinearLayout. If the layout ever declares this id on a
   * different class, bind fails with ClassCastException at the assignment rather than with its
   * missing-view message.
   */
  @NonNull
  public final LinearLayout loggerSpinners;

  @NonNull
  public final RelativeLayout stAudioRelativeLayout;

  /**
   * stAutoPlayReview, stAutoPlayReviewCheckBox, stAutoPlayReviewDetail and
   * stAutoPlayReviewRelativeLayout are four separate lookups. bind rejects the whole layout if any
   * one of them is absent, even when the other three are present.
   */
  @NonNull
  public final TextView stAutoPlayReview;

  /**
   * Exposed as a CheckBox so callers can read or change its checked state directly; nothing in
   * this class reads or sets it.
   */
  @NonNull
  public final CheckBox stAutoPlayReviewCheckBox;

  @NonNull
  public final TextView stAutoPlayReviewDetail;

  @NonNull
  public final RelativeLayout stAutoPlayReviewRelativeLayout;

  /**
   * stBuildBranch and stBuildBranchDetail come from the distinct ids st_buildBranch and
   * st_buildBranchDetail. Beyond their shared stem, the binding records no relation between them
   * or with stBuildBranchRelativeLayout.
   */
  @NonNull
  public final TextView stBuildBranch;

  @NonNull
  public final TextView stBuildBranchDetail;

  @NonNull
  public final RelativeLayout stBuildBranchRelativeLayout;

  @NonNull
  public final TextView stCaptureLogs;

  @NonNull
  public final TextView stCaptureLogsDesc;

  /**
   * The audio cache and image cache entries each bind a title TextView and a Desc TextView under
   * their own ids. This class attaches no listener or text to any of them; it only stores the
   * references.
   */
  @NonNull
  public final TextView stClearAudioCache;

  @NonNull
  public final TextView stClearAudioCacheDesc;

  @NonNull
  public final TextView stClearImageCache;

  @NonNull
  public final TextView stClearImageCacheDesc;

  /**
   * Declared as RelativeLayout although its id, st_clearTimers, has no layout suffix; stDumpTimers
   * is the same case. The declared type, not the id name, decides what class the lookup must
   * return.
   */
  @NonNull
  public final RelativeLayout stClearTimers;

  @NonNull
  public final TextView stCpuMonitor;

  @NonNull
  public final TextView stCrashApp;

  @NonNull
  public final TextView stCrashAppDesc;

  @NonNull
  public final RelativeLayout stCrashAppLayout;

  @NonNull
  public final TextView stCrashLanvodexColumnDesc;

  @NonNull
  public final RelativeLayout stCrashLanvodexRL;

  @NonNull
  public final TextView stCrashLanvodexTV;

  /**
   * Bound from st_datRet, while the neighbouring description comes from st_dataRetDesc. The two
   * spellings are different ids, and each must exist for bind to succeed.
   */
  @NonNull
  public final TextView stDatRet;

  @NonNull
  public final RelativeLayout stDataLayout;

  @NonNull
  public final TextView stDataRetDesc;

  @NonNull
  public final RelativeLayout stDumpTimers;

  /**
   * Its id has a capital letter after the prefix, st_FailedJobScheduler. Resource names are case
   * sensitive, so the layout must use exactly this spelling for R.id.st_FailedJobScheduler to
   * refer to it.
   */
  @NonNull
  public final TextView stFailedJobScheduler;

  @NonNull
  public final TextView stFailedJobSchedulerDesc;

  @NonNull
  public final RelativeLayout stFailedJobSchedulerRL;

  /**
   * The digits are part of the id name st_fetchprofile404ColumnDesc; nothing in this class treats
   * them as a number.
   */
  @NonNull
  public final TextView stFetchprofile404ColumnDesc;

  @NonNull
  public final RelativeLayout stFetchprofile404RL;

  @NonNull
  public final TextView stFetchprofile404TV;

  @NonNull
  public final RelativeLayout stForceAckTimelineRelativeLayout;

  @NonNull
  public final TextView stForceAckTimelineTv;

  @NonNull
  public final TextView stGotoMatchedContacts;

  @NonNull
  public final TextView stGotoMatchedContactsDesc;

  /**
   * Spelled exactly as its id, st_gotoTaalkToFriends. Renaming the id in the layout without
   * changing R.id.st_gotoTaalkToFriends in bind stops this class from compiling, so both sides
   * must change together.
   */
  @NonNull
  public final TextView stGotoTaalkToFriends;

  @NonNull
  public final TextView stGotoTaalkToFriendsDesc;

  @NonNull
  public final TextView stGotoWhatsNew;

  @NonNull
  public final TextView stGotoWhatsNewDesc;

  /**
   * There is no stGotoYourProfile field beside this one. The matching title field is
   * stYourProfile, bound from st_yourProfile, so the goto naming pattern breaks for this entry.
   */
  @NonNull
  public final TextView stGotoYourProfileDesc;

  /**
   * stHomeRouter, stRouterDetail and stRouterRelativeLayout do not share one prefix. stHomeRouter
   * comes from st_homeRouter and the other two from st_router ids, so a search for one stem misses
   * part of the group.
   */
  @NonNull
  public final TextView stHomeRouter;

  @NonNull
  public final RelativeLayout stImageRelativeLayout;

  @NonNull
  public final TextView stInvalidateSession;

  @NonNull
  public final TextView stInvalidateSessionDesc;

  @NonNull
  public final RelativeLayout stInvalidateSessionLayout;

  /**
   * The second LinearLayout field, bound from st_linearLayout. In this class it has nothing to do
   * with loggerSpinners apart from sharing a type.
   */
  @NonNull
  public final LinearLayout stLinearLayout;

  @NonNull
  public final RelativeLayout stLogLayout;

  /**
   * Bound from st_matched_contacts_RelativeLayout. The underscores inside the id vanish in the
   * field name, which makes this one easy to miss when searching the layout by field name.
   */
  @NonNull
  public final RelativeLayout stMatchedContactsRelativeLayout;

  @NonNull
  public final RelativeLayout stMsgHeaderTranscribeRelativeLayout;

  @NonNull
  public final TextView stMsgHeaderTranscribeTextView;

  @NonNull
  public final TextView stMsgHeaderTranscribeTextViewDetail;

  /**
   * Despite Edit in its name, this is a RelativeLayout. The text input for the same stem is
   * stPreKeyCountEditNewCount, while stPreKeyCountEditPostEdit, stPreKeyCountEditText and
   * stPreKeyCountEditTitle are TextViews.
   */
  @NonNull
  public final RelativeLayout stPreKeyCountEdit;

  /**
   * One of the two EditText fields, with stUpdatesTimeoutEditText. The binding only holds the
   * view; reading its text, and handling empty or malformed input, is left to whoever uses it.
   */
  @NonNull
  public final EditText stPreKeyCountEditNewCount;

  @NonNull
  public final TextView stPreKeyCountEditPostEdit;

  @NonNull
  public final TextView stPreKeyCountEditText;

  @NonNull
  public final TextView stPreKeyCountEditTitle;

  /**
   * One of three CheckBox fields, with stAutoPlayReviewCheckBox and stVoiceOverEnabledCheckBox.
   * Each of them has a TextView and a Detail TextView bound under ids with the same stem.
   */
  @NonNull
  public final CheckBox stPrefetchEnabledCheckBox;

  @NonNull
  public final RelativeLayout stPrefetchEnabledRelativeLayout;

  @NonNull
  public final TextView stPrefetchEnabledTextView;

  @NonNull
  public final TextView stPrefetchEnabledTextViewDetail;

  /**
   * The only field declared as Button. The lookup accepts a Button or any subclass of it under
   * st_resetLogsDefaultButton, since the only type check is the cast to the declared type.
   */
  @NonNull
  public final Button stResetLogsDefaultButton;

  /**
   * Its id, st_ResetNetworkCodeDesc, lacks the Test part that the matching
   * st_ResetNetworkCodeTestRL and st_ResetNetworkCodeTestTV ids carry. A single name search
   * therefore does not find all three.
   */
  @NonNull
  public final TextView stResetNetworkCodeDesc;

  @NonNull
  public final RelativeLayout stResetNetworkCodeTestRL;

  @NonNull
  public final TextView stResetNetworkCodeTestTV;

  @NonNull
  public final TextView stRouterDetail;

  @NonNull
  public final RelativeLayout stRouterRelativeLayout;

  /**
   * Never looked up by id. bind takes it from the root view itself, so it is always the same
   * ScrollView that getRoot returns.
   */
  @NonNull
  public final ScrollView stScrollView;

  /**
   * stServerComposeConfig and stServerNuxConfig follow the same three-part pattern: a title
   * TextView, a Detail TextView and a RelativeLayout, each under its own id.
   */
  @NonNull
  public final TextView stServerComposeConfig;

  @NonNull
  public final TextView stServerComposeConfigDetail;

  @NonNull
  public final RelativeLayout stServerComposeConfigRelativeLayout;

  @NonNull
  public final TextView stServerNuxConfig;

  @NonNull
  public final TextView stServerNuxConfigDetail;

  @NonNull
  public final RelativeLayout stServerNuxConfigRelativeLayout;

  @NonNull
  public final TextView stSetSessionStateDesc;

  /**
   * Shares its prefix with stSetSessionStateDesc but is a separate id with its own RL and TV
   * fields, stSetSessionStateEventRL and stSetSessionStateEventTV. bind requires all six session
   * state views.
   */
  @NonNull
  public final TextView stSetSessionStateEventDesc;

  @NonNull
  public final RelativeLayout stSetSessionStateEventRL;

  @NonNull
  public final TextView stSetSessionStateEventTV;

  @NonNull
  public final RelativeLayout stSetSessionStateRL;

  @NonNull
  public final TextView stSetSessionStateTV;

  /**
   * Each Test entry from here on binds a Desc TextView, an RL RelativeLayout and a TV TextView. In
   * bind, each of them is looked up in the order Desc, RL, TV.
   */
  @NonNull
  public final TextView stTestImageDownloaderDesc;

  @NonNull
  public final RelativeLayout stTestImageDownloaderRL;

  @NonNull
  public final TextView stTestImageDownloaderTV;

  @NonNull
  public final TextView stTestIncomingTxtDeleteUserDesc;

  @NonNull
  public final RelativeLayout stTestIncomingTxtDeleteUserRL;

  @NonNull
  public final TextView stTestIncomingTxtDeleteUserTV;

  @NonNull
  public final TextView stTestMessageTableRemoveColumnDesc;

  @NonNull
  public final RelativeLayout stTestMessageTableRemoveColumnRL;

  @NonNull
  public final TextView stTestMessageTableRemoveColumnTV;

  @NonNull
  public final TextView stTestNetworkCodeDesc;

  @NonNull
  public final RelativeLayout stTestNetworkCodeRL;

  @NonNull
  public final TextView stTestNetworkCodeTV;

  @NonNull
  public final TextView stTestSsoEndpointsDesc;

  @NonNull
  public final RelativeLayout stTestSsoEndpointsRL;

  @NonNull
  public final TextView stTestSsoEndpointsTV;

  /**
   * The field order here, the parameter order in the constructor and the argument order in bind
   * all place the Lanvodex health entries after the SSO endpoint entries. Those three sequences
   * must stay aligned.
   */
  @NonNull
  public final TextView stTestLanvodexHealthDesc;

  @NonNull
  public final RelativeLayout stTestLanvodexHealthRL;

  @NonNull
  public final TextView stTestLanvodexHealthTV;

  /**
   * Bound from st_ttfRelativeLayout. Unlike most RelativeLayout fields, it has no title or Detail
   * TextView under a matching stem; stWnRelativeLayout is the same case.
   */
  @NonNull
  public final RelativeLayout stTtfRelativeLayout;

  /**
   * The second EditText field. stUpdatesTimeoutTextView and stUpdatesTimeoutTextViewDetail are
   * declared as TextView, so this is the only updates timeout view declared as EditText.
   */
  @NonNull
  public final EditText stUpdatesTimeoutEditText;

  @NonNull
  public final RelativeLayout stUpdatesTimeoutRelativeLayout;

  @NonNull
  public final TextView stUpdatesTimeoutTextView;

  @NonNull
  public final TextView stUpdatesTimeoutTextViewDetail;

  /**
   * The upgrade and failed job scheduler entries use different id styles:
   * st_upgradeToNewJobScheduler starts lower case and st_FailedJobScheduler upper case. Both
   * groups end in Desc and RL ids.
   */
  @NonNull
  public final TextView stUpgradeToNewJobScheduler;

  @NonNull
  public final TextView stUpgradeToNewJobSchedulerDesc;

  @NonNull
  public final RelativeLayout stUpgradeToNewJobSchedulerRL;

  /**
   * stUploadAddressBook has only a title TextView and a RelativeLayout; no Desc or Detail view is
   * bound for it.
   */
  @NonNull
  public final TextView stUploadAddressBook;

  @NonNull
  public final RelativeLayout stUploadAddressBookRelativeLayout;

  @NonNull
  public final CheckBox stVoiceOverEnabledCheckBox;

  @NonNull
  public final RelativeLayout stVoiceOverEnabledRelativeLayout;

  @NonNull
  public final TextView stVoiceOverEnabledTextView;

  @NonNull
  public final TextView stVoiceOverEnabledTextViewDetail;

  @NonNull
  public final RelativeLayout stWnRelativeLayout;

  @NonNull
  public final TextView stYourProfile;

  @NonNull
  public final RelativeLayout stYourProfileRelativeLayout;

  /**
   * The last two fields come from txt_ ids rather than st_ ones. As with txt_get_audio_lbl here,
   * every underscore is dropped in the field name.
   */
  @NonNull
  public final TextView txtGetAudioLbl;

  /**
   * Declared last and looked up last in bind, so it is reported as missing only when every earlier
   * required id was found.
   */
  @NonNull
  public final TextView txtInsertIntoDbx;

  private SettingsDevelopersBinding(@NonNull ScrollView rootView, @NonNull View div1Seperator,
      @NonNull RelativeLayout getAudioMessage, @NonNull RelativeLayout insertDropboxTest,
      @NonNull LinearLayout loggerSpinners, @NonNull RelativeLayout stAudioRelativeLayout,
      @NonNull TextView stAutoPlayReview, @NonNull CheckBox stAutoPlayReviewCheckBox,
      @NonNull TextView stAutoPlayReviewDetail, @NonNull RelativeLayout stAutoPlayReviewRelativeLayout,
      @NonNull TextView stBuildBranch, @NonNull TextView stBuildBranchDetail,
      @NonNull RelativeLayout stBuildBranchRelativeLayout, @NonNull TextView stCaptureLogs,
      @NonNull TextView stCaptureLogsDesc, @NonNull TextView stClearAudioCache,
      @NonNull TextView stClearAudioCacheDesc, @NonNull TextView stClearImageCache,
      @NonNull TextView stClearImageCacheDesc, @NonNull RelativeLayout stClearTimers,
      @NonNull TextView stCpuMonitor, @NonNull TextView stCrashApp, @NonNull TextView stCrashAppDesc,
      @NonNull RelativeLayout stCrashAppLayout, @NonNull TextView stCrashLanvodexColumnDesc,
      @NonNull RelativeLayout stCrashLanvodexRL, @NonNull TextView stCrashLanvodexTV,
      @NonNull TextView stDatRet, @NonNull RelativeLayout stDataLayout,
      @NonNull TextView stDataRetDesc, @NonNull RelativeLayout stDumpTimers,
      @NonNull TextView stFailedJobScheduler, @NonNull TextView stFailedJobSchedulerDesc,
      @NonNull RelativeLayout stFailedJobSchedulerRL,
      @NonNull TextView stFetchprofile404ColumnDesc, @NonNull RelativeLayout stFetchprofile404RL,
      @NonNull TextView stFetchprofile404TV,
      @NonNull RelativeLayout stForceAckTimelineRelativeLayout,
      @NonNull TextView stForceAckTimelineTv, @NonNull TextView stGotoMatchedContacts,
      @NonNull TextView stGotoMatchedContactsDesc, @NonNull TextView stGotoTaalkToFriends,
      @NonNull TextView stGotoTaalkToFriendsDesc, @NonNull TextView stGotoWhatsNew,
      @NonNull TextView stGotoWhatsNewDesc, @NonNull TextView stGotoYourProfileDesc,
      @NonNull TextView stHomeRouter, @NonNull RelativeLayout stImageRelativeLayout,
      @NonNull TextView stInvalidateSession, @NonNull TextView stInvalidateSessionDesc,
      @NonNull RelativeLayout stInvalidateSessionLayout, @NonNull LinearLayout stLinearLayout,
      @NonNull RelativeLayout stLogLayout,
      @NonNull RelativeLayout stMatchedContactsRelativeLayout,
      @NonNull RelativeLayout stMsgHeaderTranscribeRelativeLayout,
      @NonNull TextView stMsgHeaderTranscribeTextView,
      @NonNull TextView stMsgHeaderTranscribeTextViewDetail,
      @NonNull RelativeLayout stPreKeyCountEdit, @NonNull EditText stPreKeyCountEditNewCount,
      @NonNull TextView stPreKeyCountEditPostEdit, @NonNull TextView stPreKeyCountEditText,
      @NonNull TextView stPreKeyCountEditTitle, @NonNull CheckBox stPrefetchEnabledCheckBox,
      @NonNull RelativeLayout stPrefetchEnabledRelativeLayout,
      @NonNull TextView stPrefetchEnabledTextView,
      @NonNull TextView stPrefetchEnabledTextViewDetail,
      @NonNull Button stResetLogsDefaultButton, @NonNull TextView stResetNetworkCodeDesc,
      @NonNull RelativeLayout stResetNetworkCodeTestRL,
      @NonNull TextView stResetNetworkCodeTestTV, @NonNull TextView stRouterDetail,
      @NonNull RelativeLayout stRouterRelativeLayout, @NonNull ScrollView stScrollView,
      @NonNull TextView stServerComposeConfig, @NonNull TextView stServerComposeConfigDetail,
      @NonNull RelativeLayout stServerComposeConfigRelativeLayout,
      @NonNull TextView stServerNuxConfig, @NonNull TextView stServerNuxConfigDetail,
      @NonNull RelativeLayout stServerNuxConfigRelativeLayout,
      @NonNull TextView stSetSessionStateDesc, @NonNull TextView stSetSessionStateEventDesc,
      @NonNull RelativeLayout stSetSessionStateEventRL,
      @NonNull TextView stSetSessionStateEventTV, @NonNull RelativeLayout stSetSessionStateRL,
      @NonNull TextView stSetSessionStateTV, @NonNull TextView stTestImageDownloaderDesc,
      @NonNull RelativeLayout stTestImageDownloaderRL,
      @NonNull TextView stTestImageDownloaderTV,
      @NonNull TextView stTestIncomingTxtDeleteUserDesc,
      @NonNull RelativeLayout stTestIncomingTxtDeleteUserRL,
      @NonNull TextView stTestIncomingTxtDeleteUserTV,
      @NonNull TextView stTestMessageTableRemoveColumnDesc,
      @NonNull RelativeLayout stTestMessageTableRemoveColumnRL,
      @NonNull TextView stTestMessageTableRemoveColumnTV,
      @NonNull TextView stTestNetworkCodeDesc, @NonNull RelativeLayout stTestNetworkCodeRL,
      @NonNull TextView stTestNetworkCodeTV, @NonNull TextView stTestSsoEndpointsDesc,
      @NonNull RelativeLayout stTestSsoEndpointsRL, @NonNull TextView stTestSsoEndpointsTV,
      @NonNull TextView stTestLanvodexHealthDesc, @NonNull RelativeLayout stTestLanvodexHealthRL,
      @NonNull TextView stTestLanvodexHealthTV, @NonNull RelativeLayout stTtfRelativeLayout,
      @NonNull EditText stUpdatesTimeoutEditText,
      @NonNull RelativeLayout stUpdatesTimeoutRelativeLayout,
      @NonNull TextView stUpdatesTimeoutTextView,
      @NonNull TextView stUpdatesTimeoutTextViewDetail,
      @NonNull TextView stUpgradeToNewJobScheduler,
      @NonNull TextView stUpgradeToNewJobSchedulerDesc,
      @NonNull RelativeLayout stUpgradeToNewJobSchedulerRL,
      @NonNull TextView stUploadAddressBook, @NonNull RelativeLayout stUploadAddressBookRelativeLayout,
      @NonNull CheckBox stVoiceOverEnabledCheckBox,
      @NonNull RelativeLayout stVoiceOverEnabledRelativeLayout,
      @NonNull TextView stVoiceOverEnabledTextView,
      @NonNull TextView stVoiceOverEnabledTextViewDetail,
      @NonNull RelativeLayout stWnRelativeLayout, @NonNull TextView stYourProfile,
      @NonNull RelativeLayout stYourProfileRelativeLayout, @NonNull TextView txtGetAudioLbl,
      @NonNull TextView txtInsertIntoDbx) {
    // Stored under its own name even though bind passes the same object again as stScrollView, so
    // both fields refer to one view.
    this.rootView = rootView;
    this.div1Seperator = div1Seperator;
    this.getAudioMessage = getAudioMessage;
    this.insertDropboxTest = insertDropboxTest;
    this.loggerSpinners = loggerSpinners;
    this.stAudioRelativeLayout = stAudioRelativeLayout;
    this.stAutoPlayReview = stAutoPlayReview;
    this.stAutoPlayReviewCheckBox = stAutoPlayReviewCheckBox;
    this.stAutoPlayReviewDetail = stAutoPlayReviewDetail;
    this.stAutoPlayReviewRelativeLayout = stAutoPlayReviewRelativeLayout;
    this.stBuildBranch = stBuildBranch;
    this.stBuildBranchDetail = stBuildBranchDetail;
    this.stBuildBranchRelativeLayout = stBuildBranchRelativeLayout;
    this.stCaptureLogs = stCaptureLogs;
    this.stCaptureLogsDesc = stCaptureLogsDesc;
    this.stClearAudioCache = stClearAudioCache;
    this.stClearAudioCacheDesc = stClearAudioCacheDesc;
    this.stClearImageCache = stClearImageCache;
    this.stClearImageCacheDesc = stClearImageCacheDesc;
    this.stClearTimers = stClearTimers;
    this.stCpuMonitor = stCpuMonitor;
    this.stCrashApp = stCrashApp;
    this.stCrashAppDesc = stCrashAppDesc;
    this.stCrashAppLayout = stCrashAppLayout;
    this.stCrashLanvodexColumnDesc = stCrashLanvodexColumnDesc;
    this.stCrashLanvodexRL = stCrashLanvodexRL;
    this.stCrashLanvodexTV = stCrashLanvodexTV;
    this.stDatRet = stDatRet;
    this.stDataLayout = stDataLayout;
    this.stDataRetDesc = stDataRetDesc;
    this.stDumpTimers = stDumpTimers;
    this.stFailedJobScheduler = stFailedJobScheduler;
    this.stFailedJobSchedulerDesc = stFailedJobSchedulerDesc;
    this.stFailedJobSchedulerRL = stFailedJobSchedulerRL;
    this.stFetchprofile404ColumnDesc = stFetchprofile404ColumnDesc;
    this.stFetchprofile404RL = stFetchprofile404RL;
    this.stFetchprofile404TV = stFetchprofile404TV;
    this.stForceAckTimelineRelativeLayout = stForceAckTimelineRelativeLayout;
    this.stForceAckTimelineTv = stForceAckTimelineTv;
    this.stGotoMatchedContacts = stGotoMatchedContacts;
    this.stGotoMatchedContactsDesc = stGotoMatchedContactsDesc;
    this.stGotoTaalkToFriends = stGotoTaalkToFriends;
    this.stGotoTaalkToFriendsDesc = stGotoTaalkToFriendsDesc;
    this.stGotoWhatsNew = stGotoWhatsNew;
    this.stGotoWhatsNewDesc = stGotoWhatsNewDesc;
    this.stGotoYourProfileDesc = stGotoYourProfileDesc;
    this.stHomeRouter = stHomeRouter;
    this.stImageRelativeLayout = stImageRelativeLayout;
    this.stInvalidateSession = stInvalidateSession;
    this.stInvalidateSessionDesc = stInvalidateSessionDesc;
    this.stInvalidateSessionLayout = stInvalidateSessionLayout;
    this.stLinearLayout = stLinearLayout;
    this.stLogLayout = stLogLayout;
    this.stMatchedContactsRelativeLayout = stMatchedContactsRelativeLayout;
    this.stMsgHeaderTranscribeRelativeLayout = stMsgHeaderTranscribeRelativeLayout;
    this.stMsgHeaderTranscribeTextView = stMsgHeaderTranscribeTextView;
    this.stMsgHeaderTranscribeTextViewDetail = stMsgHeaderTranscribeTextViewDetail;
    this.stPreKeyCountEdit = stPreKeyCountEdit;
    this.stPreKeyCountEditNewCount = stPreKeyCountEditNewCount;
    this.stPreKeyCountEditPostEdit = stPreKeyCountEditPostEdit;
    this.stPreKeyCountEditText = stPreKeyCountEditText;
    this.stPreKeyCountEditTitle = stPreKeyCountEditTitle;
    this.stPrefetchEnabledCheckBox = stPrefetchEnabledCheckBox;
    this.stPrefetchEnabledRelativeLayout = stPrefetchEnabledRelativeLayout;
    this.stPrefetchEnabledTextView = stPrefetchEnabledTextView;
    this.stPrefetchEnabledTextViewDetail = stPrefetchEnabledTextViewDetail;
    this.stResetLogsDefaultButton = stResetLogsDefaultButton;
    this.stResetNetworkCodeDesc = stResetNetworkCodeDesc;
    this.stResetNetworkCodeTestRL = stResetNetworkCodeTestRL;
    this.stResetNetworkCodeTestTV = stResetNetworkCodeTestTV;
    this.stRouterDetail = stRouterDetail;
    this.stRouterRelativeLayout = stRouterRelativeLayout;
    this.stScrollView = stScrollView;
    this.stServerComposeConfig = stServerComposeConfig;
    this.stServerComposeConfigDetail = stServerComposeConfigDetail;
    this.stServerComposeConfigRelativeLayout = stServerComposeConfigRelativeLayout;
    this.stServerNuxConfig = stServerNuxConfig;
    this.stServerNuxConfigDetail = stServerNuxConfigDetail;
    this.stServerNuxConfigRelativeLayout = stServerNuxConfigRelativeLayout;
    this.stSetSessionStateDesc = stSetSessionStateDesc;
    this.stSetSessionStateEventDesc = stSetSessionStateEventDesc;
    this.stSetSessionStateEventRL = stSetSessionStateEventRL;
    this.stSetSessionStateEventTV = stSetSessionStateEventTV;
    this.stSetSessionStateRL = stSetSessionStateRL;
    this.stSetSessionStateTV = stSetSessionStateTV;
    this.stTestImageDownloaderDesc = stTestImageDownloaderDesc;
    this.stTestImageDownloaderRL = stTestImageDownloaderRL;
    this.stTestImageDownloaderTV = stTestImageDownloaderTV;
    this.stTestIncomingTxtDeleteUserDesc = stTestIncomingTxtDeleteUserDesc;
    this.stTestIncomingTxtDeleteUserRL = stTestIncomingTxtDeleteUserRL;
    this.stTestIncomingTxtDeleteUserTV = stTestIncomingTxtDeleteUserTV;
    this.stTestMessageTableRemoveColumnDesc = stTestMessageTableRemoveColumnDesc;
    this.stTestMessageTableRemoveColumnRL = stTestMessageTableRemoveColumnRL;
    this.stTestMessageTableRemoveColumnTV = stTestMessageTableRemoveColumnTV;
    this.stTestNetworkCodeDesc = stTestNetworkCodeDesc;
    this.stTestNetworkCodeRL = stTestNetworkCodeRL;
    this.stTestNetworkCodeTV = stTestNetworkCodeTV;
    this.stTestSsoEndpointsDesc = stTestSsoEndpointsDesc;
    this.stTestSsoEndpointsRL = stTestSsoEndpointsRL;
    this.stTestSsoEndpointsTV = stTestSsoEndpointsTV;
    this.stTestLanvodexHealthDesc = stTestLanvodexHealthDesc;
    this.stTestLanvodexHealthRL = stTestLanvodexHealthRL;
    this.stTestLanvodexHealthTV = stTestLanvodexHealthTV;
    this.stTtfRelativeLayout = stTtfRelativeLayout;
    this.stUpdatesTimeoutEditText = stUpdatesTimeoutEditText;
    this.stUpdatesTimeoutRelativeLayout = stUpdatesTimeoutRelativeLayout;
    this.stUpdatesTimeoutTextView = stUpdatesTimeoutTextView;
    this.stUpdatesTimeoutTextViewDetail = stUpdatesTimeoutTextViewDetail;
    this.stUpgradeToNewJobScheduler = stUpgradeToNewJobScheduler;
    this.stUpgradeToNewJobSchedulerDesc = stUpgradeToNewJobSchedulerDesc;
    this.stUpgradeToNewJobSchedulerRL = stUpgradeToNewJobSchedulerRL;
    this.stUploadAddressBook = stUploadAddressBook;
    this.stUploadAddressBookRelativeLayout = stUploadAddressBookRelativeLayout;
    this.stVoiceOverEnabledCheckBox = stVoiceOverEnabledCheckBox;
    this.stVoiceOverEnabledRelativeLayout = stVoiceOverEnabledRelativeLayout;
    this.stVoiceOverEnabledTextView = stVoiceOverEnabledTextView;
    this.stVoiceOverEnabledTextViewDetail = stVoiceOverEnabledTextViewDetail;
    this.stWnRelativeLayout = stWnRelativeLayout;
    this.stYourProfile = stYourProfile;
    this.stYourProfileRelativeLayout = stYourProfileRelativeLayout;
    this.txtGetAudioLbl = txtGetAudioLbl;
    this.txtInsertIntoDbx = txtInsertIntoDbx;
  }

  /**
   * Overrides ViewBinding.getRoot with the narrower return type ScrollView, which Java allows for
   * an override. Callers therefore get the ScrollView without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent. With a null parent, LayoutInflater has no parent to
   * build layout params from, so the root element's layout_ attributes are not applied, and the
   * caller must attach the returned root itself.
   */
  @NonNull
  public static SettingsDevelopersBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent together with false is the one combination in which the three-argument method
    // neither needs nor touches a parent.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates R.layout.settings_developers and binds it. Passing attachToParent as true requires a
   * non-null parent, because parent.addView is then called on it directly.
   */
  @NonNull
  public static SettingsDevelopersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, even when the caller wants the view attached. A
    // non-null parent still lets LayoutInflater build layout params, and the call returns the
    // inflated view itself. Passing true would instead return parent, so bind would search and
    // cast the wrong view.
    View root = inflater.inflate(R.layout.settings_developers, parent, false);
    // Attaching after inflation adds root as the last child of parent, carrying the layout params
    // built from that parent during inflation.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the attach. If a required view is missing, the exception is thrown with root
    // already added to parent.
    return bind(root);
  }

  /**
   * Works on any view tree whose root is a ScrollView and which holds every required id somewhere
   * below that root; the tree need not come from inflate. ViewBindings.findChildViewById searches
   * the root's children and their descendants but never the root itself. With duplicate ids, the
   * first match in that search is the one bound.
   */
  @NonNull
  public static SettingsDevelopersBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first one missing is reported by its id.
    int id;
    // A labelled block instead of nested ifs or a flag: each null lookup jumps straight past the
    // return that builds the binding.
    missingId: {
      // id is assigned before each lookup, not after, so that at any break it still holds the id
      // just searched for. If the assignment came after the lookup, a missing st_crashApp would be
      // reported under st_cpuMonitor, the id assigned before it.
      id = R.id.div1_seperator;
      // findChildViewById is generic in its return type, so the result is cast to the variable's
      // declared type. A view of an unrelated class under the id fails here with
      // ClassCastException, not with the missing-view message. This variable is a plain View, so
      // any class passes.
      View div1Seperator = ViewBindings.findChildViewById(rootView, id);
      if (div1Seperator == null) {
        break missingId;
      }

      // The id mixes an underscore with capitals, get_AudioMessage. It must be written exactly so
      // in the layout, since resource names are case sensitive.
      id = R.id.get_AudioMessage;
      RelativeLayout getAudioMessage = ViewBindings.findChildViewById(rootView, id);
      if (getAudioMessage == null) {
        break missingId;
      }

      id = R.id.insert_DropboxTest;
      RelativeLayout insertDropboxTest = ViewBindings.findChildViewById(rootView, id);
      if (insertDropboxTest == null) {
        break missingId;
      }

      id = R.id.logger_spinners;
      // Assigned to a LinearLayout variable. A view of another class under logger_spinners fails
      // at this assignment before any later id is checked.
      LinearLayout loggerSpinners = ViewBindings.findChildViewById(rootView, id);
      if (loggerSpinners == null) {
        break missingId;
      }

      id = R.id.st_audioRelativeLayout;
      RelativeLayout stAudioRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stAudioRelativeLayout == null) {
        break missingId;
      }

      id = R.id.st_autoPlayReview;
      TextView stAutoPlayReview = ViewBindings.findChildViewById(rootView, id);
      if (stAutoPlayReview == null) {
        break missingId;
      }

      id = R.id.st_autoPlayReviewCheckBox;
      // The cast accepts CheckBox or a subclass of it. A Switch, for example, is a CompoundButton
      // but not a CheckBox, so putting one under this id would throw ClassCastException here.
      CheckBox stAutoPlayReviewCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (stAutoPlayReviewCheckBox == null) {
        break missingId;
      }

      id = R.id.st_autoPlayReviewDetail;
      TextView stAutoPlayReviewDetail = ViewBindings.findChildViewById(rootView, id);
      if (stAutoPlayReviewDetail == null) {
        break missingId;
      }

      id = R.id.st_autoPlayReviewRelativeLayout;
      RelativeLayout stAutoPlayReviewRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stAutoPlayReviewRelativeLayout == null) {
        break missingId;
      }

      id = R.id.st_buildBranch;
      TextView stBuildBranch = ViewBindings.findChildViewById(rootView, id);
      if (stBuildBranch == null) {
        break missingId;
      }

      id = R.id.st_buildBranchDetail;
      TextView stBuildBranchDetail = ViewBindings.findChildViewById(rootView, id);
      if (stBuildBranchDetail == null) {
        break missingId;
      }

      id = R.id.st_buildBranchRelativeLayout;
      RelativeLayout stBuildBranchRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stBuildBranchRelativeLayout == null) {
        break missingId;
      }

      // Each call starts a fresh search of the tree below the root. The cost of bind therefore
      // grows with the number of required ids times the size of the tree, and it is paid once per
      // binding.
      id = R.id.st_captureLogs;
      TextView stCaptureLogs = ViewBindings.findChildViewById(rootView, id);
      if (stCaptureLogs == null) {
        break missingId;
      }

      id = R.id.st_captureLogsDesc;
      TextView stCaptureLogsDesc = ViewBindings.findChildViewById(rootView, id);
      if (stCaptureLogsDesc == null) {
        break missingId;
      }

      id = R.id.st_clearAudioCache;
      TextView stClearAudioCache = ViewBindings.findChildViewById(rootView, id);
      if (stClearAudioCache == null) {
        break missingId;
      }

      id = R.id.st_clearAudioCacheDesc;
      TextView stClearAudioCacheDesc = ViewBindings.findChildViewById(rootView, id);
      if (stClearAudioCacheDesc == null) {
        break missingId;
      }

      id = R.id.st_clearImageCache;
      TextView stClearImageCache = ViewBindings.findChildViewById(rootView, id);
      if (stClearImageCache == null) {
        break missingId;
      }

      id = R.id.st_clearImageCacheDesc;
      TextView stClearImageCacheDesc = ViewBindings.findChildViewById(rootView, id);
      if (stClearImageCacheDesc == null) {
        break missingId;
      }

      id = R.id.st_clearTimers;
      RelativeLayout stClearTimers = ViewBindings.findChildViewById(rootView, id);
      if (stClearTimers == null) {
        break missingId;
      }

      id = R.id.st_cpuMonitor;
      TextView stCpuMonitor = ViewBindings.findChildViewById(rootView, id);
      if (stCpuMonitor == null) {
        break missingId;
      }

      // Only one id is ever reported. If both st_crashApp and st_yourProfile were absent, the
      // message would name st_crashApp, because its lookup comes earlier in this sequence.
      id = R.id.st_crashApp;
      TextView stCrashApp = ViewBindings.findChildViewById(rootView, id);
      if (stCrashApp == null) {
        break missingId;
      }

      id = R.id.st_crashAppDesc;
      TextView stCrashAppDesc = ViewBindings.findChildViewById(rootView, id);
      if (stCrashAppDesc == null) {
        break missingId;
      }

      id = R.id.st_crashAppLayout;
      RelativeLayout stCrashAppLayout = ViewBindings.findChildViewById(rootView, id);
      if (stCrashAppLayout == null) {
        break missingId;
      }

      id = R.id.st_crashLanvodexColumnDesc;
      TextView stCrashLanvodexColumnDesc = ViewBindings.findChildViewById(rootView, id);
      if (stCrashLanvodexColumnDesc == null) {
        break missingId;
      }

      id = R.id.st_crashLanvodexRL;
      RelativeLayout stCrashLanvodexRL = ViewBindings.findChildViewById(rootView, id);
      if (stCrashLanvodexRL == null) {
        break missingId;
      }

      id = R.id.st_crashLanvodexTV;
      TextView stCrashLanvodexTV = ViewBindings.findChildViewById(rootView, id);
      if (stCrashLanvodexTV == null) {
        break missingId;
      }

      // st_datRet and, two lookups later, st_dataRetDesc are different ids. A layout that spells
      // both the same way satisfies only one of them.
      id = R.id.st_datRet;
      TextView stDatRet = ViewBindings.findChildViewById(rootView, id);
      if (stDatRet == null) {
        break missingId;
      }

      id = R.id.st_dataLayout;
      RelativeLayout stDataLayout = ViewBindings.findChildViewById(rootView, id);
      if (stDataLayout == null) {
        break missingId;
      }

      id = R.id.st_dataRetDesc;
      TextView stDataRetDesc = ViewBindings.findChildViewById(rootView, id);
      if (stDataRetDesc == null) {
        break missingId;
      }

      id = R.id.st_dumpTimers;
      RelativeLayout stDumpTimers = ViewBindings.findChildViewById(rootView, id);
      if (stDumpTimers == null) {
        break missingId;
      }

      // The three failed job scheduler ids start with a capital after st_, unlike most ids in this
      // method.
      id = R.id.st_FailedJobScheduler;
      TextView stFailedJobScheduler = ViewBindings.findChildViewById(rootView, id);
      if (stFailedJobScheduler == null) {
        break missingId;
      }

      id = R.id.st_FailedJobSchedulerDesc;
      TextView stFailedJobSchedulerDesc = ViewBindings.findChildViewById(rootView, id);
      if (stFailedJobSchedulerDesc == null) {
        break missingId;
      }

      id = R.id.st_FailedJobSchedulerRL;
      RelativeLayout stFailedJobSchedulerRL = ViewBindings.findChildViewById(rootView, id);
      if (stFailedJobSchedulerRL == null) {
        break missingId;
      }

      id = R.id.st_fetchprofile404ColumnDesc;
      TextView stFetchprofile404ColumnDesc = ViewBindings.findChildViewById(rootView, id);
      if (stFetchprofile404ColumnDesc == null) {
        break missingId;
      }

      id = R.id.st_fetchprofile404RL;
      RelativeLayout stFetchprofile404RL = ViewBindings.findChildViewById(rootView, id);
      if (stFetchprofile404RL == null) {
        break missingId;
      }

      id = R.id.st_fetchprofile404TV;
      TextView stFetchprofile404TV = ViewBindings.findChildViewById(rootView, id);
      if (stFetchprofile404TV == null) {
        break missingId;
      }

      id = R.id.st_forceAckTimelineRelativeLayout;
      RelativeLayout stForceAckTimelineRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stForceAckTimelineRelativeLayout == null) {
        break missingId;
      }

      id = R.id.st_forceAckTimelineTv;
      TextView stForceAckTimelineTv = ViewBindings.findChildViewById(rootView, id);
      if (stForceAckTimelineTv == null) {
        break missingId;
      }

      id = R.id.st_gotoMatchedContacts;
      TextView stGotoMatchedContacts = ViewBindings.findChildViewById(rootView, id);
      if (stGotoMatchedContacts == null) {
        break missingId;
      }

      id = R.id.st_gotoMatchedContactsDesc;
      TextView stGotoMatchedContactsDesc = ViewBindings.findChildViewById(rootView, id);
      if (stGotoMatchedContactsDesc == null) {
        break missingId;
      }

      id = R.id.st_gotoTaalkToFriends;
      TextView stGotoTaalkToFriends = ViewBindings.findChildViewById(rootView, id);
      if (stGotoTaalkToFriends == null) {
        break missingId;
      }

      id = R.id.st_gotoTaalkToFriendsDesc;
      TextView stGotoTaalkToFriendsDesc = ViewBindings.findChildViewById(rootView, id);
      if (stGotoTaalkToFriendsDesc == null) {
        break missingId;
      }

      id = R.id.st_gotoWhatsNew;
      TextView stGotoWhatsNew = ViewBindings.findChildViewById(rootView, id);
      if (stGotoWhatsNew == null) {
        break missingId;
      }

      id = R.id.st_gotoWhatsNewDesc;
      TextView stGotoWhatsNewDesc = ViewBindings.findChildViewById(rootView, id);
      if (stGotoWhatsNewDesc == null) {
        break missingId;
      }

      // No st_gotoYourProfile lookup precedes this one. The title for this stem is looked up later
      // as st_yourProfile.
      id = R.id.st_gotoYourProfileDesc;
      TextView stGotoYourProfileDesc = ViewBindings.findChildViewById(rootView, id);
      if (stGotoYourProfileDesc == null) {
        break missingId;
      }

      id = R.id.st_homeRouter;
      TextView stHomeRouter = ViewBindings.findChildViewById(rootView, id);
      if (stHomeRouter == null) {
        break missingId;
      }

      id = R.id.st_imageRelativeLayout;
      RelativeLayout stImageRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stImageRelativeLayout == null) {
        break missingId;
      }

      id = R.id.st_invalidateSession;
      TextView stInvalidateSession = ViewBindings.findChildViewById(rootView, id);
      if (stInvalidateSession == null) {
        break missingId;
      }

      id = R.id.st_invalidateSessionDesc;
      TextView stInvalidateSessionDesc = ViewBindings.findChildViewById(rootView, id);
      if (stInvalidateSessionDesc == null) {
        break missingId;
      }

      id = R.id.st_invalidateSessionLayout;
      RelativeLayout stInvalidateSessionLayout = ViewBindings.findChildViewById(rootView, id);
      if (stInvalidateSessionLayout == null) {
        break missingId;
      }

      id = R.id.st_linearLayout;
      LinearLayout stLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (stLinearLayout == null) {
        break missingId;
      }

      id = R.id.st_logLayout;
      RelativeLayout stLogLayout = ViewBindings.findChildViewById(rootView, id);
      if (stLogLayout == null) {
        break missingId;
      }

      // The only st_ id here that keeps underscores between words; the variable name drops them
      // all.
      id = R.id.st_matched_contacts_RelativeLayout;
      RelativeLayout stMatchedContactsRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stMatchedContactsRelativeLayout == null) {
        break missingId;
      }

      id = R.id.st_MsgHeaderTranscribeRelativeLayout;
      RelativeLayout stMsgHeaderTranscribeRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stMsgHeaderTranscribeRelativeLayout == null) {
        break missingId;
      }

      id = R.id.st_MsgHeaderTranscribeTextView;
      TextView stMsgHeaderTranscribeTextView = ViewBindings.findChildViewById(rootView, id);
      if (stMsgHeaderTranscribeTextView == null) {
        break missingId;
      }

      id = R.id.st_MsgHeaderTranscribeTextViewDetail;
      TextView stMsgHeaderTranscribeTextViewDetail = ViewBindings.findChildViewById(rootView, id);
      if (stMsgHeaderTranscribeTextViewDetail == null) {
        break missingId;
      }

      id = R.id.st_preKeyCountEdit;
      RelativeLayout stPreKeyCountEdit = ViewBindings.findChildViewById(rootView, id);
      if (stPreKeyCountEdit == null) {
        break missingId;
      }

      id = R.id.st_preKeyCountEditNewCount;
      // An EditText variable. A plain TextView under st_preKeyCountEditNewCount is not an
      // EditText, so it would fail the cast here.
      EditText stPreKeyCountEditNewCount = ViewBindings.findChildViewById(rootView, id);
      if (stPreKeyCountEditNewCount == null) {
        break missingId;
      }

      id = R.id.st_preKeyCountEditPostEdit;
      TextView stPreKeyCountEditPostEdit = ViewBindings.findChildViewById(rootView, id);
      if (stPreKeyCountEditPostEdit == null) {
        break missingId;
      }

      id = R.id.st_preKeyCountEditText;
      TextView stPreKeyCountEditText = ViewBindings.findChildViewById(rootView, id);
      if (stPreKeyCountEditText == null) {
        break missingId;
      }

      id = R.id.st_preKeyCountEditTitle;
      TextView stPreKeyCountEditTitle = ViewBindings.findChildViewById(rootView, id);
      if (stPreKeyCountEditTitle == null) {
        break missingId;
      }

      id = R.id.st_prefetchEnabledCheckBox;
      CheckBox stPrefetchEnabledCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (stPrefetchEnabledCheckBox == null) {
        break missingId;
      }

      id = R.id.st_prefetchEnabledRelativeLayout;
      RelativeLayout stPrefetchEnabledRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stPrefetchEnabledRelativeLayout == null) {
        break missingId;
      }

      id = R.id.st_prefetchEnabledTextView;
      TextView stPrefetchEnabledTextView = ViewBindings.findChildViewById(rootView, id);
      if (stPrefetchEnabledTextView == null) {
        break missingId;
      }

      id = R.id.st_prefetchEnabledTextViewDetail;
      TextView stPrefetchEnabledTextViewDetail = ViewBindings.findChildViewById(rootView, id);
      if (stPrefetchEnabledTextViewDetail == null) {
        break missingId;
      }

      id = R.id.st_resetLogsDefaultButton;
      // Declared as Button. A CheckBox would also pass, since CheckBox is a Button subclass, but a
      // TextView would not.
      Button stResetLogsDefaultButton = ViewBindings.findChildViewById(rootView, id);
      if (stResetLogsDefaultButton == null) {
        break missingId;
      }

      // The Desc id omits the Test part carried by the two ids that follow it.
      id = R.id.st_ResetNetworkCodeDesc;
      TextView stResetNetworkCodeDesc = ViewBindings.findChildViewById(rootView, id);
      if (stResetNetworkCodeDesc == null) {
        break missingId;
      }

      id = R.id.st_ResetNetworkCodeTestRL;
      RelativeLayout stResetNetworkCodeTestRL = ViewBindings.findChildViewById(rootView, id);
      if (stResetNetworkCodeTestRL == null) {
        break missingId;
      }

      id = R.id.st_ResetNetworkCodeTestTV;
      TextView stResetNetworkCodeTestTV = ViewBindings.findChildViewById(rootView, id);
      if (stResetNetworkCodeTestTV == null) {
        break missingId;
      }

      id = R.id.st_routerDetail;
      TextView stRouterDetail = ViewBindings.findChildViewById(rootView, id);
      if (stRouterDetail == null) {
        break missingId;
      }

      id = R.id.st_routerRelativeLayout;
      RelativeLayout stRouterRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stRouterRelativeLayout == null) {
        break missingId;
      }

      // Not a lookup. findChildViewById never matches the root, so the ScrollView is the root
      // itself, cast. If the root is not a ScrollView, this throws ClassCastException after the
      // earlier lookups have succeeded, and no missing-id message is produced. id is left
      // unchanged, which is harmless because the next step assigns a new one before any break can
      // occur.
      ScrollView stScrollView = (ScrollView) rootView;

      id = R.id.st_serverComposeConfig;
      TextView stServerComposeConfig = ViewBindings.findChildViewById(rootView, id);
      if (stServerComposeConfig == null) {
        break missingId;
      }

      id = R.id.st_serverComposeConfigDetail;
      TextView stServerComposeConfigDetail = ViewBindings.findChildViewById(rootView, id);
      if (stServerComposeConfigDetail == null) {
        break missingId;
      }

      id = R.id.st_serverComposeConfigRelativeLayout;
      RelativeLayout stServerComposeConfigRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stServerComposeConfigRelativeLayout == null) {
        break missingId;
      }

      id = R.id.st_serverNuxConfig;
      TextView stServerNuxConfig = ViewBindings.findChildViewById(rootView, id);
      if (stServerNuxConfig == null) {
        break missingId;
      }

      id = R.id.st_serverNuxConfigDetail;
      TextView stServerNuxConfigDetail = ViewBindings.findChildViewById(rootView, id);
      if (stServerNuxConfigDetail == null) {
        break missingId;
      }

      id = R.id.st_serverNuxConfigRelativeLayout;
      RelativeLayout stServerNuxConfigRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stServerNuxConfigRelativeLayout == null) {
        break missingId;
      }

      // The six session state lookups run as Desc, EventDesc, EventRL, EventTV, RL, TV. A missing
      // plain RL is reported only after the whole Event group has been found.
      id = R.id.st_SetSessionStateDesc;
      TextView stSetSessionStateDesc = ViewBindings.findChildViewById(rootView, id);
      if (stSetSessionStateDesc == null) {
        break missingId;
      }

      id = R.id.st_SetSessionStateEventDesc;
      TextView stSetSessionStateEventDesc = ViewBindings.findChildViewById(rootView, id);
      if (stSetSessionStateEventDesc == null) {
        break missingId;
      }

      id = R.id.st_SetSessionStateEventRL;
      RelativeLayout stSetSessionStateEventRL = ViewBindings.findChildViewById(rootView, id);
      if (stSetSessionStateEventRL == null) {
        break missingId;
      }

      id = R.id.st_SetSessionStateEventTV;
      TextView stSetSessionStateEventTV = ViewBindings.findChildViewById(rootView, id);
      if (stSetSessionStateEventTV == null) {
        break missingId;
      }

      id = R.id.st_SetSessionStateRL;
      RelativeLayout stSetSessionStateRL = ViewBindings.findChildViewById(rootView, id);
      if (stSetSessionStateRL == null) {
        break missingId;
      }

      id = R.id.st_SetSessionStateTV;
      TextView stSetSessionStateTV = ViewBindings.findChildViewById(rootView, id);
      if (stSetSessionStateTV == null) {
        break missingId;
      }

      id = R.id.st_TestImageDownloaderDesc;
      TextView stTestImageDownloaderDesc = ViewBindings.findChildViewById(rootView, id);
      if (stTestImageDownloaderDesc == null) {
        break missingId;
      }

      id = R.id.st_TestImageDownloaderRL;
      RelativeLayout stTestImageDownloaderRL = ViewBindings.findChildViewById(rootView, id);
      if (stTestImageDownloaderRL == null) {
        break missingId;
      }

      id = R.id.st_TestImageDownloaderTV;
      TextView stTestImageDownloaderTV = ViewBindings.findChildViewById(rootView, id);
      if (stTestImageDownloaderTV == null) {
        break missingId;
      }

      id = R.id.st_TestIncomingTxtDeleteUserDesc;
      TextView stTestIncomingTxtDeleteUserDesc = ViewBindings.findChildViewById(rootView, id);
      if (stTestIncomingTxtDeleteUserDesc == null) {
        break missingId;
      }

      id = R.id.st_TestIncomingTxtDeleteUserRL;
      RelativeLayout stTestIncomingTxtDeleteUserRL = ViewBindings.findChildViewById(rootView, id);
      if (stTestIncomingTxtDeleteUserRL == null) {
        break missingId;
      }

      id = R.id.st_TestIncomingTxtDeleteUserTV;
      TextView stTestIncomingTxtDeleteUserTV = ViewBindings.findChildViewById(rootView, id);
      if (stTestIncomingTxtDeleteUserTV == null) {
        break missingId;
      }

      id = R.id.st_TestMessageTableRemoveColumnDesc;
      TextView stTestMessageTableRemoveColumnDesc = ViewBindings.findChildViewById(rootView, id);
      if (stTestMessageTableRemoveColumnDesc == null) {
        break missingId;
      }

      id = R.id.st_TestMessageTableRemoveColumnRL;
      RelativeLayout stTestMessageTableRemoveColumnRL = ViewBindings.findChildViewById(rootView, id);
      if (stTestMessageTableRemoveColumnRL == null) {
        break missingId;
      }

      id = R.id.st_TestMessageTableRemoveColumnTV;
      TextView stTestMessageTableRemoveColumnTV = ViewBindings.findChildViewById(rootView, id);
      if (stTestMessageTableRemoveColumnTV == null) {
        break missingId;
      }

      id = R.id.st_TestNetworkCodeDesc;
      TextView stTestNetworkCodeDesc = ViewBindings.findChildViewById(rootView, id);
      if (stTestNetworkCodeDesc == null) {
        break missingId;
      }

      id = R.id.st_TestNetworkCodeRL;
      RelativeLayout stTestNetworkCodeRL = ViewBindings.findChildViewById(rootView, id);
      if (stTestNetworkCodeRL == null) {
        break missingId;
      }

      id = R.id.st_TestNetworkCodeTV;
      TextView stTestNetworkCodeTV = ViewBindings.findChildViewById(rootView, id);
      if (stTestNetworkCodeTV == null) {
        break missingId;
      }

      id = R.id.st_TestSsoEndpointsDesc;
      TextView stTestSsoEndpointsDesc = ViewBindings.findChildViewById(rootView, id);
      if (stTestSsoEndpointsDesc == null) {
        break missingId;
      }

      id = R.id.st_TestSsoEndpointsRL;
      RelativeLayout stTestSsoEndpointsRL = ViewBindings.findChildViewById(rootView, id);
      if (stTestSsoEndpointsRL == null) {
        break missingId;
      }

      id = R.id.st_TestSsoEndpointsTV;
      TextView stTestSsoEndpointsTV = ViewBindings.findChildViewById(rootView, id);
      if (stTestSsoEndpointsTV == null) {
        break missingId;
      }

      // The Lanvodex health group is looked up after the SSO endpoint group, matching its place in
      // the constructor's parameter list.
      id = R.id.st_TestLanvodexHealthDesc;
      TextView stTestLanvodexHealthDesc = ViewBindings.findChildViewById(rootView, id);
      if (stTestLanvodexHealthDesc == null) {
        break missingId;
      }

      id = R.id.st_TestLanvodexHealthRL;
      RelativeLayout stTestLanvodexHealthRL = ViewBindings.findChildViewById(rootView, id);
      if (stTestLanvodexHealthRL == null) {
        break missingId;
      }

      id = R.id.st_TestLanvodexHealthTV;
      TextView stTestLanvodexHealthTV = ViewBindings.findChildViewById(rootView, id);
      if (stTestLanvodexHealthTV == null) {
        break missingId;
      }

      // No TextView with a ttf stem is looked up; this RelativeLayout is the only view bound for
      // that stem.
      id = R.id.st_ttfRelativeLayout;
      RelativeLayout stTtfRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stTtfRelativeLayout == null) {
        break missingId;
      }

      id = R.id.st_updatesTimeoutEditText;
      // The second EditText lookup. It fails with ClassCastException if st_updatesTimeoutEditText
      // is on a non-editable TextView.
      EditText stUpdatesTimeoutEditText = ViewBindings.findChildViewById(rootView, id);
      if (stUpdatesTimeoutEditText == null) {
        break missingId;
      }

      id = R.id.st_updatesTimeoutRelativeLayout;
      RelativeLayout stUpdatesTimeoutRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stUpdatesTimeoutRelativeLayout == null) {
        break missingId;
      }

      id = R.id.st_updatesTimeoutTextView;
      TextView stUpdatesTimeoutTextView = ViewBindings.findChildViewById(rootView, id);
      if (stUpdatesTimeoutTextView == null) {
        break missingId;
      }

      id = R.id.st_updatesTimeoutTextViewDetail;
      TextView stUpdatesTimeoutTextViewDetail = ViewBindings.findChildViewById(rootView, id);
      if (stUpdatesTimeoutTextViewDetail == null) {
        break missingId;
      }

      id = R.id.st_upgradeToNewJobScheduler;
      TextView stUpgradeToNewJobScheduler = ViewBindings.findChildViewById(rootView, id);
      if (stUpgradeToNewJobScheduler == null) {
        break missingId;
      }

      id = R.id.st_upgradeToNewJobSchedulerDesc;
      TextView stUpgradeToNewJobSchedulerDesc = ViewBindings.findChildViewById(rootView, id);
      if (stUpgradeToNewJobSchedulerDesc == null) {
        break missingId;
      }

      id = R.id.st_upgradeToNewJobSchedulerRL;
      RelativeLayout stUpgradeToNewJobSchedulerRL = ViewBindings.findChildViewById(rootView, id);
      if (stUpgradeToNewJobSchedulerRL == null) {
        break missingId;
      }

      id = R.id.st_uploadAddressBook;
      TextView stUploadAddressBook = ViewBindings.findChildViewById(rootView, id);
      if (stUploadAddressBook == null) {
        break missingId;
      }

      id = R.id.st_uploadAddressBookRelativeLayout;
      RelativeLayout stUploadAddressBookRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stUploadAddressBookRelativeLayout == null) {
        break missingId;
      }

      id = R.id.st_voiceOverEnabledCheckBox;
      // The last of the three CheckBox lookups; it is cast the same way as the other two.
      CheckBox stVoiceOverEnabledCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (stVoiceOverEnabledCheckBox == null) {
        break missingId;
      }

      id = R.id.st_voiceOverEnabledRelativeLayout;
      RelativeLayout stVoiceOverEnabledRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stVoiceOverEnabledRelativeLayout == null) {
        break missingId;
      }

      id = R.id.st_voiceOverEnabledTextView;
      TextView stVoiceOverEnabledTextView = ViewBindings.findChildViewById(rootView, id);
      if (stVoiceOverEnabledTextView == null) {
        break missingId;
      }

      id = R.id.st_voiceOverEnabledTextViewDetail;
      TextView stVoiceOverEnabledTextViewDetail = ViewBindings.findChildViewById(rootView, id);
      if (stVoiceOverEnabledTextViewDetail == null) {
        break missingId;
      }

      id = R.id.st_wnRelativeLayout;
      RelativeLayout stWnRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stWnRelativeLayout == null) {
        break missingId;
      }

      // This is the title lookup for the your profile stem that stGotoYourProfileDesc lacks a
      // goto-named partner for.
      id = R.id.st_yourProfile;
      TextView stYourProfile = ViewBindings.findChildViewById(rootView, id);
      if (stYourProfile == null) {
        break missingId;
      }

      id = R.id.st_yourProfileRelativeLayout;
      RelativeLayout stYourProfileRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stYourProfileRelativeLayout == null) {
        break missingId;
      }

      // The two txt_ lookups come last, after every st_ id, because their variable names sort
      // after the st ones.
      id = R.id.txt_get_audio_lbl;
      TextView txtGetAudioLbl = ViewBindings.findChildViewById(rootView, id);
      if (txtGetAudioLbl == null) {
        break missingId;
      }

      id = R.id.txt_insert_into_dbx;
      // The final lookup. Reaching the return below means every required view was found.
      TextView txtInsertIntoDbx = ViewBindings.findChildViewById(rootView, id);
      if (txtInsertIntoDbx == null) {
        break missingId;
      }

      // Reached only when no lookup returned null. The root is cast again for the first argument
      // and also passed as stScrollView, so both constructor arguments are one object. The
      // argument order must match the constructor's parameter order exactly.
      return new SettingsDevelopersBinding((ScrollView) rootView, div1Seperator, getAudioMessage,
          insertDropboxTest, loggerSpinners, stAudioRelativeLayout, stAutoPlayReview,
          stAutoPlayReviewCheckBox, stAutoPlayReviewDetail, stAutoPlayReviewRelativeLayout,
          stBuildBranch, stBuildBranchDetail, stBuildBranchRelativeLayout, stCaptureLogs,
          stCaptureLogsDesc, stClearAudioCache, stClearAudioCacheDesc, stClearImageCache,
          stClearImageCacheDesc, stClearTimers, stCpuMonitor, stCrashApp, stCrashAppDesc,
          stCrashAppLayout, stCrashLanvodexColumnDesc, stCrashLanvodexRL, stCrashLanvodexTV, stDatRet,
          stDataLayout, stDataRetDesc, stDumpTimers, stFailedJobScheduler,
          stFailedJobSchedulerDesc, stFailedJobSchedulerRL, stFetchprofile404ColumnDesc,
          stFetchprofile404RL, stFetchprofile404TV, stForceAckTimelineRelativeLayout,
          stForceAckTimelineTv, stGotoMatchedContacts, stGotoMatchedContactsDesc,
          stGotoTaalkToFriends, stGotoTaalkToFriendsDesc, stGotoWhatsNew, stGotoWhatsNewDesc,
          stGotoYourProfileDesc, stHomeRouter, stImageRelativeLayout, stInvalidateSession,
          stInvalidateSessionDesc, stInvalidateSessionLayout, stLinearLayout, stLogLayout,
          stMatchedContactsRelativeLayout, stMsgHeaderTranscribeRelativeLayout,
          stMsgHeaderTranscribeTextView, stMsgHeaderTranscribeTextViewDetail, stPreKeyCountEdit,
          stPreKeyCountEditNewCount, stPreKeyCountEditPostEdit, stPreKeyCountEditText,
          stPreKeyCountEditTitle, stPrefetchEnabledCheckBox, stPrefetchEnabledRelativeLayout,
          stPrefetchEnabledTextView, stPrefetchEnabledTextViewDetail, stResetLogsDefaultButton,
          stResetNetworkCodeDesc, stResetNetworkCodeTestRL, stResetNetworkCodeTestTV,
          stRouterDetail, stRouterRelativeLayout, stScrollView, stServerComposeConfig,
          stServerComposeConfigDetail, stServerComposeConfigRelativeLayout, stServerNuxConfig,
          stServerNuxConfigDetail, stServerNuxConfigRelativeLayout, stSetSessionStateDesc,
          stSetSessionStateEventDesc, stSetSessionStateEventRL, stSetSessionStateEventTV,
          stSetSessionStateRL, stSetSessionStateTV, stTestImageDownloaderDesc,
          stTestImageDownloaderRL, stTestImageDownloaderTV, stTestIncomingTxtDeleteUserDesc,
          stTestIncomingTxtDeleteUserRL, stTestIncomingTxtDeleteUserTV,
          stTestMessageTableRemoveColumnDesc, stTestMessageTableRemoveColumnRL,
          stTestMessageTableRemoveColumnTV, stTestNetworkCodeDesc, stTestNetworkCodeRL,
          stTestNetworkCodeTV, stTestSsoEndpointsDesc, stTestSsoEndpointsRL,
          stTestSsoEndpointsTV, stTestLanvodexHealthDesc, stTestLanvodexHealthRL, stTestLanvodexHealthTV,
          stTtfRelativeLayout, stUpdatesTimeoutEditText, stUpdatesTimeoutRelativeLayout,
          stUpdatesTimeoutTextView, stUpdatesTimeoutTextViewDetail, stUpgradeToNewJobScheduler,
          stUpgradeToNewJobSchedulerDesc, stUpgradeToNewJobSchedulerRL, stUploadAddressBook,
          stUploadAddressBookRelativeLayout, stVoiceOverEnabledCheckBox,
          stVoiceOverEnabledRelativeLayout, stVoiceOverEnabledTextView,
          stVoiceOverEnabledTextViewDetail, stWnRelativeLayout, stYourProfile,
          stYourProfileRelativeLayout, txtGetAudioLbl, txtInsertIntoDbx);
    }
    // Reached only through a break out of missingId. At that point id still holds the id of the
    // lookup that returned null. getResourceName yields the full "package:type/entry" form, for
    // example "com.norvibex.lanvodex:id/st_crashApp" when that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked, so it passes out of bind and out of either inflate method
    // without being declared. getResourceName has already run, so if it throws for an id the
    // root's resources do not know, that exception replaces this one.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
