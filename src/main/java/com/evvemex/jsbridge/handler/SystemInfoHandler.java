/*
 * Collects device, OS, screen and app details into a map and returns it as the callback result;
 * the request data is ignored.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.util.Apps;
import com.evvemex.jsbridge.util.Devices;
import com.evvemex.jsbridge.util.Sps;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取当前系统信息
 */

public class SystemInfoHandler extends BaseHandler {

    public SystemInfoHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        String brand = Build.BRAND;
        String model = Build.MODEL;
        String product = Build.PRODUCT;
        String osvers = Build.VERSION.RELEASE; // Android系统版本号
        int sdkIni = Build.VERSION.SDK_INT;// Android sdk 版本
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // A HashMap is used, so the order of keys in the reply is not fixed.
        Map<String, Object> map = new HashMap<>();
        map.put("os", "android");
        map.put("imei", Devices.getDeviceId(getContext()));
        map.put("brand", brand);
        map.put("model", model);
        map.put("osvers", osvers);
        map.put("sdkIni", sdkIni);
        // Width and height in pixels joined by an asterisk, for example 1080*2340.
        map.put("display", dm.widthPixels + "*" + dm.heightPixels);
        map.put("appvercode", Apps.versionCode(getContext()));
        map.put("appname", Apps.packageName(getContext()));
        // deviceId comes from the deviceToken entry of the stored push-token map, not from the
        // identifier reported as imei.
        map.put("deviceId", Sps.getPushToken(getContext()).get("deviceToken"));
        map.put("product", product);
        function.onCallBack(getResult(map));
    }
}
