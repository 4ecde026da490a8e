/*
 * Holds a user's own answer to an offline question: question and answer ids, an answer summary,
 * collect, up and reply counts, topic, question summary, author id and creation time.
 */
package com.zalnolor.callcallTeacher.entity;

// 回答实体
public class MyOfflineAnswer {
	String off_id; // 题目id
	String answer_id; // 回答id
	/**
	 * This answer summary and the q_summary below use different types, OfflineAnswerSummary and
	 * OfflineQuestionSummary, with different fields; with getters only, the int counts stay 0
	 * unless assigned in this package.
	 */
	OfflineAnswerSummary summary;
	int collect; // 收藏数
	String topic;
	OfflineQuestionSummary q_summary; // 题目summary摘要
	String author_id;
	int ups;
	int reply;
	String createTime;
	
	public String getOffID() {
		return off_id;
	}
	
	public String getAnswerID() {
		return answer_id;
	}
	
	public String getAuthorID() {
		return author_id;
	}
	
	public OfflineAnswerSummary getSummary() {
		return summary;
	}
	
	public String getTopic() {
		return topic;
	}
	
	public int getCollect() {
		return collect;
	}
	
	public OfflineQuestionSummary getQ_summary() {
		return q_summary;
	}
	
	public int getUps() {
		return ups;
	}
	
	public int getReply() {
		return reply;
	}
	
	public String getCreateTime() {
		return createTime;
	}
}
