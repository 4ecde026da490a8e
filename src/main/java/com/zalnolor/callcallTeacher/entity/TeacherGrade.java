/*
 * Pairs one grade string with its list of Subject entries. The setter keeps the caller's list
 * reference, so later changes to that list show through getSubjects.
 */
package com.zalnolor.callcallTeacher.entity;

import java.util.List;

public class TeacherGrade {
	String grade;
	List<Subject> subjects;
	
	public void setGrade(String grade_){
		grade = grade_;
	}
	public String getGrade(){
		return grade;
	}
	
	public void setSubjects(List<Subject> s_){
		subjects = s_;
	}
	public List<Subject> getSubjects(){
		return subjects;
	}
}
