/*
 * Contract for the session manager. It covers starting a session by Facebook, password, SSO token
 * or Okta SSO; app visibility and wake signals; renewal, logout and stored credentials; sending
 * queued, persistent or direct requests; and cancelling them.
 */
package com.norvibex.lanvodex.Network;

import androidx.annotation.NonNull;

import com.squareup.okhttp.Response;

import java.util.Collection;

public interface SessionManagerInterface
{
    public void startSessionWithFacebook( RVNetClientDelegate delegate , String fbUsername , boolean flag);
    public void startSessionWithLanvodex( RVNetClientDelegate delegate , String username , String password );
    public void startSessionWithSSO(RVNetClientDelegate delegate, String token );
    public void startSessionWithOktaSSO(RVNetClientDelegate delegate, String method, String idToken, String email, String name, String provider);
    public void applicationIsInvisible();
    public void applicationIsVisible();
    public void wakeMeUp( String signalAsString );
    public void forceRenewSession();
    public void logoutUser();
    public void clearLoginCredentials();
    public boolean hasLoginCredentials();
    public String getUserId();
    public String getSessionKey();
    public SessionManagerRequest request(SessionManagerRequest request );
    public void persistentRequest(SessionManagerRequest request );
    public void setUpdatesChannelTTLBg( int seconds );
    public void stopSession( boolean isStayOffline );
    public String getConnectivityText();
    public boolean isMyUsername( String username );
    /**
     * Direct request paths that return the Response. The doLogout overload and the variant without
     * a session key take the flag explicitly.
     */
    public Response getResponse(@NonNull SessionManagerRequest joinChatRequest);
    Response getResponse(@NonNull SessionManagerRequest joinChatRequest, boolean doLogout);
    public Response getResponseWithoutSessionKey(@NonNull SessionManagerRequest joinChatRequest , boolean doLogout);
    public void cancelRequest( SessionManagerRequest request, boolean isSmrCancel);
    /**
     * Endpoint and message id are the same pair RequestDispatcher uses to key its queued requests.
     */
    public void cancelRequestByMessageId( String endpoint , String messageId, boolean isSmrCancel );
    void removeCompletedGetKeysMessage(Collection<String> guids);
}
