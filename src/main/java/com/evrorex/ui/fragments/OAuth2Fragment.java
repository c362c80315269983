/*
 * Shows an OAuth2 authorization page in a WebView and watches each navigation for the model's
 * redirect URI, pulling out either an authorization code or an access token. init must run first
 * to store the model. populate then creates the WebView, builds the authorize URL from the model's
 * non-secret parameters plus a response_type, and loads it. Every navigation goes through
 * shouldHandleRequest, which passes any value found to whichever callback is set and tells the
 * WebView not to load the redirect. On detach, a SplashActivity host is finished if authentication
 * has not completed.
 */
package com.evrorex.ui.fragments;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrorex.R;
import com.evrorex.auth.AuthHelper;
import com.evrorex.auth.OAuth2Model;
import com.evrorex.auth.OAuth2TokenFlow;
import com.evrorex.auth.callbacks.OnOAuth2GotAccessCode;
import com.evrorex.auth.callbacks.OnOAuth2GotAccessToken;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.HttpClientHelper;
import com.evrorex.ui.activities.SplashActivity;
import com.evrorex.ui.helpers.WebViewHelper;

public class OAuth2Fragment extends GenericDetailFragment {
    // vars
    private WebView mWebView;
    /**
     * Built by setupWebViewWithResponseType and loaded immediately afterwards by
     * startTokenRequest.
     */
    private String mUrl;
    private CompactMap<String,String> mParams;
    /**
     * Set only by init; startTokenRequest and setupWebViewWithResponseType dereference it without
     * a null check, so init must be called before populate runs.
     */
    private OAuth2Model mOAuth2Model;

    // callbacks
    private OnOAuth2GotAccessCode accessCodeCallback;
    /**
     * Either callback may stay null; shouldHandleRequest then skips the call but still reports the
     * redirect as handled.
     */
    private OnOAuth2GotAccessToken accessTokenCallback;

    /*****************************************************************/
	/*                       LIFECYCLE                               */
	/*****************************************************************/

    public void init(OAuth2Model oAuth2Model) {
        // No layout content of its own: the root from R.layout.empty only serves as the parent the
        // WebView is added to in populate.
        super.init(null, SLNavigationLocation.unknown, R.layout.empty);

        mOAuth2Model = oAuth2Model;
    }

