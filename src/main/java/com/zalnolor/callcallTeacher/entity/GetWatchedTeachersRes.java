/*
 * Declares an empty class with no fields or methods.
 */
package com.zalnolor.callcallTeacher.entity;

public class GetWatchedTeachersRes {

}
