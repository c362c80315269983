/*
 * Base class for login providers. It holds the provider configuration, the current credential and
 * a context, keeps the caller's login, cancel, fail and logout callbacks, and adds the stored
 * token as a bearer header to requests aimed at the API base. Subclasses implement the prompt,
 * login, silent login, logout, authorize and authenticate steps, and report outcomes through the
 * doFail, doSuccess and doLogout helpers, which skip any callback that was never set. The
 * credential is seeded at construction from the shared singleton when it passes the validity
 * check, and setAuthCredential can replace it later. hasAffinityToken, shouldInterceptRequest and
 * authorizedRequest read it fresh on each call.
 */
package com.evrorex.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evrorex.R;
import com.evrorex.auth.callbacks.OnLoginCancelCallback;
import com.evrorex.auth.callbacks.OnLoginFailCallback;
import com.evrorex.auth.callbacks.OnLoginSuccessCallback;
import com.evrorex.auth.callbacks.OnLogoutCallback;
import com.evrorex.service.config.transfer.AuthProviderModel;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.CookieHelper;
import com.evrorex.service.util.MeatloafUtil;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;

import okhttp3.Request;

public abstract class AuthProvider {

    // Callbacks
    private OnLoginSuccessCallback successCallback;
    private OnLoginCancelCallback cancelCallback;
    private OnLoginFailCallback failCallback;
    private OnLogoutCallback logoutCallback;

    // auth provider configuration data
    protected AuthProviderModel providerModel;

    // official auth credential
    protected AuthCredential credential;

    // context given at construction
    protected Context context;

    // OAuth2 configuration
    protected OAuth2Model oAuth2Model;


    /**
     * If the singleton credential fails the check, the credential field stays null. Every token
     * check below then treats the provider as logged out until setAuthCredential supplies one.
     */
    protected AuthProvider(Context context, AuthProviderModel providerModel) {
        // Context
        this.context = context;

        // Init provider with configuration
        this.providerModel = providerModel;

        // keep the singleton credential only if it is still valid
        AuthCredential credential = AuthCredentialHelper.retrieveSingletonCredential();
        if (AuthCredentialHelper.isCredentialInvalidOrExpired(credential, providerModel) == false) {
            this.credential = credential;
        }
    }

    /**
     * Falls back in order: the construction context, then the main activity if it is neither
     * finishing nor destroyed, then the splash activity. If none applies it returns the
     * construction context, which at that point is null.
     */
    public Context getContext() {
        if(context != null) return context;

        // capture the main activity for showing dialogs
        if(ABApplication.getMainActivity() != null && !ABApplication.getMainActivity().isFinishing() && !ABApplication.getMainActivity().isDestroyed()) {
            return ABApplication.getMainActivity();
        }

        if(Session.getInstance().getABApplicationContext().getSplashActivity() != null) {
            return Session.getInstance().getABApplicationContext().getSplashActivity();
        }

        return context;
    }

    private OnLoginSuccessCallback getSuccessCallback()
    {
        return successCallback;
    }
    /**
     * The setters are package-private, so callbacks can only be registered from classes in
     * com.evrorex.auth.
     */
    void setSuccessCallback(OnLoginSuccessCallback successCallback) {
        this.successCallback = successCallback;
    }

    public OnLoginCancelCallback getCancelCallback()
    {
        return cancelCallback;
    }
    void setCancelCallback(OnLoginCancelCallback cancelCallback)
    {
        this.cancelCallback = cancelCallback;
    }

    private OnLoginFailCallback getFailCallback()
    {
        return failCallback;
    }
    void setFailCallback(OnLoginFailCallback failCallback)
    {
        this.failCallback = failCallback;
    }

    protected OnLogoutCallback getLogoutCallback()
    {
        return logoutCallback;
    }
    void setLogoutCallback(OnLogoutCallback logoutCallback)
    {
        this.logoutCallback = logoutCallback;
    }

    // fire callbacks
    public void doFailCallBack() {
        // The no-argument form reports networkIssues as false.
        doFailCallBack(false);
    }

    public void doFailCallBack(boolean networkIssues){
        // The cookie wipe and toast are posted to the main looper rather than run here. Even on
        // the main thread they run only after this method returns, so the fail callback below is
        // invoked first, synchronously on the caller's thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                CookieHelper.getInstance().deleteAllCookies();

                NotificationHelper.shortToast(ConfigHelper.localize("bad_credentials_message"));
            }
        });

        if(getFailCallback() != null){
            getFailCallback().callback(networkIssues);
        }
    }

    /**
     * The analytics user id is set after the success callback, whether or not a callback is
     * registered.
     */
    public void doSuccessCallback(AuthCredential authCredential, CompactMap<String,Object> userData){
        if(getSuccessCallback() != null){
            getSuccessCallback().callback(authCredential, userData);
        }

        // Tell analytics who the user is
        AnalyticsHelper.setUserId();
    }

    protected void doLogoutCallback(){
        if(getLogoutCallback() != null){
            getLogoutCallback().callback();
        }
    }

    /**
     * Nothing in this class assigns oAuth2Model, so this returns null unless a subclass sets it.
     */
    protected OAuth2Model getOAuth2Model() {
        return oAuth2Model;
    }

    /**
     * Unlike the constructor, this applies no validity check. Passing null turns off header
     * injection and makes hasAffinityToken false.
     */
    public void setAuthCredential(AuthCredential authCredential)
    {
        credential = authCredential;
    }

    // override lifecycle data
    public abstract void promptLogin();

    public abstract void login();

    public abstract void silentLogin();

    public abstract void logout();

    public abstract void authorize();

    public abstract void authenticate();

    public boolean hasAffinityToken() {
        // A non-null but empty token counts as present here, whereas authorizedRequest also
        // requires ConvertHelper.isEmpty to be false.
        return (credential != null && credential.getAffinityToken() != null);
    }

    /**
     * True only when the credential has a non-null affinity token and the url starts with the
     * global_api_base string.
     */
    public boolean shouldInterceptRequest(String url) {
        // check if we have a token and if the url points to the api base
        boolean hasDebugAuthAccessToken = credential != null;
        // The url must be non-null whenever a token is set, since startsWith is called on it. The
        // API base prefix is read from the string resource on every call.
        return (hasDebugAuthAccessToken && credential.getAffinityToken() != null && (url.startsWith(Session.getInstance().getApplicationContext().getResources().getString(R.string.global_api_base))));
    }

    public Request authorizedRequest(String url) {
        // OkHttp builders default to GET, so this yields a GET for the url with the Authorization
        // header added by the overload below when it applies.
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        return authorizedRequest(builder).build();
    }

    public Request.Builder authorizedRequest(Request.Builder requestBuilder) {
        // The builder is built once only to read its url, so a url must already be set or build
        // throws.
        String urlString = requestBuilder.build().url().toString();
        // The token goes only to urls under global_api_base; other requests are returned
        // unchanged.
        if(credential != null && !ConvertHelper.isEmpty(credential.getAffinityToken()) && urlString.startsWith(Session.getInstance().getApplicationContext().getResources().getString(R.string.global_api_base))) {
            try {
                // The header value is the stored token passed through MeatloafUtil.d. When that
                // throws NotEncryptedException, the stored token is sent as is.
                requestBuilder.addHeader("Authorization", "Bearer " + MeatloafUtil.d(credential.getAffinityToken()));
            }
            catch (MeatloafUtil.NotEncryptedException ex) {
                requestBuilder.addHeader("Authorization", "Bearer "+credential.getAffinityToken());
            }
        }
        // Returns the same builder instance, with at most one Authorization header added by this
        // method.
        return requestBuilder;
    }
}
