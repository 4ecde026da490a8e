/*
 * Pairs an int status code with a list of OrderInfo. The list is stored by reference, so later
 * changes to the passed list show through getOrdList.
 */
package com.zalnolor.callcallTeacher.httpInterface;

import java.util.List;

public class GetOrdListRes {
	int statusCode;
	List<OrderInfo> ordList;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int value) {
		statusCode = value;
	}

	public List<OrderInfo> getOrdList() {
		return ordList;
	}

	public void setOrdList(List<OrderInfo> value) {
		ordList = value;
	}

}
