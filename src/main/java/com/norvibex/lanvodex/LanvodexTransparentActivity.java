/*
 * Base activity with a transparent theme and an alpha-capable window, extending AppCompatActivity
 * directly. Each lifecycle callback calls super first and then the matching ActivityUtils hook,
 * and native messages are passed to ActivityUtils on the UI thread.
 */
package com.norvibex.lanvodex;

import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;

import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.Utils.ActivityUtils;

public class LanvodexTransparentActivity extends AppCompatActivity implements NativeMessageObserver
{
    /**
     * Set in onCreate for subclasses to use.
     */
    protected Resources.Theme lanvodexTheme;
    protected TypedValue lanvodexAttrValue;

    @Override
    public void onAttachedToWindow()
    {
        // Tell the framework that this window has an alpha channel.
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActivityUtils.setActivityTheme(this, R.style.Theme_Lanvodex_Transparent);
        // Read after setActivityTheme, so lanvodexTheme is the transparent theme.
        lanvodexTheme = this.getTheme();
        lanvodexAttrValue = new TypedValue();
        // Runs after the theme is applied, so the shared setup sees the transparent theme.
        ActivityUtils.onCreate(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        ActivityUtils.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        ActivityUtils.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ActivityUtils.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityUtils.onStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        ActivityUtils.onStop(this);
    }

    public void setupActionBar(String title)
    {
        ActivityUtils.setupActionBar(this, getSupportActionBar(), title);
    }

    public void setupActionBar(int resId)
    {
        // Resolves the string resource, then uses the String overload.
        setupActionBar(getString(resId));
    }

    @Override
    public void handleMessage(String operation, Object message)
    {
        // Whatever thread calls handleMessage, ActivityUtils.handleMessage runs on the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ActivityUtils.handleMessage(LanvodexTransparentActivity.this, operation, message);
            }
        });
    }
}
