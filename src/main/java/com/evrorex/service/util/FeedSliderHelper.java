/*
 * Builds groups of feed entries that can be switched on or off from the current module's generic
 * dictionary, shows them in a dialog of labelled toggle buttons, and stores the checked route ids
 * as JSON in shared preferences under one key. getFeedSliderConfig reads the stored list through
 * getPreferences, so a saved choice overrides each entry's configured default whenever that list
 * is non-empty. On OK, showDialog uses collectPreferences to walk its own view tree, then
 * savePreferences replaces the stored list before the stories are repopulated. A static flag stops
 * a second dialog from opening while one is up; both buttons, cancelling and the empty-config path
 * reset it.
 */
package com.evrorex.service.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.util.feedslider.FeedSliderModule;
import com.evrorex.service.util.feedslider.FeedSliderModuleGroup;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.FeedSliderBuilder;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The FeedSliderHelper is responsible for handling and persisting feed "slider"
 * preferences which customize the feeds a user sees when browsing. A dialog is
 * presented to the user and the preferences are persisted via app shared
 * storage. Values are deserialized into FeedSliderPreferences and the slider
 * configuration is made available through 'getFeedSliderConfig'.
 * 
 */
public class FeedSliderHelper {

	private static String FEED_SLIDER_PREFS = "feed_slider_prefs";
	/**
	 * Shared by all callers; it is true from the start of showDialog until the dialog is closed or
	 * found to have nothing to show.
	 */
	private static boolean visible = false;

	/**
	 * A method to get the feed slider configuration
	 * 
	 * @param currentModule
	 *            The current module
	 * @return The configuration for the current slider.
	 */
	public static ArrayList<FeedSliderModuleGroup> getFeedSliderConfig(
			Module currentModule) {
		// Read once per call; when the stored list holds any route id, it decides every toggle
		// value instead of the defaultValue option.
		FeedSliderPreferences preferences = getPreferences();
		ArrayList<FeedSliderModuleGroup> sliderModuleGroups = new ArrayList<FeedSliderModuleGroup>();
		// Keys are indexed by section, e.g. "section0heading", "section0modules", then
		// "section1..." up to numberOfSections - 1; a missing or non-numeric count becomes 0 and
		// yields no groups.
		if (currentModule.getGenericDictionary().containsKey("numberOfSections")) {
			int sectionCount = ConvertHelper.stringToInt((String) currentModule
					.getGenericDictionary().get("numberOfSections"), 0);
			if (sectionCount > 0) {
				for (int i = 0; i < sectionCount; i++) {
					String heading = (String) currentModule.getGenericDictionary().get(
							"section" + i + "heading");
					String jumpIndex = (String) currentModule.getGenericDictionary()
							.get("section" + i + "jumpIndex");
					String moduleConfig = (String) currentModule.getGenericDictionary()
							.get("section" + i + "modules");
					int maxItems = ConvertHelper.stringToInt((String) currentModule
							.getGenericDictionary().get("section" + i
									+ "maxItems"), 0);
					// Each comma-separated entry is a route id followed by optional pipe-separated
					// key=value options, e.g. "news|disabled=true|defaultValue=yes" gives route id
					// "news", disabled true and value true.
					String[] modules = moduleConfig != null ? moduleConfig
							.split("\\,") : new String[0];
					FeedSliderModuleGroup sliderModuleGroup = new FeedSliderModuleGroup();
					sliderModuleGroup.setHeading(heading);
					sliderModuleGroup.setJumpIndex(jumpIndex);
					sliderModuleGroup.setMaxItems(maxItems);
					for (String module : modules) {
						// An entry made only of pipes splits to an empty array and keeps the empty
						// route id.
						String[] parts = module.split("\\|");
						String routeId = "";
						boolean disabled = false;
						boolean value = false;
						if (parts.length > 0) {
							routeId = parts[0];
							for (int j = 1; j < parts.length; j++) {
								String[] subPart = parts[j].split("\\=");
								// Options without exactly one '=' and unknown keys are ignored;
								// values stringToBoolean does not recognise become false.
								if (subPart.length == 2) {
									if ("disabled"
											.equalsIgnoreCase(subPart[0])) {
										disabled = ConvertHelper
												.stringToBoolean(subPart[1],
														false);
									} else if ("defaultValue"
											.equalsIgnoreCase(subPart[0])) {
										value = ConvertHelper.stringToBoolean(
												subPart[1], false);
									}
								}
							}
						}
						// For example, with a stored list of ["news"], the entry
						// "sports|defaultValue=true" ends up false because "sports" is not in the
						// list.
						if (preferences.getList().size() > 0) {
							value = preferences.getList().contains(routeId);
						}
						FeedSliderModule feedSliderModule = new FeedSliderModule();
						feedSliderModule.setRouteId(routeId);
						feedSliderModule.setDisabled(disabled);
						feedSliderModule.setValue(value);
						sliderModuleGroup.getModules().add(feedSliderModule);
					}
					// Sections with no entries are dropped, so a group's position in the result
					// can differ from its section number.
					if (sliderModuleGroup.getModules().size() > 0) {
						sliderModuleGroups.add(sliderModuleGroup);
					}
				}
			}
		}
		return sliderModuleGroups;
	}

