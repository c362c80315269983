/*
 * Holds OAuth2 client settings read from a config map and turns them into the authorization
 * request and the parameter maps for the code exchange and token refresh. The constructor copies
 * each known key when present, picks the token flow from the auth type, and may generate a random
 * state. Every builder reuses addNonSecretParams, so client id, scope, redirect uri, state and
 * access type are added only when non-empty. The client secret goes only into the two
 * token-endpoint maps, never into the authorization url. State changes only through resetState, so
 * one value appears in every request until it is reset.
 */
package com.evrorex.auth;

import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.HttpClientHelper;

import java.util.UUID;

import okhttp3.Request;

public class OAuth2Model {

    /**
     * These are the keys read from the config map; most also serve as the request parameter names.
     */
    public static final String OAuth2Model_Authorize_Uri = "authorize_uri";
    public static final String OAuth2Model_Token_Uri = "token_uri";
    public static final String OAuth2Model_Client_Id = "client_id";
    public static final String OAuth2Model_Client_Secret = "client_secret";
    public static final String OAuth2Model_Redirect_Uri = "redirect_uri";
    public static final String OAuth2Model_Scope = "scope";
    public static final String OAuth2Model_State = "state";
    public static final String OAuth2Model_Access_Type = "access_type";
    public static final String OAuth2Model_Response_Type = "response_type";
    public static final String OAuth2Model_Grant_Type = "grant_type";
    public static final String OAuth2Model_Code = "code";
    public static final String OAuth2Model_Refresh_Token = "refresh_token";

    // authorization provider settings
    private String baseUrl;
    private String clientId;
    private String clientSecret;
    private String redirectUri;
    private String tokenUri;
    private String scope;
    private String state;
    private String accessType;
    /**
     * Stays null when the config is null, because the flow is chosen only inside the config block.
     */
    private OAuth2TokenFlow tokenFlow;

    /**
     * With a null config every field, tokenFlow included, stays null.
     */
    public OAuth2Model(CompactMap<String, Object> config, AuthType authType) {

        // LOAD OAuth2 CONFIG
        // baseUrl
        // clientID
        // clientSecret
        // redirectUri
        // tokenUri
        // accessType
        // scope
        // state

        if(config != null)
        {

            if(config.containsKey("url")) {
                baseUrl = config.get("url").toString();
            }
            // The url key takes precedence; authorize_uri is used only when url is missing or
            // yields an empty string.
            if(ConvertHelper.isEmpty(baseUrl) && config.containsKey(OAuth2Model_Authorize_Uri)) {
                baseUrl = config.get(OAuth2Model_Authorize_Uri).toString();
            }
            if(config.containsKey(OAuth2Model_Client_Id)) {
                clientId = config.get(OAuth2Model_Client_Id).toString();
            }
            if(config.containsKey(OAuth2Model_Client_Secret)) {
                clientSecret = config.get(OAuth2Model_Client_Secret).toString();
            }
            if(config.containsKey(OAuth2Model_Redirect_Uri)) {
                redirectUri = config.get(OAuth2Model_Redirect_Uri).toString();
            }
            if(config.containsKey(OAuth2Model_Token_Uri)) {
                tokenUri = config.get(OAuth2Model_Token_Uri).toString();
            }
            if(config.containsKey(OAuth2Model_Access_Type)) {
                accessType = config.get(OAuth2Model_Access_Type).toString();
            }
            if(config.containsKey(OAuth2Model_Scope)) {
                scope = config.get(OAuth2Model_Scope).toString();
            }
            // The state entry is a flag, not a value. When it reads as true a fresh random state
            // is generated; otherwise state stays null and is left out of every request.
            if(config.containsKey(OAuth2Model_State) && ConvertHelper.stringToBoolean(config.get(OAuth2Model_State).toString(), false)) {
                resetState();
            }

            // Only the two OAuth2 auth types map to a flow; any other type, null included, gives
            // Unknown.
            if(authType == AuthType.OAuth2ImplicitGrant)
            {
                tokenFlow = OAuth2TokenFlow.ImplicitGrant;
            }
            else if(authType == AuthType.OAuth2AuthorizationCode)
            {
                tokenFlow = OAuth2TokenFlow.AuthorizationCode;
            }
            else
            {
                tokenFlow = OAuth2TokenFlow.Unknown;
            }

        }
    }

