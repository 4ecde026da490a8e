/*
 * Holds one stored chat message of an order: order id, message id, sender, receiver, type,
 * content, image orientation, send time and avatar, each a String kept as given.
 */
package com.zalnolor.callcallTeacher.entity;

public class ChatMsg {

	String o_id; // 订单id
	String msgid; // 消息id
	String from; // 资源id， T_id或者S_id
	String to; // 目标id，T_id或者S_id
	String type; // Type，text audio img
	String msg;  // 消息内容，type为text时是文字内容，其他类型包含url
	String orientation; // 图片的横向或者竖向，横向为h，竖向为v
	String time; // 消息发送时间，只有type为text时才有此字段
	String logo; // 头像
	
	/**
	 * Accessor names differ from the fields: OId reads o_id and MsgId reads msgid, the same OId
	 * naming OrderInfo uses for its order id.
	 */
	public void setOId(String value) {  this.o_id = value; }
	public String getOId() { return this.o_id; } 
	
	public void setMsgId(String value) { this.msgid = value; }
	public String getMsgId() { return this.msgid; }
	
	public void setFrom(String value) { this.from = value; }
	public String getFrom() { return this.from; }
	
	public void setTo(String value) { this.to = value; }
	public String getTo() { return this.to; }
	
	public void setType(String value) { this.type = value; }
	public String getType() { return this.type; }
	
	/**
	 * No check ties msg to type, so a text body or a media URL is stored unchanged either way.
	 */
	public void setMsg(String value) { this.msg = value; }
	public String getMsg() { return this.msg; }
	
	public void setOrientation(String value) { this.orientation = value; }
	public String getOrientation() { return this.orientation; }
	
	public void setTime(String value) { this.time = value; }
	public String getTime() { return this.time; }
	
	public void setLogo(String value) { this.logo = value; }
	public String getLogo() { return this.logo; }
}
