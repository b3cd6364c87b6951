/*
 * Closes the current page for a bridge call and can hand the call's data back as the page's
 * result. It uses the handler's activity, falling back to the last entry of the app's activity
 * stack, then triggers back navigation; the bridge callback is never called.
 */
package com.evvemex.jsbridge.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evvemex.jsbridge.BaseApp;
import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.util.Apps;

public class ClosePageHandler extends BaseHandler {

    public ClosePageHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        Activity activity = Apps.getActivity(getContext());
        if (activity == null) {
            if (!BaseApp.getApp().getStack().isEmpty()) {
                activity = BaseApp.getApp().getStack().getLast();
            }
        }
        if (activity != null) {
            // Null or empty data leaves the activity's result untouched, which is RESULT_CANCELED
            // unless something set it earlier.
            if (!TextUtils.isEmpty(data)) {
                // The activity's own launch intent is reused as the result intent, with the data
                // added under "result".
                Intent intent = activity.getIntent();
                intent.putExtra("result", data);
                activity.setResult(Activity.RESULT_OK, intent);
            }
            activity.onBackPressed();
        }
    }
}
