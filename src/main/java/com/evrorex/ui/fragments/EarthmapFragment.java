/*
 * Shows a Google map in a child SupportMapFragment and drives it through EarthmapBuilder's shared
 * static state. Without Play Services it returns an empty view, and the map operations check
 * availability and do nothing. When getMapAsync delivers the map, populateMap resets the builder's
 * region state, starts a location lookup thread, and, after the location consent check, runs a
 * background setup task that shows a spinner until the map icons are added. findMe and
 * enableLocation are reached through the consent check and then
 * EarthmapFragmentPermissionsDispatcher. The navigateTo methods move the camera with the zoom
 * capped at 21.
 */
package com.evrorex.ui.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrorex.R;
import com.evrorex.consent.ConsentHelper;
import com.evrorex.consent.ConsentScope;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.service.util.LocationHelper;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.EarthmapBuilder;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

import static com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom;

/**
 * Fragment for the GoogleMap
 */
@RuntimePermissions
public class EarthmapFragment extends GenericDetailFragment implements OnMapReadyCallback {

    /**
     * Set only when the inflated layout contains the child map fragment. While it is null,
     * isMapReady stays false.
     */
    private SupportMapFragment mapFragment;
    /**
     * Null until onMapReady receives the map asynchronously.
     */
    private GoogleMap map;
    /**
     * Set by setDestination. onMapLoaded treats 0.0 in either coordinate as "no destination".
     */
    private double latitude, longitude;
    private FeedInfo feedInfo;
    /**
     * Replaced on every populateMap call, which interrupts the previous thread first.
     */
    Thread getLocationThread;


