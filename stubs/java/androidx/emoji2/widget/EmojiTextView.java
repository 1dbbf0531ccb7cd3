// Stand-in for emoji2-views' EmojiTextView (androidx.emoji2:emoji2-views, not served). AppCompatTextView already renders emoji
// through EmojiCompat (appcompat 1.7 uses emoji2-views-helper), so the plain subclass does what the original does.
package androidx.emoji2.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class EmojiTextView extends AppCompatTextView {
    public EmojiTextView(Context context) {
        super(context);
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
