package com.zalnolor.callcallTeacher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnolor.callcallTeacher.activity.NewFeatureRemindActivity;
import com.zalnolor.callcallTeacher.activity.SignInNewActivity;
import com.zalnolor.callcallTeacher.util.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsTheGuideThenPasswordSignIn() {
        Phone phone = Phone.start().run(2100);
        assertTrue(phone.top() instanceof NewFeatureRemindActivity);

        phone.top().findViewById(R.id.getting_start_btn).performClick();
        phone.follow();
        assertTrue(phone.top() instanceof SignInNewActivity);
        assertFalse(CommonUtil.isFirstLogin(phone.top()));
    }
}
