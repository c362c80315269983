/*
 * Holds the configuration of one app module as a Serializable bean, with some fields bound by
 * Jackson through annotations, and links modules into a tree through parent and subModules, which
 * contains searches depth-first. Most accessors only read or write a field, but several compute
 * their result. getFeedUrl prefers the URL of the session feed registered under cacheId, and
 * getCompiledFeedFilter expands the filter and rewrites operator words. getModulePath turns slugs
 * into a slash-separated path, and the shell checks ask ConvertHelper on every call. The
 * getVariable methods read typed values from genericDictionary and fall back to caller defaults.
 * getFeedUrl, getCompiledFeedFilter and getModulePath dereference
 * Session.getInstance().getConfig() directly, so the session configuration must be available
 * before they are called.
 */
package com.evrorex.service.config.transfer;

import android.graphics.Color;

import com.evrorex.service.config.transfer.enums.SLFeedFormat;
import com.evrorex.service.config.transfer.enums.SLStartingViewType;
import com.evrorex.service.config.transfer.enums.ShellType;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.LogHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.framework.Session;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.helper.StringUtil;

public class Module implements Serializable{

	/**
	 * Fixed stream version for Java serialization; changing it stops previously serialized Module
	 * instances from being read back.
	 */
	private static final long serialVersionUID = 1L;

	private String moduleType;
	private String feedUrl;
	private String cacheId;
	/**
	 * Starts as an empty string rather than null, as do detailFeedId and templateType, so callers
	 * that never set them still get a non-null value.
	 */
	private String feedElementPath = "";
	private int taggedFieldId;
	private String tabTitle;
	private String tabIcon;
	private String tabIconActive;
	private boolean isTabBarModule;
	private Integer tabIndex;
	private Integer moduleId;
	private boolean loadInListArea;
	private boolean enableBookmarking;
	private ArrayList<String> requiredPackages = new ArrayList<String>();
	private boolean requiresAuth;
	private String requiresRoles;
	private String buttonSetId;
	
	/**
	 * Set on its own: setSubModules does not assign parent on the children, so both links must be
	 * set to walk the tree in either direction.
	 */
	private Module parent;	
	private List<String> elementsToParse = new ArrayList<String>();
	private List<Module> subModules = new ArrayList<Module>();

	private List<String> templateListComponents = new ArrayList<String>();
	private List<String> templateSelectedComponents = new ArrayList<String>();
	private List<String> templateDetailComponents = new ArrayList<String>();
	private CompactMap<String, String> templateOptions = new CompactMap<String,String>();
	private CompactMap<String, String> genericDictionary = new CompactMap<String,String>();
	private CompactMap<String, String> contextVariables = new CompactMap<String,String>();
	private CompactMap<String, String> templateVariables = new CompactMap<String,String>();
	private String contentFormId;

	private String detailFeedId = "";
	private int detailTemplateId;
	
	private String templateType = "";
	
	private boolean disableSharing;
	private boolean disableSearching;
	private Integer cacheTime;
	private Integer gridSize;
	private Integer templateId;
	private String routeId;
	private String feedTitle;
	private String feedFilter;
	private String feedSorter;
	private boolean feedSortAsc;
	private SLStartingViewType startingViewType;
	private SLFeedFormat feedFormat;
	private int feedVersion;
	private String feedIndex;
	private boolean enableIndexing;
	private String feedCategory;
	private boolean enableCategories;
	private String shellCategory;
	private boolean hideTabBar;
	private boolean hideNavBar;
	private boolean enableExpanding;
	private String subHeading;
	private String genericRightButtonListAction;
	private String genericRightButtonListIcon;
	private String genericRightButtonGridAction;
	private String genericRightButtonGridIcon;
	private String genericRightButtonDetailAction;
	private String genericRightButtonDetailIcon;
	private String defaultThumbnail;
	private String localHtml;	
	private boolean allowRefresh;
	
	/**
	 * Read and written only through isOnMoreController and setOnMoreController.
	 */
	@SuppressWarnings("unused")
	private boolean isOnMoreController;
	/**
	 * The annotation keeps the JSON key as isPoweredByModule; without it Jackson would derive the
	 * property name poweredByModule from the isPoweredByModule/setPoweredByModule accessors.
	 */
	@SuppressWarnings("unused")
	@JsonProperty("isPoweredByModule")
	private boolean isPoweredByModule;
	@SuppressWarnings("unused")
	@JsonProperty("enableSponsorImage")
	private boolean enableSponsorImage;
	@SuppressWarnings("unused")
	@JsonProperty("sponsorImage")
	private String sponsorImage;

