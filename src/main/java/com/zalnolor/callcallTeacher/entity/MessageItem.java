/*
 * Wraps one message entry as a type string, an untyped payload, a sender and an image status.
 */
package com.zalnolor.callcallTeacher.entity;

public class MessageItem {
	String mType;
	/**
	 * Declared as Object, so a reader must cast the payload back to whatever type was stored.
	 */
	Object mObject;
	String mFrom;
	String mStatus;// 图片状态
	
	/**
	 * The only constructor sets all four fields at once; each setter can later replace one field
	 * alone.
	 */
	public MessageItem(String type, Object object, String from, String status) {
		this.mType = type;
		this.mObject = object;
		this.mFrom = from;
		this.mStatus = status;
	}
	
	public void setType(String type) {
		mType = type;
	}
	
	public void setObject(Object obj) {
		mObject = obj;
	}
	
	public void setFrom(String from) {
		mFrom = from;
	}
	
	public void setStatus(String status) {
		mStatus = status;
	}

	public String getType() {
		return mType;
	}
	
	public Object getObject() {
		return mObject;
	}
	
	public String getFrom() {
		return mFrom;
	}
	
	public String getStatus() {
		return mStatus;
	}
	
}
