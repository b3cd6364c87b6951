/*
 * Tests bridge handlers one by one inside a WebPage activity, sending each request as the page
 * script does and reading the JSON answer with its code, message and data. ask() waits for the
 * answer to a call. post() and answer() split that into two steps for handlers that reply only
 * after an activity result or another later step. Those two helpers share the fixed callback id
 * "later". The Android services the handlers use are set up per test through Robolectric shadows.
 * A small ContentProvider registered under the contacts authority serves contact rows.
 */
package com.evvemex.jsbridge;

import static com.evvemex.jsbridge.BridgeTestSupport.bridgeOf;
import static com.evvemex.jsbridge.BridgeTestSupport.call;
import static com.evvemex.jsbridge.BridgeTestSupport.messages;
import static com.evvemex.jsbridge.BridgeTestSupport.pageSend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.evvemex.jsbridge.page.LoadDialog;
import com.evvemex.jsbridge.page.WebPage;
import com.evvemex.jsbridge.util.SignUtils;
import com.evvemex.jsbridge.util.Sps;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Bridge handlers, each called as a page of a WebPage calls it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public class HandlersTest {

    /**
     * Base64 image data sent as the image field to notice.album.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    private Application app;
    private WebPage activity;
    private BridgeWebView web;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(WebPage.class, new Intent(app, WebPage.class)
                .putExtra(WebPage.URL, "http://127.0.0.1:18931/index.html")).setup().get();
        web = bridgeOf(activity.findViewById(R.id.webView));
    }

    /**
     * When no answer arrives, call returns null, and this parse then fails the test instead of
     * returning an empty object.
     */
    private JSONObject ask(String handler, String data) throws Exception {
        return new JSONObject(call(web, handler, data));
    }

    /** Sends a call whose answer comes later (see answer()). */
    private void post(String handler, String data) throws Exception {
        // Every post uses the same callbackId, and answer() returns the first reply carrying it,
        // so a test should post at most once.
        pageSend(web, new JSONObject().put("handlerName", handler).put("data", data).put("callbackId", "later").toString());
        // Idles the main looper once so the handler runs, but unlike ask it does not wait for a
        // reply.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject answer() throws Exception {
        // Scans oldest first and returns null when the handler has not answered yet.
        for (JSONObject m : messages(web)) {
            if ("later".equals(m.optString("responseId"))) return new JSONObject(m.getString("responseData"));
        }
        return null;
    }

    private ShadowPackageManager pm() {
        return shadowOf(app.getPackageManager());
    }

    /** The contacts provider: two phone rows; a row uri (.../phones/N) gives row N. */
    public static class Contacts extends ContentProvider {
        /**
         * Two rows of name and phone, returned in this order.
         */
        private static final String[][] ROWS = {{"张三", "13800000001"}, {"李四", "13800000002"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < ROWS.length; i++) {
                String id = uri.getLastPathSegment();
                // The last path segment selects the rows: "phones" gives both, "1" or "2" gives
                // that single row, and anything else gives none. For example, Phone.CONTENT_URI
                // with "1" appended yields only the first row.
                if ("phones".equals(id) || String.valueOf(i + 1).equals(id)) cursor.addRow(ROWS[i]);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private void contactsProvider() {
        // Registering under ContactsContract.AUTHORITY makes contacts URIs resolve to the Contacts
        // provider above.
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(Contacts.class).create(info);
    }

    @Test
    public void systemInfo() throws Exception {
        JSONObject data = ask("system.info", "{}").getJSONObject("data");
        // Only the presence of these keys is checked, since their values depend on the Robolectric
        // device.
        for (String key : new String[]{"os", "imei", "brand", "model", "osvers", "sdkIni", "appvercode", "product"}) {
            assertTrue(key, data.has(key));
        }
        android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // display is width*height in pixels; for example, a 320 by 470 screen gives "320*470".
        assertEquals(dm.widthPixels + "*" + dm.heightPixels, data.getString("display"));
        assertEquals("com.evvemex.jsbridge", data.getString("appname"));
    }

    @Test
    public void contactsGetsAllPhoneRowsOr403() throws Exception {
        contactsProvider();
        // Without READ_CONTACTS the handler answers 403.
        assertEquals(403, ask("contacts.gets", "{}").getInt("code"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        JSONArray list = ask("contacts.gets", "{}").getJSONArray("data");
        assertEquals(2, list.length());
        // Index 1 holds the second ROWS entry, which shows that rows come back in cursor order.
        assertEquals("李四", list.getJSONObject(1).getString("name"));
        assertEquals("13800000002", list.getJSONObject(1).getString("phone"));
    }

    @Test
    public void contactsOpenBringsPickedRow() throws Exception {
        contactsProvider();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        post("contacts.open", "{}");
        // contacts.open must start a pick of a phone entry before it answers; the result returned
        // below chooses row 1.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(Phone.CONTENT_TYPE, pick.intent.getType());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "1")));
        // The answer is produced on the main looper after the result arrives, so it appears only
        // once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject data = answer().getJSONObject("data");
        assertEquals("张三", data.getString("name"));
        assertEquals("13800000001", data.getString("phone"));
    }

    @Test
    public void nativeStorageKeepsJsonTypes() throws Exception {
        String[] values = {"5", "{\"a\":[1]}", "\"x\""};
        // Numbers, objects and strings each come back with their JSON type. A string is quoted
        // again before comparing: storing "x" gets back the Java string x, which quote turns into
        // "x".
        for (String value : values) {
            ask("nativeStorage.set", "{\"key\":\"k\",\"value\":" + value + "}");
            Object data = ask("nativeStorage.get", "{\"key\":\"k\"}").get("data");
            assertEquals(value, data instanceof String ? JSONObject.quote((String) data) : data.toString());
        }
        assertEquals(200, ask("nativeStorage.remove", "{\"key\":\"k\"}").getInt("code"));
        JSONObject gone = ask("nativeStorage.get", "{\"key\":\"k\"}");
        assertEquals(200, gone.getInt("code"));
        // After remove, get still answers 200, but with null data.
        assertTrue(gone.isNull("data"));
    }

    @Test
    public void signStringFollowsParamsAndKey() throws Exception {
        // sign.string signs with the stored key, so setting the key first fixes the expected
        // value.
        Sps.putEnsignkey(app, "k1");
        String sign = ask("sign.string", "{\"b\":\"2\",\"a\":\"x\"}").getString("data");
        Map<String, Object> params = new HashMap<>();
        params.put("a", "x");
        params.put("b", "2");
        // Matching SignUtils.sign on the same params means the handler signs the fields sorted by
        // key, here the MD5 of a=x&b=2&key=k1.
        assertEquals(SignUtils.sign(params), sign);
        // Reordered fields give the same signature because the params are sorted before signing.
        assertEquals(sign, ask("sign.string", "{\"a\":\"x\",\"b\":\"2\"}").getString("data"));
        Sps.putEnsignkey(app, "k2");
        // Changing only the stored key changes the signature.
        assertNotEquals(sign, ask("sign.string", "{\"a\":\"x\",\"b\":\"2\"}").getString("data"));
    }

    @Test
    public void pageReloadReloadsWebView() throws Exception {
        ShadowWebView shadow = shadowOf(web);
        int before = shadow.getReloadInvocations();
        post("page.reload", "{}");
        // post is used because only the single reload matters here, not the answer.
        assertEquals(before + 1, shadow.getReloadInvocations());
    }

    @Test
    public void installedSeesWeChat() throws Exception {
        // platformType 0 looks for the package com.tencent.mm and reports 0 until that package is
        // installed in the shadow package manager.
        assertEquals(0, ask("installed", "{\"platformType\":0}").getJSONObject("data").getInt("installed"));
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        pm().installPackage(info);
        assertEquals(1, ask("installed", "{\"platformType\":0}").getJSONObject("data").getInt("installed"));
    }

    @Test
    public void pushTokenIsBoundWhenAppStartsAndEmptyKeyIsRefused() throws Exception {
        // A token is already stored once the activity is up, and system.info reports the same
        // value as deviceId.
        String token = ask("push.token", "{}").getJSONObject("data").getString("deviceToken");
        assertFalse(token.isEmpty());
        assertEquals(token, ask("system.info", "{}").getJSONObject("data").getString("deviceId"));

        // commit, not apply, so the file is empty before init runs.
        app.getSharedPreferences("jsbridge", Context.MODE_PRIVATE).edit().clear().commit();
        // Re-running init on the cleared file with "" as its third argument stores no token, so
        // push.token answers with a null deviceToken.
        JsBridge.init(app, JsBridge.url, "", JsBridge.WeChatAppKey);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ask("push.token", "{}").getJSONObject("data").isNull("deviceToken"));
    }

    @Test
    public void pageToastShowsAndDismissesLoading() throws Exception {
        // show "1" opens a LoadDialog, and show "0" dismisses that same dialog; data that is not
        // JSON gives 500.
        assertEquals(200, ask("page.toast", "{\"show\":\"1\"}").getInt("code"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoadDialog);
        assertTrue(dialog.isShowing());
        assertEquals(200, ask("page.toast", "{\"show\":\"0\"}").getInt("code"));
        assertFalse(dialog.isShowing());
        assertEquals(500, ask("page.toast", "not json").getInt("code"));
    }

    @Test
    public void noticeAlbumSavesImage() throws Exception {
        // Makes Robolectric's BitmapFactory reject bytes it cannot decode, so the bad image below
        // fails.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        String png = "{\"name\":\"a\",\"image\":\"" + PNG + "\"}";
        // Without WRITE_EXTERNAL_STORAGE the handler refuses with 403.
        assertEquals(403, ask("notice.album", png).getInt("code"));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the gallery file of the first row Robolectric's resolver inserts
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), file);
        // A non-empty captured stream afterwards proves that the decoded image was written to the
        // gallery row.
        JSONObject saved = ask("notice.album", png);
        assertEquals(200, saved.getInt("code"));
        assertEquals("成功保存到相册", saved.getString("message"));
        assertTrue(file.size() > 0);
        // Image data the decoder rejects gives 500 with the failure message.
        JSONObject bad = ask("notice.album", "{\"name\":\"a\",\"image\":\"bm90IGFuIGltYWdl\"}");
        assertEquals(500, bad.getInt("code"));
        assertEquals("图片保存失败", bad.getString("message"));
    }

    @Test
    public void netStatusFollowsActiveNetwork() throws Exception {
        assertEquals(200, ask("net.status", "{}").getInt("code"));
        // With no active network, net.status answers 500; the default shadow has one, which gives
        // the 200 above.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(500, ask("net.status", "{}").getInt("code"));
    }

    @Test
    public void openedLaunchesPartnerApp() throws Exception {
        // With no launcher activity registered for the platform's package, opened answers 400.
        JSONObject absent = ask("opened", "{\"platformType\":1}");
        assertEquals(400, absent.getInt("code"));
        assertEquals("指定应用未安装", absent.getString("message"));
        ComponentName main = new ComponentName("com.abcd.psy", "com.abcd.psy.Main");
        pm().addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN and LAUNCHER filter makes this activity the package's launch entry, which the
        // handler then starts.
        pm().addIntentFilterForActivity(main, filter);
        assertEquals(200, ask("opened", "{\"platformType\":1}").getInt("code"));
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void appSwitchesLauncherAlias() throws Exception {
        PackageManager pm = app.getPackageManager();
        ComponentName alias = new ComponentName(app, "cn.com.newvane.edu.alias1");
        ComponentName tab = new ComponentName(app, "com.evvemex.jsbridge.page.BottomTabTemplatePage");
        // app 1 enables the alias component and disables the tab page.
        assertEquals(200, ask("app", "{\"app\":1}").getInt("code"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(tab));
        // An empty request switches back: the alias is disabled and the tab page enabled.
        ask("app", "");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(tab));
    }

    @Test
    public void downloadEnqueuesCheckedName() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String url = "http://127.0.0.1:18931/download/a.apk";
        assertEquals(200, ask("download", "{\"url\":\"" + url + "\",\"name\":\"a.apk\"}").getInt("code"));
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(url, shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        // A name containing ../ is refused with the "name不合法" message.
        JSONObject escape = ask("download", "{\"url\":\"" + url + "\",\"name\":\"../x\"}");
        assertEquals("name不合法", escape.getString("message"));
        JSONObject noUrl = ask("download", "{\"name\":\"a.apk\"}");
        assertEquals(500, noUrl.getInt("code"));
        assertEquals("url不能为空", noUrl.getString("message"));
        // Empty data is treated the same as a missing url.
        assertEquals("url不能为空", ask("download", "").getString("message"));
        // Still one request, because none of the refused downloads reached the DownloadManager.
        assertEquals(1, shadowOf(dm).getRequestCount());
    }
}
