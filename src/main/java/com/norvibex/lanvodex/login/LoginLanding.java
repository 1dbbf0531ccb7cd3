/*
 * Runs the login screen: it pre-fills the email field, checks the email or username and the
 * password, stores the email and a SHA-512 digest of the password in preferences, and asks
 * SessionManager to start a session through LoginCallbackUtil callbacks. Facebook, phone and
 * password-reset entry points start other activities. Progress and failures show in
 * LoginLandingDialogFragment, whose signup button sets signupClicked, which handleLogin later
 * reads. Install-corruption, forced-upgrade and connectivity signals come either from a ViewModel
 * or from MessageBroker native messages, chosen once in onCreate through vmPathEnabled. An
 * existing session skips the screen and opens the conversation list.
 */
package com.norvibex.lanvodex.login;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.norvibex.lanvodex.Intents.Splash;
import com.norvibex.lanvodex.Network.ConnectivityInfo;
import com.norvibex.lanvodex.Network.ConnectivityListener;
import com.norvibex.lanvodex.Network.RVNetClientDelegate;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Preferences.Preferences;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.ActivityUtils;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.LanvodexPreferenceActivity;
import com.norvibex.lanvodex.phoneauth.FirebasePhoneAuthAnalyticsTracker;
import com.norvibex.lanvodex.phoneauth.PhoneAuthActivity;
import com.norvibex.lanvodex.phoneauth.PhoneAuthAnalyticsTracker;
import com.norvibex.lanvodex.phoneauth.PhoneAuthAvailability;
import com.norvibex.lanvodex.phoneauth.PhoneAuthMode;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;
import com.norvibex.lanvodex.uibaseclasses.LanvodexDialogFragment;

import org.json.JSONObject;

/**
 * Login activity; it also implements ForceLoginThroughFacebookAction so the dedupe dialog below
 * can ask it to create an account from the current Facebook token.
 */
public
class LoginLanding extends LanvodexActivity implements ForceLoginThroughFacebookAction
{
    /**
     * Set true only by the error dialog's signup button and reset to false by the login button;
     * handleLogin reads it to send a user with both fields empty to signup instead of showing
     * errors.
     */
    private boolean signupClicked = false;

    private static final RVLog logger = new RVLog("LoginLanding");
    /**
     * Email placed in the field at startup, kept so the login click can report whether the user
     * edited it.
     */
    private String emailSet = "";

    static final String LOGIN_TYPE_FACEBOOK      = "facebook";
    static final String LOGIN_TYPE_EMAIL         = "email";
    static final String LOGIN_TYPE_SSO           = "sso";
    /**
     * Source tag passed to PhoneAuthActivity so the phone flow knows it was opened from this
     * screen.
     */
    static final String PHONE_AUTH_FROM_LOGIN_LANDING = "login_landing";

    /**
     * Request code that onActivityResult compares against to decide whether to log in again after
     * a password reset.
     */
    public static final int PASSWORD_RESET_REQUEST_CODE = 0;
    private RVNetClientDelegate loginCallback;
    /**
     * Extra key under which autoFbLogin is forwarded to FacebookProminentDisclosure.
     */
    protected static String AUTO_FB_LOGIN = "auto_fb_login";
    private RVNetClientDelegate facebookLoginCallback;
    /**
     * Read from the "auto_login" launch extra and handed to both login callbacks and the
     * disclosure screen.
     */
    private boolean autoFbLogin = false;

    private LoginLandingViewModel loginLandingViewModel;
    /**
     * Fixed in onCreate from remote config; it picks which of the two event paths (ViewModel
     * binding or MessageBroker observers) is active for this activity's lifetime, so onStart,
     * onStop and handleMessage all check it.
     */
    private boolean vmPathEnabled;
    @VisibleForTesting
    static LoginSignalsRepository loginSignalsRepositoryForTest = null;
    @VisibleForTesting
    static PhoneAuthAnalyticsTracker phoneAnalyticsForTest = null;

    @Override
    public
    void onCreate(@NonNull Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the inflated layout picks up the login
        // styling.
        setTheme(R.style.Theme_Lanvodex_NUX_Login);
        lanvodexTheme = getTheme();

        vmPathEnabled = FirebaseRemoteConfigManager.isScreenViewModelMigration2Enabled();

        // Runs before any view setup; with stored credentials it starts the conversation list and
        // finishes this activity.
        openChatlistIfAlreadyLoggedIn();

        // Stays -1 when there are no extras, so the isLandingView property below is then false
        // unless that constant is -1.
        int behavior = -1;
        String email = null;
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            behavior = extras.getInt("app_behavior");
            email = extras.getString("email");
            autoFbLogin = extras.getBoolean("auto_login");
            if(email == null)email = "";
        }

