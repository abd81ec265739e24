package com.velrano.bdounIka3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Colours from the app's themes: a theme attribute's resource id and colour, and the toolbar
 * theme's primary colour with the text and inactive colours drawn on it.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id that attr names in the context's theme (such as the toolbar style), or 0. */
    public static int findToolbarTheme(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /** The colour attr gives in the context's theme, 0 if it gives none. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The primary colour of the theme style themeResId, else the context theme's. */
    public static int getPrimaryColor(Context context, int themeResId) {
        TypedArray values = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        int color = values.getColor(0, getAttrColor(context, R.attr.colorPrimary));
        values.recycle();
        return color;
    }

    /** The text colour readable on primaryColor: black on light colours, white on dark ones. */
    public static int getTextColorOn(int primaryColor) {
        int luminance = (299 * Color.red(primaryColor) + 587 * Color.green(primaryColor)
                + 114 * Color.blue(primaryColor)) / 1000;
        return luminance >= 128 ? Color.BLACK : Color.WHITE;
    }

    /** The inactive colour: activeColor halfway towards primaryColor. */
    public static int getInactiveColor(int primaryColor, int activeColor) {
        return Color.rgb((Color.red(primaryColor) + Color.red(activeColor)) / 2,
                (Color.green(primaryColor) + Color.green(activeColor)) / 2,
                (Color.blue(primaryColor) + Color.blue(activeColor)) / 2);
    }
}
