/*
 * Holds a teacher id and name behind package-private accessors, so code outside the entity package
 * cannot call them.
 */
package com.zalnolor.callcallTeacher.entity;

public class WatchedTeacher {
	String t_id;
	String t_name;
	
	void setTeacherId(String t_id_){
		t_id = t_id_;
	}
	String getTeacherId(){
		return t_id;
	}
	
	void setTeacherName(String t_name_){
		t_name = t_name_;
	}
	String getTeacherName(){
		return t_name;
	}
}
