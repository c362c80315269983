/*
 * Sends analytics calls to every provider held in a shared static registry, so callers never deal
 * with individual trackers. Providers must be added with putProvider before startSession, or they
 * miss the session start and the user id, location and screen size pushed with it. Each logging
 * method first fills a map with session values through setSessionParameters, then adds
 * event-specific fields such as titles, ids and a locale-prefixed path, and passes the same map to
 * every provider. The registry is a HashMap, so providers receive each call in no fixed order.
 */
package com.evrorex.service.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class AnalyticsHelper {

	/**
	 * constants for parameter names attached to events pushed to
	 * analytics providers
	 * 
	 */
	static final class AnalyticParameterName {
		public static final String Locale = "Locale";
		public static final String Version = "Version";
		public static final String UserId = "UserId";

		static final String AppCode = "App Code";
		static final String Revision = "Revision";
		static final String WebId = "WebId";

		static final String FeedTitle = "Feed Title";
		static final String ItemTitle = "Item Title";
		static final String ModuleTitle = "Module Title";
		static final String FeedId = "FeedId";
		static final String ItemId = "ItemId";
		static final String ModuleId = "ModuleId";
		static final String UniverseId = "UniverseId";
		static final String ContentTypeId = "ContentTypeId";
		static final String Path = "Path";
		static final String Deeplink = "Deeplink";
		static final String AdTitle = "Ad Title";
		static final String AdProvider = "Provider";
		static final String AdProviderId = "ProviderId";
		static final String AdAction = "Action";

		public static final String AdZone = "Zone";
		
		public static final String TutorialId = "Tutorial Id";
		public static final String TutorialSlideTitle = "Tutorial Slide Title";
		public static final String TutorialSlideIndex = "Tutorial Slide Index";
		
		public static final String SurveyTitle = "Survey Title";
		
		public static final String PreviousModule = "Previous Module";
		
	}

	/**
	 * Values for the category argument of logEvent.
	 */
	public static class AnalyticEventCategory {
		public static final String App = "App";
		public static final String User = "User";
		public static final String Action = "Action";
		public static final String Tutorial = "Tutorial";
		public static final String Image = "Image";
		public static final String Calendar = "Calendar";
		public static final String Camera = "Camera";
		public static final String Map = "Map";
		public static final String Browser = "Browser";
		public static final String Document = "Document";
		public static final String Ad = "Ad";
		static final String Email = "Email";
		public static final String Form = "Form";
		static final String Poll = "Poll";
		public static final String Survey = "Survey";
		static final String Share = "Share";
	}

	/**
	 * Values for the action argument of logEvent.
	 */
	public static class AnalyticEventAction {
		static final String Installed = "Installed";
		static final String Updated = "Updated";
		public static final String Opened = "Opened";
		public static final String Impression = "Impression";
		public static final String Click = "Click";
		public static final String DeepLinked = "DeepLinked";
		public static final String Completed = "Completed";
		public static final String Closed = "Closed";
		public static final String Register = "Register";
		public static final String Forgot = "Forgot";
		public static final String Login = "Login";
		public static final String Saved = "Saved";
		public static final String Printed = "Printed";
		public static final String Logout = "Logout";
		public static final String Cancelled = "Cancelled";
		public static final String Initiated = "Initiated";
		public static final String Index = "Index";
	}

	/**
	 * Event names used only by the detail-view and module-view logging methods.
	 */
	private static class AnalyticEventName {
		static final String ModuleViewed = "Module Viewed";
		static final String DetailViewed = "Detail Viewed";
	}

	public static final String USER_ID = "analytic_user_id";
	/**
	 * Keyed by provider identity (tracker URL plus site id, or the Flurry API key), so registering
	 * the same tracker twice keeps only the first instance.
	 */
	private static HashMap<String, AnalyticsProvider> providers = new HashMap<String, AnalyticsProvider>();
	static {
		// Runs once when the class loads, before any provider is registered; 60000 ms lets a
		// Flurry session continue if the app returns within 60 seconds.
		FlurryAgent.setContinueSessionMillis(60000L);
	}

	/**
	 * Returns true only when the provider was newly stored. A provider type other than
	 * PiwikProvider or FlurryProvider is ignored and gives false, as does a key that is already
	 * present.
	 */
	public static boolean putProvider(AnalyticsProvider provider) {
		boolean added = false;
		if (provider instanceof PiwikProvider) {
			final PiwikProvider cast = (PiwikProvider) provider;
			final String url = cast.getPiwikUrl();
			final int id = cast.getSiteId();
			// URL and site id are joined with no separator, for example "site/" and 7 give
			// "site/7".
			final String key = url + id;
			if (!providers.containsKey(key)) {
				providers.put(key, provider);
				added = true;
			}
		} else if (provider instanceof FlurryProvider) {
			final FlurryProvider cast = (FlurryProvider) provider;
			final String key = "flurry_" + cast.getApiKey();
			if (!providers.containsKey(key)) {
				providers.put(key, provider);
				added = true;
			}
		} 

		return added;
	}

	/**
	 * Module-level universe id is the web id unchanged.
	 */
	private static String getUniverseId(final String webid) {
		return webid;
	}

	/**
	 * Joins web id and item id with a hyphen, for example "42" and "abc" give "42-abc".
	 */
	private static String getUniverseId(final String webid,
			final String itemTitle) {
		return webid + "-" + itemTitle;
	}

	private static String getSlugString(final String itemTitle) {
		return ConvertHelper.slugString(itemTitle);
	}

	/**
	 * The slug with every hyphen removed, so a slug "my-story" becomes "mystory".
	 */
	public static String getItemIdString(final String itemTitle) {
		return ConvertHelper.slugString(itemTitle).replace("-", "");
	}

	/**
	 * A null or empty locale falls back to en_US: universeId "42", path "news" and a null locale
	 * give "en_US/news/42". A null path or universeId is concatenated as the text "null".
	 */
	public static String getPath(final String universeId, final String path,
			final String locale) {
		String l = locale;
		if (locale == null || locale.length() < 1) {
			l = "en_US";
		}

		return l + "/" + path + "/" + universeId;

	}

	/**
	 * Providers start their sessions first, so the user id, location and metrics sent next reach a
	 * session that is already open.
	 */
	public static void startSession(Context c) {
		for (Entry<String, AnalyticsProvider> e : providers.entrySet()) {
			e.getValue().startSession(c);
		}
		setUserId();
		setUserLocation(c);
		setDeviceMetrics(c);
	}

	/**
	 * Pushes the latest user id, location and screen size before providers close their sessions,
	 * so those values are recorded for this session.
	 */
	public static void endSession(Context c) {
		setUserId();
		setUserLocation(c);
		setDeviceMetrics(c);
		for (Entry<String, AnalyticsProvider> e : providers.entrySet()) {
			e.getValue().endSession(c);
		}
	}

	/**
	 * Sent only when an installation id exists; otherwise providers keep whatever id they already
	 * had.
	 */
	public static void setUserId() {
		final String installationId = UUIDGenerator.getInstallationId();
		if (!ConvertHelper.isEmpty(installationId)) {
			for (Entry<String, AnalyticsProvider> e : providers.entrySet()) {
				e.getValue().setUserId(installationId);
			}
		}
	}

	/**
	 * Fills dm with the pixel size of the default display; if no window manager is available,
	 * nothing is sent.
	 */
	private static void setDeviceMetrics(Context c) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		if(wm != null) {
			wm.getDefaultDisplay().getMetrics(dm);
			for (Entry<String, AnalyticsProvider> e : providers.entrySet()) {
				e.getValue().setDeviceMetrics(dm.widthPixels, dm.heightPixels);
			}
		}
	}

	/**
	 * Without a known location nothing is sent. When a location exists, coordinates always go to
	 * every provider. Country code and city are added only when reverse geocoding succeeds.
	 */
	private static void setUserLocation(Context c) {
		final Location location = LocationHelper.getInstance().getLocation();
		if (location != null) {
			final Geocoder gcd = new Geocoder(c);
			final String latitude = Double.toString(location.getLatitude());
			final String longitude = Double.toString(location.getLongitude());
			String countryCode = null;
			// Geocoder.getFromLocation may throw IOException when no geocoding backend or network
			// is available; the error is logged and countryCode stays null.
			try {
				final List<Address> addresses = gcd.getFromLocation(
						location.getLatitude(), location.getLongitude(), 1);
				if (addresses.size() > 0) {
					//there should only be one address that comes back
					countryCode = addresses.get(0).getCountryCode();
				}
			} catch (IOException e) {
				Log.e(LogHelper.getLogTag(), e.getMessage());
			}

			String city = null;
			try {
				final List<Address> addresses = gcd.getFromLocation(
						location.getLatitude(), location.getLongitude(), 1);
				if (addresses.size() > 0) {
					//there should only be one address that comes back
					city = addresses.get(0).getSubAdminArea();
				}
			} catch (IOException e) {
				Log.e(LogHelper.getLogTag(), e.getMessage());
			}

			for (Entry<String, AnalyticsProvider> e : providers.entrySet()) {
				final AnalyticsProvider ap = e.getValue();
				ap.setUserCoordinates(latitude, longitude);

				if (countryCode != null) {
					ap.setUserCountry(countryCode);
				}

				if (city != null) {
					ap.setUserCity(city);
				}
			}
		}
	}

	/**
	 * Overwrites the four session keys in the given map. Each logging method calls it first,
	 * before adding event fields to the same map.
	 */
	static void setSessionParameters(Map<String, String> map) {
		map.put(AnalyticParameterName.Locale, Session.getInstance().getLocale());
		map.put(AnalyticParameterName.Version, ConfigService.getAppVersion());
		map.put(AnalyticParameterName.Revision, ConfigService.getSvnVer());
		map.put(AnalyticParameterName.AppCode, Session.getInstance().getConfig().getSettings().getAppCode());
	}

	/**
	 * Requires a non-null module and logs nothing for a null story. The event fires only when feed
	 * title, item title, module title and item id are all non-blank after trimming.
	 */
	public static void logDetailViewEvent(final Context context,
			final Module module, final FeedStoryModel story) {
		if (story != null) {

			final String feedTitle = module.getFeedTitle();
			final String itemTitle = story.getTitle();
			final String moduleTitle = module.getTabTitle();
			final String itemId = AnalyticsHelper.getItemIdString(story
					.getIdentifier());

			if (!ConvertHelper.isEmpty(feedTitle) && feedTitle.trim().length() >= 1
					&& !ConvertHelper.isEmpty(itemTitle) && itemTitle.trim().length() >= 1
					&& !ConvertHelper.isEmpty(moduleTitle) && moduleTitle.trim().length() >= 1
					&& !ConvertHelper.isEmpty(itemId) && itemId.trim().length() >= 1) {

				final Map<String, String> params = new HashMap<String, String>();
				AnalyticsHelper.setSessionParameters(params);

				final String modulePath = module.getModulePath();
				final String slugString = AnalyticsHelper
						.getSlugString(itemTitle);
				// Example: web id "42", itemId "abc", module path "news", slug "big-day" and
				// locale "de_DE" give universe id "42-abc", page "news/big-day" and path
				// "de_DE/news/big-day/42-abc".
				final String universeId = AnalyticsHelper.getUniverseId(
						module.getWebId(), itemId);
				final String page = modulePath + "/" + slugString;
				final String path = AnalyticsHelper.getPath(universeId, page, Session.getInstance().getLocale());

				params.put(AnalyticParameterName.FeedTitle, feedTitle);
				params.put(AnalyticParameterName.ItemTitle, itemTitle);
				params.put(AnalyticParameterName.ModuleTitle, moduleTitle);
				params.put(AnalyticParameterName.UniverseId, universeId);
				params.put(AnalyticParameterName.WebId, module.getWebId());
				params.put(AnalyticParameterName.ModuleId,  module.getModuleGuid());
				params.put(AnalyticParameterName.FeedId,  story.getFeedId());
				// The raw story identifier goes here, while the universe id above uses the
				// slugged, hyphen-free form.
				params.put(AnalyticParameterName.ItemId,  story.getIdentifier());
				params.put(AnalyticParameterName.ContentTypeId,  story.getContentType());
				params.put(AnalyticParameterName.Path, path);

				for (Entry<String, AnalyticsProvider> e : providers.entrySet()) {
					e.getValue().logDetailViewEvent(context,
							AnalyticEventName.DetailViewed, params);
				}
			}
		}
	}

	/**
	 * A null or empty URL logs nothing. Otherwise providers receive only session parameters along
	 * with the URL.
	 */
	public static void logDownload(Context context, String downloadUrl) {
		if (downloadUrl != null && downloadUrl.length() >= 1) {
			final Map<String, String> params = new HashMap<String, String>();
			AnalyticsHelper.setSessionParameters(params);
			for (Entry<String, AnalyticsProvider> e : providers.entrySet()) {
				e.getValue().logDownload(context, downloadUrl, params);
			}
		}
	}

	/**
	 * Only a non-blank tab title is required. The feed title is added only when non-empty.
	 * Example: web id "42", module path "news" and locale "de_DE" give path "de_DE/news/42".
	 */
	public static void logModuledViewEvent(final Context context,
			final Module module) {
		if (module != null) {

			final String moduleTitle = module.getTabTitle();
			final String feedTitle = module.getFeedTitle();
			if (!ConvertHelper.isEmpty(moduleTitle) && moduleTitle.trim().length() >= 1) {
				final Map<String, String> params = new HashMap<String, String>();
				AnalyticsHelper.setSessionParameters(params);

				final String modulePath = module.getModulePath();
				final String universeId = AnalyticsHelper.getUniverseId(module
						.getWebId());
				final String path = AnalyticsHelper.getPath(universeId, modulePath, Session.getInstance().getLocale());

				if (!ConvertHelper.isEmpty(feedTitle)) {
					params.put(AnalyticParameterName.FeedTitle, feedTitle);
				}

				params.put(AnalyticParameterName.ModuleTitle, moduleTitle);
				params.put(AnalyticParameterName.ModuleId, module.getModuleGuid());
				params.put(AnalyticParameterName.WebId, module.getWebId());
				params.put(AnalyticParameterName.UniverseId, universeId);
				params.put(AnalyticParameterName.Path, path);

				for (Entry<String, AnalyticsProvider> e : providers.entrySet()) {
					e.getValue().logModuleViewEvent(context,
							AnalyticEventName.ModuleViewed, params);
				}
			}
		}
	}

	public static void logEvent(Context c, String category, String action) {
		logEvent(c, category, action, null, null);
	}

	public static void logEvent(Context c, String category, String action,
			String label) {
		logEvent(c, category, action, label, null);
	}

	/**
	 * Label and value may be null, which is how the shorter overloads call this; providers receive
	 * them as given, together with the session parameters.
	 */
	public static void logEvent(Context c, String category, String action,
			String label, Integer value) {
		final Map<String, String> params = new HashMap<String, String>();
		AnalyticsHelper.setSessionParameters(params);

		for (Entry<String, AnalyticsProvider> e : providers.entrySet()) {
			e.getValue().logEvent(c, category, action, label, value, params);
		}
	}

	/**
	 * Each provider logs a page view with no parameters; no session map is built here.
	 */
	public static void pageViewEvent(BaseActivity activity) {

		final Iterator<Entry<String, AnalyticsProvider>> i = providers
				.entrySet().iterator();

		for (Entry<String, AnalyticsProvider> e : providers.entrySet()) {
			e.getValue().logPageViewedEvent();
		}
		
	}
	
}
