/*
 * Holds the app's server ports and URL prefixes, result codes and UI limits, plus static accessors
 * that keep small values in three private SharedPreferences files: "SignInInfo" for login state,
 * "UserInfo" for profile data, teacher data and settings, and "DeviceInfo" for the keyboard
 * height. Each setter opens its file, writes one key and calls commit(); each getter supplies a
 * default when the key is absent, "" for every string. saveUserInfo spreads a UserInfo object over
 * several of these setters, while clearUserInfo and clearSignInInfo each empty one whole file. The
 * shortcut accessors use the application instance instead of a passed Context, and two helpers
 * format lists and elapsed times for display.
 */
package com.zalnolor.callcallTeacher.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.activity.CallCallApp;
import com.zalnolor.callcallTeacher.entity.TeacherGrade;
import com.zalnolor.callcallTeacher.entity.TeacherInfo;
import com.zalnolor.callcallTeacher.entity.UserInfo;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

public final class CommonUtil {

    // 服务器地址
    public static final String CALLCALL_SERVER_ADDRESS = "server.example";
    /**
     * The MQTT host is its own constant and pairs with MQTT_PORT; the URL prefixes below use only
     * CALLCALL_SERVER_ADDRESS.
     */
    public static final String MQTT_SERVER_ADDRESS = "server.example";
    public static final int HTTP_PORT = 8061;
    public static final int SOCKET_PORT = 8060;
    public static final int MQTT_PORT = 8065;
    public static final int MALL_PORT = 8067;
    public static final int FILE_SERVICE_PORT = 8062;
    /**
     * Each prefix joins the scheme, CALLCALL_SERVER_ADDRESS and a port; the file and mall prefixes
     * end in "/", so callers append a path.
     */
    public static final String FILE_URL_PREFIX = "http://" + CALLCALL_SERVER_ADDRESS + ":" + String.valueOf(FILE_SERVICE_PORT) + "/";
    public static final String MALL_URL_PREFIX = "http://" + CALLCALL_SERVER_ADDRESS + ":" + String.valueOf(MALL_PORT) + "/";
    /**
     * URL_PREFIX and URL_V2_PREFIX share HTTP_PORT and end in "?", so callers append query
     * parameters directly; the first ends ":8061/api?".
     */
    public static final String URL_PREFIX = "http://" + CALLCALL_SERVER_ADDRESS + ":" + String.valueOf(HTTP_PORT) + "/api?";
    public static final String URL_V2_PREFIX = "http://" + CALLCALL_SERVER_ADDRESS + ":" + String.valueOf(HTTP_PORT) + "/apiV2?";

    public static final String CONTENT_TYPE_URLENCODED = "application/x-www-form-urlencoded";
    // Signature permission (see the manifest) under which the app's own broadcasts are sent and received.
    public static final String BROADCAST_PERMISSION = "com.zalnolor.callcallTeacher.permission.BROADCAST";

    public static final String USER_TYPE = "teacher";  // 学生：student  老师：teacher

    public static final int RESULT_CODE_OK = 900;
    public static final int RESULT_CODE_USER_HAS_EXISTED = 901;
    public static final int RESULT_CODE_USER_NO_EXIST = 902;
    public static final int RESULT_CODE_WRONG_PASSWORD  = 923;  // 密码错误
    public static final int RESULT_CODE_TOKEN_INVALID = 903;
    public static final int RESULT_CODE_NO_USERTYPE = 904;
    public static final int RESULT_CODE_CANNOT_WORK =  905;
    public static final int RESULT_CODE_GRAB_FAILED_907 = 907;
    public static final int RESULT_CODE_GRAB_FAILED_908 = 908;
    public static final int RESULT_CODE_GRAB_FAILED_909 = 909;
    public static final int RESULT_CODE_NEED_SET_PASSWORD =  924;
    public static final int RESULT_CODE_SQL_ERROR = 910;
    public static final int RESULT_CODE_ORDER_NOT_EXIST = 913;
    public static final int RESULT_CODE_EXCEPTION = -1;

