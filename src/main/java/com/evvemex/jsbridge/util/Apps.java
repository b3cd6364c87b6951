/*
 * Small static helpers around a Context: finding the Activity behind a wrapped context, and
 * reading the installed package's name and version code.
 */
package com.evvemex.jsbridge.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

/**
 * 应用信息工具
 */
public class Apps {

    /**
     * Unwraps the ContextWrapper chain down to its Activity; null when there is none.
     */
    public static Activity getActivity(Context context) {
        // Stops at the first context that is not a wrapper, such as the base context of a
        // non-activity chain, and then returns null. A ContextThemeWrapper around an activity
        // unwraps to that activity.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static int versionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns 0 when the package is not found, which cannot be told apart from a real
            // version code of 0.
            return 0;
        }
    }

    public static String packageName(Context context) {
        return context.getPackageName();
    }
}
