/*
 * Login result: an int status code, phone, user id, auth sign, a UserInfo, nickname and a
 * has-password flag, all with plain getters and setters.
 */
package com.zalnolor.callcallTeacher.entity;

public class LoginRes {
	
	

	int statusCode; 
	String phone;
	String userID;
	String authSign;
	UserInfo userInfo;
	String nick;
	boolean has_passwd;
	
	public LoginRes() {
		
	}
	
	/**
	 * The code starts at 0, so a result that is never given one reads 0.
	 */
	public void setStatusCode(int code) {
		this.statusCode = code;
	}
	
	public int getStatusCode() {
		return this.statusCode;
	}
	
	public void setPhone(String value) {
		this.phone = value;
	}
	
	public String getPhone() {
		return this.phone;
	}
	
	public void setUserID(String value) {
		this.userID = value;
	}
	
	public String getUserID() {
		return this.userID;
	}
	
	public void setAuthSign(String value) {
		this.authSign = value;
	}
	
	public String getAuthSign() {
		return this.authSign;
	}
	
	public void setUserInfo(UserInfo value) {
		this.userInfo = value;
	}
	
	public UserInfo getUserInfo() {
		return userInfo;
	}
	
	public void setNick(String value) {
		nick = value;
	}
	
	public String getNick() {
		return nick;
	}

	/**
	 * Reads has_passwd, which is false until setHasPassword is called, so an unset result reports
	 * no password.
	 */
	public boolean getHasPassword(){
		return has_passwd;
	}

	public void setHasPassword(boolean hasPassword) {
		this.has_passwd = hasPassword;
	}
}
