// Stand-in for the mars xlog log writer (com.zhiniao.mars.xlog) that ZNLog writes through; the
// library and its native part are not served. A small working replacement: after appenderOpen, lines
// at or above the opened level are kept in a buffer and written as plain text to
// <logDir>/<namePrefix>_<yyyyMMdd>.xlog on flush and close. No encryption: the public key is ignored.
package com.zhiniao.mars.xlog;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Xlog {
    private static final String[] LEVELS = {"V", "D", "I", "W", "E", "F"};
    private static final int BUFFER_LIMIT = 64 * 1024;

    private static boolean open;
    private static boolean console;
    private static int openLevel;
    private static String dir;
    private static String prefix;
    private static final StringBuilder buffer = new StringBuilder();

    public static synchronized void appenderOpen(int level, int mode, String cacheDir, String logDir, String namePrefix, int cacheDays, String pubKey) {
        openLevel = level;
        dir = logDir;
        prefix = namePrefix;
        new File(logDir).mkdirs();
        open = true;
    }

    public static synchronized void setConsoleLogOpen(boolean isOpen) {
        console = isOpen;
    }

    public static synchronized void logWrite2(int level, String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        if (!open || level < openLevel) return;
        if (console) {
            Log.println(level + Log.VERBOSE, tag, log);
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        buffer.append(time).append(' ').append(LEVELS[level]).append(' ').append(tag).append(' ')
                .append(pid).append('/').append(tid).append(' ').append(log).append('\n');
        if (buffer.length() >= BUFFER_LIMIT) {
            write();
        }
    }

    public void appenderFlush(boolean isSync) {
        synchronized (Xlog.class) {
            write();
        }
    }

    public void appenderClose() {
        synchronized (Xlog.class) {
            write();
            open = false;
        }
    }

    private static void write() {
        if (!open || buffer.length() == 0) return;
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        File file = new File(dir, prefix + "_" + day + ".xlog");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            writer.write(buffer.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        buffer.setLength(0);
    }
}
