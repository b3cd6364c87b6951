/*
 * Queues a file download with the system DownloadManager into the public Downloads folder and
 * replies once the request is enqueued. The input JSON needs url and name, which are checked in
 * that order, and name must resolve to a path inside Downloads; each failed check gives its own
 * CODE_ERROR reply.
 */
package com.evvemex.jsbridge.handler;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.evvemex.jsbridge.CallBackFunction;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;

/**
 * 下载
 */
public class DownloadHandler extends BaseHandler {

    public DownloadHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        Data temp = new Gson().fromJson(data, Data.class);
        // Null or unparsable-to-null data is treated the same as a missing url.
        if (temp == null || TextUtils.isEmpty(temp.url)) {
            if (function != null) {
                function.onCallBack(getResult(BaseHandler.CODE_ERROR, "url不能为空"));
            }
        } else if (TextUtils.isEmpty(temp.name)) {
            if (function != null) {
                function.onCallBack(getResult(BaseHandler.CODE_ERROR, "name不能为空"));
            }
        } else if (!isInsideDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), temp.name)) {
            if (function != null) {
                function.onCallBack(getResult(BaseHandler.CODE_ERROR, "name不合法"));
            }
        } else {
            DownloadManager manager;
            DownloadManager.Request request;
            request = new DownloadManager.Request(Uri.parse(temp.url));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setTitle(temp.name);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, temp.name);
            manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            // The download ID returned by enqueue is discarded, so the download is not tracked
            // afterwards.
            manager.enqueue(request);
            if (function != null) {
                // Success here means the download is queued, not finished; its outcome is shown
                // only in the system notification.
                function.onCallBack(getResult("完成"));
            }
        }
    }

    /**
     * Resolves both paths canonically, which removes ".." segments and follows links, then
     * requires the target to start with base plus a separator. For example, base /sdcard/Download
     * with name ../x gives /sdcard/x, which is rejected, while a/b.pdf gives
     * /sdcard/Download/a/b.pdf, which is accepted. The separator also rejects a sibling such as
     * /sdcard/Download2, and an I/O error counts as outside.
     */
    private static boolean isInsideDir(File base, String name) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = new File(base, name).getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static class Data {
        String url;
        String name;
    }
}
