/*
 * Checks how the account screens refuse bad input and handle failure branches. Each test drives
 * the real activities under Robolectric, using the helpers statically imported from AccountTest,
 * against the server reached through Server. A test starts from signInScreen or Phone.start, types
 * into fields and clicks buttons. It then checks the message shown (through shows or the latest
 * toast), the activity on top, or the activity stack. After every test the MQTT manager is
 * disconnected, so no connection is left for the next test.
 */
package com.zalnolor.callcallTeacher;

import static com.zalnolor.callcallTeacher.AccountTest.app;
import static com.zalnolor.callcallTeacher.AccountTest.back;
import static com.zalnolor.callcallTeacher.AccountTest.click;
import static com.zalnolor.callcallTeacher.AccountTest.requestCode;
import static com.zalnolor.callcallTeacher.AccountTest.shows;
import static com.zalnolor.callcallTeacher.AccountTest.signInScreen;
import static com.zalnolor.callcallTeacher.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zalnolor.callcallTeacher.activity.MainActivity;
import com.zalnolor.callcallTeacher.activity.SetPasswordActivity;
import com.zalnolor.callcallTeacher.activity.SignInActivity;
import com.zalnolor.callcallTeacher.activity.SignInNewActivity;
import com.zalnolor.callcallTeacher.activity.SignUpActivity;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.crop.Crop;
import com.zalnolor.mqtt.MQTTManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Instant;

