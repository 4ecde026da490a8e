/*
 * Carries one chat message's fields, wrapped by SocketObj: sender and receiver ids, text, avatar,
 * time, side, kind, a media list, order id, message id and image status. Every field except the
 * list is a String, starts null, and is only read or written through plain getters and setters
 * with no checks or conversions, so any value, including null or empty, is kept as given.
 */
package com.zalnolor.callcallTeacher.content.mina;

import java.util.ArrayList;

public class Content {
    String msg;
    String logo;
    String from;
    String to;
    String time; // 时间刻度
    String orientation; // 0：左，1：右
    String type; // string: 文字消息，arr：非文字消息组合
    ArrayList<String> list; // 图文语音集合
    String o_id; // orderid
	String msgid; // messageid
	String status; // 图片状态
    
	public Content(){}
	
	public void setFrom(String id) {
		this.from = id;
	}
	 
	public String getFrom() {
		return this.from;
	}
	
	public void setType(String t) {
		this.type = t;
	}
	 
	public String getType() {
		return this.type;
	}
	
	/**
	 * Keeps the caller's list object itself, not a copy, so later edits to that list show through
	 * getList.
	 */
	public void setList(ArrayList<String> l) {
		this.list = l;
	}
	 
	public ArrayList<String> getList() {
		return this.list;
	}
	
	public void setTo(String id) {
		this.to = id;
	}
	 
	public String getTo() {
		return this.to;
	}
	
	public void setMessage(String m) {
		this.msg = m;
	}
	 
	public String getMessage() {
		return this.msg;
	}
	
	public void setTime(String t) {
		this.time = t;
	}
	
	public String getTime() {
		return this.time;
	}


	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public void setLogo(String url) {
		this.logo = url;
	}
	 
	public String getLogo() {
		return this.logo;
	}
	
	public void setOrderid(String id) {
		this.o_id = id;
	}
	
	public String getOrderid() {
		return this.o_id;
	}
	
	public String getMessageid() {
		return msgid;
	}

	public void setMessageid(String id) {
		this.msgid = id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String value) {
		status = value;
	}
}
