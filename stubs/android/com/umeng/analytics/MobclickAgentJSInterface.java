// Stand-in for Umeng analytics' com.umeng.analytics.MobclickAgentJSInterface: no JS bridge, no reporting;
// a chrome client passed in is still installed on the WebView, as the real one would (it wraps it).
package com.umeng.analytics;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class MobclickAgentJSInterface {

    public MobclickAgentJSInterface(Context context, WebView webView) {
        this(context, webView, null);
    }

    public MobclickAgentJSInterface(Context context, WebView webView, WebChromeClient chromeClient) {
        if (webView != null && chromeClient != null) {
            webView.setWebChromeClient(chromeClient);
        }
    }
}
