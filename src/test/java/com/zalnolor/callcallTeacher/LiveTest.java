package com.zalnolor.callcallTeacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.zalnolor.callcallTeacher.entity.OrderInfo;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

/** The live jobs (J11-J16, J32), a student's side played through the stub server. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    private static final String GRADES = "[{\"grade\":\"Grade 7\",\"subjects\":[{\"subject\":\"Math\"}]}]";
    private static final String TEXT_Q = "[{\"type\":\"text\",\"msg\":\"what is 2+2\"}]";
    private final Application app = RuntimeEnvironment.getApplication();
    private Student student;
    private JSONObject teacher;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        student = new Student();
    }

    @After
    public void tearDown() throws Exception {
        student.close();
    }

    // ---- J11-J16: the whole session ---------------------------------------------------------

    @Test
    public void twoOrdersOneAnsweredWithTextVoiceAndImageThenFoundInTheHistory() throws Exception {
        String o1 = student.order("Grade 7", "Math", TEXT_Q);
        String o2 = student.order("Grade 7", "Math", TEXT_Q);
        MainActivity main = startTeacher(GRADES);
        ListView list = orders(main);
        assertTrue(phone.waitUntil(() -> row(list, o1) >= 0 && row(list, o2) >= 0, 10000));

        QAActivity qa = grab(list, o1);
        assertEquals(teacher.getString("userID"), await("build", null).getString("t_id"));
        assertEquals("Grade 7 Math", ((TextView) qa.findViewById(R.id.text)).getText().toString());
        assertEquals(View.VISIBLE, qa.findViewById(R.id.input_layout).getVisibility());

        ((EditText) qa.findViewById(R.id.type_edittext)).setText("it is 4");
        qa.findViewById(R.id.send_textview).performClick();
        assertEquals("it is 4", await("msg", "text").getString("msg"));
        studentSays(o1, "text", "thanks", "s1", "1");
        assertTrue(phone.waitUntil(() -> shows(qa, "thanks"), 10000));

        byte[] voice = {1, 2, 3, 4};
        recordVoice(qa, voice);
        JSONObject v = await("msg", "voice");
        assertEquals("1", v.getString("time"));
        assertTrue(v.getString("msg").startsWith("files/"));
        takePhoto(qa, 40, 30);
        assertEquals("horizontal", await("msg", "image").getString("orientation"));
        assertEquals(5, messages(qa).getAdapter().getItemCount());

        qa.findViewById(R.id.right_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        phone.follow();
        assertTrue(phone.top() instanceof MainActivity);
        assertEquals("toBeFinished", await("order", null).getString("status"));
        student.send("order", new JSONObject().put("o_id", o1).put("from", student.id).put("status", "finished"));

        main.findViewById(R.id.right_icon).performClick();
        FinishedQAListActivity history = phone.waitFor(FinishedQAListActivity.class, 5000);
        history.findViewById(R.id.done_textview).performClick();
        RecyclerView done = (RecyclerView) history.findViewById(R.id.finished_qa_listview);
        assertTrue(phone.waitUntil(() -> historyRow(done, o1) != null, 10000));
        historyRow(done, o1).performClick();
        QAActivity view = phone.waitFor(QAActivity.class, 5000);
        assertTrue(phone.waitUntil(() -> messages(view).getAdapter().getItemCount() == 5, 10000));
        assertEquals(View.GONE, view.findViewById(R.id.input_layout).getVisibility());

        assertEquals("pending", Server.call("getOrderDetail", "userID", student.id, "authSign", student.authSign,
                "o_id", o2).getJSONObject("orderInfo").getString("status"));
        assertTrue(row(list, o2) >= 0);
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** A new signed-in teacher (teaching grades unless null) started from the launcher. */
    private MainActivity startTeacher(String grades) throws Exception {
        teacher = Server.signedInTeacher(app);
        if (grades != null) {
            Server.call("changeUserInfo", "userID", teacher.getString("userID"),
                    "authSign", teacher.getString("authSign"), "grades", grades);
        }
        phone = Phone.start().run(2500);
        return (MainActivity) phone.top();
    }

    private static ListView orders(Activity main) {
        return (ListView) main.findViewById(R.id.shoutout_online_listview);
    }

    private static int row(ListView list, String oid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (oid.equals(((OrderInfo) list.getAdapter().getItem(i)).getOId())) {
                return i;
            }
        }
        return -1;
    }

    private static View rowView(ListView list, String oid) {
        return list.getAdapter().getView(row(list, oid), null, list);
    }

    private QAActivity grab(ListView list, String oid) throws Exception {
        assertTrue(phone.waitUntil(() -> row(list, oid) >= 0, 10000));
        rowView(list, oid).findViewById(R.id.grab_order_btn).performClick();
        QAActivity qa = phone.waitFor(QAActivity.class, 10000);
        assertTrue(phone.waitUntil(() -> messages(qa).getAdapter().getItemCount() > 0, 10000));
        return qa;
    }

    private static RecyclerView messages(Activity qa) {
        return (RecyclerView) qa.findViewById(R.id.message_listview);
    }

    /** The history row of order oid, laid out as the screen shows it. */
    private static View historyRow(RecyclerView list, String oid) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (oid.equals(((OrderInfo) list.getChildAt(i).getTag()).getOId())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The content of the last message the student got with this action (and type). */
    private JSONObject await(String action, String type) throws Exception {
        assertTrue(action, phone.waitUntil(() -> last(action, type) != null, 10000));
        return last(action, type);
    }

    private JSONObject last(String action, String type) {
        try {
            return student.last(action, type);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void studentSays(String oid, String type, String msg, String msgid, String time) throws Exception {
        student.send("msg", new JSONObject().put("o_id", oid).put("from", student.id)
                .put("to", teacher.getString("userID")).put("type", type).put("msg", msg)
                .put("msgid", msgid).put("time", time));
    }

    /** Whether a TextView showing text is on the activity's screen (card toasts included). */
    private static boolean shows(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text);
    }

    private static boolean find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (find(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Holds the talk button for a second as the InputLayout takes it, writing data where the
     * recorder records (Robolectric's MediaRecorder writes nothing). Its permission probe is
     * answered as on a device, where prepare() on the unset recorder throws IOException.
     */
    private void recordVoice(QAActivity qa, byte[] data) throws Exception {
        qa.findViewById(R.id.talk_textview).performClick();
        Field granted = InputLayout.class.getDeclaredField("mHasRecordPermission");
        granted.setAccessible(true);
        granted.set(qa.findViewById(R.id.input_layout), true);
        View hold = qa.findViewById(R.id.hold_to_talk_button);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Files.write(Paths.get(CallCallApp.getInstance().getCallCallAudioRecorderInstance().getRecordedFilePath()), data);
        long start = System.currentTimeMillis();
        phone.waitUntil(() -> System.currentTimeMillis() - start >= 1000, 5000);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Picks "camera" in the InputLayout's options; a camera app answers with a w x h photo. */
    private void takePhoto(QAActivity qa, int w, int h) throws Exception {
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        qa.findViewById(R.id.option_textview).performClick();
        GridView options = (GridView) qa.findViewById(R.id.option_gridview);
        options.getAdapter().getView(0, null, options).findViewById(R.id.option_icon_textview).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(app).getNextStartedActivityForResult();
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(Paths.get(out.getPath()), jpeg(w, h));
        shadowOf(qa).receiveResult(shot.intent, Activity.RESULT_OK, null);
    }

    private static byte[] jpeg(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }
}
