/*
 * Runs the SSO sign-in screen. It checks the typed email against EMAIL_REGEX and asks the server
 * for the user's SSO provider, with the reply going to SsoProviderCallback. That callback sets
 * redirectUrl and loads the provider's page in the WebView. When a loaded page's URL starts with
 * redirectUrl, its query string is handed to SessionManager.startSessionWithSSO, with the reply
 * going to StartSessionCallback. Progress and error messages go through one dialog fragment under
 * the tag "sso_dialog", which showDialogFragment replaces each time it is called.
 */
package com.norvibex.lanvodex.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norvibex.lanvodex.Network.RVNetClientDelegate;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.uibaseclasses.LanvodexDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class SSOLoginLanding extends LanvodexActivity {
    public static final String EMAIL_REGEX = "[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?";
    static RVLog logger = new RVLog("SSOLoginLanding");
    private TextView email;
    private ProgressBar webProgress;
    WebView webView;
    /**
     * Filled from the "redirect_url" key by SsoProviderCallback before it loads the provider page;
     * onPageFinished tests each finished URL against it as a prefix.
     */
    String redirectUrl;

    RVNetClientDelegate ssoProviderCallback;
    RVNetClientDelegate startSessionCallback;

    public SSOLoginLanding() {
        super();
        // Both callbacks keep a reference to this activity and are reused for every request made
        // from this screen.
        ssoProviderCallback = new SsoProviderCallback(this);
        startSessionCallback = new StartSessionCallback(this);
    }

    //////////////////////////////////////////////
    //
    //  Activity overrides
    //
    //////////////////////////////////////////////

    public void onCreate(@Nullable Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is set, so it comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sso_login_landing);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        email = findViewById(R.id.sso_ll_email);
        email.setOnEditorActionListener((v, actionId, event) -> {
            // IME_NULL covers the Enter key of a hardware keyboard. Returning true consumes the
            // key so it runs the same doLogin as the button.
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_NULL) {
                doLogin();
                return true;
            }
            return false;
        });
        webView = findViewById(R.id.sso_ll_webView);
        // The provider's pages run in this WebView with JavaScript and DOM storage enabled.
        // LOAD_NO_CACHE fetches every page from the network instead of the cache.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webProgress = findViewById(R.id.sso_ll_progressBar);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar reappears on any progress below 100 and hides at 100. A value of 40
                // shows it at 40, and the next value of 100 hides it.
                if(newProgress < 100 && webProgress.getVisibility() == View.GONE)
                {
                    webProgress.setVisibility(View.VISIBLE);
                }
                webProgress.setProgress(newProgress);

                if(newProgress == 100)
                {
                    webProgress.setVisibility(View.GONE);
                }
            }
        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Giving the WebView focus on touch down and up lets form fields in the page take
                // keyboard input. Returning false still lets the WebView handle the touch itself.
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation, redirects included, stays inside this WebView. Returning true
                // tells the WebView the host has handled the load.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String urlString) {
                // A finished URL such as redirectUrl + "?code=abc&state=1" means the provider flow
                // is over, and the session is started from it.
                if (urlString.startsWith(redirectUrl)) {
                startSSOSession(view, urlString);
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load failure reported through this overload shows the external-server error
                // dialog.
                showDialogFragment(SSOLoginLandingDialogFragment.DIALOG_EXTERNAL_SERVER_ERROR);

            }

            @SuppressWarnings("ConstantConditions")
            private void startSSOSession(WebView view, String urlString) {
                // The WebView and bar are hidden first so that onBackPressed treats the screen as
                // back on the email form.
                view.setVisibility(View.GONE);
                webProgress.setVisibility(View.GONE);

                // Everything after the first '?' is sent on, so "R?code=abc&state=1" gives
                // "code=abc&state=1". With no '?', indexOf gives -1 and substring(0) passes the
                // whole URL.
                int codeIndex = urlString.indexOf('?');
                String query = urlString.substring(codeIndex + 1);
                try {
                    // The connecting dialog goes up before the request. An exception from
                    // startSessionWithSSO is routed into the same failure path with code -1.
                    showDialogFragment(SSOLoginLandingDialogFragment.DIALOG_CONNECTING);
                    SessionManager.getInstance().startSessionWithSSO(startSessionCallback, query);
                } catch (Exception e) {
                    JSONObject error = new JSONObject();
                    try {
                        error.put("error", "Business login, could not start session");
                        error.put("code", -1);
                    } catch (JSONException ex) {
                        // something very wrong
                    }
                    // With -1, StartSessionCallback takes one of its branches that each show
                    // DIALOG_FAILED_CONNECT, so the JSON body built above is not displayed.
                    startSessionCallback.didFailWithError(null, error.toString(), -1);
                }
            }
        });

        Button loginButton = findViewById(R.id.sso_ll_login_button);
        loginButton.setOnClickListener(v -> doLogin());
        ImageView icon = findViewById(R.id.sso_ll_titleBarIcon);
        // A business user gets the theme's loginLogoV4B drawable and a pro user gets
        // loginLogoVPro; business is checked first. Otherwise the layout's own icon stays.
        // lanvodexTheme and lanvodexAttrValue come from LanvodexActivity.
        if (LanvodexApplication.getInstance().isBusinessUser()) {
            lanvodexTheme.resolveAttribute(R.attr.loginLogoV4B, lanvodexAttrValue, true);
            icon.setImageResource(lanvodexAttrValue.resourceId);
        } else if (LanvodexApplication.getInstance().getFeatureManager().isLanvodexProUser()) {
            lanvodexTheme.resolveAttribute(R.attr.loginLogoVPro, lanvodexAttrValue, true);
            icon.setImageResource(lanvodexAttrValue.resourceId);
        }
    }

    public void onBackPressed() {
       // Back leaves the activity only when both the WebView and the bar are hidden. Otherwise the
       // press stops the load and hides them, which returns the user to the email form.
       if (webView.getVisibility() == View.GONE && webProgress.getVisibility() == View.GONE ) {
            super.onBackPressed();
        } else {
            if (webView.getVisibility() == View.VISIBLE) {
                webView.stopLoading();
                webView.setVisibility(View.GONE);
            }

           if (webProgress.getVisibility() == View.VISIBLE) {
               webProgress.setVisibility(View.GONE);
           }
        }
    }
    /////////////////////////////////////////////
    //
    //  Layout actions methods
    //
    //////////////////////////////////////////////


    final void showDialogFragment(int num) {
        // The dialog is skipped while the activity is finishing. commitAllowingStateLoss lets the
        // commit go through even after state has been saved, at the cost that the change may not
        // survive a restore.
        if (!isFinishing()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The same tag is used by removeDialogFragment and by both callbacks. Removing the old
            // fragment in the same transaction keeps at most one SSO dialog attached.
            String TAG_SSO_DIALOG = "sso_dialog";
            Fragment prev = getSupportFragmentManager().findFragmentByTag(TAG_SSO_DIALOG);
            if (prev != null) {
                ft.remove(prev);
            }

            // Create and show the dialog.
            SSOLoginLandingDialogFragment newFragment = new SSOLoginLandingDialogFragment();
            newFragment.setFragmentType(num);
            ft.add(newFragment, TAG_SSO_DIALOG);
            ft.commitAllowingStateLoss();
        }
    }

    final void removeDialogFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The cast relies on every fragment added under this tag being an
        // SSOLoginLandingDialogFragment, which holds for all adds made in these files.
        SSOLoginLandingDialogFragment prev =
                (SSOLoginLandingDialogFragment) getSupportFragmentManager().
                        findFragmentByTag("sso_dialog");
        if (prev != null) {
            prev.dismiss();
            ft.remove(prev);
        }
        ft.commit();
    }

    //////////////////////////////////////////////
    //
    //  Private helper methods
    //
    //////////////////////////////////////////////

    private void doLogin() {
        // An invalid email only shows a toast and sends no request. A valid one shows the
        // connecting dialog and queries "3/cs/sso_provider" with the email, and the reply goes to
        // ssoProviderCallback.
        LanvodexApplication.getInstance().trackMixPanelEvent("/landing/sso_login_clicked", null);
        String emailText = email.getText().toString().trim();
        boolean validEmail = !TextUtils.isEmpty(emailText) && emailText.matches(EMAIL_REGEX);
        if (!validEmail) {
            Toast.makeText(LanvodexApplication.getContext(),
                    getString(R.string.signup_error_email),
                    Toast.LENGTH_LONG).show();
            return;
        }
        showDialogFragment(SSOLoginLandingDialogFragment.DIALOG_CONNECTING);
        SessionManagerRequest request = new SessionManagerRequest();
        request.setEndpoint("3/cs/sso_provider");
        request.addQueryArg("email", emailText);
        request.setDelegate(ssoProviderCallback);
        SessionManager.getInstance().request(request);
    }

    /////////////////////////////////////////////
    //
    //  DialogFragment
    //
    //////////////////////////////////////////////

    public static class SSOLoginLandingDialogFragment extends LanvodexDialogFragment {
        /**
         * These codes are stored under "num" by the int overload of setFragmentType and select the
         * text in onCreateView.
         */
        static public final int DIALOG_CONNECTING = 1;
        static public final int DIALOG_FAILED_CONNECT = 2;
        static public final int DIALOG_EXTERNAL_SERVER_ERROR = 3;
        static public final int DIALOG_LANVODEX_SERVER_INVALID_RESPONSE = 4;
        public static final String TAG_SSO_DIALOG = "sso_dialog";
        String message;
        boolean showProgress;
        int mNum;

        /**
         * Called from onCancel before the base class handles the cancel.
         */
        private DialogInterface.OnCancelListener cancelListener;

        public void setMyOnCancelListener(@NonNull DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
        }

        /**
         * Each setFragmentType overload replaces the whole arguments bundle, so the last call
         * wins. This one stores only "num".
         */
        public void setFragmentType(int num) {
            Bundle args = new Bundle();
            args.putInt("num", num);
            setArguments(args);
        }

        /**
         * This dialog has no other way to report a cancel to its caller, so the optional listener
         * runs first.
         */
        public void onCancel(@NonNull DialogInterface dialog) {
            if (cancelListener != null) {
                cancelListener.onCancel(dialog);
            }
            super.onCancel(dialog);
        }

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The style has to be set in onCreate, before the dialog is built.
            setStyle(STYLE_NO_TITLE, R.style.Widget_Lanvodex_Dialog);
        }

        public void setFragmentType(@NonNull String message, boolean showProgress) {
            Bundle args = new Bundle();
            args.putString("message", message);
            // No "num" is stored here, so getInt("num") in onCreateView returns 0 and the default
            // branch shows this message.
            args.putBoolean("progress", showProgress);
            this.setArguments(args);
        }

        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.lanvodex_progress_dialog_fragment, container, false);
            TextView textView = v.findViewById(R.id.df_textView);
            ProgressBar progressBar = v.findViewById(R.id.df_progressBar);
            LinearLayout actions = v.findViewById(R.id.df_dialogActions);
            Button ok = v.findViewById(R.id.df_actionButton);
            // The OK button sits in the actions row, which is shown only when no progress spinner
            // is shown.
            ok.setOnClickListener(v1 -> getDialog().dismiss());
            // One of the setFragmentType overloads must have been called before the fragment is
            // added, or getArguments has nothing to read.
            mNum = getArguments().getInt("num");
            switch (mNum) {
                case DIALOG_CONNECTING: {
                    message = getResources().getString(R.string.contacting_server);
                    // The connecting dialog cannot be dismissed by the user. It stays until
                    // removeDialogFragment removes it or showDialogFragment replaces it.
                    setCancelable(false);
                    showProgress = true;
                    break;
                }
                case DIALOG_FAILED_CONNECT: {
                    message = getString(R.string.could_not_connect_to_server);
                    showProgress = false;
                    break;
                }
                case DIALOG_EXTERNAL_SERVER_ERROR: {
                    message = getString(R.string.could_not_connect_to_external_server);
                    showProgress = false;
                    break;
                }
                case DIALOG_LANVODEX_SERVER_INVALID_RESPONSE: {
                    message = getString(R.string.server_invalid_response);
                    showProgress = false;
                    break;
                }
                default: {
                    message = getArguments().getString("message");
                    showProgress = getArguments().getBoolean("progress");
                }
            }
            textView.setText(message);
            // The spinner and the action row are mutually exclusive: a progress dialog has no
            // button, and a message dialog has the OK button.
            if (showProgress) {
                progressBar.setVisibility(View.VISIBLE);
                actions.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.GONE);
                actions.setVisibility(View.VISIBLE);
            }
            return v;
        }
    }

}
