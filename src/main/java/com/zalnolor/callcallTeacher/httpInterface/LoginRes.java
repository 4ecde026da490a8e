/*
 * Holds a status code, a user id, an auth sign, a nick and a nested UserInfo. Each field is a
 * plain slot written by its setter; an unset statusCode reads 0 and unset references read null.
 */
package com.zalnolor.callcallTeacher.httpInterface;

public class LoginRes {
	int statusCode;
	String userID;
	/**
	 * authSign is kept and returned unchanged; nothing here checks it or derives it.
	 */
	String authSign;
	UserInfo userInfo;
	String nick;
	
	public void setStatusCode(int code){
		statusCode = code;
	}
	
	public int getStatusCode(){
		return statusCode;
	}
	
	public void setUserID(String value){
		userID = value;
	}
	
	public String getUserID(){
		return userID;
	}
	
	public void setAuthSign(String value){
		authSign = value;
	}
	
	public String getAuthSign(){
		return authSign;
	}
	
	public void setUserInfo(UserInfo value){
		userInfo = value;
	}
	
	public UserInfo getUserInfo(){
		return userInfo;
	}
	
	public void setNick(String value){
		nick = value;
	}
	public String getNick(){
		return nick;
	}

}
