package com.evrorex.service.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.evrorex.R;
import com.evrorex.auth.AuthHelper;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.Config;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Localization;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.enums.SLFeedFormat;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConnectionHelper;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.FileData;
import com.evrorex.service.util.HttpClientHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.ImageInfo;
import com.evrorex.service.util.LogHelper;
import com.evrorex.service.util.MeatloafUtil;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.service.util.ProgressInputStream;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.service.util.UnZipHelper;
import com.evrorex.service.util.parser.CrudeJsonParser;
import com.evrorex.service.util.rss.RssFeedParser;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.listeners.ProgressListener;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigService {
    public static final String USER = "USER";
    private static CompactMap<String, FeedInfo> cache;
    /**
     * Created when the class loads, so the constructor has set the static cache before any
     * getInstance call returns.
     */
    private static ConfigService instance = new ConfigService();

    public static ConfigService getInstance() {
        return instance;
    }

    private ConfigService() {
        cache = new CompactMap<String, FeedInfo>();
    }

    /**
     * Requests a Zip file from the server and unzips its images into the given directory.
     *
     * @param urlAsString
     * @param filePath
     * @return
     */
    public ArrayList<ImageInfo> getImages(String urlAsString, String filePath, ProgressListener listener){
        //Get Data
        ProgressInputStream is = HttpClientHelper.getInstance().getDataAsInputStream(urlAsString, listener);

        //UnZip the images
        ArrayList<ImageInfo> images = UnZipHelper.unZipImages(is, filePath);

        //Close stream
        if(is != null) try {
            is.close();
        } catch (IOException e) {

        }
        return images;
    }

    /**
     * Requests a Zip file from the server and unzips its images into the app's
     * internal files directory.
     *
     * @param urlAsString
     *
     * @return
     */
    public ArrayList<ImageInfo> getDynamicAssets(String urlAsString, ProgressListener listener){
        // Never null, even when unzipping yields nothing.
        ArrayList<ImageInfo> assets = new ArrayList<ImageInfo>();

        //Get Data
        ProgressInputStream is = HttpClientHelper.getInstance().getDataAsInputStream(urlAsString, listener);

        //UnZip and populate Assets arraylist
        ArrayList<ImageInfo> returnedAssets = UnZipHelper.unZipImages(is, IOHelper.getInternalDirectory());
        if(returnedAssets != null) {
            assets.addAll(returnedAssets);
        }

        //Close stream
        try {
            // When the request failed the stream is null; the caught NullPointerException still
            // lets an empty list be returned.
            is.close();
        } catch (IOException e1) {

        } catch (NullPointerException e2) {

        }

        return assets;
    }


    /**
     * Clears feed cache directory
     * @return
     */
    public boolean clearCache() {
        String path = IOHelper.getCacheStorageDirectory();
        File dir = new File(path);
        boolean cleared = true;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                cleared &= f.delete();
            }
        }
        cache = new CompactMap<String, FeedInfo>();
        return cleared;
    }

    /**
     * Clears cached feed
     * @param urlAsString
     * @param cacheSettings
     * @return
     */
    public boolean clearCache(String urlAsString, CacheSettings cacheSettings) {
        if (urlAsString != null && urlAsString.trim().length() > 0 && cacheSettings != null) {
            // Same key layout as getFeed: cache id, "_", md5 of the expanded URL.
            String key = cacheSettings.getCacheId() + "_" + IOHelper.md5(expandFeedUrl(urlAsString));
            FeedInfo reference = cache.get(key);
            // remove from cache
            if (reference != null) {
                cache.remove(key);
            }
            // remove from file storage
            String path = IOHelper.getCacheStorageDirectory();
            File file = new File(path, key);
            if (file.exists()) {
                // Returns true only when a storage file existed and was deleted; removing an
                // in-memory entry alone returns false.
                return file.delete();
            }
        }

        return false;
    }


    /**
     * Clears cached modules' generic dictionary for a given route id
     * @param routeId
     */
    public void invalidateRoute(String routeId) {
        Module module = Session.getInstance().getModuleByRouteId(routeId);
        if (module != null) {
            module.getGenericDictionary().clear();
        }
    }

    /**
     * Tries to retrieve a feed for a given module. If unsuccessful an empty feed is returned.
     * @param module
     * @return FeedInfo for the module's feed
     */
    public FeedInfo getFeed(Module module) {
        CacheSettings cacheSettings = new CacheSettings(module.getCacheId(), module.getCacheTime());
        return getFeed(module.getFeedUrl(), module.getCacheId(), module.getFeedFormat(), cacheSettings, false, module.getFeedElementPath());
    }

    /**
     * Tries to retrieve a feed from an URL. If unsuccessful an empty feed is returned.
     * @param urlAsString
     * @param feedFormat
     * @param cacheSettings
     * @param forceLoad
     * @param feedElementPath
     * @return FeedInfo for the given URL
     */
    public FeedInfo getFeed(String urlAsString, String feedId, SLFeedFormat feedFormat, CacheSettings cacheSettings, boolean forceLoad, String feedElementPath) {
        FeedInfo feedInfo;
        String key = null;

        AuthHelper.SharedInstance().populateTokens();

        String replaced = expandFeedUrl(urlAsString);

        //Only do all this work if the URL is not null
        if (replaced != null && replaced.trim().length() > 0 && cacheSettings != null) {
            // Example key: cache id "news" gives "news_" followed by the md5 of the expanded URL;
            // the same key names the in-memory entry and the storage file.
            key = cacheSettings.getCacheId() + "_" + IOHelper.md5(replaced);
            // retrieve from in-memory cache
            feedInfo = cache.get(key);
            // if necessary retrieve from storage
            if (feedInfo == null || forceLoad || feedInfo.getStories() == null || feedInfo.getStories().size() <= 0) {
                cache.remove(key);
                feedInfo = getRawFeed(replaced, feedId, feedFormat, key, cacheSettings.getCacheTime(), forceLoad, feedElementPath);

                // The result is stored even when it is empty.
                cache.put(key, feedInfo);



            }
        } else {
            // A blank URL or missing cache settings gives an empty FeedInfo, and nothing is
            // cached.
            feedInfo = new FeedInfo();
        }

        return feedInfo;
    }

    /**
     * Tries to retrieve a feed from an HTTP URL or from file storage cache. If unsuccessful an empty feed is returned.
     * @param urlAsString
     * @param feedFormat
     * @param key
     * @param cacheTime
     * @param forceLoad
     * @param feedElementPath
     * @return FeedInfo containing the given feedElement
     */
    private FeedInfo getRawFeed(String urlAsString, String feedId, SLFeedFormat feedFormat, String key, long cacheTime, boolean forceLoad, String feedElementPath) {

        // retrieve data
        BufferedReader data = null;

        // use the cached version unless a refresh is forced while online
        if (!forceLoad || !ConnectionHelper.isOnline()) {
            // check storage cache
            FileData fileData = IOHelper.readFeedFromCacheStorage(key);

            // A copy still valid for cacheTime is used as is; a stale copy is used only when
            // offline, and online it is dropped so the feed is downloaded.
            if(fileData.isValid(cacheTime)) {
                data = fileData.getData();
            } else if(ConnectionHelper.isOnline()) {
                data = null;

            } else {
                data = fileData.getData();
            }

            //A zero-length cache entry counts as no data
            if(fileData.getLength() == 0) {
                data = null;
            }
        }

        // still no data - download it
        if (data == null) {
            data = HttpClientHelper.getInstance().getDataAsBufferedReader(urlAsString);

            // cache data if we got it from the server
            if (data != null) {
                // The parser reads the stored file, not the network reader, so the download is
                // written to storage and closed first, then read back below.
                IOHelper.writeFeedToCacheStorage(key, data);

                // close data stream so it can be reopened later
                try {
                    data.close();
                } catch (IOException e) {
                    Log.d(this.getClass().getName(),"IOException: " + e.getMessage() + "\nTrace: " + Thread.getAllStackTraces());
                }

            }
            //Reget the data with key
            FileData fileData = IOHelper.readFeedFromCacheStorage(key);
            // This read-back also runs when the download returned null; any older stored copy for
            // the key is then parsed, however stale, and only a missing or zero-length file leads
            // to the toast.
            if(fileData.getLength() == 0) {
                data = null;
            } else {
                data = fileData.getData();
            }
        }

        ArrayList<Map<String, Object>> feedArray = new ArrayList<Map<String, Object>>();

        if (data != null) {
            // Formats other than JSON and RSS give an empty list without the toast.
            switch (feedFormat) {
                case JSON:
                    // a feed the config marks offloaded is kept in CrudeJsonParser's LOOKUP table, not in memory
                    SLFeedModel feedModel = Session.getInstance().getConfig().getFeeds().get(feedId);
                    if (feedModel != null && feedModel.isOffloaded()) {
                        try {
                            feedArray = CrudeJsonParser.parseAndStore(feedModel, data);
                        } catch (IOException e) {
                            Log.d(this.getClass().getName(),"IOException: " + e.getMessage());
                        }
                    } else {
                        feedArray = parseJsonFeed(feedElementPath, data);
                    }
                    break;
                case RSS:
                    feedArray = parseRssFeed(data);
                    break;
                default:
                    break;
            }

            // close data stream
            try {
                data.close();
            } catch (IOException e) {
                Log.d(this.getClass().getName(),"IOException: " + e.getMessage() + "\nTrace: " + Thread.getAllStackTraces());
            }
        } else {


            // show a toast about technical difficulties
            //use a runnable
            ABApplication.getMainActivity().getHandler().post(
                    new Runnable() {
                        public void run() {
                            Toast.makeText(ABApplication.getMainActivity(),
                                    ConfigHelper.localize("technical_difficulties_message"), Toast.LENGTH_LONG).show();
                        }
                    }
            );


        }

        // Never null; any failure yields a FeedInfo with an empty story list.
        return new FeedInfo(feedId, feedArray);
    }


    /**
     * Parses an RSS feed
     * @param data
     * @return a List of RSS stories as Maps.
     */
    private ArrayList<Map<String, Object>> parseRssFeed(BufferedReader data) {
        RssFeedParser rssFeedParser = new RssFeedParser(data);
        return rssFeedParser.parse();
    }

    /**
     * Find Nodes for a given elementPath
     * @param _root
     * @param elementPath
     * @return selectedNodes
     */
    private List<JsonNode> selectNodesForElementPath(JsonNode _root, String elementPath) {
        String[] selectors =  elementPath.split("\\.");
        List<JsonNode> selectedNodes= new ArrayList<JsonNode>();
        selectedNodes.add(_root);
        for(int i=0;i<selectors.length;i++){
            String selection = selectors[i];
            List<JsonNode> newSelection = new ArrayList<JsonNode>();
            for(JsonNode selectedNode : selectedNodes){
                //Positional nodes e.g. nodesearch.subnodes[1]
                int arrayIndex = -1;
                // An index suffix such as "items[1]" counts matches returned by findValues, not
                // elements inside an array; a non-numeric index leaves the segment unchanged,
                // brackets included.
                if(selection.indexOf("[")>0&&selection.indexOf("]")>selection.indexOf("[")){
                    String indexString = selection.substring(selection.indexOf("[")+1,selection.indexOf("]"));
                    arrayIndex = ConvertHelper.stringToInt(indexString, -1);
                    //Drop the array index for append retrieval
                    if(arrayIndex>=0)
                        selection = selection.substring(0,selection.indexOf("["));
                }
                // Jackson findValues searches the whole subtree, so "data.items" matches every
                // "items" field at any depth below any "data" field.
                List<JsonNode> nodesOfInterest = selectedNode.findValues(selection);
                for(int g=0;g<nodesOfInterest.size();g++){
                    if(arrayIndex ==-1||arrayIndex ==g){
                        // Matched arrays are flattened one level into their elements; other
                        // matched values are added unchanged.
                        if(nodesOfInterest.get(g).isArray()){
                            //Expand Arrays
                            for(int k=0;k<nodesOfInterest.get(g).size();k++){
                                newSelection.add(nodesOfInterest.get(g).get(k));
                            }
                        }else
                            newSelection.add(nodesOfInterest.get(g));
                    }
                }
            }
            // The selection is replaced on each segment, so once a segment matches nothing every
            // later segment also yields nothing.
            selectedNodes.clear();
            selectedNodes.addAll(newSelection);
        }
        return selectedNodes;
    }

    private static final String POSITIONAL_VALUE = "_PositionalValue";

    /**
     * Parses a JSON feed
     * @param feedElementPath
     * @param data
     * @return a List of JSON stories as Maps.
     */
    private ArrayList<Map<String, Object>> parseJsonFeed(String feedElementPath, BufferedReader data) {
        ArrayList<Map<String, Object>> feedArray = new ArrayList<Map<String, Object>>();


        // feed element path exists return it otherwise
        if (feedElementPath != null && feedElementPath.trim().length() > 0) {
            JsonNode _root = null;
            ObjectMapper mapper = ParserHelper.getObjectMapper();
            try {
                // Unparseable JSON leaves _root null and the result is an empty list.
                _root = mapper.readTree(data);
            } catch (IOException e1) {


            }

            if (_root != null) {
                List<JsonNode> selectedNodes = selectNodesForElementPath(_root,feedElementPath);
                if(selectedNodes==null || selectedNodes.size()==0){
                    // Retries with every "data." removed, e.g. "data.items" becomes "items" and
                    // "a.data.b" becomes "a.b".
                    selectedNodes = selectNodesForElementPath(_root, feedElementPath.replace("data.", ""));
                }

                //Begin object resolution
                ObjectReader reader = ParserHelper.getObjectMapper().reader().withType(new TypeReference<Map<String, Object>>() {
                });
                try {
                    for(JsonNode node : selectedNodes){
                        // A node that cannot be read as a map ends the loop; stories added before
                        // it are kept.
                        Map<String,Object> element = reader.readValue(node);
                        feedArray.add(element);
                    }
                } catch (IOException e) {
                    Log.d(this.getClass().getName(),"IOException: " + e.getMessage() + "\nTrace: " + Thread.getAllStackTraces());
                }
            }
        } else {
            Object feeds = null;
            try {
                feeds = ParserHelper.getObjectMapper().readValue(data, Object.class);
                data.close();
            } catch (IOException e) { }
            if (feeds != null) {
                // Jackson reads untyped JSON arrays as ArrayList and objects as maps, which is why
                // the top-level shape is tested this way.
                if (feeds instanceof ArrayList) {
                    feedArray = (ArrayList<Map<String, Object>>) feeds;
                } else {
                    Map<String, Object> tempMap = (Map<String, Object>) feeds;
                    // Lookup order is "items", then "data.items" only when that gave nothing, and
                    // "results" overrides both when present, e.g. {"items":[a],"results":[b]}
                    // yields [b].
                    if (tempMap.containsKey("items") && tempMap.get("items") instanceof List) {
                        feedArray = (ArrayList<Map<String, Object>>) tempMap.get("items");
                    }
                    if (feedArray.size() == 0 && tempMap.containsKey("data") && tempMap.get("data") instanceof Map) {
                        tempMap = (Map<String, Object>)tempMap.get("data");
                        if (tempMap.containsKey("items") && tempMap.get("items") instanceof List) {
                            feedArray = (ArrayList<Map<String, Object>>)tempMap.get("items");
                        }
                    }
                    // After the "data" branch tempMap is the inner "data" map, so "results" is
                    // then looked up inside it.
                    if (tempMap.containsKey("results") && tempMap.get("results") instanceof List) {
                        feedArray = (ArrayList<Map<String, Object>>) tempMap.get("results");
                    }
                }
            }
        }

        return feedArray;
    }

    /**
     * Tries to retrieve a config either from remote URL or from cache storage. If unsuccessful null is returned.
     *
     * @param reload
     * @param urlAsString
     * @return the parsed config
     */
    public Config getConfiguration(boolean reload, String urlAsString, ProgressListener listener) {
        String configJson = "";
        Context context = Session.getInstance().getApplicationContext();

        // check storage cache
        if (!reload) {
            BufferedReader data = IOHelper.readConfigFromCacheStorage().getData();
            if(data!=null){
                StringBuilder sb = new StringBuilder();
                String line;

                // write stream to string
                try {
                    while((line = data.readLine()) != null) { sb.append(line); }
                    data.close();
                } catch (IOException e) {
                    Log.d(this.getClass().getName(),"getConfiguration IOException:" + e.getMessage());
                }
                configJson = sb.toString();
            }
        }
        // read config from remote URL
        if (urlAsString != null && ConvertHelper.isEmpty(configJson)) {
            reload = true;

            // init GZIP parameters
            ConfigProperties conf = new ConfigProperties(context.getResources());

            // use the configuration URL if the passed in one is empty
            if (urlAsString.trim().length() == 0) {
                // Blank URL falls back to the resource URL plus "?code=<app id>&device=android".
                urlAsString = conf.getFullURL();
            } else {
                urlAsString = urlAsString.trim();
            }

            // make request
            InputStream is = HttpClientHelper.getInstance().getDataAsInputStream(urlAsString, listener);

            ArrayList<String> items = UnZipHelper.unZipString(is, conf.getUnzipKey());

            //Close the input stream; without a usable stream there is no config
            try {
                is.close();
            } catch (IOException e) {
                // A failed request leaves the stream null; the NullPointerException on close makes
                // the whole call return null.
                return null;
            }  catch (NullPointerException e) {
                return null;
            }

            if (items != null && items.size() != 0) {
                // Only the first unzipped entry is used as the config.
                configJson = items.get(0);
            } else {
                configJson = "";
            }
        }

        // if a config exists parse it
        Config config = null;
        if (configJson.length() > 0) {
            try {
                // The apiKey rewrite happens before parsing and before caching, so the stored copy
                // holds the rewritten keys; when that copy is loaded again, values already passing
                // isMeat are left alone.
                configJson = encryptTokens(configJson);

                // A parse failure returns null and nothing is written to storage.
                config = ParserHelper.getObjectMapper().readValue(configJson, Config.class);
            } catch (IOException e) {LogHelper.logException(e); return null;}

            // add colors to GenericDictionary
            addColorsToGenericDictionary(config);

            // write config to storage
            if (reload) {
                // Only text fetched from the network is written back; text read from storage is
                // not rewritten.
                IOHelper.writeConfigToCacheStorage(configJson);
            }
        }

        return config;
    }

    /**
     * Tries to retrieve localization strings either from remote URL or from cache storage. If unsuccessful an empty Localization is returned.
     * @param reload
     * @param urlAsString
     * @return the parsed localization strings
     */
    public Localization getLocalization(boolean reload, String urlAsString, ProgressListener listener) {
        String localizationJson = "";
        Localization localization = new Localization();

        // check storage cache
        if (!reload) {
            BufferedReader data = IOHelper.readLocalizationFromCacheStorage().getData();
            StringBuilder sb = new StringBuilder();
            String line;

            // write stream to string
            if(data != null) {
                try {
                    while((line = data.readLine()) != null) { sb.append(line); }
                    data.close();
                } catch (IOException e) {
                    Log.d(this.getClass().getName(),"Failed to read localization \nStackTrace: " + Thread.getAllStackTraces() + "\nError: " + e.getMessage());
                }
                localizationJson = sb.toString();
            }
        }


        // read config from remote URL
        if (urlAsString != null && ConvertHelper.isEmpty(localizationJson)) {
            reload = true;
            urlAsString = urlAsString.trim();

            // make request
            InputStream is = HttpClientHelper.getInstance().getDataAsInputStream(urlAsString, listener);

            // Unlike the config, no unzip key is passed here.
            ArrayList<String> items = UnZipHelper.unZipString(is);

            //Close the input stream
            if(is != null) try {
                is.close();
            } catch (IOException e1) {

            }

            if (items != null && items.size() != 0) {
                localizationJson = items.get(0);
            } else {
                localizationJson = "";
            }
        }

        // if a config exists parse it
        if (!ConvertHelper.isEmpty(localizationJson)) {
            try {
                localization = ParserHelper.getObjectMapper().readValue(localizationJson, Localization.class);

                // write config to storage
                if (reload) {
                    IOHelper.writeLocalizationToCacheStorage(localizationJson);
                }
            } catch (IOException e) {LogHelper.logException(e);}
        }

        // Never null; on any failure the empty Localization from the start is returned.
        return localization;
    }

    /**
     * Extracts the color properties from the Settings and adds them as a Map to the GenericDictionary
     * @param config
     */
    private void addColorsToGenericDictionary(Config config) {
        // Collects 17 color settings into one map stored under "appColors"; config must have
        // settings.
        CompactMap<String, String> dic = new CompactMap<String, String>();

        Settings settings = config.getSettings();

        dic.put("accentColor", settings.getAccentColor());
        dic.put("tabBarColor", settings.getTabBarColor());
        dic.put("logoBarTextColor", settings.getLogoBarTextColor());
        dic.put("accentColor2", settings.getAccentColor2());
        dic.put("shellTabColor", settings.getShellTabColor());
        dic.put("shellTabTextColor", settings.getShellTabTextColor());
        dic.put("shellTextColor", settings.getShellTextColor());
        dic.put("shellBackgroundColor", settings.getShellBackgroundColor());
        dic.put("shellSelectedBackgroundColor", settings.getShellSelectedBackgroundColor());
        dic.put("shellSelectedTextColor", settings.getShellSelectedTextColor());
        dic.put("headingColor", settings.getHeadingColor());
        dic.put("headingTextColor", settings.getHeadingTextColor());
        dic.put("randomColor1", settings.getRandomColor1());
        dic.put("randomColor2", settings.getRandomColor2());
        dic.put("randomColor3", settings.getRandomColor3());
        dic.put("randomColor4", settings.getRandomColor4());
        dic.put("randomColor5", settings.getRandomColor5());

        config.getSettings().getGenericDictionary().put("appColors", dic);
    }

    /**
     * Extracts properties for the GZIP service call from the resources
     *
     */

    private  class ConfigProperties {

        private String url;
        private String unzipKey;
        public String appId;

        private String queryString;
        ConfigProperties(Resources resource){
            //Get config url from values
            url = resource.getString(R.string.server_config_url);
            //Get the encoded unzip key
            unzipKey = resource.getString(R.string.server_config_pwd);
            appId = getAppCode();
            //Build the query string for the full url
            queryString = "code="+appId+"&device=android";

        }
        public String getUrl(){
            return  url;
        }

        public String getUnzipKey(){
            return MeatloafUtil.dZipPwd(unzipKey);
        }
        String getFullURL(){
            return url+"?"+queryString;
        }

        public  String getAppId(){
            return appId;
        }



    }

    public static String getAppName() {
        return Session.getInstance().getApplicationContext().getResources().getString(R.string.app_name);
    }
    public static String getAppCode() {
        return Session.getInstance().getApplicationContext().getResources().getString(R.string.server_app_id);
    }

    public static String getPackageAppId() {
        return Session.getInstance().getApplicationContext().getResources().getString(R.string.package_app_id);
    }

    public static String getSvnVer() {
        return Session.getInstance().getApplicationContext().getResources().getString(R.string.svn_revision);
    }
    /**
     * @return The current version of the application based on the android apk declaration
     */
    public static String getAppVersion() {
        Context context = Session.getInstance().getApplicationContext();
        // Returned when the package info cannot be read.
        String app_ver = "0.0";
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogHelper.logException(e);
        }
        if(info!=null){
            app_ver = info.versionName.trim();
        }
        return app_ver;
    }

    public static String getFullVersion(){
        // Example: version "2.1" and revision "1234" give "2.1.1234".
        return getAppVersion()+"."+getSvnVer();
    }

    private static String expandFeedUrl(String urlAsString) {
        // Template values are filled in and blanks after "=" removed for encoding
        return TemplateParser.getInstance().parse(urlAsString, Session.getInstance().getConfig().getSettings().getGenericDictionary()).replace("= ","=");
    }

    public FeedStoryModel getFeedStory(final FeedStoryModel story, final Module module) {
        FeedStoryModel storyResolved = story;
        // A missing story, or one without data such as an ad row, is passed back as it is.
        if (story == null || story.getData() == null) return story;
        // The storage key matches getFeed: the module's cache id, "_", md5 of the expanded feed URL.
        String key = module.getCacheId() + "_" + IOHelper.md5(expandFeedUrl(module.getFeedUrl()));
        BufferedReader data = IOHelper.readFeedFromCacheStorage(key).getData();
        if(data!=null){
            try {
                storyResolved = parseJsonStory(data, story);
            } catch (IOException e) {
                LogHelper.logException(e);
            } finally {
                try {
                    data.close();
                } catch (IOException e) {
                    LogHelper.logException(e);
                }
            }
        }
        return storyResolved;
    }

    private FeedStoryModel parseJsonStory(final BufferedReader data, final FeedStoryModel story) throws IOException {
        FeedStoryModel storyResolved = story;

        Map<String,Object> storyApriori = story.getData();

        // Only stories carrying a position value are resolved; the stored feed must then be a
        // top-level JSON array.
        if(storyApriori.containsKey(POSITIONAL_VALUE)) {
            JsonReader r = new JsonReader(data);
            int counter = 0;
            r.beginArray();
            while (r.hasNext()) {
                // The position value must be a String; it is compared with the decimal index, e.g.
                // "3" selects the fourth array element.
                if(!(""+counter).equalsIgnoreCase((String)storyApriori.get(POSITIONAL_VALUE))){
                    r.skipValue();
                    counter++;
                    continue;
                }

                CompactMap<String, Object> newStory = new CompactMap<String, Object>();
                // The stored element's fields overlay the existing story data, replacing values
                // under the same keys.
                newStory.putAll(storyApriori);

                r.beginObject();
                //Here we are at root level
                while (r.hasNext()) {
                    String key = r.nextName();
                    JsonToken type = r.peek();

                    switch (type) {

                        case STRING:
                        case NUMBER:
                            // Top-level strings and numbers are kept as text without HTML
                            // stripping, while string entries inside arrays are stripped.
                            String value = r.nextString();
                            newStory.put(key, value);
                            break;
                        case BEGIN_OBJECT:
                            CompactMap<String, Object> obj = parseObject(r);
                            newStory.put(key, obj);
                            break;
                        case BEGIN_ARRAY:
                            ArrayList<Object> listObject = new ArrayList<Object>();
                            r.beginArray();
                            while (r.hasNext()) {
                                JsonToken t = r.peek();
                                switch (t) {
                                    case STRING:
                                    case NUMBER:
                                        value = r.nextString();
                                        value = Html.fromHtml(value).toString();
                                        listObject.add(value);
                                        break;
                                    case BEGIN_OBJECT:
                                        CompactMap<String, Object> obj2 = parseObject(r);
                                        listObject.add(obj2);
                                        break;
                                    default:
                                        r.skipValue();
                                }
                            }
                            r.endArray();
                            newStory.put(key, listObject);
                            break;
                        case BOOLEAN:
                            boolean state = r.nextBoolean();
                            // Booleans are stored as "true" or "false"; null fields are dropped.
                            newStory.put(key,""+state);
                            break;
                        case NULL:
                            r.skipValue();
                            break;
                        default:

                    }

                }
                r.endObject();
                r.close();
                //The story at the wanted position has been read
                storyResolved = new FeedStoryModel();
                storyResolved.setData(newStory);
                return storyResolved;

            }
            // No element matched; the whole array was consumed and the original story is returned.
            r.endArray();
            r.close();
        }
        return storyResolved;
    }
    private CompactMap<String, Object> parseObject(final JsonReader r) throws IOException {
        CompactMap<String, Object> object = new CompactMap<String, Object>();
        r.beginObject();
        while (r.hasNext()) {
            String key = r.nextName();
            JsonToken type = r.peek();
            if(type == JsonToken.NULL) {
                r.skipValue();
                continue;
            }
            if(type==JsonToken.BEGIN_OBJECT){
                CompactMap<String,Object> media = parseObject(r);
                object.put(key,media);
            }else if(type == JsonToken.BEGIN_ARRAY){
                ArrayList<Object> listObject = new ArrayList<Object>();
                r.beginArray();
                while(r.hasNext()){
                    JsonToken t = r.peek();
                    switch(t){
                        case STRING:
                        case NUMBER:
                            String value = r.nextString();
                            listObject.add(value);
                            break;
                        case NULL:
                            r.skipValue();
                            break;
                        case BEGIN_OBJECT:
                            CompactMap<String,Object> obj = parseObject(r);
                            listObject.add(obj);
                            break;
                        // Nested arrays inside arrays are skipped.
                        default:
                            r.skipValue();
                            break;
                    }

                }
                r.endArray();
                object.put(key, listObject);
            }else if(type == JsonToken.BOOLEAN){
                object.put(key, ""+r.nextBoolean());
            }else{
                // String and number values here are HTML-stripped, while string entries inside
                // arrays are kept as read.
                String value = r.nextString();
                value = Html.fromHtml(value).toString();
                object.put(key,value);
            }

        }
        r.endObject();
        return object;
    }

    private static String encryptTokens(String configStr) {

        try {
            JSONObject configObj = new JSONObject(configStr);

            // A config with no "analytics" array throws here; the exception is caught and the text
            // is returned unchanged.
            JSONArray analytics = configObj.getJSONArray("analytics");
            for(int k = 0; k < analytics.length(); ++k) {
                JSONObject analyticRec = analytics.getJSONObject(k);
                if (analyticRec.has("apiKey") && !MeatloafUtil.isMeat(analyticRec.getString("apiKey"))) {
                    analyticRec.put("apiKey", MeatloafUtil.e(analyticRec.getString("apiKey")));
                }
            }

            // On success the JSON is re-serialised with an indent of 4, so the stored text differs
            // in layout from the downloaded one.
            configStr = configObj.toString(4);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return configStr;
    }

}
