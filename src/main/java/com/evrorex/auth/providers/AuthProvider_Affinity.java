/*
 * Signs a user in with an email and password entered in a dialog, then keeps the server's token,
 * roles, expiry and user data on a credential. authenticate reuses a stored credential while it is
 * still valid; otherwise, as with login and silentLogin, it opens the dialog through promptLogin.
 * The dialog's start callback saves the entered values in the email and password fields and calls
 * authorize, which posts them as a form and handles the reply on an OkHttp thread. Results reach
 * doSuccessCallback or doFailCallBack through posts to the main looper, and
 * onAffinityAuthGotAccessToken closes the dialog once a login succeeds.
 */
package com.evrorex.auth.providers;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.evrorex.auth.AuthCredential;
import com.evrorex.auth.AuthCredentialHelper;
import com.evrorex.auth.AuthProvider;
import com.evrorex.auth.callbacks.OnAffinityAuthGotAccessToken;
import com.evrorex.auth.callbacks.OnLoginStartCallback;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.AuthProviderModel;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.HttpClientHelper;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.service.util.UUIDGenerator;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.AffinityAuthFragment;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Affinity authentication provider.
 *
 */
public class AuthProvider_Affinity extends AuthProvider {

    /**
     * Written by the dialog callback just before authorize runs. authorize posts it and, after a
     * successful login, also stores it as the credential's user name.
     */
    private String email;
    /**
     * Written by the dialog callback and read only when authorize builds the login form.
     */
    private String password;
    /**
     * Replaced on every promptLogin call, so only the most recent dialog is dismissed. authorize
     * calls it from the OkHttp thread on success and skips it when it is null.
     */
    private OnAffinityAuthGotAccessToken onAffinityAuthGotAccessToken;

    /**
     * Constructor that initializes the base class.
     *
     * @param context       Context.
     * @param providerModel Auth provider model.
     */
    public AuthProvider_Affinity(Context context, AuthProviderModel providerModel) {
        super(context, providerModel);
    }

    /**
     * Authentication flow using the stored credential or an email/password login.
     */
    @Override
    public void authenticate() {
        // retrieveSingletonCredential is called twice: once to test for a stored credential and
        // once to use it. With no stored credential, an empty one is created for this provider id.
        credential = AuthCredentialHelper.retrieveSingletonCredential() != null ?
                AuthCredentialHelper.retrieveSingletonCredential() : new AuthCredential(providerModel.getProviderId());

        // Validate the access token and prompt for login if it is invalid or expired.
        if (AuthCredentialHelper.isCredentialInvalidOrExpired(credential, providerModel)) {
            // The stored credential is removed before the dialog opens, so a later retrieval
            // cannot return the rejected one.
            AuthCredentialHelper.deleteSingletonCredential();
            promptLogin();
        } else {
            // Passes null as user data because no server call is made on this path.
            doSuccessCallback(credential, null);
        }
    }

    /**
     * Prompt the login dialog for a login interaction.
     */
    @Override
    public void login() {
        promptLogin();
    }

    /**
     * There is no non-interactive path; a silent login also opens the dialog.
     */
    @Override
    public void silentLogin() {
        promptLogin();
    }

    /**
     * Show the login dialog and authorize with the entered credentials.
     */
    @Override
    public void promptLogin() {
        // The cast throws ClassCastException unless the provider was built with a BaseActivity as
        // its context.
        final BaseActivity baseActivity = (BaseActivity) getContext();

        final AuthProvider_Affinity affinity = this;

        final AffinityAuthFragment affinityAuth = new AffinityAuthFragment();

        affinityAuth.setOnLoginStartCallback(new OnLoginStartCallback() {

            @Override
            public void callback(String username, String password) {
                // If either field is empty, only a toast is shown and the dialog stays open for
                // another attempt.
                if (ConvertHelper.isEmpty(username) || ConvertHelper.isEmpty(password)) {
                    NotificationHelper.shortToast("Please do not leave fields blank.");
                } else {
                    affinity.email = username;
                    affinity.password = password;

                    // authorize reads the email and password fields that were just set, so they
                    // must be assigned first.
                    affinity.authorize();
                }

            }

        });

        // The OkHttp thread calls this callback, so the dismissal is posted to the main looper,
        // where fragment changes must run.
        onAffinityAuthGotAccessToken = new OnAffinityAuthGotAccessToken() {

            public void callback() {

                Handler handler = new Handler(
                        Looper.getMainLooper()
                );

                handler.post(new Runnable() {

                    public void run() {
                        FragmentHelper.dismissDialogFragment(baseActivity, affinityAuth);
                    }

                });

            }

        };

        // init runs before the fragment is added.
        affinityAuth.init();

        FragmentHelper.addDialogFragment(baseActivity, affinityAuth);
    }

