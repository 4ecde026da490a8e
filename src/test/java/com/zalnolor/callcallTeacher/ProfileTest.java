/*
 * Robolectric tests drive the profile screen, the teacher qualification form, the subject screen
 * and the licence screen through a simulated phone, then read back what the server stored by
 * calling autoLogin directly and downloading each stored picture to check its pixel size. Two
 * setup methods run before each test: one gives the camera and pick intents a target activity and
 * mounts the fake Gallery provider, the other routes the app's HTTP client through a counting
 * thread pool so waitForUploads can block until every request has ended. Test photos are real
 * JPEGs made on the spot, some with an EXIF rotation, so a size check also shows whether the
 * rotation was applied. refuseRequests points the client at a dead proxy, and acceptRequests, also
 * run after every test, undoes that.
 */
package com.zalnolor.callcallTeacher;

import static com.zalnolor.callcallTeacher.AccountTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.loopj.android.http.AsyncHttpClient;
import com.zalnolor.callcallTeacher.activity.MainActivity;
import com.zalnolor.callcallTeacher.activity.SignUpActivity;
import com.zalnolor.callcallTeacher.activity.SubjectActivity;
import com.zalnolor.callcallTeacher.activity.SupplementActivity;
import com.zalnolor.callcallTeacher.activity.TeacherLisenseActivity_;
import com.zalnolor.callcallTeacher.activity.UserInfoActivity;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.util.HttpUtil;

