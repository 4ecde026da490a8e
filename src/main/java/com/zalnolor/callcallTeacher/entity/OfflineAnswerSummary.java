/*
 * Short form of an answer: its text plus booleans for voice and image content.
 */
package com.zalnolor.callcallTeacher.entity;

public class OfflineAnswerSummary {
	String text;
	boolean voice;
	boolean image;
	
	public boolean isVoice() {
		return voice;
	}
	
	public boolean isImage() {
		return image;
	}
	
	public String getText() {
		return text;
	}
	
}
