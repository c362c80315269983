package com.evrorex.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.evrorex.R;
import com.evrorex.host.AppStart;
import com.evrorex.host.ContentServer;
import com.evrorex.host.Launcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Issue 9, local feed search: the module's list starts empty and its box searches the loaded feed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2000dp-mdpi")
public class LeftoverJobsTest {

    private ContentServer server;
    private Launcher host;

    @Before
    public void start() throws Exception {
        server = AppStart.startServer();
        host = new Launcher();
        assertTrue(AppStart.toFirstScreen(host));
    }

    @After
    public void stop() {
        server.stop();
    }

    private String type(EditText box, String text) {
        box.setText(text);
        host.settle(300, 5000);
        return AppStart.screen(host, "typed " + text);
    }

    @Test
    public void localFeedSearchShowsTheStoriesWhoseSearchFieldMatches() {
        AppStart.open(host, "evrorex://pushmodule/j9b-filter");
        host.settle(1500, 30000);
        String empty = AppStart.screen(host, "local search");
        assertFalse(empty, empty.contains("Bird count results"));
        EditText box = (EditText) host.current().findViewById(R.id.genericfeed_searchBox);

        // the template's search field is the title: "river" is in one title and in another summary
        String found = type(box, "RIVER");
        assertTrue(found, found.contains("A guide to river safety"));
        assertFalse(found, found.contains("Trail maps for spring") || found.contains("Bird count results"));

        String none = type(box, "harbour");
        assertFalse(none, none.contains("A guide to river safety") || none.contains("Trail maps for spring")
                || none.contains("Office closed on Monday") || none.contains("Bird count results"));
    }
}
