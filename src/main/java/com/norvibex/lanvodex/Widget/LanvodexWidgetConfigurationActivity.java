/*
 * Configures a newly placed app widget by showing one of four screens in a single fragment
 * container: a login prompt when no credentials are stored, a one-time tutorial, a chat selector
 * (mode 1) or a reorder list (mode 2). onCreate reads the widget id from the launching intent,
 * picks the starting mode and passes it to executeFragmentChange. That method sets the bar title,
 * swaps the fragment and records the mode in mFragmentMode. The add and OK menu items and the
 * tutorial button switch modes through the same method. The back callback reads mFragmentMode to
 * decide whether to save the widget chat list in the background and report RESULT_OK with the
 * widget id before the activity closes.
 */
package com.norvibex.lanvodex.Widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.login.NewUserSignup;

public class LanvodexWidgetConfigurationActivity extends LanvodexActivity {
    /**
     * Preferences key for the tutorial flag, leading space included; the read in
     * checkForWidgetConfigs and the write in initWidgetTut both go through this constant, so they
     * match.
     */
    public static final String WIDGET_TUTORIAL_SHOWN = " widgetTutorial_shown";

  @Override
  protected boolean shouldIncludeActionBarInTheme() {
    // True on the older releases, where addActionBar uses the theme's action bar; on newer ones
    // the theme omits it and addActionBar installs the layout's toolbar instead.
    return BuildConfigUtil.Companion.isLesserThanVanillaIceCream();
  }

