package com.norvibex.lanvodex;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.norvibex.lanvodex.Utils.RVLog;

public class LanvodexSeekBar extends SeekBar
{
    private static RVLog logger = new RVLog(LanvodexSeekBar.class.getSimpleName());

    private Drawable thumb;

    public LanvodexSeekBar(Context context)
    {
        super(context);
    }


    public LanvodexSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public LanvodexSeekBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    @Override
    public void setThumb(Drawable thumb)
    {
        super.setThumb(thumb);
        // Kept so isOnThumb can read the thumb bounds.
        this.thumb = thumb;
    }

    /**
     * Hit test around the thumb. The thumb centre is taken as progress / max * width. For example,
     * progress 50, max 100 and width 400 give 200. A 40 px thumb gives a half width of 20, so x
     * from 180 to 220 is accepted. The integer division rounds odd widths down.
     */
    public boolean isOnThumb(MotionEvent event)
    {
        float thumbX = getProgress() / (float) getMax() * (getWidth());

        Rect bounds = thumb.copyBounds();

        int thumbWidth = bounds.width();

        float halfThumbWidth = thumbWidth / 2;

        if ((event.getX() >= thumbX - halfThumbWidth) && event.getX() <= thumbX + halfThumbWidth)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
