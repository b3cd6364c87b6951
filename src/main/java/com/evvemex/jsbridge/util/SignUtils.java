package com.evvemex.jsbridge.util;

import com.evvemex.jsbridge.BaseApp;

import java.util.Map;
import java.util.TreeMap;

/**
 * 请求签名
 */
public class SignUtils {

    /**
     * MD5 of the params sorted by key as "k1=v1&k2=v2" (null values left out), followed by
     * "&key=" and the stored ensignkey ("key=" alone when there are no params).
     */
    public static String sign(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : new TreeMap<>(params).entrySet()) {
            if (entry.getValue() == null) continue;
            sb.append(entry.getKey()).append('=').append(String.valueOf(entry.getValue())).append('&');
        }
        sb.append("key=").append(Sps.getEnsignkey(BaseApp.getApp()));
        return MD5Util.md5(sb.toString());
    }
}
