/*
 * Wraps a list of invitation code strings; its accessors are package-private, so only code in this
 * package can call them.
 */
package com.zalnolor.callcallTeacher.entity;

import java.util.List;

public class ExtInfo {
	
	List<String> invitation_code;
	
	void setInvitationCode(List<String> value) {
		this.invitation_code = value;
	}
	
	List<String> getInvitationCode() {
		return this.invitation_code;
	}
 	
}
