/*
 * Base activity for the app's screens: it forwards lifecycle, key and message events to
 * ActivityUtils, draws content edge to edge, and offers helpers that pad views or size scrim views
 * from window insets. Each padding helper installs one inset listener on a view that rewrites its
 * padding whenever insets are dispatched. Each scrim helper resolves a theme color into the shared
 * lanvodexAttrValue, then posts a runnable that reads the root window insets once the view is
 * attached. All of these helpers except insertSystemBarInsetsBase, removeSystemBarInsets and
 * keepBottomScrimAboveKeyboard return at once when
 * BuildConfigUtil.Companion.isLesserThanVanillaIceCream() is true. Connectivity observers are
 * registered in onStart and removed in onStop; both message handling and onResume refresh the
 * connectivity banner and call toggleUiOnNetworkChange.
 */
package com.norvibex.lanvodex;

import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.norvibex.lanvodex.Network.ConnectivityListener;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Settings.ThemeUtils;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.IndeterminateProgressBar;
import com.norvibex.lanvodex.UIHelpers.IndeterminateProgressBarImpl;
import com.norvibex.lanvodex.UIHelpers.OptionsMenuContainer;
import com.norvibex.lanvodex.Utils.ActivityUtils;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.PermUtils;

public class LanvodexActivity extends AppCompatActivity
        implements NativeMessageObserver, OptionsMenuContainer {

    /**
     * Captured in onCreate after the preference-based theme is applied, so it holds the theme the
     * activity actually uses.
     */
    protected Resources.Theme lanvodexTheme;
    /**
     * Allocated in onCreate; the scrim helpers also create it lazily if they run first.
     */
    protected TypedValue lanvodexAttrValue;

    /**
     * Built in the constructor so it already exists when the framework first calls the menu
     * callbacks.
     */
    private IndeterminateProgressBar actionBarRefresh;

    public LanvodexActivity() {
        super();

        actionBarRefresh = new IndeterminateProgressBarImpl();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = this.getWindow();
        // Asks for a window surface with 8 bits for each of red, green, blue and alpha.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Pads the view with id root_id by the gesture insets on all four sides; does nothing when the
     * current layout has no such view.
     */
    public void insertSystemGestureInsets() {
        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            return;
        }

        View root = findViewById(R.id.root_id);

        if (root != null) {
            addPaddingForSystemGestureInsets(root);
        }
    }

    /**
     * ViewCompat keeps one inset listener per view, so this replaces any listener set earlier by
     * another helper. Top and bottom padding come from the gesture insets and left and right keep
     * their current values; for example, gesture insets of top 0 and bottom 48 give padding (left,
     * 0, right, 48). Returning CONSUMED stops the insets from reaching child views.
     */
    public void addPaddingForSystemGestureInsetsTopBottom(View view) {
        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream() || view == null) {
            return;
        }

        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets gestureInsets = insets.getInsets(WindowInsetsCompat.Type.systemGestures());

            v.setPadding(
                    v.getPaddingLeft(),
                    gestureInsets.top,
                    v.getPaddingRight(),
                    gestureInsets.bottom
            );

            return WindowInsetsCompat.CONSUMED;
        });
    }

    public void addPaddingForSystemGestureInsetsBottom(View view) {
        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream() || view == null) {
            return;
        }

        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets gestureInsets = insets.getInsets(WindowInsetsCompat.Type.systemGestures());
            Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

            // Uses the larger of the two bottom insets, so gesture insets of 60 and a navigation
            // bar of 48 give a bottom padding of 60.
            int bottomPadding = Math.max(gestureInsets.bottom, systemBarsInsets.bottom);

            v.setPadding(
                    v.getPaddingLeft(),
                    v.getPaddingTop(),
                    v.getPaddingRight(),
                    bottomPadding
            );

            return WindowInsetsCompat.CONSUMED;
        });
    }

    public void addPaddingForSystemGestureInsets(View view) {
        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream() || view == null) {
            return;
        }

        // All four sides are overwritten, so any padding the view had from its layout is lost.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets gestureInsets = insets.getInsets(WindowInsetsCompat.Type.systemGestures());
            v.setPadding(
                    gestureInsets.left,
                    gestureInsets.top,
                    gestureInsets.right,
                    gestureInsets.bottom
            );
            return WindowInsetsCompat.CONSUMED;
        });
    }

    public void insertSystemBarInsets(View rootView) {
        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            return;
        }

        insertSystemBarInsetsBase(rootView);
    }

    /**
     * Unlike insertSystemBarInsets, this runs on every build, so callers can apply bar insets
     * unconditionally. The bar and cutout types are requested together, so each side gets the
     * combined inset of both.
     */
    public void insertSystemBarInsetsBase(View rootView) {
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() |
                    WindowInsetsCompat.Type.displayCutout()
            );
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /**
     * Clears the listener first so a later inset dispatch cannot restore padding, then zeroes
     * every side, including padding set in the layout.
     */
    public void removeSystemBarInsets(View view) {
        if (view == null) {
            return;
        }
        ViewCompat.setOnApplyWindowInsetsListener(view, null);
        view.setPadding(0, 0, 0, 0);
    }

    public void insertSystemBarInsetsWithPaddingTopBottom(View rootView) {
        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            return;
        }

        // Only top and bottom follow the bars and cutout; left and right padding stay as they
        // were.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() |
                    WindowInsetsCompat.Type.displayCutout()
            );
            v.setPadding(
                    v.getPaddingLeft(),
                    bars.top,
                    v.getPaddingRight(),
                    bars.bottom
            );
            return WindowInsetsCompat.CONSUMED;
        });
    }

    public void insertSystemBarInsetsLeftRightBottom(View rootView) {
        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream() || rootView == null) {
            return;
        }

        // Top padding is left unchanged while left, right and bottom follow the bars and cutout.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() |
                    WindowInsetsCompat.Type.displayCutout()
            );
            v.setPadding(
                    bars.left,
                    v.getPaddingTop(),
                    bars.right,
                    bars.bottom
            );
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /**
     * Colors the scrim with colorPrimary and sizes its height to the top inset of the status bar
     * and display cutout.
     */
    public void applyStatusBarTopScrim(View statusBarScrim) {
        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()
                || statusBarScrim == null) {
            return;
        }
        // lanvodexAttrValue is shared scratch space, so every scrim helper overwrites it.
        if (lanvodexAttrValue == null) {
            lanvodexAttrValue = new TypedValue();
        }
        this.getTheme().resolveAttribute(
                R.attr.colorPrimary,
                lanvodexAttrValue,
                true
        );
        statusBarScrim.setBackgroundColor(
                this.getResources().getColor(lanvodexAttrValue.resourceId)
        );
        // Posting defers the measurement until the view is attached, when root window insets can
        // be read; if they are null the height stays 0 and the scrim is hidden.
        statusBarScrim.post(() -> {
            try {
                WindowInsetsCompat insets =
                        ViewCompat.getRootWindowInsets(statusBarScrim);
                int height = 0;
                if (insets != null) {
                    height = insets.getInsets(
                            WindowInsetsCompat.Type.statusBars() |
                                    WindowInsetsCompat.Type.displayCutout()
                    ).top;
                }
                ViewGroup.LayoutParams lp = statusBarScrim.getLayoutParams();
                // setLayoutParams is called only when the height changes, which avoids an extra
                // layout pass.
                if (lp != null && lp.height != height) {
                    lp.height = height;
                    statusBarScrim.setLayoutParams(lp);
                }
                // For example, a top inset of 0 hides the scrim with GONE, while a 96 pixel inset
                // shows it at that height; any exception also hides it.
                statusBarScrim.setVisibility(height > 0 ? View.VISIBLE : View.GONE);
            } catch (Exception e) {
                statusBarScrim.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sets the gesture bar scrim's height to the larger of the keyboard and system bar bottom
     * insets; for example, a 800 pixel keyboard over a 48 pixel navigation bar gives 800, and 0
     * for both hides the scrim.
     */
    public void keepBottomScrimAboveKeyboard() {
        View scrim = findViewById(R.id.cdl_gesture_bar_scrim);
        ViewCompat.setOnApplyWindowInsetsListener(scrim, (v, insets) -> {
            Insets newInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            int bottomInset = Math.max(newInsets.bottom, systemBars.bottom);

            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp != null && lp.height != bottomInset) {
                lp.height = bottomInset;
                v.setLayoutParams(lp);
            }
            v.setVisibility(bottomInset > 0 ? View.VISIBLE : View.GONE);
            // Insets are returned unconsumed, so the scrim's children still receive them.
            return insets;
        });
        // Requests a dispatch right away so the listener runs without waiting for the next inset
        // change.
        ViewCompat.requestApplyInsets(scrim);
    }

    public void applySideScrimsWithCustomBackground(
            View leftScrim,
            View rightScrim,
            int bgColorAttr
    ) {
        applySideScrimsBase(leftScrim, rightScrim, bgColorAttr);
    }

    /**
     * Same as applySideScrimsWithCustomBackground with colorPrimary as the background attribute.
     */
    public void applySideScrims(View leftScrim, View rightScrim) {
        applySideScrimsBase(leftScrim, rightScrim, R.attr.colorPrimary);
    }

    /**
     * The color is resolved once, before posting, and the runnable reads insets from the decor
     * view rather than from the scrims.
     */
    public void applySideScrimsBase(
            View leftScrim,
            View rightScrim,
            int bgColorAttr
    ) {
        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            return;
        }
        if (lanvodexAttrValue == null) {
            lanvodexAttrValue = new TypedValue();
        }
        this.getTheme().resolveAttribute(bgColorAttr, lanvodexAttrValue, true);
        int color = this.getResources().getColor(lanvodexAttrValue.resourceId);

        Runnable updateScrims = () -> {
            try {
                WindowInsetsCompat insets =
                        ViewCompat.getRootWindowInsets(getWindow().getDecorView());
                Insets cutoutInsets = Insets.NONE;
                if (insets != null) {
                    cutoutInsets = insets.getInsets(
                            WindowInsetsCompat.Type.systemBars() |
                                    WindowInsetsCompat.Type.displayCutout()
                    );
                }

                if (leftScrim != null) {
                    leftScrim.setBackgroundColor(color);
                    ViewGroup.LayoutParams lp = leftScrim.getLayoutParams();
                    if (lp != null) {
                        // Each scrim's width is the combined bar and cutout inset on its side; for
                        // example, left 80 and right 0 shows an 80 pixel left scrim and hides the
                        // right one.
                        lp.width = cutoutInsets.left;
                        leftScrim.setLayoutParams(lp);
                    }
                    leftScrim.setVisibility(
                            cutoutInsets.left > 0 ? View.VISIBLE : View.GONE
                    );
                }
                if (rightScrim != null) {
                    rightScrim.setBackgroundColor(color);
                    ViewGroup.LayoutParams lp = rightScrim.getLayoutParams();
                    if (lp != null) {
                        lp.width = cutoutInsets.right;
                        rightScrim.setLayoutParams(lp);
                    }
                    rightScrim.setVisibility(
                            cutoutInsets.right > 0
                                    ? View.VISIBLE : View.GONE
                    );
                }
            } catch (Exception e) {
                // safe to ignore
            }
        };

        // Posting to the decor view runs the update after the window has been laid out, when root
        // insets are available.
        getWindow().getDecorView().post(updateScrims);
    }

    public void applyBottomScrimWithCustomBackground(
            View bottomScrim,
            int bgColorAttr
    ) {
        applyBottomScrimBase(bottomScrim, bgColorAttr);
    }

    public void applyBottomScrim(View bottomScrim) {
        applyBottomScrimBase(bottomScrim, R.attr.colorPrimary);
    }

    /**
     * Same scheme as the side scrims but for the bottom edge, applied to the scrim's height.
     */
    public void applyBottomScrimBase(View bottomScrim, int bgColorAttr) {
        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()
                || bottomScrim == null) {
            return;
        }
        if (lanvodexAttrValue == null) {
            lanvodexAttrValue = new TypedValue();
        }
        this.getTheme().resolveAttribute(bgColorAttr, lanvodexAttrValue, true);
        int color = this.getResources().getColor(lanvodexAttrValue.resourceId);
        bottomScrim.setBackgroundColor(color);
        bottomScrim.post(() -> {
            try {
                WindowInsetsCompat insets =
                        ViewCompat.getRootWindowInsets(bottomScrim);
                Insets cutoutInsets = Insets.NONE;
                if (insets != null) {
                    cutoutInsets = insets.getInsets(
                            WindowInsetsCompat.Type.systemBars() |
                                    WindowInsetsCompat.Type.displayCutout()
                    );
                }
                ViewGroup.LayoutParams lp =
                        bottomScrim.getLayoutParams();
                if (lp != null) {
                    // The height is written every time, even when it has not changed.
                    lp.height = cutoutInsets.bottom;
                    bottomScrim.setLayoutParams(lp);
                }
                bottomScrim.setVisibility(
                        cutoutInsets.bottom > 0
                                ? View.VISIBLE : View.GONE
                );
            } catch (Exception e) {
                // ignore
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets edge-to-edge drawing and the bar icon appearance as early as possible in onCreate;
        // a light appearance is requested when the dark theme is not selected.
        if (!BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            Window window = getWindow();
            if(window != null) {
                WindowCompat.setDecorFitsSystemWindows(window, false);

                WindowInsetsControllerCompat insetsController =
                        WindowCompat.getInsetsController(
                                window,
                                window.getDecorView()
                        );

                boolean isDarkTheme = ThemeUtils.isDarkThemeSelected();
                insetsController.setAppearanceLightStatusBars(!isDarkTheme);
                insetsController.setAppearanceLightNavigationBars(!isDarkTheme);
            }
        }

        //Do any app level init needed
        LanvodexApplication.getInstance().handleOnCreate();

        //Some of our drawables are defined as vectors; enable compat support for them
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        //set prefs base theme and actionbar theme
        ActivityUtils.setPrefsBasedActivityTheme(this, shouldIncludeActionBarInTheme());

        // Read only after setPrefsBasedActivityTheme, so it reflects the chosen theme rather than
        // the manifest default.
        lanvodexTheme = getTheme();
        lanvodexAttrValue = new TypedValue();

        ActivityUtils.onCreate(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityUtils.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityUtils.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityUtils.onResume();
        // Message observers are active only between onStart and onStop, so resuming rechecks the
        // window setup and network state that may have changed meanwhile.
        ensureTransparentGestureNavBar();
        updateConnectivityBanner();
        toggleUiOnNetworkChange(hasNetwork());
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityUtils.onStart(this);
        // Applies system bar and cutout padding to the layout's root_id view on each start, when
        // that view exists.
        View rootView = findViewById(R.id.root_id);
        if (rootView != null) {
            insertSystemBarInsets(rootView);
        }

        //register for broadcast messages
        MessageBroker.registerObserverForNativeMessage(this, "network connectivity", true);
        MessageBroker.registerObserverForNativeMessage(this, "connectivity", true);
    }

    @Override
    protected void onStop() {
        super.onStop();

        ActivityUtils.onStop(this);

        // Passing false removes the two registrations made in onStart, so the activity gets no
        // connectivity messages while stopped.
        MessageBroker.registerObserverForNativeMessage(this, "network connectivity", false);
        MessageBroker.registerObserverForNativeMessage(this, "connectivity", false);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards the permission results to PermUtils, labelled with the value from
        // getMixpanelFromProp.
        PermUtils.trackMixpanelEvents(getMixpanelFromProp(), permissions, grantResults);
    }

    /**
     * Subclasses override this to name the screen that asked for permissions; the default is
     * "unknown".
     */
    protected String getMixpanelFromProp() {
        return "unknown";
    }

    /**
     * Passed to ActivityUtils.setPrefsBasedActivityTheme in onCreate; subclasses override it to
     * choose whether the theme includes an action bar.
     */
    protected boolean shouldIncludeActionBarInTheme() {
        return true;
    }

    public void setupActionBar(String title) {
        ActionBar actionBar = getSupportActionBar();

        ActivityUtils.setupActionBar(this, actionBar, title);
    }

    public void setupActionBar(int titleId) {
        String title = getString(titleId);
        setupActionBar(title);
    }

    @Override
    public void handleMessage(String name, Object obj) {
        // Messages may arrive off the main thread, so every message is handed to ActivityUtils on
        // the UI thread.
        runOnUiThread(() -> ActivityUtils.handleMessage(LanvodexActivity.this, name, obj));

        // The two connectivity message names also refresh the banner and the network-dependent UI,
        // matching the names registered in onStart.
        if (name.equals("network connectivity") || name.equals("connectivity")) {
            runOnUiThread(() -> {
                updateConnectivityBanner();
                toggleUiOnNetworkChange(hasNetwork());
            });
        }
    }

    public void comingToForeground() {
    }

    public void goingToBackground() {
    }

    /**
     * Shows the banner with the session's connectivity text when there is no network and hides it
     * otherwise; it does nothing if the banner or its connectivity_text child is missing.
     */
    private void updateConnectivityBanner() {
        View banner = getConnectivityBanner();
        TextView bannerText = (TextView) (banner != null
                                            ? banner.findViewById(R.id.connectivity_text)
                                            : null);

        if (banner != null && bannerText != null) {
            if (!hasNetwork()) {
                banner.setVisibility(View.VISIBLE);
                String text = getConnectivityText();
                bannerText.setText(text);
            } else {
                banner.setVisibility(View.GONE);
            }
        }
    }

    @Nullable
    protected View getConnectivityBanner() {
        return findViewById(R.id.connectivity_banner);
    }

    @Nullable
    protected String getConnectivityText() {
        SessionManager sessionManager = SessionManager.getInstance();
        // Returns an empty string when no SessionManager instance exists.
        return sessionManager == null ? "" : sessionManager.getConnectivityText();
    }

    protected boolean hasNetwork() {
        ConnectivityListener instance = ConnectivityListener.getInstance();
        // A missing ConnectivityListener counts as no network, so the banner is shown.
        return (instance != null && instance.hasNetwork());
    }

    /**
     * Hook for subclasses to enable or disable controls as the network comes and goes; the default
     * does nothing.
     */
    protected void toggleUiOnNetworkChange(boolean hasNetwork) {}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both menu callbacks refresh the progress item, so it is restored each time the menu is
        // rebuilt or invalidated.
        actionBarRefresh.update(menu, getMenuInflater());

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        actionBarRefresh.update(menu, getMenuInflater());

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void setSupportProgressBarIndeterminateVisibility(boolean visible) {
        if (visible)
            actionBarRefresh.show(this);
        else
            actionBarRefresh.hide(this);
    }

    @Override
    public void invalidateMenu() {
        // Invalidating the options menu makes the framework call onPrepareOptionsMenu again, which
        // refreshes the progress item.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button closes the activity; all other items return false and are
        // left for other handlers.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // ActivityUtils sees each key event first, and normal dispatch runs only if it returns
        // false.
        return (ActivityUtils.proxiedDispatchKeyEvent(this, event) || super.dispatchKeyEvent(event));
    }

    /**
     * Draws the activity edge to edge and keeps the status and navigation bar icon
     * appearance in line with the selected theme. Safe to call repeatedly.
     */
    public void ensureTransparentGestureNavBar() {
        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            return;
        }

        Window window = getWindow();

        if(window != null) {
            WindowCompat.setDecorFitsSystemWindows(window, false);

            WindowInsetsControllerCompat insetsController =
                    WindowCompat.getInsetsController(
                            window,
                            window.getDecorView()
                    );

            // Unlike onCreate, this checks the controller for null before setting the icon
            // appearance.
            if (insetsController != null) {
                boolean isDarkTheme = ThemeUtils.isDarkThemeSelected();
                insetsController.setAppearanceLightStatusBars(!isDarkTheme);
                insetsController.setAppearanceLightNavigationBars(!isDarkTheme);
            }
        }
    }
}
