// Stand-in for the Aliyun video player SDK (com.aliyun.player), which is not served: the seek modes
// and listener types that VideoActivity uses.
package com.aliyun.player;

import com.aliyun.player.bean.InfoBean;

public interface IPlayer {
    enum SeekMode {
        Accurate, Inaccurate
    }

    interface OnPreparedListener {
        void onPrepared();
    }

    interface OnInfoListener {
        void onInfo(InfoBean infoBean);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete();
    }

    interface OnCompletionListener {
        void onCompletion();
    }
}
