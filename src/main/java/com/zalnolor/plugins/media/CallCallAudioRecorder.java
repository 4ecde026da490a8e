package com.zalnolor.plugins.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.util.NLog;

import java.io.IOException;

/**
 * 
 * Audio recorder and player for local recording and playback of voice
 * messages.
 * 
 */
public class CallCallAudioRecorder {

	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;
	private boolean recording = false;
	private boolean playing = false;
	private String audioStoragePath;
	private long startTime;
	private long recordedTime;
	private Context mContext;
	AudioManager mAudioManager;

	public CallCallAudioRecorder(Context context) {
		mContext = context;
		mAudioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		mAudioManager.setMode(AudioManager.MODE_NORMAL);
	}

	/**
	 * Switches the speakerphone on or off.
	 * 
	 * @param isOn
	 */
	public void setSpeakerOn(boolean isOn) {
		mAudioManager.setSpeakerphoneOn(isOn);
	}

	private void playAudioFile(String storagePath,
			MediaPlayer.OnCompletionListener completeLis, MediaPlayer.OnPreparedListener prepareListener,
			MediaPlayer.OnErrorListener errorListener, boolean isSpeakerOn) {
		if (!playing) {
			playing = true;
			mPlayer = new MediaPlayer();
			try {
				if (completeLis != null) {
					mPlayer.setOnCompletionListener(completeLis);
				}
				if (prepareListener != null) {
					mPlayer.setOnPreparedListener(prepareListener);
				}
				if (errorListener != null) {
					mPlayer.setOnErrorListener(errorListener);
				}
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
				mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				mPlayer.setDataSource(storagePath);
				mPlayer.prepare();
				mPlayer.start();
			} catch (IOException e) {
				NLog.e("AudiorecorderModule", "Exception Message = "
						+ e.getMessage());
				playing = false;
				mPlayer.release();
				mPlayer = null;
			}
		}
	}

	private void stopPlaying() {
		if (playing) {
			playing = false;
			mPlayer.release();
			mPlayer = null;
		}
	}

	private void recordAudio(String storagePath) {
		if (!recording) {
			recording = true;
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			audioStoragePath = storagePath;
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(audioStoragePath);
			mRecorder.setMaxDuration(CommonUtil.SOUND_MAX_DUR);

			try {
				mRecorder.prepare();
			} catch (IOException e) {
				NLog.e("AudiorecorderModule", "prepare() failed");
				NLog.e("AudiorecorderModule", e.toString());
				// Nothing is recorded: the recorder is released and the recording lasts 0 ms.
				recording = false;
				mRecorder.release();
				mRecorder = null;
				recordedTime = 0L;
				return;
			}

			mRecorder.start();
			startTime = System.currentTimeMillis();
			recordedTime = 0L;
		}
	}

	private void stopRecordingAudio() {

		if (recording) {
			recording = false;
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				// stop() throws when no data was recorded yet; the recorder is released all the same.
			}
			mRecorder.release();
			mRecorder = null;
			recordedTime = System.currentTimeMillis() - startTime;
		}
	}

	/**
	 * Start recording audio.
	 * 
	 * @param fileFullPath
	 */
	public void startRecording(String fileFullPath) {

		NLog.e("AudiorecorderModule", "start Rec called");
		recordAudio(fileFullPath);
	}

	/**
	 * Stop and release the recorder.
	 * 
	 * @return path of the recorded file
	 */
	public String stopRecording() {
		NLog.e("AudiorecorderModule", "stop Rec called)");
		stopRecordingAudio();
		return audioStoragePath;
	}

	/**
	 * Play audio file.
	 * 
	 * @param completeListener listener to notify completion
	 * @param prepareListener A listener to notify when the MediaPlayer is prepared
	 */
	public void playAudio(String fileFullPath, MediaPlayer.OnCompletionListener completeListener,
			MediaPlayer.OnPreparedListener prepareListener, MediaPlayer.OnErrorListener errorListener,
			boolean isSpeakerOn) {
		NLog.e("AudiorecorderModule", "start Play called");
		playAudioFile(fileFullPath, completeListener, prepareListener,
				errorListener, isSpeakerOn);
	}

	/**
	 * Stop the MediaPlayer
	 * 
	 */
	public void stopAudio() {
		NLog.e("AudiorecorderModule", "stop Play called");
		stopPlaying();
	}

	/**
	 * @return true if MediaPlayer is running.
	 */
	public Boolean isPlayerPlaying() {
		NLog.e("AudiorecorderModule", "stop Play called");
		return mPlayer == null ? false : mPlayer.isPlaying();
	}

	/**
	 * Get the recorded audio storage path
	 * 
	 * @return path
	 */
	public String getRecordedFilePath() {
		return audioStoragePath;
	}

	/**
	 * Get recorded time duration
	 * 
	 * @return recordedTime
	 */
	public long getRecordedTime() {
		return recordedTime;
	}
	
	public int getRecorderVolume(){
		int level=0;
		if(recording&&mRecorder!=null){
			double amplitude=Math.max(1, mRecorder.getMaxAmplitude()); // silence (0) is level 0, not log(0)
			level=(int)(10*Math.log(amplitude)/Math.log(10))/7;
			NLog.e("nan", "volume "+amplitude+"ret"+level);
		}
		
		return level;
	}
	
	
	public void setPlayingStatus(boolean status){
		playing=status;
	}
	
	public void setRecordingStatus(boolean status){
		recording=status;
	}
}
