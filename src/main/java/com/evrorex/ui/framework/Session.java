/*
 * Process-wide holder for the loaded app config, package config, localization and navigation state
 * such as the current module and story. setConfig walks the module tree, sets parent links and
 * fills two indexes, by route id and by lower-cased web id, which getModuleByRouteId and
 * getModuleByWebId then read. clear() swaps in a new instance, so callers should fetch
 * getInstance() again afterwards rather than keep an old reference. Login state is a timestamp
 * checked against the "login" auth action's timeout. The push registration id and an assets flag
 * are mirrored to shared preferences, which outlive clear().
 */
package com.evrorex.ui.framework;

import android.content.Context;
import android.util.Log;

import com.evrorex.service.config.transfer.AuthAction;
import com.evrorex.service.config.transfer.Config;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Localization;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.PackageConfig;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.ABApplication;
import com.samskivert.mustache.date.DateTwitterOperator;
import com.samskivert.mustache.date.DateYoutubeOperator;

import java.util.HashSet;
import java.util.Set;

public class Session {
	
	/**
	 * Created eagerly; replaced wholesale by clear().
	 */
	private static Session instance = new Session();
	private static final String IMAGES_ALREADY_LOADED_KEY = "imagesAlreadyLoadedKey";
	/**
	 * Stored in shared preferences as "T" or "F" by setAssetsAlreadyLoaded.
	 */
	private static final String ASSETS_ALREADY_LOADED_KEY = "assetsAlreadyLoadedKey";
	private Config config;
	private PackageConfig packageConfig;
	private Localization localization;
	/**
	 * Route ids are stored exactly as given, so lookups are case-sensitive; web ids in the next
	 * map are lower-cased. setConfig adds to both maps without emptying them, so only clear()
	 * starts them over.
	 */
	private CompactMap<String, Module> modulesByRouteId;
	private CompactMap<String, Module> modulesByWebId;
	private FeedStoryModel currentStory;
	private int storyPosition;
	private boolean configLoaded=false;
	private boolean errorLoadingConfig = false;
	private String appId="";
	/**
	 * Time of the last login in milliseconds; 0 means logged out.
	 */
	private long millis=0;
	private String locale = "";
	private boolean packagesLoaded=false;
	private String  pushRegId="";
	private Context applicationContext;

	private FeedInfo feedInfo;
	
	private FeedInfo unfilteredFeedInfo;
	
	/**
	 * The getters return these same map objects, so callers fill and read them in place.
	 */
	private CompactMap<String, FeedInfo> lookupFeedInfo;

    private CompactMap<String, SLFeedModel> lookupFeedModel;
	
	private CompactMap<String, String> lookupKeyPath;
	
	private Module currentModule;

	/**
	 * Sets every field to its empty state; packageConfig, currentStory and applicationContext
	 * start null.
	 */
	protected Session() {
		this.config = new Config();
		this.packageConfig = null;
		this.localization = new Localization();
		this.modulesByRouteId = new CompactMap<String, Module>();
		this.modulesByWebId = new CompactMap<String, Module>();
		this.storyPosition=0;
        this.configLoaded=false;
        this.errorLoadingConfig=false;
		this.appId="";
		this.millis=0;
		this.locale="";
        this.packagesLoaded=false;
        this.pushRegId="";
        this.currentModule=null;
		this.feedInfo = new FeedInfo();
		this.unfilteredFeedInfo = new FeedInfo();
		this.lookupFeedInfo = new CompactMap<String, FeedInfo>();
        this.lookupFeedModel = new CompactMap<String, SLFeedModel>();
		this.lookupKeyPath = new CompactMap<String, String>();
	}
	
	/**
	 * Replaces the session with a fresh one, keeping only the application context.
	 */
	public static void clear() {
		// Read before the swap because the new instance starts with a null context.
		Context appContext = instance.getApplicationContext();
        instance = new Session();
        instance.setApplicationContext(appContext);
	}
	
	/**
	 * Returns a static instance of the Session class
	 * @return a Session instance
	 */
	public static Session getInstance() {
		return instance;
	}

	public Localization getLocalization() {
		return localization;
	}
	
	/**
	 * Walks the module tree depth first, setting each child's parent. Children with a non-empty
	 * route id or web id are indexed under the route id as given and the web id lower-cased.
	 */
	private void processModules(Module module) {
		if(module!=null) {
			for (Module subModule : module.getSubModules()) {
				// The parent is set before recursing, so each node points at its direct container.
				subModule.setParent(module);
                if(!ConvertHelper.isEmpty(subModule.getRouteId())){
                    this.modulesByRouteId.put(subModule.getRouteId(), subModule);
                }
                if(!ConvertHelper.isEmpty(subModule.getWebId())){
                    this.modulesByWebId.put(subModule.getWebId().toLowerCase(), subModule);
                }
				processModules(subModule);
			}
		}
	}
    public PackageConfig getPackageConfig(){
        return packageConfig;
    }
    public void setPackageConfig(PackageConfig packageConfig){
        this.packageConfig = packageConfig;
    }
	
