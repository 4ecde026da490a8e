/*
 * Response with a status code and one OrderInfo, exposed through getters only.
 */
package com.zalnolor.callcallTeacher.entity;

public class GetOrderDetailRes {

	int statusCode;
	OrderInfo orderInfo;

	public int getStatusCode() {
		return this.statusCode;
	}
	
	public OrderInfo getOrderInfo() {
		return orderInfo;
	}
}
