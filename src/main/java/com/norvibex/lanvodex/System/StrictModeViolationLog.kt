package com.norvibex.lanvodex.System

import java.util.LinkedHashMap

/**
 * Turns StrictMode violations into something diffable.
 *
 * Each violation is bucketed by a stable signature and its occurrences are counted,
 * so the unique set of violations can be compared instead of raw logcat.
 *
 * Signatures are the cleaned violation type plus the first application frame
 * (and the next application caller from a different class, if any). Lambda and
 * anonymous ids are normalized; the raw frames of the first sighting are kept
 * alongside for reading.
 */
class StrictModeViolationLog(
    /** Cap on distinct signatures so a pathological flood can't grow unbounded. */
    private val maxSignatures: Int = 500,
) {
    private class Entry(val type: String, val signature: String, val frames: String) {
        var count = 0
    }

    // Insertion-ordered so signatures are listed in first-seen order.
    private val entries = LinkedHashMap<String, Entry>()
    /**
     * Counts violations, not signatures: repeats of a signature refused at the cap each add one.
     */
    private var dropped = 0

    /**
     * Records one StrictMode violation and returns true only for a new signature.
     * Repeats only bump the count; once the cap is reached new signatures are dropped.
     */
    fun record(
        type: String,
        stack: Array<StackTraceElement>,
        elements: Array<StackTraceElement>? = null,
    ): Boolean {
        // A non-empty elements array takes priority; a null or empty one falls back to stack.
        val effective = effectiveStack(stack, elements)
        val sig = signature(type, effective)
        val existing = entries[sig]
        if (existing != null) {
            existing.count++
            return false
        }
        // The cap is checked only after the lookup, so known signatures keep counting once it is
        // reached.
        if (entries.size >= maxSignatures) {
            dropped++
            return false
        }
        // Frames come from the first sighting only; later repeats never replace them.
        entries[sig] = Entry(clean(type), sig, appFrames(effective)).apply { count = 1 }
        return true
    }

    /** TSV: `count \t type \t signature \t top-app-frames`, preceded by a `#` header. */
    fun toTsv(header: String = ""): String = buildString {
        // Empty parts are filtered out, so with no header and nothing dropped the line is just "#
        // lanvodex-strictmode v1".
        append(
            listOf("# lanvodex-strictmode v1", header, if (dropped > 0) "dropped=$dropped" else "")
                .filter(String::isNotEmpty)
                .joinToString(" "),
        )
        append('\n')
        for (e in entries.values) {
            append(e.count).append('\t').append(e.type).append('\t')
                .append(e.signature).append('\t').append(e.frames).append('\n')
        }
    }

    companion object {
        private const val APP_PREFIX = "com.norvibex.lanvodex."
        private const val MAX_FRAMES = 6
        private const val NON_SDK_TYPE = "NonSdkApiUsed"

        /** Framework frames to attribute through: OS dispatch/reflection wrappers. */
        private val PLATFORM_PREFIXES = listOf(
            "android.", "com.android.", "java.", "javax.", "jdk.", "sun.", "dalvik.",
            "libcore.", "org.json.", "org.apache.harmony.",
        )
        private val FRAMEWORK_PREFIXES = PLATFORM_PREFIXES + listOf("androidx.", "kotlin.", "kotlinx.")
        private val SYNTHETIC_LAMBDA = Regex("""\$\${'$'}ExternalSyntheticLambda\d+""")
        /**
         * Matches a dollar sign followed by digits, as in $1 or $12.
         */
        private val ANONYMOUS_INDEX = Regex("""\$\d+""")

        /**
         * Groups duplicate framework stacks without collapsing meaningful callers.
         *
         * - Hidden-API violations are attributed to the first non-platform frame
         *   when that frame lies outside the application.
         * - Everything else uses the site signature: the first application method
         *   plus one application caller from a different class.
         */
        @JvmStatic
        @JvmOverloads
        fun signature(
            type: String,
            stack: Array<StackTraceElement>,
            elements: Array<StackTraceElement>? = null,
        ): String {
            val effective = effectiveStack(stack, elements)
            // Matched by substring, so any type name containing NonSdkApiUsed qualifies.
            if (type.contains(NON_SDK_TYPE)) {
                // androidx, kotlin and other library frames are not platform prefixes, so one of
                // them can be the requester.
                val requester = effective.firstOrNull { e ->
                    PLATFORM_PREFIXES.none(e.className::startsWith)
                }
                // A null requester or an application requester falls through to the site
                // signature.
                if (requester != null && !requester.className.startsWith(APP_PREFIX)) {
                    return "${clean(type)} @ ext:${method(requester)}"
                }
            }
            return siteSignature(type, effective)
        }

        private fun effectiveStack(
            stack: Array<StackTraceElement>,
            elements: Array<StackTraceElement>?,
        ): Array<StackTraceElement> =
            if (elements?.isNotEmpty() == true) elements else stack

        /**
         * Site-level signature: the first application frame, followed by the next
         * application frame whose class differs from it, so one signature cannot hide
         * unrelated callers. Stacks without application frames aggregate by the nearest
         * non-framework frame, or as "(framework)" if there is none.
         */
        private fun siteSignature(type: String, elements: Array<StackTraceElement>): String {
            val appIndex = elements.indexOfFirst { it.className.startsWith(APP_PREFIX) }
            if (appIndex >= 0) {
                val first = elements[appIndex]
                // The fully qualified class name of the first application frame.
                val receiver = first.className
                // Skips later application frames in that same class; null when none remain.
                val second = elements
                    .asSequence()
                    .drop(appIndex + 1)
                    .filter { it.className.startsWith(APP_PREFIX) }
                    .firstOrNull { it.className != receiver }
                val suffix = second?.let { " < ${method(it)}" }.orEmpty()
                return "${clean(type)} @ ${method(first)}$suffix"
            }
            // Unlike the hidden-API path, library prefixes such as androidx and kotlin are skipped
            // here too.
            val nearestApp = elements.firstOrNull { e -> FRAMEWORK_PREFIXES.none(e.className::startsWith) }
            val where = if (nearestApp != null) {
                "ext:${method(nearestApp)}"
            } else {
                "(framework)"
            }
            return "${clean(type)} @ $where"
        }

        /**
         * Renumbered ids collapse: Foo$$ExternalSyntheticLambda3 becomes Foo$$Lambda and
         * Foo$2.run$1 becomes Foo$N.run$N, so repeats share one signature.
         */
        private fun method(e: StackTraceElement): String =
            clean(
                "${e.className.replace(SYNTHETIC_LAMBDA) { "\$\$Lambda" }
                    .replace(ANONYMOUS_INDEX) { "\$N" }}." +
                    e.methodName.replace(ANONYMOUS_INDEX) { "\$N" },
            )

        /** The first few `com.norvibex.lanvodex.*` frames, for the readable debug column. */
        private fun appFrames(elements: Array<StackTraceElement>): String =
            elements.asSequence()
                .filter { it.className.startsWith(APP_PREFIX) }
                .take(MAX_FRAMES)
                .joinToString("|") { clean("${it.className}.${it.methodName}:${it.lineNumber}") }

        /** TSV/pipe-safe: collapse tabs, newlines and our column separator. */
        private fun clean(s: String): String =
            s.replace(Regex("[\\t\\r\\n|]"), " ").trim()
    }
}