	/**
	 * Keeps the JSON key isNewTweetEnabled instead of the newTweetEnabled name that Jackson would
	 * derive from the accessors.
	 */
	@JsonProperty("isNewTweetEnabled")
	private boolean isNewTweetEnabled;
	private String twitterHashTag;
	
	@SuppressWarnings("unused")
	@JsonProperty("feedTypeDescription")
	private String feedTypeDescription;	
	
	@SuppressWarnings("unused")
	@JsonProperty("mustacheTemplateId")
	private String mustacheTemplateId;

	private String noResultsText;
	
	@SuppressWarnings("unused")
	@JsonProperty("shareLinkTemplate")
	private String shareLinkTemplate;
	
	@SuppressWarnings("unused")
	@JsonProperty("enableJumpToIndex")
	private String enableJumpToIndex;
	
	private String moduleGuid;
	private List<String> slugs;

	/**
	 * The annotated field receives the JSON key enableTakeoverAds. isEnableTakoverAds and
	 * setEnableTakoverAds read and write the separate enableTakoverAds field below, so the two
	 * never share a value.
	 */
	@SuppressWarnings("unused")
	@JsonProperty("enableTakeoverAds")
	private boolean enableTakeoverAds;	
	private boolean enableTakoverAds;

	public String getFeedElementPath() {
		return feedElementPath;
	}

	public void setFeedElementPath(String feedElementPath) {
		this.feedElementPath = feedElementPath;
	}

	public int getTaggedFieldId() {
		return taggedFieldId;
	}

	public void setTaggedFieldId(int taggedFieldId) {
		this.taggedFieldId = taggedFieldId;
	}

	/**
	 * moduleId is a nullable Integer, so an id that was never set reads back as 0. The setter
	 * takes an int, so once set the field is never null again. getTabIndex, getGridSize,
	 * getCacheTime and getTemplateId follow the same pattern.
	 */
	public int getModuleId() {
		if(moduleId != null)
			return moduleId;
		else
			return 0;
	}

	public void setModuleId(int id) {
		this.moduleId = id;
	}

	public String getTabTitle() {
		return tabTitle;
	}

	public void setTabTitle(String tabTitle) {
		this.tabTitle = tabTitle;
	}

	public String getTabIcon() {
		return tabIcon;
	}

	public void setTabIcon(String tabIcon) {
		this.tabIcon = tabIcon;
	}

	public String getTabIconActive() {
		return tabIconActive;
	}

	public void setTabIconActive(String tabIconActive) {
		this.tabIconActive = tabIconActive;
	}

	public int getTabIndex() {
		if(tabIndex != null)
			return tabIndex;
		else
			return 0;
	}

	public void setTabIndex(int tabIndex) {
		this.tabIndex = tabIndex;
	}

	public String getModuleType() {
		return moduleType;
	}

	public void setModuleType(String moduleType) {
		this.moduleType = moduleType;
	}

	public String getFeedUrl() {

		// The feed registered in the session config under this module's cacheId wins over the
		// local feedUrl. A null cacheId is still passed to the lookup.
		SLFeedModel feed = Session.getInstance().getConfig().getFeeds().get(this.cacheId);

		if(feed != null) {
			String url = feed.getUrl();
			if (!ConvertHelper.isEmpty(url)) {
				return url;
			}
		}
		// Reached when no feed is registered under cacheId or its URL is empty by
		// ConvertHelper.isEmpty. For example, with no feed under "news", the module's own feedUrl
		// is returned.
		return feedUrl;
	}

	public void setFeedUrl(String feedUrl) {
		this.feedUrl = feedUrl;
	}

	public String getCacheId() {
		return cacheId;
	}

	public void setCacheId(String cacheId) {
		this.cacheId = cacheId;
	}

	public int getGridSize() {
		if(gridSize != null)
			return gridSize;
		else
			return 0;
	}

	public void setGridSize(int gridSize) {
		this.gridSize = gridSize;
	}

	public SLStartingViewType getStartingViewType() {
		return this.startingViewType;
	}

	public void setStartingViewType(SLStartingViewType startingViewType) {
		this.startingViewType = startingViewType;
	}

	public String getDefaultThumbnail() {
		return defaultThumbnail;
	}

	public void setDefaultThumbnail(String defaultThumbnail) {
		this.defaultThumbnail = defaultThumbnail;
	}

