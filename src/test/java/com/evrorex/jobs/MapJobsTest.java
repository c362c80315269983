package com.evrorex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.host.AppStart;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.EarthmapFragment;
import com.evrorex.ui.handlers.JavaScriptInterface;
import com.evrorex.ui.helpers.FragmentHelper;
import com.google.android.gms.maps.GoogleMap;
import com.qozix.tileview.TileView;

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
public class MapJobsTest extends JobTest {

    @Before
    @Override
    public void start() throws Exception {
        interstitialAsAtLaunch();
        super.start();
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
        TileView tiles = (TileView) all(host.current().getWindow().getDecorView(), TileView.class).get(0);
        AppStart.screen(host, "floor map");
        host.settle(1000, 10000);
        // fitted to the screen (scale 360/1024) it shows the half-scale level: 512 x 256 in two tiles
        assertEquals(2, ((Map<?, ?>) field(tiles, "tileBitmaps")).size());
    }

    /**
     * A booth's story links to the map: jumptomapitem opens it at that booth with its popover,
     * fliptomap opens it as it is.
     */
    @Test
    public void storyLinksOpenTheFloorMap() throws Exception {
        AppStart.open(host, "evrorex://pushmodule/j12floor");
        host.settle(1500, 20000);
        tapRow("Borealis Audio");
        assertTrue(AppStart.screen(host, "booth tapped in the list").contains("Hall floor\n-- dialog --\nBooth 102\nInformation"));
        AlertDialog popover = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(popover.getListView()).performItemClick(0);
        host.settle(500, 5000);
        // the map asks for the story a second after it has closed
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        host.settle(1500, 20000);
        WebView page = (WebView) all(host.current().getWindow().getDecorView(), WebView.class).get(0);
        String story = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(story, story.contains("<h2>Borealis Audio</h2>") && story.contains(link("jumptomapitem%2Fj12floor")) && story.contains(link("fliptomap")));
        JavaScriptInterface bridge = (JavaScriptInterface) shadowOf(page).getJavascriptInterface("evrorex");
        // a page loaded from data without a history URL reports about:blank, as the platform does
        shadowOf(page).pushEntryToHistory("about:blank");

        bridge.performAction("evrorex://jumptomapitem/j12floor");
        host.settle(2000, 20000);
        assertTrue(AppStart.screen(host, "jumped to the booth").contains("Hall floor\n-- dialog --\nBooth 102\nInformation"));
        ShadowDialog.getLatestDialog().dismiss();
        host.current().findViewById(android.R.id.content).findViewWithTag("cancel").performClick();
        host.settle(1000, 10000);

        bridge.performAction("evrorex://fliptomap");
        host.settle(2000, 20000);
        assertEquals("Hall floor", AppStart.screen(host, "flipped to the map").trim());
    }

    private static String link(String action) {
        return "<a href=\"javascript:evrorex.performAction(&quot;evrorex%3A%2F%2F" + action + "&quot;)\">";
    }

    /**
     * The earth map's regions: a polygon for each GeoJSON feature the module gives a colour (a
     * MultiPolygon gives one per part; the parking area has no colour and is left out).
     */
    @Test
    public void earthMapDrawsTheRegions() throws Exception {
        AppStart.open(host, "evrorex://pushmodule/j12bhalls");
        host.settle(1500, 20000);
        AppStart.dialogView(R.id.acceptButton).performClick();
        host.settle(1500, 20000);
        Activity activity = host.current();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        host.settle(1500, 20000);
        GoogleMap map = ((EarthmapFragment) FragmentHelper.getDetailFragment((BaseActivity) activity)).getMap();
        List<?> polygons = (List<?>) field(map, "polygons");
        assertEquals(3, polygons.size());
        assertEquals(0xff90caf9, field(polygons.get(0), "fillColor"));
        assertEquals(0xffa5d6a7, field(polygons.get(2), "fillColor"));
        assertEquals(5, ((List<?>) field(polygons.get(2), "points")).size());
    }

    private void tapRow(String text) {
        View v = all(host.current().getWindow().getDecorView(), TextView.class).stream()
                .filter(t -> text.equals(((TextView) t).getText().toString())).findFirst().get();
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        host.settle(2000, 20000);
    }

    private void tab(String title) {
        host.current().findViewById(R.id.segmentBar).findViewWithTag(title).performClick();
        host.settle(500, 5000);
    }

}
