package com.zalnolor.callcallTeacher.activity;

public class CommentsActivity extends BSActivity {
}
