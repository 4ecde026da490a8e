package com.zalnolor.callcallTeacher;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.zalnolor.callcallTeacher";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "tencent";
    public final static int VERSION_CODE = 13;
    public final static String VERSION_NAME = "";
}
