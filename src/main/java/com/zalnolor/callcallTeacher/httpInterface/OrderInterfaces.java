/*
 * Wraps the order endpoints of an HTTP API that takes form-encoded POST requests. Each request
 * method builds a URL-encoded UTF-8 body that starts with the current user's ID and auth signature
 * from CommonUtil, then passes it to HttpUtil.post together with a response handler. Results
 * arrive asynchronously through a registered listener. grabOrder reports through the V2 listener,
 * which gets the raw HTTP arguments unchanged. The other four requests report through the first
 * listener as a parsed response object plus a string. With a null context, every request method
 * sends nothing.
 */
package com.zalnolor.callcallTeacher.httpInterface;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zalnolor.callcallTeacher.entity.GenOrderRes;
import com.zalnolor.callcallTeacher.entity.GetOrdListRes;
import com.zalnolor.callcallTeacher.entity.GetOrderDetailRes;
import com.zalnolor.callcallTeacher.entity.OrderInfo;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.util.HttpUtil;
import com.zalnolor.util.NLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class OrderInterfaces {
    private Context mContext = null;
    /**
     * Receives the results of getPendingOrdList, getOrdList, genOrder and getOrderDetail. The
     * handlers read this field only when a response arrives, so whichever listener is set at that
     * moment is the one notified.
     */
    IServerInterfaceCallBack mCallback;
    /**
     * Receives every grabOrder result: encoding failures raised in grabOrder itself, and
     * everything that mAsyncHttpResponseHandler forwards.
     */
    IServerInterfaceCallBack_V2 mCallback_V2;
    
    public OrderInterfaces(Context cxt){
        mContext = cxt;
    }
    /**
     * The two overloads are chosen by the argument's interface type, and each one replaces only
     * its own field, so both listeners can be set at the same time.
     */
    public void setOnRequestFinishedListener(IServerInterfaceCallBack callback){
        mCallback = callback;
    }
    public void setOnRequestFinishedListener(IServerInterfaceCallBack_V2 callback){
        mCallback_V2 = callback;
    }
    /**
     * Requests the pending order list; status 900 means success.
     */
    public void getPendingOrdList(int startPos, int pageSize){
        // startPos and pageSize are sent as decimal strings, for example 0 and 20 become "0" and
        // "20"; no range check is made here.
        if( mContext != null ){
            String urlStr = "http://api.example:8061/api?m=getPendingList";
            List<NameValuePair> args = new ArrayList<NameValuePair>();
            NameValuePair userID = new BasicNameValuePair("userID", CommonUtil.getUserId(mContext));
            NameValuePair authSign = new BasicNameValuePair("authSign", CommonUtil.getAuthSign(mContext));
            NameValuePair cur_startPos = new BasicNameValuePair("startPos", Integer.toString(startPos));
            NameValuePair cur_pageSize = new BasicNameValuePair("pageSize", Integer.toString(pageSize));
            args.add(userID);            
            args.add(authSign);
            args.add(cur_startPos);
            args.add(cur_pageSize);
            
            UrlEncodedFormEntity reqEntity;
            try {
                // If UTF-8 encoding is unavailable, the listener gets a null result and the text
                // "UnsupportedEncodingException", and no request is sent.
                reqEntity = new UrlEncodedFormEntity(args, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                mCallback.onRequestFinished(null, "UnsupportedEncodingException");
                return;
            }
            String contentType = "application/x-www-form-urlencoded";
            AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler(){
                @Override
                public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                        Throwable arg3) {
                    // A timeout is detected by the throwable's string form starting with the
                    // ConnectTimeoutException class name. Only this case shows a toast; every
                    // other failure is reported as HTTP status plus body, for example "status:404;
                    // response:Not Found".
                    if( arg3.toString().startsWith("org.apache.http.conn.ConnectTimeoutException")){
                        mCallback.onRequestFinished(null, "timeout");
                        Toast.makeText(mContext, "Time out!", Toast.LENGTH_LONG).show();
                    }
                    else{
                        if( mCallback != null ){
                            mCallback.onRequestFinished(null, "status:" + Integer.toString(arg0) + "; response:" + (arg2 == null ? "" : new String(arg2)));
                        }
                    }
                }
 
                @Override
                public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                    GetOrdListRes ordListRsp = ResponseParser.parse(new String(arg2), GetOrdListRes.class);
                    // This compares the statusCode from the JSON body, not the HTTP status. On a
                    // mismatch the text always says "status:200" followed by the server code, and
                    // the result is null. A null second argument therefore marks success.
                    if(ordListRsp.getStatusCode() != CommonUtil.RESULT_CODE_OK){
                        mCallback.onRequestFinished(null, "status:200; response:" + Integer.toString(ordListRsp.getStatusCode()));
                        return;
                    }
                    mCallback.onRequestFinished(ordListRsp, null);
                }
            };
            HttpUtil.post(mContext, urlStr, reqEntity, contentType, responseHandler);
        }        
    }
    /**
     * Uses a different reporting convention from getPendingOrdList. The second argument is always
     * a code string, and the server's statusCode is passed through without being checked against
     * RESULT_CODE_OK, so the listener must check it.
     */
    public void getOrdList(int startPos, int pageSize, List<String> statusList){
        if( mContext != null ){
            String urlStr = "http://api.example:8061/api?m=getOrdList";
            List<NameValuePair> args = new ArrayList<NameValuePair>();
            NameValuePair userID = new BasicNameValuePair("userID", CommonUtil.getUserId(mContext));
            NameValuePair authSign = new BasicNameValuePair("authSign", CommonUtil.getAuthSign(mContext));
            NameValuePair cur_startPos = new BasicNameValuePair("startPos", Integer.toString(startPos));
            NameValuePair cur_pageSize = new BasicNameValuePair("pageSize", Integer.toString(pageSize));
            Gson gson = new Gson();
            // Gson turns the list into a JSON array string, for example ["1","2"], which is then
            // sent as the single form field status.
            NameValuePair status = new BasicNameValuePair("status", gson.toJson(statusList));
            
            args.add(userID);            
            args.add(authSign);
            args.add(cur_startPos);
            args.add(cur_pageSize);
            args.add(status);
            
            UrlEncodedFormEntity reqEntity;
            try {
                reqEntity = new UrlEncodedFormEntity(args, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // An encoding failure is reported as "-1", the same code used for network failures
                // that carry a throwable.
                mCallback.onRequestFinished(null, "-1");
                return;
            }
            String contentType = "application/x-www-form-urlencoded";
            AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler(){
                @Override
                public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                        Throwable arg3) {
                    // When a throwable is present the HTTP status is dropped and "-1" is sent;
                    // otherwise the HTTP status code is sent as text, for example "500".
                    if( arg3 != null ){
                       mCallback.onRequestFinished(null, "-1");
                    }
                    else{
                       mCallback.onRequestFinished(null, arg0+"");
                    }
                }
 
                @Override
                public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                    GetOrdListRes ordListRsp = ResponseParser.parse(new String(arg2), GetOrdListRes.class);
                    // The parsed object is passed even when its statusCode is not OK, along with
                    // that code as text, for example "900".
                    mCallback.onRequestFinished(ordListRsp, ordListRsp.getStatusCode()+"");
                }
            };
            HttpUtil.post(mContext, urlStr, reqEntity, contentType, responseHandler);
        }        
    }
    public void genOrder(OrderInfo orderInfo){
        if( mContext != null ){
            String urlStr = "http://api.example:8061/api?m=genOrder";
            List<NameValuePair> args = new ArrayList<NameValuePair>();
            NameValuePair userID = new BasicNameValuePair("userID", CommonUtil.getUserId(mContext));
            NameValuePair authSign = new BasicNameValuePair("authSign", CommonUtil.getAuthSign(mContext));
            Gson gson = new Gson();
            // The whole OrderInfo is serialized with Gson as a single JSON string and sent in one
            // form field, orderInfo.
            String orderJson = gson.toJson(orderInfo, OrderInfo.class);
            NameValuePair orderInfoArg = new BasicNameValuePair("orderInfo", orderJson);
            args.add(userID);            
            args.add(authSign);
            args.add(orderInfoArg);
            
            UrlEncodedFormEntity reqEntity;
            try {
                reqEntity = new UrlEncodedFormEntity(args, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                mCallback.onRequestFinished(null, "UnsupportedEncodingException");
                return;
            }
            String contentType = "application/x-www-form-urlencoded";
            AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler(){
                @Override
                public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                        Throwable arg3) {
                    if( arg3.toString().startsWith("org.apache.http.conn.ConnectTimeoutException")){
                        mCallback.onRequestFinished(null, "timeout");
                        Toast.makeText(mContext, "Time out!", Toast.LENGTH_LONG).show();
                    }
                    else{
                        if( mCallback != null ){
                            // Unlike getPendingOrdList, the response body is not appended here, so
                            // a 500 error is reported as "status:500; response:".
                            mCallback.onRequestFinished(null, "status:" + Integer.toString(arg0) + "; response:");
                        }
                    }
                }
 
                @Override
                public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                    GenOrderRes genOrderRsp = ResponseParser.parse(new String(arg2), GenOrderRes.class);
                    // As in getPendingOrdList, a non-OK server statusCode yields a null result and
                    // "status:200; response:" plus that code. On success the GenOrderRes is passed
                    // with a null error.
                    if(genOrderRsp.getStatusCode() != CommonUtil.RESULT_CODE_OK){
                        mCallback.onRequestFinished(null, "status:200; response:" + Integer.toString(genOrderRsp.getStatusCode()));
                        return;
                    }
                    mCallback.onRequestFinished(genOrderRsp, null);
                }
            };
            HttpUtil.post(mContext, urlStr, reqEntity, contentType, responseHandler);            
        }
     }
	/**
	 * Passes results on as raw HTTP callbacks rather than parsed objects, and logs its steps at
	 * error level.
	 */
	public void grabOrder(String orderId){
	    NLog.e("OrderInterfaces", "grabOrder Enter");
        NLog.e("grabOrder", "orderId = " + orderId);
        if( mContext != null ){
            String urlStr = "http://api.example:8061/api?m=grabOrder";
            NLog.e("grabOrder", "urlString = " + urlStr);
            List<NameValuePair> args = new ArrayList<NameValuePair>();
            NameValuePair userID = new BasicNameValuePair("userID", CommonUtil.getUserId(mContext));
            NameValuePair authSign = new BasicNameValuePair("authSign", CommonUtil.getAuthSign(mContext));
            NameValuePair pair = new BasicNameValuePair("o_id", orderId);
            args.add(userID);            
            args.add(authSign);
            args.add(pair);
            
            // authSign is left out of the log
            NLog.e("grabOrder", "list toString = [" + userID + ", " + pair + "]");
            
            UrlEncodedFormEntity reqEntity;
            try {
                reqEntity = new UrlEncodedFormEntity(args, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                NLog.e("grabOrder", "UnsupportedEncodingException  e1 = " + e1.getMessage());
                // An encoding failure is mapped onto the V2 failure callback with status 0 and
                // null headers and body, and no request is sent.
                mCallback_V2.onFailure(0, null, null, e1);
                return;
            }
            String contentType = "application/x-www-form-urlencoded";
            // All grabOrder calls use the single handler held in mAsyncHttpResponseHandler rather
            // than a new handler per call.
            HttpUtil.post(mContext, urlStr, reqEntity, contentType, mAsyncHttpResponseHandler);
            // This runs as soon as the post is queued, before any response arrives, because
            // HttpUtil.post takes an async handler.
            NLog.e("OrderInterfaces", "grabOrder Exit");
        }
    }
	
	/**
	 * Created once with the instance. It does no parsing: it logs the event, then forwards status,
	 * headers, body and throwable to mCallback_V2, so the V2 listener must decode the response
	 * body itself.
	 */
	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
            NLog.i("OrderInterfaces", "Http response onFailure");
            NLog.i("onSuccess", "Throwable arg3 = " + arg3.getMessage());
            mCallback_V2.onFailure(arg0, arg1, arg2, arg3);
        }

        @Override
        public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
            NLog.i("OrderInterfaces", "Http response onSuccess");
            NLog.i("onSuccess", "arg2 = " + new String(arg2));
            mCallback_V2.onSuccess(arg0, arg1, arg2);
        }
    };
    /**
     * Reports the same way as getOrdList: "-1" or the HTTP status text on failure, and on success
     * the parsed detail plus its statusCode as text.
     */
    public void getOrderDetail(String o_id){
        if( mContext != null ){
            String urlStr = "http://api.example:8061/api?m=getOrderDetail";
            List<NameValuePair> args = new ArrayList<NameValuePair>();
            NameValuePair userID = new BasicNameValuePair("userID", CommonUtil.getUserId(mContext));
            NameValuePair authSign = new BasicNameValuePair("authSign", CommonUtil.getAuthSign(mContext));
            NameValuePair cur_o_id = new BasicNameValuePair("o_id", o_id);
            args.add(userID);            
            args.add(authSign);
            args.add(cur_o_id);
            
            UrlEncodedFormEntity reqEntity;
            try {
                reqEntity = new UrlEncodedFormEntity(args, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                mCallback.onRequestFinished(null, "-1");
                return;
            }catch (Exception e) {
                e.printStackTrace();
                mCallback.onRequestFinished(null, "-1");
                return;
            }
            String contentType = "application/x-www-form-urlencoded";
            AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler(){
                @Override
                public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                        Throwable arg3) {
                    if( arg3 != null ){
                        mCallback.onRequestFinished(null, "-1");
                     }
                     else{
                        mCallback.onRequestFinished(null, arg0+"");
                     }
                }
 
                @Override
                public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                    GetOrderDetailRes orderDetailRsp = ResponseParser.parse(new String(arg2), GetOrderDetailRes.class);
                    mCallback.onRequestFinished(orderDetailRsp, orderDetailRsp.getStatusCode()+"");
                }
            };
            HttpUtil.post(mContext, urlStr, reqEntity, contentType, responseHandler);
        }        
    }
}
