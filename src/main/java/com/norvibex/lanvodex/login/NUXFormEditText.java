/*
 * Form text field that marks validation with icons and shrinks its text so the hint fits. A
 * non-null error shows the red exclamation icon, null clears the error, and setCorrect clears the
 * error then puts the green tick in the right drawable slot while keeping the other three.
 * onMeasure measures once, shrinks the paint until the hint fits, then applies the fitted size and
 * measures again.
 */
package com.norvibex.lanvodex.login;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;
import com.norvibex.lanvodex.R;

public final class NUXFormEditText extends TextInputEditText {
	private Drawable errorDrawable;
	private Drawable correctDrawable;
	
	public NUXFormEditText(Context context) {
		super(context);
		initResources();
	}

	private void initResources() {
		Resources r = getContext().getResources();
		errorDrawable = r.getDrawable(R.drawable.exclamation_error_red);
		correctDrawable = r.getDrawable(R.drawable.tick_verified_green);
	}

	public NUXFormEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initResources();
	}

	public NUXFormEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResources();
	}

	@Override
	public void setError(CharSequence error) {
		if (error == null) {
			super.setError(null);
			return;
		}

		setError(error, errorDrawable);
	}

	@Override
	public void setError(CharSequence error, Drawable icon) {
		// The framework's setError with an icon needs the icon's bounds already set; intrinsic
		// size is used here.
		if(icon !=null)
			icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		super.setError(error, icon);
	}

	public void setCorrect() {
		setError(null);
		setRightCompoundDrawable(correctDrawable);
	}

	private void setRightCompoundDrawable(Drawable drawable) {
		Drawable[] currentDrawables = getCompoundDrawables();
		setCompoundDrawables(currentDrawables[0], currentDrawables[1], drawable, currentDrawables[3]);
	}

	//auto sizeing text to hint text
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Example: width 400, padding 16 each side and drawable padding 8 give 400 - 32 - 16 = 352
		// px for the hint.
		int availableWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - (getCompoundDrawablePadding() * 2);

		if (availableWidth > 0) {
			CharSequence hintString = getHint();
			if (!TextUtils.isEmpty(hintString)) {
				Paint paint = getPaint();

				float trySize;
				float originalSize = getTextSize();

				// getPaint() and getTextSize() read the same paint, so each pass shrinks the text
				// by 2 px until the hint fits the width or the next size would not be above 0 px.
				while (paint.getTextSize() > 2f && paint.measureText(hintString, 0, hintString.length()) > availableWidth) {
					trySize = getTextSize();

					paint.setTextSize(trySize - 2f);    //drop two sz each time
				}

				// Sizes only go down: once applied, the next measure starts from the fitted size.
				if (originalSize != paint.getTextSize()) {
					float fittedSize = paint.getTextSize();
					// The paint is reset first so setTextSize sees the fitted size as a change
					// from the current one and relayouts; applying the size already on the paint
					// would not register as a change.
					paint.setTextSize(originalSize);
					setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, fittedSize);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
		}
	}

}
