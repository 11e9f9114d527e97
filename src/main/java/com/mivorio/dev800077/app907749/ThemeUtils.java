package com.mivorio.dev800077.app907749;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the app theme and from the toolbar theme overlay it names.
 */
final class ThemeUtils {

    /**
     * The style a theme attribute points at, or 0 when the theme sets none.
     */
    static int resolveToolbarTheme(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Resources.Theme newTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeId, true);
        return theme;
    }

    static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, R.attr.colorPrimary, 0);
    }

    /**
     * The theme's secondary text colour, or the active colour when it has none.
     */
    static int getInactiveColor(Resources.Theme theme, int activeColor) {
        return getColor(theme, android.R.attr.textColorSecondary, activeColor);
    }

    static int getThemeColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, defaultColor);
        } finally {
            array.recycle();
        }
    }
}
