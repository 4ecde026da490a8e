/*
 * Carries one chat message as nine strings: o_id, msgid, sender, recipient, type, body,
 * orientation, time and logo. OrderInfo keeps a list of these in chat_msg.
 */
package com.zalnolor.callcallTeacher.httpInterface;

public class ChatMsg {

	String o_id;
	String msgid;
	String from;
	String to;
	String type;
	String msg;
	String orientation;
	/**
	 * time is stored as text and never parsed here, so sorting by it is lexical unless callers
	 * convert it.
	 */
	String time;
	String logo;
	
	/**
	 * Accessor names differ from field names: setOId writes o_id and setMsgId writes msgid.
	 * Binding by field sees o_id and msgid, while binding by bean property sees OId and MsgId.
	 */
	public void setOId(String value){
		o_id = value;
	}
	public String getOId(){
		return o_id;
	}
	public void setMsgId(String value){
		msgid = value;
	}
	public String getMsgId(){
		return msgid;
	}
	public void setFrom(String value){
		from = value;
	}
	public String getFrom(){
		return from;
	}
	public void setTo(String value){
		to = value;
	}
	public String getTo(){
		return to;
	}
	public void setType(String value){
		type = value;
	}
	public String getType(){
		return type;
	}
	public void setMsg(String value){
		msg = value;
	}
	public String getMsg(){
		return msg;
	}
	public void setOrientation(String value){
		orientation = value;
	}
	public String getOrientation(){
		return orientation;
	}
	public void setTime(String value){
		time = value;
	}
	public String getTime(){
		return time;
	}
	public void setLogo(String value){
		logo = value;
	}
	public String getLogo(){
		return logo;
	}

}
