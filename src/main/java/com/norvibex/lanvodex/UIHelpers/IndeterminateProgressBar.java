/*
 * Contract for a menu progress indicator that show and hide toggle and update applies to the menu.
 */
package com.norvibex.lanvodex.UIHelpers;

import android.view.Menu;
import android.view.MenuInflater;

public interface IndeterminateProgressBar {


    public void show(OptionsMenuContainer container);

    public void hide(OptionsMenuContainer container);

    public void update(final Menu menu,
                       final MenuInflater menuInflater);

}
