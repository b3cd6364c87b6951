/*
 * Mutable holder pairing an image path with a width and height.
 */
package com.evvemex.jsbridge.bean;

public class ImageInfo {

    public String mPath;
    public int mWidth;
    public int mHeight;
}
