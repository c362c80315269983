package com.evrorex.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evrorex.auth.AuthHelper;
import com.evrorex.host.AppStart;
import com.evrorex.host.ContentServer;
import com.evrorex.host.Launcher;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.helpers.AdHelper;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestName;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * What the job tests share: each test starts the content server and the app to its first screen,
 * and stops the server after it; and the lookups they make in the views on screen.
 */
public abstract class JobTest {

    protected ContentServer server;
    protected Launcher host;

    @Rule
    public TestName name = new TestName();

    /** The sample content in a folder of its own (ownContent), deleted after the test; else null. */
    protected Path content;

    @Before
    public void start() throws Exception {
        server = AppStart.startServer();
        host = new Launcher();
        assertTrue(AppStart.toFirstScreen(host));
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty("content");
        if (content != null) {
            try (Stream<Path> files = Files.walk(content)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * The sample content in a folder of its own, that a test changes as the content's owner would:
     * the servers the test starts serve it.
     */
    void ownContent() throws IOException {
        Path from = ContentServer.contentRoot().toPath();
        content = Files.createTempDirectory("job-content");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, content.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        System.setProperty("content", content.toString());
    }

    /** The sample content in a folder of its own with one more part file, which the server merges last. */
    void ownContent(String part) throws IOException {
        ownContent();
        Files.write(content.resolve("parts/zz-job-test.json"), part.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Starts the server on the sample content, with its login provider replaced by the given one
     * (JSON) if any, and the app to its first screen. Each app start is a new process, but
     * Robolectric keeps the app's static state between tests: the providers AuthHelper built from
     * the config an earlier start left in the Session (with that start's activity) are dropped
     * once this start's config is in.
     */
    void start(String provider) throws Exception {
        launch(provider, null);
        assertTrue(AppStart.toFirstScreen(host));
        ReflectionHelpers.setField(AuthHelper.SharedInstance(), "providers", null);
    }

    /** The server on the sample content with the provider and settings (JSON) given, and the host. */
    void launch(String provider, String settings) throws Exception {
        ABApplication.setMainActivity(null);
        ReflectionHelpers.setField(AuthHelper.SharedInstance(), "providers", null);
        if (provider != null || settings != null) {
            ownContent();
            ObjectMapper json = new ObjectMapper();
            File file = content.resolve("parts/accounts.json").toFile();
            ObjectNode part = (ObjectNode) json.readTree(file);
            if (provider != null) {
                part.putArray("authProviders").add(json.readTree(provider));
            }
            if (settings != null) {
                ((ObjectNode) part.get("settings")).setAll((ObjectNode) json.readTree(settings));
            }
            json.writeValue(file, part);
        }
        server = AppStart.startServer();
        host = new Launcher();
    }

    /** Each test is a new process: the launch interstitial shows again, from a popup of its own. */
    static void interstitialAsAtLaunch() throws Exception {
        ABApplication.setShowInterstitial(true);
        java.lang.reflect.Field popup = AdHelper.class.getDeclaredField("adWindow");
        popup.setAccessible(true);
        popup.set(null, null);
    }

    /** The views of the type in the tree, parents before their children. */
    static <T extends View> List<View> all(View v, Class<T> type) {
        List<View> found = new ArrayList<View>();
        if (type.isInstance(v)) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) v).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The first view of the type in the tree (with shown, the first that shows), or null. */
    static <T extends View> T first(View v, Class<T> type, boolean shown) {
        for (View found : all(v, type)) {
            if (!shown || found.isShown()) {
                return type.cast(found);
            }
        }
        return null;
    }

    /** The first text view in the tree with the text (spaces around it aside; with shown, that shows), or null. */
    static View find(View v, String text, boolean shown) {
        for (View found : all(v, TextView.class)) {
            if (text.equals(((TextView) found).getText().toString().trim()) && (!shown || found.isShown())) {
                return found;
            }
        }
        return null;
    }

    /**
     * A tap on the row of the screen that has the text (with shown, where it shows): the nearest
     * view with a click listener, else the list item. Returns the screen once the app has settled.
     */
    String tap(String text, boolean shown) {
        View v = find(host.current().getWindow().getDecorView(), text, shown);
        assertNotNull("no " + text + " on screen", v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.hasOnClickListeners()) {
            v.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        }
        host.settle(1500, 30000);
        return AppStart.screen(host, "tapped " + text);
    }

    /** Waits up to ms for the app to show an activity of the type; whether it did. */
    boolean shows(final Class<? extends Activity> type, long ms) {
        return host.runUntil(new Launcher.Condition() {
            @Override
            public boolean met() {
                return type.isInstance(host.current());
            }
        }, ms);
    }

    /** Hands the link to the app and returns the screen once the app has settled. */
    String openLink(String link) {
        AppStart.open(host, link);
        host.settle(1500, 30000);
        return AppStart.screen(host, link);
    }

    /** The first web view in a dialog on screen, or null. */
    static WebView webView() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            WebView found = d.isShowing() && d.getWindow() != null ? first(d.getWindow().getDecorView(), WebView.class, false) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Robolectric's web views never finish a page: tells each web view's client its page finished. */
    static void pagesFinished(View v) {
        for (View page : all(v, WebView.class)) {
            ShadowWebView web = shadowOf((WebView) page);
            String url = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().baseUrl : web.getLastLoadedUrl();
            if (url != null && web.getWebViewClient() != null) {
                web.getWebViewClient().onPageFinished((WebView) page, url);
            }
        }
    }
}
