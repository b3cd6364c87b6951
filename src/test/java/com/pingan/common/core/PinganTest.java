/*
 * Robolectric tests that check three core helpers against the stub SDK classes. The first test
 * covers how ZNApiParseFactory turns annotated ZNApi fields into request parameters, form parts
 * and a JSON body, and how the HttpDataSource default maps are merged. The second test checks that
 * ZNLog lines reach the folder given by LogcatDirHelper only between init and closeLog. The third
 * test checks that FileStorage.clearRegular removes expired files first and then trims by count.
 * The tests share the HttpDataSource singleton, so the first test clears its default maps before
 * and after use.
 */
package com.pingan.common.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Base64;

import com.pingan.common.core.http.api.ZNApi;
import com.pingan.common.core.http.core.HttpDataSource;
import com.pingan.common.core.http.core.annotation.ApiParam;
import com.pingan.common.core.http.core.annotation.JsonApiParam;
import com.pingan.common.core.http.core.annotation.MultiDomain;
import com.pingan.common.core.http.util.ZNApiParseFactory;
import com.pingan.common.core.log.LogcatDirHelper;
import com.pingan.common.core.log.ZNLog;
import com.pingan.common.core.storage.file.FileStorage;
import com.pingan.jar.utils.encrypt.MD5;
import com.pingan.jar.utils.encrypt.b_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;

