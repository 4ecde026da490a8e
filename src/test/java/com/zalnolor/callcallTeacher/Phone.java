package com.zalnolor.callcallTeacher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.zalnolor.callcallTeacher.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as a phone would under Robolectric: the launcher starts MainActivity, every
 * activity the app starts is created and resumed on top, one that finishes is destroyed and its
 * result handed to the one below, and the main looper runs on.
 */
public class Phone {
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final List<Integer> mRequestCodes = new ArrayList<>();
    private final List<Intent> mIntents = new ArrayList<>();

    public static Phone start() {
        Phone phone = new Phone();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        phone.launch(intent, -1);
        phone.follow();
        return phone;
    }

    /** Starts an activity by its intent, as another app or the launcher would. */
    public Activity open(Intent intent) {
        launch(intent, -1);
        follow();
        return top();
    }

    private void launch(Intent intent, int requestCode) {
        try {
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            if (!mStack.isEmpty()) {
                mStack.get(mStack.size() - 1).pause().stop();
            }
            mStack.add(Robolectric.buildActivity(c, intent).setup());
            mRequestCodes.add(requestCode);
            mIntents.add(intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper for ms milliseconds, following the activities as they come and go. */
    public Phone run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
        }
        return this;
    }

    /** Waits up to ms for the top activity to be of class c, letting threads and the looper run. */
    public <T extends Activity> T waitFor(Class<T> c, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.isInstance(top()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            run(50);
        }
        return c.cast(top());
    }

    /** Waits up to ms for check to hold, letting threads and the main looper run. */
    public boolean waitUntil(java.util.function.BooleanSupplier check, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!check.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            run(50);
        }
        return check.getAsBoolean();
    }

    public void follow() {
        boolean changed = true;
        while (changed) {
            changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult next = shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedActivityForResult();
            if (next != null) {
                launch(next.intent, next.requestCode);
                changed = true;
            }
            for (int i = mStack.size() - 1; i >= 0; i--) {
                Activity a = mStack.get(i).get();
                if (a.isFinishing()) {
                    ActivityController<? extends Activity> finished = mStack.remove(i);
                    int requestCode = mRequestCodes.remove(i);
                    Intent intent = mIntents.remove(i);
                    boolean wasTop = i == mStack.size();
                    finished.pause().stop().destroy();
                    if (wasTop && !mStack.isEmpty()) {
                        ActivityController<? extends Activity> below = mStack.get(mStack.size() - 1);
                        if (requestCode >= 0) {
                            ShadowActivity shadow = shadowOf(a);
                            shadowOf(below.get()).receiveResult(intent,
                                    shadow.getResultCode(), shadow.getResultIntent());
                        }
                        below.start().resume();
                    }
                    changed = true;
                }
            }
        }
    }

    public Activity top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    public List<Activity> activities() {
        List<Activity> list = new ArrayList<>();
        for (ActivityController<? extends Activity> c : mStack) {
            list.add(c.get());
        }
        return list;
    }

    /** Writes what the top activity shows to a PNG file. */
    public void screenshot(File png) throws IOException {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
