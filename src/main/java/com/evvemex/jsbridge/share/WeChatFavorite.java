/*
 * Sends shares to the WeChat favorites scene, under Dispatcher's favorite key.
 */
package com.evvemex.jsbridge.share;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

public class WeChatFavorite extends WeChat {

    @Override
    protected int scene() {
        return SendMessageToWX.Req.WXSceneFavorite;
    }
}