import okhttp3.RequestBody;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class PinganTest {

    /**
     * With private defaults present, the test expects this type to take them in place of the
     * ordinary defaults, which Plain still gets.
     */
    @MultiDomain(isPravate = true)
    static class Api implements ZNApi {
        /**
         * Required, so it is expected to be sent even though it is empty; optional holds an empty
         * string and none holds null, and neither is expected in the output.
         */
        @ApiParam(required = true) String must = "";
        @ApiParam String optional = "";
        @ApiParam String none;
        @ApiParam(md5Signed = true) String pwd = "secret";
        /**
         * Expected as the MD5 hex of "6222", RSA-encrypted under the b_2 public key and
         * Base64-encoded.
         */
        @ApiParam(md5Signed = true, rsaEncrypt = true) String card = "6222";
        /**
         * Collides with the "shared" default: parseRequestMap is expected to keep "field", while
         * getRequestBodyMap is expected to send "default".
         */
        @ApiParam String shared = "field";
        @JsonApiParam String json = "{\"a\":1}";
    }

    static class Plain implements ZNApi {
    }

    /**
     * Sub reaches Base<String, Integer> only through Mid<T>, so getTypeArguments must carry T =
     * String through Mid's declaration.
     */
    static class Base<A, B> {
    }

    static class Mid<T> extends Base<T, Integer> {
    }

    static class Sub extends Mid<String> {
    }

    /**
     * Writes the body into an okio Buffer and reads it back as UTF-8, so the assertions can
     * compare the part contents as text.
     */
    private static String text(RequestBody body) throws Exception {
        Buffer buffer = new Buffer();
        body.writeTo(buffer);
        return buffer.readUtf8();
    }

    @Test
    public void apiParseRules() throws Exception {
        // The test expects these to be the live maps that parsing reads, since it edits them in
        // place, and clears them so state from other tests on the singleton cannot leak in.
        Map<String, String> defaults = HttpDataSource.getInstance().getDefaultParam();
        Map<String, String> privates = HttpDataSource.getInstance().getPrivateDefaultParam();
        defaults.clear();
        privates.clear();
        defaults.put("shared", "default");
        defaults.put("appId", "d");
        Map<String, String> map = ZNApiParseFactory.parseRequestMap(new Api());
        assertEquals("", map.get("must"));
        assertFalse(map.containsKey("optional") || map.containsKey("none"));
        assertEquals(MD5.getMD5MessageDigest("secret"), map.get("pwd"));
        // The stub b_2 makes its own key pair, so its private key is read by reflection to decrypt
        // the card value.
        Field pair = b_2.class.getDeclaredField("keyPair");
        pair.setAccessible(true);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, ((KeyPair) pair.get(b_2.b())).getPrivate());
        // Base64 flag 0 is DEFAULT, which also accepts the NO_WRAP output from b_2.a.
        assertEquals(MD5.getMD5MessageDigest("6222"), new String(rsa.doFinal(Base64.decode(map.get("card"), 0)), "UTF-8"));
        assertEquals("field", map.get("shared"));
        assertEquals("d", map.get("appId"));

        Map<String, RequestBody> bodies = ZNApiParseFactory.getRequestBodyMap(new Api());
        assertTrue(bodies.containsKey("must"));
        assertFalse(bodies.containsKey("optional"));
        assertEquals("default", text(bodies.get("shared")));

        privates.put("p", "1");
        map = ZNApiParseFactory.parseRequestMap(new Api());
        assertEquals("1", map.get("p"));
        assertFalse(map.containsKey("appId"));
        map = ZNApiParseFactory.parseRequestMap(new Plain());
        assertEquals("d", map.get("appId"));
        assertFalse(map.containsKey("p"));
        // Empties the private defaults again so that later calls and other tests see the original
        // empty state.
        privates.clear();

        assertEquals("{\"a\":1}", text(ZNApiParseFactory.getRequestJsonBody(new Api())));
        assertEquals("{}", text(ZNApiParseFactory.getRequestJsonBody(new Plain())));
        assertEquals(Arrays.asList(String.class, Integer.class), ZNApiParseFactory.getTypeArguments(Base.class, Sub.class));
    }

    @Test
    public void logLinesReachTheLogFolderBetweenInitAndClose() throws Exception {
        // Marks external storage as mounted so that getLogcatDir resolves under the external
        // storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = LogcatDirHelper.getLogcatDir();
        assertTrue(dir.isDirectory());
        assertTrue(dir.getPath().startsWith(Environment.getExternalStorageDirectory().getPath() + "/"));
        // With debug off, the d line is expected to be dropped while the i, w and e lines are
        // kept.
        ZNLog.setIsDebug(false);
        ZNLog.init();
        ZNLog.i("T", "info-line");
        ZNLog.w("T", "warn-line");
        ZNLog.e("T", "error-line");
        ZNLog.d("T", "debug-line");
        ZNLog.closeLog();
        ZNLog.e("T", "after-close");
        StringBuilder log = new StringBuilder();
        // Log file names carry the current day, so every file in the folder is read instead of one
        // fixed name.
        for (File file : dir.listFiles()) {
            log.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        }
        assertTrue(log.toString(), log.indexOf("info-line") >= 0 && log.indexOf("warn-line") >= 0 && log.indexOf("error-line") >= 0);
        assertFalse(log.indexOf("debug-line") >= 0 || log.indexOf("after-close") >= 0);
    }

    @Test
    public void clearRegularDropsExpiredThenAllButNewest() throws Exception {
        File dir = Files.createTempDirectory("clear").toFile();
        long now = System.currentTimeMillis();
        File[] files = new File[4];
        for (int i = 0; i < 4; i++) {
            files[i] = new File(dir, "f" + i);
            assertTrue(files[i].createNewFile());
            // Gives f0..f3 ages of 3, 2, 1 and 0 minutes.
            files[i].setLastModified(now - (3 - i) * 60_000L);
        }
        // The cutoff is 2.5 minutes ago, so only f0 (3 minutes) is expired; because f2 and f3
        // still exist at the end, a keep count of 0 trims nothing by count here.
        FileStorage.clearRegular(dir, 0, now - 150_000L);
        assertFalse(files[0].exists());
        assertTrue(files[1].exists());
        // A folder whose listFiles returns null must not throw, and f1 must survive even though a
        // count of 2 would otherwise remove it.
        FileStorage.clearRegular(new File(dir.getPath()) {
            @Override
            public File[] listFiles() {
                return null;
            }
        }, 2, 0);
        assertTrue(files[1].exists());
        // Three files remain and the count is 2, so the oldest, f1, goes and f2 and f3 stay.
        FileStorage.clearRegular(dir, 2, 0);
        assertFalse(files[1].exists());
        assertTrue(files[2].exists() && files[3].exists());
    }
}
