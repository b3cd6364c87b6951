/*
 * Shares an image to WeChat. It reads a name, an image location and an optional platform type from
 * the request JSON, and makes sure storage write permission is held. It then stores the image
 * through NoticeAlbumHandler.storage to get a Bitmap and dispatches that Bitmap as a shareBitmap
 * entity. When permission is missing, share runs from the RxPermissions result instead of
 * directly. Every outcome is reported through the same CallBackFunction.
 */
package com.evvemex.jsbridge.handler;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.share.Dispatcher;
import com.evvemex.jsbridge.share.ShareEntity;
import com.evvemex.jsbridge.util.Apps;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.tbruyelle.rxpermissions2.RxPermissions;

/**
 * 分享图片
 */

public class ShareImageHandler extends BaseHandler {

    public ShareImageHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, final CallBackFunction function) {
        JsonElement element = new JsonParser().parse(data);
        String name = element.getAsJsonObject().get("name").getAsString();
        String imagePath = element.getAsJsonObject().get("image").getAsString();
        // platformType is optional: if it is missing or not an integer, the exception is swallowed
        // and the default 1 (timeline) stays.
        int type = 1;
        try {
            type = element.getAsJsonObject().get("platformType").getAsInt();
        } catch (Exception e) {
        }
        // type is reassigned in the try block, so a final copy is needed for the permission lambda
        // to capture it.
        final int shareType = type;
        String [] permissions = new String []{Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (ContextCompat.checkSelfPermission(getContext(),permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            // 未授权时申请存储权限
            Activity activity = Apps.getActivity(getContext());
            // RxPermissions needs an Activity; without one, the request ends with a context error.
            if (activity == null) {
                function.onCallBack(getResult(CODE_ERROR, "上下文错误"));
                return;
            }
            new RxPermissions(activity).request(permissions).subscribe(granted -> {
                if (granted) {
                    share(name, imagePath, shareType, function);
                }else {
                    if (function != null) {
                        function.onCallBack(getResult(CODE_NOT_PERMITTED, "需要存储权限"));
                    }
                }
            });
            // Returning here makes share run only from the permission result, not a second time
            // below.
            return;
        }
        share(name, imagePath, shareType, function);

    }

    /**
     * @param name 名称
     * @param image 图片地址
     * @param platform 平台
     * @param function 回调
     */
    private void share(String name, String image, int platform, final CallBackFunction function) {

        Bitmap bitmap = NoticeAlbumHandler.storage(name, image, null, this);

        // A null Bitmap means the image could not be stored, which ends the share with an error
        // before anything is dispatched.
        if (bitmap == null) {
            if (function != null) {
                function.onCallBack(getResult(CODE_ERROR, "图片保存失败"));
            }
            return;
        }

        ShareEntity entity = new ShareEntity();

        entity.setType("shareBitmap");

        entity.imageBitmap = bitmap;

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

        // With the default type of 1, a request without platformType shares to the timeline; only
        // 0 selects a chat message.
        String type = platform == 0 ? "WechatMessage" : "WechatTimeLine";

        String message = Dispatcher.get().share(getContext(), type, entity);

        // An empty message leaves the reply to the entity callback; a non-empty one is reported at
        // once as a bad request.
        if (!TextUtils.isEmpty(message)) {
            if (function != null) {
                function.onCallBack(getResult(CODE_BAD_REQUEST, message));
            }
        }
    }
}
