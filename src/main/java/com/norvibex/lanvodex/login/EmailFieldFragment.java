/*
 * Wraps an email field that starts as a plain text display and switches to an editable input.
 * setEmail writes both views so they agree, while getEmail, validation marks and listeners act
 * only on the editable view. Tapping the display fades it out, fades the input in, focuses it and
 * opens the keyboard; showEditText does the same swap without animation. Every public method uses
 * views bound in onCreateView, so callers must wait until the view exists.
 */
package com.norvibex.lanvodex.login;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.uibaseclasses.LanvodexFragment;

public class EmailFieldFragment extends LanvodexFragment{
	private TextView uneditableEmailView;
	private NUXFormEditText editableEmailView;



	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.email_field_fragment, container, false);

		uneditableEmailView = v.findViewById(R.id.eff_emailDisplayTextView);
		editableEmailView = v.findViewById(R.id.eff_email);

		//handle the fade in/out of it
        uneditableEmailView.setOnClickListener(new FadeOnClickListener());
        return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	public void setEmail(String email)
	{
		editableEmailView.setText(email);
		uneditableEmailView.setText(email);
	}

	/**
	 * Reads only the editable view; text typed after setEmail is not mirrored to the display view.
	 */
	public CharSequence getEmail()
	{
		return editableEmailView.getText();
	}
	
	public void setCorrect() {
		editableEmailView.setCorrect();
	}
	
	public void setError(CharSequence error) {
		editableEmailView.setError(error);
	}

    //visibility control
    public void showEditTextAndRequestFocus(){
        showEditText();
        editableEmailView.requestFocus();
    }
    /**
     * Swaps visibility instantly; unlike the tap path it neither animates, focuses nor opens the
     * keyboard.
     */
    public void showEditText(){
        uneditableEmailView.setVisibility(View.GONE);
        editableEmailView.setVisibility(View.VISIBLE);
    }

    public void setHintText(int resourceId) {
    	editableEmailView.setHint(resourceId);
    }
    
    public void setEmailInputFocusListener(View.OnFocusChangeListener listener) {
    	editableEmailView.setOnFocusChangeListener(listener);
    }

    public void setEmailInputClickListener(View.OnClickListener listener) {
    	editableEmailView.setOnClickListener(listener);
    }
    public void requestFocus() {
    	editableEmailView.requestFocus();
    }
	
    //helper

    private final class FadeOnClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            Context ctx = v.getContext();

            // The input is made visible first so its fade-in animation has something to draw.
            editableEmailView.setVisibility(View.VISIBLE);

            uneditableEmailView.startAnimation(AnimationUtils.loadAnimation(ctx,R.anim.animation_fade_out));
            editableEmailView.startAnimation(AnimationUtils.loadAnimation(ctx,R.anim.animation_fade_in));

            uneditableEmailView.setVisibility(View.GONE);

            editableEmailView.requestFocus();
            // The keyboard is requested only after focus moves, since showSoftInput targets the
            // focused input.
            InputMethodManager mgr = (InputMethodManager) editableEmailView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            mgr.showSoftInput(editableEmailView, 0);
        }
    }
}