    /**
     * Posts the entered email and password to the login endpoint on a
     * background thread and stores the returned token, roles and user data.
     */
    @Override
    public void authorize() {

        // The login endpoint is the configured API base URL followed by /auth/login.
        String affinityUrl = ConfigHelper.getApiUrl(Session.getInstance().getApplicationContext()) + "/auth/login";

        // Captures the current credential object; roles, expiry, token and user data from the
        // reply are all written into it.
        final AuthCredential authCredential = credential;

        // Carries the four form fields; loginRequestBody appends appID after them.
        CompactMap<String, Object> loginData = new CompactMap<String, Object>();
        loginData.put("email", this.email);
        loginData.put("password", this.password);
        loginData.put("publicDeviceId", Session.getInstance().getPushRegId());
        loginData.put("installationId", UUIDGenerator.getInstallationId());

        // build login request
        Request request = new Request.Builder().url(affinityUrl).addHeader("User-Agent",
                "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.17 Safari/537.36")
                .addHeader("Accept-Encoding", "UTF-8").post(loginRequestBody(loginData)).build();

        OkHttpClient client = HttpClientHelper.getClient();

        // Without a client no request is sent. The failure callback runs with true, posted to the
        // main thread, and the method returns.
        if (client == null) {
            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable() {

                public void run() {
                    doFailCallBack(true);
                }

            });

            return;
        }

        final AuthProvider_Affinity affinity = this;

