/*
 * Opens action links in the running app and checks what each one does. The links cover web pages
 * whose links go through the JavaScript bridge, URL requests, browser and Twitter hand-offs, and
 * global dictionary values read back in feeds. Also covered are feeds read from disk once the
 * server is gone, feeds stored in a lookup table, the update prompt, the feed slider and the
 * tutorial. Intents that leave the app resolve to OtherApp, because installOtherApp registers it
 * under another package for the needed filter. handedToTheSystem then reads the intent it got and
 * finishes it so the app is on top again.
 */
package com.evrorex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ToggleButton;

import com.evrorex.R;
import com.evrorex.host.AppStart;
import com.evrorex.host.Launcher;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.util.parser.CrudeJsonParser;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.JavaScriptInterface;
import com.evrorex.ui.tutorial.TutorialActivity;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Map;

/** Action links opened after start: web, Twitter, global dictionary, offline feeds, the rest. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2000dp-mdpi")
public class WebActionJobsTest extends JobTest {

    /** Stands for the other app the system hands an intent to (browser, store, Twitter client). */
    public static class OtherApp extends Activity {
    }

    /**
     * The Robolectric application, used for its package manager and package name.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void webLinksRunThroughTheBridgeAndConfirmAsks() throws Exception {
        openLink("evrorex://pushdetail/webactions-web/id/w1");
        WebView web = (WebView) host.current().findViewById(R.id.webview);
        // This is the HTML the detail screen passed to the view after the app rewrote it.
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // the page's action links and confirm( were rewritten to the bridge
        assertTrue(page, page.contains("javascript:evrorex.performAction(&quot;evrorex%3A%2F%2Fsetbodyfontsize%2Fx%2F120%25&quot;)"));
        assertTrue(page, page.contains("javascript:evrorex.confirm('Leave the page?')"));
        // The object the app registered as the page's evrorex interface, called directly here as
        // page script would.
        JavaScriptInterface bridge = (JavaScriptInterface) shadowOf(web).getJavascriptInterface("evrorex");

        // the bridge runs nothing until the view shows the app's own page
        bridge.performAction("evrorex://executejavascript/x/alert(1)");
        host.settle(500, 5000);
        // Nothing was loaded, so the action did not run.
        assertNull(shadowOf(web).getLastLoadedUrl());
        // a page loaded from data without a history URL reports about:blank, as the platform does
        shadowOf(web).pushEntryToHistory("about:blank");
        bridge.performAction("evrorex://setbodyfontsize/x/120%");
        host.settle(500, 5000);
        assertEquals("javascript:setBodyFontSize('120%')", shadowOf(web).getLastLoadedUrl());
        // a javascript: URL runs in the page and leaves it loaded, which the shadow does not know
        shadowOf(web).pushEntryToHistory("about:blank");
        bridge.performAction("evrorex://executejavascript/x/setBodyFontSize('90%')");
        host.settle(500, 5000);
        assertEquals("javascript:setBodyFontSize('90%')", shadowOf(web).getLastLoadedUrl());
        // a size that is not a plain CSS size is dropped, and so is a blank action
        openLink("evrorex://setbodyfontsize/x/1px');alert('x");
        shadowOf(web).pushEntryToHistory("about:blank");
        bridge.performAction("  ");
        host.settle(500, 5000);
        assertEquals("javascript:setBodyFontSize('90%')", shadowOf(web).getLastLoadedUrl());

        // the browser hands the bridge the link's argument percent-decoded once: its encoded URL reaches the action whole
        installOtherApp("org.example.browser", Intent.ACTION_VIEW, "https", null);
        String href = Jsoup.parse(page).select("a:contains(Site)").attr("href");
        // Jsoup has turned &quot; back into quotes in the attribute, so the text between the first
        // and last quote is the encoded action link.
        bridge.performAction(Uri.decode(href.substring(href.indexOf('"') + 1, href.lastIndexOf('"'))));
        host.settle(500, 5000);
        assertEquals("https://www.example.org/x", handedToTheSystem().getDataString());

        // OK makes confirm return true, Cancel makes it false.
        assertEquals(Boolean.TRUE, confirm(bridge, "OK"));
        assertEquals(Boolean.FALSE, confirm(bridge, "Cancel"));
    }

    /** Calls evrorex.confirm as the page's JavaScript thread does and answers the dialog. */
    private Boolean confirm(final JavaScriptInterface bridge, String button) throws InterruptedException {
        // An array slot lets the anonymous thread hand back its result.
        final Boolean[] answer = new Boolean[1];
        // confirm waits for the user's answer, so it runs on its own thread; the test thread must
        // stay free to run the looper that shows and answers the dialog.
        Thread page = new Thread(new Runnable() {
            @Override
            public void run() {
                answer[0] = bridge.confirm("Leave the page?");
            }
        });
        page.start();
        assertTrue(host.runUntil(new Launcher.Condition() {
            @Override
            public boolean met() {
                return dialogWith("Leave the page?") != null;
            }
        }, 10000));
        AppStart.screen(host, "confirm");
        click(dialogWith("Leave the page?"), button);
        // join waits at most 5 s; if confirm has not returned by then, answer[0] is still null and
        // the caller's assertion fails.
        page.join(5000);
        host.settle(300, 5000);
        return answer[0];
    }

    @Test
    public void executeUrlSendsAGetAndBrowserLinksLeaveTheApp() throws Exception {
        // The target URL is percent-encoded into one segment. The segments after it are the texts
        // for sending, success and failure, with + standing for a space.
        openLink("evrorex://executeurl/http%3A%2F%2F127.0.0.1%3A18080%2Ffeeds%2Fwebactions-web.json/Sending/Sent/Not+sent");
        assertTrue(toast("Sent"));
        // showedToast looks through every toast shown, not only the latest, since Sending is
        // followed by Sent.
        assertTrue(ShadowToast.showedToast("Sending"));
        openLink("evrorex://executeurl/http%3A%2F%2F127.0.0.1%3A18080%2Ffeeds%2Fwebactions-none.json/Sending/Sent/Not+sent");
        assertTrue(toast("Not sent"));

        // Without a registered browser, the https ACTION_VIEW intent would resolve to no activity.
        installOtherApp("org.example.browser", Intent.ACTION_VIEW, "https", null);
        openLink("evrorex://launchexternalbrowser/https%3A%2F%2Fwww.example.org%2Fwebactions%3Fq%3D1");
        Intent sent = handedToTheSystem();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("https://www.example.org/webactions?q=1", sent.getDataString());
    }

    @Test
    public void twitterActionsHandTheStoryToTwitter() throws Exception {
        // A browser takes the follow link's https intent and a store takes the market link; at
        // this point no app takes ACTION_SEND.
        installOtherApp("org.example.browser", Intent.ACTION_VIEW, "https", null);
        installOtherApp("org.example.store", Intent.ACTION_VIEW, "market", null);
        openLink("evrorex://pushdetail/webactions-tweets/id/t1");
        openLink("evrorex://twitterfollow/x");
        assertEquals("https://twitter.com/intent/follow?screen_name=demohall", handedToTheSystem().getDataString());

        // without a Twitter app the user is offered the store
        assertTrue(openLink("evrorex://twitterreply/x").contains("No Twitter app is installed. Find one in the store?"));
        click(dialogWith("No Twitter app is installed. Find one in the store?"), "OK");
        host.settle(1000, 10000);
        assertEquals("market://search?q=twitter", handedToTheSystem().getDataString());

        // Once a package with this name answers a text/plain ACTION_SEND, a reply goes to it
        // directly as a send, with no store prompt.
        installOtherApp("com.twitter.android", Intent.ACTION_SEND, null, "text/plain");
        openLink("evrorex://twitterreply/x");
        Intent reply = handedToTheSystem();
        assertEquals(Intent.ACTION_SEND, reply.getAction());
        assertEquals("com.twitter.android", reply.getPackage());
        assertEquals("@demohall Doors open at nine", reply.getStringExtra(Intent.EXTRA_TEXT));
        openLink("evrorex://twitterretweet/x");
        assertEquals("RT @demohall Doors open at nine", handedToTheSystem().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void globalDictionaryValuesAreReadBackInFeedUrls() {
        // a value without its key's value is not saved
        openLink("evrorex://savevaluetoglobaldictionary/webactionsCity");
        assertTrue(openLink("evrorex://pushmodule/webactions-city").contains("Pick a city first"));
        openLink("evrorex://savevaluetoglobaldictionary/webactionsCity/Paris");
        openLink("evrorex://pushmodule/news");
        assertTrue(openLink("evrorex://pushmodule/webactions-city").contains("Louvre"));

        openLink("evrorex://pushdetail/webactions-tweets/id/t1");
        // Saves the open story's data under webactionsPick; it is read back as a map from the
        // session's generic dictionary.
        openLink("evrorex://savestorytoglobaldictionary/webactionsPick");
        Map<?, ?> picked = (Map<?, ?>) Session.getInstance().getConfig().getSettings().getGenericDictionary().get("webactionsPick");
        assertEquals("Rome", picked.get("city"));
        assertTrue(openLink("evrorex://pushmodule/webactions-picked").contains("Colosseum"));
    }

    @Test
    public void feedsComeFromTheDiskCacheWhenTheServerIsDown() throws Exception {
        assertTrue(openLink("evrorex://pushmodule/webactions-offline").contains("Saved for later"));
        openLink("evrorex://pushmodule/news");
        server.stop();
        server = null;
        // a new process of the app starts with no feed in memory
        Field memory = ConfigService.class.getDeclaredField("cache");
        memory.setAccessible(true);
        ((Map<?, ?>) memory.get(null)).clear();
        String offline = openLink("evrorex://pushmodule/webactions-offline");
        assertTrue(offline, offline.contains("Saved for later") && offline.contains("Also kept"));
        // a feed never loaded before has nothing on disk
        openLink("evrorex://pushmodule/webactions-city");
        assertTrue(toast("We are having technical difficulties."));
    }

    @Test
    public void offloadedFeedIsServedFromTheLookupTable() throws Exception {
        String list = openLink("evrorex://pushmodule/webactions-lookup");
        assertTrue(list, list.contains("Ada Byron\nEngines\n") && list.contains("Alan Turing\nMachines\n"));
        // After the first load the table holds three rows for this feed.
        assertEquals(3, CrudeJsonParser.DatabaseHelper.getInstance().feedSize("webactions-lookup"));
        // a broken download leaves the stored rows as they were
        CrudeJsonParser.parseAndStore(Session.getInstance().getConfig().getFeeds().get("webactions-lookup"),
                new BufferedReader(new StringReader("[{\"id\": \"s4\"}, {\"id\": ")));
        assertEquals(3, CrudeJsonParser.DatabaseHelper.getInstance().feedSize("webactions-lookup"));
        openLink("evrorex://pushmodule/news");
        // a key the table does not hold opens nothing
        openLink("evrorex://pullfrommodule/webactions-lookup/id/s9");
        assertNull(host.current().findViewById(R.id.webview));
        openLink("evrorex://pullfrommodule/webactions-lookup/id/s2");
        WebView web = (WebView) host.current().findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h2>Alan Turing</h2>"));
        // with no story open, a pull shows the story
        Session.getInstance().setCurrentStory(-1, null);
        openLink("evrorex://pullfrommodule/webactions-lookup/id/s1");
        web = (WebView) host.current().findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h2>Ada Byron</h2>"));
    }

    @Test
    public void updatePromptTutorialAndFeedSlider() throws Exception {
        installOtherApp("org.example.store", Intent.ACTION_VIEW, "market", null);
        openLink("evrorex://launchupdateprompt");
        // The store link carries the app's own package name.
        assertEquals("market://details?id=" + app.getPackageName(), handedToTheSystem().getDataString());

        openLink("evrorex://pushmodule/webactions-tweets");
        String dialog = openLink("evrorex://launchfeedsliderconfig");
        // Each feed line is followed by its switch state; Tweets, the module opened just before,
        // is the one switched on.
        assertTrue(dialog, dialog.contains("Configure feeds\nFeeds\nTweets\n[ON]\nCity guide\n[OFF]\nNews\n[OFF]"));
        Dialog slider = dialogWith("Configure feeds");
        // a module marked disabled cannot be switched
        assertFalse(toggle(slider, "webactions-city").isEnabled());
        slider.dismiss();

        openLink("evrorex://launchtutorial/x");
        assertTrue(host.current() instanceof TutorialActivity);
    }

    /**
     * Waits up to 10 s for the latest toast to equal text; it returns false on timeout rather than
     * failing, so callers wrap it in assertTrue.
     */
    private boolean toast(final String text) {
        return host.runUntil(new Launcher.Condition() {
            @Override
            public boolean met() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000);
    }

    /** Lets an activity of another app take the intents of the filter, as an installed app does. */
    private void installOtherApp(String pkg, String action, String scheme, String type) throws Exception {
        // Pairs the given package with the OtherApp class, so a resolved intent starts OtherApp.
        ComponentName other = new ComponentName(pkg, OtherApp.class.getName());
        IntentFilter filter = new IntentFilter(action);
        // startActivity resolves implicit intents as if they carried CATEGORY_DEFAULT, so a filter
        // without it would match none of them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A null scheme or type leaves that part out of the filter, as for the ACTION_SEND filter,
        // which matches on type alone.
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        if (type != null) {
            filter.addDataType(type);
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, filter);
    }

    /** The intent the other app was started with; it is then closed, back to the app. */
    private Intent handedToTheSystem() {
        Activity other = host.current();
        // The message names the activity actually shown when the intent went somewhere else.
        assertTrue(String.valueOf(other), other instanceof OtherApp);
        Intent intent = other.getIntent();
        // Finishing OtherApp brings the app back on top, so the next action link opens there.
        other.finish();
        host.settle(500, 10000);
        return intent;
    }

    /**
     * Returns the first showing dialog whose view tree holds a view found by text, or null;
     * dialogs without a window are skipped.
     */
    private static Dialog dialogWith(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null && find(d.getWindow().getDecorView(), text, true) != null) {
                return d;
            }
        }
        return null;
    }

    private static void click(Dialog dialog, String button) {
        // A missing dialog fails here with an assertion instead of a null dereference.
        assertNotNull(dialog);
        find(dialog.getWindow().getDecorView(), button, true).performClick();
    }

    private static ToggleButton toggle(Dialog dialog, String routeId) {
        // The slider's switches are tagged with their module's route id; findViewWithTag returns
        // null when no switch matches.
        return (ToggleButton) dialog.getWindow().getDecorView().findViewWithTag(routeId);
    }
}
