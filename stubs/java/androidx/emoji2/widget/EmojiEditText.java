// Stand-in for emoji2-views' EmojiEditText (androidx.emoji2:emoji2-views, not served). AppCompatEditText already handles emoji
// through EmojiCompat (appcompat 1.7 uses emoji2-views-helper), so the plain subclass does what the original does.
package androidx.emoji2.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class EmojiEditText extends AppCompatEditText {
    public EmojiEditText(Context context) {
        super(context);
    }

    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
