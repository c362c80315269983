package com.evrorex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.host.AppStart;
import com.evrorex.host.ContentServer;
import com.evrorex.host.Launcher;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.activities.MapActivity;
import com.evrorex.ui.fragments.EarthmapFragment;
import com.evrorex.ui.helpers.AdHelper;
import com.evrorex.ui.helpers.FragmentHelper;
import com.google.android.gms.maps.GoogleMap;
import com.qozix.tileview.TileView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/** Issue 12's map jobs left over: the floor map's tiles, tabs and story links, the earth map's regions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class MapJobsTest {

    private ContentServer server;
    private Launcher host;

    @Before
    public void start() throws Exception {
        // each test is a new process: the once-per-process launch interstitial and its popup
        ABApplication.setShowInterstitial(true);
        java.lang.reflect.Field popup = AdHelper.class.getDeclaredField("adWindow");
        popup.setAccessible(true);
        popup.set(null, null);
        server = AppStart.startServer();
        host = new Launcher();
        assertTrue(AppStart.toFirstScreen(host));
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * The exhibitor list's All/Bookmarked/Visited tabs: a booth bookmarked on the map shows alone
     * under Bookmarked, none under Visited; the map draws the tiles of the map packages.
     */
    @Test
    public void floorMapTilesAndTabs() throws Exception {
        AppStart.open(host, "evrorex://pushmodule/j12floor");
        host.settle(1500, 20000);
        FeedStoryModel acme = Session.getInstance().getFeedInfo().getStory(0);
        BookmarkHelper.addBookmark(acme, Session.getInstance().getCurrentModule(), BookmarkType.bookmark);
        tab("Bookmarked");
        String bookmarked = AppStart.screen(host, "bookmarked tab");
        assertTrue(bookmarked.contains("Acme Optics") && !bookmarked.contains("Borealis Audio"));
        tab("Visited");
        String visited = AppStart.screen(host, "visited tab");
        assertTrue(!visited.contains("Acme Optics") && !visited.contains("Borealis Audio"));
        tab("All");
        String all = AppStart.screen(host, "all tab");
        assertTrue(all.contains("Acme Optics") && all.contains("Borealis Audio") && all.contains("Cirrus Labs"));

        AppStart.open(host, "evrorex://switchtomap");
        host.settle(2000, 20000);
        TileView tiles = (TileView) DeviceJobsTest.find(host.current().getWindow().getDecorView(), TileView.class).get(0);
        AppStart.screen(host, "floor map");
        host.settle(1000, 10000);
        // fitted to the screen (scale 360/1024) it shows the half-scale level: 512 x 256 in two tiles
        assertEquals(2, ((Map<?, ?>) field(tiles, "tileBitmaps")).size());
    }

    private void tab(String title) {
        host.current().findViewById(R.id.segmentBar).findViewWithTag(title).performClick();
        host.settle(500, 5000);
    }

    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
