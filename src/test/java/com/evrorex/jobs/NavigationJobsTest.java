/*
 * Runs the app under Robolectric against a local server and drives its navigation: the launch
 * tutorial, shell modules, the tab bar, the side menu drawer, evrorex: action links and http deep
 * links. Most tests call super.start() for the sample content. The two tutorial tests first
 * override settings with ownContent, then start the server and the Launcher themselves. The side
 * menu test applies its override before calling super.start(). Assertions read the text dump
 * returned by AppStart.screen, openLink or tap, and the route id of Session's current module. The
 * drawer and story helpers report the drawer's visibility and the text of the HTML the detail web
 * view was given.
 */
package com.evrorex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.host.AppStart;
import com.evrorex.host.Launcher;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.tutorial.TutorialActivity;

import org.jsoup.Jsoup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The tutorial, the shell screens, the tab bar and side menu, navigation actions and deep links. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2000dp-mdpi")
public class NavigationJobsTest extends JobTest {

    /**
     * Prefix of the screen dump's entry for a web page; the shell test appends a page name and
     * ".html)", so s[2] "one" matches the navigation-one.html page entry.
     */
    private static final String PAGE = "(web page http://127.0.0.1:18080/pages/navigation-";

    /** Each test starts the server and the app itself: on the sample content, or on a part of its own. */
    @Before
    @Override
    public void start() {
    }

    @Test
    public void tutorialSlidesThenSkipLandsOnTheStartingModule() throws Exception {
        // Names the "navigation-tour" tutorial in launchTutorial, so the tutorial activity is
        // expected once the start dialog is accepted.
        ownContent("{\"settings\":{\"genericDictionary\":{\"launchTutorial\":\"navigation-tour\"}}}");
        server = AppStart.startServer();
        host = new Launcher();
        host.launch();
        // Waits up to 60 s for the dialog with the accept button; the tutorial is awaited only
        // after that button is clicked.
        host.runUntil(new Launcher.Condition() {
            @Override
            public boolean met() {
                return AppStart.dialogView(R.id.acceptButton) != null;
            }
        }, 60000);
        AppStart.dialogView(R.id.acceptButton).performClick();
        assertTrue(shows(TutorialActivity.class, 60000));
        host.settle(500, 5000);
        String slides = AppStart.screen(host, "tutorial");
        assertTrue(slides, slides.contains("Shells\nLists and grids of modules.\n"));
        ((ViewPager) host.current().findViewById(R.id.intro_flipper)).setCurrentItem(1);
        host.settle(500, 5000);
        slides = AppStart.screen(host, "tutorial, second slide");
        assertTrue(slides, slides.contains("Actions\nLinks that move between modules.\n"));
        // Skip leaves the tutorial, and the shell activity must follow within 60 s.
        host.current().findViewById(R.id.text_skip).performClick();
        assertTrue(shows(ABActivity.class, 60000));
        host.settle(1500, 30000);
        // After the skip, the current module is the one routed "home".
        assertEquals("home", Session.getInstance().getCurrentModule().getRouteId());
        assertTrue(AppStart.screen(host, "home").contains("News\nAbout\n"));
    }

    @Test
    public void launchTutorialNamingNoTutorialGoesStraightHome() throws Exception {
        ownContent("{\"settings\":{\"genericDictionary\":{\"launchTutorial\":\"nosuch\"}}}");
        server = AppStart.startServer();
        host = new Launcher();
        // A one-element array so the anonymous Condition can write to it; the |= keeps it true
        // once any poll saw the tutorial, even if another activity replaced it later.
        final boolean[] tutorial = {false};
        host.launch();
        assertTrue(host.runUntil(new Launcher.Condition() {
            @Override
            public boolean met() {
                tutorial[0] |= host.current() instanceof TutorialActivity;
                // The condition is polled repeatedly, so the dialog is accepted whenever it turns
                // up; polling stops only once an ABActivity is current.
                if (AppStart.dialogView(R.id.acceptButton) != null) {
                    AppStart.dialogView(R.id.acceptButton).performClick();
                }
                return host.current() instanceof ABActivity;
            }
        }, 60000));
        assertFalse(tutorial[0]);
        host.settle(1500, 30000);
        assertTrue(AppStart.screen(host, "home").contains("News\nAbout\n"));
    }

