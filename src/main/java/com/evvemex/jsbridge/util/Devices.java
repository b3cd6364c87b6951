/*
 * Reads the ANDROID_ID secure setting as the device id, and returns an empty string instead of
 * null when the setting has no value.
 */
package com.evvemex.jsbridge.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

/**
 * 设备信息
 */
public class Devices {

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
