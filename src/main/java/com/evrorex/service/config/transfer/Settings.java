/*
 * Holds an application's configuration as a Jackson-mapped transfer object. Most values sit in
 * plain fields, each read and written through its own getter and setter. A few display options are
 * not fields at all: they are read on demand from two string-keyed maps. Every one of those
 * derived getters goes through getGenericDictionaryValueForKey, which tries genericDictionary,
 * then extraSettings, then a per-key default string, and some of them turn that string into a
 * boolean or an int. The lists and most maps start empty, but genericDictionary starts null, so
 * the lookups check for a missing map first.
 */
package com.evrorex.service.config.transfer;

import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * One mutable instance per configuration. No setter validates its argument, so any value, null
 * included, is stored as given and returned unchanged by the matching getter.
 */
public class Settings {

	/**
	 * These strings are keys looked up in genericDictionary and then extraSettings by the derived
	 * getters near the end of the class. Incoming maps must use exactly these spellings, so
	 * changing a constant's value stops existing data from being found.
	 */
	private static final String DISABLE_DATA_COLLECTION = "disableDataCollection";
	private static final String HEADER_ACCENT_COLOR_KEY = "headerAccentColor";
	private static final String SIDE_NAVIGATION_TITLE_FONT_COLOR_KEY = "sliderMenuTitleFontColor";
	private static final String SIDE_NAVIGATION_TITLE_FONT_NAME_KEY = "sliderMenuTitleFontName";
	private static final String SIDE_NAVIGATION_TITLE_FONT_SIZE_KEY = "sliderMenuTitleFontSize";
	private static final String SIDE_NAVIGATION_TITLE_TEXT_KEY = "sliderMenuTitleText";
	/**
	 * Unlike its neighbours this is a value, not a key: appUsesSideNavigation compares the navType
	 * entry against it.
	 */
	private static final String SIDE_NAVIGATION_TYPE = "sideMenu";
	private static final String SIDE_NAVIGATION_TYPE_KEY = "navType";
	private static final String STARTING_TAB_INDEX = "startingTabIndex";
	
	private String appVersion;
	
	@JsonProperty
	private String bundleId;
	
	@JsonProperty
	private String appId;
	
	@JsonProperty
	private String externalAppId;
	
	@JsonProperty
	private String appCode;
	
	private String configUrl;
	
	private String configUrlZipped;
	
	private Integer configVersion;
	
	private String shortName;
	
	private String longName;
	
	@JsonProperty
	private String appDefines;
	
	@JsonProperty
	private String allowBackgroundAudio;
	
	private String adWhirlKey;
	
	private String flurryKey;
	
	private Boolean enablePush;
	
	/**
	 * The explicit name fixes the JSON key to exactly iTunesId, whatever naming strategy the
	 * mapper would otherwise apply.
	 */
	@JsonProperty("iTunesId")
	private String iTunesId;
	
	@JsonProperty
	private String facebookUrl;
	
	@JsonProperty
	private String facebookUrlSuffix;

	@JsonProperty
	private String googleClientId;
	
	@JsonProperty
	private String googleAndroidApiKey;
	
	private String bitlyUser;
	
	private String bitlyKey;
	
	private String twitterKey;
	
	private String twitterSecret;
	
	private String twitterCallbackUrl;
	
	private String facebookAppId;

	private String facebookApiKey;

	private String facebookSecret;
	
	private String facebookPropertyKey;

	private String facebookPropertyValue;

	private String facebookPropertyUrl;
	
	@JsonProperty
	private String uiStatusBarStyle;
	
	@JsonProperty
	private String defaultLocale;
	
	private Integer poweredBarHeight;
	private Boolean poweredBarEnabled;
	private String poweredBarUrl;
	private String poweredBarUrl2;
	
	private Integer tabBarHeight;
	private String tabBarColor;
	private String tabBarTextColor;
	
	private Integer logoBarHeight;
	private String logoBarColor;
	private String logoBarTextColor;
	private String logoFileName;
	
	@JsonProperty
	private String theme;
	
