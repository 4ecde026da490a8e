/*
 * Carries three id strings, o_id, s_id and t_id, each with its own setter and getter. Nothing
 * checks or links them, and each stays null until set.
 */
package com.zalnolor.callcallTeacher.entity;

public class buildContent {
	String o_id;
	String s_id;
	String t_id;
	public void setO_Id(String o){
		o_id = o;
	}
	public void setS_Id(String s){
		s_id = s;
	}
	public void setT_Id(String t){
		t_id = t;
	}
	public String getO_Id(){
		return o_id;
	}
	public String getT_Id(){
		return t_id;
	}
	public String getS_Id(){
		return s_id;
	}
}
