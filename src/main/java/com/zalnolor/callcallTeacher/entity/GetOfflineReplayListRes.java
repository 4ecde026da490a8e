/*
 * Response with a status code and a list of OfflineReply entries; getOfflineReplayList returns
 * that list field.
 */
package com.zalnolor.callcallTeacher.entity;

import java.util.List;

public class GetOfflineReplayListRes {
	int statusCode;
	List<OfflineReply> list;
	
	public int getStatusCode() {
		return this.statusCode;
	}
	
	public List<OfflineReply> getOfflineReplayList() {
		return list;
	}
}
