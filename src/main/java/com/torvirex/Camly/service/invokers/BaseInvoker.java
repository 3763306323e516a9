/*
 * Base for every request class here. A subclass calls executeGet or executePost with an endpoint
 * and parameters, and execute builds a fresh AsyncHttpClient with this object as its response
 * handler. The library then calls onSuccess or onFailure, and onSuccess has the subclass turn the
 * bytes into an HttpResponse through parseResponse. Each outcome reaches the listener through
 * onDataLoad as a data and error pair. Nothing is delivered once cancel has set isCanceled, and
 * offline or setup failures come back as status 0 on the main thread.
 */
package com.torvirex.Camly.service.invokers;

import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.service.errors.ResponseCodeError;
import com.torvirex.Camly.service.errors.ResponseDataIsNull;
import com.torvirex.Camly.service.errors.ResponseError;
import com.torvirex.Camly.service.errors.ResponseIsNull;
import com.torvirex.Camly.service.errors.ResponseParseError;
import com.torvirex.Camly.service.model.HttpResponse;
import com.torvirex.Camly.utils.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.util.Locale;

public abstract class BaseInvoker<T> extends AsyncHttpResponseHandler {

    private static final String TAG = BaseInvoker.class.getSimpleName();
    /**
     * Timeout in milliseconds passed to setTimeout; 20 * 1000 is 20 seconds.
     */
    private static final int TIMEOUT_BASE = 20 * 1000;

    protected enum RequestType {
        post,
        get
    }

    private ApiListener<T> listener;
    protected Context context;
    private AsyncHttpClient httpClient;
    /**
     * Set only by cancel and never cleared, so a canceled invoker refuses new requests and drops
     * late results.
     */
    private boolean isCanceled;
    /**
     * Base address that relative endpoints are appended to in execute.
     */
    private String serverUrl;
    /**
     * Cookies kept across app runs and shared by every client this invoker builds, since
     * getHttpClient creates a new client per request.
     */
    private PersistentCookieStore cookieStore;

    public BaseInvoker(Context context, ApiListener<T> listener) {
        this.context = context;
        this.listener = listener;

        try {
            // A system property overrides the resource value. If reading either throws, the catch
            // falls back to a built-in address.
            this.serverUrl = System.getProperty("camly.server_url", getContext().getString(R.string.server_url));
        } catch (Throwable e) {
            this.serverUrl = "http://api.app.example/api/";
            e.printStackTrace();
        }

        cookieStore = new PersistentCookieStore(this.context);
    }

    //заполняет данные
    protected abstract HttpResponse<T> parseResponse(byte[] responseData);

