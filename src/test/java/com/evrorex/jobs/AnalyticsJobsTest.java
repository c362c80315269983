package com.evrorex.jobs;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evrorex.host.AppStart;
import com.evrorex.host.ContentServer;
import com.evrorex.host.Launcher;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.FlurryProvider;
import com.flurry.android.FlurryAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Stream;

/** Issue 11's leftovers: Flurry through its served SDK, and the hybrid sign-in's token refresh. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2000dp-mdpi")
public class AnalyticsJobsTest {

    private ContentServer server;
    private Launcher host;

    @After
    public void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
        // the next test's app starts without the Flurry provider this one handed in
        Field providers = AnalyticsHelper.class.getDeclaredField("providers");
        providers.setAccessible(true);
        for (Iterator<?> keys = ((Map<?, ?>) providers.get(null)).keySet().iterator(); keys.hasNext(); ) {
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
        AnalyticsHelper.putProvider(new FlurryProvider("J11CFLURRYKEY", app));
        server = AppStart.startServer();
        host = new Launcher();
        assertTrue(AppStart.toFirstScreen(host));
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
