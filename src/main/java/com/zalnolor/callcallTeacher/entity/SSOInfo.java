/*
 * Holds single-sign-on account data: avatar, openid, token, nickname, expiry and SSO type, all
 * Strings with plain getters and setters.
 */
package com.zalnolor.callcallTeacher.entity;

public class SSOInfo {

	String mAvatar;
	String mOpenid;
	String mToken;
	String mNick;
	String mExpire;
	String mSSOType;
	
	public SSOInfo() {
		
	}
	
	public void setAvatar(String value) {
		this.mAvatar = value;
	}
	
	public String getAvatar() {
		return this.mAvatar;
	}
	
	public void setOpenid(String value) {
		this.mOpenid = value;
	}
	
	public String getOpenid() {
		return this.mOpenid;
	}
	
	public void setToken(String value) {
		this.mToken = value;
	}
	
	public String getToken() {
		return this.mToken;
	}
	
	public void setNick(String value) {
		this.mNick = value;
	}
	
	public String getNick() {
		return this.mNick;
	}
	
	/**
	 * Expiry is kept as a String; nothing here parses or checks it.
	 */
	public void setExpire(String value) {
		this.mExpire = value;
	}
	
	public String getExpire() {
		return this.mExpire;
	}
	
	public void setSSOType(String value) {
		this.mSSOType = value;
	}
	
	public String getSSOType() {
		return this.mSSOType;
	}
}
