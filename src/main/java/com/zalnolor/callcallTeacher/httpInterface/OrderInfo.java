/*
 * Holds one order's data as strings, plus lists of QuestionMsg and ChatMsg and the T_info and
 * S_info records, with accessors that copy values straight through. Identity rests on the o_id
 * field alone, since equals and hashCode both use it. Two instances with the same o_id therefore
 * match in sets, maps and list lookups, whatever their other fields hold.
 */
package com.zalnolor.callcallTeacher.httpInterface;

import com.zalnolor.callcallTeacher.entity.T_info;

import java.util.List;

public class OrderInfo {
	/**
	 * _id and o_id are separate fields: getId returns _id, while equality looks only at o_id.
	 */
	String _id;
	String o_id;
	String s_id;
	String t_id;
	/**
	 * price and addPrice are plain strings; nothing here parses them or adds them together.
	 */
	String price;
	String addPrice;
	String stars;

	String grade;
	String subject;
	/**
	 * There are two separate creation-time slots. getCreateTime and setCreateTime reach
	 * create_time, while getCreateTimeUnix and setCreateTimeUnix reach createTime. No code here
	 * copies one into the other, so the two can differ.
	 */
	String create_time;
	String createTime;
	/**
	 * start_time is reached only through getStartTimeUnix and setStartTimeUnix.
	 */
	String start_time;
	String specifyTeacher;
	String status;
	List<QuestionMsg> q_msg;
	List<ChatMsg> chat_msg;
	T_info t_info;
	S_info s_info;
	
	public void setId(String value){
		_id = value;
	}
	public String getId(){
		return _id;
	}
	public void setSId(String value){
		s_id = value;
	}
	public String getSId(){
		return s_id;
	}
	public void setPrice(String value){
		price = value;
	}
	public String getPrice(){
		return price;
	}
	public String getAddPrice() {
		return addPrice;
	}
	public void setAddPrice(String addPrice) {
		this.addPrice = addPrice;
	}
	public void setGrade(String value){
		grade = value;
	}
	public String getGrade(){
		return grade;
	}
	public void setSubject(String value){
		subject = value;
	}
	public String getSubject(){
		return subject;
	}
	public void setCreateTime(String value){
		create_time = value;
	}
	public String getCreateTime(){
		return create_time;
	}
	public void setStatus(String value){
		status = value;
	}
	public String getStatus(){
		return status;
	}
	public void setQuestionMsgList(List<QuestionMsg> value){
		q_msg = value;
	}
	public List<QuestionMsg> getQuestionMsgList(){
		return q_msg;
	}
	public void  setTId(String value){
		t_id = value;
	}
	public String getTId(){
		return t_id;
	}
	public void setOId(String value){
		o_id = value;
	}
	public String getOId(){
		return o_id;
	}
	public void setChatMsgList(List<ChatMsg> value){
		chat_msg = value;
	}
	public List<ChatMsg> getChatMsgList(){
		return chat_msg;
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
	public void setStars(String value){
		stars = value;
	}
	public String getStars(){
		return stars;
	}
	public void setCreateTimeUnix(String value){
		createTime = value;
	}
	public String getCreateTimeUnix(){
		return createTime;
	}
	public void setStartTimeUnix(String value){
		start_time = value;
	}
	public String getStartTimeUnix(){
		return start_time;
	}
	public void setSpecifyTeacher(String value){
		specifyTeacher = value;
	}
	public String getSpecifyTeacher(){
		return specifyTeacher;
	}
	/**
	 * Matches any OrderInfo whose o_id string equals this one's. For example, two objects with
	 * o_id "A" but status "1" and "2" count as equal, so a HashSet keeps only the first. Any other
	 * argument, null included, falls to Object.equals and gives false.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof OrderInfo) {  
            OrderInfo other = (OrderInfo) obj;  
            return this.o_id.equals(other.o_id);  
        }  
        return super.equals(obj);  
	}

	/**
	 * Follows equals: the hash of o_id, so equal orders share it. An order without o_id equals
	 * no other order and keeps its identity hash.
	 */
	@Override
	public int hashCode() {
		return o_id != null ? o_id.hashCode() : super.hashCode();
	}

}
