/*
 * Root configuration model of the app: app ids, settings, modules, templates keyed by integer, and
 * feeds, surveys, forms and polls keyed by string, plus ad zones, tutorials, analytics, auth
 * providers, triggers, beacons and consent purposes. Fields marked with Jackson's JsonProperty
 * bind to the named JSON fields. The constructor fills the collections, so getters return empty
 * collections rather than null until a setter replaces them. The root module list is not stored
 * lasting state: it is derived again from the modules on each request, filtered by the tab bar
 * flag and AuthHelper visibility, and isRootModule depends on that rebuild.
 */
package com.evrorex.service.config.transfer;

import com.evrorex.auth.AuthHelper;
import com.evrorex.beacons.models.BeaconModel;
import com.evrorex.beacons.models.TriggerModel;
import com.evrorex.consent.ConsentModel;
import com.evrorex.service.util.CompactMap;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class Config {

    @JsonProperty("triggers")
    private ArrayList<TriggerModel> triggers = new ArrayList<>();
    @JsonProperty("beacons")
    private ArrayList<BeaconModel> beacons = new ArrayList<>();
    /**
     * Has no setter here, so callers fill the returned map in place.
     */
    private CompactMap<String, ConsentModel> consentPurposes = new CompactMap<String, ConsentModel>();
    private String appId;
    private String externalAppId;
    @JsonProperty("locales")
    private ArrayList<Object> locales;
    @JsonProperty("localizationsEnabled")
    private boolean localizationsEnabled;
    private Settings settings;
    private List<Module> modules;
    private CompactMap<Integer, SLTemplateModel> templates;
    private List<String> icons;
    /**
     * Keyed by feed id; FeedAsyncTask looks up a feed here by its cache id.
     */
    private CompactMap<String, SLFeedModel> feeds;
    private CompactMap<String, SLSurveyModel> surveys;
    private CompactMap<String, SLFormModel> forms;
    private CompactMap<String, SLPollModel> polls;
    private List<AdZone> adZones;
    private ArrayList<TutorialConfig> tutorials;
    private ArrayList<AnalyticSetting> analytics;
    private ArrayList<AuthProviderModel> authProviders;
    /**
     * Replaced by each getRootModules call, so it only holds the most recent result.
     */
    private ArrayList<Module> rootModules;

    public Config() {
        settings = new Settings();
        modules = new ArrayList<Module>();
        templates = new CompactMap<Integer, SLTemplateModel>();
        icons = new ArrayList<String>();
        feeds = new CompactMap<String, SLFeedModel>();
        surveys = new CompactMap<String, SLSurveyModel>();
        forms = new CompactMap<String, SLFormModel>();
        polls = new CompactMap<String, SLPollModel>();
        adZones = new ArrayList<AdZone>();
        tutorials = new ArrayList<TutorialConfig>();
        analytics = new ArrayList<AnalyticSetting>();
        authProviders = new ArrayList<AuthProviderModel>();
    }

    /**
     * Compares by reference, so an equal but separate copy of a root module does not count.
     * Calling this rebuilds the root module list.
     */
    public boolean isRootModule(Module module) {
        boolean result = false;
        for (Module moduleTemp : getRootModules()) {
            if (module == moduleTemp) {
                result = true;
                break;
            }
        }
        return result;
    }

    public ArrayList<Module> getRootModules() {
        // Rebuilt on every call, so the list follows the current login state.
        this.rootModules = new ArrayList<Module>();
        // Visibility is checked against the AuthHelper singleton at call time.
        AuthHelper authHelper = AuthHelper.SharedInstance();
        for (Module module : this.modules) {
            // A module is kept only if it is a tab bar module and visible to the current user, in
            // the same order as the module list.
            if (module.getIsTabBarModule() && authHelper.isModuleAuthorizedToBeVisible(module)) {
                this.rootModules.add(module);
            }
        }
        // Callers get the field list itself; any change they make lasts only until the next call
        // rebuilds it.
        return this.rootModules;
    }


    public ArrayList<TriggerModel> getTriggers() {
        return triggers;
    }

    public CompactMap<String, ConsentModel> getConsentPurposes() {
        return consentPurposes;
    }

    public ArrayList<BeaconModel> getBeacons() {
        return beacons;
    }


    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppID() {
        return this.appId;
    }

    public void setExternalAppID(String externalAppID) {
        this.externalAppId = externalAppID;
    }

    public String getExternalAppID() {
        return this.externalAppId;
    }


    public Settings getSettings() {
        return settings;
    }


    public void setSettings(Settings settings) {
        this.settings = settings;
    }


    public List<Module> getModules() {
        return modules;
    }


    /**
     * getRootModules reads the new list from its next call on.
     */
    public void setModules(List<Module> modules) {
        this.modules = modules;
    }


    public CompactMap<Integer, SLTemplateModel> getTemplates() {
        return templates;
    }


    public void setTemplates(CompactMap<Integer, SLTemplateModel> templates) {
        this.templates = templates;
    }


    public List<String> getIcons() {
        return icons;
    }


    public void setIcons(List<String> icons) {
        this.icons = icons;
    }


    public CompactMap<String, SLFeedModel> getFeeds() {
        return feeds;
    }


    public void setFeeds(CompactMap<String, SLFeedModel> feeds) {
        this.feeds = feeds;
    }


    public CompactMap<String, SLSurveyModel> getSurveys() {
        return surveys;
    }


    public void setSurveys(CompactMap<String, SLSurveyModel> surveys) {
        this.surveys = surveys;
    }


    public CompactMap<String, SLFormModel> getForms() {
        return forms;
    }


    public void setForms(CompactMap<String, SLFormModel> forms) {
        this.forms = forms;
    }


    public List<AdZone> getAdZones() {
        return adZones;
    }


    public void setAdZones(List<AdZone> adZones) {
        this.adZones = adZones;
    }


    public ArrayList<TutorialConfig> getTutorials() {
        return tutorials;
    }


    public void setTutorials(ArrayList<TutorialConfig> tutorials) {
        this.tutorials = tutorials;
    }


    public CompactMap<String, SLPollModel> getPolls() {
        return polls;
    }


    public void setPolls(CompactMap<String, SLPollModel> polls) {
        this.polls = polls;
    }


    /**
     * Matching ignores case and returns the first hit, so "Intro" finds a tutorial with identifier
     * "intro"; a null identifier or no match returns null.
     */
    public TutorialConfig findTutorial(String identifier) {
        if (identifier != null) {
            for (TutorialConfig tutorial : tutorials) {
                if (identifier.equalsIgnoreCase(tutorial.getIdentifier())) {
                    return tutorial;
                }
            }
        }
        return null;
    }


    public ArrayList<AnalyticSetting> getAnalytics() {
        return analytics;
    }

    public void setAnalytics(ArrayList<AnalyticSetting> analytics) {
        this.analytics = analytics;
    }

    public ArrayList<AuthProviderModel> getAuthProviders() {
        return authProviders;
    }

    public void setAuthProviders(ArrayList<AuthProviderModel> authProviders) {
        this.authProviders = authProviders;
    }
}
