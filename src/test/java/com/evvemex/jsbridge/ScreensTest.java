/*
 * Drives the app's screens under Robolectric against an AppServer on port 18931. The server is fed
 * a copy of stubs/server/data.json whose advert entry is swapped for each test's JSON members.
 * Tests launch the app, or build BottomTabTemplatePage and WebPage directly, then act on views and
 * bridge messages and wait on the main looper through StartAppTest.waitFor. setUp zeroes the
 * static splash count, and tearDown restores RxJava's schedulers and stops the server so the next
 * test can bind the same port.
 */
package com.evvemex.jsbridge;

import static com.evvemex.jsbridge.BridgeTestSupport.bridgeOf;
import static com.evvemex.jsbridge.BridgeTestSupport.call;
import static com.evvemex.jsbridge.BridgeTestSupport.pageCall;
import static com.evvemex.jsbridge.StartAppTest.launch;
import static com.evvemex.jsbridge.StartAppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.evvemex.jsbridge.page.AdActivity;
import com.evvemex.jsbridge.page.BottomTabTemplatePage;
import com.evvemex.jsbridge.page.ProtocolDialog;
import com.evvemex.jsbridge.page.UpdateDialog;
import com.evvemex.jsbridge.page.WebPage;
import com.evvemex.jsbridge.util.Sps;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import stubserver.AppServer;

