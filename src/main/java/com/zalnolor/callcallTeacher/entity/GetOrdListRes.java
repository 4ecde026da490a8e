/*
 * Response for an order list: a status code plus a list of OrderInfo, both with getters and
 * setters; the list setter keeps the given reference.
 */
package com.zalnolor.callcallTeacher.entity;

import java.util.List;

public class GetOrdListRes {
	
	int statusCode;
	List<OrderInfo> ordList;
	
	public int getStatusCode() {
		return this.statusCode;
	}
	
	public void setStatusCode(int value) {
		this.statusCode = value;
	}
	
	public List<OrderInfo> getOrdList() {
		return this.ordList;
	}
	
	public void setOrdList(List<OrderInfo> value) {
		this.ordList = value;
	}
	
}
