package com.evrorex.service.util.parser;

import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.util.ABCache;
import com.evrorex.service.util.ABCacheEntry;
import com.evrorex.service.util.CacheType;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.PropMapper;
import com.evrorex.service.util.UserHelper;
import com.evrorex.ui.builders.TemplateBuilder;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.DataHelper;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

public class StoryParser
{	
	private static final String NULL_STRING = "null";
	
	/*
	 * Filter and sort story list based on module/filter definitions
	 * 
	 * @param m Module
	 * @param items FeedInfo
	 * @return FeedInfo
	 */
	public static FeedInfo getStories(com.evrorex.service.config.transfer.Module m, FeedInfo items, SLTemplateModel template)
	{
		SLFeedModel feed = Session.getInstance().getConfig().getFeeds().get(m.getCacheId());
		// skip invalid feed lists and notes modules; an offloaded feed's stories are in the database
		if (items.isValid() || (feed != null && feed.isOffloaded()))
		{
			if (!"notes".equalsIgnoreCase(m.getModuleType()))
			{
				// if feed is offloaded from memory, don't get it from cache
				// Offloaded feeds never read from or write to the story cache; their stories come
				// from the database instead.
				if (feed != null && !feed.isOffloaded())
				{
					// check if filtered result is already in cache
					ABCacheEntry entry = ABCache.getInstance().getCacheEntry(CacheType.STORY, getStoryCacheKey(m));
					if (entry != null && entry.isValid())
					{
						return (FeedInfo) entry.getObj();
					}
				}

				// filter feed list
				FeedInfo filteredList = items;
				if (!ConvertHelper.isEmpty(m.getFeedFilter()))
				{
					String filter = m.getCompiledFeedFilter();
					// if feed is offloaded from memory, filter stories from database
					if (feed != null && feed.isOffloaded())
					{
						filteredList = CrudeJsonParser.DatabaseHelper.getInstance().filterStories(feed, filter, m.getTaggedFieldId());
					}
					else
					{
						filteredList = StoryParser.filterStories(items, filter, m.getTaggedFieldId());
					}
				}
				else
				// no filter, use all stories
				if (feed != null && feed.isOffloaded())
				{
					// An empty filter asks the database for every story of the offloaded feed.
					filteredList = CrudeJsonParser.DatabaseHelper.getInstance().filterStories(feed, "", m.getTaggedFieldId());
				}
				// sort filtered list of story items
				if (!ConvertHelper.isEmpty(m.getFeedSorter()))
				{
					// sortStories reads fields straight from each story's data map, so the "data."
					// prefix is removed, e.g. "data.pubDate" becomes "pubDate".
					String sorter = m.getFeedSorter().replace("data.", "");
					// The list is sorted in place, so with no filter and an in-memory feed this
					// reorders the caller's items.
					filteredList = StoryParser.sortStories(filteredList, sorter, m.isFeedSortAsc());
				}
				// prepare feed stories for refresh setting item index, adding additional fields like url
				StoryParser.addAdditionalFieldsFromTemplate(filteredList, template);

				// add to cache if a known feed that is not offloaded
				if (feed != null && !feed.isOffloaded())
				{
					// add to cache if list is valid
					if (items.isValid())
					{
						// The cache time comes from the module, so each module controls how long
						// its filtered list is reused.
						ABCache.getInstance().setCacheEntry(CacheType.STORY, getStoryCacheKey(m), filteredList, m.getCacheTime());
					}
				}

				return filteredList;
			}
		}

		// Invalid lists and notes modules are returned unchanged, without filtering, sorting or
		// caching.
		return items;
	}

