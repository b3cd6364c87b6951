/*
 * Sends shares to the WeChat timeline scene, under Dispatcher's timeline key.
 */
package com.evvemex.jsbridge.share;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

public class WeChatTimeLine extends WeChat {

    @Override
    protected int scene() {
        return SendMessageToWX.Req.WXSceneTimeline;
    }
}
