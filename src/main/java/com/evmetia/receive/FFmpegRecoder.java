package com.evmetia.receive;

import android.graphics.Bitmap;

public class FFmpegRecoder {
	// TODO(recording issue)
	public void startRecording(String path) {
	}

	public void copyBitmap(Bitmap bm) {
	}

	public void putAudioToPool(int length, byte[] buffer) {
	}

	public void stopRecording() {
	}

	public long getRecordTime() {
		return 0;
	}
}