	// prepare feed stories for refresh setting item index, adding additional fields like url
	private static void addAdditionalFieldsFromTemplate(FeedInfo list, SLTemplateModel template)
	{
		// Indexes are set after sorting so each one matches the story's position in the returned
		// list.
		int index = 0;
		for (FeedStoryModel model : list.getStories())
		{
			model.setIndex(index);
			index++;

			TemplateBuilder.getInstance().fillStory(model, template);
		}
	}

	
	// prepare feed story for refresh adding additional fields like url
	public static void addAdditionalFieldsFromTemplate(FeedStoryModel model, SLTemplateModel template)
	{
		TemplateBuilder.getInstance().fillStory(model, template);
	}

	
	/*
	 * Get unique story key for cache
	 * 
	 * @param m Module
	 * @return String
	 */
	public static String getStoryCacheKey(com.evrorex.service.config.transfer.Module m)
	{
		// Modules sharing a feed but using different filters get separate entries, e.g. cache id
		// "news" with filter "region = 'NY'" gives "newsregion = 'NY'"; a null filter adds the
		// text "null".
		String val = m.getCacheId() + m.getFeedFilter();
		return val;
	}

	/*
	 * Filter feeds based on feed filter, e.g.
	 * STAFF = 3 
	 * region = 'NY' 
	 * data.title = 'wholesale'
	 * 
	 * @param input FeedInfo
	 * @param filter String
	 * @return FeedInfo
	 */
	public static FeedInfo filterStories(FeedInfo input, String filter, int taggedFieldId)
	{
		TokenParser tp = new TokenParser(filter);

		boolean done = false;
		String key = null;
		Token op = null;
		Token nextOp = null;
		String val = null;
		boolean keyDone = false;
		boolean valDone = false;
		FeedInfo output = input;

		// first time starting with ||
		boolean isFirstGroup = true;
		boolean skippedFirst = false;

		// value pairing and multiple filters
		while (!done)
		{
			key = null;
			val = null;
			keyDone = false;
			valDone = false;
			// key = STAFF
			while (!keyDone)
			{
				// The parser already holds the first token after construction, so the first pass
				// reads it without advancing and every later pass advances first.
				if (skippedFirst)
				{
					tp.NextToken();
				}
				else
				{
					skippedFirst = true;
				}
				if (TokenParser.IsOperator(tp.token.id))
				{
					try
					{
						op = (Token) tp.token.clone();
					}
					catch (CloneNotSupportedException e)
					{
						// If the token cannot be copied, filtering stops and whatever has been
						// filtered so far is returned.
						return output;
					}

					keyDone = true;
				}
				else
				{
					if (key == null)
					{
						key = "";
					}
					// Key tokens are joined until an operator or the end of the text.
					key += tp.token.text;
				}
				// Reaching the end of the text ends the key even when no operator was found.
				if (tp.textPos >= tp.textLen)
				{
					keyDone = true;
				}
			}

			// op =
			// val = 3
			while (!valDone)
			{
				tp.NextToken();
				if (TokenParser.IsOperator(tp.token.id))
				{
					try
					{
						nextOp = (Token) tp.token.clone();
					}
					catch (CloneNotSupportedException e)
					{
						return output;
					}
					valDone = true;

				}
				else
				{
					if (val == null)
					{
						val = "";
					}
					// Value tokens are joined until the next operator, which becomes the joiner
					// for this condition.
					val += tp.token.text;
				}
				if (tp.textPos >= tp.textLen)
				{
					valDone = true;
				}
			}

			// assume or = ||, and = &
			if (nextOp == null)
			{
				// nextOp is not cleared between conditions, so a final condition with no operator
				// after it is combined using the joiner that came before it.
				done = true;
				output = filterStories(output, key, op, val, taggedFieldId);
			}
			else if (nextOp.id == TokenId.DoubleBar || nextOp.id == TokenId.Bar)
			{
				// first or group filters the current output
				if (isFirstGroup)
				{
					output = filterStories(output, key, op, val, taggedFieldId);
					isFirstGroup = false;
				}
				else
				// subsequent groups or to combine using input
				{
					// Later OR groups filter the original input rather than the narrowed output,
					// and their results are merged into it without duplicates.
					output = combineStories(output, filterStories(input, key, op, val, taggedFieldId));
				}
			}
			else if (nextOp.id == TokenId.DoubleAmphersand || nextOp.id == TokenId.Amphersand)
			{
				// filter output
				output = filterStories(output, key, op, val, taggedFieldId);
			}

			if (tp.textPos >= tp.textLen)
			{
				done = true;
			}
		}

		return output;
	}

	
	/*
	 * Get simple filter information
	 * 
	 * @param filter String
	 * @return StoryFilter
	 */
	public static StoryFilter getSimpleFilter(String filter)
	{
		StoryFilter f = null;

		if (filter == null || filter.trim().length() == 0)
		{
			return f;
		}

		TokenParser tp = new TokenParser(filter);

		String key = tp.token.text;
		tp.NextToken();
		Token op = null;
		try
		{
			op = (Token) tp.token.clone();
		}
		catch (CloneNotSupportedException e)
		{
			return f;
		}

		// Only one key, operator and value are read; later tokens are ignored.
		tp.NextToken();
		// Quotes are stripped from the value wherever they appear.
		String val = tp.token.text.replace("'", "").replace("\"", "");

		// add support for two part keys stored as data.title and data.detail
		if (op.id == TokenId.Dot)
		{
			tp.NextToken();
			key += "." + val;
			op = null;
			try
			{
				op = (Token) tp.token.clone();
			}
			catch (CloneNotSupportedException e)
			{
				return f;
			}
			tp.NextToken();
			val = tp.token.text.replace("'", "").replace("\"", "");
		}

		f = new StoryFilter();
		f.setKey(key);
		f.setOp(op);
		f.setVal(val);
		f.setText(filter);

		return f;
	}

