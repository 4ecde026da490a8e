package com.zalnolor.callcallTeacher.entity;

public class GetSharedCodeRes {
}
