/*
 * Carries only an int status code, read-only and 0 unless assigned in this package.
 */
package com.zalnolor.callcallTeacher.entity;

public class RequestStatusCode {
	
	int statusCode;
	
	public RequestStatusCode() {
		
	}
	
	public int getStatusCode() {
		return statusCode;
	}

}
