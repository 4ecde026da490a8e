/*
 * Robolectric end-to-end tests of the teacher app, driven from both sides. Each test gets a new
 * Student from setUp, and startTeacher signs in a new teacher, launches the app through Phone and
 * waits until MQTT is connected. The test then clicks through the pending list, the chat screen
 * and the history while the student places orders, talks and changes order status. Checks read the
 * screen and what the student last received. All asynchronous checks poll through phone.waitUntil,
 * so startTeacher must run before until, await or grab, since those need phone.
 */
package com.zalnolor.callcallTeacher;

import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnolor.callcallTeacher.activity.CallCallApp;
import com.zalnolor.callcallTeacher.activity.FinishedQAListActivity;
import com.zalnolor.callcallTeacher.activity.MainActivity;
import com.zalnolor.callcallTeacher.activity.QAActivity;
import com.zalnolor.callcallTeacher.adapter.MessageListViewAdapter;
import com.zalnolor.callcallTeacher.entity.OrderInfo;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.plugins.inputLayout.InputLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

/** The live jobs from the launcher, a student's side played through the stub server. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    /**
     * Grades sent through changeUserInfo so the teacher teaches Grade 7 Math, the grade and
     * subject that order() uses; startTeacher(null) skips this.
     */
    private static final String GRADES = "[{\"grade\":\"Grade 7\",\"subjects\":[{\"subject\":\"Math\"}]}]";
    /**
     * A one-item question list holding a single text message; order() places every default order
     * with it.
     */
    private static final String TEXT_Q = "[{\"type\":\"text\",\"msg\":\"what is 2+2\"}]";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Recreated for each test in setUp and closed in tearDown.
     */
    private Student student;
    /**
     * Set by startTeacher; it addresses the student's messages to this teacher and checks who
     * built an order.
     */
    private String teacherId;
    /**
     * Stays null until startTeacher runs, so tearDown only closes screens for tests that started
     * the app.
     */
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        student = new Student();
    }

    @After
    public void tearDown() throws Exception {
        // The student helper is closed before the teacher's screens are finished.
        if (student != null) {
            student.close();
        }
        if (phone != null) { // the user leaves the app
            for (Activity a : phone.activities()) {
                a.finish();
            }
            phone.follow();
        }
    }

    @Test
    public void twoOrdersOneAnsweredWithTextVoiceAndImageThenFoundInTheHistory() throws Exception {
        // Both orders exist before the teacher starts, so they must come from the first load of
        // the pending list, not from a push.
        String o1 = order();
        String o2 = order();
        MainActivity main = startTeacher(GRADES);
        ListView list = orders(main);
        // row returns -1 while an order is missing, so this waits for both to appear.
        until(() -> row(list, o1) >= 0 && row(list, o2) >= 0);

        // grab returns once the chat holds at least one message, the order's question.
        QAActivity qa = grab(list, o1);
        // Grabbing reaches the student as a "build" action carrying this teacher's id.
        assertEquals(teacherId, await("build", null).getString("t_id"));
        // Only the grabbed order leaves the pending list; o2 is checked to stay at the end.
        until(() -> row(list, o1) < 0);
        ((EditText) qa.findViewById(R.id.type_edittext)).setText("it is 4");
        qa.findViewById(R.id.send_textview).performClick();
        // await polls the student's last "msg" of type "text".
        assertEquals("it is 4", await("msg", "text").getString("msg"));
        // The student's reply, with message id s1, must then show in the chat.
        student.says(o1, teacherId, "text", "thanks", "s1", "1");
        until(() -> shows(qa, "thanks"));
        // Four bytes with the recorder allowed to prepare, held about one second, so the student
        // sees a voice of time "1".
        recordVoice(qa, new byte[] {1, 2, 3, 4}, false);
        assertEquals("1", await("msg", "voice").getString("time"));
        // A 40 by 30 photo is wider than tall, so it is sent as "horizontal".
        takePhoto(qa, 40, 30);
        assertEquals("horizontal", await("msg", "image").getString("orientation"));
        // Five items: the question, "it is 4", "thanks", the voice and the photo.
        assertEquals(5, messages(qa).getAdapter().getItemCount());

        // The right button asks to finish; the SweetAlert dialog's confirm carries it out.
        qa.findViewById(R.id.right_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // After following the navigation, the main list is the top screen again.
        phone.follow();
        assertTrue(phone.top() instanceof MainActivity);
        assertEquals("toBeFinished", await("order", null).getString("status"));
        // The teacher only asks to finish; the student's "finished" moves the order into the done
        // history.
        student.setStatus(o1, "finished");

        main.findViewById(R.id.right_icon).performClick();
        FinishedQAListActivity history = phone.waitFor(FinishedQAListActivity.class, 5000);
        history.findViewById(R.id.done_textview).performClick();
        RecyclerView done = (RecyclerView) history.findViewById(R.id.finished_qa_listview);
        // historyRow lays the list out and matches rows by the OrderInfo stored as each row's tag.
        until(() -> historyRow(done, o1) != null);
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1); // as if answered in this month a year ago
        String then = String.valueOf(yearAgo.getTimeInMillis());
        ((OrderInfo) historyRow(done, o1).getTag()).setStartTimeUnix(then);
        done.getAdapter().notifyDataSetChanged();
        // One year back shows as "12\nmonths ago" in the row, the same text
        // CommonUtil.TimestampToString gives for that time.
        assertEquals("12\nmonths ago", ((TextView) historyRow(done, o1).findViewById(R.id.timer)).getText().toString());
        assertEquals("12\nmonths ago", CommonUtil.TimestampToString(app, then));
        // A finished order opens read-only: all five messages reload and the input layout is gone.
        historyRow(done, o1).performClick();
        QAActivity view = phone.waitFor(QAActivity.class, 5000);
        until(() -> messages(view).getAdapter().getItemCount() == 5);
        assertEquals(View.GONE, view.findViewById(R.id.input_layout).getVisibility());
        // o2 was never touched: the server still has it pending and the main list still shows it.
        assertEquals("pending", Server.call("getOrderDetail", "userID", student.id, "authSign", student.authSign,
                "o_id", o2).getJSONObject("orderInfo").getString("status"));
        assertTrue(row(list, o2) >= 0);
    }

    @Test
    public void theHistoryLoadsItsNextPageOnceThoughScrollingStopsTwiceAtItsEnd() throws Exception {
        // No orders are pending in this test; the eleven below are grabbed straight through the
        // server, so they go to the history only.
        MainActivity main = startTeacher(GRADES);
        for (int i = 0; i < 11; i++) {
            Server.call("grabOrder", "userID", teacherId, "authSign", teacherAuth(), "o_id", order());
        }
        main.findViewById(R.id.right_icon).performClick();
        RecyclerView list = (RecyclerView) phone.waitFor(FinishedQAListActivity.class, 5000).findViewById(R.id.finished_qa_listview);
        // Ten rows appear first; the eleventh needs a second page.
        until(() -> laidOut(list).getChildCount() == 10); // the first page
        for (int i = 0; i < 2; i++) { // a fling stopped at the end, twice before the next page is in
            list.fling(0, 5000);
            list.stopScroll();
        }
        // One more page brings the count past ten.
        until(() -> list.getAdapter().getItemCount() > 10);
        // A second request for the same page would push the count past eleven; none may arrive
        // within two seconds.
        assertFalse(phone.waitUntil(() -> list.getAdapter().getItemCount() > 11, 2000));
    }

    @Test
    public void textSentWhenTheOrderDetailFailedIsRefusedAndTheOrderCanStillBeFinished() throws Exception {
        String o1 = order();
        MainActivity main = startTeacher(GRADES);
        // Grabbed through the server, so the chat is only reached from the history.
        Server.call("grabOrder", "userID", teacherId, "authSign", teacherAuth(), "o_id", o1);
        main.findViewById(R.id.right_icon).performClick();
        RecyclerView list = (RecyclerView) phone.waitFor(FinishedQAListActivity.class, 5000).findViewById(R.id.finished_qa_listview);
        until(() -> historyRow(list, o1) != null);
        Server.call("logout", "userID", teacherId, "authSign", teacherAuth()); // the server drops the sign-in
        historyRow(list, o1).performClick();
        QAActivity qa = phone.waitFor(QAActivity.class, 5000);
        // With the sign-in dropped, loading the order detail fails and the chat shows that failure
        // message.
        until(() -> shows(qa, app.getString(R.string.status_message_getorderdetail_fail)));
        ((EditText) qa.findViewById(R.id.type_edittext)).setText("lost");
        qa.findViewById(R.id.send_textview).performClick();
        // Nothing loaded and the typed text is not added, so the chat stays empty.
        assertEquals(0, messages(qa).getAdapter().getItemCount());
        qa.findViewById(R.id.right_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // Finishing still reaches the student as "toBeFinished" despite the failed detail.
        assertEquals("toBeFinished", await("order", null).getString("status"));
        // The refused text never reached the student.
        assertNull(student.last("msg", "text"));
    }

    @Test
    public void aPlayingVoiceKeepsItsBubbleAnimatedUntilItEndsAndAReplayKeepsToItsMessage() throws Exception {
        String o1 = order();
        QAActivity qa = grab(orders(startTeacher(GRADES)), o1);
        // Two voices with ids m1 and m2 and lengths 3 and 1; Student.upload returns the stored
        // file's reference.
        student.says(o1, teacherId, "voice", Student.upload("a.amr", new byte[] {3}), "m1", "3");
        student.says(o1, teacherId, "voice", Student.upload("b.amr", new byte[] {4}), "m2", "1");
        // Three items: the question and the two voices.
        until(() -> messages(qa).getAdapter().getItemCount() == 3);
        // Every played file reports a 3000 ms duration, so playback runs about three seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Child 0 is the question, so child 1 is the first voice bubble.
        View first = laidOut(messages(qa)).getChildAt(1).findViewById(R.id.you_sound_message);
        AnimationDrawable wave = (AnimationDrawable) ((ImageView) first.findViewById(R.id.soundimg)).getDrawable();
        first.performClick();
        until(wave::isRunning);
        RecyclerView.Adapter adapter = messages(qa).getAdapter();
        // Binds position 2 into a new holder of view type 1, as scrolling would; the first
        // bubble's animation must keep running regardless.
        adapter.bindViewHolder(adapter.createViewHolder(messages(qa), 1), 2); // scrolled: another voice row
        // The wave stops only once the player itself has stopped.
        until(() -> !CallCallApp.getInstance().getCallCallAudioRecorderInstance().isPlayerPlaying());
        assertFalse(wave.isRunning());

        // Child 2 is the second voice, not yet downloaded.
        View second = laidOut(messages(qa)).getChildAt(2).findViewById(R.id.you_sound_message);
        second.performClick(); // downloads it to play it
        ((MessageListViewAdapter) adapter).Replay(true); // the proximity sensor's replay downloads it too
        second.performClick(); // deselected before either download is in
        // The wait requires three success lines under that tag: the first voice's download plus
        // the two started for the second voice, both finishing although it was deselected.
        until(() -> ShadowLog.getLogsForTag("nan").stream()
                .filter(l -> l.msg.startsWith("BinaryHttpResponseHandler onSuccess")).count() == 3);
    }

    @Test
    public void teacherGoesOfflineThenOnlineAgainToThePendingList() throws Exception {
        String o1 = order();
        MainActivity main = startTeacher(GRADES);
        ListView list = orders(main);
        until(() -> row(list, o1) >= 0);
        // Stopping turns the screen to the offline layout.
        main.findViewById(R.id.shoutout_stop_button).performClick();
        View offline = main.findViewById(R.id.shoutout_offline_layout);
        until(() -> offline.getVisibility() == VISIBLE);
        // Placed while offline, so it can only show up through the reload when going online again.
        String o2 = order();

        main.findViewById(R.id.shoutout_start_button).performClick();
        until(() -> row(list, o1) >= 0 && row(list, o2) >= 0);
        assertEquals(VISIBLE, main.findViewById(R.id.shoutout_online_layout).getVisibility());
        assertEquals(View.INVISIBLE, offline.getVisibility());
    }

    @Test
    public void teacherWithoutSubjectsIsAskedToChooseOne() throws Exception {
        // No grades were set, so the main screen asks the teacher to choose a subject.
        View choose = startTeacher(null).findViewById(R.id.shoutout_online_choose_subject_textview);
        until(() -> choose.getVisibility() == VISIBLE);
    }

    @Test
    public void pushedOrdersJoinTheListWithANotificationAndTakenOrCanceledOnesLeave() throws Exception {
        // The teacher is online before these orders exist, so both must arrive by push.
        ListView list = orders(startTeacher(GRADES));
        String o1 = order();
        // A Grade 8 Physics order, outside the teacher's grades, is still expected to join the
        // list.
        String o2 = student.order("Grade 8", "Physics", TEXT_Q);
        until(() -> row(list, o1) >= 0 && row(list, o2) >= 0);
        // notification() reads the app's notification with id 10000, here raised for a new order.
        assertEquals(app.getString(R.string.notification_ticker_text), notification().tickerText.toString());

        // Taken by someone else and canceled by the student: both rows must go.
        grabByAnotherTeacher(o1);
        student.setStatus(o2, "canceled");
        until(() -> row(list, o1) < 0 && row(list, o2) < 0);
    }

    @Test
    public void previewShowsTheOrdersImageAndPlaysItsVoice() throws Exception {
        // o1 asks with text, a 40 by 30 portrait JPEG and a three-second voice.
        String o1 = student.order("Grade 7", "Math", "[{\"type\":\"text\",\"msg\":\"see\"},{\"type\":\"image\",\"msg\":\""
                + Student.upload("q.jpg", jpeg(40, 30)) + "\",\"orientation\":\"portrait\"},{\"type\":\"voice\",\"msg\":\""
                + Student.upload("q.amr", new byte[] {5, 6, 7}) + "\",\"time\":3}]");
        // o2 is text only and o3 voice only; both are used to check view reuse.
        String o2 = order();
        String o3 = student.order("Grade 7", "Math", "[{\"type\":\"voice\",\"msg\":\""
                + Student.upload("v.amr", new byte[] {8}) + "\",\"time\":1}]");
        ListView list = orders(startTeacher(GRADES));
        until(() -> row(list, o1) >= 0 && row(list, o2) >= 0 && row(list, o3) >= 0);
        // rowView builds a fresh row from current data.
        View row = rowView(list, o1);

        row.findViewById(R.id.order_image).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView big = (ImageView) dialog.findViewById(R.id.image_big);
        // The dialog's drawable must become a bitmap 40 wide, the uploaded image's width.
        until(() -> big.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth() == 40);
        // Tapping the large image closes the dialog.
        big.performClick();
        assertFalse(dialog.isShowing());

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        row.findViewById(R.id.order_voice).performClick();
        // The order's voice plays for the 3000 ms the media info reports.
        until(() -> CallCallApp.getInstance().getCallCallAudioRecorderInstance().isPlayerPlaying());

        // o1's row view reused for text-only o2 must hide o1's image and voice controls.
        View reused = list.getAdapter().getView(row(list, o2), row, list); // a text-only order in that row
        assertEquals(View.GONE, reused.findViewById(R.id.order_image).getVisibility());
        assertEquals(View.GONE, reused.findViewById(R.id.order_voice).getVisibility());
        View voiceOnly = list.getAdapter().getView(row(list, o3), reused, list); // over o2's question
        // Reused again for o3, which has no text, the question text must be emptied, not left as
        // o2's.
        assertEquals("", ((TextView) voiceOnly.findViewById(R.id.order_text)).getText().toString());
    }

    @Test
    public void grabbingAnOrderTakenMeanwhileShowsItsCodeAndDropsIt() throws Exception {
        String o1 = order();
        MainActivity main = startTeacher(GRADES);
        ListView list = orders(main);
        until(() -> row(list, o1) >= 0);
        // The button is taken while the row still shows, before the other teacher wins the order.
        View grab = rowView(list, o1).findViewById(R.id.grab_order_btn);
        grabByAnotherTeacher(o1);

        grab.performClick();
        // The server's refusal shows status message 907 and the row is dropped.
        until(() -> shows(main, app.getString(R.string.status_message_907)));
        until(() -> row(list, o1) < 0);
    }

    @Test
    public void aVoiceWhoseUploadFailedIsMarkedAndResent() throws Exception {
        QAActivity qa = grab(orders(startTeacher(GRADES)), order());
        // Null data makes the recording path a directory, and the permission flag is set as on a
        // device.
        recordVoice(qa, null, true);
        // The failed upload marks the voice bubble within 20 seconds, and nothing reached the
        // student.
        assertTrue(phone.waitUntil(() -> sendMark(qa).getVisibility() == VISIBLE, 20000));
        assertNull(student.last("msg", "voice"));

        // The same path is turned into a readable two-byte file before the mark is tapped to
        // resend.
        String path = CallCallApp.getInstance().getCallCallAudioRecorderInstance().getRecordedFilePath();
        new File(path).delete();
        Files.write(Paths.get(path), new byte[] {1, 2});
        sendMark(qa).performClick();
        // The resent voice reaches the student as an uploaded file path.
        assertTrue(await("msg", "voice").getString("msg").startsWith("files/"));
        // Still two items: the question and the one voice, not a second copy.
        assertEquals(2, messages(qa).getAdapter().getItemCount());
    }

    @Test
    public void studentMessagesAreShownOnceAcknowledgedAndNotifiedThenTheOrderRunsOut() throws Exception {
        String o1 = order();
        QAActivity qa = grab(orders(startTeacher(GRADES)), o1);
        // The same id m1 is sent twice.
        student.says(o1, teacherId, "text", "hello", "m1", "1");
        student.says(o1, teacherId, "text", "hello", "m1", "1");
        student.says(o1, teacherId, "voice", Student.upload("a.amr", new byte[] {3}), "m2", "3");
        // Exactly two acknowledgements, m1 then m2, and three items, so the repeat is neither
        // acknowledged again nor shown twice.
        until(() -> student.acks().size() == 2);
        assertEquals("[m1, m2]", student.acks().toString());
        assertEquals(3, messages(qa).getAdapter().getItemCount());
        assertTrue(shows(qa, "hello"));
        // The voice bubble shows its length 3 followed by the record_len_end text.
        assertTrue(shows(qa, "3" + app.getString(R.string.record_len_end)));

        Notification n = notification();
        assertEquals(app.getString(R.string.you_got_new_message), n.tickerText.toString());
        // Tapping the notification would open the chat for o1, named in TAG_ORDER_ID.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(o1, tap.getStringExtra("TAG_ORDER_ID"));

        student.setStatus(o1, "3minutes");
        // The "3minutes" status shows the time-up notice filled with "3".
        String notice = String.format(app.getString(R.string.activity_qa_timeup_notice), "3");
        until(() -> shows(qa, notice));
        student.setStatus(o1, "finished");
        until(() -> shows(qa, app.getString(R.string.activity_qa_finished_notice)));
        // After the finished notice the chat closes back to the main list.
        until(() -> phone.top() instanceof MainActivity);
        Activity again = phone.open(tap); // the notification tapped once the screen is gone
        until(() -> messages(again).getAdapter().getItemCount() > 0);
        // Reopened from the saved intent, the chat reloads its messages and titles the order
        // "Grade 7 Math".
        assertEquals("Grade 7 Math", ((TextView) again.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void newMessageBadgesLastUntilTheOrderIsOpenedAndAFinishedOrderMovesToDone() throws Exception {
        String o1 = order();
        MainActivity main = startTeacher(GRADES);
        // Grabbed through the server, so no chat opens and the student's message arrives while the
        // main screen is on top.
        Server.call("grabOrder", "userID", teacherId, "authSign", teacherAuth(), "o_id", o1);
        student.says(o1, teacherId, "text", "are you there", "m1", "1");
        View badge = main.findViewById(R.id.notice_imageview);
        until(() -> badge.getVisibility() == VISIBLE);

        main.findViewById(R.id.right_icon).performClick();
        FinishedQAListActivity history = phone.waitFor(FinishedQAListActivity.class, 5000);
        RecyclerView list = (RecyclerView) history.findViewById(R.id.finished_qa_listview);
        until(() -> historyRow(list, o1) != null);
        // The row has a red point and the history screen's header has the badge too.
        assertEquals(VISIBLE, historyRow(list, o1).findViewById(R.id.red_point_icon).getVisibility());
        assertEquals(VISIBLE, history.findViewById(R.id.notice_imageview).getVisibility());

        historyRow(list, o1).performClick();
        QAActivity qa = phone.waitFor(QAActivity.class, 5000);
        // The order is still running, so input is shown, and opening it clears the main screen's
        // badge.
        assertEquals(VISIBLE, qa.findViewById(R.id.input_layout).getVisibility());
        until(() -> badge.getVisibility() != VISIBLE);

        student.setStatus(o1, "finished");
        // Finishing closes the chat back to the history, whose list of running orders is then
        // empty.
        until(() -> phone.top() == history);
        View none = history.findViewById(R.id.no_content_textview);
        until(() -> none.getVisibility() == VISIBLE);
        history.findViewById(R.id.done_textview).performClick();
        // The finished order is listed under the done tab.
        until(() -> historyRow(list, o1) != null);
    }

    /** A new signed-in teacher (teaching grades unless null) started from the launcher, MQTT connected. */
    private MainActivity startTeacher(String grades) throws Exception {
        // Server.signedInTeacher returns the new teacher's record, and teacherId comes from it.
        JSONObject teacher = Server.signedInTeacher(app);
        teacherId = teacher.getString("userID");
        if (grades != null) {
            Server.call("changeUserInfo", "userID", teacherId, "authSign", teacherAuth(), "grades", grades);
        }
        // phone is assigned before any wait, since until depends on it.
        phone = Phone.start().run(2500);
        String connected = "connected to tcp://server.example:8065 as " + teacherId;
        // Returning only after the MQTTManager "connected" log for this teacher lets the student
        // push right away.
        until(() -> ShadowLog.getLogsForTag("MQTTManager").stream().anyMatch(l -> connected.equals(l.msg)));
        return (MainActivity) phone.top();
    }

    private void until(BooleanSupplier check) throws InterruptedException {
        // Every wait is bounded at ten seconds, and a timeout fails the test.
        assertTrue(phone.waitUntil(check, 10000));
    }

    private String order() throws Exception {
        return student.order("Grade 7", "Math", TEXT_Q);
    }

    private String teacherAuth() {
        // The sign stored by the app for the signed-in teacher, used with teacherId for direct
        // server calls.
        return CommonUtil.getAuthSign(app);
    }

    private static void grabByAnotherTeacher(String oid) throws Exception {
        // A second teacher is registered on a new phone number and grabs the order through the
        // server.
        JSONObject other = Server.register(Server.newPhone(), "teacher", "secret1");
        Server.call("grabOrder", "userID", other.getString("userID"), "authSign", other.getString("authSign"), "o_id", oid);
    }

    private Notification notification() {
        // Order pushes and new-message alerts are both read from id 10000.
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(10000);
    }

    private static ListView orders(Activity main) {
        return (ListView) main.findViewById(R.id.shoutout_online_listview);
    }

    private static int row(ListView list, String oid) {
        // Linear scan of the adapter; -1 when no row has that order id.
        return IntStream.range(0, list.getAdapter().getCount())
                .filter(i -> oid.equals(((OrderInfo) list.getAdapter().getItem(i)).getOId())).findFirst().orElse(-1);
    }

    private static View rowView(ListView list, String oid) {
        // A null convertView makes a new view each call; an absent order gives position -1.
        return list.getAdapter().getView(row(list, oid), null, list);
    }

    private QAActivity grab(ListView list, String oid) throws Exception {
        // Waits for the row, clicks its grab button, and returns once the chat shows at least one
        // message.
        until(() -> row(list, oid) >= 0);
        rowView(list, oid).findViewById(R.id.grab_order_btn).performClick();
        QAActivity qa = phone.waitFor(QAActivity.class, 10000);
        until(() -> messages(qa).getAdapter().getItemCount() > 0);
        return qa;
    }

    private static RecyclerView messages(Activity qa) {
        return (RecyclerView) qa.findViewById(R.id.message_listview);
    }

    /** The list laid out on a tall screen: all its rows are children. */
    private static RecyclerView laidOut(RecyclerView list) {
        // A 480 by 4000 exact measure makes every row a child, so getChildAt matches adapter
        // positions.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static View sendMark(Activity qa) {
        // Child 1 is the first message after the question: the teacher's voice in the upload test.
        return laidOut(messages(qa)).getChildAt(1).findViewById(R.id.send_indicator);
    }

    private static View historyRow(RecyclerView list, String oid) {
        // Returns null when no laid-out row's OrderInfo tag has that id.
        return IntStream.range(0, laidOut(list).getChildCount()).mapToObj(list::getChildAt)
                .filter(v -> oid.equals(((OrderInfo) v.getTag()).getOId())).findFirst().orElse(null);
    }

    private JSONObject await(String action, String type) throws Exception {
        // The action name is the failure message; the student's last entry is then read again and
        // returned.
        assertTrue(action, phone.waitUntil(() -> student.last(action, type) != null, 10000));
        return student.last(action, type);
    }

    /** Whether a TextView showing text is on the activity's screen (card toasts included). */
    private static boolean shows(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text);
    }

    private static boolean find(View v, String text) {
        // Depth-first search that stops at the first TextView with exactly the given text.
        boolean found = v instanceof TextView && text.equals(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && !found && i < ((ViewGroup) v).getChildCount(); i++) {
            found = find(((ViewGroup) v).getChildAt(i), text);
        }
        return found;
    }

    /**
     * Holds the talk button for a second, writing data where the recorder records (Robolectric's
     * MediaRecorder writes nothing; null: an unreadable folder). With asOnADevice the permission
     * probe is answered as on a device, where prepare() on the unset recorder throws IOException;
     * else Robolectric's recorder prepares. The level is polled in silence right after the start.
     */
    private void recordVoice(QAActivity qa, byte[] data, boolean asOnADevice) throws Exception {
        // Switches the input to the hold-to-talk button.
        qa.findViewById(R.id.talk_textview).performClick();
        // The InputLayout's private permission flag is set by reflection to asOnADevice.
        Field granted = InputLayout.class.getDeclaredField("mHasRecordPermission");
        granted.setAccessible(true);
        granted.set(qa.findViewById(R.id.input_layout), asOnADevice);
        View hold = qa.findViewById(R.id.hold_to_talk_button);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The level polled right after ACTION_DOWN must be 0.
        assertEquals(0, CallCallApp.getInstance().getCallCallAudioRecorderInstance().getRecorderVolume());
        // The path is read after recording starts, and the data or directory goes where the
        // recorder records.
        String path = CallCallApp.getInstance().getCallCallAudioRecorderInstance().getRecordedFilePath();
        if (data != null) {
            Files.write(Paths.get(path), data);
        } else {
            new File(path).mkdir();
        }
        long start = System.currentTimeMillis();
        // About a second passes before release, which the tests see as a voice time of "1".
        phone.waitUntil(() -> System.currentTimeMillis() - start >= 1000, 5000);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Picks "camera" in the InputLayout's options; a camera app answers with a w x h photo. */
    private void takePhoto(QAActivity qa, int w, int h) throws Exception {
        // A camera activity with an ACTION_IMAGE_CAPTURE filter lets the capture intent resolve.
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        qa.findViewById(R.id.option_textview).performClick();
        GridView options = (GridView) qa.findViewById(R.id.option_gridview);
        // The first option's icon is the camera.
        options.getAdapter().getView(0, null, options).findViewById(R.id.option_icon_textview).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(app).getNextStartedActivityForResult();
        // The photo is written to the EXTRA_OUTPUT path the app chose, and RESULT_OK comes back
        // with no data.
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(Paths.get(out.getPath()), jpeg(w, h));
        shadowOf(qa).receiveResult(shot.intent, Activity.RESULT_OK, null);
    }

    static byte[] jpeg(int w, int h) throws Exception {
        // Encodes a black w by h RGB image as JPEG bytes, used for taken photos and order images.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }
}
