/*
 * Emoji-capable text view whose three constructors each mirror a standard View constructor and
 * then call an empty init. setUseSystemDefault ignores its argument, so rendering follows the
 * EmojiTextView base.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Context;
import android.util.AttributeSet;

import androidx.emoji2.widget.EmojiTextView;

/**
 * Text view based on androidx.emoji2.widget.EmojiTextView.
 */
public class ModernEmojiTextView extends EmojiTextView {

    public ModernEmojiTextView(Context context) {
        super(context);
        init();
    }

    public ModernEmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ModernEmojiTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
    }

    public void setUseSystemDefault(boolean useSystemDefault) {
        // No-op
    }

}
