package com.evrorex.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evrorex.host.AppStart;
import com.evrorex.host.ContentServer;
import com.evrorex.host.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = ActionJobsTest.ShadowSpeedMediaPlayer.class)
public class ActionJobsTest {

    /** Robolectric's MediaPlayer keeps no playback parameters; the player's speed calls need them. */
    @org.robolectric.annotation.Implements(android.media.MediaPlayer.class)
    public static class ShadowSpeedMediaPlayer extends ShadowMediaPlayer {
        private android.media.PlaybackParams params = new android.media.PlaybackParams();

        @org.robolectric.annotation.Implementation
        protected android.media.PlaybackParams getPlaybackParams() {
            return params;
        }

        @org.robolectric.annotation.Implementation
        protected void setPlaybackParams(android.media.PlaybackParams params) {
            this.params = params;
        }
    }

    private final List<Intent> handedOut = new ArrayList<Intent>();

    /** Opens the link as AppStart does, but keeps the intents the app hands to the system. */
    private void open(Launcher host, String link) {
        AppStart.open(host, link);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + 8000;
        long quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quiet < 1500) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent i;
            while ((i = app.getNextStartedActivity()) != null) {
                quiet = System.currentTimeMillis();
                if (!host.startActivity(i)) {
                    handedOut.add(i);
                }
            }
            while ((i = app.getNextStartedService()) != null) {
                quiet = System.currentTimeMillis();
                host.startService(i);
            }
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        host.settle(500, 5000);
    }

    private static String textOf(android.view.View v) {
        if (v instanceof android.widget.TextView) {
            return String.valueOf(((android.widget.TextView) v).getText());
        }
        StringBuilder out = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                out.append(textOf(((android.view.ViewGroup) v).getChildAt(i))).append('\n');
            }
        }
        return out.toString();
    }

    /** Taps the list row that shows the text, as a user does. */
    private static void tap(Launcher host, String text) {
        android.view.View row = clickable(host.current().findViewById(com.evrorex.R.id.generic_feed_list_view), text);
        if (row == null) {
            throw new AssertionError("no row " + text);
        }
        row.performClick();
        host.settle(1500, 20000);
    }

    private static android.view.View clickable(android.view.View v, String text) {
        if (v.hasOnClickListeners() && textOf(v).contains(text)) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View found = clickable(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void explore() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource ds) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        ContentServer server = AppStart.startServer();
        try {
            Launcher host = new Launcher();
            AppStart.toFirstScreen(host);
            System.out.println("audio: " + com.evrorex.service.mediaplayer.MediaPlaybackController.state());
            for (String link : System.getProperty("links", "").trim().split("\\s+")) {
                handedOut.clear();
                if (link.startsWith("tap:")) {
                    tap(host, link.substring(4).replace('_', ' '));
                    AppStart.screen(host, "after " + link);
                    continue;
                }
                System.out.println("== opening " + link);
                open(host, link);
                AppStart.screen(host, "after " + link);
                System.out.println("audio: " + com.evrorex.service.mediaplayer.MediaPlaybackController.state() + " " + com.evrorex.service.mediaplayer.MediaPlaybackController.getCurrentTitle());
                for (Intent i : handedOut) {
                    System.out.println("handed out: " + i + " extras " + (i.getExtras() == null ? null : i.getExtras().keySet()));
                    Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (inner != null) {
                        System.out.println("   inner: " + inner + " " + (inner.getExtras() == null ? "" : inner.getExtras().toString()) + " data " + inner.getData());
                        android.net.Uri st = inner.getParcelableExtra(Intent.EXTRA_STREAM);
                        if (st != null && "file".equals(st.getScheme())) System.out.println(new String(java.nio.file.Files.readAllBytes(new java.io.File(st.getPath()).toPath())));
                        if (inner.getExtras() != null) for (String k : inner.getExtras().keySet()) System.out.println("     " + k + " = " + inner.getExtras().get(k));
                    } else if (i.getExtras() != null) for (String k : i.getExtras().keySet()) System.out.println("     " + k + " = " + i.getExtras().get(k));
                }
            }
        } finally {
            server.stop();
        }
    }
}
