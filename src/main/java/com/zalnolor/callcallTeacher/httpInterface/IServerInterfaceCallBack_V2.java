/*
 * Mirrors the success and failure methods of the async HTTP handler. FileInterfaces can then pass
 * the status code, headers, body and, on failure, the throwable through unchanged.
 */
package com.zalnolor.callcallTeacher.httpInterface;

import org.apache.http.Header;

public interface IServerInterfaceCallBack_V2 {
		public abstract void onFailure(int arg0, Header[] arg1, byte[] arg2,
				Throwable arg3);
		public abstract void onSuccess(int arg0, Header[] arg1, byte[] arg2);
}
