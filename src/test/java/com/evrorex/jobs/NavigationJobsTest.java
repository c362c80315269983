package com.evrorex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.host.AppStart;
import com.evrorex.host.ContentServer;
import com.evrorex.host.Launcher;
import com.evrorex.service.util.MeatloafUtil;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.tutorial.TutorialActivity;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/** Issue 9: the tutorial, the shell screens, the tab bar and side menu, navigation actions and deep links. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2000dp-mdpi")
public class NavigationJobsTest {

    private static final String PAGE = "(web page http://127.0.0.1:18080/pages/j9a-";

    @Test
    public void tutorialSlidesThenSkipLandsOnTheStartingModule() throws Exception {
        Path content = copyWithPart("{\"settings\":{\"genericDictionary\":{\"launchTutorial\":\"j9a-tour\"}}}");
        ContentServer server = start(content);
        try {
            final Launcher host = new Launcher();
            host.launch();
            host.runUntil(new Launcher.Condition() {
                @Override
                public boolean met() {
                    return AppStart.dialogView(R.id.acceptButton) != null;
                }
            }, 60000);
            AppStart.dialogView(R.id.acceptButton).performClick();
            assertTrue(host.runUntil(new Launcher.Condition() {
                @Override
                public boolean met() {
                    return host.current() instanceof TutorialActivity;
                }
            }, 60000));
            host.settle(500, 5000);
            String slides = AppStart.screen(host, "tutorial");
            assertTrue(slides, slides.contains("Shells\nLists and grids of modules.\n"));
            ((ViewPager) host.current().findViewById(R.id.intro_flipper)).setCurrentItem(1);
            host.settle(500, 5000);
            slides = AppStart.screen(host, "tutorial, second slide");
            assertTrue(slides, slides.contains("Actions\nLinks that move between modules.\n"));
            host.current().findViewById(R.id.text_skip).performClick();
            assertTrue(host.runUntil(new Launcher.Condition() {
                @Override
                public boolean met() {
                    return host.current() instanceof ABActivity;
                }
            }, 60000));
            host.settle(1500, 30000);
            assertEquals("home", Session.getInstance().getCurrentModule().getRouteId());
            assertTrue(AppStart.screen(host, "home").contains("News\nAbout\n"));
        } finally {
            server.stop();
            delete(content.toFile());
        }
    }

    @Test
    public void launchTutorialNamingNoTutorialGoesStraightHome() throws Exception {
        Path content = copyWithPart("{\"settings\":{\"genericDictionary\":{\"launchTutorial\":\"nosuch\"}}}");
        ContentServer server = start(content);
        try {
            final Launcher host = new Launcher();
            final boolean[] tutorial = {false};
            host.launch();
            assertTrue(host.runUntil(new Launcher.Condition() {
                @Override
                public boolean met() {
                    tutorial[0] |= host.current() instanceof TutorialActivity;
                    if (AppStart.dialogView(R.id.acceptButton) != null) {
                        AppStart.dialogView(R.id.acceptButton).performClick();
                    }
                    return host.current() instanceof ABActivity;
                }
            }, 60000));
            assertFalse(tutorial[0]);
            host.settle(1500, 30000);
            assertTrue(AppStart.screen(host, "home").contains("News\nAbout\n"));
        } finally {
            server.stop();
            delete(content.toFile());
        }
    }

    @Test
    public void shellTypesAndTabBarOpenTheTappedChild() throws Exception {
        ContentServer server = AppStart.startServer();
        try {
            Launcher host = new Launcher();
            assertTrue(AppStart.toFirstScreen(host));
            String[][] shells = {{"Grid shell", "Page one", "one"}, {"Custom grid shell", "Page two", "two"},
                    {"Template list shell", "Template row one", "one"}};
            for (String[] s : shells) {
                AppStart.open(host, "evrorex://switchtomodule/welcome");
                step(host);
                tap(host, s[0]);
                assertTrue(step(host).contains(s[1]));
                tap(host, s[1]);
                assertTrue(s[0], step(host).contains(PAGE + s[2] + ".html)"));
            }
            // the tab bar: the second top-level module, then its first child
            tap(host, "Browse");
            assertTrue(step(host).contains("Page one\nPage two\n"));
            assertEquals("j9a-tabs", Session.getInstance().getCurrentModule().getRouteId());
        } finally {
            server.stop();
        }
    }

    @Test
    public void sideMenuListsTheModulesAndOpensTheTappedOne() throws Exception {
        Path content = copyWithPart("{\"settings\":{\"genericDictionary\":{\"navType\":\"sideMenu\"}}}");
        ContentServer server = start(content);
        try {
            Launcher host = new Launcher();
            assertTrue(AppStart.toFirstScreen(host));
            assertTrue(drawer(host, "evrorex://opensidenavigation"));
            assertFalse(host.current().findViewById(R.id.bottom_navigation).isShown());
            assertTrue(host.current().findViewById(R.id.side_menu_button).isShown());
            // the rows are the root modules; a tap opens the module and closes the menu
            ViewGroup rows = host.current().findViewById(R.id.side_menu_list);
            assertEquals("Browse", ((TextView) ((ViewGroup) rows.getChildAt(1)).getChildAt(1)).getText().toString());
            rows.getChildAt(1).performClick();
            assertTrue(step(host).contains("Page one\nPage two\n"));
            assertEquals("j9a-tabs", Session.getInstance().getCurrentModule().getRouteId());
            assertFalse(drawer(host, "evrorex://nosuchaction"));
            assertTrue(drawer(host, "evrorex://togglesidenavigation"));
            assertFalse(drawer(host, "evrorex://closesidemenu"));
        } finally {
            server.stop();
            delete(content.toFile());
        }
    }

    @Test
    public void navigationActionsShowTheirModuleOrStory() throws Exception {
        ContentServer server = AppStart.startServer();
        try {
            Launcher host = new Launcher();
            assertTrue(AppStart.toFirstScreen(host));
            assertTrue(go(host, "evrorex://pushmodule/j9a-grid").contains("Page one\nPage two\n"));
            assertTrue(go(host, "evrorex://switchtomodule/j9a-templatelist").contains("Template row one"));
            assertTrue(go(host, "evrorex://pushmodule/j9a-items").contains("First stop\nTour\nSecond stop\nThird stop\n"));
            tap(host, "First stop");
            step(host);
            assertEquals("First stop Item one of the tour.", story(host));
            go(host, "evrorex://nextitem");
            assertTrue(story(host).startsWith("Second stop"));
            go(host, "evrorex://previousitem");
            assertTrue(story(host).startsWith("First stop"));
            go(host, "evrorex://switchtodetail/j9a-items/id/a3");
            assertTrue(story(host).startsWith("Third stop"));
            assertTrue(go(host, "evrorex://showlist").contains("First stop\nTour\nSecond stop"));
            go(host, "evrorex://togglelistviewmode");
            assertTrue(host.current().findViewById(R.id.genericfeed_GridView).isShown());
            assertTrue(go(host, "evrorex://togglelistviewmode").contains("First stop\nTour\nSecond stop"));
            go(host, "evrorex://switchtomodule/j9a-templatelist");
            go(host, "evrorex://pullfrommodule/j9a-items/id/a2");
            assertEquals("Second stop Item two of the tour.", story(host));
            go(host, "evrorex://switchtomodule/j9a-grid");
            go(host, "evrorex://pushdetail/j9a-items/id/a1");
            assertEquals("j9a-items", Session.getInstance().getCurrentModule().getRouteId());
            assertTrue(story(host).startsWith("First stop"));
            assertTrue(go(host, "evrorex://launchmodalmodule/j9a-grid").contains("Page one\nPage two\n"));
            assertTrue(go(host, "evrorex://popovermodule/j9a-items/x").contains("-- dialog --"));
            assertTrue(go(host, "evrorex://createnewmodule/genericfeed/http%3A%2F%2F127.0.0.1%3A18080%2Ffeeds%2Fj9a-items.json/Created/Sub/60/JSON/140")
                    .contains("First stop"));
            assertEquals("tempmodule", Session.getInstance().getCurrentModule().getCacheId());
        } finally {
            server.stop();
        }
    }

    @Test
    public void deepLinksOpenTheModuleOrItsItem() throws Exception {
        ContentServer server = AppStart.startServer();
        try {
            Launcher host = new Launcher();
            assertTrue(AppStart.toFirstScreen(host));
            assertTrue(go(host, "http://127.0.0.1:18080/app/j9aitems").contains("First stop"));
            go(host, "http://127.0.0.1:18080/app/j9aitems-a3");
            assertTrue(story(host).startsWith("Third stop"));
            assertEquals("a3", Session.getInstance().getCurrentStory().getData().get("id"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void unknownRouteSaysSoAndStays() throws Exception {
        ContentServer server = AppStart.startServer();
        try {
            Launcher host = new Launcher();
            assertTrue(AppStart.toFirstScreen(host));
            String screen = go(host, "evrorex://switchtomodule/nosuch");
            assertTrue(screen, screen.contains("(toast) Module nosuch is not defined."));
            assertEquals("home", Session.getInstance().getCurrentModule().getRouteId());
        } finally {
            server.stop();
        }
    }


    /** Opens the link, lets the drawer slide to its end, and tells whether it shows. */
    private static boolean drawer(Launcher host, String link) {
        go(host, link);
        // the drawer slides as it is drawn and laid out: let its time pass between frames
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            AppStart.screen(host, "drawer");
        }
        return host.current().findViewById(R.id.nav_view).isShown();
    }

    /** The story page a detail's web view was given (it shows once the page has loaded). */
    private static String story(Launcher host) {
        WebView web = host.current().findViewById(R.id.webview);
        return web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null ? ""
                : Jsoup.parse(shadowOf(web).getLastLoadDataWithBaseURL().data).text();
    }

    /** The sample content with one more part file, which the server merges last. */
    private static Path copyWithPart(String part) throws IOException {
        Path content = Files.createTempDirectory("j9a-content");
        try (Stream<Path> files = Files.walk(ContentServer.contentRoot().toPath())) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, content.resolve(ContentServer.contentRoot().toPath().relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.write(content.resolve("parts/zz-j9a-test.json"), part.getBytes(StandardCharsets.UTF_8));
        return content;
    }

    private static ContentServer start(Path content) throws IOException {
        String pwd = RuntimeEnvironment.getApplication().getString(R.string.server_config_pwd);
        ContentServer server = new ContentServer(content.toFile(), MeatloafUtil.dZipPwd(pwd));
        server.start(ContentServer.PORT);
        return server;
    }

    private static String go(Launcher host, String link) {
        AppStart.open(host, link);
        return step(host);
    }

    private static String step(Launcher host) {
        host.settle(1500, 30000);
        return AppStart.screen(host, "j9a");
    }

    /** Clicks the nearest clickable ancestor of the shown text view with this text. */
    private static void tap(Launcher host, String text) {
        View v = find(host.current().getWindow().getDecorView(), text);
        while (v != null && !v.hasOnClickListeners()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        assertTrue("no clickable " + text, v != null);
        v.performClick();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static void delete(File f) throws IOException {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        Files.delete(f.toPath());
    }
}
