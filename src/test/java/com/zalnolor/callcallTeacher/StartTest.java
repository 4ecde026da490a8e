/*
 * Launches the app through Phone and checks what a start does: the guide pages and the step from
 * them to SignInNewActivity, the one launcher shortcut request across two starts, and that a
 * broadcast sent from another package's context leaves MainActivity in place. The guide test turns
 * the ViewFlipper with synthetic touches from swipe; the shortcut test reads the broadcasts
 * Robolectric recorded on the application.
 */
package com.zalnolor.callcallTeacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import com.zalnolor.callcallTeacher.activity.MainActivity;
import com.zalnolor.callcallTeacher.activity.NewFeatureRemindActivity;
import com.zalnolor.callcallTeacher.activity.SignInNewActivity;
import com.zalnolor.callcallTeacher.util.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsTheGuideThenPasswordSignIn() {
        Phone phone = Phone.start().run(2100);
        assertTrue(phone.top() instanceof NewFeatureRemindActivity);
        Activity guide = phone.top();
        // The flipper is found as the parent of the first guide page.
        ViewFlipper pages = (ViewFlipper) guide.findViewById(R.id.new_function_page_1).getParent();
        // A rightward swipe on the first page must not move it: child 0 stays shown.
        swipe(guide, 100, 200);
        assertEquals(0, pages.getDisplayedChild());
        // Four leftward swipes from 200 to 100 must end on child 3.
        for (int i = 0; i < 4; i++) {
            swipe(guide, 200, 100);
        }
        assertEquals(3, pages.getDisplayedChild());

        // The start button leads, after follow(), to SignInNewActivity, and the first-login flag
        // must be cleared by then.
        phone.top().findViewById(R.id.getting_start_btn).performClick();
        phone.follow();
        assertTrue(phone.top() instanceof SignInNewActivity);
        assertFalse(CommonUtil.isFirstLogin(phone.top()));
    }

    @Test
    public void firstStartAsksTheLauncherForAShortcutOnce() {
        // Two starts in the same application; across both, the shortcut request must be broadcast
        // once.
        Phone.start();
        Phone.start();
        int asked = 0;
        // Counts recorded broadcasts with the launcher's install-shortcut action, checking each
        // one targets MainActivity.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
                Intent shortcut = i.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                assertEquals(MainActivity.class.getName(), shortcut.getComponent().getClassName());
                asked++;
            }
        }
        assertEquals(1, asked);
    }

    /** Another app's broadcast of one of the app's own actions does not reach it: the app stays open. */
    @Test
    public void anotherAppCannotCloseTheAppByBroadcast() throws Exception {
        Phone phone = Phone.start().run(2100);
        Application app = RuntimeEnvironment.getApplication();
        // Registers a second package with Robolectric's package manager so createPackageContext
        // can build a context for it.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(app.getPackageManager()).installPackage(other);
        // The broadcast carries the app's own action string but is sent from the other package's
        // context.
        app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("SING_IN_PASSWORD_DESTROY_ACTION"));
        phone.follow();
        assertTrue(phone.activities().get(0) instanceof MainActivity);
    }

    /**
     * A down at fromX and an up at toX, both at y 100, with the up stamped 100 ms after the down
     * and no move events between them; fromX above toX is a leftward swipe.
     */
    private static void swipe(Activity a, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
    }
}
