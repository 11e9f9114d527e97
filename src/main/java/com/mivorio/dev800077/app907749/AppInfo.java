package com.mivorio.dev800077.app907749;

import android.content.Context;

/**
 * The app's name as the manifest labels it.
 */
final class AppInfo {

    static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int appNameRes) {
        return context.getString(appNameRes);
    }
}
