// Stand-in for Spanner's Spanner (lt.neworld:spanner, not served): a SpannableStringBuilder whose appends chain and can style
// the appended text.
package lt.neworld.spanner;

import android.text.SpannableStringBuilder;

public class Spanner extends SpannableStringBuilder {
    public Spanner() {
    }

    @Override public Spanner append(CharSequence text) {
        super.append(text);
        return this;
    }

    @Override public Spanner append(char c) {
        super.append(c);
        return this;
    }

    /** Appends the text and applies each span to it. */
    public Spanner append(CharSequence text, Span... spans) {
        int start = length();
        super.append(text);
        for (Span span : spans) span.apply(this, start, length());
        return this;
    }
}
