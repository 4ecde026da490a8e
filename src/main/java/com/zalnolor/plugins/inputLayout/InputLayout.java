/*
 * A chat-style input bar that inflates a row of icon buttons, a text field, a hold-to-talk button
 * and an option grid, then switches which of them show in response to clicks, text edits and the
 * soft keyboard opening or closing. A global layout listener detects the keyboard by comparing the
 * root view height with the visible window frame, stores that height through CommonUtil and sizes
 * the grid to match it. Typed text and finished recordings go out through one
 * OnOptionSelectedListener with an action code, and the same listener is handed to the option
 * adapter. Hold-to-talk touches drive recording: a press probes permission with a spare
 * MediaRecorder, starts the shared app recorder, shows a level dialog polled every 300 ms and arms
 * a 60-second Timer. Lifting the finger, a cancelled gesture or the timeout stops the recording.
 */
package com.zalnolor.plugins.inputLayout;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.iconics.typeface.FontAwesome;
import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.activity.CallCallApp;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.plugins.media.CallCallAudioRecorder;
import com.zalnolor.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class InputLayout extends RelativeLayout{

    /**
     * Action codes are passed as the first argument of onOptionSelected. With ACTION_SEND_TEXT the
     * payload is the trimmed text of the field.
     */
    public static final int ACTION_SEND_TEXT = 0;

    /**
     * With ACTION_SEND_AUDIO the payload is a SoundInfo holding the recorded file path and the
     * whole seconds recorded.
     */
    public static final int ACTION_SEND_AUDIO = 1;

    public static final int ACTION_OPEN_CAMERA = 3;//打开照相机

    public static final int ACTION_IMAGE_PICKER = 4;//打开图片选择器

    public static final int ACTION_GET_ORDER_INFO = 5;//查看订单详情

    /**
     * View modes are handed to OptionAdapter, both at construction and through setViewMode.
     */
    public static final int VIEW_MODE_OFFLINE      = 1;//ViewMode:离线

    public static final int VIEW_MODE_NORMAL          = 0;//ViewMode:正常
    /**
     * The value is in milliseconds (60 000) and is used directly as the Timer delay in
     * startRecordTimer.
     */
    private static final int MAX_SOUND_LENGTH = 1000 * 60;//一次录音最长为60秒

    /**
     * The timeout handler sets this and startRecordTimer clears it. While it is true, MOVE, UP and
     * CANCEL on the talk button are ignored, so a recording already stopped by the timeout is not
     * stopped or sent again.
     */
    private boolean mRecordTimeout = false;//标记单次录音是否超时(60秒)
    private boolean mIsRecording = false;//标记是否正在录音
    private OnOptionSelectedListener mOnOptionSelectedListener;
    private ImageView mRecordSoundLevelImageView,mRecordCancelImageView;
    private TextView mTypeTextView, mTalkTextView, mOptionTextView, mSendTextView,mRecordTipTextView;
    private Button mHoldToTalkButton;
    private EditText mTypeEditText;
    private GridView mOptionGridView;
    private OptionAdapter mOptionAdapter;
    private InputMethodManager mInputMethodManager;
    private Typeface mTypeface;
    private Dialog mSoundDialog;
    private CallCallAudioRecorder mAudioRecorder;
    private MediaRecorder mMediaRecorder;
    /**
     * Once this is true, later presses skip the probe. An IOException from the probe also counts
     * as granted.
     */
    private boolean mHasRecordPermission = false;
    /**
     * This is set during MOVE when the finger leaves the button. On UP the recording is still
     * stopped, but nothing is sent.
     */
    private boolean mIsRecordCancelled = false;
    private Context mContext;
    private Timer mRecordTimer;
    private LayoutInflater mInflater;
    /**
     * This holds the last measured keyboard height, which is 0 while the keyboard is hidden.
     * mLocalInputMethodHeight is the height read from CommonUtil at construction and sizes the
     * grid before any keyboard has appeared.
     */
    private int mCurrentInputMethodHeight = 0;
    private int mLocalInputMethodHeight = 0;

    /**
     * This records which icon caused the next keyboard change, so the layout listener can decide
     * whether the grid should disappear when the keyboard closes.
     */
    private enum IMTrigger { TRIGGER_NONE, TRIGGER_TYPE_ICON, TRIGGER_TALK_ICON, TRIGGER_OPTION_ICON};
    private IMTrigger mCurrentIMTrigger = IMTrigger.TRIGGER_NONE;

    /**
     * Both constructors run initData before initView because initView needs the adapter, typeface
     * and stored keyboard height prepared there.
     */
    public InputLayout(Context context) {
        super(context);
        mContext = context;
        initData();
        initView();

    }

    public InputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initData();
        initView();
    }

    private void initData() {
        mInputMethodManager = (InputMethodManager) mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
        mTypeface = (new FontAwesome()).getTypeface(mContext);
        mLocalInputMethodHeight = CommonUtil.getInputMethodHeight(mContext);
        mAudioRecorder = CallCallApp.getInstance().getCallCallAudioRecorderInstance();
        // This recorder is never configured for output and is only used for the permission probe
        // in the hold-to-talk listener.
        mMediaRecorder = new MediaRecorder();
        //添加基本选项
        mOptionAdapter = new OptionAdapter(mContext, VIEW_MODE_NORMAL);
    }

    /**
     * The sound dialog is built first, then input_layout is inflated with attachToRoot true, so
     * the findViewById calls below find the inflated children.
     */
    private void initView() {
        initSoundDialog();
        mInflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.input_layout, this, true);
        getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
        //初始化切换键盘按钮
        mTypeTextView = (TextView) findViewById(R.id.type_textview);
        mTypeTextView.setTypeface(mTypeface);
        mTypeTextView.setOnClickListener(mTypeIconListener);
        //初始化切换说话按钮
        mTalkTextView = (TextView) findViewById(R.id.talk_textview);
        mTalkTextView.setTypeface(mTypeface);
        mTalkTextView.setOnClickListener(mTalkIconListener);
        //初始化扩展选项按钮
        mOptionTextView = (TextView) findViewById(R.id.option_textview);
        mOptionTextView.setTypeface(mTypeface);
        mOptionTextView.setOnClickListener(mOptionIconListener);
        //初始化发送信息按钮
        mSendTextView = (TextView) findViewById(R.id.send_textview);
        mSendTextView.setTypeface(mTypeface);
        mSendTextView.setOnClickListener(mSendIconListener);
        //初始化选项
        mOptionGridView = (GridView) findViewById(R.id.option_gridview);
        mOptionGridView.setAdapter(mOptionAdapter);
        // The grid height is the stored keyboard height minus the grid's top margin, so the grid
        // fills the keyboard's space: a stored 800 px and a 20 px margin give 780 px. With no
        // stored height (0), the XML height stays.
        if (mLocalInputMethodHeight > 0) {
            ViewGroup.LayoutParams params = mOptionGridView.getLayoutParams();
            params.height = mLocalInputMethodHeight - getResources().getDimensionPixelSize(R.dimen.option_gridview_margin_top);
            mOptionGridView.setLayoutParams(params);
        }
        //初始化输入框
        mTypeEditText = (EditText) findViewById(R.id.type_edittext);
        mTypeEditText.setOnTouchListener(mEditTextTouchListener);
        mTypeEditText.addTextChangedListener(mEditTextWatcher);
        //初始化说话按钮
        mHoldToTalkButton = (Button) findViewById(R.id.hold_to_talk_button);
        mHoldToTalkButton.setOnTouchListener(mHoldToTalkListener);
    }

    /**
     * The dialog and its three views are created once and reused for every recording.
     */
    private void initSoundDialog() {
        mSoundDialog = new Dialog(mContext, R.style.FullHeightDialog);
        mSoundDialog.setContentView(R.layout.dialog_sound);
        mRecordSoundLevelImageView = (ImageView) mSoundDialog.findViewById(R.id.record_sound_level);
        mRecordTipTextView = (TextView) mSoundDialog.findViewById(R.id.record_caption);
        mRecordCancelImageView = (ImageView) mSoundDialog.findViewById(R.id.record_sound_cancel);
    }

    /**
     * This compares screen coordinates, matching the getRawX/getRawY values the caller passes,
     * with the view's on-screen bounds, edges included. A view at (100, 1500) sized 400x120
     * accepts x 100..500 and y 1500..1620. A non-clickable view always gives false.
     */
    private boolean isTouchPointInView(View view, int x, int y) {
        //通过getLocationOnScreen来获得当前view在屏幕中的绝对坐标
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = left + view.getMeasuredWidth();
        int bottom = top + view.getMeasuredHeight();
        if (view.isClickable() && y >= top && y <= bottom && x >= left && x <= right) {
            return true;
        }
        return false;
    }

    /**
     * mIsRecording is set before the dialog shows, so the first level poll, 300 ms later, sees it
     * true and keeps polling.
     */
    private void startRecording() {
        mIsRecording = true;
        showSoundDialog();
        File tmpDir = new File(SystemUtil.getTempPath(mContext, "/callcall"));
        // mkdir creates only the last directory level.
        if (!tmpDir.exists()) {
            tmpDir.mkdir();
        }

        // The file name is the current time in milliseconds, so a time of 1234567 gives
        // 1234567.amr in the temp folder.
        String time = Long.toString(System.currentTimeMillis());
        String filename = SystemUtil.getTempPath(mContext, "/callcall/" + time + ".amr");
        mAudioRecorder.startRecording(filename);
        //启动定时任务
        startRecordTimer();
    }

    /**
     * This returns null when there is no recorder. The recorded time is cast to int and then
     * divided by 1000, so 1999 ms gives 1 and 999 ms gives 0, which the UP handler rejects as too
     * short.
     */
    private SoundInfo stopRecording() {

        String filePath = null;
        SoundInfo soundInfo = null;
        if (mAudioRecorder != null) {
            mIsRecording = false;
            dismissSoundDialog();
            // Cancelling the Timer keeps the 60-second timeout from firing after a manual stop.
            if (mRecordTimer != null) {
                mRecordTimer.cancel();
            }
            filePath = mAudioRecorder.stopRecording();
            soundInfo = new SoundInfo();
            soundInfo.setFilePath(filePath);
            soundInfo.setRecordTime(((int) mAudioRecorder.getRecordedTime()) / 1000);
        }
        return soundInfo;
    }

    private void showSoundDialog() {
        mSoundDialog.show();
        // The delayed message starts the polling loop in mGetSoundLevelHandler.
        mGetSoundLevelHandler.sendEmptyMessageDelayed(0, 300);
    }

    private void dismissSoundDialog() {
        if (mSoundDialog != null && mSoundDialog.isShowing()) {
            mSoundDialog.dismiss();
        }
    }

    /**
     * Levels map to four images: 1 gives 01, 2 gives 02, 3 and 4 give 03, and 5 and 6 give 04. Any
     * other value, such as 0 or 7, keeps icon_luyin01.
     */
    private void updateSoundlevel(int level) {
        int resId = R.drawable.icon_luyin01;
        switch (level) {
            case 1: {
                resId = R.drawable.icon_luyin01;
                break;
            }
            case 2: {
                resId = R.drawable.icon_luyin02;
                break;
            }
            case 3:
            case 4: {
                resId = R.drawable.icon_luyin03;
                break;
            }
            case 5:
            case 6: {
                resId = R.drawable.icon_luyin04;
                break;
            }
            default: {
                break;
            }
        }
        mRecordSoundLevelImageView.setBackgroundResource(resId);
    }

    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The keyboard height is the root height minus the bottom of the visible frame. A 1920
            // px root with a visible bottom of 1120 gives 800. With the keyboard hidden the bottom
            // equals the root height, giving 0.
            int screenHeight = getRootView().getHeight();
            Rect r = new Rect();
            getWindowVisibleDisplayFrame(r);
            int inputMethodHeight = screenHeight - r.bottom;

            // Work is done only when the height changes, because this callback fires on every
            // layout pass.
            if (inputMethodHeight != mCurrentInputMethodHeight) {
                mCurrentInputMethodHeight = inputMethodHeight;
                if( mCurrentInputMethodHeight > 0) {
                    // A new positive height is persisted and the grid resized to it. The
                    // comparison is against the height read at construction.
                    if (mCurrentInputMethodHeight != mLocalInputMethodHeight) {
                        CommonUtil.setInputMethodHeight(mContext,mCurrentInputMethodHeight);
                        ViewGroup.LayoutParams params = mOptionGridView.getLayoutParams();
                        params.height = mCurrentInputMethodHeight - getResources().getDimensionPixelSize(R.dimen.option_gridview_margin_top);
                        mOptionGridView.setLayoutParams(params);
                    }
                }else{
                    // When the keyboard closes on its own, for example from the back key, the grid
                    // is hidden. When an icon triggered the change, that icon's listener has
                    // already set the grid's state, and it is left alone.
                    if (mCurrentIMTrigger == IMTrigger.TRIGGER_NONE) {
                        mOptionGridView.setVisibility(View.GONE);
                    }
                }
                // The trigger is reset after each change, so it applies to one keyboard transition
                // only.
                mCurrentIMTrigger = IMTrigger.TRIGGER_NONE;
            }
        }
    };

    private View.OnClickListener mTypeIconListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This trigger only stops the layout listener from hiding the grid on the next
            // keyboard change. The grid itself is made INVISIBLE below.
            mCurrentIMTrigger = IMTrigger.TRIGGER_TYPE_ICON;
            //切换按钮
            mTypeTextView.setVisibility(View.INVISIBLE);
            mTalkTextView.setVisibility(View.VISIBLE);
            mTypeEditText.setVisibility(View.VISIBLE);
            mHoldToTalkButton.setVisibility(View.INVISIBLE);
            //切换扩展选项和发送文字按钮
            if (mTypeEditText.length() > 0) {
                mOptionTextView.setVisibility(View.INVISIBLE);
                mSendTextView.setVisibility(View.VISIBLE);
            } else {
                mOptionTextView.setVisibility(View.VISIBLE);
                mSendTextView.setVisibility(View.INVISIBLE);
            }
            // INVISIBLE rather than GONE keeps the grid's space in the layout while the keyboard
            // opens.
            mOptionGridView.setVisibility(View.INVISIBLE);
            //显示键盘
            mTypeEditText.requestFocus();
            // toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown.
            mInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    };

    private View.OnClickListener mTalkIconListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mCurrentIMTrigger = IMTrigger.TRIGGER_NONE;
            //关闭键盘
            if (mInputMethodManager.isActive()) {
                mInputMethodManager.hideSoftInputFromWindow(getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            //切换按钮
            mTypeTextView.setVisibility(View.VISIBLE);
            mTalkTextView.setVisibility(View.INVISIBLE);
            mTypeEditText.setVisibility(View.INVISIBLE);
            mHoldToTalkButton.setVisibility(View.VISIBLE);
            //切换扩展选项和发送文字按钮
            mOptionTextView.setVisibility(View.VISIBLE);
            mSendTextView.setVisibility(View.INVISIBLE);
            // In voice mode the grid takes no space at all.
            mOptionGridView.setVisibility(View.GONE);
        }
    };

    private View.OnClickListener mOptionIconListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // If the grid is GONE, it appears in text mode without opening the keyboard. Otherwise
            // the OPTION trigger is set before toggling the keyboard, so the layout listener
            // leaves the grid visible when the keyboard hides.
            if (mOptionGridView.getVisibility() == View.GONE) {
                mOptionGridView.setVisibility(View.VISIBLE);
                mTypeTextView.setVisibility(View.INVISIBLE);
                mTalkTextView.setVisibility(View.VISIBLE);
                mTypeEditText.setVisibility(View.VISIBLE);
                mHoldToTalkButton.setVisibility(View.INVISIBLE);
            } else {
                mCurrentIMTrigger = IMTrigger.TRIGGER_OPTION_ICON;
                mOptionGridView.setVisibility(View.VISIBLE);
                mTypeEditText.requestFocus();
                mInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    };

    private View.OnClickListener mSendIconListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The text is trimmed before sending, and the field is cleared even when no listener
            // is set. Clearing fires the watcher, which brings the option icon back.
            String msg = mTypeEditText.getText().toString().trim();
            if (mOnOptionSelectedListener != null) {
                mOnOptionSelectedListener.onOptionSelected(ACTION_SEND_TEXT, msg, null);
            }
            mTypeEditText.setText("");
        }
    };

    private View.OnTouchListener mEditTextTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // This acts only while the keyboard is hidden. On finger up it reserves the grid space
            // and toggles the keyboard open. It returns false so the EditText still handles focus
            // and cursor placement.
            if (mCurrentInputMethodHeight <= 0) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    //添加扩展选项
                    if (mOptionGridView.getVisibility() == View.GONE) {
                        mOptionGridView.setVisibility(View.INVISIBLE);
                    }
                    mInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
            return false;
        }
    };

    private TextWatcher mEditTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            //判断切换扩展选项和发送文字按钮
            if (charSequence.length() > 0) {
                mOptionTextView.setVisibility(View.INVISIBLE);
                mSendTextView.setVisibility(View.VISIBLE);
            } else {
                mOptionTextView.setVisibility(View.VISIBLE);
                mSendTextView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {}
    };

    private View.OnTouchListener mHoldToTalkListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    //进行录音权限检查
                    if (!mHasRecordPermission) {
                        try {
                            mMediaRecorder.prepare();
                            // The reset returns the probe recorder to its initial state so it can
                            // be probed again. A recorder that prepares grants the permission too.
                            mMediaRecorder.reset();
                            mHasRecordPermission = true;
                        } catch (IllegalStateException e) {
                            mHasRecordPermission = false;
                            Toast.makeText(mContext, R.string.no_record_premission_text, Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            break;
                        } catch (IOException e) {
                            mHasRecordPermission = true;
                            e.printStackTrace();
                        }
                    }
                    //检查音乐是否在播放中
                    mIsRecordCancelled = false;
                    mHoldToTalkButton.setText(mContext.getString(R.string.pushtotalk_button_down));
                    // Any playback on the shared recorder is stopped before recording starts.
                    if (mAudioRecorder != null && mAudioRecorder.isPlayerPlaying()) {
                        mAudioRecorder.stopAudio();
                    }
                    startRecording();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Moving outside the button switches the dialog to the cancel caption and
                    // icon. Moving back restores the level display and clears the cancel flag.
                    if (mHasRecordPermission && !mRecordTimeout) {
                        if (!isTouchPointInView(mHoldToTalkButton, (int) motionEvent.getRawX(), (int) motionEvent.getRawY())) {
                            mIsRecordCancelled = true;

                            mRecordTipTextView.setText(R.string.sound_dialog_cancel_caption);
                            mRecordTipTextView.setBackgroundColor(getResources().getColor(R.color.sound_dialog_cancel_caption_bgcolor));

                            mRecordCancelImageView.setVisibility(View.VISIBLE);
                            mRecordSoundLevelImageView.setVisibility(View.GONE);
                        } else {
                            mIsRecordCancelled = false;
                            mRecordTipTextView.setText(R.string.sound_dialog_caption);
                            mRecordTipTextView.setBackgroundColor(getResources().getColor(R.color.transparentcolor));
                            mRecordSoundLevelImageView.setVisibility(View.VISIBLE);
                            mRecordCancelImageView.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // Lifting the finger stops recording. A cancelled take is dropped, a take
                    // under 1 second shows a toast, and any other take is sent as
                    // ACTION_SEND_AUDIO.
                    if (mHasRecordPermission && !mRecordTimeout) {
                        SoundInfo soundInfo = stopRecording();
                        mHoldToTalkButton.setText(mContext.getString(R.string.pushtotalk_button_up));
                        if (!mIsRecordCancelled) {
                            if (soundInfo.getRecordTime() < 1) {
                                Toast.makeText(mContext, getResources().getString(R.string.recording_time_too_short), Toast.LENGTH_LONG).show();
                            } else {
                                if (mOnOptionSelectedListener != null) {
                                    mOnOptionSelectedListener.onOptionSelected(ACTION_SEND_AUDIO,soundInfo, null);
                                }
                                if (mRecordTimer != null) {
                                    mRecordTimer.cancel();
                                }
                            }
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    // A cancelled gesture stops the recorder directly, with no SoundInfo built and
                    // nothing sent.
                    if (mHasRecordPermission && !mRecordTimeout && mAudioRecorder != null) {
                        mAudioRecorder.stopRecording();
                        mHoldToTalkButton.setText(mContext.getString(R.string.pushtotalk_button_up));
                        dismissSoundDialog();
                        mIsRecording = false;
                        if (mRecordTimer != null) {
                            mRecordTimer.cancel();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // Returning false lets the button's own touch handling continue.
            return false;
        }
    };

    /**
     * This handler re-posts itself every 300 ms while mIsRecording is true. After stopRecording
     * clears the flag, the next tick ends the loop.
     */
    private Handler mGetSoundLevelHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mAudioRecorder != null && mIsRecording) {
                int level = mAudioRecorder.getRecorderVolume();
                updateSoundlevel(level);
                sendEmptyMessageDelayed(0, 300);
            }
        }
    };

    //触发录音上限时间
    private Handler mTimeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mRecordTimeout = true;
            SoundInfo soundInfo = stopRecording();
            mHoldToTalkButton.setText(mContext.getString(R.string.pushtotalk_button_up));
            if (mOnOptionSelectedListener != null) {
                mOnOptionSelectedListener.onOptionSelected(ACTION_SEND_AUDIO,soundInfo, null);
            }
            if (mRecordTimer != null) {
                mRecordTimer.cancel();
            }
        }
    };

    private void startRecordTimer() {
        // A new Timer is created for each recording because the previous one has been cancelled by
        // then.
        mRecordTimer = new Timer();
        mRecordTimeout = false;
        mRecordTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mTimeoutHandler.sendEmptyMessage(0);
            }
        }, MAX_SOUND_LENGTH);
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener l) {
        mOnOptionSelectedListener = l;
        // The option adapter current at this moment also gets the listener.
        mOptionAdapter.setOnOptionSelectedListener(l);
    }

    /**
     * 释放图片资源和权限检查用的录音器
     */
    public void releaseAllImageViews() {
        // This releases only the level image and the probe recorder. A released MediaRecorder
        // cannot be prepared again.
        releaseImageView(mRecordSoundLevelImageView);
        mMediaRecorder.release();
    }

    private void releaseImageView(ImageView imageView) {
        // The drawable's callback is detached before the image and background are cleared, so the
        // drawable stops referring to the view.
        Drawable d = imageView.getDrawable();
        if (d != null) {
            d.setCallback(null);
        }
        imageView.setImageDrawable(null);
        imageView.setBackgroundResource(0);
    }

    /**
     * @return 表示是否处理以下backkey事件
     */
    public boolean handleBackKey() {
        boolean handled = false;
        // This returns true only when the grid was showing (VISIBLE or INVISIBLE) and has been
        // hidden, so the caller can consume the back key.
        if (mOptionGridView.getVisibility() != View.GONE) {
            mOptionGridView.setVisibility(View.GONE);
            handled = true;
        }
        return handled;
    }

    /**
     * 设置显示模式
     *
     * @param mode（0=正常、1=离线）
     */
    public void setViewMode(int mode) {
        // The new adapter gets no listener here, so setOnOptionSelectedListener must be called
        // after setViewMode for options to report.
        mOptionAdapter = new OptionAdapter(mContext,mode);
        mOptionGridView.setAdapter(mOptionAdapter);
    }

    public void setEditTextHint(String hint) {
        // This changes only the hint, not the current text.
        mTypeEditText.setHint(hint);
    }
}
