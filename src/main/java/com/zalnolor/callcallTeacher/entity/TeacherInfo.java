/*
 * Holds a teacher's verification data: the id and certificate pictures, a verification type and
 * description, a list of grades, and three counters. Every field has a plain getter/setter pair.
 * The int counters read 0 and the others null until set.
 */
package com.zalnolor.callcallTeacher.entity;

import java.util.List;

public class TeacherInfo {
	String certificate_pic;
	List<TeacherGrade> grades;
	String id_pic;
	/**
	 * Written by setOrdersFinished and read by getOrdersFinished; note the singular field name.
	 */
	int order_finished;
	int orders_grabbed;
	int stars;
	String verify_desc;
	String verify_type;
	
	/**
	 * Keeps the given list reference as is; no copy is made.
	 */
	public void setGrades(List<TeacherGrade> grades_){
		grades = grades_;
	}
	public List<TeacherGrade> getGrades(){
		return grades;
	}
	
	public void setVerifyType(String verify_type_){
		verify_type = verify_type_;
	}
	public String getVerifyType(){
		return verify_type;
	}
	
	public void setIdPic(String id_pic_){
		id_pic = id_pic_;
	}
	public String getIdPic(){
		return id_pic;
	}
	
	public void setCertificatePic(String certificate_pic_){
		certificate_pic = certificate_pic_;
	}
	public String getCertificatePic(){
		return certificate_pic;
	}
	
	public void setVerifyDesc(String verify_desc_){
		verify_desc = verify_desc_;
	}
	public String getVerifyDesc(){
		return verify_desc;
	}
	
	public void setOrdersGrabbed(int orders_grabbed_){
		orders_grabbed = orders_grabbed_;
	}
	public int getOrdersGrabbed(){
		return orders_grabbed;
	}
	
	public void setOrdersFinished(int order_finished_){
		order_finished = order_finished_;
	}
	public int getOrdersFinished(){
		return order_finished;
	}
	
	public void setStars(int stars_){
		stars = stars_;
	}
	public int getStars(){
		return stars;
	}
}
