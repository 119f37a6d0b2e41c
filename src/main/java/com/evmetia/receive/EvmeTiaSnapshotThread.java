/*
 * Stores the handler passed at construction; run returns at once without doing anything.
 */
package com.evmetia.receive;

import android.os.Handler;

public class EvmeTiaSnapshotThread extends Thread {

	Handler mHandler = null;
	
	EvmeTiaSnapshotThread(Handler phandler) {
		mHandler = phandler;
	}
	
	@Override
	public void run() {
		
	} // end of run()

}
