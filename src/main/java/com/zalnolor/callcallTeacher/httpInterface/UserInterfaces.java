/*
 * Sends the teacher app's account requests as UTF-8 form-encoded POSTs through HttpUtil to two
 * endpoint families, api and apiV2, each selecting a server method through its m query parameter.
 * The requests cover SMS codes, setting and resetting passwords, registration, several login
 * flows, logout, SSO and phone binding, and profile and teacher-info updates. Each instance method
 * checks mContext, builds a list of name/value pairs, encodes it and posts it; session calls add
 * the stored userID and authSign from CommonUtil. Every handler except those of logout and
 * killForTest turns the asynchronous outcome into a call on the shared mCallback listener. Some
 * handlers report (result or null, numeric status text); others, such as getSMSCode, login and the
 * SSO and binding calls, report (result, null) on success and (null, error text) otherwise.
 */
package com.zalnolor.callcallTeacher.httpInterface;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zalnolor.callcallTeacher.entity.ChangeUserInfoRes;
import com.zalnolor.callcallTeacher.entity.LoginRes;
import com.zalnolor.callcallTeacher.entity.RequestStatusCode;
import com.zalnolor.callcallTeacher.entity.SSOInfo;
import com.zalnolor.callcallTeacher.entity.TeacherGrade;
import com.zalnolor.callcallTeacher.entity.UserInfo;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.util.HttpUtil;
import com.zalnolor.util.SecurityUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every handler below reads mCallback when the response arrives, not when the request was sent, so
 * one instance funnels all of its requests into whichever listener is set at that moment; separate
 * instances keep separate callers' results apart.
 */
public class UserInterfaces {

    /**
     * Each instance method returns without sending anything and without notifying the listener
     * when this is null, so a null context turns every request into a silent no-op.
     */
    private Context mContext;

    public UserInterfaces(Context context) {
        mContext = context;
    }

    /**
     * Used by the response handlers without a null check, so it must be set before any request
     * whose handler reports back; replacing it while a request is in flight delivers that
     * request's result to the new listener.
     */
    IServerInterfaceCallBack mCallback;
    public void setOnRequestFinishedListener(IServerInterfaceCallBack listener)
    {
        mCallback = listener;
    }

