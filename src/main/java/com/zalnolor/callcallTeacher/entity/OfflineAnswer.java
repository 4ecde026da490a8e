/*
 * Holds one answer to an offline question: ids, author details, a summary, the full list of answer
 * messages, vote counts and flags, reply count, creation time and a delete flag.
 */
package com.zalnolor.callcallTeacher.entity;

import java.util.List;

public class OfflineAnswer {
	String off_id; // 题目id
	String answer_id; // 回答id
	OfflineAnswerSummary summary; // 回答摘要
	String author_id;
	String author_nick;
	String author_avatar;
	/**
	 * The vote fields up, down, ups and downs are the only ones with setters, so they can be
	 * changed in place while every other field is read-only.
	 */
	boolean up;
	int ups;
	int downs;
	int reply;
	String createTime;
	boolean down;
	boolean delete;
	
	List<OfflineAnswerMessage> msg; // 回答消息集合
	
	public String getOffID() {
		return off_id;
	}
	
	public String getAnswerID() {
		return answer_id;
	}
	
	public String getAuthorID() {
		return author_id;
	}
	
	/**
	 * getAuthorName returns the author_nick field.
	 */
	public String getAuthorName() {
		return author_nick;
	}
	
	public String getAuthorAvatar() {
		return author_avatar;
	}
	
	public OfflineAnswerSummary getSummary() {
		return summary;
	}
	
	public List<OfflineAnswerMessage> getAnswerMsg() {
		return msg;
	}

	public void setUps(int ups) {
		this.ups = ups;
	}

	public int getUps() {
		return ups;
	}
	
	public void setDowns(int downs) {
		this.downs = downs;
	}

	public int getDowns() {
		return downs;
	}

	public void setUp(boolean up) {
		this.up = up;
	}

	public boolean isUp() {
		return up;
	}
	
	public void setDown(boolean down) {
		this.down = down;
	}

	public boolean isDown() {
		return down;
	}
 	
	public int getReply() {
		return reply;
	}
	
	public String getCreateTime() {
		return createTime;
	}

	public boolean isDelete() {
		return delete;
	}
	
}
