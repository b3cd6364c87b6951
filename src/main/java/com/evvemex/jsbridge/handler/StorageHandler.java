/*
 * Base for the storage handlers. It parses the request text into a JsonObject and passes it,
 * together with the private "storage" SharedPreferences file, to the subclass's three-argument
 * handler. All subclasses therefore read and write the same preferences file.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvemex.jsbridge.CallBackFunction;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * 本地储存
 */

public abstract class StorageHandler extends BaseHandler {

    protected Gson gson = new Gson();

    public StorageHandler(Context context) {
        super(context);
    }

    /**
     * Declared final so every subclass receives parsed input; text that is not a JSON object
     * throws here, before any subclass code runs.
     */
    @Override
    public final void handler(String data, CallBackFunction function) {
        handler(getContext().getSharedPreferences("storage",
        Context.MODE_PRIVATE),
                new JsonParser().parse(data).getAsJsonObject(),
                function);
    }

    public abstract void handler(SharedPreferences sp, JsonObject data, CallBackFunction function);

}
