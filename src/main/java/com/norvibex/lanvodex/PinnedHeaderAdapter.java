package com.norvibex.lanvodex;

import android.view.View;

/**
 * Implemented by list adapters that show a header pinned at the top of the list. The list asks for
 * a state for the first visible position, then lets the adapter fill in the header view.
 */
public interface PinnedHeaderAdapter {

    /**
     * Classes that implement this should return one of the three
     * statuses listed below based on where the header should be
     * positioned.
     */
    int PINNED_HEADER_GONE = 0;
    int PINNED_HEADER_VISIBLE = 1;
    int PINNED_HEADER_PUSHED_UP = 2;

    /**
     * getPinnedHeaderState is called whenever the pinned header
     * view needs to be redrawn.
     * 
     * @param position first visible position
     * @return the state for the positioning of the pinned header view
     */
    int getPinnedHeaderState(int position);

    /**
     * configurePinnedHeader is called so that the header may be updated
     * for the given position.  alpha is passed in so that a nice
     * transparent header can be drawn when the headers are colliding.
     */
    void configurePinnedHeader(View header, int position, int alpha);
}
