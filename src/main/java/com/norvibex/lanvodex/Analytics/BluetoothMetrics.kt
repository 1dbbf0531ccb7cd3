package com.norvibex.lanvodex.Analytics

import android.os.Build
import android.os.ParcelUuid

import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.System.LanvodexApplication

import java.util.Locale

import org.json.JSONObject

/**
 * Helpers for Bluetooth SCO observability.
 */
object BluetoothMetrics {

    /**
     * Bucket a Bluetooth device name into a vendor label.
     *
     * Matching is by lowercase, trimmed name (substring or prefix).
     * Recognised vendors: `savox`, `aina`, `prymeblu`, `plantronics`,
     * `nighthawk`, `odt_chips`, `jabra`, `jawbone`. Anything else is "other",
     * and a missing or blank name is "unknown".
     */
    @JvmStatic
    fun vendorFor(name: String?): String {
        // Null and whitespace-only names both end up empty here. Locale.ROOT keeps lowercasing the
        // same whatever the device locale is.
        val n = (name ?: "").lowercase(Locale.ROOT).trim()
        if (n.isEmpty()) return "unknown"
        // The first matching branch wins. A name containing both "savox" and "jabra" is tagged
        // "savox", so reordering branches changes the results.
        return when {
            n.contains("savox")       -> "savox"
            n.startsWith("aptt")  ||
                n.contains("aina")        -> "aina"
            n.startsWith("ptt-220")  ||
                n.contains("prymeblu")     -> "prymeblu"
            n.startsWith("plt_legend")  ||
                n.startsWith("plt_voyagerpro") ||
                n.contains("plantronics")  ||
                n.contains("poly")         -> "plantronics"
            n.contains("nighthawk")   -> "nighthawk"
            // Names are only lowercased and trimmed, so the space must stay in the match text. The
            // tag uses an underscore.
            n.contains("odt chips")    -> "odt_chips"
            n.contains("jabra")        -> "jabra"
            n.contains("jawbone")      -> "jawbone"
            else                       -> "other"
        }
    }

    /**
     * Translate a list of advertised service UUIDs into a comma-
     * separated short-tag list.
     *
     * Tags use the standard Bluetooth 16-bit UUID prefix:
     *   0x1108  → "hsp"
     *   0x111e  → "hfp"     (Hands-Free Profile)
     *   0x1101  → "spp"     (Serial Port)
     *   0x110a  → "a2dp_src"
     *   0x110b  → "a2dp"
     *   0x110e  → "avrcp"
     *
     * Unrecognised UUIDs are dropped; an empty input (or one made up of
     * unrecognised UUIDs only) yields the empty string. Order is fixed
     * by the insertion order of [PROFILE_UUIDS].
     */
    @JvmStatic
    fun profileTagsFrom(uuids: Array<android.os.ParcelUuid>?): String {
        // Null and empty input return "" before any set is built.
        if (uuids == null || uuids.isEmpty()) return ""
        // Only the 8-character prefix is compared, so the rest of the UUID is never checked.
        // Duplicate UUIDs collapse in the set, so each tag appears at most once.
        val present = uuids.asSequence()
            .filterNotNull()
            .map { it.uuid.toString().lowercase(Locale.ROOT).take(8) } // first 8 hex chars = 16-bit short UUID
            .toHashSet()
        // The output follows PROFILE_UUIDS order, not input order. For example, input [0000111e-…,
        // 00001101-…] gives "spp,hfp".
        return PROFILE_UUIDS.entries
            .filter { present.contains(it.value) }
            .joinToString(",") { it.key }
    }

    /** 16-bit short-UUID prefix → tag. Insertion order is the emit order. */
    private val PROFILE_UUIDS = linkedMapOf(
        "spp"      to "00001101",
        "hsp"      to "00001108",
        "hfp"      to "0000111e",
        "a2dp"     to "0000110b",
        "a2dp_src" to "0000110a",
        "avrcp"    to "0000110e",
    )

    /**
     * Emit the result of an SCO connect attempt with a stable event shape.
     */
    @JvmStatic
    fun logScoConnectResult(result: String, latencyMs: Long,
                            vendor: String) {
        // Building the payload and sending it are both inside the try. A failure in either drops
        // the event after reporting it.
        try {
            val payload = org.json.JSONObject()
                .putOpt("sco_result", result)
                .putOpt("latency_ms", latencyMs)
                .putOpt("hw_vendor", vendor)
                .putOpt("api_level", Build.VERSION.SDK_INT)
            LanvodexApplication.getInstance()
                .trackMixPanelEvent("/blt_audio_sco_connect_result", payload)
        } catch (e: Exception) {
            // Telemetry MUST NOT crash the call.
            ErrorReporter.report(e)
        }
    }
}