    // MARK - url methods
    private String urlWithBaseUrl(String baseUrl, CompactMap<String, String> queryParams){
        // With a null or empty map the base url is returned unchanged. Otherwise a '?' and the
        // encoded map are appended, e.g. base B with client_id x gives B followed by '?' and the
        // encoded client_id pair.
        String outputParams = "";
        if(queryParams != null && queryParams.size() > 0) {
            outputParams = "?" + HttpClientHelper.getInstance().urlEncodeCompactMap(queryParams);
        }

        return baseUrl+outputParams;
    }

    // MARK - available properties
    public String getTokenUri() {
        return tokenUri;
    }

    public String getClientId() {
        return clientId;
    }

    public String getScope() {
        return scope;
    }

    public String getState() {
        return state;
    }

    public String getAccessType() {
        return accessType;
    }

    public Request implicitGrantUrlRequest() {
        // The response_type token selects the OAuth2 implicit grant, and code below selects the
        // authorization-code flow.
        return authUrlRequestWithResponseType("token");
    }

    public Request authorizationCodeUrlRequest() {
        return authUrlRequestWithResponseType("code");
    }

    /**
     * Builds the body for exchanging an authorization code: the secret if set, the code,
     * grant_type authorization_code, then the shared non-secret params. The code is put even when
     * it is null or empty.
     */
    public CompactMap<String, String> tokenForCodeParams(String code) {
        CompactMap<String, String> params = new CompactMap<String, String>();

        if (!ConvertHelper.isEmpty(clientSecret))
        {
            params.put(OAuth2Model_Client_Secret, clientSecret);
        }

        params.put(OAuth2Model_Code, code);
        params.put(OAuth2Model_Grant_Type, "authorization_code");
        addNonSecretParams(params);

        return params;
    }

    /**
     * Same fields as the code exchange, but with the refresh token and grant_type refresh_token in
     * place of the code.
     */
    public CompactMap<String, String> refreshTokenParams(String refreshToken)
    {
        CompactMap<String, String> params = new CompactMap<String, String>();

        addNonSecretParams(params);

        if (!ConvertHelper.isEmpty(clientSecret))
        {
            params.put(OAuth2Model_Client_Secret, clientSecret);
        }

        params.put(OAuth2Model_Refresh_Token, refreshToken);
        params.put(OAuth2Model_Grant_Type, "refresh_token");

        return params;
    }

    /**
     * Public, so callers may pass response types other than the two wrappers use. The client
     * secret is never included here, and both headers are fixed strings.
     */
    public Request authUrlRequestWithResponseType(String responseType) {
        CompactMap<String, String> params = new CompactMap<>();

        addNonSecretParams(params);

        params.put(OAuth2Model_Response_Type, responseType);

        String fullUrl = urlWithBaseUrl(baseUrl, params);
        Request request = new Request.Builder()
                .url(fullUrl)
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.17 Safari/537.36")
                .addHeader("Accept-Encoding", "UTF-8")
                .build();
        return request;
    }

    /**
     * Mutates the given map. Each value is put only when non-empty, so a missing config key leaves
     * its parameter out entirely rather than sending it blank.
     */
    public void addNonSecretParams(CompactMap<String, String> params) {
        if (!ConvertHelper.isEmpty(clientId))
        {
            params.put(OAuth2Model_Client_Id, clientId);
        }
        if (!ConvertHelper.isEmpty(scope))
        {
            params.put(OAuth2Model_Scope, scope);
        }
        if (!ConvertHelper.isEmpty(redirectUri))
        {
            params.put(OAuth2Model_Redirect_Uri, redirectUri);
        }
        if (!ConvertHelper.isEmpty(state))
        {
            params.put(OAuth2Model_State, state);
        }
        if (!ConvertHelper.isEmpty(accessType))
        {
            params.put(OAuth2Model_Access_Type, accessType);
        }
    }

    public void resetState()
    {
        // Takes the first 7 characters of a random UUID string, which are hex digits, e.g.
        // 3f2a9c1. Each call replaces the state used by all later requests, so any value kept for
        // comparison must be read through getState afterwards.
        state = UUID.randomUUID().toString().substring(0, 7);
    }

    public OAuth2TokenFlow getTokenFlow()
    {
        return tokenFlow;
    }

    public String getRedirectUri()
    {
        return redirectUri;
    }

    public String getBaseUrl()
    {
        return baseUrl;
    }
}
