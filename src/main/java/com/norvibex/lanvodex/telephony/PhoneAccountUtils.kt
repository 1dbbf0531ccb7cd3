/*
 * Public entry points read the session user id and route to private helpers. Adding registers the
 * account only if it is missing, and removing unregisters it only if it is present. Outgoing and
 * incoming calls go ahead only when the account is already registered and no call is in progress.
 * Every helper rebuilds the same PhoneAccountHandle from the connection service component and the
 * user id, so the id acts as the account key, label and SIP address. Before a call is handed to
 * Telecom, a placement id is noted with the connection service and carried in the extras. A failed
 * permission check means doing nothing or returning false.
 */
package com.norvibex.lanvodex.telephony

import android.Manifest
import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import androidx.core.content.ContextCompat
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Utils.BuildConfigUtil
import com.norvibex.lanvodex.Utils.RVLog

/**
 * Manages a self-managed Telecom phone account keyed by the session user id, and places or reports
 * calls through LanvodexTelecomConnectionService. Public entry points do nothing without a non-empty
 * user id, and every Telecom path is gated on Android P or later.
 */
class PhoneAccountUtils {

    companion object{
        private const val phoneAccountCustomScheme = "scheme_lanvodex"
        /**
         * Extras key under which addIncomingPhoneCallForChat stores the user id as the thread id.
         */
        var extraTelcoThreadId = "thread_id"
        private val logger = RVLog(PhoneAccountUtils::class.java.simpleName)

        /**
         * Unregisters the session user's account; nothing happens when there is no session or the
         * id is empty.
         */
        fun removeUserIdForIncomingPhoneCall(context: Context?){
            val userId = SessionManager.getInstance()?.userId

            if (userId?.isNotEmpty() == true) {
                removeUserIdForIncomingPhoneCall(userId, context)
            }
        }

        /**
         * Only registers the account for the session user, through the private
         * placeIncomingPhoneCall overload; no call is started.
         */
        fun addUserForIncomingPhoneCalls(context: Context?){
            val userId = SessionManager.getInstance()?.userId
            if (userId?.isNotEmpty() == true) {
                placeIncomingPhoneCall(userId, context)
            }
        }

        /**
         * Reports an incoming call for the session user; it does nothing unless the account was
         * registered first, for example by addUserForIncomingPhoneCalls.
         */
        fun placeIncomingPhoneCall(context: Context?){
            val userId = SessionManager.getInstance()?.userId
            if (userId?.isNotEmpty() == true) {
                addIncomingPhoneCallBeforePlaybackBegins(userId, context)
            }
        }

        /**
         * Without READ_PHONE_STATE the registration check returns false, so no call is placed.
         */
        fun placePhonecall(context: Context?) {
            val userId = SessionManager.getInstance()?.userId
            if (userId?.isNotEmpty() == true) {
                if (isUserIdRegisteredForPhoneCall(context, userId) && !isPhoneCallInProgress(context)) {
                    placePhoneCallForChat(userId, context)
                }
            }
        }

        /**
         * The context is not used; ending is delegated to the connection service on P or later.
         */
        fun endPhoneCall(context: Context?) {
            if (BuildConfigUtil.isAndroidVersionGreaterOrEqualThanP()) {
                LanvodexTelecomConnectionService.endCall()
            }
        }

        public fun cancelPendingPhoneCallPlacements() {
            // Below P nothing is cancelled, which matches the fact that placements are only ever
            // noted inside P-gated code.
            if (BuildConfigUtil.isAndroidVersionGreaterOrEqualThanP()) {
                LanvodexTelecomConnectionService.cancelPendingPlacements()
            }
        }

        /**
         * Just adds the phone account without starting any call taking visible action
         */
        private fun placeIncomingPhoneCall(userId: String, context: Context?) {
            // Without READ_PHONE_STATE the check reports false, so registration is attempted again
            // on each call.
            if (!isUserIdRegisteredForPhoneCall(context, userId)) {
                registerUserForPhoneCall(userId, context)
            }
        }

        private fun removeUserIdForIncomingPhoneCall(userId: String?, context: Context?) {
            // Without READ_PHONE_STATE the check reports false, so the account is left registered.
            if (isUserIdRegisteredForPhoneCall(context, userId)) {
                unRegisterUserIdForIncomingPhoneCall(userId, context)
            }
        }

        /**
         * Reports an incoming call for the user's phone account via addIncomingPhoneCallForChat.
         */
        private fun addIncomingPhoneCallBeforePlaybackBegins(userId: String, context: Context?) {
            // Registration is checked before the in-progress test, so an unregistered user never
            // triggers the in-call query.
            if (userId.isNotEmpty() && isUserIdRegisteredForPhoneCall(context, userId)) {
                // only if no phone call in progress
                if (!isPhoneCallInProgress(context)) {
                    addIncomingPhoneCallForChat(userId, context)
                }
            }
        }


        /*
        * Registers a self-managed phone account for the given user id.
        * */
        @SuppressLint("MissingPermission")
        private fun registerUserForPhoneCall(userId: String?, context: Context?) {
            val telecomManager: TelecomManager?
            if (context != null) {
                telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                // Requires a non-empty id, Android P or later, and MANAGE_OWN_CALLS; if any of
                // these fails, nothing is registered and no error is reported.
                if (userId?.isNotEmpty() == true &&
                    BuildConfigUtil.isAndroidVersionGreaterOrEqualThanP() &&
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.MANAGE_OWN_CALLS
                    ) == PackageManager.PERMISSION_GRANTED

                ) {
                    val componentName = ComponentName(
                        context,
                        LanvodexTelecomConnectionService::class.java
                    )
                    val phoneAccountHandle = PhoneAccountHandle(
                        componentName,
                        userId
                    )
                    // The user id is both the handle id and the visible label;
                    // CAPABILITY_SELF_MANAGED means the app supplies its own call UI through its
                    // connection service instead of the system dialer.
                    val phoneAccount = PhoneAccount.builder(
                        phoneAccountHandle,
                        userId
                    )
                        .setCapabilities(
                            PhoneAccount.CAPABILITY_SELF_MANAGED
                        )
                        .build()
                    telecomManager.registerPhoneAccount(phoneAccount)
                }
            }
        }

