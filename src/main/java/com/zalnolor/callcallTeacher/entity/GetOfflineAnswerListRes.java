/*
 * Response with a status code and a list of OfflineAnswer entries, readable through getters only.
 */
package com.zalnolor.callcallTeacher.entity;

import java.util.List;

public class GetOfflineAnswerListRes {
	int statusCode;
	List<OfflineAnswer> list; // 对象数组
	
	public int getStatusCode() {
		return this.statusCode;
	}
	
	public List<OfflineAnswer> getOfflineAnswerList() {
		return list;
	}
}
