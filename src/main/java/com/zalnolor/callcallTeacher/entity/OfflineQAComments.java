/*
 * Holds a single private UserInfo reference with a getter and setter.
 */
package com.zalnolor.callcallTeacher.entity;

public class OfflineQAComments {
	
	private UserInfo mUserInfo;
	
	public void setUserInfo(UserInfo value) {
		mUserInfo = value;
	}
	
	public UserInfo getUserInfo() {
		return mUserInfo;
	}

}
