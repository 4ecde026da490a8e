/*
 * Posts a user's feedback text and qq value to the API as a UTF-8 form, together with the userID
 * and authSign taken from CommonUtil. The outcome comes back through one IServerInterfaceCallBack.
 * Success gives the server's integer statusCode and a null errMsg. Any failure gives a null result
 * and an errMsg such as "timeout" or "status:...; response:...". The listener must be set before
 * sendFeedbackMessage, because every path calls mCallback.
 */
package com.zalnolor.callcallTeacher.httpInterface;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.util.HttpUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackHttpInterfaces {
	IServerInterfaceCallBack mCallback;
	private Context mContext;
	public FeedbackHttpInterfaces(Context cxt){
		mContext = cxt;
	}
	/**
	 * Replaces any earlier listener; only the last one set receives results.
	 */
	public void setOnRequestFinishedListener(IServerInterfaceCallBack callback){
		mCallback = callback;
	}
	
	public void sendFeedbackMessage(String msg,String qq){
		// With a null context nothing is sent and no callback fires.
		if(mContext != null){
			String urlStr = "http://api.example:8061/api?m=sendFeedback";
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			BasicNameValuePair pairId = new BasicNameValuePair("userID",CommonUtil.getUserId(mContext));
			BasicNameValuePair pairAuth = new BasicNameValuePair("authSign",CommonUtil.getAuthSign(mContext));
			BasicNameValuePair pairPlatform = new BasicNameValuePair("platform", "Android");
			BasicNameValuePair pairQQ = new BasicNameValuePair("qq",qq);
			BasicNameValuePair pairContent = new BasicNameValuePair("content",msg);
			nvps.add(pairId);
			nvps.add(pairAuth);
			nvps.add(pairPlatform);
			nvps.add(pairQQ);
			nvps.add(pairContent);
			UrlEncodedFormEntity ent; //装载收集的参数
			try {
				// On an encoding failure the callback gets a null result and the exception's class
				// name as errMsg, and no request is sent.
				ent = new UrlEncodedFormEntity(nvps, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				mCallback.onRequestFinished(null, "UnsupportedEncodingException");
				return;
	        } catch (Exception e) {
				e.printStackTrace();
				mCallback.onRequestFinished(null, "Exception");
				return;
			}
			
			HttpUtil.post(mContext, urlStr,ent,"application/x-www-form-urlencoded",new AsyncHttpResponseHandler(){

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					// A connect timeout is recognised by the exception's toString prefix. Any
					// other failure reports the HTTP status and the body text.
					if(error.toString().startsWith("org.apache.http.conn.ConnectTimeoutException")){
						mCallback.onRequestFinished(null, "timeout");
					}else{
						// no body is delivered when the connection itself fails
						String body = responseBody == null ? "" : new String(responseBody);
						mCallback.onRequestFinished(null, "status:"+statusCode+"; response:"+body);
					}

				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String jsonString = new String(responseBody);
					JSONObject json = null;
					int ret = 0;
					try {
						json = new JSONObject(jsonString);
						// The cast needs statusCode to be a JSON integer. A string or missing key
						// throws and falls into the catches below, which report the raw body.
						ret = (Integer)(json.get("statusCode"));
					} catch (JSONException e) {

						e.printStackTrace();
						mCallback.onRequestFinished(null, "status:200; response:"+new String(responseBody));
						return;
					}catch (Exception e) {
						e.printStackTrace();
						mCallback.onRequestFinished(null, "status:200; response:"+new String(responseBody));
						return;
					}
					// A parsed but non-OK code is reported as text. For example, a body of
					// {"statusCode":5} gives "status:200; response:5" when 5 differs from
					// RESULT_CODE_OK.
					if(ret != CommonUtil.RESULT_CODE_OK){
						mCallback.onRequestFinished(null, "status:200; response:"+Integer.toString(ret));
						return;
					}
					
					// On success the Integer code is the result and errMsg is null.
					mCallback.onRequestFinished(ret, null);
					
				}
				
			});
		}
	}
}
