/*
 * Robolectric tests that start the app for each test and drive its device features: ad zones, the
 * barcode scanner, beacon triggers and the IP camera viewer. Each test acts through the shared
 * host and server from JobTest, then checks what the app shows, stores or posts. Actions go
 * through AppStart.open with an app link, clicks on views or callbacks called by hand, and each is
 * followed by host.settle so the app's posted work runs before the assertions. Two helpers build
 * the inputs: beacon makes a Beacon that matches a configured region, and zone parses an AdZone
 * from compact JSON. After each test, stop clears the link a beacon notification leaves on the
 * application, so the next test's app starts without it.
 */
package com.evrorex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.evrorex.R;
import com.evrorex.beacons.BackgroundBeaconReceiver;
import com.evrorex.beacons.BackgroundBeaconService;
import com.evrorex.host.AppStart;
import com.evrorex.host.HostWebView;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.AdHelper;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** Device jobs, each on its stand-in, from the start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = HostWebView.class)
public class DeviceJobsTest extends JobTest {

    @Before
    @Override
    public void start() throws Exception {
        // This runs before super.start, so whatever it sets is in place when the app launches;
        // adZonesShowTheirCreatives reads the interstitial popup that this launch shows.
        interstitialAsAtLaunch();
        super.start();
    }

    @After
    @Override
    public void stop() {
        super.stop();
        // the beacon notifications leave their link on the application, where the next process
        // start (another test's) would take it up
        ABApplication.setRequestedLink("");
    }

