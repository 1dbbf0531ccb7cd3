/*
 * Launch screen that decides where the user goes next. onCreate picks a splash layout, reads a
 * stored email on a background thread, then either routes on the next loop turn or paints the
 * splash and asks for a preferred email, with a four-second fallback on the legacy path. Email
 * replies and the referrer broadcast funnel into processFromInterrupt, which cancels the pending
 * transition and uses the static prefferedEmailFetched flag so only the first caller routes.
 * decideBranchBasedOnExternalConditions then starts the main activity, the unified phone auth
 * entry, the login landing or the signup screen. A remote-config flag chooses whether native
 * messages arrive through MessageBroker observers toggled in onStart/onStop or through ViewModel
 * events bound in onCreate.
 */
package com.norvibex.lanvodex.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.norvibex.lanvodex.Intents.Splash;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.ActivityUtils;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.login.v2.SplashV2Hold;
import com.norvibex.lanvodex.phoneauth.PhoneAuthActivity;
import com.norvibex.lanvodex.phoneauth.PhoneAuthAvailability;
import com.norvibex.lanvodex.phoneauth.PhoneAuthMode;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewUserSignup extends LanvodexActivity {

    /**
     * Only RESULT_YES is compared in this class, in onActivityResult for request code 0.
     */
    public static final int RESULT_YES 			        = 1;
    public static final int RESULT_NO 			        = 2;
    public static final int RESULT_PASSWORD_SET 	    = 3;
    /**
     * Preference key written true in onStart and false in onStop; email replies are acted on only
     * while it reads true, so a reply that lands after the screen stops is dropped.
     */
    static final String SIGNUP_VISIBLE                  = "signup_visible";
    public static final String APP_INITIAL_BEHAVIOR     = "app_behavior";
    /**
     * When this launch extra is true, onCreate routes without painting the splash, and the v2 path
     * passes it to SplashV2Hold.remainingMs.
     */
    public static final String SKIP_SPLASH              = "skipSplash";
    public static final String BUSINESS_SIGNUP_URL      = "https://business.example";

    /**
     * Values carried under APP_INITIAL_BEHAVIOR; only BEGIN_APPLICATION_WITH_LOGIN is set here,
     * when an email is known.
     */
    public static final int BEGIN_APPLICATION_WITH_SIGNUP     = 40;
    public static final int BEGIN_APPLICATION_WITH_LOGIN      = 41;

    private final static RVLog logger 		= new RVLog("NewUserSignup");

    /**
     * Static, so it is shared across instances: the first processFromInterrupt call sets it and
     * onStop clears it, which lets a later start route again.
     */
    private static volatile boolean prefferedEmailFetched = false;

    NewUserSignupViewModel newUserSignupViewModel;
    /**
     * Captured once in onCreate; it gates observer registration in onStart/onStop and the early
     * return in handleMessage, so the MessageBroker path and the ViewModel path never both act.
     */
    private boolean vmPathEnabled;

    /**
     * Test seam for the VM path. When set, the ViewModel is built through a
     * factory that injects this repository. Null in production.
     */
    @VisibleForTesting
    static LoginSignalsRepository loginSignalsRepositoryForTest = null;

    /**
     * Delegate for the preferred-email request; the weak reference keeps a pending request from
     * holding a closed activity in memory.
     */
    private static class QuickEmailCheckDelegate extends SimpleRVNetClientDelegate
    {
        WeakReference<NewUserSignup>    contextRefContainer;

        QuickEmailCheckDelegate(NewUserSignup signupcontext)
        {
            contextRefContainer = new WeakReference<NewUserSignup>(signupcontext);
        }
        @Override
        public void didReceiveJSONObject(SessionManagerRequest request, final JSONObject jsonObject)
        {
            SessionManager session = SessionManager.getInstance();
            PreferencesCache pc = LanvodexApplication.getInstance().getPreferences();
            boolean isSignUpVisible = pc.readBoolean(SIGNUP_VISIBLE, false);
            // A reply counts only with no stored credentials, no login in progress and the signup
            // screen visible; otherwise it is ignored and the delayed transition posted in
            // onCreate does the routing.
            if ((session.hasLoginCredentials() == false) &&
                    (session.isLoggingIn() == false) &&
                    (isSignUpVisible == true))
            {
                if (jsonObject != null)
                {
                    // optString returns an empty string for a missing key, so an absent email
                    // falls into the empty-email branch below rather than failing.
                    final String preferredEmail = jsonObject.optString("email");
                    final boolean isFbUser = jsonObject.optBoolean("is_fb", false);
                    final boolean autoLogin = jsonObject.optBoolean("auto_login", false);
                    final NewUserSignup signupInstance = contextRefContainer.get();
                    if (signupInstance != null)
                    {
                        // Routing touches the handler and starts activities, so it hops to the UI
                        // thread; isFinishing is checked again because the activity can finish
                        // between the reply and this run.
                        signupInstance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (signupInstance.isFinishing())
                                {
                                    return;
                                }
                                if (!TextUtils.isEmpty(preferredEmail))
                                {
                                    Bundle extras = new Bundle();
                                    extras.putString("email", preferredEmail);
                                    // Auto login is passed only when both flags are set: is_fb
                                    // true with auto_login false gives false.
                                    extras.putBoolean("auto_login", isFbUser && autoLogin);
                                    signupInstance.processFromInterrupt(extras);
                                }
                                else
                                {
                                    // An empty bundle still routes, which ends the splash wait
                                    // early instead of letting the four seconds run out.
                                    Bundle extras = new Bundle();
                                    signupInstance.processFromInterrupt(extras);
                                }
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void didFailWithError(SessionManagerRequest request, String error, int errorCode)
        {
            // No routing here; on failure the delayed transition remains the fallback.
            request.setCancelled(true);
        }
    }

    /**
     * Main-thread handler shared by the delayed transition and the v2 route tick; removeCallbacks
     * matches by runnable identity, so the fields below must hold the same instances that were
     * posted.
     */
    Handler mainUiHandler = Utils.getMainHandler();

    /**
     * Routing step built in onCreate; it clears itself when it runs, and processFromInterrupt
     * removes it from the handler when a reply arrives first.
     */
    Runnable delayedTransitionRunnable;

    // Unified auth entry v2 gate, captured once in onCreate().
    private boolean entryV2Enabled;
    // Uptime at which the splash V2 layout was shown; see SplashV2Hold.
    private long splashV2ShownAtMs;
    // Pending routing tick, tracked so onDestroy can cancel it.
    private Runnable entryV2RouteRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_Lanvodex_FullScreen);
        logger.info( "SA STACK NewUserSignup> onCreate() hash = " + hashCode());
        // Read before setContentView so the matching layout is selected.
        entryV2Enabled = PhoneAuthAvailability.isEnabled();
        if (entryV2Enabled)
        {
            getWindow().setBackgroundDrawableResource(R.drawable.launch_splash_window);
            setContentView(R.layout.layout_splash_v2);
            // Uptime is used because it does not jump when the wall clock is changed, so the hold
            // length stays steady.
            splashV2ShownAtMs = SystemClock.uptimeMillis();
            applySplashV2Theme();
            suppressSystemSplashExitAnimation();
        }
        else
        {
            setContentView(R.layout.layout_splash);
        }

        // With the flag on, the ViewModel replaces the MessageBroker observers.
        vmPathEnabled = FirebaseRemoteConfigManager.isScreenViewModelMigration2Enabled();

        if (vmPathEnabled)
        {
            // Created before binding because bindNewUserSignupViewModel reads this field.
            newUserSignupViewModel = createNewUserSignupViewModel();
            bindNewUserSignupViewModel();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // A null intent or null extras both yield an empty Bundle, so the code below never
        // null-checks; the transition runnable later adds the stored email to this same bundle.
        final Bundle extras = getIntent() != null ? getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras() : new Bundle();

        LanvodexApplication app = LanvodexApplication.getInstance();
        app.submitGeneralBackgroundJob(
                new Runnable() {
                    @Override
                    public void run() {

                        // SharedPreferences are read on a background job and the result is carried
                        // back with runOnUiThread.
                        SharedPreferences sp = LanvodexApplication.getInstance().getSharedPreferences("lanvodex_prefs", Context.MODE_PRIVATE);
                        final String email = sp.getString("email", null);

                        runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // The splash is painted only when not skipped and no email
                                        // is stored; with a stored email and no skip flag,
                                        // paintSplash is false and routing is posted at once with
                                        // that email.
                                        boolean paintSplash = !extras.getBoolean(SKIP_SPLASH, false) && TextUtils.isEmpty(email);
                                        delayedTransitionRunnable =
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        delayedTransitionRunnable = null;
                                                        // getString defaults to null; an empty stored string
                                                        // is still copied in, and the signup branch treats
                                                        // it as no email.
                                                        if (email != null)
                                                        {
                                                            extras.putString("email", email);
                                                        }
                                                        decideBranchBasedOnExternalConditions(extras);
                                                    }
                                                };
                                        if (paintSplash)
                                        {
                                            if (vmPathEnabled)
                                            {
                                                // The reply arrives as PreferredEmailArrived.
                                                newUserSignupViewModel.fetchPreferredEmail();
                                            }
                                            else
                                            {
                                                LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Runs off the UI thread because
                                                        // sendAccountInfoToServer collects the phone's email
                                                        // addresses before sending.
                                                        sendAccountInfoToServer();
                                                    }
                                                });
                                                // Fallback after 4000 ms: if the reply never arrives
                                                // or is ignored, routing still happens; a reply that
                                                // wins removes this callback first.
                                                mainUiHandler.postDelayed(delayedTransitionRunnable, 4000);
                                            }
                                        }
                                        else
                                        {
                                            // Posted rather than run, so routing happens on a
                                            // later loop turn after onCreate's work is done.
                                            mainUiHandler.post(delayedTransitionRunnable);
                                        }

                                        // First-open analytics fires once per install, keyed on
                                        // whether the preference exists, not on its value.
                                        if (!LanvodexApplication.getInstance().getPreferences().contains("whats_new_upgrade_shown"))
                                        {
                                            LanvodexApplication.getInstance().trackMixPanelEvent("/first_app_open", null);
                                            LanvodexApplication.getInstance().getPreferences().writeBoolean("whats_new_upgrade_shown", true);
                                        }
                                    }
                                }
                        );
                    }
                }
        );
    }

    /**
     * Takes over the platform splash exit and removes the splash view as soon
     * as the listener is invoked. No-op below API 31.
     */
    private void suppressSystemSplashExitAnimation()
    {
        // getSplashScreen exists only from API 31 (S).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
        {
            return;
        }
        try
        {
            // Removing the view at once replaces the platform exit animation, so the v2 layout
            // shows without a transition.
            getSplashScreen().setOnExitAnimationListener(splashScreenView -> splashScreenView.remove());
        }
        catch (RuntimeException e)
        {
            logger.warn("[AuthEntryV2] could not take over the system splash exit: " + e);
        }
    }

    /**
     * Enables edge-to-edge with transparent system bars; the icon polarity
     * follows @bool/relaunch_launch_light_bars.
     */
    private void applySplashV2Theme()
    {
        // Both bars get the same style with transparent scrims; the boolean resource picks light
        // or dark icons.
        SystemBarStyle barStyle = getResources().getBoolean(R.bool.relaunch_launch_light_bars)
                ? SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                : SystemBarStyle.dark(Color.TRANSPARENT);
        EdgeToEdge.enable(this, barStyle, barStyle);
    }

    final void sendAccountInfoToServer()
    {
        JSONObject postBody 		= new JSONObject();
        try
        {
            SessionManagerRequest request = new SessionManagerRequest();
            request.setEndpoint("email/get/1");

            // Body carries the install id and every email address found on the phone; any
            // exception while building it is logged and no request is sent, leaving routing to the
            // delayed fallback.
            postBody.putOpt("device_id", Utils.getInstallId());
            ArrayList<String> emails	= new ArrayList<String>(Utils.getEmailAddressFromPhone());
            postBody.putOpt("emails", new JSONArray(emails));

            request.setPostBody(postBody.toString());
            request.setDelegate(new QuickEmailCheckDelegate(this));
            request.setEphemeral(true);
            request.setRetryLimit(1);

            SessionManager.getInstance().request(request);
        }
        catch(Exception ex)
        {
            logger.error(" CF >> Exception while trying to parse the meta info ");
        }
    }

    /**
     * Creates the ViewModel with the default provider, or, when the test seam
     * is set, with a factory that injects that repository.
     */
    private NewUserSignupViewModel createNewUserSignupViewModel()
    {
        // Production path: the default provider reuses an existing ViewModel across configuration
        // changes.
        if (loginSignalsRepositoryForTest == null)
        {
            return new ViewModelProvider(this).get(NewUserSignupViewModel.class);
        }
        return new ViewModelProvider(this, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                // The unchecked cast holds because get() below asks only for
                // NewUserSignupViewModel.
                @SuppressWarnings("unchecked") T vm = (T) new NewUserSignupViewModel(loginSignalsRepositoryForTest);
                return vm;
            }
        }).get(NewUserSignupViewModel.class);
    }

    /**
     * Maps VM events to the activity's side effects, mirroring the legacy
     * handleMessage paths.
     */
    private void bindNewUserSignupViewModel()
    {
        // Each event branch mirrors a handleMessage branch, so behaviour matches whichever path
        // the flag selects.
        VmStateBinder.bind(this, newUserSignupViewModel.getEvents(), event ->
        {
            if (event instanceof NewUserSignupEvent.ShowCorruptedInstall)
            {
                logger.error( "SA LIBS> got failed to load libs error!!!");
                showCorruptedInstallDialog();
            }
            else if (event instanceof NewUserSignupEvent.ShowForceUpgrade)
            {
                logger.error( "SA FORCE> your version is way too old buddy!!!");
                if (!isFinishing())
                {
                    // The finishing check stops a dialog from being attached to a closing window.
                    ActivityUtils.showForcedUpgradeDialog(this, ((NewUserSignupEvent.ShowForceUpgrade) event).getData());
                }
            }
            else if (event instanceof NewUserSignupEvent.ReferrerArrived)
            {
                handleReferrerPublish(((NewUserSignupEvent.ReferrerArrived) event).getExtras());
            }
            else if (event instanceof NewUserSignupEvent.PreferredEmailArrived)
            {
                onPreferredEmailArrived(((NewUserSignupEvent.PreferredEmailArrived) event).getResult());
            }
        });
    }

    /**
     * Mirrors QuickEmailCheckDelegate.didReceiveJSONObject for the VM path.
     */
    private void onPreferredEmailArrived(PreferredEmailResult result)
    {
        if (result == null)
        {
            // No usable reply: route with the launch extras.
            delayedTransitionRunnable = null;
            // The field is cleared first so processFromInterrupt has nothing to cancel, then
            // routing uses the launch extras or an empty bundle.
            Bundle extras = getIntent() != null && getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
            processFromInterrupt(extras);
            return;
        }

        SessionManager session = SessionManager.getInstance();
        PreferencesCache pc = LanvodexApplication.getInstance().getPreferences();
        boolean isSignUpVisible = pc.readBoolean(SIGNUP_VISIBLE, false);
        // Same guard as the legacy delegate, with isFinishing folded in because this already runs
        // where the delegate's UI-thread hop checks it.
        if ((session.hasLoginCredentials() == false) &&
                (session.isLoggingIn() == false) &&
                (isSignUpVisible == true) &&
                !isFinishing())
        {
            String preferredEmail = result.getEmail();
            if (!TextUtils.isEmpty(preferredEmail))
            {
                Bundle extras = new Bundle();
                extras.putString("email", preferredEmail);
                // As in the delegate, auto login needs both the flag from the reply and its
                // auto-login value.
                extras.putBoolean("auto_login", result.isFb() && result.getAutoLogin());
                processFromInterrupt(extras);
            }
            else
            {
                processFromInterrupt(new Bundle());
            }
        }
    }

    /**
     * Routes once: the prefferedEmailFetched flag keeps later callers from
     * routing again, and the delayed transition is cancelled when this call wins.
     */
    private void processFromInterrupt(Bundle extras)
    {
        // Example: a reply at 1.2 s finds the flag false and the runnable pending, removes it,
        // routes and sets the flag; a referrer publish later finds the flag true and does nothing.
        if (prefferedEmailFetched == false &&
                delayedTransitionRunnable != null)
        {
            mainUiHandler.removeCallbacks(delayedTransitionRunnable);
        }

        if (prefferedEmailFetched == false)
        {
            // If the delayed transition already fired, the flag is still false, but
            // decideBranchBasedOnExternalConditions stops the repeat: every path there finishes
            // this activity or leaves a pending v2 tick, and both are checked on entry.
            decideBranchBasedOnExternalConditions(extras);
        }
        prefferedEmailFetched = true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    final void decideBranchBasedOnExternalConditions(Bundle extras)
    {
        // Guard against routing twice once any earlier branch has called finish().
        if (isFinishing())
        {
            return;
        }
        String after_login_email  = extras.getString("email");
        boolean autoLogin = extras.getBoolean("auto_login", false);
        boolean hasLoginCredentials = SessionManager.getInstance().hasLoginCredentials();
        // Signed in: the main activity is started with the launch intent's extras and action,
        // clearing anything above it.
        if (hasLoginCredentials)
        {
            finish();
            Intent intent = new Intent(this, LanvodexApplication.MAIN_ACTIVITY_CLASS);
            intent.putExtras(getIntent());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction(getIntent().getAction());
            startActivity(intent);
        }
        else
        {
            if (entryV2Enabled)
            {
                // Only one route tick at a time; repeat calls while it is pending return without
                // routing.
                if (entryV2RouteRunnable != null)
                {
                    return;
                }
                // Route to the unified PhoneAuth flow once the splash V2 hold has elapsed.
                boolean skipSplash = getIntent() != null && getIntent().getBooleanExtra(SKIP_SPLASH, false);
                // The wait comes from SplashV2Hold using the recorded show time; a positive value
                // is posted, anything else routes at once.
                long delayMs = SplashV2Hold.remainingMs(splashV2ShownAtMs, SystemClock.uptimeMillis(), skipSplash);
                // Kept in the field so onDestroy can cancel it and the guard above can see it.
                Runnable routeRunnable = entryV2RouteRunnable = this::routeToAuthEntryV2;
                if (delayMs > 0)
                {
                    logger.info("[AuthEntryV2] NewUserSignup holding splash V2 for " + delayMs + "ms before the chooser");
                    mainUiHandler.postDelayed(routeRunnable, delayMs);
                }
                else
                {
                    routeRunnable.run();
                }
                // Returns before the finish() below; routeToAuthEntryV2 finishes the activity when
                // it runs.
                return;
            }
            if (LanvodexApplication.getInstance().isBusinessUser())
            {
                LanvodexApplication.getInstance().trackMixPanelEvent("/login", null);
                // Business users go to the login landing screen with the launch extras, without
                // CLEAR_TOP.
                Intent loginIntent = new Intent(this, LoginLanding.class);
                loginIntent.putExtras(getIntent());
                startActivity(loginIntent);
            }
            else
            {
                Intent intent = new Intent(this, LanvodexSignup.class);
                if (TextUtils.isEmpty(after_login_email) == false)
                {
                    // A known email switches the signup screen to login behaviour and passes the
                    // email and auto-login flag.
                    intent.putExtra(APP_INITIAL_BEHAVIOR, BEGIN_APPLICATION_WITH_LOGIN);
                    intent.putExtra("email", after_login_email);
                    intent.putExtra("auto_login", autoLogin);
                }
                // Copied after the values above, so launch extras with the same keys (email,
                // auto_login, app_behavior) replace them.
                intent.putExtras(getIntent());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
        finish();
    }

    /**
     * Hands off to PhoneAuthActivity in login mode, forwarding the launch
     * extras without auth extras, and finishes this screen.
     */
    private void routeToAuthEntryV2()
    {
        // Cleared first so the tick no longer counts as pending; a finishing or destroyed activity
        // then exits without starting anything.
        entryV2RouteRunnable = null;
        if (isFinishing() || isDestroyed())
        {
            return;
        }
        logger.info("[AuthEntryV2] NewUserSignup routing to PhoneAuthActivity (unified)");
        LanvodexApplication.getInstance().trackMixPanelEvent("/login", null);
        Intent entryIntent = new Intent();
        Bundle reasonExtras = getIntent() != null ? getIntent().getExtras() : null;
        if (reasonExtras != null)
        {
            // Launch extras are forwarded with auth extras stripped by
            // PhoneAuthActivity.withoutAuthExtras.
            entryIntent.putExtras(PhoneAuthActivity.withoutAuthExtras(reasonExtras));
        }
        // Extras from PhoneAuthActivity.intent are added afterwards, so on a key clash they win
        // over the forwarded launch extras.
        entryIntent.putExtras(PhoneAuthActivity.intent(this, PhoneAuthMode.LOGIN, true,
                null, "splash"));
        // Explicit target for this internal handoff.
        entryIntent.setClass(this, PhoneAuthActivity.class);
        entryIntent.putExtra("phone_auth_root", true);
        entryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(entryIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 0: RESULT_YES initialises analytics and starts the returned intent if
        // present; the screen finishes whatever the result.
        if (requestCode == 0)
        {
            if (resultCode == RESULT_YES)
            {
                LanvodexApplication.getInstance().initMixPanel();
                if (data != null) {
                    startActivity(data);
                }
            }
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Legacy path only: observers for the three native messages are active between onStart and
        // onStop.
        if (vmPathEnabled == false)
        {
            MessageBroker.registerObserverForNativeMessage(this, "load libs failed", true);
            MessageBroker.registerObserverForNativeMessage(this, "forced_upgrade", true);
            MessageBroker.registerObserverForNativeMessage(this, "referrer_property_publish", true);
        }
        LanvodexApplication.getInstance().getPreferences().writeBoolean(SIGNUP_VISIBLE, true);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (vmPathEnabled == false)
        {
            MessageBroker.registerObserverForNativeMessage(this, "load libs failed", false);
            MessageBroker.registerObserverForNativeMessage(this, "forced_upgrade", false);
            MessageBroker.registerObserverForNativeMessage(this, "referrer_property_publish", false);
        }
        // Clearing the static flag and the visibility preference here lets the next start route
        // again and makes late email replies be ignored.
        prefferedEmailFetched = false;
        LanvodexApplication.getInstance().getPreferences().writeBoolean(SIGNUP_VISIBLE, false);
    }

    @Override
    protected void onDestroy()
    {
        // Cancel a pending routing tick so it does not outlive the activity.
        if (entryV2RouteRunnable != null)
        {
            // A posted tick holds a reference to this activity, so it is removed before teardown.
            mainUiHandler.removeCallbacks(entryV2RouteRunnable);
            entryV2RouteRunnable = null;
        }
        super.onDestroy();
    }
    /**
     * Non-cancelable dialog asking to upload the address book; either button stores
     * allowed_ab_upload, tracks an AB_access event and then runs postAction if given, and the
     * dialog is shown only if the activity is not finishing.
     */
    public static void askForABUpload(LanvodexActivity activity,final PreferencesCache pc, final Runnable postAction)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(R.string.get_lanvodex_phone_number);
        alert.setMessage(R.string.upload_addressbook)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        LanvodexApplication app = LanvodexApplication.getInstance();
                        // Writes through the application's preferences with null checks; if they
                        // are missing the flag is not written, but analytics and postAction still
                        // run.
                        PreferencesCache prefs = app != null ? app.getPreferences() : null;
                        if (prefs != null)
                            prefs.writeBoolean("allowed_ab_upload", true);

                        try {
                            JSONObject json = new JSONObject();
                            json.put("ab_upload", "Yes");
                            LanvodexApplication.getInstance().trackMixPanelEvent("AB_access", json);
                        }
                        catch (JSONException e) {
                        }
                        if (postAction != null)
                        {
                            postAction.run();
                        }
                    }
                })
                .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The skip path writes through the pc argument instead.
                        pc.writeBoolean("allowed_ab_upload", false);
                        try {
                            JSONObject json = new JSONObject();
                            json.put("ab_upload", "Don't Allow");
                            LanvodexApplication.getInstance().trackMixPanelEvent("AB_access", json);
                        }
                        catch (JSONException e) {
                        }

                        if (postAction != null)
                        {
                            postAction.run();
                        }
                    }
                });
        AlertDialog alt = alert.create();
        if (!activity.isFinishing())
            alt.show();
    }

    @Override
    public void handleMessage( final String what, Object msg )
    {
        // super runs first so the base class still receives messages on the ViewModel path before
        // the early return.
        super.handleMessage(what, msg);
        if (vmPathEnabled)
        {
            return;
        }
        if( what.equals( "load libs failed" ) )
        {
            logger.error( "SA LIBS> got failed to load libs error!!!");
            // runOnUiThread runs at once on the UI thread and posts otherwise, so the dialog is
            // always created on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showCorruptedInstallDialog();
                }
            });
        }
        else if( what.equals( "forced_upgrade" ) )
        {
            logger.error( "SA FORCE> your version is way too old buddy!!!");
            // The payload for forced_upgrade is cast to ForceUpgradeData; any other type would
            // throw ClassCastException here.
            final SessionManager.ForceUpgradeData data = (SessionManager.ForceUpgradeData)msg;
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing())
                    {
                        ActivityUtils.showForcedUpgradeDialog(NewUserSignup.this, data);
                    }
                }
            });
        }
        else if("referrer_property_publish".equals(what))
        {
            // No thread hop here; handleReferrerPublish posts its own routing step to the UI
            // thread.
            handleReferrerPublish((Bundle)msg);
        }
    }

    /**
     * Both the OK button and back lead to the cancel listener, since OK calls cancel(), which
     * finishes and relaunches Splash with the Activity.EXIT action and CLEAR_TOP.
     */
    private void showCorruptedInstallDialog()
    {
        if(isFinishing())
            return;

        final AlertDialog.Builder corruptErrorDialog;
        corruptErrorDialog = new AlertDialog.Builder(this);
        corruptErrorDialog.setMessage(getString(R.string.corrupted_installation));
        corruptErrorDialog.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }});
        corruptErrorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                final Intent intent = new Intent(NewUserSignup.this, Splash.class);
                intent.setAction("Activity.EXIT");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                finish();
                startActivity(intent);
            } });
        corruptErrorDialog.show();
    }

    /*
     * Sets the "referrer" super property: a suggested user id means a NUX
     * invitee, a thread id a group invite, neither an organic install.
     * Routing always continues on the UI thread afterwards.
     */
    private void handleReferrerPublish(final Bundle referrerBundle)
    {
        // A null bundle returns without setting the property or routing.
        if(referrerBundle != null)
        {
            try {

                String suggestedUserId  = referrerBundle.getString("suggested_user_id");
                String threadId  = referrerBundle.getString("thread_id");
                // Example: empty suggested_user_id and thread_id "t1" gives "groupinvite"; both
                // empty gives "organic"; any suggested id gives "isNuxInvitee" whatever the thread
                // id.
                String referrerValue = TextUtils.isEmpty(suggestedUserId) ? (TextUtils.isEmpty(threadId) ? "organic" : "groupinvite") : "isNuxInvitee";
                LanvodexApplication.getInstance().setMixPanelSuperProperty("referrer", referrerValue);

                if(Debug.NewUserSignup.logLevel <= 4)
                {
                    // Only whether values are present is logged, never the ids or email
                    // themselves.
                    logger.warn(" CF >> Suggested User Id present="+(!TextUtils.isEmpty(suggestedUserId)));
                    logger.warn(" CF >> Recognized Email Id present="+(!TextUtils.isEmpty(referrerBundle.getString("email"))));
                    logger.warn(" CF >> Is this recognized ? "+referrerBundle.getBoolean("recognised_email",false));
                }


            } catch (Exception ex) {
            } finally {
                // The finally block routes even if setting the property threw; the referrer
                // bundle's email key then feeds the signup intent.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        processFromInterrupt(referrerBundle);
                    }
                });
            }
        }
    }
}
