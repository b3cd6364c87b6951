/*
 * Opens AlbumActivity for a bridge call and reports the authorization string that the activity
 * returns. The request JSON supplies an optional count and an authorization that are forwarded as
 * extras. The result handling is registered with pushCallback, and BaseHandler.onActivityResult
 * later runs it with the returned intent and result code.
 */
package com.evvemex.jsbridge.handler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evvemex.jsbridge.BaseApp;
import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.page.AlbumActivity;
import com.google.gson.Gson;

public class Album9Handler extends BaseHandler {

    public Album9Handler(Context context) {
        super(context);
    }

    @SuppressLint("CheckResult")
    @Override
    public void handler(String data, final CallBackFunction function) {
        // A missing count field, or missing data, keeps the default of 0.
        Data temp = new Gson().fromJson(data, Data.class);
        if (temp == null) temp = new Data();
        Intent intent = new Intent(getContext(), AlbumActivity.class);
        // A count of zero or below leaves the extra out entirely rather than passing a
        // non-positive value.
        if (temp.count > 0) {
            intent.putExtra("count", temp.count);
        }
        intent.putExtra(AlbumActivity.AUTHORIZATION, temp.authorization);
        // The returned request code links this lambda to the startActivityForResult call below.
        int requestCode = pushCallback((resultIntent, resultCode) -> {
            if (resultCode == Activity.RESULT_OK) {
                if (function != null) {
                    String authorization = "";
                    if (resultIntent != null) {
                        authorization = resultIntent.getStringExtra("authorization");
                    }
                    // An OK result that has no intent, or an empty authorization, is still
                    // reported as CODE_ERROR.
                    if (TextUtils.isEmpty(authorization)) {
                        function.onCallBack(getResult(BaseHandler.CODE_ERROR, "无数据"));
                    } else {
                        function.onCallBack(getResult(authorization));
                    }
                }
            } else {
                if (function != null) {
                    function.onCallBack(getResult(BaseHandler.CODE_ERROR, "退出相册"));
                }
            }
        });
        // The activity is started from the app's top activity, so that activity's results must
        // reach BaseHandler.onActivityResult for the callback to run.
        BaseApp.getApp().getTopActivity().startActivityForResult(intent, requestCode);
    }

    private static class Data {
        public int count = 0;
        public String authorization;
    }
}
