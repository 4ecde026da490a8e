// Stand-in for Umeng social's com.umeng.socialize.controller.UMServiceFactory: a service that keeps
// the share content set on it and, having no share board, only logs it on openShare.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.util.Log;

public class UMServiceFactory {

    private UMServiceFactory() {
    }

    public static UMSocialService getUMSocialService(final String descriptor) {
        return new UMSocialService() {
            private String mContent;

            @Override
            public void setShareContent(String content) {
                mContent = content;
            }

            @Override
            public void openShare(Activity activity, boolean forceLogin) {
                Log.d("UMSocialService(stub)", "openShare " + descriptor + ": " + mContent);
            }
        };
    }
}
