package com.norvibex.lanvodex.qa

import android.content.Intent
import androidx.annotation.VisibleForTesting
import com.norvibex.lanvodex.DB.RVDB
import com.norvibex.lanvodex.Profile.TeamProfile
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.billing.AgeGateMode
import com.norvibex.lanvodex.billing.AgeVerificationManager
import com.norvibex.lanvodex.billing.AgeVerificationManager.AgeVerificationResult
import com.norvibex.lanvodex.billing.AgeVerificationManager.AgeVerificationStatus
import com.norvibex.lanvodex.contacts.TeamsController
import org.json.JSONArray
import org.json.JSONObject

/**
 * Debug-only QA facade for local fake overrides: Pro capability keys, a synthetic team,
 * an age-verification result and the age-gate mode, each keyed by one of the `lanvodex_fake_*`
 * keys. Here [read] yields no value and [install] does nothing, so no override is applied.
 */
object QaServerFacade {

    const val KEY_PRO = "lanvodex_fake_pro"
    const val KEY_TEAM = "lanvodex_fake_team"
    const val KEY_AGE = "lanvodex_fake_age"
    const val KEY_AGE_GATE = "lanvodex_fake_age_gate"

    /**
     * The same id keys the synthetic team, deletes its row and opens its profile. It must match in
     * all three places.
     */
    private const val FAKE_TEAM_ID = "biz_team_qafacade_0000000000_00000000"
    private const val FAKE_TEAM_NAME = "QA Facade Team"

    // Restricted verdict held back when the age value carries the `:async` suffix.
    @Volatile private var pendingAgeResult: AgeVerificationResult? = null

    private val logger = RVLog("QaServerFacade")

    @Volatile private var installed = false

    @JvmStatic fun install() {
    }

    private fun read(key: String): String? = null

    @JvmStatic fun asyncAgeResult(): AgeVerificationResult? = null

    /** Drops the pending age verdict when the user logs out. */
    @JvmStatic fun clearAgeFakeForLogout() {
        pendingAgeResult = null
    }

    /**
     * Each key is applied independently. A key with no value leaves its area untouched.
     */
    private fun applyAll() {
        // Only "1" or "true" (any case) means Pro. Any other value sends an empty capability set.
        read(KEY_PRO)?.let { applyPro(it == "1" || it.equals("true", ignoreCase = true)) }
        read(KEY_TEAM)?.let { applyTeamKey(it) }
        read(KEY_AGE)?.let { applyAge(it) }
        read(KEY_AGE_GATE)?.let { applyAgeGate(it) }
    }

    // `unblock_me` sets the ENFORCE wire value with the extra QA flag; a value that is not an
    // exact gate-mode wire name falls back to ENFORCE.
    private fun applyAgeGate(raw: String) {
        // Trim and lowercase first, so " Unblock_Me " still matches.
        val value = raw.trim().lowercase()
        if (value == "unblock_me") {
            FirebaseRemoteConfigManager.applyAgeGateOverrideForQa(AgeGateMode.ENFORCE.wire, true)
            return
        }
        val parsed = AgeGateMode.parse(value)
        // parse yields a mode for any string. Comparing its wire name with the input separates an
        // exact match from parse's default.
        if (parsed.wire != value) {
            FirebaseRemoteConfigManager.applyAgeGateOverrideForQa(AgeGateMode.ENFORCE.wire)
            return
        }
        FirebaseRemoteConfigManager.applyAgeGateOverrideForQa(parsed.wire)
    }

    // Pro grants the listed capability keys; otherwise an empty key set is sent.
    private fun applyPro(isPro: Boolean) {
        // Without a feature manager the Pro override is skipped.
        val fm = LanvodexApplication.getInstance().featureManager ?: return
        val keys = JSONObject()
        if (isPro) listOf("msgshare", "widget", "interrupt", "export_vox", "usernames", "revox").forEach { keys.put(it, true) }
        // The payload is {"capabilities":{"capability_keys":{...}}}. In the non-Pro case the inner
        // object is empty.
        fm.processFeatureList(
            JSONObject().put(
                "capabilities",
                JSONObject()
                    .put("capability_keys", keys)
            )
        )
    }