	private String accentColor;
	private String accentColor2;
	private String accentColorHex;
	private String shellTabColor;
	private String shellTabTextColor;
	private String shellTextColor;
	private String shellBackgroundColor;
	private String shellSelectedBackgroundColor;
	private String shellSelectedTextColor;
	private String headingColor;
	private String headingTextColor;
	
	private String randomColor1;
	private String randomColor2;
	private String randomColor3;
	private String randomColor4;
	private String randomColor5;
	
	private String resourceDirectory;
	/**
	 * The collections start empty rather than null, so callers can iterate without a null check
	 * until a setter replaces one with null.
	 */
	private List<String> resourceFileList = new ArrayList<String>();
	private List<String> templateFileList = new ArrayList<String>();
	
	/**
	 * Unlike the other maps this one starts null, and getGenericDictionaryValueForKey checks for
	 * that before every lookup. Its values are typed Object, yet every derived getter except
	 * appUsesSideNavigation casts what it finds to String.
	 */
	private CompactMap<String, Object> genericDictionary;
	
	private CompactMap<String, ButtonSet> buttonSettings = new CompactMap<String, ButtonSet>();
	
	/**
	 * Second source for the derived getters, consulted only for keys that genericDictionary lacks
	 * or when genericDictionary is null.
	 */
	private CompactMap<String, String> extraSettings = new CompactMap<String, String>();
	
	private CompactMap<String, String> consentPurposes = new CompactMap<String, String>();
	
	private List<SplashScreens> splashScreens = new ArrayList<SplashScreens>();
	
	private String adUrl;
	
	private Double adHeight;
	
	private Double adWidth;
	
	private String takeoverAdImages;
	
	private Boolean takeoverAdEnabled;
	
	private Integer takeoverAdFrequency;
	
	private Integer dynamicAssetsVersion;
	
	@JsonProperty
	private String urbanPushKey;
	
	@JsonProperty
	private String urbanPushSecret;
	
	@JsonProperty
	private String enableNSAppTransportSecurity;
	
	@JsonProperty
	private String graphicsVersion;
	
	@JsonProperty
	private String enableRatePrompt;
	
	@JsonProperty
	private String ratePromptUsesUntilPrompt;
	
	@JsonProperty
	private String ratePromptDaysUntilPrompt;
	
	@JsonProperty
	private String ratePromptForEachNewVersion;
	
	@JsonProperty
	private String versionPromptRemindPeriod;
	
	@JsonProperty
	private String ratePromptRemindPeriod;
	
	@JsonProperty
	private String enableVersionPrompt;
	
	@JsonProperty
	private String appVersionCode;
	
	@JsonProperty
	private String placeEmptyDetailUnderToolbar;
	
	@JsonProperty
	private String uiAudioEnabled;
	
	/**
	 * Typed Object, so whatever JSON shape Jackson delivers for it (object, array or scalar) is
	 * kept without conversion.
	 */
	@JsonProperty
	private Object uiAudioSettings;
	
	@JsonProperty
	private String applyIconShine;
	
	@JsonProperty
	private String nsLocationWhenInUseUsageDescription;
	
	@JsonProperty
	private String nsCameraUsageDescription;
	
	@JsonProperty
	private String nsPhotoLibraryUsageDescription;
	
	@JsonProperty
	private String nsCalendarsUsageDescription;
	
	private Boolean androidHideTabTitle;
	
	private Boolean authEnabled;
	
	private String authBoxBgImg;
    
	private String authLoginUrl;
    
	private String authLogoutUrl;
    
	private String authPasscode;
    
	private String authBoxHtml;
	
	/**
	 * Primitive, so it can never be null. Its getter boxes it into a Boolean, and its setter
	 * accepts only a primitive boolean.
	 */
	private boolean enableGlobalBackground = false;
	
	private Boolean disablePurgingAuthFormOnLogout;
	
	/**
	 * Defaults to false, whereas most Boolean fields here, such as enablePush and authEnabled,
	 * stay null until set.
	 */
	private Boolean requiresAuth = false;
	
