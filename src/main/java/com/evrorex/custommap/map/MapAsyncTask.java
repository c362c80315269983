/*
 * Loads a map module's feed off the main thread and turns each story that has a name and
 * coordinates into an Exhibitor with scaled bounds. It packs these exhibitors, the scale, the
 * offset and the colour settings into an ExhibitionConfig. doInBackground stores that config and
 * the selected exhibitor in fields, then requests the overview tiles through TileMapper.
 * onPostExecute hands the module, config and selection to the MapActivity if it is still
 * reachable, and logs an analytics event. The fields written in the background are read only in
 * onPostExecute, so that call must come after doInBackground.
 */
package com.evrorex.custommap.map;

import android.graphics.Point;

import com.evrorex.service.config.BaseAsyncTask;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.Bookmark;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.enums.SLFeedFormat;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.parser.CrudeJsonParser;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.activities.MapActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapAsyncTask extends BaseAsyncTask
{
	/**
	 * Localized loading text, set in the constructor and returned by getStatusMessage.
	 */
	private String statusMessage = "";
	/**
	 * Booth id to preselect, compared case-insensitively with each story's idKey value.
	 */
	private String boothId = "";
	
	/**
	 * Reset to null at the start of doInBackground; afterwards it holds the last added exhibitor
	 * whose booth id matches boothId, or null if none matches.
	 */
	private Exhibitor selectedExibitor;

	private Module module;
	private SLFeedFormat feedFormat;
	private CacheSettings cacheSettings;
	private String url;
	/**
	 * Built in doInBackground and passed to MapActivity.callBack in onPostExecute; it stays null
	 * until doInBackground has run.
	 */
	private ExhibitionConfig config;

	public MapAsyncTask(
		WeakReference<BaseActivity> baseActivityWeakReference,
		Module module,
		String url,
		SLFeedFormat feedFormat,
		CacheSettings cacheSettings,
		String boothId)
	{
		super(baseActivityWeakReference, null);
		this.module = module;
		this.url = url;
		this.feedFormat = feedFormat;
		this.cacheSettings = cacheSettings;

		this.statusMessage = ConfigHelper.localize("loading_message");
		this.boothId = boothId;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected FeedInfo doInBackground(Object... params)
	{
		FeedInfo feedInfo = null;
		// The feed is looked up by the module's cache id. An offloaded feed is read and filtered
		// in the local database; otherwise it is fetched through ConfigService and filtered in
		// memory by StoryParser.
		SLFeedModel slFeed = Session.getInstance().getConfig().getFeeds().get(this.module.getCacheId());
		if (slFeed != null && slFeed.isOffloaded())
		{
			if (!ConvertHelper.isEmpty(this.module.getFeedFilter()))
			{
				String filter = this.module.getCompiledFeedFilter();
				feedInfo = CrudeJsonParser.DatabaseHelper.getInstance().filterStories(slFeed, filter, this.module.getTaggedFieldId());
			}
			else
			{
				// Without a filter, the database query is made with a null filter and tagged field
				// id 0.
				feedInfo = CrudeJsonParser.DatabaseHelper.getInstance().filterStories(slFeed, null, 0);
			}
		}
		else
		{
			feedInfo = ConfigService.getInstance().getFeed(this.url, this.module.getCacheId(), this.feedFormat, this.cacheSettings, false, this.module.getFeedElementPath());
			if (!ConvertHelper.isEmpty(this.module.getFeedFilter()))
			{
				String filter = this.module.getCompiledFeedFilter();
				feedInfo = StoryParser.filterStories(feedInfo, filter, this.module.getTaggedFieldId());
			}
		}
		
		// Dictionary keys that name which story fields hold the booth number, title and id; a
		// missing key becomes an empty string.
		String nameKey = MapUtil.getString(this.module, "nameKey");
		String boothKey = MapUtil.getString(this.module, "boothKey");
		String idKey = MapUtil.getString(this.module, "idKey");

		// Scale defaults to 1 and offsets to 0, so an unconfigured module keeps the feed
		// coordinates as they are.
		float mapScale = MapUtil.getFloat(this.module, "mapScale", (float) 1.0);
		float xOffset = MapUtil.getFloat(this.module, "xOffset", (float) 0.0);
		float yOffset = MapUtil.getFloat(this.module, "yOffset", (float) 0.0);

		// Bookmarks are fetched once and reused for the visited and bookmark checks of every
		// story.
		List<Bookmark> bookmarks = BookmarkHelper.getBookmarks();

		ArrayList<Exhibitor> config = new ArrayList<Exhibitor>();

		// index counts every story with a name, including ones later dropped for lacking coords.
		// If the second named story has no coords, the added exhibitors get indices 0 and 2.
		int index = 0;
		this.selectedExibitor = null;
		ArrayList<FeedStoryModel> stories = feedInfo.getStories();
		for (FeedStoryModel story : stories)
		{
			Map<String, Object> data = story.getData();
			if (data.get(nameKey) != null)
			{
				Exhibitor exhibitor = new Exhibitor();
				exhibitor.setIndex(index);
				index++;

				boolean visited = BookmarkHelper.isBookmarked(bookmarks, story, this.module, BookmarkType.booth_visited);
				exhibitor.setVisited(visited);

				boolean bookmarked = BookmarkHelper.isBookmarked(bookmarks, story, this.module, BookmarkType.bookmark);
				exhibitor.setBookmarked(bookmarked);

				String boothId = (String) data.get(idKey);
				String boothNumber = (String) data.get(nameKey);
				String boothTitle = (String) data.get(boothKey);

				exhibitor.setBoothNumber(boothNumber);
				exhibitor.setBoothTitle(boothTitle);
				exhibitor.setBoothId(boothId);

				// Concatenation turns an absent value into the text "null", which convertFloat
				// cannot parse and so reads as 0.
				String lx = "" + data.get("LX");
				String ly = "" + data.get("LY");
				String rx = "" + data.get("RX");
				String ry = "" + data.get("RY");
				String coords = "" + data.get("coords");

				// Only stories with a coords entry are added; LX, LY, RX and RY alone do not
				// qualify a story.
				if (data.get("coords") != null)
				{
					exhibitor.setLx(lx);
					exhibitor.setLy(ly);
					exhibitor.setRx(rx);
					exhibitor.setRy(ry);
					exhibitor.setCoords(coords);
					exhibitor.setStory(story);
					exhibitor.setModule(this.module);
					exhibitor.setWebsite("" + data.get("website"));
					exhibitor.setPhone("" + data.get("phone"));
					exhibitor.setAddress("" + data.get("address"));
					exhibitor.setCity("" + data.get("city"));
					exhibitor.setState("" + data.get("state"));
					exhibitor.setZipCode("" + data.get("zipcode"));
					// stringToInt is given 1 as the default booth type.
					exhibitor.setBoothType(ConvertHelper.stringToInt("" + data.get("booth_type"), 1));
					exhibitor.setCompany("" + data.get(nameKey));
					// Boolean.parseBoolean is true only for "true" in any letter case, so an
					// absent field, concatenated to "null", gives false.
					exhibitor.setFeatured(Boolean.parseBoolean("" + data.get("is_featured")));

					// Each edge applies the offset before the scale: LX 100, xOffset 10 and
					// mapScale 0.5 give left = round(110 × 0.5) = 55.
					exhibitor.setLeft(Math.round((MapUtil.convertFloat(exhibitor.getLx(), 0) + xOffset) * mapScale));
					exhibitor.setTop(Math.round((MapUtil.convertFloat(exhibitor.getLy(), 0) + yOffset) * mapScale));
					exhibitor.setRight(Math.round((MapUtil.convertFloat(exhibitor.getRx(), 0) + xOffset) * mapScale));
					exhibitor.setBottom(Math.round((MapUtil.convertFloat(exhibitor.getRy(), 0) + yOffset) * mapScale));

					// calculatePath is given the same scale and offsets used for the four edges.
					exhibitor.calculatePath(mapScale, xOffset, yOffset);
					config.add(exhibitor);

					// Blank ids never match, and because the loop goes on, a later matching story
					// replaces an earlier one.
					if (boothId != null && boothId.trim().length() > 0 && boothId.equalsIgnoreCase(this.boothId))
					{
						this.selectedExibitor = exhibitor;
					}
				}
			}
		}
		// Offsets are rounded for the Point, so 10.6 becomes 11, while the edges above used the
		// unrounded floats.
		this.config = new ExhibitionConfig(config, mapScale, new Point(Math.round(xOffset), Math.round(yOffset)));

		// Nine slots in a fixed order: booth types 1 to 6, then featured, bookmarked and visited;
		// getColor supplies -1 as the default for each missing key.
		int[] normal1 = new int[] {
			MapUtil.getColor(this.module, "normalColor1"),
			MapUtil.getColor(this.module, "normalColor1Type2"),
			MapUtil.getColor(this.module, "normalColor1Type3"),
			MapUtil.getColor(this.module, "normalColor1Type4"),
			MapUtil.getColor(this.module, "normalColor1Type5"),
			MapUtil.getColor(this.module, "normalColor1Type6"),
			MapUtil.getColor(this.module, "featuredColor1"),
			MapUtil.getColor(this.module, "bookmarkedColor1"),
			MapUtil.getColor(this.module, "visitedColor1") };
		this.config.setNormalColor1(normal1);

		// Second colour set, in the same nine-slot order as normal1.
		int[] normal2 =
		new int[] {
			MapUtil.getColor(this.module, "normalColor2"),
			MapUtil.getColor(this.module, "normalColor2Type2"),
			MapUtil.getColor(this.module, "normalColor2Type3"),
			MapUtil.getColor(this.module, "normalColor2Type4"),
			MapUtil.getColor(this.module, "normalColor2Type5"),
			MapUtil.getColor(this.module, "normalColor2Type6"),
			MapUtil.getColor(this.module, "featuredColor2"),
			MapUtil.getColor(this.module, "bookmarkedColor2"),
			MapUtil.getColor(this.module, "visitedColor2") };
		this.config.setNormalColor2(normal2);

		this.config.setTextColor(MapUtil.getColor(this.module, "boxTextColor"));
		this.config.setBoxColor(MapUtil.getColor(this.module, "boxBorderColor"));

		// Tiles are requested after the config is built, still inside doInBackground, before the
		// feed is returned.
		warmupCaches();

		return feedInfo;
	}

	/**
	 * Requests every tile of the 125, 250 and 500 levels through TileMapper; one index at these
	 * levels spans 8, 4 and 2 tileSize blocks. The division is integer before Math.ceil, so mapW
	 * 5000 with tileSize 256 gives 5000/2048 = 2, plus 1, for indices 0 to 2. A mapW of 0 still
	 * requests one tile per level.
	 */
	private void warmupCaches()
	{
		int mapW = MapUtil.getInt(this.module, "mapW", 0);
		int mapH = MapUtil.getInt(this.module, "mapH", 0);
		String mapDirectory = MapUtil.getString(this.module, "mapDirectory");

		int tileSize = MapUtil.getInt(this.module, "tileSize", 256);

		// Read from the dictionary directly rather than through getString, so the value is not
		// trimmed; a blank or absent value falls back to png.
		String tileExtension = (String) this.module.getGenericDictionary().get("tileExtension");
		if (tileExtension == null || tileExtension.trim().length() == 0)
		{
			tileExtension = "png";
		}

		for (int i = 0; i < Math.ceil(mapW / (tileSize * 8)) + 1; i++)
		{
			for (int j = 0; j < Math.ceil(mapH / (tileSize * 8)) + 1; j++)
			{
				// i fills %row% and j fills %col% in the path pattern.
				TileMapper.getInstance().getBitmap(mapDirectory + "/map_125_%row%_%col%." + tileExtension, i, j);
			}
		}

		for (int i = 0; i < Math.ceil(mapW / (tileSize * 4)) + 1; i++)
		{
			for (int j = 0; j < Math.ceil(mapH / (tileSize * 4)) + 1; j++)
			{
				TileMapper.getInstance().getBitmap(mapDirectory + "/map_250_%row%_%col%." + tileExtension, i, j);
			}
		}

		for (int i = 0; i < Math.ceil(mapW / (tileSize * 2)) + 1; i++)
		{
			for (int j = 0; j < Math.ceil(mapH / (tileSize * 2)) + 1; j++)
			{
				TileMapper.getInstance().getBitmap(mapDirectory + "/map_500_%row%_%col%." + tileExtension, i, j);
			}
		}

	}

	@Override
	protected void onPostExecute(FeedInfo feedInfo)
	{
		MapActivity activity = null;
		// The activity may no longer be reachable when the task finishes; in that case there is no
		// callback, no base completion and no analytics event.
		if (baseActivityWeakReference.get() != null)
		{
			// The cast requires the reference to hold a MapActivity.
			activity = (MapActivity) baseActivityWeakReference.get();
		}
		if (activity != null)
		{
			// The callback runs before super.onPostExecute and before the "Opened" event, which is
			// labelled with the module's navBarTitle.
			activity.callBack(this.module, this.config, this.selectedExibitor);

			super.onPostExecute();
			AnalyticsHelper.logEvent(activity, "Map", "Opened", MapUtil.getString(this.module, "navBarTitle"));
		}
	}

	@Override
	public String getStatusMessage()
	{
		return this.statusMessage;
	}
}
