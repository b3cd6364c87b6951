/*
 * Checks the "payment" and "location" bridge handlers of a WebPage against PayTask and
 * ShadowAMapLocationClient, whose static fields the tests set to choose what each service reports.
 * setUp resets those fields and opens the page; page then sends one handler call and parses its
 * synchronous answer, so each test sets the static fields before calling page.
 */
package com.evvemex.jsbridge;

import static com.evvemex.jsbridge.BridgeTestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.amap.api.location.AMapLocation;
import com.evvemex.jsbridge.page.WebPage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** "payment" through Alipay and "location" through AMap, with test-only stand-ins for both services. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebViewShadow.class, ShadowAMapLocationClient.class})
public class PayLocationTest {

    private BridgeWebView web;

    @Before
    public void setUp() {
        // Static fields keep their values from one test to the next, so each test starts unpaid,
        // with no recorded order and no location queued.
        PayTask.paid = false;
        PayTask.order = null;
        ShadowAMapLocationClient.next = null;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebPage.class)
                .putExtra(WebPage.URL, "http://127.0.0.1:18931/index.html");
        WebPage page = Robolectric.buildActivity(WebPage.class, intent).setup().get();
        web = BridgeTestSupport.bridgeOf(page.findViewById(R.id.webView));
    }

    private JSONObject page(String handler, String data) throws Exception {
        return new JSONObject(call(web, handler, data));
    }

    @Test
    public void alipayAnswerReachesPage() throws Exception {
        String order = "{\"platformType\":1,\"orderInfo\":\"app_id=1&sign=x\"}";
        JSONObject unpaid = page("payment", order);
        // orderInfo is handed to PayTask unchanged.
        assertEquals("app_id=1&sign=x", PayTask.order);
        // An unpaid order still answers 200; the payment outcome travels inside data as
        // resultStatus.
        assertEquals(200, unpaid.getInt("code"));
        assertEquals("6001", new JSONObject(unpaid.getString("data")).getString("resultStatus"));

        // Switching paid changes only resultStatus in the answer.
        PayTask.paid = true;
        JSONObject paid = page("payment", order);
        assertEquals("9000", new JSONObject(paid.getString("data")).getString("resultStatus"));
    }

    @Test
    public void locationReachesPage() throws Exception {
        // Without the fine-location permission the handler answers 403.
        assertEquals(403, page("location", "{}").getInt("code"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AMapLocation here = new AMapLocation("gps");
        here.setLatitude(31.23);
        here.setLongitude(121.47);
        here.setCity("上海市");
        here.setAddress("上海市黄浦区");
        // Sets the location the client reports on the next request.
        ShadowAMapLocationClient.next = here;
        JSONObject found = page("location", "{}");
        assertEquals(200, found.getInt("code"));
        JSONObject data = new JSONObject(found.getString("data"));
        assertEquals(31.23, data.getDouble("latitude"), 1e-9);
        assertEquals(121.47, data.getDouble("longitude"), 1e-9);
        assertEquals("上海市", data.getString("city"));
        assertEquals("上海市黄浦区", data.getString("address"));

        // A location that carries a non-zero error code is answered with 500, its error info as
        // message and the code under error_code in data.
        AMapLocation failed = new AMapLocation("gps");
        failed.setErrorCode(12);
        failed.setErrorInfo("缺少定位权限");
        ShadowAMapLocationClient.next = failed;
        JSONObject error = page("location", "{}");
        assertEquals(500, error.getInt("code"));
        assertEquals(failed.getErrorInfo(), error.getString("message"));
        assertEquals(12, new JSONObject(error.getString("data")).getInt("error_code"));
    }
}
