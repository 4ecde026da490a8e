/*
 * Wraps a list of invitation codes. Its accessors are package-private, so only code in this
 * package can call them.
 */
package com.zalnolor.callcallTeacher.httpInterface;

import java.util.List;

public class ExtInfo {
	List<String> invitation_code;
	void setInvitationCode(List<String> value){
		invitation_code = value;
	}
	List<String> getInvitationCode(){
		return invitation_code;
	}
}
