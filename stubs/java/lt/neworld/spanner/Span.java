// Stand-in for Spanner's Span (lt.neworld:spanner, not served): makes a fresh Android span for each range it styles.
package lt.neworld.spanner;

import android.text.Spanned;

public abstract class Span {
    protected abstract Object createSpan();

    void apply(Spanner spanner, int start, int end) {
        spanner.setSpan(createSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
