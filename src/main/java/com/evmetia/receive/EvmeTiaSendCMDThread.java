package com.evmetia.receive;

import android.os.Handler;

public class EvmeTiaSendCMDThread extends Thread {
	// TODO(camera-link issue)
	EvmeTiaSendCMDThread(Handler handler) {
	}

	public void setRunning(boolean bRun) {
	}

	public void setbuffer(byte[] password) {
	}
}
