/*
 * Response with a status code and one OfflineQuestion held in its detail field.
 */
package com.zalnolor.callcallTeacher.entity;

public class GetOfflineTopicDetailRes {
	int statusCode;
	OfflineQuestion detail;
	
	public int getStatusCode() {
		return this.statusCode;
	}
	
	public OfflineQuestion getDetail() {
		return detail;
	}
}
