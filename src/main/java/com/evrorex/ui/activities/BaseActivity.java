/*
 * Abstract base activity for the app's screens. It picks a theme from the config settings, creates
 * notification channels, asks for beacon permissions, and routes permission results, activity
 * results, back presses and search keys to the app's builders and helpers. onCreate chooses the
 * theme before super.onCreate and reads the RequestInfo extra to set the modal flag. onResume
 * starts a background thread that checks for config updates and may show an alert that restarts
 * through SplashActivity. Login and edit results arrive through callBack, which saves auth data to
 * shared preferences and then runs the post-auth action carried in the original RequestInfo.
 * Static fields, shared by all instances, track the update alert and a stack of map-activity
 * intents that startActivity pushes and onBackPressed pops.
 */
package com.evrorex.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evrorex.R;
import com.evrorex.auth.AuthHelper;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.AuthAction;
import com.evrorex.service.config.transfer.AuthStats;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.MailHelper;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.service.util.ShareHelper;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.builders.ModuleBuilder;
import com.evrorex.ui.builders.SearchBuilder;
import com.evrorex.ui.builders.ShellBuilder;
import com.evrorex.ui.builders.VideoDetailBuilder;
import com.evrorex.ui.builders.bar.NavigationBarBuilder;
import com.evrorex.ui.builders.bar.TabBarBuilder;
import com.evrorex.ui.builders.bar.ToolBarBuilder;
import com.evrorex.ui.controllers.ABSideMenuController;
import com.evrorex.ui.fragments.EarthmapFragment;
import com.evrorex.ui.fragments.EmptyDetailFragment;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.GenericFragment;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.fragments.GenericNavigationVideoFragment;
import com.evrorex.ui.fragments.ScannerFragment;
import com.evrorex.ui.framework.IntentExtraCodes;
import com.evrorex.ui.framework.IntentFactory;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.helpers.ActiveActivitiyHelper;
import com.evrorex.ui.helpers.AdHelper;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.DialogAnimationHelper;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.listeners.FragmentHelperListener;
import com.evrorex.ui.listeners.NotificationDelegate;
import com.evrorex.ui.tasks.ConfigAsyncTask;
import com.evrorex.ui.views.ABWebView;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.BeaconManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity shared by the screens of the app.
 *
 */
public abstract class BaseActivity extends AppCompatActivity implements IntentExtraCodes {

	/**
	 * Bundle key under which onSaveInstanceState stores the session's current module, when there
	 * is one.
	 */
	final static String CURRENT_MODULE_KEY = "CurrentModule";

	/**
	 * Bundle key under which onSaveInstanceState stores the session's current story, when there is
	 * one.
	 */
	final static String CURRENT_STORY_KEY = "CurrentStory";

	/**
	 * Tag that callBack treats as an edit result, which reloads the current story.
	 */
	public static final String EDIT = "edit";

	/**
	 * Tag for bookmark sync callbacks.
	 */
	public static final String TAG_SYNC_BOOKMARKS = "sync_bookmarks";

	/**
	 * Tag that callBack routes to loginOrRegister; any other tag except EDIT makes callBack return
	 * true without doing anything.
	 */
	public static final String TAG_LOGIN_REGISTER = "login_register";

	/**
	 * Channel IDs registered on API 26 and later by the three create*Channel methods called from
	 * onCreate.
	 */
	public static final String MEDIA_PLAYBACK_CHANNEL_ID = "media_playback_channel";

	public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "default_notification_channel";

	public static final String SILENT_NOTIFICATION_CHANNEL_ID = "silent_notification_channel";

	/**
	 * Permission string compared with the first denied permission, so a camera denial shows a
	 * localized message instead of the raw permission name.
	 */
	private static final String ANDROID_CAMERA_PERMISSION = "android.permission.CAMERA";

	/**
	 * The most recent config-check thread; updateConfigCheck interrupts it before starting a new
	 * one, so overlapping resumes do not leave older checks running unchecked.
	 */
	Thread updateCheckThread;

	/**
	 * Set from RequestInfo.isModal() in onCreate and onNewIntent; when true the window width is
	 * forced to MATCH_PARENT.
	 */
	private boolean modal = false;

	private boolean detail = false;

	/**
	 * True between onStop and the next onResume. onActivityResult runs before onResume, so at that
	 * point the flag still tells whether the user left this activity while the share or mail app
	 * was open.
	 */
	private boolean userLeftActivity = false;

	/**
	 * When non-null, the background is redrawn for the new configuration in
	 * onConfigurationChanged.
	 */
	private View backgroundView = null;

	/**
	 * Request codes matched in onActivityResult. They are separate from permission request code 1,
	 * which onRequestPermissionsResult handles.
	 */
	public static class IntentRequestCode {
		static final int SyncBookmarks = 100;
		public static final int ShareArticle = 102;
		public static final int MailTo = 103;
	}

	/**
	 * Passed to ConfigAsyncTask for forced updates. It does nothing, because the update alert is
	 * shown by updateConfigCheck itself.
	 */
	private static final NotificationDelegate NOTIFICATION_DELEGATE = new NotificationDelegate() {
		@Override
		public void notify(String message) {
			// Update alert is displayed by updateConfigCheck.
		}
	};

	/**
	 * Static, so a single update alert is shown across all activities. It is cleared when either
	 * button is pressed, or when the activity is finishing before the alert could be shown.
	 */
	private static boolean updateAlertDisplayed = false;

