// Stand-in for the Baidu push service's receiver base class (see PushManager): hands the bind result
// that PushManager.startWork broadcasts to onBind.
package com.baidu.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushReceiver extends BroadcastReceiver {
    static final String ERROR_CODE = "errorCode";
    static final String CHANNEL_ID = "channelId";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PushManager.ACTION_BIND.equals(intent.getAction())) {
            onBind(context, intent.getIntExtra(ERROR_CODE, -1), intent.getStringExtra(CHANNEL_ID));
        }
    }

    /** errorCode 0: bound, channelId names this device; otherwise channelId is null. */
    public abstract void onBind(Context context, int errorCode, String channelId);
}
