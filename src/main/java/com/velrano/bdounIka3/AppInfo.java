package com.velrano.bdounIka3;

import android.content.Context;

/**
 * The app's name, for texts such as "listening to" when nothing is playing.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the app's label, 0 if the label is not a resource. */
    public static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from nameRes, or the package manager's label when nameRes is not a resource. */
    public static String getAppName(Context context, int nameRes) {
        if (nameRes > 0) {
            return context.getString(nameRes);
        }
        return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }
}
