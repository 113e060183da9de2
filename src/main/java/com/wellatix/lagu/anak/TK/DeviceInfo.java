package com.wellatix.lagu.anak.TK;

import android.content.Context;

/**
 * The app's name, for texts that name the app.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    /** The string resource id of the app's name. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from its resource id, or the app's label when the id is not set. */
    public static String getAppName(Context context, int appNameResId) {
        return appNameResId > 0 ? context.getString(appNameResId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