	/*
	 * Filter input FeedInfo using a single filter
	 * 
	 * @param input FeedInfo
	 * @param key String
	 * @param token Token
	 * @param val String
	 * @return FeedInfo
	 */
	private static FeedInfo filterStories(FeedInfo input, String key, Token token, String val, int taggedFieldId)
	{
		if (NULL_STRING.equals(val))
		{
			val = null;
		}

		FeedInfo output = new FeedInfo();
		for (FeedStoryModel story : input.getStories())
		{
			if (isStoryMatch(story, key, token, val, taggedFieldId))
			{
				output.getStories().add(story);
			}
		}

		return output;
	}

	/*
	 * Combine FeedInfo story1 and story2 into one FeedInfo for an or filter
	 * 
	 * @param story1 FeedInfo
	 * @param story2 FeedInfo
	 * @return FeedInfo
	 */
	private static FeedInfo combineStories(FeedInfo story1, FeedInfo story2)
	{
		FeedInfo output = new FeedInfo();
		for (FeedStoryModel story : story1.getStories())
		{
			// Duplicates are detected with equals; stories from the first list keep their order,
			// followed by new ones from the second.
			if (!output.getStories().contains(story))
			{
				output.getStories().add(story);
			}
		}
		for (FeedStoryModel story : story2.getStories())
		{
			if (!output.getStories().contains(story))
			{
				output.getStories().add(story);
			}
		}

		return output;
	}

