/*
 * Saves the request's value under its key in the storage preferences and replies with a null
 * success result.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvemex.jsbridge.CallBackFunction;
import com.google.gson.JsonObject;

public class StoragePutHandler extends StorageHandler {

    public StoragePutHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(SharedPreferences sp, JsonObject data, CallBackFunction function) {
        // The value is saved as its JSON text, for example 5 becomes "5" and a string keeps its
        // quotes, which StorageGetHandler parses back; apply writes asynchronously.
        sp.edit().putString(data.get("key").getAsString(), gson.toJson(data.get("value"))).apply();
        function.onCallBack(getResult(null));
    }

}
