package com.zalnolor.callcallTeacher.activity;

public class ShareActivity extends BSActivity {
}
