/*
 * Takes a photo with the system camera into a JPEG in the public DCIM folder and delivers it in
 * one of three forms chosen by mPath. "2" uploads the file with an authorization header and
 * returns the server's body, "1" returns the file path, and any other value returns a Base64 data
 * URL. handler requests only the permissions not yet granted, then openCamera registers a result
 * callback with pushCallback and starts the capture. Replies produced off the UI thread go through
 * callback, and an attached WebView chooser callback receives the image Uri or null. setPath and
 * setCookie must be called before the result arrives.
 */
package com.evvemex.jsbridge.handler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.R;
import com.evvemex.jsbridge.http.OKRequest;
import com.evvemex.jsbridge.util.Apps;
import com.evvemex.jsbridge.util.BaseLog;
import com.evvemex.jsbridge.util.Bitmaps;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

@SuppressLint("CheckResult")
public class CameraHandler extends BaseHandler {

    /**
     * Receives the captured image Uri on success, and null on cancel, on denial, or when no camera
     * app exists.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Compared against the strings "1" and "2"; null or any other value selects Base64 output.
     */
    private String mPath;
    /**
     * Used only in upload mode, as the authorization request header.
     */
    private String mCookie;

    public CameraHandler(Context context) {
        super(context);
    }

    @SuppressLint("CheckResult")
    public void handler(String data, final CallBackFunction function) {
        Activity activity = Apps.getActivity(getContext());
        List<String> list = new ArrayList<>();
        list.add("android.permission.CAMERA");
        list.add("android.permission.WRITE_EXTERNAL_STORAGE");
        // Iterator.remove drops granted permissions during the loop without a
        // ConcurrentModificationException; for example, if only CAMERA is already granted, only
        // WRITE_EXTERNAL_STORAGE is requested.
        Iterator<String> iterator = list.iterator();
        while (iterator.hasNext()) {
            String permission = iterator.next();
            if (ContextCompat.checkSelfPermission(getContext(), permission) ==
                    PackageManager.PERMISSION_GRANTED) {
                iterator.remove();
            }
        }
        // When both permissions are already held, no permission dialog is shown.
        if (list.isEmpty()) {
            openCamera(activity, function);
        } else {
            // request emits one answer for all the requested permissions: true only when every
            // one is granted.
            new RxPermissions(activity)
                    .request(list.toArray(new String[]{}))
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean granted) throws Exception {
                            if (granted) {
                                openCamera(activity, function);
                            } else {
                                if (filePathCallback != null) {
                                    filePathCallback.onReceiveValue(null);
                                }
                                if (function != null) {
                                    function.onCallBack(getResult(CODE_NOT_PERMITTED, "请开启相机权限"));
                                }
                            }
                        }
                    });
        }
    }

    private void openCamera(Activity activity, final CallBackFunction function) {
        // The name is the current millisecond time, so each capture gets a new file; the path and
        // upload modes reuse this File after the result.
        File cameraSavePath = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM).getPath() + "/" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", cameraSavePath);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(cameraSavePath);
        }
        final Uri imageUri = uri;
        // With EXTRA_OUTPUT the camera writes the full image to imageUri, which is why the
        // returned intent is never read.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        int id = pushCallback(new BiConsumer<Intent, Integer>() {
            @Override
            public void accept(Intent data, Integer resultCode) throws Exception {
                if (resultCode == Activity.RESULT_OK) {
                    if (filePathCallback != null) {
                        // The chooser gets the Uri whatever the output mode, even when uploading.
                        filePathCallback.onReceiveValue(new Uri[]{imageUri});
                    }
                    if (function != null) {
                        if ("2".equals(mPath)) {
                            Map<String, String> header = new HashMap<>();
                            header.put("authorization", mCookie);
                            // The resource and the fixed path are concatenated with no separator,
                            // so app_host must end with a slash.
                            String url = getContext().getString(R.string.app_host) + "business/product/upload_product_image";
                            // Both outcomes reply through callback, which moves the bridge call
                            // onto the UI thread.
                            OKRequest.getInstance().upFile(url, header, cameraSavePath, new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    callback(function, getResult(CODE_ERROR, "上传失败"));
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    // Only status 200 counts as success; the raw body string
                                    // becomes data, so the server's reply reaches the page as a
                                    // string inside the envelope.
                                    if (response.code() == 200) {
                                        ResponseBody responseBody = response.body();
                                        if (responseBody != null) {
                                            String resultStr = responseBody.string();
                                            BaseLog.e("onResponse", resultStr);
                                            callback(function, getResult(resultStr));
                                        }
                                    } else {
                                        // The body is closed here because this branch never reads
                                        // it; on the success path, responseBody.string() consumes
                                        // it.
                                        response.close();
                                        callback(function, getResult(CODE_ERROR, "上传失败:" + response.code()));
                                    }
                                }
                            });
                        } else if ("1".equals(mPath)) {
                            // Path mode replies at once with the saved file's absolute path,
                            // without reading the image.
                            callback(function, getResult(cameraSavePath.getAbsolutePath()));
                        } else {
                            // Base64 mode decodes the image on a new thread; both the error and
                            // the success replies are posted back through callback.
                            new Thread(() -> {
                                Bitmap bitmap = null;
                                try {
                                    bitmap = Bitmaps.getBitmapFormUri(getContext(), imageUri);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    callback(function, getResult(CODE_ERROR, "读取图片失败"));
                                    return;
                                }
                                // The data-URL prefix lets the string be used directly as an image
                                // source.
                                String base64 = "data:image/jpeg;base64," + Bitmaps.bitmapToBase64(bitmap);
                                callback(function, getResult(base64));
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
        // resolveActivity returns null when no installed app handles image capture; the page then
        // gets CODE_NOT_FOUND and the chooser gets null.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, id);
        } else {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            if (function != null) {
                function.onCallBack(getResult(BaseHandler.CODE_NOT_FOUND, "开启相机发生异常"));
            }
        }
    }

    /**
     * getContext() must be an Activity; runOnUiThread runs the reply immediately if the caller is
     * already on the UI thread, and posts it otherwise.
     */
    private void callback(CallBackFunction function, String result) {
        ((Activity) getContext()).runOnUiThread(() -> {
            function.onCallBack(result);
        });
    }

    public void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public void setCookie(String cookie) {
        mCookie = cookie;
    }
}
