/*
 * Hosts the app's main screen: a ViewPager2 holding one bridged web page per menu item, with a
 * bottom tab bar that switches between them. On the first creation in a process that has no local
 * config, `splash()` posts to the config endpoint and decrypts the reply. It stores the sign key
 * and menu, builds the pages through `init`, and may show an advert with a countdown before
 * `hideaSplash` slides the splash away. Later creations, or builds with a local config, skip the
 * splash and call `init` directly. Tab clicks, resumes and rightward swipes notify the current
 * page through named bridge handlers, and `mCallback` restyles the tabs and applies a one-shot
 * refresh.
 */
package com.evvemex.jsbridge.page;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.R;
import com.evvemex.jsbridge.WebViewContainer;
import com.evvemex.jsbridge.bean.Advert;
import com.evvemex.jsbridge.bean.Config;
import com.evvemex.jsbridge.bean.ConfigItem;
import com.evvemex.jsbridge.bean.Update;
import com.evvemex.jsbridge.handler.BaseHandler;
import com.evvemex.jsbridge.handler.NavigationHandler;
import com.evvemex.jsbridge.http.XRequest;
import com.evvemex.jsbridge.util.AESUtils;
import com.evvemex.jsbridge.util.BaseLog;
import com.evvemex.jsbridge.util.Sps;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static `COUNT` outlives the activity, so the splash request runs at most once per process.
 */
public class BottomTabTemplatePage extends AppCompatActivity {

    public static final String REFRESH = "refresh";

    public static final String INDEX = "index";

    private static int COUNT;


