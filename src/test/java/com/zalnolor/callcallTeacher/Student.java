/*
 * Plays a second user against the same hosts: the constructor registers an account, keeps its id
 * and authSign, and subscribes an MQTT client to callcall/<id>, parsing each payload into inbox.
 * order posts through Server.call, while send, says and setStatus publish action-and-content
 * envelopes to callcall/server; last and acks read back what inbox has collected. upload writes a
 * hand-built multipart body to the file host. close disconnects and releases the MQTT client, so a
 * try-with-resources block ends its use.
 */
package com.zalnolor.callcallTeacher;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * A student's side, played through the stub server as the student's app would: its account, its
 * orders (m=genOrder), its uploads and its MQTT client on callcall/&lt;studentId&gt;.
 */
public class Student implements AutoCloseable {
    public final String id;
    public final String authSign;
    /**
     * Appended to from Paho's callback thread while tests read it, in delivery order.
     */
    public final List<JSONObject> inbox = new CopyOnWriteArrayList<>();
    private final MqttClient mMqtt;

    public Student() throws Exception {
        // The answer must hold userID and authSign, or getString throws JSONException and the
        // constructor fails.
        JSONObject res = Server.register(Server.newPhone(), "student", "secret1");
        id = res.getString("userID");
        authSign = res.getString("authSign");
        mMqtt = new MqttClient("tcp://server.example:8065", id, new MemoryPersistence());
        mMqtt.connect();
        mMqtt.subscribe("callcall/" + id, (topic, m) -> inbox.add(new JSONObject(new String(m.getPayload(), StandardCharsets.UTF_8))));
    }

    /** Places an order with the question messages qMsg (a JSON array) and answers its o_id. */
    public String order(String grade, String subject, String qMsg) throws Exception {
        // qMsg must be JSON array text, or new JSONArray throws. Example: order("7", "math",
        // "[\"hi\"]") sends orderInfo as the string of an object with grade 7, subject math and
        // q_msg ["hi"]; the answer must hold o_id.
        String info = new JSONObject().put("grade", grade).put("subject", subject).put("q_msg", new JSONArray(qMsg)).toString();
        return Server.call("genOrder", "userID", id, "authSign", authSign, "orderInfo", info).getString("o_id");
    }

    public void send(String action, JSONObject content) throws Exception {
        // Each publish uses the same envelope, an object with action and content, which last() and
        // acks() read back on the receiving side.
        String json = new JSONObject().put("action", action).put("content", content).toString();
        mMqtt.publish("callcall/server", new MqttMessage(json.getBytes(StandardCharsets.UTF_8)));
    }

    public void says(String oid, String to, String type, String msg, String msgid, String time) throws Exception {
        // from is always this student's id; a null msgid or time is dropped by JSONObject.put,
        // leaving that key out.
        send("msg", new JSONObject().put("o_id", oid).put("from", id).put("to", to).put("type", type)
                .put("msg", msg).put("msgid", msgid).put("time", time));
    }

    public void setStatus(String oid, String status) throws Exception {
        send("order", new JSONObject().put("o_id", oid).put("from", id).put("status", status));
    }

    /** The content of the last message with this action and, if given, this content.type. */
    public JSONObject last(String action, String type) {
        // Scans the whole inbox and overwrites found on each match, so the latest match wins and
        // null means none. With inbox [msg/text, msg/image, msg/text], last("msg", "text") gives
        // the third message's content.
        JSONObject found = null;
        for (JSONObject o : inbox) {
            JSONObject c = o.optJSONObject("content");
            if (action.equals(o.optString("action")) && (type == null || type.equals(c.optString("type")))) {
                found = c;
            }
        }
        return found;
    }

    /** The ids of the messages acknowledged to this student. */
    public List<String> acks() {
        // Keeps inbox order; any message whose content.status is received adds its msgid, whatever
        // its action, and a missing msgid gives an empty string.
        return inbox.stream().map(o -> o.optJSONObject("content")).filter(c -> "received".equals(c.optString("status")))
                .map(c -> c.optString("msgid")).collect(Collectors.toList());
    }

    /** Uploads data to the file service as the student's app does and answers its filePath. */
    public static String upload(String name, byte[] data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://files.example:8062/upload").openConnection();
        c.setDoOutput(true);
        // The boundary b0undary must match the delimiters written below; the single part is named
        // upload and carries the given file name.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--b0undary\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"" + name
                    + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(data);
            // The closing delimiter ends with two dashes.
            out.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException on an error status, so a refused upload fails the
        // caller; the answer must hold filePath.
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("filePath");
        }
    }

    @Override
    public void close() throws Exception {
        // Disconnects before close, which releases the client for good.
        mMqtt.disconnect();
        mMqtt.close();
    }
}
