/*
 * Supplies the start-up sequence shared by the audio screens. onCreate runs the subclass's layout
 * hook, then sets up the support action bar and, when asked, the status bar. onPostCreate hands
 * the primary colour to onToolbarSwatchReady and posts onDelayedAdLoad to the main looper. The
 * subclass answers small hooks (toolbar enabled, detail screen, parent reachable, custom window
 * colour), and onCreate reads them in a fixed order. ParentChecker turns the parent class names
 * into the reachable answer. onDestroy removes the posted callback, so a screen closed before the
 * main looper runs it never receives onDelayedAdLoad.
 */
package com.velnevio.musikindieindonesia;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the audio screens. It sets the screen's layout through the setContentView() hook, sets
 * up the action bar when the screen enables it (Up only when a parent screen is reachable), tells
 * the screen the bar's colour once it is known, and calls onDelayedAdLoad once after start-up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether one of a screen's parent screens (R.array.activity_000_classes, through
     * getParentClassNamesArray) is a class of the app, so that Up can lead to it.
     */
    static class ParentChecker {

        ParentChecker() {
        }

        /**
         * @param activity the screen
         * @param design the screens' design name ("material"); this checker does not use it
         */
        boolean isReachable(Activity activity, String design) {
            // Only screens of this base class carry a parent list, so any other Activity answers
            // false.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            // The list is read through the overridable getter, so a subclass that returns a
            // different array changes the answer.
            String[] names = ((AndromoActivity)activity).getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            for (String name : names) {
                try {
                    // Class.forName loads the named class, and isAssignableFrom requires it to be
                    // Activity or a subclass of it. The first name that passes returns true. For
                    // example, a list of "x.Missing" and "android.app.Activity" skips the first
                    // after ClassNotFoundException and succeeds on the second.
                    if (Activity.class.isAssignableFrom(Class.forName(name))) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // Not part of this app; try the next one.
                }
            }
            // Reached for an empty array, or when every name fails to load or is not an activity.
            return false;
        }
    }

    /**
     * Bound to the main looper rather than to the calling thread, so delayedAdLoad always runs on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guards the single post in onPostCreate. It is an instance field, so a recreated screen
     * starts at false and posts again.
     */
    private boolean delayedAdLoadPosted;
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * True when this class should colour the status bar after the theme's colorPrimaryDark.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the screens Up may lead to.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called once the action bar's colour is known.
     *
     * @param color the bar's background colour
     * @param textColor the bar's text colour, or -1 when the screen should take it from the
     *        toolbar_theme overlay
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * Called once after start-up, when the screen may load its ads. Subclasses call super.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu. The flag asks for the base class's own menu items;
     * this base class has none, so the menu is shown as the screen filled it.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout hook runs before the action bar is read, so a bar the layout supplies already
        // exists when getSupportActionBar is called.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up appears when the screen is a detail screen or a parent class can be loaded.
                // Both hooks return false in this base class.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                actionBar.show();
            }
            else {
                actionBar.hide();
            }
        }

        // Window.setStatusBarColor exists only from API 21, hence the LOLLIPOP check. The colour
        // comes from the theme's colorPrimaryDark.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's onCreate has built its views by now, so it can colour them.
        if (isToolbarEnabled()) {
            // The text colour is always -1 from here, so the screen resolves it from its own
            // toolbar theme.
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
        if (!delayedAdLoadPosted) {
            delayedAdLoadPosted = true;
            handler.post(delayedAdLoad);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the queued runnable keeps onDelayedAdLoad from reaching a destroyed screen that
        // closed before the main looper ran it.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }
}
