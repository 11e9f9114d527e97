package com.mivorio.dev800077.app907749;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the screen's layout before the subclass looks up its views,
 * keeps the action bar, goes up to a parent screen, logs each screen shown and loads the ad a
 * moment after the screen appears.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private static final String TAG = "MivorioActivity";
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    static class ActivityHelper {
        /**
         * Whether the name of the activity's theme contains the word, for example "material".
         */
        boolean checkTheme(Activity activity, String word) {
            try {
                int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                return activity.getResources().getResourceEntryName(theme).toLowerCase().contains(word.toLowerCase());
            } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                return false;
            }
        }
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True when the screen colours the status bar itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The screens this one goes up to, the first that exists winning.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && !isToolbarEnabled()) {
            actionBar.hide();
        }
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getThemeColor(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The bar's colour is the theme's; no artwork gives a swatch of its own.
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "screen " + getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /**
     * Finishes the options menu the subclass has inflated; a detail screen shows the up arrow.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(detail || isDetailActivity() || getParentClass() != null);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent = getParentClass();
        if (item.getItemId() == android.R.id.home && parent != null) {
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // The first parent screen of this app that exists, when parents are reachable.
    private Class<?> getParentClass() {
        if (isParentReachable()) {
            for (String className : getParentClassNamesArray()) {
                try {
                    return Class.forName(className);
                } catch (ClassNotFoundException e) {
                    Log.w(TAG, "No parent screen " + className);
                }
            }
        }
        return null;
    }

    /**
     * The toolbar's colour is known: swatchColor is the bar's colour or -1, useActiveColor the
     * colour for active controls or -1 to take it from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int useActiveColor) {
    }

    /**
     * Called a moment after the screen appears, when its ad may load.
     */
    public void onDelayedAdLoad() {
    }
}