	public Config getConfig() {
		return config;
	}

	public void setConfig(Config config) {
        // Kept false while the indexes are built; if the method throws part way,
        // isConfigAlreadyLoaded keeps reporting false. config must be non-null, since the log line
        // dereferences it.
        this.configLoaded=false;
		Log.d(getClass().getName(), " Setting Config = "+config.getSettings().getExternalAppId());
		this.config = config;
		for(Module module : config.getModules()) {
			// Top-level modules get a null parent and are indexed the same way as their
			// descendants.
			module.setParent(null);
            if(!ConvertHelper.isEmpty(module.getRouteId())){
                this.modulesByRouteId.put(module.getRouteId(), module);
            }
			if(!ConvertHelper.isEmpty(module.getWebId())){
                this.modulesByWebId.put(module.getWebId().toLowerCase(), module);
            }
			processModules(module);
		}
        // An empty module list marks a load error even though configLoaded still ends up true.
        errorLoadingConfig = (config.getModules().size() ==0);
		if(getInstance().getConfig().getSettings().getGenericDictionary()!=null){
			String youtubeDateTimeFormatter = (String)getInstance().getConfig().getSettings().getGenericDictionary().get("youtubeDateTimeFormatter");
			if(youtubeDateTimeFormatter !=null && youtubeDateTimeFormatter.trim().length()>0){
				// Removing the quotes makes Z a bare pattern letter: yyyy-MM-dd'T'HH:mm:ss'Z'
				// becomes yyyy-MM-dd'T'HH:mm:ssZ. These formatters are static fields elsewhere, so
				// clear() does not reset them.
				DateYoutubeOperator.formatter =youtubeDateTimeFormatter.replace("'Z'", "Z");
			}
			String twitterDateTimeFormatter =(String) getInstance().getConfig().getSettings().getGenericDictionary().get("twitterDateTimeFormatter");
			if(twitterDateTimeFormatter!=null && twitterDateTimeFormatter.trim().length()>0){
				DateTwitterOperator.formatter =twitterDateTimeFormatter.replace("'Z'", "Z");
			}
		}
        this.configLoaded=true;
	}

	public void setLocalization(Localization localization) {
		this.localization = localization;
	}
	
	public Module getModuleByRouteId(String routeId) {
		Module mod = null;
		// Returns null when the route id was never indexed.
		if(this.modulesByRouteId.containsKey(routeId)) {
			mod = this.modulesByRouteId.get(routeId);
		}
	
		return mod;
	}
	public Module getModuleByWebId(String webId) {
		Module module = null;
		// The query and the stored keys are both lower-cased, so matching ignores case.
		if(!ConvertHelper.isEmpty(webId) && this.modulesByWebId.containsKey(webId.toLowerCase())) {
            module = this.modulesByWebId.get(webId.toLowerCase());
			
		}
	
		return module;
	}
   