import org.apache.http.conn.params.ConnRoutePNames;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Editing my profile, the teacher qualification and its subjects, and the licence screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    /**
     * Robolectric's application, used for the package manager, the cache directory and the values
     * CommonUtil stores.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Requests handed to the client's pool and not yet finished. Zero means the client is idle,
     * which is the only condition waitForUploads waits on.
     */
    private final AtomicInteger requests = new AtomicInteger();

    /**
     * Robolectric's package manager resolves no activity for an intent unless told to. Here one
     * placeholder activity is registered for both the capture intent and the pick intent, so the
     * app can start either one.
     */
    @Before
    public void cameraAndGallery() {
        for (Intent i : new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)}) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = "com.example.photos";
            ri.activityInfo.name = "com.example.photos.Main";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(i, ri);
        }
        Robolectric.setupContentProvider(Gallery.class, "media");
    }

    /** The app's HTTP client runs its requests here, counted, so that a test can wait for them. */
    @Before
    public void countRequests() throws Exception {
        // sClient is a private static field, so it is reached by reflection; renaming it makes
        // every test fail here with NoSuchFieldException.
        Field f = HttpUtil.class.getDeclaredField("sClient");
        f.setAccessible(true);
        ((AsyncHttpClient) f.get(null)).setThreadPool(new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>()) {
            // Core size 0, an unbounded maximum and a SynchronousQueue mean nothing is queued:
            // each task runs at once on an idle or new thread. The counter goes up before
            // super.execute, so it is already nonzero when the app's call returns, and a wait
            // started right after cannot see zero too early.
            @Override
            public void execute(Runnable r) {
                requests.incrementAndGet();
                super.execute(() -> {
                    try {
                        r.run();
                    } finally {
                        // In finally, so a request that throws, such as a refused connection,
                        // still lowers the count and cannot leave waitForUploads hanging until its
                        // timeout.
                        requests.decrementAndGet();
                    }
                });
            }
        });
    }

    /** Undoes refuseRequests: no proxy, and the client's default retries. */
    @After
    public void acceptRequests() throws Exception {
        AsyncHttpClient client = client();
        // Removing DEFAULT_PROXY drops the route that setProxy installed, so the next test
        // connects directly again.
        client.getHttpClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        // Puts back the retry count and timeout that refuseRequests set to zero.
        client.setMaxRetriesAndTimeout(5, 1500);
    }

    @Test
    public void editProfileFromTheDrawerHeader() throws Exception {
        // Registers a fresh teacher on the stub server and stores it as signed in, so the app
        // starts straight on the main screen.
        JSONObject user = Server.signedInTeacher(app);
        Phone phone = signedInMainScreen();
        clickDrawerHeader(phone);
        UserInfoActivity info = phone.waitFor(UserInfoActivity.class, 2000);

        info.findViewById(R.id.avatar_image).performClick();
        // The gallery photo is 300x200. The test expects the server to end up with a 200x200
        // avatar.
        choose(phone, R.id.gallary_select_item, photo(300, 200, 0xff3366cc, 0));
        // The avatar upload must finish before submit, or the submitted profile could go out
        // before the new avatar exists on the server.
        waitForUploads(phone);
        ((EditText) info.findViewById(R.id.nickname_edittext)).setText("Ms Avery");
        ((EditText) info.findViewById(R.id.city_edittext)).setText("Lyon");
        ((RadioButton) info.findViewById(R.id.male_radiobutton)).setChecked(true);
        info.findViewById(R.id.submit_button).performClick();
        phone.waitFor(MainActivity.class, 8000);

        // autoLogin answers with the nick at the top level and the rest of the profile under
        // userInfo, so it is called once for each part.
        JSONObject ui = autoLogin(user).getJSONObject("userInfo");
        assertEquals("Ms Avery", autoLogin(user).getString("nick"));
        assertEquals("Lyon", ui.getJSONObject("address").getString("city"));
        assertEquals("male", ui.getString("gender"));
        assertSize(200, 200, ui.getString("avatar"));

        // A second start with the same stored credentials checks that the profile screen fills its
        // fields again from saved data, not from the edited views.
        Phone again = signedInMainScreen();
        clickDrawerHeader(again);
        info = again.waitFor(UserInfoActivity.class, 2000);
        assertEquals("Ms Avery", ((EditText) info.findViewById(R.id.nickname_edittext)).getText().toString());
        assertEquals("Lyon", ((EditText) info.findViewById(R.id.city_edittext)).getText().toString());
        assertTrue(((RadioButton) info.findViewById(R.id.male_radiobutton)).isChecked());
        assertEquals(ui.getString("avatar"), CommonUtil.getUserInfoAvatar(info));
    }

    @Test
    public void avatarUploadThatCannotConnectIsShownAsFailed() throws Exception {
        Server.signedInTeacher(app);
        Phone phone = signedInMainScreen();
        clickDrawerHeader(phone);
        phone.waitFor(UserInfoActivity.class, 2000).findViewById(R.id.avatar_image).performClick();
        // The picker is already open, so only the upload that choosing triggers meets the dead
        // proxy.
        refuseRequests();
        choose(phone, R.id.gallary_select_item, photo(300, 200, 0xff3366cc, 0));
        waitForUploads(phone);
        assertTrue(shows(phone, R.string.status_message_upload_avata_fail));
    }

    @Test
    public void qualificationFromTheProfileWithSubjectsShownAgainAfterRestart() throws Exception {
        JSONObject user = Server.signedInTeacher(app);
        Phone phone = signedInMainScreen();
        SupplementActivity form = openQualificationForm(phone);
        ((EditText) form.findViewById(R.id.name_edittext)).setText("Avery Lee");
        ((EditText) form.findViewById(R.id.introduction_edittext)).setText("Physics, eight years");
        form.findViewById(R.id.upload_id_imageview).performClick();
        // A 320x160 camera shot tagged ROTATE_90. It is expected back as 160x320, so the rotation
        // must be applied to the pixels before upload.
        choose(phone, R.id.camera_select_item, photo(320, 160, 0xffcc3333, ExifInterface.ORIENTATION_ROTATE_90));
        form.findViewById(R.id.upload_teaching_qualification_imageview).performClick();
        choose(phone, R.id.gallary_select_item, photo(200, 100, 0xff33cc33, 0));
        // Middle-school tab, row 3, then high-school tab, rows 1 and 5. These come back as the
        // single entry of the second grade ("Physics") and the two entries of the third ("Maths",
        // "Biology"). The first grade stays empty.
        chooseSubjects(phone, form, R.id.middle_school_layout, 3, R.id.high_school_layout, 1, 5);
        // Waits for both photo uploads before submitting, so the form has the server paths to
        // send.
        waitForUploads(phone);
        form.findViewById(R.id.supplement_button).performClick();
        phone.waitFor(UserInfoActivity.class, 8000);

        JSONObject ui = autoLogin(user).getJSONObject("userInfo");
        JSONObject teacher = ui.getJSONObject("teacher_info");
        assertEquals("Avery Lee", ui.getString("name"));
        assertEquals("Physics, eight years", teacher.getString("verify_desc"));
        assertEquals("[[],[\"Physics\"],[\"Maths\",\"Biology\"]]", subjects(teacher));
        assertSize(160, 320, teacher.getString("id_pic"));
        assertSize(200, 100, teacher.getString("certificate_pic"));

        Phone again = signedInMainScreen();
        form = openQualificationForm(again);
        assertEquals("Avery Lee", ((EditText) form.findViewById(R.id.name_edittext)).getText().toString());
        assertEquals("Physics, eight years", ((EditText) form.findViewById(R.id.introduction_edittext)).getText().toString());
        assertSize(160, 320, CommonUtil.getUserInfoIdPicUrl(form));
        assertSize(200, 100, CommonUtil.getUserInfoLisensePicUrl(form));
        // Reopens the subject screen on the new start and switches to the high-school tab to see
        // which rows it restored.
        form.findViewById(R.id.choose_subject_layout).performClick();
        SubjectActivity subjects = again.waitFor(SubjectActivity.class, 2000);
        subjects.findViewById(R.id.high_school_layout).performClick();
        ListView list = (ListView) subjects.findViewById(R.id.subjectlist);
        for (int i = 0; i < list.getCount(); i++) {
            // getView with a null convertView builds every row fresh, so rows below the visible
            // part of the list are checked too.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(i == 1 || i == 5, ((CheckBox) row.findViewById(R.id.selected_icon)).isChecked());
        }
        subjects.findViewById(R.id.left_icon).performClick();
        again.follow();
        ((EditText) form.findViewById(R.id.introduction_edittext)).setText("Physics and maths");
        form.findViewById(R.id.supplement_button).performClick();
        again.waitFor(UserInfoActivity.class, 8000);
        teacher = autoLogin(user).getJSONObject("userInfo").getJSONObject("teacher_info");
        assertEquals("Physics and maths", teacher.getString("verify_desc"));
        assertEquals("[[],[\"Physics\"],[\"Maths\",\"Biology\"]]", subjects(teacher));
        assertSize(160, 320, teacher.getString("id_pic"));
        assertSize(200, 100, teacher.getString("certificate_pic"));
    }

    /** A photo whose upload cannot connect is shown as failed and its local path is not sent. */
    @Test
    public void qualificationPhotoThatCannotBeUploadedIsNotSent() throws Exception {
        JSONObject user = Server.signedInTeacher(app);
        Phone phone = signedInMainScreen();
        SupplementActivity form = openQualificationForm(phone);
        form.findViewById(R.id.upload_id_imageview).performClick();
        // Refused only after the picker opened, so the failure hits the id photo's upload alone.
        refuseRequests();
        choose(phone, R.id.gallary_select_item, photo(200, 100, 0xff33cc33, 0));
        waitForUploads(phone);
        assertTrue(shows(phone, R.string.status_message_upload_image_fail));
        // Called directly so the later submit reaches the server; the @After run of acceptRequests
        // does the same again.
        acceptRequests();
        ((EditText) form.findViewById(R.id.introduction_edittext)).setText("Physics");
        form.findViewById(R.id.supplement_button).performClick();
        // There is no screen change to wait for here, only the submit request itself.
        waitForUploads(phone);
        assertFalse(autoLogin(user).getJSONObject("userInfo").getJSONObject("teacher_info").has("id_pic"));
    }

    /** With no name, the subjects chosen on the subject screen still go to the server (uploadUserInfo's test). */
    @Test
    public void qualificationAfterSignUpWithoutAName() throws Exception {
        // Starts with no stored user and runs start-up for 2100 ms, landing on the first-run guide
        // that signUp begins from.
        Phone phone = Phone.start().run(2100);
        SupplementActivity form = signUp(phone);

        form.findViewById(R.id.upload_id_imageview).performClick();
        choose(phone, R.id.gallary_select_item, photo(90, 150, 0xff3333cc, 0));
        form.findViewById(R.id.upload_teaching_qualification_imageview).performClick();
        // 240x120 tagged ROTATE_270 is expected back as 120x240. The 90x150 gallery photo has no
        // tag and keeps its size.
        choose(phone, R.id.camera_select_item, photo(240, 120, 0xffcccc33, ExifInterface.ORIENTATION_ROTATE_270));
        // Junior-school tab, rows 0 and 2, which show up as "Chinese" and "English" in the first
        // grade.
        chooseSubjects(phone, form, R.id.junior_school_layout, 0, 2);
        waitForUploads(phone);
        form.findViewById(R.id.supplement_button).performClick();
        phone.waitFor(MainActivity.class, 8000);

        // This user was made through the app's own sign-up, so its credentials come from what the
        // app stored.
        JSONObject teacher = autoLogin(signedIn()).getJSONObject("userInfo").getJSONObject("teacher_info");
        assertEquals("[[\"Chinese\",\"English\"],[],[]]", subjects(teacher));
        assertSize(90, 150, teacher.getString("id_pic"));
        assertSize(120, 240, teacher.getString("certificate_pic"));
    }

    @Test
    public void licenceScreenFromItsIntentUploadsBothPhotosAndKeepsTheIntroduction() throws Exception {
        JSONObject user = Server.signedInTeacher(app);
        // Sets an introduction on the server first, so the licence upload can be shown to leave it
        // as it is.
        Server.call("changeTeacherInfo", "userID", user.getString("userID"), "authSign", user.getString("authSign"),
                "verify_desc", "Chemistry since 2010");
        Phone phone = signedInMainScreen();
        // Both picture extras are empty, so the screen starts with no picture in either slot.
        Activity screen = phone.open(new Intent(app, TeacherLisenseActivity_.class)
                .putExtra("teacher_lisense_picture", "").putExtra("id_picture", ""));
        screen.findViewById(R.id.take_lisense_picture_btn).performClick();
        choose(phone, R.id.camera_select_item, photo(250, 150, 0xff884422, 0));
        waitForUploads(phone);
        screen.findViewById(R.id.take_id_picture_btn).performClick();
        // ROTATE_180 keeps width and height, so 100x140 is expected unchanged.
        choose(phone, R.id.gallary_select_item, photo(100, 140, 0xff228844, ExifInterface.ORIENTATION_ROTATE_180));
        waitForUploads(phone);
        View upload = screen.findViewById(R.id.right_button);
        // The upload button is expected to be visible once both photos have been uploaded.
        assertEquals(View.VISIBLE, upload.getVisibility());
        upload.performClick();
        waitForUploads(phone);
        assertEquals(app.getString(R.string.modify_userinfo_success), ShadowToast.getTextOfLatestToast());

        JSONObject teacher = autoLogin(user).getJSONObject("userInfo").getJSONObject("teacher_info");
        assertEquals("Chemistry since 2010", teacher.getString("verify_desc"));
        assertSize(250, 150, teacher.getString("certificate_pic"));
        assertSize(100, 140, teacher.getString("id_pic"));
        // After the upload, the app stores each picture as FILE_URL_PREFIX followed by the path
        // the server returned.
        assertEquals(CommonUtil.FILE_URL_PREFIX + teacher.getString("id_pic"), CommonUtil.getUserInfoIdPicUrl(app));
        assertEquals(CommonUtil.FILE_URL_PREFIX + teacher.getString("certificate_pic"), CommonUtil.getUserInfoLisensePicUrl(app));
    }

    @Test
    public void licenceScreenTakesAGalleryPhotoWithoutAFilePath() throws Exception {
        // No server data is needed. The Phone is only used to wait for the upload and to drain its
        // callbacks.
        Phone phone = new Phone();
        Activity screen = phone.open(new Intent(app, TeacherLisenseActivity_.class)
                .putExtra("teacher_lisense_picture", "").putExtra("id_picture", ""));
        screen.findViewById(R.id.take_id_picture_btn).performClick();
        File photo = photo(100, 140, 0xff228844, 0);
        // Marking the photo in NO_PATH makes Gallery's query return a null DATA column, so the
        // screen can only get the image through openFile.
        Gallery.NO_PATH.add(photo);
        choose(phone, R.id.gallary_select_item, photo);
        waitForUploads(phone);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.id_picture_preview).getVisibility());
    }

    /** Recreated while the camera app is open, the licence screen still takes the shot for the licence. */
    @Test
    public void licenceScreenRecreatedWhileTheCameraIsOpenKeepsTheShotForItsSlot() throws Exception {
        Phone phone = new Phone();
        // Built with an ActivityController rather than opened through Phone, so the test can call
        // recreate on it.
        ActivityController<TeacherLisenseActivity_> screen = Robolectric.buildActivity(TeacherLisenseActivity_.class,
                new Intent().putExtra("teacher_lisense_picture", "").putExtra("id_picture", "")).setup();
        screen.get().findViewById(R.id.take_lisense_picture_btn).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.camera_select_item).performClick();
        // The camera request the screen started; its EXTRA_OUTPUT Uri names the file the camera is
        // expected to write.
        Intent camera = shadowOf(app).getNextStartedActivityForResult().intent;
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the shot where the camera would, before the screen is recreated.
        Files.copy(photo(250, 150, 0xff884422, 0).toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        screen.recreate();
        // After recreate, screen.get() returns the new instance, so the result goes to an activity
        // that did not make the request.
        shadowOf(screen.get()).receiveResult(camera, Activity.RESULT_OK, null);
        waitForUploads(phone);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.lisense_picture_preview).getVisibility());
    }

    @Test
    public void skipAfterSignUpSendsNothingAndOpensTheMainScreen() throws Exception {
        Phone phone = Phone.start().run(2100);
        SupplementActivity form = signUp(phone);
        // right_text is the skip control that is visible only on the form reached from sign-up.
        form.findViewById(R.id.right_text).performClick();
        phone.waitFor(MainActivity.class, 2000);
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.main_view).getVisibility());
        JSONObject teacher = autoLogin(signedIn()).getJSONObject("userInfo").getJSONObject("teacher_info");
        // "[]" means the server has no grades at all for this teacher, and the next line checks
        // that neither picture was set.
        assertEquals("[]", subjects(teacher));
        assertTrue(!teacher.has("id_pic") && !teacher.has("certificate_pic"));
    }

    @Test
    public void refusedProfileChangeKeepsTheScreenAndTheStoredProfile() throws Exception {
        Server.signedInTeacher(app);
        Phone phone = signedInMainScreen();
        String nick = CommonUtil.getNick(app);
        clickDrawerHeader(phone);
        UserInfoActivity info = phone.waitFor(UserInfoActivity.class, 2000);
        // A stored sign the server will not accept, so the submit is refused.
        CommonUtil.setAuthSign(app, "expired");
        ((EditText) info.findViewById(R.id.nickname_edittext)).setText("Someone else");
        ((EditText) info.findViewById(R.id.city_edittext)).setText("Nice");
        info.findViewById(R.id.submit_button).performClick();
        waitForUploads(phone);
        // Extra time for anything the screen might do late after the refusal, before checking that
        // it is still on top.
        phone.run(3000);
        assertSame(info, phone.top());
        assertEquals(nick, CommonUtil.getNick(app));
        // The city was never saved, so the stored city is still the empty string.
        assertEquals("", CommonUtil.getUserInfoCity(app));
    }

    // ---- helpers ----------------------------------------------------------------------------

    private Phone signedInMainScreen() throws Exception {
        // Runs start-up for 2100 ms, then waits for any requests made on start, such as the
        // sign-in, before checking that the main screen is on top.
        Phone phone = Phone.start().run(2100);
        waitForUploads(phone);
        assertTrue(phone.top() instanceof MainActivity);
        return phone;
    }

    private void clickDrawerHeader(Phone phone) {
        ((View) phone.top().findViewById(com.mikepenz.materialdrawer.R.id.account_header_drawer).getParent()).performClick();
        phone.follow();
    }

    private SupplementActivity openQualificationForm(Phone phone) throws InterruptedException {
        clickDrawerHeader(phone);
        phone.top().findViewById(R.id.teaching_qualification_layout).performClick();
        return phone.waitFor(SupplementActivity.class, 2000);
    }

    private JSONObject autoLogin(JSONObject user) throws Exception {
        // Reads the server's current record for the user, giving a check that does not depend on
        // anything the app stored.
        return Server.call("autoLogin", "userID", user.getString("userID"),
                "authSign", user.getString("authSign"), "userType", CommonUtil.USER_TYPE);
    }

    /** A real JPEG of w x h in one colour, with an EXIF orientation when orientation is not 0. */
    private File photo(int w, int h, int color, int orientation) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        // nanoTime gives each photo its own file, so Gallery entries and camera copies never share
        // a path.
        File f = new File(app.getCacheDir(), "photo" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Orientation 0 means no tag is written. A rotation lives only in the tag and never in the
        // pixels, so the size asserts show whether the app applied it.
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(f.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
            exif.saveAttributes();
        }
        return f;
    }

    /** Taps camera or gallery in the open picker popup and answers as that app would with photo. */
    private void choose(Phone phone, int item, File photo) throws Exception {
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
        // Every chosen photo goes into Gallery, including camera shots, which is why its index
        // grows once per choose.
        Intent answer = new Intent().setData(Gallery.add(photo));
        // A camera app writes to the EXTRA_OUTPUT file it was given and returns no data, so the
        // answer becomes null. A gallery app answers with the content Uri.
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.intent.getAction())) {
            Uri out = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            Files.copy(photo.toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            answer = null;
        }
        // The result is matched to the request through the original intent and goes to the
        // activity on top, which is the one that opened the picker.
        shadowOf(phone.top()).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        phone.follow();
    }

    /** Waits until the app's HTTP client has no request left and its answers were handled. */
    private void waitForUploads(Phone phone) throws Exception {
        // The assert fails the test if requests are still running after 8000 ms. follow then lets
        // the screens handle what the requests answered.
        assertTrue(phone.waitUntil(() -> requests.get() == 0, 8000));
        phone.follow();
    }

    /** From the first-run guide through sign-up to the qualification form (mode 2001). */
    private SupplementActivity signUp(Phone phone) throws Exception {
        phone.top().findViewById(R.id.getting_start_btn).performClick();
        phone.follow();
        phone.top().findViewById(R.id.sign_up_button).performClick();
        SignUpActivity signUp = phone.waitFor(SignUpActivity.class, 2000);
        // A random new number, whose code is read from the stub server's log after the app asks
        // for it.
        String number = Server.newPhone();
        type(signUp, R.id.nickname_edittext, "Mr Brook");
        type(signUp, R.id.password_edittext, "secret2");
        type(signUp, R.id.confirm_password_edittext, "secret2");
        type(signUp, R.id.phone_number_edittext, number);
        signUp.findViewById(R.id.get_verify_code_button).performClick();
        type(signUp, R.id.verify_code_edittext, Server.smsCode(number));
        signUp.findViewById(R.id.signup_button).performClick();
        SupplementActivity form = phone.waitFor(SupplementActivity.class, 8000);
        // A visible skip control shows the form was opened in its sign-up mode.
        assertEquals(View.VISIBLE, form.findViewById(R.id.right_text).getVisibility());
        return form;
    }

    private static AsyncHttpClient client() throws Exception {
        // Same reflective access as in countRequests.
        Field f = HttpUtil.class.getDeclaredField("sClient");
        f.setAccessible(true);
        return (AsyncHttpClient) f.get(null);
    }

    /** Until acceptRequests, the app's requests fail at once: to a proxy where nothing listens, no retry. */
    private static void refuseRequests() throws Exception {
        // Port 1 on the loopback address has no listener, so each connection is refused at once.
        // With zero retries and a zero timeout, the upload fails without delay.
        client().setProxy("127.0.0.1", 1);
        client().setMaxRetriesAndTimeout(0, 0);
    }

    private JSONObject signedIn() throws Exception {
        // The user ID and sign the app stored, in the shape autoLogin reads.
        return new JSONObject().put("userID", CommonUtil.getUserId(app)).put("authSign", CommonUtil.getAuthSign(app));
    }

    private void type(Activity a, int id, String text) {
        EditText field = (EditText) a.findViewById(id);
        // Focus is set on the view and on the activity's shadow, as a tap on the field would do
        // before typing.
        field.requestFocus();
        shadowOf(a).setCurrentFocus(field);
        field.setText(text);
    }

    /** On the subject screen, taps each grade tab (a layout id) and then the subjects at the positions after it. */
    private void chooseSubjects(Phone phone, Activity form, int... tabsAndPositions) throws Exception {
        form.findViewById(R.id.choose_subject_layout).performClick();
        SubjectActivity subjects = phone.waitFor(SubjectActivity.class, 2000);
        ListView list = (ListView) subjects.findViewById(R.id.subjectlist);
        for (int n : tabsAndPositions) {
            // Layout ids are large resource ints and list positions are small, so anything above
            // 100 counts as a tab. A position above 100 would be taken for an id.
            if (n > 100) {
                subjects.findViewById(n).performClick();
            } else {
                // There is no row view; the position doubles as the row id.
                list.performItemClick(null, n, n);
            }
        }
        subjects.findViewById(R.id.left_icon).performClick();
        phone.follow();
    }

    /** The subjects of each grade in the server's teacher_info, as a JSON list of lists. */
    private String subjects(JSONObject teacher) throws Exception {
        // For example, grades holding three entries whose subject lists are empty, ["Physics"] and
        // ["Maths","Biology"] give "[[],[\"Physics\"],[\"Maths\",\"Biology\"]]". With no grades
        // the result is "[]".
        JSONArray grades = teacher.getJSONArray("grades");
        JSONArray all = new JSONArray();
        for (int i = 0; i < grades.length(); i++) {
            JSONArray names = new JSONArray();
            JSONArray subjects = grades.getJSONObject(i).getJSONArray("subjects");
            for (int j = 0; j < subjects.length(); j++) {
                names.put(subjects.getJSONObject(j).getString("subject"));
            }
            all.put(names);
        }
        return all.toString();
    }

    private void assertSize(int w, int h, String url) throws Exception {
        // Stored paths are relative and get FILE_URL_PREFIX; values already starting with http are
        // used as they are. Comparing "wxh" strings makes a failure show both sizes.
        Bitmap b = download(url.startsWith("http") ? url : CommonUtil.FILE_URL_PREFIX + url);
        assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
    }

    /** The phone's gallery as ACTION_PICK answers: a media content Uri, its file path and its bytes. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the list keeps growing across tests in the same JVM. Uris stay valid because
         * each one carries its own index.
         */
        static final List<File> PHOTOS = new ArrayList<>();
        /** Photos given without a file path (only their bytes), as some galleries do. */
        static final List<File> NO_PATH = new ArrayList<>();

        static Uri add(File photo) {
            PHOTOS.add(photo);
            // The index is the last path segment: the third photo added gets .../media/2.
            return Uri.parse("content://media/external/images/media/" + (PHOTOS.size() - 1));
        }

        private static File of(Uri uri) {
            // Parses the index back out of the last segment. A Uri that Gallery.add did not hand
            // out fails here.
            return PHOTOS.get(Integer.parseInt(uri.getLastPathSegment()));
        }

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The projection, selection and order are ignored. Every query returns one row with a
            // single DATA column.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{NO_PATH.contains(of(uri)) ? null : of(uri).getPath()});
            return c;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Read-only access to the photo's own file, which is how an image can be read when
            // DATA is null.
            return ParcelFileDescriptor.open(of(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * Nothing is written through this provider; insert, delete and update do nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Bitmap download(String url) throws Exception {
        // Fetches the stored image from the server and decodes it into a Bitmap for assertSize.
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