    @Override
    public void populate(Bundle savedInstanceState) {
        // The root view must be a ViewGroup for the cast to succeed and for addView below to work.
        ViewGroup parent = (ViewGroup) getView();
        mWebView = new WebView(getContext());


        // With no root view nothing is loaded and the WebView is never attached.
        if(parent != null) {
            startTokenRequest();
            parent.addView(mWebView);
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();

        // Leaving this screen without a completed login while hosted by SplashActivity finishes
        // that activity instead of returning to it.
        if(!AuthHelper.SharedInstance().isAuthed()) {
            if (getActivity() instanceof SplashActivity) {
                getActivity().finish();
            }
        }
    }

    /*****************************************************************/
	/*                       PRIVATE LOGIC                               */
	/*****************************************************************/

    private void startTokenRequest(){
        if(mWebView != null) {
            OAuth2TokenFlow flow = mOAuth2Model.getTokenFlow();

            // A flow matched by neither case loads nothing, leaving an empty WebView.
            switch (flow) {
                case AuthorizationCode: {
                    setupAuthorizationCodeUrlWebView();
                    mWebView.loadUrl(mUrl);

                    break;
                }
                case ImplicitGrant: {
                    setupImplicitGrantWebView();
                    mWebView.loadUrl(mUrl);

                    break;
                }
            }
        }
    }

    /**
     * Returns true only when the URL starts with the redirect URI and the parameters parse to a
     * non-null map; true makes the WebView drop that navigation, so the redirect target itself is
     * never loaded. Any other URL returns false and loads normally.
     */
    private boolean shouldHandleRequest(String url){
        boolean ret = false;

        if (!ConvertHelper.isEmpty(url) && mOAuth2Model != null) {

            String requestUrl = url;

            if(mOAuth2Model.getRedirectUri() != null && requestUrl.startsWith(mOAuth2Model.getRedirectUri())){
                String paramsUrl = requestUrl;
                int hashIndex = requestUrl.indexOf('#');

                // Implicit grant returns its values in the fragment, so they are read as query
                // parameters.
                if (mOAuth2Model.getTokenFlow() == OAuth2TokenFlow.ImplicitGrant && hashIndex >= 0) {
                    String beforeHash = requestUrl.substring(0, hashIndex);
                    paramsUrl = beforeHash + (beforeHash.contains("?") ? "&" : "?") + requestUrl.substring(hashIndex + 1);
                }

                CompactMap<String,String> queryParams = HttpClientHelper.getInstance().getQueryParamsFromUrlString(paramsUrl);

                // A null map leaves ret false, so the WebView loads the redirect URL itself.
                if(queryParams != null) {
                    if (mOAuth2Model.getTokenFlow() == OAuth2TokenFlow.AuthorizationCode) {
                        // A missing or empty code, or no callback set, means no callback fires,
                        // but the redirect is still consumed below.
                        if(queryParams.containsKey("code")) {
                            String value = queryParams.get("code");

                            if (!ConvertHelper.isEmpty(value) && accessCodeCallback != null) {
                                accessCodeCallback.callback(value);
                            }
                        }
                    }
                    else if (mOAuth2Model.getTokenFlow() == OAuth2TokenFlow.ImplicitGrant) {
                        if(queryParams.containsKey("access_token")) {
                            String value = queryParams.get("access_token");
                            // -1 marks an unknown lifetime: "3600" gives 3600.0, while a missing
                            // or non-numeric expires_in keeps -1.
                            double expiresInSeconds = -1;

                            // try to grab expires in seconds
                            if(queryParams.containsKey("expires_in")){
                                try{
                                    expiresInSeconds = Double.parseDouble(queryParams.get("expires_in"));
                                }
                                catch (NumberFormatException e){
                                    // keep expiresInSeconds as -1, already set
                                }
                            }

                            if (!ConvertHelper.isEmpty(value) && accessTokenCallback != null) {
                                accessTokenCallback.callback(value, expiresInSeconds);
                            }
                        }
                    }

                    // Set for any parsed redirect, including one that carries neither a code nor a
                    // token, so such a redirect is swallowed without any callback.
                    ret = true;
                }
            }
        }

        return ret;
    }

    /*****************************************************************/
	/*                       PUBLIC LOGIC                            */
	/*****************************************************************/

    public void setAccessCodeCallback(OnOAuth2GotAccessCode accessCodeCallback) {
        this.accessCodeCallback = accessCodeCallback;
    }

    public void setAccessTokenCallback(OnOAuth2GotAccessToken accessTokenCallback) {
        this.accessTokenCallback = accessTokenCallback;
    }

    private void setupImplicitGrantWebView(){
        setupWebViewWithResponseType("token");
    }

    private void setupAuthorizationCodeUrlWebView(){
       setupWebViewWithResponseType("code");
    }

    /**
     * Must run before loadUrl, since it both builds mUrl and installs the client that intercepts
     * the redirect.
     */
    private void setupWebViewWithResponseType(String responseType){
        CompactMap<String, String> query = new CompactMap<>();
        mOAuth2Model.addNonSecretParams(query);
        query.put("response_type", responseType);
        mParams = query;

        mUrl = urlForWebView(mOAuth2Model.getBaseUrl(), query);

        // Both overloads route to the same check: the String version serves older API levels and
        // the WebResourceRequest version serves Lollipop and later.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                return  shouldHandleRequest(url);
            }

            @Override
            @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                return shouldHandleRequest(request.getUrl().toString());
            }
        });

        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setDatabaseEnabled(false);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // LOAD_NO_CACHE makes each page load go to the network instead of the WebView cache.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        WebViewHelper.clearCache(mWebView);

        mWebView.setFadingEdgeLength(0);
    }

    /**
     * Returns baseUrl unchanged when the map is null or empty; otherwise it appends "?" plus the
     * pairs as encoded by urlEncodeCompactMap.
     */
    private String urlForWebView(String baseUrl, CompactMap<String,String> queryParams) {
        String params = "";

        if (queryParams != null && queryParams.size() > 0) {
            params = "?" + HttpClientHelper.getInstance().urlEncodeCompactMap(queryParams);
        }

        return baseUrl + params;
    }
}
