/*
 * Result of the shared-code request: a status code and the list of invitation codes.
 */
package com.zalnolor.callcallTeacher.entity;

import java.util.List;

public class GetSharedCodeRes {
	int statusCode;
	List<String> invitation_code;
	
	public int getStatusCode() {
		return this.statusCode;
	}
	
	public List<String> getInvitationCode() {
		return this.invitation_code;
	}
}
