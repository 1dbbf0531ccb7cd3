/*
 * ScrollView subclass with the three usual view constructors, so it can be built in code or
 * inflated from a layout. onMeasure only delegates to ScrollView, so it measures and scrolls
 * exactly as a plain ScrollView does.
 */
package com.norvibex.lanvodex.UIHelpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

public class MessageDetailScrollView extends ScrollView {

    public MessageDetailScrollView(@NonNull Context context) {
        super(context);
    }

    public MessageDetailScrollView(@NonNull Context context, @NonNull AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageDetailScrollView(@NonNull Context context, @NonNull AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
    }
}
