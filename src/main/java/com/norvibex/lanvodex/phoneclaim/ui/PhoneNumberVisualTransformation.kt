package com.norvibex.lanvodex.phoneclaim.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import com.norvibex.lanvodex.phoneclaim.PhoneFormatter

/**
 * Live phone-number mask. Shows the raw input formatted by PhoneFormatter.format for
 * [countryCode], and builds an OffsetMapping that maps each raw-digit cursor position to
 * the corresponding visual cursor position by counting digits in the formatted text.
 */
class PhoneNumberVisualTransformation(
    private val countryCode: String,
) : VisualTransformation {

    override fun filter(text: AnnotatedString): TransformedText {
        val original = text.text
        val formatted = PhoneFormatter.format(original, countryCode)
        val offsetMapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                // Offset 0 maps to 0 even when the mask starts with a non-digit such as "(", so
                // the empty field's cursor sits before any mask characters.
                if (offset == 0) return 0
                // Walk the formatted output; increment transformed index each char,
                // and stop once the offset-th digit has been passed.
                var rawSeen = 0
                var formattedPos = 0
                for (c in formatted) {
                    // The position is advanced before the digit test, so the returned index is
                    // just after the offset-th digit. With "(555) 5", offset 1 gives 2.
                    formattedPos++
                    if (c.isDigit()) {
                        rawSeen++
                        if (rawSeen == offset) return formattedPos
                    }
                }
                // Offsets past the last formatted digit clamp to the end of the mask. This
                // includes input digits the formatter dropped.
                return formatted.length
            }

            override fun transformedToOriginal(offset: Int): Int {
                // Count digits in the formatted prefix [0, offset).
                val end = offset.coerceAtMost(formatted.length)
                // Only digits are counted. With "(555) 5", transformed offset 4 covers "(555" and
                // maps back to 3. Offsets past the end clamp to formatted.length.
                return formatted.take(end).count { it.isDigit() }
            }
        }
        return TransformedText(AnnotatedString(formatted), offsetMapping)
    }
}
