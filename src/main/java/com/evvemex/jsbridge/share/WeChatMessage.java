/*
 * Sends shares to a WeChat chat session, under Dispatcher's message key.
 */
package com.evvemex.jsbridge.share;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

public class WeChatMessage extends WeChat {

    @Override
    protected int scene() {
        return SendMessageToWX.Req.WXSceneSession;
    }
}
