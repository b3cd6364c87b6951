/*
 * Opens a new page from a URL sent by the web layer, choosing the activity from the URL's path and
 * query. If a result comes back, it is handed to the bridge callback. Tab-bar URLs open
 * BottomTabTemplatePage and get no reply. Other URLs open AdActivity when showNavbar is true, or
 * WebPage otherwise, and are started for a result whose request code comes from pushCallback.
 */
package com.evvemex.jsbridge.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.R;
import com.evvemex.jsbridge.page.AdActivity;
import com.evvemex.jsbridge.page.BottomTabTemplatePage;
import com.evvemex.jsbridge.page.WebPage;
import com.evvemex.jsbridge.util.Apps;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class NavigationHandler extends BaseHandler {

    public NavigationHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, final CallBackFunction function) {
        // Fields missing from the JSON keep their defaults from Data, so refresh, isDestory and
        // formRight default to "0".
        Data item = new Gson().fromJson(data, Data.class);
        Uri uri = Uri.parse(item.url);
        String scheme = getContext().getString(R.string.app_scheme);
        Intent intent;

        // the tab page is started without waiting for a result
        boolean withoutResult = false;
        // Either form matches, so both "…/tabbar?index=2" and "<app_scheme>://tabbar?index=2" take
        // the tab branch.
        if ("/tabbar".equals(uri.getPath()) || item.url.startsWith(scheme + "://tabbar")) {
            intent = new Intent(getContext(), BottomTabTemplatePage.class);
            if (TextUtils.equals("1", item.refresh)) intent.putExtra("refresh", true);
            String index = uri.getQueryParameter("index");
            // With no index query parameter, the first tab (index 0) is opened.
            if (TextUtils.isEmpty(index)) {
                intent.putExtra("index", 0);
            } else {
                intent.putExtra("index", Integer.valueOf(index));
            }
            // Tab pages start with startActivity, so the callback registered below never fires for
            // them.
            withoutResult = true;
        } else {
            String showNavbar = null;
            String title = null;
            try {
                // Each lookup is wrapped on its own, so a failure reading title still lets
                // showNavbar be read, and a missing value stays null.
                title = uri.getQueryParameter("title");
            } catch (Exception e) {
            }
            try {
                showNavbar = uri.getQueryParameter("showNavbar");
            } catch (Exception e) {
            }
            // Case-insensitive, so "TRUE" also opens AdActivity with the title; null or any other
            // value opens WebPage.
            if ("true".equalsIgnoreCase(showNavbar)) {
                intent = new Intent(getContext(), AdActivity.class);
                intent.putExtra("title", title);
            } else {
                intent = new Intent(getContext(), WebPage.class);
            }
        }
        intent.putExtra("url", item.url);
        if (!TextUtils.isEmpty(item.backToPage)) {
            intent.putExtra("backToPage", item.backToPage);
        }

        // pushCallback returns an int, which becomes the request code for startActivityForResult.
        // The result extra "result" is parsed as JSON, and no reply is sent when the result Intent
        // is null.
        int callback = pushCallback((resultIntent, resultCode) -> {
            if (resultIntent != null) {
                String json = resultIntent.getStringExtra("result");
                JsonElement jsonObject = new JsonParser().parse(json);
                function.onCallBack(getResult(jsonObject));
            }
        });
        Activity activity = Apps.getActivity(getContext());
        // Without a resolvable activity, nothing is started and the callback is never called.
        if (activity != null) {
            if (withoutResult) activity.startActivity(intent);
            else activity.startActivityForResult(intent, callback);
            // The default formRight of "0" gives the right-side transition; any other value gives
            // the left-side one.
            if ("0".equals(item.formRight)) {
                activity.overridePendingTransition(R.anim.sild_right_enter, R.anim.sild_right_exit);
            } else {
                activity.overridePendingTransition(R.anim.sild_left_enter, R.anim.sild_left_exit);
            }
            // Finishing the current activity after starting the new one replaces it in the back
            // stack, which only happens when isDestory is "1".
            if ("1".equals(item.isDestory)) {
                activity.finish();
            }
        }
    }

    /**
     * Gson target for the navigation request; url is required by the code above because it is
     * parsed and stored unconditionally.
     */
    private static class Data {
        public String url;
        public String refresh = "0";
        public String isDestory = "0";
        public String formRight = "0";
        public String backToPage;
    }
}