    /**
     * Runs one request without throwing to the caller, since every failure path ends in onFailure
     * posted to the main looper. Example: after cancel, the IllegalStateException is caught and
     * onFailure is posted, and onDataLoad then drops it because isCanceled is true.
     */
    private void execute(final String url, RequestParams params, final RequestType requestType) {
        try {
            if (isCanceled)
                throw new IllegalStateException("Invoker is canceled");

            // An empty url is only logged; execution continues.
            if (TextUtils.isEmpty(url))
                Log.w(TAG, "url is null");

            // Null params become an empty set, so callers such as getNews may pass null.
            if (params == null)
                params = new RequestParams();

            // Offline requests never reach the network. The failure is posted rather than called
            // directly, so the listener runs on the main thread after execute has returned.
            if (!isOnline()) {
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        onFailure(0, null, null, new IOException("no internet connection"));
                    }
                });
                return;
            }

            // Kept in a field so cancelRequest can shut down this client's connections.
            httpClient = getHttpClient();

            String correctUrl = url;
            // Endpoints not starting with http in any letter case are relative, so "ad.track"
            // becomes serverUrl followed by "ad.track". A full address is sent unchanged.
            if (!correctUrl.toLowerCase().startsWith("http"))
                correctUrl = serverUrl + correctUrl;

            // Passing this as the handler makes the library call this object's onSuccess or
            // onFailure when the request ends.
            if (requestType == RequestType.post) {
                httpClient.post(correctUrl, params, this);
            } else if (requestType == RequestType.get) {
                httpClient.get(correctUrl, params, this);
            } else {
                throw new IllegalArgumentException("unknown requestType");
            }

        } catch (final Throwable e) {
            e.printStackTrace();
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Status 0 and null headers mark a failure that happened before any
                        // response, with the cause wrapped in an IOException. The inner catch
                        // keeps a throwing listener from crashing the main thread.
                        onFailure(0, null, null, new IOException(e));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    //проверка интернет соединения
    private boolean isOnline() {
        // Online means an active network that reports both connected and available; no active
        // network counts as offline.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected() && netInfo.isAvailable());
    }


    /**
     * Single exit to the listener. Results are dropped after cancel, and with a null listener they
     * are simply discarded.
     */
    private void onDataLoad(T data, Throwable e) {
        if (isCanceled)
            return;
        if (listener != null)
            listener.onDataLoad(data, e);
    }

    /**
     * Only marks the invoker. A request already sent goes on, but its result is not delivered, and
     * later execute calls end in onFailure.
     */
    public void cancel() {
        isCanceled = true;
    }

    /**
     * Closes expired connections, shuts down the connection manager and cancels requests tied to
     * the context. context is cleared only afterwards because cancelRequests needs it. Later
     * requests on this invoker end in onFailure, since execute reads context.
     */
    public void cancelRequest() {
        try {
            if (httpClient != null) {
                this.httpClient.getHttpClient().getConnectionManager().closeExpiredConnections();
                this.httpClient.getHttpClient().getConnectionManager().shutdown();
                this.httpClient.cancelRequests(context, true);
            }
        } catch (Throwable e) {
            Log.e(TAG, e.toString(), e);
        }

        context = null;
    }

    void executeGet(String url, RequestParams params) {
        execute(url, params, RequestType.get);
    }

    void executePost(String url, RequestParams params) {
        execute(url, params, RequestType.post);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Builds a new client for each request. It shares the invoker's cookie store and adds identity
     * headers and the 20 second timeout.
     */
    protected AsyncHttpClient getHttpClient() {
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.setCookieStore(cookieStore);

        String userAgentAppName = context.getString(R.string.app_name_for_useragent);
        String appVersion = Utils.getApplicationVersion(context);
        int appVersionCode = Utils.getApplicationVersionCode(context);
        String osVersion = Build.VERSION.RELEASE;
        String device = Build.MODEL;
        Rect dsize = Utils.getDisplaySize(context);
        String deviceDisplaySize = dsize.width() + "x" + dsize.height();
        String locale = Utils.getLocale();

        // Example: name "App", version "1.2", code 12, Android "10", model "X", a 1080 by 1920
        // display and locale "en_US" give "App 1.2 (12) (Android; Android 10; X; 1080x1920;
        // en_US)".
        String userAgent = String.format("%s %s (%s) (Android; Android %s; %s; %s; %s)", userAgentAppName, appVersion, appVersionCode, osVersion, device, deviceDisplaySize, locale);
        asyncHttpClient.getHttpClient().getParams().setParameter("http.useragent", userAgent);

        asyncHttpClient.addHeader("Accept-Language", Locale.getDefault().getLanguage());
        asyncHttpClient.addHeader("X-App-Id", context.getString(R.string.x_app_id));
        asyncHttpClient.addHeader("X-App-Version", appVersion);
        asyncHttpClient.addHeader("X-App-Language", locale);
        // Device id and subscription state come from InitDI; pro is "1" when a subscription is
        // purchased and "0" otherwise.
        asyncHttpClient.addHeader("uid", InitDI.Companion.injectSettingsApp().getDeviceId());
        asyncHttpClient.addHeader("pro", InitDI.Companion.injectSubscriptionManagerHelper().isSubscriptionPurchased() ? "1": "0");

        asyncHttpClient.setTimeout(TIMEOUT_BASE);

        try {
            String proxyHost = System.getProperty("http.proxyHost");
            String proxyPortString = System.getProperty("http.proxyPort");
            // A proxy is set only when the port parses to a number above 0 and a host is given. A
            // non-numeric port throws inside the try, and the client is then used without a proxy.
            if (!TextUtils.isEmpty(proxyPortString)) {
                int proxyPort = Integer.parseInt(proxyPortString);
                if (!TextUtils.isEmpty(proxyHost) && proxyPort > 0)
                    asyncHttpClient.setProxy(proxyHost, proxyPort);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return asyncHttpClient;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseData, Throwable e) {
        onDataLoad(null, e);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseData) {
        if (isCanceled)
            return;

        if (statusCode != 200) {
            onDataLoad(null, new ResponseCodeError(statusCode, "statusCode = " + statusCode));
            return;
        }

        HttpResponse<T> data;
        try {
            data = parseResponse(responseData);
        } catch (Throwable e) {
            // On API level FROYO or older the parse error is created without its cause.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                onDataLoad(null, new ResponseParseError());
                return;
            }
            onDataLoad(null, new ResponseParseError(e));
            return;
        }

        if (data == null) {
            onDataLoad(null, new ResponseIsNull("response is null"));
            return;
        }

        HttpResponse.Error error = data.getError();
        T item = data.getData();

        // An error with code 0 counts as no error. For a nonzero code, the parsed data, possibly
        // null, is still passed along with the ResponseError.
        if (error != null && error.getCode() != 0) {
            onDataLoad(item, new ResponseError(error.getMessage(), error.getCode()));
            return;
        }

        // Success needs a data part, so a reply with neither an error nor data is reported as
        // ResponseDataIsNull.
        if (item == null) {
            onDataLoad(null, new ResponseDataIsNull("Response data is null"));
            return;
        }

        onDataLoad(item, null);
    }
}
