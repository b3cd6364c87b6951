/*
 * Routes an image request by its type field: 0 goes to the camera, 1 to the album, and any other
 * value, or data that cannot be parsed, is answered with CODE_BAD_REQUEST. The optional imageType
 * selects the output mode, and authorization is passed to the camera as its cookie. Both handlers
 * are created once and reused, and their settings are overwritten before each call.
 */
package com.evvemex.jsbridge.handler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.evvemex.jsbridge.CallBackFunction;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

@SuppressLint("CheckResult")
public class ImageHandler extends BaseHandler {

    private CameraHandler cameraHandler;
    private AlbumHandler albumHandler;

    public ImageHandler(Context context) {
        super(context);
        cameraHandler = new CameraHandler(context);
        albumHandler = new AlbumHandler(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        try {
            JsonParser parser = new JsonParser();// 创建JSON解析器
            JsonElement element = parser.parse(data);
            // A missing type makes get return null and getAsInt throw, which falls to the catch
            // and the bad-request reply.
            int type = element.getAsJsonObject().get("type").getAsInt();
            String imageType = "0";
            try {
                imageType = element.getAsJsonObject().get("imageType").getAsString();
            } catch (Exception e) {
            }
            // A missing or non-string authorization keeps "0", so only an explicit empty string
            // fails the upload check below.
            String cookie = "0";
            try {
                cookie = element.getAsJsonObject().get("authorization").getAsString();
            } catch (Exception e) {
            }
            if (type == 0) {    //相机
                if ("2".equals(imageType) && TextUtils.isEmpty(cookie)) {
                    function.onCallBack(getResult(BaseHandler.CODE_ERROR, "authorization不能为空"));
                } else {
                    cameraHandler.setPath(imageType);
                    cameraHandler.setCookie(cookie);
                    cameraHandler.handler(data, function);
                }
                // return skips the bad-request reply at the end.
                return;
            } else if (type == 1) {
                // The album takes a boolean: only "1" selects path output, so "2" falls back to
                // Base64 there.
                albumHandler.setPath("1".equals(imageType));
                albumHandler.handler(data, function);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        function.onCallBack(getResult(BaseHandler.CODE_BAD_REQUEST, "参数错误"));
    }
}
