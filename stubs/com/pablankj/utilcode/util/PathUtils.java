// Stand-in for the utility library's PathUtils (com.pablankj.utilcode.util), which is not served:
// the storage roots FileStorage uses.
package com.pablankj.utilcode.util;

import android.os.Environment;

public class PathUtils {
    /**
     * The external storage root, or "" when it is not mounted.
     */
    public static String getExternalStoragePath() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return "";
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getInternalAppFilesPath() {
        return Utils.getApp().getFilesDir().getAbsolutePath();
    }
}
