// Stands in for the app's HTTP API server (port 8061, /api?m=... and /apiV2?m=...).
// All state lives in memory; one call stores what the next reads. Every method answers a JSON
// object with "statusCode" (900 ok; other codes as in the app's CommonUtil). IDs go out as JSON
// strings, counters as numbers, times as millisecond timestamps in strings.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.*;
import java.util.stream.Collectors;

/**
 * Answers each API method from maps held in this object, so accounts, SMS codes, orders, topics,
 * answers, replies, votes and tag counts last only as long as the object does. call holds the
 * object's lock; apart from the sign-in methods, a call needs a userID whose token set holds the
 * authSign sent. One counter, seq, numbers users (u), orders (o), topics (q), answers (a) and
 * replies (r), so no id repeats. The broker-side handlers onBuild, onMsg and onOrder take the same
 * lock, update the order and pass the raw message to the other party. New orders and some status
 * changes also go to online teachers.
 */
public class Api {
    static final int OK = 900, USER_EXISTS = 901, NO_USER = 902, TOKEN_INVALID = 903, NO_USERTYPE = 904,
            CANNOT_WORK = 905, GRAB_TAKEN = 907, GRAB_CANCELED = 908, GRAB_CLOSED = 909, NOT_FOUND = 913,
            WRONG_PWD = 923, NEED_PWD = 924, SMS_TOO_FREQUENT = 601, SMS_FAILED = 602, SMS_BAD_CODE = 603,
            BAD_PHONE = 127, BAD_REQUEST = -1;
    static final long SMS_VALID_MS = 10 * 60_000, SMS_MIN_INTERVAL_MS = 5_000;

    static class User {
        String id, phone, passwd, userType, nick, status = "offline", shareCode, ssoKey, pushToken;
        JsonObject userInfo = new JsonObject();
        final Set<String> tokens = new HashSet<>();
    }
    static class Sms { String code; long sentAt; }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom rnd = new SecureRandom();
    private final Broker broker;
    private long seq = 1000;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Sms> sms = new HashMap<>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private final Map<String, JsonObject> topics = new LinkedHashMap<>();
    private final Map<String, JsonObject> answers = new LinkedHashMap<>();
    private final Map<String, JsonObject> replies = new LinkedHashMap<>();
    private final Map<String, Map<String, Integer>> votes = new HashMap<>(); // item id -> user -> +1/-1
    private final Map<String, Integer> tagUse = new LinkedHashMap<>();
    private final List<JsonObject> feedback = new ArrayList<>();

    Api(Broker broker) { this.broker = broker; }

    // ---- entry point -------------------------------------------------------------------------
    synchronized JsonObject call(String m, boolean v2, Map<String, String> p) {
        if (m == null) return status(BAD_REQUEST);
        switch (m) { // calls that need no userID/authSign
            case "getSMSCode": return getSMSCode(p, v2);
            case "register": return register(p);
            case "login": return login(p, v2);
            case "resetPwd": return resetPwd(p);
            case "ssoLogin": return ssoLogin(p);
        }
        User u = users.get(str(p, "userID"));
        if (u == null || !u.tokens.contains(str(p, "authSign"))) return status(TOKEN_INVALID);
        switch (m) {
            case "autoLogin": if (u.userType != null && !u.userType.equals(p.getOrDefault("userType", u.userType)))
                                  return status(NO_USERTYPE);
                              return loginRes(u, str(p, "authSign"));
            case "logout": u.tokens.remove(str(p, "authSign")); u.status = "offline"; return status(OK);
            case "kill": // test helper: remove the caller's account altogether
                users.remove(u.id); return status(OK);
            case "setPasswd": return setPasswd(u, p);
            case "bindMobile": return bindMobile(u, p);
            case "bindSSO": return bindSSO(u, p);
            case "changeUserInfo": return changeUserInfo(u, p);
            case "changeTeacherInfo": return changeTeacherInfo(u, p);
            case "switchTeacherStatus": return switchTeacherStatus(u, p);
            case "reportToken": u.pushToken = str(p, "token"); return status(OK);
            case "getShareCode": return getShareCode(u);
            case "sendFeedback": return sendFeedback(u, p);
            case "getTeacherList": return getTeacherList(u, p);
            case "getWatchedTeachers": return getWatchedTeachers(u);
            case "genOrder": return genOrder(u, p);
            case "getPendingList": return getPendingList(p);
            case "grabOrder": return grabOrder(u, p);
            case "getOrderDetail": return getOrderDetail(p);
            case "getOrdList": return getOrdList(u, p);
            case "genOfflineTopic": return genOfflineTopic(u, p);
            case "transferFromOrder": return transferFromOrder(u, p);
            case "getOfflineTopicList": return getOfflineTopicList(u, p);
            case "getMyOfflineTopics": return getMyOfflineTopics(u, p);
            case "getOfflineTopicDetail": return getOfflineTopicDetail(u, p);
            case "getOfflineContentList": return getOfflineContentList(u, p);
            case "getOfflineAnswerDetail": return getOfflineAnswerDetail(u, p);
            case "replyOffline": return replyOffline(u, p);
            case "rateOffline": return rateOffline(u, p);
            case "getMyOfflineAnswers": return getMyOfflineAnswers(u, p);
            case "getOfflineTags": return getOfflineTags(p);
            default: return status(BAD_REQUEST);
        }
    }

