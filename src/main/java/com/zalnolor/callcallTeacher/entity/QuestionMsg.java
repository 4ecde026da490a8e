/*
 * Holds one message of an order's question: a type, the message content, sender, image orientation
 * and an int time.
 */
package com.zalnolor.callcallTeacher.entity;

public class QuestionMsg {

	String type; // 文字，音频，图片
	String msg; // 问题
	String from;
	String orientation;
	int time; // 语音时段
	
	public QuestionMsg() {
		
	}
	
	public void setType(String value) {
		this.type = value;
	}
	
	public String getType() {
		return this.type;
	}
	
	/**
	 * setMessage and getMessage work on the msg field.
	 */
	public void setMessage(String value) {
		this.msg = value;
	}
	
	public String getMessage() {
		return this.msg;
	}
	
	public void setFrom(String value) {
		this.from = value;
	}
	
	public String getFrom() {
		return this.from;
	}
	
	/**
	 * time is an int that stays 0 unless set, so a message never given a duration reads 0.
	 */
	public void setTime(int value) {
		this.time = value;
	}
	
	public int getTime() {
		return this.time;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}
}
