// Stand-in for jasonfry's SwipeView (android-tools, no coordinates): a HorizontalScrollView whose pages are the children of one
// horizontal LinearLayout, each as wide as the view; a swipe snaps to the nearest page.
package uk.co.jasonfry.android.tools.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class SwipeView extends HorizontalScrollView {
    public interface OnPageChangedListener {
        void onPageChanged(int oldPage, int newPage);
    }

    private LinearLayout container;
    private int currentPage;

    public SwipeView(Context context) {
        super(context);
        init(context);
    }

    public SwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        setHorizontalScrollBarEnabled(false);
    }

    /** The layout holding the pages; add pages to it. */
    public LinearLayout getChildContainer() {
        return container;
    }

    public int getPageCount() {
        return container.getChildCount();
    }

    public void scrollToPage(int page) {
        int target = Math.max(0, Math.min(page, getPageCount() - 1));
        smoothScrollTo(target * getWidth(), 0);
        currentPage = target;
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        for (int i = 0; i < container.getChildCount(); i++) {
            container.getChildAt(i).getLayoutParams().width = w;
        }
        container.requestLayout();
        post(() -> scrollTo(currentPage * w, 0));
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && getWidth() > 0) {
            scrollToPage(Math.round(getScrollX() / (float) getWidth()));
            return true;
        }
        return handled;
    }
}
