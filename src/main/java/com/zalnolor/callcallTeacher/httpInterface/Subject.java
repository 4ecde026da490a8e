/*
 * Wraps a single subject string, so each entry in a list of subjects carries one named field.
 */
package com.zalnolor.callcallTeacher.httpInterface;

public class Subject {
	String  subject;
	public void setSubject(String value){
		subject = value;
	}
	public String getSubject(){
		return subject;
	}
}