	/**
	 * Get feed slider preferences
	 * 
	 * @return
	 * 		The feed slider preferences
	 */
	public static FeedSliderPreferences getPreferences() {
		String data = IOHelper.getSharedPreferences(FEED_SLIDER_PREFS, "");
		FeedSliderPreferences preferences = new FeedSliderPreferences();
		try {
			// If parsing throws an IOException, the empty preferences object is returned and
			// written back, so later reads find valid JSON.
			preferences = ParserHelper.getObjectMapper().readValue(data,
					new TypeReference<FeedSliderPreferences>() {
					});
		} catch (IOException e) {
			savePreferences(preferences);
		}
		return preferences;
	}

	/**
	 * Serialize the preferences and overwrite the stored ones.
	 * 
	 * @param preferences
	 *            The preferences to save.
	 */
	private static void savePreferences(FeedSliderPreferences preferences) {
		try {
			// Replaces the whole stored value; on a serialization error only a log line is written
			// and the previous data stays.
			String bookmarkData = ParserHelper.getObjectMapper()
					.writeValueAsString(preferences);
			IOHelper.writeSharedPreferences(FEED_SLIDER_PREFS, bookmarkData);
		} catch (JsonProcessingException e) {
			Log.e("FeedSliderHelper", "Cannot serialize slider preferences.");
		}
	}