/** Splash advert, forced update, consent dialog, tab bar, WebPage. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public class ScreensTest {

    /**
     * Must match the port serve passes to AppServer.start, since the advert and update URLs built
     * from it are fetched from that server.
     */
    private static final String HOST = "http://127.0.0.1:18931/";

    /**
     * A fresh folder per test; newFile fails if the name already exists, so serve and serveUpdate
     * can each run only once per test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private AppServer server;
    private BaseApp app;

    @Before
    public void setUp() throws Exception {
        // A count of 0 makes the next launch show the splash; tests that skip it set 1 themselves.
        StartAppTest.setSplashCount(0);
        // Reports external storage as mounted; the update tests look for update.apk in the
        // external cache directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = (BaseApp) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Undoes the computation scheduler swap made by the splash test; left in place, countdowns
        // in later tests would wait on a TestScheduler nothing advances.
        RxJavaPlugins.reset();
        if (server != null) server.stop();
    }

    /** Serves stubs/server/data.json with its "advs" entry replaced by the given JSON members. */
    private void serve(String members) throws Exception {
        // Read from the working directory. The replace needs the exact text "advs": {} with that
        // spacing, or the data is served unchanged; since the whole member is replaced,
        // serveUpdate swaps advs for an update member and leaves no advs at all.
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8);
        File file = dir.newFile("data.json");
        Files.write(file.toPath(), data.replace("\"advs\": {}", members).getBytes(StandardCharsets.UTF_8));
        server = AppServer.start(18931, file);
    }

    /** Serves a forced update of an apk written beside the data file, announced with this md5 (null: its own). */
    private void serveUpdate(String md5) throws Exception {
        byte[] apk = "apk bytes".getBytes(StandardCharsets.UTF_8);
        Files.write(dir.newFile("app.apk").toPath(), apk);
        // The digest as a positive BigInteger printed as 32 zero-padded lower-case hex digits, so
        // a digest starting with byte 0x0a gives "0a…" rather than losing the leading zero.
        String own = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        serve("\"update\": {\"coerce\": true, \"url\": \"" + HOST + "download/app.apk\", \"md5\": \""
                + (md5 == null ? own : md5) + "\"}");
    }

    private static UpdateDialog shownUpdateDialog() throws Exception {
        // Looks only at the latest dialog: if another dialog opens after the update dialog, this
        // wait fails once waitFor's rounds run out.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog && ShadowDialog.getLatestDialog().isShowing());
        return (UpdateDialog) ShadowDialog.getLatestDialog();
    }

    private static int code(String answer) throws Exception {
        return new JSONObject(answer).getInt("code");
    }

    private static String startedClass(Activity activity) {
        // Pops the next recorded start, so a second call returns the start after it, or throws
        // when none is left.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splashAdvertCountsDownAndOpensAdvertPage() throws Exception {
        // Countdown ticks run on the computation scheduler, now this TestScheduler, so the label
        // changes only when the test advances clock; waitFor idles the looper but never moves it.
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        String url = HOST + "page/ad.html?showNavbar=true&title=ad";
        // One banner under advert key "2", plus a forced update without md5, so the update dialog
        // can be awaited once the splash closes.
        serve("\"advs\": {\"2\": [{\"bannerPicture\": \"" + HOST + "download/ad.png\", \"bannerUrl\": \"" + url
                + "\", \"bannerTitle\": \"广告\"}]}, \"update\": {\"coerce\": true, \"url\": \"" + HOST + "download/app.apk\"}");
        Activity main = launch();
        TextView jump = main.findViewById(R.id.tvJump);
        waitFor(() -> jump.getVisibility() == View.VISIBLE);
        for (String text : new String[]{"5 跳过", "4 跳过"}) {
            clock.advanceTimeBy(1, TimeUnit.SECONDS);
            waitFor(() -> text.contentEquals(jump.getText()));
        }

        main.findViewById(R.id.ivAdvert).performClick();
        Intent ad = shadowOf(main).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals(url, ad.getStringExtra("url"));
        assertEquals("main", ad.getStringExtra("backToPage"));
        // Robolectric only records started intents, so the advert page is built from that intent
        // by hand.
        AdActivity page = Robolectric.buildActivity(AdActivity.class, ad).setup().get();
        // With backToPage "main", the back button is expected to start BottomTabTemplatePage and
        // finish the advert page.
        page.findViewById(R.id.back).performClick();
        assertEquals(BottomTabTemplatePage.class.getName(), startedClass(page));
        assertTrue(page.isFinishing());

        // Skipping closes the splash, after which the forced update dialog from the served data is
        // expected.
        jump.performClick();
        waitFor(() -> main.findViewById(R.id.splash).getVisibility() == View.GONE);
        shownUpdateDialog();
    }

    @Test
    public void forcedUpdateDownloadsChecksMd5AndInstalls() throws Exception {
        // null announces the apk's own digest, so the check after download passes.
        serveUpdate(null);
        Activity main = launch();
        UpdateDialog dialog = shownUpdateDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.findViewById(R.id.cancel).getVisibility());
        TextView confirm = dialog.findViewById(R.id.confirm);
        // The first tap downloads, and the label turning to update_text_2 marks a finished
        // download; a second tap asks the system to install through an ACTION_VIEW intent with the
        // apk MIME type.
        confirm.performClick();
        waitFor(() -> app.getString(R.string.update_text_2).contentEquals(confirm.getText()));

        confirm.performClick();
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void protocolDeclineClosesAcceptIsStored() throws Exception {
        StartAppTest.setSplashCount(1);
        Activity first = launch();
        Dialog asked = ShadowDialog.getLatestDialog();
        assertTrue(asked instanceof ProtocolDialog && asked.isShowing());
        // Declining finishes the activity and stores nothing, so the next launch asks again with a
        // new dialog.
        asked.findViewById(R.id.no).performClick();
        assertTrue(first.isFinishing());

        launch();
        Dialog accepted = ShadowDialog.getLatestDialog();
        assertTrue(accepted instanceof ProtocolDialog && accepted != asked);
        accepted.findViewById(R.id.yes).performClick();
        assertFalse(accepted.isShowing());

        // No new dialog was shown: the latest one is still the accepted one, so the acceptance
        // persisted across launches.
        launch();
        assertSame(accepted, ShadowDialog.getLatestDialog());
    }

    private static WebViewContainer page(ViewPager2 pager, int position) {
        // ViewPager2's first child is its RecyclerView; the holder lookup returns null for a
        // position that is not laid out, so this works only for bound pages.
        return (WebViewContainer) ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static void hide(BridgeWebView web, int show) throws Exception {
        // Sent as if from the page script, with data as a JSON string; the looper is then idled so
        // posted UI changes land before the assertions.
        BridgeTestSupport.pageSend(web, new JSONObject().put("handlerName", "page.hide").put("data", "{\"show\":" + show + "}").toString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** BottomTabTemplatePage past its splash (a later launch in the process), tabs 甲 乙 丙 丁 from the stored menu. */
    private ActivityController<BottomTabTemplatePage> tabPage(Intent start) throws Exception {
        // A stored menu and a splash count of 1 act as a later launch in the same process, so no
        // splash or server is needed.
        Sps.putMenu(app, StartAppTest.menu("甲", "乙", "丙", "丁"));
        StartAppTest.setSplashCount(1);
        ActivityController<BottomTabTemplatePage> controller = Robolectric.buildActivity(BottomTabTemplatePage.class, start).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void tabBarSwitchesHidesAndNotifiesPages() throws Exception {
        ActivityController<BottomTabTemplatePage> controller = tabPage(null);
        BottomTabTemplatePage main = controller.get();
        ViewPager2 pager = main.findViewById(R.id.vp);
        View bar = main.findViewById(R.id.llBottomTabBar);
        BridgeWebView first = bridgeOf(page(pager, 0));

        // show 0 hides the tab bar and 1 shows it again; a call without show answers 500.
        hide(first, 0);
        assertEquals(View.GONE, bar.getVisibility());
        hide(first, 1);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(500, code(call(first, "page.hide", "{}")));

        // Tapping the centre button is expected to send viewWillAppear to the first page; tapping
        // the second tab sends switchTab with "甲", the first page's name, and moves the pager to
        // 1.
        main.findViewById(R.id.llCenter).performClick();
        assertNotNull(pageCall(first, "viewWillAppear"));

        main.findViewById(R.id.llArrange).performClick();
        assertEquals("甲", pageCall(first, "switchTab").getString("data"));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_wyzl_p).getVisibility());

        // INDEX 0 with REFRESH reloads the first page once; INDEX 3 alone moves the pager to the
        // last tab, and a pause and resume then send page.click to that page.
        controller.newIntent(new Intent(main, BottomTabTemplatePage.class).putExtra(BottomTabTemplatePage.INDEX, 0)
                .putExtra(BottomTabTemplatePage.REFRESH, true));
        assertEquals(1, shadowOf(first).getReloadInvocations());
        controller.newIntent(new Intent(main, BottomTabTemplatePage.class).putExtra(BottomTabTemplatePage.INDEX, 3));
        assertEquals(3, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().resume();
        assertNotNull(pageCall(bridgeOf(page(pager, 3)), "page.click"));
    }

    @Test
    public void laterLaunchAtAnotherTabNamesAndSelectsIt() throws Exception {
        // Starting at INDEX 2 is expected to select the third tab, llPrice, while the labels still
        // come from the stored menu.
        Intent start = new Intent(app, BottomTabTemplatePage.class).putExtra(BottomTabTemplatePage.INDEX, 2)
                .putExtra(BottomTabTemplatePage.REFRESH, true);
        BottomTabTemplatePage main = tabPage(start).get();
        assertEquals(Arrays.asList("甲", "乙", "丙", "丁"), StartAppTest.tabNames(main));
        assertTrue(((ViewGroup) main.findViewById(R.id.llPrice)).getChildAt(0).isSelected());
    }

    @Test
    public void pageClearEmptiesThePager() throws Exception {
        ViewPager2 pager = tabPage(null).get().findViewById(R.id.vp);
        assertEquals(200, code(call(bridgeOf(page(pager, 0)), "page.clear", "{}")));
        assertEquals(0, pager.getAdapter().getItemCount());
    }

    @Test
    public void webPageTitleBackInstallAndRefresh() throws Exception {
        String url = HOST + "page/index.html";
        WebPage plain = Robolectric.buildActivity(WebPage.class, new Intent(app, WebPage.class).putExtra(WebPage.URL, url)).setup().get();
        // Without show_title in the URL, the container's first child stays hidden.
        assertEquals(View.GONE, ((WebViewContainer) plain.findViewById(R.id.webView)).getChildAt(0).getVisibility());

        Intent intent = new Intent(app, WebPage.class).putExtra(WebPage.URL, url + "?show_title=true").putExtra("backToPage", "main");
        ActivityController<WebPage> controller = Robolectric.buildActivity(WebPage.class, intent).setup();
        WebViewContainer container = controller.get().findViewById(R.id.webView);
        assertEquals(View.VISIBLE, container.getChildAt(0).getVisibility());
        BridgeWebView web = bridgeOf(container);

        // The server starts only here and announces a fixed digest instead of the apk's own, so
        // the download is expected to fail its check.
        serveUpdate("00000000000000000000000000000000");
        assertEquals(200, code(call(web, "page.install", "{}")));
        UpdateDialog dialog = shownUpdateDialog();
        TextView confirm = dialog.findViewById(R.id.confirm);
        confirm.performClick();
        waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        // Progress reaches 100% before the failure, so the whole file was fetched; the file is
        // then deleted and the button reverts to update_text_1 for a retry.
        assertEquals("100%", ((TextView) dialog.findViewById(R.id.progress_text)).getText().toString());
        assertFalse(new File(app.getExternalCacheDir(), "update.apk").exists());
        assertEquals(app.getString(R.string.update_text_1), confirm.getText().toString());

        // page.refreshWeb is not sent on first load, only after a pause and resume.
        assertTrue(BridgeTestSupport.messages(web).stream().noneMatch(m -> "page.refreshWeb".equals(m.optString("handlerName"))));
        controller.pause().resume();
        assertNotNull(pageCall(web, "page.refreshWeb"));

        controller.get().onBackPressed();
        assertEquals(BottomTabTemplatePage.class.getName(), startedClass(controller.get()));
        assertTrue(controller.get().isFinishing());
    }
}
