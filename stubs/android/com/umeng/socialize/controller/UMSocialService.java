// Stand-in for Umeng social's com.umeng.socialize.controller.UMSocialService: the app only declares a field of this type.
package com.umeng.socialize.controller;

public interface UMSocialService {
}
