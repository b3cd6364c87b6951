/*
 * Reports whether the device has an active network: CODE_OK if it does, CODE_ERROR if not. The
 * check is a public static method so other code can use it without a handler.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evvemex.jsbridge.CallBackFunction;

public class NetworkStatusHandler extends BaseHandler {
    public NetworkStatusHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        if (netStatus(getContext())) {
            function.onCallBack(getResult(CODE_OK, "网络已连接"));
        } else {
            function.onCallBack(getResult(CODE_ERROR, "网络未连接"));
        }
    }

    /**
     * 判断当前手机是否有网络链接
     */
    public static boolean netStatus(Context context) {
        // Starts as false, so a missing ConnectivityManager or no active network both count as not
        // connected.
        boolean netStatus = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null) {
                // Reflects isAvailable of the active network, not whether the internet can
                // actually be reached.
                netStatus = info.isAvailable();
            }
        }
        return netStatus;
    }
}
