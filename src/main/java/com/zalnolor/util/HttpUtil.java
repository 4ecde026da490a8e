package com.zalnolor.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.HttpEntity;

/**
 * One shared AsyncHttpClient for every request of the app. The callbacks run on the Looper of
 * the thread that created the response handler (the UI thread for the screens).
 */
public final class HttpUtil {

    private static final AsyncHttpClient sClient = new AsyncHttpClient();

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
