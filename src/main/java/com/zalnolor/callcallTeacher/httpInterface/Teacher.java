/*
 * Describes one teacher entry with nick, phone, t_id, user type and a nested UserInfo, each copied
 * straight in and out by its accessor.
 */
package com.zalnolor.callcallTeacher.httpInterface;

public class Teacher {
	
	String nick;
	String phone;
	String t_id;
	UserInfo userInfo;
	String userType;

	public void setNick(String value){
		nick = value;
	}
	public String getNick(){
		return nick;
	}
	public void setPhone(String value){
		phone = value;
	}
	public String getPhone(){
		return phone;
	}
	public void setUserInfo(UserInfo value){
		userInfo = value;
	}
	public UserInfo getUserInfo(){
		return userInfo;
	}
	public void setUserType(String value){
		userType = value;
	}
	public String getUserType(){
		return userType;
	}
	/**
	 * setTid and getTid use the field t_id, so the bean property name tid differs from the field
	 * name.
	 */
	public void setTid(String value){
		t_id = value;
	}
	public String getTid(){
		return t_id;
	}
}
