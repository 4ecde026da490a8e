package com.zalnolor.callcallTeacher;

import android.content.Context;

import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.util.SecurityUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tests' side of the stub server (stubs/server), which the README's test command starts:
 * SMS codes read from its log, plain API calls for what a student's app or a second user does,
 * and a teacher made and stored as signed in.
 */
public class Server {
    private static final Random RANDOM = new Random();

    public static String newPhone() {
        return "139" + String.format("%08d", RANDOM.nextInt(100000000));
    }

    /** The last SMS code the server logged for phone, waiting up to 5 s for it. */
    public static String smsCode(String phone) throws Exception {
        Pattern p = Pattern.compile("SMS code for " + phone + ": (\\d+)");
        String log = System.getProperty("stub.server.log", "target/stub-server.log");
        for (int i = 0; i < 100; i++) {
            Matcher m = p.matcher(new String(Files.readAllBytes(Paths.get(log)), StandardCharsets.UTF_8));
            String code = null;
            while (m.find()) {
                code = m.group(1);
            }
            if (code != null) {
                return code;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no SMS code logged for " + phone);
    }

    /** Posts m with the form fields kv (name, value, ...) to /apiV2 and answers the JSON. */
    public static JSONObject call(String m, String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] == null) {
                continue;
            }
            body.append(body.length() == 0 ? "" : "&").append(kv[i]).append('=')
                    .append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://server.example:8061/apiV2?m=" + m).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", CommonUtil.CONTENT_TYPE_URLENCODED);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            return new JSONObject(buf.toString("UTF-8"));
        }
    }

    public static String hash(String password) {
        return SecurityUtil.BinaryToHexString(SecurityUtil.getMesssageDigest("SHA-256", password.getBytes()));
    }

    /** Registers a new user of userType with password and answers the register answer. */
    public static JSONObject register(String phone, String userType, String password) throws Exception {
        call("getSMSCode", "phonenum", phone, "type", "new");
        return call("register", "phonenum", phone, "userType", userType, "smscode", smsCode(phone),
                "nick", "nick" + phone.substring(7), "passwd", password == null ? null : hash(password));
    }

    /** Registers a new teacher and stores it as the signed-in user, past the first-run guide. */
    public static JSONObject signedInTeacher(Context c) throws Exception {
        String phone = newPhone();
        JSONObject res = register(phone, CommonUtil.USER_TYPE, "secret1");
        CommonUtil.setFirstInFlag(c);
        CommonUtil.setPhone(c, phone);
        CommonUtil.setUserId(c, res.getString("userID"));
        CommonUtil.setAuthSign(c, res.getString("authSign"));
        CommonUtil.setNick(c, res.getString("nick"));
        return res;
    }
}
