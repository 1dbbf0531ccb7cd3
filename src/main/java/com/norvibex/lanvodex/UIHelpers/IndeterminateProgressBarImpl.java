/*
 * Tracks whether a refresh progress item should appear in the options menu. show and hide record
 * the state and ask the container to rebuild the menu, and update then inflates, shows or hides
 * the item.
 */
package com.norvibex.lanvodex.UIHelpers;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.norvibex.lanvodex.R;

public class IndeterminateProgressBarImpl implements IndeterminateProgressBar
{
    /**
     * Null until the first show or hide, so the first call to either one always invalidates the
     * menu.
     */
    Boolean isDisplayed;

    @Override
    public void show(OptionsMenuContainer container)
    {
        // this avoids to call invalidate for nothing
        if (isDisplayed != null && isDisplayed)
        {
            return;
        }
        isDisplayed = true;
        container.invalidateMenu();
    }
    @Override
    public void hide(OptionsMenuContainer container)
    {
        // this avoids to call invalidate for nothing
        if (isDisplayed != null && !isDisplayed)
        {
            return;
        }
        isDisplayed = false;
        container.invalidateMenu();
    }

    @Override
    public void update(final Menu menu,
                       final MenuInflater menuInflater)
    {
        final MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
        // Inflates the refresh menu only when the item is absent, so later updates do not add a
        // duplicate.
        if ((isDisplayed != null) && isDisplayed)
        {
            if (menuRefresh == null)
            {
                // Inflate the progress bar
                menuInflater.inflate(R.menu.refresh_menu, menu);
            }
            else
            {
                // Show progress bar
                menuRefresh.setVisible(true);
            }
        }
        else
        {
            if (menuRefresh != null)
            {
                menuRefresh.setVisible(false);
            }
        }
    }
}
