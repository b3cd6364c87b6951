/*
 * Resolves, and for public paths creates, the directories app modules use for images, caches,
 * logs, downloads, crashes and temporary files. Public paths sit under a shared root (the storage
 * path plus PUBLIC_ZN_DIR); the rest sit under the app-specific external files directory. It also
 * reports whether external storage is mounted and has room, and clearRegular prunes a directory's
 * files by age and count.
 */
package com.pingan.common.core.storage.file;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.PathUtils;
import com.blankj.utilcode.util.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 若SDCard不可用，可使用内部存储
 */
public class FileStorage {
    private static int MIN_AVAILABLE_SPACE = 20 * 1024 * 1024; // sdcard剩余空间最小值
    private static String PUBLIC_ZN_DIR = "/szrs/sdk/regulatory/";
    private static String IMAGE_DIR = "/image/";
    private static String CACHE_DIR = "/cache/";
    private static String CRASH_DIR = "/crash/";
    private static String DISKCACHE_DIR = "/DiskCacheData/";
    private static String PADATA_DIR = "/PaData/";
    private static String LOGCAT_DIR = "/Logcat/";
    private static String DOWNLOAD_DIR = "/download/";
    private static String SCREENSHOT_IMGE_DIR = IMAGE_DIR + "screenshot/";
    private static String VIDEO_DIR = DOWNLOAD_DIR + "video/";
    private static String TEMP_DIR = "/temp/";


    private static Context getContext() {
        return Utils.getApp().getApplicationContext();
    }

    /**
     * After sorting with NewestFirstComparator, any file modified before expireLastModified is
     * deleted. Files at index allCount and beyond are deleted as well. allCount <= 0 means there is
     * no count limit; for example, allCount 3 with 5 recent files deletes indices 3 and 4.
     */
    public static void clearRegular(File dir, int allCount, long expireLastModified) {
        if (! FileUtils.isDir(dir)) {
            return;
        }

        File[] list = dir.listFiles();
        // listFiles returns null when the directory cannot be read. Arrays.asList wraps the array
        // in a fixed-size list, which Collections.sort can still reorder in place.
        List<File> files = list == null ? null : Arrays.asList(list);
        if (files == null || files.size() == 0) return;

        Collections.sort(files, new NewestFirstComparator());

        for (int i = 0; i < files.size(); ++i) {
            File file = files.get(i);
            // The age check comes first, so an expired file is deleted whatever its index.
            if (file.lastModified() < expireLastModified) {
                FileUtils.delete(file);
            } else if(allCount > 0 && i >= allCount){
                FileUtils.delete(file);
            }
        }
    }

    /**
     * The external storage path is preferred; the internal app files path is used only when
     * useInternal is set and the external one is empty. An empty string means no root was found.
     * For a root R the result is R + "/szrs/sdk/regulatory/".
     */
    public static String getAppDir(boolean useInternal) {
        String root = PathUtils.getExternalStoragePath();
        if (TextUtils.isEmpty(root) && useInternal) {
            root = PathUtils.getInternalAppFilesPath();
        }

        if ( TextUtils.isEmpty(root) ) {
            return "";
        } else {
            return root + PUBLIC_ZN_DIR;
        }
    }

    public static File getCacheDir(String moduleName) {
        return getExternalDataDir(moduleName + CACHE_DIR);
    }

    public static File getCrashDir() {
        return getExternalPublicDir(CRASH_DIR);
    }

    public static File getDiskCacheDir() {
        return getExternalPublicDir(DISKCACHE_DIR);
    }

    public static File getPADataDir() {
        return getExternalPublicDir(PADATA_DIR);
    }

    public static File getDownloadDir(String moduleName) {
        return getExternalDataDir(moduleName + DOWNLOAD_DIR);
    }

    /**
     * Context.getExternalFilesDir gives an app-specific directory, which Android creates if
     * needed; it can be null when shared storage is unavailable.
     */
    public static File getExternalDataDir(String dir) {
        return getContext().getExternalFilesDir(dir);
    }

    public static File getExternalPublicDir(String dir) {
        // With root R and dir "/Logcat/", the string is R + "/szrs/sdk/regulatory//Logcat//",
        // which java.io.File collapses into single separators. Because getAppDir(false) never
        // falls back to internal storage, an empty root leaves just dir plus the separator.
        File file = new File(getAppDir(false) + dir + File.separator);
        if (!file.exists())
            file.mkdirs();

        return file;
    }

    public static File getImageDir(String moduleName) {
        return getExternalPublicDir(moduleName + IMAGE_DIR);
    }

    public static File getIntenalDataDir(String dir) {
        // Only the File is built; the directory is not created here.
        return new File(getContext().getFilesDir(), dir);
    }

    public static File getLogcatDir() {
        return getExternalPublicDir(LOGCAT_DIR);
    }

    private static long getSDAvailableSize() {
        StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // One factor is cast to long before multiplying, so large cards do not overflow int; for
        // example, 4096 bytes times 1,000,000 blocks is 4,096,000,000.
        return (long) fs.getBlockSize() * fs.getAvailableBlocks();
    }

    public static File getScreenshotDir(String moduleName) {
        // Resolves to moduleName + "/image/screenshot/" inside the app-specific external files
        // directory.
        return getExternalDataDir(moduleName + SCREENSHOT_IMGE_DIR);
    }

    public static File getTempDir(String moduleName) {
        return getExternalDataDir(moduleName + TEMP_DIR);
    }

    public static File getVideoDir(String moduleName) {
        // Resolves to moduleName + "/download/video/".
        return getExternalDataDir(moduleName + VIDEO_DIR);
    }

    public static boolean isSDCardSpaceEnough() {
        long availableSize = getSDAvailableSize();

        // The comparison is strict: exactly 20 MiB (20,971,520 bytes) counts as not enough.
        if (availableSize > MIN_AVAILABLE_SPACE) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSdcardWork() {
        // Only MEDIA_MOUNTED counts as working; read-only and other states return false.
        String status = Environment.getExternalStorageState();
        return status.equals(Environment.MEDIA_MOUNTED);
    }
}
