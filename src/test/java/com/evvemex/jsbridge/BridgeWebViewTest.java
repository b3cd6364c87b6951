/*
 * Tests the JavaScript bridge end to end inside a WebPage activity that Robolectric builds. Each
 * test finds the BridgeWebView in the page's WebViewContainer and talks to it as the page script
 * would, through BridgeTestSupport. Calls from the page enter through the native JavaScript
 * interface, and their answers are read from the scripts RecordingWebViewShadow records. Calls
 * from Java leave through the container, and the page's reply is sent back the same way. Title,
 * page-finished and file-chooser events are raised by invoking the shadows' WebViewClient and
 * WebChromeClient directly.
 */
package com.evvemex.jsbridge;

import static com.evvemex.jsbridge.BridgeTestSupport.bridgeOf;
import static com.evvemex.jsbridge.BridgeTestSupport.call;
import static com.evvemex.jsbridge.BridgeTestSupport.pageAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.evvemex.jsbridge.page.WebPage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The bridge as the app joins it: a WebPage's WebViewContainer, driven as its page drives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public class BridgeWebViewTest {

    private WebPage activity;
    private WebViewContainer container;
    private BridgeWebView web;

    @Before
    public void setUp() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebPage.class)
                .putExtra(WebPage.URL, "http://127.0.0.1:18931/index.html");
        // setup() drives the activity through create, start and resume, so the container and its
        // web view exist before findViewById runs.
        activity = Robolectric.buildActivity(WebPage.class, intent).setup().get();
        container = activity.findViewById(R.id.webView);
        web = bridgeOf(container);
    }

    @Test
    public void pageCallReachesHandlerAndGetsItsAnswer() throws Exception {
        // Setting and then getting the same key shows that the value comes back as JSON, not as
        // text: data is an object whose n is 3.
        JSONObject set = new JSONObject(call(web, "nativeStorage.set", "{\"key\":\"k\",\"value\":{\"n\":3}}"));
        assertEquals(200, set.getInt("code"));
        JSONObject get = new JSONObject(call(web, "nativeStorage.get", "{\"key\":\"k\"}"));
        assertEquals(200, get.getInt("code"));
        assertEquals(3, get.getJSONObject("data").getInt("n"));
    }

    @Test
    public void pageLoadInjectsTheBridgeScript() {
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:18931/index.html");
        RecordingWebViewShadow shadow = Shadow.extract(web);
        // The last evaluated script is the one onPageFinished injected, because nothing else runs
        // between that call and this read.
        String script = shadow.getEvaluated().get(shadow.getEvaluated().size() - 1);
        assertTrue(script.contains("window.WebViewJavascriptBridge = {"));
    }

    @Test
    public void unknownHandlerAnswers404() throws Exception {
        // An unregistered handler name still gets an answer, code 404, so the page's callback is
        // not left waiting.
        assertEquals(404, new JSONObject(call(web, "no.such.handler", "{}")).getInt("code"));
    }

    @Test
    public void javaCallReachesPageAndBringsItsAnswerBack() throws Exception {
        String[] answer = new String[1];
        // The one-element array lets the lambda store the answer the page sends back.
        container.callHandler("page.click", "tab", data -> answer[0] = data);
        // pageAnswer finds the outgoing page.click call and replies under its callbackId. That
        // reply should reach the lambda above, and the assertions check both the outgoing data and
        // the returned answer.
        JSONObject call = pageAnswer(web, "page.click", "{\"done\":true}");
        assertNotNull(call);
        assertEquals("tab", call.getString("data"));
        assertEquals("{\"done\":true}", answer[0]);
    }

    @Test
    public void pageTitleShowsInTitleBar() {
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "课程");
        assertEquals("课程", ((TextView) container.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void fileChooserAlbumAnswersWithPickedUri() {
        Uri[][] chosen = new Uri[1][];
        // Closing the chooser, or an album without storage permission, answers the page with null.
        for (int choice : new int[]{-1, 0}) {
            // Each round resets the value to a non-null empty array, so assertNull proves the
            // callback was called with null, not left untouched.
            chosen[0] = new Uri[0];
            assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> chosen[0] = value, null));
            AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
            if (choice < 0) asked.cancel(); else shadowOf(asked).clickOnItem(choice);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(chosen[0]);
        }
        // With the permission granted, the same first item now starts the image picker instead of
        // answering null.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> chosen[0] = value, null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        shadowOf(dialog).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Delivering the picker's result to the activity is what passes the picked Uri on to the
        // chooser callback.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertNotNull(chosen[0]);
        assertEquals(picked, chosen[0][0]);
    }
}
