/*
 * Reports this device's Umeng push registration ID to the server's reportToken endpoint, together
 * with the user ID, auth signature and the fixed platform value "Android". The form body is posted
 * through HttpUtil. The outcome comes back through the single IServerInterfaceCallBack listener,
 * with the JSON reply reduced to its statusCode. With a null context, reportToken sends nothing.
 */
package com.zalnolor.callcallTeacher.httpInterface;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.util.HttpUtil;
import com.umeng.message.UmengRegistrar;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportTokenHttpInterfaces {
    private Context mContext;
    IServerInterfaceCallBack mCallback;
    public ReportTokenHttpInterfaces(Context cxt){
        mContext = cxt;
    }
    public void setOnRequestFinishedListener(IServerInterfaceCallBack callback){
        mCallback = callback;
    }
    public void reportToken(){
        if( mContext != null ){
            String urlStr = "http://api.example:8061/api?m=reportToken";
            List<NameValuePair> args = new ArrayList<NameValuePair>();
            NameValuePair userID = new BasicNameValuePair("userID", CommonUtil.getUserId(mContext));
            NameValuePair authSign = new BasicNameValuePair("authSign", CommonUtil.getAuthSign(mContext));
            NameValuePair platform = new BasicNameValuePair("platform", "Android");
            // The value sent as token is the ID that the Umeng registrar currently holds for this
            // context.
            NameValuePair token = new BasicNameValuePair("token", UmengRegistrar.getRegistrationId(mContext));
            args.add(userID);
            args.add(authSign);
            args.add(platform);
            args.add(token);
            
            UrlEncodedFormEntity reqEntity;
            try {
                reqEntity = new UrlEncodedFormEntity(args, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                mCallback.onRequestFinished(null, "UnsupportedEncodingException");
                return;
            }catch (Exception e) {
                e.printStackTrace();
                mCallback.onRequestFinished(null, "Exception");
                return;
            }
            String contentType = "application/x-www-form-urlencoded";
            AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler(){
                @Override
                public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                        Throwable arg3) {
                    // Timeouts are recognised by the throwable's class-name prefix and reported as
                    // "timeout". Other failures report the HTTP status and body, with an empty
                    // body when none came back.
                    if( arg3.toString().startsWith("org.apache.http.conn.ConnectTimeoutException")){
                        mCallback.onRequestFinished(null, "timeout");
                    }
                    else{
                        mCallback.onRequestFinished(null, "status:" + arg0 + "; response:" + (arg2 == null ? "" : new String(arg2)));
                    }
                }
 
                @Override
                public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {     
                    // Stays 0 only when parsing fails, and those paths return before it is used.
                    int ret = 0;
                   
                    String rspString = new String(arg2);
                    JSONObject json = null;
                    try {
                        // A body that is not JSON, or that lacks statusCode, throws JSONException,
                        // and the raw body is reported after "status:200; response:".
                        json = new JSONObject(rspString);
                        // The cast needs a JSON integer. A statusCode sent as a JSON string throws
                        // ClassCastException, which the general catch below reports with the raw
                        // body.
                        ret = (Integer)json.get("statusCode");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mCallback.onRequestFinished(null, "status:200; response:" + new String(arg2));
                        return;
                    }catch (Exception e) {
                        e.printStackTrace();
                        mCallback.onRequestFinished(null, "status:200; response:" + new String(arg2));
                        return;
                    }
                    if(ret != CommonUtil.RESULT_CODE_OK){
                        mCallback.onRequestFinished(null, "status:200; response:" + Integer.toString(ret));
                        return;
                    }
                    // On success the result is the integer statusCode itself (boxed), with a null
                    // error.
                    mCallback.onRequestFinished(ret, null);
                }
            };
            HttpUtil.post(mContext, urlStr, reqEntity, contentType, responseHandler);
        }        
    }
}
