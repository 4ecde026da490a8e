/*
 * Response with a status code and one OfflineAnswer detail, exposed through getters only.
 */
package com.zalnolor.callcallTeacher.entity;

public class GetOfflineAnswerDetailRes {
	int statusCode;
	OfflineAnswer detail;
	
	public int getStatusCode() {
		return this.statusCode;
	}
	
	public OfflineAnswer getDetail() {
		return detail;
	}
}
