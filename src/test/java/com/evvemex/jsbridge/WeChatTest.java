/*
 * Exercises the WeChat share, login and pay handlers through a WebPage's bridge. send posts a
 * message as the page script would, and ShadowWXApi's proxy records the request the app hands
 * WeChat. answer bundles a test-made Resp into an intent for WXEntryActivity or
 * WXPayEntryActivity, then finds the page's reply by its callbackId. Each request goes through
 * send, sentReq and answer in that order, and several requests can be open at once.
 */
package com.evvemex.jsbridge;

import static com.evvemex.jsbridge.BridgeTestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import com.evvemex.jsbridge.page.WebPage;
import com.evvemex.jsbridge.wxapi.WXEntryActivity;
import com.evvemex.jsbridge.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * WeChat registration, share, login and pay through a page's bridge; ShadowWXApi stands for the
 * WeChat app, and its answers come back through the wxapi activities as WeChat sends them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebViewShadow.class, ShadowWXApi.class})
public class WeChatTest {

    // Base64 text given to notice.share as its image field.
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
    private Application app;
    private BridgeWebView web;
    // Numbers the callback ids wx1, wx2, … within one test, since JUnit makes a new instance for
    // each test.
    private int ids;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, WebPage.class).putExtra(WebPage.URL, "http://127.0.0.1:18931/index.html");
        WebPage page = Robolectric.buildActivity(WebPage.class, intent).setup().get();
        web = BridgeTestSupport.bridgeOf(page.findViewById(R.id.webView));
    }

    /** After, not before: BaseApp.onCreate registers before @Before runs, and the init test reads that. */
    @After
    public void tearDown() {
        ShadowWXApi.reset();
    }

    /** A page call whose answer waits for WeChat: returns its callbackId. */
    private String send(String handler, String data) throws Exception {
        // Unique ids let answer pick the reply to this call out of all the messages the page
        // received.
        String id = "wx" + (++ids);
        BridgeTestSupport.pageSend(web, new JSONObject().put("handlerName", handler).put("data", data)
                .put("callbackId", id).toString());
        return id;
    }

    /** The request the app sent to WeChat (waits for it), removed from the record. */
    private BaseReq sentReq() throws Exception {
        // The request may be sent from posted work, hence the wait; removing the head keeps
        // requests first in, first out.
        StartAppTest.waitFor(() -> !ShadowWXApi.sent.isEmpty());
        return ShadowWXApi.sent.remove(0);
    }

    /** WeChat answers: resp as its bundle in an intent to the wxapi activity; returns the page's answer to id. */
    private JSONObject answer(Class<? extends Activity> entry, BaseResp resp, String id) throws Exception {
        Bundle bundle = new Bundle();
        // ShadowWXApi reads the command type from these extras to choose the Resp class.
        resp.toBundle(bundle);
        // setup runs the entry activity's creation, and the idle delivers any reply posted to the
        // page.
        Robolectric.buildActivity(entry, new Intent(app, entry).putExtras(bundle)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        for (JSONObject m : BridgeTestSupport.messages(web)) {
            // Replies carry the callbackId as responseId and their answer as a JSON string in
            // responseData; a null result means no reply, so the caller's getInt throws.
            if (id.equals(m.optString("responseId"))) {
                return new JSONObject(m.getString("responseData"));
            }
        }
        return null;
    }

    @Test
    public void initRegistersAppAgainOnRefresh() {
        String key = app.getString(R.string.wechat_app_key);
        assertEquals(1, ShadowWXApi.registered.size());
        assertEquals(key, ShadowWXApi.registered.get(0));
        // The WeChat refresh broadcast is expected to make the app register the same key again.
        app.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowWXApi.registered.size());
        assertEquals(key, ShadowWXApi.registered.get(1));
    }

    @Test
    public void shareSnsWebPageAnswersByTransaction() throws Exception {
        String data = "{\"platformType\":0,\"title\":\"t\",\"content\":\"c\",\"webPagelink\":\"http://127.0.0.1/p\"}";
        String first = send("shareSns", data);
        SendMessageToWX.Req req1 = (SendMessageToWX.Req) sentReq();
        String second = send("shareSns", data);
        SendMessageToWX.Req req2 = (SendMessageToWX.Req) sentReq();
        // platformType 0 maps to WXSceneSession.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req1.scene);
        assertEquals("t", req1.message.title);
        assertEquals("http://127.0.0.1/p", ((WXWebpageObject) req1.message.mediaObject).webpageUrl);

        // Two shares are open at once; answering the second first shows replies are matched by
        // transaction rather than order, and a user cancel becomes 500 with "用户点击返回".
        SendMessageToWX.Resp cancel = new SendMessageToWX.Resp();
        cancel.transaction = req2.transaction;
        cancel.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        JSONObject canceled = answer(WXEntryActivity.class, cancel, second);
        assertEquals(500, canceled.getInt("code"));
        assertEquals("用户点击返回", canceled.getString("message"));
        // A Resp left at its default errCode counts as success.
        SendMessageToWX.Resp ok = new SendMessageToWX.Resp();
        ok.transaction = req1.transaction;
        assertEquals(200, answer(WXEntryActivity.class, ok, first).getInt("code"));
    }

    @Test
    public void loginGivesWeChatCodeToPage() throws Exception {
        // state goes to WeChat unchanged, and the code WeChat returns reaches the page under
        // data.code.
        String id = send("login", "{\"platform\":\"Wechat\",\"scope\":\"snsapi_userinfo\",\"state\":\"s1\"}");
        SendAuth.Req req = (SendAuth.Req) sentReq();
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("s1", req.state);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "AUTH_CODE";
        resp.state = "s1";
        JSONObject page = answer(WXEntryActivity.class, resp, id);
        assertEquals(200, page.getInt("code"));
        assertEquals("AUTH_CODE", page.getJSONObject("data").getString("code"));

        // A platform other than Wechat is refused at once with 400.
        String other = call(web, "login", "{\"platform\":\"QQ\",\"scope\":\"a\",\"state\":\"b\"}");
        assertEquals(400, new JSONObject(other).getInt("code"));
    }

    @Test
    public void weChatPaymentAnswersPage() throws Exception {
        String order = "{\"platformType\":0,\"partnerid\":\"p1\",\"prepayid\":\"wx01\",\"package\":\"Sign=WXPay\","
                + "\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"sign\":\"S1\"}";
        String id = send("payment", order);
        PayReq req = (PayReq) sentReq();
        // appId is not in the order; it comes from the app's wechat_app_key resource.
        assertEquals(app.getString(R.string.wechat_app_key), req.appId);
        assertEquals("p1", req.partnerId);
        assertEquals("wx01", req.prepayId);
        assertEquals("Sign=WXPay", req.packageValue);
        assertEquals("n1", req.nonceStr);
        assertEquals("1700000000", req.timeStamp);
        assertEquals("S1", req.sign);
        assertEquals(200, answer(WXPayEntryActivity.class, new PayResp(), id).getInt("code"));

        id = send("payment", order);
        sentReq();
        // A failed payment answers 500 and passes WeChat's errStr through as the message.
        PayResp failed = new PayResp();
        failed.errCode = BaseResp.ErrCode.ERR_COMM;
        failed.errStr = "签名错误";
        JSONObject page = answer(WXPayEntryActivity.class, failed, id);
        assertEquals(500, page.getInt("code"));
        assertEquals("签名错误", page.getString("message"));

        // platformType 7 is refused with 400.
        assertEquals(400, new JSONObject(call(web, "payment", "{\"platformType\":7}")).getInt("code"));
    }

    // NATIVE graphics mode gives real bitmap decoding and encoding for the image work.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void noticeShareSavesThenSharesImage() throws Exception {
        // Granted so the image can be saved before sharing; the first insert is expected in the
        // external MediaStore images.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String id = send("notice.share", new JSONObject().put("name", "n").put("image", PNG).put("platformType", 0).toString());
        SendMessageToWX.Req req = (SendMessageToWX.Req) sentReq();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        WXImageObject image = (WXImageObject) req.message.mediaObject;
        // The shared message carries the image bytes themselves.
        assertTrue(image.imageData.length > 0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri());
        SendMessageToWX.Resp ok = new SendMessageToWX.Resp();
        ok.transaction = req.transaction;
        assertEquals(200, answer(WXEntryActivity.class, ok, id).getInt("code"));
    }
}
