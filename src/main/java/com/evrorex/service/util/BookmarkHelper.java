/*
 * Persists bookmarks as one JSON array in shared preferences, and every operation reads the whole
 * list, changes it and writes it back. Adding, removing and checking a bookmark share one matching
 * scheme. The feed id comes from the module's detail feed id, or else its cache id, and a feedId
 * in the story data overrides both. The story id is derived from a template identifier. A bookmark
 * matches on feed id, story id and type, or on the same stored "identifier" value and type.
 * Removal only flags entries; saveBookmarks drops the flagged ones when writing. syncBookmarks
 * posts the bookmark-type entries to the sync URL of the current module.
 */
package com.evrorex.service.util;

import android.util.Log;

import com.evrorex.service.config.transfer.Bookmark;
import com.evrorex.service.config.transfer.BookmarkInfo;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.NotificationHelper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BookmarkHelper {

	/**
	 * Shared-preferences key holding the JSON array of bookmarks.
	 */
	private static final String BOOKMARKS = "bookmarks";
	/**
	 * Key in the module's generic dictionary whose value is the sync endpoint.
	 */
	private static final String SYNC_URL = "syncUrl";

	public static final String CONTENT_TYPE = "contentType";
	/**
	 * Written into stored story data so getStoryTemplate can later resolve the template of a
	 * feedsearch story.
	 */
	public static final String TEMPLATE_ID = "_template_id";
	public static final String FEED_ID = "feedId";
	  public static final String MODULE_ID = "moduleId";
	public static final String STORY_ID = "id";
	public static final String STORY_DATA_ID = "identifier";
	/**
	 * Stripped from story data before a story snapshot is stored with a bookmark.
	 */
	private static final String STORY_DISTANCE = "distance";

	/**
	 * A template identifier option like "item-{{ code }}" is split at "{{". The text before it
	 * becomes a prefix, and the rest, with braces removed and trimmed, names the data key. Data
	 * code=17 then gives "item-17". An identifier without "{{" is used whole as the key with no
	 * prefix. Without a template the key is "id". Null storyData yields only the prefix.
	 */
	public static String getStoryId(SLTemplateModel template, Map<String, Object> storyData) {

		String prepend = "";
		String storyDataId = STORY_ID;
		if (template != null && template.getOptions() != null && template.getOptions().getIdentifier() != null) {
			storyDataId = template.getOptions().getIdentifier();
			int index = storyDataId.indexOf("{{");
			if (index != -1) {
				prepend = storyDataId.substring(0, index);
				storyDataId = storyDataId.substring(index);
				storyDataId = storyDataId.replace("{{", "").replace("}}", "").trim();
			}
		}

		String storyId = "";
		if (storyData != null) {
			storyId = "" + storyData.get("id");
		}
		
		if (storyData != null) {
			Object storyIdObject = storyData.get(storyDataId);
			if (storyIdObject instanceof String) {
				storyId = (String) storyIdObject;
			} else {
				// Non-string values are stringified, so Integer 17 gives "17" and a missing key
				// gives "null".
				storyId = String.valueOf(storyIdObject);
			}
		}

		return prepend + storyId;
	}

	/**
	 * Does nothing when isBookmarked already finds a match. Both datum and module must be
	 * non-null. The template comes from the story's content type first, then from the module's
	 * template when its id is above zero.
	 */
	public static void addBookmark(FeedStoryModel datum, Module module, BookmarkType type) {

		if (!isBookmarked(datum, module, type)) {
			List<Bookmark> bookmarks = getBookmarks();

			String feedId;

			// The module's detail feed id wins over its cache id; a non-null feedId in the story
			// data overrides both below.
			if (!StringUtils.isEmpty(module.getDetailFeedId())) {
				feedId = module.getDetailFeedId();
			} else {
				feedId = module.getCacheId();
			}

			Map<String, Object> dataMap = datum.getData();

			if (dataMap.containsKey(FEED_ID) && dataMap.get(FEED_ID) != null) {
				feedId = "" + dataMap.get(FEED_ID);
			}

			SLFeedModel feedModel = Session.getInstance().getConfig().getFeeds().get(feedId);

			SLTemplateModel template = getStoryTemplate(datum);
			if (template == null && module.getTemplateId() > 0) {
				template = Session.getInstance().getConfig().getTemplates().get(module.getTemplateId());
			}

			String storyId = getStoryId(template, dataMap);
			String contentType = datum.getContentType();
			Bookmark newBookmark = new Bookmark();
			newBookmark.setStoryIdentifier(storyId);
			newBookmark.setFeedId(feedId);
			newBookmark.setDate(Calendar.getInstance().getTime());
			newBookmark.setDeleted(false);
			newBookmark.setContentType(contentType);
			newBookmark.setTemplateId(module.getTemplateId());
			newBookmark.setType(type);

			// A full story snapshot is stored only for feed-search modules or for stories without
			// a feedId. Other bookmarks keep only ids, and filterStories rebuilds them by finding
			// the story in a loaded feed. The caller's story data map is changed in place here.
			if (module.getModuleType().equals(SLModuleType.feedsearch.toString()) ||
					ConvertHelper.stringToBoolean((String) module.getGenericDictionary().get("isFeedSearch"), false) ||
					!datum.getData().containsKey(FEED_ID)) {

				if (!datum.getData().containsKey(TEMPLATE_ID)) {
					datum.getData().put(TEMPLATE_ID, module.getTemplateId());
				}

				if (!datum.getData().containsKey(CONTENT_TYPE)) {
					datum.getData().put(CONTENT_TYPE, datum.getContentType());
				}

				if (datum.getData().containsKey(STORY_DISTANCE)) {
					datum.getData().remove(STORY_DISTANCE);
				}

				newBookmark.setStory(datum);
			}

			bookmarks.add(newBookmark);
			saveBookmarks(bookmarks);
		}

	}

	/**
	 * Returns quietly for a null story or story data. Only the first matching bookmark is flagged
	 * deleted, and saveBookmarks then omits it. With no match, the list is rewritten unchanged.
	 */
	public static void removeBookmark(FeedStoryModel datum, Module module, BookmarkType type) {

		if (datum == null || datum.getData() == null) { return; }

		List<Bookmark> bookmarks = getBookmarks();

		String feedId;

		if (!StringUtils.isEmpty(module.getDetailFeedId())) {
			feedId = module.getDetailFeedId();
		} else {
			feedId = module.getCacheId();
		}

		Map<String, Object> dataMap = datum.getData();

		if (dataMap.containsKey(FEED_ID) && dataMap.get(FEED_ID) != null) {
			feedId = "" + dataMap.get(FEED_ID);
		}

		// Notes modules with an empty resolved feed id fall back to "_notes".
		if ("notes".equalsIgnoreCase(module.getModuleType())) {
			if (feedId.length() < 1) {
				feedId = "_notes";
			}
		}

		SLTemplateModel template = getStoryTemplate(datum);
		if (template == null && module.getTemplateId() > 0) {
			template = Session.getInstance().getConfig().getTemplates().get(module.getTemplateId());
		}

		String storyId = getStoryId(template, dataMap);

		for (Bookmark bookmark : bookmarks) {
			// A match needs feed id and story id (case-insensitive) plus type, or an equal
			// "identifier" value in the stored story data of the same type.
			if (feedId != null && feedId.equalsIgnoreCase(bookmark.getFeedId()) && storyId.equalsIgnoreCase(bookmark.getStoryIdentifier()) && bookmark.getType().equals(type)) {
				bookmark.setDeleted(true);
				break;
			} else if (bookmark.getType().equals(type) && bookmark.getStory() != null && bookmark.getStory().getData() != null && datum.getData().get(STORY_DATA_ID) != null && datum.getData().get(STORY_DATA_ID).equals(bookmark.getStory().getData().get(STORY_DATA_ID))) {
				bookmark.setDeleted(true);
				break;
			}
		}

		saveBookmarks(bookmarks);
	}

	
	/**
	 * Skips null entries and keeps input order; the type is compared by reference, which is exact
	 * for enum constants. Input must be non-null.
	 */
	public static List<Bookmark> filterBookmarks(List<Bookmark> input, BookmarkType type) {
        List<Bookmark> results = new ArrayList<Bookmark>();
        
		for (Bookmark b : input) {
		    if (b != null) {
		        if (b.getType() == type) {
		            results.add(b);
		        }
		    }
		}
		
		return results;	
	}
	
    /**
     * When the stored JSON cannot be parsed, the error is logged, the stored list is reset to
     * empty and an empty list is returned.
     */
    public static List<Bookmark> getBookmarks() {
		String json = IOHelper.getSharedPreferences(BOOKMARKS, "");
		List<Bookmark> bookmarks = new ArrayList<Bookmark>();

		try {
			ObjectMapper mapper = ParserHelper.getObjectMapper();

			bookmarks = mapper.readValue(json, new TypeReference<ArrayList<Bookmark>>() {
			});

		} catch (IOException e) {
			Log.e("BookmarkHelper", "Cannot deserialize bookmarks.");
			saveBookmarks(new ArrayList<Bookmark>());
		}

		return bookmarks;
	}

	/**
	 * Drops every entry flagged deleted, which is how removeBookmark takes effect. Entries must be
	 * non-null. If serialization fails, nothing is written and the previously stored JSON remains.
	 */
	public static void saveBookmarks(List<Bookmark> bookmarks) {

		List<Bookmark> localMarks = new ArrayList<Bookmark>();

		for (Bookmark bookmark : bookmarks) {
			if (!bookmark.isDeleted()) {
				localMarks.add(bookmark);
			}
		}

		String json = null;
		try {
			ObjectMapper mapper = ParserHelper.getObjectMapper();
			json = mapper.writeValueAsString(localMarks);
		} catch (IOException e) {
			Log.e("BookmarkHelper", "Cannot serialize bookmarks.");
		}

		if (json != null) {
			IOHelper.writeSharedPreferences(BOOKMARKS, json);
		}
	}

	/**
	 * Resolves feed id, template and story id exactly as addBookmark does, and returns true on the
	 * first bookmark matching by either rule.
	 */
	public static boolean isBookmarked(FeedStoryModel datum, Module module, BookmarkType type) {
		boolean bookmarked = false;

		List<Bookmark> bookmarks = getBookmarks();

		String feedId;

		if (!StringUtils.isEmpty(module.getDetailFeedId())) {
			feedId = module.getDetailFeedId();
		} else {
			feedId = module.getCacheId();
		}

		Map<String, Object> dataMap = datum.getData();

		if (dataMap.containsKey(FEED_ID) && dataMap.get(FEED_ID) != null) {
			feedId = "" + dataMap.get(FEED_ID);
		}

		SLTemplateModel template = getStoryTemplate(datum);
		if (template == null && module.getTemplateId() > 0) {
			template = Session.getInstance().getConfig().getTemplates().get(module.getTemplateId());
		}

		String storyId = getStoryId(template, dataMap);

		for (Bookmark bookmark : bookmarks) {
			if (feedId != null && feedId.equalsIgnoreCase(bookmark.getFeedId()) && storyId.equalsIgnoreCase(bookmark.getStoryIdentifier()) && bookmark.getType().equals(type)) {
				bookmarked = true;
				break;
			} else if (bookmark.getType().equals(type) && bookmark.getStory() != null && bookmark.getStory().getData() != null && datum.getData().get(STORY_DATA_ID) != null && datum.getData().get(STORY_DATA_ID).equals(bookmark.getStory().getData().get(STORY_DATA_ID))) {
				bookmarked = true;
				break;
			}
		}

		return bookmarked;
	}
	
	  /**
	   * Checks against a list the caller has already loaded, avoiding a preferences read per
	   * story. Unlike the other overload, it starts from the cache id only, ignoring the detail
	   * feed id, and has no module-template fallback, so the two can disagree for the same story.
	   */
	  public static boolean isBookmarked(List<Bookmark> allBookmarks, FeedStoryModel datum, Module module, BookmarkType type) {
	        boolean bookmarked = false;

	        String feedId = module.getCacheId();

	        Map<String, Object> dataMap = datum.getData();

	        if (dataMap.containsKey(FEED_ID) && dataMap.get(FEED_ID) != null) {
	            feedId = "" + dataMap.get(FEED_ID);
	        }

	        SLTemplateModel template = getStoryTemplate(datum);
	        String storyId = getStoryId(template, dataMap);

	        for (Bookmark bookmark : allBookmarks) {
	            if (feedId != null && feedId.equalsIgnoreCase(bookmark.getFeedId()) && storyId.equalsIgnoreCase(bookmark.getStoryIdentifier()) && bookmark.getType().equals(type)) {
	                bookmarked = true;
	                break;
	            } else if (bookmark.getType().equals(type) && bookmark.getStory() != null && bookmark.getStory().getData() != null && datum.getData().get(STORY_DATA_ID) != null && datum.getData().get(STORY_DATA_ID).equals(bookmark.getStory().getData().get(STORY_DATA_ID))) {
	                bookmarked = true;
	                break;
	            }
	        }

	        return bookmarked;
	    }

	/**
	 * For each bookmark of the given type whose feed id matches this feed, it scans the feed's
	 * stories for one whose derived story id equals the bookmark's. Every story examined gets
	 * content type and feed id written into its data, even when it does not match. Results follow
	 * bookmark order, with at most one story per bookmark.
	 */
	public static List<FeedStoryModel> filterStories(List<Bookmark> bookmarks, SLFeedModel feedModel, FeedInfo feedInfo, BookmarkType type) {
		List<FeedStoryModel> updatedStories = new ArrayList<FeedStoryModel>();

		for (Bookmark bookmark : bookmarks) {
			if (feedModel.getFeedId().equalsIgnoreCase(bookmark.getFeedId()) && bookmark.getType().equals(type)) {
				for (FeedStoryModel datum : feedInfo.getStories()) {
					Map<String, Object> data = datum.getData();
					data.put(CONTENT_TYPE, feedModel.getContentTypeString());
					data.put(FEED_ID, feedModel.getFeedId());

					SLTemplateModel template = getStoryTemplate(datum);
					if (template == null && bookmark.getTemplateId() > 0) {
						template = Session.getInstance().getConfig().getTemplates().get(bookmark.getTemplateId());
					}

					String storyId = getStoryId(template, data);
					if (storyId.equalsIgnoreCase(bookmark.getStoryIdentifier())) {
						// The template id is stored as a string here, while addBookmark stores an
						// int; getStoryTemplate parses through "" + value, so both forms resolve.
						data.put(TEMPLATE_ID, "" + bookmark.getTemplateId());
						updatedStories.add(datum);
						break;
					}
				}
			}
		}

		return updatedStories;
	}

	/**
	 * Returns null for a null story. A missing content type becomes the text "null", which matches
	 * no template. For feedsearch content it looks up the template by parsed template id, and a
	 * non-numeric id throws NumberFormatException. Otherwise it scans all templates and keeps the
	 * last one whose content type matches case-insensitively, so with duplicates the result
	 * depends on map iteration order.
	 */
	public static SLTemplateModel getStoryTemplate(FeedStoryModel datum) {
		SLTemplateModel result = null;

		if (datum == null) {
			return result;
		}

		Map<String, Object> data = datum.getData();
		if (data == null) {
			data = new HashMap<String, Object>();
		}

		String contentType = "" + data.get(CONTENT_TYPE);

		if (contentType.equals(SLModuleType.feedsearch.toString())) {
			if (data.containsKey(TEMPLATE_ID) && data.get(TEMPLATE_ID) != null && ("" + data.get(TEMPLATE_ID)).trim().length() > 0) {
				Integer templateId = Integer.parseInt("" + data.get(TEMPLATE_ID));
				result = Session.getInstance().getConfig().getTemplates().get(templateId);
			}
		} else {

			result = null;
			// If we have matching content type in scope, use it.
			for (SLTemplateModel local : Session.getInstance().getConfig().getTemplates().values()) {
				if (local.getOptions().getContentType() != null && local.getOptions().getContentType().equalsIgnoreCase(contentType)) {
					result = local;
				}
			}
		}
		return result;
	}

	public static SLTemplateModel getModuleTemplate(Module module) {
		// Direct lookup by the module's template id; gives null when no template has that id.
		return Session.getInstance().getConfig().getTemplates().get(module.getTemplateId());
	}

	/**
	 * The toast appears even when the current module has no sync URL. The current module must be
	 * non-null. Only entries of type bookmark are sent, serialized as BookmarkInfo JSON in the
	 * "bookmarks" form field.
	 */
	public static void syncBookmarks() {
		NotificationHelper.shortToast("Syncing bookmarks...");

		Module module = Session.getInstance().getCurrentModule();

		if (module.getGenericDictionary().get(SYNC_URL) != null) {

			List<Bookmark> allBookmarks = getBookmarks();

			ArrayList<BookmarkInfo> bookmarks = new ArrayList<BookmarkInfo>();
			for (Bookmark item : allBookmarks) {
				if (item.getType().equals(BookmarkType.bookmark)) {
					bookmarks.add(item.getBookmarkInfo());
				}
			}
			CompactMap<String, String> params = new CompactMap<String, String>();
			try {
				params.put("bookmarks", ParserHelper.getObjectMapper().writeValueAsString(bookmarks));
			} catch (IOException e) {
				// On serialization failure the params stay empty, yet the request below is still
				// posted.
				Log.e("BookmarkHelper", e.getMessage(), e);
			}
			new HttpPostAsyncTask(ABApplication.getMainActivity(), (String) module.getGenericDictionary().get(SYNC_URL), params, BaseActivity.TAG_SYNC_BOOKMARKS).execute();
		}

	}

}
