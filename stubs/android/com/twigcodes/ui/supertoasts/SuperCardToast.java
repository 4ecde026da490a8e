// Stand-in for com.twigcodes.ui.supertoasts.SuperCardToast: hands on to the served look-alike
// com.github.johnpersano.supertoasts.SuperCardToast (supertoasts:1.3.4). That class needs a
// LinearLayout with id card_container in the activity; if the layout has none, one is added on
// top of the activity's content so the card toasts still show.
package com.twigcodes.ui.supertoasts;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SuperCardToast extends com.github.johnpersano.supertoasts.SuperCardToast {

    public SuperCardToast(Activity activity, SuperToast.Type type) {
        super(ensureCardContainer(activity), type.served);
    }

    public void setAnimations(SuperToast.Animations animations) {
        super.setAnimations(animations.served);
    }

    public void setIcon(int iconResource, SuperToast.IconPosition iconPosition) {
        super.setIcon(iconResource, iconPosition.served);
    }

    private static Activity ensureCardContainer(Activity activity) {
        if (activity == null) {
            return null; // the served constructor rejects it with its own message
        }
        int id = cardContainerId(activity);
        if (id == 0 || activity.findViewById(id) != null) {
            return activity;
        }
        View content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (content instanceof FrameLayout) {
            LinearLayout container = new LinearLayout(activity);
            container.setId(id);
            container.setOrientation(LinearLayout.VERTICAL);
            ((FrameLayout) content).addView(container, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        return activity;
    }

    /** The id the served class looks up: its generated R.id.card_container (built by aapt --extra-packages). */
    private static int cardContainerId(Activity activity) {
        try {
            return Class.forName("com.github.johnpersano.supertoasts.R$id").getField("card_container").getInt(null);
        } catch (Exception e) {
            return activity.getResources().getIdentifier("card_container", "id", activity.getPackageName());
        }
    }
}
