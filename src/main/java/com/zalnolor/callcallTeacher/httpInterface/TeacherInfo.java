/*
 * Holds verification data (type, picture references, description), two order counters, a star
 * score and a list of TeacherGrade entries. All setters store values as given, with no range check
 * on the ints, which read 0 until set.
 */
package com.zalnolor.callcallTeacher.httpInterface;

import java.util.List;

public class TeacherInfo {
	String verify_type;
	String id_pic;
	String certificate_pic;
	String verify_desc;
	int orders_grabbed;
	/**
	 * The field is order_finished, while its accessors say OrdersFinished, and orders_grabbed maps
	 * to OrdersGrabbed. Field-based and bean-based bindings therefore use different names here.
	 */
	int order_finished;
	/**
	 * stars is an int here but a String in OrderInfo, so any comparison between the two needs a
	 * conversion.
	 */
	int stars;
	List<TeacherGrade> grades;
	
	public void setGrades(List<TeacherGrade> value){
		grades = value;
	}
	public List<TeacherGrade> getGrades(){
		return grades;
	}
	public void setVerifyType(String value){
		verify_type = value;
	}
	public String getVerifyType(){
		return verify_type;
	}
	public void setIdPic(String value){
		id_pic = value;
	}
	public String getIdPic(){
		return id_pic;
	}
	public void setCertificatePic(String value){
		certificate_pic = value;
	}
	public String getCertificatePic(){
		return certificate_pic;
	}
	public void setVerifyDesc(String value){
		verify_desc = value;
	}
	public String getVerifyDesc(){
		return verify_desc;
	}
	public void setOrdersGrabbed(int value){
		orders_grabbed = value;
	}
	public int getOrdersGrabbed(){
		return orders_grabbed;
	}
	public void setOrdersFinished(int value){
		order_finished = value;
	}
	public int getOrdersFinished(){
		return order_finished;
	}
	public void setStars(int value){
		stars = value;
	}
	public int getStars(){
		return stars;
	}
	
}