	/*
	 * Check if FeedStoryModel matches incoming filter criteria
	 * 
	 * @param story FeedStoryModel
	 * @param key String
	 * @param token Token
	 * @param val String
	 * @return boolean
	 */
	public static boolean isStoryMatch(FeedStoryModel story, String key, Token token, String val,
			int taggedFieldId)
	{
		// A filter value written as the word null means the field must be missing.
		if (NULL_STRING.equals(val))
		{
			val = null;
		}

		Map<String, Object> map = new CompactMap<String, Object>();
		map.put("data", story.getData());
		map.put("user", UserHelper.getUserPreferences());
		map.put("device", UserHelper.getDevicePreferences());

		String keyString = null;
		Object keyObject = null;

		// && binds tighter than ||, so a leading single quote alone marks a literal, while a
		// leading double quote also needs a closing quote.
		if (key != null && (key.startsWith("'") || key.startsWith("\"")
				&& (key.endsWith("'") || key.endsWith("\""))))
		{
			keyObject = key.replace("'", "").replace("\"", "");
		}
		else if (key != null)
		{
			// Unquoted keys are property paths resolved against the data, user and device roots,
			// e.g. "data.title".
			keyObject = PropMapper.query(map, key);
		}

		String valString = null;
		Object valObject = null;
		// quoted values are literals, anything else is looked up as a property to compare
		if (val != null && (val.startsWith("'") || val.startsWith("\"")
				&& (val.endsWith("'") || val.endsWith("\""))))
		{
			valObject = val.replace("'", "").replace("\"", "");
		}
		else if (val != null)
		{
			valObject = PropMapper.query(map, val);
		}

		// Looked-up values that are not Strings are left as null here, so Equal matches them
		// against a missing or non-string value.
		if (keyObject != null && keyObject instanceof String)
		{
			keyString = (String) keyObject;
		}

		if (valObject != null && valObject instanceof String)
		{
			valString = (String) valObject;
		}

		// Op, field value is the value of the response property
		switch (token.id)
		{
			case DoubleEqual:
			case Equal:
				// match
				if ((keyString != null && valString != null && keyString.equalsIgnoreCase(valString))
						|| (keyString == null && valString == null))
				{
					return true;
				}
				break;
			case ExclamationEqual:
				// mismatch
				if ((keyString != null && valString != null && !keyString.equalsIgnoreCase(valString))
						|| (keyString == null && valString != null) || (keyString != null && valString == null))
				{
					return true;
				}
				break;
			case StartsWith:
				if (keyString != null && valString != null && keyString.startsWith(valString))
				{
					return true;
				}
				break;
			case Contains:
				// Contains accepts a map or list key and searches it recursively, and also matches
				// the story's tagged search fields.
				if (keyObject != null && valString != null
						&& (contains(keyObject, valString) || isTagged(story, valString, taggedFieldId)))
				{
					return true;
				}
				break;
			case Tagged:
				if (isTagged(story, valString, taggedFieldId))
				{
					return true;
				}
				break;
			case RegexMatch:
				if (keyString != null && valString != null && keyString.matches(valString))
				{
					return true;
				}
				break;
			default:
				// unsupported operator
				return false;
		}
		
		return false;
	}

	
	/*
	 * Check if JsonNode matches incoming filter criteria
	 * 
	 * @param node JsonNode
	 * @param key String
	 * @param token Token
	 * @param val String
	 * @return boolean
	 */
	public static boolean isStoryMatch(JsonNode node, String key, Token token, String val,
			int taggedFieldId)
	{
		// parser sends null value as a null String
		if (NULL_STRING.equals(val))
		{
			val = null;
		}

		// Op, field value is the value of the response property
		if (token.id == TokenId.DoubleEqual || token.id == TokenId.Equal)
		{
			String reference = DataHelper.getNestedValue(node, key);

			if ((reference != null && reference.equalsIgnoreCase(val)))
			{
				return true;
			}
			else if (val == null && reference == null)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else if (token.id == TokenId.ExclamationEqual)
		{
			String reference = DataHelper.getNestedValue(node, key);

			// Unlike the story overload, a missing reference never counts as a mismatch.
			if ((reference != null && !reference.equalsIgnoreCase(val)))
			{
				return true;
			}
			else if (val == null && reference != null)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else if (token.id == TokenId.StartsWith)
		{
			String reference = DataHelper.getNestedValue(node, key);

			if (reference != null && reference.toString().startsWith(val))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else if (token.id == TokenId.Contains)
		{
			// The value is lowercased before the search, so a mixed-case reference matches only on
			// its lowercase parts.
			val = val.toLowerCase();

			String reference = DataHelper.getNestedValue(node, key);

			if (contains(reference, val))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else if (token.id == TokenId.RegexMatch)
		{
			String reference = DataHelper.getNestedValue(node, key);

			if (reference != null && reference.matches(val))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			// unsupported operator
			return false;
		}
	}

	/*
	 * Support for contains method on fields
	 * 
	 * @param story FeedStoryModel
	 * @param val String
	 * @return boolean
	 */
	private static boolean isTagged(FeedStoryModel story, String val, int taggedFieldId)
	{
		ArrayList<String> searchFields = new ArrayList<String>();
		searchFields.add(story.getSearchField1());
		searchFields.add(story.getSearchField2());
		searchFields.add(story.getSearchField3());
		searchFields.add(story.getSearchField4());
		searchFields.add(story.getSearchField5());

		String searchField = "";
		// taggedFieldId 0 to 4 picks one search field; any other id, or an empty picked field,
		// falls back to scanning all five.
		if (taggedFieldId >= 0 && taggedFieldId < searchFields.size())
		{
			searchField = searchFields.get(taggedFieldId);
		}

		if (searchField != null && searchField.trim().length() > 0)
		{
			// Only the field is lowercased, so a val holding uppercase letters never matches here.
			if (searchField.toLowerCase().contains(val))
			{
				return true;
			}
		}
		else if (val != null && val.trim().length() > 0)
		{
			// loop through all search fields
			for (String field : searchFields)
			{
				if (field != null)
				{
					if (field.toLowerCase().contains(val))
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	/*
	 * Check if string is contained in an object
	 * 
	 * @param obj Object
	 * @param val String
	 * @return boolean
	 */
	private static boolean contains(Object obj, String val)
	{
		// A blank val never matches.
		if (obj == null || val == null || val.trim().length() == 0)
		{
			return false;
		}

		// Strings match by case-sensitive substring.
		if (obj instanceof String && ("" + obj).contains(val))
		{
			return true;
		}
		else if (obj instanceof Map)
		{
			// recursively scan values inside object
			Map<String, Object> map = (Map<String, Object>) obj;
			for (String key : map.keySet())
			{
				if (contains(map.get(key), val))
				{
					return true;
				}
			}
		}
		else if (obj instanceof ArrayList)
		{
			// recursively scan members inside array
			for (Object member : (ArrayList) obj)
			{
				if (member instanceof String)
				{
					String s = (String) member;
					// String list members must equal val in full, ignoring case, not just contain
					// it.
					if (s.equalsIgnoreCase(val))
					{
						return true;
					}
				}
				else if (contains(member, val))
				{
					return true;
				}
			}
		}

		return false;
	}

	/*
	 * Sort FeedInfo stories based on sort parameters
	 * 
	 * @param input FeedInfo
	 * @param key String
	 * @param asc ascending
	 * @return FeedInfo
	 */
	public static FeedInfo sortStories(FeedInfo input, final String key, final Boolean asc)
	{
		if (input.getStories().size() != 0)
		{
			final String[] fieldParts = key.split("\\.");
			Collections.sort(input.getStories(), new Comparator<FeedStoryModel>()
			{
				// unroll data map from story to access data
				@Override
				public int compare(FeedStoryModel object1, FeedStoryModel object2)
				{
					Map<String, Object> map1 = object1.getData();
					Map<String, Object> map2 = object2.getData();

					String value1 = DataHelper.getNestedValue(map1, fieldParts);
					String value2 = DataHelper.getNestedValue(map2, fieldParts);

					// A story missing the sort field sorts after every story that has it.
					if (value1 == null || value2 == null)
					{
						return value1 == null ? (value2 == null ? 0 : 1) : -1;
					}
					else
					{
						if (asc)
						{
							// Values compare as text, so "10" sorts before "9".
							return value1.compareTo(value2);
						}
						else
						{
							return value2.compareTo(value1);
						}
					}
				}
			});
		}

		return input;
	}

	/*
	 * Sort stories based on sort parameters
	 * 
	 * @param stories ArrayList FeedStoryModel
	 * @param key String
	 * @param asc ascending
	 * @return ArrayList FeedStoryModel
	 */
	public static ArrayList<FeedStoryModel> sortStories(ArrayList<FeedStoryModel> stories, final String key, final Boolean asc)
	{
		if (stories.size() != 0)
		{
			final String[] fieldParts = key.split("\\.");
			Collections.sort(stories, new Comparator<FeedStoryModel>()
			{
				// unroll data map from story to access data
				@Override
				public int compare(FeedStoryModel object1, FeedStoryModel object2)
				{
					Map<String, Object> map1 = object1.getData();
					Map<String, Object> map2 = object2.getData();

					String value1 = DataHelper.getNestedValue(map1, fieldParts);
					String value2 = DataHelper.getNestedValue(map2, fieldParts);

					if (value1 == null || value2 == null)
					{
						return value1 == null ? (value2 == null ? 0 : 1) : -1;
					}
					else
					{
						if (asc)
						{
							return value1.compareTo(value2);
						}
						else
						{
							return value2.compareTo(value1);
						}
					}
				}
			});
		}

		return stories;
	}
}
