package com.norvibex.lanvodex.ConversationDetailList;

import android.text.Spanned;
import android.text.style.ImageSpan;

/**
 * Tells whether a text holds an emoji.
 */
public class EmojiHandlerCustom {

    /**
     * True when a character of the text is an emoji, or, with checkSpans, when an emoji is shown
     * as an image span over the text.
     */
    public static boolean isEmojiPresent(Spanned text, boolean checkSpans) {
        if (text == null) {
            return false;
        }
        if (checkSpans && text.getSpans(0, text.length(), ImageSpan.class).length > 0) {
            return true;
        }
        String s = text.toString();
        for (int i = 0; i < s.length(); ) {
            int codePoint = s.codePointAt(i);
            if (isEmoji(codePoint)) {
                return true;
            }
            i += Character.charCount(codePoint);
        }
        return false;
    }

    private static boolean isEmoji(int codePoint) {
        return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF)   // pictographs, emoticons, transport, flags
                || (codePoint >= 0x2600 && codePoint <= 0x27BF) // miscellaneous symbols, dingbats
                || (codePoint >= 0x2300 && codePoint <= 0x23FF) // technical (watch, hourglass)
                || (codePoint >= 0x2B05 && codePoint <= 0x2B55) // arrows, stars, circles
                || codePoint == 0x3030 || codePoint == 0x303D || codePoint == 0x3297 || codePoint == 0x3299;
    }
}