    @Test
    public void shellTypesAndTabBarOpenTheTappedChild() throws Exception {
        super.start();
        // Each row gives the shell's label on the welcome module, a child label expected on that
        // shell, and the page name that child opens; for example, Custom grid shell must show
        // "Page two", which opens navigation-two.html.
        String[][] shells = {{"Grid shell", "Page one", "one"}, {"Custom grid shell", "Page two", "two"},
                {"Template list shell", "Template row one", "one"}};
        for (String[] s : shells) {
            // Every round first switches back to welcome, so the shell's label is on screen to be
            // tapped.
            openLink("evrorex://switchtomodule/welcome");
            assertTrue(tap(s[0], true).contains(s[1]));
            assertTrue(s[0], tap(s[1], true).contains(PAGE + s[2] + ".html)"));
        }
        // the tab bar: the second top-level module, then its first child
        assertTrue(tap("Browse", true).contains("Page one\nPage two\n"));
        assertEquals("navigation-tabs", Session.getInstance().getCurrentModule().getRouteId());
    }

    @Test
    public void sideMenuListsTheModulesAndOpensTheTappedOne() throws Exception {
        // navType sideMenu replaces the bottom navigation with the side menu button, as the two
        // isShown checks below confirm.
        ownContent("{\"settings\":{\"genericDictionary\":{\"navType\":\"sideMenu\"}}}");
        super.start();
        assertTrue(drawer("evrorex://opensidenavigation"));
        assertFalse(host.current().findViewById(R.id.bottom_navigation).isShown());
        assertTrue(host.current().findViewById(R.id.side_menu_button).isShown());
        // the rows are the root modules; a tap opens the module and closes the menu
        ViewGroup rows = host.current().findViewById(R.id.side_menu_list);
        // Row 1 is the second root module; the second child view of the row holds its label.
        assertEquals("Browse", ((TextView) ((ViewGroup) rows.getChildAt(1)).getChildAt(1)).getText().toString());
        rows.getChildAt(1).performClick();
        host.settle(1500, 30000);
        assertTrue(AppStart.screen(host, "side menu row").contains("Page one\nPage two\n"));
        assertEquals("navigation-tabs", Session.getInstance().getCurrentModule().getRouteId());
        // An unknown action leaves the drawer closed, togglesidenavigation then opens it, and
        // closesidemenu closes it again.
        assertFalse(drawer("evrorex://nosuchaction"));
        assertTrue(drawer("evrorex://togglesidenavigation"));
        assertFalse(drawer("evrorex://closesidemenu"));
    }

