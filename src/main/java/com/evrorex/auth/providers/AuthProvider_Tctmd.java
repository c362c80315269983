/*
 * Signs a user in with email and password from a dialog and posts them as a URL-encoded form. The
 * form goes to the authenticate_url setting, or to a built-in endpoint when that setting is
 * absent. authenticate reuses the stored credential when it passes the helper check and otherwise
 * opens the dialog; login and silentLogin always open it. The dialog callback saves email and
 * password in fields that authorize then reads. authorize fills the credential captured at its
 * start with roles, token, user data and user name. Every result of authorize is posted to the
 * main thread. doFailCallBack(true) covers a missing client, a network error, a missing body or
 * unparsable JSON. doFailCallBack(false) covers the data-collection-disabled status and replies
 * whose success is not true.
 */
package com.evrorex.auth.providers;

import android.content.Context;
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
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.AffinityAuthFragment;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthProvider_Tctmd extends AuthProvider {
    private String email;
    private String password;
    /**
     * Set anew by each promptLogin and called by authorize after a successful login, so it
     * dismisses the most recent prompt's dialog.
     */
    private OnAffinityAuthGotAccessToken onAffinityAuthGotAccessToken;

    public AuthProvider_Tctmd(Context context, AuthProviderModel providerModel)
    {
        super(context, providerModel);
    }

    @Override
    public void authenticate()
    {
        //  Method Logic
        this.credential = (AuthCredentialHelper.retrieveSingletonCredential() != null ? AuthCredentialHelper.retrieveSingletonCredential() : new AuthCredential(this.providerModel.getProviderId()));

        //  Verify Credential and Load Context
        if(AuthCredentialHelper.isCredentialInvalidOrExpired(this.credential, this.providerModel))
        {
            //  Delete Singleton Credential
            AuthCredentialHelper.deleteSingletonCredential();

            //  Prompt User
            this.promptLogin();
        }
        else
        {
            //  Load Success
            this.doSuccessCallback(this.credential, null);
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
        // There is no token renewal here, so a silent login falls back to the dialog.
        promptLogin();
    }

    @Override
    public void promptLogin()
    {
        final BaseActivity baseActivity = (BaseActivity) getContext();
        final AffinityAuthFragment fragment = new AffinityAuthFragment();

        fragment.setOnLoginStartCallback(new OnLoginStartCallback() {
            @Override
            public void callback(String email, String password) {
                // Blank fields only show a toast; the dialog stays open and authorize is not
                // called.
                if (ConvertHelper.isEmpty(email) || ConvertHelper.isEmpty(password))
                {
                    NotificationHelper.shortToast("Please do not leave fields blank.");
                }
                else
                {
                    AuthProvider_Tctmd.this.email = email;
                    AuthProvider_Tctmd.this.password = password;
                    authorize();
                }
            }
        });

        // Built per prompt so it dismisses this prompt's fragment. The dismissal is posted to the
        // main looper because authorize calls this callback from the network thread.
        onAffinityAuthGotAccessToken = new OnAffinityAuthGotAccessToken() {
            @Override
            public void callback() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        FragmentHelper.dismissDialogFragment(baseActivity, fragment);
                    }
                });
            }
        };

        fragment.init();
        FragmentHelper.addDialogFragment(baseActivity, fragment);
    }

    @Override
    public void authorize()
    {
        // Captured so results land on the credential present when authorize started. It is
        // dereferenced below, so authenticate must have set it first.
        final AuthCredential authCredential = this.credential;
        final CompactMap<String, Object> loginData = new CompactMap<String, Object>();
        // Values come from the fields set by the dialog callback just before this method runs.
        loginData.put("username", this.email);
        loginData.put("password", this.password);

        // A present authenticate_url key overrides the built-in endpoint; its value is cast to
        // String.
        Request request = new Request.Builder()
                .url(providerModel.getSettings().containsKey("authenticate_url") ? (String) providerModel.getSettings().get("authenticate_url") : "https://api.research-org.example/okta/authenticate")
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.17 Safari/537.36")
                .addHeader("Accept-Encoding","UTF-8")
                .post(this.loginRequestBody(loginData))
                .build();

        final OkHttpClient okHttpClient = HttpClientHelper.getClient();

        // With no client, the login fails at once with doFailCallBack(true), posted to the main
        // thread like the other outcomes.
        if (okHttpClient == null)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    doFailCallBack(true);
                }
            });
        }
        else
        {
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    // Status 480 shows a localized toast and reports the failure.
                    if (response.code() == HttpClientHelper.ABPostCancelInterceptor.SC_DATA_COLLECTION_DISABLED) {
                        NotificationHelper.shortToast(ConfigHelper.localize("data_collection_disabled"));
                        response.close();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                doFailCallBack(false);
                            }
                        });
                        return;
                    }

                    // A null body ends in doFailCallBack(true) in the else branch at the end of
                    // this method.
                    final ResponseBody responseBody = response.body();

                    if (responseBody != null) {
                        final String responseBodyString = responseBody.string();

                        JsonNode jsonNode = null;
                        try {
                            jsonNode = ParserHelper.getObjectMapper().readValue(responseBodyString, JsonNode.class);
                        } catch (NullPointerException | IOException e) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    doFailCallBack(true);
                                }
                            });
                            return;
                        }

                        // A JsonNode boolean false prints as "false", so only a literal false
                        // stops here. A string "false" prints with quotes and reaches the stricter
                        // check further down.
                        if (jsonNode.has("success") && jsonNode.get("success").toString().equals("false")) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    doFailCallBack(false);
                                }
                            });
                            return;
                        }

                        try {
                            // The body is parsed again with org.json only to read roles, a
                            // comma-separated string split without trimming, e.g. "a,b" gives [a,
                            // b]. A missing userData throws JSONException, which is ignored, so
                            // login continues without roles.
                            JSONObject responseJSONObject = new JSONObject(responseBodyString);

                                if(responseJSONObject.getJSONObject("userData").has("roles")) {
                                    String[] rolesArray = responseJSONObject.getJSONObject("userData").getString("roles").split(",");
                                    ArrayList<String> rolesList = new ArrayList<String>(Arrays.asList(rolesArray));
                                    authCredential.setRoles(rolesList);
                                }
                        }
                        catch (JSONException e) {}

                        // The tree becomes a map; userData is converted separately and falls back
                        // to an empty map when absent.
                        CompactMap<String, Object> responseData = new ObjectMapper().convertValue(jsonNode, CompactMap.class);
                        CompactMap<String, Object> userData = null;

                        if (responseData != null && responseData.containsKey("userData"))
                            userData = new ObjectMapper().convertValue(responseData.get("userData"), CompactMap.class);
                        else
                            userData = new CompactMap<String, Object>();

                        // The token is written to both the access and the affinity token before
                        // success is checked. A rejected reply that still carries a token
                        // therefore updates the captured credential.
                        if(responseData != null && responseData.get("token") != null) {
                            String token = responseData.get("token").toString();
                            authCredential.setAccessToken(token);
                            authCredential.setAffinityToken(token);
                        }

                        // success must be the boolean true: a missing key or the string "true"
                        // fails with doFailCallBack(false).
                        if(responseData == null || !responseData.containsKey("success") || !Boolean.TRUE.equals(responseData.get("success"))) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    doFailCallBack(false);
                                }
                            });
                            return;
                        }

                        authCredential.setUserData(userData);
                        authCredential.setUserName(email);

                        // The credential goes to the base class before the dialog is dismissed and
                        // success is reported.
                        AuthProvider_Tctmd.this.setAuthCredential(authCredential);

                        // Null until promptLogin first runs; when it is set, it only posts a
                        // dismissal, so calling it here from the network thread is fine.
                        if(onAffinityAuthGotAccessToken != null)
                            onAffinityAuthGotAccessToken.callback();

                        final CompactMap<String, Object> userDataFinal = userData;


                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                doSuccessCallback(authCredential, userDataFinal);
                            }
                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                doFailCallBack(true);
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            doFailCallBack(true);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void logout()
    {
        //  Callback Logout
        if(this.getLogoutCallback() != null)
            this.getLogoutCallback().callback();
    }

    private RequestBody loginRequestBody(CompactMap<String, Object> loginData)
    {
        StringBuilder stringBuilder = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, Object> entry: loginData.entrySet()) {
            if (first)
                first = false;
            else
                stringBuilder.append("&");

            String value;
            try {
                value = URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                value = String.valueOf(entry.getValue());
            }
            String key = entry.getKey();

            stringBuilder.append(key).append("=").append(value);
        }

        stringBuilder.append("&appID=").append(ConfigService.getPackageAppId());

        MediaType FORM = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
        return RequestBody.create(FORM, stringBuilder.toString());
    }
}
