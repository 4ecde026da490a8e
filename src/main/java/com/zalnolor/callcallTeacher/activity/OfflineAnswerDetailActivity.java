/*
 * Shows one answer to an offline question in a list and lets the user open its comments, while the
 * proximity sensor switches the speaker of the app-wide audio player. onCreate reads the question
 * and answer IDs from the launching Intent, builds the view and requests the answer detail,
 * showing a non-cancelable loading dialog until the reply arrives. A successful reply gets a new
 * adapter for the RecyclerView; a failure shows a warning toast and closes the screen when the
 * toast is dismissed. The sensor listener is registered in onResume and removed in onPause, and
 * any playback still running is stopped in onDestroy.
 */
package com.zalnolor.callcallTeacher.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.rey.material.widget.Button;
import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.adapter.OfflineAnswerDetailAdapter;
import com.zalnolor.callcallTeacher.entity.OfflineAnswer;
import com.zalnolor.callcallTeacher.httpInterface.IServerInterfaceCallBack;
import com.zalnolor.callcallTeacher.httpInterface.OfflineInterfaces;
import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.callcallTeacher.util.SuperToastUtil;
import com.zalnolor.plugins.media.CallCallAudioRecorder;
import com.twigcodes.ui.SweetAlert.SweetAlertDialog;
import com.twigcodes.ui.supertoasts.SuperToast;
import com.twigcodes.ui.supertoasts.util.OnDismissWrapper;

public class OfflineAnswerDetailActivity extends BSActivity implements SensorEventListener{

    // 音频播放器
    private CallCallAudioRecorder mAudioPlayer = CallCallApp.getInstance().getCallCallAudioRecorderInstance();

    // RecyclerView布局管理器
    private LinearLayoutManager mLinearLayoutManager;

    // 我的问答详细列表
    private RecyclerView mAnswerRecyclerView;

    // 上下文
    private Context mContext;

    //  获取问答详细界面后台接口
    private OfflineInterfaces mOfflineDetailInterfaces;

    // 问题ID
    private String mQuestionID;

    // 回答ID
    private String mAnswerID;

    // 我的问答详细列表适配器
    private OfflineAnswerDetailAdapter mOfflineAnswerDetailAdapter;

    private Button mCommentButton;

    private SweetAlertDialog mLoadingDialog;

    // 传感器管理器
    private SensorManager mSensorManager;

