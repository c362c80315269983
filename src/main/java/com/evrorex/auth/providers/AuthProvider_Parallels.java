package com.evrorex.auth.providers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evrorex.auth.AuthCredential;
import com.evrorex.auth.AuthCredentialHelper;
import com.evrorex.auth.AuthHelper;
import com.evrorex.auth.AuthProvider;
import com.evrorex.auth.AuthType;
import com.evrorex.auth.OAuth2Model;
import com.evrorex.auth.callbacks.OnOAuth2GotAccessToken;
import com.evrorex.service.config.transfer.AuthProviderModel;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.HttpClientHelper;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.OAuth2Fragment;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Parallels authentication provider that presents oauth2 screen
 * and handles fragment redirect to acquire token/grant.
 *
 * Sets up/configures itself based on provider/auth settings.
 *
 */
public class AuthProvider_Parallels extends AuthProvider {

    /**
     * Constructor that initializes base class and sets up oAuth2Model.
     *
     * @param context Context.
     * @param providerModel Auth provider model.
     */
    public AuthProvider_Parallels(Context context, AuthProviderModel providerModel) {
        super(context, providerModel);
        // The OAuth2 configuration for the implicit grant comes entirely from the provider
        // settings.
        this.oAuth2Model = new OAuth2Model(providerModel.getSettings(), AuthType.OAuth2ImplicitGrant);
    }

    /**
     * Authentication flow for oauth2 implicit grant.
     */
    @Override
    public void authenticate() {
        // There is no fallback here: the stored credential, possibly null, is passed straight to
        // the validity check.
        credential = AuthCredentialHelper.retrieveSingletonCredential();

        // Validate the access token.
        if (AuthCredentialHelper.isCredentialInvalidOrExpired(credential, providerModel)) {
            AuthCredentialHelper.deleteSingletonCredential();
            promptLogin();
        } else {
            doSuccessCallback(credential, null);
        }
    }

    /**
     * Prompt the OAuth2 login dialog for a login interaction.
     */
    @Override
    public void login() {
        promptLogin();
    }

    @Override
    public void silentLogin() {
        promptLogin();
    }

    /**
     * Make the OAuth2 consent request.
     */
    @Override
    public void promptLogin() {
        // The context must be a BaseActivity, or this cast throws.
        final BaseActivity baseActivity = (BaseActivity) getContext();

        final AuthProviderModel providerModel = this.providerModel;

        final AuthProvider_Parallels parallels = this;

        final OAuth2Fragment oauth2Fragment = new OAuth2Fragment();

        // store access token once received
        oauth2Fragment.setAccessTokenCallback(new OnOAuth2GotAccessToken() {

            public void callback(String accessToken, Double expiresIn) {
                FragmentHelper.dismissDialogFragment(baseActivity, oauth2Fragment);

                // Each login builds a new credential for this provider rather than updating the
                // previous one.
                AuthCredential authCredential = new AuthCredential(providerModel.getProviderId());
                authCredential.setAccessToken(accessToken);

                // if we receive an expires in, store it.
                // if it isn't parsed, just store it without an expires in.
                if (expiresIn.doubleValue() != -1) {
                    // Seconds are converted to milliseconds, e.g. 3600.0 becomes 3,600,000. The
                    // cast drops any fraction of a millisecond.
                    authCredential.setExpirationInMillisFromNow((long) (expiresIn * 1000));
                }

                // Stored before authorize(), which fills the credential field with roles and user
                // data from the profile request.
                parallels.setAuthCredential(authCredential);

                // with the token, make an authorization request
                parallels.authorize();
            }

        });

        // provide OAuth2 service configuration to dialog fragment
        oauth2Fragment.init(oAuth2Model);

        FragmentHelper.addDialogFragment(baseActivity, oauth2Fragment);
    }

    /**
     * Once an authorization interaction has been completed, this method
     * requests the user profile on a background thread and stores the
     * roles and user data on the credential.
     */
    @Override
    public void authorize() {
        final AuthCredential authCredential = credential;

        // The provider settings must contain "userprofile_uri", otherwise toString() throws before
        // any request is made.
        Request request = new Request.Builder().url(providerModel.getSettings().get("userprofile_uri").toString())
                .addHeader("Authorization", "Bearer " + authCredential.getAccessToken())
                .addHeader("User-Agent",
                        "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.17 Safari/537.36")
                .addHeader("Accept-Encoding", "UTF-8").build();

        final AuthProvider_Parallels parallels = this;

        // make async request to get the user profile
        HttpClientHelper.getClient().newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                parallels.doFailCallBack();
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // raise a toast for this response if it's a data collection failure
                if (response.code() == HttpClientHelper.ABPostCancelInterceptor.SC_DATA_COLLECTION_DISABLED) {
                    // For this status the failure callback runs after the toast.
                    NotificationHelper.shortToast(ConfigHelper.localize("data_collection_disabled"));
                    response.close();
                    parallels.doFailCallBack();
                } else {
                    ResponseBody body = response.body();

                    JsonNode parentNode;
                    try {
                        parentNode = ParserHelper.getObjectMapper().readValue(body.string(), JsonNode.class);
                    } catch (java.lang.NullPointerException | IOException ne) {
                        parallels.doFailCallBack();

                        return;
                    }

                    // if credentials aren't valid, send failure callback
                    if (!response.isSuccessful() || parentNode.has("msg")) {
                        parallels.doFailCallBack();

                        return;
                    }

                    // get user roles from content
                    ArrayList<String> roles = new ArrayList<String>();
                    // user_roles and partner_types merge into one list, e.g. ["admin"] plus
                    // ["reseller"] gives [admin, reseller]. Either one is used only when it is a
                    // JSON array.
                    if (parentNode.has("user_roles") && parentNode.get("user_roles").isArray()) {
                        roles = AuthHelper.rolesFromJsonNodeArray(parentNode.get("user_roles"));
                    }

                    // get partner types from content
                    if (parentNode.has("partner_types") && parentNode.get("partner_types").isArray()) {
                        ArrayList<String> partnerTypes = AuthHelper.rolesFromJsonNodeArray(parentNode.get("partner_types"));
                        roles.addAll(partnerTypes);
                    }

                    // Roles are always replaced, with an empty list if neither array is present.
                    authCredential.setRoles(roles);

                    // send success callback with user data
                    ObjectMapper mapper = new ObjectMapper();
                    CompactMap<String, Object> convertedRawResponse = mapper.convertValue(parentNode, CompactMap.class);

                    // store user data for later retrieval
                    authCredential.setUserData(convertedRawResponse);

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            parallels.doSuccessCallback(authCredential, convertedRawResponse);
                        }
                    });
                }
            }

        });
    }

    /**
     * Cleanup auth state.
     */
    @Override
    public void logout() {
        // OAuth state is reset before the logout callback runs, so a later login starts from a
        // clean model.
        this.oAuth2Model.resetState();

        // delegate to logout callback
        if (getLogoutCallback() != null) {
            getLogoutCallback().callback();
        }
    }

}
