package com.norvibex.lanvodex.UIHelpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that masks its children: they are drawn only inside the oval (a circle for a square
 * frame) that fills the layout, as used for round profile pictures.
 */
public class MaskableFrameLayout extends FrameLayout {

    private final Path maskPath = new Path();
    private final RectF maskBounds = new RectF();

    public MaskableFrameLayout(Context context) {
        super(context);
    }

    public MaskableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaskableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        maskBounds.set(0, 0, w, h);
        maskPath.reset();
        maskPath.addOval(maskBounds, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int save = canvas.save();
        if (!maskPath.isEmpty()) {
            canvas.clipPath(maskPath);
        }
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }
}
