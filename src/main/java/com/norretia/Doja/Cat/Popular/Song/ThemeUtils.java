package com.norretia.Doja.Cat.Popular.Song;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Colours and styles read from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour the theme gives the attribute, 0 when it gives none.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /**
     * The resource (e.g. a style) the theme gives the attribute, 0 when it gives none.
     */
    static int resolveThemeAttr(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    static Context themeContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /**
     * The theme's primary text colour.
     */
    static int foregroundColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour for inactive controls drawn beside ones of the given colour: that colour, fainter.
     */
    static int inactiveTint(Context context, int color) {
        return (color & 0x00ffffff) | 0x80000000;
    }
}
