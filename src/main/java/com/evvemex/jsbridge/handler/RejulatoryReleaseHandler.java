/*
 * Releases the RegulatoryManager instance and always replies with an empty success result.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;
import com.pingan.course.module.ai.regulatoryplatform.RegulatoryManager;

public class RejulatoryReleaseHandler extends BaseHandler {
    public RejulatoryReleaseHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        RegulatoryManager.getInstance().release();
        // Sent right after release() returns; no outcome from the release is checked.
        if (function != null) function.onCallBack(getResult(null));
    }
}
