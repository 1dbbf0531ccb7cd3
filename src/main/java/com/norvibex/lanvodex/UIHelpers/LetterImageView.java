/*
 * Shows a letter on a colored background instead of an image in three cases: no drawable is set,
 * drawing the image throws, or the image is one of the shared stub images from ImageCache. The
 * background color is picked at random once, at construction, from a color array resource. The
 * oval flag chooses between a circle and a rectangle for the background. Text size follows the
 * measured height and is recomputed in onMeasure and when the letter is set from a name. The
 * glyph's measured box is kept in textBounds so drawLetter can center it.
 */
package com.norvibex.lanvodex.UIHelpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Utils.RVLog;

import java.util.Random;

public class LetterImageView extends ImageView {
    private static final RVLog logger = new RVLog("LetterImageView");
    private Paint mTextPaint;
    private Paint mBackgroundPaint;
    private float textPadding;
    private int mTextColor;
    private String mLetter = "";
    private boolean isOval;
    private Rect textBounds = new Rect();
    /**
     * Set by setImageDrawable and setImageBitmap, which compare the image by identity with the
     * ImageCache stub images. When true, the letter is drawn over the stub.
     */
    private boolean isUsingStubBitmap;


    public LetterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextColor = Color.WHITE;
        init();
    }

    private void init() {
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(mTextColor);
        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(randomColor());
        textPadding = getResources().getDimension(R.dimen.letter_image_view_padding);
    }

    private float getTextPadding() {
        return textPadding;
    }

    /**
     * In the layout editor the resource array is not read and the result is 0, a fully transparent
     * color. Otherwise one entry of R.array.colors is picked at random and parsed, so every entry
     * must be a string that Color.parseColor accepts.
     */
    private int randomColor() {
        if (isInEditMode()) {
            return 0;
        }
        Random rnd = new Random();
        String[] colors = getResources().getStringArray(R.array.colors);
        return Color.parseColor(colors[rnd.nextInt(colors.length)]);
    }

    public void setLetter(char c) {
        mLetter = String.valueOf(c);
        invalidate();
    }

    /**
     * Only the first character is used, upper-cased. A null or empty name gives a single space, so
     * the background shows with no visible glyph.
     */
    public void setLetter(String name) {
        if (!TextUtils.isEmpty(name)) {
            char c = name.charAt(0);
            mLetter = String.valueOf(Character.toUpperCase(c));
        }
        else
            mLetter = " ";
        updateTextSize();
        invalidate();
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
        mTextPaint.setColor(textColor);
        invalidate();
    }

    public void setOval(boolean isOval) {
        this.isOval = isOval;
    }

    public boolean isOval() {
        return isOval;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateTextSize();
    }

    /**
     * Needs a measured height, so a call before the first measure changes nothing. Example: a
     * height of 48 px with 8 px padding gives a text size of 48 - 16 = 32 px. getTextBounds then
     * stores the glyph's box relative to its baseline.
     */
    private void updateTextSize() {
        if (getMeasuredHeight() > 0 && mLetter != null) {
            mTextPaint.setTextSize(getMeasuredHeight() - getTextPadding() * 2);
            mTextPaint.getTextBounds(mLetter, 0, mLetter.length(), textBounds);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any exception thrown by the super's onDraw is caught and we go straight to drawing the letter instead
        boolean hasDrawError = false;
        try{
            super.onDraw(canvas);
        }catch (Exception e){
            hasDrawError = true;
        }
        // The letter is drawn after super.onDraw, so for a stub image it covers the stub.
        if(getDrawable() == null || hasDrawError || isUsingStubBitmap)
            drawLetter(canvas);
    }

    private void drawLetter(Canvas canvas) {
        if (isOval()) {
            float radius = (float) Math.min(getWidth(), getHeight()) / 2;
            float cx = (float) getWidth() / 2;
            float cy = (float) getHeight() / 2;
            canvas.drawCircle(cx, cy, radius, mBackgroundPaint);
        } else {
            canvas.drawRect(0, 0, getWidth(), getHeight(), mBackgroundPaint);
        }
        // Centers the glyph's ink box rather than its advance width, and textBounds.top is
        // negative above the baseline. Example: a 48 px view with bounds width 20 and left 2 gives
        // x = 14 - 2 = 12. Bounds height 24 and top -22 give a baseline at y = 12 + 22 = 34.
        float x = (getWidth() - textBounds.width()) / 2f - textBounds.left;
        float y = (getHeight() - textBounds.height()) / 2f - textBounds.top;
        canvas.drawText(mLetter, x, y, mTextPaint);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Compared by identity, so only the exact shared stub instance counts; any other drawable
        // clears the flag.
        isUsingStubBitmap = drawable == ImageCache.stubProfileDrawable;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        isUsingStubBitmap = bm == ImageCache.stubProfileBitmap || bm == ImageCache.stubTeamBitmap;
    }
}
