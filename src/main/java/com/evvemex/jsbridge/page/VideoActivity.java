/*
 * Plays a video with AliPlayer on a SurfaceView, with a WebViewContainer page below that drives
 * it. The page calls the bridge handlers "video.open" and "video.time". The activity reports
 * "start", "pause", "seek" and "stop" actions back as JSON through "video.notice". Playback
 * controls fade out after a delay, scheduled by mHandler messages. View tags hold UI state: the
 * control tag is 1f when shown and 0f when hidden, a non-null play tag means playing, and a
 * non-null full tag means landscape. Intent extras supply the cover image, page URL, watermark
 * text and title.
 */
package com.evvemex.jsbridge.page;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.source.UrlSource;
import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.R;
import com.evvemex.jsbridge.WebViewContainer;
import com.evvemex.jsbridge.handler.BaseHandler;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class VideoActivity extends AppCompatActivity {

    /**
     * Intent extra key for the text put in the title view.
     */
    public static final String TITLE = "title";

    /**
     * Intent extra key for the text passed to WaterMark.setMark().
     */
    public static final String MARK = "mark";

    /**
     * Intent extra key for the URL loaded into the web view.
     */
    public static final String WEB = "web";

    /**
     * Intent extra key for a cover image URL, loaded with Glide and hidden once the page calls
     * "video.open".
     */
    public static final String COVER = "cover";

    /**
     * JSON payload of "video.open", parsed with Gson; fields absent from the JSON keep these
     * defaults (seek enabled, start at 0).
     */
    private static class VideoInfo {
        public String video;

        public boolean seek = true;

        /**
         * Start position in milliseconds, passed to seekTo() in open().
         */
        public long time = 0;
    }

    /**
     * True while the user drags the seek bar; updateProgress() then leaves the thumb alone.
     * Cleared when the player reports seek completion.
     */
    private boolean isTracking = false;

    private final int what_hide = 1;

    /**
     * Runs on the main looper; the only message handled is what_hide, which fades the controls
     * out.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), message -> {
        if (message.what == what_hide) {
            hideControl();
        }
        return true;
    });

    private AliPlayer mAliPlayer;

    /**
     * Milliseconds before the controls hide after resume or a tap on the video.
     */
    private final long delay = 6000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        String cover = getIntent().getStringExtra(COVER);
        if (!TextUtils.isEmpty(cover)) {
            ImageView imageView = findViewById(R.id.cover);
            Glide.with(VideoActivity.this).load(cover).into(imageView);
        }

        // The player has to exist before the surface callback and initListener() use it.
        mAliPlayer = AliPlayerFactory.createAliPlayer(this);
        SurfaceView video = findViewById(R.id.video);
        SurfaceHolder holder = video.getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // The player's display follows the surface lifecycle: attached on create, detached
                // on destroy.
                mAliPlayer.setDisplay(surfaceHolder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                mAliPlayer.redraw();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                mAliPlayer.setDisplay(null);
            }
        });

        initListener();
        init();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int orientation = getResources().getConfiguration().orientation;

        // Portrait gives the video container the video_height dimension and hides the title;
        // landscape fills the screen in fullscreen mode and shows the title.
        View video = findViewById(R.id.video_small);
        ViewGroup.LayoutParams params = video.getLayoutParams();

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = getResources().getDimensionPixelSize(R.dimen.video_height);

            findViewById(R.id.title).setVisibility(View.INVISIBLE);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;

            findViewById(R.id.title).setVisibility(View.VISIBLE);
        }
        video.setLayoutParams(params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ((WebViewContainer) findViewById(R.id.webView)).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int orientation = getResources().getConfiguration().orientation;
        // Back in landscape acts like the fullscreen button and returns to portrait instead of
        // leaving.
        if (keyCode == KeyEvent.KEYCODE_BACK && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mClick.onClick(findViewById(R.id.full));
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAliPlayer.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the auto-hide countdown each time the screen comes back.
        mHandler.sendEmptyMessageDelayed(what_hide, delay);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeMessages(what_hide);
        View play = findViewById(R.id.play);
        // Forcing the tag to non-null makes the click take the pause branch, so the player pauses
        // and a "pause" notice is sent even if playback was already paused.
        play.setTag(1);
        mClick.onClick(play);
    }

    private void init() {
        // Controls start visible (1f), so the first what_hide message fades them out.
        findViewById(R.id.control).setTag(1f);
        findViewById(R.id.back).setOnClickListener(mClick);
        findViewById(R.id.video).setOnClickListener(mClick);
        findViewById(R.id.play).setOnClickListener(mClick);
        findViewById(R.id.full).setOnClickListener(mClick);
        SeekBar seekBar = findViewById(R.id.progress);
        // Seeking is allowed until a "video.open" payload turns it off.
        enableSeekBar(true);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seek bar progress is in milliseconds, because updateProgress() sets the maximum
                // to the duration.
                mAliPlayer.seekTo(seekBar.getProgress(), IPlayer.SeekMode.Accurate);
            }
        });

        WebViewContainer webView = findViewById(R.id.webView);
        webView.registerHandler("video.open", new BaseHandler(this) {
            @Override
            public void handler(String data, CallBackFunction function) {
                VideoActivity.this.findViewById(R.id.cover).setVisibility(View.GONE);
                VideoInfo info = new Gson().fromJson(data, VideoInfo.class);

                // A missing payload or an empty video URL gets a CODE_ERROR reply and nothing is
                // opened.
                if (info == null || TextUtils.isEmpty(info.video)) {
                    if (function != null) {
                        function.onCallBack(getResult(CODE_ERROR, "video不能为空"));
                    }
                    return;
                }
                enableSeekBar(info.seek);
                open(info.video, info.time);

                if (function != null) {
                    function.onCallBack(getResult("成功"));
                }
            }
        });
        webView.registerHandler("video.time", new BaseHandler(this) {
            @Override
            public void handler(String data, CallBackFunction function) {
                if (function != null) {
                    Map<String, Object> map = new HashMap<>();
                    // The current position is read from the seek bar, not the player, so it
                    // reflects the last position report or a drag in progress.
                    map.put("duration", mAliPlayer.getDuration());
                    map.put("current", (long) ((SeekBar) VideoActivity.this.findViewById(R.id.progress)).getProgress());
                    function.onCallBack(getResult(new Gson().toJson(map)));
                }
            }
        });

        String web = getIntent().getStringExtra(WEB);
        webView.loadUrl(web);
        WaterMark waterMark = findViewById(R.id.water);
        waterMark.setMark(getIntent().getStringExtra(MARK));
        TextView title = findViewById(R.id.title);
        title.setText(getIntent().getStringExtra(TITLE));
    }

    private void hideControl() {
        View control = findViewById(R.id.control);
        float v = (float) control.getTag();
        // Fades only from the shown state; the tag stays 1f during the 300 ms fade, so taps in
        // that time do not re-show the controls.
        if (v == 1) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setDuration(300);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    control.setTag(1f);
                    findViewById(R.id.back).setVisibility(View.GONE);
                    findViewById(R.id.title).setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // 0f marks the controls hidden, which lets showControl() run again.
                    control.setTag(0f);
                    control.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            control.startAnimation(alphaAnimation);
        }
    }

    private void showControl() {
        View control = findViewById(R.id.control);
        float v = (float) control.getTag();
        // Runs only when hidden; the tag is held at 0f during the fade-in, so a hide request in
        // that time is ignored.
        if (v == 0) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(v, 1);
            alphaAnimation.setDuration(100);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    control.setVisibility(View.VISIBLE);
                    control.setTag(0f);
                    findViewById(R.id.back).setVisibility(View.VISIBLE);
                    int orientation = getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        findViewById(R.id.title).setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // 1f marks the controls shown, so the next what_hide message fades them.
                    control.setTag(1f);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            control.startAnimation(alphaAnimation);
        }
    }

    private final View.OnClickListener mClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.play) {
                ImageView imageView = (ImageView) v;
                // A null tag means paused: the tap starts playback, keeps the screen on and sends
                // "start"; otherwise it pauses and sends "pause".
                if (v.getTag() == null) {
                    imageView.setImageResource(R.drawable.ic_baseline_pause_30);
                    v.setTag(1);
                    mAliPlayer.start();
                    findViewById(R.id.video).setKeepScreenOn(true);
                    notice_start();
                } else {
                    imageView.setImageResource(R.drawable.ic_baseline_play_arrow_30);
                    v.setTag(null);
                    mAliPlayer.pause();
                    findViewById(R.id.video).setKeepScreenOn(false);
                    notice_pause();
                }
            } else if (v.getId() == R.id.video) {
                // Restarts the auto-hide countdown from the tap and shows the controls.
                mHandler.removeMessages(what_hide);
                mHandler.sendEmptyMessageDelayed(what_hide, delay);
                showControl();
            } else if (v.getId() == R.id.back) {
                int orientation = getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mClick.onClick(findViewById(R.id.full));
                } else {
                    onBackPressed();
                }
            } else if (v.getId() == R.id.full) {
                ImageView full = (ImageView) v;
                // A null tag means portrait; the requested orientation change then resizes the
                // views in onConfigurationChanged().
                if (v.getTag() == null) {
                    full.setTag(1);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    full.setImageResource(R.drawable.ic_baseline_fullscreen_exit_24);
                } else {
                    full.setTag(null);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    full.setImageResource(R.drawable.ic_baseline_crop_free_30);
                }
            }
        }
    };

    private void initListener() {
        mAliPlayer.setLoop(false);
        mAliPlayer.setAutoPlay(true);
        // Position 0 makes updateProgress() set the seek bar maximum to the new duration.
        mAliPlayer.setOnPreparedListener(() -> updateProgress(0));
        mAliPlayer.setOnInfoListener(infoBean -> {
            // With auto-play on, playback starts by itself. Simulating a play tap sets the pause
            // icon and tag and sends "start", since open() cleared the tag beforehand.
            if (infoBean.getCode() == InfoCode.AutoPlayStart) {
                mClick.onClick(findViewById(R.id.play));
            } else if (infoBean.getCode() == InfoCode.CurrentPosition) {
                updateProgress(infoBean.getExtraValue());
            }
        });
        mAliPlayer.setOnSeekCompleteListener(() -> {
            // Clears the drag flag and reports the landed position to the page.
            if (isTracking)
                isTracking = false;
            Map<String, Object> map = new HashMap<>();
            map.put("action", "seek");
            map.put("seek", ((SeekBar) findViewById(R.id.progress)).getProgress());
            notice(map);
        });
        // The play tag is left as is on completion; only the screen lock and a "stop" notice
        // change.
        mAliPlayer.setOnCompletionListener(() -> {
            findViewById(R.id.video).setKeepScreenOn(false);
            Map<String, Object> map = new HashMap<>();
            map.put("action", "stop");
            notice(map);
        });
    }

    /**
     * All four flags follow the one switch, so a disabled bar takes neither touches nor focus.
     */
    private void enableSeekBar(boolean enable) {
        SeekBar seekBar = findViewById(R.id.progress);
        seekBar.setClickable(enable);
        seekBar.setEnabled(enable);
        seekBar.setSelected(enable);
        seekBar.setFocusable(enable);
    }

    private void updateProgress(long current) {
        String currentTimeText = format(current);
        String duration = format(mAliPlayer.getDuration());

        // Player listeners may be called off the main thread; runOnUiThread keeps the view updates
        // on it.
        runOnUiThread(() -> {
            ((TextView) findViewById(R.id.time_start)).setText(currentTimeText);
            ((TextView) findViewById(R.id.time_end)).setText(duration);
            SeekBar seekBar = findViewById(R.id.progress);
            // Only the prepared call passes 0. Example: a duration of 125000 ms sets the maximum
            // to 125000 and the end time to "02:05".
            if (current == 0) {
                seekBar.setMax((int) mAliPlayer.getDuration());
            }
            if (!isTracking)
                seekBar.setProgress((int) current);
        });
    }

    private String format(long time) {
        // Example: 3725000 ms is 3725 s, which gives "62:05"; minutes are not wrapped into hours,
        // and Locale.UK keeps ASCII digits.
        time = time / 1000;
        long minute = time / 60;
        long second = time % 60;

        return String.format(Locale.UK, "%02d:%02d", minute, second);
    }

    private void open(String url, long current) {
        // Clearing the tag makes the later AutoPlayStart tap take the start branch.
        findViewById(R.id.play).setTag(null);
        // The current source is stopped and reset before the new URL is set; the seek to the
        // requested start is issued right after prepare().
        mAliPlayer.stop();
        mAliPlayer.reset();
        UrlSource urlSource = new UrlSource();
        urlSource.setUri(url);
        mAliPlayer.setDataSource(urlSource);
        mAliPlayer.prepare();
        mAliPlayer.seekTo(current, IPlayer.SeekMode.Accurate);
        findViewById(R.id.video).setKeepScreenOn(true);
    }

    private void notice_start() {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "start");
        notice(map);
    }

    private void notice_pause() {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "pause");
        notice(map);
    }

    private void notice(Map<String, Object> map) {
        WebViewContainer container = findViewById(R.id.webView);
        // Sent without a callback, so the page's reply is ignored.
        container.callHandler("video.notice", new Gson().toJson(map), null);
    }
}
