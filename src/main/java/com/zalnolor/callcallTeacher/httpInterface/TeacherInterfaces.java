package com.zalnolor.callcallTeacher.httpInterface;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zalnolor.callcallTeacher.entity.GetTeacherListRes;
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

/**
 * 老师相关API
 */
public class TeacherInterfaces {
	private Context mContext;
	IServerInterfaceCallBack mCallback;
	private ProgressDialog mDialog;

	public TeacherInterfaces(Context context) {
		mContext = context;
	}

	public void setOnRequestFinishedListener(IServerInterfaceCallBack callback) {
		mCallback = callback;
	}
	
	/**
	 * 开始搜索老师
	 * @param startPos 起始位置
	 * @param getCount 每页数量
	 */
	public void getTeacherList( int startPos,int getCount) {
		if (null == mContext)
			return;

		//提交前进入显示加载进度条
		mDialog = ProgressDialog.show(mContext, "请稍等", "数据加载中");

		String urlString = "http://callcall.example:8061/api?m=getTeacherList";

		// make up POST body
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		BasicNameValuePair pair_1 = new BasicNameValuePair("userID",
				CommonUtil.getUserId(mContext));
		BasicNameValuePair pair_2 = new BasicNameValuePair("authSign",
				CommonUtil.getAuthSign(mContext));

		BasicNameValuePair pair_4 = new BasicNameValuePair("grade",
				CommonUtil.getLatestSelectedLevel(mContext));
		BasicNameValuePair pair_5 = new BasicNameValuePair("subject",
				CommonUtil.getLatestSelectedSubject(mContext));
		
		BasicNameValuePair pair_6 = new BasicNameValuePair("startPos",
				Integer.toString(startPos));
		BasicNameValuePair pair_7 = new BasicNameValuePair("pageSize",
				Integer.toString(getCount));

		params.add(pair_1);
		params.add(pair_2);
		params.add(pair_4);
		params.add(pair_5);
		params.add(pair_6);
		params.add(pair_7);

		UrlEncodedFormEntity param = null;
		try {
			param = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			mCallback.onRequestFinished(null, "UnsupportedEncodingException");
			return;
		}

		HttpUtil.post(mContext, urlString, param, "application/x-www-form-urlencoded",
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						mDialog.dismiss();

						GetTeacherListRes getTeacherList = ResponseParser.parse(
								new String(responseBody), GetTeacherListRes.class);
						
						if (getTeacherList.getStatusCode() != CommonUtil.RESULT_CODE_OK) {
							mCallback.onRequestFinished(null, "status:200; response:"
									+ Integer.toString(getTeacherList.getStatusCode()));
							return;
						}

						mCallback.onRequestFinished(getTeacherList, null);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						mDialog.dismiss();
						
						if (error.toString().startsWith("org.apache.http.conn.ConnectTimeoutException")) {
							mCallback.onRequestFinished(null, "timeout");
			        		Toast.makeText(mContext, "Time out!", Toast.LENGTH_LONG).show();
			        		return;
			        	}

						mCallback.onRequestFinished(null, "status:"
								+ Integer.toString(statusCode) + "; response:"
								+ (responseBody == null ? "" : new String(responseBody)));
					}
				});
	}
	
	//关注老师列表
	public void getWatchedTeachers() {
		if (null == mContext)
			return;

		//提交前进入显示加载进度条
		mDialog = ProgressDialog.show(mContext, "请稍等", "数据加载中");

		String urlString = "http://callcall.example:8061/api?m=getWatchedTeachers";

		// make up POST body
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		BasicNameValuePair pair_1 = new BasicNameValuePair("userID",
				CommonUtil.getUserId(mContext));
		BasicNameValuePair pair_2 = new BasicNameValuePair("authSign",
				CommonUtil.getAuthSign(mContext));

		params.add(pair_1);
		params.add(pair_2);

		UrlEncodedFormEntity param = null;
		try {
			param = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			mCallback.onRequestFinished(null, "UnsupportedEncodingException");
			return;
		}

		HttpUtil.post(mContext, urlString, param, "application/x-www-form-urlencoded",
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						mDialog.dismiss();

						GetTeacherListRes getTeacherList = ResponseParser.parse(
								new String(responseBody), GetTeacherListRes.class);
						
						if (getTeacherList.getStatusCode() != CommonUtil.RESULT_CODE_OK) {
							mCallback.onRequestFinished(null, "status:200; response:"
									+ Integer.toString(getTeacherList.getStatusCode()));
							return;
						}

						mCallback.onRequestFinished(getTeacherList, null);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						mDialog.dismiss();
						
						if (error.toString().startsWith("org.apache.http.conn.ConnectTimeoutException")) {
							mCallback.onRequestFinished(null, "timeout");
			        		Toast.makeText(mContext, "Time out!", Toast.LENGTH_LONG).show();
			        		return;
			        	}

						mCallback.onRequestFinished(null, "status:"
								+ Integer.toString(statusCode) + "; response:"
								+ (responseBody == null ? "" : new String(responseBody)));
					}
				});
	}

	//切换老师状态
	public void switchTeacherStatus()
	{
		if (null == mContext)
			return;

		String urlString = "http://callcall.example:8061/api?m=switchTeacherStatus";

		// make up POST body
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		BasicNameValuePair pair_1 = new BasicNameValuePair("userID",
				CommonUtil.getUserId(mContext));
		BasicNameValuePair pair_2 = new BasicNameValuePair("authSign",
				CommonUtil.getAuthSign(mContext));

		params.add(pair_1);
		params.add(pair_2);

		UrlEncodedFormEntity param = null;
		try {
			param = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			mCallback.onRequestFinished(null, "UnsupportedEncodingException");
			return;
		}

		HttpUtil.post(mContext, urlString, param, "application/x-www-form-urlencoded",
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							JSONObject result = new JSONObject(new String(responseBody));
							int resultCode = (Integer) result.get("statusCode");
							if (resultCode != CommonUtil.RESULT_CODE_OK) {
								mCallback.onRequestFinished(null, "status:200");
								return;
							}
							
							String currentStatus = (String) result.get("currentStatus");
							Log.e("nan", "currentStatus="+currentStatus);
							mCallback.onRequestFinished(currentStatus, null);
							
						} catch (JSONException e) {
							e.printStackTrace();
							mCallback.onRequestFinished(null, "status:200"+"json exception");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

						if (error.toString().startsWith("org.apache.http.conn.ConnectTimeoutException")) {
							mCallback.onRequestFinished(null, "timeout");
			        		Toast.makeText(mContext, "Time out!", Toast.LENGTH_LONG).show();
			        		return;
			        	}

						mCallback.onRequestFinished(null, "status:"
								+ Integer.toString(statusCode));
					}
				});
	}

}