    public BottomTabTemplatePage() {
        super();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The flag is written to the activity's stored intent because onPageSelected reads
        // REFRESH from getIntent(), not from this intent.
        boolean refresh = intent.getBooleanExtra(REFRESH, false);
        int index = intent.getIntExtra(INDEX, 0);
        ViewPager2 vp = findViewById(R.id.vp);
        if (refresh) getIntent().putExtra(REFRESH, true);
        if (vp.getCurrentItem() == index && refresh) {
            mCallback.onPageSelected(index);
        } else {
            vp.setCurrentItem(index, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_bottom_tab_template);
        // Worked cases: with `local_config_count` 3, `COUNT` becomes 3, the splash is skipped and
        // the local menu is used; with 0 it stays 0, the splash runs, and the increment makes any
        // later creation skip it.
        if (COUNT == 0) COUNT = getResources().getInteger(R.integer.local_config_count);
        boolean showCenter = getResources().getBoolean(R.bool.show_center);
        if (!showCenter) findViewById(R.id.llCenter).setVisibility(View.GONE);
        iNotice = false;
        // Both dialogs must exist before `splash` or `init` runs, because the splash's exit
        // animation shows them.
        mProtocol = new ProtocolDialog(BottomTabTemplatePage.this);
        mUpdate = new UpdateDialog(BottomTabTemplatePage.this);

        // Maps tab view id to page index; onPageSelected skips the tabs past the end of the menu
        // (all of them after "page.clear"). Filled before init, whose page selection reads it.
        tabs.put(R.id.llIndex, 0);
        tabs.put(R.id.llArrange, 1);
        tabs.put(R.id.llPrice, 2);
        tabs.put(R.id.llMine, 3);

        if (COUNT < 1) {
            iDestoryed = false;
            findViewById(R.id.ivAdvert).setOnClickListener(mClick);
            findViewById(R.id.tvJump).setOnClickListener(mClick);
            splash();
            COUNT++;
        } else {
            findViewById(R.id.splash).setVisibility(View.GONE);
            mProtocol.show();
            init(null);
        }

        boolean templateCenter = true;
        try {
            // If the meta-data bundle is absent, `getBoolean` on null throws and the catch keeps
            // the default `true`, so the `center_jsy` view is the one shown.
            Bundle bundle = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            templateCenter = bundle.getBoolean("template_center", true);
        } catch (Exception ignored) {
        }

        findViewById(R.id.center_psy).setVisibility(templateCenter ? View.GONE : View.VISIBLE);
        findViewById(R.id.center_jsy).setVisibility(templateCenter ? View.VISIBLE : View.GONE);
    }

    /**
     * False from `onCreate` until the first pause, so the first resume sends no `page.click`.
     */
    private boolean iNotice;

    /**
     * 通知前端
     */
    private void notice() {
        // `mAdapter` stays null when `init` found an empty menu; `getWebView` is null for a
        // position not bound yet.
        if (mAdapter != null) {
            ViewPager2 vp = findViewById(R.id.vp);
            WebViewContainer webView = mAdapter.getWebView(vp.getCurrentItem());
            if (webView != null) {
                webView.callHandler("page.click", null, data -> {
                });
            }
        }
    }

    /**
     * Shows the tapped tab's overlay view for 2000 ms; positions outside 0–3 show nothing.
     */
    private void clickRefresh(int posistion) {
        View view = null;
        switch (posistion) {
            case 0:
                view = findViewById(R.id.llIndex_p);
                break;
            case 1:
                view = findViewById(R.id.tab_wyzl_p);
                break;
            case 2:
                view = findViewById(R.id.tab_syjg_p);
                break;
            case 3:
                view = findViewById(R.id.tab_mine_p);
                break;
        }
        if (view != null) {
            View v = view;
            v.setVisibility(View.VISIBLE);
            // The `Timer` callback runs on the timer's own thread, so hiding the view is posted
            // back to the UI thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> {
                        v.setVisibility(View.GONE);
                    });
                }
            }, 2000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (iNotice) notice();
        // Asks for `READ_PHONE_STATE` on every resume; the answer is ignored.
        requestPermission();
    }

    @Override
    protected void onPause() {
        super.onPause();
        iNotice = true;
    }

    /**
     * Read by the splash response listener so that a reply arriving after destruction builds no
     * UI.
     */
    private volatile boolean iDestoryed;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops the countdown so it cannot call `hideaSplash` on a destroyed activity,
        // and cancelling ends the overlay timer's thread.
        iDestoryed = true;
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
        if (mUpdate != null) {
            mUpdate.dismiss();
            mUpdate = null;
        }
        timer.cancel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ViewPager2 pager = findViewById(R.id.vp);
        int childCount = pager.getChildCount();
        // Forwards the result to the `webView` found under each child of the pager, so a page that
        // started another activity for a result receives it.
        for (int i = 0; i < childCount; i++) {
            WebViewContainer webView = pager.getChildAt(i).findViewById(R.id.webView);
            if (webView != null) {
                webView.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private boolean iSend;
    private float mX;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no view consumed reach here. `page.down` goes once per gesture, on the
        // first move to the right of the down point. Example: down at x=100, then a move to 120
        // sends it, and later moves are ignored until the next down.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mX = event.getX();
                iSend = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                if (!iSend && x > mX) {
                    iSend = true;
                    ViewPager2 vp = findViewById(R.id.vp);
                    if (mAdapter != null) {
                        WebViewContainer webView = mAdapter.getWebView(vp.getCurrentItem());
                        if (webView != null) {
                            webView.callHandler("page.down", null, data -> {
                            });
                        }
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    private void requestPermission() {
        RxPermissions rxPermissions = new RxPermissions(BottomTabTemplatePage.this);
        rxPermissions.request(Manifest.permission.READ_PHONE_STATE).subscribe(granted -> {
        });
    }

    private ProtocolDialog mProtocol;

    private UpdateDialog mUpdate;

    /**
     * Feeds the pager one page per menu item and remembers the web view bound at each position, so
     * the activity can reach the current page's bridge.
     */
    private class VpAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        VpAdapter(List<ConfigItem> menu) {
            super();
            mMenu = menu;
        }

        private final List<ConfigItem> mMenu;

        /**
         * Position to bound web view; an entry appears only after that position has been bound.
         */
        private final SparseArray<WebViewContainer> mData = new SparseArray<>();

        WebViewContainer getWebView(int position) {
            return mData.get(position);
        }

        ConfigItem getConfig(int position) {
            return mMenu.get(position);
        }

        @Override
        public int getItemCount() {
            return mMenu.size();
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            BaseLog.e("主页", "onCreateViewHolder");
            // `onBindViewHolder` casts `itemView` itself, so this layout's root must be the
            // `WebViewContainer`.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_tab_web, parent, false);
            WebViewContainer webView = view.findViewById(R.id.webView);

            // Empties the menu and the page map, so the item count drops to 0 and `onPageSelected`
            // then skips every tab, because no index is below 0.
            webView.registerHandler("page.clear", new BaseHandler(parent.getContext()) {
                @Override
                public void handler(String data, CallBackFunction function) {
                    runOnUiThread(() -> {
                        mMenu.clear();
                        mData.clear();
                        notifyDataSetChanged();
                        if (function != null) {
                            function.onCallBack(getResult(null));
                        }
                    });
                }
            });

            /**
             * 隐藏或显示底部导航栏
             * {"show":0} 0是隐藏
             */
            webView.registerHandler("page.hide", new BaseHandler(parent.getContext()) {
                @Override
                public void handler(String data, CallBackFunction function) {
                    BaseLog.i("底部菜单", data);
                    runOnUiThread(() -> {
                        try {
                            // `getString` also turns a number into text, so `{"show":0}` hides the
                            // bar; any other value shows it, and a missing key or bad JSON returns
                            // the parse error.
                            JSONObject obj = new JSONObject(data);
                            String show = obj.getString("show");
                            if (TextUtils.equals("0", show)) {
                                findViewById(R.id.llBottomTabBar).setVisibility(View.GONE);
                            } else {
                                findViewById(R.id.llBottomTabBar).setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            if (function != null) {
                                function.onCallBack(getResult(CODE_ERROR, "解析错误"));
                            }
                        }
                    });
                }
            });
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            WebViewContainer v = (WebViewContainer) holder.itemView;
            // The position tag marks a view that already loaded its URL, so binding it again does
            // not reload the page.
            if (v.getTag() == null) {
                v.setTag(position);
                v.loadUrl(mMenu.get(position).getValue());
            }
            mData.put(position, v);
        }
    }

    /**
     * Filled in `onCreate`; a click on a view id that is not mapped reads the array's default 0,
     * the first page.
     */
    final SparseIntArray tabs = new SparseIntArray();

    /**
     * 切换页面时更新底部菜单的选中状态
     */
    private final ViewPager2.OnPageChangeCallback mCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            // Each mapped tab needs at least two children: child 0 is the icon and child 1 a
            // `TextView` that receives the menu item's name.
            ViewGroup group = findViewById(R.id.llBottomTabBar);
            for (int i = 0; i < tabs.size(); i++) {
                int key = tabs.keyAt(i);
                int value = tabs.get(key);
                View view = group.findViewById(key);
                if (view instanceof ViewGroup && value < mAdapter.getItemCount()) {
                    ViewGroup complex = (ViewGroup) view;
                    if (complex.getChildCount() > 1) {
                        View iamgeView = complex.getChildAt(0);
                        TextView name = (TextView) complex.getChildAt(1);
                        name.setText(mAdapter.getConfig(value).getName());
                        if (value == position) {
                            iamgeView.setSelected(true);
                            name.setTextColor(Color.parseColor("#333230"));
                            // One-shot flag: cleared before reloading so later selections of this
                            // tab do not reload again. A page not bound yet loads when it is bound.
                            if (getIntent().getBooleanExtra(REFRESH, false)) {
                                getIntent().putExtra(REFRESH, false);
                                WebViewContainer page = mAdapter.getWebView(position);
                                if (page != null) page.reload();
                            }
                        } else {
                            iamgeView.setSelected(false);
                            name.setTextColor(Color.parseColor("#959595"));
                        }
                    }
                }
            }
        }
    };


    /**
     * Builds the pager from `res`, or from the local config or stored menu when `res` is null. It
     * is also called with null by the splash when no `menubar` came back. It wires the tabs, then
     * selects the intent's index.
     */
    private void init(List<ConfigItem> res) {
        Intent intent = getIntent();
        int index = intent.getIntExtra("index", 0);
        if (res == null) {
            // The same resource that decides `COUNT` in `onCreate` picks here between the bundled
            // JSON and the menu saved by an earlier splash.
            boolean iLocal = getResources().getInteger(R.integer.local_config_count) > 0;
            if (iLocal) {
                String str = getResources().getString(R.string.local_config_text);
                BaseLog.i("Json", str);
                JsonParser parser = new JsonParser();
                JsonArray array = parser.parse(str).getAsJsonArray();
                int size = array.size();
                List<ConfigItem> data = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    // Entries whose `code` is `camera` get no page, so the page indexes count only
                    // the remaining entries.
                    String code = array.get(i).getAsJsonObject().get("code").getAsString();
                    if (!"camera".equals(code))
                        data.add(new Gson().fromJson(array.get(i), ConfigItem.class));
                }
                res = data;
            } else {
                res = Sps.getMenu(this);
            }
            // With nothing to show, the method returns without creating an adapter or any
            // listeners.
            if (res.isEmpty()) return;
        }
        ViewPager2 pager = findViewById(R.id.vp);
        /**
         * 禁止滑动
         */
        pager.setUserInputEnabled(false);
        ViewGroup group = findViewById(R.id.llBottomTabBar);

        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                ViewGroup complex = (ViewGroup) child;
                if (complex.getChildCount() > 1) {
                    complex.setOnClickListener(view -> {
                        // Before switching, the page being left gets `switchTab` with its own menu
                        // name. `notice` comes after `setCurrentItem`, so `page.click` reaches the
                        // new page.
                        int item = tabs.get(view.getId());
                        int current = pager.getCurrentItem();
                        if (current != item) {
                            WebViewContainer webView = mAdapter.getWebView(current);
                            if (webView != null) {
                                ConfigItem config = mAdapter.getConfig(current);
                                webView.callHandler("switchTab", config.getName(), data -> {
                                });
                            }
                        }
                        pager.setCurrentItem(item, false);
                        clickRefresh(item);
                        notice();
                    });
                }
            }
        }
        // The callback is registered before the adapter is set. `mAdapter` is assigned before
        // `setAdapter` runs, so the callback can use it for the first selection.
        pager.registerOnPageChangeCallback(mCallback);
        pager.setAdapter(mAdapter = new VpAdapter(res));
        pager.setCurrentItem(index, false);

        findViewById(R.id.llCenter).setOnClickListener(view -> {
            WebViewContainer webView = mAdapter.getWebView(pager.getCurrentItem());
            if (webView != null) {
                webView.callHandler("viewWillAppear", null, data -> {
                });
            }
        });
    }


    private void splash() {
        RequestQueue queue = Volley.newRequestQueue(this);
        // The request URL is the host string followed by the union path string.
        String url = getString(R.string.app_host) + getString(R.string.system_union);
        // On failure, the splash slides away at once and the pages come from the local or stored
        // menu.
        XRequest<Config> request = new XRequest<>(Request.Method.POST, url, Config.class, error -> {
            queue.stop();
            hideaSplash();
            init(null);
        });

        request.setListener(res -> {
            queue.stop();
            if (iDestoryed) return;
            String encrypt = res.getConfig();
            String sign = request.getSign();
            // The config field is AES-decrypted with the request's sign and must give a JSON array
            // of items keyed by `code`.
            String config = AESUtils.getInstance().decrypt(encrypt, sign);
            JsonParser parser = new JsonParser();
            JsonArray array = parser.parse(config).getAsJsonArray();
            int size = array.size();
            List<ConfigItem> data = null;
            for (int i = 0; i < size; i++) {
                JsonObject item = array.get(i).getAsJsonObject();
                String code = item.get("code").getAsString();
                switch (code) {
                    case "ensignkey":
                        String ensignkey = item.get("value").getAsString();
                        Sps.putEnsignkey(BottomTabTemplatePage.this, ensignkey);
                        break;
                    case "menubar":
                        JsonArray array1 = item.get("child").getAsJsonArray();
                        // The raw `menubar` child array is saved so that `Sps.getMenu` can rebuild
                        // the menu on later launches.
                        Sps.putMenu(BottomTabTemplatePage.this, array1.toString());
                        int size1 = array1.size();
                        data = new ArrayList<>();
                        for (int y = 0; y < size1; y++) {
                            String code1 = array1.get(y).getAsJsonObject().get("code").getAsString();
                            if (!"camera".equals(code1))
                                data.add(new Gson().fromJson(array1.get(y), ConfigItem.class));
                        }
                        break;
                }
            }
            // `data` is still null when no `menubar` item arrived, and `init` then falls back to
            // the local or stored menu.
            init(data);
            //启动广告图
            Map<String, List<Advert>> adverts = res.getAdvs();
            boolean isAdvert = false;
            if (adverts != null) {
                // Adverts keyed `"2"` supply the splash image; only the first is shown, and it is
                // tagged on the view for `mClick`.
                List<Advert> data0 = adverts.get("2");
                if (data0 != null && data0.size() > 0) {
                    ImageView image = findViewById(R.id.ivAdvert);
                    image.setTag(Integer.MAX_VALUE, data0.get(0));
                    Glide.with(BottomTabTemplatePage.this).load(data0.get(0).getBannerPicture()).into(image);
                    isAdvert = true;
                }
            }
            if (isAdvert) {
                // A copy of the `"3"` advert list is kept only when an image advert is shown;
                // otherwise the field is set to null.
                List<Advert> data2 = adverts.get("3");
                if (data2 != null && !data2.isEmpty()) {
                    mAdverts = new ArrayList<>();
                    mAdverts.addAll(data2);
                } else {
                    mAdverts = null;
                }
                // A forced update is shown once the advert's splash has slid away.
                mSplashUpdate = res.getUpdate();
                clock();
            } else {
                // Without an advert, `mSplashUpdate` was not set on this path, so the forced
                // update is shown by the extra listener instead.
                hideaSplash(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        Update update = res.getUpdate();
                        if (update != null && update.isCoerce()) {
                            mUpdate.show(update);
                        }
                    }
                });
            }
        });
        BaseLog.e("启动请求", url);
        queue.add(request);
    }

    private void hideaSplash() {
        hideaSplash(null);
    }


    /**
     * Slides the splash left by its own width over 150 ms, then hides it. Only after that does it
     * show the protocol dialog, which appears only if not yet accepted, and any pending forced
     * update.
     */
    private void hideaSplash(AnimatorListenerAdapter adapter) {
        View splash = findViewById(R.id.splash);
        float value = splash.getWidth();
        ObjectAnimator animator = ObjectAnimator.ofFloat(splash, "x", 0, -value);
        animator.setDuration(150);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                splash.setVisibility(View.GONE);
                mProtocol.show();
                // Taking and clearing the pending update keeps it from showing twice when both the
                // skip button and the countdown's end run this.
                Update update = mSplashUpdate;
                mSplashUpdate = null;
                if (update != null && update.isCoerce()) mUpdate.show(update);
                if (adapter != null) adapter.onAnimationEnd(animation);
            }
        });
        animator.start();
    }

    private Disposable mDisposable;

    /**
     * Null until `init` builds the pager.
     */
    private VpAdapter mAdapter;

    private ArrayList<Advert> mAdverts = null;

    /**
     * The config's update while the advert splash shows; taken when the splash slides away.
     */
    private Update mSplashUpdate;

    private void clock() {
        findViewById(R.id.tvJump).setVisibility(View.VISIBLE);
        // Emits ticks 0 to 5, one per second, starting after 1 s. Ticks 0–4 show "5 跳过" down to "1
        // 跳过", and tick 5, about 6 s in, slides the splash away.
        mDisposable = Observable.intervalRange(0, 6, 1, 1, TimeUnit.SECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> {
                    if (tick > 4) {
                        hideaSplash();
                    } else {
                        TextView tvJump = findViewById(R.id.tvJump);
                        String format = String.format(Locale.CHINA,"%d 跳过",5-tick);
                        tvJump.setText(format);
                    }
                });
    }

    private final View.OnClickListener mClick = view -> {
        int id = view.getId();
        if (id == R.id.ivAdvert) {
            // The advert was stored under tag key `Integer.MAX_VALUE` by `splash`; with no tag, a
            // tap does nothing.
            if (view.getTag(Integer.MAX_VALUE) instanceof Advert) {
                Advert advert = (Advert) view.getTag(Integer.MAX_VALUE);
                JSONObject object = new JSONObject();
                try {
                    // Opens the advert's URL and title through the same navigation handler that
                    // pages use, asking it to return to the main page.
                    object.put("backToPage", "main");
                    object.put("url", advert.getBannerUrl());
                    object.put("title", advert.getBannerTitle());
                    new NavigationHandler(BottomTabTemplatePage.this).handler(object.toString(), data -> {

                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (id == R.id.tvJump) {
            hideaSplash();
        }
    };


    /**
     * One timer thread serves every tab overlay; it is cancelled in `onDestroy`.
     */
    private final Timer timer = new Timer();
}
