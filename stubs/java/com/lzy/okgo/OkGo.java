// Stand-in for the OkGo HTTP library's entry point (com.lzy.okgo.OkGo), written from this app's
// callers (model/http/OkHttpUtil.java, presenter/activity/FileActivityPresenter.java). The HTTP
// work is done by okhttp3.
package com.lzy.okgo;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One shared instance. Settings made on it (timeouts, retry count, common headers) apply to every
 * request sent after the change; a request takes the values current when it is executed.
 * Callbacks are delivered on the main thread.
 */
public class OkGo {

    private static final long DEFAULT_TIMEOUT_MILLISECONDS = 60000;

    private static OkGo sInstance;

    /** Holds the connection pool and the dispatcher that cancelAll empties. */
    private final OkHttpClient mBaseClient;

    private volatile long mConnectTimeout = DEFAULT_TIMEOUT_MILLISECONDS;
    private volatile long mReadTimeout = DEFAULT_TIMEOUT_MILLISECONDS;
    private volatile long mWriteTimeout = DEFAULT_TIMEOUT_MILLISECONDS;
    private volatile CacheMode mCacheMode = CacheMode.NO_CACHE;
    private volatile int mRetryCount = 0;
    private final HttpHeaders mCommonHeaders = new HttpHeaders();

    private volatile Logger mLogger;
    private volatile Level mLogLevel;
    private volatile boolean mLogException;

    private OkGo() {
        mBaseClient = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        Logger logger = mLogger;
                        if (logger == null) {
                            return chain.proceed(request);
                        }
                        long start = System.currentTimeMillis();
                        logger.log(mLogLevel, "--> " + request.method() + " " + request.url());
                        Response response = chain.proceed(request);
                        logger.log(mLogLevel, "<-- " + response.code() + " " + request.url()
                                + " (" + (System.currentTimeMillis() - start) + "ms)");
                        return response;
                    }
                })
                .build();
    }

    public static synchronized OkGo getInstance() {
        if (sInstance == null) {
            sInstance = new OkGo();
        }
        return sInstance;
    }

    public static GetRequest get(String url) {
        return new GetRequest(url);
    }

    public static PostRequest post(String url) {
        return new PostRequest(url);
    }

    /**
     * Logs each request line and response status under the given logger name and level. With
     * isLogException, failed requests also log their exception.
     */
    public OkGo debug(String tag, Level level, boolean isLogException) {
        mLogLevel = level;
        mLogException = isLogException;
        mLogger = Logger.getLogger(tag);
        return this;
    }

    public OkGo setConnectTimeout(long connectTimeout) {
        mConnectTimeout = connectTimeout;
        return this;
    }

    public OkGo setReadTimeOut(long readTimeOut) {
        mReadTimeout = readTimeOut;
        return this;
    }

    public OkGo setWriteTimeOut(long writeTimeout) {
        mWriteTimeout = writeTimeout;
        return this;
    }

    public OkGo setCacheMode(CacheMode cacheMode) {
        mCacheMode = cacheMode;
        return this;
    }

    public CacheMode getCacheMode() {
        return mCacheMode;
    }

    /**
     * How many times a request that failed on the network (not on an HTTP status) is sent again
     * before onError.
     */
    public OkGo setRetryCount(int retryCount) {
        mRetryCount = retryCount;
        return this;
    }

    public int getRetryCount() {
        return mRetryCount;
    }

    /**
     * Headers sent with every later request.
     */
    public OkGo addCommonHeaders(HttpHeaders headers) {
        synchronized (mCommonHeaders) {
            for (Map.Entry<String, String> entry : headers.getHeaders().entrySet()) {
                mCommonHeaders.put(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    /**
     * Copies the common headers onto a request being built.
     */
    public void applyCommonHeaders(Request.Builder builder) {
        synchronized (mCommonHeaders) {
            for (Map.Entry<String, String> entry : mCommonHeaders.getHeaders().entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * A client with the timeouts set now. It shares the connection pool and dispatcher of the
     * base client, so cancelAll reaches its calls.
     */
    public OkHttpClient getOkHttpClient() {
        return mBaseClient.newBuilder()
                .connectTimeout(mConnectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(mReadTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(mWriteTimeout, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Cancels every queued and running request sent through this instance. Cancelled requests
     * call neither onSuccess nor onError.
     */
    public void cancelAll() {
        mBaseClient.dispatcher().cancelAll();
    }

    /**
     * Handler on the main thread, where every callback runs.
     */
    public Handler getDelivery() {
        return new Handler(Looper.getMainLooper());
    }

    public void logException(String what, Exception e) {
        Logger logger = mLogger;
        if (logger != null && mLogException) {
            logger.log(mLogLevel, what + ": " + e);
        }
    }
}
