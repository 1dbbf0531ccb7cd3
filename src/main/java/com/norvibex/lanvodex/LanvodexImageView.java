/*
 * Image view that the user can pan with one finger and pinch-zoom with two. Until the first touch
 * the image uses FIT_CENTER, and onDraw copies the resulting image matrix into mMatrix so a
 * gesture starts from what is on screen. The touch listener switches to MATRIX scaling, snapshots
 * the matrix when a gesture begins, and on each move rebuilds the matrix from that snapshot plus a
 * translation or a scale about the fingers' midpoint.
 */
package com.norvibex.lanvodex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.norvibex.lanvodex.Utils.RVLog;

public class LanvodexImageView extends ImageView {

    static RVLog logger = new RVLog("LanvodexImageView");
   
    /**
     * mMatrix is the live transform and mSavedMatrix its snapshot at gesture start; rebuilding
     * from the snapshot stops moves from adding up.
     */
    private Matrix mMatrix = new Matrix();
    private Matrix mSavedMatrix = new Matrix();
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private int mMode = NONE;

    private PointF mStartPoint = new PointF();
    private PointF mMidPoint = new PointF();
    private float mOldDistance;
    
    public LanvodexImageView(Context context) {
        super(context);
        
        init(context);
    }
    
    public LanvodexImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        init(context);
    }

    public LanvodexImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        init(context);
    }
  
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); 
        // Keeps mMatrix in step with the matrix the view computed for FIT_CENTER, so switching to
        // MATRIX does not jump.
        if (getImageMatrix() != null) {
            mMatrix.set(getImageMatrix());
        }
    } 

    private void init(Context context) {
        setClickable(true);

        setScaleType(ScaleType.FIT_CENTER);
  
        setOnTouchListener(new OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    setScaleType(ImageView.ScaleType.MATRIX);
                    mMode = DRAG;
                    mStartPoint.set(event.getX(), event.getY());
                    // The drag offset is measured from mStartPoint and applied to this snapshot.
                    mSavedMatrix.set(mMatrix);
                    break;
                    
                case MotionEvent.ACTION_UP:
                    mMode = NONE;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if(mMode == DRAG) {
                        mMatrix.set(mSavedMatrix);
                        float x = event.getX() - mStartPoint.x;
                        float y = event.getY() - mStartPoint.y;
                        mMatrix.postTranslate(x, y);
                    }
                    else if (mMode == ZOOM) {
                        float currentDistance = culcDistance(event);
                        // For example, fingers 100 pixels apart when the second touches down and
                        // 150 apart now give a rate of 1.5 about the midpoint.
                        float rate = currentDistance / mOldDistance;
                        mMatrix.set(mSavedMatrix);
                        mMatrix.postScale(rate, rate, mMidPoint.x, mMidPoint.y);
                    }
                    break;
                    
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting either finger ends the gesture; the remaining finger does not drag
                    // until a new first touch.
                    mMode = NONE;
                    break;
                    
                case MotionEvent.ACTION_POINTER_DOWN:
                    mMode = ZOOM;
                    mSavedMatrix.set(mMatrix);
                    mOldDistance = culcDistance(event);
                    culcMidPoint(mMidPoint, event);
                    break;
                }

                setImageMatrix(mMatrix);
                return true; // indicate event was handled
            }
        });
    }
    
    /**
     * Reads pointer indices 0 and 1, so the event must carry at least two pointers.
     */
    private float culcDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void culcMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
    
    /**
     * Returning to FIT_CENTER makes the next draw refit the image, discarding any pan or zoom.
     */
    public void setOrientaion(int orientationId) {
        setScaleType(ImageView.ScaleType.FIT_CENTER);
     
    }
}
