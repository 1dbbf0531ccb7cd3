package com.norvibex.lanvodex.UIHelpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows can be reordered: a long press picks a row up, dragging it over another
 * swappable row swaps the two through the SwappableOperations listener, and lifting the finger
 * drops it.
 */
public class DynamicListView extends ListView {

    private SwappableOperations swappableOperations;
    private int draggedPosition = INVALID_POSITION;

    public DynamicListView(Context context) {
        super(context);
        init();
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (swappableOperations == null || !swappableOperations.isItemSwappable(position)) {
                    return false;
                }
                draggedPosition = position;
                view.setPressed(true);
                return true;
            }
        });
    }

    public void setSwappableOperationsListener(SwappableOperations swappableOperations) {
        this.swappableOperations = swappableOperations;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (draggedPosition == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int target = pointToPosition((int) event.getX(), (int) event.getY());
                if (target != INVALID_POSITION && target != draggedPosition
                        && swappableOperations.isItemSwappable(target)) {
                    // Moves one step at a time, so a fast drag over several rows keeps the order
                    // of the rows it passes.
                    int step = target > draggedPosition ? 1 : -1;
                    while (draggedPosition != target
                            && swappableOperations.isItemSwappable(draggedPosition + step)) {
                        swappableOperations.swapElements(draggedPosition, draggedPosition + step);
                        draggedPosition += step;
                    }
                    notifyAdapter();
                    setItemChecked(draggedPosition, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedPosition = INVALID_POSITION;
                notifyAdapter();
                return true;
            default:
                return true;
        }
    }

    private void notifyAdapter() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }
}