	/**
	 * 
	 * Displays the feed slider dialog to customize feeds seen when browsing
	 * between content pieces.
	 * 
	 * @param context
	 *            The Base activity for the dialog.
	 */
	public static void showDialog(final BaseActivity context) {

		// Without this check, repeated taps would stack several dialogs over one another.
		if (!visible) {
			visible = true;

			Settings settings = Session.getInstance().getConfig().getSettings();
			// The one-argument form turns null or non-hex text into transparent white, and hex of
			// a length other than 6 or 8 into opaque black.
			final int backgroundColor = ConvertHelper.hexToDecimal(settings
					.getHeadingColor());
			final int foregroundColor = ConvertHelper.hexToDecimal(settings
					.getHeadingTextColor());

			final ScrollView scrollView = new ScrollView(context);
			scrollView.setPadding(5, 5, 5, 5);
			final LinearLayout view = new LinearLayout(context);
			view.setOrientation(LinearLayout.VERTICAL);
			scrollView.addView(view);
			scrollView.setBackgroundColor(backgroundColor);
			final Module module = Session.getInstance().getCurrentModule();
			ArrayList<FeedSliderModuleGroup> groups = getFeedSliderConfig(module);
			if (groups.size() != 0) {
				for (FeedSliderModuleGroup group : groups) {
					LinearLayout groupView = new LinearLayout(context);
					groupView.setPadding(5, 5, 5, 5);
					groupView.setHorizontalGravity(Gravity.CENTER);
					groupView.setOrientation(LinearLayout.VERTICAL);
					groupView.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					TextView textView = new TextView(context);
					textView.setText(group.getHeading());
					textView.setPadding(5, 5, 5, 5);
					textView.setTypeface(null, android.graphics.Typeface.BOLD);
					textView.setGravity(Gravity.CENTER);
					textView.setTextColor(foregroundColor);
					groupView.addView(textView);
					final LinearLayout feedListView = new LinearLayout(context);
					feedListView.setOrientation(LinearLayout.VERTICAL);
					groupView.addView(feedListView);
					for (FeedSliderModule sliderModule : group.getModules()) {
						Module lookupModule = Session.getInstance()
								.getModuleByRouteId(sliderModule.getRouteId());
						// Entries whose route id matches no module get no row and no toggle, so
						// collectPreferences never records them.
						if (lookupModule != null) {
							final RelativeLayout itemView = new RelativeLayout(
									context);
							itemView.setLayoutParams(new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT));
							RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							TextView labelView = new TextView(context);
							labelView.setText(lookupModule.getTabTitle());
							labelView.setTextColor(foregroundColor);
							labelView.setGravity(Gravity.START);
							labelView.setLayoutParams(labelParams);
							RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							ToggleButton toggle = new ToggleButton(context);
							toggle.setChecked(sliderModule.isValue());
							// A disabled entry is still shown and its checked state is still
							// collected; the user just cannot change it.
							toggle.setEnabled(!sliderModule.isDisabled());
							toggle.setLayoutParams(buttonParams);
							// The route id is carried in the tag so collectPreferences can read it
							// back from the view alone.
							toggle.setTag(sliderModule.getRouteId());
							toggle.setGravity(Gravity.END);
							itemView.addView(labelView);
							itemView.addView(toggle);
							feedListView.addView(itemView);
						}
					}
					view.addView(groupView);
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(context)
						.setPositiveButton(
								ConfigHelper.localize("button_ok_message"),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											int which) {
										// A fresh object means unchecked toggles and unresolved
										// routes drop out of the stored list instead of lingering.
										FeedSliderPreferences preferences = new FeedSliderPreferences();
										collectPreferences(preferences, view);
										savePreferences(preferences);
										dialog.dismiss();
										// Runs after savePreferences, so the new list is already
										// stored when the stories are rebuilt.
										FeedSliderBuilder
												.getInstance()
												.repopulateStories(
														context,
														module,
														context.getWindow()
																.getDecorView());

										visible = false;
									}
								}).setNegativeButton(ConfigHelper.localize("button_cancel_message"),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											int which) {
										dialog.dismiss();
										visible = false;
									}
								});
				// Dismissing with back or an outside tap must allow the dialog to open again
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						visible = false;
					}
				});
				builder.setView(scrollView);
				AlertDialog alertDialog = builder.create();
				alertDialog.setTitle(ConfigHelper.localize("configure_feeds_message"));
				alertDialog.show();
			} else {
				// No dialog is shown when there are no groups, so the flag is reset here to allow
				// a later attempt.
				visible = false;
			}

		}
	}

	/**
	 * Set preference defaults.
	 */
	public static void setDefaultPreferences() {
		// Stores every entry that resolves to a module, is not disabled and has a non-empty route
		// id; the defaultValue option plays no part.
		FeedSliderPreferences preferences = new FeedSliderPreferences();
		Module module = Session.getInstance().getCurrentModule();
		ArrayList<FeedSliderModuleGroup> groups = getFeedSliderConfig(module);
		if (groups.size() != 0) {
			for (FeedSliderModuleGroup group : groups) {
				for (FeedSliderModule sliderModule : group.getModules()) {
					Module lookupModule = Session.getInstance()
							.getModuleByRouteId(sliderModule.getRouteId());
					if (lookupModule != null) {
						if (!sliderModule.isDisabled()
								&& sliderModule.getRouteId() != null
								&& sliderModule.getRouteId().length() >= 1) {
							preferences.getList().add(
									"" + sliderModule.getRouteId());
						}
					}
				}
			}
			// Only written when at least one group exists, so an empty configuration leaves the
			// stored data as it was.
			savePreferences(preferences);
		}
	}

	/**
	 * Collect preferences from view elements
	 * 
	 * @param preferences
	 *            The preferences to add to.
	 * @param view
	 *            The view that holds the state.
	 */
	private static void collectPreferences(FeedSliderPreferences preferences,
			View view) {
		// Depth-first walk in child order; a route that appears in two sections is added once for
		// each checked toggle.
		if (view instanceof ToggleButton) {
			ToggleButton toggle = (ToggleButton) view;
			Object tag = toggle.getTag();
			if (tag != null && tag instanceof String
					&& ((String) tag).trim().length() > 0) {
				if (toggle.isChecked()) {
					preferences.getList().add("" + tag);
				}
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectPreferences(preferences, group.getChildAt(i));
			}
		}

	}

}
