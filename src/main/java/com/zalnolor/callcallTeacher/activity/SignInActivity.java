package com.zalnolor.callcallTeacher.activity;

public class SignInActivity extends BSActivity {
}
