package com.evrorex.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evrorex.host.AppStart;
import com.evrorex.host.ContentServer;
import com.evrorex.host.Launcher;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.helpers.AdHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the job tests share: each test starts the content server and the app to its first screen,
 * and stops the server after it; and the lookups they make in the views on screen.
 */
public abstract class JobTest {

    protected ContentServer server;
    protected Launcher host;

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

    /** The first view of the type in the tree, or null. */
    static <T extends View> T first(View v, Class<T> type) {
        List<View> found = all(v, type);
        return found.isEmpty() ? null : type.cast(found.get(0));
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