        /*
    * Unregisters the phone account of the given user id.
    * */
        @SuppressLint("MissingPermission")
        private fun unRegisterUserIdForIncomingPhoneCall(userId: String?, context: Context?) {
            val telecomManager: TelecomManager?
            if (context != null) {
                telecomManager =
                    context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager?
                if (telecomManager != null && userId?.isNotEmpty() == true &&
                    BuildConfigUtil.isAndroidVersionGreaterOrEqualThanP()
                ) {
                    val componentName = ComponentName(
                        context,
                        LanvodexTelecomConnectionService::class.java
                    )
                    // The handle must match the one built at registration, with the same component
                    // and id, for Telecom to find the account.
                    telecomManager.unregisterPhoneAccount(
                        PhoneAccountHandle(
                            componentName,
                            userId
                        )
                    )
                }
            }
        }


         @SuppressLint("MissingPermission")
         private fun placePhoneCallForChat(userId: String?, context: Context?) {
            val telecomManager: TelecomManager?
            if (context != null) {
                telecomManager =
                    context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager?
                if (telecomManager != null && userId?.isNotEmpty() == true &&
                    BuildConfigUtil.isAndroidVersionGreaterOrEqualThanP()
                ) {
                    // Outgoing calls are gated on CALL_PHONE rather than MANAGE_OWN_CALLS; without
                    // it the call is skipped silently.
                    if (ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.CALL_PHONE
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        // The SIP URI carries the user id as its address; for example, id u42
                        // gives sip:u42.
                        val uri = Uri.fromParts(
                            PhoneAccount.SCHEME_SIP,
                            userId,
                            null
                        )
                        val bundle = Bundle()
                        val componentName = ComponentName(
                            context,
                            LanvodexTelecomConnectionService::class.java
                        )
                        val accountHandle = PhoneAccountHandle(
                            componentName,
                            userId
                        )
                        // Naming the handle makes Telecom route the call to this app's account
                        // rather than to a SIM account.
                        bundle.putParcelable(
                            TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE,
                            accountHandle
                        )

                        // A placement is noted before placeCall, and its id travels inside
                        // EXTRA_OUTGOING_CALL_EXTRAS under lanvodex_telecom_placement_id.
                        val placementId = LanvodexTelecomConnectionService.notePlacementRequested()

                        val bundleCustom = Bundle()

                        bundleCustom.putLong(
                            "lanvodex_telecom_placement_id",
                            placementId
                        )

                        // Telecom passes EXTRA_OUTGOING_CALL_EXTRAS on to the connection service
                        // with the outgoing request, which is how the placement id reaches it.
                        bundle.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, bundleCustom)

                        telecomManager.placeCall(uri, bundle)
                    }
                }
            }
        }

         @SuppressLint("MissingPermission")
         private fun addIncomingPhoneCallForChat(userId: String?, context: Context?) {
            val telecomManager: TelecomManager?
            if (context != null) {
                telecomManager =
                    context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager?
                if (telecomManager != null && userId?.isNotEmpty() == true &&
                    BuildConfigUtil.isAndroidVersionGreaterOrEqualThanP()
                ) {
                    // Reporting an incoming call is gated on MANAGE_OWN_CALLS, as registration is.
                    if (ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.MANAGE_OWN_CALLS
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        val uri = Uri.fromParts(
                            PhoneAccount.SCHEME_SIP,
                            userId,
                            null
                        )
                        val bundle = Bundle()
                        // The same user id is also stored as the thread id under
                        // extraTelcoThreadId.
                        bundle.putString(extraTelcoThreadId, userId)
                        bundle.putParcelable(
                            TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                            uri
                        )

                        val componentName = ComponentName(
                            context,
                            LanvodexTelecomConnectionService::class.java
                        )

                        val accountHandle = PhoneAccountHandle(
                            componentName,
                            userId
                        )

                        bundle.putParcelable(
                            TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE,
                            accountHandle
                        )

                        // This is checked first, so no placement is noted when Telecom would
                        // refuse the call; here the placement id sits in the top-level bundle, not
                        // nested as it is for outgoing calls.
                        if (telecomManager.isIncomingCallPermitted(accountHandle)) {
                            bundle.putLong(
                                "lanvodex_telecom_placement_id",
                                LanvodexTelecomConnectionService.notePlacementRequested()
                            )
                            telecomManager.addNewIncomingCall(accountHandle, bundle)
                        }
                    }
                }
            }
        }

        /* Checks whether any phone call is in progress
      */
        @SuppressLint("MissingPermission")
        fun isPhoneCallInProgress(context: Context?): Boolean {
            // Returns false when the context, Telecom service, Android version or READ_PHONE_STATE
            // is missing, so callers treat every unknown state as no call in progress.
            if (context != null) {
                val telecomManager =
                    context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager?
                if (telecomManager != null && BuildConfigUtil.isAndroidVersionGreaterOrEqualThanP()) {
                    if (ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.READ_PHONE_STATE
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        return false
                    }
                    // isInCall reports ongoing calls from any app, managed or self-managed, not
                    // only calls on this app's account.
                    return telecomManager.isInCall
                }
            }
            return false
        }

        /**
         *
         * Method to get list of phone accounts and check, for the required userid, phone account is already added or not
         * @return true if phone account is already registered.
         *
         */
        @SuppressLint("MissingPermission")
        private fun isUserIdRegisteredForPhoneCall(context: Context?, userId: String?): Boolean {
            val telecomManager: TelecomManager?
            if (context != null) {
                telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager?
                if (telecomManager != null && BuildConfigUtil.isAndroidVersionGreaterOrEqualThanP()) {
                    if (ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.READ_PHONE_STATE
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        return false
                    }

                    // selfManagedPhoneAccounts lists only this app's self-managed accounts, so
                    // matching by id alone is enough.
                    val phoneAccounts = telecomManager.selfManagedPhoneAccounts
                    for (entry in phoneAccounts) {
                        // A null userId never matches, so the result is false.
                        if (entry != null && entry.id == userId) {
                            return true
                        }
                    }
                }
            }
            return false
        }

    }
}