    public static final int RESULT_CODE_SMS_SEND_TOO_FREQUENT = 601;
    public static final int RESULT_CODE_SMS_SEND_FAIL = 602;
    public static final int RESULT_CODE_SMS_INVALID_VERIFICATION_CODE = 603;
    public static final int RESULT_CODE_SMS_INVALID_PHONENUMER = 127;

    public static final String[] RECENT_ORDER_STATUS = new String[] {"pending", "received", "finished"};

    public static final int DEFAULT_LIMIT_TIME = 15;        // 抢答限时（秒）
    public static final int PAGE_ITEM_COUNT = 10;           // 每一页允许显示的item的个数
    public static final int RECENT_ORDER_START_ITEM = 1;    // 最近订单列表起始item序号
    public static final int RECENT_ORDER_ITEM_COUNT = 5;    // 最近订单列表item个数

    public static final int VERIFY_CODE_BLOCK_TIME = 60;  // 验证码重新发送时的不允许发送时间段

    /**
     * Fractions of screen width: on a 1080 px wide screen a message view is capped at 0.65 × 1080
     * = 702 px and a voice message view is at least 0.2 × 1080 = 216 px.
     */
    public static final float MESSAGE_VIEW_MAX_LEN_PER = (float) 0.65;  // 消息view最大占整个行(屏幕宽度)比
    public static final float MESSAGE_VIEW_SOUND_MINI_LEN_PER = (float) 0.2;  // 语音消息view最小占整个行(屏幕宽度)比
    /**
     * Not final, so other code can change it at runtime; 60 * 1000 gives 60000 ms.
     */
    public static int SOUND_MAX_DUR = 60 * 1000;  //录制语音最大时长（毫秒）

    /**
     * Key for the shortcut flag, stored in the "UserInfo" file, so clearUserInfo also resets it to
     * false.
     */
    private static final String SHORTCUT = "shortcut";

    /**
     * Returns true until setFirstInFlag writes false; clearSignInInfo removes the key, so the next
     * read returns true again.
     */
    public static boolean isFirstLogin(Context c) {
        SharedPreferences sp = c.getSharedPreferences("SignInInfo", Context.MODE_PRIVATE);
        boolean isFirstIn = sp.getBoolean("isFirstLogin", true);
        return isFirstIn;
    }

    public static void setFirstInFlag(Context c) {
        SharedPreferences sp = c.getSharedPreferences("SignInInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isFirstLogin", false);
        // commit() writes synchronously and blocks the calling thread until the file is written;
        // every setter in this class does the same.
        editor.commit();
    }

    /**
     * 是否已经登录，根据userID和authSign是否存在来判断
     * @param c
     * @return
     */
    public static boolean isSignIn(Context c) {
        // A missing key reads as "", so the user counts as signed in only when both userID and
        // authSign hold non-empty strings.
        SharedPreferences sp = c.getSharedPreferences("SignInInfo", Context.MODE_PRIVATE);
        String userID = sp.getString("userID", "");
        String authSign = sp.getString("authSign", "");
        return !userID.equalsIgnoreCase("") && !authSign.equalsIgnoreCase("");
    }

