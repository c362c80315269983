/*
 * Coordinates login, logout and access checks for the app through one shared instance. Auth
 * providers are built lazily from the session config, and the first one is the current provider.
 * getAuth attaches success, cancel and fail callbacks to that provider and then starts
 * authentication. On success the token fields go through MeatloafUtil.e, the credential is stored
 * through AuthCredentialHelper, and the menu and tab bar are refreshed. Later checks (isAuthed,
 * module and feed story authorization) read that stored credential back each time. Logout clears
 * it along with configured feed caches, routes, cookies and user preferences.
 */
package com.evrorex.auth;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.evrorex.auth.callbacks.OnLoginCancelCallback;
import com.evrorex.auth.callbacks.OnLoginFailCallback;
import com.evrorex.auth.callbacks.OnLoginSuccessCallback;
import com.evrorex.auth.callbacks.OnLogoutCallback;
import com.evrorex.auth.providers.AuthProvider_Affinity;
import com.evrorex.auth.providers.AuthProvider_Parallels;
import com.evrorex.auth.providers.AuthProvider_PwCABHybrid;
import com.evrorex.auth.providers.AuthProvider_Tctmd;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.AuthAction;
import com.evrorex.service.config.transfer.AuthProviderModel;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.CookieHelper;
import com.evrorex.service.util.LogHelper;
import com.evrorex.service.util.MeatloafUtil;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.service.util.UserHelper;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.bar.TabBarBuilder;
import com.evrorex.ui.controllers.ABSideMenuController;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class AuthHelper {

    /**
     * Compared exactly in isModuleAuthorized but case-insensitively when logoutInvalidateFeeds
     * looks for the auth module.
     */
    public final static String MODULE_TYPE_AUTH = "auth";

    public static final String AUTH_ROLES = "auth_roles";
    public static final String AUTH_MODE_LOGIN = "login";
    public static final String AUTH_TOKEN = "auth_token";
    public static final String USER_NAME = "user_name";
    public static final String AUTH_DATA = "user_data";
    public static final String AUTH_PASS_REQUEST_INFO = "passRequestInfo";

    private static AuthHelper instance = new AuthHelper();
    public static AuthHelper SharedInstance(){
        return AuthHelper.instance;
    }

    /**
     * Shared fail handler for the login flows started from this class. The fail callback in
     * getAuth recognises this type and calls run(boolean), so a network failure shows a
     * connectivity toast and any other failure shows the localized bad-credentials toast.
     */
    private static final AuthProvider_Affinity.AffinityFailedRunnable failedRunnable = new AuthProvider_Affinity.AffinityFailedRunnable() {
        @Override
        public void run(boolean networkIssue) {
            if(networkIssue){
                NotificationHelper.shortToast("No Network Connectivity");
            } else {
                run();
            }
        }

        @Override
        public void run() {
            NotificationHelper.shortToast(ConfigHelper.localize("bad_credentials_message"));
        }
    };

    private ArrayList<AuthProvider> providers;

    /**
     * Builds the provider list on first use from the session config and keeps it. A null or empty
     * list is rebuilt on every call, so a config with no usable providers is re-read each time.
     * Models with an empty type or an unrecognised type are skipped; types are lowercased first,
     * so "Parallels" selects the Parallels provider. Config order is kept, which decides the
     * current provider.
     */
    private ArrayList<AuthProvider> getProviders(){

        if(providers == null || providers.size() == 0) {
            providers = new ArrayList<>();

            ArrayList<AuthProviderModel> models = Session.getInstance().getConfig().getAuthProviders();

            if(models != null && models.size() > 0) {

                Context context = ABApplication.getMainActivity();

                if (providers == null || providers.size() == 0) {
                    for (AuthProviderModel model : models) {

                        if (ConvertHelper.isEmpty(model.getType())) {
                            continue;
                        }

                        AuthProvider provider = null;

                        //select provider at runtime here
                        switch (model.getType().toLowerCase()) {
                            case "pwcabhybrid":
                                provider = new AuthProvider_PwCABHybrid(context, model);
                                break;

                            case "parallels":
                                provider = new AuthProvider_Parallels(context, model);
                                break;

                            case "appburstaffinity":
                                provider = new AuthProvider_Affinity(context, model);
                                break;
                            case "tctmd":
                                provider = new AuthProvider_Tctmd(context, model);
                                break;
                        }

                        if (provider != null) {
                            providers.add(provider);
                        }

                    }
                }
            }
        }

        return providers;
    }

    /**
     * The first configured provider is the only one any flow in this class uses; null means
     * authentication is off (see isAuthEnabled).
     */
    public AuthProvider getCurrentProvider(){
        if(getProviders() != null && getProviders().size() > 0){
            return getProviders().get(0);
        }

        return null;
    }

    /**
     * Accepts either a JSON array of roles or a single value: ["admin","editor"] gives [admin,
     * editor] and "admin" gives [admin]. Non-text nodes add Jackson's null textValue.
     */
    public static ArrayList<String> rolesFromJsonNodeArray(JsonNode node){
        ArrayList<String> roles = new ArrayList<>();
        JsonNode rolesNode = node;
        if (rolesNode.isArray()) {
            for (JsonNode role: rolesNode) {
                roles.add(role.textValue());
            }
        } else {
            roles.add(rolesNode.textValue());
        }

        return roles;
    }

    /**
     * Prompts the user to log in and, once login succeeds, replays the original request through
     * RequestProcessor.
     */
    public void getAuthWithRequestInfo(final BaseActivity baseActivity, final RequestInfo requestInfo) {
        NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));

        Runnable successRunnable = new Runnable() {
            @Override
            public void run() {

                RequestProcessor.execute(baseActivity, requestInfo);
            }
        };

        AuthHelper.this.getAuth(successRunnable, failedRunnable, null);
    }

    /**
     * Runs the action right away when the module needs no auth. It asks for login first when the
     * user is logged out and a provider exists. Otherwise it runs the action only if the stored
     * roles authorize the module, and shows the access-level toast when they do not.
     */
    public void getAuthWithModule(Module module, Runnable successRunnable){
        if(module == null || successRunnable == null){
            NotificationHelper.longToast(ConfigHelper.localize("insufficient_access_level_message"));
            return;
        }

        if(!isModuleAuthEnabled(module)){
            successRunnable.run();
        } else if(!isAuthed() && isAuthEnabled()){

            NotificationHelper.longToast(ConfigHelper.localize("please_log_in_message"));
            AuthHelper.this.getAuth(successRunnable, failedRunnable, null);
        } else {
            if(isModuleAuthorized(module)){
                successRunnable.run();
            } else {
                NotificationHelper.longToast(ConfigHelper.localize("insufficient_access_level_message"));
            }
        }
    }

    /**
     * Does nothing without a provider, in which case none of the three runnables ever runs. Each
     * call replaces the provider's previous callbacks, so only the most recent caller is notified.
     * The callbacks are attached before authenticate() so that an immediate result still reaches
     * them.
     */
    public void getAuth(final Runnable successRunnable, final Runnable failRunnable, final Runnable cancelRunnable){

        if(getCurrentProvider() != null){

            getCurrentProvider().setSuccessCallback(new OnLoginSuccessCallback() {
                @Override
                public void callback(AuthCredential authCredential, CompactMap<String, Object> userData) {

                    // Token values in both userData and the credential pass through MeatloafUtil.e
                    // before the credential is persisted. getAuthToken reverses this with
                    // MeatloafUtil.d.
                    if(userData != null && authCredential != null) {
                        if (userData.containsKey("access_token")) {

                            String token = (String) userData.get("access_token");
                            String userToken = MeatloafUtil.e(token);
                            userData.put("access_token", userToken);
                        }

                        if (userData.containsKey("token")) {

                            String token = (String) userData.get("token");
                            String userToken = MeatloafUtil.e(token);
                            userData.put("token", userToken);
                        }

                        // Set before the credential's own tokens are processed; setUserData may
                        // replace the map with its nested "userData" entry.
                        authCredential.setUserData(userData);

                        if (authCredential.getAccessToken() != null) {
                            String token = authCredential.getAccessToken();
                            String access_token = MeatloafUtil.e(token);
                            authCredential.setAccessToken(access_token);
                        }

                        if (authCredential.getAffinityToken() != null) {
                            String token = authCredential.getAffinityToken();
                            String affinity_token = MeatloafUtil.e(token);
                            authCredential.setAffinityToken(affinity_token);
                        }

                        if (authCredential.getRefreshToken() != null) {
                            String token = authCredential.getRefreshToken();
                            String refresh_token = MeatloafUtil.e(token);
                            authCredential.setRefreshToken(refresh_token);
                        }
                    }

                    // Storing the credential happens before the menu and tab bar refresh, because
                    // those read the login state back from storage through isAuthed.
                    AuthCredentialHelper.storeSingletonCredential(authCredential);
                    ABSideMenuController.syncronizeMenuSelection(ABApplication.getMainActivity(), Session.getInstance().getCurrentModule());
                    TabBarBuilder.refresh(ABApplication.getMainActivity());
                    if (successRunnable != null) {
                        successRunnable.run();
                    }
                }
            });

            getCurrentProvider().setCancelCallback(new OnLoginCancelCallback() {
                @Override
                public void callback() {
                    if (cancelRunnable != null) {
                        cancelRunnable.run();
                    }
                }
            });

            getCurrentProvider().setFailCallback(new OnLoginFailCallback() {
                @Override
                public void callback() {
                    if(failRunnable != null){
                        failRunnable.run();
                    }
                }

                // Only the AffinityFailedRunnable type receives the networkIssue flag; any other
                // fail runnable just runs.
                @Override
                public void callback(boolean networkIssue) {
                    if(failRunnable != null){

                        if(failRunnable instanceof AuthProvider_Affinity.AffinityFailedRunnable){

                            ((AuthProvider_Affinity.AffinityFailedRunnable)failRunnable).run(networkIssue);

                        } else {
                            failRunnable.run();
                        }
                    }
                }
            });

            getCurrentProvider().authenticate();
        }
    }

    /**
     * The stored credential, configured feed caches and routes, cookies and user preference are
     * cleared only when the provider reports logout through this callback; with no provider,
     * doneRunnable never runs.
     */
    public void logOut(final Runnable doneRunnable){

        if(getCurrentProvider() != null){

            getCurrentProvider().setLogoutCallback(new OnLogoutCallback() {
                @Override
                public void callback() {

                    AuthCredentialHelper.deleteSingletonCredential();
                    logoutInvalidateFeeds();
                    CookieHelper.getInstance().deleteAllCookies();
                    UserHelper.removeUserPreference();

                    // Done after the stored credential is deleted, so the menu sync and tab
                    // refresh below see the logged-out state.
                    Session.getInstance().setLoggedId(false);

                    ABSideMenuController.syncronizeMenuSelection(ABApplication.getMainActivity(), Session.getInstance().getCurrentModule());
                    TabBarBuilder.refresh(ABApplication.getMainActivity());

                    if(doneRunnable != null){
                        doneRunnable.run();
                    }
                }
            });

            getCurrentProvider().logout();
        }

    }

    public Boolean isAuthEnabled(){
        return getCurrentProvider() != null;
    }

    /**
     * Reads the stored credential on every call. It is authed only when a provider exists, the
     * stored provider id equals the current provider's id (case-sensitive here) and the credential
     * is not expired; a null id is caught and yields false.
     */
    public Boolean isAuthed(){

        Boolean result;

        AuthCredential credential = AuthCredentialHelper.retrieveSingletonCredential();

        try {

            result = credential != null &&
                    getCurrentProvider() != null &&
                    credential.getProviderId().equals(getCurrentProvider().providerModel.getProviderId()) &&
                    !credential.isExpired() ;

        } catch (NullPointerException ex){

            Log.e(LogHelper.getLogTag() , ex.getMessage());
            result = false;

        }

        return result;

    }

    /**
     * Matches a role expression against the stored roles, ignoring case. An expression containing
     * "&" needs every part, one containing "|" needs any part, and anything else must match
     * exactly; parts are trimmed. With roles [Admin, Editor], "admin & editor" and "viewer|editor"
     * are true and "viewer" is false. "&" is checked first, so "a&b|c" needs "a" and the literal
     * "b|c". No credential or no roles gives false.
     */
    private boolean isUserInRole(String requestedRole){
        boolean hasRole = false;

        if(!ConvertHelper.isEmpty(requestedRole)){

            AuthCredential credential = AuthCredentialHelper.retrieveSingletonCredential();

            if(credential != null &&
                    credential.getRoles() != null &&
                    credential.getRoles().size() > 0) {

                requestedRole = requestedRole.toLowerCase();
                ArrayList<String> roles = credential.getRolesLowerCase();

                if (requestedRole.contains("&")) {
                    String[] parts = requestedRole.split("&");
                    ArrayList<String> requiredRoles = new ArrayList<>(Arrays.asList(parts));
                    hasRole = true;
                    for (String required : requiredRoles) {
                        if(!roles.contains(required.trim())) {
                            hasRole = false;
                            break;
                        }
                    }
                } else if (requestedRole.contains("|")) {
                    // The pipe is escaped because String.split takes a regular expression.
                    String[] parts = requestedRole.split("\\|");
                    ArrayList<String> requiredRoles = new ArrayList<>(Arrays.asList(parts));
                    for (String required : requiredRoles) {
                        if(roles.contains(required.trim())) {
                            hasRole = true;
                            break;
                        }
                    }
                } else {
                    if (roles.contains(requestedRole)) {
                        hasRole = true;
                    }
                }
            }
        }

        return hasRole;
    }

    /**
     * A module's own requiresAuth flag counts only when a provider exists; otherwise the parent
     * chain is walked and the first ancestor requiring auth makes the result true.
     */
    public boolean isModuleAuthEnabled(Module module){
        boolean enabled = false;
        if(module != null) {
            if (isAuthEnabled() && module.getRequiresAuth()) {
                enabled = true;
            } else {
                Module parent = module.getParent();
                while(parent != null){
                    if (parent.getRequiresAuth()) {
                        enabled = true;
                        break;
                    }
                    parent = parent.getParent();
                }
            }
        }
        return enabled;
    }

    /**
     * The checks run in order and the first match decides. Null is denied. The auth module itself,
     * and any module not needing auth, are allowed. A module with showIfNotAuthorized "true" and
     * no required roles is allowed even when logged out. Any other module is denied when logged
     * out. When logged in, required roles go through isUserInRole, and a module with no roles is
     * allowed.
     */
    public boolean isModuleAuthorized(Module module){
        if(module == null){
            return false;
        } else if(module.getModuleType().equals(MODULE_TYPE_AUTH)){
            return true;
        } else if(!isModuleAuthEnabled(module)){
            return true;
        } else if (isModuleAuthEnabled(module) && module.getGenericDictionary().containsKey("showIfNotAuthorized") && ConvertHelper.stringToBoolean((String) module.getGenericDictionary().get("showIfNotAuthorized"), false) && (module.getRequiresRoles() == null || module.getRequiresRoles().trim().length() == 0)) {
            return true;
        } else if (!isAuthed()){
            return false;
        } else if(module.getRequiresRoles() != null && module.getRequiresRoles().trim().length() > 0){
            return isUserInRole(module.getRequiresRoles());
        }
        return true;
    }

    /**
     * Everything is visible when no provider exists; otherwise visibility equals
     * isModuleAuthorized.
     */
    public boolean isModuleAuthorizedToBeVisible(Module module) {
        return ! (isAuthEnabled() && ! isModuleAuthorized(module) );
    }

    /**
     * The template's requiresAuth option is itself a template, evaluated against a copy of the
     * story data. Only "true", "1" or "yes" (any case) turn auth on, so "Yes" enables it and "0"
     * or an empty result does not.
     */
    public boolean isFeedStoryAuthEnabled(FeedStoryModel story, SLTemplateModel template){
        boolean enabled = false;
        if(story != null && story.getData() != null && isAuthEnabled() && template != null && !ConvertHelper.isEmpty(template.getOptions().getRequiresAuth())){

            String evaluated = TemplateParser.getInstance().parse(template.getOptions().getRequiresAuth(), new HashMap(story.getData()));

            if(!ConvertHelper.isEmpty(evaluated)) {
                if(evaluated.equalsIgnoreCase("true") || evaluated.equalsIgnoreCase("1") || evaluated.equalsIgnoreCase("yes")){
                    enabled = true;
                }
            }

        }
        return enabled;
    }

    /**
     * Access defaults to true. When the story needs auth, a logged-out user is denied, and the
     * evaluated requiredRoles expression is checked with isUserInRole; an empty expression means
     * logging in is enough.
     */
    public boolean isFeedStoryAuthorized(FeedStoryModel story, SLTemplateModel template){
        boolean access = true;
        final boolean auth = isFeedStoryAuthEnabled(story, template);

        if(auth) {
            if(!isAuthed()){
                access = false;
            } else {

                String evaluated = TemplateParser.getInstance().parse(template.getOptions().getRequiredRoles(), new HashMap(story.getData()));

                if (!ConvertHelper.isEmpty(evaluated)) {
                    if (!isUserInRole(evaluated)) {
                        access = false;
                    }
                }
            }
        }
        return access;
    }

    /**
     * Installs a click handler only while auth is on and the user is logged out, and returns
     * whether it did. A click asks for login through getAuthWithModule and, on success, dispatches
     * the module through ActionHandler.
     */
    public boolean setupButtonViewForModuleAuth(final BaseActivity baseActivity, View btn, final Module module){
        boolean set = false;
        if(isAuthEnabled() && !isAuthed()) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));

                    Runnable successRunnable = new Runnable() {
                        @Override
                        public void run() {
                            RequestInfo requestInfo = new RequestInfo();
                            requestInfo.setModule(module);
                            ActionHandler.getInstance().handle(baseActivity, requestInfo);
                        }
                    };

                    AuthHelper.SharedInstance().getAuthWithModule(module, successRunnable);
                }
            });
            set = true;
        }
        return set;
    }

    /**
     * Uses the first module of the auth type. Feed ids come from a comma-separated
     * "onLogOutInvalidateFeeds" entry and are not trimmed, so "a, b" looks up " b". Only ids
     * present in the config feeds have their URL cache cleared. Route ids from
     * "onLogOutClearMemoryOnRoutes" are then invalidated the same way.
     */
    private void logoutInvalidateFeeds(){
        // On logout, unload cached feeds, specified in module settings
        Module auth_module = null;
        for(Module m : Session.getInstance().getConfig().getModules()) {
            if(AuthHelper.MODULE_TYPE_AUTH.equalsIgnoreCase(m.getModuleType())) {
                auth_module = m;
                break;
            }
        }
        if(auth_module != null
                && auth_module.getGenericDictionary().containsKey("onLogOutInvalidateFeeds") ) {

            String logoutFeedIds = (String) auth_module.getGenericDictionary().get("onLogOutInvalidateFeeds");
            String[] feeds = logoutFeedIds.split("\\,");
            for(String feed_id : feeds) {
                CacheSettings cacheSettings = new CacheSettings(feed_id, 60);
                if(Session.getInstance().getConfig().getFeeds().containsKey(feed_id)) {
                    SLFeedModel feed_model = Session.getInstance().getConfig().getFeeds().get(feed_id);
                    if(feed_model != null) {
                        ConfigService.getInstance().clearCache(feed_model.getUrl(), cacheSettings);
                    }
                }
            }

            String logoutRouteIDs = auth_module.getGenericDictionary().get("onLogOutClearMemoryOnRoutes") == null
                    ? ""
                    : (String) auth_module.getGenericDictionary().get("onLogOutClearMemoryOnRoutes");
            String[] routes = logoutRouteIDs.split("\\,");

            for(String routeID : routes) {
                ConfigService.getInstance().invalidateRoute(routeID);
            }
        }
    }

    /**
     * On successful login, reloads the navigation and detail fragments so they show content for
     * the logged-in user.
     */
    public void showAuth(final BaseActivity baseActivity, String mode, String action){

        Session.getInstance().getCurrentModule();

        Runnable successRunnable = new Runnable() {
            @Override
            public void run() {

                FragmentHelper.reloadNavFragment(baseActivity);
                FragmentHelper.reloadDetailFragment(baseActivity);

            }
        };

        AuthHelper.SharedInstance().getAuth(successRunnable, failedRunnable, null);
    }

    /**
     * Returns "" when no credential is stored or decoding fails with any other exception. When
     * MeatloafUtil.d reports NotEncryptedException, the stored affinity token is returned as is.
     */
    public String getAuthToken(){
        String token = "";
        AuthCredential authCredential = AuthCredentialHelper.retrieveSingletonCredential();

        if( authCredential != null ) {
            try {
                token = MeatloafUtil.d(authCredential.getAffinityToken());
            } catch (MeatloafUtil.NotEncryptedException notencrypted) {
                token = authCredential.getAffinityToken();
            } catch (Exception ex) {
            }
        }

        return token;
    }



    public static boolean isLoggedIn(){
        return AuthHelper.SharedInstance().isAuthed();
    }

    /**
     * Unlike isAuthEnabled, this gate reads the config settings: login is required only when both
     * requiresAuth and authEnabled are true and the user is not logged in. The action then runs as
     * the login success callback.
     */
    public void authBeforeAction(final Runnable action){

        boolean isAuthEnabled = false;

        if(Session.getInstance().getConfig().getSettings().getRequiresAuth()
                && Session.getInstance().getConfig().getSettings().getAuthEnabled()){
            isAuthEnabled = true;
        }

        if(!isLoggedIn() && isAuthEnabled) {

            NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));
            AuthHelper.SharedInstance().getAuth(action, failedRunnable, null);

        } else {
            action.run();
        }
    }

    /**
     * Copies the token into the settings dictionary under both "token" and "authToken". A blank
     * token leaves any earlier values in place.
     */
    public void populateTokens(){

        String token = getAuthToken();

        if(token != null && token.trim().length() > 0) {
            Session.getInstance().getConfig().getSettings().getGenericDictionary().put("token", token);
            Session.getInstance().getConfig().getSettings().getGenericDictionary().put("authToken", token);
        }

    }

    /**
     * The configured username parameter, trimmed, comes first, followed by fixed fallback keys in
     * order. Duplicates are kept: a configured "email" gives [email, username, email, login, user,
     * name].
     */
    public ArrayList<String> getUserIdKeys(AuthAction actionSettings){
        ArrayList<String> keys = new ArrayList<>();

        if(actionSettings.getUsernameParameter() != null && actionSettings.getUsernameParameter().trim().length() > 0) {
            keys.add(actionSettings.getUsernameParameter().trim());
        }

        keys.add("username");
        keys.add("email");
        keys.add("login");
        keys.add("user");
        keys.add("name");

        return keys;
    }
}
