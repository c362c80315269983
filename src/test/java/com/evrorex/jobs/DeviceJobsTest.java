package com.evrorex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.evrorex.R;
import com.evrorex.host.AppStart;
import com.evrorex.host.ContentServer;
import com.evrorex.host.Launcher;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.helpers.AdHelper;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Issue 12's device jobs, each on its stand-in, from the start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class DeviceJobsTest {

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

    /**
     * The ad zones of the sample: the launch interstitial (its Inneractive unit has no SDK, so the
     * next tier's image shows in the popup), the bottom banner and the shell zone's page creative;
     * then a zone whose units list another tier first, and a DFP unit whose load fails.
     */
    @Test
    public void adZonesShowTheirCreatives() throws Exception {
        PopupWindow launch = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(launch != null && launch.isShowing());
        assertNotNull(((ImageView) find(launch.getContentView(), ImageView.class).get(1)).getDrawable());
        ViewGroup banner = (ViewGroup) host.current().findViewById(R.id.ad_placeholder);
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.ad_container).getVisibility());
        assertFalse(find(banner, ImageView.class).isEmpty() && find(banner, WebView.class).isEmpty());

        AppStart.open(host, "evrorex://pushmodule/j12devices");
        host.settle(1500, 30000);
        WebView page = (WebView) find(host.current().getWindow().getDecorView(), WebView.class).get(0);
        assertEquals("http://127.0.0.1:18080/pages/j12-ad.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertTrue(((View) page.getParent()).isShown());

        BaseActivity activity = (BaseActivity) host.current();
        LinearLayout tiers = new LinearLayout(activity);
        AdHelper.getInstance().build(activity, zone("{'zoneKey':'j12Tiers','enabled':true,'units':["
                + "{'provider':'Webpage','providerId':'http://127.0.0.1:18080/pages/j12-ad.html','frequency':5,'tier':1,'enabled':true},"
                + "{'provider':'Image','providerId':'http://127.0.0.1:18080/ads/j12-box.png','frequency':1,'tier':0,'enabled':true}]}"), tiers, null);
        assertTrue(tiers.getChildAt(0) instanceof ImageView);

        LinearLayout failing = new LinearLayout(activity);
        AdZone dfp = zone("{'zoneKey':'bottomBanner','enabled':true,'refreshRate':600,'units':["
                + "{'provider':'DFP','providerId':'/6499/j12','frequency':1,'tier':0,'enabled':true},"
                + "{'provider':'Image','providerId':'http://127.0.0.1:18080/ads/j12-box.png','frequency':1,'tier':1,'enabled':true}]}");
        AdHelper.getInstance().build(activity, dfp, failing, null);
        host.settle(500, 10000);
        assertTrue(dfp.getUnits().get(0).isFailed());
        assertEquals(1, failing.getChildCount());
        assertTrue(failing.getChildAt(0) instanceof ImageView);
    }

    private static AdZone zone(String json) throws Exception {
        return new ObjectMapper().readValue(json.replace('\'', '"'), AdZone.class);
    }

    static <T extends View> List<View> find(View v, Class<T> type) {
        List<View> found = new ArrayList<View>();
        if (type.isInstance(v)) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) v).getChildAt(i), type));
            }
        }
        return found;
    }
}
