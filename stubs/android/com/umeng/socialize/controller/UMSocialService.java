// Stand-in for Umeng social's com.umeng.socialize.controller.UMSocialService: only what ShareActivity
// calls (BindPhoneActivity only declares a field of this type).
package com.umeng.socialize.controller;

import android.app.Activity;

public interface UMSocialService {
    void setShareContent(String content);

    void openShare(Activity activity, boolean forceLogin);
}
