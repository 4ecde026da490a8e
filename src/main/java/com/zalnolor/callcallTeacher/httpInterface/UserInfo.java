/*
 * Gathers a user's profile: identity and verification strings, an int money balance, a promoter
 * flag, age and birthday as strings, an Address, a school, and nested S_info, TeacherInfo and
 * ExtInfo records. student_info and teacher_info are separate slots, and either or both can be
 * null when unset. Accessors copy references straight through, so nested objects stay shared with
 * whoever passed them in.
 */
package com.zalnolor.callcallTeacher.httpInterface;

public class UserInfo {
	String name;
	String avatar;
	String gender;
	String id_no;
	String verify_type;
	String certificate_pic;
	String id_pic;
	/**
	 * money is an int that holds whatever the setter receives; no unit or range is enforced.
	 */
	int money;
	boolean promoter;

	/**
	 * age is a string that is not derived from birthday; the two are set independently and can
	 * disagree.
	 */
	String age;
	String  birthday;
	Address address;
	
	String school;
	S_info student_info;
	TeacherInfo teacher_info;
	ExtInfo ext_info;

	public void setName(String value){
		name = value;
	}
	public String getName(){
		return name;
	}
	public void setAvatar(String value){
		avatar = value;
	}
	public String getAvatar(){
		return avatar;
	}
	public void setGender(String value){
		gender = value;
	}
	public String getGender(){
		return gender;
	}
	public void setId_no(String value){
		id_no = value;
	}
	public String getId_no(){
		return id_no;
	}
	public void setAge(String value){
		age = value;
	}
	public String getAge(){
		return age;
	}
	public void setBirthday(String value){
		birthday = value;
	}
	public String getBirthday(){
		return birthday;
	}
	public int getMoney() {
		return money;
	}
	public void setMoney(int money) {
		this.money = money;
	}
	public boolean isPromoter() {
		return promoter;
	}
	public void setPromoter(boolean promoter) {
		this.promoter = promoter;
	}
	public void setAddress(Address value){
		address = value;
	}
	public Address getAddress(){
		return address;
	}
	public void setSchool(String value){
		school = value;
	}
	public String getSchool(){
		return school;
	}
	public void setStudentInfo(S_info value){
		student_info = value;
	}
	public S_info getStudentInfo(){
		return student_info;
	}
	public void setTeacherInfo(TeacherInfo value){
		teacher_info = value;
	}
	public TeacherInfo getTeacherInfo(){
		return teacher_info;
	}
	public void setExtInfo(ExtInfo value){
		ext_info = value;
	}
	public ExtInfo getExtInfo(){
		return ext_info;
	}
	/**
	 * verify_type, id_pic and certificate_pic have getters but no setters, so they are filled only
	 * from this package or by reflection. getIdPicture returns id_pic and getTeacherLisensePicture
	 * returns certificate_pic.
	 */
	public String getVerifyType(){
		return verify_type;
	}
	public String getIdPicture(){
		return id_pic;
	}
	public String getTeacherLisensePicture(){
		return certificate_pic;
	}
}
