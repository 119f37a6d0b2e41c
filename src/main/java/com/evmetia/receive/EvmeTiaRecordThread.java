package com.evmetia.receive;

import android.os.Handler;

public class EvmeTiaRecordThread extends Thread {
	// TODO(camera-link issue)
	EvmeTiaRecordThread(Handler handler, byte[] security) {
	}

	public void setRunning(boolean bRun) {
	}

	public void setSecurity(byte[] save) {
	}
}
