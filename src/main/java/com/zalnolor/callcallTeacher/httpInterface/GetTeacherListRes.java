/*
 * Pairs an int status code with a list of Teacher entries, keeping the given list reference as is.
 * An unset status reads 0 and an unset list reads null.
 */
package com.zalnolor.callcallTeacher.httpInterface;

import java.util.List;

public class GetTeacherListRes {
	int statusCode;
	List<Teacher> teacherList;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int value) {
		statusCode = value;
	}

	public List<Teacher> getTeacherList() {
		return teacherList;
	}

	public void setTeacherList(List<Teacher> value) {
		teacherList = value;
	}

}
