/*
 * Short form of a question: text, voice, an int time, image and orientation; unlike the answer
 * summary, voice and image are Strings here.
 */
package com.zalnolor.callcallTeacher.entity;

public class OfflineQuestionSummary {
	String text;
	String voice;
	int time;
	String image;
	String orientation;
	
	public String getText() {
		return text;
	}
	
	public String getVoice() {
		return voice;
	}
	
	public int getTime() {
		return time;
	}
	
	public String getImage() {
		return image;
	}

	public String getOrientation() {
		return orientation;
	}
}
