/*
 * Saves a Base64 image under a given name into the system image store and reports success or
 * failure to the page. It first makes sure WRITE_EXTERNAL_STORAGE is held, asking through
 * RxPermissions when needed. The saving step is a public static method that takes any BaseHandler,
 * so other handlers can reuse it.
 */
package com.evvemex.jsbridge.handler;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.util.Apps;
import com.evvemex.jsbridge.util.Bitmaps;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tbruyelle.rxpermissions2.RxPermissions;

public class NoticeAlbumHandler extends BaseHandler {
    public static final String NAME = "name";
    public static final String IMAGE = "image";

    public NoticeAlbumHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, final CallBackFunction function) {
        JsonObject object = new JsonParser().parse(data).getAsJsonObject();

        // Both fields are read before the permission check so they can be captured by the
        // permission lambda.
        final String name = object.get(NAME).getAsString();
        final String image = object.get(IMAGE).getAsString();
        String[] requestStoragePermission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        int selfPermission = ContextCompat.checkSelfPermission(getContext(), requestStoragePermission[0]);
        if (selfPermission == PackageManager.PERMISSION_GRANTED) {
            storage(name, image, function, NoticeAlbumHandler.this);
        } else {
            // An activity is needed to show the permission dialog; without one, the request ends
            // at once with CODE_ERROR.
            Activity activity = Apps.getActivity(getContext());
            if (activity == null) {
                function.onCallBack(getResult(CODE_ERROR, "上下文错误"));
                return;
            }
            RxPermissions permissions = new RxPermissions(activity);
            permissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(granted -> {
                        if (granted) {
                            storage(name, image, function, NoticeAlbumHandler.this);
                        } else {
                            if (function != null) {
                                function.onCallBack(getResult(CODE_NOT_PERMITTED, "需要存储权限"));
                            }
                        }
                    });
        }
    }

    /**
     * Decodes the image, inserts it through MediaStore, and reports the outcome via the given
     * handler's getResult. It returns the decoded bitmap, or null when decoding failed, so callers
     * can reuse it.
     */
    public static Bitmap storage(String name, String image, CallBackFunction function, BaseHandler handler) {
        // If the Base64 cannot be decoded into a bitmap, the insert step is skipped.
        Bitmap bitmap = Bitmaps.bitmapFromBase64(image);

        if (bitmap == null) {
            if (function != null) {
                function.onCallBack(handler.getResult(CODE_ERROR, "图片保存失败"));
            }
        } else {
            // insertImage returns the new content URI as a string. An empty or null result is
            // reported as a separate failure from a bad image.
            String url = MediaStore.Images.Media.insertImage(handler.getContext().getContentResolver(), bitmap, name, null);
            if (function != null) {
                if (TextUtils.isEmpty(url)) {
                    function.onCallBack(handler.getResult(CODE_ERROR, "通知相册失败"));
                } else {
                    function.onCallBack(handler.getResult(CODE_OK, "成功保存到相册"));
                }
            }
        }
        return bitmap;
    }
}
