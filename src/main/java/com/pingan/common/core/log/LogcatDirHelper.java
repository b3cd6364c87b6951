/*
 * Returns FileStorage's log directory, creating it again if it is missing; creation failures are
 * only printed, and the File is returned anyway.
 */
package com.pingan.common.core.log;

import com.pingan.common.core.storage.file.FileStorage;

import java.io.File;

/**
 * 日志文件夹辅助类
 */
public class LogcatDirHelper {

    /**
     * 获取日志文件夹
     */
    public static File getLogcatDir() {
        File file = FileStorage.getLogcatDir();
        try {
            if (file != null && !file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }
}