	public List<String> getElementsToParse() {
		return this.elementsToParse;
	}

	public void setElementsToParse(List<String> elementsToParse) {
		this.elementsToParse = elementsToParse;
	}

	public List<Module> getSubModules() {
		return this.subModules;
	}

	public void setSubModules(List<Module> subModules) {
		this.subModules = subModules;

	}

	public List<String> getTemplateListComponents() {
		return templateListComponents;
	}

	public void setTemplateListComponents(List<String> templateListComponents) {
		this.templateListComponents = templateListComponents;
	}

	public List<String> getTemplateSelectedComponents() {
		return templateSelectedComponents;
	}

	public void setTemplateSelectedComponents(List<String> templateSelectedComponents) {
		this.templateSelectedComponents = templateSelectedComponents;
	}

	public List<String> getTemplateDetailComponents() {
		return templateDetailComponents;
	}

	public void setTemplateDetailComponents(List<String> templateDetailComponents) {
		this.templateDetailComponents = templateDetailComponents;
	}

	public CompactMap<String, String> getTemplateOptions() {
		return templateOptions;
	}
	
	public void setTemplateOptions(CompactMap<String, String> templateOptions) {
		this.templateOptions = templateOptions;
	}
	
	public CompactMap<String, String> getGenericDictionary() {
		return genericDictionary;
	}

	public void setGenericDictionary(CompactMap<String, String> genericDictionary) {
		this.genericDictionary = genericDictionary;
	}		

	public boolean isDisableSharing() {
		return disableSharing;
	}

	public void setDisableSharing(boolean disableSharing) {
		this.disableSharing = disableSharing;
	}
	
	public boolean isDisableSearching() {
		return disableSearching;
	}

	public void setDisableSearching(boolean disableSearching) {
		this.disableSearching = disableSearching;
	}
	
	public SLFeedFormat getFeedFormat() {
		return feedFormat;
	}

	public void setFeedFormat(SLFeedFormat feedFormat) {
		this.feedFormat = feedFormat;
	}

	public boolean getIsTabBarModule() {
		return isTabBarModule;
	}

	public void setIsTabBarModule(boolean isTabBarModule) {
		this.isTabBarModule = isTabBarModule;
	}

	public boolean isPoweredByModule() {
		return isPoweredByModule;
	}

	public void setPoweredByModule(boolean isPoweredByModule) {
		this.isPoweredByModule = isPoweredByModule;
	}

	public boolean isOnMoreController() {
		return isOnMoreController;
	}

	public void setOnMoreController(boolean isOnMoreController) {
		this.isOnMoreController = isOnMoreController;
	}

	public boolean isNewTweetEnabled() {
		return isNewTweetEnabled;
	}

	public void setNewTweetEnabled(boolean isNewTweetEnabled) {
		this.isNewTweetEnabled = isNewTweetEnabled;
	}

	public String getTwitterHashTag() {
		return twitterHashTag;
	}

	public void setTwitterHashTag(String twitterHashTag) {
		this.twitterHashTag = twitterHashTag;
	}

	public int getCacheTime() {
		if(cacheTime != null)
			return cacheTime;
		else
			return 0;
	}

	public void setCacheTime(int cacheTime) {
		this.cacheTime = cacheTime;
	}
	
	public int getTemplateId() {
		if(templateId != null)
			return templateId;
		else
			return 0;
	}

	public void setTemplateId(int templateId) {		
		this.templateId = templateId;
	}
	
	public String getRouteId() {
		return routeId;
	}

	public void setRouteId(String routeId) {
		this.routeId = routeId;
	}
	
	public String getFeedTitle() {
		return feedTitle;
	}

	public void setFeedTitle(String feedTitle) {
		this.feedTitle = feedTitle;
	}	
	
	public String getFeedFilter() {
		
		return feedFilter;
	}
	
	/**
	 * Builds the filter used for querying. First the raw feedFilter is expanded with the global
	 * settings' generic dictionary, not this module's own dictionary. Then operator words become
	 * one-character tokens. Only the listed spellings are mapped: "Contains" or "BeginsWith" stay
	 * as they are, and TAGGED is mapped only in upper case. The replacements act on any substring,
	 * so a field name or value containing "contains" is rewritten too.
	 */
	public String getCompiledFeedFilter(){
		String filter = feedFilter;

		// Template expansion runs before the operator rewrite, so operator words produced by the
		// template are also turned into tokens.
		filter = TemplateParser.getInstance().parse(filter, Session.getInstance().getConfig().getSettings().getGenericDictionary());

		//map operator words to single-character tokens
		filter = filter.replace("beginsWith", "~").replace("BEGINSWITH","~").replace("beginswith","~")
				.replace("contains", "$").replace("CONTAINS", "$").replace("MATCHES","#").replace("matches", "#")
				.replace("TAGGED","`");

		// Example: if the template step leaves "name CONTAINS x " unchanged, the result is "name $
		// x" with the trailing space removed.
		return filter.trim();
	}

