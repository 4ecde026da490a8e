/*
 * Displays one offline question through an adapter and switches audio output between the speaker
 * and the earpiece with the proximity sensor. The question is parsed from the JSON intent extra,
 * and the player is the instance returned by CallCallApp. The sensor listener is registered in
 * onResume and removed in onPause, so switching happens only while the screen is in front. Any
 * playback still running is stopped in onDestroy.
 */
package com.zalnolor.callcallTeacher.activity;

import android.content.Context;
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

import com.google.gson.Gson;
import com.zalnolor.callcallTeacher.R;
import com.zalnolor.callcallTeacher.adapter.OfflineQuestionDetailAdapter;
import com.zalnolor.callcallTeacher.entity.OfflineQuestion;
import com.zalnolor.plugins.media.CallCallAudioRecorder;

public class OfflineQuestionDetailActivity extends BSActivity implements SensorEventListener {
    private Context mContext;
    private RecyclerView mQuestionRecyclerView;
    private OfflineQuestionDetailAdapter mOfflineQuestionDetailAdapter;
    private LinearLayoutManager mLinearLayoutManager;

    private OfflineQuestion mOfflineQuestion;

    private CallCallAudioRecorder mAudioPlayer;
    private SensorManager mSensorManager;
    private Sensor mSensor;

    public OfflineQuestionDetailActivity() {
        // Taken in the constructor, before onCreate, so the CallCallApp instance must already
        // exist when this activity object is created.
        mAudioPlayer = CallCallApp.getInstance().getCallCallAudioRecorderInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = this;
        setContentView(R.layout.activity_offline_question_detail);
        initData();
        initView();
    }

    private void initData() {
        // 初始化传感器
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // 距离传感器
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // 获取问题
        String questionJson = getIntent().getStringExtra("TAG_OFFLINE_QUESTION");

        Gson gson = new Gson();
        // The adapter works only from this parsed question. This screen sends no network request.
        mOfflineQuestion = gson.fromJson(questionJson, OfflineQuestion.class);

        // 初始化回复列表
        mOfflineQuestionDetailAdapter = new OfflineQuestionDetailAdapter(mContext, mOfflineQuestion);
    }

    private void initView() {
        initTitleView();

        mLinearLayoutManager = new LinearLayoutManager(mContext);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mQuestionRecyclerView = (RecyclerView) findViewById(R.id.question_recyclerview);
        mQuestionRecyclerView.setLayoutManager(mLinearLayoutManager);
        mQuestionRecyclerView.setAdapter(mOfflineQuestionDetailAdapter);
    }

    private void initTitleView() {
        // 设置标题
        TextView titleTextView = (TextView) findViewById(R.id.text);
        titleTextView.setText(mOfflineQuestion.getTopic());
        // 设置返回按钮
        ImageView backButton = (ImageView) findViewById(R.id.left_icon);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 绑定距离传感器
        mSensorManager.registerListener(this, mSensor,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 解绑距离传感器
        mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops playback only if it is running, so leaving the screen silences any audio still
        // playing.
        if(mAudioPlayer.isPlayerPlaying()) mAudioPlayer.stopAudio();
    }

    /**
     * Events are ignored unless audio is playing, so the speaker setting changes only during
     * playback.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // 只有在播放时会执行
        if(mAudioPlayer.isPlayerPlaying()) {
            // 获取距离传感器监测的距离值
            float proximity = event.values[0];
            // A reading equal to the maximum range means nothing is close to the screen, so the
            // speaker is used. Any smaller value, such as the phone held to the ear, turns the
            // speaker off.
            if (proximity == mSensor.getMaximumRange()) {
                mAudioPlayer.setSpeakerOn(true);
            } else {
                mAudioPlayer.setSpeakerOn(false);
            }
        }
    }
    /**
     * Only the distance value is used, so accuracy changes need no handling.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
