/*
 * Launches another installed app selected by platformType, using its launch intent in a new task.
 * The package looked up depends on type (1 or 2). It also depends on whether this app's own
 * package name contains "stg", which picks between the two variants of each target. The page is
 * told whether the app was started, failed to start, or is not installed.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.evvemex.jsbridge.CallBackFunction;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

public class OpenActivityHandler extends BaseHandler {

    public OpenActivityHandler(Context context) {
        super(context);
        String packageName = context.getPackageName();
        // Worked out once at construction from this app's own package name; it is used later to
        // choose the variant package name to look for.
        stg = packageName.contains("stg");
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        JsonObject jsonObject = new JsonParser().parse(data).getAsJsonObject();
        if (jsonObject != null) {
            int type = jsonObject.get("platformType").getAsInt();
            PackageManager pckMan = getContext().getPackageManager();
            List<PackageInfo> packageInfo = pckMan.getInstalledPackages(0);

            String target = null;
            for (int i = 0; i < packageInfo.size(); i++) {
                String packageName = packageInfo.get(i).packageName;
                // Only types 1 and 2 can set target, so any other type ends with the not-installed
                // reply.
                if (type == 1) {
                    if (stg) {
                        if (packageName.equals("com.abcd.psystg")) {
                            target = packageName;
                        }
                    } else {
                        if (packageName.equals("com.abcd.psy")) {
                            target = packageName;
                        }
                    }
                } else if (type == 2) {
                    if (stg) {
                        if (packageName.equals("com.abcd.jsystg")) {
                            target = packageName;
                        }
                    } else {
                        if (packageName.equals("com.abcd.jsy")) {
                            target = packageName;
                        }
                    }
                }
                // Stops at the first match, because only one package name can match for a given
                // type and variant.
                if (target != null) {
                    break;
                }
            }
            if (target != null) {
                Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(target);
                if (launchIntent != null) {
                    // A new task flag is required because the start may come from a non-activity
                    // context.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(launchIntent);

                    // Success carries no payload; the reply is sent right after startActivity
                    // returns, not after the other app opens.
                    if (function != null) function.onCallBack(getResult(null));
                } else {
                    if (function != null) {
                        function.onCallBack(getResult(CODE_BAD_REQUEST, "指定应用启动失败"));
                    }
                }
            } else {
                // Sent both when the package is absent and when the type is unsupported.
                if (function != null) {
                    function.onCallBack(getResult(CODE_BAD_REQUEST, "指定应用未安装"));
                }
            }
        } else {
            if (function != null) function.onCallBack(getResult(CODE_BAD_REQUEST, "参数错误"));
        }
    }

    /**
     * Final and set only in the constructor.
     */
    private final boolean stg;
}