    @Test
    public void navigationActionsShowTheirModuleOrStory() throws Exception {
        super.start();
        assertTrue(openLink("evrorex://pushmodule/navigation-grid").contains("Page one\nPage two\n"));
        assertTrue(openLink("evrorex://switchtomodule/navigation-templatelist").contains("Template row one"));
        assertTrue(openLink("evrorex://pushmodule/navigation-items").contains("First stop\nTour\nSecond stop\nThird stop\n"));
        tap("First stop", true);
        // Jsoup's text() joins the story HTML's title and body text with a space, giving this one
        // line.
        assertEquals("First stop Item one of the tour.", story());
        // nextitem and previousitem step through the items in list order, from the first stop to
        // the second and back.
        openLink("evrorex://nextitem");
        assertTrue(story().startsWith("Second stop"));
        openLink("evrorex://previousitem");
        assertTrue(story().startsWith("First stop"));
        // switchtodetail opens the item whose id is a3 directly, without a tap on the list.
        openLink("evrorex://switchtodetail/navigation-items/id/a3");
        assertTrue(story().startsWith("Third stop"));
        assertTrue(openLink("evrorex://showlist").contains("First stop\nTour\nSecond stop"));
        // The first toggle shows the grid view; the second brings back the list, which the screen
        // text confirms.
        openLink("evrorex://togglelistviewmode");
        assertTrue(host.current().findViewById(R.id.genericfeed_GridView).isShown());
        assertTrue(openLink("evrorex://togglelistviewmode").contains("First stop\nTour\nSecond stop"));
        openLink("evrorex://switchtomodule/navigation-templatelist");
        // pullfrommodule opens item a2 of navigation-items while another module is current.
        openLink("evrorex://pullfrommodule/navigation-items/id/a2");
        assertEquals("Second stop Item two of the tour.", story());
        openLink("evrorex://switchtomodule/navigation-grid");
        // pushdetail makes navigation-items the current module as it opens the item with id a1.
        openLink("evrorex://pushdetail/navigation-items/id/a1");
        assertEquals("navigation-items", Session.getInstance().getCurrentModule().getRouteId());
        assertTrue(story().startsWith("First stop"));
        assertTrue(openLink("evrorex://launchmodalmodule/navigation-grid").contains("Page one\nPage two\n"));
        // popovermodule shows the module in a dialog, which the dump marks "-- dialog --".
        assertTrue(openLink("evrorex://popovermodule/navigation-items/x").contains("-- dialog --"));
        // The path gives the module type, the URL-encoded feed address, a title, a subtitle and
        // further fields; the module it creates gets the cache id "tempmodule".
        assertTrue(openLink("evrorex://createnewmodule/genericfeed/http%3A%2F%2F127.0.0.1%3A18080%2Ffeeds%2Fnavigation-items.json/Created/Sub/60/JSON/140")
                .contains("First stop"));
        assertEquals("tempmodule", Session.getInstance().getCurrentModule().getCacheId());
        // a link without all the module's fields creates none
        assertTrue(openLink("evrorex://createnewmodule/genericfeed/Created/Sub").contains("First stop"));
    }

    @Test
    public void deepLinksOpenTheModuleOrItsItem() throws Exception {
        super.start();
        // The path names the module; an "-a3" suffix opens that module's item with id a3, as the
        // data check below shows.
        assertTrue(openLink("http://127.0.0.1:18080/app/navigationitems").contains("First stop"));
        openLink("http://127.0.0.1:18080/app/navigationitems-a3");
        assertTrue(story().startsWith("Third stop"));
        assertEquals("a3", Session.getInstance().getCurrentStory().getData().get("id"));
    }

    @Test
    public void unknownRouteSaysSoAndStays() throws Exception {
        super.start();
        String screen = openLink("evrorex://switchtomodule/nosuch");
        // The screen dump includes toasts, marked "(toast)", so the message is matched there.
        assertTrue(screen, screen.contains("(toast) Module nosuch is not defined."));
        // The failed switch leaves home as the current module.
        assertEquals("home", Session.getInstance().getCurrentModule().getRouteId());
    }

    /** Opens the link, lets the drawer slide to its end, and tells whether it shows. */
    private boolean drawer(String link) {
        openLink(link);
        // the drawer slides as it is drawn and laid out: let its time pass between frames
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            AppStart.screen(host, "drawer");
        }
        // isShown is true only when the view and all its ancestors are visible, so a closed drawer
        // reads false.
        return host.current().findViewById(R.id.nav_view).isShown();
    }

    /** The story page a detail's web view was given (it shows once the page has loaded). */
    private String story() {
        WebView web = host.current().findViewById(R.id.webview);
        // Returns "" when there is no web view or nothing has been loaded yet, so the startsWith
        // and equals checks fail rather than throw.
        return web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null ? ""
                : Jsoup.parse(shadowOf(web).getLastLoadDataWithBaseURL().data).text();
    }
}
