/*
 * Sends teacher-related POST requests to the server and reports each outcome through the one
 * callback in mCallback. Each public method returns silently when no context is held. Otherwise it
 * builds a UTF-8 form body with the stored user ID and auth sign, plus grade, subject and paging
 * for the search, and posts it through HttpUtil with an async handler. The two list methods show a
 * progress dialog kept in mDialog, which their handlers dismiss, and parse the reply into
 * GetTeacherListRes. The status switch reads raw JSON for a currentStatus string. Results arrive
 * as (data, null) on success or (null, error text) on failure, so setOnRequestFinishedListener
 * needs to be called before any request answers, since mCallback is called directly.
 */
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
	/**
	 * Used for the dialog, the CommonUtil lookups, the HTTP call and toasts; when it is null every
	 * request method does nothing.
	 */
	private Context mContext;
	IServerInterfaceCallBack mCallback;
	/**
	 * Handlers read this field when the reply arrives, so they dismiss whichever dialog the latest
	 * list request stored.
	 */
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
	 * @param pageSize 每页数量
	 */
	public void getTeacherList( int startPos,int pageSize) {
		// Without a context no dialog is shown and the callback is never called, so the caller
		// gets no answer at all.
		if (null == mContext)
			return;

		//提交前进入显示加载进度条
		mDialog = ProgressDialog.show(mContext, "请稍等", "数据加载中");

		String urlString = "http://callcall.example:8061/api?m=getTeacherList";

		// make up POST body
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		BasicNameValuePair pairId = new BasicNameValuePair("userID",
				CommonUtil.getUserId(mContext));
		BasicNameValuePair pairAuth = new BasicNameValuePair("authSign",
				CommonUtil.getAuthSign(mContext));

		// Grade and subject are the last level and subject selected, read through CommonUtil, so
		// the search follows the user's latest filter choice.
		BasicNameValuePair pairGrade = new BasicNameValuePair("grade",
				CommonUtil.getLatestSelectedLevel(mContext));
		BasicNameValuePair pairSubject = new BasicNameValuePair("subject",
				CommonUtil.getLatestSelectedSubject(mContext));
		
		// Paging values are sent as decimal strings, e.g. startPos 20 and pageSize 10 become "20"
		// and "10".
		BasicNameValuePair pairStartPos = new BasicNameValuePair("startPos",
				Integer.toString(startPos));
		BasicNameValuePair pairPageSize = new BasicNameValuePair("pageSize",
				Integer.toString(pageSize));

		params.add(pairId);
		params.add(pairAuth);
		params.add(pairGrade);
		params.add(pairSubject);
		params.add(pairStartPos);
		params.add(pairPageSize);

		UrlEncodedFormEntity param = null;
		try {
			// On an encoding failure the caller gets the error text "UnsupportedEncodingException"
			// and no request is posted.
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
						// Dismissing first closes the dialog on both the error-code path and the
						// success path below.
						mDialog.dismiss();

						// The body bytes are turned into text with the platform default charset
						// before parsing.
						GetTeacherListRes teacherListRes = ResponseParser.parse(
								new String(responseBody), GetTeacherListRes.class);
						
						// A reply can arrive over HTTP 200 yet carry a non-OK server code; the
						// error text then embeds that code, e.g. code 3 gives "status:200;
						// response:3".
						if (teacherListRes.getStatusCode() != CommonUtil.RESULT_CODE_OK) {
							mCallback.onRequestFinished(null, "status:200; response:"
									+ Integer.toString(teacherListRes.getStatusCode()));
							return;
						}

						mCallback.onRequestFinished(teacherListRes, null);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						mDialog.dismiss();
						
						// A timeout is recognised by the exception's class name at the start of
						// its text; the caller gets "timeout" and the user sees a long toast.
						if (error.toString().startsWith("org.apache.http.conn.ConnectTimeoutException")) {
							mCallback.onRequestFinished(null, "timeout");
			        		Toast.makeText(mContext, "Time out!", Toast.LENGTH_LONG).show();
			        		return;
			        	}

						// Other failures report the HTTP status and body, with an empty string for
						// a missing body, e.g. "status:500; response:".
						mCallback.onRequestFinished(null, "status:"
								+ Integer.toString(statusCode) + "; response:"
								+ (responseBody == null ? "" : new String(responseBody)));
					}
				});
	}
	
	//关注老师列表
	public void getWatchedTeachers() {
		// Same flow as the teacher search but with only identity fields in the body, and the reply
		// is parsed into the same GetTeacherListRes type.
		if (null == mContext)
			return;

		//提交前进入显示加载进度条
		mDialog = ProgressDialog.show(mContext, "请稍等", "数据加载中");

		String urlString = "http://callcall.example:8061/api?m=getWatchedTeachers";

		// make up POST body
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		BasicNameValuePair pairId = new BasicNameValuePair("userID",
				CommonUtil.getUserId(mContext));
		BasicNameValuePair pairAuth = new BasicNameValuePair("authSign",
				CommonUtil.getAuthSign(mContext));

		params.add(pairId);
		params.add(pairAuth);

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

						GetTeacherListRes teacherListRes = ResponseParser.parse(
								new String(responseBody), GetTeacherListRes.class);
						
						if (teacherListRes.getStatusCode() != CommonUtil.RESULT_CODE_OK) {
							mCallback.onRequestFinished(null, "status:200; response:"
									+ Integer.toString(teacherListRes.getStatusCode()));
							return;
						}

						mCallback.onRequestFinished(teacherListRes, null);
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
		// No progress dialog is shown for this request, so its handlers have nothing to dismiss.
		if (null == mContext)
			return;

		String urlString = "http://callcall.example:8061/api?m=switchTeacherStatus";

		// make up POST body
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		BasicNameValuePair pairId = new BasicNameValuePair("userID",
				CommonUtil.getUserId(mContext));
		BasicNameValuePair pairAuth = new BasicNameValuePair("authSign",
				CommonUtil.getAuthSign(mContext));

		params.add(pairId);
		params.add(pairAuth);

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
							// A missing statusCode or currentStatus key throws JSONException,
							// which ends in the error text "status:200json exception".
							int resultCode = (Integer) result.get("statusCode");
							if (resultCode != CommonUtil.RESULT_CODE_OK) {
								mCallback.onRequestFinished(null, "status:200");
								return;
							}
							
							String currentStatus = (String) result.get("currentStatus");
							Log.e("nan", "currentStatus="+currentStatus);
							// On success the callback's data is the new status string, not a
							// response object.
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

						// Unlike the list requests, the failure text carries only the HTTP status,
						// without the body.
						mCallback.onRequestFinished(null, "status:"
								+ Integer.toString(statusCode));
					}
				});
	}

}
