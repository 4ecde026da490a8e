/*
 * Drives the app's own interface classes (UserInterfaces, FileInterfaces, OfflineInterfaces,
 * TeacherInterfaces, OrderInterfaces, ReportTokenHttpInterfaces, SocketInterfaces) and MQTTManager
 * against the hosts reached through Server, and checks what comes back through their callbacks.
 * Several tests share one pattern: a listener appends each answer's result and errMsg, as strings,
 * to results and codes, and next(n) blocks until the nth answer has arrived, so answers are read
 * by arrival index. The MQTT test pairs MQTTManager with a plain Paho client acting as the
 * student. The proxy test puts a proxy into HttpUtil's shared client by reflection and removes it
 * afterwards.
 */
package com.zalnolor.callcallTeacher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.sun.net.httpserver.HttpServer;
import com.zalnolor.callcallTeacher.entity.LoginRes;
import com.zalnolor.callcallTeacher.httpInterface.FileInterfaces;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack_V2;
import com.zalnolor.callcallTeacher.httpInterface.OfflineInterfaces;
import com.zalnolor.callcallTeacher.httpInterface.OrderInfo;
import com.zalnolor.callcallTeacher.httpInterface.OrderInterfaces;
import com.zalnolor.callcallTeacher.httpInterface.ReportTokenHttpInterfaces;
import com.zalnolor.callcallTeacher.httpInterface.TeacherInterfaces;
import com.zalnolor.callcallTeacher.httpInterface.UserInterfaces;
import com.zalnolor.callcallTeacher.socketInterface.SocketInterfaces;
import com.zalnolor.mqtt.MQTTManager;
import com.zalnolor.util.HttpUtil;

