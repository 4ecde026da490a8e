/*
 * Builds JSON messages for the MQTT channel and hands each one to the MQTTManager singleton to be
 * sent on its thread. Most methods fill a SocketObj with an action name and a Content payload and
 * serialize it with Gson. build instead writes the action envelope by hand around a serialized
 * buildContent. The sender is the stored user ID except in toBeFinished, which takes it from its
 * t_id argument.
 */
package com.zalnolor.callcallTeacher.socketInterface;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.zalnolor.callcallTeacher.content.mina.Content;
import com.zalnolor.callcallTeacher.content.mina.SocketObj;
import com.zalnolor.callcallTeacher.entity.buildContent;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.mqtt.MQTTManager;
import com.zalnolor.util.SystemUtil;

public class SocketInterfaces {

	/**
	 * Announces the current user as sender under the "connect" action; no other content fields are
	 * set.
	 */
	public void connect(Context context) {
		SocketObj sObj = new SocketObj();
		sObj.setAction("connect");
		Content msgContent = new Content();
		msgContent.setFrom(CommonUtil.getUserId(context));
		sObj.setContent(msgContent);

		Gson gson = new Gson();
		String json = gson.toJson(sObj);

		MQTTManager.getInstance().sendMsgOnMqttThread(json);

	}

	// o_Id,t_Id,s_Id
	public void build(Context context, String o_Id, String t_Id, String s_Id) {

		buildContent buildInfo = new buildContent();
		buildInfo.setO_Id(o_Id);
		buildInfo.setT_Id(t_Id);
		buildInfo.setS_Id(s_Id);
		Gson gson = new Gson();
		// The envelope keys "action" and "content" are concatenated literally, with only the inner
		// object produced by Gson.
		String json = "{\"action\":\"build\",\"content\":"
				+ gson.toJson(buildInfo) + "}";
		Log.e("socketInterfaces", json);
		MQTTManager.getInstance().sendMsgOnMqttThread(json);

	}

	// action,content msg
	public void messge(Context context, String ordId, String to, String type,
			String msg, String soundlen, String orientation, String logo) {
		SocketObj sObj = new SocketObj();
		sObj.setAction("msg");
		Content msgContent = new Content();
		msgContent.setOrderid(ordId);
		msgContent.setFrom(CommonUtil.getUserId(context));
		msgContent.setTo(to);
		// Null arguments are skipped, so the matching Content fields are left untouched rather
		// than set to null.
		if (type != null) {
			msgContent.setType(type);
		}
		if (msg != null) {
			// A text message gets a random message id from SystemUtil.genRandom(100) and the
			// current epoch milliseconds as its time.
			msgContent.setMessageid(SystemUtil.genRandom(100));
			msgContent.setMessage(msg);
			msgContent.setTime(Long.toString(System.currentTimeMillis()));
		}
		// soundlen goes into the same time field and is set after the text branch, so when both
		// msg and soundlen are given, time holds soundlen.
		if (soundlen != null) {
			msgContent.setTime(soundlen);
		}
		if (orientation != null) {
			msgContent.setOrientation(orientation);
		}
		if (logo != null) {
			msgContent.setLogo(logo);
		}

		sObj.setContent(msgContent);
		Gson gson = new Gson();
		String json = gson.toJson(sObj);
		Log.e("socketInterfaces", json);
		MQTTManager.getInstance().sendMsgOnMqttThread(json);

	}

	// orderid mesid to status
	public void received(Context context, String ordId, String msgId, String to) {

		SocketObj sObj = new SocketObj();
		sObj.setAction("msg");
		Content msgContent = new Content();
		msgContent.setOrderid(ordId);
		msgContent.setMessageid(msgId);
		msgContent.setFrom(CommonUtil.getUserId(context));
		msgContent.setTo(to);
		// A receipt is also sent under action "msg"; the "received" status and the echoed message
		// id set it apart from a new message.
		msgContent.setStatus("received");

		sObj.setContent(msgContent);
		Gson gson = new Gson();
		String json = gson.toJson(sObj);
		Log.e("socketInterfaces", json);
		MQTTManager.getInstance().sendMsgOnMqttThread(json);

	}

	// from , orderid, status
	public void toBeFinished(Context context, String o_id, String t_id) {
		SocketObj sObj = new SocketObj();
		sObj.setAction("order");
		Content msgContent = new Content();
		msgContent.setOrderid(o_id);
		// The sender here is the t_id argument, not the user ID stored in CommonUtil.
		msgContent.setFrom(t_id);
		msgContent.setStatus("toBeFinished");
		sObj.setContent(msgContent);
		Gson gson = new Gson();
		String json = gson.toJson(sObj);
		Log.e("socketInterfaces", json);
		MQTTManager.getInstance().sendMsgOnMqttThread(json);

	}

}
