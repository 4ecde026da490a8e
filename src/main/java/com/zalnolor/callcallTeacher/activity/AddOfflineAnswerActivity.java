package com.zalnolor.callcallTeacher.activity;

public class AddOfflineAnswerActivity extends BSActivity {
}