	/**
	 * Starts as a fresh instance, so getAuthActionSettings returns non-null unless
	 * setAuthActionSettings has stored null.
	 */
	private AuthActionSettings authActionSettings = new AuthActionSettings();

	
	public CompactMap<String, String> getExtraSettings() {
		return extraSettings;
	}
	
	public CompactMap<String, String> getConsentPurposes() {
		return consentPurposes;
	}
	
	public AuthActionSettings getAuthActionSettings() {
		return authActionSettings;
	}

	/**
	 * Returns null until set, unlike getRequiresAuth, which starts at false.
	 */
	public Boolean getAuthEnabled() {
		return authEnabled;
	}
	
	public String getAuthBoxBgImg() {
		return authBoxBgImg;
	}
	
	public String getAuthLoginUrl() {
		return authLoginUrl;
	}
	
	public String getAuthLogoutUrl() {
		return authLogoutUrl;
	}
	
	public String getAuthPasscode() {
		return authPasscode;
	}
	
	public String getAuthBoxHtml() {
		return authBoxHtml;
	}
	
	public String getAppId() {
		return appId;
	}
	
	public String getExternalAppId() {
		return externalAppId;
	}
	
	public String getAppCode() {
		return appCode;
	}

	public String getConfigUrl() {
		return configUrl;
	}

	public String getConfigUrlZipped() {
		return configUrlZipped;
	}

	public String getAppVersion() {
		return appVersion;
	}
	
	public Integer getConfigVersion() {
		return configVersion;
	}
	
	public String getAdWhirlKey() {
		return adWhirlKey;
	}

	public String getGoogleAndroidApiKey() {
		return googleAndroidApiKey;
	}

	public String getFlurryKey() {
		return flurryKey;
	}

	/**
	 * Reads the same field as getEnablePush further down. Both names exist side by side and return
	 * one value; the same pairing holds for the powered-bar and takeover-ad enabled flags.
	 */
	public Boolean isEnablePush() {
		return enablePush;
	}

	public String getBitlyUser() {
		return bitlyUser;
	}

	public String getBitlyKey() {
		return bitlyKey;
	}

	public String getTwitterKey() {
		return twitterKey;
	}

	public String getTwitterSecret() {
		return twitterSecret;
	}

	public String getTwitterCallbackUrl() {
		return twitterCallbackUrl;
	}

	public String getFacebookAppId() {
		return facebookAppId;
	}
	
	public String getFacebookApiKey() {
		return facebookApiKey;
	}

	public String getFacebookSecret() {
		return facebookSecret;
	}
	
	public String getFacebookPropertyKey() {
		return facebookPropertyKey;
	}

	public String getFacebookPropertyValue() {
		return facebookPropertyValue;
	}

	public String getFacebookPropertyUrl() {
		return facebookPropertyUrl;
	}
	
	public Integer getPoweredBarHeight() {
		return poweredBarHeight;
	}
	
	public Boolean isPoweredBarEnabled() {
		return poweredBarEnabled;
	}
	
	public String getPoweredBarUrl() {
		return poweredBarUrl;
	}
	
	public String getPoweredBarUrl2() {
		return poweredBarUrl2;
	}

	public Integer getTabBarHeight() {
		return tabBarHeight;
	}
	
	public String getTabBarColor() {
		return tabBarColor;
	}

	public String getTabBarTextColor() {
		return tabBarTextColor;
	}
	
	public Integer getLogoBarHeight() {
		return logoBarHeight;
	}
	
	public String getLogoBarColor() {
		return logoBarColor;
	}
	
	public String getLogoBarTextColor() {
		return logoBarTextColor;
	}

	public String getLogoFileName() {
		return logoFileName;
	}

	public String getAccentColor() {
		return accentColor;
	}
	
	public String getAccentColor2() {
		return accentColor2;
	}
	
	public String getAccentColorHex() {
		return accentColorHex;
	}

	public String getShellTabColor() {
		return shellTabColor;
	}

	public String getShellTabTextColor() {
		return shellTabTextColor;
	}

	public String getShellTextColor() {
		return shellTextColor;
	}

	public String getShellBackgroundColor() {
		return shellBackgroundColor;
	}
	
