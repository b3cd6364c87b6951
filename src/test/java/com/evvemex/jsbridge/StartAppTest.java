/*
 * Starts the app as the launcher would, from the manifest's launch intent, against an AppServer on
 * port 18931 serving stubs/server/data.json, and checks the tabs, the stored menu and the key. A
 * second test runs with no server and relies on the stored menu. The static helpers are shared
 * with ScreensTest. setSplashCount writes BottomTabTemplatePage's static COUNT, which survives
 * between launches, so each test resets it first.
 */
package com.evvemex.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvemex.jsbridge.page.BottomTabTemplatePage;
import com.evvemex.jsbridge.page.ProtocolDialog;
import com.evvemex.jsbridge.util.Sps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.AppServer;

/**
 * The README's start command: the app as its manifest launches it, against the server stand-in;
 * prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    private AppServer server;

    /** BottomTabTemplatePage's process-wide splash count (0: the next launch shows the splash). */
    static void setSplashCount(int value) throws Exception {
        // getDeclaredField throws NoSuchFieldException if BottomTabTemplatePage has no field
        // COUNT, and setInt needs the field to be an int.
        Field count = BottomTabTemplatePage.class.getDeclaredField("COUNT");
        count.setAccessible(true);
        count.setInt(null, value);
    }

    @Before
    public void resetSplashCount() throws Exception {
        setSplashCount(0);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Builds the manifest's MAIN/LAUNCHER activity as the launcher starts it. */
    static Activity launch() throws Exception {
        BaseApp app = (BaseApp) RuntimeEnvironment.getApplication();
        // Builds whichever activity the manifest marks as launcher, so the test follows the
        // manifest without edits.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> type = Class.forName(launcher.getComponent().getClassName());
        return Robolectric.buildActivity(type.asSubclass(Activity.class), launcher).setup().get();
    }

    /** Idles the main looper (advancing its clock) until the condition holds, for up to 10 s. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        // At most 300 rounds, each advancing the looper clock 50 ms and sleeping 20 ms of real
        // time for background threads, which is 15 s of looper time; the final assertion fails if
        // the condition never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static Activity launchPastSplash() throws Exception {
        Activity activity = launch();
        // The splash view goes GONE once the app moves past it.
        waitFor(() -> activity.findViewById(R.id.splash).getVisibility() == View.GONE);
        return activity;
    }

    /** A menubar child array: one page per name, named and coded by it. */
    static String menu(String... names) {
        StringBuilder menu = new StringBuilder();
        for (String name : names) {
            menu.append(menu.length() == 0 ? "[" : ",").append("{\"code\":\"").append(name).append("\",\"name\":\"")
                    .append(name).append("\",\"value\":\"http://127.0.0.1:18931/page/").append(name).append("\"}");
        }
        return menu + "]";
    }

    static List<String> tabNames(Activity activity) {
        List<String> names = new ArrayList<>();
        for (int id : new int[]{R.id.llIndex, R.id.llArrange, R.id.llPrice, R.id.llMine}) {
            // Each tab container's label is its second child, read in llIndex, llArrange, llPrice,
            // llMine order.
            names.add(((TextView) ((ViewGroup) activity.findViewById(id)).getChildAt(1)).getText().toString());
        }
        return names;
    }

    @Test
    public void startShowsServerMenuAndStoresIt() throws Exception {
        server = AppServer.start(18931, new File("stubs/server/data.json"));
        Activity activity = launchPastSplash();
        BaseApp app = BaseApp.getApp();

        List<String> tabs = tabNames(activity);
        assertEquals(Arrays.asList("首页", "课程", "资讯", "我的"), tabs);
        assertEquals(4, Sps.getMenu(app).size());
        // The key from the served data is expected in preferences after launch.
        assertEquals("stub-ensignkey-0a1b2c3d", Sps.getEnsignkey(app));

        WebViewContainer page = activity.findViewById(R.id.webView);
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("tabs: " + tabs);
        System.out.println("title: " + ((TextView) page.findViewById(R.id.tvTitle)).getText());
        System.out.println("ProtocolDialog showing: " + (dialog instanceof ProtocolDialog && dialog.isShowing()));

        View decor = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes draw render real pixels; target/ must exist relative to the
        // working directory.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("screenshot: target/screen.png");
    }

    @Test
    public void serverDownBuildsTabsFromStoredMenu() throws Exception {
        // An entry coded camera with an empty value goes first, yet the four labels still come out
        // as 甲 乙 丙 丁, so that entry takes no tab.
        String menu = menu("甲", "乙", "丙", "丁").replace("[", "[{\"code\":\"camera\",\"name\":\"拍照\",\"value\":\"\"},");
        // No server is started here; the tabs are expected from this stored menu.
        Sps.putMenu(RuntimeEnvironment.getApplication(), menu);
        assertEquals(Arrays.asList("甲", "乙", "丙", "丁"), tabNames(launchPastSplash()));
    }
}
