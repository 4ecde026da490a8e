// Stand-in for com.twigcodes.ui.supertoasts.SuperToast: the nested types the app uses, mapped onto
// the served look-alike com.github.johnpersano.supertoasts.SuperToast (supertoasts:1.3.4).
package com.twigcodes.ui.supertoasts;

import android.view.View;

public class SuperToast {

    private SuperToast() {
    }

    public interface OnDismissListener {
        void onDismiss(View view);
    }

    /**
     * Each of the three enums here has one constant, while the served library's Type, Animations
     * and IconPosition also offer values such as PROGRESS, FADE and RIGHT.
     */
    public enum Type {
        STANDARD(com.github.johnpersano.supertoasts.SuperToast.Type.STANDARD);

        final com.github.johnpersano.supertoasts.SuperToast.Type served;

        Type(com.github.johnpersano.supertoasts.SuperToast.Type served) {
            this.served = served;
        }
    }

    public enum Animations {
        FLYIN(com.github.johnpersano.supertoasts.SuperToast.Animations.FLYIN);

        final com.github.johnpersano.supertoasts.SuperToast.Animations served;

        Animations(com.github.johnpersano.supertoasts.SuperToast.Animations served) {
            this.served = served;
        }
    }

    public enum IconPosition {
        LEFT(com.github.johnpersano.supertoasts.SuperToast.IconPosition.LEFT);

        final com.github.johnpersano.supertoasts.SuperToast.IconPosition served;

        IconPosition(com.github.johnpersano.supertoasts.SuperToast.IconPosition served) {
            this.served = served;
        }
    }
}
