/*
 * Response for a teacher list: an int status code, 0 until set, and a list of Teacher objects that
 * starts null; both fields can be read and written.
 */
package com.zalnolor.callcallTeacher.entity;

import java.util.List;

public class GetTeacherListRes {

	int statusCode;
	List<Teacher> teacherList;

	public GetTeacherListRes() {

	}

	public int getStatusCode() {
		return this.statusCode;
	}
	
	public void setStatusCode(int value) {
		this.statusCode = value;
	}

	public List<Teacher> getTeacherList() {
		return teacherList;
	}

	public void setTeacherList(List<Teacher> value) {
		this.teacherList = value;
	}
	
}
