/*
 * Base for bridge handlers: it wraps replies in a JSON envelope and routes activity results to
 * callbacks that subclasses register. A subclass calls pushCallback to get a request code and
 * starts an activity with it. The host then passes its results into the static onActivityResult,
 * which runs the matching callback once and removes it. The callback table is static, so every
 * handler instance shares it.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.evvemex.jsbridge.BridgeHandler;
import com.google.gson.Gson;

import io.reactivex.functions.BiConsumer;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseHandler implements BridgeHandler {

    static final int CODE_OK = 200;
    static final int CODE_BAD_REQUEST = 400;
    static final int CODE_NOT_PERMITTED = 403;
    static final int CODE_NOT_FOUND = 404;
    public static final int CODE_ERROR = 500;
    private Context context;
    /**
     * Maps each request code to its callback; an entry stays until a result with that code
     * arrives.
     */
    private static SparseArray<BiConsumer<Intent, Integer>> callbackCache = new SparseArray<>();

    public BaseHandler(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    private int createRequestCode() {
        // Keeps the low 16 bits of the current millisecond time, so codes fall between 0 and
        // 65535; for example, low bits of 0x1A2B give 6699.
        return ((int) System.currentTimeMillis()) & 0xffff;
    }

    protected String getResult(Object object) {
        return getResult(CODE_OK, "success", object);
    }

    protected String getResult(int code, String msg) {
        return getResult(code, msg, null);
    }

    /**
     * Builds the code, message and data entries in a HashMap and serializes them with Gson, which
     * by default leaves null map values out, so data is absent when it is null.
     */
    protected String getResult(int code, String msg, Object object) {
        Map<String, Object> map = new HashMap<>();
        map.put("code", code);
        map.put("message", msg);
        map.put("data", object);
        Gson gson = new Gson();
        return gson.toJson(map);
    }

    protected int pushCallback(BiConsumer<Intent, Integer> action) {
        int requestCode = createRequestCode();
        callbackCache.put(requestCode, action);
        return requestCode;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        BiConsumer<Intent, Integer> action = callbackCache.get(requestCode);
        // Codes that have no registered callback are ignored, so results of activities not started
        // through pushCallback pass through untouched.
        if (action != null) {
            try {
                // Exceptions from a callback are printed and swallowed, and the entry is still
                // removed afterwards.
                action.accept(data, resultCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
            callbackCache.remove(requestCode);
        }
    }
}
