/*
 * Holds a user's profile: personal fields, a balance, a promoter flag, an address, a school, and
 * nested student, teacher and extra info. Most fields have a getter/setter pair. The last three
 * fields have getters only.
 */
package com.zalnolor.callcallTeacher.entity;

public class UserInfo {
	String name;
	String avatar;
	String gender;
	String id_no;
	/**
	 * Age is kept as a String, like birthday, so no numeric range is enforced here.
	 */
	String age;
	String birthday;
	/**
	 * The int money and boolean promoter read 0 and false until set.
	 */
	int money;
	boolean promoter;
	Address address;
	String school;
	S_info student_info;
	TeacherInfo teacher_info;
	ExtInfo ext_info;
	/**
	 * No method in this class assigns these three fields, so they stay null unless something
	 * writes them directly, which package-private access allows. TeacherInfo holds same-named
	 * fields of its own, and the two copies are independent.
	 */
	String verify_type;
	String id_pic;
	String certificate_pic;
	
	public void setName(String name_){
		name = name_;
	}
	public String getName(){
		return name;
	}
	
	public void setAvatar(String avatar_){
		avatar = avatar_;
	}
	public String getAvatar(){
		return avatar;
	}
	
	public void setGender(String gender_){
		gender = gender_;
	}
	public String getGender(){
		return gender;
	}
	
	public void setId_no(String id_no_){
		id_no = id_no_;
	}
	public String getId_no(){
		return id_no;
	}
	
	public void setAge(String age_){
		age = age_;
	}
	public String getAge(){
		return age;
	}
	
	public void setBirthday(String bday_){
		birthday = bday_;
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

	public void setAddress(Address address_){
		address = address_;
	}
	public Address getAddress(){
		return address;
	}
	
	public void setSchool(String sch_){
		school = sch_;
	}
	public String getSchool(){
		return school;
	}
	
	public void setStudentInfo(S_info student_info_){
		student_info = student_info_;
	}
	public S_info getStudentInfo(){
		return student_info;
	}
	
	public void setTeacherInfo(TeacherInfo teacher_info_){
		teacher_info = teacher_info_;
	}
	public TeacherInfo getTeacherInfo(){
		return teacher_info;
	}
	
	public void setExtInfo(ExtInfo ext_info_){
		ext_info = ext_info_;
	}
	public ExtInfo getExtInfo(){
		return ext_info;
	}
	
	public String getVerifyType(){
		return verify_type;
	}
	
	public String getIdPicture(){
		return id_pic;
	}
	
	/**
	 * Returns certificate_pic.
	 */
	public String getTeacherLisensePicture(){
		return certificate_pic;
	}
}
