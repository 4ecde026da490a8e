/*
 * Plain data holder for a teacher record: a nickname, a phone, an id, a nested UserInfo and a
 * user-type string. Each is read and written through one getter/setter pair with no checks, and
 * fields stay null until set.
 */
package com.zalnolor.callcallTeacher.entity;

public class Teacher {
	String nick;
	String phone;
	String t_id;
	UserInfo userInfo;
	String userType;
	
	public void setNick(String nick_){
		nick = nick_;
	}
	public String getNick(){
		return nick;
	}
	
	public void setPhone(String phone_){
		phone = phone_;
	}
	public String getPhone(){
		return phone;
	}
	
	public void setUserInfo(UserInfo userInfo_){
		userInfo = userInfo_;
	}
	public UserInfo getUserInfo(){
		return userInfo;
	}
	
	public void setUserType(String userType_){
		userType = userType_;
	}
	public String getUserType(){
		return userType;
	}
	
	/**
	 * The Tid accessors read and write the t_id field.
	 */
	public void setTid(String tid_){
		t_id = tid_;
	}
	public String getTid(){
		return t_id;
	}
}
