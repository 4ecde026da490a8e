package com.zalnolor.callcallTeacher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command (not one of the tests): starts the app as a phone would, runs
 * past the splash, prints which activity is on top and writes its screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Phone phone = Phone.start().run(Long.getLong("app.run.ms", 2500L));
        System.out.println("Activities: " + phone.activities());
        System.out.println("On top: " + phone.top().getClass().getName());
        File png = new File("target/screen.png");
        phone.screenshot(png);
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
