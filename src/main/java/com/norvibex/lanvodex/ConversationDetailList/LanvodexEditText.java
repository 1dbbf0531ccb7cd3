/*
 * Intercepts the Back key before the input method handles it: on key-up it runs the callback
 * stored by setOnDispatchIME, and it reports both Back down and up as consumed while still passing
 * each event to the superclass.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class LanvodexEditText extends EditText {
	Runnable backPressed;

	public LanvodexEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LanvodexEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LanvodexEditText(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		boolean consumed = false;
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				// backPressed is run without a check, so setOnDispatchIME must be called before
				// any Back key reaches this view.
				backPressed.run();
			}
			consumed = true;
		}
		super.dispatchKeyEventPreIme(event);
		return consumed;
	}

	public void setOnDispatchIME(Runnable r) {
		backPressed = r;
	}
}
