/*
 * Decodes a share request from the web page into a ShareEntity and attaches a callback that turns
 * the share outcome into a JSON reply. It then passes the entity to the Dispatcher for WeChat
 * sharing. Problems found before sharing can start are answered at once with a bad-request result.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;
import android.text.TextUtils;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.share.Dispatcher;
import com.evvemex.jsbridge.share.ShareEntity;
import com.google.gson.Gson;

public class ShareHandler extends BaseHandler {

    public ShareHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(final String data, final CallBackFunction function) {

        ShareEntity entity = new Gson().fromJson(data, ShareEntity.class);
        if (entity != null) {

            // The outcome codes map as follows: 0 is success with null data, 1 means the user went
            // back, and any other value is a parameter or configuration error.
            entity.setCallback(result -> {
            String json;
            if (result == 0) {
                json = getResult(null);
            } else if (result == 1) {
                json = getResult(CODE_ERROR, "用户点击返回");
            } else {
                json = getResult(CODE_ERROR, "请求参数错误或配置错误");
            }
            if (function != null) {
                function.onCallBack(json);
            }
        });

            // Only platformType 0 selects a chat message; every other value goes to the timeline.
            String type = entity.getPlatformType() == 0 ? "WechatMessage" : "WechatTimeLine";

            String message = Dispatcher.get().share(getContext(), type, entity);

            // A non-empty message from the Dispatcher means sharing could not start, so that
            // message is sent back as a bad request.
            if (!TextUtils.isEmpty(message)) {
                if (function != null) {
                    function.onCallBack(getResult(CODE_BAD_REQUEST, message));
                }
                return;
            }

        } else {
            if (function != null) {
                function.onCallBack(getResult(CODE_BAD_REQUEST, "参数错误"));
            }
        }
    }
}
