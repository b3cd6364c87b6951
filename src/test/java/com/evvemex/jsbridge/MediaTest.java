/*
 * Drives the bridge handlers for camera capture, image picking, the album page, the video page and
 * the rejulatory calls from a WebPage loaded off a local AppServer, and checks what each handler
 * starts and what answer reaches the page. Every test begins in setUp, which starts the server on
 * port 18931, registers the Media provider under the "media" authority and opens a WebPage whose
 * BridgeWebView all the helpers share. Asynchronous handlers are driven by send, which posts a
 * page message under a fresh callback id, and by answer, which idles the main looper and polls the
 * recorded messages until a response with that id appears. Results of started activities are fed
 * back by hand through Robolectric's shadows. tearDown stops the server and empties FileProvider's
 * static root cache.
 */
package com.evvemex.jsbridge;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static com.evvemex.jsbridge.BridgeTestSupport.bridgeOf;
import static com.evvemex.jsbridge.BridgeTestSupport.call;
import static com.evvemex.jsbridge.BridgeTestSupport.messages;
import static com.evvemex.jsbridge.BridgeTestSupport.pageCall;
import static com.evvemex.jsbridge.BridgeTestSupport.pageSend;
import static com.evvemex.jsbridge.StartAppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.evvemex.jsbridge.page.AlbumActivity;
import com.evvemex.jsbridge.page.VideoActivity;
import com.evvemex.jsbridge.page.WaterMark;
import com.evvemex.jsbridge.page.WebPage;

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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import stubserver.AppServer;

