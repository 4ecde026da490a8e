/*
 * Holds avatar and name with public accessors, beside family_name, given_name and nick fields that
 * stay package-private.
 */
package com.zalnolor.callcallTeacher.httpInterface;

public class S_info {
	String avatar;
	String family_name;
	String given_name;
	String name;
	String nick;

	public void setAvatar(String value){
		avatar = value;
	}
	public String getAvatar(){
		return avatar;
	}
	public void setName(String value){
		name = value;
	}
	public String getName(){
		return name;
	}

}
