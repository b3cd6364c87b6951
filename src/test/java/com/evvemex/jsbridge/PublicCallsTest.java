/*
 * Checks XRequest's headers, signature and Config decoding against a local AppServer, its error
 * path against a server whose body reports a failure, and the Glide setup the app applies. send
 * builds a POST XRequest whose success and error listeners both write into one slot, queues it on
 * a new Volley queue and waits until that slot is filled. The request is kept in a field so its
 * headers and sign can be read afterwards. tearDown stops whichever server the test started.
 */
package com.evvemex.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.cache.MemoryCache;
import com.evvemex.jsbridge.bean.Config;
import com.evvemex.jsbridge.http.XRequest;
import com.evvemex.jsbridge.util.AESUtils;
import com.evvemex.jsbridge.util.SignUtils;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import stubserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private AppServer server;
    private HttpServer failing;
    /**
     * Last request made by send, kept so tests can read the sign and headers it produced.
     */
    private XRequest<Config> request;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        if (failing != null) failing.stop(0);
    }

    /** Sends the request through Volley and waits for what reaches its listener or error listener. */
    private Object send(String url) throws Exception {
        // A one-slot array lets both lambdas write the outcome; it ends up holding a Config on
        // success or a VolleyError on failure.
        Object[] got = new Object[1];
        // The constructor takes the error listener; the success listener is attached right after,
        // before the request is queued.
        request = new XRequest<>(Request.Method.POST, url, Config.class, e -> got[0] = e);
        request.setListener(c -> got[0] = c);
        Volley.newRequestQueue(app).add(request);
        // Blocks until either listener has fired.
        StartAppTest.waitFor(() -> got[0] != null);
        return got[0];
    }

    @Test
    public void configRequestIsSignedAndItsConfigDecrypts() throws Exception {
        File data = new File("stubs/server/data.json");
        server = AppServer.start(18931, data);
        // The query parameters a=1 and b=x feed the signature.
        Config got = (Config) send("http://127.0.0.1:18931/system/union?a=1&b=x");
        String sign = request.getSign();
        Map<String, String> headers = request.getHeaders();
        assertEquals("android", headers.get("os"));
        assertEquals(app.getPackageName(), headers.get("appname"));
        Map<String, Object> params = new HashMap<>();
        params.put("a", "1");
        params.put("b", "x");
        // The sign equals SignUtils.sign over the query parameters put into a map, so it follows
        // from the URL's parameters.
        assertEquals(SignUtils.sign(params), sign);
        assertEquals(sign, headers.get("sign"));
        // The config field arrives encrypted, and the request's own sign is the AES key that
        // decrypts it to the config object in data.json.
        String config = AESUtils.getInstance().decrypt(got.getConfig(), sign);
        assertEquals(JsonParser.parseReader(new FileReader(data)).getAsJsonObject().get("config"), JsonParser.parseString(config));
    }

    @Test
    public void non200AnswerReachesErrorListenerWithItsMessage() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", ex -> {
            byte[] body = "{\"code\":\"500\",\"message\":\"busy\"}".getBytes();
            // The HTTP status is 200 and only the body's code field says 500, so the failure has
            // to be detected from the body.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        failing.start();
        Object got = send("http://127.0.0.1:" + failing.getAddress().getPort() + "/system/union");
        // The body's message becomes the VolleyError's message.
        assertEquals("busy", ((VolleyError) got).getMessage());
    }

    @Test
    public void glideAppliesImageConfig() throws Exception {
        // memoryCache is private in Glide, so it is read by reflection.
        Field cache = Glide.class.getDeclaredField("memoryCache");
        cache.setAccessible(true);
        // 20 * 1024 * 1024 = 20971520 bytes is the memory-cache size the app sets.
        assertEquals(20 * 1024 * 1024, ((MemoryCache) cache.get(Glide.get(app))).getMaxSize());
        RequestManager requests = Glide.with(app);
        // Glide.with returns the app's GlideRequests type, and its asBitmap gives a GlideRequest.
        assertTrue(requests instanceof GlideRequests);
        assertTrue(((GlideRequests) requests).asBitmap() instanceof GlideRequest);
    }
}
