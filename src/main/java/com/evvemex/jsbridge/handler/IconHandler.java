/*
 * Switches between two app components by toggling their enabled state. An app value of 0 enables
 * the BottomTabTemplatePage component and disables the alias component, and any other value does
 * the reverse. Each toggle reads the current state and writes only when it differs, using
 * DONT_KILL_APP so the running app is not stopped. The reply is sent right after both toggles.
 */
package com.evvemex.jsbridge.handler;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.evvemex.jsbridge.CallBackFunction;
import com.google.gson.Gson;

/**
 * 切换图标
 */
public class IconHandler extends BaseHandler {

    public IconHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        // A missing app field, or missing data, keeps the default of 0.
        Data temp = new Gson().fromJson(data, Data.class);
        if (temp == null) temp = new Data();
        // Any non-zero value, including negatives, takes the else branch.
        if (temp.app == 0) {
            disableComponent("cn.com.newvane.edu.alias1");
            enableComponent("com.evvemex.jsbridge.page.BottomTabTemplatePage");
        } else {
            enableComponent("cn.com.newvane.edu.alias1");
            disableComponent("com.evvemex.jsbridge.page.BottomTabTemplatePage");
        }
        if (function != null) {
            function.onCallBack(getResult("完成"));
        }
    }

    private void enableComponent(String name) {
        // The component is named by a fixed class-name string within the context's package, so a
        // wrong name only fails when the PackageManager calls run.
        ComponentName componentName = new ComponentName(getContext(), name);
        PackageManager packageManager =
                getContext().getApplicationContext().getPackageManager();
        // A component still at COMPONENT_ENABLED_STATE_DEFAULT counts as different from ENABLED
        // here, so it is set explicitly even if its manifest already enables it.
        int state = packageManager.getComponentEnabledSetting(componentName);
        if (state != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            packageManager.setComponentEnabledSetting(componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }

    private void disableComponent(String name) {
        ComponentName componentName = new ComponentName(getContext(), name);
        PackageManager packageManager =
                getContext().getApplicationContext().getPackageManager();
        int state = packageManager.getComponentEnabledSetting(componentName);
        // Likewise, DEFAULT differs from DISABLED, so the first switch always writes an explicit
        // state.
        if (state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            packageManager.setComponentEnabledSetting(componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    private static class Data {
        int app = 0;
    }
}
