package com.evvemex.jsbridge.share;

import android.graphics.Bitmap;

import io.reactivex.functions.Consumer;

/**
 * What the page asks to share, read by Gson from its JSON. The callback, bitmap and bytes are
 * set in code and are not part of the JSON.
 */
public class ShareEntity {

    private int platformType;
    private String type;
    private String title;
    private String content;
    private String imageUrl;
    private String webPagelink;

    private transient Consumer<Integer> callback;
    public transient Bitmap imageBitmap;
    public transient byte[] imageData;

    public int getPlatformType() {
        return platformType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getWebPagelink() {
        return webPagelink;
    }

    public Consumer<Integer> getCallback() {
        return callback;
    }

    public void setCallback(Consumer<Integer> callback) {
        this.callback = callback;
    }
}
