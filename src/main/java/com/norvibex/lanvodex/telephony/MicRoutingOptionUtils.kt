/*
 * Reads the stored mic routing choice and tests it against one enum option per method. Each check
 * compares the saved int, or the default when unset, with the option's ordinal, so reordering the
 * enum changes what stored values mean. When the application or its preferences are unavailable,
 * only the legacy check answers true.
 */
package com.norvibex.lanvodex.telephony

import androidx.annotation.WorkerThread
import com.norvibex.lanvodex.Preferences.Preferences
import com.norvibex.lanvodex.System.LanvodexApplication

class MicRoutingOptionUtils {
    companion object{
        fun isLegacyMicRoutingOptionSelected() : Boolean{
            LanvodexApplication.getInstance()?.preferences?.let {
                return it.readInt("audio_mic_routing", Preferences.DEFAULT_MIC_CONTROL_OPTION) == Preferences.MIC_ROUTING_OPTIONS.LEGACY.ordinal
            }
            //default (return true if service is not initialized)
            return true
        }

        fun isLatestMicRoutingOptionSelected() : Boolean{
            LanvodexApplication.getInstance()?.preferences?.let {
                return it.readInt("audio_mic_routing", Preferences.DEFAULT_MIC_CONTROL_OPTION) == Preferences.MIC_ROUTING_OPTIONS.LATEST.ordinal
            }
            return false
        }

        fun isDisabledMicRoutingOptionSelected() : Boolean{
            LanvodexApplication.getInstance()?.preferences?.let {
                return it.readInt("audio_mic_routing", Preferences.DEFAULT_MIC_CONTROL_OPTION) == Preferences.MIC_ROUTING_OPTIONS.DISABLED.ordinal
            }
            return false
        }

        @WorkerThread
        fun ifDisableAfterUpgrade() : Boolean{
            LanvodexApplication.getInstance()?.preferences?.let {

                val value = it.readBoolean("disable_audio_mic_routing_after_upgrade", true)
                if (value){
                    it.writeBoolean("disable_audio_mic_routing_after_upgrade", false)
                }
                return value
            }
            return false
        }

    }
}