/** Camera/album, the album page, the video page, the regulatory SDK. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public class MediaTest {

    /**
     * The Robolectric application, used for granting permissions, the package manager, the cache
     * folder and the content resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AppServer server;
    private WebPage page;
    /**
     * Bridge view of page: send, answer and the synchronous call helper all go through it, and
     * answers are looked up in its recorded messages.
     */
    private BridgeWebView web;
    /**
     * Counter behind the callback ids made by send: the first call yields "m1" and the next "m2",
     * so ids never repeat within a test.
     */
    private int ids;

    /** Test-only stand-in for the system's media provider: one table of image rows. */
    public static class Media extends ContentProvider {
        /**
         * In-memory database opened in onCreate; setUp registers a new provider instance for each
         * test, so every test starts with an empty table.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path makes SQLite open an in-memory database that lives only as long as this
            // object.
            db = SQLiteDatabase.create(null);
            // Columns other than _id have no declared type, so SQLite stores whatever the
            // ContentValues hold; the names match MediaStore columns, such as _data for the file
            // path.
            db.execSQL("create table m(_id integer primary key,_data,_size,_display_name,mime_type,date_modified)");
            return true;
        }

        @Override
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            String id = u.getLastPathSegment();
            // A digit-only segment returns the row with that _id and ignores the caller's
            // selection and sort order; any other URI runs the caller's selection, arguments and
            // order over the whole table.
            return TextUtils.isDigitsOnly(id) ? db.query("m", p, "_id=?", new String[]{id}, null, null, null)
                    : db.query("m", p, s, a, null, null, o);
        }

        @Override
        public Uri insert(Uri u, ContentValues v) {
            // Appends the new row id to the given URI, so the first image inserted into
            // EXTERNAL_CONTENT_URI comes back ending in /1, and later queries on that URI take the
            // digit branch of query.
            return ContentUris.withAppendedId(u, db.insert("m", null, v));
        }

        /**
         * No test needs types, deletes or updates, so these three methods report nothing and
         * change no rows.
         */
        @Override
        public String getType(Uri u) {
            return null;
        }

        @Override
        public int delete(Uri u, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The fixed port 18931 is written directly into the page and video URLs in this class; the
        // server is started from stubs/server/data.json.
        server = AppServer.start(18931, new File("stubs/server/data.json"));
        // Registers Media under "media", the authority that MediaStore URIs use, so resolver calls
        // on MediaStore.Images.Media.EXTERNAL_CONTENT_URI, from image() and from the handlers,
        // land in this table.
        Robolectric.setupContentProvider(Media.class, "media");
        // setup() takes the activity through create, start and resume, so its web view exists
        // before bridgeOf looks it up.
        page = Robolectric.buildActivity(WebPage.class, new Intent(app, WebPage.class)
                .putExtra("url", "http://127.0.0.1:18931/page/index.html")).setup().get();
        web = bridgeOf(page.findViewById(R.id.webView));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Runs after every test because getImage repoints external storage, and roots cached for
        // that folder must not carry over into another test.
        clearFileProviderRoots();
    }

    /** FileProvider caches its roots statically: another test's temp folders must not stay there. */
    private static void clearFileProviderRoots() throws Exception {
        // Reads FileProvider's private static cache by reflection; the lookup throws
        // NoSuchFieldException if no field of that name exists.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** A page call whose answer comes later: returns its callback id. */
    private String send(String name, String data) throws Exception {
        String id = "m" + (++ids);
        // The message has the shape a page posts: the handler name, the data as a JSON string
        // rather than a nested object, and the callback id that the native side echoes back as
        // responseId.
        pageSend(web, new JSONObject().put("handlerName", name).put("data", data).put("callbackId", id).toString());
        // Runs the main-looper work the message queued, so any activity the handler starts is
        // visible to shadowOf(page) as soon as send returns.
        shadowOf(getMainLooper()).idle();
        return id;
    }

    private JSONObject answer(String id) throws Exception {
        // Up to 500 rounds of 20 ms, about ten seconds in total, to cover handlers that finish on
        // background threads, such as uploads to the server.
        for (int i = 0; i < 500; i++) {
            // Each round idles the main looper first, so callbacks posted from those threads are
            // delivered before the messages are scanned.
            shadowOf(getMainLooper()).idle();
            for (JSONObject m : messages(web)) {
                // responseData is itself a JSON string, so it is parsed a second time; the first
                // message whose responseId matches is the one returned.
                if (id.equals(m.optString("responseId"))) return new JSONObject(m.getString("responseData"));
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no answer");
    }

    private static File jpeg(File f) throws Exception {
        try (OutputStream o = new FileOutputStream(f)) {
            // A 4x4 bitmap compressed at quality 80 gives a small but decodable JPEG, so handlers
            // that read or upload the file get real image bytes.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, o);
        }
        return f;
    }

    private Uri image(String name) throws Exception {
        ContentValues v = new ContentValues();
        // Writes the file into the app cache folder and stores its path as _data; the pick case in
        // getImage expects exactly this path back.
        v.put(MediaStore.Images.Media.DATA, jpeg(new File(app.getCacheDir(), name)).getPath());
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        return app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    @Test
    public void getImage() throws Exception {
        // No permissions are granted yet, so the camera request is refused with 403.
        String refused = send("getImage", "{\"type\":0,\"imageType\":\"1\"}");
        assertEquals(403, answer(refused).getInt("code"));
        // The refusal must reach the page exactly once.
        assertEquals(1, messages(web).stream().filter(m -> refused.equals(m.optString("responseId"))).count());
        // type 3 is neither camera (0) nor album (1), and the synchronous call answers 400
        // straight away.
        assertEquals(400, new JSONObject(call(web, "getImage", "{\"type\":3}")).getInt("code"));

        // Grants the permissions the camera path asks for and marks external storage as mounted,
        // so the capture intent can be built.
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // On a device DCIM lies in the external storage root; Robolectric keeps them apart.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The public directory has just changed, so roots that FileProvider cached for the earlier
        // paths are dropped before the handler builds its output URI.
        clearFileProviderRoots();
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Robolectric's package manager resolves no camera by default, so this registers one
        // activity that answers ACTION_IMAGE_CAPTURE.
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Implicit activity intents match only filters that carry CATEGORY_DEFAULT; without it the
        // capture intent would resolve to no activity.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);

        // imageType "2" with an authorization token: the captured photo is uploaded, and the
        // upload's answer is returned to the page.
        String id = send("getImage", "{\"type\":0,\"imageType\":\"2\",\"authorization\":\"t\"}");
        IntentForResult capture = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // No camera app runs, so the test writes the photo itself to the DCIM file named by the
        // last segment of the output URI, as a camera would.
        File photo = jpeg(new File(dcim, out.getLastPathSegment()));
        // The result intent is empty, as from a camera that saves to EXTRA_OUTPUT, so the handler
        // has only the output URI to work from.
        shadowOf(page).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        JSONObject up = answer(id);
        assertEquals(200, up.getInt("code"));
        // data holds the server's answer as a JSON string; the first entry of its own data array
        // names the photo.
        assertEquals(photo.getName(), new JSONObject(up.getString("data")).getJSONArray("data").getJSONObject(0).getString("name"));
        // Equal lengths show that the whole file reached the server's upload folder.
        assertEquals(photo.length(), new File(server.uploadDir(), photo.getName()).length());

        // imageType "1" means no upload: the answer is the local path of the output file.
        id = send("getImage", "{\"type\":0,\"imageType\":\"1\"}");
        capture = shadowOf(page).getNextStartedActivityForResult();
        out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(page).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        // No photo is written this time, and the answer is still the absolute path under DCIM.
        assertEquals(new File(dcim, out.getLastPathSegment()).getAbsolutePath(), answer(id).getString("data"));

        // type 1 picks from the album; the picked URI is a Media row.
        Uri picked = image("p.jpg");
        id = send("getImage", "{\"type\":1,\"imageType\":\"1\"}");
        IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // p.jpg's path is what image() stored as _data, so the handler resolved the picked URI
        // through the digit branch of query.
        assertEquals(new File(app.getCacheDir(), "p.jpg").getPath(), answer(id).getString("data"));
    }

    /**
     * Opens the album page with the intent the bridge started, selects the first two rows and taps
     * finish; callers then check whether the page finished.
     */
    private AlbumActivity pickTwo(IntentForResult open) throws Exception {
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, open.intent).setup().get();
        RecyclerView list = album.findViewById(R.id.list);
        // Rows are bound asynchronously, so both provider images must be on screen before they can
        // be clicked.
        waitFor(() -> list.getChildCount() == 2);
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        album.findViewById(R.id.finish).performClick();
        return album;
    }

    @Test
    public void pageAlbum() throws Exception {
        // The album needs read and write storage; a.jpg and b.jpg become the two rows that pickTwo
        // selects.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        image("a.jpg");
        image("b.jpg");
        String id = send("page.album", "{\"count\":2,\"authorization\":\"token\"}");
        IntentForResult open = shadowOf(page).getNextStartedActivityForResult();
        // count and authorization from the page data reach the album as intent extras.
        assertEquals(2, open.intent.getIntExtra("count", 0));
        assertEquals("token", open.intent.getStringExtra("authorization"));
        AlbumActivity album = pickTwo(open);
        // The album finishes only after its uploads, and waitFor blocks until it does.
        waitFor(album::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        // The listing is sorted because File.list gives no fixed order; both picked images reached
        // the server.
        String[] stored = server.uploadDir().list();
        Arrays.sort(stored);
        assertEquals("[a.jpg, b.jpg]", Arrays.toString(stored));
        // The album's result is handed back to the page by hand; Robolectric does not return
        // results between activities.
        shadowOf(page).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(album).getResultIntent());
        JSONObject done = answer(id);
        assertEquals(200, done.getInt("code"));
        // The answer lists both uploads.
        assertEquals(2, new JSONObject(done.getString("data")).getJSONArray("data").length());

        // With empty data the album still opens, but with no count extra at all.
        send("page.album", "");
        assertFalse(shadowOf(page).getNextStartedActivityForResult().intent.hasExtra("count"));

        // With count but no authorization the uploads fail: a toast shows the failure text, and
        // the album stays open with no result set.
        send("page.album", "{\"count\":2}");
        album = pickTwo(shadowOf(page).getNextStartedActivityForResult());
        waitFor(() -> ShadowToast.showedToast("图片上传失败"));
        assertTrue(ShadowToast.showedToast("图片上传失败"));
        assertFalse(album.isFinishing());
        assertNull(shadowOf(album).getResultIntent());
    }

    @Test
    public void pageVideo() throws Exception {
        // page.video answers 200 at once and starts VideoActivity without asking for a result.
        JSONObject opened = new JSONObject(call(web, "page.video",
                "{\"url\":\"http://127.0.0.1:18931/page/v.html\",\"title\":\"t\",\"mark\":\"m\"}"));
        assertEquals(200, opened.getInt("code"));
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals("http://127.0.0.1:18931/page/v.html", intent.getStringExtra(VideoActivity.WEB));
        assertEquals("t", intent.getStringExtra(VideoActivity.TITLE));
        assertEquals("m", intent.getStringExtra(VideoActivity.MARK));

        // The video page has its own bridge web view, separate from web, so all video.* calls go
        // through side.
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        BridgeWebView side = bridgeOf(video.findViewById(R.id.webView));
        // Opening a video answers 200 and also pushes a start notice to the page; the notice sits
        // inside a JSON string, hence the escaped quotes.
        assertEquals(200, new JSONObject(call(side, "video.open", "{\"video\":\"http://127.0.0.1:18931/v.mp4\"}")).getInt("code"));
        assertTrue(messages(side).toString().contains("{\\\"action\\\":\\\"start\\\"}"));
        View play = video.findViewById(R.id.play);
        // After the start, tapping play sends a pause notice through the page call video.notice.
        play.performClick();
        assertEquals("{\"action\":\"pause\"}", pageCall(side, "video.notice").getString("data"));
        // Data without a video field, or empty data, gives 500.
        assertEquals(500, new JSONObject(call(side, "video.open", "{}")).getInt("code"));
        assertEquals(500, new JSONObject(call(side, "video.open", "")).getInt("code"));
        // The data of video.time is a JSON string holding both duration and current.
        JSONObject time = new JSONObject(new JSONObject(call(side, "video.time", "{}")).getString("data"));
        assertTrue(time.has("duration") && time.has("current"));
        // The full button switches the page to landscape.
        video.findViewById(R.id.full).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, video.getRequestedOrientation());
    }

    /**
     * Native graphics mode gives real text measurement and real pixels, and both the width check
     * and the pixel scan depend on them.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void videoWatermarkSpacesByLongestLineAndCoversTallView() throws Exception {
        Intent intent = new Intent(app, VideoActivity.class).putExtra(VideoActivity.MARK, "ab\nabcdef");
        WaterMark water = Robolectric.buildActivity(VideoActivity.class, intent).setup().get().findViewById(R.id.water);
        // textWidth is private, so it is read by reflection to compare widths across marks.
        Field width = WaterMark.class.getDeclaredField("textWidth");
        width.setAccessible(true);
        int twoLines = width.getInt(water);
        water.setMark("abcdef");
        // "ab\nabcdef" and "abcdef" measure the same, so the spacing follows the longest line
        // rather than the whole text or the first line.
        assertEquals(width.getInt(water), twoLines);

        // A 100x1000 view is far taller than a single row of the mark.
        water.layout(0, 0, 100, 1000);
        Bitmap bitmap = Bitmap.createBitmap(100, 1000, Bitmap.Config.ARGB_8888);
        water.draw(new Canvas(bitmap));
        boolean marked = false;
        // Scans only the bottom quarter, rows 750 to 999; any non-transparent pixel there shows
        // that the mark repeats down the full height and is not drawn once at the top.
        for (int y = 750; y < 1000; y++) {
            for (int x = 0; x < 100; x++) marked |= bitmap.getPixel(x, y) != 0;
        }
        assertTrue(marked);
    }

    private JSONObject rj(String name, String data) throws Exception {
        // Prefixes the handler name with "rejulatory." and parses the synchronous answer.
        return new JSONObject(call(web, "rejulatory." + name, data));
    }

    @Test
    public void rejulatory() throws Exception {
        String check = "{\"courseId\":\"c\",\"appId\":\"a\",\"appKey\":\"k\"}";
        // release answers 200 even before init.
        assertEquals(200, rj("release", "{}").getInt("code"));
        // Empty data fails with 500 for init, user and check alike.
        for (String name : new String[]{"init", "user", "check"}) assertEquals(500, rj(name, "").getInt("code"));
        // A complete check made before init and user does not succeed.
        assertTrue(rj("check", check).getInt("code") != 200);
        // Without courseId, check fails with the course-ID message even before init, so that field
        // is validated first.
        JSONObject noCourse = rj("check", "{\"appId\":\"a\",\"appKey\":\"k\"}");
        assertEquals(500, noCourse.getInt("code"));
        assertEquals("课程ID不能为空", noCourse.getString("message"));
        // init succeeds with appId alone.
        assertEquals(200, rj("init", "{\"appId\":\"a\"}").getInt("code"));
        // cardType 3 is refused with the card-type message; cardType 2 on the next line is
        // accepted.
        JSONObject bad = rj("user", "{\"cardType\":3,\"user\":\"u\",\"cardId\":\"1\"}");
        assertEquals(500, bad.getInt("code"));
        assertEquals("证件类型错误", bad.getString("message"));
        assertEquals(200, rj("user", "{\"cardType\":2,\"user\":\"u\",\"cardId\":\"1\"}").getInt("code"));
        // Once init and user are done, check succeeds and echoes courseId in data.
        JSONObject ok = rj("check", check);
        assertEquals(200, ok.getInt("code"));
        assertEquals("c", ok.getJSONObject("data").getString("courseId"));
        // release still answers 200 afterwards.
        assertEquals(200, rj("release", "{}").getInt("code"));
    }
}