        // make async request to get new access token
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, final IOException e) {
                Handler handler = new Handler(Looper.getMainLooper());

                handler.post(new Runnable() {

                    public void run() {
                        doFailCallBack(true);
                    }

                });
            }

            // Runs on an OkHttp worker thread, so every outcome reaches the base callbacks through
            // a post to the main looper.
            @SuppressWarnings("unchecked")
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // raise a toast for this response if it's a data collection failure
                if (response.code() == HttpClientHelper.ABPostCancelInterceptor.SC_DATA_COLLECTION_DISABLED) {
                    // The body is never read on this path, so the response is closed here.
                    response.close();
                    NotificationHelper.shortToast(ConfigHelper.localize("data_collection_disabled"));

                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.post(new Runnable() {

                        public void run() {
                            doFailCallBack(false);
                        }

                    });
                } else {
                    ResponseBody body = response.body();

                    if (body != null) {
                        // The body can be read only once, so the text is kept and parsed twice: by
                        // Jackson here and by org.json for the roles.
                        String responseBody = body.string();

                        JsonNode parentNode;
                        try {
                            // An unparseable or null body leads to doFailCallBack(true) and
                            // nothing on the credential changes.
                            parentNode = ParserHelper.getObjectMapper().readValue(responseBody, JsonNode.class);
                        } catch (java.lang.NullPointerException | IOException ne) {
                            Handler handler = new Handler(Looper.getMainLooper());

                            handler.post(new Runnable() {

                                public void run() {
                                    doFailCallBack(true);
                                }

                            });

                            return;
                        }

                        if (parentNode.has("success")) {
                            // Compares the node's JSON text. A boolean false, as in
                            // {"success":false}, fails early with false. A string "false" has the
                            // text "\"false\"", so it passes here and is rejected by the later
                            // success check instead.
                            if (parentNode.get("success").toString().equals("false")) {
                                Handler handler = new Handler(Looper.getMainLooper());

                                handler.post(new Runnable() {

                                    public void run() {
                                        doFailCallBack(false);
                                    }

                                });

                                // break and do not proceed
                                return;
                            }
                        }

                        try {
                            // Roles replace the credential's roles only when "roles" is a
                            // non-empty array. For example, ["admin","user"] becomes a two-item
                            // list. A JSONException leaves the roles unchanged and the flow
                            // continues.
                            JSONObject jsonObject = new JSONObject(responseBody);
                            if (jsonObject.has("roles")) {
                                JSONArray roles = jsonObject.getJSONArray("roles");
                                if (roles.length() > 0) {
                                    ArrayList<String> listedRoles = new ArrayList<String>();

                                    for (int i = 0; i < roles.length(); i++) {
                                        listedRoles.add(roles.getString(i));
                                    }

                                    authCredential.setRoles(listedRoles);
                                }
                            }
                        } catch (JSONException e) {
                        }

                        // parse out expiration info
                        if (parentNode.has("expires")) {
                            // The value is stored as an expiry time in seconds.
                            authCredential.setExpirationTimeStampInSeconds(parentNode.get("expires").asLong());
                        }

                        ObjectMapper mapper = new ObjectMapper();
                        // Turns the whole reply into a map. The user data map comes from
                        // "userData", or is empty when that key is missing.
                        CompactMap<String, Object> convertedRawResponse = mapper.convertValue(parentNode, CompactMap.class);

                        CompactMap<String, Object> dataMap;
                        if (convertedRawResponse != null && convertedRawResponse.containsKey("userData")) {
                            dataMap = mapper.convertValue(convertedRawResponse.get("userData"), CompactMap.class);
                        } else {
                            dataMap = new CompactMap<String, Object>();
                        }

                        // The token goes into both the access token and the affinity token. This
                        // happens before the success check below, so a reply with a token but no
                        // success still writes them onto the shared credential.
                        if (dataMap != null && dataMap.get("token") != null) {
                            String token = dataMap.get("token").toString();
                            authCredential.setAccessToken(token);
                            authCredential.setAffinityToken(token);
                        }

                        // Succeeds only when "success" is a Boolean true; a missing key or false
                        // leads to doFailCallBack(false). For example,
                        // {"success":true,"userData":{"token":"t"}} takes the success branch and
                        // stores "t" as the token.
                        if (convertedRawResponse == null || !convertedRawResponse.containsKey("success") || (Boolean) convertedRawResponse.get("success") != true) {
                            Handler handler = new Handler(Looper.getMainLooper());

                            handler.post(new Runnable() {

                                public void run() {
                                    doFailCallBack(false);
                                }

                            });
                        } else {
                            authCredential.setUserData(dataMap);
                            authCredential.setUserName(email);

                            // Hands the provider's credential field to the base class before any
                            // callback is triggered.
                            setAuthCredential(credential);

                            // The dismissal is posted before the success callback, and the main
                            // looper runs plain posts in order, so the dialog is closed before
                            // doSuccessCallback runs.
                            if (onAffinityAuthGotAccessToken != null) {
                                onAffinityAuthGotAccessToken.callback();
                            }

                            // The anonymous Runnable can only capture a final variable.
                            final CompactMap<String, Object> map = dataMap; // handler needs final reference

                            Handler handler = new Handler(
                                    Looper.getMainLooper()
                            );

                            handler.post(new Runnable() {

                                public void run() {
                                    doSuccessCallback(authCredential, map);
                                }

                            });

                        }
                    } else {
                        // A response without a body is handled like a transport failure, with
                        // true.
                        Handler handler = new Handler(Looper.getMainLooper());

                        handler.post(new Runnable() {

                            public void run() {
                                doFailCallBack(true);
                            }

                        });
                    }
                }
            }

        });

    }

    /**
     * Cleanup auth state.
     */
    @Override
    public void logout() {
        // delegate to logout callback
        if (getLogoutCallback() != null) {
            // Logout only calls the logout callback; this method does not clear the credential or
            // the email and password fields.
            getLogoutCallback().callback();
        }
    }

    /**
     * Convenience method for the login Request Body
     *
     * @param loginData the form posted to us from the login screen
     * @return the request body for the login POST
     */
    private RequestBody loginRequestBody(CompactMap<String, Object> loginData) {
        StringBuilder data = new StringBuilder();
        boolean first = true;

        // build up the url encoded form object
        for (Map.Entry<String, Object> entry : loginData.entrySet()) {
            // The "&" separator goes before every entry except the first.
            if (first) {
                first = false;
            } else {
                data.append("&");
            }

            // every value is sent as its string form
            String val = Uri.encode(String.valueOf(entry.getValue()));
            data.append(entry.getKey()).append("=").append(val);
        }

        // appID is always added with a leading "&" and is not encoded. The result has no leading
        // "&" only when the map holds at least one entry, which the four fields in authorize
        // ensure.
        data.append("&appID=").append(ConfigService.getPackageAppId());

        MediaType formType = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

        return RequestBody.create(formType, data.toString());
    }

    /**
     * A Runnable with an extra run overload that takes a flag; any implementation must provide
     * both run methods.
     */
    public interface AffinityFailedRunnable extends Runnable {

        public void run(boolean isServiceUnavailable);

    }

}
