// Test-only stand-in for Alipay's PayTask (the billing service), first on the test class path. A
// Robolectric shadow cannot replace it: Robolectric 4.18.1 fails to instrument the SDK's obfuscated
// constructor (NegativeArraySizeException in ASM), and the real payV2 tries Alipay's hosts.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    /** Answer paid ("9000") instead of unpaid ("6001", cancelled); tests reset it. */
    public static boolean paid;
    /** The last order given to payV2. */
    public static String order;

    public PayTask(Activity activity) {
    }

    public synchronized Map<String, String> payV2(String orderInfo, boolean showLoading) {
        order = orderInfo;
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", paid ? "9000" : "6001");
        result.put("memo", paid ? "" : "用户取消");
        result.put("result", "");
        return result;
    }
}