    // ---- accounts ----------------------------------------------------------------------------
    private JsonObject getSMSCode(Map<String, String> p, boolean v2) {
        String phone = str(p, "phonenum");
        if (!validPhone(phone)) return status(BAD_PHONE);
        String type = str(p, "type");
        if (v2 && "new".equals(type) && byPhone(phone) != null) return status(USER_EXISTS);
        if (v2 && "exist".equals(type) && byPhone(phone) == null) return status(NO_USER);
        Sms old = sms.get(phone);
        long now = System.currentTimeMillis();
        if (old != null && now - old.sentAt < SMS_MIN_INTERVAL_MS) return status(SMS_TOO_FREQUENT);
        Sms s = new Sms();
        int len = 4 + rnd.nextInt(3);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < len; i++) code.append(rnd.nextInt(10));
        s.code = code.toString();
        s.sentAt = now;
        sms.put(phone, s);
        System.out.println("SMS code for " + phone + ": " + s.code); // the stand-in for an SMS gateway
        return status(OK);
    }

    /** Checks (and on success uses up) the code last sent to the phone. */
    private boolean checkSms(String phone, String code) {
        Sms s = sms.get(phone);
        if (s == null || s.code == null || code == null || !s.code.equals(code.trim())
                || System.currentTimeMillis() - s.sentAt > SMS_VALID_MS) return false;
        s.code = null; // used up
        return true;
    }

    private JsonObject register(Map<String, String> p) {
        String phone = str(p, "phonenum"), type = str(p, "userType");
        if (!validPhone(phone)) return status(BAD_PHONE);
        if (!"teacher".equals(type) && !"student".equals(type)) return status(NO_USERTYPE);
        if (byPhone(phone) != null) return status(USER_EXISTS);
        if (!checkSms(phone, str(p, "smscode"))) return status(SMS_BAD_CODE);
        User u = newUser(type, str(p, "nick"), str(p, "avatar"));
        u.phone = phone;
        u.passwd = empty(str(p, "passwd")) ? null : str(p, "passwd");
        return loginRes(u, newToken(u));
    }

    /** v2: passwd or smscode. v1: smscode only, and an unknown phone is signed up on the spot. */
    private JsonObject login(Map<String, String> p, boolean v2) {
        String phone = str(p, "phonenum"), passwd = str(p, "passwd"), code = str(p, "smscode");
        User u = byPhone(phone);
        String type = p.getOrDefault("userType", u == null ? "teacher" : u.userType);
        if (u == null && !v2 && validPhone(phone) && ("teacher".equals(type) || "student".equals(type))) {
            if (!checkSms(phone, code)) return status(SMS_BAD_CODE);
            u = newUser(type, null, null);
            u.phone = phone;
                return loginRes(u, newToken(u));
        }
        if (u == null) return status(NO_USER);
        if (!u.userType.equals(type)) return status(NO_USERTYPE);
        if (v2 && !empty(passwd)) {
            if (u.passwd == null) return status(NEED_PWD);
            if (!u.passwd.equalsIgnoreCase(passwd)) return status(WRONG_PWD);
        } else if (!checkSms(phone, code)) return status(SMS_BAD_CODE);
        return loginRes(u, newToken(u));
    }

    private JsonObject resetPwd(Map<String, String> p) {
        User u = byPhone(str(p, "phonenum"));
        if (u == null) return status(NO_USER);
        if (empty(str(p, "passwd"))) return status(BAD_REQUEST);
        if (!checkSms(u.phone, str(p, "smscode"))) return status(SMS_BAD_CODE);
        u.passwd = str(p, "passwd");
        return status(OK);
    }

    private JsonObject setPasswd(User u, Map<String, String> p) {
        if (empty(str(p, "passwd"))) return status(BAD_REQUEST);
        u.passwd = str(p, "passwd");
        return status(OK);
    }

    private JsonObject bindMobile(User u, Map<String, String> p) {
        String phone = str(p, "phonenum");
        if (!validPhone(phone)) return status(BAD_PHONE);
        User other = byPhone(phone);
        if (other != null && other != u) return status(USER_EXISTS);
        if (!checkSms(phone, str(p, "smscode"))) return status(SMS_BAD_CODE);
        u.phone = phone;
        return status(OK);
    }

    private JsonObject ssoLogin(Map<String, String> p) {
        String key = str(p, "ssoType") + ":" + str(p, "openid");
        if (empty(str(p, "openid"))) return status(BAD_REQUEST);
        User u = users.values().stream().filter(x -> key.equals(x.ssoKey)).findFirst().orElse(null);
        if (u == null) {
            String type = p.getOrDefault("userType", "teacher");
            if (!"teacher".equals(type) && !"student".equals(type)) return status(NO_USERTYPE);
            u = newUser(type, str(p, "nick"), str(p, "avatar"));
            u.ssoKey = key;
        }
        return loginRes(u, newToken(u));
    }

    private JsonObject bindSSO(User u, Map<String, String> p) {
        String key = str(p, "ssoType") + ":" + str(p, "openid");
        if (empty(str(p, "openid"))) return status(BAD_REQUEST);
        for (User x : users.values()) if (x != u && key.equals(x.ssoKey)) return status(USER_EXISTS);
        u.ssoKey = key;
        return status(OK);
    }

    private JsonObject changeUserInfo(User u, Map<String, String> p) {
        JsonObject ui = u.userInfo;
        if (p.containsKey("name")) ui.addProperty("name", p.get("name"));
        if (p.containsKey("gender")) ui.addProperty("gender", p.get("gender"));
        if (p.containsKey("avatar")) ui.addProperty("avatar", p.get("avatar"));
        if (p.containsKey("city")) ui.getAsJsonObject("address").addProperty("city", p.get("city"));
        if (!empty(p.get("grades"))) {
            JsonElement g = parse(p.get("grades"));
            if (g == null || !(g.isJsonArray() || g.isJsonNull())) return status(BAD_REQUEST);
            if (g.isJsonArray()) teacherInfo(u).add("grades", g);
        }
        if (!empty(p.get("nick"))) u.nick = p.get("nick"); // a null nick reaches us as ""
        JsonObject r = status(OK);
        r.addProperty("nick", u.nick);
        r.add("userInfo", ui);
        return r;
    }

    /** Stores the pictures as sent under teacher_info; the top-level id_pic/certificate_pic carry the
     *  same files as paths relative to the file service, since the app prefixes those itself. */
    private JsonObject changeTeacherInfo(User u, Map<String, String> p) {
        JsonObject ti = teacherInfo(u);
        for (String k : new String[]{"id_pic", "certificate_pic"}) {
            if (empty(p.get(k))) continue;
            ti.addProperty(k, p.get(k));
            u.userInfo.addProperty(k, p.get(k).replaceFirst("^https?://[^/]+/", ""));
        }
        if (p.get("verify_desc") != null) ti.addProperty("verify_desc", p.get("verify_desc"));
        ti.addProperty("verify_type", "verifying");
        return status(OK);
    }

    /** Toggles online/offline (an explicit status=online|offline is also accepted). */
    private JsonObject switchTeacherStatus(User u, Map<String, String> p) {
        if (!isTeacher(u)) return status(CANNOT_WORK);
        String want = str(p, "status");
        u.status = "online".equals(want) || "offline".equals(want) ? want
                : "online".equals(u.status) ? "offline" : "online";
        JsonObject r = status(OK);
        r.addProperty("currentStatus", u.status);
        return r;
    }

    private JsonObject getShareCode(User u) {
        JsonObject r = status(OK);
        r.addProperty("code", u.shareCode);
        r.add("invitation_code", u.userInfo.getAsJsonObject("ext_info").get("invitation_code"));
        r.addProperty("url", "http://shop.example:8067/store.html?invite=" + u.shareCode);
        return r;
    }

    private JsonObject sendFeedback(User u, Map<String, String> p) {
        if (empty(str(p, "content"))) return status(BAD_REQUEST);
        JsonObject f = new JsonObject();
        f.addProperty("userID", u.id);
        f.addProperty("platform", str(p, "platform"));
        f.addProperty("qq", str(p, "qq"));
        f.addProperty("content", str(p, "content"));
        f.addProperty("time", now());
        feedback.add(f);
        System.out.println("feedback #" + feedback.size() + " from " + u.id + ": " + str(p, "content"));
        return status(OK);
    }

    private JsonObject getTeacherList(User u, Map<String, String> p) {
        String grade = str(p, "grade"), subject = str(p, "subject");
        List<JsonObject> list = users.values().stream().filter(this::isTeacher)
                .filter(t -> teaches(t, grade, subject)).map(this::teacherJson).collect(Collectors.toList());
        JsonObject r = status(OK);
        r.add("teacherList", page(list, p, 1));
        return r;
    }

    /** Nothing in the app watches a teacher, so "watched" means the teachers who took my orders. */
    private JsonObject getWatchedTeachers(User u) {
        Set<String> ids = new LinkedHashSet<>();
        for (JsonObject o : orders.values())
            if (u.id.equals(s(o, "s_id")) && s(o, "t_id") != null) ids.add(s(o, "t_id"));
        JsonArray a = new JsonArray();
        for (String id : ids) if (users.containsKey(id)) a.add(teacherJson(users.get(id)));
        JsonObject r = status(OK);
        r.add("teacherList", a);
        return r;
    }

    // ---- live orders -------------------------------------------------------------------------
    /** A student's app sends orderInfo = OrderInfo JSON (grade, subject, q_msg, price, ...). */
    private JsonObject genOrder(User u, Map<String, String> p) {
        JsonElement e = parse(p.get("orderInfo"));
        JsonObject o = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        for (String k : new String[]{"grade", "subject", "price", "addPrice", "specifyTeacher"})
            if (p.get(k) != null) o.addProperty(k, p.get(k));
        if (p.get("q_msg") != null) o.add("q_msg", parse(p.get("q_msg")));
        if (!o.has("q_msg") || !o.get("q_msg").isJsonArray()) o.add("q_msg", new JsonArray());
        String id = "o" + (++seq), t = now();
        o.addProperty("o_id", id);
        o.addProperty("_id", id);
        o.addProperty("s_id", u.id);
        o.addProperty("status", "pending");
        o.addProperty("create_time", t);
        o.addProperty("createTime", t);
        o.remove("t_id");
        o.add("chat_msg", new JsonArray());
        for (JsonElement m : o.getAsJsonArray("q_msg"))
            if (m.isJsonObject() && !m.getAsJsonObject().has("from")) m.getAsJsonObject().addProperty("from", u.id);
        orders.put(id, o);
        pushToTeachers(o);
        JsonObject r = status(OK);
        r.addProperty("o_id", id);
        return r;
    }

    private JsonObject getPendingList(Map<String, String> p) {
        List<JsonObject> l = orders.values().stream().filter(o -> "pending".equals(s(o, "status")))
                .map(this::orderOut).collect(Collectors.toList());
        Collections.reverse(l); // newest first
        JsonObject r = status(OK);
        r.add("ordList", page(l, p, 1));
        return r;
    }

    /** 900 ok (also when I already hold it); 913 no such order; 907 taken by another teacher;
     *  908 canceled by the student; 909 closed (toBeFinished/finished or any other status);
     *  905 the caller is not a teacher. */
    private JsonObject grabOrder(User u, Map<String, String> p) {
        JsonObject o = orders.get(str(p, "o_id"));
        if (o == null) return status(NOT_FOUND);
        if (!isTeacher(u)) return status(CANNOT_WORK);
        String st = s(o, "status");
        if (u.id.equals(s(o, "t_id")) && "received".equals(st)) return withOrder(o);
        if ("canceled".equals(st)) return status(GRAB_CANCELED);
        if ("received".equals(st)) return status(GRAB_TAKEN);
        if (!"pending".equals(st)) return status(GRAB_CLOSED);
        o.addProperty("status", "received");
        o.addProperty("t_id", u.id);
        o.addProperty("start_time", now());
        JsonObject ti = teacherInfo(u);
        ti.addProperty("orders_grabbed", ti.has("orders_grabbed") ? ti.get("orders_grabbed").getAsInt() + 1 : 1);
        pushToTeachers(o);
        return withOrder(o);
    }

    private JsonObject getOrderDetail(Map<String, String> p) {
        JsonObject o = orders.get(str(p, "o_id"));
        return o == null ? status(NOT_FOUND) : withOrder(o);
    }

    /** status: a JSON array of statuses (a bare or comma-separated string also works). */
    private JsonObject getOrdList(User u, Map<String, String> p) {
        Set<String> want = new HashSet<>();
        JsonElement e = parse(str(p, "status"));
        if (e != null && e.isJsonArray()) e.getAsJsonArray().forEach(x -> want.add(x.getAsString()));
        else if (!empty(str(p, "status"))) want.addAll(Arrays.asList(str(p, "status").replace("\"", "").split(",")));
        List<JsonObject> l = orders.values().stream()
                .filter(o -> u.id.equals(s(o, "t_id")) || u.id.equals(s(o, "s_id")))
                .filter(o -> want.isEmpty() || want.contains(s(o, "status")))
                .map(this::orderOut).collect(Collectors.toList());
        Collections.reverse(l);
        JsonObject r = status(OK);
        r.add("ordList", page(l, p, 1));
        return r;
    }

    // MQTT side (called by Broker for messages on callcall/server) -------------------------------
    /** build {o_id,s_id,t_id}: the teacher confirms; forwarded to the student. */
    synchronized void onBuild(JsonObject c, String raw) {
        JsonObject o = orders.get(s(c, "o_id"));
        if (o != null && s(c, "t_id") != null) {
            if ("pending".equals(s(o, "status"))) { o.addProperty("status", "received"); o.addProperty("start_time", now()); }
            o.addProperty("t_id", s(c, "t_id"));
        }
        String to = s(c, "s_id") != null ? s(c, "s_id") : o == null ? null : s(o, "s_id");
        if (to != null) broker.publish(to, raw);
    }

    /** msg: a chat message is stored in the order's chat_msg; an ack (status set) is only passed on. */
    synchronized void onMsg(JsonObject c, String raw) {
        JsonObject o = orders.get(s(c, "o_id"));
        if (o != null && s(c, "status") == null && s(c, "type") != null) {
            JsonObject m = new JsonObject();
            for (String k : new String[]{"o_id", "msgid", "from", "to", "type", "msg", "time", "orientation", "logo"})
                if (s(c, k) != null) m.addProperty(k, s(c, k));
            o.getAsJsonArray("chat_msg").add(m);
        }
        String to = s(c, "to");
        if (to == null && o != null) to = other(o, s(c, "from"));
        if (to != null) broker.publish(to, raw);
    }

    /** order {o_id, from, status}: sets the order's status and tells the other party. */
    synchronized void onOrder(JsonObject c, String raw) {
        JsonObject o = orders.get(s(c, "o_id"));
        if (o == null || s(c, "status") == null) return;
        String before = s(o, "status");
        o.addProperty("status", s(c, "status"));
        if ("finished".equals(s(c, "status")) && !"finished".equals(before) && users.containsKey(s(o, "t_id"))) {
            JsonObject ti = teacherInfo(users.get(s(o, "t_id")));
            ti.addProperty("order_finished", ti.has("order_finished") ? ti.get("order_finished").getAsInt() + 1 : 1);
        }
        String to = other(o, s(c, "from"));
        if (to != null) broker.publish(to, raw);
        if ("pending".equals(before) && !"pending".equals(s(c, "status"))) pushToTeachers(o);
    }

    private void pushToTeachers(JsonObject o) {
        JsonObject msg = new JsonObject();
        msg.addProperty("action", "push");
        msg.add("content", orderOut(o));
        String raw = gson.toJson(msg);
        for (User t : users.values())
            if (isTeacher(t) && "online".equals(t.status)) broker.publish(t.id, raw);
    }

    private String other(JsonObject o, String from) {
        String s = s(o, "s_id"), t = s(o, "t_id");
        return from != null && from.equals(s) ? t : s;
    }

    // ---- offline square ----------------------------------------------------------------------
    private JsonObject genOfflineTopic(User u, Map<String, String> p) {
        if (empty(str(p, "topic")) && empty(str(p, "q_msg"))) return status(BAD_REQUEST);
        JsonArray q = msgList(str(p, "q_msg"));
        JsonObject t = newTopic(u, str(p, "topic"), str(p, "grade"), str(p, "subject"), q);
        JsonArray tags = new JsonArray();
        for (String tag : str(p, "tag") == null ? new String[0] : str(p, "tag").split(",")) {
            if (tag.trim().isEmpty()) continue;
            tags.add(tag.trim());
            tagUse.merge(tag.trim(), 1, Integer::sum);
        }
        t.add("tag", tags);
        JsonObject r = status(OK);
        r.addProperty("off_id", s(t, "off_id"));
        return r;
    }

    /** Turns one of my live orders into an offline topic (its q_msg becomes the question). */
    private JsonObject transferFromOrder(User u, Map<String, String> p) {
        JsonObject o = orders.get(str(p, "o_id"));
        if (o == null) return status(NOT_FOUND);
        JsonArray q = o.getAsJsonArray("q_msg").deepCopy();
        String text = null;
        for (JsonElement m : q) if ("text".equals(s(m.getAsJsonObject(), "type"))) { text = s(m.getAsJsonObject(), "msg"); break; }
        User author = users.getOrDefault(s(o, "s_id"), u);
        JsonObject t = newTopic(author, text == null ? "" : text, s(o, "grade"), s(o, "subject"), q);
        t.addProperty("o_id", s(o, "o_id"));
        t.add("tag", new JsonArray());
        JsonObject r = status(OK);
        r.add("detail", topicOut(t, u));
        return r;
    }

    private JsonObject newTopic(User u, String topic, String grade, String subject, JsonArray q) {
        JsonObject t = new JsonObject();
        String id = "q" + (++seq), now = now();
        t.addProperty("off_id", id);
        t.addProperty("author_id", u.id);
        t.addProperty("topic", topic == null ? "" : topic);
        if (!empty(grade)) t.addProperty("grade", grade);
        if (!empty(subject)) t.addProperty("subject", subject);
        t.add("q_msg", q);
        t.add("q_summary", summary(q, true));
        t.addProperty("createTime", now);
        t.addProperty("updateTime", now);
        t.addProperty("status", "open");
        t.addProperty("delete", false);
        for (String k : new String[]{"watch", "visit", "reply", "collect"}) t.addProperty(k, "0");
        topics.put(id, t);
        return t;
    }

    /** tab time|hot|reply; timestamp (time tab, load more): only topics updated before it, from the
     *  first of those (startPos is then ignored, as the app sends both). */
    private JsonObject getOfflineTopicList(User u, Map<String, String> p) {
        String tab = unquote(str(p, "tab")), grade = str(p, "grade"), subject = str(p, "subject"), ts = str(p, "timestamp");
        List<JsonObject> l = topics.values().stream().filter(t -> !t.get("delete").getAsBoolean())
                .filter(t -> empty(grade) || grade.equals(s(t, "grade")))
                .filter(t -> empty(subject) || subject.equals(s(t, "subject")))
                .filter(t -> empty(ts) || lng(s(t, "updateTime")) < lng(ts))
                .collect(Collectors.toList());
        l.sort(topicOrder(tab));
        JsonObject r = status(OK);
        Map<String, String> pg = p;
        if (!empty(ts)) { pg = new HashMap<>(p); pg.put("startPos", "1"); }
        r.add("list", page(l.stream().map(t -> topicOut(t, u)).collect(Collectors.toList()), pg, 1));
        return r;
    }

    /** tab ""|watch|reply sorts my own topics (by time, watch count, reply count); sent raw, as the
     *  other list calls send it. */
    private JsonObject getMyOfflineTopics(User u, Map<String, String> p) {
        String tab = str(p, "tab");
        List<JsonObject> l = topics.values().stream().filter(t -> u.id.equals(s(t, "author_id")))
                .filter(t -> !t.get("delete").getAsBoolean()).collect(Collectors.toList());
        l.sort(topicOrder("watch".equals(tab) ? "watch" : "reply".equals(tab) ? "reply" : "time"));
        JsonObject r = status(OK);
        r.add("list", page(l.stream().map(t -> topicOut(t, u)).collect(Collectors.toList()), p, 1));
        return r;
    }

    private Comparator<JsonObject> topicOrder(String tab) {
        Comparator<JsonObject> byTime = Comparator.comparingLong(t -> -lng(s(t, "updateTime")));
        if ("hot".equals(tab)) return Comparator.<JsonObject>comparingLong(t -> -(lng(s(t, "visit"))
                + 2 * lng(s(t, "watch")) + 3 * lng(s(t, "reply")))).thenComparing(byTime);
        if ("reply".equals(tab)) return Comparator.<JsonObject>comparingLong(t -> -lng(s(t, "reply"))).thenComparing(byTime);
        if ("watch".equals(tab)) return Comparator.<JsonObject>comparingLong(t -> -lng(s(t, "watch"))).thenComparing(byTime);
        return byTime;
    }

    private JsonObject getOfflineTopicDetail(User u, Map<String, String> p) {
        JsonObject t = topics.get(str(p, "off_id"));
        if (t == null) return status(NOT_FOUND);
        t.addProperty("visit", String.valueOf(lng(s(t, "visit")) + 1));
        JsonObject r = status(OK);
        r.add("detail", topicOut(t, u));
        return r;
    }

    /** answer_id given: the replies (comments) of that answer, oldest first; else the answers of
     *  topic off_id, newest first. */
    private JsonObject getOfflineContentList(User u, Map<String, String> p) {
        String aid = str(p, "answer_id"), oid = str(p, "off_id");
        List<JsonObject> l;
        if (!empty(aid)) {
            if (!answers.containsKey(aid)) return status(NOT_FOUND);
            l = replies.values().stream().filter(x -> aid.equals(s(x, "answer_id"))).map(x -> itemOut(x, "answer_reply_id", u))
                    .collect(Collectors.toList());
        } else {
            if (!topics.containsKey(oid)) return status(NOT_FOUND);
            l = answers.values().stream().filter(x -> oid.equals(s(x, "off_id"))).map(x -> itemOut(x, "answer_id", u))
                    .collect(Collectors.toList());
            Collections.reverse(l);
        }
        JsonObject r = status(OK);
        r.add("list", page(l, p, 1));
        return r;
    }

    private JsonObject getOfflineAnswerDetail(User u, Map<String, String> p) {
        JsonObject a = answers.get(str(p, "answer_id"));
        if (a == null) return status(NOT_FOUND);
        JsonObject r = status(OK);
        r.add("detail", itemOut(a, "answer_id", u));
        return r;
    }

    /** No answer_id: an answer to topic off_id (msg = JSON list of {type,msg,time,orientation}) ->
     *  {answer_id}. With answer_id: a reply to that answer (msg kept as the string sent, text or
     *  JSON; reply_id optional) -> {answer_id (the answer), answer_reply_id (the new reply)}. */
    private JsonObject replyOffline(User u, Map<String, String> p) {
        String aid = str(p, "answer_id"), msg = str(p, "msg");
        if (empty(msg)) return status(BAD_REQUEST);
        String now = now();
        if (empty(aid)) {
            JsonObject t = topics.get(str(p, "off_id"));
            if (t == null) return status(NOT_FOUND);
            JsonArray list = msgList(msg);
            JsonObject a = new JsonObject();
            String id = "a" + (++seq);
            a.addProperty("off_id", s(t, "off_id"));
            a.addProperty("answer_id", id);
            a.addProperty("author_id", u.id);
            if (!empty(str(p, "reply_id"))) a.addProperty("reply_id", str(p, "reply_id"));
            a.add("msg", list);
            a.add("summary", summary(list, false));
            a.addProperty("reply", 0);
            a.addProperty("collect", 0);
            a.addProperty("createTime", now);
            a.addProperty("delete", false);
            answers.put(id, a);
            t.addProperty("reply", String.valueOf(lng(s(t, "reply")) + 1));
            t.addProperty("updateTime", now);
            t.addProperty("lastReplyTime", now);
            t.addProperty("lastReplyID", id);
            JsonObject r = status(OK);
            r.addProperty("answer_id", id);
            return r;
        }
        JsonObject a = answers.get(aid);
        if (a == null) return status(NOT_FOUND);
        JsonObject x = new JsonObject();
        String id = "r" + (++seq);
        x.addProperty("off_id", s(a, "off_id"));
        x.addProperty("answer_id", aid);
        x.addProperty("answer_reply_id", id);
        x.addProperty("author_id", u.id);
        if (!empty(str(p, "reply_id"))) x.addProperty("reply_id", str(p, "reply_id"));
        x.addProperty("msg", msg);
        x.addProperty("createTime", now);
        x.addProperty("delete", false);
        replies.put(id, x);
        a.addProperty("reply", a.get("reply").getAsInt() + 1);
        JsonObject r = status(OK);
        r.addProperty("answer_id", aid);
        r.addProperty("answer_reply_id", id);
        return r;
    }

    /** answer_id or answer_reply_id; action up|down|cancelup|canceldown -> {ups, downs, up, down}. */
    private JsonObject rateOffline(User u, Map<String, String> p) {
        String id = !empty(str(p, "answer_reply_id")) ? str(p, "answer_reply_id") : str(p, "answer_id");
        JsonObject item = replies.containsKey(id) ? replies.get(id) : answers.get(id);
        if (item == null) return status(NOT_FOUND);
        Map<String, Integer> v = votes.computeIfAbsent(id, k -> new HashMap<>());
        Integer cur = v.get(u.id);
        String action = str(p, "action");
        if ("up".equals(action)) v.put(u.id, 1);
        else if ("down".equals(action)) v.put(u.id, -1);
        else if ("cancelup".equals(action)) { if (Integer.valueOf(1).equals(cur)) v.remove(u.id); }
        else if ("canceldown".equals(action)) { if (Integer.valueOf(-1).equals(cur)) v.remove(u.id); }
        else return status(BAD_REQUEST);
        JsonObject out = itemOut(item, replies.containsKey(id) ? "answer_reply_id" : "answer_id", u);
        JsonObject r = status(OK);
        for (String k : new String[]{"ups", "downs", "up", "down"}) r.add(k, out.get(k));
        return r;
    }

    /** tab ""|reply|collect sorts my answers by time, reply count or collect count. */
    private JsonObject getMyOfflineAnswers(User u, Map<String, String> p) {
        String tab = unquote(str(p, "tab"));
        List<JsonObject> l = answers.values().stream().filter(a -> u.id.equals(s(a, "author_id")))
                .collect(Collectors.toList());
        Collections.reverse(l);
        if ("reply".equals(tab) || "collect".equals(tab))
            l.sort(Comparator.comparingInt(a -> -a.get(tab).getAsInt()));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : l) {
            JsonObject t = topics.get(s(a, "off_id")), full = itemOut(a, "answer_id", u), m = new JsonObject();
            for (String k : new String[]{"off_id", "answer_id", "author_id", "summary", "ups", "reply", "collect", "createTime"})
                m.add(k, full.get(k));
            if (t != null) { m.addProperty("topic", s(t, "topic")); m.add("q_summary", t.get("q_summary")); }
            out.add(m);
        }
        JsonObject r = status(OK);
        r.add("list", page(out, p, 1));
        return r;
    }

    /** Tags by use, most used first. The app sends startPos=0 here, so this list is 0-based. */
    private JsonObject getOfflineTags(Map<String, String> p) {
        List<String> l = tagUse.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue())
                .map(Map.Entry::getKey).collect(Collectors.toList());
        JsonObject r = status(OK);
        r.add("tags", page(l, p, 0));
        return r;
    }

    // ---- output shapes -----------------------------------------------------------------------
    /** Every sign-in answer; a teacher who signs in is online (the app shows its online view then). */
    private JsonObject loginRes(User u, String token) {
        if (isTeacher(u)) u.status = "online";
        JsonObject r = status(OK);
        r.addProperty("userID", u.id);
        r.addProperty("authSign", token);
        r.addProperty("phone", u.phone);
        r.addProperty("nick", u.nick);
        r.addProperty("userType", u.userType);
        r.addProperty("has_passwd", u.passwd != null);
        r.add("userInfo", u.userInfo);
        return r;
    }

    private JsonObject withOrder(JsonObject o) {
        JsonObject r = status(OK);
        r.add("orderInfo", orderOut(o));
        return r;
    }

    /** The order with t_info/s_info filled from the current profiles. */
    private JsonObject orderOut(JsonObject o) {
        JsonObject c = o.deepCopy();
        if (users.containsKey(s(o, "s_id"))) c.add("s_info", brief(users.get(s(o, "s_id"))));
        if (users.containsKey(s(o, "t_id"))) c.add("t_info", brief(users.get(s(o, "t_id"))));
        return c;
    }

    private JsonObject brief(User u) {
        JsonObject b = new JsonObject();
        b.addProperty("avatar", s(u.userInfo, "avatar") == null ? "" : s(u.userInfo, "avatar")); // "" = none: the app tests equals("")
        b.addProperty("name", s(u.userInfo, "name"));
        b.addProperty("nick", u.nick);
        return b;
    }

    private JsonObject teacherJson(User t) {
        JsonObject j = new JsonObject();
        j.addProperty("t_id", t.id);
        j.addProperty("nick", t.nick);
        j.addProperty("phone", t.phone);
        j.addProperty("userType", t.userType);
        j.add("userInfo", t.userInfo);
        return j;
    }

    private JsonObject topicOut(JsonObject t, User viewer) {
        JsonObject c = t.deepCopy();
        User a = users.get(s(t, "author_id"));
        if (a != null) { c.addProperty("author_nick", a.nick); c.addProperty("author_avatar", s(a.userInfo, "avatar")); }
        return c;
    }

    /** An answer or reply with author, vote counts and the viewer's own up/down flags. */
    private JsonObject itemOut(JsonObject x, String idKey, User viewer) {
        JsonObject c = x.deepCopy();
        User a = users.get(s(x, "author_id"));
        if (a != null) { c.addProperty("author_nick", a.nick); c.addProperty("author_avatar", s(a.userInfo, "avatar")); }
        Map<String, Integer> v = votes.getOrDefault(s(x, idKey), Map.of());
        c.addProperty("ups", v.values().stream().filter(i -> i > 0).count());
        c.addProperty("downs", v.values().stream().filter(i -> i < 0).count());
        c.addProperty("up", Integer.valueOf(1).equals(v.get(viewer.id)));
        c.addProperty("down", Integer.valueOf(-1).equals(v.get(viewer.id)));
        return c;
    }

    /** Question summary {text, voice(path), time, image(path), orientation}; answer summary
     *  {text, voice(bool), image(bool)}. */
    private JsonObject summary(JsonArray msgs, boolean question) {
        JsonObject sm = new JsonObject();
        boolean voice = false, image = false;
        for (JsonElement e : msgs) {
            if (!e.isJsonObject()) continue;
            JsonObject m = e.getAsJsonObject();
            String type = s(m, "type");
            if ("text".equals(type) && !sm.has("text")) sm.addProperty("text", s(m, "msg"));
            if ("voice".equals(type) && !voice) {
                voice = true;
                if (question) { sm.addProperty("voice", s(m, "msg")); sm.addProperty("time", (int) lng(s(m, "time"))); }
            }
            if ("image".equals(type) && !image) {
                image = true;
                if (question) { sm.addProperty("image", s(m, "msg")); sm.addProperty("orientation", s(m, "orientation")); }
            }
        }
        if (!question) { sm.addProperty("voice", voice); sm.addProperty("image", image); }
        return sm;
    }

    /** A JSON list of message objects; plain text becomes one text message. */
    private JsonArray msgList(String s) {
        JsonElement e = parse(s);
        if (e != null && e.isJsonArray()) return e.getAsJsonArray();
        JsonArray a = new JsonArray();
        if (!empty(s)) {
            JsonObject m = new JsonObject();
            m.addProperty("type", "text");
            m.addProperty("msg", s);
            a.add(m);
        }
        return a;
    }

    // ---- helpers -----------------------------------------------------------------------------
    /** startPos is 1-based in the app (1, then size+1); 0 is taken as the start too. */
    private JsonArray page(List<?> l, Map<String, String> p, int base) {
        int start = Math.max(0, (int) lng(p.getOrDefault("startPos", String.valueOf(base))) - base);
        int size = (int) lng(p.getOrDefault("pageSize", "10"));
        if (size <= 0) size = 10;
        JsonArray a = new JsonArray();
        for (int i = start; i < Math.min(l.size(), start + size); i++) a.add(gson.toJsonTree(l.get(i)));
        return a;
    }

    private User newUser(String type, String nick, String avatar) {
        User u = new User();
        u.id = "u" + (++seq);
        u.userType = type;
        u.nick = empty(nick) ? "user" + u.id.substring(1) : nick;
        u.shareCode = Long.toString(Long.parseLong(u.id.substring(1)) * 7919 + 100000, 36).toUpperCase();
        JsonObject ui = u.userInfo;
        ui.addProperty("name", "");
        if (!empty(avatar)) ui.addProperty("avatar", avatar);
        ui.addProperty("gender", "");
        ui.addProperty("promoter", false);
        ui.addProperty("money", 0);
        JsonObject addr = new JsonObject();
        addr.addProperty("city", "");
        ui.add("address", addr);
        JsonObject ext = new JsonObject();
        JsonArray codes = new JsonArray();
        codes.add(u.shareCode);
        ext.add("invitation_code", codes);
        ui.add("ext_info", ext);
        if (isTeacher(u)) teacherInfo(u);
        users.put(u.id, u);
        return u;
    }

    private JsonObject teacherInfo(User u) {
        if (!u.userInfo.has("teacher_info")) {
            JsonObject ti = new JsonObject();
            ti.add("grades", new JsonArray());
            ti.addProperty("verify_desc", "");
            ti.addProperty("orders_grabbed", 0);
            ti.addProperty("order_finished", 0);
            ti.addProperty("stars", 0);
            u.userInfo.add("teacher_info", ti);
        }
        return u.userInfo.getAsJsonObject("teacher_info");
    }

    private boolean teaches(User t, String grade, String subject) {
        if (empty(grade) && empty(subject)) return true;
        for (JsonElement g : teacherInfo(t).getAsJsonArray("grades")) {
            JsonObject go = g.getAsJsonObject();
            if (!empty(grade) && !grade.equals(s(go, "grade"))) continue;
            if (empty(subject)) return true;
            if (go.has("subjects")) for (JsonElement sj : go.getAsJsonArray("subjects"))
                if (subject.equals(s(sj.getAsJsonObject(), "subject"))) return true;
        }
        return false;
    }

    private String newToken(User u) {
        byte[] b = new byte[16];
        rnd.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        u.tokens.add(sb.toString());
        return sb.toString();
    }

    private User byPhone(String phone) {
        if (empty(phone)) return null;
        return users.values().stream().filter(u -> phone.equals(u.phone)).findFirst().orElse(null);
    }

    private boolean isTeacher(User u) { return "teacher".equals(u.userType); }
    private static boolean validPhone(String s) { return s != null && s.matches("\\+?\\d{5,15}"); }
    private static boolean empty(String s) { return s == null || s.isEmpty(); }
    private static String str(Map<String, String> p, String k) { return p.get(k); }
    private static String now() { return String.valueOf(System.currentTimeMillis()); }
    private static String unquote(String s) { return s == null ? "" : s.replace("\"", "").trim(); }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static long lng(String s) {
        try { return s == null ? 0 : Long.parseLong(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    static JsonElement parse(String s) {
        if (s == null) return null;
        try { return JsonParser.parseString(s); } catch (RuntimeException e) { return null; }
    }

    static JsonObject status(int code) {
        JsonObject r = new JsonObject();
        r.addProperty("statusCode", code);
        return r;
    }
}
