/*
 * Read-only banner data: a picture, a link target and a title. Nothing in the class assigns the
 * fields, so they stay null unless filled from outside.
 */
package com.evvemex.jsbridge.bean;

/**
 * An advert of the config's advs.
 */
public class Advert {

    private String bannerPicture;
    private String bannerUrl;
    private String bannerTitle;

    public String getBannerPicture() {
        return bannerPicture;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getBannerTitle() {
        return bannerTitle;
    }
}
