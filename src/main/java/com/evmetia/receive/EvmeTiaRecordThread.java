/*
 * Opens a UDP socket to the camera address and starts the microphone with AudioRecord. While
 * bRunning is true, it reads up to 640 bytes at a time, fills the 8-byte header and encrypts the
 * buffer with the key from the constructor or setSecurity. It then sends the result to port 50038.
 * setRunning(true) must precede start(), as Connect stops trying otherwise. If no socket can be
 * made, or the recorder does not initialize, run posts message 3. A read error or
 * setRunning(false) ends the loop, after which the recorder and the socket are closed.
 */
package com.evmetia.receive;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Talk: records the microphone (PCM 8000 Hz, 16-bit, mono) and sends it to the camera's UDP port
 * 50038 while running. Each datagram, keyed like every packet: 0x00,0x0F,index,0,datagram length
 * (low, high),0x40,0x39, then the PCM. The handler may be null; nothing is posted then.
 */
public class EvmeTiaRecordThread extends Thread {
	
	public final int SOURCE_UDP_PORT = 50038;
	public final int TARGET_UDP_PORT = 50038;
	public final int UDP_MODE_IMAGE = 0x40;
	public final int UDP_CMD_TALK = 0x39;
	public final int HEADER_LENGTH = 8;
	public final int SAMPLE_RATE = 8000;
	// 40 ms of sound per datagram
	public final int PCM_LENGTH = 640;
	
	public volatile boolean				bRunning = false;
	Handler 					mHandler = null;
	InetAddress					mReceiverAddress = null;
	DatagramSocket 				datagramSocket;
	String 						mstrHostName = MainActivity.EvmeTia_IP;
	/**
	 * Goes 0 to 255 and wraps to 0, so header byte 2 counts datagrams modulo 256.
	 */
	int packet_index = 0;
	Encrypt						encrypt = new Encrypt();
	byte[]  decrypt_buffer = new byte[]{'P','L','A','C','E','H','O','L','D','E','R',' '};
	
	EvmeTiaRecordThread(Handler phandler, byte[] security) {
		mHandler = phandler;
		decrypt_buffer = encrypt.getEncryptBuffer(security);
	}
	
	/**
	 * Post message to handler with error code.
	 */
	public void PostMessage(int iErrorCode) {
		if(mHandler != null) {
			Log.d("Message", "Record :" + iErrorCode);
			Message msg = mHandler.obtainMessage(iErrorCode);
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * set running
	 */
	public void setRunning(boolean bRun) {
		bRunning = bRun;
	}
	
	public void setSecurity(byte[] save) {
		decrypt_buffer = encrypt.getEncryptBuffer(save);
	}
	
	/**
	 * Connect camera.
	 */
	public boolean Connect() {
		int i = 0;
		boolean bRet = false;
		
		for(i=0; i<3 && bRunning; i++) {
			try {
				mReceiverAddress = InetAddress.getByName(mstrHostName);
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
				try {
					sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			try {
				// The socket only sends, so no receive timeout is set, and the system picks the
				// local port.
				datagramSocket = new DatagramSocket();
				bRet = true;
				break;
			} catch (SocketException e) {
				e.printStackTrace();
				try {
					sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		} // end for
		
		if(!bRet) {
			Log.d("Record", "Connection is fail!");
		}
		return bRet;
	}
	
	/**
	 * Record and send until stopped.
	 */
	@Override
	public void run() {
		if( Connect() == false) {
			PostMessage(3);
		} else {
			int iBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// The buffer is at least 8000 bytes, which is 0.5 s of 16-bit mono input at 8000 Hz.
			if(iBufferSize < SAMPLE_RATE) {
				iBufferSize = SAMPLE_RATE;
			}
			AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, iBufferSize);
			// Failed setup shows in the recorder's state. This path frees both resources itself
			// and returns, because the cleanup after the loop is not reached from here.
			if(audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				Log.d("Record", "AudioRecord is not ready!");
				audioRecord.release();
				datagramSocket.close();
				PostMessage(3);
				return;
			}
			audioRecord.startRecording();
			byte[] pcm = new byte[PCM_LENGTH];
			// The buffer is reused for every datagram. Bytes 1, 6 and 7 are set once below, and
			// bytes 0 and 3 stay 0.
			byte[] buffer = new byte[HEADER_LENGTH + PCM_LENGTH];
			buffer[1] = 0x0F;
			buffer[6] = UDP_MODE_IMAGE;
			buffer[7] = UDP_CMD_TALK;
			while(bRunning) {
				// Blocks for up to 640 bytes, which is 40 ms. A negative result is an error code
				// and ends the loop, while 0 just reads again.
				int pcm_len = audioRecord.read(pcm, 0, PCM_LENGTH);
				if(pcm_len < 0) {
					Log.d("Record", "AudioRecord read error " + pcm_len);
					break;
				}
				if(pcm_len == 0) {
					continue;
				}
				// For a full read, 8 + 640 = 648 = 0x0288, which is written below as 0x88,0x02.
				int length = HEADER_LENGTH + pcm_len;
				buffer[2] = (byte)packet_index;
				packet_index++;
				if(packet_index == 256)  {
					packet_index = 0;
				}
				buffer[4] = (byte)(length & 0xFF);
				buffer[5] = (byte)(length >> 8 & 0xFF);
				System.arraycopy(pcm, 0, buffer, HEADER_LENGTH, pcm_len);
				// Only the first length bytes of the result are sent, so after a short read the
				// older PCM past that point stays unsent.
				byte[] cmd = encrypt.getDecryptBuffer(buffer, decrypt_buffer);
				try {
					datagramSocket.send(new DatagramPacket(cmd, length, mReceiverAddress, TARGET_UDP_PORT));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Log.d("Record", "EvmeTiaRecordThread ===> Stop !! ");
			// The recorder is stopped before it is released, and the socket is closed last, once
			// no more sends can happen.
			audioRecord.stop();
			audioRecord.release();
			datagramSocket.close();
		} // end if
	}
}
