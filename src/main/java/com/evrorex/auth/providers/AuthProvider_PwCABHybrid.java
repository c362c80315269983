/*
 * Signs a user in through an OAuth2 authorization-code dialog, then checks that identity against
 * the app's own authorize endpoint before reporting success. authenticate chooses between three
 * paths: reuse the stored credential, renew it with its refresh token (silentLogin, then
 * oAuth2RefreshLogin), or show the dialog (promptLogin, then exchangeCodeForToken). Both the
 * renewal and the dialog paths end in authorize. authorize reads the profile from the
 * userprofile_uri setting and posts email, access token and installation id to /auth/authorize.
 * When that reply has success and access, it stores the returned token and roles and reports
 * success on the main thread. The credential field is shared state: token responses replace it and
 * authorize reads it, so authorize must run only after a credential is set. A failed token
 * exchange or refresh reopens the dialog, while failures inside authorize call doFailCallBack.
 */
package com.evrorex.auth.providers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evrorex.auth.AuthCredential;
import com.evrorex.auth.AuthCredentialHelper;
import com.evrorex.auth.AuthProvider;
import com.evrorex.auth.AuthType;
import com.evrorex.auth.OAuth2Model;
import com.evrorex.auth.callbacks.OnOAuth2GotAccessCode;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.AuthProviderModel;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.HttpClientHelper;
import com.evrorex.service.util.MeatloafUtil;
import com.evrorex.service.util.UUIDGenerator;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.OAuth2Fragment;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.helpers.NotificationHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthProvider_PwCABHybrid extends AuthProvider {

    /**
     * One dialog fragment is created per provider and reused by every promptLogin call; authorize
     * dismisses this same instance after a successful check.
     */
    private final OAuth2Fragment fragment;

    public AuthProvider_PwCABHybrid(Context context, AuthProviderModel model)
    {
        super(context, model);
        fragment = new OAuth2Fragment();
        // providerModel is read here, so super must already have set it; the model supplies the
        // token URI and the parameter maps for both the code exchange and the refresh request.
        oAuth2Model = new OAuth2Model(providerModel.getSettings(), AuthType.OAuth2AuthorizationCode);
    }

    /**
     * Reuses the stored singleton credential when it passes the helper's check, and renews an
     * expired one that holds a refresh token. Otherwise the stored credential is deleted and the
     * login dialog is shown.
     */
    @Override
    public void authenticate()
    {
        //  Can We Retrieve Singleton Credential?
        AuthCredential credential = AuthCredentialHelper.retrieveSingletonCredential();

        //  Is Credential Valid and Existing?
        if(AuthCredentialHelper.isCredentialInvalidOrExpired(credential, providerModel)
                && !(credential != null && credential.isExpired() && credential.getRefreshToken() != null))
        {
            //  Delete Singleton Credential
            AuthCredentialHelper.deleteSingletonCredential();

            promptLogin();
        }
        else
        {
            // Stored as the current credential so that silentLogin can read its refresh token and
            // authorize can read its access token.
            this.credential = credential;

            // An expired credential that still holds a refresh token is renewed silently. Any
            // other credential here passed the check and is reported as success.
            if(this.credential.isExpired() && this.credential.getRefreshToken() != null)
            {
                //  Login
                silentLogin();
            }
            else
            {
                doSuccessCallback(credential, null);
            }
        }
    }

    @Override
    public void login()
    {
        promptLogin();
    }

    @Override
    public void silentLogin()
    {
        // Captured so the anonymous callback can call setAuthCredential and authorize on this
        // provider.
        final AuthProvider_PwCABHybrid hybrid = this;

        OnOAuth2RefreshLoginCallback onOAuth2RefreshLoginCallback = new OnOAuth2RefreshLoginCallback() {
            @Override
            public void callback(AuthCredential newCredential) {
                // Null means the refresh request failed, its body was missing or not JSON, or
                // access_token or expires_in was absent; the user then falls back to the dialog.
                if(newCredential != null)
                {
                    //now that I have a new credential, re-authorize
                    hybrid.setAuthCredential(newCredential);
                    hybrid.authorize();
                }
                else
                {
                    promptLogin();
                }
            }
        };

        // The stored refresh token is passed through MeatloafUtil.d first; if that throws
        // NotEncryptedException, the token is sent exactly as stored.
        try {
            oAuth2RefreshLogin(MeatloafUtil.d(this.credential.getRefreshToken()), onOAuth2RefreshLoginCallback);
        } catch (MeatloafUtil.NotEncryptedException e) {
            oAuth2RefreshLogin(this.credential.getRefreshToken(), onOAuth2RefreshLoginCallback);
        }
    }

    @Override
    public void promptLogin()
    {
        // The context must be a BaseActivity, or this cast throws ClassCastException before any
        // dialog is shown.
        final BaseActivity baseActivity = (BaseActivity)getContext();
        // init runs before the fragment is added, so the dialog always carries the current OAuth2
        // model.
        fragment.init(oAuth2Model);
        FragmentHelper.addDialogFragment(baseActivity, fragment);

        final AuthProvider_PwCABHybrid hybrid = this;

        // exchangeCodeForToken replaces this.credential with a new object before it calls back. So
        // credential inside the callback below is that new credential, holding the refresh token
        // and expiry from the same response.
        fragment.setAccessCodeCallback(new OnOAuth2GotAccessCode() {
            @Override
            public void callback(String accessCode) {
                OnExchangeCodeForToken callbackObject = new OnExchangeCodeForToken() {
                    @Override
                    public void callback(String accessToken) {
                        // Null or empty means the exchange failed; promptLogin then reinitializes
                        // the same fragment and adds it again.
                        if (ConvertHelper.isEmpty(accessToken)) {

                            promptLogin();
                        } else {
                            credential.setAccessToken(accessToken);
                            hybrid.authorize();
                        }
                    }
                };

                exchangeCodeForToken(accessCode, callbackObject);
            }
        });
    }

    @Override
    public void authorize()
    {
        // Captured now, so roles and the success report use the object current at this moment. The
        // affinity token, however, is written to hybrid.credential as it stands when the reply
        // arrives.
        final AuthCredential authCredential = this.credential;
        // Requires a userprofile_uri setting; if the key is missing, toString throws
        // NullPointerException before any request is sent.
        Request request = authorizedRequest(providerModel.getSettings().get("userprofile_uri").toString());
        final AuthProvider_PwCABHybrid hybrid = this;

        HttpClientHelper.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                doFailCallBack();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A null body or non-JSON text is caught below as NullPointerException or
                    // JSONException and reported through doFailCallBack.
                    JSONObject responseJsonObject = new JSONObject(response.body().string());
                    Log.d(getClass().getName(), "Response Obj");

                    // getString throws JSONException when email is absent, which also ends in
                    // doFailCallBack. The token is read from the current credential field, not the
                    // captured one.
                    String email = responseJsonObject.getString("email");
                    String clientToken = AuthProvider_PwCABHybrid.this.credential.getAccessToken();

                    if (ConvertHelper.isEmpty(email) || ConvertHelper.isEmpty(clientToken)) {
                        doFailCallBack();
                        return;
                    }

                    // These three entries become the userData object posted to /auth/authorize,
                    // and the same map is later passed to doSuccessCallback.
                    CompactMap<String, Object> userData = new CompactMap<String, Object>();
                    userData.add("email", email);
                    userData.add("access_token", clientToken);
                    userData.add("installationId", UUIDGenerator.getInstallationId());

                    OnAffinityAuthorize onAffinityAuthorize = new OnAffinityAuthorize() {
                        @Override
                        public void callback(JSONObject responseData) {
                            try {
                                // Both flags must be present and true. Null means the request or
                                // its parsing failed. Example: {"success":true,"hasAccess":false}
                                // reaches doFailCallBack.
                                if(responseData != null
                                   && responseData.has("success")
                                   && responseData.has("hasAccess")
                                   && responseData.getBoolean("success")
                                   && responseData.getBoolean("hasAccess")) {
                                    // abToken must be present; if it is not, getString throws and
                                    // the catch below reports failure.
                                    hybrid.credential.setAffinityToken(responseData.getString("abToken"));

                                    if (responseData.has("roles")) {
                                        JSONArray rolesJSONArray = responseData.getJSONArray("roles");

                                        // Roles are replaced only when the array is non-empty.
                                        // Each element goes through toString, so a number 3 is
                                        // stored as "3".
                                        if (rolesJSONArray.length() > 0) {
                                            ArrayList<String> roles = new ArrayList<String>();

                                            for (int i = 0; i < rolesJSONArray.length(); i++) {
                                                roles.add(rolesJSONArray.get(i).toString());
                                            }

                                            authCredential.setRoles(roles);
                                        }
                                    }

                                    // OkHttp runs enqueue callbacks off the main thread, so the
                                    // success callback and the dialog dismissal are posted to the
                                    // main looper.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            doSuccessCallback(authCredential, userData);
                                            FragmentHelper.dismissDialogFragment(hybrid.fragment);
                                        }
                                    });
                                    return;
                                }
                                else
                                {
                                    doFailCallBack();
                                }
                            }
                            catch (JSONException e) {
                                Log.d("aff auth callback er", e.getMessage());
                                doFailCallBack();
                            }
                        }
                    };

                    evrorexAffinityAuthorize(userData, onAffinityAuthorize);
                } catch (JSONException | NullPointerException e) {
                    doFailCallBack();
                }
            }
        });
    }

    @Override
    public void logout()
    {
        // Resets the OAuth2 model state and clears shared cookies before reporting logout; nothing
        // in this method removes the stored credential.
        this.getOAuth2Model().resetState();

        //  Clear Global Cookies
        HttpClientHelper.clearCookies();

        //  Do Logout Callback
        doLogoutCallback();
    }

    private interface OnExchangeCodeForToken {
        void callback(String accessToken);
    }

    /**
     * Posts a JSON body to the configured API base URL plus /auth/authorize and passes the parsed
     * reply to the callback. A network error, a null body or non-JSON text all pass null, which
     * the caller treats as failure.
     */
    private void evrorexAffinityAuthorize(CompactMap<String, Object> userData, final OnAffinityAuthorize onAffinityAuthorize)
    {
        String url = ConfigHelper.getApiUrl(Session.getInstance().getApplicationContext()) + "/auth/authorize";

        Request request = new Request.Builder()
            .url(url)
            .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.17 Safari/537.36")
            .addHeader("Accept-Encoding","UTF-8")
            .post(convertUserDataToAffinityRequestBody(userData))
            .build();

        HttpClientHelper.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onAffinityAuthorize.callback(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject responseJSONObject = new JSONObject(response.body().string());
                    onAffinityAuthorize.callback(responseJSONObject);
                } catch (JSONException | NullPointerException e) {
                    onAffinityAuthorize.callback(null);
                }
            }
        });
    }

    private interface OnAffinityAuthorize {
        void callback(JSONObject responseData);
    }

    /**
     * Trades the dialog's access code for tokens at the model's token URI. When the reply parses,
     * it builds a new credential with access token, refresh token and expiry, stores it, and only
     * then calls back with the access token. A null response, a null body, bad JSON or a missing
     * field calls back with null.
     */
    private void exchangeCodeForToken(String code, final OnExchangeCodeForToken onExchangeCodeForTokenCallback)
    {
        CompactMap<String, String> params = this.oAuth2Model.tokenForCodeParams(code);
        RequestBody requestBody = HttpClientHelper.buildRequestBody(params);

        Request request = new Request.Builder()
            .url(this.oAuth2Model.getTokenUri())
            .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.17 Safari/537.36")
            .addHeader("Accept-Encoding","UTF-8")
            .post(requestBody)
            .build();

        HttpClientHelper.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response != null) {
                    try {
                        String responseBody = response.body().string();

                        JSONObject responseJSONObject = new JSONObject(responseBody);
                        String accessToken = responseJSONObject.getString("access_token");
                        // expires_in is parsed with Long.parseLong as seconds from now, so "3600"
                        // sets the expiry one hour ahead.
                        String expiresIn = responseJSONObject.getString("expires_in");
                        String refreshToken = responseJSONObject.getString("refresh_token");

                        //
                        //  Create New AuthCredential Object
                        //
                        AuthCredential credential = new AuthCredential(AuthProvider_PwCABHybrid.this.providerModel.getProviderId());
                        credential.setAccessToken(accessToken);
                        credential.setRefreshToken(refreshToken);
                        credential.setExpirationInSecondsFromNow(Long.parseLong(expiresIn));

                        //
                        //  Save Token to AuthProvider
                        //
                        AuthProvider_PwCABHybrid.this.credential = credential;

                        onExchangeCodeForTokenCallback.callback(accessToken);
                    } catch (JSONException | NullPointerException e) {
                        onExchangeCodeForTokenCallback.callback(null);
                    }
                }
                else
                {
                    onExchangeCodeForTokenCallback.callback(null);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                onExchangeCodeForTokenCallback.callback(null);
            }
        });
    }

    /**
     * Nests the map entries under userData beside appId and providerId, e.g.
     * {"appId":…,"providerId":…,"userData":{"email":…,"access_token":…,"installationId":…}}. If a
     * JSONException occurs, the fields added so far are still sent.
     */
    private RequestBody convertUserDataToAffinityRequestBody(CompactMap<String, Object> userData)
    {
        JSONObject params = new JSONObject();

        try {
            JSONObject userDataJSONObject = new JSONObject();

            for (Map.Entry mapElement: userData.entrySet()) {
                userDataJSONObject.put((String)mapElement.getKey(), mapElement.getValue());
            }

            params.put("appId", ConfigService.getPackageAppId());
            params.put("providerId", providerModel.getProviderId());
            params.put("userData", userDataJSONObject);
        }
        catch (JSONException e) {}

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        return RequestBody.create(JSON, params.toString());
    }

    /**
     * Requests new tokens with the refresh-token parameters. refresh_token is optional in the
     * reply; when it is absent, the refreshToken argument is stored again in the new credential.
     */
    public void oAuth2RefreshLogin(final String refreshToken, final OnOAuth2RefreshLoginCallback onOAuth2RefreshLoginCallback)
    {
        //  Method Variables
        CompactMap<String, String> refreshTokenParams = this.getOAuth2Model().refreshTokenParams(refreshToken);

        //  Method Logic
        RequestBody requestBody = HttpClientHelper.buildRequestBody(refreshTokenParams);

        Request request = new Request.Builder()
                .url(this.oAuth2Model.getTokenUri())
                .post(requestBody)
                .build();

        HttpClientHelper.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response != null) {
                    try {

                        // On the data-collection-disabled status, the response is closed and a
                        // toast is shown, and the method returns without calling the callback.
                        if (response.code() == HttpClientHelper.ABPostCancelInterceptor.SC_DATA_COLLECTION_DISABLED)
                        {
                            response.close();
                            NotificationHelper.shortToast(ConfigHelper.localize("data_collection_disabled"));
                            return;
                        }

                        String responseBody = response.body().string();

                        JSONObject responseJSONObject = new JSONObject(responseBody);
                        String accessToken = responseJSONObject.getString("access_token");
                        String expiresIn = responseJSONObject.getString("expires_in");
                        String newRefreshToken = refreshToken;

                        if(responseJSONObject.has("refresh_token"))
                        {
                            newRefreshToken = responseJSONObject.getString("refresh_token");
                        }

                        AuthCredential credential = new AuthCredential(AuthProvider_PwCABHybrid.this.providerModel.getProviderId());
                        credential.setAccessToken(accessToken);
                        credential.setRefreshToken(newRefreshToken);
                        credential.setExpirationInSecondsFromNow(Long.parseLong(expiresIn));

                        // Replaces the field before calling back, so silentLogin's callback and
                        // the authorize that follows see the renewed credential.
                        AuthProvider_PwCABHybrid.this.credential = credential;
                        onOAuth2RefreshLoginCallback.callback(credential);
                    } catch (JSONException | NullPointerException e) {
                        onOAuth2RefreshLoginCallback.callback(null);
                    }
                }
                else
                {
                    onOAuth2RefreshLoginCallback.callback(null);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                onOAuth2RefreshLoginCallback.callback(null);
            }
        });
    }

    private interface OnOAuth2RefreshLoginCallback {
        void callback(AuthCredential credential);
    }

    @Override
    public boolean shouldInterceptRequest(String url)
    {
        // Claims requests to the federation host only while an access token is held; every other
        // URL goes to the base class.
        if ((this.credential != null && this.credential.getAccessToken() != null) && url.startsWith("https://fedsvc.firm-one.example"))
        {
            return true;
        }

        return super.shouldInterceptRequest(url);
    }

    @Override
    public Request authorizedRequest(String url)
    {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder = this.authorizedRequest(builder);

        return builder.build();
    }

    /**
     * The builder must already have a URL, since build() is called only to read it. The token goes
     * only to the trusted host itself, so its address with the path's first slash must begin the
     * URL. this.credential must be non-null.
     */
    @Override
    public Request.Builder authorizedRequest(Request.Builder request)
    {
        String url = request.build().url().toString();

        // An empty token or any other URL skips the Bearer header and leaves the builder to the
        // base class.
        if (!(ConvertHelper.isEmpty(this.credential.getAccessToken())) && url != null && url.startsWith("https://fedsvc.firm-one.example/")) {
            try {
                request = request.addHeader("Authorization", "Bearer " + MeatloafUtil.d(this.credential.getAccessToken()));
            }
            catch (MeatloafUtil.NotEncryptedException e) {
                request = request.addHeader("Authorization", "Bearer " + this.credential.getAccessToken());
            }
        }
        else {
            request =  super.authorizedRequest(request);
        }

        return request;
    }
}
