// Stand-in for the OkGo HTTP library's request base (com.lzy.okgo.request.BaseRequest), written
// from this app's callers. The HTTP work is done by okhttp3.
package com.lzy.okgo.request;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.AbsCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * R is the concrete request type, so tag and cacheMode keep the chain on it (PostRequest keeps
 * upBytes reachable).
 */
public abstract class BaseRequest<R extends BaseRequest<R>> {

    protected final String mUrl;
    protected Object mTag;
    protected CacheMode mCacheMode;

    protected BaseRequest(String url) {
        mUrl = url;
        mCacheMode = OkGo.getInstance().getCacheMode();
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        mTag = tag;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R cacheMode(CacheMode cacheMode) {
        mCacheMode = cacheMode;
        return (R) this;
    }

    public String getUrl() {
        return mUrl;
    }

    /** The body to send, or null for a request without one. */
    protected abstract RequestBody generateRequestBody();

    protected abstract String getMethod();

    /**
     * Builds the okhttp3 request with the common headers. okhttp3 trims leading and trailing
     * whitespace from the URL, so "http://host:8080/ctrl " goes to path /ctrl. A URL that cannot
     * be parsed (such as "") throws IllegalArgumentException.
     */
    public Request generateRequest() {
        Request.Builder builder = new Request.Builder().url(mUrl);
        OkGo.getInstance().applyCommonHeaders(builder);
        builder.method(getMethod(), generateRequestBody());
        if (mTag != null) {
            builder.tag(mTag);
        }
        return builder.build();
    }

    /**
     * Sends the request in the background. The result reaches the callback on the main thread:
     * onSuccess for a 2xx reply whose body converted, otherwise onError (network failure after
     * the retries, an HTTP error status, a body that failed to convert, or a URL that cannot be
     * parsed). A cancelled request reports nothing.
     */
    public <T> void execute(final AbsCallback<T> callback) {
        final OkGo okGo = OkGo.getInstance();
        Request request;
        try {
            request = generateRequest();
        } catch (IllegalArgumentException e) {
            deliverError(callback, null, null, e);
            return;
        }
        final int retryCount = okGo.getRetryCount();
        okGo.getOkHttpClient().newCall(request).enqueue(new Callback() {
            private int mRetried = 0;

            @Override
            public void onFailure(Call call, IOException e) {
                if (call.isCanceled()) {
                    return;
                }
                if (mRetried < retryCount) {
                    mRetried++;
                    call.clone().enqueue(this);
                    return;
                }
                deliverError(callback, call, null, e);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                try {
                    if (!response.isSuccessful()) {
                        deliverError(callback, call, response,
                                new IOException("HTTP " + response.code() + " " + response.message()));
                        return;
                    }
                    final T data = callback.convertResponse(call, response);
                    okGo.getDelivery().post(new Runnable() {
                        @Override
                        public void run() {
                            if (!call.isCanceled()) {
                                callback.onSuccess(data, call, response,
                                        callback.getDeviceId(), callback.getSendCmd());
                            }
                        }
                    });
                } catch (Exception e) {
                    if (!call.isCanceled()) {
                        deliverError(callback, call, response, e);
                    }
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void deliverError(final AbsCallback<?> callback, final Call call,
                                     final Response response, final Exception e) {
        OkGo okGo = OkGo.getInstance();
        okGo.logException("request failed", e);
        okGo.getDelivery().post(new Runnable() {
            @Override
            public void run() {
                if (call == null || !call.isCanceled()) {
                    callback.onError(call, response, e);
                }
            }
        });
    }
}
