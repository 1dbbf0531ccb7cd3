/*
 * Login button subclass that passes every compound drawable through except the left one, which it
 * always replaces with null, so any left icon the base button sets is never shown; constructors
 * only delegate.
 */
package com.norvibex.lanvodex.login;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.facebook.login.widget.LoginButton;

public final class FBLoginButton extends LoginButton
{

    public FBLoginButton(Context context) {
        super(context);
    }

    public FBLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FBLoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

   

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawables(null, top, right, bottom);
    }
}
