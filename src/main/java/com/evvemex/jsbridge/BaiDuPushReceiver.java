package com.evvemex.jsbridge;

import android.content.Context;

import com.baidu.push.PushReceiver;
import com.evvemex.jsbridge.util.Sps;

/**
 * Stores the channel id the push service binds as the device token that push.token and
 * system.info answer.
 */
public class BaiDuPushReceiver extends PushReceiver {

    @Override
    public void onBind(Context context, int errorCode, String channelId) {
        if (errorCode == 0) {
            Sps.putPushToken(context, channelId);
        }
    }
}
