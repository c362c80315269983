/*
 * Performs the app's HTTP traffic through one lazily built, process-wide OkHttp client, and turns
 * responses into strings, streams, readers or downsampled bitmaps. Every call on that client goes
 * through a static cookie jar that keeps cookies per host in memory, and through an interceptor
 * that answers non-login POSTs locally with status 480 while the configured settings disable data
 * collection. Request builders add fixed headers and, when the current auth provider claims the
 * URL, let it authorize the request. Request failures are caught and come back as null or an empty
 * string rather than being thrown.
 */
package com.evrorex.service.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.evrorex.auth.AuthHelper;
import com.evrorex.auth.AuthProvider;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.listeners.ProgressListener;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.ArrayUtils;

public class HttpClientHelper {

    public static final int KITKAT = 19;

    public static final String defaultUserAgent = "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.17 Safari/537.36";

    /**
     * Built eagerly, while the client and cookie jar are built lazily by initClient, which both
     * public accessors call first.
     */
    private static HttpClientHelper instance = new HttpClientHelper();

    private static OkHttpClient httpClient;
    private static CookieJar cookieJar;
    // Cookies kept per host
    private static final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();

    private final AuthHelper authHelper = AuthHelper.SharedInstance();

    public static HttpClientHelper getInstance() {
        initClient();
        return instance;
    }

    public static OkHttpClient getClient() {
        initClient();
        return httpClient;
    }

    /**
     * Empties the CookieHelper cookies and this class's per-host store, so later calls through the
     * client send no stored cookies until a response sets new ones.
     */
    public static void clearCookies() {
        CookieHelper.getInstance().deleteAllCookies();
        synchronized (cookieStore) {
            cookieStore.clear();
        }
    }

    /**
     * Synchronized so that concurrent first callers build exactly one jar and one client; the jar
     * is created first because the builder captures it, and once built neither is rebuilt here.
     */
    private static synchronized void initClient() {
        if (cookieJar == null) {
            cookieJar = new CookieJar() {
                @Override
                public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                    // Each response's cookies are merged into the stored list for that host,
                    // replacing stored cookies with the same name, domain and path.
                    synchronized (cookieStore) {
                        // Example: stored [sid, lang] for a host and a response that sets sid
                        // gives [lang, new sid], with the new cookies always appended after the
                        // kept ones.
                        List<Cookie> stored = cookieStore.get(url.host());
                        List<Cookie> merged = new ArrayList<>();
                        if (stored != null) {
                            for (Cookie old : stored) {
                                boolean replaced = false;
                                for (Cookie cookie : cookies) {
                                    if (cookie.name().equals(old.name()) && cookie.domain().equals(old.domain()) && cookie.path().equals(old.path())) {
                                        replaced = true;
                                    }
                                }
                                if (!replaced) {
                                    merged.add(old);
                                }
                            }
                        }
                        merged.addAll(cookies);
                        cookieStore.put(url.host(), merged);
                    }
                }

                @Override
                public List<Cookie> loadForRequest(HttpUrl url) {
                    synchronized (cookieStore) {
                        // Lookup is by exact host only, so a cookie stored for api.host is not
                        // sent to host; an unknown host gets an empty list.
                        List<Cookie> cookies = cookieStore.get(url.host());
                        return cookies != null ? cookies : new ArrayList<>();
                    }
                }
            };
        }

