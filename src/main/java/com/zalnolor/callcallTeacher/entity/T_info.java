package com.zalnolor.callcallTeacher.entity;

/**
 * The teacher of an order, as the order detail gives it.
 */
public class T_info {

	String avatar;
	String name;
	String nick;

	public String getAvatar() {
		return this.avatar;
	}
}
