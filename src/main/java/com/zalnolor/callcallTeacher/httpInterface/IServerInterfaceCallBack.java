/*
 * Reports the end of a request as one call. In the callers shown, success gives a result and a
 * null errMsg, and failure gives a null result with errMsg text.
 */
package com.zalnolor.callcallTeacher.httpInterface;

public interface IServerInterfaceCallBack {
	public abstract void onRequestFinished(Object result, String errMsg);
}
