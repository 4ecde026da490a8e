/*
 * Holds a postal location as five independent strings, from country down to a street-level address
 * line, with one plain getter and setter per field and no validation, so any field may be null or
 * empty.
 */
package com.zalnolor.callcallTeacher.httpInterface;

public class Address {
	String country;
	String province;
	String city;
	String region;
	String address;
	public void setCountry(String value){
		country = value;
	}
	public String getCountry(){
		return country;
	}
	public void setProvince(String value){
		province = value;
	}
	public String getProvince(){
		return province;
	}
	public void setCity(String value){
		city = value;
	}
	public String getCity(){
		return city;
	}
	public void setRegion(String value){
		region = value;
	}
	public String getRegion(){
		return region;
	}
	public void setAddress(String value){
		address = value;
	}
	public String getAddress(){
		return address;
	}
}
