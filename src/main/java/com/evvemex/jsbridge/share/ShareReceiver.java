/*
 * Receiver whose action string is WeChat's canonical class name, with extra keys for a status code
 * and message; a null intent returns at once.
 */
package com.evvemex.jsbridge.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShareReceiver extends BroadcastReceiver {
    public static final String ACTION_RESULT = WeChat.class.getCanonicalName();
    public static final String BUNDLE_STATUS_CODE = "status_code";
    public static final String BUNDLE_STATUS_MSG = "status_msg";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        intent.getIntExtra(BUNDLE_STATUS_CODE, -1);
        intent.getStringExtra(BUNDLE_STATUS_MSG);
    }

}