	public String getShellSelectedBackgroundColor() {
		return shellSelectedBackgroundColor;
	}

	public String getShellSelectedTextColor() {
		return shellSelectedTextColor;
	}

	public String getHeadingColor() {
		return headingColor;
	}
	
	public String getHeadingTextColor() {
		return headingTextColor;
	}

	public String getRandomColor1() {
		return randomColor1;
	}

	public String getRandomColor2() {
		return randomColor2;
	}

	public String getRandomColor3() {
		return randomColor3;
	}

	public String getRandomColor4() {
		return randomColor4;
	}

	public String getRandomColor5() {
		return randomColor5;
	}

	public String getResourceDirectory() {
		return resourceDirectory;
	}
	
	/**
	 * Returns the live list, not a copy, so changes made through it alter this object. The other
	 * collection and map getters behave the same way.
	 */
	public List<String> getResourceFileList() {
		return resourceFileList;
	}
	
	public List<String> getTemplateFileList() {
		return templateFileList;
	}
	
	/**
	 * May return null, unlike getExtraSettings, since this map has no initial value.
	 */
	public CompactMap<String, Object> getGenericDictionary() {
		return genericDictionary;
	}
	
	public List<SplashScreens> getSplashScreens() {
		return splashScreens;
	}
	
	public String getAdUrl() {
		return adUrl;
	}
	
	public Double getAdHeight() {
		return adHeight;
	}
	
	public Double getAdWidth() {
		return adWidth;
	}
	
	public String getTakeoverAdImages() {
		return takeoverAdImages;
	}

	public Boolean isTakeoverAdEnabled() {
		return takeoverAdEnabled;
	}

	public Integer getTakeoverAdFrequency() {
		return takeoverAdFrequency;
	}

	public Integer getDynamicAssetsVersion() {
		return dynamicAssetsVersion;
	}
	
	public CompactMap<String, ButtonSet> getButtonSettings() {
		return buttonSettings;
	}

	public Boolean getAndroidHideTabTitle() {
		return androidHideTabTitle;
	}

	/**
	 * Boxes the primitive field, so the result is never null.
	 */
	public Boolean isEnableGlobalBackground() {
		return enableGlobalBackground;
	}
	
	public Boolean getDisablePurgingAuthFormOnLogout() {
		return disablePurgingAuthFormOnLogout;
	}

	public String getShortName() {
		return shortName;
	}

	public String getLongName() {
		return longName;
	}
	
	/**
	 * Returns false by default, but null after setRequiresAuth(null).
	 */
	public Boolean getRequiresAuth() {
		return requiresAuth;
	}
	
	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	public void setExternalAppId(String externalAppId) {
		this.externalAppId = externalAppId;
	}
	
	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public void setConfigUrl(String configUrl) {
		this.configUrl = configUrl;
	}

