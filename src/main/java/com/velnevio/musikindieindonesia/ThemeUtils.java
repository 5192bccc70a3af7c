/*
 * Static helpers over Android themes. resolveThemeResId finds the overlay id that an attribute
 * such as toolbar_theme names, and obtainTheme stacks that overlay on a copy of the context's
 * theme. getTextColor and getInactiveColor then read colours from the result. Every TypedArray is
 * recycled in finally, even when the read throws.
 */
package com.velnevio.musikindieindonesia;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and themes from the current theme, and from the action bar's theme overlay that
 * the theme attribute toolbar_theme names.
 */
final class ThemeUtils {

    /** Used when a theme gives no text colour. */
    private static final int DEFAULT_TEXT_COLOR = Color.WHITE;
    /** Used when a theme gives no disabledAlpha. */
    private static final float DEFAULT_INACTIVE_ALPHA = 0.5f;

    private ThemeUtils() {
    }

    /**
     * The colour the context's theme gives the attribute, or 0 when it gives none.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The resource id the context's theme gives a reference attribute, or 0 when unresolved.
     */
    static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed to the final value, so resourceId
        // is the style the attribute points to.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the given theme (usually an overlay) applied on top.
     */
    static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copies the context's theme first, so the overlay never changes the context's own theme.
        // With force set to true, the overlay replaces attributes the base already sets.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's primary text colour (white when it has none).
     */
    static int getTextColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            return a.getColor(0, DEFAULT_TEXT_COLOR);
        } finally {
            a.recycle();
        }
    }

    /**
     * The colour dimmed by the theme's disabledAlpha, for controls that are switched off.
     */
    static int getInactiveColor(Resources.Theme theme, int color) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        float alpha;
        try {
            alpha = a.getFloat(0, DEFAULT_INACTIVE_ALPHA);
        } finally {
            a.recycle();
        }
        // Only alpha is scaled. Opaque white with a disabledAlpha of 0.5 gives alpha round(255 *
        // 0.5) = 128, and the colour channels stay the same.
        int dimmed = Math.round(Color.alpha(color) * alpha);
        return Color.argb(dimmed, Color.red(color), Color.green(color), Color.blue(color));
    }
}
