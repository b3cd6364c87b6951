// Stand-in for the regulatory identity-check SDK (com.pingan.course.module.ai.regulatoryplatform),
// which is not served. It reaches no network and answers from its own state: initialised with an app
// id and environment, user configured, released.
package com.pingan.course.module.ai.regulatoryplatform;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class RegulatoryManager {
    public static final int CODE_NOT_INIT = 1001;
    public static final int CODE_NO_USER = 1002;

    public interface Callback {
        void onResult(int errorCode, String msg, Object body);
    }

    private static final RegulatoryManager INSTANCE = new RegulatoryManager();

    private String appId;
    private String user;

    public static RegulatoryManager getInstance() {
        return INSTANCE;
    }

    /**
     * env 1 or 2 with a non-empty app id initialises the SDK.
     */
    public boolean initSdkWithEnvironment(Context context, int env, String appId) {
        if (TextUtils.isEmpty(appId) || (env != 1 && env != 2)) {
            return false;
        }
        this.appId = appId;
        return true;
    }

    public void configUserInfo(int cardType, String user, String cardId) {
        this.user = user;
    }

    public void checkBeforeTraining(Context context, String courseId, String timestamp, String nonce, String sign, Callback callback) {
        if (appId == null) {
            callback.onResult(CODE_NOT_INIT, "SDK未初始化", null);
        } else if (user == null) {
            callback.onResult(CODE_NO_USER, "未设置用户信息", null);
        } else {
            Map<String, Object> body = new HashMap<>();
            body.put("courseId", courseId);
            body.put("user", user);
            callback.onResult(200, "success", body);
        }
    }

    public void release() {
        appId = null;
        user = null;
    }
}
