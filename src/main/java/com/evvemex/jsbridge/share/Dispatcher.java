/*
 * Singleton that maps platform keys to Platform targets and runs each share on one background
 * thread. The thread downloads the entity's image URL, compresses the bytes into imageData, then
 * routes by type: shareImage for image or bitmap shares, shareWebPage for everything else. share
 * returns at once, before any download starts.
 */
package com.evvemex.jsbridge.share;

import android.content.Context;

import com.evvemex.jsbridge.util.Bitmaps;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Dispatcher {

    /**
     * volatile lets the double-checked locking in get publish a fully built instance to other
     * threads.
     */
    private static volatile Dispatcher instance;
    private final Map<String, Platform> platformMap;
    private Executor mExecutor;
    public static final String SHARE_BITMAP = "shareBitmap";
    public static final String SHARE_IMAGE = "shareImage";

    private Dispatcher() {
        platformMap = new HashMap<>();
        // A single thread means shares, downloads included, run one at a time in the order they
        // were submitted.
        mExecutor = Executors.newFixedThreadPool(1);
        platformMap.put(Constant.Platform.PLATFORM_WECHAT_Favorite, new WeChatFavorite());
        platformMap.put(Constant.Platform.PLATFORM_WECHAT_MESSAGE, new WeChatMessage());
        platformMap.put(Constant.Platform.PLATFORM_WECHAT_TIME_LINE, new WeChatTimeLine());
    }

    public static Dispatcher get() {
        if (instance == null) {
            synchronized (Dispatcher.class) {
                if (instance == null) {
                    instance = new Dispatcher();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null once the job is queued and an error message only when the key has no target;
     * how the share itself turns out is never returned here.
     */
    public String share(Context context, @Constant.Platform String platform, ShareEntity data) {
        Platform target = platformMap.get(platform);
        if (target != null) {
            mExecutor.execute(() -> {
                // The download runs for every type, web pages included, and a failed download
                // passes null with the 32000 limit to Bitmaps.compressImage.
                data.imageData = Bitmaps.compressImage(download(data.getImageUrl()), 32000);
                if (SHARE_IMAGE.equalsIgnoreCase(data.getType())) {
                    // An image share with no image data is dropped without calling the target, so
                    // no callback fires.
                    if (data.imageData != null) {
                        target.shareImage(context, data);
                    }
                } else if (SHARE_BITMAP.equalsIgnoreCase(data.getType())) {
                    target.shareImage(context, data);
                } else {
                    target.shareWebPage(context, data);
                }
            });
            return null;
        } else {
            return "未知平台";
        }
    }

    /**
     * Copies the stream in 1024-byte chunks. Any exception, such as a null or malformed URL or an
     * I/O error, gives null.
     */
    private byte[] download(String imageSrc) {
        try (InputStream in = new URL(imageSrc).openStream()) {
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int read = 0;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
