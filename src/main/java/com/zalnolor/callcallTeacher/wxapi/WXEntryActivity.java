/*
 * Inherits all behaviour from the library's WXCallbackActivity and adds nothing of its own.
 */
package com.zalnolor.callcallTeacher.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity{
}
