/*
 * Hosts a WebView that loads the URL passed in the intent, keeps link navigation inside the view
 * and copies each page's title into the title bar. The back icon and the system back key share
 * onBackPressed, which steps back through the page history before it leaves the screen. The
 * optional right text gives a way out that skips that history.
 */
package com.zalnolor.callcallTeacher.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.umeng.UmengStatistics;

/**
 * Shows the page at the TAG_URL extra, titled with the page's title. Back goes back in the page's
 * history first; TAG_SHOW_TITLE_RIGHT_TEXT shows a close text that leaves at once.
 */
public class CommonWebActivity extends BSActivity {
    RelativeLayout titleLayout;
    TextView titleText;
    WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_web);

        titleLayout = (RelativeLayout)findViewById(R.id.titleLayout);
        ImageView back_icon = (ImageView)titleLayout.findViewById(R.id.left_icon);
        back_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routed through onBackPressed so the icon walks the page history exactly like the
                // back key.
                CommonWebActivity.this.onBackPressed();
            }
        });
        titleText = (TextView)titleLayout.findViewById(R.id.text);

        if (getIntent().getBooleanExtra("TAG_SHOW_TITLE_RIGHT_TEXT", false)) {
            TextView right_text = (TextView)titleLayout.findViewById(R.id.right_text);
            right_text.setVisibility(View.VISIBLE);
            right_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommonWebActivity.this.finish();
                }
            });
        }

        mWebView = (WebView)findViewById(R.id.web_view);
        // Links open in this screen rather than in a browser.
        mWebView.setWebViewClient(new WebViewClient());
        // The WebChromeClient given here sets the title text every time a loaded page reports its
        // title.
        UmengStatistics.MobclickAgentJSInterface(this, mWebView, new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                titleText.setText(title);
            }
        });
        mWebView.loadUrl(getIntent().getStringExtra("TAG_URL"));
    }

    @Override
    public void onBackPressed() {
        // canGoBack is true only when the WebView holds an earlier history entry.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
