package com.evrorex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.evrorex.auth.AuthCredential;
import com.evrorex.auth.AuthCredentialHelper;
import com.evrorex.auth.AuthHelper;
import com.evrorex.host.AuthEndpoints;

import com.evrorex.host.Launcher;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.FlurryProvider;
import com.flurry.android.FlurryAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Stream;

/** Flurry through its served SDK, and the hybrid sign-in's token refresh. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2000dp-mdpi")
public class AnalyticsJobsTest extends JobTest {

    /** Each test starts the server and the app itself: after the Flurry provider, or with a login provider. */
    @Before
    @Override
    public void start() {
    }

    @After
    @Override
    public void stop() {
        // the app leaves the foreground, so the next test's start counts as the app's first
        if (host != null && host.current() != null && !host.current().isFinishing()) {
            host.home();
        }
        super.stop();
        // the next test's app starts without the Flurry provider this one handed in, nor this
        // start's login providers
        ReflectionHelpers.setField(AuthHelper.SharedInstance(), "providers", null);
        for (Iterator<?> keys = ((Map<?, ?>) ReflectionHelpers.getStaticField(AnalyticsHelper.class, "providers")).keySet().iterator(); keys.hasNext(); ) {
            if (keys.next().toString().startsWith("flurry_")) {
                keys.remove();
            }
        }
    }

    /**
     * A flurry analytics entry's key passes MeatloafUtil.d in ConfigAsyncTask.processAnalytics,
     * which gives "" for every key while the code's flag is blank, so no entry builds the provider:
     * it is handed in here as processAnalytics would, before the start. The served SDK then runs
     * its session from the app's activities and writes every logged event as a frame (name and
     * parameters in Base64) to its stream file, where the network cannot take it.
     */
    @Test
    public void appEventsReachTheFlurrySdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AnalyticsHelper.putProvider(new FlurryProvider("ANALYTICSFLURRYKEY", app));
        super.start();
        assertTrue(FlurryAgent.isSessionActive());
        // the tutorial's first slide: "category:action", its name and value as parameters
        final String frame = "\"fl.event.name\":\"" + b64("Tutorial:Index") + "\"";
        final File stream = new File(app.getFilesDir(), ".fstreaming");
        assertTrue(host.runUntil(new Launcher.Condition() {
            @Override
            public boolean met() {
                return frames(stream).contains(frame);
            }
        }, 10000));
        String event = frames(stream).split(frame, 2)[1].split("fl.event.flurry.parameters")[0];
        assertTrue(event, event.contains("\"" + b64("Name") + "\":\"" + b64("welcome|Welcome") + "\""));
        assertTrue(event, event.contains("\"" + b64("Value") + "\":\"" + b64("0") + "\""));
    }

    /**
     * A hybrid sign-in kept from an earlier run whose access token has expired but which holds a
     * refresh token: the login row first asks the token endpoint for a refresh. The refresh token
     * sent passes MeatloafUtil.d, which gives "" while the code's flag is blank, so the server
     * refuses it and the provider falls back to its sign-in page.
     */
    @Test
    public void expiredHybridSignInIsRefreshedBeforeTheSignInPage() throws Exception {
        start("{\"providerId\":\"accounts-firm\",\"type\":\"pwcabhybrid\",\"settings\":{"
                + "\"authorize_uri\":\"http://127.0.0.1:18080/oauth2/authorize\",\"token_uri\":\"http://127.0.0.1:18080/oauth2/token\","
                + "\"client_id\":\"demo\",\"client_secret\":\"demo-secret\",\"redirect_uri\":\"http://127.0.0.1:18080/oauth2/done\","
                + "\"userprofile_uri\":\"http://127.0.0.1:18080/oauth2/userinfo\"}}");
        AuthCredential kept = new AuthCredential("accounts-firm");
        kept.setAccessToken("analytics-old-access");
        kept.setRefreshToken("analytics-old-refresh");
        kept.setExpirationInSecondsFromNow(-60);
        CompactMap<String, Object> user = new CompactMap<String, Object>();
        user.add("email", "bob@example.com");
        kept.setUserData(user);
        Method store = AuthCredentialHelper.class.getDeclaredMethod("storeSingletonCredential", AuthCredential.class);
        store.setAccessible(true);
        store.invoke(null, kept);
        tap("Log in", true);
        assertTrue(host.runUntil(new Launcher.Condition() {
            @Override
            public boolean met() {
                return webView() != null;
            }
        }, 10000));
        AuthEndpoints.Post token = null;
        for (AuthEndpoints.Post post : server.auth.posts) {
            if (post.path.equals("/oauth2/token")) {
                token = post;
            }
        }
        assertNotNull(token);
        assertEquals("refresh_token", token.form.get("grant_type"));
        assertTrue(shadowOf(webView()).getLastLoadedUrl().startsWith("http://127.0.0.1:18080/oauth2/authorize?"));
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Every frame file of the SDK's stream, as text. */
    private static String frames(File dir) {
        StringBuilder all = new StringBuilder();
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            for (Iterator<Path> i = files.iterator(); i.hasNext(); ) {
                Path f = i.next();
                if (Files.isRegularFile(f)) {
                    all.append(new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1));
                }
            }
        } catch (Exception e) {
            // not written yet
        }
        return all.toString();
    }
}
