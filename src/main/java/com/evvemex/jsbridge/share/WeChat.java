/*
 * Base for the WeChat share targets; each subclass supplies only the scene. shareImage and
 * shareWebPage wrap the entity in a media object, and buildReq fills in the message, registers the
 * entity's callback in SHARE_CALLBACKS under a fresh transaction id, and posts sendReq to the main
 * thread. If sendReq fails, the callback gets ERROR and its entry is removed. After a successful
 * send the entry stays in the map.
 */
package com.evvemex.jsbridge.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.evvemex.jsbridge.JsBridge;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.functions.Consumer;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class WeChat implements Platform {

    /**
     * Synchronized because entries are added on Dispatcher's worker thread and read and removed on
     * the main thread.
     */
    public static final Map<String, Consumer<Integer>> SHARE_CALLBACKS = Collections.synchronizedMap(new HashMap<>());
    private IWXAPI api;

    private String buildTransaction(final String type) {
        // Here the type is a random UUID, so the id is the UUID text followed by the current
        // milliseconds.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    private void buildReq(Context context, WXMediaMessage.IMediaObject mediaObj, final ShareEntity entity) {
        // The API object is created once per instance, from the first context passed in, and
        // reused after that.
        if (api == null) {
            api = WXAPIFactory.createWXAPI(context, JsBridge.WeChatAppKey, false);
        }
        // When WeChat is missing, a toast appears and no callback is registered or called.
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, "尚未安装微信或当前微信版本不支持分享", Toast.LENGTH_SHORT).show();
            return;
        }
        final WXMediaMessage msg = new WXMediaMessage(mediaObj);
        msg.description = entity.getContent();
        msg.title = entity.getTitle();
        // The downloaded image bytes are the thumbnail for every share, web pages included.
        msg.thumbData = entity.imageData;
        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction(UUID.randomUUID().toString());
        req.message = msg;
        req.scene = scene();
        // Registered before the post so the main-thread runnable can find the callback by
        // transaction id.
        SHARE_CALLBACKS.put(req.transaction, entity.getCallback());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean sent = api.sendReq(req);
                Consumer<Integer> consumer = SHARE_CALLBACKS.get(req.transaction);
                if (!sent && consumer != null) {
                    try {
                        consumer.accept(Constant.Result.ERROR);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Removal sits in finally so the entry goes even when the callback throws.
                        SHARE_CALLBACKS.remove(req.transaction);
                    }
                }
            }
        });
    }

    @Override
    public void shareText(Context context, ShareEntity data) {
    }

    @Override
    public void shareImage(Context context, ShareEntity data) {
        // For a type other than these two, imageObj stays null and is passed to buildReq
        // unchanged.
        WXImageObject imageObj = null;
        if (Dispatcher.SHARE_IMAGE.equalsIgnoreCase(data.getType())) {
            imageObj = new WXImageObject(data.imageData);
        } else if (Dispatcher.SHARE_BITMAP.equalsIgnoreCase(data.getType())) {
            imageObj = new WXImageObject(data.imageBitmap);
        }
        buildReq(context, imageObj, data);
    }

    @Override
    public void shareVideo(Context context, ShareEntity data) {

    }

    @Override
    public void shareWebPage(Context context, ShareEntity data) {
        WXWebpageObject webpageObj = new WXWebpageObject();
        webpageObj.webpageUrl = data.getWebPagelink();
        buildReq(context, webpageObj, data);
    }

    private byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Gives the SendMessageToWX scene that buildReq sets on each request.
     */
    protected abstract int scene();
}
