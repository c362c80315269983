/*
 * Robolectric tests of the app's start from the launcher. With the content server running, the
 * first screen lists the shell module's sub-module titles. With no server, the start stays on the
 * splash screen and shows the localized network error in a dialog.
 */
package com.evrorex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrorex.host.AppStart;
import com.evrorex.host.ContentServer;
import com.evrorex.host.Launcher;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.ui.activities.SplashActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start job from the launcher, with the content server stand-in and without it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2000dp-mdpi")
public class StartTest {

    @Test
    public void firstScreenListsTheShellItems() throws Exception {
        // The server starts before the launcher and is stopped in finally, so a failing assertion
        // does not leave it running for later tests.
        ContentServer server = AppStart.startServer();
        try {
            Launcher host = new Launcher();
            assertTrue(AppStart.toFirstScreen(host));
            String screen = AppStart.screen(host, "first screen");
            Module shell = Session.getInstance().getCurrentModule();
            // config.json's own rows come first; each job's part adds rows after them
            for (Module item : shell.getSubModules().subList(0, 2)) {
                assertTrue(item.getTabTitle(), screen.contains(item.getTabTitle()));
            }
            // the titles are the localization package's values for {{news_title}}, {{about_title}}
            assertTrue(screen.contains("News\nAbout\n"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void serverNotAnsweringShowsTheNetworkError() {
        Launcher host = new Launcher();
        // No server is started here, so toFirstScreen returns false and the host is still on
        // SplashActivity.
        assertFalse(AppStart.toFirstScreen(host));
        assertTrue(host.current() instanceof SplashActivity);
        // The expected text is built with ConfigHelper.localize, so the check follows whichever
        // localization the run loads.
        assertTrue(AppStart.screen(host, "no server").contains("-- dialog --\n" + ConfigHelper.localize("application_network_error")));
    }
}