	public void setConfigUrlZipped(String configUrlZipped) {
		this.configUrlZipped = configUrlZipped;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public void setLongName(String longName) {
		this.longName = longName;
	}
	
	public void setConfigVersion(Integer configVersion) {
		this.configVersion = configVersion;
	}
	
	public void setAdWhirlKey(String adWhirlKey) {
		this.adWhirlKey = adWhirlKey;
	}

	public void setFlurryKey(String flurryKey) {
		this.flurryKey = flurryKey;
	}

	public Boolean getEnablePush() {
		return enablePush;
	}

	public void setEnablePush(Boolean enablePush) {
		this.enablePush = enablePush;
	}

	/**
	 * With no disableDataCollection entry in either map, the lookup supplies the string "false",
	 * so the conversion sees "false" rather than null. A stored value that is not a String makes
	 * the cast throw ClassCastException.
	 */
	public Boolean getDisableDataCollection() {
		return ConvertHelper.stringToBoolean((String) getGenericDictionaryValueForKey(DISABLE_DATA_COLLECTION, "false"), false);
	}
	
	/**
	 * Example: an entry "startingTabIndex" mapped to "2" yields 2, and no entry in either map
	 * yields 0 from the default "0". The entry must be a String holding a decimal integer. A
	 * non-String value throws ClassCastException, and text such as "two", or the key present with
	 * a null value, makes Integer.valueOf throw NumberFormatException.
	 */
	public int getStartingTabIndex() {
		return Integer.valueOf((String) getGenericDictionaryValueForKey(STARTING_TAB_INDEX, "0"));
	}

	public void setBitlyUser(String bitlyUser) {
		this.bitlyUser = bitlyUser;
	}

	public void setBitlyKey(String bitlyKey) {
		this.bitlyKey = bitlyKey;
	}

	public void setTwitterKey(String twitterKey) {
		this.twitterKey = twitterKey;
	}

	public void setTwitterSecret(String twitterSecret) {
		this.twitterSecret = twitterSecret;
	}

	public void setTwitterCallbackUrl(String twitterCallbackUrl) {
		this.twitterCallbackUrl = twitterCallbackUrl;
	}

	public void setFacebookAppId(String facebookAppId) {
		this.facebookAppId = facebookAppId;
	}
	
	public void setFacebookApiKey(String facebookApiKey) {
		this.facebookApiKey = facebookApiKey;
	}

	public void setFacebookSecret(String facebookSecret) {
		this.facebookSecret = facebookSecret;
	}
	
	public void setFacebookPropertyKey(String facebookPropertyKey) {
		this.facebookPropertyKey = facebookPropertyKey;
	}

	public void setFacebookPropertyValue(String facebookPropertyValue) {
		this.facebookPropertyValue = facebookPropertyValue;
	}

	public void setFacebookPropertyUrl(String facebookPropertyUrl) {
		this.facebookPropertyUrl = facebookPropertyUrl;
	}
	
	public void setPoweredBarHeight(Integer poweredBarHeight) {
		this.poweredBarHeight = poweredBarHeight;
	}

	public Boolean getPoweredBarEnabled() {
		return poweredBarEnabled;
	}

	public void setPoweredBarEnabled(Boolean poweredBarEnabled) {
		this.poweredBarEnabled = poweredBarEnabled;
	}
	
	public void setPoweredBarUrl(String poweredBarUrl) {
		this.poweredBarUrl = poweredBarUrl;
	}

	public void setPoweredBarUrl2(String poweredBarUrl2) {
		this.poweredBarUrl2 = poweredBarUrl2;
	}

	public void setTabBarHeight(Integer tabBarHeight) {
		this.tabBarHeight = tabBarHeight;
	}

	public void setTabBarColor(String tabBarColor) {
		this.tabBarColor = tabBarColor;
	}
	
	public void setTabBarTextColor(String tabBarTextColor) {
		this.tabBarTextColor = tabBarTextColor;
	}
	
	public void setLogoBarHeight(Integer logoBarHeight) {
		this.logoBarHeight = logoBarHeight;
	}

	public void setLogoBarColor(String logoBarColor) {
		this.logoBarColor = logoBarColor;
	}
	
	public void setLogoBarTextColor(String logoBarTextColor) {
		this.logoBarTextColor = logoBarTextColor;
	}

	public void setLogoFileName(String logoFileName) {
		this.logoFileName = logoFileName;
	}

	public void setAccentColor(String accentColor) {
		this.accentColor = accentColor;
	}
	
	public void setAccentColor2(String accentColor2) {
		this.accentColor2 = accentColor2;
	}
	
	public void setAccentColorHex(String accentColorHex) {
		this.accentColorHex = accentColorHex;
	}

	public void setShellTabColor(String shellTabColor) {
		this.shellTabColor = shellTabColor;
	}

	public void setShellTabTextColor(String shellTabTextColor) {
		this.shellTabTextColor = shellTabTextColor;
	}

	public void setShellTextColor(String shellTextColor) {
		this.shellTextColor = shellTextColor;
	}

	public void setShellBackgroundColor(String shellBackgroundColor) {
		this.shellBackgroundColor = shellBackgroundColor;
	}
	
	public void setShellSelectedBackgroundColor(String shellSelectedBackgroundColor) {
		this.shellSelectedBackgroundColor = shellSelectedBackgroundColor;
	}

	public void setShellSelectedTextColor(String shellSelectedTextColor) {
		this.shellSelectedTextColor = shellSelectedTextColor;
	}

	public void setHeadingColor(String headingColor) {
		this.headingColor = headingColor;
	}

	public void setHeadingTextColor(String headingTextColor) {
		this.headingTextColor = headingTextColor;
	}
	
	public void setRandomColor1(String randomColor1) {
		this.randomColor1 = randomColor1;
	}

	public void setRandomColor2(String randomColor2) {
		this.randomColor2 = randomColor2;
	}

	public void setRandomColor3(String randomColor3) {
		this.randomColor3 = randomColor3;
	}

	public void setRandomColor4(String randomColor4) {
		this.randomColor4 = randomColor4;
	}

	public void setRandomColor5(String randomColor5) {
		this.randomColor5 = randomColor5;
	}
	
	public void setResourceDirectory(String resourceDirectory) {
		this.resourceDirectory = resourceDirectory;
	}

	/**
	 * Stores the caller's list itself, so later changes by the caller show through here. Passing
	 * null replaces the empty default, and getResourceFileList then returns null.
	 */
	public void setResourceFileList(List<String> resourceFileList) {
		this.resourceFileList = resourceFileList;
	}
	
	public void setTemplateFileList(List<String> templateFileList) {
		this.templateFileList = templateFileList;
	}

	/**
	 * Null is accepted here; the lookups then skip straight to extraSettings.
	 */
	public void setGenericDictionary(CompactMap<String, Object> genericDictionary) {
		this.genericDictionary = genericDictionary;
	}

	public void setButtonSettings(CompactMap<String, ButtonSet> buttonSettings) {
		this.buttonSettings = buttonSettings;
	}
	
	/**
	 * Null is accepted here; getExtraDictionaryValueForKey then returns the per-key default for
	 * every key.
	 */
	public void setExtraSettings(CompactMap<String, String> extraSettings) {
		this.extraSettings = extraSettings;
	}

	public void setAndroidHideTabTitle(Boolean androidHideTabTitle) {
		this.androidHideTabTitle = androidHideTabTitle;
	}
	
	public void setDisablePurgingAuthFormOnLogout(Boolean disablePurgingAuthFormOnLogout) {
		this.disablePurgingAuthFormOnLogout = disablePurgingAuthFormOnLogout;
	}

	public void setSplashScreens(List<SplashScreens> splashScreens) {
		this.splashScreens = splashScreens;
	}
	
	public void setAdUrl(String adUrl) {
		this.adUrl = adUrl;
	}
	
	public void setAdHeight(Double adHeight) {
		this.adHeight = adHeight;
	}
	
	public void setAdWidth(Double adWidth) {
		this.adWidth = adWidth;
	}
	
	public void setTakeoverAdImages(String takeoverAdImages) {
		this.takeoverAdImages = takeoverAdImages;
	}

	public Boolean getTakeoverAdEnabled() {
		return takeoverAdEnabled;
	}

	public void setTakeoverAdEnabled(Boolean takeoverAdEnabled) {
		this.takeoverAdEnabled = takeoverAdEnabled;
	}

	public void setTakeoverAdFrequency(Integer takeoverAdFrequency) {
		this.takeoverAdFrequency = takeoverAdFrequency;
	}

	public void setDynamicAssetsVersion(Integer dynamicAssetsVersion) {
		this.dynamicAssetsVersion = dynamicAssetsVersion;
	}
	
	public void setAuthEnabled(Boolean authEnabled) {
		this.authEnabled =  authEnabled;
	}
	
	public void setAuthBoxBgImg(String authBoxBgImg) {
		this.authBoxBgImg = authBoxBgImg;
	}
	
	public void setAuthLoginUrl(String authLoginUrl) {
		this.authLoginUrl = authLoginUrl;
	}
	
	public void setAuthLogoutUrl(String authLogoutUrl) {
		this.authLogoutUrl = authLogoutUrl;
	}
	
	public void setAuthPasscode(String authPasscode) {
		this.authPasscode = authPasscode;
	}
	
	public void setAuthBoxHtml(String authBoxHtml) {
		this.authBoxHtml = authBoxHtml;
	}

	/**
	 * Takes a primitive, so this flag cannot be cleared to null the way the Boolean fields can.
	 */
	public void setEnableGlobalBackground(boolean enableGlobalBackground) {
		this.enableGlobalBackground = enableGlobalBackground;
	}
	
	public void setRequiresAuth(Boolean requiresAuth) {
		this.requiresAuth = requiresAuth;
	}

	/**
	 * Passing null replaces the default instance, and getAuthActionSettings then returns null.
	 */
	public void setAuthActionSettings(AuthActionSettings authActionSettings) {
		this.authActionSettings = authActionSettings;
	}
	
	/**
	 * Returns the sliderMenuTitleText entry unless ConvertHelper.isEmpty rejects it; in that case
	 * it returns the caller's default. A missing key reaches that check as the "" default from the
	 * lookup.
	 */
	public String getSideNavigationTitleText(String defaultTitleText) {
		String titleText = getSideNavigationTitleText();
		
		if(!ConvertHelper.isEmpty(titleText)) {
			return titleText;
		}
		
		return defaultTitleText;
	}
	
	/**
	 * Same fallback pattern as getSideNavigationTitleText(String), applied to the
	 * headerAccentColor entry.
	 */
	public String getHeaderAccentColor(String defaultHeaderAccentColor) {
		String accentColor = getHeaderAccentColor();
		
		if(!ConvertHelper.isEmpty(accentColor)) {
			return accentColor;
		}
		
		return defaultHeaderAccentColor;
	}
	
	/**
	 * Gives "" when neither map has the key. A key present with a null value gives null, because
	 * the lookup does not fall back in that case.
	 */
	public String getHeaderAccentColor() {
		return (String) getGenericDictionaryValueForKey(HEADER_ACCENT_COLOR_KEY, "");
	}
	
	public String getSideNavigationTitleText() {
		return (String) getGenericDictionaryValueForKey(SIDE_NAVIGATION_TITLE_TEXT_KEY, "");
	}
	
	public String getSideNavigationTitleFontName() {
		return (String) getGenericDictionaryValueForKey(SIDE_NAVIGATION_TITLE_FONT_NAME_KEY, "");
	}
	
	public String getSideNavigationTitleFontColor() {
		return (String) getGenericDictionaryValueForKey(SIDE_NAVIGATION_TITLE_FONT_COLOR_KEY, "");
	}
	
	/**
	 * Example: no entry gives 14 from the default "14", and an entry "18" gives 18. The same
	 * String and numeric preconditions apply as for getStartingTabIndex.
	 */
	public int getSideNavigationTitleFontSize() {
		return Integer.valueOf((String) getGenericDictionaryValueForKey(SIDE_NAVIGATION_TITLE_FONT_SIZE_KEY, "14"));
	}
	
	public boolean appUsesSideNavigation() {
		// Calls equals on the constant, so a null or non-String navType value simply yields false.
		// Only the exact, case-sensitive constant text returns true.
		return SIDE_NAVIGATION_TYPE.equals(getGenericDictionaryValueForKey(SIDE_NAVIGATION_TYPE_KEY, ""));
	}
	
	// Looks in the generic dictionary first, then falls back to the extra settings
	private Object getGenericDictionaryValueForKey(String key, Object defaultValue) {
		// containsKey, not a null check on get, decides the branch, so a key present with a null
		// value returns null without trying extraSettings. Example: genericDictionary {navType:
		// "tabs"} with extraSettings {navType: "sideMenu"} returns "tabs".
		if(genericDictionary != null && genericDictionary.containsKey(key)) {
			return genericDictionary.get(key);
		}
		
		return getExtraDictionaryValueForKey(key, defaultValue);
	}
	
	private Object getExtraDictionaryValueForKey(String key, Object defaultValue) {
		// Uses the same containsKey rule as the generic lookup. The default is returned only when
		// the map is null or lacks the key, so a stored null or empty entry comes back as stored.
		if(extraSettings != null && extraSettings.containsKey(key)) {
			return extraSettings.get(key);
		}
		
		return defaultValue;
	}

}