        if (httpClient == null) {
            // Ten-minute write and read timeouts leave room for large uploads and downloads, and
            // the interceptor added here sees every call made through getClient.
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(600, TimeUnit.SECONDS)
                    .readTimeout(600, TimeUnit.SECONDS)
                    .cookieJar(cookieJar)
                    .retryOnConnectionFailure(true)
                    .addInterceptor(new ABPostCancelInterceptor())
                    .build();
        }
    }

    public Request.Builder getRequestBuilder(String url, CompactMap<String, String> params) {
        final AuthProvider provider = authHelper.getCurrentProvider();
        Request.Builder builder = new Request.Builder();

        if (params != null && params.size() > 0) {
            if (!url.endsWith("?")) {
                url = url.trim() + "?";
            }
            url += urlEncodeCompactMap(params);
        }

        builder.url(url)
            .addHeader("User-Agent", defaultUserAgent)
            .addHeader("Accept-Encoding", "UTF-8")
            .addHeader("Accept","*/*");

        if (provider != null && provider.shouldInterceptRequest(url)) {
            builder = provider.authorizedRequest(builder);
        }

        return builder;
    }

    /**
     * Returns the executed response, or null when url is null or the call throws IOException; a
     * non-2xx status still returns a response, and the caller owns its body.
     */
    private Response getDataResponse(String url, CompactMap<String, String> params) {
        Response response = null;
        if (url != null) {
            Request.Builder builder = getRequestBuilder(url.trim(), params);
            Request request = builder.build();
            try {
                response = getClient().newCall(request).execute();
            } catch (IOException e) {
                // We want to return null
            }
        }
        return response;
    }

    // build a request body to be used by the request
    public static RequestBody buildRequestBody(CompactMap<String, String> params){
        FormBody.Builder formBuilder = new FormBody.Builder();

        if (params != null && params.size() > 0){
            for (int i = 0; i < params.size(); i++) {
                if (params.getValue(i) != null) {
                    formBuilder.add(params.getKey(i), params.getValue(i));
                }
            }
        }
        return formBuilder.build();
    }

    /**
     * Same flow as getDataResponse, but with a form-encoded POST body and no Accept header; the
     * provider check uses the trimmed URL, and IOException yields null.
     */
    private Response postDataResponse(String url, CompactMap<String, String> params) {
        Response response = null;

        if (url != null) {
            Request.Builder builder;

            url = url.trim();
            builder = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", defaultUserAgent)
                .addHeader("Accept-Encoding", "UTF-8")
                .post(buildRequestBody(params));

            final AuthProvider provider = authHelper.getCurrentProvider();

            if (provider != null && provider.shouldInterceptRequest(url)) {
                builder = provider.authorizedRequest(builder);
            }

            Request request = builder.build();
            try {
                response = getClient().newCall(request).execute();
            } catch (IOException e) {
                //We want to return null
            }
        }
        return response;
    }

    public String getDataAsString(String url) {
        return getDataAsString(url, null);
    }

    /**
     * Reads the whole body into memory; no response, a missing body or a read failure all give "",
     * so callers cannot tell an empty reply from a failed one, and error statuses still return
     * their body text.
     */
    String getDataAsString(String url, CompactMap<String, String> params) {
        Response response = getDataResponse(url, params);
        String returnVal = "";

        if (response != null) {
            ResponseBody body = response.body();

            try {
                if (body != null) {
                    returnVal = body.string();
                } else {
                    returnVal = "";
                }
            } catch (IOException | NullPointerException e) {
                // Return value is ""
            }
        }
        return returnVal;
    }

    // takes url query params (and keys) from a compact map and converts them / returns them as a url encoded string
    public String urlEncodeCompactMap(CompactMap<String, String> params){
        // build url query string from the parameters
        String urlQueryPartFilters = "";
        for (int i = 0; i < params.size(); i++) {
            String key = ABUrlEncoder.encode(params.getKey(i));
            String value = ABUrlEncoder.encode(params.getValue(i));
            if(i != 0){
                urlQueryPartFilters += "&";
            }
            urlQueryPartFilters += key + "=" + value;
        }
        return urlQueryPartFilters;
    }

    /**
     * Returns the POST's body text, or "" when the request fails, there is no body, or reading
     * throws IOException. A blocked POST still yields the interceptor's message text, because that
     * response carries a real body.
     */
    public String getDataAsStringPost(String url, CompactMap<String, String> params) {
        String result = "";
        try {
            Response response = postDataResponse(url, params);
            if (response != null && response.body() != null) {
                ResponseBody body = response.body();
                result = body != null ? body.string() : "";
            } else {
                result = "";
            }
        }
        catch (IOException e) {
            // return value should be ""
        }
        return result;
    }

    /**
     * Passes the body's raw stream, its contentLength (-1 when OkHttp does not know it) and the
     * listener to ProgressInputStream; the response stays open until the caller closes the
     * returned stream, and null means the request failed.
     */
    public ProgressInputStream getDataAsInputStream(String url, ProgressListener progressListener) {
        ProgressInputStream inputStream = null;
        Response response = getDataResponse(url, null);
        if (response != null) {
            ResponseBody body = response.body();
            if (body != null) {
                inputStream = new ProgressInputStream(body.byteStream(), body.contentLength(), progressListener);
            }
        }
        return inputStream;
    }

    /**
     * Decodes the body as UTF-8 whatever charset the response declares; the caller must close the
     * reader to release the connection, and null means no response or body.
     */
    public BufferedReader getDataAsBufferedReader(String url) {
        InputStreamReader inputStream;
        BufferedReader reader = null;
        Response response = getDataResponse(url, null);
        if (response != null) {
            ResponseBody body = response.body();
            if (body != null) {
                try {
                    inputStream = new InputStreamReader(body.byteStream(), "UTF-8");
                    reader = new BufferedReader(inputStream);
                } catch (UnsupportedEncodingException ignore) {}
            }
        }
        return reader;
    }

    /**
     * Raw body stream with no progress reporting; null when the request fails or has no body, and
     * the caller is responsible for closing it.
     */
    public InputStream getDataAsInputStream(String url) {
        InputStream inputStream = null;
        Response response = getDataResponse(url, null);
        if (response != null) {
            ResponseBody body = response.body();
            if (body != null) {
                inputStream = body.byteStream();
            }
        }
        return inputStream;
    }

    /**
     * Takes the segment after the first '?' (up to any second '?'), or, when there is no '?', the
     * segment after the first '#'; an empty URL or one with neither gives null. Each '&' piece
     * splits at its first '=', and a piece without '=' maps to "". Example: 'x?a=1&b' gives
     * {a:"1", b:""}, and 'x#t=5' gives {t:"5"}.
     */
    public CompactMap<String, String> getQueryParamsFromUrlString(String url) {
        CompactMap<String, String> queryParams = null;

        if (!ConvertHelper.isEmpty(url)) {
            int index = url.indexOf("?");
            String query;
            int idx;

            if (index == -1) {
                if (url.indexOf("#") == -1) {
                    return queryParams;
                }
                query = url.split("#", -1)[1];
            } else {
                query = url.split("\\?", -1)[1];
            }

            queryParams = new CompactMap<>();

            for(String param:query.split("&")){
              idx = param.indexOf("=");
                queryParams.put(
                        ABUrlEncoder.decode(idx == -1 ? param : param.substring(0, idx)),
                        ABUrlEncoder.decode(idx == -1 ? "" : param.substring(idx + 1)));
            }
        }
        return queryParams;
    }

    /**
     * Downloads into a temp file in the app cache so the data can be decoded twice, once for
     * bounds and once for the sampled bitmap. Every failure returns null, and each path that
     * creates the file also deletes it.
     */
    public Bitmap getImage(String url) {

        final File tempFile;

        try {
            tempFile = File.createTempFile("async", "image", Session.getInstance().getApplicationContext().getCacheDir());
        } catch (IOException ex) {
            Log.d(HttpClientHelper.class.getName(), " getImage :tempFile-> IOException" + ex.getMessage());
            return null;
        }

        final InputStream inputStream = getDataAsInputStream(url, null);

        Bitmap bitmap;

        if (inputStream == null) {
            bitmap = null;
            tempFile.delete();
        } else {

            final byte[] tmp = new byte[4096];
            int read;

            OutputStream os = null;
            try {
                os = new FileOutputStream(tempFile);
                // Copies in 4 KB chunks; the finally block closes both streams again, which also
                // covers the early returns from the catch blocks.
                while ((read = inputStream.read(tmp)) != -1)
                    os.write(tmp, 0, read);
                os.flush();
                inputStream.close();
                os.close();
            } catch (FileNotFoundException ex) {
                Log.d(HttpClientHelper.class.getName(), " getImage :FileOutputStream -> FileNotFoundException" + ex.getMessage());
                tempFile.delete();
                return null;
            } catch (IOException ex) {
                Log.d(HttpClientHelper.class.getName(), " getImage : IOException" + ex.getMessage());
                tempFile.delete();
                return null;
            } finally {
                IOHelper.closeQuietly(inputStream);
                IOHelper.closeQuietly(os);
            }

            final FileInputStream tempFileStream;
            try {
                tempFileStream = new FileInputStream(tempFile);
            } catch (FileNotFoundException ex) {
                Log.d(HttpClientHelper.class.getName(), " getImage :tempFileStream-> FileNotFoundException" + ex.getMessage());
                tempFile.delete();
                return null;
            }


            //get the bounds of the image

            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            // With inJustDecodeBounds set, no pixels are allocated and only outWidth and outHeight
            // are filled; they stay -1 when the data cannot be decoded, which then skips sampling
            // below.
            bitmapOptions.inJustDecodeBounds = true;
            bitmapOptions.inTempStorage = new byte[16 * 1024];
            BitmapFactory.decodeStream(tempFileStream, null, bitmapOptions);

            try {
                // The first decode consumed the stream, and FileInputStream shares its position
                // with its channel, so resetting the channel rewinds the stream without reopening
                // the file.
                tempFileStream.getChannel().position(0); //allows for decoding from the stream next
            } catch (IOException ex) {
                Log.d(HttpClientHelper.class.getName(), " getImage :tempFileStream-> IOException" + ex.getMessage());
                tempFile.delete();
                return null;
            }

            final BitmapFactory.Options secondPassBitmapOptions = new BitmapFactory.Options();
            secondPassBitmapOptions.inTempStorage = new byte[16 * 1024];

            // Target for the longest side in pixels; an image with both sides at or under 512 is
            // decoded at full size.
            final int desiredMax = 512;

            if (bitmapOptions.outHeight > desiredMax || bitmapOptions.outWidth > desiredMax) {
                // sample size is a power of 2 near the ratio of the largest side to desiredMax
                final double ratio = (double) desiredMax / (double) Math.max(bitmapOptions.outHeight, bitmapOptions.outWidth);
                // For 2000x1500, ratio is 0.256 and log(0.256)/log(0.5) is about 1.97, so k = 2
                // and scale = 4, decoding about 500x375. For 600x400, k rounds to 0 and scale is
                // 1, so rounding can leave a side above 512.
                final int k = (int) Math.round(Math.log(ratio) / Math.log(0.5));
                final int scale = (int) Math.pow(2, k);
                secondPassBitmapOptions.inSampleSize = scale;
            }
            // ARGB_4444 takes 2 bytes per pixel instead of the 4 of ARGB_8888.
            secondPassBitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_4444; //reduce quality to save memory

            bitmap = BitmapFactory.decodeStream(tempFileStream, null, secondPassBitmapOptions);
            try {
                tempFileStream.close();
            } catch (IOException e) {
                Log.e(LogHelper.getLogTag(), e.getMessage());
            }
            // The file is deleted once the bitmap has been decoded.
            tempFile.delete();
        }
        return bitmap;
    }

    /**
     * Asks Google Play services to install or update the device's security provider, so that
     * connections opened afterwards can use newer TLS. Failures, including Play services being
     * missing or needing repair, are only printed, and the method returns normally.
     */
    public static void initializeSSLContext(Context mContext) {

        try {
            SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            ProviderInstaller.installIfNeeded(mContext.getApplicationContext());
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * Added to the shared client, so it runs on every call. Settings are read for each request, so
     * changing the data-collection flag takes effect on the next call without rebuilding the
     * client.
     */
    public static final class ABPostCancelInterceptor implements Interceptor {

        public static final int SC_DATA_COLLECTION_DISABLED = 480;
        public static final String DATA_COLLECTION_DISABLED_MSG = "Data Collection Restricted";

        /**
         * Computed once, when the class first initializes, from the API URL configured at that
         * moment; the only exemption is an exact string match against it.
         */
        private static final String loginUrl = ConfigHelper.getApiUrl(Session.getInstance().getApplicationContext()) + "/auth/login";
        private static final String[] allowedUrls = {
            loginUrl
        };

        @Override
        public Response intercept(Chain chain) throws IOException {

            final Settings settings = Session.getInstance().getConfig().getSettings();
            final boolean disableDataCollection;

            // A null setting counts as collection allowed.
            if (settings.getDisableDataCollection() != null) {
                disableDataCollection = settings.getDisableDataCollection();
            } else {
                disableDataCollection = false;
            }
            // Only POST is blocked; GET and other methods pass through even while collection is
            // disabled.
            final boolean isPost = chain.request().method().toLowerCase().equals("post");
            final boolean isAllowedUrl = ArrayUtils.contains(allowedUrls, chain.request().url().toString());

            final Response response;

            // A blocked call never reaches the network: a synthetic response with status 480 and a
            // plain-text body takes its place, and callers see it like any server reply.
            if (disableDataCollection && isPost && !isAllowedUrl) {
                ResponseBody body = ResponseBody.create(MediaType.parse("text/plain"), DATA_COLLECTION_DISABLED_MSG);
                response = new Response.Builder()
                        .code(SC_DATA_COLLECTION_DISABLED)
                        .protocol(Protocol.HTTP_2)
                        .message(DATA_COLLECTION_DISABLED_MSG)
                        .body(body)
                        .request(chain.request())
                        .build();

            } else {
                response = chain.proceed(chain.request());
            }

            return response;

        }

    }

}
