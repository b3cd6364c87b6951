/*
 * Persists the bridge's settings in the private SharedPreferences file "jsbridge": boolean flags
 * under caller-chosen keys, the menu as JSON text, the signing key and the push device token.
 * Every method opens the file through sp(context). Every write uses apply(), so the new value is
 * readable at once in this process while the disk write happens later. getMenu parses the text
 * putMenu stored and drops items whose code is "camera". getEnsignkey supplies the key that
 * SignUtils.sign appends.
 */
package com.evvemex.jsbridge.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvemex.jsbridge.bean.ConfigItem;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * SharedPreferences 存储（文件 "jsbridge"）
 */
public class Sps {

    private static final String NAME = "jsbridge";
    private static final String KEY_MENU = "menu";
    private static final String KEY_ENSIGNKEY = "ensignkey";
    private static final String KEY_DEVICE_TOKEN = "deviceToken";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return sp(context).getBoolean(key, def);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Stores the whole menubar child array as JSON text, "camera" items included.
     */
    public static void putMenu(Context context, String menu) {
        sp(context).edit().putString(KEY_MENU, menu).apply();
    }

    /**
     * The displayed menu: the stored items without "camera" ones; empty when nothing is stored.
     */
    public static ArrayList<ConfigItem> getMenu(Context context) {
        ArrayList<ConfigItem> list = new ArrayList<>();
        String menu = sp(context).getString(KEY_MENU, null);
        if (menu == null) return list;
        // The stored text must be a JSON array, or this call throws. putMenu does no check of its
        // own, so whatever it is given must already be an array.
        JsonArray array = new JsonParser().parse(menu).getAsJsonArray();
        Gson gson = new Gson();
        for (JsonElement element : array) {
            ConfigItem item = gson.fromJson(element, ConfigItem.class);
            // The constant is on the left, so an item with a null code is kept rather than dropped
            // or throwing.
            if (!"camera".equals(item.getCode())) {
                list.add(item);
            }
        }
        return list;
    }

    public static void putEnsignkey(Context context, String key) {
        sp(context).edit().putString(KEY_ENSIGNKEY, key).apply();
    }

    public static String getEnsignkey(Context context) {
        // Falls back to "" when no key was stored, so signing still runs but appends nothing after
        // "key=".
        return sp(context).getString(KEY_ENSIGNKEY, "");
    }

    public static void putPushToken(Context context, String token) {
        sp(context).edit().putString(KEY_DEVICE_TOKEN, token).apply();
    }

    public static Map<String, Object> getPushToken(Context context) {
        Map<String, Object> map = new HashMap<>();
        // The map always holds the deviceToken key, with a null value when no token was stored;
        // HandlersTest checks that null after clearing the file.
        map.put(KEY_DEVICE_TOKEN, sp(context).getString(KEY_DEVICE_TOKEN, null));
        return map;
    }
}