	public void setFeedFilter(String feedFilter) {
		this.feedFilter = feedFilter;
	}
	
	public String getFeedSorter() {
		return feedSorter;
	}

	public void setFeedSorter(String feedSorter) {
		this.feedSorter = feedSorter;
	}

	public boolean isFeedSortAsc() {
		return feedSortAsc;
	}

	public void setFeedSortAsc(boolean feedSortAsc) {
		this.feedSortAsc = feedSortAsc;
	}	
	public int getFeedVersion() {
		return feedVersion;
	}

	public void setFeedVersion(int feedVersion) {
		this.feedVersion = feedVersion;
	}
	
	public String getFeedIndex() {
		return feedIndex;
	}

	public void setFeedIndex(String feedIndex) {
		this.feedIndex = feedIndex;
	}
	
	public boolean isEnableIndexing() {
		return enableIndexing;
	}

	public void setEnableIndexing(boolean enableIndexing) {
		this.enableIndexing = enableIndexing;
	}
	
	public String getFeedCategory() {
		return feedCategory;
	}

	public void setFeedCategory(String feedCategory) {
		this.feedCategory = feedCategory;
	}

	public boolean isEnableCategories() {
		return enableCategories;
	}

	public void setEnableCategories(boolean enableCategories) {
		this.enableCategories = enableCategories;
	}

	public String getShellCategory() {
		return shellCategory;
	}

	public void setShellCategory(String shellCategory) {
		this.shellCategory = shellCategory;
	}
	
	public String getSubHeading() {
		return subHeading;
	}

	public void setSubHeading(String subHeading) {
		this.subHeading = subHeading;
	}
	
	public String getGenericRightButtonListAction() {
		return genericRightButtonListAction;
	}

	public void setGenericRightButtonListAction(String genericRightButtonListAction) {
		this.genericRightButtonListAction = genericRightButtonListAction;
	}

	public String getGenericRightButtonListIcon() {
		return genericRightButtonListIcon;
	}

	public void setGenericRightButtonListIcon(String genericRightButtonListIcon) {
		this.genericRightButtonListIcon = genericRightButtonListIcon;
	}

	public String getGenericRightButtonGridAction() {
		return genericRightButtonGridAction;
	}

	public void setGenericRightButtonGridAction(String genericRightButtonGridAction) {
		this.genericRightButtonGridAction = genericRightButtonGridAction;
	}

	public String getGenericRightButtonGridIcon() {
		return genericRightButtonGridIcon;
	}

	public void setGenericRightButtonGridIcon(String genericRightButtonGridIcon) {
		this.genericRightButtonGridIcon = genericRightButtonGridIcon;
	}

	public String getGenericRightButtonDetailAction() {
		return genericRightButtonDetailAction;
	}

	public void setGenericRightButtonDetailAction(
			String genericRightButtonDetailAction) {
		this.genericRightButtonDetailAction = genericRightButtonDetailAction;
	}

	public String getGenericRightButtonDetailIcon() {
		return genericRightButtonDetailIcon;
	}

	public void setGenericRightButtonDetailIcon(String genericRightButtonDetailIcon) {
		this.genericRightButtonDetailIcon = genericRightButtonDetailIcon;
	}

	public boolean  isEnableTakoverAds() {
		return enableTakoverAds;
	}

	public void setEnableTakoverAds(boolean enableTakoverAds) {
		this.enableTakoverAds = enableTakoverAds;
	}

	public String getLocalHtml() {
		return localHtml;
	}

	public void setLocalHtml(String localHtml) {
		this.localHtml = localHtml;
	}
	
	public boolean isAllowRefresh() {
		return allowRefresh;
	}

	public void setAllowRefresh(boolean allowRefresh) {
		this.allowRefresh = allowRefresh;
	}

	public boolean isLoadInListArea() {
		return loadInListArea;
	}

	public void setLoadInListArea(boolean loadInListArea) {
		this.loadInListArea = loadInListArea;
	}
		
