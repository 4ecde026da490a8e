package com.zalnolor.callcallTeacher.activity;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zalnolor.callcallTeacher.R;

/**
 * Base of the app's screens.
 */
public class BSActivity extends Activity {

    /**
     * Shows the string resId in the text of a title layout.
     */
    protected void setTitle(View titleLayout, int resId) {
        ((TextView) titleLayout.findViewById(R.id.text)).setText(resId);
    }
}
