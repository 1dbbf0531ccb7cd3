package com.norvibex.lanvodex.Settings

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.loader.app.LoaderManager
import com.norvibex.lanvodex.ConversationDetailList.MessageTranscriptionLoader
import com.norvibex.lanvodex.ConversationList.Conversation
import com.norvibex.lanvodex.ConversationList.ConversationController
import com.norvibex.lanvodex.DB.RVDB
import com.norvibex.lanvodex.System.NativeMessageObserver
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.UtilsTrace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class FunctionTesting : AppCompatActivity(), NativeMessageObserver, LoaderManager.LoaderCallbacks<MessageTranscriptionLoader.TranscriptionResult> {

    val eng7845Logger: RVLog = RVLog("FunctionTesting/ENG-7845")

    /**
     * Runs the stuck detector against the first eligible conversation
     * that does not carry an interrupt tag.
     */
    private fun eng7845ReproHappyPath() {
        val convController = ConversationController.getInstance()
        // A null conversation list is handled the same as finding no match.
        val target = convController.getConversationList()?.firstOrNull { eng7845IsEligible(it) && !it.hasInterruptTag() }
        if (target == null) {
            Toast.makeText(this, "ENG-7845: no eligible non-walkie chat found", Toast.LENGTH_LONG).show()
            return
        }
        runStuckDetector("happy path: ${target.threadId}") {
            eng7845ReproHappyPathLambda8(convController, target)
        }
    }

    /**
     * On-demand deep snapshot of every tag-state source: the conversation
     * objects, the in-memory conversation tags map, the DB MISC_NAME_TAGS
     * blob and the raw `lanvodex_prefs.walkie_list` SharedPref JSON. The result
     * is logged and shown in a dialog that can copy it to the clipboard.
     */
    private fun eng7845DeepSnapshot() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val convController = ConversationController.getInstance()
                // The list is copied once, so every count and lookup below works from the same set
                // of conversations.
                val convList = convController.getConversationList()?.toList() ?: emptyList()
                val convById = convList.associateBy { it.threadId }

                // Source (a): conversations reporting an interrupt tag.
                val convInterruptTids: Set<String> = convList.filter { it.hasInterruptTag() }.map { it.threadId }.toSet()

                // Read raw DB MISC_NAME_TAGS blob, parse once, derive all DB-side
                // tag info from it. Null blob = no row.
                val rawMiscTagsJson: String? = try {
                    // A failed query is turned into a "<query failed: …>" marker string instead of
                    // null, so the error text still shows in the raw dump. The "<" check below
                    // keeps it out of JSON parsing.
                    RVDB.getInstance().query("SELECT json FROM misc WHERE name='tags';")?.use { cursor ->
                        if (cursor.moveToFirst()) cursor.getString(0) else null
                    }
                } catch (e: Exception) { "<query failed: ${e.message}>" }

                // Parse once and derive everything from the parsed JSON.
                val parsedTagsObj: JSONObject? = if (!rawMiscTagsJson.isNullOrEmpty() && !rawMiscTagsJson.startsWith("<")) {
                    try { JSONObject(rawMiscTagsJson) } catch (e: Exception) { eng7845Logger.error("Deep snapshot: failed to parse misc tags: ${e.message}"); null }
                } else null

                // The loop breaks after the first match, so a tid is counted once even if
                // "interrupt" repeats in its flags. Entries without a "flags" array are skipped.
                val dbInterruptTids: Set<String> = parsedTagsObj?.let { obj ->
                    val tids = mutableSetOf<String>()
                    val keys = obj.keys()
                    while (keys.hasNext()) {
                        val tid = keys.next()
                        val flags = obj.optJSONObject(tid)?.optJSONArray("flags")
                        if (flags != null) {
                            for (i in 0 until flags.length()) {
                                if (flags.optString(i) == "interrupt") {
                                    tids.add(tid); break
                                }
                            }
                        }
                    }
                    tids
                } ?: emptySet()

                // Read source (e) SharedPref walkie_list.
                val prefs = getSharedPreferences("lanvodex_prefs", MODE_PRIVATE)
                // A missing pref falls back to "[]", and unparseable JSON gives an empty set. Both
                // read as "no walkie threads" rather than an error.
                val rawWalkieListJson: String? = prefs.getString("walkie_list", "[]")
                val walkieListTids: Set<String> = try {
                    val arr = JSONArray(rawWalkieListJson ?: "[]")
                    (0 until arr.length()).map { arr.optString(it) }.toSet()
                } catch (e: Exception) { emptySet() }

                // Source (c): in-memory conversation tags map.
                val inMemKeys = convInterruptTids + dbInterruptTids + walkieListTids
                val inMemTids = mutableSetOf<String>()
                val inMemTagsByTid: MutableMap<String, String> = mutableMapOf()
                // The in-memory map is only probed for tids already found in the other sources. A
                // tid tagged only in the map never appears, so count (c) can never exceed the
                // union.
                for (tid in inMemKeys) {
                    val tagsMap = convController.getConversationTagsWithThreadId(tid)
                    val tagKeys = tagsMap.keys().asSequence().toList()
                    inMemTagsByTid[tid] = tagKeys.joinToString(",")
                    if (tagKeys.contains("interrupt")) {
                        inMemTids.add(tid)
                    }
                }

                val walkieListSize = convController.numInterruptThreads
                val priorityTid = convController.interruptPriorityThreadId ?: "<none>"
                val featureMgr = LanvodexApplication.getInstance().featureManager.isInterruptModeAvailable
                val convControllerFlag = convController.hasWalkieList()
                val isPro = LanvodexApplication.getInstance().isLanvodexPro

                val sb = StringBuilder()
                val totalKeys = inMemKeys.size
                sb.append("ENG-7845 deep snapshot (${convList.size} convs):\n")
                sb.append("  orderedWalkieList.size = $walkieListSize\n")
                sb.append("  activeInterruptThread  = ${priorityTid.take(20)}…\n")
                sb.append("  isPro                  = $isPro\n")
                sb.append("  featureMgr.isInterruptModeAvailable = $featureMgr\n")
                sb.append("  controller.hasWalkieList            = $convControllerFlag\n\n")
                sb.append("Counts per source (should all match):\n")
                sb.append("  (a) conv.hasInterruptTag()     = ${convInterruptTids.size}\n")
                sb.append("  (c) inMemConversationTags map  = ${inMemTids.size}\n")
                sb.append("  (d) DB MISC_NAME_TAGS rows     = ${dbInterruptTids.size}\n")
                sb.append("  (e) SharedPref walkie_list     = ${walkieListTids.size}\n")
                sb.append("  union of all sources           = $totalKeys\n\n")

                for (tid in inMemKeys) {
                    val conv = convById[tid]
                    val aHas = tid in convInterruptTids
                    val cHas = tid in inMemTids
                    val dHas = tid in dbInterruptTids
                    val eHas = tid in walkieListTids
                    // The identity hash in hex shows whether two lines refer to the same
                    // Conversation instance, which the tid alone cannot show.
                    val convObj = conv?.let { System.identityHashCode(it).toString(16) } ?: "<no conv>"
                    val subj = conv?.subject?.take(30) ?: "<no conv>"
                    val convTagsStr = conv?.tags?.joinToString(",") ?: "<no conv>"
                    val mapTags = inMemTagsByTid[tid] ?: ""
                    // Every tid here comes from the union of (a), (d) and (e), so at least one
                    // flag is true. "OK" therefore means all four sources report the interrupt
                    // tag, and any single missing source marks the row divergent.
                    val divergent = !(aHas == cHas && cHas == dHas && dHas == eHas)
                    val marker = if (divergent) "⚠️ " else "OK "
                    val line = "$marker tid=${tid.take(12)}…\n" +
                        "      conv.hasInterruptTag=$aHas  map=$cHas  db=$dHas  walkiePref=$eHas\n" +
                        "      conv@${convObj}.tags=[$convTagsStr]  map.tags=[$mapTags]\n" +
                        "      subj=$subj"
                    sb.append(line).append("\n")
                }

                // Priority tag check across conversation, map and DB.
                val priorityThreads = inMemKeys.filter {
                    val convTags = convById[it]?.tags
                    val mapTags = inMemTagsByTid[it] ?: ""
                    // This is a substring test on the comma-joined tag keys. Any key containing
                    // "priority" counts, as does the conversation's isPriority flag.
                    val hasInConv = convTags?.contains("priority") == true || (convById[it]?.isPriority == true)
                    val hasInMap = mapTags.contains("priority")
                    val hasInDb = parsedTagsObj?.optJSONObject(it)?.optJSONArray("flags")?.let { flags -> (0 until flags.length()).any { i -> flags.optString(i) == "priority" } } ?: false
                    hasInConv || hasInMap || hasInDb
                }
                if (priorityThreads.isNotEmpty()) {
                    sb.append("\nPriority flag check:\n")
                    for (tid in priorityThreads) {
                        // This recomputes the same three checks as the filter above, now shown per
                        // source instead of OR-ed.
                        val convH = convById[tid]?.tags?.contains("priority") == true || convById[tid]?.isPriority == true
                        val mapH = (inMemTagsByTid[tid] ?: "").contains("priority")
                        val dbH = parsedTagsObj?.optJSONObject(tid)?.optJSONArray("flags")?.let { flags -> (0 until flags.length()).any { i -> flags.optString(i) == "priority" } } ?: false
                        sb.append("      priority? tid=${tid.take(12)}…  conv=$convH  map=$mapH  db=$dbH\n")
                    }
                }

                // Both raw dumps are cut to 400 chars to keep the dialog readable. A query failure
                // shows up here as its marker text.
                sb.append("\nRaw DB MISC_NAME_TAGS:\n  ").append(rawMiscTagsJson?.take(400) ?: "<empty>").append("\n")
                sb.append("\nRaw walkie_list SharedPref:\n  ").append(rawWalkieListJson?.take(400) ?: "<empty>").append("\n")

                val text = sb.toString()
                eng7845Logger.info(text)
                // The coroutine runs on Dispatchers.IO, so the dialog has to be built on the UI
                // thread.
                runOnUiThread {
                    AlertDialog.Builder(this@FunctionTesting)
                        .setTitle("ENG-7845 deep snapshot")
                        .setMessage(text)
                        .setPositiveButton("OK", null)
                        .setNeutralButton("Copy") { _, _ ->
                            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("ENG-7845", text))
                            Toast.makeText(this@FunctionTesting, "Copied to clipboard", Toast.LENGTH_SHORT).show()
                        }
                        .show()
                }
            } catch (e: Exception) {
                // One catch covers the whole snapshot. Any failure is logged with its stack trace,
                // and only a toast is shown.
                eng7845Logger.error("Deep snapshot failed: ${UtilsTrace.toStackTrace(e)}")
                runOnUiThread { Toast.makeText(this@FunctionTesting, "Deep snapshot failed — see logcat", Toast.LENGTH_LONG).show() }
            }
        }
    }
}
