package com.zalnolor.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * One shared AsyncHttpClient for every request of the app. The callbacks run on the Looper of
 * the thread that created the response handler (the UI thread for the screens).
 */
public final class HttpUtil {

    private static final AsyncHttpClient sClient = new AsyncHttpClient() {
        /** Each request gets its own context over the shared one: in one context, requests running
         *  at once overwrite each other's connection, and one then fails with "Connection has been shut down". */
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
                HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler,
                Context context) {
            return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
                    responseHandler, context);
        }
    };

    private HttpUtil() {
    }

    public static void post(Context context, String url, HttpEntity entity, String contentType,
                            ResponseHandlerInterface responseHandler) {
        sClient.post(context, url, entity, contentType, responseHandler);
    }

    public static void post(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        sClient.post(url, params, responseHandler);
    }

    public static void get(String url, ResponseHandlerInterface responseHandler) {
        sClient.get(url, responseHandler);
    }
}