/** The rules, branches and error paths the account jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @After
    public void endProcess() {
        // MQTTManager is reached through a static getInstance, so it is disconnected after each
        // test instead of being left connected for the next one.
        MQTTManager.getInstance().disconnect(false);
    }

    /** A password of the wrong length or a mismatched confirmation is refused before any call. */
    @Test
    public void badPasswordsAreRefusedBeforeAnyCall() {
        // Sign-up with a 5-character password and a matching confirmation. Only the length rule
        // can fire, so the length message is the one expected.
        Phone phone = signInScreen();
        click(phone.top(), R.id.sign_up_button);
        phone.follow();
        Activity s = phone.top();
        type(s, R.id.nickname_edittext, "Ann");
        type(s, R.id.password_edittext, "12345");
        type(s, R.id.confirm_password_edittext, "12345");
        click(s, R.id.signup_button);
        assertTrue(shows(phone, R.string.signup_password_length_no_match));
        // Six characters pass the length check, and the confirmation differs by one digit, so now
        // only the mismatch rule fires.
        type(s, R.id.password_edittext, "123456");
        type(s, R.id.confirm_password_edittext, "123457");
        click(s, R.id.signup_button);
        assertTrue(shows(phone, R.string.signup_password_no_match_hint));
        // The title's back icon closes sign-up and returns to the password sign-in screen, which
        // the next step needs.
        click(s, R.id.left_icon);
        phone.follow();

        click(phone.top(), R.id.forget_password_textview);
        phone.follow();
        s = phone.top();
        // Reset with 13 characters, which shows the length rule also has an upper bound. The phone
        // and code fields are still empty, and the length message is the one that shows.
        type(s, R.id.resetpassword_edittext, "1234567890123");
        click(s, R.id.resetpassword_button);
        assertTrue(shows(phone, R.string.resetpassword_password_length_no_match));

        // SetPasswordActivity is opened directly by intent, with nobody signed in, and it refuses
        // 5 characters too.
        s = phone.open(new Intent(app(), SetPasswordActivity.class));
        type(s, R.id.setpassword_edittext, "12345");
        click(s, R.id.setpassword_button);
        assertTrue(shows(phone, R.string.setpassword_password_length_no_match));
        // No request went out: none of the screens showed its progress dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** 902 for an unknown phone, 924 for an account with no password; signed in by SMS it must set one. */
    @Test
    public void signInAnswersForUnknownAndPasswordlessAccounts() throws Exception {
        // This account is registered with a null password. The fresh number typed below is never
        // registered, which gives the 902 answer.
        String number = Server.newPhone();
        Server.register(number, CommonUtil.USER_TYPE, null);
        // requestCode waits until 5.1 s after this instant, so the server will take a new code
        // request for this number.
        Instant codeSent = Instant.now();
        Phone phone = signInScreen();
        Activity s = phone.top();
        type(s, R.id.phone_number_edittext, Server.newPhone());
        type(s, R.id.password_edittext, "secret1");
        click(s, R.id.sign_in_button);
        // The answer comes back asynchronously, so waitUntil polls for up to 5000 ms for the 902
        // message.
        assertTrue(phone.waitUntil(() -> shows(phone, R.string.status_message_902), 5000));
        type(s, R.id.phone_number_edittext, number);
        click(s, R.id.sign_in_button);
        // Same screen, now with the registered number and any password: the answer is 924, because
        // the account has no password.
        assertTrue(phone.waitUntil(() -> shows(phone, R.string.status_message_924), 5000));

        // The SMS link opens SignInActivity on top of the password sign-in screen.
        click(s, R.id.sms_signup_textview);
        phone.follow();
        Activity sms = phone.top();
        assertTrue(sms instanceof SignInActivity);
        type(sms, R.id.phone_number_edittext, number);
        type(sms, R.id.verify_code_edittext, requestCode(phone, codeSent, number, sms, R.id.get_verify_code_button));
        click(sms, R.id.sign_in_button);
        // An SMS sign-in to a passwordless account ends on SetPasswordActivity with exactly one
        // activity under it, MainActivity. Both sign-in screens are gone from the stack.
        assertTrue(phone.waitUntil(() -> phone.top() instanceof SetPasswordActivity, 5000));
        assertEquals(2, phone.activities().size());
        assertTrue(phone.activities().get(0) instanceof MainActivity);
    }

    /** A stored token the server no longer knows: a toast, then the password sign-in. */
    @Test
    public void autoSignInWithAStaleToken() throws Exception {
        // The first-in flag skips the guide. The user id and auth sign set here were never issued
        // by the server, so the stored session is stale.
        CommonUtil.setFirstInFlag(app());
        CommonUtil.setUserId(app(), "u0");
        CommonUtil.setAuthSign(app(), "stale");
        Phone phone = Phone.start();
        assertTrue(phone.waitUntil(() -> phone.top() instanceof SignInNewActivity, 5000));
        // The toast is compared against the string resource, so the test holds in any locale the
        // resources cover.
        assertEquals(app().getString(R.string.main_page_login_failed), ShadowToast.getTextOfLatestToast());
    }

    /** Double Back on the sign-in screen closes it and the main screen under it. */
    @Test
    public void doubleBackOnTheSignInScreenExits() {
        // The first Back shows the exit prompt instead of closing. The second Back, sent right
        // after, finishes the sign-in screen and the MainActivity under it, leaving no activities.
        Phone phone = signInScreen();
        back(phone.top());
        phone.follow();
        assertTrue(shows(phone, R.string.signout_prompt));
        back(phone.top());
        phone.follow();
        assertTrue(phone.activities().isEmpty());
    }

    /** A picked file that is no image: the crop's error reaches the sign-up screen as a toast. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cropErrorOnSignUp() throws Exception {
        // NATIVE graphics mode gives real bitmap decoding, which the crop needs in order to fail
        // on a file that is not an image.
        Phone phone = signInScreen();
        click(phone.top(), R.id.sign_up_button);
        phone.follow();
        Activity s = phone.top();
        assertTrue(s instanceof SignUpActivity);
        type(s, R.id.nickname_edittext, "Ann");
        click(s, R.id.avatar_image);
        // Tapping the avatar opens a popup window. Its gallery item starts a pick for result with
        // Crop.REQUEST_PICK.
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.gallary_select_item).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_PICK, pick.requestCode);
        // A text file in the cache dir is handed back as the picked image, so decoding it must
        // fail.
        File notImage = new File(app().getCacheDir(), "note.txt");
        try (FileWriter w = new FileWriter(notImage)) {
            w.write("not an image");
        }
        // RESULT_OK with that file's URI is delivered to the pick request, as a gallery would
        // return it.
        shadowOf(s).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notImage)));
        phone.follow();
        // The failure keeps the user on SignUpActivity, and the toast text begins with the crop's
        // error, "Not an image".
        assertTrue(phone.top() instanceof SignUpActivity);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not an image"));
    }
}