    /**
     * Phone, user id, auth sign and nick all live in "SignInInfo" and are removed together by
     * clearSignInInfo.
     */
    public static void setPhone(Context c, String value) {
        SharedPreferences sp = c.getSharedPreferences("SignInInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("phone", value);
        editor.commit();
    }

    public static String getPhone(Context c) {
        SharedPreferences sp = c.getSharedPreferences("SignInInfo", Context.MODE_PRIVATE);
        String value = sp.getString("phone", "");
        return value;
    }

    public static void setUserId(Context c, String value) {
        SharedPreferences sp = c.getSharedPreferences("SignInInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("userID", value);
        editor.commit();
    }

    public static String getUserId(Context c) {
        SharedPreferences sp = c.getSharedPreferences("SignInInfo", Context.MODE_PRIVATE);
        String value = sp.getString("userID", "");
        return value;
    }

    public static void setAuthSign(Context c, String value) {
        SharedPreferences sp = c.getSharedPreferences("SignInInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("authSign", value);
        editor.commit();
    }

    public static String getAuthSign(Context c) {
        SharedPreferences sp = c.getSharedPreferences("SignInInfo", Context.MODE_PRIVATE);
        String value = sp.getString("authSign", "");
        return value;
    }

    public static void setNick(Context c, String value) {
        SharedPreferences sp = c.getSharedPreferences("SignInInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("nick", value);
        editor.commit();
    }

    public static String getNick(Context c) {
        SharedPreferences sp = c.getSharedPreferences("SignInInfo", Context.MODE_PRIVATE);
        String value = sp.getString("nick", "");
        return value;
    }

    /**
     * Profile fields from here on go to the separate "UserInfo" file, which clearUserInfo empties
     * independently of the sign-in data.
     */
    public static void setUserInfoName(Context c, String value) {
        SharedPreferences sp = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("name", value);
        editor.commit();
    }

    public static String getUserInfoName(Context c) {
        SharedPreferences sp = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        String value = sp.getString("name", "");
        return value;
    }

    public static void setUserInfoGender(Context c, String value) {
        SharedPreferences sp = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("gender", value);
        editor.commit();
    }

    public static String getUserInfoGender(Context c) {
        SharedPreferences sp = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        String value = sp.getString("gender", "");
        return value;
    }

    public static void setUserInfoCity(Context c, String value) {
        SharedPreferences sp = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("city", value);
        editor.commit();
    }

    public static String getUserInfoCity(Context c) {
        SharedPreferences sp = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        String value = sp.getString("city", "");
        return value;
    }

    public static void setUserInfoBirth(Context c, String value) {
        SharedPreferences sp = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("birth", value);
        editor.commit();
    }

    public static String getUserInfoBirth(Context c) {
        SharedPreferences sp = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        String value = sp.getString("birth", "");
        return value;
    }

    /**
     * Read back with default false when never stored.
     */
    public static void setUserPromoter(Context c, boolean value) {
        SharedPreferences sp = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("promoter", value);
        editor.commit();
    }

    public static boolean getUserPromoter(Context cxt) {
        SharedPreferences sp = cxt.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        return sp.getBoolean("promoter", false);
    }

    /**
     * Holds the JSON grade list written by saveUserInfo; the key spelling "SelectedCourcses" is
     * shared with the getter, so changing it in one place would hide already stored data.
     */
    public static void setTeacherSelectedCourse(Context c, String value) {
        SharedPreferences sp = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("SelectedCourcses", value);
        editor.commit();
    }

    public static String getTeacherSelectedCourse(Context c) {
        SharedPreferences sp = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        String value = sp.getString("SelectedCourcses", "");
        return value;
    }

    public static void setUserInfoTeacherInfo(Context c, String value) {
        SharedPreferences sp = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("teacherInfo", value);
        editor.commit();
    }

    public static String getUserInfoTeacherInfo(Context c) {
        SharedPreferences sp = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        String value = sp.getString("teacherInfo", "");
        return value;
    }

    /*
    根据传入的userInfo对象信息保存到SharedPreference缓存中
     */
    public static void saveUserInfo(Context c, UserInfo userInfo) {
        // Needs non-null userInfo and address; each setter commits on its own, so if a later
        // getter throws, the fields before it are already written.
        setUserInfoName(c, userInfo.getName());
        setUserInfoAvatar(c, userInfo.getAvatar());
        setUserInfoCity(c, userInfo.getAddress().getCity());
        setUserInfoGender(c, userInfo.getGender());
        setUserPromoter(c, userInfo.isPromoter());
        // Without teacher info, the grade list, picture URLs and introduction keep whatever values
        // were stored before.
        TeacherInfo teacherInfo = userInfo.getTeacherInfo();
        if (teacherInfo != null) {
            Gson gson = new Gson();
            // The TypeToken carries the generic List<TeacherGrade> type that erasure would lose,
            // so Gson serializes the grades as a JSON array of grade objects.
            Type type = new TypeToken<List<TeacherGrade>>() {}.getType();
            setTeacherSelectedCourse(c, gson.toJson(userInfo.getTeacherInfo().getGrades(), type));
            setUserInfoIdPicUrl(c, teacherInfo.getIdPic());
            setUserInfoLisensePicUrl(c, teacherInfo.getCertificatePic());
            setTeacherIntroduction(c, teacherInfo.getVerifyDesc());
        }
    }

    public static void setLatestSelectedLevel(Context c, String value) {
        SharedPreferences sp = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Key is spelled "lastest_level", and the getter reads the same spelling, so both must
        // change together.
        editor.putString("lastest_level", value);
        editor.commit();
    }

    public static String getLatestSelectedLevel(Context c) {
        SharedPreferences sp = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        String value = sp.getString("lastest_level", "");
        return value;
    }

    public static void setLatestSelectedSubject(Context c, String value) {
        SharedPreferences sp = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("lastest_subject", value);
        editor.commit();
    }

    public static String getLatestSelectedSubject(Context c) {
        SharedPreferences sp = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        String value = sp.getString("lastest_subject", "");
        return value;
    }

    public static void setAnswerTimeLimit(Context c, int value) {
        SharedPreferences sp = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("answer_time_limit", value);
        editor.commit();
    }

    public static int getAnswerTimeLimit(Context c) {
        SharedPreferences sp = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // Falls back to DEFAULT_LIMIT_TIME, 15 seconds, when no limit was stored, including after
        // clearUserInfo.
        int value = sp.getInt("answer_time_limit", DEFAULT_LIMIT_TIME);
        return value;
    }

    /**
     * 登出清空userInfo缓存信息
     * @param c
     */
    public static void clearUserInfo(Context c) {
        SharedPreferences sp = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Removes every key in "UserInfo", including the shortcut flag, answer time limit and
        // latest level and subject, not only profile fields; "SignInInfo" and "DeviceInfo" are
        // untouched.
        editor.clear();
        editor.commit();
    }

    public static void clearSignInInfo(Context c) {
        // Drops userID and authSign, so isSignIn returns false afterwards, and resets isFirstLogin
        // to its default of true.
        SharedPreferences sp = c.getSharedPreferences("SignInInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
    }

    public static void setUserInfoLisensePicUrl(Context c, String value) {
        SharedPreferences sp = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("LisensePicUrl", value);
        editor.commit();
    }

    public static String getUserInfoLisensePicUrl(Context c) {
        SharedPreferences sp = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        String value = sp.getString("LisensePicUrl", "");
        return value;
    }

    public static void setTeacherIntroduction(Context c, String value) {
        SharedPreferences sp = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("TeacherIntroduction", value);
        editor.commit();
    }

    public static String getTeacherIntroduction(Context c) {
        SharedPreferences sp = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        String value = sp.getString("TeacherIntroduction", "");
        return value;
    }

    public static void setUserInfoIdPicUrl(Context c, String value) {
        SharedPreferences sp = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Stored under key "CertificatePicUrl"; saveUserInfo passes the teacher's id picture here,
        // and getUserInfoIdPicUrl reads the same key.
        editor.putString("CertificatePicUrl", value);
        editor.commit();
    }

    public static String getUserInfoIdPicUrl(Context c) {
        SharedPreferences sp = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        String value = sp.getString("CertificatePicUrl", "");
        return value;
    }

    /**
     * 保存用户的头像下载url
     * @param cxt
     * @param value
     */
    public static void setUserInfoAvatar(Context cxt, String value) {
        SharedPreferences sp = cxt.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("avatar", value);
        editor.commit();
    }

    /**
     * 取得用户的头像下载url
     * @param cxt
     * @return
     */
    public static String getUserInfoAvatar(Context cxt) {
        SharedPreferences sp = cxt.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        String value = sp.getString("avatar", "");
        return value;
    }


    public static boolean getShortcut() {
        // Uses the application instance instead of a Context argument, so CallCallApp.instance
        // must be set before this is called.
        SharedPreferences sp = CallCallApp.instance.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        boolean value = sp.getBoolean(SHORTCUT, false);
        return value;
    }

    public static void setShortcut(boolean shortcut) {
        SharedPreferences sp = CallCallApp.instance.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(SHORTCUT, shortcut);
        editor.commit();
    }

    /**
     * 键盘高度
     * @param context
     * @param value
     */
    public static void setInputMethodHeight(Context context, int value) {
        // Kept in its own "DeviceInfo" file, so neither clear method removes it.
        SharedPreferences preferences = context.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("input_method_height", value);
        editor.commit();
    }

    public static int getInputMethodHeight(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
        // Returns 0 until a height has been stored.
        return preferences.getInt("input_method_height", 0);
    }


    /**
     * 字符串集合转为一个用逗号分隔的字符串
     * @param list 字符串用集合
     * @return  返回的字符串
     */
    public static String listToString(List list) {
        // Joins elements with a comma and no spaces, using each element's string form; null or
        // empty input gives "", and a null element appears as "null", e.g. [a, b, c] gives
        // "a,b,c".
        StringBuilder sb = new StringBuilder();
        if (list == null || list.isEmpty())
            return sb.toString();
        for (int i = 0; i < list.size(); i++)
        {
            // Appends a comma after every element but the last, so there is no trailing comma.
            if(i < list.size() - 1)
                sb.append(list.get(i) + ",");
            else
                sb.append(list.get(i));
        }
        return sb.toString();
    }


    /**
     * Turns an epoch-millisecond string into relative-time text built from string resources;
     * returns null if parsing fails or no branch matches, for instance when the timestamp is now
     * or later.
     */
    public  static String TimestampToString(Context context, String time) {
        String result = null;
        try {
            long fTime = Long.parseLong(time);
            Date date = new Date(fTime);
            Date date1 = new Date(System.currentTimeMillis());
            // 时间差(毫秒)
            long subTime = System.currentTimeMillis() - fTime;

            // 将毫秒转换为分钟
            long minute = (long) Math.ceil(subTime / 60 / 1000.0f);

            // 将毫秒转换为小时
            long hour = (long) Math.ceil(subTime / 60 / 60 / 1000.0f);

            // 将毫秒转换成天
            long day = (long) Math.ceil(subTime / 24 / 60 / 60 / 1000.0f);

            // Calendar month difference from the deprecated year and month fields in the default
            // time zone; the 1900 offset of getYear cancels in the subtraction.
            int subMonth = (date1.getYear() - date.getYear()) * 12 + date1.getMonth() - date.getMonth();
            // Branches are tried in order, so the smallest unit whose rounded-up count is in range
            // wins: 3600000 ms gives minute 60, failing here, then hour 1.
            if (minute > 0 && minute < 60) {
                String sFormatMin = context.getString(R.string.activity_finished_min);
                // minute is 1 for any gap of one minute or less, which shows the "just" text
                // instead of a count.
                if (minute - 1 <= 0) {
                    result = context.getString(R.string.activity_finished_just);
                } else {
                    result = String.format(sFormatMin, minute);
                }
            } else if (hour > 0 && hour < 24) {
                String sFormatHour = context.getString(R.string.activity_finished_hour);
                result = String.format(sFormatHour, hour);
            } else if (day > 0 && day < 31) {
                String sFormatDay = context.getString(R.string.activity_finished_day);
                result = String.format(sFormatDay, day);
            } else if (subMonth > 0) {
                String sFormatMonth = context.getString(R.string.activity_finished_month);
                result = String.format(sFormatMonth, subMonth);
            }

        } catch (Exception e) {
            // Any failure, including a non-numeric time string, is printed and leaves result null.
            e.printStackTrace();
        }
        return result;
    }

}
