/*
 * Builds a map screen with a navigation list pane and a detail pane that holds an EarthmapFragment
 * with a Google map. Settings come from the module's generic dictionary of string values, and
 * stories come from its feed. setupMap loads the stories and groups them by region. It then either
 * draws GeoJSON region polygons with per-region icons, or centres the camera and leaves story
 * markers to addMapIconsPostExecute. The static fields are state shared across these steps:
 * usesRegions decides how a marker tap is handled, and the marker maps link drawn markers back to
 * regions or stories. Calls that change the map are wrapped in runOnUiThread.
 */
package com.evrorex.ui.builders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evrorex.R;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.ButtonInfo;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.FileData;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.service.util.LocationHelper;
import com.evrorex.service.util.MultiTypedMap;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.EarthmapFragment;
import com.evrorex.ui.fragments.EmptyDetailFragment;
import com.evrorex.ui.fragments.FragmentFactory;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.helpers.WebViewHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.geojson.Feature;
import org.geojson.FeatureCollection;
import org.geojson.LngLatAlt;
import org.geojson.MultiPolygon;
import org.geojson.Polygon;

public class EarthmapBuilder {

   /**
    * Story-data key for which icon of a region a story belongs to; showRegionPopup compares it as
    * a string against the marker's icon index.
    */
   private static final String REGION_ICON_INDEX = "regionIconIndex";
   /**
    * Story-data key naming the region id of a story; setupMap groups by it and navigateTo uses it
    * to find icon coordinates.
    */
   private static final String REGION = "region";
   /**
    * Optional dictionary key whose value replaces the module's feed element path in setupMap.
    */
   private static final String ELEMENT_PATH = "elementPath";
   /**
    * Created eagerly; getInstance always returns this same object.
    */
   public static EarthmapBuilder instance = new EarthmapBuilder();
   /**
    * Bounds covering all story markers, set on the UI thread in appMapIconsWithStory; setupMap
    * derives defaultZoomLevel from it only when it is non-null.
    */
   public static LatLngBounds bounds;
   /**
    * Device location tested against region polygons in addMapFeatures to pick currentRegion; it is
    * not assigned within this class.
    */
   public static Location myLocation;
   /**
    * Maps each region icon marker to its region id so a tap can find that region's stories.
    */
   public static CompactMap<Marker, String> regions = new CompactMap<>();
   /**
    * Maps the same region markers to their icon index as a string ("0", "1", ...), matched against
    * REGION_ICON_INDEX in showRegionPopup.
    */
   private static CompactMap<Marker, String> regionIcons = new CompactMap<>();
   /**
    * Stories grouped by region id, appended to by setupMap and read by showRegionPopup.
    */
   public static CompactMap<String, ArrayList<FeedStoryModel>> regionPersonList = new CompactMap<>();
   /**
    * Region whose polygon contains myLocation; it is only assigned while null or blank, so the
    * first containing polygon wins.
    */
   public static String currentRegion = "";
   /**
    * Parsed GeoJSON collections keyed by file name, so a file that parsed successfully is read
    * from disk only once; files that failed to parse are not stored and are read again next time.
    */
   private static HashMap<String, FeatureCollection> featureCache = new HashMap<>();
   /**
    * True when the GeoJSON file gave at least one feature; it decides whether per-story markers
    * are drawn and how a marker tap is handled.
    */
   public static Boolean usesRegions = true;
   /**
    * Maps each per-story marker to its story for the non-region tap path.
    */
   private static CompactMap<Marker, FeedStoryModel> detailMarkers = new CompactMap<>();
   /**
    * Zoom used when centring on the fragment's coordinates: 6 unless setupMap fits it to existing
    * bounds.
    */
   public static float defaultZoomLevel = 5 + 1f;
   /**
    * Set false by addMapDetailFragment when a destination was given, so appMapIconsWithStory zooms
    * to that point instead of fitting all markers.
    */
   private static boolean shouldZoomToBounds = true;

   private EarthmapBuilder() {
   }

   public static EarthmapBuilder getInstance() {
      return instance;
   }

