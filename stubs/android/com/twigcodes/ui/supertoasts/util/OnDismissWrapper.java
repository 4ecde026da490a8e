// Stand-in for com.twigcodes.ui.supertoasts.util.OnDismissWrapper: a served
// com.github.johnpersano.supertoasts.util.OnDismissWrapper that calls the app's SuperToast.OnDismissListener.
package com.twigcodes.ui.supertoasts.util;

import android.view.View;

import com.twigcodes.ui.supertoasts.SuperToast;

public class OnDismissWrapper extends com.github.johnpersano.supertoasts.util.OnDismissWrapper {

    public OnDismissWrapper(String tag, SuperToast.OnDismissListener onDismissListener) {
        super(tag, adapt(onDismissListener));
    }

    private static com.github.johnpersano.supertoasts.SuperToast.OnDismissListener adapt(
            final SuperToast.OnDismissListener listener) {
        return new com.github.johnpersano.supertoasts.SuperToast.OnDismissListener() {
            @Override
            public void onDismiss(View view) {
                if (listener != null) {
                    listener.onDismiss(view);
                }
            }
        };
    }
}
