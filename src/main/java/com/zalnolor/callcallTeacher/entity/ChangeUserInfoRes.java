/*
 * Result of a user-info change: an int status code that defaults to 0, plus a nickname and a
 * UserInfo object, both null until set.
 */
package com.zalnolor.callcallTeacher.entity;

public class ChangeUserInfoRes {

	int statusCode;
	String nick;
	UserInfo userInfo;

	public ChangeUserInfoRes() {
		
	}

	public void setStatusCode(int code) {
		this.statusCode = code;
	}

	public int getStatusCode() {
		return this.statusCode;
	}

	public void setNick(String value) {
		this.nick = value;
	}

	public String getNick() {
		return this.nick;
	}

	public void setUserInfo(UserInfo value) {
		userInfo = value;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}
}