   /**
    * Sets up the dual-pane screen, builds the header on the UI thread, and posts creation of the
    * navigation list fragment to the activity's handler so it runs after the current work.
    */
   public void build(final BaseActivity baseActivity, final RequestInfo requestInfo) {
      final Module module = requestInfo.getModule();
      final String feedUrl = module.getFeedUrl();

      // The layout is only replaced when no navigation pane exists, so calling build again keeps
      // panes already shown.
      if (FragmentHelper.getNavigationFragment(baseActivity) == null) {
         baseActivity.setContentView(R.layout.dualpane);
      }

      baseActivity.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            HeaderBuilder.build(baseActivity, module, requestInfo.getNavLocation(), module.getTabTitle());
         }
      });

      Runnable runnable = new Runnable() {
         @Override
         public void run() {
            // Writes back the feed URL read when build was called, so the list uses that URL even
            // if the shared module's URL changed before this posted runnable runs.
            module.setFeedUrl(feedUrl);
            FragmentFactory.OnPopulate<GenericDetailFragment> fragmentFactory = new FragmentFactory.OnPopulate<GenericDetailFragment>() {
               @Override
               public void populate(final GenericDetailFragment me, MultiTypedMap params) {
                  OnEndProgressCallBackListener callBackListener = new OnEndProgressCallBackListener() {
                     @Override
                     public void onProgressEnd() {
                        me.endProgress();
                        // A missing or unparsable isMapFirst defaults to false, leaving the map
                        // pane closed.
                        if (ConvertHelper.stringToBoolean((String) module.getGenericDictionary().get("isMapFirst"), false)) {
                           addMapDetailFragment(baseActivity, requestInfo, module, null, null);
                           // getMapDetailFragment returns a new EmptyDetailFragment when the
                           // detail pane is not a map, so the instanceof check skips marker setup
                           // in that case.
                           Fragment earthmapFragment = getMapDetailFragment(baseActivity);
                           if (earthmapFragment instanceof EarthmapFragment) {
                              addMapIconsPostExecute((EarthmapFragment) earthmapFragment, null);
                           }
                        }
                     }
                  };
                  GenericFeedListBuilder.executeViewBuilder((BaseActivity)me.getActivity(), me, me.getModule(), me.getNavLocation(), false, callBackListener, me.getDecorView());
               }
            };
            final GenericNavigationFragment navigationFragment = FragmentFactory.getInstance().createNavigationFragment(module, requestInfo.getNavLocation(), R.layout.genericfeed_list_navigation, fragmentFactory);
            navigationFragment.setRequestInfo(requestInfo);
            FragmentHelper.addNavigationFragment(baseActivity, navigationFragment, null, null);
         }
      };
      baseActivity.getHandler().post(runnable);
   }

   /**
    * Opens or reuses the map pane, centred on the story if coordinates are found. In region mode,
    * a story carrying both REGION and REGION_ICON_INDEX uses the configured icon coordinates;
    * otherwise its coordsKey field is used. A null story gives null coordinates, so the map fits
    * all markers.
    */
   public void navigateTo(final BaseActivity baseActivity, RequestInfo requestInfo, @Nullable FeedStoryModel story, @Nullable FeedInfo feedInfo) {
      double[] coords = null;
      final Module module = requestInfo.getModule();
      if (story != null) {
         if (!usesRegions || story.getData().get(REGION) == null || story.getData().get(REGION_ICON_INDEX) == null) {
            coords = getCoordsForKey(module, story);
         } else {
            String regionId = story.getData().get(REGION).toString();
            // Example: region "north" with index "2" later reads key "region-north-icon2-coords";
            // an unparsable index falls back to 0.
            int iconId = ConvertHelper.stringToInt((String) story.getData().get(REGION_ICON_INDEX), 0);
            coords = getCoordsForRegion(module, regionId, iconId);
         }
      }
      addMapDetailFragment(baseActivity, requestInfo, module, feedInfo, coords);
   }

   /**
    * Returns the current detail fragment when it is an EarthmapFragment; otherwise it returns a
    * fresh EmptyDetailFragment that is not attached anywhere.
    */
   static GenericDetailFragment getMapDetailFragment(final BaseActivity baseActivity) {
      Fragment fragment = FragmentHelper.getDetailFragment(baseActivity);
      return fragment != null && fragment instanceof EarthmapFragment? (GenericDetailFragment)fragment:new EmptyDetailFragment();
   }

   /**
    * Handles three cases: a placeholder pane is replaced by a new map, an existing map pane is
    * re-centred and shown, and any other state gets a new map. The new-map paths set
    * shouldZoomToBounds from whether a destination was given.
    */
   private static void addMapDetailFragment(final BaseActivity baseActivity, final RequestInfo requestInfo, final Module module, @Nullable final FeedInfo feedInfo, @Nullable final double[]coords) {
      Fragment fragment = FragmentHelper.getDetailFragment(baseActivity);
      // Before a new map replaces the placeholder, any fragment still registered under the
      // googlemap id is removed.
      if (fragment != null && fragment instanceof EmptyDetailFragment) {
         Fragment mapFragment = baseActivity.getSupportFragmentManager().findFragmentById(R.id.googlemap);
         if (mapFragment != null) {
            FragmentTransaction fragTransaction = baseActivity.getSupportFragmentManager().beginTransaction();
            fragTransaction.remove(mapFragment);
            fragTransaction.commit();
         }
         EarthmapFragment earthmapFragment = new EarthmapFragment();
         earthmapFragment.init(module, requestInfo.getNavLocation(), R.layout.earth_map);
         earthmapFragment.setFeedInfo(feedInfo);
         // Only a two-element array counts as a destination; an empty array from a failed lookup
         // falls back to fitting all markers.
         if(coords != null && coords.length == 2) {
            earthmapFragment.setDestination(coords[0], coords[1]);
            shouldZoomToBounds = false;
         } else {
            shouldZoomToBounds = true;
         }
         FragmentHelper.addDetailFragment(baseActivity, earthmapFragment, requestInfo);
      } else if (fragment != null && fragment instanceof EarthmapFragment){
         if(coords != null && coords.length == 2) {
            ((EarthmapFragment)fragment).navigateTo(coords[0], coords[1]);
         }
         FragmentTransaction fragTransaction = baseActivity.getSupportFragmentManager().beginTransaction();
         fragTransaction.show(fragment);
         fragTransaction.commit();
         FragmentHelper.handleOrientation(baseActivity, true);
      } else {
         EarthmapFragment earthmapFragment = new EarthmapFragment();
         earthmapFragment.init(module, requestInfo.getNavLocation(), R.layout.earth_map);
         earthmapFragment.setFeedInfo(feedInfo);
         if(coords != null && coords.length == 2) {
            earthmapFragment.setDestination(coords[0], coords[1]);
            shouldZoomToBounds = false;
         } else {
            shouldZoomToBounds = true;
         }
         FragmentHelper.addDetailFragment(baseActivity, earthmapFragment, requestInfo);
      }
   }

   /**
    * Loads stories for the map fragment and draws either regions or a centred camera, returning
    * the parsed feed. Feed info set on the fragment is used first; otherwise it is fetched through
    * ConfigService with the module's cache id and cache time.
    */
   public static FeedInfo setupMap(final BaseActivity baseActivity, final EarthmapFragment earthmapFragment, final Fragment mapFragment, final GoogleMap map) {
      Module module = earthmapFragment.getModule();
      CacheSettings cacheSettings = new CacheSettings(module.getCacheId(), module.getCacheTime());
      String elementPath = module.getFeedElementPath();
      if (module.getGenericDictionary().containsKey(ELEMENT_PATH)) {
         elementPath = (String) module.getGenericDictionary().get(ELEMENT_PATH);
      }
      FeedInfo feedInfo = earthmapFragment.getFeedInfo();
      if(feedInfo == null) {
         feedInfo = ConfigService.getInstance().getFeed(module.getFeedUrl(), module.getCacheId(), module.getFeedFormat(), cacheSettings, false, elementPath);
      }

      // Stories are parsed with the template configured for the module's template id.
      SLTemplateModel templateModel = Session.getInstance().getConfig().getTemplates().get(module.getTemplateId());
      feedInfo = StoryParser.getStories(module, feedInfo, templateModel);
      if (feedInfo != null) {
         for (FeedStoryModel story : feedInfo.getStories()) {
            // Stories without a region are skipped; each region's list is created on first use and
            // appended to afterwards.
            if (story.getData().get(REGION) != null) {
               String region = story.getData().get(REGION).toString();
               if (!regionPersonList.containsKey(region)) {
                  regionPersonList.put(region, new ArrayList<FeedStoryModel>());
               }
               regionPersonList.get(region).add(story);
            }
         }
      }

      String fileName = "";
      if (module.getGenericDictionary().get("geoJsonFileName") != null) {
         fileName = ((String) module.getGenericDictionary().get("geoJsonFileName")).replace("cache://", "").replace("support://", "");
      }
      FeatureCollection featureCollection = null;
      if (featureCache.containsKey(fileName)) {
         featureCollection = featureCache.get(fileName);
      } else {
         FileData fileData = IOHelper.readInternal(fileName);
         // A zero-length file is not parsed, leaving featureCollection null and switching to
         // non-region mode.
         if (fileData.getLength() != 0l) {
            try {
               featureCollection = ParserHelper.getObjectMapper().readValue(fileData.getData(), FeatureCollection.class);
               featureCache.put(fileName, featureCollection);
            }
            catch (IOException e) {
               Log.e("EarthmapBuilder", "Unable to parse region geometry file: " + fileName, e);
            }
         }
      }

      // Region mode needs at least one feature; a null or empty feature list takes the
      // centred-camera path.
      if (featureCollection != null && featureCollection.getFeatures() != null && !featureCollection.getFeatures().isEmpty()) {
         usesRegions = true;
         addMapFeatures(baseActivity, earthmapFragment, map, module, featureCollection);
         addMapIcons(earthmapFragment, map, featureCollection);
      } else {
         usesRegions = false;
         // When an earlier marker pass produced bounds, the zoom is fitted to those bounds at the
         // map view's measured size.
         if (bounds != null) {
            View mapView = mapFragment.getView();
            if(mapView != null) {
               defaultZoomLevel = LocationHelper.getBoundsZoomLevel(bounds, mapView.getMeasuredWidth(),mapView.getMeasuredHeight());
            }
         }

         earthmapFragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
               if(ABApplication.isGooglePlayServicesAvailable(ABApplication.getMainActivity())) {
                  // Centres on the fragment's stored latitude and longitude at defaultZoomLevel.
                  map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(earthmapFragment.getLatitude(), earthmapFragment.getLongitude()), defaultZoomLevel));
               }
            }
         });
      }
      return feedInfo;
   }

   /**
    * For each feature, reads "region-<id>-icon-count" and tries indices 0 to count-1. An icon is
    * drawn only when its coords, size and file keys are all present and both pairs parse. Example:
    * region "a" with count 2 checks region-a-icon0-coords, -size and -file, then the icon1 keys.
    */
   private static void addMapIcons(final EarthmapFragment earthmapFragment, final GoogleMap map, final FeatureCollection featureCollection) {
      if(ABApplication.isGooglePlayServicesAvailable(ABApplication.getMainActivity())) {
         for (Feature feature : featureCollection.getFeatures()) {
            final String regionId = (String) feature.getProperty("id");

            String iconCountKey = "region-" + regionId + "-icon-count";
            int iconCount = ConvertHelper.stringToInt((String) earthmapFragment.getModule().getGenericDictionary().get(iconCountKey), 0);
            for (int i = 0; i < iconCount; i++) {
               double[] coords = getCoordsForRegion(earthmapFragment.getModule(), regionId, i);
               // An index without usable coordinates is skipped and the loop moves on to the next
               // index.
               if (coords.length == 0) {
                  continue;
               }

               String iconSizeKey = "region-" + regionId + "-icon" + i + "-size";
               String iconFileKey = "region-" + regionId + "-icon" + i + "-file";
               if (earthmapFragment.getModule().getGenericDictionary().get(iconSizeKey) != null && earthmapFragment.getModule().getGenericDictionary().get(iconFileKey) != null) {
                  String iconSize = (String) earthmapFragment.getModule().getGenericDictionary().get(iconSizeKey);
                  int[] size = parseIntPair(iconSize);

                  // The icon is drawn only when both the coordinates and the size parse to exactly
                  // two numbers.
                  if (coords.length == 2 && size.length == 2) {
                     String bitmapFileName = ((String) earthmapFragment.getModule().getGenericDictionary().get(iconFileKey)).replace("cache://", "").replace("support://", "");
                     // The icon image is read from the internal directory using the
                     // prefix-stripped file name.
                     final BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromPath(IOHelper.getInternalDirectory() + bitmapFileName);
                     // The index is captured as a string because regionIcons values are compared
                     // as strings in showRegionPopup.
                     final String index = String.valueOf(i);
                     earthmapFragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           // An anchor of (0.5, 0.5) centres the icon on its coordinate instead of
                           // placing its bottom edge there.
                           MarkerOptions options = new MarkerOptions().icon(bitmapDescriptor).anchor(0.5f, 0.5f).position(new LatLng(coords[0], coords[1]));
                           Marker marker = map.addMarker(options);
                           regions.put(marker, regionId);
                           regionIcons.put(marker, index);
                        }
                     });
                  }
               }
            }
         }

      }
   }

   /**
    * Adds story markers and tap handling once the map is ready. It does nothing if Play services
    * are unavailable, the map is not ready, or the map is null. Only in non-region mode, and only
    * with feed info, does it clear the map and defer story markers until the map has loaded; the
    * tap listener is installed in both modes.
    */
   public static void addMapIconsPostExecute(final EarthmapFragment earthmapFragment, @Nullable final OnEndProgressCallBackListener onEndProgressCallBackListener) {
      if(ABApplication.isGooglePlayServicesAvailable(ABApplication.getMainActivity())) {
         final FeedInfo result = earthmapFragment.getFeedInfo();
         if (earthmapFragment.isMapReady()) {
            final GoogleMap map = earthmapFragment.getMap();
            if (map != null) {
               final SLTemplateModel template = Session.getInstance().getConfig().getTemplates().get(earthmapFragment.getModule().getTemplateId());
               if (result != null && !usesRegions) {
                  // Clearing removes everything drawn earlier, so a repeated call does not leave
                  // duplicate story markers on the map.
                  map.clear();
                  GoogleMap.OnMapLoadedCallback onMapLoadedCallback = new GoogleMap.OnMapLoadedCallback() {
                     @Override
                     public void onMapLoaded() {
                        appMapIconsWithStory(earthmapFragment, map, result, onEndProgressCallBackListener);
                     }
                  };
                  map.setOnMapLoadedCallback(onMapLoadedCallback);
               }

               earthmapFragment.getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     if(earthmapFragment.getSupportMapFragment().getView() != null) {
                        earthmapFragment.getSupportMapFragment().getView().invalidate();
                     }
                     // Returning true consumes the tap, so the map's default marker behaviour
                     // (info window and centring) does not run.
                     map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                           // usesRegions is read when the tap happens, not when the listener is
                           // installed.
                           if (usesRegions) {
                              String regionId = regions.get(marker);
                              String regionIconIndex = regionIcons.get(marker);
                              showRegionPopup(earthmapFragment.getActivity(), template, regionId, regionIconIndex);
                           } else {
                              FeedStoryModel feedStory =  detailMarkers.get(marker);
                              // Stores the tapped story and its 1-based feed index as the
                              // session's current story before the popup opens.
                              Session.getInstance().setCurrentStory(feedStory.getIndex(), feedStory);
                              showPopup(earthmapFragment.getActivity(), template, feedStory, earthmapFragment.getModule());
                           }
                           return true;
                        }
                     });
                  }
               });
            }
         }
      }
   }
   /**
    * Needs the module's "fileUrl"; iconSize defaults to "{25,25}" dp. In the background, each
    * story gets its icon image (whose file name is filled from the story's data) scaled to size.
    * On the UI thread, markers are added, the camera is moved, and the callback runs. Without
    * fileUrl or a valid size pair, no marker is added and the callback is not called.
    */
   private static void appMapIconsWithStory(final EarthmapFragment earthmapFragment, final GoogleMap map, final FeedInfo feedInfo, @Nullable final OnEndProgressCallBackListener onEndProgressCallBackListener) {
      if(ABApplication.isGooglePlayServicesAvailable(ABApplication.getMainActivity())) {
         // Build the marker icons off the UI thread, then add them to the map on it
         AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
               final ArrayList<Pair<MarkerOptions, FeedStoryModel>> markerOptions = new ArrayList<>();
               String bitMapFileName = "";
               String iconSize = "{25,25}";
               boolean hasBounds = false;
               if(earthmapFragment.getModule().getGenericDictionary() != null && earthmapFragment.getModule().getGenericDictionary().get("fileUrl") != null) {
                  bitMapFileName = ((String) earthmapFragment.getModule().getGenericDictionary().get("fileUrl")).replace("cache://", "").replace("support://", "");
                  if(earthmapFragment.getModule().getGenericDictionary().get("iconSize") != null) {
                     iconSize = (String) earthmapFragment.getModule().getGenericDictionary().get("iconSize");
                  }
                  // Example: "{30,40}" gives [30, 40]; "{30}" gives an empty array, so nothing is
                  // drawn.
                  int[] size = parseIntPair(iconSize);
                  if (size.length == 2) {
                     final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                     int x = 1;
                     for (FeedStoryModel feedStory : feedInfo.getStories()) {
                        double[] coords = getCoordsForKey(earthmapFragment.getModule(), feedStory);
                        // The index is set before the coordinate check, so numbering follows feed
                        // position: the third story gets 3 even if earlier stories had no
                        // coordinates.
                        feedStory.setIndex(x);
                        x++;
                        if (coords.length == 2 && earthmapFragment.getModule().getGenericDictionary().get("fileUrl") != null) {
                           builder.include(new LatLng(coords[0], coords[1]));
                           hasBounds = true;
                           final String itemBitMapFileName = TemplateParser.getInstance().parse(bitMapFileName, feedStory.getData());
                           final Context context = earthmapFragment.getActivity();
                           Bitmap bm = ImageStatic.getInstance().getImage(itemBitMapFileName);
                           // Sizes are in dp and are converted to pixels for the current screen
                           // density.
                           int width = ConvertHelper.pixelsFromDip(size[0], context);
                           int height = ConvertHelper.pixelsFromDip(size[1], context);
                           // A story whose image is not available still extends the bounds but
                           // gets no marker.
                           if (bm != null) {
                              Bitmap scaleBm = Bitmap.createScaledBitmap(bm, width, height, true);
                              final BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(scaleBm);
                              MarkerOptions options = new MarkerOptions().icon(bitmapDescriptor).anchor(0.5f, 0.5f).position(new LatLng(coords[0], coords[1]));
                              markerOptions.add(new Pair(options, feedStory));
                           }
                        }
                     }
                     // Copied into a final local so the UI-thread runnable can read it.
                     final boolean finalHasBounds = hasBounds;
                     earthmapFragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           for (Pair<MarkerOptions, FeedStoryModel> option : markerOptions) {
                              Marker marker = map.addMarker(option.first);
                              detailMarkers.put(marker, option.second);
                           }
                           // Fits all markers only when at least one story had coordinates and no
                           // destination was requested.
                           if (finalHasBounds && shouldZoomToBounds) {
                              bounds = builder.build();
                              earthmapFragment.navigateTo(bounds);
                           } else if (earthmapFragment.getLatitude() != 0 && earthmapFragment.getLongitude() != 0) {
                              map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(earthmapFragment.getLatitude(), earthmapFragment.getLongitude()), 10));
                           }
                           if (onEndProgressCallBackListener != null) {
                              onEndProgressCallBackListener.onProgressEnd();
                           }
                        }
                     });
                  }
               }
            }
         });
      }
   }

   /**
    * Draws a filled polygon for each feature that has a "region-<id>-color" entry; features
    * without a colour are skipped and never considered for currentRegion. Only exterior rings are
    * drawn, with a black 1-pixel outline.
    */
   private static void addMapFeatures(final BaseActivity baseActivity, final EarthmapFragment earthmapFragment, final GoogleMap map, Module module, FeatureCollection featureCollection) {
      if(ABApplication.isGooglePlayServicesAvailable(ABApplication.getMainActivity())) {
         for (Feature feature : featureCollection.getFeatures()) {
            String regionId = (String) feature.getProperty("id");
            String key = "region-" + regionId + "-color";
            if (module.getGenericDictionary().get(key) != null) {
               int fillColor = ConvertHelper.hexToDecimal((String) module.getGenericDictionary().get(key));
               if (feature.getGeometry() instanceof MultiPolygon) {
                  MultiPolygon multiPolygon = (MultiPolygon) feature.getGeometry();
                  // Each ring group of a MultiPolygon is wrapped in a temporary Polygon so
                  // getExteriorRing returns that group's first ring.
                  for (List<List<LngLatAlt>> polygonGroup : multiPolygon.getCoordinates()) {
                     Polygon polygon = new Polygon();
                     polygon.setCoordinates(polygonGroup);
                     PolygonOptions options = new PolygonOptions();
                     options.addAll(LocationHelper.getInstance().convertCoords(polygon.getExteriorRing()));
                     // currentRegion is only set while still blank, so the first polygon
                     // containing myLocation decides it.
                     if (currentRegion == null || currentRegion.trim().length() == 0) {
                        if (LocationHelper.getInstance().containsCoord(polygon.getExteriorRing(), myLocation)) {
                           currentRegion = regionId;
                        }
                     }

                     options.fillColor(fillColor).strokeColor(Color.BLACK).strokeWidth(1f);
                     final PolygonOptions finalOptions = options;
                     earthmapFragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           map.addPolygon(finalOptions);
                        }
                     });
                  }
               } else if (feature.getGeometry() instanceof Polygon) {
                  Polygon polygon = (Polygon) feature.getGeometry();
                  PolygonOptions options = new PolygonOptions();
                  options.addAll(LocationHelper.getInstance().convertCoords(polygon.getExteriorRing()));
                  if (currentRegion == null || currentRegion.trim().length() == 0) {
                     if (LocationHelper.getInstance().containsCoord(polygon.getExteriorRing(), myLocation)) {
                        currentRegion = regionId;
                     }
                  }
                  options.fillColor(fillColor).strokeColor(Color.BLACK).strokeWidth(1f);
                  baseActivity.runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        map.addPolygon(options);
                     }
                  });
               } else {
                  // Geometries other than Polygon and MultiPolygon are logged and not drawn.
                  Log.e("draw", "crazy data: " + feature.getGeometry().getClass().getName());
               }
            }
         }

      }
   }

   /**
    * Shows a dialog with the template's detail HTML, filled with the story's data, in a WebView. A
    * toolbar from the module's button set, limited to the detail-toolbar location, sits below it.
    * The context must be a BaseActivity because it is cast for the toolbar.
    */
   private static void showPopup(final Context context, SLTemplateModel template, FeedStoryModel feedStory, final Module module) {
      RelativeLayout popupContainer = new RelativeLayout(context);

      String templateHtml = template.getOptions().getDetailHtml();
      if (templateHtml == null) {
         templateHtml = "";
      }
      // Converting through Html.fromHtml decodes entities, so an escaped template such as
      // "&lt;p&gt;" becomes "<p>" before placeholders are filled.
      templateHtml = Html.fromHtml(templateHtml).toString();
      templateHtml =  TemplateParser.getInstance().parse(templateHtml, feedStory.getData());
      final String html = templateHtml;

      AlertDialog.Builder alert = new AlertDialog.Builder(context);
      LinearLayout webViewContainer = new LinearLayout(context);
      // A generated id is needed so the toolbar can be positioned BELOW this container.
      webViewContainer.setId(View.generateViewId());
      RelativeLayout.LayoutParams webviewContaienrLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      webviewContaienrLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      webViewContainer.setLayoutParams(webviewContaienrLayoutParams);

      LinearLayout.LayoutParams webViewLayoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      WebView webView = new WebView(context);
      webView.setLayoutParams(webViewLayoutParams);
      // The base URL is the internal directory, so relative file references in the HTML resolve to
      // internally stored files.
      String path = "file://" + IOHelper.getInternalDirectory();
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      webView.getSettings().setDatabaseEnabled(false);
      webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
      // Caching is disabled and existing cache cleared so each popup renders freshly from the
      // given HTML.
      webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
      WebViewHelper.clearCache(webView);
      webView.setFadingEdgeLength(0);
      webView.loadDataWithBaseURL(path, html, "text/html", "UTF-8", null);
      webViewContainer.addView(webView);
      popupContainer.addView(webViewContainer);

      BaseActivity baseActivity = (BaseActivity) context;
      RelativeLayout.LayoutParams toolbarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      toolbarLayoutParams.addRule(RelativeLayout.BELOW, webViewContainer.getId());
      toolbarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      LinearLayout toolbarLayout = new LinearLayout(context);
      toolbarLayout.setLayoutParams(toolbarLayoutParams);
      HashSet<String> locations = new HashSet<String>();
      // Only buttons for the detail-toolbar location are built, using the lowercase form of the
      // enum name.
      locations.add(ButtonInfo.ButtonLocation.detailToolBar.toString().toLowerCase());
      ToolbarBuilderForCameraAndEarthMap.getInstance().build(baseActivity, toolbarLayout, locations, module.getButtonSetId(), feedStory, new CompactMap<>());
      popupContainer.addView(toolbarLayout);

      alert.setView(popupContainer);
      alert.show();
   }

   /**
    * Finds the first story in the region whose icon index matches and shows it in a dialog with a
    * Close button. Index "0" also matches a story with no REGION_ICON_INDEX, so a single untagged
    * story serves icon 0. With no match, or no stories for the region, no dialog appears.
    */
   public static void showRegionPopup(final Context context, SLTemplateModel template, String regionId, String regionIndexId) {
      ArrayList<FeedStoryModel> persons = regionPersonList.get(regionId);
      FeedStoryModel person = null;
      if (persons != null) {
         for (FeedStoryModel story : persons) {
            if ("0".equals(regionIndexId) && story.getData() != null && story.getData().get(REGION_ICON_INDEX) == null) {
               person = story;
               break;
            } else if (story.getData() != null && story.getData().get(REGION_ICON_INDEX) != null && regionIndexId.equals(story.getData().get(REGION_ICON_INDEX))) {
               person = story;
               break;
            }
         }
      }
      if (person != null) {
         String templateHtml = template.getOptions().getDetailHtml();
         if (templateHtml == null) {
            templateHtml = "";
         }
         templateHtml = Html.fromHtml(templateHtml).toString();
         templateHtml =  TemplateParser.getInstance().parse(templateHtml, person.getData());
         final String html = templateHtml;
         AlertDialog.Builder alert = new AlertDialog.Builder(context);
         WebView webView = new WebView(context);
         webView .loadData(html, "text/html", "UTF-8");
         alert.setView(webView);
         alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               dialog.dismiss();
            }
         });
         alert.show();
      }
   }

   // Parses a "{a,b}" pair; returns an empty array when it is not a pair
   private static int[] parseIntPair(String text) {
      // Example: "{25, 30}" has its braces turned into spaces and all spaces removed, giving
      // "25,30" and then [25, 30]. A non-numeric part becomes 0, and "{1,2,3}" gives an empty
      // array.
      String[] pair = text.replace('{', ' ').replace('}', ' ').replace(" ", "").split(",");
      return pair.length == 2 ? new int[]{ConvertHelper.stringToInt(pair[0], 0), ConvertHelper.stringToInt(pair[1], 0)} : new int[0];
   }

   /**
    * Same parsing as parseIntPair but for doubles; "{51.5,-0.12}" gives [51.5, -0.12], read as
    * latitude then longitude by the callers.
    */
   private static double[] parseDoublePair(String text) {
      String[] pair = text.replace('{', ' ').replace('}', ' ').replace(" ", "").split(",");
      return pair.length == 2 ? new double[]{ConvertHelper.stringToDouble(pair[0], 0), ConvertHelper.stringToDouble(pair[1], 0)} : new double[0];
   }

   /**
    * Looks up "region-<id>-icon<index>-coords"; a missing key or a value that is not a pair gives
    * an empty array.
    */
   private static double[] getCoordsForRegion(Module module, String regionId, int iconId) {
      double[] ds;
      String key = "region-" + regionId + "-icon" + iconId + "-coords";
      if (module.getGenericDictionary().get(key) == null) {
         ds = new double[0];
      } else {
         String iconCoords = (String) module.getGenericDictionary().get(key);
         ds = parseDoublePair(iconCoords);
      }
      return ds;
   }

   /**
    * coordsKey names the story-data field holding "{lat,lng}" text. A missing dictionary, key or
    * field, or an empty key name, gives an empty array.
    */
   private static double[] getCoordsForKey(Module module, FeedStoryModel story) {
      double[] ds;
      if (module.getGenericDictionary() == null || module.getGenericDictionary().get("coordsKey") == null) {
         ds = new double[0];
      } else {
         String coordsKey = (String) module.getGenericDictionary().get("coordsKey");
         if (coordsKey.length() < 1 || story.getData().get(coordsKey) == null) {
            ds = new double[0];
         } else {
            String coordsKeyValue = story.getData().get(coordsKey).toString();
            ds = parseDoublePair(coordsKeyValue);
         }
      }
      return ds;
   }
}
