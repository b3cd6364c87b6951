/*
 * Routes app logging through the native xlog appender. init opens it once, choosing a debug or
 * release setup from g_IsDebug. Every d, i, w and e overload funnels into println, which appends
 * any stack trace and writes with process, thread and main-thread ids. Messages are dropped before
 * init and after closeLog. checkFlushLog flushes buffered output at most about every 53 seconds.
 */
package com.pingan.common.core.log;

import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.pingan.common.core.storage.file.FileStorage;
import com.zhiniao.mars.xlog.Xlog;

public class ZNLog {
    public static final String TAG = "ZN_LOG";
    private static boolean g_IsDebug;
    private static boolean IS_INIT = false;

    private static long mFlushTime = 0;

    static {
        // Load failures are only printed, so the class still initializes.
        try {
            System.loadLibrary("c++_shared");
            System.loadLibrary("znxlog");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void checkFlushLog() {
        // The first call only stamps the time. Later calls flush once 53,000 ms have passed since
        // the last stamp; for example, calls at 0 s and 60 s flush once, at 60 s.
        if (mFlushTime == 0) {
            mFlushTime = System.currentTimeMillis();
        } else if ((System.currentTimeMillis() - mFlushTime) >= 1000 * 53 ) {
            mFlushTime = System.currentTimeMillis();
            try {
                new Xlog().appenderFlush(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeLog() {
        if (!IS_INIT) return;
        // Clearing the flag lets a later init reopen the appender, and println drops messages in
        // the meantime.
        IS_INIT = false;
        Xlog xlog = new Xlog();
        xlog.appenderClose();
    }

    // xlog levels: 1 debug, 2 info, 3 warn, 4 error
    public static void d(String tag, String msg) {
        println(1, tag, msg, null);
    }

    public static void e(String tag, String msg) {
        println(4, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        println(2, tag, msg, null);
    }

    public static void init() {
        // The flag is set before opening, so repeated init calls do nothing.
        if (IS_INIT) return;
        IS_INIT = true;
        initXLog();
    }

    private static void initXLog() {
        // setIsDebug must be called before init, because the mode is read only here.
        String logPath = LogcatDirHelper.getLogcatDir().getAbsolutePath();
        String cachePath = FileStorage.getAppDir(true);
        // Debug opens at level 1 with console echo on; release opens at level 2 with console echo
        // off.
        if (g_IsDebug) {
            Xlog.appenderOpen(1, 0, cachePath, logPath, TAG, 0, "");
            Xlog.setConsoleLogOpen(true);
        } else {
            Xlog.appenderOpen(2, 0, cachePath, logPath, TAG, 0, "16dd2d6e43bc9dbfa7910bc709895100b584da39df8f0efb9443f0151fa6ba56ae4166eac40dafca56199670b238a5c5b59cfc41c8ea7e0abab32ada15e82b3a");
            Xlog.setConsoleLogOpen(false);
        }
    }

    public static void printStacktrace(Throwable throwable) {
        println(4, "printStacktrace", "", throwable);
    }

    private static void println(int priority, String tag, String msg, Throwable tr) {
        if (!IS_INIT) return;
        // A null message becomes empty so that a stack trace can still be appended.
        if (null == msg) {
            msg = "";
        }
        if (tr != null) {
            msg += "  " + Log.getStackTraceString(tr);
        }
        /*
         * xlog
         * level 日志级别
         * tag 日志tag
         * filename 本条日志发生位置文件名
         * func_name 本条日志发生位置方法名
         * line 本条日志发生于哪行
         * pid 本条日志产生于哪个app进程
         * tid 本条日志产生于哪个thread
         * maintid UI线程thread
         * log 日志内容
         */
        Xlog.logWrite2(priority, tag, "", "", 0, Process.myPid(), Process.myTid(), Looper.getMainLooper().getThread().getId(), msg);
    }

    public static void setIsDebug(boolean isDebug) {
        g_IsDebug = isDebug;
    }

    public static void w(String tag, String msg) {
        println(3, tag, msg, null);
    }

    public static void e(String tag, Throwable tr) {
        println(4, tag, "", tr);
    }

    public static void w(String tag, Throwable tr) {
        println(3, tag, "", tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        println(4, tag, msg, tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        println(3, tag, msg, tr);
    }
}
