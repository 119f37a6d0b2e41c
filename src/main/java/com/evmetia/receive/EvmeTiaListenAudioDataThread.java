package com.evmetia.receive;

import android.os.Handler;

public class EvmeTiaListenAudioDataThread extends Thread {
	// TODO(camera-link issue)
	EvmeTiaListenAudioDataThread(Handler handler) {
	}

	public void setAppHandler(Handler handler) {
	}

	public void setRunning(boolean bRun) {
	}

	public void setbuffer(byte[] save) {
	}

	public void setSoundFlag(int flag) {
	}
}
