/*
 * Deletes the entry named by the request's key from the storage preferences.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvemex.jsbridge.CallBackFunction;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class StorageRemoveHandler extends StorageHandler {

    public StorageRemoveHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(final SharedPreferences sp, JsonObject data, final CallBackFunction function) {
        if (data != null) {
            JsonElement element = data.get("key");
            if (element != null) {
                sp.edit().remove(element.getAsString()).apply();
            }
        }
        // Success is reported even when data or key is absent or nothing was stored under the key,
        // so repeated removals look the same to the page.
        function.onCallBack(getResult(null));
    }

}