	public boolean getEnableBookmarking() {
		return enableBookmarking;
	}

	public void setEnableBookmarking(boolean enableBookmarking) {
		this.enableBookmarking = enableBookmarking;
	}
	
	public String getButtonSetId() {
		return buttonSetId;
	}

	public void setButtonSetId(String buttonSetId) {
		this.buttonSetId = buttonSetId;
	}
	
	public boolean getRequiresAuth() {
		return requiresAuth;
	}

	public void setRequiresAuth(boolean requiresAuth) {
		this.requiresAuth = requiresAuth;
	}
	
	public String getRequiresRoles() {
		return requiresRoles;
	}

	public void setRequiresRoles(String requiresRoles) {
		this.requiresRoles = requiresRoles;
	}

	public String getDetailFeedId() {
		return detailFeedId;
	}

	public void setDetailFeedId(String detailFeedId) {
		this.detailFeedId = detailFeedId;
	}
	
	public int getDetailTemplateId() {
		return detailTemplateId;
	}

	public void setDetailTemplateId(int detailTemplateId) {
		this.detailTemplateId = detailTemplateId;
	}
	
	public String getTemplateType() {
		return templateType;
	}

	public void setTemplateType(String templateType) {
		this.templateType = templateType;
	}

	/**
	 * Reports whether any descendant at any depth has the given module id. This module's own id is
	 * not compared, and a module with no sub-modules returns false. The search is depth-first and
	 * stops at the first match.
	 */
	public boolean contains(int contextId){

		boolean result = false;
		boolean matches = false;

		for(Module subModule : this.getSubModules()){
			// getModuleId maps an unset id to 0, so contains(0) matches any descendant whose id
			// was never set.
			matches = (subModule.getModuleId() == contextId);
			if (matches){
				result = true;
				break;
			}
			else
			{				
				// Descends into this child's own sub-modules before moving on to the next sibling.
				result = subModule.contains(contextId);
				if(result)
					break;
			}
		}
		return result;
	}
	
	public Module getParent() {
		return parent;
	}

	public void setParent(Module parent) {
		this.parent = parent;
	}
	
	public CompactMap<String, String> getTemplateVariables() {
		return templateVariables;
	}

	public void setTemplateVariables(CompactMap<String, String> templateVariables) {
		this.templateVariables = templateVariables;
	}
	
	public CompactMap<String, String> getContextVariables() {
		return contextVariables;
	}

	public void setContextVariables(CompactMap<String, String> contextVariables) {
		this.contextVariables = contextVariables;
	}
	
	/**
	 * Not stored: ConvertHelper derives the shell type from this module on each call, so
	 * isShellGridView and isTemplateShell always reflect its current fields.
	 */
	public ShellType getShellType() {
		return ConvertHelper.getShellType(this);		
	}

	/**
	 * True for both the customgrid and the grid shell types.
	 */
	public boolean isShellGridView() {
		
		ShellType shellType = getShellType();
		
		return shellType == ShellType.customgrid || shellType == ShellType.grid;
	}
	
	public boolean isTemplateShell() {
		
		return getShellType() == ShellType.templatelist;
	}

	public boolean isHideTabBar() {
		return hideTabBar;
	}

	public void setHideTabBar(boolean hideTabBar) {
		this.hideTabBar = hideTabBar;
	}

	public boolean isHideNavBar() {
		return hideNavBar;
	}

	public void setHideNavBar(boolean hideNavBar) {
		this.hideNavBar = hideNavBar;
	}
	
	public ArrayList<String> getRequiredPackages() {
		return requiredPackages;
	}

	public void setRequiredPackages(ArrayList<String> requiredPackages) {
		this.requiredPackages = requiredPackages;
	}

	public boolean isEnableExpanding() {
		return enableExpanding;
	}

	public void setEnableExpanding(boolean enableExpanding) {
		this.enableExpanding = enableExpanding;
	}

	public String getNoResultsText() {
		return noResultsText;
	}

	public void setNoResultsText(String noResultsText) {
		this.noResultsText = noResultsText;
	}

	public String getContentFormId() {
		return contentFormId;
	}

	public void setContentFormId(String contentFormId) {
		this.contentFormId = contentFormId;
	}

	public String getWebId() {
		return webId;
	}

	public void setWebId(String webId) {
		this.webId = webId;
	}

	public String getModuleGuid() {
		return moduleGuid;
	}

