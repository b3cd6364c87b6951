// Stand-in for the utility library's Utils (com.pablankj.utilcode.util), which is not served: the
// running Application, taken from the framework's ActivityThread.
package com.pablankj.utilcode.util;

import android.app.Application;

public class Utils {
    public static Application getApp() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no application", e);
        }
    }
}
