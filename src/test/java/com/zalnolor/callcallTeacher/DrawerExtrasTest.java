/*
 * Covers the drawer's extra screens and the mall link on the Discover tab, on a signed-in
 * teacher's phone. signedIn creates the teacher through Server, starts the app and keeps the
 * teacher's JSON in mTeacher for later expectations. drawer opens the drawer and taps an item by
 * its string resource, finding the list by walking the view tree. Results are read from the card
 * toasts' text, from the server's log, and from the URL the web screen loaded.
 */
package com.zalnolor.callcallTeacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mikepenz.materialdrawer.model.BaseDrawerItem;
import com.zalnolor.callcallTeacher.activity.AboutUsActivity;
import com.zalnolor.callcallTeacher.activity.CommonWebActivity;
import com.zalnolor.callcallTeacher.activity.FeedbackActivity;
import com.zalnolor.callcallTeacher.activity.MainActivity;
import com.zalnolor.callcallTeacher.activity.ShareActivity;
import com.zalnolor.callcallTeacher.activity.SignInNewActivity;
import com.zalnolor.callcallTeacher.util.CommonUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The invite code, feedback, about/update check and the mall, from the drawer and the Discover tab. */
@RunWith(RobolectricTestRunner.class)
public class DrawerExtrasTest {

    /**
     * Set by signedIn. Every test calls signedIn first, so this holds that test's teacher.
     */
    private JSONObject mTeacher;

    /** A signed-in teacher's phone, past the splash and the automatic sign-in. */
    private Phone signedIn() throws Exception {
        mTeacher = Server.signedInTeacher(RuntimeEnvironment.getApplication());
        Phone phone = Phone.start().run(2100);
        // After 2100 ms the automatic sign-in must already have landed on MainActivity.
        assertTrue(phone.top() instanceof MainActivity);
        return phone;
    }