	public void setModuleGuid(String moduleGuid) {
		this.moduleGuid = moduleGuid;
	}

	private List<String> getSlugs() {
		return slugs;

	}
	
	public void setSlugs(List<String> slugs) {
		this.slugs = slugs;
		
	}
	
	/**
	 * Builds a slash-separated path from slugs. Each slug is expanded against the global settings
	 * and then passed through ConvertHelper.slugString, in list order. With slugs null the result
	 * is the empty string. For example, two slugs "a" and "b" that pass through both steps
	 * unchanged give "a/b".
	 */
	public String getModulePath() {
		
		List<String> items = new ArrayList<String>();
		
		String result = "";
		
		List<String> paths = getSlugs();

		if(paths == null){
			return "";
		}
		
		for(int i = 0; i < paths.size(); i++) {

			String slug = paths.get(i);

			// Expansion happens before slugifying, so values inserted by the template are
			// slugified too.
			slug = TemplateParser.getInstance().parse(slug,
					Session.getInstance().getConfig().getSettings());

			slug = ConvertHelper.slugString(slug);

			items.add(slug);
		}	
		
		result = StringUtil.join(items, "/");

		return result;
	}

	private String webId;
	
	/**
	 * Checks only whether the key is present, so a key whose value is empty still counts.
	 * getVariableString(String, String) instead treats an empty value as missing.
	 */
	public boolean hasVariable(String variableName) {
		if(this.getGenericDictionary() == null)
			return false;
		else
			return this.getGenericDictionary().containsKey(variableName);
	}	
	
	/**
	 * Returns null both when there is no dictionary and when the key is absent; the public
	 * overload turns null into its default.
	 */
	private String getVariableString(String variableName) {

		if(this.getGenericDictionary() == null)
			return null;
		else if(this.getGenericDictionary().containsKey(variableName))
			return this.getGenericDictionary().get(variableName);
		else
			return null;
	}
	
	/**
	 * An absent key, a null value or a value that ConvertHelper.isEmpty reports as empty all yield
	 * defaultValue.
	 */
	public String getVariableString(String variableName, String defaultValue) {
		
		String result = getVariableString(variableName);
		
		if(!ConvertHelper.isEmpty(result))
			return result; 
		else
			return defaultValue;
	}
	
	/**
	 * A missing dictionary or key returns defaultValue without parsing; a present value is
	 * converted by ConvertHelper.stringToFloat, which also receives the default.
	 */
	public float getVariableFloat(String variableName, float defaultValue){
		if(this.getGenericDictionary() == null)
			return defaultValue;
		else if(this.getGenericDictionary().containsKey(variableName))
		{
			String stringValue = this.getGenericDictionary().get(variableName);
			return ConvertHelper.stringToFloat(stringValue, defaultValue);
		}
		else
			return defaultValue;
	}

	/**
	 * Same lookup as getVariableFloat, with the present value converted by
	 * ConvertHelper.stringToInt.
	 */
	public int getVariableInt(String variableName, int defaultValue){
		if(this.getGenericDictionary() == null)
			return defaultValue;
		else if(this.getGenericDictionary().containsKey(variableName))
		{
			String stringValue = this.getGenericDictionary().get(variableName);
			return ConvertHelper.stringToInt(stringValue, defaultValue);
		}
		else
			return defaultValue;
	}
		
	public int getVariableColor(String variableName, int defaultValue){
		if(this.getGenericDictionary() == null)
			return defaultValue;
		else if(this.getGenericDictionary().containsKey(variableName))
		{
			String stringValue = this.getGenericDictionary().get(variableName);
			try{
				// Android's Color.parseColor turns a value such as "#FF0000" into the packed ARGB
				// int -65536. Any exception it throws, such as on an unknown color string, falls
				// back to defaultValue.
				return Color.parseColor(stringValue);
			}
			catch(Exception e){
				return defaultValue;
			}
		}
		else
			return defaultValue;
	}

	/**
	 * Returns null when the lookup finds nothing. Any NullPointerException thrown during the
	 * lookup, including one from a missing session config, is logged and also leaves null as the
	 * result.
	 */
	public SLTemplateModel getTemplate() {
		SLTemplateModel template = null;
		try{
			// Uses the raw templateId field rather than getTemplateId, so an unset id is passed to
			// the lookup as null instead of 0.
			template = Session.getInstance().getConfig().getTemplates().get(this.templateId);

		} catch(NullPointerException ex){
			LogHelper.logException(ex);
		}
		return template;
	}
}
