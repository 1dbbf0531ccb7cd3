/*
 * Hides the soft keyboard when a list's scroll state changes, but only when focus is elsewhere, by
 * moving focus onto the list first; the per-frame scroll callback does nothing.
 */
package com.norvibex.lanvodex.UIHelpers;

import android.widget.AbsListView;

import com.norvibex.lanvodex.Utils.Utils;

public class DismissKeyboardScrollListener implements AbsListView.OnScrollListener {

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (!view.hasFocus()) {
            view.requestFocus();
            Utils.hideKeyboard(view);
        }
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, int totalItems) {
        // no-op
    }
}
