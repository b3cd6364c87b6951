// Stand-in for the utility library's FileUtils (com.pablankj.utilcode.util), which is not served:
// the file checks and deletion FileStorage uses.
package com.pablankj.utilcode.util;

import java.io.File;

public class FileUtils {
    public static boolean isDir(File file) {
        return file != null && file.exists() && file.isDirectory();
    }

    /**
     * Deletes a file, or a folder with everything in it. True when nothing is left.
     */
    public static boolean delete(File file) {
        if (file == null) return false;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete() || !file.exists();
    }
}
