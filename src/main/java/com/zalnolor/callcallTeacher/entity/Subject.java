/*
 * Wraps one subject name string with a plain getter and setter.
 */
package com.zalnolor.callcallTeacher.entity;

public class Subject {
	String subject;
	 
	public Subject() {
		
	}
	
	public void setSubject(String value) {
		this.subject = value;
	}
	
	public String getSubject() {
		return this.subject;
	}
}
