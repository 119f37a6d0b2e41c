package com.evmetia.receive;

import android.graphics.Bitmap;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameRecorder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Records the shown frames, at the time each arrives, and the camera's sound (PCM 8000 Hz, 16-bit,
 * mono, little-endian) into an .mp4. The file is opened by the first frame, whose size it takes;
 * sound pooled before then goes in once it is open. The UI thread and the clip task's thread both
 * call in, so every method holds this object's lock.
 */
public class FFmpegRecoder {
	static final int SAMPLE_RATE = 8000;
	static final int FRAME_RATE = 30;

	private FFmpegFrameRecorder recorder = null;
	private AndroidFrameConverter converter = new AndroidFrameConverter();
	private ByteArrayOutputStream audioPool = new ByteArrayOutputStream();
	private String recordPath = null;
	// 0 while not recording
	private long startTime = 0;

	public synchronized void startRecording(String path) {
		stopRecording();
		recordPath = path;
		startTime = System.currentTimeMillis();
	}

	public synchronized void copyBitmap(Bitmap bm) {
		if (startTime == 0) {
			return;
		}
		try {
			if (recorder == null) {
				// A file that can't be opened is not tried again in this recording.
				if (recordPath == null) {
					return;
				}
				String path = recordPath;
				recordPath = null;
				avutil.av_log_set_level(avutil.AV_LOG_ERROR);
				FFmpegFrameRecorder newRecorder = new FFmpegFrameRecorder(path, bm.getWidth(), bm.getHeight(), 1);
				newRecorder.setFormat("mp4");
				newRecorder.setFrameRate(FRAME_RATE);
				newRecorder.setSampleRate(SAMPLE_RATE);
				newRecorder.setAudioBitrate(48000);
				newRecorder.start();
				recorder = newRecorder;
				writeAudio();
			}
			long timestamp = (System.currentTimeMillis() - startTime) * 1000;
			if (timestamp > recorder.getTimestamp()) {
				recorder.setTimestamp(timestamp);
			}
			recorder.record(converter.convert(bm), avutil.AV_PIX_FMT_RGBA);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void putAudioToPool(int length, byte[] buffer) {
		if (startTime == 0) {
			return;
		}
		audioPool.write(buffer, 0, length);
		if (recorder != null) {
			writeAudio();
		}
	}

	// Writes the whole samples in the pool; an odd byte waits for the next buffer.
	private void writeAudio() {
		byte[] bytes = audioPool.toByteArray();
		short[] samples = new short[bytes.length / 2];
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		audioPool.reset();
		audioPool.write(bytes, samples.length * 2, bytes.length - samples.length * 2);
		if (samples.length == 0) {
			return;
		}
		try {
			recorder.recordSamples(SAMPLE_RATE, 1, ShortBuffer.wrap(samples));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void stopRecording() {
		if (recorder != null) {
			try {
				recorder.stop();
				recorder.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			recorder = null;
		}
		recordPath = null;
		startTime = 0;
		audioPool.reset();
	}

	// Milliseconds since startRecording, 0 while not recording.
	public synchronized long getRecordTime() {
		if (startTime == 0) {
			return 0;
		}
		return System.currentTimeMillis() - startTime;
	}
}
