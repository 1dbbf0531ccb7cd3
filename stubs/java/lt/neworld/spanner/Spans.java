// Stand-in for Spanner's Spans (lt.neworld:spanner, not served): only foreground(color).
package lt.neworld.spanner;

import android.text.style.ForegroundColorSpan;

public final class Spans {
    private Spans() {
    }

    public static Span foreground(final int color) {
        return new Span() {
            @Override protected Object createSpan() {
                return new ForegroundColorSpan(color);
            }
        };
    }
}
