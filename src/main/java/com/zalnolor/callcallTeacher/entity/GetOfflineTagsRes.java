/*
 * Response with a status code and a list of tag strings, returned by getOfflineTags.
 */
package com.zalnolor.callcallTeacher.entity;

import java.util.List;

public class GetOfflineTagsRes {
	int statusCode;
	List<String> tags;
	
	public int getStatusCode() {
		return this.statusCode;
	}
	
	public List<String> getOfflineTags() {
		return tags;
	}
}
