/*
 * Runs the email sign-up screen: it validates the typed email, name, password and optional phone
 * number, hashes the password and posts a sign-up request, then starts a session with the same
 * email and digest and opens the chat list. A sign-up press first fetches a reCAPTCHA token, then
 * validates and signs up, and finally one of the delegate callbacks reacts to the server's answer.
 * The signup button is disabled on press, and the failure paths re-enable it through
 * toggleSignupButton. A splash layout covers the form until a field is touched; every change to
 * its visibility is paired with syncPredictiveBackState, so system back is intercepted only while
 * the form shows. Only one dialog fragment at a time is kept under the tag "dialog", and each new
 * one replaces the previous. When the remote view-model flag is on, button state comes from
 * LanvodexSignupViewModel; otherwise it comes from native network-connectivity messages.
 */
package com.norvibex.lanvodex.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.norvibex.lanvodex.Network.ConnectivityInfo;
import com.norvibex.lanvodex.Network.ConnectivityListener;
import com.norvibex.lanvodex.Network.RVNetClientDelegate;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate;
import com.norvibex.lanvodex.PhoneNumber.PhoneEditText;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.System.LanvodexExecutorService;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.ConfigsFromServerUtil;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.Utils.PermUtils;
import com.norvibex.lanvodex.Utils.PermUtilsKt;
import com.norvibex.lanvodex.Utils.PredictiveBackController;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.RecaptchaClient;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanvodexSignup extends LanvodexActivity implements RVNetClientDelegate, NativeMessageObserver {
    private static final RVLog logger = new RVLog("LanvodexSignup");

    /**
     * Starts empty and is set only when the user agreed to the phone-number disclosure, so the
     * phone sent and the hasPhoneNumber analytics flag are both empty or false otherwise.
     */
    private String fieldPhone = "";
    /**
     * Set by validateAndSignUp just before signup and read later by didSucceedWithStatusCode to
     * start the session, so it must be assigned before the request is sent.
     */
    private String fieldEmail;
    /**
     * Holds the SHA512 digest, never the typed password; it is paired with fieldEmail when the
     * session is started after a successful sign-up.
     */
    private String fieldPassword;
    /**
     * The trimmed name as submitted, compared with savedName for the hasEditName analytics flag.
     */
    private String nameSent;
    /**
     * The device owner's profile name used to prefill the name field; null when it was unreadable
     * or not a two-part name.
     */
    private String savedName;
    /**
     * Read first from shared preferences and then from the intent extras; it is sent with the
     * request and checked against the created user id.
     */
    private String suggestedUserId;
    private View splashLayout;
    private EmailFieldFragment emailField;
    SharedPreferences sharedPref;
    PreferencesCache prefs;
    private PhoneEditText phoneInputLayout;
    private Button signupButton;

    private ActionBar actionBar;
    private PredictiveBackController predictiveBack;
    /**
     * Runs the post-sign-up matched-contacts request off the UI thread.
     */
    private LanvodexExecutorService internalService = LanvodexApplication.getInstance().getInternalService();
    /**
     * Minimum password length used in both the hint and the regex: 7 for business users, 8
     * otherwise.
     */
    private final int minPwdLength = LanvodexApplication.getInstance().isBusinessUser() ? 7 : 8;
    private NUXFormEditText nameField;
    private NUXFormEditText passwordField;
    private final View.OnClickListener loginFieldClickListener = new LoginFieldClickListener();
    private final View.OnFocusChangeListener signupFieldFocusListener = new SignupFieldFocusListener();
    /**
     * Keeps the email field's top-margin shift from being applied more than once, however many
     * times fields regain focus.
     */
    private boolean viewAdjustAlreadyApplied = false;
    /**
     * Chosen once in onCreate; when true, button state follows the view model and the native
     * connectivity observer is never registered.
     */
    private boolean vmPathEnabled;
    private LanvodexSignupViewModel lanvodexSignupViewModel;

    /**
     * When set by a test, createLanvodexSignupViewModel builds the view model with this repository
     * instead of the default provider.
     */
    @VisibleForTesting
    static LoginSignalsRepository loginSignalsRepositoryForTest = null;

    /**
     * Back presses while intercepting call returnToLanding instead of leaving the activity; the
     * initial sync matters because the splash is visible at start.
     */
    private void setupPredictiveBackHandling() {
        predictiveBack = PredictiveBackController.attach(this, getOnBackPressedDispatcher(), this::returnToLanding);
        syncPredictiveBackState();
    }

    /**
     * Brings back the splash and drops interception, so the next back press leaves the activity
     * normally.
     */
    private void returnToLanding() {
        if (actionBar != null) {
            actionBar.hide();
        }
        splashLayout.setVisibility(View.VISIBLE);
        syncPredictiveBackState();
    }

    /**
     * Intercepts only while the splash is hidden, for example after a field has taken focus; the
     * null checks cover calls before setup finishes.
     */
    private void syncPredictiveBackState() {
        if (predictiveBack != null && splashLayout != null) {
            predictiveBack.setIntercepting(splashLayout.getVisibility() != View.VISIBLE);
        }
    }

    /**
     * Test hook that changes splash visibility and keeps interception in step, as production code
     * does.
     */
    @VisibleForTesting
    void setSplashShownForTest(boolean shown) {
        splashLayout.setVisibility(shown ? View.VISIBLE : View.GONE);
        syncPredictiveBackState();
    }

    @VisibleForTesting
    boolean isPredictiveBackInterceptingForTest() {
        return predictiveBack != null && predictiveBack.isInterceptingForTest();
    }

    @VisibleForTesting
    boolean isPredictiveBackCallbackEnabledForTest() {
        return predictiveBack != null && predictiveBack.isCallbackEnabledForTest();
    }

    /**
     * Builds the whole form and wires its listeners; the view-model binding and the landing
     * analytics job are optional branches.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated layout picks up the login styles.
        this.setTheme(R.style.Theme_Lanvodex_NUX_Login);
        vmPathEnabled = FirebaseRemoteConfigManager.isScreenViewModelMigration2Enabled();
        this.lanvodexTheme = getTheme();

        sharedPref = LanvodexApplication.getContext().getSharedPreferences("lanvodex_prefs", Context.MODE_PRIVATE);
        prefs = LanvodexApplication.getInstance().getPreferences();
        actionBar = this.getSupportActionBar();
        boolean trackLandingEvent = true;
        Bundle bundle = getIntent().getExtras();
        int appShowBehavior = NewUserSignup.BEGIN_APPLICATION_WITH_SIGNUP;
        // A preference value takes precedence; the intent extra is consulted only when it is null
        // or empty.
        suggestedUserId = sharedPref.getString("suggested_user_id",null);

        // Without extras the behavior stays BEGIN_APPLICATION_WITH_SIGNUP; with extras a missing
        // "app_behavior" reads as 0 from Bundle.getInt.
        if (bundle != null) {
            appShowBehavior = bundle.getInt("app_behavior");
            // The savedInstanceState check forwards to LoginLanding only on first creation, so a
            // recreation such as rotation does not launch it again; this screen is still built
            // underneath, but without the landing event.
            if (savedInstanceState == null && appShowBehavior == NewUserSignup.BEGIN_APPLICATION_WITH_LOGIN) {
                Intent intent = new Intent(this,LoginLanding.class);
                intent.putExtras(bundle);
                startActivity(intent);
                trackLandingEvent = false;

            }

            if (TextUtils.isEmpty(suggestedUserId)) {
                suggestedUserId = bundle.getString("suggested_user_id");
            }
        }

        // Every findViewById below depends on this layout being set first.
        setContentView(R.layout.lanvodex_signup);
        if (actionBar != null) actionBar.hide();
        applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim));

        // Requests fresh server configs early; the NUX options read later for the variation key
        // and the matched-contacts flow come from them.
        ConfigsFromServerUtil.forceGetConfigs();
        View loginButton = findViewById(R.id.vs_loginButton);
        loginButton.setOnClickListener(new LoginButtonClickListener());
        splashLayout = findViewById(R.id.signup_splash_layout);
        // Must run after splashLayout is found, because syncPredictiveBackState reads its
        // visibility.
        setupPredictiveBackHandling();

        View rLayout = findViewById(R.id.vs_relativeLayout);
        rLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        // The button disables itself before the token fetch so a double tap cannot start two
        // sign-ups; the reCAPTCHA failure callback and the response callbacks turn it back on.
        signupButton = findViewById(R.id.vs_signup_button);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The password field's Done action reaches retrieveTokenAndSignup without this
                // disable step.
                view.setEnabled(false);
                retrieveTokenAndSignup(view);
            }
        });
        // Under the view-model path the button's enabled state tracks the model's
        // signupButtonEnabled value instead of connectivity messages.
        if (vmPathEnabled) {
            lanvodexSignupViewModel = createLanvodexSignupViewModel();
            VmStateBinder.bind(this, lanvodexSignupViewModel.getSignupButtonEnabled(), enabled -> toggleSignupButton(enabled));
        }

        final View terms_link = this.findViewById(R.id.nu_termsButton);
        terms_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), LegalNotices.class);
                intent.putExtra("tab", LegalNotices.TERMS_TAB_INDEX );
                startActivity(intent);
            }
        });

        final View privacy_link = this.findViewById(R.id.nu_privacyButton);
        privacy_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), LegalNotices.class);
                intent.putExtra("tab", LegalNotices.PRIVACY_TAB_INDEX );
                startActivity(intent);
            }
        });

        // The email input is a fragment in the layout, so its listeners are set through the
        // fragment's own setters.
        emailField = (EmailFieldFragment) getSupportFragmentManager().findFragmentById(R.id.vs_emailFieldLayout);
        emailField.setEmailInputClickListener(loginFieldClickListener);
        emailField.setEmailInputFocusListener(signupFieldFocusListener);

        nameField = findViewById(R.id.vs_name);
        nameField.setOnClickListener(loginFieldClickListener);
        nameField.setOnFocusChangeListener(signupFieldFocusListener);

        passwordField = findViewById(R.id.vs_password);
        // A password passed in the intent, such as from the login screen, is prefilled and shown
        // masked.
        String password = "";
        if (getIntent().getStringExtra("password") != null) {
            password = getIntent().getStringExtra("password");
        }

        passwordField.setHint(getString(R.string.password_signup_hint_text, minPwdLength));
        passwordField.setText(password);
        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    retrieveTokenAndSignup(v);
                    return true;
                }

                return false;
            }
        });
        passwordField.setOnClickListener(loginFieldClickListener);
        passwordField.setOnFocusChangeListener(signupFieldFocusListener);

        // The device's preferred account email wins; the "email" shared preference is only a
        // fallback, and with neither the fragment switches to its editable text.
        String preferredEmail = Utils.getPrefferedEmailAddressFromPhone();
        if (TextUtils.isEmpty(preferredEmail) && sharedPref.contains("email")) {
            preferredEmail = sharedPref.getString("email", "");
        }

        if (!TextUtils.isEmpty(preferredEmail)) {
            emailField.setEmail(preferredEmail);
        } else {
            emailField.showEditText();
        }

        // The name is prefilled only when the profile name has at least two space-separated parts,
        // as readUserProfileInfo returns null otherwise.
        savedName = readUserProfileInfo();
        if (!TextUtils.isEmpty(savedName)) {
            nameField.setText(savedName);
        }

        findViewById(R.id.vs_lanvodex_logo);

        setupPhoneNumberBeforeShowingDialog();
        // The copy into appShowBehaviorFinal exists because the lambda can only capture
        // effectively final locals.
        if (trackLandingEvent) {
            int appShowBehaviorFinal = appShowBehavior;
            LanvodexApplication.getInstance().submitGeneralBackgroundJob(() -> {
                JSONObject trackEventObject = new JSONObject();
                try{
                    trackEventObject.putOpt("isLandingView",appShowBehaviorFinal == NewUserSignup.BEGIN_APPLICATION_WITH_SIGNUP);
                    // Any exception while filling the object is swallowed, so the landing event is
                    // still sent with whatever keys were put before it.
                    int size = Utils.getEmailAddressFromPhone().size();
                    trackEventObject.putOpt("multipleAccounts",size > 1);
                    trackEventObject.putOpt("multipleAccounts_Size",size);
                } catch (Exception ex){
                    // ignore. No impact
                }
                LanvodexApplication.getInstance().trackMixPanelEvent("/landing/view",trackEventObject);
            });
        }
    }

    /**
     * Shows the phone-number education dialog; one callback stores false and another stores true
     * under "is_signup_phone_perm_granted", and both then unlock the phone field, while the third
     * only dismisses.
     */
    private void showPhoneNumberDisclosure() {
        PermUtilsKt.Companion.showEducationDialogBase(this,
                R.string.notification_post_permission_title,
                R.string.signup_user_permission_desc,
                R.string.skip,
                "signup_phone_number_signup",
                () -> {
                    // The preference write runs on a background executor, while the field is
                    // unlocked straight away on the calling thread.
                    LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(() -> {
                        PreferencesCache prefCache = LanvodexApplication.getInstance().getPreferences();
                        if (prefCache != null) {
                            prefCache.writeBooleanSync("is_signup_phone_perm_granted", false);
                        }
                    });
                    setupPhoneNumberAfterDialogIsDismissed();
                    return null;
                },
                (dialogInterface, is) -> {
                    LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(() -> {
                        PreferencesCache prefCache = LanvodexApplication.getInstance().getPreferences();
                        if (prefCache != null) {
                            prefCache.writeBooleanSync("is_signup_phone_perm_granted", true);
                        }
                    });
                    setupPhoneNumberAfterDialogIsDismissed();
                    return null;
                },
                ((dialogInterface, integer) -> {
                    if (dialogInterface != null) {
                        dialogInterface.dismiss();
                    }
                    return null;
                }
        ));
    }

    /**
     * Locks the phone field behind the disclosure: the touch listener consumes every touch, so the
     * field cannot gain focus or take typing until a dialog choice unlocks it.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupPhoneNumberBeforeShowingDialog() {
        phoneInputLayout = findViewById(R.id.phone_number_editText);
        if (phoneInputLayout == null) {
            ErrorReporter.report(new Exception("phoneinputlayout is null"));
            return;
        } else {
            EditText phoneEditText = phoneInputLayout.getEditText();
            if (phoneEditText != null) {
                phoneEditText.setTextColor(ContextCompat.getColor(this, R.color.lanvodex_light_grey3));
            }
            phoneInputLayout.setHint(R.string.mobile_number_hint);
            phoneInputLayout.setDefaultCountry(getString(R.string.default_country_code));
            if (phoneEditText != null) {
                phoneEditText.setLines(1);
                // Each ACTION_DOWN reopens the disclosure, and the keyboard is hidden on every
                // touch event because the field is not yet meant for input.
                phoneEditText.setOnTouchListener((view, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        showPhoneNumberDisclosure();
                    }
                    Utils.hideKeyboard(phoneEditText);
                    return true;
                });
            }
        }
    }

    /**
     * Unlocks the phone field after a disclosure choice: the touch blocker is cleared and the
     * shared click, focus and validation listeners are attached.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupPhoneNumberAfterDialogIsDismissed() {
        if (phoneInputLayout != null) {
            EditText phoneEditText = phoneInputLayout.getEditText();
            phoneInputLayout.enableView();
            if (phoneEditText != null) {
                phoneEditText.setOnFocusChangeListener(signupFieldFocusListener);
                phoneEditText.setOnClickListener(loginFieldClickListener);
                phoneEditText.setOnTouchListener(null);
                // Removing before adding keeps the watcher from being attached twice when the
                // disclosure is answered more than once.
                phoneEditText.removeTextChangedListener(signupTextWatcher);
                phoneEditText.addTextChangedListener(signupTextWatcher);
            }
        }
    }

    /**
     * Validates the phone number after every edit so its error text stays current while typing.
     */
    private final TextWatcher signupTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            isValidPhoneNumber();
        }
    };

    /**
     * Returns the validity from PhoneEditText and as a side effect shows or clears the inline
     * error, so calling it also updates the field.
     */
    @UiThread
    private boolean isValidPhoneNumber() {
        if (phoneInputLayout.isValid()) {
            phoneInputLayout.setError(null);
            return true;
        } else {
            phoneInputLayout.setError(getString(R.string.invalid_phone_number));
            return false;
        }
    }

    private Animation loadAnimation(final int id) {
        return AnimationUtils.loadAnimation(this, id);
    }

    /**
     * Returns the device owner's contact-profile display name, or null when contacts permission is
     * missing, no cursor or row comes back, or the name fails parseName.
     */
    @RequiresPermission
    private String readUserProfileInfo() {
        String name = null;
        String [] projection = {ContactsContract.Profile._ID, ContactsContract.Profile.DISPLAY_NAME };
        if (!PermUtils.isReadContactsPermAvailable(this))
            return null;
        Cursor profile = getContentResolver().query(ContactsContract.Profile.CONTENT_URI, projection, null, null, null);
        if (profile == null) {
            if (profile != null)
                profile.close();
            return null;
        }
        try {
            // Only the first profile row is read; any exception leaves the name as read so far,
            // and the cursor is closed in finally on every path.
            if (profile.moveToFirst()) {
                if (!profile.isAfterLast()) {
                    name = profile.getString(profile.getColumnIndex(ContactsContract.Profile.DISPLAY_NAME));
                    NameParseResults results = parseName(name);
                    if (!results.isNameValid) {
                        name = null;
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            profile.close();
        }
        return name;
    }

    /**
     * Fades out the app name and fades in the intro text; called from onResume, so it replays each
     * time the screen comes back to the foreground.
     */
    private void startSplashTextAnimation() {
        View vLogo = findViewById(R.id.vs_lanvodex_appname_text);
        View text = findViewById(R.id.vs_lanvodex_intro_text);
        text.setVisibility(View.VISIBLE);
        vLogo.startAnimation(loadAnimation(R.anim.animation_splash_appname_fadeout));
        text.startAnimation(loadAnimation(R.anim.animation_splash_intro_text_fade_in));
    }

    /**
     * The up arrow returns to the splash the same way a back press does, with a fade-in and the
     * keyboard hidden first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                View splash = findViewById(R.id.signup_splash_layout);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(splash.getWindowToken(), 0);
                actionBar.hide();
                splash.setVisibility(View.VISIBLE);
                splash.startAnimation(loadAnimation(R.anim.animation_fade_in));
                syncPredictiveBackState();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startSplashTextAnimation();
    }

    /**
     * The connectivity observer is registered only on the non-view-model path, and onStop
     * unregisters it by passing false.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!vmPathEnabled) {
            MessageBroker.registerObserverForNativeMessage(this, "network connectivity", true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!vmPathEnabled) {
            MessageBroker.registerObserverForNativeMessage(this, "network connectivity", false);
        }
        // Clears the "signup_visible" flag whenever the screen stops, on both paths.
        LanvodexApplication.getInstance().getPreferences().writeBoolean("signup_visible", false);
    }

    /**
     * Without a test repository the default provider creates the model; with one, a factory passes
     * it to the constructor.
     */
    private LanvodexSignupViewModel createLanvodexSignupViewModel() {
        if (loginSignalsRepositoryForTest == null) {
            return new ViewModelProvider(this).get(LanvodexSignupViewModel.class);
        }

        return new ViewModelProvider(this, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                return (T) new LanvodexSignupViewModel(loginSignalsRepositoryForTest);
            }
        }).get(LanvodexSignupViewModel.class);
    }

    /**
     * Holds the split name; both parts default to empty and isNameValid defaults to true until
     * parseName rules otherwise.
     */
    private static final class NameParseResults {
        String firstName = "";
        String lastName = "";
        boolean isNameValid = true;
    }

    /**
     * Splits at the first space only: "Ada Lovelace" gives "Ada" and "Lovelace", "Mary Ann Smith"
     * gives "Mary" and "Ann Smith", and "Cher" or an empty name is invalid.
     */
    private static NameParseResults parseName(String name) {
        NameParseResults results = new NameParseResults();
        if (TextUtils.isEmpty(name)) {
            results.isNameValid = false;
            return results;
        }
        String nameParts[] = name.split(" ", 2);
        if (nameParts.length < 2) {
            results.isNameValid = false;  // both first and last names are needed
            return results;
        }
        results.firstName = nameParts[0];
        results.lastName = nameParts[1];
        return results;
    }

    /**
     * Called when an observed event is received.
     *
     * @param messageId The identifier of the observed event
     * @param value     The value of the observed event
     */
    @Override
    public void handleMessage(String messageId, Object value) {
        super.handleMessage(messageId, value);
        if (!vmPathEnabled && messageId.equals("network connectivity")) {
            boolean network = ((ConnectivityInfo) value).type != 0;
            runOnUiThread(() -> toggleSignupButton(network));
        }
    }

    @Override
    protected void toggleUiOnNetworkChange(boolean network) {
        toggleSignupButton(network);
    }

    /**
     * The token callback carries the flow on to validateAndSignUp; on token failure the button is
     * re-enabled and the reCAPTCHA error dialog is shown with code -1.
     */
    void retrieveTokenAndSignup(View v) {
        // The activity is passed weakly so the pending token request does not keep a closed screen
        // alive.
        RecaptchaClient.getInstance().executeSignupAction(v, new WeakReference<>(this), this::validateAndSignUp, () -> {
            runOnUiThread(() -> toggleSignupButton(true));
            handle_signup_error(-1, getString(R.string.signup_recaptcha_error));
        });
    }

    /**
     * Validates the form, reads the phone-permission choice off the UI thread, then returns to the
     * UI thread to hash the password and call signup.
     */
    void validateAndSignUp(String token) {
        LanvodexApplication.getInstance().trackMixPanelEvent("/signup/signup_clicked",null);
        // View reads and error updates must happen on the UI thread, so the whole check is posted
        // there whichever thread delivered the token.
        runOnUiThread(() -> {
            // An AtomicBoolean serves as a mutable flag that the nested lambdas below can capture
            // and update.
            AtomicBoolean isValidInputs = new AtomicBoolean(true);
            String email = emailField.getEmail().toString().trim().toLowerCase(Locale.US);
            String password = passwordField.getText().toString().trim();
            String firstName;
            String lastName;
            String nameText = this.nameField.getText().toString().trim();
            // Stored in a field so trackSignupMixpanelEvent can later compare the submitted name
            // with the prefilled one.
            nameSent = nameText;
            if (!Utils.isValidEmail(email)) {
                isValidInputs.set(false);
                emailField.setError(getString(R.string.signup_email_error_message));
                emailField.requestFocus();
            } else {
                emailField.setCorrect();
            }
            // The trimmed text feeds parseName, so a single word such as "Ana" fails here even
            // though it is not empty.
            NameParseResults results = parseName(nameSent);
            firstName = results.firstName;
            lastName = results.lastName;
            if (!results.isNameValid) {
                this.nameField.setError(getString(R.string.signup_name_error_message));
                // Focus is requested only if no earlier field failed, so focus goes to the first
                // invalid field in the order email, name, password.
                if (isValidInputs.get()) {
                    this.nameField.requestFocus();
                }
                isValidInputs.set(false);
            } else {
                this.nameField.setCorrect();
            }

            // A bad password both marks the field and opens the rules dialog.
            if (!isValidPassword(password)) {
                passwordField.setError(getString(R.string.signup_password_error_message));
                showPasswordValidationErrorDialog();
                if (isValidInputs.get()) {
                    passwordField.requestFocus();
                }
                isValidInputs.set(false);
            } else {
                passwordField.setCorrect();
            }

            // Stops before the phone check when any of the three fields failed, re-enabling the
            // button for another try.
            if (!isValidInputs.get()) {
                toggleSignupButton(true);
                return;
            }

            // The stored disclosure choice decides whether the phone number is validated and sent
            // at all.
            LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(() -> {
                PreferencesCache prefCache = LanvodexApplication.getInstance().getPreferences();
                boolean phoneNumberPermGranted = false;

                if (prefCache != null) {
                    phoneNumberPermGranted = prefCache.readBoolean("is_signup_phone_perm_granted", false);
                }

                final boolean finalPhoneNumberPermGranted = phoneNumberPermGranted;

                // Hops back to the UI thread because the phone check and signup touch views and
                // show dialogs.
                LanvodexApplication.getInstance().runOnUiThread(() -> {
                    // The phone number is validated only when the user agreed to the disclosure;
                    // otherwise any content is ignored.
                    if (finalPhoneNumberPermGranted) {
                        if (!isValidPhoneNumber()) {
                            isValidInputs.set(false);
                            phoneInputLayout.requestFocus();
                        }
                    }

                    if (isValidInputs.get()) {

                        // Without agreement fieldPhone keeps its earlier value, which starts
                        // empty.
                        if (finalPhoneNumberPermGranted && phoneInputLayout != null && phoneInputLayout.getEditText() != null && phoneInputLayout.getEditText().getText() != null) {
                            fieldPhone = phoneInputLayout.getEditText().getText().toString();
                        }

                        // The dialing code is taken from the phone widget's country code and sent
                        // even when no number is.
                        String dialingCode = String.valueOf(phoneInputLayout.getCountryCode());
                        String hostNameAndPort = prefs.read("lanvodex_host_name", getString(R.string.default_host));

                        // Only the SHA512 digest is sent as "clienthash" and kept for the session
                        // start; the raw password goes no further.
                        String passwordDigest = Utils.getDigest(password, "SHA512");
                        fieldEmail = email;
                        fieldPassword = passwordDigest;

                        // With no network only a toast is shown and signup is not called.
                        if (ConnectivityListener.getInstance().hasNetwork()) {
                            signup(email, passwordDigest, firstName, lastName, dialingCode, fieldPhone, hostNameAndPort, token);
                        } else {
                            Toast.makeText(LanvodexSignup.this, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // This branch is reached only when the phone number failed, so the button
                        // is re-enabled and any dialog under "dialog" is removed.
                        toggleSignupButton(true);
                        if (!isFinishing()) {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
                            if (prev != null) {
                                fragmentTransaction.remove(prev);
                                fragmentTransaction.commit();
                            }
                        }
                    }
                });
            });
        });
    }

    /**
     * With minPwdLength 8, "Abcdef1!" passes, "abcdef1!" fails for lack of an uppercase letter,
     * and "Ab1!" fails on length; a 33-character password fails the 32 cap.
     */
    private boolean isValidPassword(String password) {
        // Requires lowercase, uppercase, numeric and symbol characters and a length of minPwdLength to 32
        String regex = "^(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9])(?=.*[^a-zA-Z0-9]).{" + minPwdLength + ",32}$";
        // matches() must cover the whole string. The password was trimmed first, so leading and
        // trailing spaces neither count toward the minPwdLength to 32 length nor serve as the symbol.
        return password.matches(regex);
    }

    /**
     * Explains the password rules in a modal dialog that the OK button simply dismisses.
     */
    private void showPasswordValidationErrorDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.password_validation_title)
                .setMessage(R.string.password_validation_message)
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Shows the splash again and resyncs back-press interception; a missing view is tolerated.
     */
    private void showSignupSplashLayout() {
        View vLogoText = findViewById(R.id.signup_splash_layout);
        if (vLogoText!= null) {
            vLogoText.setVisibility(View.VISIBLE);
            syncPredictiveBackState();
        }
    }


    /**
     * The password argument is already a digest; the stored host and port are updated before the
     * request is built.
     */
    private void signup(String emailAddress, String password, String firstName, String lastName, String dialingCode, String phoneNumber, String hostNameAndPort, String token) {
        // A value such as "name:443" writes both host and port, a value without a colon writes
        // only the host, and an empty value writes neither.
        if (!hostNameAndPort.equals("")) {
            String[] items = hostNameAndPort.split(":");
            prefs.write("lanvodex_host_name", items[0]);
            if (items.length == 2) {
                prefs.write("lanvodex_port", items[1]);
            }
        }

        String uuid = Utils.getInstallId();

        try {
            JSONObject args = createSignupRequestJSON(emailAddress, password, firstName, lastName, dialingCode, phoneNumber, uuid, suggestedUserId, token);
            // The connecting dialog goes under the "dialog" tag so the error handlers can find and
            // replace it.
            if (!isFinishing()) showConnectingDialog();
            SessionManagerRequest request = createSignupRequest(args);

            // In case of failure, this dialog will be updated by didFailWithError
            int reqStatus = SessionManager.getInstance().request(request).getStatus();
            // When the session manager reports that the same request is already running, a JSON
            // error is built so handle_signup_error shows "Signup already in progress".
            if (reqStatus == SessionManagerRequest.STATUS_EXECUTING_BY_OTHER) {
                JSONObject response = new JSONObject();
                response.put("error", "Signup already in progress");
                handle_signup_error(SessionManagerRequest.STATUS_EXECUTING_BY_OTHER, response.toString());
            }
        } catch (Exception ex) {
            ErrorReporter.report(ex);
        }
    }

    /**
     * The connecting dialog is cancelable and stored under "dialog", the single slot every dialog
     * on this screen uses.
     */
    private void showConnectingDialog() {
        LoginLanding.LoginLandingDialogFragment frag = new LoginLanding.LoginLandingDialogFragment();
        frag.setFragmentType(LoginLanding.LoginLandingDialogFragment.DIALOG_CONNECTING);
        frag.setCancelable(true);
        frag.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * The delegate is this activity and the retry limit is 1; the message id "signup" labels the
     * request.
     */
    @NonNull
    private SessionManagerRequest createSignupRequest(JSONObject args) {
        SessionManagerRequest request = new SessionManagerRequest();
        request.setEndpoint("2/cs/signup");
        request.setPostBody(args.toString());
        request.setDelegate(this);
        request.setMessageId("signup");
        request.setRetryLimit(1);
        return request;
    }

    /**
     * Builds the sign-up body; suggested_user_id is added only when non-empty, and every other key
     * is always present.
     */
    @NonNull
    private static JSONObject createSignupRequestJSON(String emailAddress, String password, String firstName, String lastName, String dialingCode, String phoneNumber, String uuid, String user_id, String token) throws JSONException {
        JSONObject args = new JSONObject();
        args.put("first", firstName);
        args.put("last", lastName);
        args.put("email", emailAddress);
        if (!TextUtils.isEmpty(user_id)) {
            args.put("suggested_user_id", user_id);
        }
        args.put("clienthash", password);
        args.put("client_version", "5.3.12.23230");
        args.put("system_name", "Android");
        args.put("system_version", String.valueOf(Build.VERSION.RELEASE));
        args.put("model", Build.MODEL);
        args.put("phone", phoneNumber);
        args.put("dialing_code", dialingCode);
        args.put("country_iso", Utils.getMyCountryISO());
        args.put("locale", Locale.getDefault().toString());
        args.put("lang", Locale.getDefault().getLanguage());
        // Time fields are added by SessionManager rather than built here.
        SessionManager.decorateJSONWithTimeFields(args);
        args.put("server_config_variation", ConfigsFromServerUtil.getConfigOptionFromServerString(ConfigsFromServerUtil.NUX_CONFIG, "variation_key", "none"));
        args.put("uuid", uuid);
        args.put("recaptcha_response", token);
        return args;
    }

    /**
     * Handles the JSON reply to the sign-up request by supplying the screen's side effects to
     * processSignupResponse.
     */
    @Override
    public void didReceiveJSONObject(SessionManagerRequest req, JSONObject content) {
        // If this is a new sign up, track a mixpanel event and init the first time flags
        String user_id = sharedPref.getString("suggested_user_id", "");

        // The comparison id comes from shared preferences with "" as the default, not from the
        // suggestedUserId field, so an id that arrived only through the intent is not compared.
        processSignupResponse(content, user_id, new SignupResponseCallbacks() {
            @Override
            public void postEnableSignupButton() {
                runOnUiThread(() -> toggleSignupButton(true));
            }

            @Override
            public void clearReferrerPrefs() {
                sharedPref.edit().remove("thread_id").remove("suggested_user_id").apply();
            }

            @Override
            public void trackBornAndSignupEvents() {
                trackSignupMixpanelEvent();
            }

            @Override
            public void initFirstTimeUserPrefs() {
                prefs.writeInt("first_time_mixpanel_flags", 0);
                prefs.writeBoolean("welcome_page_shown", false);
            }
        });
    }

    /**
     * Static and callback-driven so tests can check the decisions without an activity: enable the
     * button first, then act only when args.new_user_created is true.
     */
    @VisibleForTesting
    static void processSignupResponse(JSONObject content, String suggestedUserId,
                                      SignupResponseCallbacks callbacks) {
        // The button step has its own try so a runtime failure there cannot block the new-user
        // handling below.
        try{
            callbacks.postEnableSignupButton();
        } catch (RuntimeException runtimeException) {
            // ignore this runtime exception.
        }

        // A reply without an "args" object throws and is ignored, so nothing beyond the button
        // step happens.
        try {
            JSONObject args = content.getJSONObject("args");
            boolean newUser = args.optBoolean("new_user_created");
            String userId = args.optString("user_id");
            if (newUser) {
                // Suggested id "42" with created id "42" keeps the referrer prefs; created id "57"
                // clears them, and an empty suggested id never clears.
                if (!TextUtils.isEmpty(suggestedUserId) && !suggestedUserId.equals(userId)) {
                    // remove referer thread id, as this user is different
                    callbacks.clearReferrerPrefs();
                }

                // send mixpanel event
                callbacks.trackBornAndSignupEvents();

                // set first time flag and welcome page flag
                callbacks.initFirstTimeUserPrefs();
            }
        } catch (JSONException e) {
            // ignore
        }
    }

    /**
     * Side effects of a sign-up reply, split out so processSignupResponse can run with test
     * doubles.
     */
    @VisibleForTesting
    interface SignupResponseCallbacks {
        void postEnableSignupButton();
        void clearReferrerPrefs();
        void trackBornAndSignupEvents();
        void initFirstTimeUserPrefs();
    }

    /**
     * Does nothing before the button is found or once the activity is finishing, so late callbacks
     * cannot touch a closing screen.
     */
    final void toggleSignupButton(boolean enable) {
        if (signupButton != null) {
            if (!isFinishing()) {
                signupButton.setEnabled(enable);
            }
        }
    }

    /**
     * Sends "$born" and then "/signup"; the same object is reused, so "/signup" also carries
     * login_type.
     */
    final void trackSignupMixpanelEvent() {
        JSONObject trackEventObject = new JSONObject();
        try{
            trackEventObject.putOpt("login_type","email");
            LanvodexApplication.getInstance().trackMixPanelEvent("$born",trackEventObject);
            String existingOrPreferredEmail = Utils.getPrefferedEmailAddressFromPhone();
            // True when the device has no preferred email or the submitted email differs from it.
            boolean hasEditEmail = TextUtils.isEmpty(existingOrPreferredEmail) || !existingOrPreferredEmail.equals(fieldEmail);
            // True when no name was prefilled or the submitted name differs from the prefilled
            // one.
            boolean hasEditName = TextUtils.isEmpty(savedName) || !nameSent.equals(savedName);
            boolean hasPhoneNumber = !fieldPhone.isEmpty();
            trackEventObject.putOpt("hasEditEmail",hasEditEmail);
            trackEventObject.putOpt("hasEditName",hasEditName);
            trackEventObject.putOpt("hasPhoneNumber",hasPhoneNumber);
            LanvodexApplication.getInstance().trackMixPanelEvent("/signup",trackEventObject);
        } catch (JSONException ignored) {
        }
    }

    /**
     * After the sign-up request succeeds, starts a session with the stored email and digest; a
     * nested delegate handles that session's outcome.
     */
    @Override
    public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest req, int statusCode, String rawResponse) {
        try {
            // The nested delegate holds the activity weakly so a slow session start does not keep
            // a closed screen alive.
            final WeakReference<Activity> activityRef = new WeakReference<>(this);
            RVNetClientDelegate delegate = new SimpleRVNetClientDelegate() {
                @Override
                public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest req, int statusCode, String rawResponse) {
                    // The matched-contacts follow-up runs on the internal service, off the thread
                    // that delivered the session result.
                    internalService.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                boolean showMatchedContactsAfterSignup = ConfigsFromServerUtil.getConfigOptionFromServerBoolean(ConfigsFromServerUtil.NUX_CONFIG, "show_matched_contacts_page", false);
                                JSONArray activityFlow = ConfigsFromServerUtil.getConfigOptionFromServerJSONArray(ConfigsFromServerUtil.NUX_CONFIG, "activity_flow");
                                // The follow-up is sent when either the boolean option is true or
                                // any entry of activity_flow contains "matched_contacts", checked
                                // by joining the array with commas.
                                boolean activityFlowHasMatchedContacts = activityFlow != null && activityFlow.join(",").contains("matched_contacts");
                                if (showMatchedContactsAfterSignup || activityFlowHasMatchedContacts) {
                                    // send empty accepted and rejected contact lists
                                    JSONObject matchedContactsJSON = new JSONObject();
                                    SessionManagerRequest request = new SessionManagerRequest();
                                    request.setEndpoint("1/cs/send_matched_contact");
                                    request.addQueryArg("Rv_session_key", SessionManager.getInstance().getSessionKey());
                                    JSONArray acceptedArray = new JSONArray();
                                    matchedContactsJSON.putOpt("accepted", acceptedArray);
                                    JSONArray rejectedArray = new JSONArray();
                                    matchedContactsJSON.putOpt("rejected", rejectedArray);
                                    matchedContactsJSON.putOpt("user_id", SessionManager.getInstance().getUserId());
                                    request.setPostBody(matchedContactsJSON.toString());
                                    request.setDelegate(new SimpleRVNetClientDelegate());
                                    request.setEphemeral(true);
                                    request.setRetryLimit(1);
                                    SessionManager.getInstance().request(request);
                                }
                            }catch (JSONException ignored){
                                //ignored the exception
                            }
                        }
                    });

                    // Track freshly sign up user
                    LanvodexApplication.getInstance().getPreferences().writeBoolean("new_signed_up_user", true);

                    // The chat list opens only if the activity still exists and is not finishing;
                    // the new-user flag above is written either way.
                    Activity activity = activityRef.get();
                    if (activity != null && !activity.isFinishing()) {
                        LoginLanding.launchChatlist("LanvodexSignup.SIGNUP", activity);
                    }
                    return null;
                }

                // Session start failures: no-network and negative codes show the connection
                // message, other codes the login error, and every case except ERR_NO_NETWORK
                // cancels the request.
                @Override
                public void didFailWithError(SessionManagerRequest req, String errorMessage, int statusCode) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String errorText;
                            if (statusCode == Constants.ERR_NO_NETWORK) {
                                errorText = getString(R.string.could_not_connect_to_server);
                            } else if (statusCode == Constants.ERR_CANNOT_CONTACT_SERVER) {
                                errorText = getString(R.string.could_not_connect_to_server);
                                req.setCancelled(true);
                            } else if (statusCode < 0) {
                                errorText = getString(R.string.could_not_connect_to_server);
                                req.setCancelled(true);
                            } else {
                                errorText = getString(R.string.login_error);
                                req.setCancelled(true);
                            }

                            // Removing the old "dialog" with commitAllowingStateLoss lets this run
                            // even after state was saved, then the error dialog takes its place.
                            if (!isFinishing()) {
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
                                if (prev != null)
                                    fragmentTransaction.remove(prev);
                                // The error dialog re-enables the signup button only when it is
                                // cancelled.
                                fragmentTransaction.commitAllowingStateLoss();

                                if (!TextUtils.isEmpty(errorText)) {
                                    LoginLanding.LoginLandingDialogFragment frag = new LoginLanding.LoginLandingDialogFragment();
                                    frag.setFragmentType(errorText, false);
                                    frag.setMyOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            toggleSignupButton(true);
                                        }
                                    });
                                    frag.show(getSupportFragmentManager(), "dialog");
                                }
                            }
                        }
                    });
                }
            };
            // Any exception while starting the session is swallowed, and the method always returns
            // null.
            SessionManager.getInstance().startSessionWithLanvodex(delegate, fieldEmail, fieldPassword);
        } catch (Exception ex) {
        }

        return null;
    }

    @Override
    public void didSuccessfullyConnect(SessionManagerRequest req) {

    }

    @Override
    public void didReceiveChunk(SessionManagerRequest req, int byteCount, byte[] bytes) {

    }

    /**
     * Handles a failed sign-up request: re-enables the button, reports the error, shows a dialog,
     * then cancels the request and tracks the raw message.
     */
    @Override
    public void didFailWithError(SessionManagerRequest req, String errorMsg, int statusCode) {
        runOnUiThread(() -> toggleSignupButton(true));
        if (!isFinishing()) {
            String errorString = "Signup Error: " + errorMsg;
            ErrorReporter.report(new Exception(errorString));
            // A null or empty server message falls back to the reCAPTCHA error text in the dialog.
            if (errorMsg != null && !StringUtils.isEmpty(errorMsg)) {
                runOnUiThread(new SignupFailTask(statusCode, errorMsg));
            } else {
                runOnUiThread(new SignupFailTask(statusCode,getString(R.string.signup_recaptcha_error)));
            }
        }

        // Cancel and tracking run even while finishing, so the error is recorded even when no
        // dialog appears.
        req.setCancelled(true);
        trackSignupErrorMixpanelEvent(errorMsg);
    }

    /**
     * Runs on the UI thread with the code and message captured at failure time, choosing between
     * the connection dialog and the server-message dialog.
     */
    private final class SignupFailTask implements Runnable {
        private int code;
        private String error;

        public SignupFailTask(int code, String error) {
            this.code = code;
            this.error = error;
        }
        @Override
        public void run() {
            toggleSignupButton(true);

            if (isCannotReachServerProblem(code)) {
                showFailedConnectDialogFragment();
            } else {
                handle_signup_error(code, error);
            }
        }
    }

    /**
     * Sends "/signup/error" even if putting the message fails, so the event still goes out with an
     * empty object.
     */
    private void trackSignupErrorMixpanelEvent(String error) {
        JSONObject trackEventObject = new JSONObject();
        try {
            trackEventObject.put("error", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LanvodexApplication.getInstance().trackMixPanelEvent("/signup/error", trackEventObject);
    }

    /**
     * Replaces any dialog under "dialog" with the failed-connect one, allowing state loss so it
     * works after state is saved.
     */
    private void showFailedConnectDialogFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null)
            fragmentTransaction.remove(prev);
        fragmentTransaction.commitAllowingStateLoss();

        LoginLanding.LoginLandingDialogFragment frag = new LoginLanding.LoginLandingDialogFragment();
        frag.setFragmentType(LoginLanding.LoginLandingDialogFragment.DIALOG_FAILED_CONNECT);
        frag.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Accepts either a JSON string with an "error" key or plain text; {"error":"Signup already in
     * progress"} shows that sentence, while plain text that is not JSON is shown as given.
     */
    private void handle_signup_error(int code, String error) {
        String errorMessage = null;

        try {
            // Plain text makes this throw, leaving errorMessage null so the original text is used.
            JSONObject response = new JSONObject(error);
            errorMessage = response.optString("error");
        } catch (JSONException e) {
            // we will send the original signup error in this case.
        }

        if (!isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null)
                fragmentTransaction.remove(prev);
            fragmentTransaction.commit();

            LoginLanding.LoginLandingDialogFragment frag = new LoginLanding.LoginLandingDialogFragment();
            // The parsed "error" wins; when both it and the raw text are empty, the email-in-use
            // message is shown.
            if (!TextUtils.isEmpty(errorMessage)) {
                error = errorMessage;
            } else if (TextUtils.isEmpty(error)) {
                error = getString(R.string.email_in_use);
            }

            frag.setFragmentType(error, false);
            frag.show(getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * Any negative code counts as a connection problem, so SignupFailTask sends it to the
     * failed-connect dialog.
     */
    private static boolean isCannotReachServerProblem(int code) {
        return (code == Constants.ERR_NO_NETWORK) || (code == Constants.ERR_CANNOT_CONTACT_SERVER) || ((code < 0));
    }

    /**
     * Sends an analytics event and opens LoginLanding, passing along this screen's intent extras.
     */
    private final class LoginButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            LanvodexApplication.getInstance().trackMixPanelEvent("/login",null);
            Intent intentMsg = new Intent(v.getContext(), LoginLanding.class);
            intentMsg.putExtras(getIntent());
            startActivity(intentMsg);
        }
    }

    /**
     * Handles taps on a field that already has focus, when the focus listener does not fire again:
     * hides the splash and shows the action bar.
     */
    private final class LoginFieldClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(v.hasFocus()) {
                if (splashLayout.getVisibility() == View.VISIBLE) {
                    splashLayout.setVisibility(View.GONE);
                    syncPredictiveBackState();
                }
                if (actionBar != null && !actionBar.isShowing()) {
                    actionBar.show();
                }
            }
        }
    }

    /**
     * On focus gain hides the splash, shows the action bar and, once only, moves the email field
     * down.
     */
    private final class SignupFieldFocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean focused) {
            if (focused){
                if(splashLayout.getVisibility() == View.VISIBLE) {
                    splashLayout.setVisibility(View.GONE);
                    syncPredictiveBackState();
                }

                if(actionBar != null) {
                    if(!actionBar.isShowing())
                        actionBar.show();
                }

                if (emailField != null && emailField.getView() != null) {
                    View emailFieldView = emailField.getView();
                    ViewGroup.LayoutParams layoutParams = emailFieldView.getLayoutParams();
                    // The shift applies only when the layout params support margins and
                    // isLesserThanVanillaIceCream is false.
                    if (layoutParams instanceof ViewGroup.MarginLayoutParams && !BuildConfigUtil.Companion.isLesserThanVanillaIceCream() && !viewAdjustAlreadyApplied) {
                        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                        float scale = emailFieldView.getResources().getDisplayMetrics().density;
                        // 56 dp converted to pixels: density 2.0 adds 112 px and density 2.75 adds
                        // 154 px to the existing top margin.
                        int topMargin = Math.round(56 * scale);
                        marginLayoutParams.topMargin += topMargin;
                        emailFieldView.setLayoutParams(marginLayoutParams);
                        viewAdjustAlreadyApplied = true;
                    }
                }
            }
        }
    }
}