    // 传感器
    private Sensor mSensor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 取消标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = this;
        setContentView(R.layout.activity_offline_answer_detail);
        initData();
        initView();
    }

    private void initData()
    {
        // 初始化传感器
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        // The proximity readings from this sensor decide the speaker setting while audio plays.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Both IDs come from the launching Intent; only the answer ID is sent in the request, and
        // both are passed on to CommentsActivity.
        mQuestionID = getIntent().getStringExtra("TAG_OFFLINE_QUESTION_ID");
        mAnswerID = getIntent().getStringExtra("TAG_OFFLINE_ANSWER_ID");
        mOfflineDetailInterfaces = new OfflineInterfaces(this);
        // The callback must be attached before initView, because initView sends the request.
        mOfflineDetailInterfaces.setOnRequestFinishedListener(mGetOfflineAnswerDetailCallback);
    }

    /**
     * 初始化界面
     */
    private void initView()
    {
        initTitleView();
        initDialog();
        mLinearLayoutManager = new LinearLayoutManager(mContext);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mAnswerRecyclerView = (RecyclerView)findViewById(R.id.answer_recyclerview);
        mAnswerRecyclerView.setLayoutManager(mLinearLayoutManager);
        mCommentButton = (Button)findViewById(R.id.comment_button);
        mCommentButton.setOnClickListener(mCommentListener);
        // Runs last in initView, after initDialog, because showLoadingDialog needs the dialog that
        // initDialog creates.
        getOfflineAnswerDetail();
    }

    private void initTitleView()
    {
        TextView titleTextView = (TextView)findViewById(R.id.text);
        titleTextView.setText(getString(R.string.offline_answer_detail_page_title));
        ImageView backButton = (ImageView)findViewById(R.id.left_icon);
        backButton.setBackgroundResource(R.drawable.back_btn);
        backButton.setOnClickListener
                (new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
    }

    // 初始化对话框
    private void initDialog() {
        mLoadingDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        mLoadingDialog.getProgressHelper().setBarColor(Color.parseColor(getResources().getString(R.string.app_blue_color)));
        mLoadingDialog.setTitleText(getResources().getString(R.string.dialog_message_getofflineanswerdetail));
        mLoadingDialog.setCancelable(false);

    }

    private View.OnClickListener mCommentListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Disabling the button during the 700 ms delay keeps repeated taps from opening
            // several comment screens; it is enabled again right after startActivity.
            mCommentButton.setEnabled(false);
            mCommentButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent commentsActivityIntent = new Intent(mContext, CommentsActivity.class);
                    commentsActivityIntent.putExtra("TAG_OFFLINE_QUESTION_ID", mQuestionID);
                    commentsActivityIntent.putExtra("TAG_OFFLINE_ANSWER_ID", mAnswerID);
                    startActivity(commentsActivityIntent);
                    mCommentButton.setEnabled(true);
                }
            },700);
        }
    };

    private SuperToast.OnDismissListener onDismissListener = new SuperToast.OnDismissListener() {
        @Override
        public void onDismiss(View view) {
            finish();
        }
    };

    // 获取问答详细界面回调
    private IServerInterfaceCallBack mGetOfflineAnswerDetailCallback = new IServerInterfaceCallBack() {
        @Override
        public void onRequestFinished(Object obj, String errInfo) {
            // The dialog is dismissed before the result is checked, so it closes on failure as
            // well.
            dismissLoadingDialog();
            switch (Integer.valueOf(errInfo)) {
                case CommonUtil.RESULT_CODE_OK:
                    OfflineAnswer offlineAnswer = (OfflineAnswer)obj;
                    // Each successful reply builds a new adapter around the single OfflineAnswer
                    // and attaches it to the list.
                    mOfflineAnswerDetailAdapter = new OfflineAnswerDetailAdapter(mContext, offlineAnswer);
                    mAnswerRecyclerView.setAdapter(mOfflineAnswerDetailAdapter);
                    break;
                default:
                    // Shows a warning toast for 2750 ms; its dismissal runs onDismissListener,
                    // which closes the screen.
                    SuperToastUtil.showSuperCardToast(OfflineAnswerDetailActivity.this, R.string.status_message_getofflineanswerdetail_fail, SuperToastUtil.WarningToast, 2750, new OnDismissWrapper(null, onDismissListener));
                    break;
            }
        }
    };

    /**
     * 获取问答详细
     */
    private void getOfflineAnswerDetail()
    {
        showLoadingDialog();
        // Only the answer ID is sent; the reply arrives in mGetOfflineAnswerDetailCallback.
        mOfflineDetailInterfaces.getOfflineAnswerDetail(mAnswerID);
    }

    /**
     * 打开对话框
     */
    private void showLoadingDialog() {
        mLoadingDialog.show();
    }

    /**
     * 移除对话框
     */
    private void dismissLoadingDialog() {
        mLoadingDialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 注册传感器监听
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 取消传感器监听
        mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 停止音频
        if (mAudioPlayer.isPlayerPlaying()){
            mAudioPlayer.stopAudio();
        }
    }

    /**
     * 传感器改变时通知
     * @param event
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings are ignored unless audio is playing.
        if (mAudioPlayer.isPlayerPlaying()) {
            float proximity = event.values[0];
            // A reading equal to the sensor's maximum range means nothing is near, so the speaker
            // is turned on; any closer reading, such as with the phone at the ear, turns it off.
            if (proximity == mSensor.getMaximumRange()) {
                mAudioPlayer.setSpeakerOn(true);
            } else {
                mAudioPlayer.setSpeakerOn(false);
            }
        }
    }

    /**
     * 传感器改变精度时通知
     * @param sensor
     * @param accuracy
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
