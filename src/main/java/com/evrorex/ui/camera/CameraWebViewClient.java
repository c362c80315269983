/*
 * WebView client that, when both a username and a password are set, fetches each http(s) request
 * for the camera's host itself with OkHttp, adds a Basic Authorization header, and hands the body
 * back to the WebView. A request counts as the camera's when its host matches the configured Uri's
 * host, ignoring case; every other request loads the default way. HTTP auth challenges are
 * answered from user info embedded in the configured Uri. The OnResourceLoaded callback is only
 * stored here and exposed through a getter and a setter.
 */
package com.evrorex.ui.camera;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.BaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CameraWebViewClient extends WebViewClient {
    /**
     * The configured camera address: its host decides which requests are intercepted, and its user
     * info answers auth challenges.
     */
    private Uri uri;
    private OnResourceLoaded onResourceLoaded;
    private String userName;
    private String password;

    public CameraWebViewClient(Uri uri, OnResourceLoaded onResourceLoaded, String userName, String password) {
        this.uri = uri;
        this.onResourceLoaded = onResourceLoaded;
        this.userName = userName;
        this.password = password;
    }

    /**
     * Interception needs both credentials to be non-empty per ConvertHelper.isEmpty, a URL
     * starting with "http" (which also covers https), and the camera host. A null from
     * getNewResponse makes the WebView load the resource itself.
     */
    @Override
    @TargetApi(21)
    public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (!ConvertHelper.isEmpty(userName) && !ConvertHelper.isEmpty(password) && url.startsWith("http") && isCameraHost(request.getUrl())) {
            return getNewResponse(url, request, userName, password);
        } else {
            return super.shouldInterceptRequest(view, request);
        }
    }

    /**
     * A null request Uri, a null host or a null configured uri all count as not the camera.
     */
    private boolean isCameraHost(Uri requestUri) {
        String requestHost = requestUri == null ? null : requestUri.getHost();
        return uri != null && requestHost != null && requestHost.equalsIgnoreCase(uri.getHost());
    }

    @Nullable
    private WebResourceResponse getNewResponse(String url, WebResourceRequest request, String userName, String password) {
        OkHttpClient httpClient = new OkHttpClient();
        Request.Builder builder = new Request.Builder().url(url.trim());
        // Headers and credentials are added only when a request is given on API 21 or later;
        // otherwise the URL is fetched bare.
        if (request != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Map<String, String> headers = request.getRequestHeaders();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
            String userpass = userName + ":" + password;
            try {
                byte[] bytes = userpass.getBytes("UTF-8");
                String basicAuth = "Basic " + Base64.encodeToString(bytes, Base64.NO_WRAP);
                builder.addHeader("Authorization", basicAuth);
            } catch (IOException e) {
                return null;
            }
        }
        Response response2;
        InputStream in = null;
        //noinspection TryWithIdenticalCatches
        try {
            // A network failure or a missing body returns null, falling back to the WebView. Any
            // status code is passed on together with its body.
            response2 = httpClient.newCall(builder.build()).execute();
            in = response2.body().byteStream();
        } catch (IOException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
        MediaType contentType = response2.body().contentType();
        // For example, "image/jpeg" without a charset yields MIME type "image/jpeg" and encoding
        // "utf-8"; a missing content-type yields a null MIME type.
        String mimeType = contentType == null ? null : contentType.type() + "/" + contentType.subtype();
        String encoding = contentType == null || contentType.charset() == null ? "utf-8" : contentType.charset().name();
        // The MIME type and the charset (default "utf-8") are taken from the response's
        // content-type.
        return new WebResourceResponse(mimeType, encoding, in);
    }

    /**
     * These overrides only defer to the default WebViewClient behaviour.
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    /**
     * Unlike isCameraHost, this path dereferences uri directly, so it needs a non-null uri.
     */
    @Override
    public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
        // do we have in the uri some authorization info?
        if (uri.getUserInfo() != null && uri.getUserInfo().trim().length() != 0) {
            // The URI user info is split at the first ':' into user and password to answer the
            // challenge; without a password part the challenge is cancelled.
            String[] split = uri.getUserInfo().split(":", 2);
            if (split.length == 2) {
                handler.proceed(split[0], split[1]);
            } else {
                handler.cancel();
            }
        } else {
            // Without embedded user info, the challenge is left to the default WebViewClient
            // handling.
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    public OnResourceLoaded getOnResourceLoaded() {
        return onResourceLoaded;
    }

    public void setOnResourceLoaded(OnResourceLoaded onResourceLoaded) {
        this.onResourceLoaded = onResourceLoaded;
    }

    /**
     * Implemented by ResourceLoader; callers get it back from this client through the getter.
     */
    public interface OnResourceLoaded {
        void loaded(BaseActivity baseActivity, WebView view, String url);
    }
}
