package com.zalnolor.callcallTeacher.activity;

public class AddOfflineQuestionActivity extends BSActivity {
}
