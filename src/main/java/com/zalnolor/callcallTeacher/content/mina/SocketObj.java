/*
 * Pairs an action string with one Content payload; both start null and are stored and returned as
 * given.
 */
package com.zalnolor.callcallTeacher.content.mina;

public class SocketObj {

	String action;
	Content content;
	
	public SocketObj(){}

	public void setAction(String s) {
		this.action = s;	
	}
	
	public String getAction() {
		return this.action;
	}
	
	public void setContent(Content c) {
		this.content = c;
	}
	
	public Content getContent() {
		return this.content;
	}
}