    /**
     * Searches the config tree directly, top-level modules in order and each depth first. Modules
     * without a route or web id are found too; the first match wins and null means none.
     */
    public Module getModuleById(int moduleId){
        Module result=null;
        for(Module obj : getInstance().getConfig().getModules()){
            Module moduleModel = getModuleById(obj, moduleId);
            if(moduleModel!=null){
                result=moduleModel;
                break;
            }
        }
        return result;
    }
     private Module getModuleById(Module module, int moduleId){
        Module result = null;
        // A null node yields no match.
        if(module == null){

        }
        else if(module.getModuleId() == moduleId){
            result = module;
        }
        else{
            for(Module obj : module.getSubModules()){
                Module moduleModel = getModuleById(obj, moduleId);
                if(moduleModel != null){
                    result = moduleModel;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Looks only at top-level modules, their children and grandchildren; deeper modules are not
     * searched. feedId must be non-null. The set drops repeated compiled filters and is empty when
     * nothing matches.
     */
    public Set<String> getFeedFilters(String feedId){
        Set<String> filters=new HashSet<String>();
        for(Module obj : getInstance().getConfig().getModules()){
            if(feedId.equals(obj.getCacheId())){
                if(obj.getFeedFilter()!=null && obj.getFeedFilter().trim().length()>0){
                    filters.add(obj.getCompiledFeedFilter());
                }
            }
            for(Module obj1 : obj.getSubModules()){
                if(feedId.equals(obj1.getCacheId())){
                    if(obj1.getFeedFilter()!=null && obj1.getFeedFilter().trim().length()>0){
                        filters.add(obj1.getCompiledFeedFilter());
                    }
                }
                for(Module obj2 : obj1.getSubModules()){
                    if(feedId.equals(obj2.getCacheId())){
                        if(obj2.getFeedFilter()!=null && obj2.getFeedFilter().trim().length()>0){
                            filters.add(obj2.getCompiledFeedFilter());
                        }
                    }
                }
            }
        }
        return filters;
    }
	
	public boolean isConfigAlreadyLoaded() {
		return configLoaded;
	}

    public FeedStoryModel getCurrentStory(){
        return currentStory;
    }
    /**
     * Position and story are always replaced together.
     */
    public void setCurrentStory(int position, FeedStoryModel currentStory){
        this.storyPosition=position;
        this.currentStory=currentStory;
    }
    public int getStoryPosition(){
        return storyPosition;
    }
	public Module getCurrentModule(){
		return currentModule;
	}
	public void setCurrentModule(Module module){
		this.currentModule=module;
	}

	public void setAssetsAlreadyLoaded(boolean assetsAlreadyLoaded) {
		// Written only to shared preferences, so the flag survives clear().
		IOHelper.writeSharedPreferences(ASSETS_ALREADY_LOADED_KEY, assetsAlreadyLoaded?"T":"F");
	}

	public boolean isErrorLoadingConfig() {
		return errorLoadingConfig;
	}

	public FeedInfo getFeedInfo() {
		return feedInfo;
	}


	public void setFeedInfo(FeedInfo feedInfo) {
		this.feedInfo = feedInfo;
	}
    /**
     * Example: with a timeout of 0 the window is 30 minutes, or 1,800,000 ms. A login 29 minutes
     * ago is true and one exactly 30 minutes ago is false, because the comparison is strict. The
     * result is false when settings or the "login" action are missing.
     */
    public boolean isLoggedId(){
        boolean result=false;
        if(millis>0){
            Settings settings=getInstance().getConfig().getSettings();
            if(settings!=null){
                AuthAction authAction=settings.getAuthActionSettings().getAuthActions().get("login");
                if(authAction!=null){
                    // timeout is in minutes, defaulting to 30
                    long timeout=(authAction.getTimeout()<=0)
                            ?30L
                            :authAction.getTimeout();
                    if((System.currentTimeMillis()-millis)<timeout*60*1000){
                        result=true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * true restarts the window from now; false drops back to logged out.
     */
    public void setLoggedId(boolean loggedId){
        if(loggedId){
            millis=System.currentTimeMillis();
        }
        else{
            millis=0;
        }
    }

    public String getLocale() {
        return locale;
    }
    public void setLocale(String locale){
        this.locale = locale;
    }

	public CompactMap<String, FeedInfo> getLookupFeedInfo() {
		return lookupFeedInfo;
	}

    public CompactMap<String, String> getLookupKeyPath() {
		return lookupKeyPath;
	}


    public FeedInfo getUnfilteredFeedInfo() {
		return unfilteredFeedInfo;
	}


	public void setUnfilteredFeedInfo(FeedInfo unfilteredFeedInfo) {
		this.unfilteredFeedInfo = unfilteredFeedInfo;
	}
	public CompactMap<String,Module> getModulesByRouteId(){
		return modulesByRouteId;
	}


    public CompactMap<String, SLFeedModel> getLookupFeedModel() {
        return lookupFeedModel;
    }


    public boolean isPackagesLoaded() {
        return packagesLoaded;
    }


    public void setPackagesLoaded(boolean packagesLoaded) {
        this.packagesLoaded = packagesLoaded;
    }
    public String getAppId(){
		return appId;
	}
	public void setAppId(String appId){
		this.appId=appId;
	}
	public String getPushRegId(){
		// pushRegId starts as "", so the stored preference is used while the field is null or empty.
		return ConvertHelper.isEmpty(pushRegId)? IOHelper.getSharedPreferences("publicDeviceId", null):pushRegId;
	}
	public void setPushRegId(String pushRegId){
		// Written to preferences before the field, so after clear() resets the field to "" the
		// getter still returns the stored id.
		IOHelper.writeSharedPreferences("publicDeviceId", pushRegId);
		this.pushRegId=pushRegId;
	}

    /**
     * Returns the application context stored in this session.
     * @return the application context, or null if none is set
     */
	public Context getApplicationContext() {
		return applicationContext;
	}
	
    /**
     * Returns the application context from {@link Session#getApplicationContext()} cast to ABApplication,
     * or null if none is set.
    */
	public ABApplication getABApplicationContext(){
		if(this.applicationContext == null){
			return null;
		}
		return (ABApplication)this.applicationContext;
	}

	public void setApplicationContext(Context applicationContext) {
		this.applicationContext = applicationContext;
	}


}