    /**
     * Static, so it can run without an instance or a listener: it posts the stored userID and
     * authSign to the kill method and ignores both success and failure, leaving the caller with no
     * signal either way.
     */
    public static void killForTest(Context context) {
        String urlStr = "http://server.example:8061/api?m=kill";
        List<NameValuePair> l = new ArrayList<NameValuePair>();
        BasicNameValuePair userid = new BasicNameValuePair("userID", CommonUtil.getUserId(context));
        BasicNameValuePair authSign = new BasicNameValuePair("authSign", CommonUtil.getAuthSign(context));
        l.add(userid);
        l.add(authSign);
        UrlEncodedFormEntity entity;
        try {
            // Produces body text such as userID=42&authSign=abc, with each name and value
            // percent-encoded as UTF-8; if encoding fails the method returns before anything is
            // posted.
            entity = new UrlEncodedFormEntity(l, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }catch (Exception e) {
            e.printStackTrace();
            return;
        }
        HttpUtil.post(context, urlStr, entity, "application/x-www-form-urlencoded", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }

        });
    }

    /**
     * Requests an SMS code through apiV2; check true sends type=exist and false sends type=new, so
     * getSMSCodeV2("13800000000", true) posts phonenum=13800000000&type=exist and later reports
     * (null, status text).
     */
    public void getSMSCodeV2(String num, boolean check) {
        if(mContext != null){
            String urlString = "http://server.example:8061/apiV2?m=getSMSCode";
            List<NameValuePair> l = new ArrayList<NameValuePair>();
            BasicNameValuePair phone = new BasicNameValuePair("phonenum", num);
            BasicNameValuePair type = check ? new BasicNameValuePair("type", "exist") : new BasicNameValuePair("type", "new");
            l.add(phone);
            l.add(type);
            UrlEncodedFormEntity entity;
            try {
                entity = new UrlEncodedFormEntity(l, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return;
            }catch (Exception e) {
                e.printStackTrace();
                return;
            }

            HttpUtil.post(mContext, urlString, entity, "application/x-www-form-urlencoded", new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Starts at -1, so when the body is not JSON, lacks statusCode or holds a
                    // value that cannot become an int, the finally block still reports "-1".
                    int ret = -1;
                    String  response;
                    try {
                        response = new String(responseBody);
                        JSONObject jsb = new JSONObject(response);
                        // JSONObject.get returns an Object; the cast unboxes an Integer, while any
                        // other value type throws ClassCastException, which the second catch
                        // absorbs.
                        ret = (int) jsb.get("statusCode");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    finally{
                        // Runs after either catch's return as well as after a normal exit, so each
                        // successful HTTP response calls the listener once; for body
                        // {"statusCode":3} it receives (null, "3").
                        mCallback.onRequestFinished(null, ret+"");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Any throwable yields "-1"; only when the library passes no throwable does
                    // the HTTP status, such as "404", reach the listener.
                    if(error !=null )
                    {
                        mCallback.onRequestFinished(null, "-1");
                    }
                    else
                    {
                        mCallback.onRequestFinished(null, statusCode+"");
                    }
                }

            });
        }
    }

    /**
     * Older api variant that sends only phonenum; it reports (Integer code, null) when the server
     * code equals CommonUtil.RESULT_CODE_OK and (null, error text) otherwise.
     */
    public void getSMSCode(String num) {
        if(mContext != null){
            String urlString = "http://server.example:8061/api?m=getSMSCode";
            List<NameValuePair> l = new ArrayList<NameValuePair>();
            BasicNameValuePair phone = new BasicNameValuePair("phonenum", num);
            l.add(phone);
            UrlEncodedFormEntity entity;
            try {
                entity = new UrlEncodedFormEntity(l, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Unlike the V2 methods, an encoding failure is reported with the literal text
                // "UnsupportedEncodingException" rather than "-1".
                mCallback.onRequestFinished(null, "UnsupportedEncodingException");
                return;
            }
            HttpUtil.post(mContext, urlString, entity, "application/x-www-form-urlencoded", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String  response;
                    int ret = 0;
                    try {
                        response = new String(responseBody);
                        JSONObject jsb = new JSONObject(response);
                        ret = (int) jsb.get("statusCode");
                        // The "status:200" prefix is fixed text, not the statusCode argument; for
                        // body {"statusCode":7}, when 7 differs from RESULT_CODE_OK, the listener
                        // gets (null, "status:200; response:7").
                        if (ret != CommonUtil.RESULT_CODE_OK) {
                            mCallback.onRequestFinished(null, "status:200; response:" + Integer.toString(ret));
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body that is not JSON is echoed whole into the message, so the
                        // listener sees the raw server text after the fixed prefix.
                        mCallback.onRequestFinished(null, "status:200; response:" + new String(responseBody));
                        return;
                    }
                    // Reached only when the code equals RESULT_CODE_OK; ret is autoboxed to an
                    // Integer and the message is null, which is how the listener tells success
                    // from failure.
                    mCallback.onRequestFinished(ret, null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Throwable.toString() begins with the exception's class name, so this prefix
                    // test matches ConnectTimeoutException only; a throwable of any other class
                    // reports "status:" plus the HTTP code, e.g. "status:500".
                    if(error.toString().startsWith("org.apache.http.conn.ConnectTimeoutException")){
                        mCallback.onRequestFinished(null, "timeout");
                        // The toast is shown after the listener has been told "timeout", using the
                        // stored context.
                        Toast.makeText(mContext, "Time out!", Toast.LENGTH_LONG).show();
                    }
                    else {
                        mCallback.onRequestFinished(null, "status:" + Integer.toString(statusCode));
                    }
                }
            });
        }
    }

    /**
     * Sets the password for the account identified by the stored userID and authSign; the plain
     * password is used only to compute the digest, and its hex form is what gets posted.
     */
    public void setPasswordV2(String passwd)
    {
        if (mContext != null) {
            String urlStr = "http://server.example:8061/apiV2?m=setPasswd";
            List<NameValuePair> l = new ArrayList<NameValuePair>();
            BasicNameValuePair userid = new BasicNameValuePair("userID", CommonUtil.getUserId(mContext));
            BasicNameValuePair authSign = new BasicNameValuePair("authSign", CommonUtil.getAuthSign(mContext));
            // getBytes() uses the platform default charset, so for non-ASCII passwords the digest
            // depends on that charset; a null passwd throws NullPointerException here, before any
            // request is built.
            byte[] tmp = SecurityUtil.getMesssageDigest("SHA-256", passwd.getBytes());
            String finalPwd = SecurityUtil.BinaryToHexString(tmp);
            BasicNameValuePair password = new BasicNameValuePair("passwd", finalPwd);
            l.add(userid);
            l.add(authSign);
            l.add(password);
            UrlEncodedFormEntity entity;
            try {
                entity = new UrlEncodedFormEntity(l, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // An encoding failure reports "-1"; any other exception returns without calling
                // the listener.
                mCallback.onRequestFinished(null, "-1");
                return;
            }catch (Exception e) {
                e.printStackTrace();
                return;
            }
            HttpUtil.post(mContext, urlStr, entity, "application/x-www-form-urlencoded", new AsyncHttpResponseHandler() {

                // Same reporting as getSMSCodeV2: the finally block delivers (null, code text),
                // with "-1" when the body cannot be read as a statusCode.
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    int ret = -1;
                    String  response;
                    try {
                        response = new String(responseBody);
                        JSONObject jsb = new JSONObject(response);
                        ret = (int) jsb.get("statusCode");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    finally
                    {
                        mCallback.onRequestFinished(null, ret+"");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Any throwable maps to "-1"; a failure without one passes the HTTP status
                    // through as text.
                    if(error !=null )
                    {
                        mCallback.onRequestFinished(null, "-1");
                    }
                    else
                    {
                        mCallback.onRequestFinished(null, statusCode+"");
                    }
                }
            });
        }
    }

    /**
     * Resets a password without a session, sending the phone number and SMS code; the new password
     * goes out as the hex SHA-256 digest, hashed the same way as in setPasswordV2 and signupV2.
     */
    public void resetPasswordV2(String phone, String smsCode, String passwd) {
        if (mContext != null) {
            String urlStr = "http://server.example:8061/apiV2?m=resetPwd";
            List<NameValuePair> l = new ArrayList<NameValuePair>();
            BasicNameValuePair phonenum = new BasicNameValuePair("phonenum", phone);
            BasicNameValuePair smscode = new BasicNameValuePair("smscode", smsCode);

            byte[] tmp = SecurityUtil.getMesssageDigest("SHA-256", passwd.getBytes());
            String finalPwd = SecurityUtil.BinaryToHexString(tmp);
            BasicNameValuePair password = new BasicNameValuePair("passwd", finalPwd);

            l.add(phonenum);
            l.add(smscode);
            l.add(password);

            UrlEncodedFormEntity entity;
            try {
                entity = new UrlEncodedFormEntity(l, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                mCallback.onRequestFinished(null, "-1");
                return;
            }catch (Exception e) {
                e.printStackTrace();
                return;
            }
            HttpUtil.post(mContext, urlStr, entity, "application/x-www-form-urlencoded", new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    int ret = -1;
                    String  response;
                    try {
                        response = new String(responseBody);
                        JSONObject jsb = new JSONObject(response);
                        ret = (int) jsb.get("statusCode");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    finally
                    {
                        // Always reached, so a readable body reports its statusCode and an
                        // unreadable one reports "-1".
                        mCallback.onRequestFinished(null, ret+"");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if(error !=null )
                    {
                        mCallback.onRequestFinished(null, "-1");
                    }
                    else
                    {
                        mCallback.onRequestFinished(null, statusCode+"");
                    }
                }
            });
        }
    }

    /**
     * Registers an account on apiV2, always sending userType=teacher together with the SMS code,
     * nick and avatar as given and the hashed password; the parsed LoginRes is returned to the
     * listener.
     */
    public void signupV2(String phone, String smsCode, String nick, String avatar, String password) {
        if(mContext != null){
            String urlStr = "http://server.example:8061/apiV2?m=register";
            List<NameValuePair> l = new ArrayList<NameValuePair>();
            BasicNameValuePair phonenum = new BasicNameValuePair("phonenum", phone);
            BasicNameValuePair userType = new BasicNameValuePair("userType", "teacher");
            BasicNameValuePair smscode = new BasicNameValuePair("smscode", smsCode);
            BasicNameValuePair nickname = new BasicNameValuePair("nick", nick);
            BasicNameValuePair avatarUrl = new BasicNameValuePair("avatar", avatar);

            byte[] tmp = SecurityUtil.getMesssageDigest("SHA-256", password.getBytes());
            String finalPwd = SecurityUtil.BinaryToHexString(tmp);
            BasicNameValuePair pwd = new BasicNameValuePair("passwd", finalPwd);

            l.add(phonenum);
            l.add(userType);
            l.add(smscode);
            l.add(nickname);
            l.add(avatarUrl);
            l.add(pwd);
            UrlEncodedFormEntity entity;
            try {
                entity = new UrlEncodedFormEntity(l, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                mCallback.onRequestFinished(null, "-1");
                return;
            }catch (Exception e) {
                e.printStackTrace();
                return;
            }

            HttpUtil.post(mContext, urlStr, entity, "application/x-www-form-urlencoded", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The LoginRes is passed on together with its statusCode as text even when
                    // that code signals an error, so the listener must check the string itself.
                    LoginRes ret = ResponseParser.parse(new String(responseBody), LoginRes.class);
                    mCallback.onRequestFinished(ret, ret.getStatusCode()+"");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if(error !=null )
                    {
                        mCallback.onRequestFinished(null, "-1");
                    }
                    else
                    {
                        mCallback.onRequestFinished(null, statusCode+"");
                    }
                }

            });
        }
    }

    //version 2 login
    public void loginV2(String phonenum, String smsCode, String password)
    {
        // Logs in through apiV2 with one of two factors: a non-null password is hashed and sent as
        // passwd and smsCode is ignored, while a null password sends smsCode instead;
        // loginV2("13800000000", "1234", null) posts
        // phonenum=13800000000&userType=teacher&smscode=1234.
        if(mContext != null){
            String urlString = "http://server.example:8061/apiV2?m=login";
            List<NameValuePair> l = new ArrayList<NameValuePair>();
            BasicNameValuePair phone = new BasicNameValuePair("phonenum", phonenum);
            BasicNameValuePair userType = new BasicNameValuePair("userType", "teacher");
            l.add(phone);
            l.add(userType);
            if(password != null)
            {
                byte[] tmp = SecurityUtil.getMesssageDigest("SHA-256", password.getBytes());
                String finalPwd = SecurityUtil.BinaryToHexString(tmp);
                BasicNameValuePair passwd = new BasicNameValuePair("passwd", finalPwd);
                l.add(passwd);
            }
            else {
                BasicNameValuePair smscode = new BasicNameValuePair("smscode", smsCode);
                l.add(smscode);
            }

            UrlEncodedFormEntity entity;
            try {
                entity = new UrlEncodedFormEntity(l, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                mCallback.onRequestFinished(null, "-1");
                return;
            }catch (Exception e) {
                e.printStackTrace();
                return;
            }

            HttpUtil.post(mContext, urlString, entity, "application/x-www-form-urlencoded", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // As in signupV2, the LoginRes is delivered whatever its statusCode.
                    LoginRes ret = ResponseParser.parse(new String(responseBody), LoginRes.class);
                    mCallback.onRequestFinished(ret, ret.getStatusCode()+"");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if(error !=null )
                    {
                        mCallback.onRequestFinished(null, "-1");
                    }
                    else
                    {
                        mCallback.onRequestFinished(null, statusCode+"");
                    }
                }
            });
        }
    }

    /**
     * Older SMS-code login on api; success is reported as (LoginRes, null) and every other outcome
     * as (null, text), so a listener shared with loginV2 must handle both conventions.
     */
    public void login(String num, String smsCode) {
        if(mContext != null){
            String urlString = "http://server.example:8061/api?m=login";
            List<NameValuePair> l = new ArrayList<NameValuePair>();
            BasicNameValuePair phone = new BasicNameValuePair("phonenum", num);
            BasicNameValuePair userType = new BasicNameValuePair("userType", "teacher");
            BasicNameValuePair smscode = new BasicNameValuePair("smscode", smsCode);
            l.add(phone);
            l.add(userType);
            l.add(smscode);
            UrlEncodedFormEntity entity;
            try {
                entity = new UrlEncodedFormEntity(l, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                mCallback.onRequestFinished(null, "UnsupportedEncodingException");
                return;
            }

            HttpUtil.post(mContext, urlString, entity, "application/x-www-form-urlencoded", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    LoginRes ret = ResponseParser.parse(new String(responseBody), LoginRes.class);
                    // The LoginRes is dropped when its code is not RESULT_CODE_OK; only the number
                    // survives, inside the fixed "status:200; response:" text.
                    if (ret.getStatusCode() != CommonUtil.RESULT_CODE_OK) {
                        mCallback.onRequestFinished(null, "status:200; response:" + Integer.toString(ret.getStatusCode()));
                    }
                    else {
                        mCallback.onRequestFinished(ret, null);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Same timeout test as getSMSCode: only ConnectTimeoutException gives
                    // "timeout" plus a toast, and anything else gives "status:" with the HTTP
                    // code.
                    if(error.toString().startsWith("org.apache.http.conn.ConnectTimeoutException")){
                        mCallback.onRequestFinished(null, "timeout");
                        Toast.makeText(mContext, "Time out!", Toast.LENGTH_LONG).show();
                    }
                    else {
                        mCallback.onRequestFinished(null, "status:" + Integer.toString(statusCode));
                    }
                }
            });
        }
    }


    /**
     * Posts the stored userID and authSign to the logout method and ignores the outcome; it never
     * calls the listener and clears no local state, so callers handle any local sign-out
     * themselves.
     */
    public void logout() {
        if (mContext != null) {
            String urlStr = "http://server.example:8061/api?m=logout";
            List<NameValuePair> l = new ArrayList<NameValuePair>();
            BasicNameValuePair userid = new BasicNameValuePair("userID", CommonUtil.getUserId(mContext));
            BasicNameValuePair authSign = new BasicNameValuePair("authSign", CommonUtil.getAuthSign(mContext));
            l.add(userid);
            l.add(authSign);
            UrlEncodedFormEntity entity;
            try {
                entity = new UrlEncodedFormEntity(l, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return;
            }catch (Exception e) {
                e.printStackTrace();
                return;
            }

            HttpUtil.post(mContext, urlStr, entity, "application/x-www-form-urlencoded", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                }

            });
        }
    }

    // auto login
    public void autologin() {
        // Renews the session from the stored userID and authSign with no user input; it uses the
        // api endpoint but reports like the V2 calls, giving (LoginRes, statusCode text) on
        // success and "-1" or the HTTP status on failure.
        if (mContext != null) {
            String urlStr = "http://server.example:8061/api?m=autoLogin";
            List<NameValuePair> l = new ArrayList<NameValuePair>();
            BasicNameValuePair userid = new BasicNameValuePair("userID", CommonUtil.getUserId(mContext));
            BasicNameValuePair authSign = new BasicNameValuePair("authSign", CommonUtil.getAuthSign(mContext));
            BasicNameValuePair userType = new BasicNameValuePair("userType", "teacher");
            l.add(userid);
            l.add(authSign);
            l.add(userType);
            UrlEncodedFormEntity entity;
            try {
                entity = new UrlEncodedFormEntity(l, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                mCallback.onRequestFinished(null, "-1");
                return;
            }catch (Exception e) {
                e.printStackTrace();
                return;
            }

            HttpUtil.post(mContext, urlStr, entity, "application/x-www-form-urlencoded", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    LoginRes ret = ResponseParser.parse(new String(responseBody), LoginRes.class);
                    mCallback.onRequestFinished(ret, ret.getStatusCode()+"");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if(error !=null )
                    {
                        mCallback.onRequestFinished(null, "-1");
                    }
                    else
                    {
                        mCallback.onRequestFinished(null, statusCode+"");
                    }
                }
            });
        }
    }

    /**
     * Logs in with a third-party identity by copying each SSOInfo field into its own form pair,
     * plus userType=teacher; info must be non-null, because its getters run before the encoding
     * try block.
     */
    public void ssoLogin(SSOInfo info) {
        if (mContext != null) {
            String urlString = "http://server.example:8061/api?m=ssoLogin";
            List<NameValuePair> l = new ArrayList<NameValuePair>();
            BasicNameValuePair openid = new BasicNameValuePair("openid", info.getOpenid());
            BasicNameValuePair token = new BasicNameValuePair("token", info.getToken());
            BasicNameValuePair nick = new BasicNameValuePair("nick", info.getNick());
            BasicNameValuePair avatar = new BasicNameValuePair("avatar", info.getAvatar());
            BasicNameValuePair expire = new BasicNameValuePair("expire", info.getExpire());
            BasicNameValuePair ssotype = new BasicNameValuePair("ssoType", info.getSSOType());
            BasicNameValuePair usertype = new BasicNameValuePair("userType", "teacher");
            l.add(openid);
            l.add(token);
            l.add(nick);
            l.add(avatar);
            l.add(expire);
            l.add(ssotype);
            l.add(usertype);
            UrlEncodedFormEntity entity;
            try {
                entity = new UrlEncodedFormEntity(l, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                mCallback.onRequestFinished(null, "UnsupportedEncodingException");
                return;
            } catch (Exception e){
                e.printStackTrace();
                // Any other exception is reported as the text "Exception", so neither kind of
                // encoding failure is silent in this method.
                mCallback.onRequestFinished(null, "Exception");
                return;
            }
            HttpUtil.post(mContext, urlString, entity, "application/x-www-form-urlencoded", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    LoginRes ret = ResponseParser.parse(new String(responseBody), LoginRes.class);
                    if (ret.getStatusCode() != CommonUtil.RESULT_CODE_OK) {
                        mCallback.onRequestFinished(null, "status:200; response:" + ret.getStatusCode());
                    }
                    else {
                        mCallback.onRequestFinished(ret, null);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // A connect timeout reports "timeout" but, unlike getSMSCode and login, shows
                    // no toast.
                    if(error.toString().startsWith("org.apache.http.conn.ConnectTimeoutException")){
                        mCallback.onRequestFinished(null, "timeout");
                    }
                    else {
                        mCallback.onRequestFinished(null, "status:" + statusCode);
                    }
                }
            });
        }
    }

    /**
     * Links the SSOInfo identity to the signed-in account, sending the stored userID and authSign
     * ahead of the SSO fields; the response is read only for its statusCode, and on success the
     * listener gets the RequestStatusCode with a null message.
     */
    public void bindSSO(SSOInfo info) {
        if (mContext != null) {
            String urlString = "http://server.example:8061/api?m=bindSSO";
            List<NameValuePair> l = new ArrayList<NameValuePair>();
            BasicNameValuePair userid = new BasicNameValuePair("userID", CommonUtil.getUserId(mContext));
            BasicNameValuePair authSign = new BasicNameValuePair("authSign", CommonUtil.getAuthSign(mContext));
            BasicNameValuePair openid = new BasicNameValuePair("openid", info.getOpenid());
            BasicNameValuePair token = new BasicNameValuePair("token", info.getToken());
            BasicNameValuePair nick = new BasicNameValuePair("nick", info.getNick());
            BasicNameValuePair avatar = new BasicNameValuePair("avatar", info.getAvatar());
            BasicNameValuePair expire = new BasicNameValuePair("expire", info.getExpire());
            BasicNameValuePair ssotype = new BasicNameValuePair("ssoType", info.getSSOType());
            l.add(userid);
            l.add(authSign);
            l.add(openid);
            l.add(token);
            l.add(nick);
            l.add(avatar);
            l.add(expire);
            l.add(ssotype);
            UrlEncodedFormEntity entity;
            try {
                entity = new UrlEncodedFormEntity(l, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                mCallback.onRequestFinished(null, "UnsupportedEncodingException");
                return;
            } catch (Exception e){
                e.printStackTrace();
                mCallback.onRequestFinished(null, "Exception");
                return;
            }
            HttpUtil.post(mContext, urlString, entity, "application/x-www-form-urlencoded", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    RequestStatusCode ret = ResponseParser.parse(new String(responseBody), RequestStatusCode.class);
                    if (ret.getStatusCode() != CommonUtil.RESULT_CODE_OK) {
                        mCallback.onRequestFinished(null, "status:200; response:" + ret.getStatusCode());
                    }
                    else {
                        mCallback.onRequestFinished(ret, null);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if(error.toString().startsWith("org.apache.http.conn.ConnectTimeoutException")){
                        mCallback.onRequestFinished(null, "timeout");
                    }
                    else {
                        mCallback.onRequestFinished(null, "status:" + statusCode);
                    }
                }
            });
        }
    }

    /**
     * Sends phoneNumber as phonenum and verificationCode as smscode along with the session pair;
     * encoding, parsing and reporting follow bindSSO exactly.
     */
    public void bindPhone(String phoneNumber, String verificationCode) {
        if (mContext != null) {
            String urlString = "http://server.example:8061/api?m=bindMobile";
            List<NameValuePair> l = new ArrayList<NameValuePair>();
            BasicNameValuePair userid = new BasicNameValuePair("userID", CommonUtil.getUserId(mContext));
            BasicNameValuePair authSign = new BasicNameValuePair("authSign", CommonUtil.getAuthSign(mContext));
            BasicNameValuePair phonenum = new BasicNameValuePair("phonenum", phoneNumber);
            BasicNameValuePair smscode = new BasicNameValuePair("smscode", verificationCode);
            l.add(userid);
            l.add(authSign);
            l.add(phonenum);
            l.add(smscode);
            UrlEncodedFormEntity entity;
            try {
                entity = new UrlEncodedFormEntity(l, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                mCallback.onRequestFinished(null, "UnsupportedEncodingException");
                return;
            } catch (Exception e){
                e.printStackTrace();
                mCallback.onRequestFinished(null, "Exception");
                return;
            }
            HttpUtil.post(mContext, urlString, entity, "application/x-www-form-urlencoded", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    RequestStatusCode ret = ResponseParser.parse(new String(responseBody), RequestStatusCode.class);
                    if (ret.getStatusCode() != CommonUtil.RESULT_CODE_OK) {
                        mCallback.onRequestFinished(null, "status:200; response:" + ret.getStatusCode());
                    }
                    else {
                        mCallback.onRequestFinished(ret, null);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if(error.toString().startsWith("org.apache.http.conn.ConnectTimeoutException")){
                        mCallback.onRequestFinished(null, "timeout");
                    }
                    else {
                        mCallback.onRequestFinished(null, "status:" + statusCode);
                    }
                }
            });
        }
    }

    /**
     * Sends a partial profile update: after userID and authSign, each UserInfo field is added only
     * when non-null, so omitted fields are not sent at all; a null info sends only the session
     * pair and nick, and nick is appended last even when it is null.
     */
    public void changeUserInfo(UserInfo info, String nick) {
        if (mContext != null) {
            String urlString = "http://server.example:8061/api?m=changeUserInfo";
            List<NameValuePair> l = new ArrayList<NameValuePair>();
            BasicNameValuePair userid = new BasicNameValuePair("userID", CommonUtil.getUserId(mContext));
            BasicNameValuePair authSign = new BasicNameValuePair("authSign", CommonUtil.getAuthSign(mContext));
            l.add(userid);
            l.add(authSign);
            if (info != null) {
                if (info.getName() != null) {
                    BasicNameValuePair name = new BasicNameValuePair("name", info.getName());
                    l.add(name);
                }
                // city comes from the nested address object, so both the address and its city must
                // be non-null for it to be sent.
                if (info.getAddress()!= null && info.getAddress().getCity() != null) {
                    BasicNameValuePair city = new BasicNameValuePair("city", info.getAddress().getCity());
                    l.add(city);
                }
                if (info.getGender() != null) {
                    BasicNameValuePair gender = new BasicNameValuePair("gender", info.getGender());
                    l.add(gender);
                }
                if (info.getAvatar()!= null) {
                    BasicNameValuePair avatar = new BasicNameValuePair("avatar", info.getAvatar());
                    l.add(avatar);
                }
                if (info.getTeacherInfo()!=null && info.getTeacherInfo().getGrades() != null) {
                    // Gson serializes the grades list to a JSON array string using the TypeToken's
                    // List<TeacherGrade> type, and that whole string becomes one form value,
                    // percent-encoded by the entity.
                    Gson gson = new Gson();
                    Type collectionType = new TypeToken<List<TeacherGrade>>(){}.getType();
                    String grades = gson.toJson(info.getTeacherInfo().getGrades(), collectionType);
                    BasicNameValuePair nameValuePair = new BasicNameValuePair("grades", grades);
                    l.add(nameValuePair);
                }
            }
            BasicNameValuePair nickpair = new BasicNameValuePair("nick", nick);
            l.add(nickpair);

            UrlEncodedFormEntity entity;
            try {
                entity = new UrlEncodedFormEntity(l, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Here both the encoding failure and any other exception report "-1", so the
                // listener hears about either one.
                mCallback.onRequestFinished(null, "-1");
                return;
            }catch (Exception e) {
                e.printStackTrace();
                mCallback.onRequestFinished(null, "-1");
                return;
            }

            HttpUtil.post(mContext, urlString, entity, "application/x-www-form-urlencoded", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Parsed into ChangeUserInfoRes and delivered with its statusCode text whether
                    // or not that code signals success.
                    String respStr = new String(responseBody);
                    ChangeUserInfoRes ret = ResponseParser.parse(respStr, ChangeUserInfoRes.class);
                    mCallback.onRequestFinished(ret, ret.getStatusCode()+"");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if(error !=null )
                    {
                        mCallback.onRequestFinished(null, "-1");
                    }
                    else
                    {
                        mCallback.onRequestFinished(null, statusCode+"");
                    }
                }

            });

        }
    }


    /**
     * Submits verification material for the signed-in account; the first parameter goes to
     * certificate_pic, the second to id_pic and description to verify_desc. The values are sent as
     * the strings given, and no file content is uploaded here.
     */
    public void changeTeacherInfo(String lisensePicPath, String idPicPath, String description)
    {
        if(mContext != null){
            String urlString = "http://server.example:8061/api?m=changeTeacherInfo";
            List<NameValuePair> l = new ArrayList<NameValuePair>();
            BasicNameValuePair userid = new BasicNameValuePair("userID", CommonUtil.getUserId(mContext));
            BasicNameValuePair authSign = new BasicNameValuePair("authSign", CommonUtil.getAuthSign(mContext));

            BasicNameValuePair idpic = new BasicNameValuePair("id_pic", idPicPath);
            BasicNameValuePair certificatepic = new BasicNameValuePair("certificate_pic", lisensePicPath);
            BasicNameValuePair verifydesc = new BasicNameValuePair("verify_desc", description);

            l.add(userid);
            l.add(authSign);
            l.add(idpic);
            l.add(certificatepic);
            l.add(verifydesc);

            UrlEncodedFormEntity entity;
            try {
                entity = new UrlEncodedFormEntity(l, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                mCallback.onRequestFinished(null, "UnsupportedEncodingException");
                return;
            }
            HttpUtil.post(mContext, urlString, entity, "application/x-www-form-urlencoded", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String respStr = new String(responseBody);
                    JSONObject js;
                    int ret = -1;
                    try {
                        js = new JSONObject(respStr);
                        // The JSONException path returns early, so when the code reaches the
                        // comparison below, ret holds the server's code rather than -1.
                        ret = (int) js.get("statusCode");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mCallback.onRequestFinished(null, "status:200; response:" + new String(responseBody));
                        return;
                    }

                    if (ret != CommonUtil.RESULT_CODE_OK) {
                        mCallback.onRequestFinished(null, "status:200; response:"+ Integer.toString(ret));
                    }
                    else {
                        // ret is autoboxed to an Integer, matching getSMSCode's success value.
                        mCallback.onRequestFinished(ret, null);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if(error.toString().startsWith("org.apache.http.conn.ConnectTimeoutException")){
                        mCallback.onRequestFinished(null, "timeout");
                        Toast.makeText(mContext, "Time out!", Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Unlike the other handlers, the non-timeout message also carries the
                        // response body, or an empty string when there is none, e.g. "status:500;
                        // response:Internal error".
                        mCallback.onRequestFinished(null, "status:" + Integer.toString(statusCode) + "; response:"+ (responseBody == null ? "" : new String(responseBody)));
                    }
                }

            });
        }
    }
}