import org.apache.http.Header;
import org.apache.http.conn.params.ConnRoutePNames;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Observer;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/** The stub server (stubs/server) through the app's own HTTP and MQTT classes. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    /**
     * Robolectric's application context, handed to the interface classes, to mqtt.init and to
     * Server.signedInTeacher.
     */
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * Used in this class only for its waitUntil polling.
     */
    private final Phone phone = new Phone();
    /**
     * Copy-on-write lists, so the test thread can read them while callbacks append from whatever
     * thread delivers them.
     */
    private final List<Object> results = new CopyOnWriteArrayList<>();
    private final List<String> codes = new CopyOnWriteArrayList<>();
    /**
     * Adds one entry to each list per answer, so index i of results and codes belongs to the same
     * answer. String.valueOf turns a null errMsg into the text "null", which the download check
     * expects.
     */
    private final IServerInterfaceCallBack callback = new IServerInterfaceCallBack() {
        @Override
        public void onRequestFinished(Object result, String errMsg) {
            results.add(String.valueOf(result));
            codes.add(String.valueOf(errMsg));
        }
    };

    /**
     * Fails with "no answer #n" unless at least n answers arrive, then returns the nth errMsg,
     * 1-based: next(2) returns codes.get(1).
     */
    private String next(int n) throws InterruptedException {
        assertTrue("no answer #" + n, phone.waitUntil(() -> codes.size() >= n, 10000));
        return codes.get(n - 1);
    }

    @Test
    public void signUpWithTheLoggedSmsCodeThenSignInByPassword() throws Exception {
        String num = Server.newPhone();
        UserInterfaces ui = new UserInterfaces(c);
        // Reduces a LoginRes to its user id before recording it, so results holds plain ids for
        // the sign-up and sign-in answers.
        ui.setOnRequestFinishedListener(new IServerInterfaceCallBack() {
            @Override
            public void onRequestFinished(Object result, String errMsg) {
                callback.onRequestFinished(result instanceof LoginRes ? ((LoginRes) result).getUserID() : result, errMsg);
            }
        });
        // The first answer must carry code 900.
        ui.getSMSCodeV2(num, false);
        assertEquals("900", next(1));
        // Signs up with the code Server.smsCode gives for this number; the second answer's result
        // is the new user id.
        ui.signupV2(num, Server.smsCode(num), "nick", null, "secret1");
        assertEquals("900", next(2));
        // Index 1 is the second answer, the sign-up.
        String userId = (String) results.get(1);
        assertTrue(userId.length() > 0);

        // A later sign-in with the same password must give back the same user id.
        ui.loginV2(num, null, "secret1");
        assertEquals("900", next(3));
        assertEquals(userId, results.get(2));
        // The wrong password must answer 923 rather than 900.
        ui.loginV2(num, null, "secret2");
        assertEquals("923", next(4));
    }

    @Test
    public void uploadedFileIsServedBackByteForByte() throws Exception {
        // 5000 random bytes, so a byte-for-byte match after the round trip cannot come from fixed
        // content.
        byte[] data = new byte[5000];
        new Random().nextBytes(data);
        File f = new File(c.getCacheDir(), "voice.amr");
        Files.write(f.toPath(), data);
        final List<String> uploads = new CopyOnWriteArrayList<>();
        FileInterfaces files = new FileInterfaces(c);
        // Uploads answer through the V2 callback with raw status, headers and body: success
        // records the body text, failure records "failed " plus the status, which makes the JSON
        // parse below throw.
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
        // The upload answer is JSON; its filePath is appended to the media host URL to fetch the
        // same file back.
        JSONObject res = new JSONObject(uploads.get(0));
        assertEquals(900, res.getInt("statusCode"));

        // as MessageListViewAdapter plays a voice message
        files.setOnRequestFinishedListener(callback);
        // downloadSound answers through the plain callback with a local file path as its result
        // and a null errMsg, recorded as "null".
        files.downloadSound("http://media.example:8062/" + res.getString("filePath"));
        assertEquals("null", next(1));
        // Reads that local file and compares it to the bytes written before the upload.
        assertArrayEquals(data, Files.readAllBytes(new File((String) results.get(0)).toPath()));
    }

    @Test
    public void chatMessagesGoBothWaysThroughTheServer() throws Exception {
        // The teacher comes from Server.signedInTeacher(c), so MQTTManager sends as this user; the
        // student is registered separately.
        String teacherId = Server.signedInTeacher(c).getString("userID");
        String studentId = Server.register(Server.newPhone(), "student", null).getString("userID");
        final List<String> toStudent = new CopyOnWriteArrayList<>();
        // A plain Paho client stands in for the student's app, subscribed to callcall/<studentId>,
        // where the teacher's message must arrive.
        MqttClient student = new MqttClient("tcp://server.example:8065", studentId, new MemoryPersistence());
        student.connect();
        student.subscribe("callcall/" + studentId, (topic, m) -> toStudent.add(new String(m.getPayload(), "UTF-8")));

        final List<String> toTeacher = new CopyOnWriteArrayList<>();
        // Collects whatever MQTTManager passes to its observers; the check below expects exactly
        // the JSON the student published.
        Observer observer = (o, arg) -> toTeacher.add((String) arg);
        MQTTManager mqtt = MQTTManager.getInstance();
        mqtt.init(c);
        mqtt.addObserver(observer);
        try {
            mqtt.connectOnMqttThread();
            // Sends a text message from the teacher on order o1; the student's copy must carry
            // action msg, the text, and the teacher's id as from.
            new SocketInterfaces().messge(c, "o1", studentId, "text", "hello student", null, null, null);
            assertTrue(phone.waitUntil(() -> !toStudent.isEmpty(), 10000));
            JSONObject in = new JSONObject(toStudent.get(0));
            assertEquals("msg", in.getString("action"));
            assertEquals("hello student", in.getJSONObject("content").getString("msg"));
            assertEquals(teacherId, in.getJSONObject("content").getString("from"));

            // The student's reply is published to callcall/server; comparing the whole string
            // checks it reaches the teacher unchanged.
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

    @Test
    public void smsCodeRefusedForABadNumberAnswersOnce() throws Exception {
        UserInterfaces ui = new UserInterfaces(c);
        ui.setOnRequestFinishedListener(callback);
        // A two-digit number is refused; the answer must reach the callback as an errMsg starting
        // "status:200; response:".
        ui.getSMSCode("12");
        assertTrue(next(1).startsWith("status:200; response:"));
        // Exactly one answer for the one request.
        assertEquals(1, codes.size());
    }

    /** The app's one HTTP client (HttpUtil's) sent through a proxy that answers an error page with
     *  200, then through the same port with nothing listening, so the connection is refused. */
    @Test
    public void anErrorPageOrARefusedConnectionStillAnswersTheCaller() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request through the proxy gets an HTML page under status 200 instead of JSON.
        proxy.createContext("/", x -> {
            byte[] page = "<html>Bad Gateway</html>".getBytes("UTF-8");
            x.sendResponseHeaders(200, page.length);
            x.getResponseBody().write(page);
            x.close();
        });
        proxy.start();
        // HttpUtil's static sClient is reached by reflection so the proxy affects the client the
        // interface classes send with.
        Field f = HttpUtil.class.getDeclaredField("sClient");
        f.setAccessible(true);
        AsyncHttpClient client = (AsyncHttpClient) f.get(null);
        client.setProxy("127.0.0.1", proxy.getAddress().getPort());
        try {
            OfflineInterfaces offline = new OfflineInterfaces(c);
            offline.setOnRequestFinishedListener(callback);
            offline.getOfflineTopicDetail("o1");
            // An HTML body under status 200 must still answer the caller, with errMsg "-1".
            assertEquals("-1", next(1));

            proxy.stop(0); // nothing listens at the proxy's port any more
            TeacherInterfaces teachers = new TeacherInterfaces(c);
            teachers.setOnRequestFinishedListener(callback);
            // Six requests from four interface classes go to the closed port; each must still
            // reach the callback.
            teachers.getTeacherList(1, 10);
            teachers.getWatchedTeachers();
            OrderInterfaces orders = new OrderInterfaces(c);
            orders.setOnRequestFinishedListener(callback);
            orders.getPendingOrdList(1, 10);
            orders.genOrder(new com.zalnolor.callcallTeacher.entity.OrderInfo());
            UserInterfaces user = new UserInterfaces(c);
            user.setOnRequestFinishedListener(callback);
            user.changeTeacherInfo("files/l.jpg", "files/i.jpg", "intro");
            ReportTokenHttpInterfaces token = new ReportTokenHttpInterfaces(c);
            token.setOnRequestFinishedListener(callback);
            token.reportToken();
            // Waits for seven answers in all, the error page plus six refusals; its return value
            // is not needed.
            next(7);
            // Answers 2 to 7 are indices 1 to 6, and all must read "status:0; response:", so their
            // order among themselves does not matter.
            assertEquals(Collections.nCopies(6, "status:0; response:"), codes.subList(1, 7));
        } finally {
            // Removes the proxy route from the shared client so later tests reach the hosts
            // directly, and stops the proxy in case the try body failed before its own stop.
            client.getHttpClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
            proxy.stop(0);
        }
    }

    @Test
    public void ordersWithTheSameIdAreOneSetEntry() {
        // This OrderInfo is the httpInterface one, not the entity one used by genOrder above; two
        // with the same o_id must be equal with equal hash codes to collapse into one set entry.
        OrderInfo a = new OrderInfo(), b = new OrderInfo();
        a.setOId("o1");
        b.setOId("o1");
        assertEquals(1, new HashSet<>(Arrays.asList(a, b)).size());
    }
}
