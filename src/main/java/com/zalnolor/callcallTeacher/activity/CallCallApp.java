package com.zalnolor.callcallTeacher.activity;

import android.app.Application;

import com.zalnolor.plugins.media.CallCallAudioRecorder;

/**
 * The application: set before any activity is made, it holds the one audio recorder and player
 * that all screens share.
 */
public class CallCallApp extends Application {
    public static CallCallApp instance;
    private CallCallAudioRecorder mCallCallAudioRecorder;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static CallCallApp getInstance() {
        return instance;
    }

    public CallCallAudioRecorder getCallCallAudioRecorderInstance() {
        if (mCallCallAudioRecorder == null) {
            mCallCallAudioRecorder = new CallCallAudioRecorder(this);
        }
        return mCallCallAudioRecorder;
    }
}