    // `"4"` (or `"4real"`) → synthetic team with N members; the `real` suffix borrows contact
    // ids. `"0"` / anything non-positive → remove the team. `"open"` opens the team profile.
    private fun applyTeamKey(raw: String) {
        val v = raw.trim()
        // "open" is checked before number parsing, so it never reaches toIntOrNull.
        if (v.equals("open", ignoreCase = true)) { openTeamProfile(); return }
        val real = v.endsWith("real", ignoreCase = true)
        // "4real" drops four characters and parses 4. "real" alone or non-numeric text parses to
        // null and is ignored. "-1" removes the team.
        val n = v.dropLast(if (real) 4 else 0).trim().toIntOrNull() ?: return
        applyTeam(n, real)
    }

    private fun openTeamProfile() {
        val app = LanvodexApplication.getInstance()
        app.startActivity(
            Intent(app, TeamProfile::class.java)
                .putExtra("team_id", FAKE_TEAM_ID).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    // `borrowReal` populates `members` with contact usernames pulled from the local DB.
    private fun applyTeam(memberCount: Int, borrowReal: Boolean = false) {
        if (memberCount <= 0) {
            // The id is interpolated into the SQL. The constant contains no quote characters.
            RVDB.getInstance().deleteFromTable("teams", "team_id = '$FAKE_TEAM_ID'")
            return
        }
        val members = JSONArray()
        // Borrowed usernames come first, so synthetic members only fill the remaining slots.
        if (borrowReal) for (u in borrowContactIds(memberCount)) members.put(u)
        // Fill any shortfall (no borrow, or fewer real contacts than requested) with synthetics.
        for (i in members.length() until memberCount) members.put("user.qa.facade.member$i.1345151374958_0000000$i")
        val team = JSONObject()
            .put("id", FAKE_TEAM_ID).put("name", FAKE_TEAM_NAME)
            .put("description", "Synthetic team from QaServerFacade — not a real team.")
            .put("created_time", 1345151374.958).put("modified_time", 1345151374.958)
            .put("members", members)
        TeamsController.getInstance().processTeams(
            JSONObject().put("teams", JSONObject().put(FAKE_TEAM_ID, team)), false
        )
    }

    /** Up to [count] non-blank usernames of non-deleted contacts, for a "with real contacts" fake team. */
    private fun borrowContactIds(count: Int): List<String> {
        val out = mutableListOf<String>()
        try {
            // LIMIT applies before blank usernames are dropped, so fewer than count may come back.
            RVDB.getInstance().query(
                "SELECT username FROM contacts WHERE deleted = 0 LIMIT $count"
            )?.use { c -> while (c.moveToNext()) c.getString(0)?.takeIf { it.isNotBlank() }?.let(out::add) }
        } catch (_: Exception) { /* borrow is best-effort; caller synthesizes the shortfall */ }
        return out
    }

    /**
     * `off` / `0` clears the override, the cached verdict and any pending one. A restricted
     * scenario name sets that verdict as the override; with an `:async` suffix it is kept as
     * the pending verdict instead and an empty override is set.
     */
    private fun applyAge(raw: String) {
        val async = raw.endsWith(":async", ignoreCase = true)
        // Uppercasing lets "declared_minor" match a scenario name.
        val key = (if (async) raw.dropLast(":async".length) else raw).trim().uppercase()
        if (key == "OFF" || key == "0") {
            pendingAgeResult = null
            AgeVerificationManager.debugAgeOverride = null
            AgeVerificationManager.clearCachedResult()
            return
        }
        // An unknown name leaves the current override and pending verdict unchanged.
        val result = restrictedResult(key) ?: return // unknown keyword → no-op
        if (async) {
            pendingAgeResult = result
            // The override is set but holds no result, unlike the null used for "off".
            AgeVerificationManager.debugAgeOverride = AgeVerificationManager.DebugAgeOverride(null)
        } else {
            // Clearing here stops an earlier async verdict from lingering alongside a synchronous
            // one.
            pendingAgeResult = null
            AgeVerificationManager.debugAgeOverride = AgeVerificationManager.DebugAgeOverride(result)
        }
    }

    // Fake verdict for each restricted scenario name, or null for an unknown name.
    @VisibleForTesting
    internal fun restrictedResult(name: String): AgeVerificationResult? = when (name) {
        "DECLARED_MINOR" -> fake(AgeVerificationStatus.DECLARED, "QA facade: declared minor 13-15", minAge = 13, maxAge = 15)
        "SUPERVISED_MINOR" -> fake(AgeVerificationStatus.SUPERVISED, "QA facade: supervised minor 13-15", minAge = 13, maxAge = 15)
        "VERIFICATION_REQUIRED" -> fake(
            AgeVerificationStatus.UNKNOWN,
            "QA facade: verification required (mandatory US state)",
            regionalVerificationRequiredMinDays = 3,
        )
        "VERIFIED_MINOR" -> fake(AgeVerificationStatus.VERIFIED, "QA facade: ID-verified minor 16-17 (TIER_C)", minAge = 16, maxAge = 17)
        "APPROVAL_DENIED" -> fake(AgeVerificationStatus.SUPERVISED_APPROVAL_DENIED, "QA facade: parental approval denied", minAge = 13, maxAge = 15)
        "CUSTOM_RANGE_17_PLUS" -> fake(AgeVerificationStatus.DECLARED, "QA facade: custom range 17+ (still a minor)", minAge = 17)
        "UNKNOWN" -> fake(AgeVerificationStatus.UNKNOWN, "QA facade: status unknown")
        "APPROVAL_PENDING" -> fake(AgeVerificationStatus.SUPERVISED_APPROVAL_PENDING, "QA facade: parental approval pending", minAge = 13, maxAge = 15)
        else -> null
    }

    // Tier ids are derived from the status: VERIFIED→3, DECLARED→1, SUPERVISED*→2; the
    // secondary id is 2 for a pending approval and 3 for a denied one.
    private fun fake(
        status: AgeVerificationStatus,
        reason: String,
        ageRangeId: Int? = null,
        minAge: Int? = null,
        maxAge: Int? = null,
        regionalVerificationRequiredMinDays: Int? = 1,
    ): AgeVerificationResult {
        // UNKNOWN and other statuses get no tier ids. SUPERVISED_APPROVAL_DENIED gives primary 2
        // and secondary 3.
        val primaryTierId = when (status) {
            AgeVerificationStatus.VERIFIED -> 3
            AgeVerificationStatus.DECLARED -> 1
            AgeVerificationStatus.SUPERVISED,
            AgeVerificationStatus.SUPERVISED_APPROVAL_PENDING,
            AgeVerificationStatus.SUPERVISED_APPROVAL_DENIED -> 2
            else -> null
        }
        val secondaryTierId = when (status) {
            AgeVerificationStatus.SUPERVISED_APPROVAL_PENDING -> 2
            AgeVerificationStatus.SUPERVISED_APPROVAL_DENIED -> 3
            else -> null
        }
        // Arguments are positional, so their order must match the AgeVerificationResult
        // constructor.
        return AgeVerificationResult(
            status,
            reason,
            ageRangeId,
            minAge,
            maxAge,
            null,
            null,
            regionalVerificationRequiredMinDays,
            primaryTierId,
            secondaryTierId,
            "qafacade",
        )
    }

    /**
     * Every entry must be a name restrictedResult maps to a non-null verdict.
     */
    @VisibleForTesting
    internal val RESTRICTED_SCENARIOS: List<String> = listOf(
        "UNKNOWN", "VERIFICATION_REQUIRED",
        "SUPERVISED_MINOR",
        "DECLARED_MINOR", "VERIFIED_MINOR", "CUSTOM_RANGE_17_PLUS",
        "APPROVAL_PENDING", "APPROVAL_DENIED",
    )
}
