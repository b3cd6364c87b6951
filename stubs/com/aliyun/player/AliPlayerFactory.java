// Stand-in for the Aliyun video player SDK (com.aliyun.player), which is not served: creates the
// stand-in player.
package com.aliyun.player;

import android.content.Context;

public class AliPlayerFactory {
    public static AliPlayer createAliPlayer(Context context) {
        return new AliPlayer();
    }
}
