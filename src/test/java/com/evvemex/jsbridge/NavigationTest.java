/*
 * Checks how the bridge's "page.push" routes a URL to an activity and how "page.pop" hands data
 * back to the page that pushed. open builds an activity from a url extra, send posts a page
 * message under the fixed callback id "nav", and answer scans an activity's recorded messages for
 * that id once, without waiting. Started intents are read from Robolectric's activity shadow, and
 * pop results are delivered back to the opener by hand with receiveResult.
 */
package com.evvemex.jsbridge;

import static com.evvemex.jsbridge.BridgeTestSupport.bridgeOf;
import static com.evvemex.jsbridge.BridgeTestSupport.messages;
import static com.evvemex.jsbridge.BridgeTestSupport.pageSend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evvemex.jsbridge.page.AdActivity;
import com.evvemex.jsbridge.page.BottomTabTemplatePage;
import com.evvemex.jsbridge.page.WebPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * "page.push" and "page.pop" as pages call them: which page opens, and the popped result coming back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public class NavigationTest {

    /**
     * Base of every URL that is opened or pushed in these tests.
     */
    private static final String HOST = "http://127.0.0.1:18931/";

    private static <T extends Activity> T open(Class<T> type, String url) {
        // setup() runs create, start and resume, so the activity's web view is in place before web
        // looks it up.
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("url", url)).setup().get();
    }

    private static BridgeWebView web(Activity activity) {
        return bridgeOf(activity.findViewById(R.id.webView));
    }

    /** A page call whose answer may come later, under callbackId "nav". */
    private static void send(Activity activity, String handler, String data) throws Exception {
        // Every call uses the callback id "nav", so answer cannot tell two calls on the same
        // activity apart.
        pageSend(web(activity), new JSONObject().put("handlerName", handler).put("data", data)
                .put("callbackId", "nav").toString());
        // Idles the main looper so the push or pop takes effect before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject answer(Activity activity) throws Exception {
        // Looks once without waiting; null means no answer has been recorded yet.
        for (JSONObject m : messages(web(activity))) {
            if ("nav".equals(m.optString("responseId"))) return new JSONObject(m.getString("responseData"));
        }
        return null;
    }

    private static String push(String url) {
        // Builds the page.push data by string concatenation; the URLs used here contain no
        // characters that need escaping in JSON.
        return "{\"url\":\"" + url + "\"}";
    }

    @Test
    public void pushOpensPageByUrl() throws Exception {
        WebPage page = open(WebPage.class, HOST + "index.html");
        ShadowActivity shadow = shadowOf(page);

        // ad.html with showNavbar=true opens AdActivity, and its title query parameter becomes the
        // title extra.
        send(page, "page.push", push(HOST + "ad.html?showNavbar=true&title=T"));
        Intent ad = shadow.getNextStartedActivityForResult().intent;
        assertEquals(AdActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals("T", ad.getStringExtra("title"));

        String plain = HOST + "detail.html?id=3";
        // Any other page opens a WebPage that carries the full URL, query included.
        send(page, "page.push", push(plain));
        Intent web = shadow.getNextStartedActivityForResult().intent;
        assertEquals(WebPage.class.getName(), web.getComponent().getClassName());
        assertEquals(plain, web.getStringExtra("url"));

        // tabbar?index=2 opens the tab page with a plain startActivity rather than for a result,
        // and index is passed as an int.
        send(page, "page.push", push(HOST + "tabbar?index=2"));
        Intent tab = shadow.getNextStartedActivity();
        assertEquals(BottomTabTemplatePage.class.getName(), tab.getComponent().getClassName());
        assertEquals(2, tab.getIntExtra("index", -1));
    }

    /** The opener's page (in a WebPage, then in an AdActivity) pushes a WebPage whose page pops with data. */
    @Test
    public void popResultReachesPusher() throws Exception {
        // The same flow runs for both opener kinds; the array is raw because Java cannot create an
        // array of a generic type.
        for (Class<? extends Activity> type : new Class[]{WebPage.class, AdActivity.class}) {
            Activity opener = open(type, HOST + "index.html");
            send(opener, "page.push", push(HOST + "form.html"));
            ShadowActivity.IntentForResult started = shadowOf(opener).getNextStartedActivityForResult();
            // The pushed page is built from the exact intent the opener started.
            WebPage pushed = Robolectric.buildActivity(WebPage.class, started.intent).setup().get();

            // page.pop with data finishes the page with RESULT_OK and puts the data string,
            // unchanged, under the result extra.
            send(pushed, "page.pop", "{\"picked\":7}");
            assertTrue(pushed.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(pushed).getResultCode());
            Intent result = shadowOf(pushed).getResultIntent();
            assertEquals("{\"picked\":7}", result.getStringExtra("result"));

            // Delivering the result to the opener and then idling lets it answer its earlier
            // page.push call with the popped data.
            shadowOf(opener).receiveResult(started.intent, Activity.RESULT_OK, result);
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject answer = answer(opener);
            // The simple class name serves as the failure message and shows which opener had no
            // answer.
            assertNotNull(type.getSimpleName(), answer);
            assertEquals(7, answer.getJSONObject("data").getInt("picked"));
        }
    }
}
