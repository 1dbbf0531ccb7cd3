/*
 * Sends one analytics event for each audio or Bluetooth setting through the application object,
 * used as an EventTrackerInterface. Every method builds a JSONObject of properties, passes it to
 * trackMixPanelEvent and hands any thrown exception to ErrorReporter, so tracking never throws to
 * the caller. Only the Bluetooth device event runs its payload through
 * Utils.addUserTypeToFirebaseEvents and adds the user id; the other events carry a single property
 * whose key equals the event name.
 */
package com.norvibex.lanvodex.Settings

import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.System.EventTrackerInterface
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.Utils
import org.json.JSONObject

class AudioSettingFirebaseEvents {

    companion object {

        /**
         * Records the details of one Bluetooth device as a single event, with one property per
         * argument plus the current session user id.
         */
        fun setFirebaseEventForBluetoothDevice(
            type: Int,
            cls: Int,
            bltName: String,
            profile: String,
            action: String,
            profiles: String,
            bonded: Int,
            androidVersion: Int,
            hwVendor: String
        ) {
            // The tracker is obtained before the try block, so only failures while building or
            // sending the event are caught and reported.
            val firebaseTracker : EventTrackerInterface = LanvodexApplication.getInstance()
            try {
                // putOpt skips a null value, so if the session has no user id the userId property
                // is simply left out rather than failing.
                firebaseTracker.trackMixPanelEvent("bluetooth_device_detail",
                    Utils.addUserTypeToFirebaseEvents (JSONObject().putOpt("bluetooth_device_name", bltName)
                        .putOpt("bluetooth_device_type", type)
                        .putOpt("bluetooth_device_class", cls)
                        .putOpt("bluetooth_device_profile", profile)
                        .putOpt("bluetooth_device_action", action)
                        .putOpt("bluetooth_device_profiles", profiles)
                        .putOpt("bluetooth_device_bond_state", bonded)
                        .putOpt("api_level", androidVersion)
                        .putOpt("hw_vendor", hwVendor)
                        .putOpt("userId", SessionManager.getInstance().userId) )
                )
            } catch (e: Exception) {
                // A failure is reported and swallowed, so the caller carries on as if the event
                // had been sent.
                ErrorReporter.report(e)
            }
        }

        /**
         * Logs whether sending audio through a Bluetooth device is switched on, with the boolean
         * as the only property.
         */
        fun setFirebaseEventForSendAudioUsingBluetoothDevice(value : Boolean) {
            val firebaseTracker : EventTrackerInterface = LanvodexApplication.getInstance()
            try {
                firebaseTracker.trackMixPanelEvent("send_audio_using_bluetooth_device",
                    JSONObject().putOpt("send_audio_using_bluetooth_device", value))
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
        }

        fun setFirebaseEventForNoiseSuppression(value : Boolean) {
            val firebaseTracker : EventTrackerInterface = LanvodexApplication.getInstance()
            try {
                firebaseTracker.trackMixPanelEvent("audio_setting_noise_suppression",
                    JSONObject().putOpt("audio_setting_noise_suppression", value))
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
        }

        /**
         * The gain value is sent exactly as given; no range check is made here.
         */
        fun setFirebaseEventForGainControl(value : Int) {
            val firebaseTracker : EventTrackerInterface = LanvodexApplication.getInstance()
            try {
                firebaseTracker.trackMixPanelEvent("audio_setting_custom_gain_value",
                    JSONObject().putOpt("audio_setting_custom_gain_value", value))
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
        }

        fun setFirebaseEventForPlaybackControl(value : Boolean) {
            val firebaseTracker : EventTrackerInterface = LanvodexApplication.getInstance()
            // Holding the name in a local keeps the event name and its property key identical.
            val eventName = "audio_setting_automatic_playback"
            try {
                firebaseTracker.trackMixPanelEvent(eventName,
                    JSONObject().putOpt(eventName, value))
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
        }

        /**
         * Sends the mic control choice as a raw integer, so its meaning depends on the values the
         * caller passes.
         */
        fun setFirebaseEventForMicRouting(value : Int) {
            val firebaseTracker : EventTrackerInterface = LanvodexApplication.getInstance()
            val eventName = "audio_settings_mic_control"
            try {
                firebaseTracker.trackMixPanelEvent(eventName,
                    JSONObject().putOpt(eventName, value))
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
        }

        /**
         * Sends the loudness gain value unchanged, under a property key identical to the event
         * name.
         */
        fun setFirebaseEventForLoudnessEnhancement(value : Int) {
            val firebaseTracker : EventTrackerInterface = LanvodexApplication.getInstance()
            try {
                firebaseTracker.trackMixPanelEvent("audio_setting_loudness_gainmb",
                    JSONObject().putOpt("audio_setting_loudness_gainmb", value))
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
        }
    }


}
