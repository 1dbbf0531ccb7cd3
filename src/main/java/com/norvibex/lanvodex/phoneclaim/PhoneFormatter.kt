package com.norvibex.lanvodex.phoneclaim

/**
 * Pure formatting helpers for phone numbers.
 */
object PhoneFormatter {

    /**
     * Pure formatting function: formats [digits] for display based on [countryCode].
     * No normalization logic: assumes [digits] has already been prepared by the caller.
     *
     * Format (NANP / +1, at most 10 digits used):
     *   0 digits  → ""
     *   1–2 digits → "(dd"
     *   3 digits → "(ddd)"
     *   4–6 digits → "(ddd) ddd"
     *   7–10 digits → "(ddd) ddd dddd"
     *
     * Other country codes: groups of three digits separated by spaces.
     */
    fun format(digits: String, countryCode: String): String {
        if (digits.isEmpty()) return ""
        return if (countryCode == "+1") {
            // Digits past ten are dropped: "4125551234567" → "(412) 555 1234".
            val d = digits.take(10)
            val area = d.take(3)
            val exchange = d.drop(3).take(3)
            val subscriber = d.drop(6).take(4)
            buildString {
                append("(")
                append(area)
                // With fewer than three digits the parenthesis stays open: "41" → "(41".
                if (d.length >= 3) {
                    append(")")
                    if (exchange.isNotEmpty()) {
                        append(" ")
                        append(exchange)
                        if (subscriber.isNotEmpty()) {
                            append(" ")
                            append(subscriber)
                        }
                    }
                }
            }
        } else {
            // A space goes before every index divisible by three except 0: "1234567" → "123 456
            // 7".
            digits.asSequence().withIndex().joinToString("") { (i, c) ->
                (if (i > 0 && i % 3 == 0) " " else "") + c.toString()
            }
        }
    }

    /**
     * Returns [e164] prefixed with a space after the country code for display in
     * the success state. "+14125551234" → "+1 (412) 555 1234".
     * Returns the input unchanged if it doesn't start with +1 or has nothing
     * after it, and "" if e164 is empty.
     */
    fun formattedDisplayPhone(e164: String): String {
        if (e164.isEmpty()) return ""
        return if (e164.startsWith("+1")) {
            // drop(2) strips "+1": "+14125551234" gives national "(412) 555 1234".
            val national = format(e164.drop(2), "+1")
            // "+1" alone formats to "", so the input is returned unchanged.
            if (national.isNotEmpty()) "+1 $national" else e164
        } else {
            e164
        }
    }
}
