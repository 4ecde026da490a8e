/*
 * Result of creating an order: an int status code, 0 until set, and the new order's id kept in
 * o_id.
 */
package com.zalnolor.callcallTeacher.entity;

public class GenOrderRes {
	
	int statusCode;
	String o_id;
	
	public GenOrderRes() {
		
	}
	
	public void setStatusCode(int value) {
		this.statusCode = value;
	}
	
	public int getStatusCode() {
		return this.statusCode;
	}
	
	public void setOId(String value) {
		this.o_id = value;
	}
	
	public String getOId() {
		return this.o_id;
	}
}
