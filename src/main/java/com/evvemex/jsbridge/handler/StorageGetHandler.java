/*
 * Reads one value from the storage preferences by the request's key and returns it to the web page
 * as parsed JSON. The lookup and parse run on an io scheduler. The result is delivered on the main
 * thread, where the callback gets the JsonElement wrapped by getResult.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvemex.jsbridge.CallBackFunction;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 * 获取本地数据
 */

public class StorageGetHandler extends StorageHandler {

    public StorageGetHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(final SharedPreferences sp, JsonObject data, final CallBackFunction function) {

        Observable.just(data)
                .subscribeOn(Schedulers.io())
                .map(new Function<JsonObject, JsonElement>() {
                    @Override
                    public JsonElement apply(JsonObject data) throws Exception {
                        // A null data object, a missing key or a key with no stored entry all fall
                        // through to JsonNull, so the page still gets a callback, with a null
                        // result.
                        if (data != null) {
                            JsonElement element = data.get("key");
                            if (element  != null) {
                                String json = sp.getString(element.getAsString(), null);
                                if (json != null) {
                                    // StoragePutHandler stores values as JSON text, so parsing
                                    // restores their structure: a stored object comes back as an
                                    // object, not as a string.
                                    return new JsonParser().parse(json);
                                }
                            }
                        }
                        return JsonNull.INSTANCE;
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JsonElement>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(JsonElement data) {
                        function.onCallBack(getResult(data));
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });


    }

}
