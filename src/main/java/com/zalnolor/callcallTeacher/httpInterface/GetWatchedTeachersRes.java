/*
 * Declares no members, so an instance carries no data at all.
 */
package com.zalnolor.callcallTeacher.httpInterface;

public class GetWatchedTeachersRes {

}
