/*
 * Holds name data that OrderInfo returns through getS_info: avatar, name and nick strings, each
 * null until set and returned unchanged, plus given and family name fields.
 */
package com.zalnolor.callcallTeacher.entity;

public class S_info {
	
	String avatar;
	String name;
	String nick;
	String given_name;
	String family_name;

	public S_info() {
		
	}
	
	public void setAvatar(String value) {
		this.avatar = value;
	}
	
	public String getAvatar() {
		return this.avatar;
	}
	
	public void setName(String value) {
		this.name = value;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setNick(String value) {
		this.nick = value;
	}
	
	public String getNick() {
		return this.nick;
	}
}
