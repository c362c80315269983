/*
 * Static WebView helpers: one wipes a WebView's cache and history and turns off its storage
 * settings. The other builds the file name for a story's cached HTML by hashing feed ids, the
 * template id, story id, list position, search keyword and module type.
 */
package com.evrorex.ui.helpers;

import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.LogHelper;
import com.evrorex.ui.framework.Session;

public class WebViewHelper {
	
	/**
	 * Clears the cache including disk files, then history, and stops later loads from using
	 * database storage, saved form data or the cache.
	 */
	public static void clearCache(WebView obj) {
        obj.clearCache(true);
        obj.clearHistory();
        obj.getSettings().setDatabaseEnabled(false);
        obj.getSettings().setSaveFormData(false);
        obj.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }
	
	public static String getWebCacheKey(Module module, FeedStoryModel story, int position){
		Session session = Session.getInstance();
		SLModuleType modType = SLModuleType.unknown;
		// An unrecognised module type string is logged and the key uses SLModuleType.unknown
		// instead.
		try{
			modType = SLModuleType.valueOf(module.getModuleType());
		} catch(IllegalArgumentException ex){
			LogHelper.logException(ex);
		}
		
		SLTemplateModel templateModel;
		// Bookmarks take the template from the story; other modules use their template, replaced
		// by the detail template when that id is positive.
		if(SLModuleType.bookmarks.equals(modType)) {
			templateModel = BookmarkHelper.getStoryTemplate(story);
		}
		else {
			int templateId = module.getTemplateId();
			templateModel = session.getConfig().getTemplates().get(templateId);
			
			if(module.getDetailTemplateId() > 0) {
				templateModel = session.getConfig().getTemplates().get(module.getDetailTemplateId());
			}
		}
		String storyId = BookmarkHelper.getStoryId(templateModel, story.getData());
		String tkeyword = (String)module.getGenericDictionary().get("feedSearchKeyword");
		// An empty keyword becomes "" and others are trimmed, so " news " and "news" give the same
		// key.
		String keyword = ConvertHelper.isEmpty(tkeyword) ? "" : tkeyword.trim();

		// Example: feed 5, detail feed 7, detail template 3, story id 42, position 0, empty
		// keyword and type bookmarks hash "5-7-3-42-0---bookmarks"; a different position gives a
		// different file.
		String cacheKey = IOHelper.md5(story.getFeedId() 
								+ "-" + module.getDetailFeedId() 
								+ "-"
								+ module.getDetailTemplateId()
								+ "-" + storyId 
								+ "-" + position 
								+ "-" + keyword
								+ "--" + modType.toString());
		return "htmlcache" + "-" + cacheKey + ".html";

	}
}
