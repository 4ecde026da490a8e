/*
 * Holds an address split into country, province, city, region and a free-form address line, each a
 * String that starts null and is set and read unchanged.
 */
package com.zalnolor.callcallTeacher.entity;

public class Address {
	String country;
	String province;
	String city;
	String region;
	String address;
	
	public Address(){
		
	}
	
	public void setCountry(String value) {
		this.country = value;
	}
	
	public String getCountry() {
		return this.country;
	}
	
	public void setProvince(String value) {
		this.province = value;
	}
	
	public String getProvince() {
		return this.province;
	}
	
	public void setCity(String value) {
		this.city = value;
	}
	
	public String getCity() {
		return this.city;
	}
	
	public void setRegion(String value) {
		this.region = value;
	}
	
	public String getRegion() {
		return this.region;
	}
	
	/**
	 * Sets only the detail line; the other four parts are set separately and nothing here joins
	 * them.
	 */
	public void setAddress(String value) {
		this.address = value;
	}
	
	public String getAddress() {
		return this.address;
	}
	
}
