// Stand-in for com.twigcodes.ui.CircleImageView: hands on to the served look-alike
// de.hdodenhof.circleimageview.CircleImageView (de.hdodenhof:circleimageview:1.3.0).
package com.twigcodes.ui;

import android.content.Context;
import android.util.AttributeSet;

public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
