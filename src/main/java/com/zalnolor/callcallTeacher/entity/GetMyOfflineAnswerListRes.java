/*
 * Response holding a status code and a list of MyOfflineAnswer items, readable through getters
 * only.
 */
package com.zalnolor.callcallTeacher.entity;

import java.util.List;

public class GetMyOfflineAnswerListRes {
	int statusCode;
	List<MyOfflineAnswer> list; // 对象数组
	
	public int getStatusCode() {
		return this.statusCode;
	}
	
	public List<MyOfflineAnswer> getMyOfflineAnswerList() {
		return list;
	}
}