    public EarthmapFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view;
        // Without Play Services a bare View is returned and no map is ever requested.
        if (!ABApplication.isGooglePlayServicesAvailable(getActivity())) {
            view = new View(getContext());
        } else {
            view = inflater.inflate(R.layout.earth_map, container, false);

            // The child fragment is looked up by id inside the inflated layout. getMapAsync later
            // calls onMapReady on this fragment.
            SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.googlemap);
            if (fragment != null) {
                mapFragment = fragment;
                mapFragment.getMapAsync(this);
            }
        }
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map must be stored before populateMap runs, because populateMap's isMapReady check
        // needs it.
        map = googleMap;
        populateMap();
    }


    public SupportMapFragment getSupportMapFragment() {
        return mapFragment;
    }

    public GoogleMap getMap() {
        return map;
    }

    /**
     * True only once the child fragment was found and onMapReady has also run.
     */
    public boolean isMapReady() {
        return mapFragment != null && map != null;
    }

    public void setDestination(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public FeedInfo getFeedInfo() {
        return feedInfo;
    }

    public void setFeedInfo(FeedInfo feedInfo) {
        this.feedInfo = feedInfo;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Find my coordinates and change the map location
     */
    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void findMe() {
        if (ABApplication.isGooglePlayServicesAvailable(ABApplication.getMainActivity())) {
            if (isMapReady()) {
                // The LocationHelper location is used first, and the map's own my-location layer
                // is the fallback.
                Location myLocation = LocationHelper.getInstance().getLocation();
                if (myLocation == null) {
                    myLocation = getMap().getMyLocation();
                }

                // The zoom is fitted to the builder's bounds and the map view's measured size,
                // then written to the shared default that the navigateTo methods also read.
                if (EarthmapBuilder.bounds != null) {
                    EarthmapBuilder.defaultZoomLevel = LocationHelper.getBoundsZoomLevel(EarthmapBuilder.bounds, mapFragment.getView().getMeasuredWidth(), mapFragment.getView().getMeasuredHeight());
                }

                if (myLocation != null) {
                    getMap().animateCamera(newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), EarthmapBuilder.defaultZoomLevel));
                }

                // Only a non-blank region shows a popup. populateMap blanks the region, so it must
                // have been set again since. The 100 ms delay defers the popup, which uses the
                // template that matches the module's template id.
                if (EarthmapBuilder.currentRegion != null && EarthmapBuilder.currentRegion.trim().length() > 0) {
                    getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SLTemplateModel template = Session.getInstance().getConfig().getTemplates().get(getModule().getTemplateId());
                            EarthmapBuilder.showRegionPopup(getActivity(), template, EarthmapBuilder.currentRegion, "0");
                        }
                    }, 100);

                }
            }
        }
    }

    /**
     * With consent, the dispatcher either calls findMe at once or requests permissions, and the
     * result handler calls findMe if they are granted. Without consent, only an error is shown.
     */
    public void findMeWithCheck() {

        ConsentHelper.checkConsent((BaseActivity)getActivity(), ConsentScope.LOCATION.toString(), new ConsentFragment.ConsentCallback() {
            @Override
            public void hasConsent() {
                EarthmapFragmentPermissionsDispatcher.findMeWithCheck(EarthmapFragment.this);
            }

            @Override
            public void deniedConsent() {
                ConsentHelper.showError((BaseActivity)getActivity());
            }
        });
    }

    /**
     * Does nothing before the map is ready. Any map type other than hybrid switches to hybrid.
     */
    public void toggleTerrain() {
        if (isMapReady()) {
            // Toggle between hybrid and normal map type
            if (ABApplication.isGooglePlayServicesAvailable(ABApplication.getMainActivity())) {
                if (getMap().getMapType() == GoogleMap.MAP_TYPE_HYBRID)  {
                    getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                else {
                    getMap().setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
            }

        }
    }

    /**
     * Left empty: the map content is built by populateMap, which onMapReady calls.
     */
    @Override
    public void populate(Bundle savedInstanceState) {


    }

    /**
     * Populates the Google Map
     */
    public void populateMap() {
        if (ABApplication.isGooglePlayServicesAvailable(ABApplication.getMainActivity())) {
            // Clearing the shared region state stops regions and people from an earlier setup from
            // carrying into this one.
            EarthmapBuilder.currentRegion = "";
            EarthmapBuilder.regionPersonList.clear();
            EarthmapBuilder.regions.clear();
            if (getLocationThread != null) {
                getLocationThread.interrupt();
            }
            // getLocation runs off the main thread, and its return value is discarded here.
            getLocationThread = new java.lang.Thread (new Runnable() {
                @Override
                public void run() {
                    LocationHelper.getInstance().getLocation();
                }
            });

            getLocationThread.start();

            if (isMapReady()) {

                // The task is created now but runs only from a consent callback. Both callbacks
                // execute it, so the map loads either way, and consent decides only whether
                // location is enabled.
                final InlineAsyncTask task = new InlineAsyncTask() {

                    private ProgressDialog progressDialog;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        if (progressDialog == null) {
                            progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setMessage(ConfigHelper.localize("acquiring_control_data_message"));
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setCancelable(false);
                            // Set Progress Dialog Gravity
                            progressDialog.getWindow().setGravity(Gravity.CENTER);
                        }
                        progressDialog.show();

                    }

                    @Override
                    protected Object doInBackground(Void ... args) {

                        // Runs on the background thread. A FeedInfo result is kept only when the
                        // builder is not in region mode.
                        return EarthmapBuilder.setupMap((BaseActivity) getActivity(), EarthmapFragment.this, mapFragment, map);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        if (result != null && !EarthmapBuilder.usesRegions) {
                            if (result instanceof FeedInfo) {
                                setFeedInfo((FeedInfo) result);
                            }
                        }
                        // The spinner is closed from the listener once the icons are added, not
                        // when doInBackground returns.
                        EarthmapBuilder.addMapIconsPostExecute(EarthmapFragment.this, new OnEndProgressCallBackListener() {
                            @Override
                            public void onProgressEnd() {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            }
                        });
                    }
                };

                // With consent, location is enabled through the permission dispatcher before the
                // task runs. Without consent, an error is shown and the task still runs.
                ConsentHelper.checkConsent((BaseActivity)getActivity(), ConsentScope.LOCATION.toString(), new ConsentFragment.ConsentCallback() {
                    @Override
                    public void hasConsent() {
                        EarthmapFragmentPermissionsDispatcher.enableLocationWithCheck(EarthmapFragment.this);
                        task.execute();
                    }

                    @Override
                    public void deniedConsent() {
                        ConsentHelper.showError((BaseActivity)getActivity());
                        task.execute();
                    }
                });




                // Disable traffic
                getMap().setTrafficEnabled(false);

                // Use normal view
                getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);

                // Clear the map
                getMap().clear();

                // Once the map is loaded we will move the map to the
                // location selected.
                getMap().setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                                    @Override
                                                    public void onMapLoaded() {
                                                        // The camera moves to zoom 10 only when both
                                                        // coordinates are non-zero. For example,
                                                        // setDestination(0.0, 25.0) leaves the camera where
                                                        // it is.
                                                        if (latitude != 0.0 && longitude != 0.0) {
                                                            getMap().animateCamera(newLatLngZoom(
                                                                    new LatLng(latitude, longitude), 10));
                                                        }
                                                    }
                                                }
                );
                getMap().setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                    @Override
                    public void onMyLocationChange(Location location) {
                        // Keeps the latest map location in the builder's shared state.
                        EarthmapBuilder.myLocation = location;
                    }
                });
                getMap().setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                    @Override
                    public boolean onMyLocationButtonClick() {
                        // Returning true consumes the click, so the map's default centring doesn't
                        // run and findMe moves the camera instead.
                        EarthmapFragmentPermissionsDispatcher.findMeWithCheck(EarthmapFragment.this);
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Navigates the Earthmap Fragment to bound provided as parameter
     *
     * @param bounds
     */
    public void navigateTo(LatLngBounds bounds) {
        // Needs the child fragment, the map and Play Services. The fitted zoom becomes the shared
        // default, and only the camera's copy is capped at 21. A null bounds value or an
        // unmeasured view makes the call do nothing.
        if (mapFragment != null && getMap() != null && ABApplication.isGooglePlayServicesAvailable(ABApplication.getMainActivity())) {

            if (bounds != null) {
                if (mapFragment.getView() != null) {
                    EarthmapBuilder.defaultZoomLevel = LocationHelper.getBoundsZoomLevel(bounds, mapFragment.getView().getMeasuredWidth(), mapFragment.getView().getMeasuredHeight());
                    float zoomLevel = EarthmapBuilder.defaultZoomLevel;
                    if (zoomLevel > 21) zoomLevel = 21;
                    getMap().animateCamera(newLatLngZoom(bounds.getCenter(), zoomLevel));
                }
            }
        }
    }

    /**
     * Navigates the Earthmap Fragment to the coordinates provided as parameters
     *
     * @param latitude Latitude of the center destination
     * @param longitude Longitude of the center destination
     */
    public void navigateTo(double latitude, double longitude) {
        if (mapFragment != null && getMap() != null && ABApplication.isGooglePlayServicesAvailable(ABApplication.getMainActivity())) {

            // Setup the precision - always show more detailed than bounds
            if (EarthmapBuilder.bounds != null) {
                if (mapFragment.getView() != null) {
                    EarthmapBuilder.defaultZoomLevel = LocationHelper.getBoundsZoomLevel(EarthmapBuilder.bounds, mapFragment.getView().getMeasuredWidth(), mapFragment.getView().getMeasuredHeight());
                }
            }
            // Two levels closer than the bounds fit. A fit of 12 gives 14, and a fit of 20 gives
            // 22, which is capped to 21. Without bounds, the current shared default is used.
            float zoomLevel = EarthmapBuilder.defaultZoomLevel + 2;
            if (zoomLevel > 21) zoomLevel = 21;
            getMap().animateCamera(newLatLngZoom(new LatLng(latitude, longitude), zoomLevel));
        }
    }

    /**
     * Enable google map location
     */
    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    void enableLocation() {
        if (ABApplication.isGooglePlayServicesAvailable(ABApplication.getMainActivity())) {
            if (getMap() != null) {
                // The my-location layer is turned on only when both fine and coarse location are
                // granted.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    getMap().setMyLocationEnabled(true);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dispatcher maps the request code back to findMe or enableLocation.
        EarthmapFragmentPermissionsDispatcher.onRequestPermissionsResult(EarthmapFragment.this, requestCode, grantResults);
    }
}
