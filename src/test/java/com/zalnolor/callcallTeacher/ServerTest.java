package com.zalnolor.callcallTeacher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalnolor.callcallTeacher.entity.LoginRes;
import com.zalnolor.callcallTeacher.httpInterface.FileInterfaces;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack_V2;
import com.zalnolor.callcallTeacher.httpInterface.UserInterfaces;
import com.zalnolor.callcallTeacher.socketInterface.SocketInterfaces;
import com.zalnolor.mqtt.MQTTManager;

import org.apache.http.Header;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Observer;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/** The stub server (stubs/server) through the app's own HTTP and MQTT classes. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone();
    private final List<Object> results = new CopyOnWriteArrayList<>();
    private final List<String> codes = new CopyOnWriteArrayList<>();
    private final IServerInterfaceCallBack callback = new IServerInterfaceCallBack() {
        @Override
        public void onRequestFinished(Object result, String errMsg) {
            results.add(String.valueOf(result));
            codes.add(String.valueOf(errMsg));
        }
    };

    private String next(int n) throws InterruptedException {
        assertTrue("no answer #" + n, phone.waitUntil(() -> codes.size() >= n, 10000));
        return codes.get(n - 1);
    }

    @Test
    public void signUpWithTheLoggedSmsCodeThenSignInByPassword() throws Exception {
        String num = Server.newPhone();
        UserInterfaces ui = new UserInterfaces(c);
        ui.setOnRequestFinishedListener(new IServerInterfaceCallBack() {
            @Override
            public void onRequestFinished(Object result, String errMsg) {
                callback.onRequestFinished(result instanceof LoginRes ? ((LoginRes) result).getUserID() : result, errMsg);
            }
        });
        ui.getSMSCodeV2(num, false);
        assertEquals("900", next(1));
        ui.signupV2(num, Server.smsCode(num), "nick", null, "secret1");
        assertEquals("900", next(2));
        String userId = (String) results.get(1);
        assertTrue(userId.length() > 0);

        ui.loginV2(num, null, "secret1");
        assertEquals("900", next(3));
        assertEquals(userId, results.get(2));
        ui.loginV2(num, null, "secret2");
        assertEquals("923", next(4));
    }

    @Test
    public void uploadedFileIsServedBackByteForByte() throws Exception {
        byte[] data = new byte[5000];
        new Random().nextBytes(data);
        File f = new File(c.getCacheDir(), "voice.amr");
        Files.write(f.toPath(), data);
        final List<String> uploads = new CopyOnWriteArrayList<>();
        FileInterfaces files = new FileInterfaces(c);
        files.setOnRequestFinishedListener(new IServerInterfaceCallBack_V2() {
            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                uploads.add("failed " + arg0);
            }

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                uploads.add(new String(arg2));
            }
        });
        files.uploadFile(f);
        assertTrue(phone.waitUntil(() -> !uploads.isEmpty(), 10000));
        JSONObject res = new JSONObject(uploads.get(0));
        assertEquals(900, res.getInt("statusCode"));

        // as MessageListViewAdapter plays a voice message
        files.setOnRequestFinishedListener(callback);
        files.downloadSound("http://media.example:8062/" + res.getString("filePath"));
        assertEquals("null", next(1));
        assertArrayEquals(data, Files.readAllBytes(new File((String) results.get(0)).toPath()));
    }

    @Test
    public void chatMessagesGoBothWaysThroughTheServer() throws Exception {
        String teacherId = Server.signedInTeacher(c).getString("userID");
        String studentId = Server.register(Server.newPhone(), "student", null).getString("userID");
        final List<String> toStudent = new CopyOnWriteArrayList<>();
        MqttClient student = new MqttClient("tcp://server.example:8065", studentId, new MemoryPersistence());
        student.connect();
        student.subscribe("callcall/" + studentId, (topic, m) -> toStudent.add(new String(m.getPayload(), "UTF-8")));

        final List<String> toTeacher = new CopyOnWriteArrayList<>();
        Observer observer = (o, arg) -> toTeacher.add((String) arg);
        MQTTManager mqtt = MQTTManager.getInstance();
        mqtt.init(c);
        mqtt.addObserver(observer);
        try {
            mqtt.connectOnMqttThread();
            new SocketInterfaces().messge(c, "o1", studentId, "text", "hello student", null, null, null);
            assertTrue(phone.waitUntil(() -> !toStudent.isEmpty(), 10000));
            JSONObject in = new JSONObject(toStudent.get(0));
            assertEquals("msg", in.getString("action"));
            assertEquals("hello student", in.getJSONObject("content").getString("msg"));
            assertEquals(teacherId, in.getJSONObject("content").getString("from"));

            String reply = "{\"action\":\"msg\",\"content\":{\"o_id\":\"o1\",\"from\":\"" + studentId
                    + "\",\"to\":\"" + teacherId + "\",\"type\":\"text\",\"msg\":\"hello teacher\"}}";
            student.publish("callcall/server", new MqttMessage(reply.getBytes("UTF-8")));
            assertTrue(phone.waitUntil(() -> !toTeacher.isEmpty(), 10000));
            assertEquals(reply, toTeacher.get(0));
        } finally {
            mqtt.removeObserver(observer);
            mqtt.disconnect(false);
            student.disconnect();
            student.close();
        }
    }
}
