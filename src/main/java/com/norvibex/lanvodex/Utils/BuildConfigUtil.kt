/*
 * Wraps the compiled build-type flag and SDK_INT comparisons in static checks, so callers can
 * branch on the running Android version without repeating Build.VERSION constants. The checks hold
 * no state and can be called in any order.
 */
package com.norvibex.lanvodex.Utils

import android.os.Build
import com.norvibex.lanvodex.BuildConfig

class BuildConfigUtil {
    companion object {

        fun isDebugBuild() : Boolean {
            // Reflects the build variant fixed in BuildConfig at compile time, not anything about
            // the running device.
            return BuildConfig.DEBUG
        }

        // Put here for convenience sake version stuff
        // P -> 28
        // Q -> 29
        // R -> 30
        // S -> 31
        // T -> 33
        // U -> 34
        fun isAndroidVersionGreaterOrEqualThanP(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        }
        fun isAndroidVersionGreaterThanP(): Boolean {
            // Strictly greater, so this is false on API 28 itself, unlike the >= check above; it
            // is true from 29 up.
            return Build.VERSION.SDK_INT > Build.VERSION_CODES.P
        }
        fun isAndroidVersionGreaterThan11(): Boolean {
            // Strictly above R (API 30), so this is true from API 31 up and false on API 30.
            return Build.VERSION.SDK_INT > Build.VERSION_CODES.R
        }

        //-------------------------------------------------------------------------------------

        fun isTiramasuOrGreater(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        }
        fun isSOrGreater(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        }
        fun isQOrGreater(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        }

        fun isUpsideCakeOrGreater() : Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        }
        fun isGreaterOrEqualThanUpsideDownCake() : Boolean {
            // Same test as the check above; both are true from API 34 up.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        }

        fun isLesserThanM(): Boolean {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
        }
        fun isLesserThanVanillaIceCream(): Boolean {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM
        }
    }
}
