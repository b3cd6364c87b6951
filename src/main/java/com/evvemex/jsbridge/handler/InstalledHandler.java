/*
 * Reports whether the app for the requested platformType is installed. It scans the installed
 * package list for fixed package names and returns an installed flag of 1 on the first match. If
 * the whole list passes with no match, the flag is 0. PLATFORM_WECHAT matches one package name and
 * PLATFORM_ALIPAY accepts either of two.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.evvemex.jsbridge.CallBackFunction;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstalledHandler extends BaseHandler {

    public InstalledHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        JsonObject jsonObject = new JsonParser().parse(data).getAsJsonObject();
        if (jsonObject != null) {
            int platformType = jsonObject.get("platformType").getAsInt();
            Map<String, Object> result = new HashMap<>();
            PackageManager pckMan = getContext().getPackageManager();
            // Flags of 0 request only the basic PackageInfo for each package, which is enough
            // because only packageName is read.
            List<PackageInfo> packageInfo = pckMan.getInstalledPackages(0);

            for (int i = 0; i < packageInfo.size(); i++) {
                String packageName = packageInfo.get(i).packageName;
                // platformType is autoboxed for Integer.equals, so 0 matches PLATFORM_WECHAT and 1
                // matches PLATFORM_ALIPAY. Any other value never matches, and the loop always runs
                // to the end.
                if (packageName.equals("com.tencent.mm")
                        && PaymentHandler.PLATFORM_WECHAT.equals(platformType)) {
                    result.put("installed", 1);
                    if (function != null) function.onCallBack(getResult(result));
                    return;
                } else if ((packageName.equals("com.abcd.psy")
                        || packageName.equals("com.abcd.psystg"))
                        && PaymentHandler.PLATFORM_ALIPAY.equals(platformType)) {
                    result.put("installed", 1);
                    if (function != null) function.onCallBack(getResult(result));
                    return;
                }
            }
            // Reached when nothing matched, which includes an unrecognised platformType as well as
            // an app that is absent.
            result.put("installed", 0);
            if (function != null) function.onCallBack(getResult(result));
        } else {
            if (function != null) function.onCallBack(getResult(CODE_BAD_REQUEST, "参数错误"));
        }
    }
}
