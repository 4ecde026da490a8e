/*
 * Links one grade string to a list of Subject entries. TeacherInfo keeps a list of these in
 * grades, and both values are stored by reference.
 */
package com.zalnolor.callcallTeacher.httpInterface;

import java.util.List;

public class TeacherGrade {
	String grade;
	List<Subject> subjects;
	public void setGrade(String value){
		grade = value;
	}
	public String getGrade(){
		return grade;
	}
	public void setSubjects(List<Subject> value){
		subjects = value;
	}
	public List<Subject> getSubjects(){
		return subjects;
	}

}
