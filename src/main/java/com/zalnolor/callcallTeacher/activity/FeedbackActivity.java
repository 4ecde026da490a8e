package com.zalnolor.callcallTeacher.activity;

public class FeedbackActivity extends BSActivity {
}
