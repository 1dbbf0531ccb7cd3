package com.norvibex.lanvodex.phoneclaim

/**
 * Extracts a 6-digit OTP from an SMS message body.
 *
 * The regex matches the first 6-digit run not adjacent to other digits.
 */
object SmsOtpExtractor {

    // Lookbehind/lookahead instead of \b so a code directly next to letters
    // (e.g. "code123456") still matches.
    private val CODE = Regex("""(?<!\d)(\d{6})(?!\d)""")

    fun extract(body: String?): String? {
        // A null body gives null; only the first exact 6-digit run counts: "1234567 or 654321" →
        // "654321".
        return body?.let { CODE.find(it)?.groupValues?.get(1) }
    }
}
