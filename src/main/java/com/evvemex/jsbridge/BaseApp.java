/*
 * Keeps a process-wide reference to the application and a list of live activities. A lifecycle
 * callback registered in onCreate keeps that list up to date. onCreate then starts the bridge with
 * the host, push key and WeChat key read from string resources. getApp returns null and the stack
 * stays empty until onCreate has run.
 */
package com.evvemex.jsbridge;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.LinkedList;

public class BaseApp extends Application {

    /**
     * Null until onCreate runs, which is the only place it is assigned.
     */
    private static BaseApp app;
    /**
     * Live activities in the order they were created.
     */
    private final LinkedList<Activity> stack = new LinkedList<>();

    public static BaseApp getApp() {
        return app;
    }

    public LinkedList<Activity> getStack() {
        return stack;
    }

    public Activity getTopActivity() {
        // Returns the most recently created activity that is still alive, or null when there is
        // none. This is not always the activity in front, because the list follows creation order,
        // not resume order.
        return stack.isEmpty() ? null : stack.getLast();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the callbacks are registered and before JsBridge.init, so getApp is
        // already non-null for anything those steps reach.
        app = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                stack.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Each activity is added once, in onActivityCreated, so this single remove drops
                // it from the stack.
                stack.remove(activity);
            }
        });
        JsBridge.init(this, getString(R.string.app_host), getString(R.string.baidu_push_app_key),
                getString(R.string.wechat_app_key));
    }
}
