/*
 * Asks the API for the user's share code by posting userID and authSign as a UTF-8 form. The
 * response body goes through ResponseParser into a GetSharedCodeRes, which is handed to the
 * listener with a null errMsg. Network failures give a null result with "timeout" or
 * "status:<code>". The listener must be set before sendRequest, since every server outcome calls
 * mCallback.
 */
package com.zalnolor.callcallTeacher.httpInterface;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zalnolor.callcallTeacher.entity.GetSharedCodeRes;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.util.HttpUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class GetSharedCode {
	IServerInterfaceCallBack mCallback;
	private Context mContext;
	public GetSharedCode(Context cxt){
		mContext = cxt;
	}
	public void setOnRequestFinishedListener(IServerInterfaceCallBack callback){
		mCallback = callback;
	}
	
	public void sendRequest(){
		// With a null context no request is sent and no callback fires.
		if(mContext != null){
			String urlStr = "http://api.example:8061/api?m=getShareCode";
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			BasicNameValuePair pairId = new BasicNameValuePair("userID",CommonUtil.getUserId(mContext));
			BasicNameValuePair pairAuth = new BasicNameValuePair("authSign",CommonUtil.getAuthSign(mContext));
			nvps.add(pairId);
			nvps.add(pairAuth);
			UrlEncodedFormEntity ent; //装载收集的参数
			try {
				// If encoding fails the method just returns, so the listener never hears back for
				// that call.
				ent = new UrlEncodedFormEntity(nvps, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
	        } catch (Exception e) {
				e.printStackTrace();
				return;
			}
			
			HttpUtil.post(mContext, urlStr,ent,"application/x-www-form-urlencoded",new AsyncHttpResponseHandler(){

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					// Timeouts are recognised by the exception's toString prefix. Other failures
					// report only the status code, not the body.
					if(error.toString().startsWith("org.apache.http.conn.ConnectTimeoutException")){
						mCallback.onRequestFinished(null, "timeout");
					}else{
						mCallback.onRequestFinished(null, "status:"+statusCode);
					}

				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					// No statusCode check is made here; whatever ResponseParser returns is passed
					// on as the result.
					GetSharedCodeRes ret = ResponseParser.parse(new String(responseBody), GetSharedCodeRes.class);
					mCallback.onRequestFinished(ret, null);
					
				}
				
			});
		}
	}
}
