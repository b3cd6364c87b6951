/*
 * Hosts a web page in a WebViewContainer and bridges it to native code. The URL comes from the
 * "url" intent extra, and its own show_title query parameter decides whether the title bar shows.
 * The page can call the "page.install" handler, which posts a config request and, if the reply
 * carries an update, shows UpdateDialog. onDestroy clears mUpdate so late replies skip the dialog.
 * Back presses may reopen the tab page, step back in web history, or close the activity. Every
 * resume after the first asks the page to refresh through "page.refreshWeb".
 */
package com.evvemex.jsbridge.page;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.R;
import com.evvemex.jsbridge.WebViewContainer;
import com.evvemex.jsbridge.bean.Config;
import com.evvemex.jsbridge.bean.ConfigItem;
import com.evvemex.jsbridge.bean.Update;
import com.evvemex.jsbridge.handler.BaseHandler;
import com.evvemex.jsbridge.http.XRequest;
import com.evvemex.jsbridge.util.Sps;

import java.util.ArrayList;

public class WebPage extends AppCompatActivity {

    public static final String URL = "url";
    public static final String SHOW_TITLE = "show_title";
    protected WebViewContainer webView;
    private UpdateDialog mUpdate;
    /**
     * Counts whether the first onResume has passed; it goes from 0 to 1 and then stays at 1.
     */
    private int mCount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mCount = 0;
        mUpdate = new UpdateDialog(this);
        String url = getIntent().getStringExtra(URL);
        // parseBoolean is true only for "true" in any case, so a missing or other value hides the
        // title bar.
        boolean showTitle = Boolean.parseBoolean(Uri.parse(url).getQueryParameter(SHOW_TITLE));
        webView = findViewById(R.id.webView);
        webView.setTitleBarVisible(showTitle ? View.VISIBLE : View.GONE);
        webView.loadUrl(url);
        webView.registerHandler("page.install", new BaseHandler(this) {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Each call makes its own queue, and both the success and the error listeners stop
                // it after the single request.
                RequestQueue queue = Volley.newRequestQueue(getContext());
                XRequest<Config> config = new XRequest<>(Request.Method.POST,
                        WebPage.this.getString(R.string.app_host) + WebPage.this.getString(R.string.system_union),
                        Config.class, error -> {
                    queue.stop();
                });
                config.setListener(conf -> {
                    queue.stop();
                    Update update = conf.getUpdate();
                    // mUpdate is null once onDestroy has run, so a reply that arrives after the
                    // activity is gone shows nothing.
                    if (mUpdate != null && update != null) {
                        runOnUiThread(() -> mUpdate.show(update));
                    }
                });
                queue.add(config);
                // The callback fires right after the request is queued, before any reply, so the
                // page is not told the outcome.
                if (function != null) {
                    function.onCallBack(getResult("完成"));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mUpdate.dismiss();
        // Nulling the dialog here is what the null check in the config listener relies on.
        mUpdate = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        webView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // With backToPage set to "main", the bottom tab page opens with the menu stored through
        // Sps and this page finishes, whatever the web history holds.
        if ("main".equals(getIntent().getStringExtra("backToPage"))) {
            ArrayList<ConfigItem> menu = Sps.getMenu(this);
            Intent mainPage = new Intent(this, BottomTabTemplatePage.class);
            mainPage.putParcelableArrayListExtra("menubar", menu);
            startActivity(mainPage);
            finish();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate sets mCount to 0. The first onResume raises it to 1 without refreshing, and
        // each later resume, such as coming back from another activity, calls page.refreshWeb.
        if (mCount > 0) {
            webView.callHandler("page.refreshWeb", null, data -> {
            });
        } else {
            mCount++;
        }
    }
}
