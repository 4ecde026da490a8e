/*
 * Acts as the per-connection event handler that MinaClient installs on each connector. Every MINA
 * callback logs under the tag "nan", and received buffers are turned into characters for logging.
 */
package com.zalnolor.mina;

import android.content.Context;
import android.util.Log;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 * Logs session events and received data, and closes the session once the server closes its side;
 * it never writes to the session.
 */
public class MinaClientHanlder implements IoHandler {
	
	Context mContext;
	int count = 0;
	
	/**
	 * Package-private, so only classes in this package, such as MinaClient, can create it.
	 */
	MinaClientHanlder(Context mContext){
		this.mContext = mContext;
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		Log.e("nan", "exceptionCaught");
		cause.printStackTrace();
	}

	@Override
	public void inputClosed(IoSession session) throws Exception {
		Log.e("nan", "inputClosed");
		// Closing immediately completes the session's close future, which releases MinaClient from
		// its blocking wait.
		session.close(true);
	}

	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		Log.e("nan", "messageReceived" + message.toString());
		IoBuffer ioBuffer = (IoBuffer) message;
		// The array is sized to the buffer's limit and filled from its current position.
		byte[] b = new byte[ioBuffer.limit()];
		ioBuffer.get(b);
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			stringBuffer.append((char)b[i]);
		}
		Log.e("nan", "messageReceived" + stringBuffer.toString());
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		Log.e("nan", "messageSent" + message.toString());
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		Log.e("nan", "sessionClosed");
		
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		Log.e("nan", "sessionCreated");
		
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
		Log.e("nan", "sessionIdle");
		
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		Log.e("nan", "sessionOpened");
	}

}
