// Stand-in for the Baidu push service, which commands devices and is not served: startWork binds
// this device at once and tells the app's PushReceiver (registered in its manifest) the channel id,
// a digest of the app key and the device's ANDROID_ID. An empty key is refused with an error code
// and no channel id. Nothing is sent off the device and no message is ever pushed.
package com.baidu.push;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PushManager {
    public static final String ACTION_BIND = "com.baidu.push.BIND";
    public static final int ERROR_NO_KEY = 10001;

    public static void startWork(Context context, String apiKey) {
        Intent intent = new Intent(ACTION_BIND).setPackage(context.getPackageName());
        if (TextUtils.isEmpty(apiKey)) {
            intent.putExtra(PushReceiver.ERROR_CODE, ERROR_NO_KEY);
        } else {
            String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            intent.putExtra(PushReceiver.ERROR_CODE, 0).putExtra(PushReceiver.CHANNEL_ID, digest(apiKey + ":" + device));
        }
        context.sendBroadcast(intent);
    }

    private static String digest(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, 32);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
