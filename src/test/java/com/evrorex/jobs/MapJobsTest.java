package com.evrorex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import com.evrorex.R;
import com.evrorex.host.AppStart;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.activities.MapActivity;
import com.evrorex.ui.fragments.EarthmapFragment;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.JavaScriptInterface;
import com.evrorex.ui.helpers.FragmentHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.qozix.tileview.TileView;
import com.qozix.tileview.hotspots.HotSpot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/** Map jobs: the floor map's booths, tiles, tabs and story links, the earth map's places and regions. */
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
     * The exhibit floor map on the TileView stand-in: the list opens once its required map package is
     * in place; switchtomap opens the map, drawn from the tiles of the map packages, with a hot spot
     * per booth that has coords (Cirrus Labs has none); a booth tap opens its popover, and bookmarking
     * it turns the popover's action into "Remove bookmark". Back in the list, the booth shows alone
     * under the Bookmarked tab, none under Visited.
     */
    @Test
    public void floorMapBoothsAndTabs() throws Exception {
        AppStart.open(host, "evrorex://pushmodule/devicesfloor");
        host.settle(1500, 20000);
        AppStart.open(host, "evrorex://switchtomap");
        host.settle(2000, 20000);
        assertTrue(host.current() instanceof MapActivity);
        TileView tiles = (TileView) all(host.current().getWindow().getDecorView(), TileView.class).get(0);
        AppStart.screen(host, "floor map");
        host.settle(1000, 10000);
        // fitted to the screen (scale 360/1024) it shows the half-scale level: 512 x 256 in two tiles
        assertEquals(2, ((Map<?, ?>) field(tiles, "tileBitmaps")).size());
        List<?> spots = (List<?>) field(tiles, "hotSpots");
        assertEquals(2, spots.size());

        tapBooth(tiles, (HotSpot) spots.get(0), 250, 200);
        AlertDialog popover = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppStart.screen(host, "booth tapped").contains("Booth 101\nInformation\nBookmark (\u2605)\nVisited (\u2713)\nCancel"));
        shadowOf(popover.getListView()).performItemClick(1);
        host.settle(500, 5000);
        tapBooth(tiles, (HotSpot) spots.get(0), 250, 200);
        assertTrue(AppStart.screen(host, "booth bookmarked").contains("Booth 101\nInformation\nRemove bookmark\nVisited (\u2713)\nCancel"));
        ShadowDialog.getLatestDialog().dismiss();

        host.current().onBackPressed();
        host.settle(1500, 20000);
        tab("Bookmarked");
        String bookmarked = AppStart.screen(host, "bookmarked tab");
        assertTrue(bookmarked.contains("Acme Optics") && !bookmarked.contains("Borealis Audio"));
        tab("Visited");
        String visited = AppStart.screen(host, "visited tab");
        assertTrue(!visited.contains("Acme Optics") && !visited.contains("Borealis Audio"));
        tab("All");
        String all = AppStart.screen(host, "all tab");
        assertTrue(all.contains("Acme Optics") && all.contains("Borealis Audio") && all.contains("Cirrus Labs"));
    }

    /**
     * A booth's story links to the map: jumptomapitem opens it at that booth with its popover,
     * fliptomap opens it as it is.
     */
    @Test
    public void storyLinksOpenTheFloorMap() throws Exception {
        AppStart.open(host, "evrorex://pushmodule/devicesfloor");
        host.settle(1500, 20000);
        tap("Borealis Audio", false);
        assertTrue(AppStart.screen(host, "booth tapped in the list").contains("Hall floor\n-- dialog --\nBooth 102\nInformation"));
        AlertDialog popover = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(popover.getListView()).performItemClick(0);
        host.settle(500, 5000);
        // the map asks for the story a second after it has closed
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        host.settle(1500, 20000);
        WebView page = (WebView) all(host.current().getWindow().getDecorView(), WebView.class).get(0);
        String story = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(story, story.contains("<h2>Borealis Audio</h2>") && story.contains(link("jumptomapitem%2Fdevicesfloor")) && story.contains(link("fliptomap")));
        JavaScriptInterface bridge = (JavaScriptInterface) shadowOf(page).getJavascriptInterface("evrorex");
        // a page loaded from data without a history URL reports about:blank, as the platform does
        shadowOf(page).pushEntryToHistory("about:blank");

        bridge.performAction("evrorex://jumptomapitem/devicesfloor");
        host.settle(2000, 20000);
        assertTrue(AppStart.screen(host, "jumped to the booth").contains("Hall floor\n-- dialog --\nBooth 102\nInformation"));
        ShadowDialog.getLatestDialog().dismiss();
        host.current().findViewById(android.R.id.content).findViewWithTag("cancel").performClick();
        host.settle(1000, 10000);
        // a map that the config does not hold opens nothing
        String before = AppStart.screen(host, "back at the story");
        bridge.performAction("evrorex://jumptomapitem/nosuchmap");
        host.settle(1000, 10000);
        assertEquals(before, AppStart.screen(host, "no such map"));

        bridge.performAction("evrorex://fliptomap");
        host.settle(2000, 20000);
        assertEquals("Hall floor", AppStart.screen(host, "flipped to the map").trim());
    }

    private static String link(String action) {
        return "<a href=\"javascript:evrorex.performAction(&quot;evrorex%3A%2F%2F" + action + "&quot;)\">";
    }

    /**
     * The earth map on the map stand-in: LOCATION consent, the location permission refused for the
     * map and then allowed through findme, showlist and showmap between list and map, a marker for
     * each place with coordinates (the one without is left out), terrain toggled, findme moves to
     * where the device is, and a marker tap opens the place's popover, whose detail button pushes
     * the place's detail; then the halls' map with its regions.
     */
    @Test
    public void earthMapShowsThePlaces() throws Exception {
        AppStart.open(host, "evrorex://pushmodule/devicesmap");
        host.settle(1500, 20000);
        AppStart.dialogView(R.id.acceptButton).performClick();
        host.settle(1500, 20000);
        Activity activity = host.current();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        host.settle(1500, 20000);
        AppStart.open(host, "evrorex://showlist");
        host.settle(1000, 10000);
        assertTrue(activity.findViewById(R.id.navigation_pane_container).isShown());
        AppStart.open(host, "evrorex://showmap");
        host.settle(1500, 20000);
        assertTrue(activity.findViewById(R.id.detail_fragment_container).isShown());
        EarthmapFragment fragment = (EarthmapFragment) FragmentHelper.getDetailFragment((BaseActivity) activity);
        GoogleMap map = fragment.getMap();
        List<?> markers = (List<?>) field(map, "markers");
        assertEquals(2, markers.size());

        AppStart.open(host, "evrorex://toggleterrain");
        host.settle(500, 10000);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.2082);
        here.setLongitude(16.3738);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppStart.open(host, "evrorex://findme");
        host.settle(1000, 10000);
        assertEquals(48.2082, ((LatLng) field(map, "cameraTarget")).latitude, 1e-6);

        ((GoogleMap.OnMarkerClickListener) field(map, "onMarkerClickListener")).onMarkerClick((Marker) markers.get(1));
        host.settle(1000, 10000);
        assertTrue(AppStart.screen(host, "marker tapped").contains("(web) Exhibit hall Halls A and B"));
        android.app.Dialog popover = ShadowDialog.getLatestDialog();
        popover.findViewById(R.id.toolbar_button_imagebutton).performClick();
        host.settle(1500, 20000);
        popover.dismiss();
        assertEquals("devicesplaces", Session.getInstance().getCurrentModule().getRouteId());
        WebView detail = host.current().findViewById(R.id.webview);
        assertTrue(shadowOf(detail).getLastLoadDataWithBaseURL().data.contains("Exhibit hall Halls A and B"));

        // the halls' map: a polygon for each GeoJSON feature the module gives a colour (a
        // MultiPolygon gives one per part; the parking area has no colour and is left out)
        AppStart.open(host, "evrorex://pushmodule/mapshalls");
        host.settle(1500, 20000);
        List<?> polygons = (List<?>) field(((EarthmapFragment) FragmentHelper.getDetailFragment((BaseActivity) host.current())).getMap(), "polygons");
        assertEquals(3, polygons.size());
        assertEquals(0xff90caf9, field(polygons.get(0), "fillColor"));
        assertEquals(0xffa5d6a7, field(polygons.get(2), "fillColor"));
        assertEquals(5, ((List<?>) field(polygons.get(2), "points")).size());
    }

    private void tapBooth(TileView tiles, HotSpot spot, int x, int y) {
        float scale = tiles.getScale();
        spot.getHotSpotTapListener().onHotSpotTap(spot, Math.round(x * scale), Math.round(y * scale));
        host.settle(500, 5000);
    }

    private void tab(String title) {
        host.current().findViewById(R.id.segmentBar).findViewWithTag(title).performClick();
        host.settle(500, 5000);
    }

}
