/*
 * Rebuilds the join request for endpoint 2/join_lanvodex and sends it, all off the calling thread.
 * The outer run only posts work to SessionManager.executor. That task resets the renew state,
 * picks the login method and fetches the current FCM token. When the token arrives, the call goes
 * straight to makeJoinLanvodexCall, or first through a background SSO refresh for the okta_sso
 * method. An SSO refresh failure, or any exception from the call made after a refresh, logs the
 * user out.
 */
package com.norvibex.lanvodex.Network;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.norvibex.lanvodex.CloudMessaging.FCMUtils;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.login.SSOUtils;

import org.json.JSONObject;

/**
 * Rebuilds joinLanvodexRequest and calls 2/join_lanvodex; ev is passed through to makeJoinLanvodexCall
 * unchanged.
 */
class JoinLanvodexRenewRunnable implements Runnable
{
    /**
     * Shared session state: the task writes joinLanvodexRenewTask, timelineMessageCount and
     * joinLanvodexRequest on it and reads joinLanvodexGUIRequest and prefs.
     */
    final SessionManager sessionManager;
    final int ev;

    JoinLanvodexRenewRunnable( SessionManager sessionManager, int ev ){
        this.sessionManager = sessionManager;
        this.ev = ev;
    }

    @Override
    public void run()
    {
        // The caller's thread returns at once; all the reset and token work runs on the shared
        // executor.
        SessionManager.executor.execute( new Runnable() {
            @Override
            public void run() {

                // Resets the renew task and message count, and replaces joinLanvodexRequest before
                // the token is fetched.
                sessionManager.joinLanvodexRenewTask = null;
                sessionManager.timelineMessageCount = 0;
                sessionManager.joinLanvodexRequest = (new SessionManagerRequest());
                // A pending GUI request supplies the method; otherwise the stored "login_method"
                // preference is used, defaulting to "email". It is fixed once here, so both
                // callbacks below see the same value.
                final String method = sessionManager.joinLanvodexGUIRequest != null? sessionManager.joinLanvodexGUIRequest.method : sessionManager.prefs.read("login_method", "email");
                sessionManager.joinLanvodexRequest.setLoginMethod(method);
                sessionManager.joinLanvodexRequest.setEndpoint("2/join_lanvodex");

                {
                    // The rest of the flow happens in this completion callback, so nothing below
                    // runs until the token lookup finishes.
                    FCMUtils.getCurrentFCMToken(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            // On a failed lookup the token stays empty and the join still goes
                            // ahead after the failure is logged and reported.
                            String token = "";
                            if( !task.isSuccessful() ) {
                                SessionManager.logger.error( "FCM token retrieval failed" );
                                ErrorReporter.report(new Exception("FCM token retrieval failed"));
                            }
                            else {
                                token = task.getResult();
                            }
                            // Only the okta_sso method with no GUI request pending refreshes SSO
                            // first. A GUI-started okta_sso join takes the else branch with an
                            // empty access token.
                            if( method.equals("okta_sso") && sessionManager.joinLanvodexGUIRequest == null ) {
                                // The token is copied into a final local so the lambdas below can
                                // capture it.
                                final String finalToken = token;
                                SSOUtils.INSTANCE.refreshFromBackground(LanvodexApplication.getContext(), accessToken -> {
                                    LanvodexApplication.getInstance().trackMixPanelEvent("/okta_token_refresh_success", new JSONObject());
                                    SessionManager.logger.error("OKTA: onSuccess");
                                    // Goes back onto the executor; any exception from
                                    // makeJoinLanvodexCall logs the user out.
                                    SessionManager.executor.execute(() -> {
                                        try {
                                            sessionManager.makeJoinLanvodexCall(method, finalToken, accessToken, ev);
                                        } catch (Exception e) {
                                            LanvodexApplication.getInstance().trackMixPanelEvent("/okta_sdk_error", SSOUtils.INSTANCE.getAnalyticsPropsForExceptionInSSOFlow(e));
                                            SessionManager.logger.error("OKTA: onSuccess failed " + e.getMessage());
                                            if (SSOUtils.INSTANCE.isLastLoginMethodOktaSSO()) {
                                                LanvodexApplication.getInstance().trackMixPanelEvent("/okta_logout_join_lanvodex_fail", new JSONObject());
                                            }
                                            sessionManager.logoutUser();
                                            ErrorReporter.report(e);
                                            SessionManager.logger.error(UtilsTrace.printStackTrace(e));
                                        }
                                    });
                                    return null;
                                }, () -> {
                                    // Refresh failure ends the session via logoutUser. Any
                                    // exception thrown while doing so is reported and logged here
                                    // rather than leaving the callback.
                                    try {
                                        LanvodexApplication.getInstance().trackMixPanelEvent("/okta_token_refresh_fail", new JSONObject());
                                        SessionManager.logger.error("OKTA: onError ");
                                        if (SSOUtils.INSTANCE.isLastLoginMethodOktaSSO()) {
                                            LanvodexApplication.getInstance().trackMixPanelEvent("/okta_logout_join_lanvodex_fail", new JSONObject());
                                        }
                                        sessionManager.logoutUser();
                                    } catch (Exception e) {
                                        LanvodexApplication.getInstance().trackMixPanelEvent("/okta_sdk_error", SSOUtils.INSTANCE.getAnalyticsPropsForExceptionInSSOFlow(e));
                                        SessionManager.logger.error("OKTA: onError failed " + e.getMessage());
                                        ErrorReporter.report(e);
                                        SessionManager.logger.error(UtilsTrace.printStackTrace(e));
                                    }
                                    return null;
                                });
                            } else {
                                final String finalToken = token;
                                // Non-SSO methods, and SSO joins started from the GUI, pass an
                                // empty access token and run the call back on the executor.
                                SessionManager.executor.execute(() -> sessionManager.makeJoinLanvodexCall(method, finalToken, "", ev));
                            }
                        }
                    });
                }

            }
        });

    }
}
