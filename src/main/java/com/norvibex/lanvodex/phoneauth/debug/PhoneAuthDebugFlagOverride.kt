package com.norvibex.lanvodex.phoneauth.debug

import com.norvibex.lanvodex.phoneauth.PhoneAuthAvailability
import com.norvibex.lanvodex.phoneauth.PhoneAuthLog

/**
 * Thin facade over [PhoneAuthAvailability.flagProviderForTest] that keeps the
 * current forced value of the phone auth flag.
 */
object PhoneAuthDebugFlagOverride {

    /**
     * Current forced value, or null if no override is set.
     */
    public fun getValue(): Boolean? = value

    /**
     * Set / clear the override. Pass null to clear.
     */
    public fun set(value: Boolean?) {
        this.value = value
        // A null value passes null rather than a provider. Otherwise the provider is a lambda that
        // always returns the forced value.
        PhoneAuthAvailability.flagProviderForTest = value?.let { forced -> { forced } }
        // Logs "rc" when the override is cleared.
        PhoneAuthLog.i("debug", "flag_override", "value=${value ?: "rc"}")
    }

    /**
     * Backing field, read via [getValue] and mutated by [set].
     */
    private var value: Boolean? = null
}
