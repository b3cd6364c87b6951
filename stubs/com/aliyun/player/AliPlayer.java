// Stand-in for the Aliyun video player SDK (com.aliyun.player), which is not served. A renderer:
// it decodes nothing and draws nothing; it keeps the source, state and position and calls the
// listeners on the calling thread, so that VideoActivity runs.
package com.aliyun.player;

import android.view.SurfaceHolder;

import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.source.UrlSource;

public class AliPlayer implements IPlayer {
    public static final int IDLE = 0, PREPARED = 1, STARTED = 2, PAUSED = 3, STOPPED = 4, RELEASED = 5;

    private UrlSource source;
    private SurfaceHolder display;
    private boolean loop;
    private boolean autoPlay;
    private int state = IDLE;
    private long position;

    private OnPreparedListener onPreparedListener;
    private OnInfoListener onInfoListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnCompletionListener onCompletionListener;

    public void setDataSource(UrlSource source) {
        this.source = source;
    }

    public UrlSource getDataSource() {
        return source;
    }

    public void prepare() {
        state = PREPARED;
        if (onPreparedListener != null) onPreparedListener.onPrepared();
        if (autoPlay && onInfoListener != null) onInfoListener.onInfo(new InfoBean(InfoCode.AutoPlayStart, 0));
    }

    public void start() {
        state = STARTED;
    }

    public void pause() {
        state = PAUSED;
    }

    public void stop() {
        state = STOPPED;
    }

    public void reset() {
        state = IDLE;
        source = null;
        position = 0;
    }

    public void release() {
        state = RELEASED;
    }

    public int getState() {
        return state;
    }

    public void seekTo(long position, SeekMode mode) {
        this.position = position;
        if (onSeekCompleteListener != null) onSeekCompleteListener.onSeekComplete();
    }

    public long getPosition() {
        return position;
    }

    /**
     * Nothing is decoded, so the length is not known.
     */
    public long getDuration() {
        return 0;
    }

    public void setDisplay(SurfaceHolder holder) {
        display = holder;
    }

    public void redraw() {
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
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
