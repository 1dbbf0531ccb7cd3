package com.norvibex.lanvodex.phoneauth

import com.norvibex.lanvodex.phoneclaim.Country

/**
 * The screen states of the phone-auth flow.
 *
 * Exactly one state is current at a time. `errorText` / `inFlight` are only live on the states
 * that own them: the other states keep a fixed `null` / `false`, so an error raised on one screen
 * can only ever surface on that screen. [Connected] is the terminal resolved state.
 */
sealed class PhoneAuthState {

    /** True while a submit / request is in flight on this state (drives disabled + spinner UI). */
    open val inFlight: Boolean get() = false

    /** Inline error for this state, or null. Only live on the state that owns it. */
    open val errorText: String? get() = null

    /** A state that carries a phone number in E.164 together with a ticket and its expiry. */
    interface Ticketed {
        val phoneE164: String
        /**
         * None of the hand-written toString overrides on the ticketed states include this value.
         */
        val ticket: String
        /**
         * Epoch-style milliseconds, stored as given; nothing on these states compares it to the
         * clock.
         */
        val ticketExpiresAtMs: Long
    }

    /**
     * Phone entry. [national] is the national number as typed, [banner] an optional notice line and
     * [cooldownSeconds] the remaining retry countdown.
     */
    data class Phone(
        val country: Country,
        val national: String,
        override val errorText: String? = null,
        override val inFlight: Boolean = false,
        val banner: String? = null,
        val cooldownSeconds: Int = 0,
    ) : PhoneAuthState()

    /** Verification code. [canResend] is true when no cooldown is running and nothing is in flight. */
    data class Code(
        val phoneE164: String,
        val code: String,
        val cooldownSeconds: Int,
        val channel: String,
        override val errorText: String? = null,
        override val inFlight: Boolean = false,
    ) : PhoneAuthState() {
        /**
         * Any non-zero countdown blocks a resend, including a negative one, as does a request
         * already in flight.
         */
        val canResend: Boolean get() = cooldownSeconds == 0 && !inFlight
    }

    /** Profile-picture step. [hasPhoto] is true once a [photoPath] has been chosen. */
    data class ProfilePicture(
        val photoPath: String? = null,
        override val inFlight: Boolean = false,
        override val errorText: String? = null,
    ) : PhoneAuthState() {
        /**
         * Any non-null path counts, including an empty string.
         */
        val hasPhoto: Boolean get() = photoPath != null
    }

    /** Create-account form; [firstError] and [lastError] are per-field errors. */
    data class CreateAccount(
        override val phoneE164: String,
        override val ticket: String,
        override val ticketExpiresAtMs: Long,
        val origin: AuthOrigin,
        val first: String = "",
        val last: String = "",
        val firstError: String? = null,
        val lastError: String? = null,
        override val errorText: String? = null,
        override val inFlight: Boolean = false,
    ) : PhoneAuthState(), Ticketed {
        /**
         * The names are reduced to whether each is non-blank, and the phone is hashed. The ticket
         * is left out, while errorText is printed as it stands.
         */
        override fun toString(): String =
            "CreateAccount(phone=${PhoneAuthLog.hash(phoneE164)} origin=$origin ticketExpiresAtMs=$ticketExpiresAtMs " +
                "first=${first.isNotBlank()} last=${last.isNotBlank()} " +
                "inFlight=$inFlight errorText=$errorText)"
    }

    /**
     * Permissions step. The state is in flight while a permission is being [requesting];
     * [canContinue] ⇔ no row is still `UNDECIDED`.
     */
    data class Permissions(
        val rows: List<PermissionRow>,
        val route: PhoneAuthRoute,
        val thenProfilePicture: Boolean,
        val requesting: PhoneAuthPermission? = null,
        val rationaleFor: PhoneAuthPermission? = null,
        override val errorText: String? = null,
    ) : PhoneAuthState() {
        /**
         * Derived, so this state has no separate in-flight flag: setting [requesting] starts
         * in-flight and clearing it ends in-flight.
         */
        override val inFlight: Boolean get() = requesting != null
        /**
         * An empty row list has no `UNDECIDED` row, so it lets the user continue.
         */
        val canContinue: Boolean get() = rows.none { it.decision == PermissionDecision.UNDECIDED }
    }

