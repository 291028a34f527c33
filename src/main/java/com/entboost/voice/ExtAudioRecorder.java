/*
 * Records mono 16-bit PCM from the microphone on a background thread and writes it to a WAV file.
 * recordChat opens the AudioRecord and starts the writer thread. stop clears the volatile flag,
 * waits for that thread to finish the header, then stops and releases the recorder. recordChat
 * must be called before stop and getFilePath, because both use fields that it sets.
 */
package com.entboost.voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 从麦克风录音（8 kHz、单声道、16 位 PCM），存为 WAV 文件
 */
public class ExtAudioRecorder {
	private static final int RATE = 8000;

	private AudioRecord audioRecord;
	private Thread thread;
	private volatile boolean recording;
	private File file;

	/**
	 * @param compressed 是否压缩；这里只录未压缩的 PCM WAV
	 */
	public static ExtAudioRecorder getInstanse(boolean compressed) {
		return new ExtAudioRecorder();
	}

	public void recordChat(String dir, String fileName) {
		file = new File(dir, fileName);
		// The buffer is at least RATE / 5 = 1600 bytes, which is 800 16-bit samples or 100 ms at 8
		// kHz, even when the platform minimum is smaller.
		final int bufferSize = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), RATE / 5);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		audioRecord.startRecording();
		recording = true;
		thread = new Thread(new Runnable() {
			public void run() {
				write(bufferSize);
			}
		}, "ExtAudioRecorder");
		thread.start();
	}

	private void write(int bufferSize) {
		byte[] buffer = new byte[bufferSize];
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			out.setLength(0);
			// Reserves space for the 44-byte WAV header. Its sizes are known only when recording
			// ends, so it is filled in after the loop.
			out.write(new byte[44]);
			while (recording) {
				int n = audioRecord.read(buffer, 0, buffer.length);
				if (n > 0) {
					out.write(buffer, 0, n);
				}
			}
			// Counts the audio bytes without the header. The RIFF size written below is this count
			// plus the 36 header bytes that follow the RIFF size field.
			int dataSize = (int) out.length() - 44;
			out.seek(0);
			out.writeBytes("RIFF");
			// RandomAccessFile writes numbers big-endian, so each one is byte-reversed into the
			// little-endian order that WAV requires.
			out.writeInt(Integer.reverseBytes(36 + dataSize));
			out.writeBytes("WAVEfmt ");
			out.writeInt(Integer.reverseBytes(16));
			out.writeShort(Short.reverseBytes((short) 1));// PCM
			out.writeShort(Short.reverseBytes((short) 1));// 单声道
			out.writeInt(Integer.reverseBytes(RATE));
			// Byte rate is 8000 samples/s times 2 bytes = 16000. The block align below is 2 bytes
			// per mono sample.
			out.writeInt(Integer.reverseBytes(RATE * 2));
			out.writeShort(Short.reverseBytes((short) 2));
			out.writeShort(Short.reverseBytes((short) 16));
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes(dataSize));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 停止录音，写完 WAV 文件头
	 */
	public void stop() {
		recording = false;
		try {
			// Joining first means the writer's last read happens before the recorder is stopped
			// and released, and the header is complete when stop returns.
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		audioRecord.stop();
		audioRecord.release();
	}

	public String getFilePath() {
		return file.getAbsolutePath();
	}
}
