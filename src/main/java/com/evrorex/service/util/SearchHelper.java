package com.evrorex.service.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.evrorex.R;
import com.evrorex.consent.ConsentHelper;
import com.evrorex.consent.ConsentScope;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.GenericFeedListAdapter;
import com.evrorex.ui.fragments.ConsentFragment;
import com.evrorex.ui.helpers.AlertBuilder;
import com.evrorex.ui.helpers.ConfigHelper;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Runs a module's remote search: the module's "feedSearchUrl" template is filled with the query
 * and the coordinates and its result replaces the feed shown in the list or grid.
 */
public class SearchHelper {

    private static final String FEED_SEARCH_URL = "feedSearchUrl";
    private static final String IS_LOCAL_FEED_SEARCH = "isLocalFeedSearch";

    /**
     * True when the module has a search URL and does not ask for local filtering.
     */
    public static boolean isRemoteSearch(Module module) {
        if (module == null || module.getGenericDictionary() == null) {
            return false;
        }
        return module.getGenericDictionary().containsKey(FEED_SEARCH_URL)
                && !"true".equalsIgnoreCase((String) module.getGenericDictionary().get(IS_LOCAL_FEED_SEARCH));
    }

    /**
     * Sends the search term, and with useLocation the device's last known coordinates, to the
     * feed list or grid shown in the activity, whose adapter belongs to the module. A null term
     * searches by location alone.
     */
    public static void executeRemoteSearch(BaseActivity baseActivity, Module module, String searchTerm, boolean useLocation) {
        GenericFeedListAdapter adapter = getFeedAdapter(baseActivity);
        if (adapter == null) {
            return;
        }
        double latitude = 0;
        double longitude = 0;
        if (useLocation) {
            Location location = LocationHelper.getInstance().getLocation();
            if (location == null) {
                AlertBuilder.messageBox(baseActivity, ConfigHelper.localize("technical_difficulties_message"));
                return;
            }
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        adapter.startSearchQuery(searchTerm, latitude, longitude);
    }

    /**
     * Searches near the device once the user has consented to location use and the location
     * permissions are granted; without them the permissions are requested and nothing is
     * searched.
     */
    public static void executeLocationSearch(final BaseActivity baseActivity, final Module module) {
        ConsentHelper.checkConsent(baseActivity, ConsentScope.LOCATION.toString(), new ConsentFragment.ConsentCallback() {
            @Override
            public void hasConsent() {
                if (ActivityCompat.checkSelfPermission(baseActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(baseActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    executeRemoteSearch(baseActivity, module, null, true);
                } else {
                    ActivityCompat.requestPermissions(baseActivity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                }
            }

            @Override
            public void deniedConsent() {
                ConsentHelper.showError(baseActivity);
            }
        });
    }

    private static GenericFeedListAdapter getFeedAdapter(BaseActivity baseActivity) {
        View list = baseActivity.findViewById(R.id.generic_feed_list_view);
        if (list instanceof StickyListHeadersListView
                && ((StickyListHeadersListView) list).getAdapter() instanceof GenericFeedListAdapter) {
            return (GenericFeedListAdapter) ((StickyListHeadersListView) list).getAdapter();
        }
        View grid = baseActivity.findViewById(R.id.genericfeed_GridView);
        if (grid instanceof GridView) {
            ListAdapter adapter = ((GridView) grid).getAdapter();
            if (adapter instanceof GenericFeedListAdapter) {
                return (GenericFeedListAdapter) adapter;
            }
        }
        return null;
    }
}