        setContentView(R.layout.login_landing);

        LanvodexApplication app = LanvodexApplication.getInstance();
        setUpLoginLandingActionBar();
        applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim));

        // checking the availability of facebook login button
        Button fbLoginButton = findViewById(R.id.ll_fb_login_button);
        try {
            // Fb is not available in business
            if(app.isBusinessUser() || !LanvodexApplication.getInstance ().isFacebookSDKEnabled())
            {
                fbLoginButton.setVisibility(View.GONE);
            }
            else
            {
                // Facebook login does not start here; the button first opens the
                // prominent-disclosure screen.
                fbLoginButton.setOnClickListener(view -> showProminentDisclosureForSocialAccount());
            }
        }
        catch(Exception e) {
            logger.error("Error occurred when setting up Facebook login button : " + e);
            // Any failure while checking business status or SDK state hides the button rather than
            // leaving it without a listener.
            if(fbLoginButton != null)
            {
                fbLoginButton.setVisibility(View.GONE);
            }
        }

        String savedEmail = "";
        // An empty or missing email falls back to an address taken from the phone.
        email = email == null || TextUtils.isEmpty(email)? Utils.getPrefferedEmailAddressFromPhone(): email;
        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        if (prefs != null) {
            // A stored user_email wins over both the extra and the phone address; the resolved
            // email is only the default used when nothing is stored, and savedEmail stays empty if
            // preferences are unavailable.
            savedEmail = prefs.read("user_email", email);
        }

        this.email = (EmailFieldFragment) getSupportFragmentManager().findFragmentById(R.id.ll_email);

        if(this.email != null)
        {
            this.email.setHintText(R.string.login_email_hint);

            ViewGroup.LayoutParams layoutParams = null;
            View v = this.email.getView ();
            if(v != null)
            {
                layoutParams = v.getLayoutParams ();
            }

            // The extra top margin is added only when isLesserThanVanillaIceCream returns false.
            if(layoutParams instanceof ViewGroup.MarginLayoutParams && !BuildConfigUtil.Companion.isLesserThanVanillaIceCream())
            {
                ViewGroup.MarginLayoutParams mParams = (ViewGroup.MarginLayoutParams) layoutParams;
                // Converts 56 dp to pixels with the screen density; at density 2.75 that is
                // round(154.0) = 154 px added to the existing margin.
                mParams.topMargin += Math.round(56 * this.email.getResources().getDisplayMetrics().density);
                this.email.getView ().setLayoutParams(mParams);
            }
        }
        pwd    = findViewById(R.id.ll_password);

        // A known email moves focus straight to the password field; otherwise the email editor is
        // shown and focused.
        if(!TextUtils.isEmpty(savedEmail)) {
            this.email.setEmail(savedEmail);
            emailSet = savedEmail;

            pwd.requestFocus();
        }
        else {
            this.email.showEditTextAndRequestFocus();
        }

        // Setting the typeface explicitly keeps the password hint in the default font, and the
        // transformation masks the typed characters.
        pwd.setTypeface(Typeface.DEFAULT);
        pwd.setTransformationMethod(new PasswordTransformationMethod());

        // Done Action
        pwd.setOnEditorActionListener((v, actionId, event) -> {
            // Besides the IME Done action, action id 0 is accepted, which is what an Enter key
            // from a hardware keyboard reports.
            if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == 0)) {
                handleLogin();
                return true;
            }
            return false;
        });

        ViewGroup relativeLayout  = findViewById(R.id.ll_relativeLayout);
        // Tapping the background hides the soft keyboard.
        relativeLayout.setOnClickListener(v -> {
            // Hide the soft keyboard
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        });

        View.OnClickListener loginButtonOCL = v -> {

            JSONObject props = new JSONObject();
            try {
                CharSequence cs = this.email.getEmail();
                if(cs != null) {
                    String s = cs.toString();
                    props.putOpt("hasEditEmail", TextUtils.isEmpty(s) || !s.equals(emailSet));
                }
                props.putOpt("login_type", LoginLanding.LOGIN_TYPE_EMAIL);
            }
            catch(Exception ignore) {}

            app.trackMixPanelEvent("/login/login_clicked", props);
            // A direct login click clears any earlier signup intent so handleLogin shows field
            // errors instead of jumping to signup.
            signupClicked = false;
            handleLogin();
        };

        lanvodexLoginButton = findViewById(R.id.ll_login_button);
        lanvodexLoginButton.setOnClickListener(loginButtonOCL);

        setupPhoneLoginButton();
        // The SSO option is always hidden; setupOktaLogin is not called from this class.
        disableOktaLogin();

        // Forgot Password Action
        Button forgotPWD = findViewById(R.id.ll_forgot_password);
        forgotPWD.setOnClickListener(v -> {
            LanvodexApplication.getInstance().trackMixPanelEvent ("/landing/forgot_password_clicked",null);
            Intent intent = new Intent(LoginLanding.this, com.norvibex.lanvodex.login.PasswordReset.class);
            // The current field text is forwarded to the reset screen only when it is not empty.
            if(!TextUtils.isEmpty(LoginLanding.this.email.getEmail ()))
            {
                intent.putExtra("email", LoginLanding.this.email.getEmail().toString());
            }
            startActivity(intent);

        });

        JSONObject props = new JSONObject();
        try {
            // Records whether the activity was launched with the begin-with-login behavior from
            // NewUserSignup.
            props.putOpt("isLandingView",behavior == NewUserSignup.BEGIN_APPLICATION_WITH_LOGIN);
        } catch (Exception ignore) {
        }

        // The email passed to the callback is the field's trimmed text at creation time, not the
        // text present when login is later pressed.
        loginCallback = new LoginCallbackUtil.EmailLoginCallback(this, lanvodexLoginButton,
                autoFbLogin, this.email.getEmail().toString().trim());
        facebookLoginCallback = new LoginCallbackUtil.FacebookLoginCallback(this, lanvodexLoginButton, autoFbLogin);

        // The ViewModel is only created and bound on the ViewModel path; otherwise the
        // MessageBroker registration in onStart takes its place.
        if (vmPathEnabled) {
            // Initialize the ViewModel.
            loginLandingViewModel = createLoginLandingViewModel();
            bindLoginLandingViewModel();
        }

        LanvodexApplication.getInstance().trackMixPanelEvent ("/login/view",props);
    }

    /**
     * Builds the ViewModel through ViewModelProvider so it is scoped to this activity; the custom
     * factory is used only when a test repository is injected.
     */
    private LoginLandingViewModel createLoginLandingViewModel() {
        if (loginSignalsRepositoryForTest == null) {
            return new ViewModelProvider(this).get(LoginLandingViewModel.class);
        } else {
            ViewModelProvider.Factory loginLandingViewModelFactory = new ViewModelProvider.Factory() {
                @NonNull
                @Override
                @SuppressWarnings("unchecked")
                public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                    return (T) new LoginLandingViewModel(loginSignalsRepositoryForTest);
                }
            };

            return new ViewModelProvider(this, loginLandingViewModelFactory).get(LoginLandingViewModel.class);
        }
    }

    private void bindLoginLandingViewModel() {
        // The ViewModel's login-enabled state drives the login button, the counterpart of the
        // "network connectivity" message on the broker path.
        VmStateBinder.bind(this, loginLandingViewModel.getLoginButtonEnabled(),
                this::toggleLoginButton);

        // Maps ViewModel events to the same dialogs that handleMessage shows on the broker path;
        // the forced-upgrade dialog is skipped while the activity is finishing.
        VmStateBinder.bind(this, loginLandingViewModel.getEvents(), event -> {
            if (event instanceof LoginLandingEvent.ShowCorruptedInstall) {
                logger.error("SA LIBS> got failed to load libs error!!!");
                showCorruptedInstallDialog();
            } else if (event instanceof LoginLandingEvent.ShowForceUpgrade) {
                logger.error("SA FORCE> your version is way too old buddy!!!");
                if (!isFinishing()) {
                    ActivityUtils.showForcedUpgradeDialog(this, ((LoginLandingEvent.ShowForceUpgrade) event).getData());
                }
            }
        });
    }

    /**
     * Opens the disclosure screen that precedes Facebook login, passing the auto-login flag under
     * AUTO_FB_LOGIN.
     */
    private void showProminentDisclosureForSocialAccount() {
        Intent intent = new Intent(LoginLanding.this, FacebookProminentDisclosure.class);
        intent.putExtra(AUTO_FB_LOGIN,autoFbLogin);
        startActivity(intent);
    }


    private void disableOktaLogin() {
        RelativeLayout oktaButton = findViewById(R.id.ll_sso_option_button);
        oktaButton.setVisibility(View.GONE);
    }


    @RequiresApi
    private void setupOktaLogin() {
        RelativeLayout oktaButton = findViewById(R.id.ll_sso_option_button);
        oktaButton.setOnClickListener(v -> {});
    }

    /**
     * Returns early if the layout has no phone button; when phone auth is disabled the button is
     * hidden, otherwise each tap logs an analytics event and starts PhoneAuthActivity in login
     * mode.
     */
    private void setupPhoneLoginButton() {
        Button phoneButton = findViewById(R.id.ll_phone_login_button);
        if (phoneButton == null) {
            return;
        }
        if (!PhoneAuthAvailability.isEnabled()) {
            phoneButton.setVisibility(View.GONE);
            return;
        }
        phoneButton.setVisibility(View.VISIBLE);
        phoneButton.setOnClickListener(v -> {
            PhoneAuthAnalyticsTracker analytics = phoneAnalyticsForTest != null
                    ? phoneAnalyticsForTest
                    : new FirebasePhoneAuthAnalyticsTracker();
            analytics.track("phone_login_button_tapped", new JSONObject());
            logger.info("[PhoneAuth] LoginLanding phone button tapped, launching PhoneAuthActivity");
            // The fourth argument is null and the last one tags this screen as the source of the
            // phone flow.
            startActivity(PhoneAuthActivity.intent(this, PhoneAuthMode.LOGIN, true, null, PHONE_AUTH_FROM_LOGIN_LANDING));
        });
    }

    /**
     * Called from both onCreate and onStart, so a session that appears while this screen is in the
     * background also redirects on return.
     */
    private void openChatlistIfAlreadyLoggedIn() {
        if (SessionManager.getInstance().hasLoginCredentials()) {
            // The current intent's action is forwarded so the conversation list receives the same
            // action this screen was launched with.
            final Intent intent = createShowConversationListIntent(this, getIntent().getAction());
            startActivity(intent);
            finish();
        }
    }

    /**
     * Inflates a custom action bar title whose back views both trigger the back dispatcher.
     */
    private void setUpLoginLandingActionBar() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View actionBarView = inflater.inflate(R.layout.actionbar_title, null);

        TextView tv = actionBarView.findViewById(R.id.ab_title);
        View backBtnHitBox = actionBarView.findViewById(R.id.ab_imageView);
        View backBtnVx = actionBarView.findViewById(R.id.vs_buttonRight);

        View.OnClickListener backBtnClick = v -> getOnBackPressedDispatcher().onBackPressed();

        if(backBtnVx != null)
        {
            backBtnVx.setVisibility(View.VISIBLE);
            backBtnVx.setOnClickListener(backBtnClick);
        }

        if(backBtnHitBox != null)
        {
            backBtnHitBox.setVisibility(View.VISIBLE);
            backBtnHitBox.setOnClickListener(backBtnClick);
        }

        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);

        tv.setText(R.string.login);
        final ActionBar actionBar = getSupportActionBar();
        // Business status is read on a background job, and the action bar is then changed back on
        // the UI thread; the whole job is skipped when there is no support action bar.
        LanvodexApplication.getInstance ().submitGeneralBackgroundJob(()->
        {
            if (actionBar != null) {
                final boolean isBusinessUser = LanvodexApplication.getInstance ().isBusinessUser();
                LanvodexApplication.getInstance ().runOnUiThread(()->{
                    if(isBusinessUser)
                    {
                        actionBar.setDisplayHomeAsUpEnabled(false);
                    }
                    actionBar.setCustomView(actionBarView, layout);
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setDisplayShowCustomEnabled(true);
                });
            }
        });
    }

    @NonNull
    static
    Intent createShowConversationListIntent(@NonNull Activity activity, @NonNull String action) {
        final ComponentName config = new ComponentName(activity, LanvodexApplication.MAIN_ACTIVITY_CLASS);
        return Intent.makeRestartActivityTask(config)
                .setAction(action)
                .putExtras(activity.getIntent());
    }

    static
    void launchChatlist(@NonNull final String action, @NonNull final Activity activity) {
        Runnable launcher = () -> {
            activity.startActivities(new Intent[]{
                    createShowConversationListIntent(activity, action),
                    new Intent(activity, OnBoardActivity.class)
            });
            activity.finish();
        };

        activity.runOnUiThread(launcher);
    }

    /**
     * Called by the dedupe dialog's create-account button; it shows the connecting dialog and
     * starts a Facebook session with the current token, or shows a no-connectivity toast when
     * offline.
     */
    @UiThread
    @Override
    public void forceAccountLoginThroughFacebook() {
        LanvodexApplication.getInstance().trackMixPanelEvent("/login/facebook_clicked/create", null);
        if (ConnectivityListener.getInstance().hasNetwork()) {
            LoginCallbackUtil.INSTANCE.showDialogFragment(this, LoginLandingDialogFragment.DIALOG_CONNECTING);
            // Reads the current Facebook access token directly, so it expects a Facebook login to
            // have happened already.
            SessionManager.getInstance().startSessionWithFacebook(facebookLoginCallback, AccessToken.getCurrentAccessToken().getToken(), true);
        }
        else
        {
            Toast.makeText(this, R.string.login_no_connectivity, Toast.LENGTH_LONG).show();
        }

    }

    private EmailFieldFragment email;
    private TextView pwd;
    private Button lanvodexLoginButton;

    /**
     * Shown when a Facebook account matches an existing user; it cannot be dismissed by back or
     * outside touch, so the user must pick one of the two buttons.
     */
    public final static class FacebookLoginDedupeAccountCreationDialog extends LanvodexDialogFragment
    {
        public final static String ERROR_MESSAGE_TAG = "error_msg_tag";
        private String errorMessage;

        @Override
        public
        void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setCancelable(false);

            Bundle bundle = getArguments();
            if(bundle != null)
            {
                // The message comes only from the ERROR_MESSAGE_TAG argument; without arguments it
                // stays null and the dialog shows no message.
                errorMessage = bundle.getString(ERROR_MESSAGE_TAG);
            }
        }

        @NonNull
        @Override
        public
        Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The positive "login" button logs out of Facebook, and the negative "create new
            // account" button asks the host activity to create the account.
            builder.setTitle(R.string.already_on_lanvodex)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.login, new CancelButtonListener())
                    .setNegativeButton(R.string.create_new_account, new ContinueButtonListener());

            return builder.create();
        }

        final class ContinueButtonListener implements DialogInterface.OnClickListener
        {

            @Override
            public
            void onClick(DialogInterface dialog, int which) {
                // Only hosts implementing ForceLoginThroughFacebookAction react; otherwise the
                // click only closes the dialog.
                if(getActivity() instanceof ForceLoginThroughFacebookAction)
                {
                    ((ForceLoginThroughFacebookAction) getActivity ()).forceAccountLoginThroughFacebook();
                }
            }
        }

        final static class CancelButtonListener implements DialogInterface.OnClickListener
        {

            @Override
            public
            void onClick(DialogInterface dialog, int which) {
                // Clears the Facebook session so the user can log in with the existing account
                // instead.
                LoginManager.getInstance().logOut();
                LanvodexApplication.getInstance().trackMixPanelEvent ("/login/facebook_clicked/login_instead",null);
            }
        }
    }

    /**
     * Checks both fields, shows per-field errors, and only when both pass disables the button,
     * hides the keyboard, stores the credentials and logs in if the network is up.
     */
    void handleLogin() {
        boolean validInfo = true;

        NUXFormEditText nuxFormEditText = findViewById(R.id.ll_password);

        // Clears earlier error states so only the current failures show.
        email.setCorrect();
        nuxFormEditText.setCorrect();

        String password = nuxFormEditText.getText ().toString().trim();
        String emailText = email.getEmail ().toString().trim();
        // Accepts a valid email or a username of 2 to 30 word characters, optionally followed by @
        // and 2 to 30 more; "ab" passes, "a" fails.
        if (!Utils.isValidEmail(emailText) && !emailText.matches("^\\w{2,30}(?:@\\w{2,30})?$")) {
            validInfo = false;
            email.setError(getString(R.string.signup_error_email_username));
        }

        // Business users need at least 7 characters and others at least 5; e.g. "abcd" fails for
        // everyone and "abcdef" fails only for business users.
        int minPasswordLength = LanvodexApplication.getInstance().isBusinessUser() ? 7 : 5;
        if (TextUtils.isEmpty(password) || password.length() < minPasswordLength) {
            nuxFormEditText.setError (getString (R.string.signup_error_password, String.valueOf (minPasswordLength)));
            validInfo = false;
        }

        if (!validInfo) {
            // After the signup button was used, an entirely empty form opens signup instead;
            // otherwise any open progress dialog tagged TAG_DIALOG is removed so the errors stay
            // visible.
            if (signupClicked && TextUtils.isEmpty(emailText) && TextUtils.isEmpty(password)) {
                startActivity(createSignupLaunchIntent(this));
            } else if (!isFinishing()) {
                Fragment prev = getSupportFragmentManager().findFragmentByTag(LoginLandingDialogFragment.TAG_DIALOG);
                if (prev != null) {
                    getSupportFragmentManager().beginTransaction().remove(prev).commit();
                }
            }
            return;
        }

        // Disabling the button prevents a second submit while the session starts.
        lanvodexLoginButton.setEnabled(false);
        InputMethodManager mgr = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(lanvodexLoginButton.getWindowToken(), 0);

        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        // Only the SHA-512 digest is kept from here on; it is what gets stored and sent to the
        // session.
        password = Utils.getDigest(password, "SHA512");
        String hostName = getString(R.string.default_host);
        if (prefs != null) {
            prefs.write("user_email", emailText);
            prefs.write("user_password", password);
            // The stored host name overrides the default host resource when preferences exist.
            hostName = prefs.read("lanvodex_host_name", getString(R.string.default_host));
        }

        if (ConnectivityListener.getInstance().hasNetwork()) {
            doActualLogin(emailText, password, hostName);
        } else {
            // Offline, the credentials are already saved but the login button stays disabled.
            Toast.makeText(this, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
        }
    }

    @NonNull
    private static Intent createSignupLaunchIntent(@NonNull LoginLanding activity) {
        Intent signup = new Intent(activity, LanvodexSignup.class);
        final Intent intent = activity.getIntent();
        signup.putExtras(intent);
        signup.setAction(intent.getAction());
        signup.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return signup;
    }

    public
    void doActualLogin(@NonNull String email, @NonNull String passwordDigest, @NonNull String hostName) {
        if (!TextUtils.isEmpty(hostName)) {
            // Splits "host:port" on colons; "name:443" stores "name" as host and "443" as port,
            // while a value without a colon stores only the host and leaves the stored port
            // unchanged.
            String[] tokens = hostName.split(":");
            PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
            if (prefs != null) {
                prefs.write("lanvodex_host_name", tokens[0]);
                if (tokens.length == 2) {
                    prefs.write("lanvodex_port", tokens[1]);
                }
            }

        }


        // The connecting dialog is shown before the session starts so the callback can later
        // replace or dismiss it.
        LoginCallbackUtil.INSTANCE.showDialogFragment(this, LoginLandingDialogFragment.DIALOG_CONNECTING);
        try {
            SessionManager.getInstance().startSessionWithLanvodex(loginCallback, email, passwordDigest);
        }
        catch(Exception e)
        {
            logger.error("Toplevel - Lanvodex Login, cannot start session : " + UtilsTrace.toStackTrace(e));
            // A synchronous failure is routed through the same failure callback as a server error,
            // with code -1.
            loginCallback.didFailWithError(null,"Lanvodex Login, cannot start session",-1);
        }
    }

    @Override
    public
    void onStart() {
        super.onStart();

        /** Start listening to notifications */
        if (!vmPathEnabled) {
            // The true flag registers this activity for the three native messages handled in
            // handleMessage; it is skipped on the ViewModel path.
            MessageBroker.registerObserverForNativeMessage(this, "load libs failed", true);
            MessageBroker.registerObserverForNativeMessage(this, "forced_upgrade", true);
            MessageBroker.registerObserverForNativeMessage(this, "network connectivity", true);
        }
        openChatlistIfAlreadyLoggedIn();
        LanvodexApplication.getInstance().trackMixPanelEvent ("/Splash",null);
    }

    @Override
    protected
    void onStop() {
        super.onStop();

        /** Stop listening to notifications */
        if (!vmPathEnabled) {
            // The same calls with false undo the registrations made in onStart.
            MessageBroker.registerObserverForNativeMessage(this, "load libs failed", false);
            MessageBroker.registerObserverForNativeMessage(this, "forced_upgrade", false);
            MessageBroker.registerObserverForNativeMessage(this, "network connectivity", false);
        }
    }

    @Override
    protected
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_PASSWORD_SET it logs in again with the stored host, email and digest, showing
        // the connect-failure dialog when offline or when preferences are missing.
        if (requestCode == PASSWORD_RESET_REQUEST_CODE) {
            if (resultCode == NewUserSignup.RESULT_PASSWORD_SET) {
                PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
                if (prefs != null) {
                    /** Get the stored credentials */
                    String server = prefs.read("lanvodex_host_name",
                            getString(R.string.default_host));
                    String email = prefs.read("user_email",
                            Preferences.DEFAULT_USER_EMAIL);
                    String pwdDigest = prefs.read("user_password", "");

                    /** Login again */
                    if (ConnectivityListener.getInstance().hasNetwork()) {
                        doActualLogin(email, pwdDigest, server);
                    } else {
                        LoginCallbackUtil.INSTANCE.showDialogFragment(this, LoginLandingDialogFragment.DIALOG_FAILED_CONNECT);
                    }
                } else {
                    LoginCallbackUtil.INSTANCE.showDialogFragment(this, LoginLandingDialogFragment.DIALOG_FAILED_CONNECT);
                }
            } else if (resultCode == 2) {
                /** Enable the login button */
                lanvodexLoginButton.setEnabled(true);
            }
        }
    }

    @Override
    public
    boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        switch (item.getItemId ()) {
            case android.R.id.home:
                // app icon in action bar clicked; go back unless business user.
                if(!LanvodexApplication.getInstance ().isBusinessUser())
                {
                    getOnBackPressedDispatcher().onBackPressed();
                }

                return true;
            default:
                return super.onOptionsItemSelected (item);
        }
    }

    /**
     * Shows one of five fixed states chosen by a type number, or a free message; progress states
     * show a spinner dialog, the others an alert with one button.
     */
    public static class LoginLandingDialogFragment extends LanvodexDialogFragment {
        public static final int DIALOG_CONNECTING = 1;
        public static final int DIALOG_FAILED_CONNECT = 2;
        public static final int DIALOG_REGISTERING = 3;
        public static final int DIALOG_FAILED_TO_REGISTER = 4;
        public static final int DIALOG_REGISTERATION_SUCCESSFUL = 5;

        public static final String TAG_DIALOG = "dialog";

        private final String DIALOG_TYPE_BUNDLE_KEY = "num";
        private final String MESSAGE_BUNDLE_KEY = "message";
        private final String PROGRESS_BUNDLE_KEY = "progress";

        int mNum;
        String message;
        boolean showProgress;
        private boolean isLoginServerError;
        /**
         * Supplied by the caller and invoked both on cancel and by the OK button, so callers get
         * one notification either way.
         */
        private DialogInterface.OnCancelListener cancelListener;

        public void setMyOnCancelListener(@NonNull DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
        }

        /**
         * Arguments hold only the type number, so the dialog can be rebuilt from its arguments.
         */
        public void setFragmentType(int num) {
            Bundle bundle = new Bundle();
            bundle.putInt(DIALOG_TYPE_BUNDLE_KEY, num);
            setArguments(bundle);
        }

        /**
         * Stores no type number, so onCreateDialog reads 0 from the bundle and takes the default
         * case using this message and flag.
         */
        public void setFragmentType(@NonNull String message, boolean showProgress) {
            Bundle bundle = new Bundle();
            bundle.putString(MESSAGE_BUNDLE_KEY, message);
            bundle.putBoolean(PROGRESS_BUNDLE_KEY, showProgress);
            setArguments(bundle);
        }

        @Override
        public void onCancel(@NonNull DialogInterface dialog) {
            if (cancelListener != null)
                cancelListener.onCancel(dialog);
            super.onCancel(dialog);

        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            Dialog dialog = null;
            FragmentActivity activity = getActivity();
            Bundle args = getArguments();
            // Expects arguments set through setFragmentType; without them args is null.
            mNum = args.getInt(DIALOG_TYPE_BUNDLE_KEY);
            switch (mNum) {
                case DIALOG_CONNECTING:
                    message = getString(R.string.contacting_server);
                    showProgress = true;
                    break;
                case DIALOG_FAILED_CONNECT:
                    message = getString(R.string.could_not_connect_to_server);
                    showProgress = false;
                    break;
                case DIALOG_REGISTERING:
                    message = getString(R.string.registering_with_server);
                    showProgress = true;
                    break;
                case DIALOG_FAILED_TO_REGISTER:
                    message = getString(R.string.failed_to_register_with_server);
                    showProgress = false;
                    break;
                case DIALOG_REGISTERATION_SUCCESSFUL:
                    message = getString(R.string.registration_successful);
                    showProgress = false;
                    break;
                default:
                    message = args.getString(MESSAGE_BUNDLE_KEY);
                    showProgress = args.getBoolean(PROGRESS_BUNDLE_KEY);
            }

            String positiveButtonText;
            DialogInterface.OnClickListener positiveButtonListener
                    = signupButtonClickListener;

            // Only a login server error shown as a plain alert gets a "sign up" button; every
            // other alert gets OK, which cancels and dismisses.
            if (isLoginServerError && !showProgress) {
                positiveButtonText = getString(R.string.sign_up);
            } else {
                positiveButtonText = getString(R.string.ok);
                positiveButtonListener = loginErrorClickListener;
            }

            // Progress states use an indeterminate ProgressDialog themed through a
            // ContextThemeWrapper; these have no buttons.
            if (showProgress) {
                dialog = new ProgressDialog(new ContextThemeWrapper(activity,
                        R.style.Widget_Lanvodex_Dialog));
                ((ProgressDialog) dialog).setMessage(message);
                ((ProgressDialog) dialog).setIndeterminate(true);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(message)
                        .setPositiveButton(positiveButtonText, positiveButtonListener);
                dialog = builder.create();
            }

            // An empty title keeps both dialog kinds untitled.
            dialog.setTitle("");
            return dialog;
        }

        /**
         * OK handler: notifies the cancel listener with the current dialog, then dismisses it.
         */
        private final DialogInterface.OnClickListener loginErrorClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (cancelListener != null) {

                    cancelListener.onCancel(getDialog());

                }
                getDialog().dismiss();
            }
        };

        /**
         * Business users get a browser view intent; others get the signup activity with the typed
         * email and plain password text, and signupClicked is set on the host.
         */
        private final DialogInterface.OnClickListener signupButtonClickListener = (dialog, id) -> {
            // Send to signup
            LoginLanding activity = (LoginLanding) getActivity();
            if(LanvodexApplication.getInstance ().isBusinessUser())
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://business.example"));
                startActivity(intent);
            }
            else
            {
                LanvodexApplication.getInstance().trackMixPanelEvent("/landing/signup_clicked", null);
                Intent signup = createSignupLaunchIntent(activity);
                activity.signupClicked = true;
                CharSequence cs = activity.email.getEmail();
                if (cs != null)
                    signup.putExtra("email", cs.toString());
                cs = activity.pwd.getText();
                if (cs != null)
                    signup.putExtra("password", cs.toString());
                activity.startActivity(signup);
            }
            if (dialog != null)
                dialog.dismiss();
        };

        /**
         * Must be set before the dialog is created, because onCreateDialog reads it to pick the
         * button.
         */
        public void setLoginServerError(boolean isLoginServerError) {
            this.isLoginServerError = isLoginServerError;
        }
    }


    /**
     * This method will handle the messages sent from the native layer
     * to indicate different status.
     *
     * @param message
     *       The identifier of the message
     * @param data
     *       Optional data object associated with the message
     */
    @Override
    public
    void handleMessage(@NonNull final String message, @NonNull final Object data) {
        super.handleMessage(message, data);
        // All three messages are ignored on the ViewModel path, which delivers the same signals as
        // events.
        if (!vmPathEnabled) {
            if (message.equals("load libs failed")) {
                logger.error("SA LIBS> got failed to load libs error!!!");

                // Broker messages may arrive off the UI thread, so every UI change is posted with
                // runOnUiThread.
                this.runOnUiThread(this::showCorruptedInstallDialog);
            } else if (message.equals("forced_upgrade")) {
                logger.error("SA FORCE> your version is way too old buddy!!!");

                // The data object is expected to be ForceUpgradeData for this message.
                final SessionManager.ForceUpgradeData forceUpgradeData = (SessionManager.ForceUpgradeData) data;

                final LoginLanding activity = this;
                this.runOnUiThread(() -> {
                    if (!activity.isFinishing()) {
                        ActivityUtils.showForcedUpgradeDialog(activity, forceUpgradeData);
                    }
                });
            } else if (message.equals("network connectivity")) {
                // A ConnectivityInfo type other than 0 enables the login button; type 0 disables
                // it.
                final boolean hasNW = ((ConnectivityInfo) data).type != 0;
                final LoginLanding activity = this;
                this.runOnUiThread(() -> {
                    if (!activity.isFinishing()) {
                        activity.toggleLoginButton(hasNW);
                    }
                });
            }
        }
    }

    /**
     * Opens the preferences screen; not attached to any view in this class.
     */
    private final class ChangeServerClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(LoginLanding.this, LanvodexPreferenceActivity.class));
        }
    }

    @Override
    public void goingToBackground() {
    }

    /**
     * Null-checked because connectivity messages or ViewModel state can arrive before the button
     * is assigned.
     */
    private void toggleLoginButton(boolean enable) {
        if (lanvodexLoginButton != null) {
            lanvodexLoginButton.setEnabled(enable);
        }
    }

    /**
     * Both the OK button and a back press cancel the dialog, and the cancel listener then finishes
     * this activity and starts Splash with the "Activity.EXIT" action and CLEAR_TOP.
     */
    private void showCorruptedInstallDialog() {
        if (isFinishing()) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.corrupted_installation));
        builder.setNegativeButton(getString(R.string.ok),
                (dialogInterface, i) -> dialogInterface.cancel());
        builder.setOnCancelListener(dialogInterface -> {
            final Intent intent = new Intent(this, Splash.class);
            intent.setAction("Activity.EXIT");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // finish runs before startActivity, so this screen is already finishing when Splash
            // starts.
            finish();
            startActivity(intent);
        });

        builder.show();
    }
}
