/*
 * Result of creating an order: an int status code, which reads 0 until set, and the o_id string,
 * which reads null until set.
 */
package com.zalnolor.callcallTeacher.httpInterface;

public class GenOrderRes {

	int statusCode;
	String o_id;
	
	public void setStatusCode(int value){
		statusCode = value;
	}
	public int getStatusCode(){
		return statusCode;
	}
	public void setOId(String value){
		o_id = value;
	}
	public String getOId(){
		return o_id;
	}
}
