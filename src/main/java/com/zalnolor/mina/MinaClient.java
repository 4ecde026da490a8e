/*
 * Connects to a TCP server with Apache MINA, blocks until the session closes, and retries after
 * exceptions, up to three attempts in all. startClient stores the address and port in static
 * fields and starts attempt 1. socketServer builds a fresh NIO connector with a logging filter and
 * a MinaClientHanlder for each attempt, and calls itself with the next attempt number on failure.
 * The calling thread stays blocked throughout.
 */
package com.zalnolor.mina;

import android.content.Context;
import android.util.Log;

import com.zalnolor.util.SystemUtil;

import java.net.InetSocketAddress;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/*
 * 这是IO的客户端, 使用的是mina框架
 * 使用时可以在应用程序中直接startClient即可， 连接出错时自动重试
 */
public class MinaClient {
	private static final String TAG = "MinaClient";
	private static final int RETRY_TIMES = 3; // 最大重试次数
	private static String mAddress; // ip
	private static int mPort; // 端口号
	private Context mContext;

	public void startClient(Context mContext, String address, int port) {
		this.mContext = mContext;
		// An empty address or a negative port returns without connecting; a valid address is still
		// stored when only the port is rejected.
		if (!SystemUtil.isEmptyString(address)) {
			mAddress = address;
		} else {
			return;
		}
		if (port >= 0) {
			mPort = port;
		} else {
			return;
		}

		socketServer(1);
	}

	/*
	 * 连接服务器并等待连接断开，连接出错时重试，最多 RETRY_TIMES 次
	 */
	public void socketServer(int times) {
		// Attempts start at 1, so attempts 1, 2 and 3 run and attempt 4 stops here.
		if (times > RETRY_TIMES) {
			Log.e(TAG, "Retry completed.");
			return;
		}

		IoConnector connector = new NioSocketConnector();
		connector.setConnectTimeoutMillis(10000);
		connector.getFilterChain().addLast("logger", new LoggingFilter());

		connector.setHandler(new MinaClientHanlder(mContext)); // 设置事件处理器 
		try {
			ConnectFuture future = connector.connect(new InetSocketAddress(
					mAddress, mPort)); // 创建连接 。
			future.awaitUninterruptibly(); // 等待连接创建成功
			// A failed connect surfaces as an exception from getSession, which takes the retry
			// path; a session that opens and later closes normally ends without any retry.
			future.getSession().getCloseFuture().awaitUninterruptibly();// 等待连接断开
			connector.dispose();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Connection error");
			connector.dispose();
			// Retries are recursive, so this log line runs only after the nested attempts have
			// returned.
			socketServer(++times);
			Log.e(TAG, "Try again");
		}
	}
}
