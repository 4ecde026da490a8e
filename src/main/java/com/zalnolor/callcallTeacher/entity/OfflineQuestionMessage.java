package com.zalnolor.callcallTeacher.entity;

/**
 * One part of an offline question: text, voice or image.
 */
public class OfflineQuestionMessage {
	String type; // text, voice, image
	String msg; // the text, or the file path
	int time; // voice length in seconds
	String orientation; // horizontal or portrait

	public void setType(String value) { this.type = value; }
	public String getType() { return this.type; }

	public void setMsg(String value) { this.msg = value; }
	public String getMsg() { return this.msg; }

	public void setTime(int value) { this.time = value; }
	public int getTime() { return this.time; }

	public void setOrientation(String value) { this.orientation = value; }
	public String getOrientation() { return this.orientation; }
}
