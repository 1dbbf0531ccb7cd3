package com.norvibex.lanvodex.billing

/**
 * Operating mode of age enforcement at connect time.
 *
 * All per-user overrides ride on top of the mode via [AgeGatePolicy].
 */
enum class AgeGateMode(val wire: String) {
    /** Default mode: API errors fail open. */
    ENFORCE("enforce"),

    /** API errors restrict instead of failing open. */
    ENFORCE_STRICT("enforce_strict"),

    /** Age checks bypassed. */
    OFF("off");

    /**
     * Matching trims and lowercases first, so " OFF " parses to OFF; empty, blank or misspelled
     * values fall back to ENFORCE.
     */
    companion object {
        /** Parses a runtime/config value; unknown or null falls back to [ENFORCE]. */
        @JvmStatic
        fun parse(s: String?): AgeGateMode =
            entries.firstOrNull { it.wire == s?.trim()?.lowercase() } ?: ENFORCE
    }
}
