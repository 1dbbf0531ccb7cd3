/*
 * Receives every launch intent (launcher taps, notification opens, shares, deep links, send-to,
 * app shortcuts, logout and auth requests), starts the matching screen, then finishes. A
 * remote-config flag read once in onCreate picks one of two routers. The legacy handleIntent
 * switches on the action inline. routeIntentVm builds a SplashRequest, asks SplashRouter for a
 * SplashRoute, applies its effects and dispatches its destination. Both routers open a private
 * preferences file on a background job, route on the UI thread, and finish Splash unless a send-to
 * dialog kept in alert is showing. Branch callbacks set up in onStart and onNewIntent wrap a
 * resolved URI in an ACTION_VIEW intent and pass it back through handleIntent.
 */
package com.norvibex.lanvodex.Intents;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Notification.LocalNotificationManager;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Settings.NotificationSettingsActivity;
import com.norvibex.lanvodex.Share.GifShareActivity;
import com.norvibex.lanvodex.Share.PictureShareActivity;
import com.norvibex.lanvodex.Share.ShareActivity;
import com.norvibex.lanvodex.Share.TextShareActivity;
import com.norvibex.lanvodex.SyncAdapter.ContactsHelper;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.RecaptchaClient;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.LanvodexTransparentActivity;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.login.LoginLanding;
import com.norvibex.lanvodex.login.NewUserSignup;
import com.norvibex.lanvodex.phoneauth.PhoneAuthAvailability;

