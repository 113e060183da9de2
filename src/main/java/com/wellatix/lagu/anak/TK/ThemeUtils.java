package com.wellatix.lagu.anak.TK;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and themes from theme attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour that a colour attribute of the context's theme holds. */
    public static int getAttrColor(Context context, int attrId) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attrId, value, true);
        return value.data;
    }

    /** The resource (a theme or style) that a reference attribute holds; 0 when it is not set. */
    public static int getAttrResourceId(Context context, int attrId) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attrId, value, false) ? value.data : 0;
    }

    /** The context with the theme applied over its own. */
    public static Context getThemeById(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour, the colour of active controls. */
    public static int getPrimaryTextColor(Context themed) {
        return getTextColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, for inactive controls, or activeColor when it has none. */
    public static int getStyleColorOr(Context themed, int activeColor) {
        return getTextColor(themed, android.R.attr.textColorSecondary, activeColor);
    }

    private static int getTextColor(Context themed, int attrId, int fallback) {
        TypedArray array = themed.obtainStyledAttributes(new int[] {attrId});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
