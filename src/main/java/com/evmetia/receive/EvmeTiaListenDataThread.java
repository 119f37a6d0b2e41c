package com.evmetia.receive;

import android.os.Handler;

public class EvmeTiaListenDataThread extends Thread {
	// TODO(camera-link issue)
	EvmeTiaListenDataThread(Handler handler) {
	}

	public void setAppHandler(Handler handler) {
	}

	public void setRunning(boolean bRun) {
	}

	public void setbuffer(byte[] save) {
	}
}