    /** The chooser entry for a verified phone number. No inline error on this state. */
    data class Chooser(
        override val phoneE164: String,
        override val ticket: String,
        override val ticketExpiresAtMs: Long,
    ) : PhoneAuthState(), Ticketed {
        /**
         * Only the hashed phone is shown; the ticket and its expiry are left out.
         */
        override fun toString(): String = "Chooser(phone=${PhoneAuthLog.hash(phoneE164)})"
    }

    /** Sign in to an existing account with an identifier and a password. */
    data class SignInExisting(
        override val phoneE164: String,
        override val ticket: String,
        override val ticketExpiresAtMs: Long,
        val origin: AuthOrigin,
        val identifier: String = "",
        val password: String = "",
        override val errorText: String? = null,
        override val inFlight: Boolean = false,
    ) : PhoneAuthState(), Ticketed {
        /**
         * The identifier and password appear only as presence flags, and the ticket is left out.
         */
        override fun toString(): String =
            "SignInExisting(phone=${PhoneAuthLog.hash(phoneE164)} origin=$origin hasIdentifier=${identifier.isNotEmpty()} hasPassword=${password.isNotEmpty()} inFlight=$inFlight errorText=$errorText)"
    }

    /**
     * Connect the phone to a single matching account. [isReplace] ⇔ a [replacingLast4] is set.
     * [canSkip] and [statusResolved] are flags supplied by the flow.
     */
    data class ConnectAccount(
        override val phoneE164: String,
        override val ticket: String,
        override val ticketExpiresAtMs: Long,
        val displayName: String,
        val username: String,
        val replacingLast4: String? = null,
        override val errorText: String? = null,
        override val inFlight: Boolean = false,
        val canSkip: Boolean = false,
        val statusResolved: Boolean = true,
    ) : PhoneAuthState(), Ticketed {
        /**
         * An empty but non-null [replacingLast4] still counts as a replace.
         */
        val isReplace: Boolean get() = replacingLast4 != null

        // Hand-written so the phone number only appears hashed.
        override fun toString(): String =
            "ConnectAccount(phone=${PhoneAuthLog.hash(phoneE164)} user=$username replace=$isReplace " +
                "resolved=$statusResolved inFlight=$inFlight errorText=$errorText)"
    }

    /** Password entry for a single matching [account]. */
    data class AccountPassword(
        override val phoneE164: String,
        override val ticket: String,
        override val ticketExpiresAtMs: Long,
        val account: MatchingAccount,
        val password: String = "",
        override val errorText: String? = null,
        override val inFlight: Boolean = false,
    ) : PhoneAuthState(), Ticketed {
        /**
         * Only the password's presence is shown. The account's username is printed as it stands,
         * and the ticket is left out.
         */
        override fun toString(): String =
            "AccountPassword(phone=${PhoneAuthLog.hash(phoneE164)} user=${account.username} hasPassword=${password.isNotEmpty()} inFlight=$inFlight errorText=$errorText)"
    }

    /** Choose one of several matching [accounts]. No inline error on this state. */
    data class ChooseAccount(
        override val phoneE164: String,
        override val ticket: String,
        override val ticketExpiresAtMs: Long,
        val accounts: List<MatchingAccount>,
    ) : PhoneAuthState(), Ticketed {
        /**
         * Only the number of matching accounts is shown, not their details.
         */
        override fun toString(): String =
            "ChooseAccount(phone=${PhoneAuthLog.hash(phoneE164)} accounts=${accounts.size})"
    }

    /** Carries the resulting [session]. */
    data class YoureIn(val session: SessionPayload) : PhoneAuthState()

    /** Signed in with [session]; [newUserCreated] tells whether a new account was created. */
    data class SignedIn(
        val newUserCreated: Boolean,
        val session: SessionPayload,
    ) : PhoneAuthState()

    /** The flow cannot continue for the given [reason]. */
    data class Blocked(val reason: BlockedReason) : PhoneAuthState()

    /**
     * Terminal state after the phone was connected to an account. [firstName] is the first word of
     * the trimmed display name, or the username when that is empty.
     */
    data class Connected(
        val phoneE164: String,
        val displayName: String,
        val username: String,
        val replaced: Boolean = false,
    ) : PhoneAuthState() {
        /**
         * Only a space splits words and the split happens after trimming. So "  Ana  Ruiz " gives
         * "Ana", a name with no space gives the whole name, and a blank name falls back to the
         * username.
         */
        val firstName: String
            get() = displayName.trim().substringBefore(' ').ifEmpty { username }
    }
}