    /** Opens the drawer with the title's menu icon and taps the item named nameRes. */
    private static void drawer(Phone phone, int nameRes) {
        Activity main = phone.top();
        // left_icon is looked up under top_title_view, not across the whole window.
        main.findViewById(R.id.top_title_view).findViewById(R.id.left_icon).performClick();
        phone.follow();
        // The drawer list is searched from the main activity's decor view after the drawer opens.
        ListView list = drawerList(main.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof BaseDrawerItem && ((BaseDrawerItem) item).getNameRes() == nameRes) {
                // The click passes the adapter position and its item id. After the tap, follow()
                // runs before returning.
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                phone.follow();
                return;
            }
        }
        // Reached only when no item has that name, and the failure message names the missing
        // string.
        fail("no drawer item " + main.getString(nameRes));
    }

    private static ListView drawerList(View v) {
        // A ListView counts only if its adapter holds at least one BaseDrawerItem, so other lists
        // in the window are skipped.
        if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
            ListView list = (ListView) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i) instanceof BaseDrawerItem) {
                    return list;
                }
            }
        }
        // Depth-first search; the first matching list wins, and null means none was found.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = drawerList(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the card toasts the activity shows. */
    private static String cards(Activity a) {
        // card_container is the card-toast library's container id. If the activity has no such
        // view, the answer is an empty string.
        View cards = a.findViewById(com.github.johnpersano.supertoasts.R.id.card_container);
        return cards == null ? "" : texts(cards);
    }

    private static String texts(View v) {
        // A TextView ends the walk with its text plus a newline, so the texts of several cards
        // stay apart.
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                s.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return s.toString();
    }

    /** How many feedback messages msg from userID the server has taken (its log). */
    private static int feedbackHeld(String userID, String msg) throws Exception {
        String log = new String(Files.readAllBytes(Paths.get(System.getProperty("stub.server.log",
                "target/stub-server.log"))), StandardCharsets.UTF_8);
        // The message is quoted so its punctuation matches literally. The trailing newline keeps a
        // longer message with the same start from counting.
        Matcher m = Pattern.compile("feedback #\\d+ from " + userID + ": " + Pattern.quote(msg) + "\n").matcher(log);
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }

    @Test
    public void inviteFriendsShowsTheTeachersCode() throws Exception {
        Phone phone = signedIn();
        // The first entry of the ext_info invitation_code array is the code the screen must show.
        String code = mTeacher.getJSONObject("userInfo").getJSONObject("ext_info")
                .getJSONArray("invitation_code").getString(0);
        drawer(phone, R.string.menuitem_invent_friends);
        final ShareActivity share = phone.waitFor(ShareActivity.class, 3000);
        final TextView shown = (TextView) share.findViewById(R.id.share_code);
        // The code is loaded asynchronously, so the test waits for non-empty text before comparing
        // it.
        assertTrue(phone.waitUntil(() -> shown.getText().length() > 0, 5000));
        assertEquals(code, shown.getText().toString());
        assertTrue(share.findViewById(R.id.share_btn).isEnabled());
    }

    @Test
    public void inviteCodeRefusedShowsFailureAndNoShare() throws Exception {
        Phone phone = signedIn();
        // The session ends on the server while the app still holds it: getShareCode answers 903.
        Server.call("logout", "userID", mTeacher.getString("userID"), "authSign", mTeacher.getString("authSign"));
        // The drawer item still opens the share screen, and only the server's answer fails.
        drawer(phone, R.string.menuitem_invent_friends);
        final ShareActivity share = phone.waitFor(ShareActivity.class, 3000);
        final String fail = share.getString(R.string.status_message_getsharecode_fail);
        assertTrue(phone.waitUntil(() -> cards(share).contains(fail), 5000));
        // On refusal, the code text stays empty and the share button stays disabled.
        assertEquals("", ((TextView) share.findViewById(R.id.share_code)).getText().toString());
        assertFalse(share.findViewById(R.id.share_btn).isEnabled());
    }

    @Test
    public void twoFeedbackMessagesReachTheServer() throws Exception {
        Phone phone = signedIn();
        String userID = mTeacher.getString("userID");
        // Two different messages are sent in turn. Each must be logged exactly once, so both a
        // lost message and a doubled one fail.
        for (String msg : new String[] {"The timer is too short", "Please add physics"}) {
            drawer(phone, R.string.menuitem_feedback);
            FeedbackActivity feedback = phone.waitFor(FeedbackActivity.class, 3000);
            ((EditText) feedback.findViewById(R.id.feedback_content)).setText(msg);
            ((EditText) feedback.findViewById(R.id.feedback_qq)).setText("12345678");
            feedback.findViewById(R.id.send_feedback_btn).performClick();
            // The thank-you toast closes the screen once it is gone.
            assertTrue(phone.waitFor(MainActivity.class, 10000) instanceof MainActivity);
            // The server log must hold this message from this userID exactly once.
            assertEquals(1, feedbackHeld(userID, msg));
        }
    }

    @Test
    public void emptyFeedbackIsNotSent() throws Exception {
        Phone phone = signedIn();
        drawer(phone, R.string.menuitem_feedback);
        final FeedbackActivity feedback = phone.waitFor(FeedbackActivity.class, 3000);
        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("   ");
        // The content is whitespace only.
        feedback.findViewById(R.id.send_feedback_btn).performClick();
        phone.follow();
        // Stopped on the screen: the server refuses empty content too, but that answer would show
        // the send failure.
        assertTrue(cards(feedback).contains(feedback.getString(R.string.feedback_input_content_hint)));
        // The feedback screen stays on top after the refusal.
        assertTrue(phone.top() instanceof FeedbackActivity);
    }

    @Test
    public void aboutShowsVersionAndAnswersTheUpdateCheck() throws Exception {
        Phone phone = signedIn();
        drawer(phone, R.string.menuitem_about);
        final AboutUsActivity about = phone.waitFor(AboutUsActivity.class, 3000);
        // The label is the version_name string followed directly by BuildConfig.VERSION_NAME.
        assertEquals(about.getString(R.string.version_name) + BuildConfig.VERSION_NAME,
                ((TextView) about.findViewById(R.id.client_version)).getText().toString());
        // No card shows before the check, so any card after the tap comes from the update check.
        assertEquals("", cards(about));
        about.findViewById(R.id.check_update).performClick();
        // The stand-in answers "no update": one information card (its text is left as the code has it).
        assertTrue(phone.waitUntil(() -> cards(about).length() > 1, 3000));
    }

    /** Taps Discover, then the mall, and answers the URL the web screen loads. */
    private static String openMall(Phone phone) throws Exception {
        Activity main = phone.top();
        // The Discover tab is found by its tag inside bottom_tab_view.
        main.findViewById(R.id.bottom_tab_view).findViewWithTag("TAB_TAG_DISCOVER").performClick();
        phone.follow();
        main.findViewById(R.id.mall_layout).performClick();
        phone.follow();
        CommonWebActivity web = phone.waitFor(CommonWebActivity.class, 3000);
        // right_text must be visible on the mall screen, since it is the way back below.
        assertEquals(View.VISIBLE, web.findViewById(R.id.right_text).getVisibility());
        // The URL is taken from the WebView's last load before the screen is left.
        String url = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
        web.findViewById(R.id.right_text).performClick();
        // Waits for MainActivity again, so the caller continues from the main screen.
        phone.waitFor(MainActivity.class, 3000);
        return url;
    }

    @Test
    public void mallOpensWithTheTeachersUserID() throws Exception {
        Phone phone = signedIn();
        String userID = mTeacher.getString("userID");
        String url = openMall(phone);
        // The mall URL carries the teacher's userID and authSign as query parameters, on port
        // 8067.
        assertTrue(url, url.startsWith("http://shop.example:8067/store.html?userID=" + userID + "&authSign="));
        // Fetching the page checks that the server behind the URL echoes the same userID.
        try (InputStream in = new URL(url).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page, page.contains("<span id=\"userID\">" + userID + "</span>"));
        }
    }

    @Test
    public void mallAfterSignOutAndInCarriesTheNewTeacher() throws Exception {
        Phone phone = signedIn();
        // The mall is opened once as the first teacher, before the sign-out.
        openMall(phone);
        String phoneNumber = Server.newPhone();
        // A second teacher, who signs in below with secret2.
        JSONObject other = Server.register(phoneNumber, "teacher", "secret2");

        drawer(phone, R.string.menuitem_sign_out);
        SignInNewActivity signIn = phone.waitFor(SignInNewActivity.class, 3000);
        EditText number = (EditText) signIn.findViewById(R.id.phone_number_edittext);
        number.requestFocus();
        shadowOf(signIn).setCurrentFocus(number); // the focus a tap gives, which Robolectric keeps apart
        number.setText(phoneNumber);
        ((EditText) signIn.findViewById(R.id.password_edittext)).setText("secret2");
        signIn.findViewById(R.id.sign_in_button).performClick();
        // After this sign-in, the mall is opened a second time.
        phone.waitFor(MainActivity.class, 5000);

        String url = openMall(phone);
        // The sign-in's own session, not the one signed out.
        assertTrue(url, url.endsWith("?userID=" + other.getString("userID") + "&authSign="
                + CommonUtil.getAuthSign(RuntimeEnvironment.getApplication())));
    }
}
