// Stand-in for com.polites.android.GestureImageView (gesture-imageview library, not served): an
// ImageView that can be pinched to zoom (1x to 4x) and dragged while zoomed. Plain taps still reach
// the click listener; a pinch or drag does not count as a click.
package com.polites.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

public class GestureImageView extends ImageView {
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    private ScaleGestureDetector mScaleDetector;
    private float mScale = MIN_SCALE;
    private float mLastRawX;
    private float mLastRawY;
    private float mDownRawX;
    private float mDownRawY;
    private int mTouchSlop;
    /** Set when a finger lifts mid-gesture: the next move only re-reads the position (pointer 0 may be another finger). */
    private boolean mResync;
    /** True once the current touch became a pinch or a drag: the rest of it is not passed on as a click. */
    private boolean mGesture;

    public GestureImageView(Context context) {
        super(context);
        init(context);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GestureImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setZoom(mScale * detector.getScaleFactor());
                return true;
            }
        });
    }

    private void setZoom(float scale) {
        mScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        setScaleX(mScale);
        setScaleY(mScale);
        clampTranslation(getTranslationX(), getTranslationY());
    }

    private void clampTranslation(float tx, float ty) {
        float maxX = getWidth() * (mScale - 1f) / 2f;
        float maxY = getHeight() * (mScale - 1f) / 2f;
        setTranslationX(Math.max(-maxX, Math.min(maxX, tx)));
        setTranslationY(Math.max(-maxY, Math.min(maxY, ty)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mGesture = false;
                mResync = false;
                mDownRawX = mLastRawX = event.getRawX();
                mDownRawY = mLastRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                startGesture(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mResync = true;
                break;
            case MotionEvent.ACTION_MOVE:
                float rawX = event.getRawX();
                float rawY = event.getRawY();
                if (!mGesture && mScale > MIN_SCALE
                        && Math.hypot(rawX - mDownRawX, rawY - mDownRawY) > mTouchSlop) {
                    startGesture(event);
                }
                if (mResync) {
                    mResync = false;
                } else if (mGesture && event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
                    clampTranslation(getTranslationX() + rawX - mLastRawX, getTranslationY() + rawY - mLastRawY);
                }
                mLastRawX = rawX;
                mLastRawY = rawY;
                break;
            default:
                break;
        }
        if (mGesture) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /** Tells ImageView's own click handling that this touch is over, then keeps the rest of it. */
    private void startGesture(MotionEvent event) {
        if (mGesture) {
            return;
        }
        mGesture = true;
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }
}
