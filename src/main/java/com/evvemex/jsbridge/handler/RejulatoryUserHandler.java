/*
 * Validates a user's card type, name and card number, then passes them to
 * RegulatoryManager.configUserInfo. The first failing check, in that order, is returned as
 * CODE_ERROR, and otherwise an empty success is sent.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;
import android.text.TextUtils;

import com.evvemex.jsbridge.CallBackFunction;
import com.google.gson.Gson;
import com.pingan.course.module.ai.regulatoryplatform.RegulatoryManager;

public class RejulatoryUserHandler extends BaseHandler {
    public RejulatoryUserHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        Data item = new Gson().fromJson(data, Data.class);
        // cardType must be one of 2, 4, 8, 16, 32 or 64. A missing cardType becomes 0 and fails
        // this check, and so does a combination such as 6.
        if (item == null || item.cardType != 2 && item.cardType != 4 && item.cardType != 8 && item.cardType != 16 && item.cardType != 32 && item.cardType != 64) {
            if (function != null) {
                function.onCallBack(getResult(CODE_ERROR, "证件类型错误"));
            }
        } else if (TextUtils.isEmpty(item.user)) {
            if (function != null) {
                function.onCallBack(getResult(CODE_ERROR, "姓名不能为空"));
            }
        } else if (TextUtils.isEmpty(item.cardId)) {
            if (function != null) {
                function.onCallBack(getResult(CODE_ERROR, "身份号码不能为空"));
            }
        } else {
            // This is reached only when all three fields are valid. The reply has no payload and
            // does not depend on the manager call.
            RegulatoryManager.getInstance().configUserInfo(item.cardType, item.user, item.cardId);
            if (function != null) function.onCallBack(getResult(null));
        }
    }

    private static class Data {
        public int cardType;
        public String user;
        public String cardId;
    }
}
