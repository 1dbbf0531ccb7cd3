// Stand-in for ActionBarSherlock's SherlockMapActivity (plugin-maps, not served): an AppCompatActivity (so
// getSupportActionBar() is AppCompat's) with the MapActivity hook isRouteDisplayed().
package com.actionbarsherlock.app;

import android.view.MenuInflater;

import androidx.appcompat.app.AppCompatActivity;

public abstract class SherlockMapActivity extends AppCompatActivity {
    /** Whether the map shows route information. */
    protected abstract boolean isRouteDisplayed();

    public MenuInflater getSupportMenuInflater() {
        return getMenuInflater();
    }
}
