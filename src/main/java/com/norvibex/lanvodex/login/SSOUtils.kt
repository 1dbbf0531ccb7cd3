/*
 * Reads and checks the Okta SSO provider settings kept as nine string preferences, reports whether
 * the last login used Okta SSO, starts logout, and builds analytics JSON for SSO errors. Each
 * SsoProviderDetails field maps to one fixed preference key. getSSOProviderDetails fills all nine
 * fields from those keys, and isSSOProviderEmpty decides whether the result is usable. An empty
 * string marks a missing value throughout.
 */
package com.norvibex.lanvodex.login

import android.content.Context
import androidx.annotation.RequiresApi
import androidx.annotation.WorkerThread
import androidx.appcompat.app.AppCompatActivity
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Preferences.PreferencesCache
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.LogoutAsyncTask
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.LanvodexActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

object SSOUtils {

    private val logger = RVLog("SSOUtils")

    private const val ssoProviderKey = "ssoProvider"
    private const val ssoProviderValue = "okta"

    private const val businessIdKey = "businessId"
    private const val businessNameKey = "businessName"
    private const val clientIdKey = "clientId"
    private const val scopesKey = "scopes"
    private const val issuerKey = "issuer"
    private const val discoverUrlKey = "discovery_url"
    private const val signInRedirectUriKey = "signInRedirectUri"
    private const val signOutRedirectUriKey = "signOutRedirectUri"

    private const val clientTypeValue = "native"

    @RequiresApi
    fun initializeOktaAuthCache(context: Context) {

    }

    /**
     * Holds the nine SSO settings as plain strings. The all-empty instances built in this object
     * stand for "no provider".
     */
    data class SsoProviderDetails(

        val businessId: String,
        val issuer: String,
        val clientId: String,
        val ssoProvider: String,
        val businessName: String,
        val signInRedirectUri: String,
        val signOutRedirectUri: String,
        val scopes: String,
        val discoveryUrl: String
    )

    /**
     * Returns true as soon as any single field is empty, so a partial configuration counts as
     * absent. For example, if all fields are filled except scopes = "", the result is true.
     */
    fun SsoProviderDetails.isSSOProviderEmpty(): Boolean {
        return ssoProvider.isEmpty() ||
                businessId.isEmpty() ||
                businessName.isEmpty() ||
                clientId.isEmpty() ||
                discoveryUrl.isEmpty() ||
                issuer.isEmpty() ||
                signInRedirectUri.isEmpty() ||
                signOutRedirectUri.isEmpty() ||
                scopes.isEmpty()
    }


    // Touches the session and preferences, but always hands back empty provider details.
    @WorkerThread
    fun getSSOProvider(email: String): SsoProviderDetails {
        SessionManager.getInstance()
        LanvodexApplication.getInstance().preferences

        return SsoProviderDetails("", "", "", "", "", "", "", "", "")
    }

    @WorkerThread
    private fun saveSSOProviderDetails(details: SsoProviderDetails, preferences: PreferencesCache) {
        preferences.writeSync(businessIdKey, details.businessId)
        preferences.writeSync(clientIdKey, details.clientId)
        preferences.writeSync(discoverUrlKey, details.discoveryUrl)
        preferences.writeSync(issuerKey, details.issuer)
        preferences.writeSync(ssoProviderKey, details.ssoProvider)
        preferences.writeSync(businessNameKey, details.businessName)
        preferences.writeSync(signInRedirectUriKey, details.signInRedirectUri)
        preferences.writeSync(signOutRedirectUriKey, details.signOutRedirectUri)
        preferences.writeSync(scopesKey, details.scopes)
    }

    /**
     * Each key is read with "" as the default, and the result is asserted with !!. A null from
     * read therefore throws NullPointerException rather than giving an empty field.
     */
    fun getSSOProviderDetails(): SsoProviderDetails {
        // If preferences is null, the elvis branch returns all-empty details, which
        // isSSOProviderEmpty reports as empty.
        return LanvodexApplication.getInstance().preferences?.let { prefs ->

            SsoProviderDetails(
                businessId = prefs.read(businessIdKey, "")!!,
                clientId = prefs.read(clientIdKey, "")!!,
                issuer = prefs.read(issuerKey, "")!!,
                ssoProvider = prefs.read(ssoProviderKey, "")!!,
                businessName = prefs.read(businessNameKey, "")!!,
                signInRedirectUri = prefs.read(signInRedirectUriKey, "")!!,
                signOutRedirectUri = prefs.read(signOutRedirectUriKey, "")!!,
                scopes = prefs.read(scopesKey, "")!!,
                discoveryUrl = prefs.read(discoverUrlKey, "")!!
            )
        } ?: SsoProviderDetails("", "", "", "", "", "", "", "", "")
    }

    fun isLastLoginMethodOktaSSO(): Boolean {
        // Compares against the literal "okta_sso". A null or any other method yields false.
        return if (SessionManager.getInstance().lastLoginMethod == "okta_sso") true else false
    }

    /**
     * Launching in GlobalScope on Dispatchers.Main starts the task on the main thread whatever
     * thread calls this. The coroutine is not tied to the activity's lifecycle.
     */
    private fun callBaseLogout(activity: AppCompatActivity) {
        GlobalScope.launch(Dispatchers.Main) {
            LogoutAsyncTask(activity).execute()
        }

    }

    fun logout(activity: AppCompatActivity) {
        // Logout goes straight through callBaseLogout, so it shares that main-thread dispatch.
        callBaseLogout(activity)
    }

    fun refreshFromBackground(context: Context, onSuccess: (newToken: String?) -> Unit, onError: () -> Unit) {

    }

    fun loginUsingSsoToken(
        activity: LanvodexActivity, accessToken: String,
        username: String,
        email: String,
        businessId: String
    ) {

    }

    fun getAnalyticsPropsForExceptionInSSOFlow(e: Exception): JSONObject {
        // A null exception message becomes an empty reason instead of being dropped.
        return getAnalyticsPropsWithReason(e.message ?: "")
    }

    fun getAnalyticsPropsWithReason(reason: String): JSONObject {
        val json = JSONObject()
        // Any exception from put is swallowed. The caller then still gets a JSONObject, just
        // without the reason key.
        try {
            json.put("reason", reason)
        } catch (e: Exception) { }
        return json
    }
}