	/**
	 * Shows a two-button alert. OK only dismisses it; the localized settings button opens the
	 * system app-details settings screen for the fixed package URI. RuntimeExceptions from show,
	 * for example when the context can no longer host a window, are swallowed.
	 */
	public static void presentPermissionDeniedAlert(final Context context, String title, String message) {
		AlertDialog.Builder permissionAlertBuilder = new AlertDialog.Builder(context);
		permissionAlertBuilder.setTitle(title);
		permissionAlertBuilder.setMessage(message);
		permissionAlertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		permissionAlertBuilder.setNegativeButton(ConfigHelper.localize("button_settings"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The app-details intent is started from the context passed in, so the settings
				// screen opens on top of the caller.
				context.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:com.example.app")));
			}
		});
		try {
			permissionAlertBuilder.show();
		} catch(RuntimeException ex) {
			// Ignore failures to show the dialog.
		}
	}

	/**
	 * Only saves; the serialized module and story are written only when the session holds them, so
	 * a missing key means the value was null.
	 */
	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		if (Session.getInstance().getCurrentModule() != null) {
			outstate.putSerializable(CURRENT_MODULE_KEY, Session.getInstance().getCurrentModule());
		}
		if (Session.getInstance().getCurrentStory() != null) {
			outstate.putSerializable(CURRENT_STORY_KEY, Session.getInstance().getCurrentStory());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result array means the request was interrupted, so there is nothing to check
		// and no alert is shown.
		if (grantResults.length == 0)
			return;
		switch (requestCode) {
			// Location and bluetooth permissions requested in checkBluetooth.
			case 1: {
				// Only the first result, coarse location, decides the alert, even though
				// checkBluetooth also asks for both Bluetooth permissions.
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					presentPermissionDeniedAlert(this, ConfigHelper.localize("alert_permission_missing_title"), ConfigHelper.localize("alert_permission_require_location_message"));
				}
				break;
			}
			// Any other request code is treated as coming from a detail fragment. A granted
			// permission restarts the scanner's camera; a denied one shows an alert unless the
			// detail is the earth map.
			default: {
				Fragment detailFragement = FragmentHelper.getDetailFragment(this);
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (detailFragement instanceof ScannerFragment) {
						ScannerFragment scannerFragment = (ScannerFragment) detailFragement;
						scannerFragment.startCamera(); // Start camera again after getting permissions
					}
				} else {
					if (!(detailFragement instanceof EarthmapFragment)) {
						if (detailFragement instanceof ScannerFragment) {
							ScannerFragment scannerFragment = (ScannerFragment) detailFragement;
							scannerFragment.presentPermissionDeniedText();
						}
						// Uses the first denied permission's name as the alert message, or "" when
						// the array is empty; the camera permission is swapped for its localized
						// explanation.
						String permission = (permissions.length > 0) ? permissions[0] : "";
						if (permission.equals(ANDROID_CAMERA_PERMISSION)) {
							permission = ConfigHelper.localize("alert_permission_require_camera_message");
						}
						presentPermissionDeniedAlert(this, ConfigHelper.localize("alert_permission_missing_title"), permission);
					}
				}
				break;
			}
		}
	}

	/**
	 * A false availability result means Bluetooth is off and prompts the user. A RuntimeException
	 * from the check is treated as the device lacking Bluetooth support and shows a plain OK
	 * dialog instead.
	 */
	private void verifyBluetooth() {
		try {
			if (!BeaconManager.getInstanceForApplication(getApplicationContext()).checkAvailability()) {
				presentPermissionDeniedAlert(this, ConfigHelper.localize("alert_permission_missing_title"), ConfigHelper.localize("alert_permission_require_bluetooth_message"));
			}
		} catch (RuntimeException e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(ConfigHelper.localize("alert_bluetooth_not_supported_message"));
			builder.setPositiveButton(android.R.string.ok, null);
			builder.show();
		}
	}

	/**
	 * Runs only outside SplashActivity, and only when the config defines both triggers and
	 * beacons. The runtime permission request uses code 1, which onRequestPermissionsResult
	 * handles; on API below 23 the permissions are granted at install, so only the availability
	 * check runs.
	 */
	private void checkBluetooth() {
		if (!(this instanceof SplashActivity)) {
			if (Session.getInstance().getConfig().getTriggers().size() != 0 && Session.getInstance().getConfig().getBeacons().size() != 0) {
				verifyBluetooth();
				if (Build.VERSION.SDK_INT >= 23) {
					if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
							checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
							checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
						// Alert is presented when user returns in the callback (onRequestPermissionsResult).
						requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
										Manifest.permission.BLUETOOTH,
										Manifest.permission.BLUETOOTH_ADMIN,
						}, 1);
					}
				}
			}
		}
	}

	/**
	 * Called when first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the window and any inflated views pick it
		// up.
		setTheme(getDynamicHoloTheme());
		super.onCreate(savedInstanceState);

		// Beacon setup is checked on every create, so each new non-splash screen repeats the
		// availability check while permissions are missing.
		checkBluetooth();

		// Notification channels exist only on API 26+. Creating a channel that already exists
		// keeps the user's importance settings, so repeating this on every onCreate is harmless.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createMediaPlaybackChannel();
			createDefaultNotificationChannel();
			createSilentNotificationChannel();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Enables debugging for webViews.
			int flags = Session.getInstance().getApplicationContext().getApplicationInfo().flags;
			// WebView remote debugging is turned on only when the application is built debuggable.
			if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}
		Settings settings = (Session.getInstance().getConfig() != null) ? Session.getInstance().getConfig().getSettings() : null;
		// Portrait is forced when the resource flag demands it, or on phones when the config uses
		// side navigation.
		if (getResources().getBoolean(R.bool.portrait_only)||(settings != null && settings.appUsesSideNavigation() && getResources().getBoolean(R.bool.isPhone))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The RequestInfo extra marks modal requests. Here it only sets the flag and width; unlike
		// onNewIntent, the request is not dispatched.
		if (getIntent() != null && getIntent().getExtras() != null) {
			RequestInfo requestInfo = (RequestInfo) getIntent().getExtras().getSerializable("requestInfo");

			// Modal requests use the full window width
			if (requestInfo != null) {
				modal = requestInfo.isModal();
				if (modal) {
					getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Analytics
		if (ActiveActivitiyHelper.activityStarted()) {
			AnalyticsHelper.startSession(this);
			AnalyticsHelper.logEvent(this, "App", "Opened", ConfigService.getFullVersion());
		}

		// Applies the navigation bar layout for the current orientation on every start.
		NavigationBarBuilder.handleOrientation(this, getResources().getConfiguration());
	}

	public void clickedSideMenuButton(@Nullable View view) {
		// Routes through ActionHandler with the toggle URI, so the side menu opens or closes the
		// same way as a configured action.
		ActionHandler.getInstance().handleAction(this, null, "evrorex://togglesidenavigation");
	}


	/**
	 * Called when the activity is resumed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Cleared here because onActivityResult for a share or mail has already run by the time
		// onResume is called.
		userLeftActivity = false;
		// Starts a new background config-update check on every resume.
		updateConfigCheck();
		ABSideMenuController.prepareMenu(this);

		// Give a little pause before enabling dialog animation again.
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				DialogAnimationHelper.enableDialogAnimation();
			}
		}, 500);
	}

	@Override
	protected void onPause() {
		super.onPause();
		DialogAnimationHelper.disableDialogAnimation();
	}

	/**
	 * Called on stopped
	 */
	@Override
	public void onStop() {

		super.onStop();
		// Marks that the user left; onActivityResult then treats a cancelled share or mail as
		// completed.
		userLeftActivity = true;

		// Ends the analytics session and stops ads only when ActiveActivitiyHelper reports true,
		// the counterpart of the check in onStart.
		if (ActiveActivitiyHelper.activityStopped()) {
			// Analytics
			AnalyticsHelper.logEvent(this, "App", "Closed", ConfigService.getFullVersion());
			AnalyticsHelper.endSession(this);

			//stop ads
			AdHelper.stopAds();
		}
	}

	/**
	 * Called on new intents sent to the activity
	 *
	 * @param intent the intent
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent replaces the stored intent, so later getIntent calls, such as in
		// loginOrRegister, see the new extras.
		setIntent(intent);
		if (getIntent() != null && getIntent().getExtras() != null) {
			RequestInfo requestInfo = (RequestInfo) getIntent().getExtras().getSerializable("requestInfo");

			// Modal requests use the full window width
			if (requestInfo != null) {
				modal = requestInfo.isModal();
				if (modal) {
					getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
				}
				// Unlike onCreate, a new intent with a RequestInfo is dispatched straight away
				// through RequestProcessor.
				RequestProcessor.request(this, requestInfo);
			}
		}
	}

	/**
	 * Called on configuration changes such as a new orientation
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// update background if one is set
		if (backgroundView != null) {
			ModuleBuilder.drawBackground(backgroundView, this);
		}

		// The navigation fragment is cast to GenericFragment. A shell grid module gets its
		// background reapplied because the new orientation can change which background fits.
		GenericFragment nav = (GenericFragment) FragmentHelper.getNavigationFragment(this);
		if (nav != null) {
			if (nav.getModule() != null && nav.getModule().isShellGridView())
				ShellBuilder.applyBackground(this, nav.getModule());
		}

		// Relayouts the navigation bar and rebuilds the side menu for the new configuration, the
		// same as onStart and onResume.
		NavigationBarBuilder.handleOrientation(this, newConfig);
		ABSideMenuController.prepareMenu(this);
	}

	/**
	 * Called after activities complete and pass back intents.
	 *
	 * @param requestCode the request code
	 * @param resultCode  the result - can be OK or CANCELED
	 * @param data        the returned data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On RESULT_OK each known request code triggers its helper: bookmark sync, share completed
		// or mail completed. Unknown codes are ignored.
		if (resultCode == Activity.RESULT_OK ) {
			switch (requestCode) {
				case IntentRequestCode.SyncBookmarks:
					BookmarkHelper.syncBookmarks();
					break;
				case IntentRequestCode.ShareArticle:
					ShareHelper.intentCompleted(this);
					break;
				case IntentRequestCode.MailTo:
					MailHelper.getInstance().intentCompleted(this);
					break;
			}
		}
		// On RESULT_CANCELED a share or mail counts as completed if the user left this activity
		// meanwhile, and as cancelled otherwise. A cancelled bookmark sync is ignored.
		if (resultCode == Activity.RESULT_CANCELED ) {
			switch (requestCode) {
				case IntentRequestCode.ShareArticle:
					// If the user left the activity, treat the share as completed.
					if (userLeftActivity) {
						ShareHelper.intentCompleted(this);
					} else {
						ShareHelper.intentCancelled(this);
					}
					break;
				case IntentRequestCode.MailTo:
					// If the user left the activity, treat the mail as sent.
					if (userLeftActivity) {
						MailHelper.getInstance().intentCompleted(this);
					} else {
						MailHelper.getInstance().intentCancelled(this);
					}
					break;
			}
		}
	}

	/**
	 * Prepares the side menu and builds the overflow menu
	 *
	 * @param menu the menu
	 * @return the result of building the overflow menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ABSideMenuController.prepareMenu(this);
		// The return value of buildOverflowMenu decides whether the options menu is shown.
		return NavigationBarBuilder.buildOverflowMenu(this);
	}

	@Override
	public boolean onKeyDown(int key, KeyEvent event) {

		switch (key) {
			// The hardware search key opens the search or filter prompt and consumes the event;
			// all other keys get the default handling.
			case KeyEvent.KEYCODE_SEARCH:
				toggleSearch();
				return true;

			default:
				return super.onKeyDown(key, event);
		}
	}

	/**
	 * Sets the content view and builds the tab bar and side menu.
	 */
	@Override
	public void setContentView(int layoutResID) {
		// Every layout set through this override gets the tab bar and side menu built right after
		// the views are inflated.
		super.setContentView(layoutResID);
		TabBarBuilder.build(this);
		ABSideMenuController.prepareMenu(this);
	}

	/**
	 * Determines the theme (light with light background or light with dark background)
	 *
	 * @return the correct theme
	 */
	public int getDynamicHoloTheme() {

		// Default when there is no config or settings: the light theme without an action bar.
		int holoTheme = R.style.Theme_AppCompat_Light_NoActionBar;

		Settings settings = null;
		if (Session.getInstance().getConfig() != null) {
			settings = Session.getInstance().getConfig().getSettings();
		}

		if (settings != null) {

			// An explicit androidActionBarTheme entry wins. Any value other than "light", compared
			// case-insensitively, including a null value that concatenates to "null", selects the
			// dark action bar.
			if (settings.getGenericDictionary() != null && settings.getGenericDictionary().containsKey("androidActionBarTheme")) {
				String currentTheme = "" + settings.getGenericDictionary().get("androidActionBarTheme");
				if (!"light".equalsIgnoreCase(currentTheme)) {
					holoTheme = R.style.Theme_AppCompat_Light_DarkActionBar_NoActionBar;
				}
			} else {
				// With no explicit entry, the logo bar color's HSV value, the largest of the three
				// channels divided by 255, decides the theme. A color whose largest channel is
				// 0x80 gives 128/255 ≈ 0.50 < 0.6, so the dark action bar is used; one at 0xCC
				// gives 0.8, which keeps the light theme.
				int logoBarColor = ConvertHelper.hexToDecimal(settings.getLogoBarColor());
				float[] hsb = new float[3];
				int red = Color.red(logoBarColor);
				int green = Color.green(logoBarColor);
				int blue = Color.blue(logoBarColor);
				Color.RGBToHSV(red, green, blue, hsb);
				float brightness = hsb[2];
				if (brightness < .6) {
					holoTheme = R.style.Theme_AppCompat_Light_DarkActionBar_NoActionBar;
				}
			}
		}
		return holoTheme;
	}

	/**
	 * Checks if there is an update to the config.
	 */
	public void updateConfigCheck() {
		// SplashActivity is skipped here.
		if (!SplashActivity.class.isInstance(this)) {
			if (updateCheckThread != null) {
				updateCheckThread.interrupt();
			}

			final BaseActivity activity = this;

			// The update check runs off the main thread. The result decides between a forced
			// reload and an optional alert; any other status does nothing.
			updateCheckThread = new Thread(new Runnable() {
				void reportUpdate(ConfigHelper.ConfigStatus configStatus) {

					if (configStatus == ConfigHelper.ConfigStatus.UPDATE_NECESSARY) {
						// A necessary update reloads the config at once through ConfigAsyncTask,
						// without asking the user.
						new ConfigAsyncTask(true, false, NOTIFICATION_DELEGATE).execute();
					} else if (configStatus == ConfigHelper.ConfigStatus.UPDATE_AVAILABLE && !updateAlertDisplayed) {
						// The flag is set before posting, so further checks from other resumes
						// skip the alert while this one is pending or shown.
						updateAlertDisplayed = true;
						// Dialogs must be built and shown on the main looper because this code
						// runs on the background thread.
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {
							public void run() {
								AlertDialog ad = new AlertDialog.Builder(activity).create();
								// The alert cannot be dismissed by back or outside touch, so
								// updateAlertDisplayed is only reset through a button or the
								// finishing check below.
								ad.setCancelable(false); // This blocks the 'BACK' button
								ad.setMessage(ConfigHelper.localize("updates_are_available_would_message"));
								ad.setButton(DialogInterface.BUTTON_POSITIVE, ConfigHelper.localize("button_ok_message"), new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dialog, int which) {
										updateAlertDisplayed = false;
										Handler handler = new Handler(Looper.getMainLooper());
										handler.post(new Runnable() {
											public void run() {
												dialog.dismiss();
												// Accepting clears the config cache and restarts at
												// SplashActivity. CLEAR_TOP removes activities above
												// it, and NEW_TASK is needed because the start uses
												// the application context rather than an activity.
												ConfigService.getInstance().clearCache();
												Intent splashActivityIntent = new Intent(Session.getInstance().getApplicationContext(), SplashActivity.class);
												splashActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
												Session.getInstance().getApplicationContext().startActivity(splashActivityIntent);
											}
										});
									}
								});
								ad.setButton(DialogInterface.BUTTON_NEGATIVE, ConfigHelper.localize("button_cancel_message"), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										updateAlertDisplayed = false;
									}
								});
								// Showing a dialog on a finishing or destroyed activity would
								// fail, so in that case the flag is reset and a later resume can
								// show the alert again.
								if (!activity.isFinishing() && !activity.isDestroyed()) {
									ad.show();
								} else {
									updateAlertDisplayed = false;
								}
							}
						});
					}
				}

				@Override
				public void run() {
					reportUpdate(ConfigHelper.isUpdateAvailable());
				}
			});

			updateCheckThread.start();
		}
	}

	/**
	 * Toggles and builds a search prompt.
	 */
	public void toggleSearch() {
		com.evrorex.service.config.transfer.Module currentModule = Session.getInstance().getCurrentModule();

		// A feedsearch module gets the search prompt. Any other module gets a filter prompt bound
		// to the navigation fragment, which is cast to GenericNavigationFragment. Assumes the
		// session has a current module.
		if (currentModule.getModuleType().equalsIgnoreCase(SLModuleType.feedsearch.toString())) {
			SearchBuilder.getInstance().buildPrompt(this, currentModule);
		} else {

			GenericNavigationFragment sidelistFragment = (GenericNavigationFragment) FragmentHelper.getNavigationFragment(this);
			SearchBuilder.getInstance().buildFilterPrompt(this, currentModule, sidelistFragment);
		}
	}

	/**
	 * Called by the authentication and action invokers with the data they returned.
	 *
	 * @param tag     the callback tag, login/register or edit
	 * @param module  the module
	 * @param data    the returned data
	 * @param storyId the extra value, the user name for login/register
	 * @return whether the callback succeeded
	 */
	public boolean callBack(String tag, com.evrorex.service.config.transfer.Module module, Object data, String storyId) {

		boolean ret = true;
		// For login/register, a SplashActivity finishes itself first; the result is whatever
		// loginOrRegister returns. An edit reloads the story and keeps true.
		if (TAG_LOGIN_REGISTER.equals(tag)) {
			if (this instanceof SplashActivity) {
				finish();
			}
			ret = loginOrRegister(data, storyId);
		} else if (EDIT.equals(tag)) {
			reloadStory(data);
		}
		return ret;
	}

	/**
	 * Expects data to be a JSON object string. Its keys are merged into the current story's data
	 * map with putAll, so incoming keys overwrite existing ones.
	 */
	private void reloadStory(Object data) {

		FeedStoryModel story = Session.getInstance().getCurrentStory();
		try {

			Map<String, Object> mapData = (Map<String, Object>) ParserHelper.getObjectMapper().readValue((String) data, new TypeReference<CompactMap<String, Object>>() {
			});
			story.getData().putAll(mapData);

		} catch (IOException ioe) {
			// A parse failure is only logged; the detail fragment is still reloaded with the
			// unchanged data.
			Log.e("reloadStory", ioe.getMessage(), ioe);
		}

		FragmentHelper.reloadDetailFragment(this);

	}


	/**
	 * Determines if the user has been properly logged in or registered
	 *
	 * @param data      JSON result object - either success or failure with message
	 * @param requestId the user name
	 * @return whether or not the login or registration was successful
	 */

	public boolean loginOrRegister(Object data, String requestId) {
		boolean ret = false;

		String result = (String) data;

		// A null user name becomes "". userId starts as the trimmed name and is replaced only when
		// the response carries a non-blank value under one of the configured user-id keys.
		requestId = requestId == null ? "" : requestId.trim();
		String userId = requestId;
		Settings settings = Session.getInstance().getConfig().getSettings();

		com.evrorex.service.config.transfer.AuthAction loginActionSettings = (AuthAction) settings.getAuthActionSettings().getAuthActions().get("login");
		ArrayList<String> userIdKeys = AuthHelper.SharedInstance().getUserIdKeys(loginActionSettings);

		JsonParser parser = new JsonParser();

		// A null or blank response gives no parsed element. A non-object element, such as an
		// array, also leaves ret false, so nothing below runs.
		JsonElement parsedResult = result != null && result.trim().length() > 0 ? parser.parse(result) : null;
		JsonObject userData = null;
		if (parsedResult != null && parsedResult.isJsonObject()) {
			userData = parsedResult.getAsJsonObject();
			AuthStats authStats = null;
			try {
				// If deserialization into AuthStats fails, authStats stays null and the login is
				// treated as failed.
				authStats = ParserHelper.getObjectMapper().readValue(result, AuthStats.class);
			} catch (IOException e) {

			}

			if (authStats != null) {

				AuthAction authActionSettings = (com.evrorex.service.config.transfer.AuthAction) settings.getAuthActionSettings().getAuthActions().get("login");

				// "CASCookie" auth defaults to dummy token.
				if (authStats.isSuccess() && "CASCookie".equalsIgnoreCase(authActionSettings.getAuthType())) {
					if (authStats.getToken() == null || authStats.getToken().trim().length() == 0) {
						authStats.setToken("(dummy token)");
					}
				}

				// Full success needs the success flag, no error messages, no user errors and a
				// non-blank token. Token, roles and user name are then saved and the auth tokens
				// are reloaded.
				if (authStats.isSuccess() && authStats.getErrors().getMessages().size() == 0 && authStats.getErrors().getUser().size() == 0 && authStats.getToken() != null && authStats.getToken().trim().length() > 0) {
					ret = authStats.isSuccess();
					IOHelper.writeSharedPreferences("auth_token", authStats.getToken());
					IOHelper.writeSharedPreferences("auth_roles", authStats.getRoles());
					IOHelper.writeSharedPreferences("user_name", requestId);
					AuthHelper.SharedInstance().populateTokens();

				} else {
					// Check for user id.
					if (authStats.getToken() != null && authStats.getToken().length() > 0) {
						if (authStats.getErrors().getMessages().size() == 0 && authStats.getErrors().getUser().size() == 0 && authStats.getToken() != null && authStats.getToken().trim().length() > 0) {
							IOHelper.writeSharedPreferences("auth_token", authStats.getToken());
							IOHelper.writeSharedPreferences("auth_roles", authStats.getRoles());
							IOHelper.writeSharedPreferences("user_name", requestId);

							// Get user id
							try {
								JSONObject json = new JSONObject(result);
								for (int i = 0; i < userIdKeys.size(); i++) {
									if (json.has(userIdKeys.get(i))) {
										String foundId = json.getString(userIdKeys.get(i));
										if (foundId != null && foundId.trim().length() > 0) {
											userId = foundId.trim();
											break;
										}
									}
								}
								ret = true;
							} catch (JSONException jsone) {
							}

						}
					} else {
						ret = false;
					}
				}

			}

		}

		// On success the parsed response is stored as user_data. The post-auth action is then read
		// from the RequestInfo extra of the current intent; a missing action becomes "", which
		// falls through to RESULT_CANCELED.
		if (ret) {

			// Get user data as json
			Gson gson = new GsonBuilder().create();
			IOHelper.writeSharedPreferences("user_data", gson.toJson(userData));

			RequestInfo request = (getIntent().getExtras() != null) ? (RequestInfo) getIntent().getExtras().get("requestInfo") : null;
			String postAuthAction = (request != null) ? (String) request.getExtras().get("postauthaction") : null;

			if (ConvertHelper.isEmpty(postAuthAction)) {
				postAuthAction = "";
			}

			Intent i = getIntent();


			// The analytics user ID is the ID found in the response, or else the trimmed user
			// name.
			IOHelper.writeSharedPreferences("analytic_user_id", userId);
			AnalyticsHelper.setUserId();
			AnalyticsHelper.logEvent(this, "User", "Login");

			// The actions are checked in order. The exact remoteBookmarkSync match must come
			// before the "module:" test, because that string also contains "module:"; splitting it
			// would give "//remoteBookmarkSync", which parseInt rejects.
			if (postAuthAction.equalsIgnoreCase("passRequestInfo")) {
				Context c = ABApplication.getMainActivity() != null ? ABApplication.getMainActivity() : this;
				// Forwards the original request, preferring the main activity as the context when
				// one is registered.
				RequestProcessor.request(c, request);

			} else if (postAuthAction.equalsIgnoreCase("module://remoteBookmarkSync")) {

				// Returns RESULT_OK to the caller, so an activity started with the SyncBookmarks
				// code runs syncBookmarks in its onActivityResult.
				setResult(Activity.RESULT_OK, i);

			} else if (postAuthAction.contains("module:")) {

				// The part after the first colon is the numeric module ID, for example "module:12"
				// gives 12. The module opens only if the user is authorized for it; otherwise a
				// toast explains the missing access.
				int moduleId = Integer.parseInt(postAuthAction.split(":")[1]);
				com.evrorex.service.config.transfer.Module module = Session.getInstance().getModuleById(moduleId);
				if (!AuthHelper.SharedInstance().isModuleAuthorized(module)) {
					NotificationHelper.longToast(ConfigHelper.localize("insufficient_access_level_message"));
				} else {
					Context c = ABApplication.getMainActivity() != null ? ABApplication.getMainActivity() : this;
					RequestInfo reqInfo = new RequestInfo(module, SLNavigationLocation.unknown);
					RequestProcessor.request(c, reqInfo);
				}

			} else if (postAuthAction.contains("route:")) {

				// Split drops trailing empty strings, so "route:" yields one part and opens the
				// default screen. "route:home" opens the module with route ID home, and
				// "route:home:key:value" also sets the key name and key value.
				String[] values = postAuthAction.split(":");
				if (values.length == 1) {
					// open default icon menu as no route specified.
					Intent defaultIntent = IntentFactory.getDefaultIntent();
					finish();
					startActivity(defaultIntent);
				} else {
					com.evrorex.service.config.transfer.Module module = Session.getInstance().getModuleByRouteId(values[1]);
					if (!AuthHelper.SharedInstance().isModuleAuthorized(module)) {
						NotificationHelper.longToast(ConfigHelper.localize("insufficient_access_level_message"));
					} else {
						Context c = ABApplication.getMainActivity() != null ? ABApplication.getMainActivity() : this;
						RequestInfo reqInfo = new RequestInfo(module, SLNavigationLocation.unknown);
						if (values.length == 4) {
							reqInfo.setKeyName(values[2]);
							reqInfo.setKeyValue(values[3]);
						}
						RequestProcessor.request(c, reqInfo);
					}
				}

			} else if (postAuthAction.contains("universe:")) {

				// Same as routes, but values[1] is looked up as a web ID. "universe:" alone yields
				// one part and opens the default screen.
				String[] values = postAuthAction.split(":");
				if (values.length == 1) {
					// open default icon menu as no universe id specified.
					Intent defaultIntent = IntentFactory.getDefaultIntent();
					finish();
					startActivity(defaultIntent);
				} else {
					com.evrorex.service.config.transfer.Module module = Session.getInstance().getModuleByWebId(values[1]);
					if (!AuthHelper.SharedInstance().isModuleAuthorized(module)) {
						NotificationHelper.longToast(ConfigHelper.localize("insufficient_access_level_message"));
					} else {
						Context c = ABApplication.getMainActivity() != null ? ABApplication.getMainActivity() : this;
						RequestInfo reqInfo = new RequestInfo(module, SLNavigationLocation.unknown);
						RequestProcessor.request(c, reqInfo);
					}
				}

			} else {
				setResult(Activity.RESULT_CANCELED, i);
			}
			// Every successful login finishes this activity after its post-auth action, including
			// the cases that already called finish.
			finish();
		}
		return ret;
	}

	@Override
	public void onBackPressed() {
		// An open side menu takes the back press and only closes.
		if (ABSideMenuController.isOpen(this)) {
			ABSideMenuController.closeMenu(this);
		} else {
			FragmentManager fmgr = getSupportFragmentManager();
			List<Fragment> addedFrags = fmgr.getFragments();
			Fragment lastFrag = null;
			Fragment fragNextToLast = null;
			// Finds the topmost fragment and the one just below the top slot, skipping
			// EmptyDetailFragment placeholders. The second scan starts one slot lower so the two
			// differ when the top slot is a real fragment.
			if (addedFrags.size() >= 2) {
				for (int i = addedFrags.size() - 1; i >= 0; i--) {
					Fragment temp = addedFrags.get(i);
					if (!(temp instanceof EmptyDetailFragment)) {
						lastFrag = addedFrags.get(i);
						break;
					}
				}
				for (int i = addedFrags.size() - 2; i >= 0; i--) {
					Fragment temp = addedFrags.get(i);
					if (!(temp instanceof EmptyDetailFragment)) {
						fragNextToLast = addedFrags.get(i);
						break;
					}
				}
			}

			// If any nav has detail showing then number is non-zero.
			int numberOfNavsDetailIsShowing = FragmentHelper.numOfNavsDetailIsShowing(this);

			// On narrow screens, a plain detail fragment, not acting as navigation and not stacked
			// over another detail, directly above a navigation fragment, slides out to the right
			// before the pop.
			boolean slideDetailRight = (!FragmentHelper.isWideScreen()) &&
					(addedFrags.size() >= 2) &&
					(!(lastFrag instanceof GenericNavigationFragment)) &&
					(fragNextToLast instanceof GenericNavigationFragment) &&
					!isDetailShowingDetail(fmgr) && (lastFrag != null) &&
					(lastFrag instanceof GenericDetailFragment) &&
					!((GenericDetailFragment) lastFrag).isActingAsNav();

			// Also slides out when the top back stack entry is not "navigation_fragment" and the
			// detail fragment is acting as navigation. Assumes that getDetailFragment returns a
			// GenericDetailFragment.
			boolean slideFromDetailActingAsNavToNav = (fmgr.getBackStackEntryCount() >= 1) &&
					(!(fmgr.getBackStackEntryAt(fmgr.getBackStackEntryCount() - 1).getName().equals("navigation_fragment"))) &&
					(FragmentHelper.getDetailFragment(this) != null) && ((GenericDetailFragment) FragmentHelper.getDetailFragment(this)).isActingAsNav();

			// The real pop runs in the listener, after the slide animation, and then the session's
			// current module is restored to match what is visible.
			if (slideDetailRight || slideFromDetailActingAsNavToNav) {
				FragmentHelper.slideDetailOutRight(this, new FragmentHelperListener() {
					public void navigationFinished() {
						BaseActivity.super.onBackPressed();
						FragmentHelper.restoreSessionCurrentModule(BaseActivity.this);
					}
				});

			} else if (FragmentHelper.currentVisibleFragmentType(this).equals("navigation_fragment") && numberOfNavsDetailIsShowing == 1 && ((GenericDetailFragment) FragmentHelper.getDetailFragment(this)) != null && ((GenericDetailFragment) FragmentHelper.getDetailFragment(this)).isActingAsNav() && !VideoDetailBuilder.isPlayingInFullScreen) {

				// When a navigation fragment is visible with exactly one detail acting as
				// navigation, the detail slides back in from the right before the pop.
				FragmentHelper.slideDetailInRight(this, new FragmentHelperListener() {
					public void navigationFinished() {
						final GenericDetailFragment detailFragment = (GenericDetailFragment) FragmentHelper.getDetailFragment(BaseActivity.this);
						if (detailFragment != null) {
							BaseActivity.super.onBackPressed();

							// Set detail as not acting as nav so it doesn't get flagged to slide out right prior to sliding off screen.
							if ((detailFragment.isActingAsNav()) && (FragmentHelper.numOfNavsDetailIsShowing(BaseActivity.this) == 0)) {
								detailFragment.setActingAsNav(false);
								ToolBarBuilder.build(BaseActivity.this, detailFragment);
							}

						}
						FragmentHelper.restoreSessionCurrentModule(BaseActivity.this);
					}
				});

			} else {
				// Otherwise back first closes an inline web video, then leaves fullscreen YouTube
				// playback, and only then falls back to the normal pop.
				ABWebView abWebView = (ABWebView) findViewById(R.id.webview);
				if (abWebView != null && abWebView.isPlayingVideo()) {
					abWebView.dismissVideoPlayer();

				} else if (VideoDetailBuilder.isPlayingInFullScreen) {
					GenericNavigationVideoFragment genericNavigationVideoFragment = (GenericNavigationVideoFragment) FragmentHelper.getNavigationFragment(this);
					if (genericNavigationVideoFragment.getYouTubePlayer() != null) {
						genericNavigationVideoFragment.getYouTubePlayer().setFullscreen(false);
					}

				} else {
					super.onBackPressed();
					FragmentHelper.restoreSessionCurrentModule(this);
				}
			}

			// If previous activity exists launch it.
			stackCount--;
			if (otherActivities.get(stackCount) != null) {
				backAdded = true;
				Intent activity = otherActivities.get(stackCount);
				startActivity(activity);
			}
			otherActivities.remove(stackCount+1);
		}
	}

	/**
	 * Map-activity intents keyed by stackCount, shared by all activities so the back handling can
	 * relaunch an earlier map.
	 */
	private static SparseArray<Intent> otherActivities = new SparseArray<Intent>();

	/**
	 * Set just before onBackPressed relaunches a recorded intent, so startActivity skips recording
	 * that relaunch; startActivity resets it on every call.
	 */
	private static boolean backAdded = false;

	public static int stackCount = 0;

	@Override
	public void startActivity(Intent intent) {
		// Only intents whose action equals the app code plus ".mapActivity" are pushed onto the
		// static stack.
		String currentActivityClassName = ConfigService.getAppCode() + ".mapActivity";

		if (!backAdded && currentActivityClassName.equals(intent.getAction())) {
			stackCount++;
			otherActivities.put(stackCount, intent);
		}
		backAdded = false;
		super.startActivity(intent);
	}

	public boolean isModal() {
		return modal;
	}

	public boolean isDetail() {
		return detail;
	}

	public void setDetail(boolean detail) {
		this.detail = detail;
	}

	/**
	 * Created with the activity, so it posts to the main looper; onResume uses it for the delayed
	 * animation re-enable.
	 */
	public Handler handler = new Handler();

	public Handler getHandler() {
		return handler;
	}

	/**
	 * True when the top two back stack entries are both non-navigation. For example,
	 * [navigation_fragment, detailA, detailB] gives true, and [detailA, navigation_fragment,
	 * detailB] gives false.
	 */
	private boolean isDetailShowingDetail(FragmentManager fmgr) {
		int count = fmgr.getBackStackEntryCount();
		return (count >= 2) &&
				!fmgr.getBackStackEntryAt(count - 1).getName().equals("navigation_fragment") &&
				!fmgr.getBackStackEntryAt(count - 2).getName().equals("navigation_fragment");
	}

	/**
	 * Low importance keeps playback controls quiet. Public lock-screen visibility shows them in
	 * full on the lock screen, and there is no launcher badge.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	private void createMediaPlaybackChannel() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence name = "Media Playback";
		String description = "Media playback controls";
		int importance = NotificationManager.IMPORTANCE_LOW;
		NotificationChannel mChannel = new NotificationChannel(MEDIA_PLAYBACK_CHANNEL_ID, name, importance);
		mChannel.setDescription(description);
		mChannel.setShowBadge(false);
		mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		if (mNotificationManager != null) {
			mNotificationManager.createNotificationChannel(mChannel);
		}
	}

	/**
	 * Default importance and a badge. Private visibility hides the content on a secure lock
	 * screen.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	private void createDefaultNotificationChannel() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence name = "Notifications";
		String description = "All Notifications";
		int importance = NotificationManager.IMPORTANCE_DEFAULT;
		NotificationChannel mChannel = new NotificationChannel(DEFAULT_NOTIFICATION_CHANNEL_ID, name, importance);
		mChannel.setDescription(description);
		mChannel.setShowBadge(true);
		mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		if (mNotificationManager != null) {
			mNotificationManager.createNotificationChannel(mChannel);
		}
	}

	/**
	 * Low importance with vibration, lights and badge turned off. It reuses the default channel's
	 * display name and description, so users see two channels with the same label in system
	 * settings.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	private void createSilentNotificationChannel() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence name = "Notifications";
		String description = "All Notifications";
		int importance = NotificationManager.IMPORTANCE_LOW;
		NotificationChannel mChannel = new NotificationChannel(SILENT_NOTIFICATION_CHANNEL_ID, name, importance);
		mChannel.setDescription(description);
		mChannel.setShowBadge(false);
		mChannel.enableVibration(false);
		mChannel.enableLights(false);
		mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		if (mNotificationManager != null) {
			mNotificationManager.createNotificationChannel(mChannel);
		}
	}
}
