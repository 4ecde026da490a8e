/*
 * Sends files to and fetches audio from the server over async HTTP. uploadFile posts a file as
 * multipart field "upload", and the shared mAsyncHttpResponseHandler forwards its outcome
 * unchanged to the IServerInterfaceCallBack_V2 listener. downloadSound saves the fetched bytes
 * under the "/callcall" temp path and reports the local path, or an error text, through the
 * IServerInterfaceCallBack listener. Each operation therefore needs its own listener kind set
 * first.
 */
package com.zalnolor.callcallTeacher.httpInterface;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalnolor.util.HttpUtil;
import com.zalnolor.util.NLog;
import com.zalnolor.util.SystemUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;

public class FileInterfaces {
	IServerInterfaceCallBack mCallback;
	/**
	 * Used by uploadFile and the shared handler; mCallback is used by downloadSound.
	 */
	IServerInterfaceCallBack_V2 mCallback_V2;
	private Context mContext;
	private ProgressDialog mDialog;
	/**
	 * Created once per instance and reused by every upload. Concurrent uploads therefore all
	 * report to the same mCallback_V2.
	 */
	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onFailure(int arg0, Header[] arg1, byte[] arg2,
				Throwable arg3) {
			NLog.e("FileInterfaces", "Http response onFailure");
			NLog.e("onSuccess", "Throwable arg3 = " + arg3.getMessage());
			mCallback_V2.onFailure(arg0, arg1, arg2, arg3);
		}

		@Override
		public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
			NLog.e("FileInterfaces", "Http response onSuccess");
			// Decodes the body with the platform default charset, only for logging.
			NLog.e("onSuccess", "arg2 = " + new String(arg2));
			mCallback_V2.onSuccess(arg0, arg1, arg2);
		}
	};
	
	public FileInterfaces(Context c){
		mContext = c;
	}
	public void setOnRequestFinishedListener(IServerInterfaceCallBack callback){
		mCallback = callback;
	}
	/**
	 * This overload sets the V2 listener; the one above sets the plain listener.
	 */
	public void setOnRequestFinishedListener(IServerInterfaceCallBack_V2 callback){
		mCallback_V2 = callback;
	}
	public void uploadFile(File file){
		NLog.e("FileInterfaces", "uploadFile Enter");
		if(mContext != null){
			String urlStr = "http://api.example:8062/upload";
			NLog.e("uploadFile", "urlStr = " + urlStr);
			RequestParams params = new RequestParams();
			try {
				params.put("upload", file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				NLog.e("uploadFile", "FileNotFoundException  message =  " + e.getMessage());
				// Local failures such as a missing file reach onFailure with status 0, null
				// headers and body, and the exception. No request is made.
				mCallback_V2.onFailure(0, null, null, e);
				return;
			} catch (Exception e) {
				e.printStackTrace();
				NLog.e("uploadFile", "Exception  message =  " + e.getMessage());
				mCallback_V2.onFailure(0, null, null, e);
				return;
			}
			HttpUtil.post(urlStr, params, mAsyncHttpResponseHandler);
			NLog.e("FileInterfaces", "uploadFile Exit");
		}
	}
	
	public void downloadSound(final String filepath){
		if(mContext != null){
			// Responses whose content type is not in this list are routed by
			// BinaryHttpResponseHandler to onFailure.
			String[] allowedContentTypes = new String[] { "audio/x-wav" ,"audio/mp3" ,"audio/amr" ,"application/octet-stream"};
		    HttpUtil.get(filepath,new BinaryHttpResponseHandler(allowedContentTypes) {
		        @Override
		        public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
		        	Log.e("nan", "BinaryHttpResponseHandler onSuccess "+binaryData.length);
					try {
						File tempDir = new File(SystemUtil.getTempPath(mContext, "/callcall"));
 						// mkdir creates only the last directory level, so the parent path must
 						// already exist.
 						if(!tempDir.exists())
 							tempDir.mkdir();
						
						// The local name is the temp path plus the URL's last "/" segment. For
						// example, ".../a/b.amr" gives the temp path + "/b.amr". filepath must
						// contain a '/', or substring(-1) throws.
						String temp_name = SystemUtil.getTempPath(mContext, "/callcall")+filepath.substring(filepath.lastIndexOf("/"),filepath.length());
						File file = new File(temp_name);
						// Any earlier download with the same name is deleted, so a fresh empty
						// file receives the bytes.
						if(file.exists())
							file.delete();
						file.createNewFile();
						FileOutputStream fout = new FileOutputStream(file);
						try {
							fout.write(binaryData);
						} finally {
							fout.close();
						}
						// Success passes the saved file's path as the result.
						mCallback.onRequestFinished(temp_name, null);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						mCallback.onRequestFinished(null, e.toString());
					} catch (IOException e) {
						e.printStackTrace();
						mCallback.onRequestFinished(null, e.toString());
					}
		        }

		        @Override
		        public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
		            error.printStackTrace();
		            Log.e("nan", "BinaryHttpResponseHandlerfailed");
		            Toast.makeText(mContext,"Download Failed!", Toast.LENGTH_LONG).show();
		            // Download failures show a toast and report "-1" as errMsg with a null result.
		            mCallback.onRequestFinished(null, "-1");
		        }
		    });
		}
		
	}
}
