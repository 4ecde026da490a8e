/*
 * Holds one offline question: ids, grade and subject, its messages, linked order id, timestamps,
 * the judged answer, counters, status, tags, topic, a summary and author details. There are no
 * setters, so every field keeps its default (null, or false for delete) unless code in this
 * package or reflection assigns it.
 */
package com.zalnolor.callcallTeacher.entity;

import java.util.List;

// 问题实体
public class OfflineQuestion {
	String off_id;
	String author_id;
	String grade;
	String subject;
	List<OfflineQuestionMessage> q_msg;
	String o_id;
	String createTime;
	String updateTime;
	String lastReplyTime;
	String lastReplyID;
	String judgeTime;
	String judgeAnswerID;
	/**
	 * collect, watch, visit and reply are kept as Strings, unlike the int counts in the answer and
	 * reply classes.
	 */
	String collect;
	String status;
	
	String watch;
	boolean delete;
	String visit;
	OfflineQuestionSummary q_summary; // 问题摘要，用在主页list上显示摘要内容
	List<String> tag;
	String topic;
	
	String reply;
	
	String author_nick;
	String author_avatar;
	
	/**
	 * Several getters rename their fields: getAuthorName reads author_nick, getOrderID reads o_id,
	 * getQuestionMsg reads q_msg and getQuestionSummary reads q_summary.
	 */
	public String getOffID() {
		return off_id;
	}
	
	public String getAuthorID() {
		return author_id;
	}
	
	public String getAuthorName() {
		return author_nick;
	}
	
	public String getAuthorAvatar() {
		return author_avatar;
	}
	
	public String getGrade() {
		return grade;
	}
	
	public String getSubject() {
		return subject;
	}

	public OfflineQuestionSummary getQuestionSummary() {
		return q_summary;
	}

	public List<OfflineQuestionMessage> getQuestionMsg() {
		return q_msg;
	}
	
	public List<String> getTag() {
		return tag;
	}
	
	public String getOrderID() {
		return o_id;
	}
	
	public String getCreateTime() {
		return createTime;
	}
	
	public String getUpdateTime() {
		return updateTime;
	}
	
	public String getLastReplyTime() {
		return lastReplyTime;
	}
	
	public String getLastReplyID() {
		return lastReplyID;
	}
	
	public String getCollect() {
		return collect;
	}
	
	public String getWatch() {
		return watch;
	}
	
	public String getVisit() {
		return visit;
	}
	
	public String getReply() {
		return reply;
	}
	
	public boolean isDelete() {
		return delete;
	}
	
	public String getStatus() {
		return status;
	}
	
	public String getJudgeTime() {
		return judgeTime;
	}
	
	public String getJudgeAnswerID() {
		return judgeAnswerID;
	}
	
	public String getTopic() {
		return topic;
	}
}
