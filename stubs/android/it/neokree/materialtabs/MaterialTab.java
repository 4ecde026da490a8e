// Stand-in for it.neokree.materialtabs.MaterialTab (MaterialTabs library, not served): one text tab,
// a clickable TextView that underlines itself while selected. MaterialTabHost handles the clicks.
package it.neokree.materialtabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * A text-only tab whose colours, text size and padding are fixed in code. Selecting it makes the
 * text accent-coloured and bold, and its own view draws a 2dp accent line along the bottom. The
 * library's tab also offers icon tabs and settable colours.
 */
public class MaterialTab {
    static final int TEXT_COLOR = 0xDE000000;
    static final int ACCENT_COLOR = 0xFF2196F3;

    private final TabView mView;
    private MaterialTabListener mListener;
    private int mPosition = -1;
    private boolean mSelected;

    MaterialTab(Context context) {
        mView = new TabView(context);
    }

    public MaterialTab setText(CharSequence text) {
        mView.setText(text);
        return this;
    }

    public MaterialTab setTabListener(MaterialTabListener listener) {
        mListener = listener;
        return this;
    }

    public int getPosition() {
        return mPosition;
    }

    MaterialTabListener getTabListener() {
        return mListener;
    }

    void setPosition(int position) {
        mPosition = position;
    }

    View getView() {
        return mView;
    }

    boolean isSelected() {
        return mSelected;
    }

    void setSelected(boolean selected) {
        mSelected = selected;
        mView.setSelected(selected);
        mView.setTextColor(selected ? ACCENT_COLOR : TEXT_COLOR);
        mView.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
        mView.invalidate();
    }

    /** The tab's view: centred text, an accent line along the bottom while selected. */
    private static final class TabView extends TextView {
        private final Paint mIndicator = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float mIndicatorHeight;

        TabView(Context context) {
            super(context);
            float density = context.getResources().getDisplayMetrics().density;
            mIndicatorHeight = 2 * density;
            mIndicator.setColor(ACCENT_COLOR);
            int pad = Math.round(12 * density);
            setPadding(pad, pad, pad, pad);
            setGravity(Gravity.CENTER);
            setSingleLine(true);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            setTextColor(TEXT_COLOR);
            setBackgroundColor(Color.TRANSPARENT);
            setClickable(true);
            setFocusable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (isSelected()) {
                canvas.drawRect(0, getHeight() - mIndicatorHeight, getWidth(), getHeight(), mIndicator);
            }
        }
    }
}
