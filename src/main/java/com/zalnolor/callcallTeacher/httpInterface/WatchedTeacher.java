/*
 * Pairs t_id with t_name through package-private accessors, so only code in this package can read
 * or set them.
 */
package com.zalnolor.callcallTeacher.httpInterface;

public class WatchedTeacher {
	String t_id;
	String t_name;
	
	void setTeacherId(String value){
		t_id = value;
	}
	String getTeacherId(){
		return t_id;
	}
	void setTeacherName(String value){
		t_name = value;
	}
	String getTeacherName(){
		return t_name;
	}

}
