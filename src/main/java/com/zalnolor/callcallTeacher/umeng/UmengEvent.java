/*
 * String constants whose values equal their own field names, kept together as event ids.
 */
package com.zalnolor.callcallTeacher.umeng;

/**
 * Umeng event ids.
 */
public class UmengEvent {

	public static final String user_login = "user_login";
	public static final String User_Register = "User_Register";

}
