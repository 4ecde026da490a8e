/*
 * Runs each account job end to end. The app starts under Robolectric through Phone, each test
 * types and clicks its way through the screens, and results are checked both on screen and by
 * calling the server directly through Server. The static helpers at the bottom are shared with
 * AccountRulesTest. requestCode, codes and log work together: a test waits until the server may
 * issue a new SMS code, taps the button, and detects the new code in the server's log before
 * reading it. The status helper turns a server call into its statusCode, which the tests compare
 * with 900 on success, 903 after sign-out, 923 for a wrong password and 603 for a wrong code.
 */
package com.zalnolor.callcallTeacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.zalnolor.callcallTeacher.activity.BindPhoneActivity_;
import com.zalnolor.callcallTeacher.activity.MainActivity;
import com.zalnolor.callcallTeacher.activity.ResetPasswordActivity;
import com.zalnolor.callcallTeacher.activity.SetPasswordActivity;
import com.zalnolor.callcallTeacher.activity.SignInActivity;
import com.zalnolor.callcallTeacher.activity.SignInNewActivity;
import com.zalnolor.callcallTeacher.activity.SignUpActivity;
import com.zalnolor.callcallTeacher.activity.SupplementActivity;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.mqtt.MQTTManager;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/** The account jobs from the app's start against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Returns the application Robolectric set up for the current test. It is fetched on each call
     * and never stored in a field.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's process ends between tests: its one MQTT connection goes with it. */
    @After
    public void endProcess() {
        MQTTManager.getInstance().disconnect(false);
    }

    @Test
    public void autoSignInThenMqtt() throws Exception {
        // Returns the teacher's JSON, whose userID and authSign are used below to address the MQTT
        // topic and to match the server log line.
        JSONObject user = Server.signedInTeacher(app());
        List<String> unread = new ArrayList<>();
        // The receiver is registered before the app starts, so no broadcast of unconfirmed order
        // ids is missed. Each broadcast's whole list is appended, and contains() below does not
        // mind duplicates.
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                unread.addAll(i.getStringArrayListExtra("TAG_UNCONFIRMED_ORDER_ID_LIST"));
            }
        }, new IntentFilter("UPDATE_UNCONFIRMED_ORDER_ID_LIST_ACTION"));
        // run(2100) carries the app past the splash before the test polls for the main screen.
        Phone phone = Phone.start().run(2100);
        assertTrue(phone.waitUntil(() -> mainShown(phone), 5000));
        // The server's side of the MQTT connection: a message to the user's topic reaches the app.
        MqttClient c = new MqttClient("tcp://127.0.0.1:8065", MqttClient.generateClientId(), new MemoryPersistence());
        // This client plays the server's side: it connects to the broker at port 8065 under its
        // own generated client id, kept only in memory.
        c.connect();
        MqttMessage m = new MqttMessage("{\"action\":\"msg\",\"content\":{\"o_id\":\"o1\",\"msg\":\"hi\"}}"
                .getBytes(StandardCharsets.UTF_8));
        // Retained, so the broker keeps the message and still delivers it if the app subscribes to
        // the topic after this publish.
        m.setRetained(true);
        // The topic is "callcall/" plus the signed-in userID. The message's o_id, o1, must come
        // out of the app's unread-order broadcast.
        c.publish("callcall/" + user.getString("userID"), m);
        c.disconnect();
        // Allows 10 s for the MQTT round trip and the app's broadcast.
        assertTrue(phone.waitUntil(() -> unread.contains("o1"), 10000));
        // The server writes one log line per API call, so this exact line shows the app reported
        // its token for this userID and got 900.
        String report = "m=reportToken userID=" + user.getString("userID") + " -> 900";
        assertTrue(phone.waitUntil(() -> log().contains(report), 5000));
    }

    @Test
    public void passwordSignIn() throws Exception {
        // A fresh number registered as a teacher with the password secret1.
        String number = Server.newPhone();
        Server.register(number, CommonUtil.USER_TYPE, "secret1");
        Phone phone = signInScreen();
        Activity s = phone.top();
        type(s, R.id.phone_number_edittext, number);
        type(s, R.id.password_edittext, "secret2");
        click(s, R.id.sign_in_button);
        // A wrong password answers 923, and the screen stays open for another try.
        assertTrue(phone.waitUntil(() -> shows(phone, R.string.status_message_923), 5000));
        type(s, R.id.password_edittext, "secret1");
        click(s, R.id.sign_in_button);
        assertTrue(phone.waitUntil(() -> mainShown(phone), 5000));
        // autoLogin must accept the userID and authSign the app stored, so the session the sign-in
        // saved is live on the server.
        assertEquals(900, status("autoLogin", "userID", CommonUtil.getUserId(app()), "authSign", CommonUtil.getAuthSign(app())));
    }

    @Test
    public void smsSignIn() throws Exception {
        String number = Server.newPhone();
        Server.register(number, CommonUtil.USER_TYPE, "secret1");
        // requestCode waits until 5.1 s after this instant before tapping, so the server will take
        // the code request.
        Instant codeSent = Instant.now();
        Phone phone = signInScreen();
        click(phone.top(), R.id.sms_signup_textview);
        phone.follow();
        Activity s = phone.top();
        assertTrue(s instanceof SignInActivity);
        type(s, R.id.phone_number_edittext, number);
        // The right code is read from the server first. A wrong "0" must then fail with 603 before
        // the right code is used.
        String code = requestCode(phone, codeSent, number, s, R.id.get_verify_code_button);
        type(s, R.id.verify_code_edittext, "0");
        click(s, R.id.sign_in_button);
        assertTrue(phone.waitUntil(() -> shows(phone, R.string.status_message_603), 5000));
        type(s, R.id.verify_code_edittext, code);
        click(s, R.id.sign_in_button);
        // Besides the main screen showing, the stack must hold only MainActivity, meaning both
        // sign-in screens have finished.
        assertTrue(phone.waitUntil(() -> mainShown(phone) && phone.activities().size() == 1, 5000));
        assertEquals(900, status("autoLogin", "userID", CommonUtil.getUserId(app()), "authSign", CommonUtil.getAuthSign(app())));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signUpWithPhoto() throws Exception {
        String number = Server.newPhone();
        Phone phone = signInScreen();
        click(phone.top(), R.id.sign_up_button);
        phone.follow();
        Activity s = phone.top();
        assertTrue(s instanceof SignUpActivity);
        type(s, R.id.nickname_edittext, "Ann");
        type(s, R.id.password_edittext, "secret1");
        type(s, R.id.confirm_password_edittext, "secret1");
        type(s, R.id.phone_number_edittext, number);
        // Instant.MIN means no earlier code was sent for this unregistered number, so requestCode
        // does not wait.
        String code = requestCode(phone, Instant.MIN, number, s, R.id.get_verify_code_button);

        // The camera writes a 300x200 picture; the crop makes it square; it is uploaded.
        cameraApp();
        // cameraApp ran first so the capture intent resolves. The camera item in the avatar popup
        // then starts it for result.
        click(s, R.id.avatar_image);
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.camera_select_item).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(s).getNextStartedActivityForResult();
        // The app names its output file in EXTRA_OUTPUT, and the test writes a 300x200 JPEG to
        // that path in place of a camera.
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream f = new FileOutputStream(out.getPath())) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
        }
        // The result intent is null, as when the picture was written to EXTRA_OUTPUT, so the app
        // has to use the file it named.
        shadowOf(s).receiveResult(shot.intent, Activity.RESULT_OK, null);
        phone.follow();
        // Uploaded: the screen shows the square picture from the file server.
        assertTrue(phone.waitUntil(() -> {
            // Done when the avatar is a 200-pixel-wide bitmap: the 300x200 shot cropped square to
            // its shorter side (200x200) and shown after the upload.
            Drawable d = ((ImageView) s.findViewById(R.id.avatar_image)).getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 200;
        }, 10000));

        type(s, R.id.verify_code_edittext, "0");
        click(s, R.id.signup_button);
        // A wrong code answers 603 and leaves sign-up open with everything else still filled in.
        assertTrue(phone.waitUntil(() -> shows(phone, R.string.status_message_603), 5000));
        type(s, R.id.verify_code_edittext, code);
        click(s, R.id.signup_button);
        // A successful sign-up leads to SupplementActivity. 15 s covers the sign-up call and the
        // screen change.
        assertNotNull(phone.waitFor(SupplementActivity.class, 15000));

        // The password is sent hashed with Server.hash. The new account must sign in with secret1
        // and carry the nickname typed on screen.
        JSONObject login = Server.call("login", "phonenum", number, "userType", "teacher", "passwd", Server.hash("secret1"));
        assertEquals(900, login.getInt("statusCode"));
        assertEquals("Ann", login.getString("nick"));
        // The avatar URL from userInfo is downloaded and decoded with ImageIO, which shows the
        // file server holds the 200x200 crop.
        try (InputStream in = new URL(login.getJSONObject("userInfo").getString("avatar")).openStream()) {
            java.awt.image.BufferedImage avatar = javax.imageio.ImageIO.read(in);
            assertEquals(200, avatar.getWidth());
            assertEquals(200, avatar.getHeight());
        }
    }

    /** The screen recreated while the camera app is open still crops the camera's picture. */
    @Test
    public void signUpRecreatedWhileTheCameraIsOpenCropsTheShot() {
        cameraApp();
        // The activity is built directly through an ActivityController, so it can be recreated
        // while the capture request is outstanding.
        ActivityController<SignUpActivity> c = Robolectric.buildActivity(SignUpActivity.class).setup();
        type(c.get(), R.id.nickname_edittext, "Ann");
        click(c.get(), R.id.avatar_image);
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.camera_select_item).performClick();
        Intent shot = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        // The instance that started the camera is replaced. The new one receives the result
        // without ever having made the request.
        c.recreate();
        shadowOf(c.get()).receiveResult(shot, Activity.RESULT_OK, null);
        // The crop the new instance starts must take the camera's EXTRA_OUTPUT URI as its data, so
        // that URI survived the recreation.
        assertEquals(shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT), shadowOf(c.get()).getNextStartedActivityForResult().intent.getData());
    }

    @Test
    public void setPasswordWhenTheAccountHasNone() throws Exception {
        String number = Server.newPhone();
        // An account with no password, stored as signed in. On start the app routes it to
        // SetPasswordActivity.
        signedIn(Server.register(number, CommonUtil.USER_TYPE, null));
        Phone phone = Phone.start().run(2100);
        Activity s = phone.waitFor(SetPasswordActivity.class, 5000);
        type(s, R.id.setpassword_edittext, "newpass1");
        click(s, R.id.setpassword_button);
        assertTrue(phone.waitUntil(() -> mainShown(phone), 10000));
        // Login with the new password's hash answers 900, which shows the password reached the
        // server.
        assertEquals(900, status("login", "phonenum", number, "userType", "teacher", "passwd", Server.hash("newpass1")));
    }

    @Test
    public void resetForgottenPassword() throws Exception {
        String number = Server.newPhone();
        Server.register(number, CommonUtil.USER_TYPE, "secret1");
        // requestCode waits until 5.1 s after this instant, so the code request sent after
        // registration is accepted.
        Instant codeSent = Instant.now();
        Phone phone = signInScreen();
        click(phone.top(), R.id.forget_password_textview);
        phone.follow();
        Activity s = phone.top();
        assertTrue(s instanceof ResetPasswordActivity);
        type(s, R.id.phone_number_edittext, number);
        String code = requestCode(phone, codeSent, number, s, R.id.get_verify_code_button);
        type(s, R.id.verify_code_edittext, code);
        type(s, R.id.resetpassword_edittext, "secret9");
        click(s, R.id.resetpassword_button);
        // A successful reset returns to the password sign-in screen.
        assertTrue(phone.waitUntil(() -> phone.top() instanceof SignInNewActivity, 10000));
        assertEquals(900, status("login", "phonenum", number, "userType", "teacher", "passwd", Server.hash("secret9")));
        // The old password now answers 923, so it was replaced rather than a second one added.
        assertEquals(923, status("login", "phonenum", number, "userType", "teacher", "passwd", Server.hash("secret1")));
    }

    @Test
    public void signOutFromTheDrawer() throws Exception {
        JSONObject user = Server.signedInTeacher(app());
        Phone phone = Phone.start().run(2100);
        assertTrue(phone.waitUntil(() -> mainShown(phone), 5000));
        // Walks every view in the window. Only ListViews enter the inner loop, which clicks the
        // drawer item named menuitem_sign_out.
        for (View v : all(phone.top().getWindow().getDecorView())) {
            for (int i = 0; v instanceof ListView && i < ((ListView) v).getCount(); i++) {
                Object item = ((ListView) v).getItemAtPosition(i);
                if (item instanceof PrimaryDrawerItem && ((PrimaryDrawerItem) item).getNameRes() == R.string.menuitem_sign_out) {
                    ((ListView) v).performItemClick(null, i, i); // the drawer's "Sign out"
                }
            }
        }
        phone.follow();
        assertTrue(phone.top() instanceof SignInNewActivity);
        // Signing out clears the local sign-in. The server may end the session later, so autoLogin
        // with the old id and sign is polled until it answers 903.
        assertTrue(!CommonUtil.isSignIn(app()));
        String id = user.getString("userID"), sign = user.getString("authSign");
        assertTrue(phone.waitUntil(() -> status("autoLogin", "userID", id, "authSign", sign) == 903, 5000));
    }

    @Test
    public void exitByDoubleBack() throws Exception {
        Server.signedInTeacher(app());
        Phone phone = Phone.start().run(2100);
        assertTrue(phone.waitUntil(() -> mainShown(phone), 5000));
        // The first Back on the main screen shows the exit prompt.
        back(phone.top());
        assertTrue(shows(phone, R.string.signout_prompt));
        Instant prompted = Instant.now();
        // Waits until 2.1 s have passed since the prompt. The next Back therefore does not count
        // as a double press, and MainActivity stays.
        phone.waitUntil(() -> Instant.now().isAfter(prompted.plusMillis(2100)), 3000);
        back(phone.top());
        phone.follow();
        assertTrue(phone.top() instanceof MainActivity);
        // This Back follows the previous one at once, so the app exits and no activities remain.
        back(phone.top());
        phone.follow();
        assertTrue(phone.activities().isEmpty());
    }

    @Test
    public void bindPhone() throws Exception {
        JSONObject user = Server.signedInTeacher(app());
        // A Phone with no app start, so the test opens only the bind screen, by intent.
        Phone phone = new Phone();
        Activity s = phone.open(new Intent(app(), BindPhoneActivity_.class));
        String number = Server.newPhone();
        type(s, R.id.bind_phone_number_editor, number);
        // This number is new and has had no code sent, so Instant.MIN skips the wait.
        String code = requestCode(phone, Instant.MIN, number, s, R.id.get_code_btn);
        type(s, R.id.verification_code, "0");
        click(s, R.id.bind_phone_btn);
        // A wrong code here shows the generic status_message_other rather than the 603 text.
        assertTrue(phone.waitUntil(() -> shows(phone, R.string.status_message_other), 5000));
        type(s, R.id.verification_code, code);
        click(s, R.id.bind_phone_btn);
        assertTrue(phone.waitUntil(() -> "已成功绑定".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The bound number signs in with secret1 and yields the same userID, so it was bound to
        // the existing teacher.
        JSONObject login = Server.call("login", "phonenum", number, "userType", "teacher", "passwd", Server.hash("secret1"));
        assertEquals(user.getString("userID"), login.getString("userID"));
    }

    // ---- helpers ---------------------------------------------------------------------------------

    /** Starts the app past the guide with nobody signed in: the password sign-in screen. */
    static Phone signInScreen() {
        // The first-in flag skips the guide. With no stored user, the app ends on
        // SignInNewActivity after 2100 ms.
        CommonUtil.setFirstInFlag(app());
        Phone phone = Phone.start().run(2100);
        assertTrue(phone.top() instanceof SignInNewActivity);
        return phone;
    }

    /** A camera app answers ACTION_IMAGE_CAPTURE. */
    static void cameraApp() {
        // A resolve entry for ACTION_IMAGE_CAPTURE, so the app finds an activity to handle the
        // capture intent in Robolectric's package manager.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /**
     * Stores the phone, userID and authSign from a register answer, so the next start signs in
     * automatically as that account.
     */
    static void signedIn(JSONObject res) throws Exception {
        CommonUtil.setFirstInFlag(app());
        CommonUtil.setPhone(app(), res.getString("phone"));
        CommonUtil.setUserId(app(), res.getString("userID"));
        CommonUtil.setAuthSign(app(), res.getString("authSign"));
    }

    /** Types into a field: it takes the focus (Robolectric keeps the activity's apart), then the text. */
    static void type(Activity a, int id, String text) {
        // Throws ClassCastException if the id is not an EditText.
        EditText e = (EditText) a.findViewById(id);
        e.requestFocus();
        shadowOf(a).setCurrentFocus(e);
        e.setText(text);
    }

    static void click(Activity a, int id) {
        // performClick runs the listener at once. Any server answer arrives later, which is why
        // callers wait with waitUntil.
        a.findViewById(id).performClick();
    }

    static void back(Activity a) {
        // Both halves of the press are sent, since the platform acts on Back at key up.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    static boolean mainShown(Phone phone) {
        // MainActivity on top is not enough: main_view must also be visible.
        return phone.top() instanceof MainActivity
                && phone.top().findViewById(R.id.main_view).getVisibility() == View.VISIBLE;
    }

    /** Whether the string shows: as the latest toast, or as a card toast on the top activity. */
    static boolean shows(Phone phone, int resId) {
        // Matches whole text only, so a message that merely contains this one does not count.
        String text = app().getString(resId);
        if (text.equals(ShadowToast.getTextOfLatestToast())) {
            return true;
        }
        // Otherwise, any shown TextView in the top window whose text is exactly this string
        // counts, which covers card toasts drawn inside the activity.
        for (View v : all(phone.top().getWindow().getDecorView())) {
            if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
                return true;
            }
        }
        return false;
    }

    static List<View> all(View v) {
        // Depth-first list of v and all its descendants, each parent before its children.
        List<View> views = new ArrayList<>();
        views.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                views.addAll(all(((ViewGroup) v).getChildAt(i)));
            }
        }
        return views;
    }

    static int status(String m, String... kv) {
        // Server failures become AssertionError, so lambdas passed to waitUntil need no checked
        // exceptions.
        try {
            return Server.call(m, kv).getInt("statusCode");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the button once the server takes a new code (5 s after lastSent) and answers the code sent. */
    static String requestCode(Phone phone, Instant lastSent, String number, Activity a, int button) throws Exception {
        // Waits up to 7 s for the moment 5.1 s past lastSent. With Instant.MIN it returns at once,
        // and the result is not checked.
        phone.waitUntil(() -> Instant.now().isAfter(lastSent.plusMillis(5100)), 7000);
        // The code lines already logged for this number are counted before the tap, so a new code
        // is told apart from older ones.
        int before = codes(number);
        click(a, button);
        assertTrue(phone.waitUntil(() -> codes(number) > before, 5000));
        // Once the count has grown, Server.smsCode answers this number's code.
        return Server.smsCode(number);
    }

    static int codes(String number) {
        // A split limit of -1 keeps trailing empty pieces, so the count is pieces minus one. For
        // example, a log with two code lines for the number splits into 3 pieces, giving 2.
        return log().split("SMS code for " + number + ":", -1).length - 1;
    }

    /** The stub server's log: SMS codes and one line per API call. */
    static String log() {
        try {
            // The path comes from the stub.server.log property, defaulting to
            // target/stub-server.log. The whole file is reread on every call.
            return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(System.getProperty("stub.server.log",
                    "target/stub-server.log"))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
