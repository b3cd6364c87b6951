/*
 * Opens VideoActivity to play a video described by the request JSON. The url, title, mark and an
 * optional cover are passed as intent extras, and success is reported once the activity is
 * started.
 */
package com.evvemex.jsbridge.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.page.VideoActivity;
import com.google.gson.Gson;

/**
 * 打开视频播放
 */

public class VideoHandler extends BaseHandler {

    public VideoHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        VPage page = new Gson().fromJson(data, VPage.class);
        // A null page or an empty url stops here, since there is nothing to play.
        if (page == null || TextUtils.isEmpty(page.url)) {
            if (function != null) {
                function.onCallBack(getResult(CODE_ERROR, "url不能为空"));
            }
            return;
        }
        Intent intent = new Intent(getContext(), VideoActivity.class);
        // cover is added only when it is non-empty, but title and mark are passed even when they
        // are null.
        if (!TextUtils.isEmpty(page.cover)) {
            intent.putExtra("cover", page.cover);
        }
        intent.putExtra("title", page.title);
        intent.putExtra("mark", page.mark);
        // The video url travels under the extra key "web".
        intent.putExtra("web", page.url);
        Activity activity = (Activity) getContext();
        if (activity != null) {
            activity.startActivity(intent);
            if (function != null) {
                function.onCallBack(getResult("成功"));
            }
        } else {
            if (function != null) {
                function.onCallBack(getResult(CODE_ERROR, "Activity对象不存在"));
            }
        }
    }

    /**
     * Gson target for the request; fields absent from the JSON keep their initial values, so mark
     * falls back to its default label.
     */
    private static class VPage {
        public String title;
        public String url;
        public String cover;
        public String mark = "示例平台";
    }
}