    /**
     * The ad zones of the sample: the launch interstitial (its Inneractive unit has no SDK, so the
     * next tier's image shows in the popup), the bottom banner and the shell zone's page creative;
     * then a zone whose units list another tier first, and a DFP unit whose load fails.
     */
    @Test
    public void adZonesShowTheirCreatives() throws Exception {
        // The launch interstitial is a PopupWindow, so it is found through the application shadow
        // rather than in the activity's views.
        PopupWindow launch = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(launch != null && launch.isShowing());
        // The second ImageView in the popup's content is taken as the creative; the check only
        // needs a drawable to have been set on it.
        assertNotNull(((ImageView) all(launch.getContentView(), ImageView.class).get(1)).getDrawable());
        ViewGroup banner = (ViewGroup) host.current().findViewById(R.id.ad_placeholder);
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.ad_container).getVisibility());
        // This passes when the banner holds at least one ImageView or at least one WebView, and
        // fails only when it holds neither.
        assertFalse(all(banner, ImageView.class).isEmpty() && all(banner, WebView.class).isEmpty());

        AppStart.open(host, "evrorex://pushmodule/devices-home");
        host.settle(1500, 30000);
        WebView page = (WebView) all(host.current().getWindow().getDecorView(), WebView.class).get(0);
        assertEquals("http://127.0.0.1:18080/pages/devices-ad.html", shadowOf(page).getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so the client's page-finished handling runs only
        // when it is called here by hand; the next line checks that this handling left the page's
        // container shown.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertTrue(((View) page.getParent()).isShown());

        BaseActivity activity = (BaseActivity) host.current();
        LinearLayout tiers = new LinearLayout(activity);
        // The Webpage unit is listed first but has tier 1, and the Image unit has tier 0. The
        // assertion expects an ImageView as the first child, so the lower tier number is chosen
        // before list order.
        AdHelper.getInstance().build(activity, zone("{'zoneKey':'devicesTiers','enabled':true,'units':["
                + "{'provider':'Webpage','providerId':'http://127.0.0.1:18080/pages/devices-ad.html','frequency':5,'tier':1,'enabled':true},"
                + "{'provider':'Image','providerId':'http://127.0.0.1:18080/ads/devices-box.png','frequency':1,'tier':0,'enabled':true}]}"), tiers, null);
        assertTrue(tiers.getChildAt(0) instanceof ImageView);

        LinearLayout failing = new LinearLayout(activity);
        // The DFP unit has tier 0 and the Image unit has tier 1, so the image is what should show
        // once the DFP load fails.
        AdZone dfp = zone("{'zoneKey':'bottomBanner','enabled':true,'refreshRate':600,'units':["
                + "{'provider':'DFP','providerId':'/6499/devices','frequency':1,'tier':0,'enabled':true},"
                + "{'provider':'Image','providerId':'http://127.0.0.1:18080/ads/devices-box.png','frequency':1,'tier':1,'enabled':true}]}");
        AdHelper.getInstance().build(activity, dfp, failing, null);
        host.settle(500, 10000);
        // After the DFP load fails, its unit is marked failed and the container holds exactly one
        // child, the fallback image, rather than both creatives.
        assertTrue(dfp.getUnits().get(0).isFailed());
        assertEquals(1, failing.getChildCount());
        assertTrue(failing.getChildAt(0) instanceof ImageView);
    }

    /** A bottom banner of two units with no refresh rate keeps the creative it shows. */
    @Test
    public void bannerWithoutRefreshRateKeepsItsCreative() throws Exception {
        BaseActivity activity = (BaseActivity) host.current();
        LinearLayout banner = new LinearLayout(activity);
        AdHelper.getInstance().build(activity, zone("{'zoneKey':'bottomBanner','enabled':true,'refreshRate':0,'units':["
                + "{'provider':'Image','providerId':'http://127.0.0.1:18080/ads/devices-box.png','frequency':1,'tier':0,'enabled':true},"
                + "{'provider':'Image','providerId':'http://127.0.0.1:18080/ads/devices-banner.png','frequency':1,'tier':0,'enabled':true}]}"), banner, null);
        host.settle(1000, 10000);
        // The child is taken after the first settle and compared by reference after a second
        // settle; the same object means that with refreshRate 0 the two tier-0 images do not
        // rotate.
        View shown = banner.getChildAt(0);
        host.settle(1000, 5000);
        assertTrue(shown != null && shown == banner.getChildAt(0));
    }

    /**
     * The scanner on the camera stand-in: the camera refused (the help text says so), then allowed;
     * a scanned item id opens that story of the module the scanner was launched for, and a scanned
     * action URL is run.
     */
    @Test
    public void scannedCodesAreActedOn() throws Exception {
        File code = File.createTempFile("devices-scan", ".txt");
        System.setProperty("evrorex.scanner.input", code.getPath());
        Files.write(code.toPath(), "2".getBytes(StandardCharsets.UTF_8));
        AppStart.open(host, "evrorex://launchbarcodescanner/news");
        host.settle(1000, 20000);
        Activity activity = host.current();
        // The activity shadow records the permission request. Its code and permissions are
        // replayed below, first with a denial and then with a grant.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        host.settle(500, 5000);
        // The expected text joins the help message and the dialog's title with the "-- dialog --"
        // marker, the way AppStart.screen renders a dialog on screen.
        String refused = AppStart.screen(host, "camera refused");
        assertTrue(refused.contains("The scanner needs the camera. Allow it in the settings.\n-- dialog --\nPermission needed"));
        ShadowDialog.getLatestDialog().dismiss();

        // The grant is set on the application shadow before the result is delivered, so any
        // permission check made while the result is handled sees the camera as allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle(1500, 20000);
        WebView story = host.current().findViewById(R.id.webview);
        assertTrue(host.current().findViewById(R.id.detail_fragment_container).isShown()
                && shadowOf(story).getLastLoadDataWithBaseURL().data.contains("Feeds come from JSON"));
        // Item id 2 opens its story in the module named in the launch link, "news", and that
        // module stays the current one.
        assertEquals("news", Session.getInstance().getCurrentModule().getRouteId());

        Files.write(code.toPath(), "evrorex://pushmodule/devices-home".getBytes(StandardCharsets.UTF_8));
        AppStart.open(host, "evrorex://launchbarcodescanner/news");
        host.settle(1500, 20000);
        assertTrue(AppStart.screen(host, "scanned an action").contains("Hall offers"));
        System.clearProperty("evrorex.scanner.input");
    }

    /**
     * Beacon triggers: the receiver starts the beacon service, which watches the configured regions;
     * the host hands it the beacons in range (no radio here). Near hall A fires the welcome, which
     * fires the follow-up through TriggerHappened; a hall B beacon too far away fires nothing; the
     * welcome fires once only, and a trigger whose date window has ended fires nothing. Tapping its
     * notification opens its actionUrl.
     */
    @Test
    public void beaconsInRangeFireTheirTriggers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A boot-completed broadcast is what makes the receiver start the beacon service. The
        // started intent is taken from the shadow, then used to build the service.
        new BackgroundBeaconReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundBeaconService.class.getName(), start.getComponent().getClassName());
        BackgroundBeaconService service = Robolectric.buildService(BackgroundBeaconService.class, start).create().startCommand(0, 1).get();
        // No beacon manager binds under Robolectric, so the connect callback is called directly to
        // set up region monitoring.
        service.onBeaconServiceConnect();

        // the device's part: a notification sound that plays, and the distance its radio reads
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION, Uri.parse("file:///system/media/audio/notifications/chime.ogg"));
        // ShadowMediaPlayer needs media info for every data source it is given; this provider
        // returns empty info for any source, so the notification sound can be set up.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // With this calculator fixed, and txPower fixed at -59 in beacon(), a beacon's distance
        // depends only on the RSSI the test passes in.
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.89976, 7.7095, 0.111));
        // Regions come from the config in order: index 0 is hall A, 1 is hall B and 2 is hall C
        // (used by the next test).
        Region hallA = Session.getInstance().getConfig().getBeacons().get(0).getBeaconRegion();
        Region hallB = Session.getInstance().getConfig().getBeacons().get(1).getBeaconRegion();
        service.didDetermineStateForRegion(MonitorNotifier.INSIDE, hallB);
        // At -90 the hall B beacon is 31 dB below its txPower, so its computed distance is large
        // and no trigger fires; the count stays zero.
        service.didRangeBeaconsInRegion(Collections.singletonList(beacon(hallB, -90)), hallB);
        ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(0, notes.size());

        service.didDetermineStateForRegion(MonitorNotifier.INSIDE, hallA);
        service.didRangeBeaconsInRegion(Collections.singletonList(beacon(hallA, -62)), hallA);
        // Two notifications: the welcome from hall A, and devices-news, which the welcome sets
        // off. Notification ids are the hashCode of each trigger's id string.
        assertEquals(2, notes.size());
        Notification welcome = notes.getNotification("devices-welcome".hashCode());
        assertEquals("Welcome to hall A: see today's offers", shadowOf(welcome).getContentText());
        assertNotNull(notes.getNotification("devices-news".hashCode()));
        // last year's fair has ended: its date window is closed
        assertNull(notes.getNotification("devices-lastyear".hashCode()));

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Thread.sleep(5100);
        // cancelAll empties the shadow's list, so zero after ranging again with a stronger signal
        // (-55) means nothing was posted a second time.
        service.didRangeBeaconsInRegion(Collections.singletonList(beacon(hallA, -55)), hallA);
        assertEquals(0, notes.size());

        // The welcome's PendingIntent wraps a service intent; starting that saved intent through
        // the host is how a tap is played here.
        host.startService(shadowOf(welcome.contentIntent).getSavedIntent());
        host.settle(1500, 20000);
        assertTrue(AppStart.screen(host, "welcome tapped").contains("(web page http://127.0.0.1:18080/pages/devices-ad.html)"));
        service.onDestroy();
    }

    /**
     * Triggers without an actionUrl: near hall C the count fires, which fires the tally through
     * TriggerHappened; each fires once, with no notification, instead of setting the other off
     * again without end.
     */
    @Test
    public void triggersWithoutALinkFireEachOtherOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is built without the boot receiver and without an intent; only its region
        // setup and ranging are needed here.
        BackgroundBeaconService service = Robolectric.buildService(BackgroundBeaconService.class).create().startCommand(0, 1).get();
        service.onBeaconServiceConnect();
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.89976, 7.7095, 0.111));
        Region hallC = Session.getInstance().getConfig().getBeacons().get(2).getBeaconRegion();
        service.didDetermineStateForRegion(MonitorNotifier.INSIDE, hallC);
        service.didRangeBeaconsInRegion(Collections.singletonList(beacon(hallC, -62)), hallC);
        // Zero notifications, and reaching this line at all shows that the two triggers' firing of
        // each other ended.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        service.onDestroy();
    }

    /**
     * The IP camera viewer: the editor refuses a camera without a name, then saves one (vendor and
     * model from the cameraModels feed) as a camera bookmark; its page loads in the web view, whose
     * client answers the camera's basic-auth challenge with the user's credentials.
     */
    @Test
    public void cameraEditorSavesACameraAndItsPageLoads() throws Exception {
        AppStart.open(host, "evrorex://pushmodule/devicescams");
        host.settle(1500, 20000);
        assertTrue(AppStart.screen(host, "no cameras").contains("No content available."));
        host.current().findViewById(R.id.button_add).performClick();
        host.settle(500, 5000);
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        // The edit fields are collected in layout order; the values below go in as name, address,
        // port, user and password.
        List<View> fields = all(editor.getWindow().getDecorView(), android.widget.EditText.class);
        // With every field empty, the save is refused with the toast checked next.
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(500, 5000);
        assertTrue(AppStart.screen(host, "no name").contains("(toast) Field Name is required"));
        String[] values = {"Hall B", "127.0.0.1", "18080", "guard", "hall-b-cam"};
        for (int i = 0; i < values.length; i++) {
            ((android.widget.EditText) fields.get(i)).setText(values[i]);
        }
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(1500, 20000);
        // Only camera-type bookmarks are counted, so any other bookmarks in storage do not affect
        // the count of one.
        assertEquals(1, BookmarkHelper.filterBookmarks(BookmarkHelper.getBookmarks(), BookmarkType.camera).size());
        // This advances the main looper by 500 ms so tasks posted with a delay run before the
        // camera's web view is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        WebView page = (WebView) all(host.current().findViewById(R.id.camera_flipper), WebView.class).get(0);
        assertEquals("http://127.0.0.1:18080/camera/index.html", shadowOf(page).getLastLoadedUrl());

        final String[] given = new String[2];
        // The handler keeps whatever proceed receives, so the test can read the credentials the
        // client answers with for this host and realm.
        shadowOf(page).getWebViewClient().onReceivedHttpAuthRequest(page, new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                given[0] = user;
                given[1] = password;
            }
        }, "127.0.0.1", "camera");
        assertEquals("guard", given[0]);
        assertEquals("hall-b-cam", given[1]);

        // REC (its button the code keeps hidden): two frames, captured as the page's script calls
        // snapshot, go to Drive (the stand-in keeps them under files/drive), then recording stops
        android.widget.Button record = host.current().findViewById(R.id.camera_flipper).findViewById(R.id.button_record);
        // REC opens a dialog asking for the number of frames; entering 2 and confirming turns the
        // button label to STOP.
        record.performClick();
        host.settle(500, 5000);
        AlertDialog frames = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) all(frames.getWindow().getDecorView(), android.widget.EditText.class).get(0)).setText("2");
        frames.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(500, 5000);
        assertEquals("STOP", record.getText().toString());
        Object script = shadowOf(page).getJavascriptInterface("evrorex");
        // The page's script interface is registered under the name "evrorex"; snapshot is called
        // on it by reflection, as the page's script would call it.
        java.lang.reflect.Method snapshot = script.getClass().getMethod("snapshot");
        snapshot.setAccessible(true);
        File drive = new File(RuntimeEnvironment.getApplication().getFilesDir(), "drive");
        // snapshot is called three times but only two frames are expected: recording stops after
        // the requested count, so the third call captures nothing.
        for (int i = 0; i < 3; i++) {
            snapshot.invoke(script);
            Thread.sleep(300);
            host.settle(500, 5000);
        }
        // This polls for up to 10 s until the drive folder holds at least two files, because the
        // frames are written off the main thread.
        for (long end = System.currentTimeMillis() + 10000; drive.list() == null || drive.list().length < 2; ) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        // The extra wait gives a late third file time to appear, so the count of exactly two is
        // meaningful.
        Thread.sleep(500);
        String[] captured = drive.list();
        // The names are sorted so the frame-suffix check can take them in name order.
        java.util.Arrays.sort(captured);
        assertEquals(2, captured.length);
        assertTrue(captured[0].endsWith(" Frame 0") && captured[1].endsWith(" Frame 1"));
        assertEquals("REC", record.getText().toString());
    }

    /**
     * Only the address is filled; the save is refused with a toast, and the dialog stays open with
     * the address still typed in.
     */
    @Test
    public void cameraEditorStaysOpenWithItsValuesWhenAFieldIsMissing() throws Exception {
        AppStart.open(host, "evrorex://pushmodule/devicescams");
        host.settle(1500, 20000);
        host.current().findViewById(R.id.button_add).performClick();
        host.settle(500, 5000);
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.EditText address = (android.widget.EditText) all(editor.getWindow().getDecorView(), android.widget.EditText.class).get(1);
        address.setText("127.0.0.1");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(500, 5000);
        assertTrue(AppStart.screen(host, "no name").contains("(toast) Field Name is required"));
        assertTrue(editor.isShowing());
        assertEquals("127.0.0.1", address.getText().toString());
    }

    private static Beacon beacon(Region region, int rssi) {
        // The beacon takes the region's three ids so it falls inside that region. With txPower
        // fixed at -59, an RSSI of -62 reads as near and -90 as far.
        return new Beacon.Builder().setId1(region.getId1().toString()).setId2(region.getId2().toString())
                .setId3(region.getId3().toString()).setTxPower(-59).setRssi(rssi).build();
    }

    private static AdZone zone(String json) throws Exception {
        // The JSON is written with single quotes and every one is turned into a double quote
        // before Jackson parses it, so no value here can contain an apostrophe.
        return new ObjectMapper().readValue(json.replace('\'', '"'), AdZone.class);
    }

}
