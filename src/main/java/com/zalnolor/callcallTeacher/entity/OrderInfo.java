/*
 * Holds one order: order ids, student-side and teacher-side ids and info objects, price and added
 * price, grade, subject, status, stars, question messages, chat messages, two creation times, a
 * start time and a specify-teacher flag. Every field has a plain getter and setter. equals and
 * hashCode go by o_id alone, so two instances with the same o_id count as one in hash sets and in
 * list lookups such as contains and indexOf.
 */
package com.zalnolor.callcallTeacher.entity;

import java.util.List;

public class OrderInfo {
	
	/**
	 * _id and o_id are separate fields: getId reads _id, getOId reads o_id, and only o_id takes
	 * part in equality.
	 */
	String _id;
	String s_id;
	String price;
	String addPrice;
	String grade;
	String subject;
	/**
	 * create_time is read by getCreateTime, while the later createTime field is read by
	 * getCreateTimeUnix; the two are set independently and nothing copies one into the other.
	 */
	String create_time;
	String status;
	List<QuestionMsg> q_msg;
	String t_id;
	String o_id;
	String stars;
	List<ChatMsg> chat_msg;
	T_info t_info;
	S_info s_info;
	String createTime; // 创建订单时间戳(新)
	String start_time; // 开始通话时间戳(新)
	String specifyTeacher;// 0为不指定, 1为指定

	public OrderInfo() {
		
	}
	
	public void setId(String value) {
		this._id = value;
	}
	
	public String getId() {
		return this._id;
	}
	
	public void setSId(String value) {
		this.s_id = value;
	}
	
	public String getSId() {
		return this.s_id;
	}
	
	public void setPrice(String value) {
		this.price = value;
	}
	
	public String getPrice() {
		return this.price;
	}
	
	public String getAddPrice() {
		return addPrice;
	}
	
	public void setAddPrice(String addPrice) {
		this.addPrice = addPrice;
	}

	public void setGrade(String value) {
		this.grade = value;
	}
	
	public String getGrade() {
		return this.grade;
	}
	
	public void setSubject(String value) {
		this.subject = value;
	}
	
	public String getSubject() {
		return this.subject;
	}
	
	public void setCreateTime(String value) {
		this.create_time = value;
	}
	
	public String getCreateTime() {
		return this.create_time;
	}
	
	public void setStatus(String value) {
		this.status = value;
	}
	
	public String getStatus() {
		return this.status;
	}
	
	public void setQuestionMsgList(List<QuestionMsg> value) {
		this.q_msg = value;
	}
	
	public List<QuestionMsg>getQuestionMsgList() {
		return this.q_msg;
	}
	
	public void setTId(String value) {
		this.t_id = value;
	}
	
	public String getTId() {
		return this.t_id;
	}
	
	public void setOId(String value) {
		this.o_id = value;
	}
	
	public String getOId() {
		return this.o_id;
	}
	
	public void setChatMsgList(List<ChatMsg> value) {
		this.chat_msg = value;
	}
	
	public List<ChatMsg> getChatMsgList() {
		return this.chat_msg;
	}

	public T_info getT_info() {
		return t_info;
	}

	public void setT_info(T_info t_info) {
		this.t_info = t_info;
	}

	public S_info getS_info() {
		return s_info;
	}

	public void setS_info(S_info s_info) {
		this.s_info = s_info;
	}
	
	public void setStars(String value) {
		this.stars = value;
	}
	
	public String getStars() {
		return this.stars;
	}
	
	public void setCreateTimeUnix(String value) {
		this.createTime = value;
	}
	
	public String getCreateTimeUnix() {
		return this.createTime;
	}
	
	public void setStartTimeUnix(String value) {
		this.start_time = value;
	}
	
	public String getStartTimeUnix() {
		return this.start_time;
	}

	public void setSpecifyTeacher(String value) {
		this.specifyTeacher = value;
	}

	public String getSpecifyTeacher() {
		return this.specifyTeacher;
	}

	/**
	 * Two orders are equal when their o_id strings match (both null included), whatever the other
	 * fields hold; hashCode goes by o_id alike.
	 */
	@Override
	public boolean equals(Object obj) {
		if ( obj instanceof OrderInfo ) {
			OrderInfo other = (OrderInfo) obj;
			// Example: o_id "A" on both sides gives true even if prices differ; null on both gives
			// true; null on one side only gives false.
			return this.o_id == null ? other.o_id == null : this.o_id.equals(other.o_id);
		}
		// For null or any non-OrderInfo argument this falls back to Object's identity check, which
		// gives false because obj cannot be this instance.
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		// A null o_id hashes to 0, and two null ids are equal above, so equal orders always share
		// a hash code.
		return this.o_id == null ? 0 : this.o_id.hashCode();
	}
}
