package com.norvibex.lanvodex.phoneauth.session

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.phoneauth.PhoneAuthLog
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Hears that the phone session's token family ended for good (a terminal refresh: revoked,
 * rejected, or no refresh token left). The stored tokens are already cleared then, so the user is
 * signed out the way a server kick-out signs them out.
 */
class PhoneFamilyRevokedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        PhoneAuthLog.e("revoked", "received", "reason=${intent.getStringExtra(EXTRA_REASON)}")
        SessionManager.getInstance().logoutUser()
    }

    companion object {
        const val ACTION_PHONE_FAMILY_REVOKED = "com.norvibex.lanvodex.phoneauth.PHONE_FAMILY_REVOKED"
        private const val EXTRA_REASON = "reason"

        private val registered = AtomicBoolean(false)

        /** Registers one receiver for the process; later calls do nothing. */
        @JvmStatic
        fun ensureRegistered(context: Context) {
            if (registered.compareAndSet(false, true)) {
                LocalBroadcastManager.getInstance(context.applicationContext).registerReceiver(
                    PhoneFamilyRevokedReceiver(), IntentFilter(ACTION_PHONE_FAMILY_REVOKED))
            }
        }

        @JvmStatic
        fun broadcast(context: Context, reason: String) {
            LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(
                Intent(ACTION_PHONE_FAMILY_REVOKED).putExtra(EXTRA_REASON, reason))
        }
    }
}
