/*
 * Runs a pre-training check for a course through RegulatoryManager after checking that courseId,
 * appId and appKey are all present. The first missing field, checked in that order, is returned as
 * CODE_ERROR. Otherwise the credentials are stored in RegulatorySignUtil's static fields, a
 * signature set is produced, and the manager's result is relayed unchanged.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;
import android.text.TextUtils;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.util.RegulatorySignUtil;
import com.google.gson.Gson;
import com.pingan.course.module.ai.regulatoryplatform.RegulatoryManager;

public class RejulatoryCheckHandler extends BaseHandler {
    public RejulatoryCheckHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        Data item = new Gson().fromJson(data, Data.class);
        // A null item, which Gson gives for empty input, is reported the same way as a missing
        // courseId.
        if (item == null || TextUtils.isEmpty(item.courseId)) {
            if (function != null) function.onCallBack(getResult(CODE_ERROR, "课程ID不能为空"));
        } else {
            if (TextUtils.isEmpty(item.appId)) {
                if (function != null) function.onCallBack(getResult(CODE_ERROR, "APPID不能为空"));
            } else {
                if (TextUtils.isEmpty(item.appKey)) {
                    if (function != null) function.onCallBack(getResult(CODE_ERROR, "APPKEY不能为空"));
                } else {
                    // These static fields are assigned before sign() is called and keep these
                    // values after this request.
                    RegulatorySignUtil.APPID = item.appId;
                    RegulatorySignUtil.APPKEY = item.appKey;
                    RegulatorySignUtil.RegulatorySignParam param = RegulatorySignUtil.sign();
                    // The manager's errorCode, message and body are passed straight through, so
                    // the page receives its codes rather than CODE_OK or CODE_ERROR.
                    RegulatoryManager.getInstance().checkBeforeTraining(getContext(), item.courseId, param.getTimestamp(), param.getNonce(), param.getSign(), (errorCode, msg, body) -> {
                        if (function != null) function.onCallBack(getResult(errorCode, msg, body));
                    });
                }
            }
        }
    }

    private static class Data {
        public String appId;
        public String appKey;
        public String courseId;
    }
}
