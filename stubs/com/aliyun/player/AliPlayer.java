// Stand-in for the Aliyun video player SDK (com.aliyun.player), which is not served. A renderer:
// it decodes nothing and draws nothing; it calls the
// listeners on the calling thread, so that VideoActivity runs.
package com.aliyun.player;

import android.view.SurfaceHolder;

import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.source.UrlSource;

public class AliPlayer implements IPlayer {
    private boolean autoPlay;

    private OnPreparedListener onPreparedListener;
    private OnInfoListener onInfoListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnCompletionListener onCompletionListener;

    public void setDataSource(UrlSource source) {
    }

    public void prepare() {
        if (onPreparedListener != null) onPreparedListener.onPrepared();
        if (autoPlay && onInfoListener != null) onInfoListener.onInfo(new InfoBean(InfoCode.AutoPlayStart, 0));
    }

    public void start() {
    }

    public void pause() {
    }

    public void stop() {
    }

    public void reset() {
    }

    public void release() {
    }

    public void seekTo(long position, SeekMode mode) {
        if (onSeekCompleteListener != null) onSeekCompleteListener.onSeekComplete();
    }

    /**
     * Nothing is decoded, so the length is not known.
     */
    public long getDuration() {
        return 0;
    }

    public void setDisplay(SurfaceHolder holder) {
    }

    public void redraw() {
    }

    public void setLoop(boolean loop) {
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }
}