import io.branch.referral.Defines;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class Splash extends LanvodexTransparentActivity
{
    private static final RVLog logger = new RVLog(Splash.class.getSimpleName());
    /**
     * Prefix test in handleContentSharing: any type starting with it, other than image/gif, goes
     * to the picture share screen.
     */
    private static final String MIME_TYPE_IMAGE = "image/";
    private static final String MIME_TYPE_IMAGE_GIF = "image/gif";
    private static final String MIME_TYPE_IMAGE_JPEG = "image/jpeg";
    private static final String MIME_TYPE_IMAGE_PNG = "image/png";
    /**
     * Matched as substrings anywhere in the whole data URI string when logged out; a match opens
     * the URI in a browser instead of signup.
     */
    private static final String PATH_SEGMENT_CHANGEPASS = "change_password";
    private static final String PATH_SEGMENT_VALIDATE_EMAIL = "validate_email";
    /**
     * Compared case-insensitively with the first of exactly two path segments to spot a chat
     * invite link.
     */
    private static final String PATH_TYPE_CHAT = "chats";

    /**
     * Read once in onCreate and never refreshed, so intents from onNewIntent and Branch callbacks
     * use the same router as the first launch.
     */
    private boolean vmPathEnabled;
    /**
     * Set by handleActionSendTo. While it is showing, both routers return without finish() so the
     * user can answer, and its buttons or cancel listener finish Splash instead.
     */
    private AlertDialog alert;

    /**
     * Holds the invite and referral keys thread_id, email, suggested_user_id and recognised_email.
     * Both routers open it off the UI thread.
     */
    private static SharedPreferences getAppSharedPreferences(@NonNull Context context) {
        return context.getSharedPreferences("lanvodex_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Saves invite data from a link and returns the email query parameter only for a chats link. A
     * URI with no path segments writes nothing and returns null. Example: a path chats/42 with
     * email=a@b and suggested_user_id=7 stores thread_id 42, email a@b, suggested_user_id 7 and
     * recognised_email false, then returns a@b. A path x/y/z stores only the suggested id, if any,
     * and returns null.
     */
    @Nullable
    private static String extractEmailSugIdFromIntentUri(@NonNull SharedPreferences settings, @NonNull Uri intentData) {
        String theEmail = null;
        String pathType = intentData.getLastPathSegment();
        if (pathType != null) {
            List<String> pathSegments = intentData.getPathSegments();
            String sugId = intentData.getQueryParameter("suggested_user_id");
            SharedPreferences.Editor settingsEditor = settings.edit();
            // Only a path of exactly two segments can carry a chat thread. The second segment is
            // stored as the thread id without checks.
            if (pathSegments.size() == 2) {
                String pathStartSegment = pathSegments.get(0);
                if (PATH_TYPE_CHAT.equalsIgnoreCase(pathStartSegment)) {
                    String threadId = pathSegments.get(1);
                    settingsEditor.putString("thread_id", threadId);
                    theEmail = intentData.getQueryParameter("email");

                    // An empty email parameter is not written, so an email saved from an earlier
                    // link survives. The returned value is still the empty or null string.
                    if (!TextUtils.isEmpty(theEmail)) {
                        settingsEditor.putString("email", theEmail);
                    }
                }
            }
            if (!TextUtils.isEmpty(sugId)) {
                settingsEditor.putString("suggested_user_id", sugId);
            }
            // Reset on every link that has a path. The logged-out branch of handleIntent reads
            // this key right after, so such a link never picks login mode.
            settingsEditor.putBoolean("recognised_email", false);
            // apply() updates the in-memory values at once, so the caller's reads that follow see
            // them; only the disk write is asynchronous.
            settingsEditor.apply();
        }
        return theEmail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before any routing so that, with phone auth V2 on, the window already shows the
        // launch background when the next activity starts.
        keepLaunchSurfaceForSplashV2();
        // Fixed for this activity instance; onNewIntent does not read it again.
        vmPathEnabled = FirebaseRemoteConfigManager.isConversationDetailViewModelEnabled();
        Intent intent = getIntent();
        // App-wide setup happens before handleIntent, which reads the session and submits work to
        // the application.
        RecaptchaClient.getInstance().initializeRecaptchaClient(LanvodexApplication.getInstance());
        LanvodexApplication.getInstance().handleOnCreate();
        handleIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intentFromOnCreate = getIntent();
        // Mark the intent so that Branch always opens a new session.
        intentFromOnCreate.putExtra(Defines.IntentKeys.ForceNewBranchSession.getKey(), true);
        setIntent(intentFromOnCreate);

        // Starts a Branch session on each onStart. A link it resolves is routed as an ACTION_VIEW
        // intent, after the routing already started from onCreate.
        BranchUtil.initBranchSession(this, intentFromOnCreate, uri -> {
            handleIntent(new Intent(Intent.ACTION_VIEW, uri));
            return Unit.INSTANCE;
        });
    }

    /**
     * Checks the launched-from-history flag. Such an intent replays the original launch action and
     * extras, so callers treat it as a plain launch.
     */
    private boolean wasLaunchedFromRecents(Intent intent) {
        return ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Dismisses a dialog left open from the send-to flow and finishes Splash, which waited on it.
        // Errors from dismiss are ignored, and alert is cleared only when dismiss succeeds.
        if (alert != null) {
            try {
                alert.dismiss();
                alert = null;
                finish();
            }
            catch(Exception e) {
                ;
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Lower Debug.Splash.logLevel values give more output. Info lines in this class need 2 or
        // less, warnings 4 or less, errors 8 or less.
        if (Debug.Splash.logLevel <= 2) {
            logger.info("SA STACK SPLASH> onDestroy()");
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(@NonNull final Intent intent) {
        super.onNewIntent(intent);
        if (Debug.Splash.logLevel <= 2) {
            logger.info("SA STACK SPLASH> "+getTaskId()+"  onNewIntent"+ intent);
        }
        // An intent whose force-new-session extra is true goes to Branch again and reaches
        // handleIntent only through the callback. Any other intent is routed directly.
        if (intent.hasExtra(Defines.IntentKeys.ForceNewBranchSession.getKey()) && intent.getBooleanExtra(Defines.IntentKeys.ForceNewBranchSession.getKey(), false)) {
            BranchUtil.reInitBranchSession(this, intent, uri -> {
                handleIntent(new Intent(Intent.ACTION_VIEW, uri));
                return Unit.INSTANCE;
            });
        } else {
            handleIntent(intent);
        }
    }

    /**
     * Legacy router, used when vmPathEnabled is false. It first normalizes the intent, then reads
     * preferences in the background and routes on the UI thread by login state and action.
     */
    @SuppressLint("NewApi")
    private void handleIntent(Intent intent) {
        if (vmPathEnabled) {
            routeIntentVm(intent);
            return;
        }

        // A relaunch from recents becomes a plain launcher intent, so an old share, view or
        // notification intent is not handled a second time.
        if (wasLaunchedFromRecents(intent)) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }

        final Intent finalIntent = intent;
        final String action = finalIntent.getAction();
        // Exit request: the process ends here, so nothing below runs for it.
        if ("Activity.EXIT".equals(action)) {
            finish();
            System.runFinalization();
            System.exit(420);
        }

        final Uri dataUri = finalIntent.getData();
        final Splash context = this;
        // Routing is split across threads: the preferences file is opened on a background job,
        // because its first load can read from disk, and everything that follows runs on the UI
        // thread, because it starts activities and shows dialogs. finish() at the end runs on
        // every branch except a shown send-to dialog, whose buttons finish Splash instead.
        LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
            @Override public final void run() {
                final SharedPreferences sharedPref = getAppSharedPreferences(context);
                LanvodexApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // Logged-in path. It updates the widget, queues metrics setup and contact
                        // upload, sets a user property, then switches on the action. A null or
                        // unlisted action starts nothing before finish().
                        if (SessionManager.getInstance().hasLoginCredentials()) {
                            Utils.updateWidget();
                            LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
                                @Override
                                public void run() {
                                    LanvodexApplication.getInstance().initMPMetrics();
                                    Utils.uploadContacts();
                                }
                            });
                            LanvodexApplication.getInstance().setFirebaseUserProperty();
                            if (action != null) {
                                switch (action) {
                                    // Notification tap: opens main with the notification's stored
                                    // extras and records notification as the foreground source.
                                    case "C2DMReceiver.MESSAGE":
                                        handleAppOpenFromNotification(finalIntent);
                                        LanvodexApplication.getInstance().setMixpanelForegroundProperty("from", "notification");
                                        break;
                                    // Single and multiple shares are both routed by MIME type; a
                                    // type with no share screen starts nothing.
                                    case Intent.ACTION_SEND:
                                    case Intent.ACTION_SEND_MULTIPLE:
                                        handleContentSharing(finalIntent);
                                        break;
                                    case Intent.ACTION_MAIN:
                                        LanvodexApplication.getInstance().setMixpanelForegroundProperty("from", "appClick");
                                        // The launcher category marks an icon tap. A main intent
                                        // without it is treated as a store launch and always opens
                                        // the main screen.
                                        if (finalIntent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                                            if (Debug.Splash.logLevel <= 2) {
                                                logger.info("SA STACK SPLASH> handleIntent() cat=LAUNCHER intent=" + finalIntent);
                                            }
                                            handleMainLaunch(finalIntent);
                                        } else {
                                            if (Debug.Splash.logLevel <= 2) {
                                                logger.info("SA STACK SPLASH> handleIntent() cat=NULL intent=" + finalIntent);
                                            }
                                            handleLaunchFromMarket(finalIntent);
                                        }
                                        break;
                                    case "Splash.HOTLINE":
                                        handleVoxContact(finalIntent.getStringExtra("thread_id"));
                                        break;
                                    case Intent.ACTION_VIEW:
                                        handleActionView(finalIntent);
                                        break;
                                    case Intent.ACTION_SENDTO:
                                        // Returns before finish() while the sync or invite dialog
                                        // is up. If no dialog was shown, the method may already
                                        // have opened a conversation and finished Splash itself.
                                        handleActionSendTo(context);
                                        if (alert != null && alert.isShowing()) {
                                            return;
                                        }
                                        break;
                                    // Each app shortcut maps to a fixed deep link, parsed into an
                                    // activity stack, and records the shortcut name as an
                                    // analytics event.
                                    case "com.norvibex.lanvodex.LAUNCH_COMPOSE":
                                        startActivities(DeeplinkParser.parseDeepLink(Uri.parse("https://web.messenger.example/compose"), context));
                                        trackAppShortcutsMPEvent("compose");
                                        break;
                                    case "com.norvibex.lanvodex.LAUNCH_CHATLIST":
                                        startActivities(DeeplinkParser.parseDeepLink(Uri.parse("https://web.messenger.example/launch"), context));
                                        trackAppShortcutsMPEvent("chatlist");
                                        break;
                                    case "com.norvibex.lanvodex.LAUNCH_CONTACTS":
                                        Intent contactsIntent = DeeplinkParser.buildMainActivityNavigationIntent(DeeplinkParser.DEEPLINKS.PATH_TYPE_CONTACTLIST.getPath(), context);
                                        startActivity(contactsIntent);
                                        trackAppShortcutsMPEvent("contacts");
                                        break;
                                    case "com.norvibex.lanvodex.LAUNCH_SETTINGS":
                                        startActivities(DeeplinkParser.parseDeepLink(Uri.parse("https://web.messenger.example/settings"), context));
                                        trackAppShortcutsMPEvent("settings");
                                        break;
                                    // Forced logout passes the intent's extras and action to the
                                    // signup screen with CLEAR_TOP.
                                    case "Activity.FORCE_LOGOUT":
                                        gotoLoginLanding(finalIntent);
                                        break;
                                    // An account authentication request goes to the login landing
                                    // screen with the request's extras.
                                    case "SyncAdaptor.AUTHENTICATE":
                                        handleAuthReq(finalIntent);
                                        break;
                                }
                            }
                        } else { // We do not have login credentials
                            // Logged-out path: password-change and email-validation links are
                            // opened in a browser, not in the app.
                            if (dataUri != null && (dataUri.toString().contains(PATH_SEGMENT_CHANGEPASS) || dataUri.toString().contains(PATH_SEGMENT_VALIDATE_EMAIL))) {
                                Intent browserIntent = Utils.getLaunchBrowserIntent(finalIntent.getData());
                                startActivity(browserIntent);

                            } else {
                                // Every other logged-out intent goes to the signup screen, with
                                // invite data from this link merged with values saved earlier.
                                String emailId = null;
                                Uri intentData = finalIntent.getData();
                                if (intentData != null) {
                                    emailId = extractEmailSugIdFromIntentUri(sharedPref, intentData);
                                }

                                // A logged-out share shows a log-in-first toast. The share reaches
                                // signup only through the extras copied below.
                                if (Intent.ACTION_SEND.equals(action)) {
                                    runOnUiThread(new ShowSignInRedirectExplanation());
                                }

                                String suggestedUserId = sharedPref.getString("suggested_user_id", null);
                                String suggestedGroupId = sharedPref.getString("thread_id", null);

                                // An email from the current link wins; otherwise the saved email
                                // is used, which may also be null.
                                if (TextUtils.isEmpty(emailId)) {
                                    emailId = sharedPref.getString("email", emailId);
                                }

                                // A suggested user id gives isNuxInvitee; otherwise a saved thread
                                // id gives groupinvite; otherwise organic. Example: empty
                                // suggested id and thread id 42 gives groupinvite.
                                String refferer = TextUtils.isEmpty(suggestedUserId) ?
                                        (TextUtils.isEmpty(suggestedGroupId) ? "organic" : "groupinvite")
                                        : "isNuxInvitee";
                                LanvodexApplication.getInstance().setMixPanelSuperProperty("referrer", refferer);

                                // Read after extractEmailSugIdFromIntentUri, which resets it to
                                // false. It can be true only when this intent had no URI path to
                                // parse.
                                final boolean recognizedEmail = sharedPref.getBoolean("recognised_email", false);
                                if (Debug.Splash.logLevel <= 2) {
                                    logger.info(" CF >> Suggested User Id: " + suggestedUserId);
                                    logger.info(" CF >> Recognized Email Id: " + emailId);
                                    logger.info(" CF >> Is email recognized? " + recognizedEmail);
                                }
                                Intent intentNuxActivity = new Intent(context, NewUserSignup.class);
                                // A link whose path segments include the chat path starts in
                                // signup mode; otherwise a recognised email starts in login mode.
                                if (finalIntent.getData() != null && finalIntent.getData().getPathSegments().contains(DeeplinkParser.DEEPLINKS.PATH_TYPE_CHAT.getPath())) {
                                    // Handle voxContacts
                                    intentNuxActivity.putExtra("app_behavior", NewUserSignup.BEGIN_APPLICATION_WITH_SIGNUP);
                                } else if (recognizedEmail) {
                                    intentNuxActivity.setAction(Intent.ACTION_MAIN);
                                    intentNuxActivity.putExtra("app_behavior", NewUserSignup.BEGIN_APPLICATION_WITH_LOGIN);
                                }
                                // Runs after the branch above, so setAction here replaces the
                                // ACTION_MAIN set for a recognised email.
                                intentNuxActivity.putExtras(finalIntent).setAction(finalIntent.getAction()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // Set again after the extras copy so login mode and the email win
                                // over any extras with the same names from the original intent.
                                if (recognizedEmail) {
                                    intentNuxActivity.putExtra("app_behavior", NewUserSignup.BEGIN_APPLICATION_WITH_LOGIN)
                                            .putExtra("email", emailId);
                                }
                                startActivity(intentNuxActivity);
                                // Called right after startActivity so the transition override
                                // applies to this launch.
                                suppressTransitionIntoSplashV2();

                                LanvodexApplication.getInstance().setMixpanelForegroundProperty("from", "appClick");
                            }
                        }
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Router-based path. It checks for exit first, then does the same background preferences read
     * and UI-thread routing as handleIntent, with SplashRouter making the decisions.
     */
    private void routeIntentVm(Intent intent) {
        boolean wasLaunchedFromRecents = wasLaunchedFromRecents(intent);
        // The exit check runs before preferences are read, so it is given a logged-out request
        // with no stored invite.
        if (SplashRouter.isExitApp(splashRequest(intent, wasLaunchedFromRecents, false, SplashRequest.StoredInvite.NONE))) {
            finish();
            System.runFinalization();
            System.exit(420);
        }

        final Splash context = this;
        LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
            @Override
            public void run() {
                final SharedPreferences sharedPref = getAppSharedPreferences(context);
                // Snapshot of the four invite keys read on the background thread. The router sees
                // these values, not ones written later by PersistInvite effects.
                final SplashRequest.StoredInvite stored = new SplashRequest.StoredInvite(
                        sharedPref.getString("suggested_user_id", null),
                        sharedPref.getString("thread_id", null),
                        sharedPref.getString("email", null),
                        sharedPref.getBoolean("recognised_email", false));
                LanvodexApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Login state is read on the UI thread, just before routing.
                        boolean loggedIn = SessionManager.getInstance().hasLoginCredentials();
                        if (loggedIn) {
                            bootstrapLoggedInSession();
                        }
                        SplashRoute route = SplashRouter.route(splashRequest(intent, wasLaunchedFromRecents, loggedIn, stored));
                        if (Debug.Splash.logLevel <= 2) {
                            logger.info("SA STACK SPLASH> route " + intent.getAction() + " -> " + route.getDestination());
                        }
                        // Effects are applied before dispatch, so saved invite data and analytics
                        // properties are in place when the destination activity starts.
                        for (SplashEffect effect : route.getEffects()) {
                            applySplashEffect(effect, sharedPref);
                        }
                        dispatchSplashDestination(route.getDestination(), intent);
                        // Same rule as the legacy path: a showing send-to dialog keeps Splash open
                        // until its buttons or cancel listener finish it.
                        if (route.getDestination() instanceof SplashDestination.SendTo && alert != null && alert.isShowing()) {
                            return;
                        }
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Packs what the router needs from the intent and this activity into one value. The MIME type
     * is resolved only for send actions, and a null category set becomes an empty set, so the
     * router never receives null categories.
     */
    private SplashRequest splashRequest(Intent intent, boolean wasLaunchedFromRecents,
                                        boolean loggedIn, SplashRequest.StoredInvite stored) {
        String action = intent.getAction();
        Set<String> categories = intent.getCategories() != null ?
                intent.getCategories() : Collections.<String>emptySet();
        String resolvedType = (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) ?
                intent.resolveType(this) : null;
        return new SplashRequest(action, categories, intent.getData(), resolvedType,
                intent.getStringExtra("thread_id"), wasLaunchedFromRecents, isTaskRoot(),
                loggedIn, stored);
    }

    /**
     * Same logged-in startup work as the legacy path. The widget update and Firebase user property
     * run on the calling thread; metrics setup and contact upload run on a background job.
     */
    private void bootstrapLoggedInSession() {
        Utils.updateWidget();
        LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
            @Override
            public void run() {
                LanvodexApplication.getInstance().initMPMetrics();
                Utils.uploadContacts();
            }
        });
        LanvodexApplication.getInstance().setFirebaseUserProperty();
    }

    /**
     * Turns one router effect into its side effect; an effect of any other type is ignored.
     */
    private void applySplashEffect(SplashEffect effect, SharedPreferences sharedPref) {
        if (effect instanceof SplashEffect.ForegroundSource) {
            LanvodexApplication.getInstance().setMixpanelForegroundProperty("from",
                    ((SplashEffect.ForegroundSource) effect).getFrom());
        } else if (effect instanceof SplashEffect.ShortcutOpened) {
            trackAppShortcutsMPEvent(((SplashEffect.ShortcutOpened) effect).getName());
        } else if (effect instanceof SplashEffect.Referrer) {
            LanvodexApplication.getInstance().setMixPanelSuperProperty("referrer",
                    ((SplashEffect.Referrer) effect).getValue());
        } else if (effect instanceof SplashEffect.PersistInvite) {
            SplashEffect.PersistInvite invite = (SplashEffect.PersistInvite) effect;
            // Writes only the invite parts that are present: a null thread id, or an empty email
            // or suggested id, keeps the stored value. recognised_email is reset every time, as in
            // extractEmailSugIdFromIntentUri.
            SharedPreferences.Editor settingsEditor = sharedPref.edit();
            if (invite.getThreadId() != null) {
                settingsEditor.putString("thread_id", invite.getThreadId());
            }
            if (!TextUtils.isEmpty(invite.getEmail())) {
                settingsEditor.putString("email", invite.getEmail());
            }
            if (!TextUtils.isEmpty(invite.getSuggestedUserId())) {
                settingsEditor.putString("suggested_user_id", invite.getSuggestedUserId());
            }
            settingsEditor.putBoolean("recognised_email", false);
            settingsEditor.apply();
        } else if (effect instanceof SplashEffect.LoginFirstToast) {
            // Posted with runOnUiThread, so the toast appears after the current routing step.
            runOnUiThread(new ShowSignInRedirectExplanation());
        }
    }

    /**
     * Starts the activity for one destination. The original intent supplies extras and action for
     * the main, signup, logout and share screens.
     */
    private void dispatchSplashDestination(SplashDestination destination,
                                           Intent intent) {
        if (destination instanceof SplashDestination.Main) {
            startActivity(mainIntentCarrying(intent));
        } else if (destination instanceof SplashDestination.AuthRequest) {
            handleAuthReq(intent);
        } else if (destination instanceof SplashDestination.DeepLink) {
            Intent[] deepLinkIntents = DeeplinkParser.parseDeepLink(
                    ((SplashDestination.DeepLink) destination).getUri(), this);
            // A deep link the parser rejects falls back to the main screen with the original
            // extras.
            if (deepLinkIntents != null) {
                startActivities(deepLinkIntents);
            } else {
                startActivity(mainIntentCarrying(intent));
            }
        } else if (destination instanceof SplashDestination.Share) {
            // A share kind with no matching screen logs a warning and starts nothing.
            switch (((SplashDestination.Share) destination).getKind()) {
                case TEXT:
                    launchShareActivity(intent, TextShareActivity.class);
                    break;
                case GIF:
                    launchShareActivity(intent, GifShareActivity.class);
                    break;
                case PICTURE:
                    launchShareActivity(intent, PictureShareActivity.class);
                    break;
                default:
                    logger.warn("Could not determine mime type of data shared through content sharing intent");
            }
        } else if (destination instanceof SplashDestination.SendTo) {
            // handleActionSendTo reads its data URI from getIntent(), not from the intent passed
            // to this method.
            handleActionSendTo(this);
        } else if (destination instanceof SplashDestination.NotificationOpen) {
            handleAppOpenFromNotification(intent);
        } else if (destination instanceof SplashDestination.VoxContact) {
            handleVoxContact(((SplashDestination.VoxContact) destination).getThreadId());
        } else if (destination instanceof SplashDestination.ForceLogout) {
            // Forced logout opens signup with the original extras and action and only CLEAR_TOP.
            Intent forceLogoutIntent = new Intent(this, NewUserSignup.class);
            forceLogoutIntent.putExtras(intent);
            forceLogoutIntent.setAction(intent.getAction());
            forceLogoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(forceLogoutIntent);
        } else if (destination instanceof SplashDestination.Shortcut) {
            // Shortcut destinations start the same stacks as the legacy switch in handleIntent.
            switch (((SplashDestination.Shortcut) destination).getKind()) {
                case COMPOSE:
                    startActivities(DeeplinkParser.parseDeepLink(Uri.parse("https://web.messenger.example/compose"), this));
                    break;
                case CHAT_LIST:
                    startActivities(DeeplinkParser.parseDeepLink(Uri.parse("https://web.messenger.example/launch"), this));
                    break;
                case CONTACTS:
                    startActivity(DeeplinkParser.buildMainActivityNavigationIntent(DeeplinkParser.DEEPLINKS.PATH_TYPE_CONTACTLIST.getPath(), this));
                    break;
                case SETTINGS:
                    startActivities(DeeplinkParser.parseDeepLink(Uri.parse("https://web.messenger.example/settings"), this));
                    break;
            }
        } else if (destination instanceof SplashDestination.Browser) {
            startActivity(Utils.getLaunchBrowserIntent(((SplashDestination.Browser) destination).getUri()));
        } else if (destination instanceof SplashDestination.Signup) {
            SplashDestination.Signup signup = (SplashDestination.Signup) destination;
            Intent signupIntent = new Intent(this, NewUserSignup.class);
            signupIntent.putExtras(intent).setAction(intent.getAction()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Behavior and email are added only when the router set them, after the extras copy,
            // so they override extras with the same names.
            if (signup.getInitialBehavior() != null) {
                signupIntent.putExtra("app_behavior", signup.getInitialBehavior().intValue());
            }
            if (signup.getEmail() != null) {
                signupIntent.putExtra("email", signup.getEmail());
            }
            startActivity(signupIntent);
            suppressTransitionIntoSplashV2();
        }
    }

    /**
     * With phone auth V2 on, signup appears with no animation over the launch background left on
     * the window by keepLaunchSurfaceForSplashV2.
     */
    private void suppressTransitionIntoSplashV2() {
        if (PhoneAuthAvailability.isEnabled()) {
            overridePendingTransition(0, 0);
        }
    }

    /**
     * With phone auth V2 on, sets the launch drawable as the window background, draws edge to edge
     * with transparent bar scrims and, on Android 12 and later, removes the system splash view as
     * soon as it exits. Splash then shows the launch drawable until the next activity appears.
     * Nothing happens when the flag is off or there is no window.
     */
    private void keepLaunchSurfaceForSplashV2() {
        if (!PhoneAuthAvailability.isEnabled()) return;
        Window window = getWindow();
        if (window == null) return;
        logger.info("[AuthEntryV2] Splash keeping the launch surface on its window");
        window.setBackgroundDrawableResource(R.drawable.launch_splash_window);
        // A resource boolean picks the light or dark bar style. Every scrim color passed is 0,
        // fully transparent.
        SystemBarStyle splashSystemBars = getResources().getBoolean(R.bool.relaunch_launch_light_bars)
                ? SystemBarStyle.light(0, 0)
                : SystemBarStyle.dark(0);
        EdgeToEdge.enable(this, splashSystemBars, splashSystemBars);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // Taking over the platform splash exit can throw at runtime. A failure is logged,
                // and the default exit animation stays.
                getSplashScreen().setOnExitAnimationListener(splashScreenView -> splashScreenView.remove());
            } catch (RuntimeException e) {
                logger.warn("[AuthEntryV2] could not take over the system splash exit: " + e);
            }
        }
    }

    /**
     * Main activity intent carrying the source's extras and action, with CLEAR_TOP to remove
     * activities above an existing main instance in the task.
     */
    private Intent mainIntentCarrying(Intent intent) {
        Intent mainIntent = new Intent(this, LanvodexApplication.MAIN_ACTIVITY_CLASS);
        mainIntent.putExtras(intent);
        mainIntent.setAction(intent.getAction());
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return mainIntent;
    }

    /**
     * Uses the application context, which stays valid after Splash finishes.
     */
    private static final class ShowSignInRedirectExplanation implements Runnable {
        @Override
        public void run() {
            Toast.makeText(LanvodexApplication.getContext(), R.string.login_first, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records one /app_shortcuts event with a shortcut_name property. If the property cannot be
     * added, the event is still sent without it.
     */
    private void trackAppShortcutsMPEvent(@NonNull String shortcutName) {
        final String MIXPANEL_EVENT = "/app_shortcuts";
        final String shortcutNAmeProperty = "shortcut_name";
        JSONObject properties = new JSONObject();
        try {
            properties.put(shortcutNAmeProperty, shortcutName);
        } catch (Exception ignored) {
        }
        LanvodexApplication.getInstance().trackMixPanelEvent(MIXPANEL_EVENT, properties);
    }

    /**
     * Opens notification settings only for an intent in the notification preferences category; any
     * other intent does nothing.
     */
    @TargetApi(21)
    private void handleLollipopSpecificIntents(Intent intent) {
        if(intent.hasCategory("android.intent.category.NOTIFICATION_PREFERENCES")){
            Intent intentToLaunch = new Intent(this, NotificationSettingsActivity.class);
            startActivity(intentToLaunch);
        }
    }
    /**
     * Opens the main activity with the extras of the last delivered notification
     * for the clicked message.
     */
    private void handleAppOpenFromNotification(Intent intent){
        Intent mainActivityIntent = new Intent(this,LanvodexApplication.MAIN_ACTIVITY_CLASS);
        String rvNotificationId = intent.getStringExtra("message_id");
        // The notification's message_id selects the stored bundle, which then replaces every extra
        // on the main intent. The markers below are added afterwards so they are kept.
        Bundle bundle = LocalNotificationManager.getInstance().getLastDeliveredMessageBundle(rvNotificationId);
        mainActivityIntent.replaceExtras(bundle);
        // A current-time string makes this extra different on each click.
        mainActivityIntent.putExtra("message_clicked",""+ System.currentTimeMillis());
        mainActivityIntent.putExtra("from_notification", true);
        // Shares the Splash.HOTLINE action and CLEAR_TOP flag with handleVoxContact.
        mainActivityIntent.setAction("Splash.HOTLINE");
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainActivityIntent);
    }

    /**
     * Routes by resolved MIME type: text/plain to text, image/gif to GIF, any other image/ type to
     * picture. The GIF test must come before the prefix test, which image/gif would also pass.
     * Example: image/png reaches the picture screen; video/mp4 starts nothing.
     */
    private void handleContentSharing(Intent intent) {
        String type = intent.resolveType(this);
        if (type == null) {
            logger.warn("Could not determine mime type of data shared through content sharing intent");
            return;
        } else if (type.equals("text/plain")) {
            launchShareActivity(intent, TextShareActivity.class);
            return;
        } else if (type.equals(MIME_TYPE_IMAGE_GIF)) {
            launchShareActivity(intent, GifShareActivity.class);
            return;
        } else if (StringUtils.startsWith(type, MIME_TYPE_IMAGE)) {
            launchShareActivity(intent, PictureShareActivity.class);
            return;
        }
    }

    /**
     * NEW_TASK and CLEAR_TOP are added together with a read-URI grant so the share screen can open
     * the shared content. All extras and the action are copied.
     */
    private void launchShareActivity(Intent intent, Class<? extends ShareActivity> clazz) {
        Intent shareIntent = new Intent(this, clazz);

        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setAction(intent.getAction());
        shareIntent.putExtras(intent);
        startActivity(shareIntent);
    }

    /**
     * Handles a send-to intent whose URI's scheme-specific part is a phone number, for example 555
     * from smsto:555. The number is looked up among synced contacts, and no match shows an error
     * toast. With contact sync off, a dialog offers to turn it on. With sync on, a contact with a
     * username opens a conversation, and one without gets an SMS invite dialog. Each dialog is
     * kept in alert.
     */
    private void handleActionSendTo(final Context context) {
        // Reads getIntent(), not the routed intent. Without data nothing happens, and the caller
        // finishes Splash.
        if (getIntent() == null || getIntent().getData() == null) {
            return;
        }

        Uri mSendContactUri = getIntent().getData();
        String phoneNumber = mSendContactUri.getSchemeSpecificPart();

        JSONObject matchedContact = ContactsHelper.lookupLanvodexUsernameFromSyncedContactPhoneNumber(phoneNumber);
        if (matchedContact == null) {
            Toast.makeText(this, getText(R.string.splash_no_phone_number_error), Toast.LENGTH_LONG).show();
            return;
        }

        final String username = matchedContact.optString("username");

        if (Debug.Splash.logLevel <= 2) {
            logger.info("SA STACK SPLASH> Send to username: "+ username);
        }

        final PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        // The default is false, so a missing setting counts as sync disabled.
        if (!prefs.readBoolean("contact_sync_enabled", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getText(R.string.splash_sync_disabled_dialog_text))
                    .setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
                        @SuppressLint(value = "Deprecation")
                        public void onClick(DialogInterface dialog, int id) {
                            // Account name is the session user id, or the stored user_id when the
                            // session returns an empty string.
                            String usernameParam = SessionManager.getInstance().getUserId();
                            if (usernameParam != null && usernameParam.length() == 0){
                                usernameParam = prefs.read("user_id", "");
                            }
                            final Account account = new Account(usernameParam, "com.lanvodex.account");

                            final AccountManager accountManager = AccountManager.get(LanvodexApplication.getContext());
                            // addAccountExplicitly returns false when the account exists or cannot
                            // be added. Automatic sync is turned on only for a newly added
                            // account, but a sync is requested in both cases.
                            if (accountManager.addAccountExplicitly(account, null, null)) {
                                ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
                            }

                            final Bundle bundle = new Bundle();
                            // Expedited, manual and force flags ask for an immediate one-off
                            // contacts sync.
                            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, true);
                            ContentResolver.requestSync(account, ContactsContract.AUTHORITY, bundle);

                            // Both flags are saved, so later send-to intents take the sync-enabled
                            // branch without this dialog.
                            prefs.writeBoolean("should_ask_sync_contacts", false);
                            prefs.writeBoolean("contact_sync_enabled", true);

                            Splash.this.finish();
                        }
                    })
                    .setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel rather than dismiss, so the cancel listener runs and finishes
                            // Splash.
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            Splash.this.finish();
                        }
                    });
            alert = builder.create();
            // No dialog is shown once Splash is finishing. alert is still set but not showing, so
            // the caller finishes.
            if (!isFinishing()) {
                alert.show();
            }
        } else {
            // A non-empty username opens a conversation directly. Otherwise a non-empty number
            // gets an invite dialog; an empty number does nothing.
            if (username.length() > 0) {
                // send lanvodex message
                gotoHotlineWith(username);
            } else if (phoneNumber != null && phoneNumber.length() > 0) {
                // send SMS
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(matchedContact.optString("display") + " " + getText(R.string.splash_invite_dialog_text))
                        .setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
                            @SuppressLint("StringFormatInvalid")
                            public void onClick(DialogInterface dialog, int id) {
                                // Invite text comes from the asset manager. When that is empty,
                                // the string resource is formatted with the user's profile
                                // username.
                                String inviteAssetText = LanvodexApplication.getInstance().getAssetsManager().getText("");
                                String inviteText;
                                if (TextUtils.isEmpty(inviteAssetText)) {
                                    Resources resources = context.getResources();
                                    inviteText = resources.getString(R.string.invite_text_sms,
                                            ProfilesController.getInstance().getMyProfile().getProfileUsername());
                                } else {
                                    inviteText = inviteAssetText;
                                }
                                Utils.sendDirectSMS(Splash.this, phoneNumber, inviteText, "normal");
                                Splash.this.finish();
                            }
                        })
                        .setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Splash.this.finish();
                            }
                        });
                alert = builder.create();
                if (!isFinishing()) {
                    alert.show();
                }
            }
        }
    }

    private void handleActionView(Intent intent) {
        // A link the parser cannot turn into activities falls back to handleMainLaunch with the
        // original intent.
        Intent[] intents = DeeplinkParser.parseDeepLink(intent.getData(), this);
        if (intents != null) {
            startActivities(intents);
        } else {
            // In case of invalid deeplink.
            Intent mainIntent = new Intent(this, LanvodexApplication.MAIN_ACTIVITY_CLASS).setAction(Intent.ACTION_MAIN);
            handleMainLaunch(intent);
        }
    }

    /**
     * Creates a conversation with the username and opens it. Splash finishes with RESULT_OK only
     * when a non-empty thread id comes back. Any exception is logged and leaves Splash open.
     */
    private void gotoHotlineWith(String username) {
        if (username == null || username.length() <= 0) {
            return;
        }

        String threadId = null;

        try {
            threadId = ConversationController.getInstance().createConversation(null, username).getThreadId();

            if(threadId != null && threadId.length() > 0){
                handleVoxContact(threadId);
                setResult( RESULT_OK );
                finish();
            }
        } catch (Exception e) {
            if (Debug.Splash.logLevel <= 8) {
                logger.error( UtilsTrace.toStackTrace( e ) );
            }
        }
    }

    /**
     * Opens the main activity with action Splash.HOTLINE on the given thread, if any.
     */
    private void handleVoxContact(String threadId) {
        Intent intent = new Intent(this, LanvodexApplication.MAIN_ACTIVITY_CLASS);
        // A null or empty thread id still opens main with the HOTLINE action, just without the
        // extra.
        if(!TextUtils.isEmpty(threadId)){
            intent.putExtra("thread_id", threadId);
        }
        intent.setAction("Splash.HOTLINE");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * When Splash is not the task root and the intent is a launcher tap, other activities already
     * sit below it, so Splash only finishes and that stack is shown. In every other case, main
     * starts with the intent's extras and action.
     */
    private void handleMainLaunch(Intent intent){
        if (isTaskRoot()) {
            if (Debug.Splash.logLevel <= 4) {
                logger.warn("SA STACK SPLASH> Splash Activity is Root. launching Main Activity: "+
                        LanvodexApplication.MAIN_ACTIVITY_CLASS);
            }
        }
        else {
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                    action != null && action.equals(Intent.ACTION_MAIN)) {
                if (Debug.Splash.logLevel <= 4) {
                    logger.warn("SA STACK SPLASH> Splash Activity is not the root. Finishing Splash instead of launching ChatList.");
                }
                finish();
                return;
            }
        }

        Intent mainActivityIntent = new Intent(this,LanvodexApplication.MAIN_ACTIVITY_CLASS);
        mainActivityIntent.putExtras(intent).setAction(intent.getAction()).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainActivityIntent);
    }
    private void handleLaunchFromMarket(Intent intent) {
        // Always starts main with the intent's extras and action, with no task-root check.
        Intent mainActivityIntent = new Intent(this,LanvodexApplication.MAIN_ACTIVITY_CLASS);
        mainActivityIntent.putExtras(intent).setAction(intent.getAction()).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainActivityIntent);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        if (Debug.Splash.logLevel <= 2) {
            logger.info("SA STACK SPLASH> Splash Activity onSaveInstanceState.");
        }
        // Adds splash_saved=true before the superclass saves the rest of the state.
        outState.putBoolean("splash_saved", true);
        super.onSaveInstanceState(outState);
    }

    private void gotoLoginLanding(Intent intent) {
        Intent intentNuxActivity = new Intent(this, NewUserSignup.class);
        intentNuxActivity.putExtras(intent).setAction(intent.getAction()).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentNuxActivity);
        LanvodexApplication.getInstance().setMixpanelForegroundProperty("from", "appClick");
    }

    /**
     * Forwards the request's extras and action to the login landing screen, with no CLEAR_TOP
     * flag, unlike the other launches.
     */
    private void handleAuthReq(Intent intent) {
        Intent loginLanding = new Intent(this, LoginLanding.class);
        Bundle extras = intent.getExtras();
        loginLanding.putExtras(extras).setAction(intent.getAction());
        startActivity(loginLanding);
    }

    /**
     * Normalizes the number and sends one text directly. Keypad letters become digits, and
     * encoding to BCD and back keeps only the dialable network portion. Example: 1-800-FLOWERS
     * becomes 1-800-3569377, then 18003569377.
     */
    private void sendDirerctSMS(String phoneNumber, String msg){
        if (Debug.Splash.logLevel <= 2) {
            logger.info("SA STACK SPLASH> Send SMS direct to "+ phoneNumber +" > "+ msg);
        }
        if (phoneNumber == null){
            return;
        }

        String normalizedPhoneNumber = PhoneNumberUtils.convertKeypadLettersToDigits(phoneNumber);
        if (normalizedPhoneNumber == null){
            return;
        }

        byte[] smsAddressBytes = PhoneNumberUtils.networkPortionToCalledPartyBCD(normalizedPhoneNumber);
        if (smsAddressBytes == null){
            return;
        }

        String smsAddress =  PhoneNumberUtils.calledPartyBCDToString(
                smsAddressBytes, 0, smsAddressBytes.length);

        // Only a well-formed SMS address is sent; a null result at any earlier step returns
        // silently. An IllegalArgumentException from sending, such as for an empty message, is
        // logged.
        if (PhoneNumberUtils.isWellFormedSmsAddress(smsAddress)){
            SmsManager smmsManager = SmsManager.getDefault();
            try {
                smmsManager.sendTextMessage(smsAddress, null, msg, null, null);
            }
            catch(IllegalArgumentException iae) {
                if (Debug.Splash.logLevel <= 8) {
                    logger.error(UtilsTrace.toStackTrace(iae));
                }
            }
        }
        else{
            if (Debug.Splash.logLevel <= 2) {
                logger.info("Cannot send SMS to: " + normalizedPhoneNumber + " after formatting it is: " + smsAddress);
            }
        }
    }
}
