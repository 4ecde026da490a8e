package com.zalnolor.callcallTeacher;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A student's side, played through the stub server as the student's app would: its account, its
 * orders (m=genOrder), its uploads and its MQTT client on callcall/&lt;studentId&gt;.
 */
public class Student implements AutoCloseable {
    public final String id;
    public final String authSign;
    /** Every message the server sent to this student, in order. */
    public final List<JSONObject> inbox = new CopyOnWriteArrayList<>();
    private final MqttClient mMqtt;

    public Student() throws Exception {
        JSONObject res = Server.register(Server.newPhone(), "student", "secret1");
        id = res.getString("userID");
        authSign = res.getString("authSign");
        mMqtt = new MqttClient("tcp://server.example:8065", id, new MemoryPersistence());
        mMqtt.connect();
        mMqtt.subscribe("callcall/" + id, (topic, m) -> inbox.add(new JSONObject(new String(m.getPayload(), StandardCharsets.UTF_8))));
    }

    /** Places an order with the question messages qMsg (a JSON array) and answers its o_id. */
    public String order(String grade, String subject, String qMsg) throws Exception {
        String info = new JSONObject().put("grade", grade).put("subject", subject)
                .put("q_msg", new org.json.JSONArray(qMsg)).toString();
        return Server.call("genOrder", "userID", id, "authSign", authSign, "orderInfo", info).getString("o_id");
    }

    /** Publishes {"action":action,"content":content} to callcall/server. */
    public void send(String action, JSONObject content) throws Exception {
        String json = new JSONObject().put("action", action).put("content", content).toString();
        mMqtt.publish("callcall/server", new MqttMessage(json.getBytes(StandardCharsets.UTF_8)));
    }

    /** The content of the last message with this action and, if given, this content.type. */
    public JSONObject last(String action, String type) throws Exception {
        JSONObject found = null;
        for (JSONObject o : inbox) {
            JSONObject c = o.getJSONObject("content");
            if (action.equals(o.getString("action")) && (type == null || type.equals(c.optString("type")))) {
                found = c;
            }
        }
        return found;
    }

    /** Uploads data to the file service as the student's app does and answers its filePath. */
    public static String upload(String name, byte[] data) throws Exception {
        String boundary = "b0undary";
        HttpURLConnection c = (HttpURLConnection) new URL("http://files.example:8062/upload").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"" + name
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            return new JSONObject(buf.toString("UTF-8")).getString("filePath");
        }
    }

    @Override
    public void close() throws Exception {
        mMqtt.disconnect();
        mMqtt.close();
    }
}
