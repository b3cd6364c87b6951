/*
 * Builds signing parameters for requests from the static APPID and APPKEY. Both must be set before
 * sign is called, or the signed text contains the word null in their place.
 */
package com.evvemex.jsbridge.util;

import java.util.UUID;

/**
 * 监管平台签名参数
 */
public class RegulatorySignUtil {

    public static String APPID;
    public static String APPKEY;

    /**
     * A fresh timestamp and nonce each call, signed over appId, appKey, nonce and timestamp.
     */
    public static RegulatorySignParam sign() {
        String timestamp = String.valueOf(System.currentTimeMillis());
        String nonce = UUID.randomUUID().toString().replace("-", "");
        // The signed text always has this fixed order, for example
        // appId=a&appKey=k&nonce=n&timestamp=1, and is hashed to lowercase hex MD5. The nonce is
        // 32 hex characters, because the dashes are removed from the UUID.
        String sign = MD5Util.md5("appId=" + APPID + "&appKey=" + APPKEY + "&nonce=" + nonce + "&timestamp=" + timestamp);
        return new RegulatorySignParam(timestamp, nonce, sign);
    }

    public static class RegulatorySignParam {
        private final String timestamp;
        private final String nonce;
        private final String sign;

        RegulatorySignParam(String timestamp, String nonce, String sign) {
            this.timestamp = timestamp;
            this.nonce = nonce;
            this.sign = sign;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public String getNonce() {
            return nonce;
        }

        public String getSign() {
            return sign;
        }
    }
}
