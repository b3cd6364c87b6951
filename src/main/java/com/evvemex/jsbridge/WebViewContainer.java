/*
 * Vertical view that stacks an inflated title bar over a BridgeWebView. It registers the native
 * handlers that page script calls by name, such as "page.push" or "nativeStorage.get". Page file
 * inputs are routed to an album-or-camera dialog. The constructor must create the web view before
 * `registerHandler(Context)` runs, because every registration goes through it. The host Activity
 * must forward results to `onActivityResult`. The back button casts the context to Activity.
 */
package com.evvemex.jsbridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.evvemex.jsbridge.handler.Album9Handler;
import com.evvemex.jsbridge.handler.AlbumHandler;
import com.evvemex.jsbridge.handler.BaseHandler;
import com.evvemex.jsbridge.handler.CameraHandler;
import com.evvemex.jsbridge.handler.ClosePageHandler;
import com.evvemex.jsbridge.handler.ContactsGetsHandler;
import com.evvemex.jsbridge.handler.ContactsOpenHandler;
import com.evvemex.jsbridge.handler.DownloadHandler;
import com.evvemex.jsbridge.handler.IconHandler;
import com.evvemex.jsbridge.handler.ImageHandler;
import com.evvemex.jsbridge.handler.InstalledHandler;
import com.evvemex.jsbridge.handler.LocationHandler;
import com.evvemex.jsbridge.handler.LoginHandler;
import com.evvemex.jsbridge.handler.NavigationHandler;
import com.evvemex.jsbridge.handler.NetworkStatusHandler;
import com.evvemex.jsbridge.handler.NoticeAlbumHandler;
import com.evvemex.jsbridge.handler.OpenActivityHandler;
import com.evvemex.jsbridge.handler.PaymentHandler;
import com.evvemex.jsbridge.handler.RejulatoryCheckHandler;
import com.evvemex.jsbridge.handler.RejulatoryInitHandler;
import com.evvemex.jsbridge.handler.RejulatoryReleaseHandler;
import com.evvemex.jsbridge.handler.RejulatoryUserHandler;
import com.evvemex.jsbridge.handler.ShareHandler;
import com.evvemex.jsbridge.handler.ShareImageHandler;
import com.evvemex.jsbridge.handler.StorageGetHandler;
import com.evvemex.jsbridge.handler.StoragePutHandler;
import com.evvemex.jsbridge.handler.StorageRemoveHandler;
import com.evvemex.jsbridge.handler.SystemInfoHandler;
import com.evvemex.jsbridge.handler.VideoHandler;
import com.evvemex.jsbridge.page.LoadDialog;
import com.evvemex.jsbridge.util.BaseLog;
import com.evvemex.jsbridge.util.SignUtils;
import com.evvemex.jsbridge.util.Sps;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WebViewContainer extends LinearLayout {

    private View titleBar;
    private TextView tvTitle;
    private FrameLayout flBack;
    private FrameLayout flAction1;
    private FrameLayout flAction2;
    /**
     * Created in the constructor; every delegate method below forwards to it.
     */
    private BridgeWebView webView;


    public WebViewContainer(Context context) {
        this(context, null);
    }

    public WebViewContainer(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Created during handler registration and shown or hidden only by "page.toast".
     */
    private LoadDialog mLoad;
    public WebViewContainer(final Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(VERTICAL);

        // Inflated without attaching, then added as the first child so it sits above the web view.
        titleBar = LayoutInflater.from(context).inflate(R.layout.titlebar, this, false);
        tvTitle = titleBar.findViewById(R.id.tvTitle);
        flBack = titleBar.findViewById(R.id.flBack);
        // Clicking back throws ClassCastException unless the context is an Activity.
        flBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Activity)getContext()).onBackPressed();
            }
        });
        flAction1 = titleBar.findViewById(R.id.flAction1);
        flAction2 = titleBar.findViewById(R.id.flAction2);
        addView(titleBar);

        webView = new BridgeWebView(context);
        // Full size in both directions, so the web view fills the space below the title bar.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Overrides the title and both file-chooser callbacks; progress changes stay no-ops.
        webView.addClient(new LocalWebChromeClient() {
                               @Override
                               public void onReceivedTitle(WebView webview, String title) {
                                   tvTitle.setText(title);
                               }

                               @Override
                               public void openFileChooser(final ValueCallback<Uri> valueCallback,
                                                           String acceptType, String capture) {
                                   BaseLog.i("jsbridge_chooser", "openFileChooser " + webView.getUrl());
                                   // Adapts the single-Uri callback to the array form so both
                                   // chooser paths share one dialog; [a, b] delivers a, and null
                                   // or [] delivers null.
                                   ValueCallback<Uri[]> chooserCallback = new ValueCallback<Uri[]>() {
                                       @Override
                                       public void onReceiveValue(Uri[] value) {
                                           valueCallback.onReceiveValue(value != null && value.length > 0 ? value[0] : null);
                                       }
                                   };
                                   openImageChooser(chooserCallback);
                               }

                               @Override
                               public void onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
                                                                WebChromeClient.FileChooserParams fileChooserParams) {
                                   BaseLog.i("jsbridge_chooser", "onShowFileChooser " + webView.getUrl());
                                   openImageChooser(filePathCallback);
                               }
                           }
        );
        addView(webView, layoutParams);
        webView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Consuming the long press stops the WebView's default text selection and context
                // menu.
                return true;
            }
        });

        registerHandler(getContext());
    }

    /**
     * Item 0 opens the album and any other index opens the camera. The handler is given the
     * chooser callback and invoked with null data and a null function, because no bridge call is
     * behind it.
     */
    private void openImageChooser(final ValueCallback<Uri[]> filePathCallback){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(webView.getContext());
        alertDialog.setItems(new String[]{"从相册选择", "拍照"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                BaseLog.i("jsbridge_chooser", "onClick " + i);
                if (i == 0) {
                    AlbumHandler handler = new AlbumHandler(getContext());
                    handler.setFilePathCallback(filePathCallback);
                    handler.handler(null, null);
                } else {
                    CameraHandler handler = new CameraHandler(getContext());
                    handler.setFilePathCallback(filePathCallback);
                    handler.handler(null, null);
                }
            }
        });
        // Closing the dialog without a choice answers the page with null, so later file inputs
        // still open a chooser.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                filePathCallback.onReceiveValue(null);
            }
        });
        alertDialog.show();
    }

    /**
     * Lets the host add handlers beyond the built-in set once the view exists.
     */
    public void registerHandler(String handlerName, BridgeHandler bridgeHandler){
        webView.registerHandler(handlerName, bridgeHandler);
    }

    /**
     * The string keys are the names page script uses to invoke each native handler.
     */
    private void registerHandler(Context context){
        webView.registerHandler("page.push", new NavigationHandler(context));
        webView.registerHandler("page.pop", new ClosePageHandler(context));

        webView.registerHandler("system.info", new SystemInfoHandler(context));
        webView.registerHandler("contacts.gets", new ContactsGetsHandler(context));
        webView.registerHandler("contacts.open", new ContactsOpenHandler(context));

        webView.registerHandler("nativeStorage.set", new StoragePutHandler(context));
        webView.registerHandler("nativeStorage.get", new StorageGetHandler(context));
        webView.registerHandler("nativeStorage.remove", new StorageRemoveHandler(context));

        webView.registerHandler("shareSns", new ShareHandler(context));
        webView.registerHandler("login", new LoginHandler(context));
        webView.registerHandler("location", new LocationHandler(context));
        webView.registerHandler("payment", new PaymentHandler(context));

        // Answers with SignUtils' signature of the request's JSON map; null or malformed data
        // signs an empty map.
        webView.registerHandler("sign.string", new BaseHandler(context) {
            @Override
            public void handler(String data, CallBackFunction function) {
                Map<String, Object> params = null;
                try {
                    // Gson maps JSON numbers in an Object map to Double, so {"n":1} reaches
                    // SignUtils as 1.0.
                    params = new Gson().fromJson(data, new TypeToken<HashMap<String, Object>>(){}.getType());
                }catch (Exception e){
                    e.printStackTrace();
                }
                if(params == null) params = new HashMap<>();
                function.onCallBack(getResult(SignUtils.sign(params)));
            }
        });
        webView.registerHandler("getImage", new ImageHandler(getContext()));

        // Reloads the current page; no callback reply is sent.
        webView.registerHandler("page.reload", new BaseHandler(context) {
            @Override
            public void handler(String data, CallBackFunction function) {
                webView.reload();
            }
        });
        webView.registerHandler("installed", new InstalledHandler(context));
        webView.registerHandler("push.token", new BaseHandler(context) {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Reads the stored push token at call time, so a token saved after registration is
                // still returned.
                function.onCallBack(getResult(Sps.getPushToken(context)));
            }
        });

        mLoad = new LoadDialog(context);
        // {"show":"1"} shows the loading dialog and any other value hides it; getString coerces,
        // so {"show":1} also shows it.
        webView.registerHandler("page.toast", new BaseHandler(context) {
            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    JSONObject json = new JSONObject(data);
                    final String showValue = json.getString("show");
                    // getHandler() is null while the view is detached; the dialog then stays as it
                    // is, but success is still replied.
                    if(mLoad != null && WebViewContainer.this.getHandler() != null) {
                        //在主线程更新dialog状态
                        WebViewContainer.this.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if("1".equals(showValue)){
                                    mLoad.show();
                                } else {
                                    mLoad.dismiss();
                                }
                            }
                        });
                    }
                    if(function != null) function.onCallBack(getResult(null));
                } catch (Exception e) {
                    // Any parse failure, including null data or a missing "show" key, replies
                    // CODE_ERROR.
                    if(function != null) function.onCallBack(getResult(CODE_ERROR, "解析错误"));
                }
            }
        });

        webView.registerHandler("notice.album", new NoticeAlbumHandler(getContext()));

        webView.registerHandler("net.status", new NetworkStatusHandler(getContext()));

        webView.registerHandler("opened", new OpenActivityHandler(getContext()));

        webView.registerHandler("notice.share", new ShareImageHandler(getContext()));

        webView.registerHandler("page.album", new Album9Handler(getContext()));

        webView.registerHandler("page.video", new VideoHandler(getContext()));

        webView.registerHandler("rejulatory.init", new RejulatoryInitHandler(getContext()));
        webView.registerHandler("rejulatory.user", new RejulatoryUserHandler(getContext()));
        webView.registerHandler("rejulatory.check", new RejulatoryCheckHandler(getContext()));
        webView.registerHandler("rejulatory.release", new RejulatoryReleaseHandler(getContext()));

        webView.registerHandler("app", new IconHandler(getContext()));
        webView.registerHandler("download", new DownloadHandler(getContext()));


    }

    /**
     * This and the following methods forward to the inner web view, so hosts never touch it
     * directly.
     */
    public void loadUrl(String jsUrl, CallBackFunction returnCallback) {
        this.webView.loadUrl(jsUrl, returnCallback);
    }

    public void loadUrl(String url) {
        this.webView.loadUrl(url);
    }

    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        this.webView.loadUrl(url, additionalHttpHeaders);
    }

    public void reload(){
        this.webView.reload();
    }

    public void loadData(String data, String mimeType, String encoding){
        this.webView.loadData(data, mimeType, encoding);
    }

    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        this.webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    public void setTitleBarVisible(int visibility) {
        titleBar.setVisibility(visibility);
    }

    /**
     * Hides only the back button; the title stays visible.
     */
    public void setBackIconVisible(int visibility){
        flBack.setVisibility(visibility);
    }

    /**
     * 接收所有Activity结果
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Host Activities must call this from their own onActivityResult so handlers waiting on
        // album, camera or contacts results receive them.
        BaseHandler.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Hosts can check this before finishing, so back first steps through the page history.
     */
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    /**
     * Native-to-page direction: invokes a handler registered by page script and returns its reply
     * through callBack.
     */
    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        webView.callHandler(handlerName, data, callBack);
    }

}