  /**
   * Fetched again by setUpUIElements on every mode change, and every init method below depends on
   * it having been set first.
   */
  private FragmentManager mFragManager = null;
    private FragmentTransaction mFragTransaction = null;
    private Menu menuInstance;
    /**
     * Current screen: 1 selector, 2 reorder, or one of the WidgetInitHelperFragment constants
     * (7001 tutorial, 7002 login failure); the back callback saves only in modes 1 and 2.
     */
    private int mFragmentMode = 1;
    private Context myContext = null;
    /**
     * Set only when a list fragment is created, so the tutorial and login modes leave it as it
     * was.
     */
    private WidgetListFragment wdgtFrag = null;
    /**
     * Stays INVALID_APPWIDGET_ID when the intent has no extras or no id, and makeWidgetChanges
     * then never sets RESULT_OK.
     */
    private int mAppWidgetId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_configuration);

        myContext = this;
        mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        //Check login
        if( SessionManager.getInstance().hasLoginCredentials() == false )
        {
            // login failed show alert
            setResult(RESULT_CANCELED, getIntent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
            // With no stored credentials the result is set to canceled with an invalid id, so the
            // host drops the new widget if the user leaves from the login screen.
            mFragmentMode = WidgetInitHelperFragment.WIDGET_LOGIN_FAILURE;
        }
        else
        {
            //Check if you are first time here
            if( checkForWidgetConfigs() == true )
            {
                // this is first time, prompt user
                setResult(RESULT_CANCELED, getIntent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
                // Tutorial not yet shown: the result is set to canceled until the user reaches a
                // list and confirms or backs out of it.
                mFragmentMode = WidgetInitHelperFragment.WIDGET_INIT_LAYOUT;
            }
            else
            {
                //Do you already have chat list?
                if( ConversationController.getInstance().hasWidgetList() )
                {
                    // An existing widget chat list opens straight into reordering; otherwise the
                    // selector (mode 1) is shown so chats can be added.
                    mFragmentMode = 2;
                }
                else
                {
                    mFragmentMode = 1;
                }
            }
        }
        // The back callback is registered after the first screen is in place and reads whatever
        // mode is current at the time back is pressed.
        executeFragmentChange(mFragmentMode);
        setupWidgetBackHandling();
    }

     private boolean checkForWidgetConfigs() {
        SharedPreferences sharedPrefs = LanvodexApplication.getContext().getSharedPreferences("lanvodex_prefs", Context.MODE_PRIVATE);
        // Returns true while the tutorial flag is absent or false, meaning the tutorial still has
        // to be shown.
        return !sharedPrefs.getBoolean(WIDGET_TUTORIAL_SHOWN, false);
    }

    private void setUpAB(int state) {
        // Maps a mode to a bar title: both helper modes share the generic title; unknown modes
        // leave the bar unchanged.
        switch (state) {
            case WidgetInitHelperFragment.WIDGET_INIT_LAYOUT:
            case WidgetInitHelperFragment.WIDGET_LOGIN_FAILURE:
                addActionBar(getString(R.string.wdgt_generic));
                break;
            case 1:
                addActionBar(getString(R.string.wdgt_ab_add_chats));
                break;
            case 2:
                addActionBar(getString(R.string.wdgt_ab_reorder_chats));
                break;
            default:
                break;
        }
    }

    private void addActionBar(String sbTitle)
    {
        // Older releases use the inherited action bar setup; newer ones draw edge to edge, so
        // scrims are applied to the status, gesture and side areas before the layout toolbar
        // becomes the support action bar.
        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream())
        {
            setupActionBar(sbTitle);
        } else
        {
            applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim));
            applyBottomScrimWithCustomBackground(findViewById(R.id.cdl_gesture_bar_scrim), R.attr.appBackgroundColor);
            applySideScrimsWithCustomBackground(findViewById(R.id.ma_left_scrim), findViewById(R.id.ma_right_scrim), R.attr.appBackgroundColor);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(sbTitle);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        // Kept so the edit, add and cancel handlers can look up sibling items later; those
        // handlers expect the menu to hold menu_add, menu_cancel and menu_edit.
        menuInstance=menu;
        return super.onCreateOptionsMenu(menuInstance);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem mi)
    {
        // Edit mode: hide edit, pin add and cancel as action buttons, and show delete icons on the
        // list.
        if( mi.getItemId()==R.id.menu_edit)
        {
            // Swap the edit item for the add and cancel items
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            mi.setVisible(false);
            MenuItem addItem = menuInstance.findItem(R.id.menu_add);
            addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            addItem.setVisible(true);
            mi = menuInstance.findItem(R.id.menu_cancel);
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            mi.setVisible(true);
            displaydeleteIcons(true);
        }
        else if( mi.getItemId()==R.id.menu_add )
        {
            // Adding switches to the selector, which replaces the current list fragment.
            executeFragmentChange(1);
        }
        else if( mi.getItemId()==R.id.menu_ok )
        {
            // Confirming returns to the reorder list and, when the widget id is valid, sets
            // RESULT_OK for the host.
            executeFragmentChange(2);
            makeWidgetChanges();
        }
        else if( mi.getItemId()==R.id.menu_cancel)
        {
            // Hide the cancel and add items and show the edit item again
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            mi.setVisible(false);
            MenuItem addItem = menuInstance.findItem(R.id.menu_add);
            addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            addItem.setVisible(false);
            mi = menuInstance.findItem(R.id.menu_edit);
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            mi.setVisible(true);
            displaydeleteIcons(false);
        }
        else if (mi.getItemId() == android.R.id.home) {
          // The up arrow goes through the back dispatcher so it takes the same save path as the
          // system back gesture.
          getOnBackPressedDispatcher().onBackPressed();
        }

        return super.onOptionsItemSelected(mi);
    }

    /**
     * This method manages display of delete icons in the screen.
     * Called when user tap on edit or cancel menu item
     * @param mode
     */
    private void displaydeleteIcons(boolean mode)
    {
        // No list fragment exists yet when only a helper screen has been shown, so the call is
        // skipped.
        if(wdgtFrag != null)
            wdgtFrag.displayDeleteIcons(mode);
    }

    private void initLoginFail()
    {
        // The login button opens signup with CLEAR_TOP and finishes this activity, leaving the
        // canceled result set in onCreate in place.
        Fragment fragment = new WidgetInitHelperFragment(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(myContext, NewUserSignup.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        // Needs mFragManager, which executeFragmentChange sets through setUpUIElements before
        // calling this method.
        mFragTransaction = mFragManager.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putInt(WidgetInitHelperFragment.WIDGET_HELPER_BEHAVIOR, WidgetInitHelperFragment.WIDGET_LOGIN_FAILURE);
        fragment.setArguments(bundle);
        mFragTransaction.replace(R.id.wdgt_lyt_container, fragment);
        mFragTransaction.commit();
    }

    private void initWidgetTut()
    {

        View.OnClickListener oclListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPrefs =
                    LanvodexApplication.getContext().getSharedPreferences("lanvodex_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor edi = sharedPrefs.edit();
                // Marking the tutorial as shown makes checkForWidgetConfigs return false on later
                // launches, so they skip straight to a list.
                edi.putBoolean(WIDGET_TUTORIAL_SHOWN, true);
                edi.apply();

                // After the tutorial the user always lands in the selector (mode 1), whether or
                // not a widget list already exists.
                executeFragmentChange(1);
            }
        };

        Fragment fragment = new WidgetInitHelperFragment(oclListener);

        mFragTransaction = mFragManager.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putInt(WidgetInitHelperFragment.WIDGET_HELPER_BEHAVIOR, WidgetInitHelperFragment.WIDGET_INIT_LAYOUT);
        fragment.setArguments(bundle);
        mFragTransaction.replace(R.id.wdgt_lyt_container, fragment);
        mFragTransaction.commit();
    }

    private void initSelectorFragment()
    {
        mFragTransaction = mFragManager.beginTransaction();
        // A new instance each time keeps wdgtFrag pointing at the list that is actually on screen,
        // so displaydeleteIcons reaches the visible one.
        wdgtFrag = new WidgetListFragment();
        Bundle bun = new Bundle();
        bun.putInt("fragment_state", WidgetListFragment.SELECTOR_MODE);
        wdgtFrag.setArguments(bun);
        mFragTransaction.replace(R.id.wdgt_lyt_container, wdgtFrag);
        mFragTransaction.commit();
    }

    private void initReorderFragment()
    {
        mFragTransaction = mFragManager.beginTransaction();
        wdgtFrag = new WidgetListFragment();
        Bundle bun = new Bundle();
        bun.putInt("fragment_state", WidgetListFragment.REORDER_MODE);
        wdgtFrag.setArguments(bun);
        mFragTransaction.replace(R.id.wdgt_lyt_container, wdgtFrag);
        mFragTransaction.commit();
    }

    private void setUpUIElements()
    {
        mFragManager = getSupportFragmentManager();
    }

    private void makeWidgetChanges()
    {
        // An invalid id leaves the earlier result as it is, so the host receives no success for an
        // unknown widget.
        if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
        }
    }

    /**
     * This method manages the fragment change.
     *
     * It takes a fragment mode as input and loads relevant fragment in screen
     *
     */
    private void executeFragmentChange(int mode)
    {
        // The title is set before the fragment swap; an unknown mode changes nothing on screen but
        // is still recorded below.
        setUpAB(mode);
        switch(mode)
        {
            case WidgetInitHelperFragment.WIDGET_INIT_LAYOUT :
                setUpUIElements();
                initWidgetTut();
                break;
            case WidgetInitHelperFragment.WIDGET_LOGIN_FAILURE :
                setUpUIElements();
                initLoginFail();
                break;
            case 1:
                setUpUIElements();
                initSelectorFragment();
                break;
            case 2:
                setUpUIElements();
                initReorderFragment();
                break;
            default:
                break;
        }
        //save the changes
        mFragmentMode = mode;
    }

    private void setupWidgetBackHandling() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Only list modes save: the chat list is written on a background job, so the
                // screen closes without waiting, and any exception is only reported.
                if (mFragmentMode == 1 || mFragmentMode == 2) {
                    LanvodexApplication.getInstance().submitGeneralBackgroundJob(() -> {
                        try {
                            ConversationController.getInstance().saveWidgetList();
                        } catch (Exception e) {
                            ErrorReporter.report(e);
                        }
                    });

                    makeWidgetChanges();
                }

                // Disabling first makes the re-dispatched back press skip this callback and reach
                // the default handling that closes the activity; without it, the callback would
                // call itself again.
                setEnabled(false);
                LanvodexWidgetConfigurationActivity.this.getOnBackPressedDispatcher().onBackPressed();
            }
        });
    }
}
