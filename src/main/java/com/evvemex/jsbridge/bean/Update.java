package com.evvemex.jsbridge.bean;

/**
 * The config's update: forced or not, description, apk url and its md5.
 */
public class Update {

    private boolean coerce;
    private String desc;
    private String url;
    private String md5;

    public boolean isCoerce() {
        return coerce;
    }

    public String getDesc() {
        return desc;
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }
}
