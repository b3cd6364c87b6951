/*
 * Lets the page pick one image from the gallery and returns it either as a file path or as a
 * Base64 string, and also feeds a WebView file-chooser callback when one is set. handler checks
 * storage permission, and openAlbum then starts an image ACTION_PICK using a request code from
 * pushCallback. The registered callback runs when BaseHandler.onActivityResult receives that code.
 * iPath and filePathCallback are read only when the result arrives, so setPath and
 * setFilePathCallback must be called before then.
 */
package com.evvemex.jsbridge.handler;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import androidx.core.content.ContextCompat;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.util.Apps;
import com.evvemex.jsbridge.util.Bitmaps;
import com.evvemex.jsbridge.util.Uri2PathUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.BiConsumer;

import java.io.IOException;

@SuppressLint("CheckResult")
public class AlbumHandler extends BaseHandler {

    /**
     * Receives a one-element array with the picked Uri on success, and null on cancel or on
     * permission denial.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * True sends a resolved file path; false, the default, sends Base64 of the decoded bitmap.
     */
    private boolean iPath = false;

    public AlbumHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, final CallBackFunction function) {
        Activity activity = Apps.getActivity(getContext());
        // Storage permission is requested only when it is missing. A denial is reported as
        // CODE_NOT_PERMITTED (and null to a WebView chooser) and the picker is not opened.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            openAlbum(activity, function);
        } else {
            new RxPermissions(activity)
                    .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(grant -> {
                        if (grant) {
                            openAlbum(activity, function);
                        } else {
                            if (filePathCallback != null) {
                                filePathCallback.onReceiveValue(null);
                            }
                            if (function != null) {
                                function.onCallBack(getResult(BaseHandler.CODE_NOT_PERMITTED, "请开启相机和存储权限"));
                            }
                        }
                    });
        }
    }

    private void openAlbum(Activity activity, final CallBackFunction function) {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        int id = pushCallback(new BiConsumer<Intent, Integer>() {
            @Override
            public void accept(Intent data, Integer resultCode) throws Exception {
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(new Uri[]{uri});
                    }
                    if (function != null) {
                        // In path mode the path is resolved on the UI thread; getContext() must be
                        // an Activity for these casts to work.
                        if (iPath) {
                            ((Activity) getContext()).runOnUiThread(() -> {
                                function.onCallBack(getResult(Uri2PathUtil.getRealPathFromUri(getContext(), uri)));
                            });
                        } else {
                            // Decoding and encoding run on a new thread, and each outcome is
                            // posted back to the UI thread, so the bridge callback always runs
                            // there.
                            new Thread(() -> {
                                Bitmap bitmap = null;
                                try {
                                    bitmap = Bitmaps.getBitmapFormUri(getContext(), uri);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    ((Activity) getContext()).runOnUiThread(() -> {
                                        function.onCallBack(getResult(CODE_ERROR, "读取图片失败"));
                                    });
                                    // Returning here stops the success reply after the error has
                                    // been posted.
                                    return;
                                }
                                // No data-URL prefix is added, unlike in CameraHandler, so the
                                // page receives bare Base64.
                                String base64 = Bitmaps.bitmapToBase64(bitmap);
                                ((Activity) getContext()).runOnUiThread(() -> {
                                    function.onCallBack(getResult(base64));
                                });

                            }).start();
                        }
                    }
                } else {
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(null);
                    }
                    if (function != null) {
                        // A cancel is reported as a null result, not as an error envelope.
                        function.onCallBack(null);
                    }
                }
            }
        });
        // The picker is started from the handler's own activity, not from the app's top activity
        // as in Album9Handler.
        activity.startActivityForResult(intent, id);
    }

    public void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;
    }

    public void setPath(boolean iPath) {
        this.iPath = iPath;
    }
}
