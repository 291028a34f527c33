/*
 * Records AMR-NB audio from the microphone with MediaRecorder into a file in the voice directory,
 * and reports state to an optional listener. startRecording reports RECORDING_STATE on success. On
 * failure it releases the recorder and calls onError(1) instead. stopRecording does nothing unless
 * a recording is active; otherwise it reports IDLE_STATE.
 */
package com.entboost.voice;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

import net.galvelix.service.cache.FileCacheUtils;

/**
 * 用 MediaRecorder 录音（AMR），状态变化告诉监听
 */
public class RecordHelper {
	public static final int IDLE_STATE = 0;
	public static final int RECORDING_STATE = 1;
	public static final int PLAYING_STATE = 2;

	public interface OnStateChangedListener {
		void onStateChanged(int state);

		void onError(int error);
	}

	private OnStateChangedListener listener;
	private MediaRecorder recorder;
	private File file;

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		this.listener = listener;
	}

	public void startRecording(Context context) {
		// The file is chosen before setup, so getFile returns this path even when starting fails.
		file = new File(FileCacheUtils.getChatVoicePath(), System.currentTimeMillis() + ".amr");
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(file.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (IOException | RuntimeException e) {
			recorder.release();
			// Clearing the recorder after a failed start makes a later stopRecording a no-op.
			recorder = null;
			if (listener != null) {
				listener.onError(1);
			}
			return;
		}
		setState(RECORDING_STATE);
	}

	public void stopRecording() {
		// recorder is null when idle or after a failed start, so calling stop twice does nothing
		// the second time.
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
			setState(IDLE_STATE);
		}
	}

	public File getFile() {
		return file;
	}

	private void setState(int state) {
		if (listener != null) {
			listener.onStateChanged(state);
		}
	}
}
