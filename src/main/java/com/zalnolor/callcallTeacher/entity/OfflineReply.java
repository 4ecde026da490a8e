/*
 * Holds one reply under an answer: question, answer and reply ids, author id, nick and avatar,
 * text, an up count and flag, creation time and a delete flag.
 */
package com.zalnolor.callcallTeacher.entity;

public class OfflineReply {
	String off_id;
	String answer_id;
	String answer_reply_id;
	String author_id;
	String msg;
	/**
	 * With no setters, ups stays 0 and the up and delete flags stay false unless assigned in this
	 * package.
	 */
	int ups;
	String createTime;
	boolean delete;
	boolean up;
	String author_nick;
	String author_avatar;
	
	public String getOffID() {
		return off_id;
	}
	
	public String getAnswerID() {
		return answer_id;
	}
	
	public String getAnswerReplyID() {
		return answer_reply_id;
	}
	
	public String getAuthorID() {
		return author_id;
	}
	
	public String getMsg() {
		return msg;
	}
	
	public int getUps() {
		return ups;
	}
	
	public String getCreateTime() {
		return createTime;
	}
	
	public boolean isDelete() {
		return delete;
	}
	
	public boolean isUp() {
		return up;
	}

	public String getAuthorNick() {
		return author_nick;
	}
	
	public String getAuthorAvatar() {
		return author_avatar;
	}
	
}
