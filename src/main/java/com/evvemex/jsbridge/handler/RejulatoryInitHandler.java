/*
 * Initialises RegulatoryManager with an environment chosen by the stg flag and with appId, then
 * reports CODE_OK or CODE_ERROR based on the returned boolean.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;
import com.google.gson.Gson;
import com.pingan.course.module.ai.regulatoryplatform.RegulatoryManager;

public class RejulatoryInitHandler extends BaseHandler {
    public RejulatoryInitHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        Data item = new Gson().fromJson(data, Data.class);
        // Empty input makes Gson return null, so defaults are used and stg stays true.
        if (item == null) item = new Data();

        // stg true selects environment 2 and false selects environment 1. appId may be null when
        // it is absent from the request.
        boolean initSdk = RegulatoryManager.getInstance().initSdkWithEnvironment(getContext(), item.stg ? 2 : 1, item.appId);
        if (function != null) function.onCallBack(getResult(initSdk ? CODE_OK : CODE_ERROR, null));
    }

    private static class Data {
        /**
         * Defaults to true, so a request that omits stg uses environment 2.
         */
        public boolean stg = true;
        public String appId;
    }
}
