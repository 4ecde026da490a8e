package com.zalnolor.callcallTeacher.activity;

public class CommonWebActivity extends BSActivity {
}
