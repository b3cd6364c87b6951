/*
 * A Volley request that signs itself and unwraps a code/data JSON envelope into a T using Gson.
 * When Volley calls getHeaders, it computes a signature from the URL query and the body, stores it
 * in sign and sends it as a header. parseNetworkResponse turns a "200" code into a success
 * carrying data, and any other code into a VolleyError carrying the response message.
 * deliverResponse and cancel access the listener under mLock, so a cancelled request delivers
 * nothing.
 */
package com.evvemex.jsbridge.http;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvemex.jsbridge.BaseApp;
import com.evvemex.jsbridge.util.Apps;
import com.evvemex.jsbridge.util.BaseLog;
import com.evvemex.jsbridge.util.Devices;
import com.evvemex.jsbridge.util.SignUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 网络请求基类<br>
 * 依赖Gson<br>
 * 请求接口返回的Json实体格式如下：<br>
 {<br>
 "code":"200",<br>
 "data":{<br>
 ...User实体用于解析的json格式<br>
 }<br>
 }<br>
 */

public class XRequest<T> extends Request<T> {

    /**
     * Guards listener so that cancel and deliverResponse always see a consistent value.
     */
    private final Object mLock = new Object();

    /**
     * The constructor does not set this success listener; unless setListener is called, successful
     * responses reach no one.
     */
    private Response.Listener<T> listener;


    private Class<T> _class;

    /**
     * T实体是Gson可解析的类，内部会根据返回的json解析成T实体类
     * @param method
     * @param url
     * @param _class 用于解析实体字段
     * @param errListener
     */
    public XRequest(int method, String url, Class<T> _class, Response.ErrorListener errListener) {
        super(method, url, errListener);
        this._class = _class;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=" + getParamsEncoding();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {

        // The body is decoded with the platform default charset and logged before it is parsed.
        String json = new String(response.data);

        BaseLog.i("XRequest", json);

        // The envelope must be a JSON object with a code field; otherwise parsing throws instead
        // of producing an error response.
        JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
        String code = jsonObject.get("code").getAsString();
        if("200".equals(code)){
            T data = new Gson().fromJson(jsonObject.get("data"), _class);
            // No cache entry is attached, so Volley does not cache this response.
            return Response.success(data, null);
        }else {
            // Any code other than the string "200", such as "500", becomes an error carrying the
            // message field.
            return Response.error(new VolleyError(jsonObject.get("message").getAsString()));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // The listener is copied under the lock and called outside it, so a slow listener cannot
        // block cancel.
        Response.Listener<T> listener;
        synchronized (mLock) {
            listener = this.listener;
        }
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
    }

    @Override
    public void cancel() {
        super.cancel();
        // Clearing the listener after cancelling keeps a late delivery from reaching it.
        synchronized (mLock) {
            listener = null;
        }
    }

    /* 初始化请求头 */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The headers are rebuilt on each call, and the screen size comes from the application's
        // resources.
        Resources resources = BaseApp.getApp().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Map<String, String> headers = new HashMap<>();
        headers.put("os", "android");
        headers.put("osvers", String.valueOf(Build.VERSION.RELEASE));
        headers.put("display", dm.widthPixels+"*"+dm.heightPixels);
        headers.put("model", Build.MODEL);
        headers.put("brand", Build.BRAND);
        headers.put("appname", BaseApp.getApp().getPackageName());
        headers.put("imei", Devices.getDeviceId(BaseApp.getApp()));
        headers.put("appvercode", String.valueOf(Apps.versionCode(BaseApp.getApp())));
        // Assigning sign here makes getSign return the value last sent; it is null until
        // getHeaders has run.
        headers.put("sign", sign = sign());//签名添加
        return headers;
    }

    public void setListener(Response.Listener<T> listener) {
        this.listener = listener;
    }

    private String sign;

    public String getSign() {
        return sign;
    }

    /**
     * Collects URL query parameters and top-level body fields into one map and hands it to
     * SignUtils. Body values are kept as JSON text, so {"n":1,"s":"x"} gives n=1 and s="x" with
     * its quotes, while query values stay raw. A body key that also appears in the query
     * overwrites the query value.
     */
    private String sign(){
        Map<String, Object> params = new HashMap<>();
        Uri uri = Uri.parse(getUrl());
        Set<String> keys = uri.getQueryParameterNames();//获取url中的键
        if(keys != null && !keys.isEmpty()){
            for(String key : keys){
                String value = uri.getQueryParameter(key);
                if(value != null){
                    params.put(key, value);
                }
            }
        }

        // If there is no body, or getBody or JSON parsing fails, the signature is built from the
        // query parameters alone.
        byte[] body = null;
        try {
            body = getBody();
        } catch (AuthFailureError authFailureError) {
            authFailureError.printStackTrace();
        }

        if(body != null){
            String sbody = new String(body);
            if(!TextUtils.isEmpty(sbody)){
                try {
                    JsonObject jsonObject = new JsonParser().parse(sbody).getAsJsonObject();
                    for(String key : jsonObject.keySet()){
                        params.put(key, new Gson().toJson(jsonObject.get(key)));
                    }
                }catch (JsonSyntaxException e){
                    e.printStackTrace();
                }
            }

        }

        return SignUtils.sign(params);
    }
}
