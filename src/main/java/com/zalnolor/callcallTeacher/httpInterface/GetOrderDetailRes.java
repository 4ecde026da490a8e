/*
 * Read-only pair of a status code and one OrderInfo. With no setters, its package-private fields
 * can be filled only from this package or by reflection.
 */
package com.zalnolor.callcallTeacher.httpInterface;

public class GetOrderDetailRes {
	int statusCode;
	OrderInfo orderInfo;
	
	public int getStatusCode(){
		return statusCode;
	}
	
	public OrderInfo getOrderInfo(){
		return orderInfo;
	}
	
}
