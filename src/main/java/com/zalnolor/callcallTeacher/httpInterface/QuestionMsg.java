/*
 * Holds one question entry for an order's q_msg list: type, text, sender and orientation as
 * strings, and time as an int that reads 0 until set.
 */
package com.zalnolor.callcallTeacher.httpInterface;

public class QuestionMsg {
	String type;
	String msg;
	String from;
	int time;
	String orientation;

	public void setType(String value){
		type = value;
	}
	public String getType(){
		return type;
	}
	/**
	 * getMessage and setMessage use the field msg, so binding by field sees msg while binding by
	 * bean property sees message.
	 */
	public void setMessage(String value){
		msg = value;
	}
	public String getMessage(){
		return msg;
	}
	public void setFrom(String value){
		from = value;
	}
	public String getFrom(){
		return from;
	}
	public void setTime(int value){
		time = value;
	}
	public int getTime(){
		return time;
	}
	public String getOrientation() {
		return orientation;
	}
	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}
}
